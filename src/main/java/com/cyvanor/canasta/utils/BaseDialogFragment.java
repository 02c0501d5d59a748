package com.cyvanor.canasta.utils;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;

/**
 * Base for the game's dialogs. closeDialog is the one dismissal path the subclasses call.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        // Removing title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void P0() {
        super.P0();

        // Notifying the game fragment
        Fragment gameFragment = m().getSupportFragmentManager().h0("GAME");
        // The fragment tagged "GAME" is absent on other screens, hence the null check.
        if (gameFragment != null) {
            gameFragment.c1();
        }
    }

    @Override
    public void e1() {
        super.e1();

        ((MainActivity) m()).screenManager.applyTypeface(j0());
    }

    public void closeDialog() {
        c2();
    }
}
