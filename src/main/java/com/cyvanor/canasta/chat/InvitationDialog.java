/*
 * Shows a received invitation with the inviter's display name and avatar, and sends the player's
 * answer to the server. While the dialog lives, the inviter is registered in the player directory
 * under flag 4, and onDestroy clears that flag again using the same numeric id, parsed from the
 * user name. A ban update for the inviter rebinds the avatar inside this dialog's view. "Yes"
 * accepts the invitation, while "no" or "ok" declines it, and o2() runs after the answer.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.ServerConnection;
import com.cyvanor.canasta.utils.BaseDialogFragment;

import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

public class InvitationDialog extends BaseDialogFragment implements View.OnClickListener, BanListener {
    private Invitation invitation;

    public InvitationDialog(Invitation invitation) {
        super();

        this.invitation = invitation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_invitation, container, false);

        MainActivity activity = (MainActivity) getActivity();
        User user = invitation.getInviter();

        if (activity != null) {
            // The add with 4 is paired with the remove with 4 in onDestroy.
            activity.serverConnection.playerDirectory.putFromUser(user, 4);
            // The inviter's user name must be a decimal player id, because Integer.parseInt throws
            // on anything else. The same parse is repeated in onDestroy and onBanUpdated.
            activity.serverConnection.gameTable.bind(Integer.parseInt(user.getName()), rootView);
        }

        // Only yes and no are visible. The ok button keeps a listener, and onClick treats it the
        // same as "no".
        rootView.findViewById(R.id.button_ok).setVisibility(View.GONE);

        String text = String.format(getString(R.string.InvitationText), ServerConnection.getUserName(user));
        TextView message = rootView.findViewById(R.id.text);
        message.setText(text);
        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Clears the flag that onCreateView set, using the id parsed from the same inviter. If the
        // activity is already gone, the clear is skipped.
        int id = Integer.parseInt(invitation.getInviter().getName());
        activity.serverConnection.playerDirectory.clearFlag(id, 4);
    }

    @Override
    public void onBanUpdated(int id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        int inviterId = Integer.parseInt(invitation.getInviter().getName());
        // Ban changes for any other player are ignored. Rebinding the inviter refreshes the avatar
        // already shown in the dialog.
        if (id == inviterId)
            activity.serverConnection.gameTable.bind(inviterId, getView());
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundManager.playSound(R.raw.click);
        int id = v.getId();

        // "no" and "ok" both decline through replyInvitation with false, while "yes" goes through
        // acceptInvitation rather than a reply with true.
        if ((id == R.id.button_no) || (id == R.id.button_ok)) activity.serverConnection.replyInvitation(invitation, false);
        else if (id == R.id.button_yes) activity.serverConnection.acceptInvitation(invitation);

        // Runs after every click that passes the activity check, whichever id the view has.
        o2();
    }
}
