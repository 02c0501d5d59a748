/*
 * Confirmation dialog for banning one player: it shows the player's details and name, offers a
 * duration list and an on/off choice, and on Yes sends the ban request through the activity's
 * server connection. onCreateView builds both spinners and, for admins, lengthens the duration
 * table, so the click and selection handlers index that same array afterwards. onBanUpdated
 * refreshes the shown player when a ban change is reported for that player.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.utils.BaseDialogFragment;
import com.cyvanor.canasta.utils.FontArrayAdapter;

import java.util.Arrays;
import java.util.Calendar;

public class BanDialog extends BaseDialogFragment implements View.OnClickListener, BanListener, AdapterView.OnItemSelectedListener {

  private final int playerId;
  /**
   * Durations in hours, in spinner order; onClick maps the chosen position straight back into this
   * array, so labels and entries must stay aligned.
   */
  private int[] durationHours = {1, 2, 4, 6, 8, 12, 24, 48, 72, 120, 168, 240};

  public BanDialog(int playerId) {
    this.playerId = playerId;
    setCancelable(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_ban, container, false);
    MainActivity activity = (MainActivity)getActivity();
    activity.serverConnection.gameTable.bind(playerId, view);
    ((TextView)view.findViewById(R.id.text)).setText(String.format(getString(R.string.ConfirmBan), activity.serverConnection.getDisplayName(playerId)));
    if (activity.serverConnection.isAdmin()) {
      long timeNow = System.currentTimeMillis();
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(timeNow);
      c.add(Calendar.YEAR, 10);
      // Ten calendar years from now in whole hours, so leap days count: a span holding two leap
      // days is 3652 days, or 87648 hours.
      final int lifeHours = (int)((c.getTimeInMillis() - timeNow) / 3600000L);
      // The returned array replaces the field, putting the lifetime entry last, where the admin
      // branch below relabels it.
      durationHours = GameScreenFragment.appendInt(durationHours, lifeHours);
    }
    String[] options = new String[durationHours.length];
    for (int i = 0; i < durationHours.length; i++) {
      // Multiples of 24 are shown in days: 12 becomes "12 Hours", 48 becomes "2 Days", and 24
      // alone uses the singular day string.
      if (durationHours[i] % 24 != 0) {
        options[i] = durationHours[i] + " " + getString(R.string.Hours);
      } else {
        options[i] = "" + (durationHours[i] / 24) + " " + getString(durationHours[i] == 24 ? R.string.Day : R.string.Days);
      }
    }
    if (activity.serverConnection.isAdmin()) {
      options[options.length - 1] = getString(R.string.Lifetime);
    }

    Spinner durationSpinner = (Spinner)view.findViewById(R.id.duration_spinner);
    ArrayAdapter<String> adapter = new FontArrayAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(options));
    durationSpinner.setAdapter(adapter);
    // Position 6 is 24 hours in both the admin and normal tables, so that is the default.
    durationSpinner.setSelection(6);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    durationSpinner.setOnItemSelectedListener(this);

    Spinner banAllSpinner = (Spinner)view.findViewById(R.id.ban_all_games_spinner);
    ArrayAdapter<String> banAllAdapter = new FontArrayAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.on_off)));
    banAllSpinner.setAdapter(banAllAdapter);
    // The first on/off entry is the default; onClick passes true exactly when it is selected.
    banAllSpinner.setSelection(0);
    banAllAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    view.findViewById(R.id.button_yes).setOnClickListener(this);
    view.findViewById(R.id.button_no).setOnClickListener(this);
    view.setOnClickListener(null);
    return view;
  }

  @Override
  public void onBanUpdated(int playerId) {
    final MainActivity activity = (MainActivity)getActivity();
    // Returns when the fragment is no longer attached to an activity.
    if (activity == null) {
      return;
    }
    if (playerId == this.playerId) {
      // Repeats the bind from onCreateView so the shown details follow the update, but only for
      // this dialog's player.
      activity.serverConnection.gameTable.bind(playerId, getView());
    }
  }

  @Override
  public void onClick(View v) {
    final MainActivity activity = (MainActivity)getActivity();
    if (activity == null) {
      return;
    }
    activity.soundManager.playSound(R.raw.click);
    switch (v.getId()) {
      case R.id.button_yes:
        o2();
        // The selected item id is used as the array index, relying on the adapter returning each
        // item's position as its id, as ArrayAdapter does.
        activity.serverConnection.adminBanPlayer(playerId, durationHours[(int)((Spinner)getView().findViewById(R.id.duration_spinner)).getSelectedItemId()],
                                  ((Spinner)getView().findViewById(R.id.ban_all_games_spinner)).getSelectedItemId() == 0);
        break;
      case R.id.button_no:
        o2();
        break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Picking the last duration (Lifetime for admins, 240 hours otherwise) forces the second
    // spinner back to its first entry.
    if (parent.getId() == R.id.duration_spinner && position == durationHours.length - 1) {
      ((Spinner)getView().findViewById(R.id.ban_all_games_spinner)).setSelection(0);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
