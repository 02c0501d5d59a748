/*
 * Yes/no dialog asking whether to contact support. Both buttons play a click and close it, and yes
 * then asks the activity to show the send-email screen.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;

public class ContactSupportDialog extends BaseDialogFragment implements View.OnClickListener {
   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate (R.layout.dialog_yes_no, container, false);
      ((TextView)rootView.findViewById (R.id.text)).setText (getString (R.string.AskContactSupport));
      rootView.findViewById (R.id.button_yes).setOnClickListener (this);
      rootView.findViewById (R.id.button_no).setOnClickListener (this);
      return rootView;
   }

   @Override
   public void onClick (View view) {
      MainActivity activity;
      if ((activity = (MainActivity) getActivity()) == null)
         return;

      activity.soundManager.playSound (R.raw.click);

      switch (view.getId ()) {
         case R.id.button_yes:
            // The dialog is dismissed before the SEND_EMAIL request, so it is already gone when
            // the activity switches screens.
            closeDialog();
            activity.showScreen (ScreenCommand.SEND_EMAIL);
            break;
         case R.id.button_no:
            closeDialog();
            break;
      }
   }
}
