/*
 * Shows a Yes/No dialog asking to confirm blocking a player's photo, kicking a player, or deleting
 * a player. The prompt is built from the string for the action with the player's display name
 * formatted into it. On Yes the matching serverConnection call runs with playerId.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BaseDialogFragment;

/**
 * Yes/No confirmation for one player action. action picks both the prompt and the client call made
 * on Yes. playerId is passed through unchanged.
 */
public class ConfirmDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Values for action; they select both the prompt text and the call made on Yes.
     */
    public static final int BLOCK_PHOTO = 0;
    public static final int KICK = 1;
    public static final int DELETE_PLAYER = 2;

    private int playerId;
    private int action;

    /**
     * The dialog can be dismissed by back or an outside touch as well as by the buttons.
     */
    public ConfirmDialog(int playerId, int action) {
        this.action = action;
        this.playerId = playerId;
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_yes_no, container, false);

        // Any action other than KICK or DELETE_PLAYER falls back to the block-photo prompt.
        int textId = action == KICK ? R.string.ConfirmKick : action == DELETE_PLAYER ? R.string.ConfirmDeletePlayer
                : R.string.ConfirmBlockPhoto;
        ((TextView)v.findViewById(R.id.text)).setText(String.format(getString(textId),
                ((MainActivity)getActivity()).serverConnection.getDisplayName(playerId)));
        v.findViewById(R.id.button_yes).setOnClickListener(this);
        v.findViewById(R.id.button_no).setOnClickListener(this);

        return v;
    }

    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        activity.soundManager.playSound(R.raw.click);
        switch (v.getId()) {
            case R.id.button_yes:
                o2();
                // An action value outside the three constants makes no server call on Yes.
                switch (action) {
                    case BLOCK_PHOTO:
                        activity.serverConnection.blockPhoto(playerId, true);
                        break;
                    case KICK:
                        activity.serverConnection.kick(playerId);
                        break;
                    case DELETE_PLAYER:
                        activity.serverConnection.deletePlayer(playerId);
                        break;
                }
                break;
            case R.id.button_no:
                o2();
                break;
        }
    }
}
