/*
 * Dialog that cannot be cancelled, with rate, support and close buttons. Their icons come from the
 * bitmap cache. A click plays a sound and asks the activity for the matching screen. Closing goes
 * on to start a new game only when the dialog was created with offerNewGame.
 */
package com.cyvanor.canasta.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;

public class FeedbackDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Fixed when the dialog is built; it decides whether Close goes on to a new game.
     */
    private boolean offerNewGame;

    public FeedbackDialogFragment(boolean offerNewGame) {
        this.offerNewGame = offerNewGame;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Back and outside taps are ignored, so only the buttons can dismiss the dialog.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_feedback, container, false);

        ImageView icon = view.findViewById(R.id.button_rate).findViewById(R.id.icon);
        Bitmap bitmap = ((MainActivity) getActivity()).cardBitmapCache.getBitmap("key_like");
        icon.setImageBitmap(bitmap);

        icon = view.findViewById(R.id.button_support).findViewById(R.id.icon);
        bitmap = ((MainActivity) getActivity()).cardBitmapCache.getBitmap("key_support");
        icon.setImageBitmap(bitmap);

        view.findViewById(R.id.button_rate).setOnClickListener(this);
        view.findViewById(R.id.button_support).setOnClickListener(this);
        view.findViewById(R.id.button_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        ScreenCommand command = null;

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        mainActivity.soundManager.playSound(R.raw.click);

        switch (v.getId()) {
            case R.id.button_rate:
                command = ScreenCommand.RATE;
                break;
            case R.id.button_support:
                command = ScreenCommand.SEND_EMAIL;
                break;
            case R.id.button_close:
                // The dialog is closed before any new-game request; without offerNewGame the click
                // ends here.
                closeDialog();

                if (!offerNewGame) {
                    return;
                }

                command = ScreenCommand.NEW_GAME;
                break;
            // Clicks from any other view do nothing, so showScreen is never called with a null
            // command.
            default:
                return;
        }

        mainActivity.showScreen(command);
    }
}
