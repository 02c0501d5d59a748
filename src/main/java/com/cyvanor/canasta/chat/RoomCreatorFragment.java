/*
 * Builds the room-creation screen from the login data held by the activity's server connection:
 * room name, minimum-rating seek bar, bots-level rating bar, and timer and observers spinners. It
 * also has a collapsible rules group that hosts a RulesFragment working on roomOptions. Clicks on
 * group titles show or hide their group, and the generate button fills the password field. OK
 * checks the minimum rating against the player's own rating, writes the choices back into
 * loginData and roomOptions, then sends a create-room request. The rating-bar callback keeps
 * loginData.botsLevel at 1 or more, and OK later copies that value into the rules.
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.RulesFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

import java.security.SecureRandom;

public class RoomCreatorFragment extends BaseFragment implements BackHandler, OnClickListener, SeekBar.OnSeekBarChangeListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Built from GameStorage.rules through the GameRules constructor, handed to the embedded
     * RulesFragment, and sent with the create request.
     */
    private GameRules roomOptions = new GameRules(GameStorage.rules);
    /**
     * Each row pairs a clickable title id with the id of the group it shows or hides; onCreateView
     * hides every group and onClick toggles it.
     */
    public int optionGroups[][] = {
            {R.id.rules_title, R.id.rules_group},
    };

    /**
     * The id names a container that holds a seekbar and a seekbar_value label. The label is set
     * here because onProgressChanged skips changes made in code.
     */
    private void setupSeekBar(int seekBarId, int progress) {
        ((SeekBar)rootView.findViewById(seekBarId).findViewById(R.id.seekbar)).setProgress(progress);
        ((SeekBar)rootView.findViewById(seekBarId).findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        ((TextView)rootView.findViewById(seekBarId).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		trackOrientation();
		rootView = inflater.inflate(R.layout.room_creator, container, false);
		
		// All groups start collapsed.
		for (int[] option : optionGroups) {
			rootView.findViewById(option[0]).setOnClickListener(this);
			rootView.findViewById(option[1]).setVisibility(View.GONE);			
		}
		rootView.findViewById(R.id.button_ok).setOnClickListener(this);
		rootView.findViewById(R.id.button_generate).setOnClickListener(this);

        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            ((TextView) rootView.findViewById(R.id.edit_roomname)).setText(a.serverConnection.loginData.roomName);
            // The room-name row stays visible only when hasNoTicket() is true and roundCounter has
            // reached publicChatUnlockAt. In every other case both the input's parent and its
            // label are hidden.
            if (a.serverConnection.hasNoTicket() && a.serverConnection.playerLimits.roundCounter >= a.serverConnection.playerLimits.publicChatUnlockAt) {
                // do nothing
            } else {
                ((View) rootView.findViewById(R.id.edit_roomname).getParent()).setVisibility(View.GONE);
                rootView.findViewById(R.id.roomname).setVisibility(View.GONE);
            }
		}
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		rootView.findViewById(R.id.edit_roomname).requestFocus();
    	}

        setupSeekBar(R.id.min_rating, a.serverConnection.loginData.minRating);
        ((RatingBar)rootView.findViewById(R.id.bots_level)).setOnRatingBarChangeListener(this);
        ((RatingBar)rootView.findViewById(R.id.bots_level)).setRating(a.serverConnection.loginData.botsLevel);
        setSpinnerItems(R.id.timer_spinner, getResources().getStringArray(R.array.on_off));
        setSpinnerItems(R.id.observers_spinner, getResources().getStringArray(R.array.on_off));
        ((Spinner)rootView.findViewById(R.id.timer_spinner)).setSelection(a.serverConnection.loginData.timerOn ? 0 : 1);
        ((Spinner)rootView.findViewById(R.id.observers_spinner)).setSelection(a.serverConnection.loginData.observersAllowed ? 0 : 1);
		
		// A tap on the background reaches onClick as rootView and closes the screen like back.
		rootView.setOnClickListener(this);
		
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentTransaction fragmentTransaction = B().beginTransaction();
        // The rules group starts hidden, so the RulesFragment placed in it only appears once its
        // title is clicked.
        fragmentTransaction.replace(R.id.rules_group, new RulesFragment(roomOptions));
        fragmentTransaction.f();
    }

    @Override
	public void onClick(View v) {

		MainActivity a = (MainActivity) getActivity();
		if (a == null) {
			return;
		}
		a.soundManager.playSound(R.raw.click);

		if (v == rootView) {
            handleBack();
		}

		for (int[] option : optionGroups) {
			if (v.getId() == option[0]) {
				// The new state comes from the current visibility: GONE means this click opens the
				// group. The background and the arrow icon are switched to match.
				boolean opening = (getActivity().findViewById(option[1]).getVisibility() == View.GONE);
				v.setBackgroundResource(opening ? R.drawable.options_group_open : R.drawable.options_group_closed);
				((ImageView)v.findViewById(R.id.imageGroup)).setImageResource(opening ? R.drawable.ic_keyboard_arrow_down_white_24dp : R.drawable.ic_keyboard_arrow_right_white_24dp);
				a.findViewById(option[1]).setVisibility(opening ? View.VISIBLE : View.GONE);
			}
		}

        // Read on every click but used only by OK.
        String roomName = ((TextView) rootView.findViewById(R.id.edit_roomname)).getText().toString().trim();

        if (v.getId() == R.id.button_generate) {
            SecureRandom r = new SecureRandom();
            String password = "";
            for (int i = 0; i < 8; i++) {
                // nextInt(75) yields 0..74, and adding '0' (48) gives code points 48..122, so 0
                // becomes '0' and 74 becomes 'z'. Punctuation such as ':', '@', '[' and '_' lies
                // between those two characters.
                char ch = (char) (r.nextInt(75) + '0');
                password += ch;
            }
            ((TextView) rootView.findViewById(R.id.edit_password)).setText(password);
        }

		if (v.getId() == R.id.button_ok) {
            a.serverConnection.loginData.roomName = roomName;
            int minRating = ((SeekBar)rootView.findViewById(R.id.min_rating).findViewById(R.id.seekbar)).getProgress();
            // A minimum above the creator's own rating shows Error40 with the room name and
            // returns before anything is stored or sent.
            if (minRating > a.serverConnection.getPlayerRating(a.serverConnection.getMyId())) {
                a.screenManager.sendCommand(ScreenCommand.DIALOG_SHOW_TEXT, String.format(getString(R.string.Error40), roomName));
                return;
            }
            a.serverConnection.loginData.minRating = minRating;
            a.serverConnection.loginData.timerOn = (((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0);
            a.serverConnection.loginData.observersAllowed = (((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0);
            // The bots level from the rating bar becomes opponentsLevel. The timer spinner also
            // sets timedTurns.
            roomOptions.opponentsLevel = a.serverConnection.loginData.botsLevel;
            roomOptions.timedTurns = (((Spinner) rootView.findViewById(R.id.timer_spinner)).getSelectedItemPosition() == 0);
			// The request carries the trimmed name, the password text as typed, the minimum
			// rating, the observers choice and roomOptions.
			a.serverConnection.sendCreateRoom(roomName != null ? roomName : "",
                    ((TextView) rootView.findViewById(R.id.edit_password)).getText().toString(),
                    minRating,
                    ((Spinner) rootView.findViewById(R.id.observers_spinner)).getSelectedItemPosition() == 0,
                    roomOptions);
		}
	}

    @Override
    public boolean handleBack() {

        // BackPressed
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            // Returning true marks the back press as consumed even when no activity is attached.
            a.screenManager.removeFragment(this);
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Changes made in code are ignored here; setupSeekBar updates the label itself.
        if (!fromUser) {
            return;
        }
        ((TextView)((ViewGroup)seekBar.getParent()).findViewById(R.id.seekbar_value)).setText(String.format("%d", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        MainActivity a = (MainActivity) getActivity();
        if (a == null) {
            return;
        }
        // Clamped before the fromUser check, so a value of 0 set in code is also raised, and
        // stored as 1 below. The nested callback arrives with fromUser false.
        if (rating < 1) {
            ratingBar.setRating(1);
        }
        // A value of 1 or more set in code returns here and leaves loginData untouched. User
        // changes and values below 1 go on to be stored.
        if (!fromUser && rating >= 1) {
            return;
        }
        // The float is truncated before the lower bound is applied, so 3.5 is stored as 3 and 0.5
        // as max(1, 0) = 1.
        a.serverConnection.loginData.botsLevel = Math.max(1, (int) rating);
    }
}
