/*
 * Dialog for one rated room. A room whose variable "f" exceeds 1 gets a NewerVersionGame message
 * with OK. Other rooms get a summary of how their rules differ from the stored rules, with Join
 * and Cancel, and Join joins the room through the server connection.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

import sfs2x.client.entities.Room;

public class RatedRulesDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Room chosen from the list; its variables "f" and "u" decide which layout is shown and what
     * it lists.
     */
    Room room;

    public RatedRulesDialogFragment(Room room) {
        this.room = room;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView;
        // A missing "f" counts the same as 1 or less, so such rooms show the rules.
        if (room.containsVariable("f") && 1 < room.getVariable("f").getIntValue()) {
            dialogView = inflater.inflate(R.layout.dialog_ok, container, false);
            ((TextView) dialogView.findViewById(R.id.text)).setText(R.string.NewerVersionGame);
            dialogView.findViewById(R.id.button_ok).setOnClickListener(this);
        }
        else {
            dialogView = inflater.inflate(R.layout.dialog_rated_rules, container, false);
            // Rules start from GameStorage.rules and are overwritten by the byte array under key
            // "u" in the room's "u" object, then compared against the stored rules to list
            // differences.
            GameRules rules = new GameRules(GameStorage.rules);
            rules.loadFromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            rules.describeDifferences(dialogView, getResources(), GameStorage.rules);
            dialogView.findViewById(R.id.button_join).setOnClickListener(this);
            dialogView.findViewById(R.id.button_cancel).setOnClickListener(this);
        }
        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        // Refresh the rated room list when only one rated room remains
        if (o.serverConnection.smartFox.getRoomListFromGroup("Rated_Games").size() == 1)
            o.serverConnection.updateRatedRooms();
    }

    @Override
    public void onClick(View view) {
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        o.soundManager.playSound(R.raw.click);

        switch (view.getId()) {
            case R.id.button_join:
                o2();
                // The version test is repeated so join never runs for a room with "f" above 1;
                // o2() is called first in every case.
                if (room.containsVariable("f") && 1 < room.getVariable("f").getIntValue())
                    return;
                o.serverConnection.joinRoom(room);
                break;
            case R.id.button_cancel:
            case R.id.button_ok:
                o2();
                break;
        }
    }
}
