/*
 * Shows and edits the signed-in player's account settings: nickname, password, and five spinners
 * for online visibility, chat mode, private-message level, invitation level and avatar loading.
 * The view is built once and cached in rootView, and on build each control is filled from the
 * activity's serverConnection. A spinner change goes straight to the matching serverConnection
 * setter. Name and password changes go through button clicks that close the fragment, and tapping
 * the background or pressing back also closes it.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class AccountSettingsFragment extends BaseFragment implements BackHandler, View.OnClickListener, AdapterView.OnItemSelectedListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A cached view is detached from its old parent and returned as is, so the fields keep
		// their current contents.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
			return rootView;
		}

		rootView = inflater.inflate(R.layout.account_settings_screen, container, false);

		rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
		rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
		rootView.setOnClickListener(this);
		this.setSpinnerItems(R.id.online_status_spinner, getResources().getStringArray(R.array.show_hide));
		this.setSpinnerItems(R.id.chats_status_spinner, getResources().getStringArray(R.array.chat_modes));		
		this.setSpinnerItems(R.id.pm_status_spinner, getResources().getStringArray(R.array.pm_modes));		
		// Invitations use the same option array as private messages, so both spinners share one
		// index scale.
		this.setSpinnerItems(R.id.invitations_status_spinner, getResources().getStringArray(R.array.pm_modes));				
		this.setSpinnerItems(R.id.load_avatars_spinner, getResources().getStringArray(R.array.on_off));				

		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			((TextView)rootView.findViewById(R.id.edit_nickname)).setText(activity.serverConnection.getDisplayName(activity.serverConnection.getMyId()));
			((Spinner)rootView.findViewById(R.id.online_status_spinner)).setSelection(activity.serverConnection.isOnlineStatusOn()? 0: 1);
			((Spinner)rootView.findViewById(R.id.chats_status_spinner)).setSelection(activity.serverConnection.chatMode);
			((Spinner)rootView.findViewById(R.id.pm_status_spinner)).setSelection(activity.serverConnection.privacyLevel);
			((Spinner)rootView.findViewById(R.id.invitations_status_spinner)).setSelection(activity.serverConnection.accessLevel);
			((Spinner)rootView.findViewById(R.id.load_avatars_spinner)).setSelection(activity.serverConnection.loadPhotos? 0: 1);
			// With features disabled, the rows holding the chat and private-message spinners are
			// hidden by hiding each spinner's parent view.
			if (!activity.serverConnection.featuresEnabled) {
				((View)rootView.findViewById(R.id.chats_status_spinner).getParent()).setVisibility(View.GONE);
				((View)rootView.findViewById(R.id.pm_status_spinner).getParent()).setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) return;
		activity.soundManager.playSound(R.raw.click);
		// A click on the background closes the fragment, and the button id checks below then find
		// no match.
		if (view == rootView) handleBack();

		if (view.getId() == R.id.button_change_name && validateNickname()) {
			// A positive nameUnlockAt is the round count needed before renaming, and zero means no
			// limit. For example, nameUnlockAt 50 with roundCounter 30 shows the CantChangeName
			// text filled with 50 and 30 and keeps the screen open.
			if (activity.serverConnection.playerLimits.nameUnlockAt > 0 && activity.serverConnection.playerLimits.roundCounter < activity.serverConnection.playerLimits.nameUnlockAt) {
				activity.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT, String.format(
						activity.getString(R.string.CantChangeName), activity.serverConnection.playerLimits.nameUnlockAt, activity.serverConnection.playerLimits.roundCounter));
				return;
			}
			activity.serverConnection.changeNickname(getNickname());
			activity.screenManager.removeFragment(this);
		}
		if (view.getId() == R.id.button_change_password) {
			activity.serverConnection.changePassword(getPassword(), getNewPassword());
			activity.screenManager.removeFragment(this);
			activity.showScreen(ScreenCommand.CONNECTING);
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) return;
		if (parent.getId() == R.id.online_status_spinner) {
			activity.serverConnection.setOnlineStatus(position == 0);
		}
		if (parent.getId() == R.id.chats_status_spinner) {
			activity.serverConnection.setChatMode(position);
			// Chat and private-message changes mark the game loop's screen for redraw; the other
			// spinners do not.
			activity.gameLoop.screen.redrawNeeded = true;
		}
		if (parent.getId() == R.id.pm_status_spinner) {
			activity.serverConnection.setPrivacyLevel(position);
			activity.gameLoop.screen.redrawNeeded = true;
		}
		if (parent.getId() == R.id.invitations_status_spinner) {
			activity.serverConnection.setAccessLevel(position);
		}
		if (parent.getId() == R.id.load_avatars_spinner) {
			activity.serverConnection.setLoadPhotos(position == 0);
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean handleBack() {
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			activity.screenManager.removeFragment(this);
		}
		return true;
	}
	
	private boolean validateNickname() {
		String displayName = this.getNickname();
		// A name that is empty after trimming fails, and the error text is formatted with that
		// empty name.
		if (displayName == null || displayName.length() < 1) {
			MainActivity activity = (MainActivity)getActivity();
			if (activity != null) {
				activity.screenManager.sendCommand(ScreenCommand.DIALOG_ERROR, String.format(this.getString(R.string.NicknameTooShort), displayName));
			}
			return false;
		}
		return true;
	}

	private String getNickname() {
		 EditText editText = ((EditText)rootView.findViewById(R.id.edit_nickname));
		 // Newlines become spaces and outer whitespace is dropped, so "Ann\nLee " yields "Ann
		 // Lee".
		 String displayName = editText.getText().toString().replace('\n', ' ').trim();
		 return displayName;
	}
	
	private String getPassword() {
		 EditText editText = ((EditText)rootView.findViewById(R.id.edit_password));
		 // Passwords are cleaned the same way, so a password's leading or trailing spaces are lost
		 // before it is sent.
		 String str = editText.getText().toString().replace('\n', ' ').trim();
		 return str;
	}
	
	private String getNewPassword() {
		 EditText editText = ((EditText)rootView.findViewById(R.id.new_password));
		 String str = editText.getText().toString().replace('\n', ' ').trim();
		 return str;
	}
}
