/*
 * Asks the user to confirm deleting a saved account, naming it by nickname and login, and removes
 * it from the connection's session store only on "yes". Both buttons share one click handler,
 * which plays a click sound and calls o2() before anything else.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.session.SavedAccount;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class DeleteAccountDialog extends BaseDialogFragment implements View.OnClickListener {
    SavedAccount target;

    public DeleteAccountDialog(SavedAccount t) {
        super();

        target = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);

        TextView text = rootView.findViewById(R.id.text);
        // The format string receives the nickname first and the login second, so target must be
        // set before the view is created.
        String question = String.format(getString(R.string.ConfirmDeleteAccount), target.nickname, target.login);
        text.setText(question);

        rootView.findViewById(R.id.button_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_no).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // A click that arrives after the fragment has left its activity does nothing, not even the
        // sound.
        if (activity == null) return;

        activity.soundManager.playSound(R.raw.click);
        int id = v.getId();

        if (id == R.id.button_yes) {
            // o2() is called before removeAccount, so the removal happens after it.
            o2();
            activity.serverConnection.sessionStore.removeAccount(target);
        } else if (id == R.id.button_no) {
            o2();
        }
    }
}
