/*
 * Shows one game room before play: its name, how its rules differ from the local rules, avatars of
 * players, invited players and observers, and buttons to join, observe, chat, start or pick a
 * partner. The room is given either directly or through an invitation that carries its id.
 * onCreateView parses the rules and calls onRefresh, which rebuilds every avatar list and ends in
 * updateControlVisibility; onBanUpdated and later onRefresh calls redo that work as room data
 * changes. Clicks become join, spectate and seat-choice requests on the activity's server
 * connection, and handleBack chooses between closing the partner layer, leaving the room and
 * dismissing the screen.
 */
package com.cyvanor.canasta.chat;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvanor.canasta.BitmapCache;
import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.ScreenManager;
import com.cyvanor.canasta.session.RoomVariables;
import com.cyvanor.canasta.session.ServerConnection;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

public class RoomFragment extends BaseFragment implements BackHandler, View.OnClickListener, BanListener, RoomListListener
{
    /**
     * Every refresh and control decision reads this room's live variables and user lists.
     */
    public Room room;
    /**
     * Set only by the invitation constructor; while present, its "p" parameter replaces the typed
     * password and the password field stays hidden.
     */
    private Invitation invitation;
    /**
     * When true, onResume calls unsubscribeFriendly every time the screen resumes.
     */
    private boolean fromInvite = false;
    /**
     * The local rules overlaid with the room's serialized rules; left null for rooms whose "f"
     * variable is above 1.
     */
    private GameRules tableRules;

    public RoomFragment(Room room)
    {
        this.room = room;
    }

    public RoomFragment(Invitation invitation, MainActivity mainActivity, boolean fromInvite)
    {
        this.invitation = invitation;
        this.fromInvite = fromInvite;
        // The invitation's "i" parameter holds the room id, which is looked up in the client's
        // room list.
        room = mainActivity.serverConnection.smartFox.getRoomById(invitation.getParams().getInt("i"));
    }

