/*
 * Lists rated rooms in a ListView fed by RatedRoomListAdapter, with a remember-choice checkbox
 * that writes serverConnection.rememberRatedChoice on every toggle and once more in onDestroy.
 * Tapping a row hands its Room to the screen manager for the rated rules dialog. Tapping the root
 * view or pressing Back refreshes the rated rooms and returns to the online menu. onRefresh, from
 * RoomListListener, reloads the adapter, and destroying the fragment also triggers a rated room
 * refresh.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

import sfs2x.client.entities.Room;

public class RatedRoomListFragment extends BaseFragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener, RoomListListener {
    /**
     * Created in onCreateView from the activity; onRefresh asks it to reload.
     */
    private RatedRoomListAdapter roomAdapter;

    /**
     * size is a dimension resource id; getDimension yields pixels, so COMPLEX_UNIT_PX applies them
     * without further scaling. Only the header row under R.id.title is styled, and its cards_drawn
     * and canastas_needed headers may wrap to two lines.
     */
    private void applyTextStyle(int size) {
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.cards_drawn)).setSingleLine(false);
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.cards_drawn)).setMaxLines(2);
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.canastas_needed)).setSingleLine(false);
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.canastas_needed)).setMaxLines(2);
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.waiting)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.players)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.seats)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.cards_drawn)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        ((TextView)rootView.findViewById(R.id.title).findViewById(R.id.canastas_needed)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        trackOrientation();
        rootView = inflater.inflate(R.layout.rated_room_list, container, false);
        MainActivity o = (MainActivity)getActivity();
        roomAdapter = new RatedRoomListAdapter(o);
        // INVISIBLE rather than GONE keeps the header icon's space in the layout.
        rootView.findViewById(R.id.title).findViewById(R.id.icon).setVisibility(View.INVISIBLE);

        applyTextStyle(R.dimen.small_font);

        ((ListView)rootView.findViewById(R.id.room_list)).setAdapter(roomAdapter);
        ((ListView)rootView.findViewById(R.id.room_list)).setOnItemClickListener(this);
        ((CheckBox)rootView.findViewById(R.id.remember_choice)).setChecked(o.serverConnection.rememberRatedChoice);
        ((CheckBox)rootView.findViewById(R.id.remember_choice)).setOnCheckedChangeListener((box, checked) -> o.serverConnection.rememberRatedChoice = checked);
        ((CheckBox)rootView.findViewById(R.id.remember_choice)).setText(" " + getString(R.string.RememberChoice));

        // Taps on the root view outside the list rows are handled as Back.
        rootView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;
        // Stores the checkbox state before refreshing the rated rooms. This is skipped if getActivity()
        // gives null.
        o.serverConnection.rememberRatedChoice = ((CheckBox)rootView.findViewById(R.id.remember_choice)).isChecked();
        o.serverConnection.updateRatedRooms();
    }

    @Override
    public void onRefresh(int roomId) {
        // roomId is not used; the adapter reloads its whole content.
        roomAdapter.refresh();
    }

    @Override
    public void onClick(View view) {
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        // The click sound plays for any view passed here, though only the root view triggers Back.
        o.soundManager.playSound(R.raw.click);

        if (view == rootView) {
            this.handleBack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        o.soundManager.playSound(R.raw.click);

        // The cast assumes every adapter item is a Room; the room goes to the screen manager with
        // DIALOG_RATED_RULES rather than being joined here.
        final Room room = (Room)l.getAdapter().getItem(position);
        o.screenManager.sendCommand(ScreenCommand.DIALOG_RATED_RULES, room);
    }

    @Override
    public boolean handleBack() {
        MainActivity o = (MainActivity)getActivity();
        if (o != null) {
            o.serverConnection.updateRatedRooms();
            o.showScreen(ScreenCommand.ONLINE_MENU);
        }
        // Back is always reported as consumed, even when no activity is attached and nothing else
        // happens.
        return true;
    }
}
