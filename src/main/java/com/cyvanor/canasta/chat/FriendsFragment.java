/*
 * Shows a searchable buddy list in one of two modes set when the fragment is built. When friends
 * is true it is the friends list; when false it is a stop list. The search box, ban updates and
 * creation all run the same filter call with the box's current text. An empty friends list sends
 * the user straight to the find-friends screen. Taps outside the list and the back key both remove
 * the fragment.
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

/**
 * Search box filters the buddy list, and ban updates re-filter it. The title is replaced and the
 * plus button hidden only when friends is false.
 */
public class FriendsFragment extends BaseFragment implements TextWatcher, OnClickListener,
        BanListener, BackHandler {
    private BuddyListAdapter adapter;
    private boolean friends;
    private View rootView;

    /**
     * The mode is fixed for the fragment's lifetime and also chooses which set the adapter
     * filters.
     */
    public FriendsFragment(boolean friends) {
        this.friends = friends;
    }

    private void refreshFriendList() {
        // Reads the search box each time, so every caller filters by whatever text it currently
        // holds.
        this.adapter.filter(this.friends, ((TextView) this.rootView.findViewById(R.id.edit_text)).getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.friends_list, container, false);
        MainActivity activity = (MainActivity) getActivity();
        this.adapter = new BuddyListAdapter(activity);
        // Only the stop list changes the title. The friends list keeps the layout's title.
        if (!this.friends) {
            ((TextView) this.rootView.findViewById(R.id.title)).setText(R.string.StopList);
        }
        ((GridView) this.rootView.findViewById(R.id.friends_list)).setAdapter(this.adapter);
        this.rootView.findViewById(R.id.button_plus).setVisibility(this.friends ? View.VISIBLE : View.GONE);
        this.rootView.findViewById(R.id.button_plus).setOnClickListener(this);
        // Taps on the root view outside the list are treated as back in onClick.
        this.rootView.setOnClickListener(this);
        ((EditText) this.rootView.findViewById(R.id.edit_text)).addTextChangedListener(this);
        // Fills the adapter before the count check below, which would otherwise always see an
        // empty list.
        refreshFriendList();
        // A non-empty list focuses the search box. An empty friends list opens find-friends
        // instead, and an empty stop list stays as it is.
        if (adapter.getCount() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.rootView.findViewById(R.id.edit_text).requestFocus();
            }
        } else if (activity != null && this.friends) {
            activity.showScreen(ScreenCommand.FIND_FRIENDS);
        }
        return this.rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        refreshFriendList();
    }

    @Override
    public void onBanUpdated(int playerId) {
        refreshFriendList();
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The click sound plays for every click that reaches here, before the view is checked.
        activity.soundManager.playSound(R.raw.click);
        if (view == this.rootView) {
            // Removes the fragment, but the plus-button check still runs afterwards.
            handleBack();
        }
        if (view.getId() == R.id.button_plus) {
            activity.showScreen(ScreenCommand.FIND_FRIENDS);
        }
    }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.screenManager.removeFragment(this);
        }
        // Always reports the back press as handled, even when there is no activity.
        return true;
    }
}