    /**
     * Used for invited players and when no live player list exists. The named room variable holds
     * an array of objects with keys "id", "n", "a" and "r", and each is stored in the player
     * directory before its avatar is bound by id. A missing variable, or one that is not an array,
     * adds nothing. An alpha below 1 dims each avatar, e.g. 0.6 for the "i" list.
     */
    private void addAvatarsFromVariable(String variableName, float alpha, LinearLayout container)
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null || !room.containsVariable(variableName) || !(room.getVariable(variableName).getValue() instanceof ISFSArray))
            return;
            ISFSArray arr = room.getVariable(variableName).getSFSArrayValue();
            for (int i = 0; i < arr.size(); i++)
            {
                ISFSObject info = arr.getSFSObject(i);
                activity.serverConnection.playerDirectory.put(info.getInt("id"), info.getUtfString("n"), info.getInt("a"), info.getInt("r"), 8);
                View avatar = activity.getLayoutInflater().inflate(R.layout.avatar_with_name_small, container, false);
                activity.serverConnection.gameTable.bind(info.getInt("id"), avatar);
                if (alpha < 1)
                    ScreenManager.setViewAlpha(avatar, alpha);
                container.addView(avatar);
            }
    }

    /**
     * Binds each live user by the id that ServerConnection.getPlayerId derives from it; a null
     * list adds nothing.
     */
    private void addUserAvatars(List<User> users, LinearLayout container)
    {
        MainActivity activity = (MainActivity)getActivity();

        if (users == null || activity == null)
            return;

        for (User observer : users)
        {
            View avatar = activity.getLayoutInflater().inflate(R.layout.avatar_with_name_small, container, false);
            activity.serverConnection.gameTable.bind(ServerConnection.getPlayerId(observer), avatar);
            container.addView(avatar);
        }
    }

    /**
     * Two users are the minimum, so a player waiting alone sees no Start button and cannot choose
     * a seat.
     */
    private boolean canStartGame()
    {
        return room.getUserCount() >= 2;
    }

    /**
     * Sets the buttons from the join state. A joined room shows its own controls and may open the
     * partner layer. A room not yet joined shows join, observe and password, then hides whichever
     * the room's limits forbid.
     */
    private void updateControlVisibility()
    {
        MainActivity activity = (MainActivity)getActivity();

        if (room.isJoined())
        {
            rootView.findViewById(R.id.joined_room_controls).setVisibility(View.VISIBLE);
            if (activity != null)
                rootView.findViewById(R.id.button_start).setVisibility(activity.serverConnection.tableReady && canStartGame() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.view_room_controls).setVisibility(View.GONE);
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);

            // A full room under rules for more than two players opens the partner layer; the
            // visibility check makes the vibration fire once when the layer appears, not on every
            // refresh.
            if (activity != null && activity.serverConnection.tableReady && room.getUserCount() >= room.getMaxUsers() && tableRules.hasMoreThanTwoPlayers())
            {
                if (rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.VISIBLE)
                {
                    rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
                    activity.vibrate();
                }
                return;
            }

            // With two or more users the layer is left as it is, so a layer opened by Start stays
            // open; it is hidden only when the room has fewer than two users.
            if (canStartGame())
                return;
            rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            return;
        }

        rootView.findViewById(R.id.joined_room_controls).setVisibility(View.GONE);
        rootView.findViewById(R.id.view_room_controls).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.password_item).setVisibility(room.isPasswordProtected() && invitation == null ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.button_join).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.space_between_buttons).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_observe).setVisibility(View.VISIBLE);

        // A game created by a newer client version can be neither joined nor observed
        if (room.containsVariable("f") && 1 < room.getVariable("f").getIntValue())
        {
            rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
            return;
        }

        // Joining needs a free seat and a false "s" variable; non-admins are also kept out when
        // the "r" rating limit is above their own rating or when they are barred. E.g. a room with
        // 4 of 4 seats taken, or an "r" of 1500 against a rating of 1400, hides Join and its
        // spacer.
        boolean canJoin = room.getUserCount() < room.getMaxUsers();
        if (room.getVariable("s").getBoolValue())
            canJoin = false;
        if (activity != null && !activity.serverConnection.isAdmin())
        {
            if (room.containsVariable("r") && room.getVariable("r").getIntValue() > activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId()))
                canJoin = false;
            if (RoomVariables.isBarred(activity.serverConnection.getMyId(), room))
                canJoin = false;
        }

        if (!canJoin)
        {
            rootView.findViewById(R.id.button_join).setVisibility(View.GONE);
            rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
        }

        // Observing is hidden when the spectator seats are full, or, for non-admins, when the player
        // is barred from the room or is below its rating limit
        if (room.getSpectatorCount() < room.getMaxSpectators())
        {
            // Getting past this block means observing is refused: the spectator seats are full, or
            // a non-admin is barred or below the rating limit.
            if (activity == null || !RoomVariables.isBarred(activity.serverConnection.getMyId(), room))
            {
                if (!room.containsVariable("r") || !(room.getVariable("r").getIntValue() > activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId())))
                    return;
            }
            if (activity.serverConnection.isAdmin())
                return;
        }

        // The password field stays only while joining is still possible.
        if (!canJoin)
            rootView.findViewById(R.id.password_item).setVisibility(View.GONE);
        rootView.findViewById(R.id.button_observe).setVisibility(View.GONE);
        rootView.findViewById(R.id.space_between_buttons).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        trackOrientation();

        rootView = layoutInflater.inflate(R.layout.room, viewGroup, false);

        // Rules from a newer version are not parsed and only a notice is shown, so tableRules is
        // left unset for such rooms.
        if (room.containsVariable("f") && 1 < room.getVariable("f").getIntValue())
            ((TextView)rootView.findViewById(R.id.rules)).setText(R.string.NewerVersionGame);
        else
        {
            // A copy of the local rules is the baseline; the room's bytes from variable "u"
            // overwrite it, and describeDifferences is given the local rules to compare against
            // when it fills the view.
            tableRules = new GameRules(GameStorage.rules);
            tableRules.loadFromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
            tableRules.describeDifferences(rootView, getResources(), GameStorage.rules);
        }
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null && room.containsVariable("r"))
        {
            // A rating limit above the player's rating puts the formatted Error40 text, naming the
            // room, ahead of the rules text.
            int r = room.getVariable("r").getIntValue();
            if (r > activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId()))
                ((TextView) rootView.findViewById(R.id.rules)).setText(String.format(getString(R.string.Error40), room.getName()) + "\n\n" + ((TextView) rootView.findViewById(R.id.rules)).getText());
        }
        ((TextView) rootView.findViewById(R.id.room_name)).setText(room.getName());

        // Fills the avatars and controls now that rootView exists.
        onRefresh(room.getId());

        // The password field is needed only for a protected room that is not joined and has no
        // invitation; then it takes focus on API 14 and later.
        if (room.isJoined() || !room.isPasswordProtected() || invitation != null)
            (rootView.findViewById(R.id.password_item)).setVisibility(View.GONE);
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                rootView.findViewById(R.id.edit_password).requestFocus();
            }
        }

        (rootView.findViewById(R.id.button_join)).setOnClickListener(this);
        (rootView.findViewById(R.id.button_observe)).setOnClickListener(this);
        (rootView.findViewById(R.id.button_chat)).setOnClickListener(this);
        (rootView.findViewById(R.id.button_friends)).setOnClickListener(this);
        (rootView.findViewById(R.id.button_start)).setOnClickListener(this);
        (rootView.findViewById(R.id.choose_partner_layer)).setOnClickListener(this);

        if (activity != null)
        {
            // Only moderators get the remove-name button and its listener.
            if (activity.serverConnection.isModerator())
            {
                (rootView.findViewById(R.id.button_remove_name)).setVisibility(View.VISIBLE);
                (rootView.findViewById(R.id.button_remove_name)).setOnClickListener(this);
            }
            ScreenManager.setViewBackground(rootView.findViewById(R.id.button_chat), activity .cardBitmapCache.makeRoundButton("key_chat"));
            ScreenManager.setViewBackground(rootView.findViewById(R.id.button_friends), activity.cardBitmapCache.makeRoundButton("key_smile"));
            activity.screenManager.updateBackground();
            // INVISIBLE rather than GONE keeps the chat button's space in the layout.
            if (activity.serverConnection.chatMode == 2 && activity.serverConnection.privacyLevel == 2)
                (rootView.findViewById(R.id.button_chat)).setVisibility(View.INVISIBLE);
        }
        ScreenManager.setViewBackground(rootView.findViewById(R.id.background), BitmapCache.makeGradient(GameStorage.backgroundColor));
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
            activity.serverConnection.playerDirectory.addCurrentRoomUsers(16);
        if (activity != null && fromInvite)
            activity.serverConnection.unsubscribeFriendly();
    }

    @Override
    public void onBanUpdated(int userId)
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;

        // Each container is searched by avatar tag. findViewWithTag compares with equals, so the
        // boxed userId matches an Integer tag, and each container gives at most its first match.
        int containers[] = {R.id.players_container, R.id.observers_container, R.id.partners_container};
        for (int i = 0; i < 3; i++)
        {
            int containerId = containers[i];
            View avatar = rootView.findViewById(containerId).findViewWithTag(userId);
            if (avatar != null)
            {
                // The avatar is bound again for the changed user; partner avatars get their
                // listener back so they stay selectable as seats.
                activity.serverConnection.gameTable.bind(userId, avatar);
                if (containerId == R.id.partners_container)
                    avatar.setOnClickListener(this);
                refreshAvatars();
            }
        }
    }

    @Override
    public void onRefresh(int roomId)
    {
        // Updates for any other room id are ignored.
        if (roomId != room.getId())
            return;

        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;

        ((TextView) rootView.findViewById(R.id.room_name)).setText(room.getName());

        LinearLayout playersContainer = (LinearLayout) rootView.findViewById(R.id.players_container);
        playersContainer.removeAllViews();
        // The live player list is used when the client has it; otherwise the "p" variable supplies
        // the players, and invited players from "i" are added dimmed unless "s" is true.
        List<User> players = room.getPlayerList();
        if (players != null && players.size() > 0)
            addUserAvatars(players, playersContainer);
        else
            addAvatarsFromVariable("p", 1, playersContainer);

        if (!room.getVariable("s").getBoolValue())
            addAvatarsFromVariable("i", 0.6f, playersContainer);

        // The partner picker is built only when the room is joined, has players, and its rules are
        // for more than two players.
        if (players != null && players.size() > 0 && room.isJoined() && tableRules.hasMoreThanTwoPlayers())
        {
            LinearLayout partnersContainer = (LinearLayout) rootView.findViewById(R.id.partners_container);
            partnersContainer.removeAllViews();
            if (players != null && activity != null)
                for (int i = 0; i < tableRules.playerCount; i++)
                {
                    // One avatar is added for each seat except the player's own, and seats past
                    // the current players are bound with -1. E.g. four-player rules with three
                    // players present, the player among them, give two partner avatars and one
                    // empty seat.
                    User user = null;
                    if (i < players.size())
                        user = players.get(i);
                    if (user != null && user.isItMe())
                        continue;
                    View avatar = activity.getLayoutInflater().inflate(R.layout.avatar_with_name, partnersContainer, false);
                    activity.serverConnection.gameTable.bind(user != null ? ServerConnection.getPlayerId(user) : -1, avatar);
                    avatar.setOnClickListener(this);
                    partnersContainer.addView(avatar);
                }
        }

        // The observers title and list appear only when at least one spectator is present.
        List<User> observers = room.getSpectatorList();
        if (observers != null && observers.size() > 0)
        {
            (rootView.findViewById(R.id.observers_title)).setVisibility(View.VISIBLE);
            (rootView.findViewById(R.id.observers_container)).setVisibility(View.VISIBLE);
            LinearLayout observersContainer = (LinearLayout) rootView.findViewById(R.id.observers_container);
            observersContainer.removeAllViews();
            addUserAvatars(observers, observersContainer);
        }
        else
        {
            (rootView.findViewById(R.id.observers_title)).setVisibility(View.GONE);
            (rootView.findViewById(R.id.observers_container)).setVisibility(View.GONE);
        }
        // Every refresh ends by deciding the buttons again, because the user counts may have
        // changed.
        updateControlVisibility();
    }

    @Override
    public void onClick(View v)
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null)
            return;

        activity.soundManager.playSound(R.raw.click);

        int id = v.getId();

        // Remove-name is handled on its own and skips the join logic and every click case below.
        if (id == R.id.button_remove_name)
        {
            activity.serverConnection.adminChangeTableName(room.getId());
            return;
        }

        // Join and observe apply only outside the room; the password comes from the field, or from
        // the invitation's "p" parameter.
        if (!room.isJoined())
        {
            String password;
            if (invitation == null)
                password = ((TextView) rootView.findViewById(R.id.edit_password)).getText().toString();
            else
                password = invitation.getParams().getUtfString("p");

            // A protected room with an empty password shows an error and sends no request.
            if (room.isPasswordProtected() && password.length() == 0)
            {
                activity.screenManager.sendCommand(ScreenCommand.DIALOG_ERROR, String.format(getString(R.string.PasswordTooShort), password));
                return;
            }

            if (id == R.id.button_join)
                activity.serverConnection.joinRoom(room.getId(), password);

            if (id == R.id.button_observe)
                activity.serverConnection.joinAsSpectator(room.getId(), password);
        }

        // Tapping the partner layer itself goes through handleBack, which closes it.
        if (id == R.id.choose_partner_layer)
            handleBack();

        if (id == R.id.button_chat)
            activity.showScreen(ScreenCommand.CHAT);

        if (id == R.id.button_friends)
            activity.showScreen(ScreenCommand.FRIENDS);

        if (id == R.id.button_start)
        {
            // Games for more than two players first open the partner picker; two-player games send
            // seat choice 0 at once, behind the connecting screen.
            if (tableRules.hasMoreThanTwoPlayers())
                rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.VISIBLE);
            else
            {
                activity.showScreen(ScreenCommand.CONNECTING);
                activity.serverConnection.sendSeatChoice(0);
            }
        }

        // A partner avatar is recognised by its view id. The value sent is its tag, the same tag
        // that onBanUpdated matches against a user id, and it is sent only while the room holds at
        // least two users.
        if (id == R.id.player && canStartGame())
        {
            activity.showScreen(ScreenCommand.CONNECTING);
            activity.serverConnection.sendSeatChoice((Integer) v.getTag());
        }
    }

    /**
     * Back first closes an open partner layer. When joined, it leaves the room unless the game has
     * started; then nothing happens. When not joined, it declines any invitation and removes
     * this screen. The key is always consumed.
     */
    @Override
    public boolean handleBack()
    {
        // Any visibility other than GONE counts as open, so an INVISIBLE layer is also closed here
        // first.
        if (rootView.findViewById(R.id.choose_partner_layer).getVisibility() != View.GONE)
        {
            rootView.findViewById(R.id.choose_partner_layer).setVisibility(View.GONE);
            return true;
        }

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
        {
            if (room.isJoined())
            {
                // During a started game Back does nothing, but it is still reported as handled.
                if (!activity.serverConnection.gameStarted)
                {
                    activity.serverConnection.leaveRoom(room);
                    activity.showScreen(ScreenCommand.ONLINE_MENU);
                }
            }
            else
            {
                if (invitation != null)
                    activity.serverConnection.replyInvitation(invitation, false);
                activity.screenManager.removeFragment(this);
            }
        }
        return true;
    }
}
