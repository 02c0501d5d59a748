/*
 * Pause menu dialog with resume and quit buttons and two volume sliders whose levels are read from
 * and written back to static GameStorage fields; the talk slider is hidden when the server
 * connection's chatMode is 2. Quit pauses game timers, then either leaves the server room for the
 * post-game online menu or calls game.quit(), depending on friendly mode, inRoomGame and game
 * state. Both buttons play a click and end with o2().
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.SoundManager;
import com.cyvanor.canasta.utils.BaseDialogFragment;

public class PauseDialogFragment extends BaseDialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View dialogView;

    /**
     * id names a slider group; its seekbar and value label are found inside it, so both groups
     * share the same child ids.
     */
    private void setupVolumeBar(int id, int level) {
        ((SeekBar)dialogView.findViewById(id).findViewById(R.id.seekbar)).setProgress(level);
        ((SeekBar)dialogView.findViewById(id).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView)dialogView.findViewById(id).findViewById(R.id.seekbar_value)).setText(String.format("%d", level));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_pause, container, false);
        dialogView.findViewById(R.id.button_resume).setOnClickListener(this);
        dialogView.findViewById(R.id.button_quit).setOnClickListener(this);

        // The sound slider level lives in GameStorage.soundVolume and the talk slider level in
        // GameStorage.talkVolume.
        setupVolumeBar(R.id.sound_volume, GameStorage.soundVolume);
        setupVolumeBar(R.id.talk_volume, GameStorage.talkVolume);

        MainActivity o = (MainActivity)getActivity();
        if (o != null && o.serverConnection.chatMode == 2)
            dialogView.findViewById(R.id.talk_volume).setVisibility(View.GONE);
        return dialogView;
    }

    @Override
    public void onClick(View view) {
        final MainActivity o = (MainActivity)getActivity();
        if (o == null)
            return;

        if (view.getId() == R.id.button_quit) {
            o.soundManager.playSound(R.raw.click);
            o.game.pauseTimers();

            if (!o.game.isFriendlyGame()) {
                boolean keep_game = o.game.inRoomGame;
                // Outside friendly games, a player not in a room game has the round reset to 0
                // through both setRound and the field.
                if (!keep_game) {
                    o.game.setRound(0);
                    o.game.round = 0;
                }
                // E.g. state 18 with inRoomGame true leaves the room; state 18 with it false falls
                // through to game.quit().
                if (o.game.state == 19 || (o.game.state == 18 && keep_game)) {
                    o.serverConnection.leaveCurrentRoom();
                    o.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
                }
                else
                    o.game.quit();
            }
            else {
                o.serverConnection.leaveCurrentRoom();
                o.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
            }
            o2();
        }
        if (view.getId() == R.id.button_resume) {
            o.soundManager.playSound(R.raw.click);
            o2();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int level, boolean isChanged) {
        // Only user drags are stored; programmatic setProgress calls arrive with isChanged false.
        if (!isChanged)
            return;

        boolean old_talk = GameStorage.talkVolume > 0;

        // The switch assumes the seekbar sits exactly two levels below the group holding the
        // sound_volume or talk_volume id; otherwise no level is stored, though the label still
        // changes.
        ViewGroup group = (ViewGroup)seekBar.getParent().getParent();
        switch (group.getId()) {
            case R.id.sound_volume:
                GameStorage.soundVolume = level;
                // The sound level also drives the ads volume, converted by SoundManager.toVolume.
                MobileAds.setAppVolume(SoundManager.toVolume(level));
                break;
            case R.id.talk_volume:
                GameStorage.talkVolume = level;
                break;
        }
        ((TextView)((ViewGroup)seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", level));

        boolean is_talk = GameStorage.talkVolume > 0;
        // Voice updates only when the talk volume crosses zero, e.g. 0 to 5 or 5 to 0 but not 3 to
        // 7, and only while a game runs.
        if (old_talk != is_talk) {
            MainActivity o = (MainActivity) getActivity();
            if (o != null && o.game.isGameRunning())
                o.serverConnection.updateVoice();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
