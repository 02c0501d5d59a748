/*
 * Turns screen commands into fragment transactions, dialogs, toasts, ad banners, interstitials and
 * outside intents for the main activity. Callers use sendCommand. It either runs dispatch at once
 * or posts the command's ordinal to ActionHandler, whose handleMessage turns it back into a
 * ScreenCommand and calls dispatch. dispatch switches on the command and hands new fragments to
 * replaceScreen, addTaggedScreen or addDialog, each of which gets its transaction from
 * beginTransaction. Shared state includes the list of shown dialogs, the current banner and its
 * cache keyed by size, the permission popup, the reused toast and the pending room-change flag.
 * release tears down the ads, the interstitial manager, the shared image file and any queued
 * messages.
 */
package com.cyvanor.canasta.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.cyvanor.canasta.BitmapCache;
import com.cyvanor.canasta.CanastaGame;
import com.cyvanor.canasta.GameOverDialog;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.GameTypeDialogFragment;
import com.cyvanor.canasta.HelpFragment;
import com.cyvanor.canasta.HelpSectionDialog;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.SettingsFragment;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.session.SavedAccount;
import com.cyvanor.canasta.chat.AccountSettingsFragment;
import com.cyvanor.canasta.chat.AchievementsFragment;
import com.cyvanor.canasta.chat.AdminMessageDialog;
import com.cyvanor.canasta.chat.BanDialog;
import com.cyvanor.canasta.chat.BanListener;
import com.cyvanor.canasta.chat.ChatFragment;
import com.cyvanor.canasta.chat.ChatTemplatesFragment;
import com.cyvanor.canasta.chat.ConfirmDialog;
import com.cyvanor.canasta.chat.ConnectingFragment;
import com.cyvanor.canasta.chat.ConnectionErrorDialog;
import com.cyvanor.canasta.chat.DeleteAccountDialog;
import com.cyvanor.canasta.chat.EditPhotoFragment;
import com.cyvanor.canasta.chat.FindFriendsFragment;
import com.cyvanor.canasta.chat.FoundPlayersFragment;
import com.cyvanor.canasta.chat.FriendsFragment;
import com.cyvanor.canasta.chat.InvitationDialog;
import com.cyvanor.canasta.chat.LeaderboardFragment;
import com.cyvanor.canasta.chat.PauseDialogFragment;
import com.cyvanor.canasta.chat.LoginFragment;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.MessageDialog;
import com.cyvanor.canasta.chat.OkDialog;
import com.cyvanor.canasta.chat.RatedLobbyFragment;
import com.cyvanor.canasta.chat.RatedRoomListFragment;
import com.cyvanor.canasta.chat.RatedRulesDialogFragment;
import com.cyvanor.canasta.chat.RatingRulesFragment;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.chat.RoomListListener;
import com.cyvanor.canasta.chat.SitOutDialog;
import com.cyvanor.canasta.chat.TakeSeatDialog;
import com.cyvanor.canasta.chat.UpdateDialog;
import com.cyvanor.canasta.chat.UserMenuFragment;
import com.cyvanor.canasta.chat.UserPhotoFragment;
import com.cyvanor.canasta.utils.AvatarFragment;
import com.cyvanor.canasta.utils.BaseFragment;
import com.cyvanor.canasta.utils.ClearStatsDialog;
import com.cyvanor.canasta.utils.ColorPickerFragment;
import com.cyvanor.canasta.utils.ContactSupportDialog;
import com.cyvanor.canasta.utils.DigitLocalizer;
import com.cyvanor.canasta.utils.FeedbackDialogFragment;
import com.cyvanor.canasta.utils.OkDialogFragment;
import com.cyvanor.canasta.utils.SafeContextWrapper;
import com.cyvanor.canasta.utils.YesNoDialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.invitation.Invitation;

/**
 * Each global layout pass reaches onGlobalLayout, which posts UPDATE_POPUP so the game popup can
 * be repositioned to its measured size.
 */
public class ScreenManager implements ViewTreeObserver.OnGlobalLayoutListener {
    public MainActivity activity;
    /**
     * The banner currently attached to the container, or null when none is shown; getAdBottom
     * returns 0 in that case.
     */
    public AdBannerView adView;
    /**
     * Inflated once on the first showNeedPermission call and reused for every later call.
     */
    private PopupWindow permissionPopup;
    /**
     * Font loaded from the asset file, or DEFAULT_BOLD if loading fails; applyTypeface pushes it
     * into inflated views.
     */
    public Typeface typeface;
    /**
     * Banner cache keyed by size, created lazily by displayAd, emptied when it holds more than
     * five entries and set to null by release.
     */
    public HashMap<AdSize, AdBannerView> adViews;
    private InterstitialManager interstitialManager;
    /**
     * Reused between calls below Android P; from P on, showToast builds a new one on every call.
     */
    private Toast toast;
    /**
     * Bound to the main looper; each message carries a ScreenCommand ordinal in what and the
     * command argument in obj.
     */
    public ActionHandler handler;
    /**
     * Shown dialogs in the order they were added, newest last; every read and write happens while
     * synchronized on the list itself.
     */
    private final ArrayList<DialogFragment> dialogs;
    /**
     * Set when a ROOM_CHANGES command with 0 is sent and cleared by notifyRoomChanges(0), so that
     * zero-valued room refreshes are collapsed into one until it is handled.
     */
    private boolean roomChangePending;

    /**
     * The interstitial manager and handler are built here, so sendCommand and the ad commands can
     * be used as soon as construction returns.
     */
    public ScreenManager(MainActivity activity) {
        this.activity = activity;
        this.interstitialManager = new InterstitialManager(activity);

        // Any failure to read the font asset is caught, so construction still completes with the
        // bold default face.
        try {
            typeface = Typeface.createFromAsset(activity.getAssets(), "font.ttf");
        } catch (Exception ex) {
            typeface = Typeface.DEFAULT_BOLD;
        }

        handler = new ActionHandler(Looper.getMainLooper());
        dialogs = new ArrayList<DialogFragment>();
    }

