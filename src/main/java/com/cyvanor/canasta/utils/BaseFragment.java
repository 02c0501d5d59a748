/*
 * Shared base for the app's full-screen fragments. During an enter animation it holds the
 * activity's ScreenManager, and when the transition ends it turns off the click filter. It also
 * fetches player avatars by walking the view tree, fills spinners with localized digits, and
 * applies the typeface on start. After trackOrientation has been called, an orientation change
 * inflates a new layout and moves its children into the existing root, carrying the child
 * fragments' views across.
 */
package com.cyvanor.canasta.utils;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenManager;

import java.util.Arrays;
import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * Set only for an entering fragment in onCreateAnimation, and cleared again by endTransition.
     */
    private ScreenManager screenManager;
    protected View rootView;

    /**
     * Stays false until trackOrientation is called, so orientation changes are ignored until then;
     * savedOrientation holds the last orientation that was seen.
     */
    private boolean orientationTracked = false;
    private int savedOrientation;

    // Called when the enter transition is over
    private void endTransition() {
        // If nothing was captured, the activity's manager is used; if the fragment is already
        // detached, the click filter is left alone.
        if (screenManager == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) {
                return;
            }

            screenManager = mainActivity.screenManager;
        }

        screenManager.disableClickFilter();
        // Cleared so that the next enter transition captures the manager again.
        screenManager = null;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation res = null;

        // A nextAnim of 0 means there is no animation resource, so res stays null.
        if (nextAnim > 0) {
            res = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (enter) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                screenManager = activity.screenManager;
            }

            // With no animation, the transition counts as finished at once, so the click filter
            // does not stay on.
            if (res == null) {
                endTransition();
            }
            else {
                res.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        endTransition();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        if (res == null) {
            return res;
        }

        // The single animation is wrapped in an AnimationSet that shares its interpolator, and
        // that set is what gets returned.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(res);

        return set;
    }

    /**
     * Recurses through the tree. A view whose tag is an Integer is taken as an avatar key, and its
     * children are not visited. The width is capped at 200, and a non-positive layout width such
     * as MATCH_PARENT (-1) passes 0. The bitmap returned by getScaledBitmap is not used here.
     */
    private void loadAvatars(View view) {
        MainActivity mainActivity = (MainActivity) getActivity();

        // Nothing is requested while the bitmap cache is still loading.
        if (mainActivity != null && mainActivity.cardBitmapCache.isLoading()) {
            return;
        }

        Object object = view.getTag();

        if (object != null && object instanceof Integer) {
            if (mainActivity != null && view.findViewById(R.id.avatar) != null) {
                int width = view.findViewById(R.id.avatar).getLayoutParams().width;
                mainActivity.cardBitmapCache.getScaledBitmap(mainActivity.serverConnection.getAvatar((Integer) object), width > 0 ? Math.min(200, width) : 0);
            }
        }
        else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                loadAvatars(vg.getChildAt(i));
            }
        }
    }

    public void refreshAvatars() {
        loadAvatars(getView());
    }

    // Set values to Spinners
    protected void setSpinnerItems(int resId, String[] values) {
        String[] localizedValues = new String[values.length];

        for (int i = 0; i < values.length; ++i)
            localizedValues[i] = DigitLocalizer.localizeDigits(values[i]);

        Spinner spinner = rootView.findViewById(resId);
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();

        if (adapter == null) {
            // First call, need to create adapter
            ArrayAdapter<String> localizedAdapter = new FontArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(localizedValues));
            spinner.setAdapter(localizedAdapter);

            if (this instanceof AdapterView.OnItemSelectedListener) {
                spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) this);
            }

            localizedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            adapter.clear();
            for (String value : localizedValues)
                adapter.add(value);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).screenManager.applyTypeface(getView());
    }

    /**
     * Inflates the layout for the new orientation under the same parent, then moves its children
     * into currentView, so the fragment's root view object is kept.
     */
    private void rebuildLayout(ViewGroup currentView) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup rootViewNew = (ViewGroup) onCreateView(inflater, (ViewGroup) currentView.getParent(), null);

        // Keeps rootView pointing at the container that stays attached, whatever onCreateView set
        // it to.
        rootView = currentView;

        List<Fragment> fragments = B().getFragments();

        if (fragments != null) {
            // Each child fragment's view is moved into the container with the same id in the new
            // layout, so that layout must contain a ViewGroup with each child fragment's id.
            for (Fragment f : fragments) {
                if (f != null) {
                    View v = f.getView();

                    ((ViewGroup) v.getParent()).removeView(v);

                    ((ViewGroup) rootViewNew.findViewById(f.getId())).addView(v);
                }
            }
        }

        // Clears the old children without requesting a layout pass before the new ones are added.
        currentView.removeAllViewsInLayout();

        ((MainActivity) getActivity()).screenManager.applyTypeface(rootViewNew);

        // Always takes index 0, because each removal shifts the remaining children down.
        while (rootViewNew.getChildCount() > 0) {
            View child = rootViewNew.getChildAt(0);
            rootViewNew.removeView(child);
            currentView.addView(child);
        }
    }

    // This method needs to be called to start tracking orientation changes
    public void trackOrientation() {
        savedOrientation = getResources().getConfiguration().orientation;

        orientationTracked = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real change of orientation triggers a rebuild; other configuration changes are
        // ignored.
        if (orientationTracked && newConfig.orientation != savedOrientation) {
            rebuildLayout((ViewGroup) rootView);

            savedOrientation = newConfig.orientation;
        }
    }
}
