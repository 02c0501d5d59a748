/*
 * Non-cancellable notice that connecting failed, whose single OK button leaves the current server
 * room and sends the activity back to the online menu. Cancellation is switched off in onCreate,
 * so back presses cannot close it and the OK handler is its only exit.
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

public class ConnectionErrorDialog extends BaseDialogFragment implements View.OnClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_ok, container, false);
    ((TextView)view.findViewById(R.id.text)).setText(R.string.CouldNotConnect);
    view.findViewById(R.id.button_ok).setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View v) {
    final MainActivity activity = (MainActivity)getActivity();
    if (activity == null) {
      return;
    }
    if (v.getId() == R.id.button_ok) {
      activity.soundManager.playSound(R.raw.click);
      // The room is left before the online menu is requested, and the remove-dialogs command is
      // sent last, after this dialog's own handling.
      activity.serverConnection.leaveCurrentRoom();
      activity.showScreen(ScreenCommand.ONLINE_MENU);
      o2();
      activity.showScreen(ScreenCommand.REMOVE_DIALOGS);
    }
  }
}