    /**
     * Handles commands that sendCommand posts from other threads or defers, plus the delayed
     * permission-popup hide.
     */
    private class ActionHandler extends Handler {
        private ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The ordinal is mapped back with values(), so what must be an ordinal produced by
            // ScreenCommand in this same process.
            ScreenCommand command = ScreenCommand.values()[msg.what];
            dispatch(command, msg.obj);
        }
    }

    /**
     * Prepares but does not finish the transaction; the caller does that. From KitKat on, a
     * GameTableView gets applyFullscreen, while any other fragment resets the surface's system UI
     * visibility to 0.
     */
    public void addFragmentTransaction(FragmentTransaction ft, int container, Fragment fragment, String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (fragment instanceof GameTableView) {
                ((GameTableView) fragment).applyFullscreen(activity);
            } else {
                SurfaceView surface = activity.surfaceView;
                if (surface != null) {
                    surface.setSystemUiVisibility(0);
                }
            }
        }

        // Every fragment whose getId() equals the container is passed to ft.remove before the new fragment
        // goes in with ft.add.
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        if(list != null) {
            for (Fragment f : list) {
                if (f != null && f.getId() == container)
                    ft.remove(f);
            }
        }
        ft.add(container, fragment, tag);
    }

    /**
     * Removes the fragment in its own transaction. From KitKat on, it then looks at what is left
     * in R.id.container to decide whether the uncovered game should be resumed.
     */
    public void removeFragment(Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.g();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<Fragment> list = activity.getSupportFragmentManager().getFragments();
            // gameVisible becomes true if any other container fragment is a GameTableView.
            // nothingElseVisible stays true only if each other container fragment is the game or
            // is tagged POPUP. For example, GAME plus POPUP left resumes the game, while GAME plus
            // CHAT does not.
            boolean gameVisible = false, nothingElseVisible = true;
            if(list != null) {
                for (Fragment f : list) {
                    if (f != null && f != fragment && f.getId() == R.id.container)
                        if (f instanceof GameTableView)
                            gameVisible = true;
                        else if (f.getTag() == null || f.getTag().compareTo("POPUP") != 0)
                            nothingElseVisible = false;

                }
            }

            // onResume() is called only when the game is the sole non-POPUP fragment left in the
            // container.
            if (gameVisible && nothingElseVisible) {
                Fragment game = activity.getSupportFragmentManager().findFragmentByTag("GAME");
                if (game != null)
                    game.onResume();
            }
        }
    }

	private void removeDialogs() {
        // Holding the list lock keeps addDialog from pruning or appending while the list is
        // drained.
        synchronized (dialogs) {
            // c2() is called only for entries whose isAdded() is true; every entry is dropped either
            // way.
            while (dialogs.size() > 0) {
                if (dialogs.get(0).isAdded())
                    dialogs.get(0).c2();
                dialogs.remove(0);
            }
        }
	}

    /**
     * Does nothing when no fragment carries the tag.
     */
    public void removeFragmentByTag(String tag) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null)
			removeFragment(fragment);
	}

    /**
     * Takes the POPUP fragment out in its own transaction, separately from the game's own popup
     * state.
     */
    private void removePopup() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment popup = fm.findFragmentByTag("POPUP");
        Fragment game = fm.findFragmentByTag("GAME");
        if (popup != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(popup);
            transaction.g();
        }

        // clearPopup is called whenever the game exists, even if there was no popup.
        if (game != null)
            ((GameTableView) game).clearPopup();
    }

    /**
     * An existing chat is found through findFragment, which also searches nested managers. A
     * positive id calls switchTo(null, id). Otherwise the current room's name is used, or the
     * login chat room when there is no room. For example, showChat(0) while in a room named
     * "Lobby" calls switchTo("Lobby", 0). Without a chat fragment, a new ChatFragment(id) is added
     * under the tag CHAT.
     */
    private void showChat(int id) {
        ChatFragment fragment = (ChatFragment) findFragment("CHAT");

        if (fragment != null) {
            if (id > 0) {
                fragment.switchTo(null, id);
            } else if (activity.serverConnection.currentRoom != null) {
                fragment.switchTo(activity.serverConnection.currentRoom.getName(), 0);
            } else {
                fragment.switchTo(activity.serverConnection.loginData.chatRoom, 0);
            }
        } else {
            Fragment fr = new ChatFragment(id);
            addTaggedScreen(fr,"CHAT");
        }
    }

    /**
     * Used directly, with a transaction, only by showMenu, so that its what's-new dialog goes into
     * the same transaction as the menu. Every other caller passes null and gets a fresh
     * transaction.
     */
    private void addDialog(DialogFragment dialog, FragmentTransaction transaction) {
		dialog.setStyle(0, R.style.MyDialog);

        synchronized (dialogs) {
            for (int i = 0; i < dialogs.size(); ) {
                // Entries for which isAdded() is false are pruned first, so the duplicate check only
                // compares against dialogs that are still live.
                if (!dialogs.get(i).isAdded()) {
                    dialogs.remove(i);
                } else
                    i++;
            }

            // A dialog of the same class as the newest live one is not shown again. When it
            // returns here, a caller-supplied transaction is still committed without it.
            if (dialogs.size() > 0 && dialogs.get(dialogs.size()-1).getClass().equals(dialog.getClass())) {
                if (transaction != null)
                    transaction.g();
                return;
            }

            // The dialog is listed before the transaction runs. If adding it fails, the exception
            // below is swallowed, and the entry is pruned on the next call once isAdded() reports
            // false.
            dialogs.add(dialog);
        }

        try {
            if (transaction == null)
                transaction = activity.getSupportFragmentManager().beginTransaction();

            transaction.add(dialog, null);
            transaction.g();
        } catch (Exception ex) {
        }
	}

    /**
     * Always goes through a new transaction; any duplicate check in addDialog still applies.
     */
    public void showDialogFragment(DialogFragment dialog) {
        addDialog(dialog, null);
    }

    public void showScreen(Fragment fragment) {
        replaceScreen(fragment, null);
    }

    /**
     * BaseFragment screens turn the click filter on and others turn it off. beginTransaction(…,
     * true) pauses the surface. addFragmentTransaction then removes everything already in the
     * container, so the new fragment replaces the whole screen, tagged with stackName.
     */
    private void replaceScreen(Fragment fragment, String stackName) {
        if (fragment instanceof BaseFragment) {
            enableClickFilter();
        } else {
            disableClickFilter();
        }

        FragmentTransaction transaction = beginTransaction(activity.getSupportFragmentManager(), fragment, true);
        addFragmentTransaction(transaction, R.id.container, fragment, stackName);
        transaction.g();
    }

    /**
     * Stacks the fragment on top of the container without a tag and without removing what is
     * already there.
     */
    public void addScreen(Fragment fragment) {
        addTaggedScreen(fragment, null);
    }

    // Runs the command at once on the main thread; ads, popup updates and interstitials are always posted
    public void sendCommand(ScreenCommand command, Object obj) {
        // Only the value 0 is merged; ROOM_CHANGES with any other value is always delivered. For
        // example, three ROOM_CHANGES 0 sends from a network thread before the first is handled
        // queue one message and drop two.
        if (command == ScreenCommand.ROOM_CHANGES && obj.equals(0)) {
            if (roomChangePending)
                return;

            roomChangePending = true;
        }

        // Commands from other threads are posted because fragments and views may only be changed
        // on the main thread. The three listed commands are posted even from the main thread,
        // which defers them to a later turn of the message loop; UPDATE_POPUP arrives from inside
        // a layout pass via onGlobalLayout.
        if (Looper.getMainLooper() != Looper.myLooper() || command == ScreenCommand.DISPLAY_AD || command == ScreenCommand.UPDATE_POPUP || command == ScreenCommand.SHOW_INTERSTITIAL) {
            Message msg = handler.obtainMessage(command.ordinal());
            msg.obj = obj;
            handler.sendMessage(msg);
        } else
            dispatch(command, obj);
    }

    /**
     * Each branch runs on the main thread. If the activity is marked closed, nothing happens. Any
     * Throwable thrown by a branch is swallowed, leaving the screen as it was.
     */
    private void dispatch(ScreenCommand command, Object obj) {
        if (activity.closed)
            return;

        try
   		{
            // param is obj unboxed when it is an Integer, otherwise 0. For example, obj = 7 gives
            // 7, while obj = "text" or null gives 0.
            int param = (obj != null && (obj instanceof Integer)) ? (int)obj : 0;

            switch (command)
            {
                case REMOVE_DIALOGS:
                    removeDialogs();
                    break;

                // The check on the CONNECTING tag stops repeated commands from stacking several
                // ConnectingFragment instances.
                case CONNECTING:
                    if (activity.getSupportFragmentManager().findFragmentByTag("CONNECTING") == null)
                        addTaggedScreen(new ConnectingFragment(), "CONNECTING");
                    break;

                case REMOVE_CONNECTING:
                    removeFragmentByTag("CONNECTING");
                    break;

                // An Integer is treated as a string resource id and has its digits localized;
                // anything else is cast to String.
                case SHOW_TOAST:
                    if (obj instanceof Integer)
                        showToastResource(param);
                    else
                        showToast((String) obj);
                    break;

                case SHOW_NEED_PERMISSION:
	                showNeedPermission();
                    break;

                case HIDE_NEED_PERMISSION:
	                hideNeedPermission();
                    break;

                case SET_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case REMOVE_FLAG_KEEP_SCREEN_ON:
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case DISPLAY_AD:
		            displayAd(param);
                    break;

                case HIDE_AD:
                    removeAd();
                    break;

                case LOAD_INTERSTITIAL:
                    loadInterstitial();
                    break;

                case SHOW_INTERSTITIAL:
                    showInterstitialAd();
                    break;

                case MENU:
	                showMenu();
                    break;

                // Open dialogs are cleared first, then the game table replaces the whole container
                // under the tag GAME.
                case GAME:
                    removeDialogs();
                    replaceScreen(new GameTableView(), "GAME");
                    break;

                case STATS:
                    showScreen(new StatsFragment());
                    break;

	            // If not logged in and tryAutoLogin returns true, nothing is shown here. If it
	            // returns false, the login screen is stacked. If already logged in, ONLINE_MENU is
	            // sent, which runs at once on the main thread.
	            case ONLINE:
                    if (!activity.serverConnection.isLoggedIn()) {
                        if (!activity.serverConnection.tryAutoLogin()) {
                            Fragment fr = new LoginFragment();
                            addTaggedScreen(fr, "LOGIN SCREEN");
                        }
                    } else {
                        sendCommand(ScreenCommand.ONLINE_MENU, null);
                    }
                    break;

                case HELP:
                    showDialogFragment(new HelpSectionDialog());
                    break;

                case HELP_RULES:
                    addScreen(new HelpFragment());
                    break;

                case SETTINGS:
                    replaceScreen(new SettingsFragment(), "Settings");
                    break;

                case BUY:
                    activity.billingManager.buyNoAds();
                    break;

                case OTHER_GAME:
                    openOtherGame(param);
                    break;

                case SEND_EMAIL:
                    sendFeedbackEmail(param != 0);
                    break;

                case SHARE:
                    shareImage((Bitmap)obj);
                    break;

                case RATE:
                    rateApp();
                    break;

                case NEW_GAME:
                    startNewGame();
                    break;

                case PICK_COLOR:
                    addScreen(new ColorPickerFragment());
                    break;

                case CHOOSE_AVATARS:
                    addScreen(new AvatarFragment(param));
                    break;

                case UPDATE_POPUP:
                    updatePopup();
                    break;

                case REMOVE_POPUP:
                    removePopup();
                    break;

                case SET_POPUP:
                    setPopup(param);
                    break;

                // The surface stops its own drawing and cache, draws one frame, and flags the
                // current game-loop screen for a redraw.
                case SWITCH_TO_PAINT_FROM_RUNNER: {
                    activity.surfaceView.setWillNotDraw(true);
                    activity.surfaceView.setDrawingCacheEnabled(false);
                    activity.surfaceView.drawFrame();
                    if (activity.gameLoop.screen != null)
                        activity.gameLoop.screen.redrawNeeded = true;
                }
                break;

                // A Boolean true argument also shows the update dialog, built with false, after
                // the menu.
                case ONLINE_MENU:
	                showScreen(new MainMenuScreen());
	                if (obj != null && (obj instanceof Boolean) && (Boolean)obj)
		                dispatch(ScreenCommand.DIALOG_UPDATE_VERSION, false);
                    break;

                case ONLINE_MENU_AFTER_GAME:
                    showOnlineMenuAfterGame();
                    break;

                case START_RATED_GAME:
                    activity.serverConnection.startRatedGame();
                    break;

                case RATED_ROOMS_CHOICE:
                    removeFragmentByTag("CONNECTING");
                    addScreen(new RatedRoomListFragment());
                    break;

                // While in a game, this only returns to the table in online mode and otherwise
                // does nothing. Outside a game, it subscribes to friendly rooms and stacks the
                // room list.
                case FRIENDLY_GAMES:
                    if (activity.serverConnection.isInGame()) {
                        if (activity.game.onlineMode)
                            dispatch(ScreenCommand.GAME, null);
                        break;
                    }

                    activity.serverConnection.subscribeFriendly();
                    addScreen(new RoomListFragment());
                    break;

	            case LEADERBOARD:
		            activity.serverConnection.requestLeaderboard(-1);
		            addTaggedScreen(new LeaderboardFragment(), "LEADERBOARD");
                    break;

	            case ACHIEVEMENTS:
		            addScreen(new AchievementsFragment());
                    break;

                // Returns when tryStartAction(2) refuses the action.
                case CHAT: {
		            if (!activity.serverConnection.tryStartAction(2))
			            return;

		            // Public chat stays locked while roundCounter is below publicChatUnlockAt,
		            // unless the current room is a game room. For example, with an unlock at 10
		            // and 3 rounds played, the message is formatted with 10 then 3 and no chat
		            // opens.
		            if (activity.serverConnection.playerLimits.roundCounter < activity.serverConnection.playerLimits.publicChatUnlockAt && (activity.serverConnection.currentRoom == null || !activity.serverConnection.currentRoom.isGame())) {
                        String text = String.format(activity.getString(R.string.CantChatInPublic), activity.serverConnection.playerLimits.publicChatUnlockAt, activity.serverConnection.playerLimits.roundCounter);
                        activity.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT, text);
                    } else {
                        showChat(param);
                    }
                }
                break;

                case CHAT_TEMPLATES:
                    addScreen(new ChatTemplatesFragment());
                    break;

                case FRIENDS:
                    addScreen(new FriendsFragment(true));
                    break;

                case BLACK_LIST:
                    addScreen(new FriendsFragment(false));
                    break;

                case FIND_FRIENDS:
                    addScreen(new FindFriendsFragment());
                    break;

                // obj must be a List; an empty list shows a "nobody found" message instead of the
                // results screen.
                case SEARCH_RESULT: {
                    removeFragmentByTag("CONNECTING");
                    List friends = (List) obj;
                    if (friends.size() == 0) {
                        showDialogFragment(new MessageDialog(activity.getString(R.string.NobodyFound)));
                    } else {
	                    addScreen(new FoundPlayersFragment(friends));
                    }
                    break;
                }

	            case SIGN_OUT:
		            activity.serverConnection.logout();
		            dispatch(ScreenCommand.MENU, null);
		            break;

                // If the lobby already shows the current room, it refreshes in place; otherwise a
                // new RoomFragment replaces the container. currentRoom must be set for either
                // path.
                case SHOW_ROOM: {
                    RoomFragment fr = (RoomFragment) activity.getSupportFragmentManager().findFragmentByTag("ROOM_LOBBY");
                    if (fr != null && fr.room.getId() == activity.serverConnection.currentRoom.getId()) {
                        fr.onRefresh(activity.serverConnection.currentRoom.getId());
                    } else {
                        replaceScreen(new RoomFragment(activity.serverConnection.currentRoom), "ROOM_LOBBY");
                    }
                    break;
                }

                // The chat is closed first. obj may be a Room or an Invitation, and the lobby is
                // stacked only when the built fragment ended up with a room.
                case ROOM_DETAILS: {
                    removeFragmentByTag("CHAT");
                    RoomFragment fr;
                    if (obj instanceof Room)
                        fr = new RoomFragment((Room) obj);
                    else
                        fr = new RoomFragment((Invitation) obj, activity, true);

                    if (fr.room != null)
                        addTaggedScreen(fr, "ROOM_LOBBY");
                    break;
                }

                case EDIT_NAME_AND_PASSWORD:
                    addScreen(new AccountSettingsFragment());
                    break;

                case USER_MENU:
                    addScreen(new UserMenuFragment(param));
                    break;

	            case USER_PHOTO:
		            if (obj instanceof byte[])
			            addScreen(new UserPhotoFragment((byte[]) obj));
		            else
			            addScreen(new UserPhotoFragment(param));
		            break;

                case INVITATION:
                    showDialogFragment(new InvitationDialog((Invitation) obj));
                    break;

                // Only rooms in the "Rated_Games" group open the rated lobby; otherwise the
                // command does nothing.
                case RATED_LOBBY:
                    if (activity.serverConnection.currentRoom.getGroupId().equals("Rated_Games"))
                        showScreen(new RatedLobbyFragment());
                    break;

                case PLAYER_CHANGES:
                    notifyBanListeners(param);
                    break;

                case ROOM_CHANGES:
                    notifyRoomChanges(param);
                    break;

                case UPDATE_CHAT:
                    if (obj instanceof String)
                        ChatFragment.refreshRoomChat(activity, (String) obj);
                    else
                        ChatFragment.refreshPrivateCount(activity, param);
                    break;

                case UPDATE_LEADERBOARD:
                    LeaderboardFragment.refreshLeaderboard(activity);
                    break;

                // A running game asks for confirmation first. Otherwise, a nonzero gamesPlayed
                // (including -1), a positive saveVersion or visible settings start a game
                // directly. Only when gamesPlayed is 0, saveVersion is not positive and settings
                // are hidden does the game-type chooser appear.
                case DIALOG_ASK_NEW_GAME:
                    if (activity.game.isGameRunning()) {
                        showDialogFragment(new YesNoDialogFragment());
                    } else if (GameStorage.gamesPlayed != 0 || GameStorage.saveVersion > 0 || SettingsFragment.isSettingsVisible) {
                        dispatch(ScreenCommand.NEW_GAME, param);
                    } else {
                        showDialogFragment(new GameTypeDialogFragment());
                    }
                    break;

                case DIALOG_SUPPORT:
                    showDialogFragment(new ContactSupportDialog());
                    break;

                case DIALOG_CLEAR_STATS:
		            showDialogFragment(new ClearStatsDialog());
		            break;

                // Dialog commands that call removeDialogs first replace whatever is shown. Because
                // the list is empty afterwards, the same-class check in addDialog can never block
                // them.
                case DIALOG_GAME_OVER:
	                removeDialogs();
	                showDialogFragment(new GameOverDialog());
                    break;

                case DIALOG_LEAVE_GAME:
                    showDialogFragment(new PauseDialogFragment());
                    break;

	            case DIALOG_TAKE_SEAT:
	                showDialogFragment(new TakeSeatDialog(param));
                    break;

                case DIALOG_OTHERS_HAS_LEFT:
                    removeDialogs();
                    showDialogFragment(new com.cyvanor.canasta.chat.OkDialogFragment());
                    break;

                case DIALOG_COULD_NOT_CONNECT:
                    removeDialogs();
                    showDialogFragment(new ConnectionErrorDialog());
                    break;

                case DIALOG_RATING_EXPLANATION:
                    removeDialogs();
                    showDialogFragment(new RatingRulesFragment());
                    break;

                case DIALOG_RATED_RULES:
                    removeDialogs();
                    removeFragmentByTag("CONNECTING");
                    showDialogFragment(new RatedRulesDialogFragment((Room)obj));
                    break;

                case DIALOG_SIT_OUT:
                    showDialogFragment(new SitOutDialog());
                    break;

	            case DIALOG_DELETE_ACCOUNT:
		            showDialogFragment(new DeleteAccountDialog((SavedAccount) obj));
		            break;

                // When logged out, the login screen is placed under the message, unless one is
                // already present.
                case DIALOG_ERROR: {
                    removeFragmentByTag("CONNECTING");
	                if (!activity.serverConnection.isLoggedIn() && activity.getSupportFragmentManager().findFragmentByTag("LOGIN SCREEN") == null)
		                addTaggedScreen(new LoginFragment(), "LOGIN SCREEN");
	                showDialogFragment(new MessageDialog((String) obj));
                    break;
	            }

                case DIALOG_SHOW_TEXT: {
	                removeFragmentByTag("CONNECTING");
                    showDialogFragment(new MessageDialog((String) obj));
                    break;
                }

	            case DIALOG_KICK_PLAYER:
		            showDialogFragment(new ConfirmDialog(param, ConfirmDialog.KICK));
		            break;

                case DIALOG_BLOCK_PHOTO:
                    showDialogFragment(new ConfirmDialog(param, ConfirmDialog.BLOCK_PHOTO));
                    break;

                case DIALOG_ADMIN_DELETE_PLAYER:
                    showDialogFragment(new ConfirmDialog(param, ConfirmDialog.DELETE_PLAYER));
                    break;

                case DIALOG_BAN_PLAYER:
		            showDialogFragment(new BanDialog(param));
		            break;

                case DIALOG_ADMIN_MESSAGE:
                    showDialogFragment(new AdminMessageDialog(param));
                    break;

                case DIALOG_DISCONNECTED_FROM_SERVER:
                    removeDialogs();
                    showDialogFragment(new OkDialog(param));
                    break;

                case DIALOG_UPDATE_VERSION: {
                    removeDialogs();
                    showDialogFragment(new UpdateDialog((Boolean) obj));
                    break;
                }
            }
		} catch (Throwable t) {
		}
	}

    /**
     * The container gets a gradient built from GameStorage.backgroundColor, replacing whatever
     * background it had.
     */
    public void updateBackground() {
        setViewBackground(activity.findViewById(R.id.container), BitmapCache.makeGradient(GameStorage.backgroundColor));
    }

    /**
     * Tries the activity's fragment manager first. It then repeats the tag lookup through B() of
     * each top-level fragment and returns the first match, or null.
     */
    public Fragment findFragment(String tag) {
	    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	    if (fragment != null)
		    return fragment;

	    List<Fragment> list = activity.getSupportFragmentManager().getFragments();
	    if (list != null) {
		    for (Fragment f : list) {
			    if (f == null)
				    continue;

			    fragment = f.B().findFragmentByTag(tag);
			    if (fragment != null)
				    return fragment;
		    }
	    }
	    return null;
    }

	/**
	 * Banner destroy failures are ignored, so every cached banner is attempted. Both adViews and
	 * adView are then set to null, so a later displayAd starts a fresh cache.
	 */
	public void release() {
        if (adViews != null) {
            for (AdBannerView adv : adViews.values()) {
                if (adv != null) {
                    try {
                        adv.destroy();
                    } catch (Exception e) {
                    }
                }
            }

            adViews = null;
            adView = null;
        }

        if (interstitialManager != null) {
            interstitialManager.release();
            interstitialManager = null;
        }

		try {
			File imagePath = getShareImageFile();
			if (imagePath.exists())
				imagePath.delete();
		} catch (Exception e) {
		}

        // Clears every queued command, including a pending delayed HIDE_NEED_PERMISSION.
        handler.removeCallbacksAndMessages(null);
	}

    /**
     * gamesPlayed counts games until feedback is offered; -1 marks that it has been offered and
     * stops further counting. For example, with gamesPlayed 3, a winning team and a network, the
     * feedback dialog shows and no game starts here. With gamesPlayed 2, it becomes 3 and an
     * offline game starts.
     */
    private void startNewGame() {
        if (GameStorage.gamesPlayed >= 3 && activity.game.isWinningTeam() && isNetworkAvailable()) {
            showDialogFragment(new FeedbackDialogFragment(true));
            GameStorage.gamesPlayed = -1;
        } else {
            if (GameStorage.gamesPlayed >= 0)
                GameStorage.gamesPlayed += 1;

            activity.game.startOfflineGame();

            // The table is created only if no GAME fragment exists, so an already shown table is
            // reused for the new game.
            if (activity.getSupportFragmentManager().findFragmentByTag("GAME") == null) {
        	    replaceScreen(new GameTableView(), "GAME");
            }
        }
    }

	/**
	 * Untagged variant of addFragmentTransaction; it does not finish the transaction.
	 */
	public void addFragment(FragmentTransaction transaction, int container, Fragment fragment) {
		addFragmentTransaction(transaction, container, fragment, null);
	}

	private void showToastResource(int id) {
		showToast(DigitLocalizer.localizeDigits(activity.getString(id)));
	}

	/**
	 * Only top-level fragments are notified, unlike notifyBanListeners. The pending flag is
	 * cleared after the listeners run, so a ROOM_CHANGES 0 sent from inside onRefresh is still
	 * dropped.
	 */
	public void notifyRoomChanges(int action) {
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		if(list != null) {
			for (Fragment f : list) {
				if (f != null && f instanceof RoomListListener)
					((RoomListListener) f).onRefresh(action);
			}
		}

		if (action == 0)
			roomChangePending = false;
	}

	/**
	 * Notifies each BanListener among the top-level fragments and one level of nested fragments
	 * reached through B(); deeper levels are not searched.
	 */
	public void notifyBanListeners(int playerId) {
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		if(list != null) {
			for (Fragment f : list) {
				if (f != null && f instanceof BanListener)
					((BanListener) f).onBanUpdated(playerId);

				if (f != null) {
					List<Fragment> sublist = f.B().getFragments();
					if (sublist != null) {
						for (Fragment c : sublist) {
							if (c != null && c instanceof BanListener)
								((BanListener) c).onBanUpdated(playerId);
						}
					}
				}
			}
		}
	}

    /**
     * Resetting adType makes the next displayAd rebuild the banner even for the same type. The
     * view is only detached; it stays in the adViews cache for reuse.
     */
    private void removeAd() {
        adType = -1;
        if (adView != null) {
            if (adView.getParent() != null)
                ((ViewGroup)(adView.getParent())).removeView(adView);
            adView = null;
        }
    }

	/**
	 * Any exception, including an unknown package, counts as not installed.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			PackageManager pm = activity.getPackageManager();
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Overwrites a single cache file, so only the latest shared image exists. Every failure, from
     * writing to starting the chooser, is swallowed.
     */
    private void shareImage(Bitmap bmp) {
        try {
            File imagePath = getShareImageFile();
            if (imagePath.exists())
                imagePath.delete();
            OutputStream fout = new BufferedOutputStream(new FileOutputStream(imagePath));
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);

            try {
                // The stream is closed before the Uri is built, so the receiving app reads a
                // complete JPEG.
                fout.flush();
                fout.close();
            } catch (Exception ignored) {}

            // The authority is the package name plus ".fileprovider", which must match the
            // provider declared for the app.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imagePath);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            // The text depends on whether the game table is the current screen: the hand message
            // there, the stats message elsewhere.
            share.putExtra(Intent.EXTRA_TEXT, activity.getString((activity.gameLoop.screen != null && activity.gameLoop.screen instanceof GameTableView) ? R.string.ShareHand: R.string.ShareStats)
                    + "  " + "\nhttp://games.example/" + "Canasta".toLowerCase() + ".html");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/jpeg");
            // Grants the chosen app read access to the content Uri without exposing the file path.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, null));
        } catch (Exception e) {
        }
    }

    /**
     * Same fixed name for writing and for the cleanup in release.
     */
    private File getShareImageFile() {
        return new File(activity.getCacheDir(), "image.jpg");
    }

    public void pauseAdBanner() {
        if (adView != null)
            adView.pause();
    }

    public void resumeAdBanner() {
        if (adView != null)
            adView.resume();
    }

    /**
     * TextView subclasses are caught by the first branch, and StatsView gets the face directly.
     * Any other ViewGroup is walked recursively; any other view is left as is.
     */
    public void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof StatsView) {
            ((StatsView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = ((ViewGroup) view);
            final int childCount = group.getChildCount();
            for (int p = 0; p < childCount; p++) {
                applyTypeface(group.getChildAt(p));
            }
        }
    }

    public int getAdBottom() {
        if (adView != null)
            return adView.getBottom();

        return 0;
    }

    @Override
    public void onGlobalLayout() {
        sendCommand(ScreenCommand.UPDATE_POPUP, 0);
    }

    /**
     * Type last passed to displayAd, or -1 when no banner is shown; it decides whether displayAd
     * may skip rebuilding.
     */
    int adType = -1;

	/**
	 * Shows a banner only when ads are enabled and the current screen is an offline game table.
	 * Otherwise it leaves the current banner, if any, in place.
	 */
	private void displayAd(int type) {
        if (!activity.billingManager.isAdsEnabled())
            return;

        if (activity.gameLoop.screen != null && activity.gameLoop.screen instanceof GameTableView && !activity.game.onlineMode) {
	        // Type 4 caps the banner at 75% of the screen width. For example, a screen width of
	        // 1080 gives maxWidth 810, and any other type gives 1080.
	        int maxWidth = (int)((double)GameScreenFragment.screenWidth * (type == 4 ? 0.75 : 1.0));
	        int best;
	        AdSize sizes[] = { AdSize.i, AdSize.j, AdSize.l };
            // In portrait, an adaptive size for the full window width in density-independent units
            // is added. The array is sorted by width and then height; if that fails, the three
            // fixed sizes are kept.
            if (GameScreenFragment.screenWidth < GameScreenFragment.screenHeight) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int adWidth = (int) (metrics.widthPixels / metrics.density);
	            try {
					sizes = new AdSize[] { AdSize.i, AdSize.j, AdSize.l, AdsHelper.getAdaptiveBannerSize(activity, adWidth) };
		            // Smallest first: by width, then by height
		            Arrays.sort(sizes, (AdSize o1, AdSize o2) -> {
			            int r = o1.getWidthInPixels(activity) - o2.getWidthInPixels(activity);
						if (r != 0)
							return r;

						return o1.getHeightInPixels(activity) - o2.getHeightInPixels(activity);
		            });
	            } catch (Exception e) {}
            }

	        // Scans from the last entry down and stops at the first one no wider than maxWidth;
	        // index 0 is taken when nothing fits. For example, widths 500, 700 and 900 with
	        // maxWidth 810 pick 700.
	        for (best = sizes.length-1; best > 0; best--) {
		        if (sizes[best].getWidthInPixels(activity) <= maxWidth)
			        break;
            }

            AdSize adSize = sizes[best];
            // Same type and same size already showing means there is nothing to rebuild.
            if (adView != null && adType == type && adView.getAdSize().equals(adSize))
                return;

            adType = type;

            FrameLayout container = activity.findViewById(R.id.container);
	        if (adView != null)
		        container.removeView(adView);

            if (adViews == null)
		        adViews = new HashMap<AdSize, AdBannerView>();

			AdBannerView adv = adViews.get(adSize);
			// A cached banner that reports isEmpty is destroyed and replaced, so an unfilled ad is
			// not shown again.
			if (adv != null && adv.isEmpty()) {
                try {
                    adv.destroy();
                } catch (Exception e) {
                }

                adViews.remove(adSize);
                adv = null;
            }

			if (adv == null) {
                adv = new AdBannerView(activity);
                adv.setAdSize(adSize);
                // When more than five sizes are cached, all are destroyed and the map is cleared
                // before the new banner is stored, which keeps the cache bounded.
                if (adViews.size() > 5) {
                    for (AdBannerView a : adViews.values()) {
                        if (a != null) {
                            try {
                                a.destroy();
                            } catch (Exception e) {
                            }
                        }
                    }

                    adViews.clear();
                }

                adViews.put(adSize, adv);
                adv.load();
            }

            adView = adv;

            // The layout uses the banner's exact pixel size at the top centre. Index 1 places it
            // just above the container's first child rather than on top of everything.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
	        container.addView(adView, 1, params);
	        adView.resume();

            // Flags the game screen so it redraws with the banner in place.
            if (activity.gameLoop.screen != null)
                activity.gameLoop.screen.redrawNeeded = true;
        }
	}

	private void showInterstitialAd() {
		if (activity.billingManager.isAdsEnabled())
			interstitialManager.show();
	}

	/**
	 * Builds the popup once, underlines the settings link and wires it to open this app's details
	 * screen in system settings, dismissing the popup.
	 */
	private void showNeedPermission() {
        if (permissionPopup == null) {
            View view = activity.getLayoutInflater().inflate(R.layout.need_permission, (ViewGroup)activity.findViewById(R.id.toast_layout_root));
            applyTypeface(view);

            TextView textView = view.findViewById(R.id.settings_link);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Passing false makes the popup not focusable, so it does not take input focus from
            // the game.
            permissionPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            view.findViewById(R.id.settings_link).setOnClickListener(
		            (View v) -> {
			            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.cyvanor.canasta")));
			            permissionPopup.dismiss();
		            });
        }

        // The vertical offset, up from the bottom edge, is the bottom panel height (0 off the game
        // table) plus computeScale(2, 320).
        permissionPopup.showAtLocation(activity.surfaceView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0,
                ((activity.gameLoop.screen instanceof GameTableView) ? ((GameTableView)activity.gameLoop.screen).getBottomPanelHeight() : 0) + GameScreenFragment.computeScale(2, 320));
        // Cancelling the earlier hide first means repeated calls keep the popup up until 3 seconds
        // after the latest one.
        handler.removeMessages(ScreenCommand.HIDE_NEED_PERMISSION.ordinal());
        handler.sendMessageDelayed(handler.obtainMessage(ScreenCommand.HIDE_NEED_PERMISSION.ordinal()), 3000L);
	}

	private void hideNeedPermission() {
        permissionPopup.dismiss();
	}

	private void loadInterstitial() {
        if (activity.billingManager.isAdsEnabled())
            interstitialManager.load();
	}

	/**
	 * Does nothing without a GAME fragment, or when createFragment returns null for the id; in
	 * that case the old popup stays.
	 */
	private void setPopup(int id) {
		Fragment game = activity.getSupportFragmentManager().findFragmentByTag("GAME");
		if (game != null) {
            Fragment newPopup = ((GameTableView) game).createFragment(id);
            if (newPopup == null)
                return;

			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment popup = fm.findFragmentByTag("POPUP");
			FragmentTransaction transaction = fm.beginTransaction();
            if (popup != null)
                transaction.remove(popup);

			// Looked up through findFragment, so a chat inside a nested manager is also found and
			// moved.
			Fragment chat = findFragment("CHAT");
            if (chat != null)
                transaction.remove(chat);

            // The chat, if present, goes through remove and is then added again after the popup, so it
            // follows the popup in this transaction.
            transaction.add(R.id.container, newPopup, "POPUP");
            if (chat != null)
                transaction.add(R.id.container, chat, "CHAT");

			transaction.g();
		}
	}

	/**
	 * Places the popup at coordinates the game computes from the popup's measured size.
	 */
	private void updatePopup() {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment popup = fm.findFragmentByTag("POPUP");
		Fragment game = fm.findFragmentByTag("GAME");

        if (popup != null && game != null && popup.getView() != null) {
	        View view = popup.getView();
	        // A view not yet measured is measured with unspecified bounds, so its natural size is
	        // known before the first layout.
	        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
		        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		        view.measure(measureSpec, measureSpec);
	        }

	        if (view.getMeasuredWidth() != 0 && view.getMeasuredHeight() != 0) {
		        int[] coords = ((GameTableView) game).getPopupPosition(view.getMeasuredWidth(), view.getMeasuredHeight());
		        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Margins and requestLayout change only when the position moves. A new layout pass
                // fires onGlobalLayout again and posts another UPDATE_POPUP, so updating every
                // time would repeat without end.
                if (coords[0] != params.leftMargin || coords[1] != params.topMargin) {
			        params.setMargins(coords[0], coords[1], 0, 0);
			        view.requestLayout();
                }
            }
        }
	}

    /**
     * Every outgoing intent gets NEW_TASK and CLEAR_TOP. From API 12 on, it also gets
     * FLAG_INCLUDE_STOPPED_PACKAGES.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void addNoHistoryFlags(final Intent intent) {
        intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * idx indexes StoreConfig.packageNames. If the launch intent is missing or starting it throws,
     * installed becomes false and the store page for that package opens instead.
     */
    private void openOtherGame(int idx) {
        String packageName = StoreConfig.packageNames[idx];
        boolean installed = isPackageInstalled(packageName);

        if (installed) {
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                addNoHistoryFlags(intent);
                activity.startActivity(intent);
            } catch (Exception e) {
                installed = false;
            }
        }

        if (!installed) {
            openMarket(packageName);
        }
    }

    /**
     * Store details URI prefix; openMarket appends the package name to it.
     */
    private String getMarketUrl() {
        return "market://details?id=";
    }

    /**
     * A failure, for instance no store app to handle the Uri, is swallowed without feedback.
     */
    private void openMarket(final String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUrl() + packageName));
            addNoHistoryFlags(intent);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when there is no active network or when any error occurs.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                return netInfo.isAvailable();
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Shows the online menu, then either asks for feedback or posts an interstitial, never both.
     */
    private void showOnlineMenuAfterGame() {
        CanastaGame localGame = activity.game;

        showScreen(new MainMenuScreen());
        activity.serverConnection.playerLimits.showNextReward();

        // A counter of -1 means feedback was already offered and is left unchanged.
        if (GameStorage.gamesPlayed >= 0)
            GameStorage.gamesPlayed++;

        // For example, with gamesPlayed 2, it becomes 3. A win with a network then shows feedback
        // and sets -1; otherwise SHOW_INTERSTITIAL is posted.
        if (GameStorage.gamesPlayed >= 3 && localGame.isWinningTeam() && isNetworkAvailable()) {
            showDialogFragment(new FeedbackDialogFragment(false));
            GameStorage.gamesPlayed = -1;
        } else
            sendCommand(ScreenCommand.SHOW_INTERSTITIAL, 0);
    }

    private void rateApp() {
        openMarket(activity.getPackageName());
    }

    /**
     * The footer adds the app name, version, device model and build fingerprint. If the package
     * lookup fails, the footer stays empty and no body text is attached.
     */
    private void sendFeedbackEmail(boolean direct) {
        try {
            String footer = "";
            try {
                PackageManager manager = activity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                footer = "\n\n\n\n----------------\n" + "Sent from " + activity.getString(R.string.app_name) + " v." + info.versionName + " running on " + Build.MODEL + " (" + Build.FINGERPRINT + ")";
            } catch (Exception e) {
            }

            // The mailto Uri limits the chooser to mail apps; the address rides in the Uri here
            // and in EXTRA_EMAIL in the fallback.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@support.example", null));
            if (footer.length() > 0)
                intent.putExtra(Intent.EXTRA_TEXT, footer);

            addNoHistoryFlags(intent);

            try {
                activity.startActivity(Intent.createChooser(intent, "Send e-mail"));
            } catch (ActivityNotFoundException ex) {
                // Fallback when no activity handles SENDTO: a plain-text SEND with the recipient
                // in EXTRA_EMAIL.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});

                if (footer.length() > 0)
                    intent.putExtra(Intent.EXTRA_TEXT, footer);

                addNoHistoryFlags(intent);
                activity.startActivity(Intent.createChooser(intent, null));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the text and then positions the toast: near the chat input when a chat is visible,
     * above the bottom panel on the game table, and with default gravity elsewhere.
     */
    private void showToast(String str) {
        // Below Android P, the inflated layout and Toast are built once and reused; from P on, a
        // new pair is made on every call.
        if (toast == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	        View layout = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
            applyTypeface(layout);

            toast = new Toast(activity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
        }

        ((TextView) toast.getView().findViewById(R.id.text)).setText(str);
        Fragment chat = findFragment("CHAT");
        if (chat != null && chat.getView() != null) {
            Rect viewFrame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(viewFrame);

            toast.getView().measure(0, 0);
            int toastHeight = toast.getView().getMeasuredHeight();

            int[] xy = new int[2];
            chat.getView().findViewById(R.id.edit_text).getLocationInWindow(xy);
            xy[1] += chat.getView().findViewById(R.id.edit_text).getHeight();

            // The toast goes just below the input when it fits above the visible frame's bottom;
            // otherwise its bottom offset puts it just above the input. For example, a screen
            // height of 2000, an input top of 1500 and a height of 100 give xy[1] 1600. With a
            // toast height of 150 and a frame bottom of 1700, 1750 does not fit, so the offset is
            // 2000 − 1500 = 500.
            if (xy[1] + toastHeight < viewFrame.bottom) {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, xy[1]);
            } else {
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, activity.getResources().getDisplayMetrics().heightPixels - (xy[1] - chat.getView().findViewById(R.id.edit_text).getHeight()));
            }
        } else if (activity.gameLoop.screen != null && activity.gameLoop.screen instanceof GameTableView) {
            // On the game table, the toast sits above the bottom panel by the same margin the
            // permission popup uses.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, ((GameTableView) activity.gameLoop.screen).getBottomPanelHeight() + GameScreenFragment.computeScale(2, 320));
        }

		// Skips showing while the activity is finishing or, from API 17 on, destroyed.
		if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				try {
					// From API 25 on, the toast view's mContext field is replaced through
					// reflection with a SafeContextWrapper around the application context; any
					// failure leaves the view as it was.
					Field contextField = View.class.getDeclaredField("mContext");
					contextField.setAccessible(true);
					contextField.set(toast.getView(), new SafeContextWrapper(activity.getApplicationContext()));
				} catch (Throwable ignored) {
				}
			}
			toast.show();
		}
    }

    /**
     * Before Honeycomb, a zero-length AlphaAnimation with fillAfter keeps the view at the given
     * alpha.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            view.setAlpha(alpha);
        else {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0L);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    /**
     * saveVersion 0 or below yields the welcome text instead of change notes.
     */
    public String getWhatsNewText() {
        if (GameStorage.saveVersion <= 0)
            return DigitLocalizer.localizeDigits(activity.getString(R.string.WelcomeText));

        String res = "";
        // versionMessageIds holds pairs of a version followed by a string id. For example, {5, A,
        // 7, B} with saveVersion 6 includes only B. Empty texts are skipped and separators go only
        // between kept texts.
        for (int i = 0; i < StoreConfig.versionMessageIds.length; i += 2) {
            if (StoreConfig.versionMessageIds[i] > GameStorage.saveVersion) {
                String text = DigitLocalizer.localizeDigits(activity.getString(StoreConfig.versionMessageIds[i+1]));
                if (text != null && text.length() > 0) {
                    if (res.length() > 0)
                        res += "\n\n----------------\n\n";
                    res += text;
                }
            }
        }

        // Returns null when no newer note exists, which is what lets showMenu skip the dialog.
        return res.length() > 0 ? activity.getString(R.string.WhatsNew) + "\n\n" + res : null;
    }

    public FragmentTransaction beginTransaction(FragmentManager fragmentManager, Fragment fragment, boolean replacing) {
	    boolean alreadyHaveGame = false;
	    // The game check always scans the activity's manager, whichever manager is passed in.
	    List<Fragment> list = activity.getSupportFragmentManager().getFragments();
	    if(list != null) {
		    for (Fragment f : list) {
			    if (f instanceof GameScreenFragment)
				    alreadyHaveGame = true;
		    }
	    }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing pauses the surface before the new screen goes in.
        if (replacing)
            activity.surfaceView.pause();

        // When replacing, no animation is set when a GameScreenFragment is already present or
        // is being shown. Otherwise replaced screens use open and added ones use fast_open.
        if (!replacing || !(alreadyHaveGame || fragment instanceof GameScreenFragment)) {
            int animations = replacing ? R.anim.open : R.anim.fast_open;
            transaction.setCustomAnimations(animations,R.anim.close, animations,R.anim.close);
        }

        return transaction;
    }

	/**
	 * A clickable filter view consumes taps. A MenuLayout screen is also marked as being behind a
	 * dialog.
	 */
	private void enableClickFilter() {
		View view = activity.findViewById(R.id.filter_clicks);
		if (view != null)
			view.setClickable(true);

		if (activity.gameLoop.screen != null && activity.gameLoop.screen instanceof MenuLayout)
			((MenuLayout) activity.gameLoop.screen).inDialog = true;
	}

	/**
	 * Reverses enableClickFilter on the same view and the same menu flag.
	 */
	public void disableClickFilter() {
		View view = activity.findViewById(R.id.filter_clicks);
		if (view != null)
			view.setClickable(false);

		if (activity.gameLoop.screen != null && activity.gameLoop.screen instanceof MenuLayout)
			((MenuLayout) activity.gameLoop.screen).inDialog = false;
	}

	/**
	 * Picks setBackground from API 16 on and the older setter below that.
	 */
	public static void setViewBackground(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);

	}

	/**
	 * Unlike replaceScreen, nothing already in the container is removed; the fragment stacks on
	 * top under tagName.
	 */
	public void addTaggedScreen(Fragment fragment, String tagName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SurfaceView surface = activity.surfaceView;
            if (surface != null)
                surface.setSystemUiVisibility(0);
        }

        if (fragment instanceof BaseFragment)
            enableClickFilter();
        else
            disableClickFilter();

        FragmentTransaction transaction = beginTransaction(activity.getSupportFragmentManager(), fragment, false);
        // Overrides the four animations set by beginTransaction with enter and exit only, so the
        // pop animations are cleared.
        transaction.setCustomAnimations(R.anim.fast_open, R.anim.close);
        transaction.add(R.id.container, fragment, tagName);
        transaction.g();
    }

    /**
     * Replaces the container with a new menu, taking out any POPUP in the same transaction.
     */
    private void showMenu() {
        FragmentManager fm = activity.getSupportFragmentManager();

        MenuLayout menu = new MenuLayout();
        FragmentTransaction transaction = beginTransaction(fm, menu, true);
        Fragment popup = fm.findFragmentByTag("POPUP");

        if (popup != null)
            transaction.remove(popup);

        addFragment(transaction, R.id.container, menu);

        // Checked against the state before this transaction runs. So the what's-new dialog appears
        // only when the container was empty and there is text; it then rides in the menu's
        // transaction through addDialog.
        if (fm.findFragmentById(R.id.container) == null && getWhatsNewText() != null && !getWhatsNewText().isEmpty())
        {
            addDialog(new OkDialogFragment(), transaction);
        } else
            transaction.g();
    }

    /**
     * Only request code 1020 is handled. A successful result opens the photo editor with the
     * current container fragment and the returned Uri. A cancelled one, while disconnected from
     * the server, shows the menu and then retries going online.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if(requestCode == 1020) {
            if (resultCode == Activity.RESULT_OK) {
                showScreen(new EditPhotoFragment(activity.getSupportFragmentManager().findFragmentById(R.id.container), imageReturnedIntent.getData()));
            } else if (!activity.serverConnection.smartFox.isConnected()) {
                activity.showScreen(ScreenCommand.MENU);
                activity.showScreen(ScreenCommand.ONLINE);
            }
        }
    }
}
