/*
 * Shows a leaderboard page by page in a ListView, with the adapter holding a window of player ids
 * that starts at adapter.offset. Scrolling near either end asks the server for the neighbouring
 * window. When new data arrives, refreshLeaderboard finds the fragment by tag and
 * updateLeaderboard redraws it. Before each refresh the first visible entry's id and pixel offset
 * are saved, and afterwards they are restored, so the view stays on the same entry when rows are
 * loaded above it. Ban updates rebind just the affected row.
 */
package com.cyvanor.canasta.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

public class LeaderboardFragment extends BaseFragment implements OnClickListener, BanListener, BackHandler, OnScrollListener {
    private LeaderboardAdapter adapter;
    private View rootView;
    /**
     * firstVisibleId -1 means no position has been saved yet. scrollOffset is the first row's top
     * in pixels.
     */
    private int firstVisibleId = -1, scrollOffset;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private void saveScrollPosition() {
        ListView players = (ListView) this.rootView.findViewById(R.id.players);
        // Saves the adapter's id, not the position, so it can be mapped back to a row after the
        // window shifts.
        this.firstVisibleId = (int) players.getItemIdAtPosition(players.getFirstVisiblePosition());
        View topView = players.getChildAt(0);
        this.scrollOffset = topView != null ? topView.getTop() : 0;
    }

    /**
     * Does nothing unless a fragment tagged LEADERBOARD is currently attached.
     */
    public static void refreshLeaderboard(MainActivity activity) {
        LeaderboardFragment fragment = (LeaderboardFragment) activity.getSupportFragmentManager().findFragmentByTag("LEADERBOARD");
        if (fragment != null) {
            fragment.updateLeaderboard();
        }
    }

    private void updateLeaderboard() {
        ListView players = (ListView) this.rootView.findViewById(R.id.players);
        MainActivity activity = (MainActivity) getActivity();
        // The rank is written into the title only while the list is still empty. A negative rank
        // leaves the blank padding. The %,d pattern adds grouping marks for the default locale, so
        // 12345 becomes 12,345 in an English locale.
        if (activity != null && adapter.getCount() <= 0) {
            TextView title = (TextView) this.rootView.findViewById(R.id.title);
            title.setText(String.format(getString(R.string.LeaderboardTitle), activity.serverConnection.rankPosition >=  0 ? String.format("%,d", activity.serverConnection.rankPosition) : "      "));
        }
        // The position is saved here only when none exists yet or a scroll is in progress. When
        // idle, onScrollStateChanged has already saved it.
        if ((firstVisibleId < 0 || scrollState != OnScrollListener.SCROLL_STATE_IDLE) && adapter.getCount() > 0) {
            saveScrollPosition();
        }
        adapter.refresh();
        if (firstVisibleId >= 0) {
            // Maps the saved id to the row inside the new window. Example: id 150 with offset 100
            // restores position 50. The top padding is subtracted because the saved child top
            // includes it.
            players.setSelectionFromTop(firstVisibleId - adapter.offset, scrollOffset - players.getPaddingTop());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.leaderboard, container, false);
        MainActivity activity = (MainActivity) getActivity();
        adapter = new LeaderboardAdapter(activity);
        ((ListView) this.rootView.findViewById(R.id.players)).setAdapter(adapter);
        ((ListView) this.rootView.findViewById(R.id.players)).setOnScrollListener(this);
        ((TextView) this.rootView.findViewById(R.id.title)).setText(
                String.format(getString(R.string.LeaderboardTitle), "      "));
        this.rootView.setOnClickListener(this);
        updateLeaderboard();
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.serverConnection.playerDirectory.clearFlags(32);
        }
    }

    @Override
    public void onBanUpdated(int playerId) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // Rows are found by a tag equal to the player id. Rows that are not on screen are skipped.
        View v = this.rootView.findViewWithTag(playerId);
        if (v != null) {
            activity.serverConnection.gameTable.bind(playerId, v);
        }

        refreshAvatars();
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (view == this.rootView) {
            activity.soundManager.playSound(R.raw.click);
            handleBack();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The edge is the distance from either end that triggers a load: max(5, min(total/5, 60)).
        // Example: 100 rows give 20, and 10 rows give 5.
        int edge = Math.max(5, Math.min(totalItemCount / 5, 60));
        // Near the top, and only when earlier entries exist, this asks for a window starting 40
        // entries earlier, clamped at 0. Example: offset 30 requests from 0.
        if (firstVisibleItem < edge && totalItemCount > 0 && adapter.offset > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                synchronized (activity.serverConnection.leaderboardIds) {
                    activity.serverConnection.requestLeaderboard(Math.max(0, adapter.offset - 40));
                }
            }
        }
        // Near the bottom, this asks for the entries that follow the loaded window. Example:
        // offset 100 with 50 ids loaded requests from 150.
        if (firstVisibleItem + visibleItemCount > totalItemCount - edge - 1 && totalItemCount > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                synchronized (activity.serverConnection.leaderboardIds) {
                    activity.serverConnection.requestLeaderboard(adapter.offset + adapter.playerIds.size());
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Saves the position each time scrolling stops, so the next refresh restores where the
        // user settled.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            saveScrollPosition();
        }
    }

    @Override
    public boolean handleBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.screenManager.removeFragment(this);
        }
        // Always reports the back press as handled.
        return true;
    }
}
