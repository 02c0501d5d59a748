/*
 * Shows a dialog that cannot be dismissed by back or an outside tap, with the localized rating
 * rules text and one OK button. Pressing OK plays a click, closes the dialog and asks the activity
 * to start a rated game. OK is therefore the only way out.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BaseDialogFragment;
import com.cyvanor.canasta.utils.DigitLocalizer;

public class RatingRulesFragment extends BaseDialogFragment implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setCancelable(false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView)view.findViewById(R.id.text)).setText(DigitLocalizer.localizeDigits(getString(R.string.RatingRulesText)));
        ((TextView)view.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        MainActivity a = (MainActivity) getActivity();
        // The fragment may already be detached when the click arrives, and then there is no
        // activity to act on.
        if (a == null) {
            return;
        }

        if (v.getId() == R.id.button_ok) {
            a.soundManager.playSound(R.raw.click);
            closeDialog();
            a.showScreen(ScreenCommand.START_RATED_GAME);
        }
    }
}
