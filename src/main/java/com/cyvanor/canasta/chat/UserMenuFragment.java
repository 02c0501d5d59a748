/*
 * Shows an action menu for one other player, named by a numeric id, and runs the chosen action.
 * onCreateView inflates the layout once and reuses that cached view later. It sets flag 4 for the
 * id in playerDirectory, which onDestroy clears, binds the view through gameTable, wires click
 * listeners and sets button visibility from the connection state and the viewer's role.
 * onBanUpdated rebinds and refreshes when ban data for the same id arrives. Each click sends a
 * request or opens a screen and then closes the menu, except find-players, which keeps the menu
 * open for a time picker whose result onTimeSet sends.
 */
package com.cyvanor.canasta.chat;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.session.AchievementManager;
import com.cyvanor.canasta.session.ServerConnection;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.BaseFragment;

import java.util.TimeZone;

import sfs2x.client.entities.Room;

/**
 * onBanUpdated serves BanListener, handleBack serves BackHandler, onClick handles every wired
 * view, and onTimeSet receives the picker result for find-players.
 */
public class UserMenuFragment extends BaseFragment implements BanListener, BackHandler, View.OnClickListener, TimePickerDialog.OnTimeSetListener
{
    /**
     * Built once in onCreateView and kept for the fragment's lifetime; updateButtonVisibility and
     * onBanUpdated assume it is already set.
     */
    private View rootView;
    /**
     * Room and SmartFox user lookups use the decimal string of this id as the user name.
     */
    private int targetUserId;
    /**
     * Together with pickedMinute this is the last time picked in the dialog. If both are zero the
     * picker opens at the current local time, so a real pick of 00:00 is treated as no pick.
     */
    private int pickedHour;
    private int pickedMinute;

    public UserMenuFragment(int userId)
    {
        targetUserId = userId;
    }

