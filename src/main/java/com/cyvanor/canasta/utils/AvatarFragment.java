/*
 * Shows the avatar grid and acts on the player's pick. A numbered avatar is sent to the server (in
 * mode 0 only), the Settings screen is refreshed and the fragment closes. The tile in slot 0
 * instead opens the system image picker, if the player's limits allow it. A tap outside the grid,
 * or the back key, closes the fragment. The slot-0 tile exists only in mode 0, and only when the
 * server connection allows photos.
 */
package com.cyvanor.canasta.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.SettingsFragment;
import com.cyvanor.canasta.common.ScreenCommand;

public class AvatarFragment extends Fragment implements BackHandler, AdapterView.OnItemClickListener, View.OnClickListener {
    private int mode;
    private boolean showFrame;

    public AvatarFragment(int mode) {
        super();
        this.mode = mode;
    }


    /**
     * The picker is started on the activity, so the chosen image comes back to the activity's
     * result handling under request code 1020, not to this fragment. Before KitKat it uses
     * ACTION_PICK; later versions use the document picker, limited to openable content.
     */
    public static void pickImage(MainActivity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), 1020);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View root = inflater.inflate(R.layout.choose_avatar, container, false);
        // Set on each view creation. onItemClick reads the same flag to know whether grid
        // positions are shifted by one.
        showFrame = (mode == 0) && ((MainActivity) getActivity()).serverConnection.photosAllowed;
        ((GridView)root.findViewById(R.id.avatars_grid)).setAdapter(new AvatarAdapter((MainActivity)getActivity(), showFrame));
        ((GridView)root.findViewById(R.id.avatars_grid)).setOnItemClickListener(this);
        root.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;
        activity.soundManager.playSound(R.raw.click);
        handleBack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity == null) return;

        if (showFrame) {
            if (position == 0) {
                // Removing the fragment first means it closes whichever path follows: the dialog,
                // a failed action check, or the picker.
                activity.screenManager.removeFragment(this);
                // Locked case: a positive unlock round that is still above the rounds played shows
                // both numbers and stops here.
                if (activity.serverConnection.playerLimits.avatarUnlockAt > 0 && activity.serverConnection.playerLimits.roundCounter < activity.serverConnection.playerLimits.avatarUnlockAt) {
                    activity.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.CantChangeAvatar), activity.serverConnection.playerLimits.avatarUnlockAt, activity.serverConnection.playerLimits.roundCounter));
                    return;
                }
                // With no round limit, the picker opens only if tryStartAction(3) succeeds. When a
                // limit exists and has been reached, the picker opens without that check.
                if(activity.serverConnection.playerLimits.avatarUnlockAt <= 0 && !activity.serverConnection.tryStartAction(3)) return;
                pickImage(activity);
                return;
            }
            // Turns the grid position back into an avatar index, so grid slot 1 becomes avatar 0.
            --position;
        }
        if (mode == 0) activity.serverConnection.sendAvatarSelection(position);
        // If the Settings fragment is present, it is repopulated so it shows the new avatar.
        Fragment settings = K().findFragmentByTag("Settings");
        if (settings != null) ((SettingsFragment) settings).populateSettings();
        activity.screenManager.removeFragment(this);
    }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) activity.screenManager.removeFragment(this);
        // Always reports the back press as handled, so MainActivity never pops or finishes while
        // this screen is shown.
        return true;
    }
}
