/*
 * Runs the lobby screen of a rated room: the playing count, a grid of waiting players, an optional
 * chat pane, and a header showing the current rating floor. The floor starts at the player's own
 * rating, rounded down to its group, and a Handler-driven timer ticks once per second on the
 * uptime clock. When the current group's timeout from room variable "t" runs out, loadState lowers
 * the floor by one group and reports it with sendRatingGroup. If the player has chosen to wait,
 * the timer instead offers a "next group" button. A moderator first gets a Play button, and the
 * timer starts only after it is pressed.
 */
package com.cyvanor.canasta.chat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.HandStats;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.session.RoomVariables;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.text.NumberFormat;

import sfs2x.client.entities.Room;

public class RatedLobbyFragment extends BaseFragment implements BackHandler, View.OnClickListener, BanListener, RoomListListener {
    /**
     * Captured in onCreateView from currentRoom. onDestroy compares it with the room the
     * connection is in at that moment.
     */
    public Room room;

    private Handler handler = new Handler();
    /**
     * -1 means the floor has not been loaded yet. 0 is the lowest group, where loadState returns
     * at once and the timeout no longer applies. Any other value is the start of a group.
     */
    private int rating = -1;
    /**
     * Set by handleBack so that a later loadState does nothing.
     */
    private boolean leaving = false;
    /**
     * Uptime in milliseconds when the timer started. 0 means the timer is stopped, and the task
     * then returns without posting itself again.
     */
    private long startTime;
    private boolean waitingToStart = true;
    /**
     * Seconds allowed in the current group before the floor drops. It keeps its old value when "t"
     * has no entry for the group.
     */
    private int timeoutSeconds;
    private PlayerGridAdapter playersAdapter;
    /**
     * Set when the player taps to keep waiting. While it is true, the timeout does not lower the
     * floor on its own.
     */
    private boolean nextGroupShown;

    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (startTime == 0) return;

            // Whole seconds elapsed since startTimer.
            long time = (SystemClock.uptimeMillis() - startTime) / 1000;
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setMinimumIntegerDigits(2);
            // Minutes are left unpadded and seconds are padded to two digits, so 65 seconds shows
            // "1:05".
            String wait = String.format("%d:%s", time / 60, nf.format(time % 60));
            TextView timeValue = rootView.findViewById(R.id.time);
            timeValue.setText(wait);

