/*
 * Hosts the avatar cropper: once the activity exists, it puts a new AvatarCropFragment for the
 * stored Uri into the background container and shows OK and Cancel buttons over it. OK only asks
 * the cropper to save, and the cropper calls handleBack here once the avatar is stored; Cancel
 * leaves directly. targetFragment is the screen to return to, and the cropper also reads it to
 * refresh a settings screen's avatar.
 */
package com.cyvanor.canasta.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class EditPhotoFragment extends BaseFragment implements BackHandler, View.OnClickListener {
	private View view;
	private Uri uri;
	private AvatarCropFragment cropFragment;
	protected Fragment targetFragment;
	
	public EditPhotoFragment(Fragment targetFragment, Uri uri) {
		this.targetFragment = targetFragment;
		this.uri = uri;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		androidx.fragment.app.FragmentManager fm = this.B();
		cropFragment = new AvatarCropFragment(this.uri);
		androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.background, cropFragment);
		ft.f();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cached view is detached and reused, so the same buttons stay wired to this fragment.
		if (view != null) {
			if (view.getParent() != null) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			return view;
		}

		view = inflater.inflate(R.layout.edit_photo, container, false);

		view.findViewById(R.id.button_ok).setOnClickListener(this);
		view.findViewById(R.id.button_cancel).setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) return;
		activity.soundManager.playSound(R.raw.click);

		if (view.getId() == R.id.button_ok) {
			cropFragment.requestSave();
		}
		if (view.getId() == R.id.button_cancel)
			handleBack();
	}

	@Override
	public boolean handleBack() {
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			// Returns to the target only when one is set and the server connection is up;
			// otherwise it shows the menu and then the online screen, in that order.
			if (this.targetFragment != null && activity.serverConnection.smartFox.isConnected()) {
				activity.screenManager.showScreen(targetFragment);
			} else {
				activity.showScreen(ScreenCommand.MENU);
				activity.showScreen(ScreenCommand.ONLINE);
			}
		}
		return true;
	}
}
