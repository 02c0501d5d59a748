/*
 * Shows the finished game's result in a dialog built from the shared yes/no/install layout and
 * acts on the player's answer through MainActivity. When the view is built, the result text is
 * read from the activity's CanastaGame. A click plays a sound and then either leaves the game or
 * continues it: going back goes to a menu, and also leaves the server room when the game is
 * online. Continuing sends a ready signal when online, or opens the new-game screen when offline.
 * Both answers end with the call to o2.
 */
package com.cyvanor.canasta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BaseDialogFragment;

/**
 * End-of-game prompt that shows the result text. Yes starts another game and no goes back to a
 * menu. The install button in the shared layout is hidden.
 */
public class GameOverDialog extends BaseDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        // The dialog cannot be cancelled, so it closes only through the yes or no handling below.
        setCancelable(false);
        View v = inf.inflate(R.layout.dialog_yes_no_install, container, false);
        // The text is read once, when the view is built, from the game object the activity holds
        // at that moment.
        CanastaGame g = ((MainActivity) getActivity()).game;
        ((TextView) v.findViewById(R.id.text)).setText(g.buildResultText());

        v.findViewById(R.id.button_yes).setOnClickListener(this);
        v.findViewById(R.id.button_no).setOnClickListener(this);

        v.findViewById(R.id.button_install).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onClick(View v) {
        MainActivity act = (MainActivity) getActivity();
        // Without a MainActivity the click is ignored, and the final call below does not run.
        if (act == null) {
            return;
        }
        // The sound plays before the id is checked, so it also plays for a view that reaches the
        // default branch.
        act.soundManager.playSound(R.raw.click);

        switch (v.getId()) {
            case R.id.button_no:
                // An online game goes to the after-game online menu and leaves its room. An
                // offline game goes to the main menu.
                act.showScreen(act.game.onlineMode ? ScreenCommand.ONLINE_MENU_AFTER_GAME : ScreenCommand.MENU);
                // leaveCurrentRoom sends the leave request, sets leavingGame, clears tableReady
                // and drops any queued game packets.
                if (act.game.onlineMode) {
                    act.serverConnection.leaveCurrentRoom();
                }
                break;
            case R.id.button_yes:
                CanastaGame g = act.game;
                if (g.onlineMode) {
                    // Online play continues through the game state rather than the new-game
                    // screen. The fragment is flagged for redraw before the state is applied.
                    g.state = 18;
                    GameScreenFragment gf = g.getGameFragment();
                    // The game fragment may not exist, so the flag is set only when one is
                    // returned.
                    if (gf != null) {
                        gf.redrawNeeded = true;
                    }
                    act.game.sendReady();
                } else {
                    act.showScreen(ScreenCommand.NEW_GAME);
                }
                break;
            // Any other view returns early, so the call after the switch runs only for yes or no.
            default:
                return;
        }
        o2();
    }
}
