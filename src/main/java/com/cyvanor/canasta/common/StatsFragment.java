/*
 * Shows the hand statistics screen. Two spinners pick a grouping mode and a seat count, stored in
 * the static fields HandStats.groupType and HandStats.seatCount, and every selection rebuilds the
 * StatsView rows from HandStats.current. The inflated layout is kept and returned again on later
 * onCreateView calls. The share button renders the table into a bitmap and sends it as a SHARE
 * command, the clear button opens a confirmation dialog, and back returns to the menu.
 */
package com.cyvanor.canasta.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyvanor.canasta.HandStats;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.CanvasPainter;
import com.cyvanor.canasta.utils.DigitLocalizer;
import com.cyvanor.canasta.utils.FontArrayAdapter;

import java.util.Arrays;

public class StatsFragment extends BaseFragment
        implements BackHandler, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Inflated once and reused, so spinner and listener setup runs only on the first onCreateView.
     */
    private View statsLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call, the cached layout is detached from its old parent first, since a view
        // can have only one parent.
        if (this.statsLayout==null) {
            this.statsLayout = inflater.inflate(R.layout.stats, container, false);
            String[] modes = this.getResources().getStringArray(R.array.stats_modes);
            ArrayAdapter<?> adapter = new FontArrayAdapter(
                    getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(modes));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = this.statsLayout.findViewById(R.id.stats_mode_spinner);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            spinner.setSelection(HandStats.groupType);
            String[] groups = this.getResources().getStringArray(R.array.Players);
            // Player-count labels have their digits localized before they reach the adapter.
            for (int j=0; j<groups.length; j++)
                groups[j] = DigitLocalizer.localizeDigits(groups[j]);
            adapter = new FontArrayAdapter(
                    getActivity(), android.R.layout.simple_spinner_item, Arrays.asList(groups));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner = this.statsLayout.findViewById(R.id.players_spinner);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            // Index 0 stands for 2 seats and index 1 for 4, the inverse of seatCount = position*2 + 2 in
            // onItemSelected.
            spinner.setSelection(HandStats.seatCount==2?0:1);
            StatsView statsView = this.statsLayout.findViewById(R.id.stats_content);
            statsView.rows = HandStats.current((MainActivity)getActivity()).buildRows();

            // When isNotAmazon is false, the share button and its spacer are hidden; the click
            // listener below is still attached.
            if (!StoreConfig.isNotAmazon) {
                this.statsLayout.findViewById(R.id.share_stats)
                        .setVisibility(View.GONE);
                this.statsLayout.findViewById(R.id.share_space)
                        .setVisibility(View.GONE);
            }
            this.statsLayout.findViewById(R.id.share_stats).setOnClickListener(this);
            this.statsLayout.findViewById(R.id.clear_stats).setOnClickListener(this);

            MainActivity activity = (MainActivity) getActivity();
            activity.screenManager.updateBackground();
        }
        else if (this.statsLayout.getParent()!=null) {
            ((ViewGroup)this.statsLayout.getParent()).removeView(this.statsLayout);
        }
        return this.statsLayout;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity==null) return;
        if (v.getId()==R.id.clear_stats) {
            activity.soundManager.playSound(R.raw.click);
            activity.showScreen(ScreenCommand.DIALOG_CLEAR_STATS);
        }
        if (v.getId()==R.id.share_stats) {
            activity.soundManager.playSound(R.raw.click);
            StatsView statsView = this.statsLayout.findViewById(R.id.stats_content);
            // The bitmap is sized to the table's preferred width and full content height, not to
            // the on-screen view, so the whole table is captured.
            int width = statsView.getPreferredWidth();
            Bitmap bitmap = Bitmap.createBitmap(
                    width, statsView.getContentHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A fixed background colour is painted first, since a new ARGB_8888 bitmap starts
            // fully transparent.
            canvas.drawColor(-1449809);
            statsView.drawTable(new CanvasPainter(canvas, activity.cardBitmapCache.paint), width);
            activity.screenManager.sendCommand(ScreenCommand.SHARE, bitmap);
        }
    }

    /**
     * Both spinners share this listener and are told apart by view id. After either change, the
     * rows are rebuilt, and invalidate plus requestLayout redraw and re-measure the view, since
     * new rows can change its height.
     */
    @Override
    public void onItemSelected(
            AdapterView<?> adapterView, View view, int position, long id) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;
        if (adapterView.getId()==R.id.stats_mode_spinner)
            if (HandStats.groupType != position)
                HandStats.groupType = position;
        if (adapterView.getId()==R.id.players_spinner)
            if (HandStats.seatCount != (position*2 + 2))
                HandStats.seatCount = (position*2 + 2);
        StatsView statsView = this.statsLayout.findViewById(R.id.stats_content);
        statsView.rows = HandStats.current(activity).buildRows();
        statsView.invalidate();
        statsView.requestLayout();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity!=null)
            activity.showScreen(ScreenCommand.MENU);
        return true;
    }
}
