/*
 * Base for the app's dialogs. It hides the title bar and applies the activity's typeface to the
 * dialog's view when it starts. When it is destroyed, it calls onResume on the fragment tagged
 * "GAME" so the game screen can react once the dialog is gone.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removing title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Notifying the game fragment
        Fragment gameFragment = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("GAME");
        if (gameFragment != null) {
            // onResume is called directly, outside the normal lifecycle, so the game fragment must
            // cope with extra calls.
            gameFragment.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).screenManager.applyTypeface(getView());
    }

    public void closeDialog() {
        c2();
    }
}
