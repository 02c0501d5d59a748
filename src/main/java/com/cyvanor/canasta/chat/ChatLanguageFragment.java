/*
 * Shows a popup list of the chat rooms in the server's "Chats" group and switches chatFragment to
 * the room the user picks. populateLanguages builds and sorts the names, fills the list, places it
 * and registers the fragment as a global layout listener. From then on onGlobalLayout calls
 * positionPopup on every layout pass, so the list keeps its width and stays anchored under
 * chatFragment's button_common. onDestroyView removes that listener again. A pick stores the room
 * on the saved account, closes the popup and then calls chatFragment.switchTo; the Common entry
 * stands for the room named "Chat".
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.SavedAccount;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.FontArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sfs2x.client.entities.Room;

/**
 * Popup list of the rooms in the "Chats" group, plus a Common entry. Picking an entry switches
 * chatFragment to that room. The list is placed under chatFragment's R.id.button_common and is
 * placed again on every global layout pass.
 */
public class ChatLanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener, BackHandler,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Supplies the button_common anchor for positioning and receives the chosen room; it is set
     * only by the constructor.
     */
    private ChatFragment chatFragment;
    private View rootView;

    /**
     * Holds the sorted entries, so an adapter position indexes straight into this list in
     * onItemClick.
     */
    private List<String> languageNames;

    /**
     * Orders the device's display language first, then Common, then the rest alphabetically. For
     * example, with an English locale, [Common, Deutsch, English, Spanish] sorts to [English,
     * Common, Deutsch, Spanish].
     */
    private class LanguageComparator implements Comparator<String> {
        public int compare(String a, String b) {
            if (a.compareTo(b) == 0)
                return 0;
            // getString throws when the fragment is not attached, and the catch then drops the
            // special cases so the names sort plainly.
            try {
                String locale = Locale.getDefault().getDisplayLanguage();
                if (a.equalsIgnoreCase(locale))
                    return -1;
                if (b.equalsIgnoreCase(locale))
                    return 1;
                if (a.equals(getString(R.string.Common)))
                    return -1;
                if (b.equals(getString(R.string.Common)))
                    return 1;
            }
            catch (Exception ex) {
                // fall back to alphabetical order
            }
            return a.compareTo(b);
        }
    }

    ChatLanguageFragment(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    /**
     * Must run after rootView is inflated, because it fills and places the ListView inside it.
     */
    private void populateLanguages() {
        MainActivity activity = (MainActivity) getActivity();
        List<Room> cgroup = activity.serverConnection.smartFox.getRoomListFromGroup("Chats");
        languageNames = new ArrayList<>();
        languageNames.add(getString(R.string.Common));
        // The room named "Chat" is skipped because the Common entry already maps to it in
        // onItemClick, so it would otherwise appear twice.
        for (Room r : cgroup)
            if (!r.getName().equals("Chat"))
                languageNames.add(r.getName());
        Collections.sort(languageNames, new LanguageComparator());

        FontArrayAdapter adapter = new FontArrayAdapter(getActivity(), R.layout.chat_language_item, languageNames);
        ((ListView) rootView.findViewById(R.id.chat_languages)).setAdapter(adapter);

        // Places the list once immediately; the listener added next repeats this after each
        // layout, once the button has a real size and position.
        positionPopup();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ((ListView) rootView.findViewById(R.id.chat_languages)).setOnItemClickListener(this);
    }

    /**
     * Sets the list width to its widest row plus padding, but never narrower than button_common.
     * Then pins its top-left corner to the button's bottom-left corner in container coordinates.
     * For example, a button at window (40, 300) with height 60 and a container at (0, 80) gives
     * leftMargin 40 and topMargin 280.
     */
    private void positionPopup() {
        try {
            ListView lv = rootView.findViewById(R.id.chat_languages);
            ListAdapter adapter = lv.getAdapter();
            View item = null;
            int widest = 0;
            // The frame is passed only as the parent for measuring rows. It is null when getContext()
            // returns null.
            FrameLayout parent = getContext() == null ? null : new FrameLayout(getContext());
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passes the previous row back in as the convertView, so one view is reused to
                // measure every row.
                item = adapter.getView(i, item, parent);
                item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                widest = Math.max(widest, item.getMeasuredWidth());
            }
            widest += lv.getPaddingLeft() + lv.getPaddingRight();
            if (chatFragment.getView() != null)
                widest = Math.max(widest, chatFragment.getView().findViewById(R.id.button_common).getWidth());
            lv.getLayoutParams().width = widest;
            // Without chatFragment's view or the activity, only the width is updated and the
            // margins keep their last values.
            if (chatFragment.getView() != null && getActivity() != null) {
                int[] pos = new int[2];
                int[] map = new int[2];
                chatFragment.getView().findViewById(R.id.button_common).getLocationInWindow(pos);
                getActivity().findViewById(R.id.container).getLocationInWindow(map);
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).leftMargin = pos[0] - map[0];
                ((FrameLayout.LayoutParams) lv.getLayoutParams()).topMargin = pos[1]
                        + chatFragment.getView().findViewById(R.id.button_common).getHeight() - map[1];
            }
        }
        catch (Exception ex) {
            // leave the list where it is
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_languages, container, false);

        populateLanguages();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener was added in populateLanguages, so it is removed here to stop positionPopup
        // from running after the view is gone.
        ViewTreeObserver obs = rootView.getViewTreeObserver();
        // removeOnGlobalLayoutListener exists only from API 16; older releases offer just the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            obs.removeOnGlobalLayoutListener(this);
        }
        else {
            obs.removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        positionPopup();
    }

    /**
     * Maps Common back to the "Chat" room, records the room and the entry count (Common included)
     * on the saved account, and removes this popup before asking chatFragment to switch.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;
        String room = languageNames.get(position).equals(getString(R.string.Common))
                ? "Chat" : languageNames.get(position);
        SavedAccount account = activity.serverConnection.loginData;
        account.chatRoom = room;
        account.chatRoomCount = languageNames.size();
        activity.screenManager.removeFragment(this);
        chatFragment.switchTo(room, 0);
    }

    /**
     * Closes the popup and always reports the back press as handled.
     */
    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.screenManager.removeFragment(this);
        return true;
    }
}
