/*
 * Yes/no dialog for clearing hand statistics. Both buttons play a click and close it. Yes also
 * resets the current HandStats and, if a stats view is on screen, refills that view with freshly
 * built rows and redraws it.
 */
package com.cyvanor.canasta.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvanor.canasta.HandStats;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.StatsView;

public class ClearStatsDialog extends BaseDialogFragment implements View.OnClickListener {
   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate (R.layout.dialog_yes_no, container, false);
      ((TextView)rootView.findViewById (R.id.text)).setText (getString (R.string.AskClearStats));
      rootView.findViewById (R.id.button_yes).setOnClickListener (this);
      rootView.findViewById (R.id.button_no).setOnClickListener (this);
      return rootView;
   }

   @Override
   public void onClick (View view) {
      // A fragment that is no longer attached has no activity, so a click that arrives then is
      // ignored and plays no sound.
      MainActivity activity;
      if ((activity = (MainActivity) getActivity()) == null)
         return;

      activity.soundManager.playSound (R.raw.click);

      switch (view.getId ()) {
         case R.id.button_yes:
            closeDialog();
            // The running game is passed to initStats only when HandStats.groupType is 0; any
            // other group type resets with null.
            HandStats.current(activity).initStats(HandStats.groupType == 0? activity.game : null);
            StatsView statsView = getActivity().findViewById(R.id.stats_content);
            if (statsView != null) {
               // invalidate on its own only repaints the view; requestLayout also asks for a new
               // measure and layout pass after the rows are replaced.
               statsView.rows = HandStats.current(activity).buildRows ();
               statsView.invalidate();
               statsView.requestLayout();
            }
            break;
         case R.id.button_no:
            closeDialog();
            break;
      }
   }
}
