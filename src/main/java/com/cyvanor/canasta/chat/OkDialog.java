/*
 * Shows a fixed message from a string resource in a dialog that cannot be cancelled. Its OK button
 * plays a click, calls o2(), then switches the activity to the main menu screen.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class OkDialog extends BaseDialogFragment implements View.OnClickListener {
    private int messageId;

    public OkDialog(int messageId) {
        super();

        this.messageId = messageId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back and outside touches cannot close the dialog, so leaving it goes through the OK
        // handler and its menu navigation.
        setCancelable(false);
        View rootView = inflater.inflate(R.layout.dialog_ok, container, false);

        TextView text = rootView.findViewById(R.id.text);
        // messageId is a string resource id. TextView.setText(int) looks it up and throws
        // Resources.NotFoundException for an id that does not exist.
        text.setText(messageId);

        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        int id = v.getId();

        // Only the OK button has this listener. Any other id plays no sound and does nothing.
        if (id == R.id.button_ok) {
            activity.soundManager.playSound(R.raw.click);
            o2();
            activity.showScreen(ScreenCommand.MENU);
        }
    }
}
