/*
 * Shows a player's photo full-size, either for a player slot or from raw image bytes. In slot mode
 * the game table draws the photo into the view, and it is drawn again whenever onBanUpdated
 * reports that same slot. A tap anywhere on the photo, or the back action, removes the fragment.
 */
package com.cyvanor.canasta.chat;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class UserPhotoFragment extends BaseFragment implements BanListener, BackHandler, View.OnClickListener {
	private View photoView;
	/**
	 * imageBytes is non-null only with the bytes constructor and chooses the mode in onCreateView;
	 * slot is set only by the slot constructor.
	 */
	private int slot;
	private byte[] imageBytes;
	public UserPhotoFragment(int slot)  {
		this.slot = slot;
	}
	
	public UserPhotoFragment(byte[] bytes)  {
		this.imageBytes = bytes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached view is detached from its old parent and reused, so the photo is not loaded
		// again.
		if (photoView != null) {
			if (photoView.getParent() != null) {
				((ViewGroup)photoView.getParent()).removeView(photoView);
			}
			return photoView;
		}
		
		photoView = inflater.inflate(R.layout.user_photo, container, false);

		// In slot mode it subscribes to the player with code 4. onDestroy unsubscribes the same pair.
		if (imageBytes == null) {
			MainActivity activity = (MainActivity)getActivity();
			if (activity != null) {		
				activity.serverConnection.gameTable.showPhoto(slot, photoView);
				activity.serverConnection.playerDirectory.addFlags(slot, 4);			
			}
		} else {
			// Any exception while decoding is swallowed, so the fragment still shows and still
			// closes on tap.
			try {
				((ImageView)photoView.findViewById(R.id.avatar)).setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
			} catch (Exception e) {}
		}
		
		photoView.setOnClickListener(this);
		return photoView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {		
			activity.serverConnection.playerDirectory.clearFlag(slot, 4);	
		}
	}

	@Override
	public void onBanUpdated(int slot) {
		// Updates for other slots are ignored; for this slot the photo is redrawn into the same
		// view and the click listener is attached again.
		if (this.slot != slot) return;
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) return;
		
		activity.serverConnection.gameTable.showPhoto(slot, photoView);	
		photoView.setOnClickListener(this);
		photoView.requestFocus();
	}
	
	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) return;
		activity.soundManager.playSound(R.raw.click);		
		activity.screenManager.removeFragment(this);			
	}

	@Override
	public boolean handleBack() {
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			activity.screenManager.removeFragment(this);
		}
		return true;
	}	
}