            // hint for players who have neither games nor rating yet
            if ((time == 5) && (rating == 0)) {
                MainActivity activity = (MainActivity) getActivity();
                // Checked only on the tick where elapsed time is exactly 5 and the floor is 0.
                if ((0 == HandStats.totalGamesStarted(activity)) && (0 == activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId()))) {
                    GameRules rules = new GameRules();
                    try {
                        SFSObject u = (SFSObject) RoomVariables.getRoomVariable(room, "u");
                        // If the rules cannot be read from variable "u", the hint uses the player
                        // count of a default GameRules.
                        rules.loadFromBytes(u.getByteArray("u"));
                    } catch (Exception ignored) {
                    }
                    activity.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.RatedLobbyHint), rules.playerCount));
                }
            }

            // loadState lowers the floor and restarts the timer through startTimer, so this branch
            // does not post the task again. If loadState returns early, the clock stops.
            if ((rating != 0) && (time >= timeoutSeconds) && !nextGroupShown) {
                loadState();
            } else {
                if ((rating != 0) && (time >= timeoutSeconds) && nextGroupShown) {
                    Button next = rootView.findViewById(R.id.button_next);
                    next.setText(getString(R.string.NextGroup));
                    rootView.findViewById(R.id.button_next).setVisibility(View.VISIBLE);
                }
                // Posts the task for the next whole second counted from startTime rather than a
                // second from now, so slow ticks do not add up. For example, with startTime 10000
                // and time 3, the next tick is at 14000.
                handler.postAtTime(this, startTime + 1000 * (time + 1));
            }
        }
    };

    private void updateHeader() {
        TextView title = rootView.findViewById(R.id.title);
        // A floor of 30 is shown as "30+".
        title.setText(String.format(getString(R.string.Rating), String.format("%d+", rating)));

        // A moderator who has not pressed Play sees "-:--" and a Play button. Everyone else sees
        // WaitMore.
        boolean moderatorWaiting = ((MainActivity) getActivity()).serverConnection.isModerator() && waitingToStart;
        if (moderatorWaiting) {
            TextView time = rootView.findViewById(R.id.time);
            time.setText("-:--");
        }
        Button next = rootView.findViewById(R.id.button_next);
        next.setText(getString(moderatorWaiting ? R.string.Play : R.string.WaitMore));
        // The button is hidden at floor 0 because no lower group is left, unless a moderator is
        // still waiting to start.
        rootView.findViewById(R.id.button_next).setVisibility((rating > 0) || (moderatorWaiting) ? View.VISIBLE : View.INVISIBLE);
        rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);

        // Passes the floor on so the grid re-dims lower groups.
        playersAdapter.setRating(rating);
    }

    private void loadState() {
        if (rating == 0) return;

        MainActivity activity = (MainActivity) getActivity();

        boolean nextGroup = false;
        // Without "t" or an activity, loadState retries in 3 seconds. The timer task calls it
        // again once the 3 seconds pass, since rating is still not 0.
        if (!room.containsVariable("t") || (activity == null)) {
            timeoutSeconds = 3;
            startTimer();
            return;
        }

        // Once the player is leaving or already in a game, the floor is frozen.
        if (leaving || activity.serverConnection.currentRoom.isGame()) return;

        // The first call starts from the player's own rating. Later calls subtract 1 before
        // rounding, so with step 10 the floor goes 30 to 29, then rounds to 20.
        if (rating < 0) {
            rating = (int) activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId());
        } else {
            nextGroup = true;
            rating--;
        }

        SFSObject sfsObject = room.getVariable("t").getSFSObjectValue();
        byte timeouts[] = sfsObject.getByteArray("t");

        // round the rating down to the start of its group
        int ratingStep = 100 / timeouts.length;
        // The step uses integer division. With 3 timeouts the step is 33, so a rating of 70 rounds
        // down to 66.
        rating -= rating % ratingStep;
        // The timeout index is the group number minus one. Group 0, or a group past the end of
        // "t", keeps the previous timeoutSeconds. With step 10 and rating 30, the timeout is
        // timeouts[2].
        if ((rating / ratingStep - 1 >= 0) && (rating / ratingStep - 1 < timeouts.length))
            timeoutSeconds = timeouts[rating / ratingStep - 1];
        updateHeader();

        // A moderator who is still waiting does not start the timer here. onClick starts it after
        // Play is pressed.
        if (!activity.serverConnection.isModerator() || !waitingToStart) startTimer();
        // Only a lowered floor is sent to the server. The first seeding from the player's own
        // rating is not.
        if (nextGroup) activity.serverConnection.sendRatingGroup(rating);
    }

    @SuppressLint("SetTextI18n")
    private void updatePlayerCount() {
        //noinspection SetTextI18n
        TextView players = rootView.findViewById(R.id.playing);
        // Variable "p" must exist. Both callers wrap this in try blocks, so if it is missing their
        // remaining work is skipped silently.
        players.setText(String.format(getString(R.string.Playing) + ": %d", room.getVariable("p").getIntValue()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.fragment.app.FragmentManager fragmentManager = B();

        // The container is missing when onCreateView removed the chat pane, and then no chat is
        // added.
        if (rootView.findViewById(R.id.chat_container) != null) {
            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
            ChatFragment chat = new ChatFragment(true);
            ft.replace(R.id.chat_container, chat, "CHAT");
            ft.f();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        trackOrientation();
        try {
            MainActivity activity = (MainActivity) getActivity();
            room = activity.serverConnection.currentRoom;
            rootView = inflater.inflate(R.layout.rated_lobby, container, false);

            updatePlayerCount();

            // Falls back to step 10 when the room has no "t". When "t" exists, the formula matches
            // loadState, so the grid and the header group ratings the same way.
            int ratingStep = 10;
            if (room.containsVariable("t")) {
                SFSObject sfsObject = room.getVariable("t").getSFSObjectValue();
                byte timeouts[] = sfsObject.getByteArray("t");
                ratingStep = 100 / timeouts.length;
            }

            playersAdapter = new PlayerGridAdapter(activity, ratingStep);
            GridView players = rootView.findViewById(R.id.players);
            players.setAdapter(playersAdapter);

            rootView.findViewById(R.id.title).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_next).setOnClickListener(this);

            // Chat appears only when chatMode is 0 and roundCounter has reached
            // publicChatUnlockAt.
            boolean useChat = (activity.serverConnection.chatMode == 0) && (activity.serverConnection.playerLimits.roundCounter >= activity.serverConnection.playerLimits.publicChatUnlockAt);
            if (!useChat) {
                View fragment = rootView.findViewById(R.id.chat_container);
                // Removes the container's parent, the whole chat pane, from the layout.
                fragment = (View) fragment.getParent();
                ViewGroup vg = (ViewGroup) (fragment.getParent());
                vg.removeView(fragment);
            }

            activity.screenManager.onGlobalLayout();

            // A fresh fragment loads its floor. A view recreated on a fragment whose rating is
            // already set only redraws the header.
            if (rating < 0) {
                loadState();
            } else {
                updateHeader();
            }

        } catch (Exception e) {
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTimer();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            Room room = activity.serverConnection.currentRoom;
            // The player directory's flag 8 is cleared only while the connection is still in this
            // lobby's room. After moving to another room, the flags are left alone.
            if ((room != null) && this.room.equals(room))
                activity.serverConnection.playerDirectory.clearFlags(8);
        }
    }

    @Override
    public void onBanUpdated(int id) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        View avatar = rootView.findViewWithTag(id);
        // Finds the avatar by its id tag. Players not currently in the grid are skipped.
        if (avatar != null) activity.serverConnection.gameTable.bind(id, avatar);

        refreshAvatars();
    }

    @Override
    public void onRefresh(int id) {
        try {
            // Refresh events for other rooms are ignored.
            if (id == room.getId()) {
                updatePlayerCount();
                playersAdapter.refresh();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        activity.soundManager.playSound(R.raw.click);
        int id = v.getId();

        if (id == R.id.button_next) {
            boolean moderatorWaiting = waitingToStart && activity.serverConnection.isModerator();

            // Pressing Play sends the admin play request, ends the waiting state, switches the
            // button to WaitMore and starts the timer.
            if (moderatorWaiting) {
                waitingToStart = false;
                activity.serverConnection.sendAdminPlay();
                updateHeader();
                startTimer();
            } else {
                // The first press means "wait more": it hides the button and stops the automatic
                // drop. Once the timeout passes, the timer shows the button as NextGroup. Pressing
                // it again clears the flag, and the next tick lowers the floor.
                nextGroupShown = !nextGroupShown;
                if (nextGroupShown) v.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Set first so that a loadState that is still pending does nothing.
        leaving = true;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.serverConnection.loginData.ratedRoomName = "";
            // Inside a game, back is consumed without leaving the screen.
            if (activity.serverConnection.currentRoom.isGame()) {
                return true;
            }
            activity.showScreen(ScreenCommand.ONLINE_MENU);
            // The lobby room is left only if it is not itself a game room. Back is always reported
            // as handled.
            if (!room.isGame()) activity.serverConnection.leaveRoom(room);
        }
        return true;
    }

    public void startTimer() {
        // Resets elapsed time to zero. Removing pending callbacks keeps only one chain of ticks,
        // and run() paints the clock at once and schedules the next tick.
        startTime = SystemClock.uptimeMillis();

        handler.removeCallbacks(timerTask);
        timerTask.run();
    }

    public void stopTimer() {
        handler.removeCallbacks(timerTask);

        // Zeroing startTime makes a tick that is already running return without posting itself
        // again.
        startTime = 0;
    }
}
