/*
 * Yes/No dialog that asks whether to start a new game. Yes asks the activity for a new game and
 * then closes the dialog; No only closes it. Both buttons first play a click.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;

public class YesNoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);

        TextView textView = view.findViewById(R.id.text);
        // The question is fixed to AskStartNewGame, so this dialog serves only that one prompt.
        textView.setText(getText(R.string.AskStartNewGame));

        view.findViewById(R.id.button_yes).setOnClickListener(this);
        view.findViewById(R.id.button_no).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.soundManager.playSound(R.raw.click);

        switch (v.getId()) {
            // The new-game screen is requested before the dialog closes.
            case R.id.button_yes:
                activity.showScreen(ScreenCommand.NEW_GAME);
                // Falls through to close the dialog
            case R.id.button_no:
                closeDialog();
                break;
        }
    }
}