    /**
     * Показ/скрытие кнопок в зависимости от прав игрока.
     * Видимость определённых кнопок зависит от того, находится игрок в комнате или нет.
     */
    private void updateButtonVisibility()
    {
        // getActivity returns null while the fragment is detached, and then nothing is changed.
        MainActivity m = (MainActivity)getActivity();
        if (m == null)
            return;
        ServerConnection connection = m.serverConnection;
        // A null room means no current room, which on its own hides Invite.
        Room room = connection.currentRoom;
        // Invite needs all of these: a current game room, a free seat, and, once it has started, a
        // free spectator place. The target must not already be in the room, and the room's "r"
        // variable, if set, must not exceed the target's rating.
        boolean canInvite = (room != null)
            && (!connection.gameStarted || room.getSpectatorCount() < room.getMaxSpectators())
            && room.isGame()
            && (room.getUserCount() < room.getMaxUsers())
            && (room.getUserByName("" + targetUserId) == null)
            && (!room.containsVariable("r") || (room.getVariable("r").getIntValue() <= m.serverConnection.getPlayerRating(targetUserId)));
        // GONE takes a hidden button out of the layout, so the remaining buttons close up.
        rootView.findViewById(R.id.button_invite).setVisibility(canInvite
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_send).setVisibility(connection.isChatAllowed(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        // Add-friend and add-to-stop-list use the same test: they show only when the target is
        // neither a buddy nor blocked.
        rootView.findViewById(R.id.button_add_friend).setVisibility(!connection.isBuddyBlocked(targetUserId) && !connection.isBuddyAvailable(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_remove_friend).setVisibility(connection.isBuddyAvailable(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_mute).setVisibility(!connection.isMutedPlayer(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_unmute).setVisibility(connection.isMutedPlayer(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        // Complaint is offered only for a player with a photo avatar not yet hidden.
        rootView.findViewById(R.id.button_complaint).setVisibility(!connection.isPlayerHidden(targetUserId) && connection.hasPhotoAvatar(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_remove_complaint).setVisibility(connection.isPlayerHidden(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_add_to_stop_list).setVisibility(!connection.isBuddyBlocked(targetUserId) && !connection.isBuddyAvailable(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_remove_from_stop_list).setVisibility(connection.isBuddyBlocked(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        boolean canKick = connection.isModerator() && (connection.smartFox.getUserManager().getUserByName("" + targetUserId) != null);
        // For a moderator the kick button stays INVISIBLE, keeping its place, when the target is
        // unknown to the SmartFox user manager. Non-moderators get GONE.
        rootView.findViewById(R.id.button_kick).setVisibility(connection.isModerator()
                ? (canKick ? View.VISIBLE : View.INVISIBLE)
                : View.GONE);
        rootView.findViewById(R.id.button_ban).setVisibility(connection.isModerator()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_lift_ban).setVisibility(connection.isAdmin()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_accounts).setVisibility(connection.isAdmin()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_find_messages).setVisibility(connection.isModerator()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_admin_msg).setVisibility(connection.isModerator()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_admin_msg_to_room).setVisibility(connection.isModerator()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_remove_nickname).setVisibility(connection.isModerator()
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_remove_avatar).setVisibility(connection.isModerator() && connection.hasPhotoAvatar(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_block_avatar).setVisibility(connection.isModerator() && connection.hasPhotoAvatar(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_allow_avatar).setVisibility(connection.isAdmin() && !connection.hasPhotoAvatar(targetUserId)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_show_removed_avatar).setVisibility(connection.isAdmin()
                ? View.VISIBLE
                : View.GONE);
        // Find-players and delete also require the viewer's own id to be below 10, not just admin
        // rights.
        rootView.findViewById(R.id.button_find_players).setVisibility(connection.isAdmin() && (connection.getMyId() < 10)
                ? View.VISIBLE
                : View.GONE);
        rootView.findViewById(R.id.button_delete).setVisibility(connection.isAdmin() && (connection.getMyId() < 10)
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned again. Otherwise adding it would throw.
        if (rootView != null)
        {
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        }
        // attachToRoot is false because the fragment host adds the returned view itself.
        rootView = inflater.inflate(R.layout.user_menu, container, false);
        MainActivity m = (MainActivity)getActivity();
        if (m != null)
        {
            // Only moderators request ban status. The answer comes later through onBanUpdated, and
            // ban_info is made scrollable to hold it.
            if (m.serverConnection.isModerator())
            {
                m.serverConnection.adminCheckBan(targetUserId);
                ((TextView)(rootView.findViewById(R.id.ban_info))).setMovementMethod(new ScrollingMovementMethod());
            }
            m.serverConnection.gameTable.bind(targetUserId, rootView);
            // Must be paired with the unsubscribe in onDestroy using the same id and 4.
            m.serverConnection.playerDirectory.addFlags(targetUserId, 4);
        }
        // A tap on the root view matches no case in onClick, so it falls to default and still
        // closes the menu.
        rootView.setOnClickListener(this);
        setClickListeners(rootView);
        // Visibility is set only after listeners are attached, so hidden buttons are wired too and
        // work once a later refresh shows them.
        updateButtonVisibility();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // The flag is cleared here, not when the view goes, because the cached view lives as long
        // as the fragment.
        super.onDestroy();
        MainActivity m = (MainActivity)getActivity();
        if (m != null)
            m.serverConnection.playerDirectory.clearFlag(targetUserId, 4);
    }

    /**
     * Обновление информации о пользователе.
     * @param userId пользователь, для которого получена информация
     */
    @Override
    public void onBanUpdated(int userId)
    {
        // Ban updates for any other player are ignored.
        if (targetUserId != userId)
            return;
        MainActivity m = (MainActivity)getActivity();
        if (m == null)
            return;
        // Repeats the bind from onCreateView so the view picks up the newly arrived data.
        m.serverConnection.gameTable.bind(targetUserId, rootView);
        rootView.setOnClickListener(this);
        rootView.requestFocus();
        updateButtonVisibility();
    }

    /**
     * Walks the view tree. Buttons get this listener, ImageViews get it only when the target's
     * avatar key is a photo key, other ViewGroups are searched recursively and all other views are
     * skipped. ImageButton extends ImageView, so image buttons also go through the avatar check.
     */
    public void setClickListeners(View view)
    {
        if (view instanceof ImageView)
        {
            MainActivity m = (MainActivity)getActivity();
            if ((m == null) || !m.cardBitmapCache.isPhotoKey(m.serverConnection.getAvatar(targetUserId)))
                return;
        }
        else if (!(view instanceof Button))
        {
            if (view instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup)view;
                int numChildren = viewGroup.getChildCount();
                for (int i = 0; i < numChildren; i++)
                {
                    setClickListeners(viewGroup.getChildAt(i));
                }
            }
            return;
        }
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        MainActivity m = (MainActivity)getActivity();
        if (m == null)
            return;
        // The click sound plays for every wired view, including root taps that do nothing else.
        m.soundManager.playSound(R.raw.click);
        switch (view.getId())
        {
            case R.id.button_complaint:
                m.serverConnection.hidePlayer(targetUserId);
                break;
            case R.id.button_remove_complaint:
                m.serverConnection.unhidePlayer(targetUserId);
                break;
            case R.id.button_mute:
                m.serverConnection.mutePlayer(targetUserId);
                // The chat is redrawn right away so the mute change shows in messages already on
                // screen.
                ChatFragment.refreshChat(m);
                break;
            case R.id.button_unmute:
                m.serverConnection.unmutePlayer(targetUserId);
                ChatFragment.refreshChat(m);
                break;
            case R.id.button_add_friend:
                m.serverConnection.addFriend(targetUserId);
                break;
            case R.id.button_remove_friend:
                m.serverConnection.removeBuddy(targetUserId);
                break;
            case R.id.button_add_to_stop_list:
                m.serverConnection.blockBuddy(targetUserId);
                break;
            case R.id.button_remove_from_stop_list:
                m.serverConnection.removeBuddyAndUnblock(targetUserId);
                break;
            case R.id.button_admin_msg:
                m.screenManager.sendCommand(ScreenCommand.DIALOG_ADMIN_MESSAGE, targetUserId);
                break;
            case R.id.button_admin_msg_to_room:
                // The room-wide variant opens the same dialog but passes no target id.
                m.showScreen(ScreenCommand.DIALOG_ADMIN_MESSAGE);
                break;
            case R.id.button_kick:
                m.showScreenWithId(ScreenCommand.DIALOG_KICK_PLAYER, targetUserId);
                break;
            case R.id.button_ban:
                m.showScreenWithId(ScreenCommand.DIALOG_BAN_PLAYER, targetUserId);
                break;
            case R.id.button_lift_ban:
                m.serverConnection.adminLiftBan(targetUserId);
                break;
            case R.id.button_accounts:
                m.serverConnection.adminFindPlayer(targetUserId);
                break;
            case R.id.button_find_messages:
                m.serverConnection.requestPlayerLines(targetUserId);
                break;
            case R.id.avatar:
                m.showScreenWithId(ScreenCommand.USER_PHOTO, targetUserId);
                break;
            case R.id.button_block_avatar:
                m.showScreenWithId(ScreenCommand.DIALOG_BLOCK_PHOTO, targetUserId);
                break;
            case R.id.button_remove_avatar:
                // The player is told first, then the avatar is removed.
                m.serverConnection.adminSendMessage(targetUserId, getString(R.string.RemovePhotoMessage));
                m.serverConnection.adminRemoveAvatar(targetUserId, false);
                break;
            case R.id.button_allow_avatar:
                m.serverConnection.adminAllowAvatar(targetUserId);
                break;
            case R.id.button_show_removed_avatar:
                m.serverConnection.adminShowRemovedAvatar(targetUserId);
                break;
            case R.id.button_invite:
                m.serverConnection.invitePlayer(targetUserId);
                break;
            case R.id.button_find_players:
            {
                // Zero hour and minute mean nothing has been picked yet, so the current local time
                // is used.
                if ((pickedHour == 0) && (pickedMinute == 0))
                {
                    // local time in minutes since the epoch
                    long now = System.currentTimeMillis();
                    // The zone offset turns UTC milliseconds into local milliseconds, and the
                    // division gives whole minutes. For example, 1000 minutes gives hour (1000 /
                    // 60) % 24 = 16 and minute 1000 % 60 = 40, so 16:40.
                    now += TimeZone.getDefault().getOffset(now);
                    now /= 60000L;
                    pickedHour = (int)((now / 60) % 24);
                    pickedMinute = (int)(now % 60);
                }
                // Opens in 24-hour mode, and this fragment receives the result in onTimeSet.
                new TimePickerDialog(m, this, pickedHour, pickedMinute, true).show();
            }
                // Returns instead of breaking, which skips removeFragment so the fragment is still
                // there when onTimeSet runs.
                return;
            case R.id.button_remove_nickname:
                m.serverConnection.adminChangeName(targetUserId);
                break;
            case R.id.button_send:
            {
                AchievementManager playerLimits = m.serverConnection.playerLimits;
                // Private chat is refused while nameUnlockAt is positive and roundCounter is still
                // below publicChatUnlockAt. The message is formatted with the threshold first,
                // then the current count.
                if ((playerLimits.nameUnlockAt > 0) && (playerLimits.roundCounter < playerLimits.publicChatUnlockAt))
                    m.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT, String.format(m.getString(R.string.CantChatInPrivate), m.serverConnection.playerLimits.publicChatUnlockAt, m.serverConnection.playerLimits.roundCounter));
                else
                    m.showScreenWithId(ScreenCommand.CHAT, targetUserId);
                break;
            }
            case R.id.button_delete:
                m.showScreenWithId(ScreenCommand.DIALOG_ADMIN_DELETE_PLAYER, targetUserId);
                break;
            default:
                break;
        }
        // Every case that breaks, including default, closes the menu after its action.
        m.screenManager.removeFragment(this);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        MainActivity m = (MainActivity)getActivity();
        if (m == null)
            return;
        // The picked time is stored so the next find-players click opens the picker at this time.
        pickedHour = hour;
        pickedMinute = minute;
        m.serverConnection.adminFindPlayersInGame(targetUserId, hour, minute);
    }

    @Override
    public boolean handleBack()
    {
        MainActivity m = (MainActivity)getActivity();
        if (m != null)
            m.screenManager.removeFragment(UserMenuFragment.this);
        // Always reports the back press as handled, even when there is no activity and nothing is
        // removed.
        return true;
    }
}
