/*
 * Shows a non-cancelable message that players left the game, with one OK button; pressing it plays
 * a click, leaves the current server room, calls o2(), then switches to the post-game online menu
 * before removing dialogs.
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

public class OkDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps cannot close it, so the OK button drives the exit.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView)view.findViewById(R.id.text)).setText(R.string.PlayersLeftGame);
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        if (view.getId() == R.id.button_ok) {
            o.soundManager.playSound(R.raw.click);
            o.serverConnection.leaveCurrentRoom();

            o2();
            o.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
            o.showScreen(ScreenCommand.REMOVE_DIALOGS);
        }
    }
}
