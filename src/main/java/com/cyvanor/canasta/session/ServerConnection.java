/*
 * Keeps one SmartFox client connection. It turns app actions into named requests with SFSObject
 * parameters, and turns server events into field updates and ScreenCommand posts to the activity's
 * screen manager. Requests go through send, which drops them while disconnected, or through
 * connectAndSend, which stores one pending request and sends it when the "connection" event
 * succeeds. onEvent dispatches every event by its type string; login, game start, public messages
 * and leaderboard pages each have a helper method. clearSession resets all per-login state and
 * runs from logout, from the "logout" event and from a lost connection.
 */
package com.cyvanor.canasta.session;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.common.ScreenCommand;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

/**
 * The online side: one connection to the game server through the SmartFox client, the logged-in
 * player's profile and settings, rooms, chat, buddies and the game packets of the current table.
 * Server events are handled on the main thread (the client posts them there), so the fields below
 * change only on the main thread, except pendingGameMessages, which is shared under its own lock.
 */
public class ServerConnection {
	/**
	 * useSecurePort picks between these on every connect, including the automatic reconnect.
	 */
	private static final int PORT = 9933, SECURE_PORT = 8443;
	private final MainActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SmartFox smartFox;
	public CredentialManager sessionStore;
	/**
	 * An account object exists before any login, so the mute, hide and rated-room methods have one
	 * to read. onLogin replaces it.
	 */
	public SavedAccount loginData = new SavedAccount("", "", "");
	public AchievementManager playerLimits;
	public PlayerCache playerDirectory;
	public PlayerRowBinder gameTable;
	public boolean useSecurePort;
	public String serverHost = "localhost";
	public Room currentRoom;
	/**
	 * canRequestRoom is false while a join or create request is out, and is set back by the "join"
	 * or "error" event. leavingGame is set by any leave and cleared by "join" and by onStart.
	 */
	public boolean gameStarted, leavingGame, canRequestRoom = true, tableReady, reconnecting, voiceEnabled;
	public boolean loadPhotos = true, photosAllowed, featuresEnabled, rememberRatedChoice = true, leaderboardChanged;
	/**
	 * rankPosition stays -1 until a leaderboard answer arrives, and is reset by a request with a
	 * negative start.
	 */
	public int chatMode, privacyLevel, accessLevel, nameChangeLimit, avatarChangeLimit, leaderboardStart, rankPosition = -1;
	/**
	 * This is a concurrent set, so it can be read from other threads without a lock. The "rated"
	 * event replaces its contents as a whole.
	 */
	public Set<Integer> ratedPlayers = new ConcurrentSkipListSet<>();
	/**
	 * The index is the seat and the value is a player id, with a negative value for no player. The
	 * array is empty until a "seats" or "start" event arrives.
	 */
	public int[] seats = new int[0];
	/**
	 * Raw game packets are kept in arrival order and are removed on start, on leaving and by
	 * clearSession. Every access locks the list itself.
	 */
	public final ArrayList<byte[]> pendingGameMessages = new ArrayList<>();
	/**
	 * Holds the time in ms of the last game packet or game start.
	 */
	public long lastActivity;
	public GameRules gameState = new GameRules();
	public String lastMessage;
	/**
	 * An avatar image held for a later login: onLogin sends it, and sendAvatarData clears it.
	 */
	public byte[] pendingPayload;
	/**
	 * Keyed by the other player's id. Access locks the map.
	 */
	public final Map<Integer, NotificationBatch> privateChats = new HashMap<>();
	/**
	 * A contiguous window of ranks starting at leaderboardStart. This list's lock also guards
	 * leaderboardPending and leaderboardTotal.
	 */
	public final List<Integer> leaderboardIds = new ArrayList<>();

	/**
	 * This is -1 while logged out.
	 */
	private int myId = -1;
	/**
	 * 0 is a player; 1 and above passes isModerator, and 2 and above passes isAdmin.
	 */
	private int role;
	/**
	 * closing marks a disconnect asked for by disconnectFromServer, so that connectionLost does
	 * not reconnect.
	 */
	private boolean loggedIn, autoLogin, showOnline = true, closing, leaderboardPending;
	/**
	 * -1 means the total is not yet known, so no page is treated as beyond the end.
	 */
	private int leaderboardTotal = -1;
	/**
	 * Only one request waits for a connection; a later connectAndSend overwrites it.
	 */
	private String pendingRequest;
	private SFSObject pendingParams;
	/**
	 * Only the newest packet is kept while offline; an older one is replaced.
	 */
	private byte[] unsentGameData;
	/**
	 * Keyed by room name and locked on the map. The items of each log are locked separately.
	 */
	private final Map<String, NotificationState> chatLogs = new HashMap<>();
	/**
	 * The lobby chat rooms joined through prepareRoom.
	 */
	private final Set<String> joinedChats = new HashSet<>();

	public ServerConnection(MainActivity activity) {
		this.activity = activity;
		smartFox = new SmartFox(handler::post, this::onEvent);
		sessionStore = new CredentialManager(activity);
		playerLimits = new AchievementManager(activity);
		// This gives the limits a starting value before any login. onLogin resets them with the
		// server's values.
		playerLimits.reset(0, 0);
		playerDirectory = new PlayerCache(activity);
		gameTable = new PlayerRowBinder(activity);
	}

	// ---- persistence ----

	public void readState(DataInputStream is) throws Exception {
		// Fields added in later save versions are read only when saveVersion shows they were
		// written. Older saves keep the field defaults: useSecurePort false, rememberRatedChoice
		// and loadPhotos true, autoLogin false.
		sessionStore.loadAccounts(is);
		if (GameStorage.saveVersion >= 16)
			useSecurePort = is.readBoolean();
		if (GameStorage.saveVersion >= 49) {
			rememberRatedChoice = is.readBoolean();
			loadPhotos = is.readBoolean();
			autoLogin = is.readBoolean();
		}
	}

	public void writeState(DataOutputStream os) throws Exception {
		// This always writes the newest layout, in the same order readState reads it, so the two
		// must change together.
		sessionStore.saveAccounts(os);
		os.writeBoolean(useSecurePort);
		os.writeBoolean(rememberRatedChoice);
		os.writeBoolean(loadPhotos);
		os.writeBoolean(autoLogin);
	}

	public void disconnectFromServer() {
		// The flag is set before disconnecting, so the resulting connectionLost does not start a
		// reconnect.
		closing = true;
		smartFox.disconnect();
	}

	// ---- requests ----

	private static SFSObject params(Object... keysAndValues) {
		// Arguments alternate key and value, and each key must be a String. For example
		// params("id", 5, "spectator", true) gives {id: 5, spectator: true}. An odd count throws
		// at i + 1.
		SFSObject o = new SFSObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private void send(String request, SFSObject params) {
		// While disconnected the request is dropped. Nothing is queued here, unlike connectAndSend
		// and sendGameData.
		if (smartFox.isConnected())
			smartFox.send(request, params);
	}

	/** Sends at once when connected, otherwise connects first and sends on "connection". */
	private void connectAndSend(String request, SFSObject params) {
		// The connecting screen is shown in both cases. The event handlers remove it with
		// REMOVE_CONNECTING.
		activity.showScreen(ScreenCommand.CONNECTING);
		if (smartFox.isConnected()) {
			smartFox.send(request, params);
			return;
		}
		pendingRequest = request;
		pendingParams = params;
		// Cleared so that a loss of this new connection can start a reconnect.
		closing = false;
		smartFox.connect(serverHost, useSecurePort ? SECURE_PORT : PORT);
	}

	private void post(ScreenCommand command, Object obj) {
		activity.screenManager.sendCommand(command, obj);
	}

	// ---- login and account ----

	/** The app's version code (the manifest's versionCode), sent with each login. */
	private int versionCode() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public boolean isLoggedIn() {
		// A live connection is needed as well as the flag, so the result is false between a drop
		// and its connectionLost event.
		return loggedIn && smartFox.isConnected();
	}

	/** Logs in again with the last saved account, unless the user signed out. */
	public boolean tryAutoLogin() {
		// autoLogin is set by a successful login and cleared by logout, a ban or a failed login.
		// The account used is the one at index 0.
		if (!autoLogin || sessionStore.getAccountCount() == 0)
			return false;
		loginWithAccount(0);
		return true;
	}

	public void loginWithPassword(String email, String password) {
		email = email.toLowerCase().trim();
		sessionStore.setPending(email, password);
		connectAndSend("login", params("email", email, "pw", password, "v", versionCode()));
	}

	public void loginWithAccount(int index) {
		SavedAccount account = sessionStore.getAccount(index);
		connectAndSend("autologin", params("email", account.login, "token", account.token, "v", versionCode()));
	}

	public void register(String email, String nickname, String password) {
		email = email.toLowerCase().trim();
		sessionStore.setPending(email, password);
		connectAndSend("register", params("email", email, "nick", nickname, "pw", password, "v", versionCode()));
	}

	public void recoverPassword(String email) {
		connectAndSend("recover", params("email", email.toLowerCase().trim()));
	}

	public void logout() {
		// autoLogin is cleared first so tryAutoLogin does not log straight back in. The local
		// session is cleared without waiting for the server.
		autoLogin = false;
		send("logout", params());
		clearSession();
	}

	public void changePassword(String oldPassword, String newPassword) {
		activity.showScreen(ScreenCommand.CONNECTING);
		send("setPassword", params("old", oldPassword, "new", newPassword));
	}

	/** Changes the nickname. */
	public void changeNickname(String nickname) {
		send("setName", params("n", nickname));
	}

	public int getMyId() {
		return myId;
	}

	public boolean isSelf(int id) {
		return id == myId;
	}

	public boolean isAdmin() {
		return role >= 2;
	}

	public boolean isModerator() {
		return role >= 1;
	}

	/** A player without the staff ticket of moderators and admins. */
	public boolean hasNoTicket() {
		return !isModerator();
	}

	/** 2 = open the chat, 3 = choose a photo avatar. */
	public boolean tryStartAction(int what) {
		// For example, what 2 needs only a login, while what 3 also needs photosAllowed from the
		// profile.
		return isLoggedIn() && (what != 3 || photosAllowed);
	}

	public boolean isOnlineStatusOn() {
		return showOnline;
	}

	private void sendSettings() {
		// All four settings are sent together, so each setter below sends the full current set.
		send("settings", params("online", showOnline, "chat", chatMode, "pm", privacyLevel, "inv", accessLevel));
	}

	public void setOnlineStatus(boolean on) {
		showOnline = on;
		sendSettings();
	}

	public void setChatMode(int mode) {
		chatMode = mode;
		sendSettings();
	}

	public void setPrivacyLevel(int level) {
		privacyLevel = level;
		sendSettings();
	}

	public void setAccessLevel(int level) {
		accessLevel = level;
		sendSettings();
	}

	/** The "load photos" setting: other players' photos are requested only when it is on. */
	public void setLoadPhotos(boolean on) {
		loadPhotos = on;
	}

	public void sendAvatarSelection(int index) {
		send("setAvatar", params("a", index));
	}

	public void sendAvatarData(byte[] jpeg) {
		// Cleared before sending, so onLogin does not send the same image again.
		pendingPayload = null;
		send("setAvatar", params("data", jpeg));
	}

	/** Asks for a player's photo; the answer goes to the bitmap cache. */
	public void requestPhoto(int playerId, int size) {
		// When disconnected, the cache receives null at once instead of a reply.
		if (smartFox.isConnected())
			send("getPhoto", params("id", playerId, "size", size));
		else
			activity.cardBitmapCache.setPhotoBytes(playerId, null);
	}

	// ---- players ----

	public String getDisplayName(int id) {
		return playerDirectory.getName(id);
	}

	public String getAvatar(int id) {
		return playerDirectory.getAvatar(id);
	}

	public double getPlayerRating(int id) {
		return playerDirectory.getRating(id);
	}

	public static String getUserName(User user) {
		// "n" holds the name. "r" holds the rating in hundredths, so 1523 becomes 15.23.
		return user.getVariable("n").getStringValue();
	}

	public static double getUserRating(User user) {
		return user.getVariable("r").getIntValue() / 100.0;
	}

	public static int getPlayerId(User user) {
		// The SmartFox user name is the player id in decimal; any other name makes parseInt throw.
		return Integer.parseInt(user.getName());
	}

	public static boolean isLobbyRoom(Room room) {
		return room != null && "Chats".equals(room.getGroupId());
	}

	public boolean isMutedPlayer(int id) {
		// The mute and hide sets live on loginData, so they change with the logged-in account.
		return loginData.mutedIds.contains(id);
	}

	public void mutePlayer(int id) {
		loginData.mutedIds.add(id);
		post(ScreenCommand.PLAYER_CHANGES, id);
	}

	public void unmutePlayer(int id) {
		loginData.mutedIds.remove(id);
		post(ScreenCommand.PLAYER_CHANGES, id);
	}

	public boolean isPlayerHidden(int id) {
		return loginData.hiddenIds.contains(id);
	}

	public void hidePlayer(int id) {
		loginData.hiddenIds.add(id);
		post(ScreenCommand.PLAYER_CHANGES, id);
	}

	public void unhidePlayer(int id) {
		loginData.hiddenIds.remove(id);
		post(ScreenCommand.PLAYER_CHANGES, id);
	}

	/** The player shows a photo avatar. */
	public boolean hasPhotoAvatar(int id) {
		return playerDirectory.hasPhoto(id);
	}

	// ---- buddies ----

	private Buddy buddy(int id) {
		// The buddy is looked up under the player id in decimal.
		return smartFox.getBuddyManager().getBuddyByName("" + id);
	}

	public boolean isBuddyAvailable(int id) {
		return buddy(id) != null && !buddy(id).isBlocked();
	}

	public boolean isBuddyBlocked(int id) {
		return buddy(id) != null && buddy(id).isBlocked();
	}

	public int getBuddyOnlineStatus(int id) {
		// 0 for someone who is not a buddy, otherwise the buddy's state.
		return buddy(id) == null ? 0 : buddy(id).getState();
	}

	/** Adds the player as a friend (taking them off the stop list). */
	public void addFriend(int id) {
		send("buddy", params("id", id, "op", "friend"));
	}

	public void removeBuddy(int id) {
		send("buddy", params("id", id, "op", "remove"));
	}

	public void blockBuddy(int id) {
		send("buddy", params("id", id, "op", "block"));
	}

	public void removeBuddyAndUnblock(int id) {
		send("buddy", params("id", id, "op", "remove"));
	}

	// ---- search, leaderboard ----

	public void findPlayerByNickname(String nickname) {
		activity.showScreen(ScreenCommand.CONNECTING);
		send("find", params("by", "name", "value", nickname));
	}

	public void findPlayerByEmail(String email) {
		activity.showScreen(ScreenCommand.CONNECTING);
		send("find", params("by", "email", "value", email));
	}

	public void findPlayerById(int id) {
		activity.showScreen(ScreenCommand.CONNECTING);
		send("find", params("by", "id", "value", "" + id));
	}

	/** start -1 asks for the page around my rank. Pages already held or beyond the end are not asked for again. */
	public void requestLeaderboard(int start) {
		synchronized (leaderboardIds) {
			// A negative start resets the window and is sent even while a page is pending. For a
			// held window starting at 100 with 50 ids, start 120 is skipped because it is held,
			// and 150 is sent. If the total is 140, 150 is skipped too.
			if (start < 0) {
				leaderboardIds.clear();
				leaderboardTotal = -1;
				rankPosition = -1;
			} else if (leaderboardPending || (start >= leaderboardStart && start < leaderboardStart + leaderboardIds.size())
					|| (leaderboardTotal >= 0 && start >= leaderboardTotal))
				return;
			leaderboardPending = true;
		}
		send("leaderboard", params("start", start));
	}

	// ---- rooms ----

	public boolean isInGame() {
		return currentRoom != null && currentRoom.isGame();
	}

	public boolean isFriendlyGame() {
		return currentRoom != null && "Friendly_Games".equals(currentRoom.getGroupId());
	}

	public void subscribeFriendly() {
		send("subscribe", params("on", true));
	}

	public void unsubscribeFriendly() {
		send("subscribe", params("on", false));
	}

	public void onRoomListPaused() {
		// The subscription is kept while sitting at a friendly table.
		if (!isFriendlyGame())
			unsubscribeFriendly();
	}

	/** Joins the remembered rated room, or lets the player choose one. */
	public void startRatedGame() {
		List<Room> rooms = new ArrayList<>();
		// Only rooms that are not game tables, the rated lobbies, count as choices.
		for (Room r : smartFox.getRoomListFromGroup("Rated_Games"))
			if (!r.isGame())
				rooms.add(r);
		Room remembered = loginData.ratedRoomName.isEmpty() ? null : smartFox.getRoomByName(loginData.ratedRoomName);
		// The remembered room is used only while it is still a lobby. Exactly one lobby leads to
		// its rules dialog; none or several lead to the choice screen.
		if (rememberRatedChoice && remembered != null && !remembered.isGame())
			joinRoom(remembered);
		else if (rooms.size() == 1)
			post(ScreenCommand.DIALOG_RATED_RULES, rooms.get(0));
		else
			post(ScreenCommand.RATED_ROOMS_CHOICE, 0);
	}

	/** Forgets the remembered rated room when the player no longer wants it remembered. */
	public void updateRatedRooms() {
		if (!rememberRatedChoice)
			loginData.ratedRoomName = "";
	}

	public void joinRoom(Room room) {
		if ("Rated_Games".equals(room.getGroupId()))
			loginData.ratedRoomName = rememberRatedChoice ? room.getName() : "";
		join(room.getId(), "", false);
	}

	public void joinRoom(int roomId, String password) {
		join(roomId, password, false);
	}

	/** Joins as an observer. */
	public void joinAsSpectator(int roomId, String password) {
		join(roomId, password, true);
	}

	private void join(int roomId, String password, boolean spectator) {
		// Cleared here and set again by the "join" or "error" event.
		canRequestRoom = false;
		connectAndSend("join", params("id", roomId, "pw", password == null ? "" : password, "spectator", spectator));
	}

	public void leaveRoom(Room room) {
		if (room == null)
			return;
		// The current room goes through leaveCurrentRoom so its flags and queue are reset too.
		if (room == currentRoom)
			leaveCurrentRoom();
		else
			send("leave", params("id", room.getId()));
	}

	/** Leaves the table or lobby; MainMenuScreen clears the room state when it sees leavingGame. */
	public void leaveCurrentRoom() {
		if (currentRoom != null)
			send("leave", params("id", currentRoom.getId()));
		// Set even without a current room. The "leave" handler reads it as ownLeave, so a leave we
		// asked for posts no menu.
		leavingGame = true;
		tableReady = false;
		// Packets from the old table are dropped so none are processed after leaving.
		synchronized (pendingGameMessages) {
			pendingGameMessages.clear();
		}
	}

	public void sendCreateRoom(String name, String password, int minRating, boolean observers, GameRules rules) {
		canRequestRoom = false;
		// The rules travel as toBytes; "start" and the room's "u" variable return them in the form
		// loadFromBytes reads.
		connectAndSend("createRoom", params("name", name, "pw", password, "minRating", minRating, "observers", observers, "rules", rules.toBytes()));
	}

	/** Starts the table; partnerId is the player chosen to sit opposite, 0 for none. */
	public void sendSeatChoice(int partnerId) {
		send("seatChoice", params("partner", partnerId));
	}

	public void takeSeat(int seat) {
		send("takeSeat", params("seat", seat));
	}

	/** The rated lobby widened the accepted rating range down to ratingFrom. */
	public void sendRatingGroup(int ratingFrom) {
		send("ratedGroup", params("rating", ratingFrom));
	}

	public void sendAdminPlay() {
		send("adminPlay", params());
	}

	/** Invites the player to my table. */
	public void invitePlayer(int userId) {
		send("invite", params("id", userId));
	}

	public void acceptInvitation(Invitation invitation) {
		replyInvitation(invitation, true);
		post(ScreenCommand.ROOM_DETAILS, invitation);
	}

	public void replyInvitation(Invitation invitation, boolean accept) {
		send("inviteReply", params("id", invitation.getId(), "accept", accept));
	}

	// ---- game ----

	public int getSeatIndex(int playerId) {
		for (int i = 0; i < seats.length; i++)
			if (seats[i] == playerId)
				return i;
		return -1;
	}

	/** No player sits there (a bot may play it); a spectator can take it. */
	public boolean isSeatEmpty(int seat) {
		// A negative id marks a seat with no player.
		return seat >= 0 && seat < seats.length && seats[seat] < 0;
	}

	public void clearSeat(int seat) {
		if (seat >= 0 && seat < seats.length)
			seats[seat] = -1;
	}

	public boolean isUserInRoom(int seat) {
		// The seat must hold a player id, and that user must still be in the current room.
		return seat >= 0 && seat < seats.length && seats[seat] >= 0 && currentRoom != null && currentRoom.getUserByName("" + seats[seat]) != null;
	}

	public void sendGameData(PacketWriter packet) {
		// While reconnecting, the packet is kept rather than sent; flushQueuedRequests sends it
		// later.
		if (smartFox.isConnected() && !reconnecting)
			send("game", params("data", packet.toBytes()));
		else if (isInGame())  // offline games send nothing
			unsentGameData = packet.toBytes();
	}

	/** Sends the game packet kept back while the connection was down. */
	public void flushQueuedRequests() {
		if (unsentGameData != null && smartFox.isConnected() && !reconnecting) {
			send("game", params("data", unsentGameData));
			unsentGameData = null;
		}
	}

	/** Table chat (templates, voice) at a rated table stays closed until enough games are played. */
	public boolean isTemplateBlocked() {
		// For example, with roundCounter 5 and ratedChatUnlockAt 10, chat at a rated table is
		// blocked.
		return isInGame() && !isFriendlyGame() && playerLimits.roundCounter < playerLimits.ratedChatUnlockAt;
	}

	/** The game's own messages (StoreConfig.messageIds) are offered to players seated at a running table. */
	public boolean hasExtraTemplate(int index) {
		// The bounds check keeps index valid for StoreConfig.messageIds.
		return gameStarted && getSeatIndex(myId) >= 0 && index >= 0 && index < StoreConfig.messageIds.length;
	}

	public void sendTemplate(boolean extra, int index) {
		send("template", params("extra", extra, "index", index));
	}

	public void sendAudio(byte[] data, int ms) {
		send("audio", params("data", data, "ms", ms));
	}

	/** Shows the key (e.g. "chat_on") at the player's seat for ms milliseconds. */
	public void showChatIndicator(int playerId, String key, int ms) {
		if (activity.game != null)
			activity.game.showSeatIcon(getSeatIndex(playerId), key, ms);
	}

	/** Voice messages are received only while the talk volume is up. */
	public void updateVoice() {
		// A talk volume of 0 also tells the server to stop sending voice.
		voiceEnabled = GameStorage.talkVolume > 0;
		send("voice", params("on", voiceEnabled));
	}

	/** Adds a line to a room's chat log, as if said there. */
	public void addChatLine(String room, int senderId, int kind, String text, boolean notify) {
		NotificationItem item = new NotificationItem();
		item.senderId = senderId;
		item.text = text;
		// Uses the local clock, whereas lines from the server carry the server's "time".
		item.timestamp = System.currentTimeMillis();
		NotificationState log = getChatLog(room);
		// receivedCount counts only lines added live; history pages do not raise it.
		synchronized (log.items) {
			log.items.add(item);
			log.receivedCount++;
		}
		post(ScreenCommand.UPDATE_CHAT, room);
	}

	// ---- chat ----

	public NotificationState getChatLog(String room) {
		// The log is created on first use. The lock keeps two callers from creating two logs for
		// one room.
		synchronized (chatLogs) {
			NotificationState log = chatLogs.get(room);
			if (log == null) {
				log = new NotificationState();
				chatLogs.put(room, log);
			}
			return log;
		}
	}

	public void ensurePrivateChat(int userId) {
		synchronized (privateChats) {
			if (!privateChats.containsKey(userId))
				privateChats.put(userId, new NotificationBatch());
		}
	}

	public void sendPublicMessage(String room, String text) {
		send("pubmsg", params("room", room, "text", text));
	}

	public void sendPrivateMessage(int userId, String text) {
		send("privmsg", params("to", userId, "text", text));
	}

	public boolean isChatAllowed(int userId) {
		// Example: with privacyLevel 1, a player who is not an unblocked buddy gets false. Level 2
		// refuses everyone.
		return userId > 0 && userId != myId && privacyLevel != 2 && !isBuddyBlocked(userId) && (privacyLevel != 1 || isBuddyAvailable(userId));
	}

	/** Joins a room of the "Chats" group (the common room or a language room). */
	public void prepareRoom(String room) {
		Room r = smartFox.getRoomByName(room);
		// An unknown room, or one already joined, changes nothing.
		if (r == null || joinedChats.contains(room))
			return;
		// One lobby chat at a time.
		leaveJoinedChats();
		joinedChats.add(room);
		// This sends directly rather than through join, so canRequestRoom and the connecting
		// screen are untouched. The "join" event ignores lobby rooms.
		send("join", params("id", r.getId(), "pw", "", "spectator", false));
	}

	public void leaveJoinedChats() {
		for (String room : joinedChats) {
			Room r = smartFox.getRoomByName(room);
			if (r != null)
				send("leave", params("id", r.getId()));
			// The next join sends the room's latest lines again.
			synchronized (chatLogs) {
				chatLogs.remove(room);
			}
		}
		// The set is cleared after the loop rather than during it, so the iteration is not
		// disturbed.
		joinedChats.clear();
	}

	/** Asks for older lines of a room; one request at a time, none once the start is reached. */
	public void requestRoomHistory(String room) {
		NotificationState log = getChatLog(room);
		// Only one request runs at a time: historyPending is cleared by the "history" event, which
		// also sets hasMoreHistory.
		if (log.historyPending || !log.hasMoreHistory || !joinedChats.contains(room))
			return;
		log.historyPending = true;
		// "have" tells the server how many lines are already held, so it can answer with the ones
		// before them.
		send("history", params("room", room, "have", log.items.size()));
	}

	/** Moderators: shows the player's recent messages. */
	public void requestPlayerLines(int userId) {
		send("playerLines", params("id", userId));
	}

	// ---- moderation ----

	public void kick(int id) {
		send("kick", params("id", id));
	}

	public void deletePlayer(int id) {
		send("delete", params("id", id));
	}

	public void blockPhoto(int id, boolean block) {
		send("removePhoto", params("id", id, "block", block));
	}

	public void adminBanPlayer(int id, int hours, boolean allGames) {
		send("ban", params("id", id, "hours", hours, "all", allGames));
	}

	public void adminLiftBan(int id) {
		send("liftBan", params("id", id));
	}

	public void adminCheckBan(int id) {
		send("checkBan", params("id", id));
	}

	public void adminFindPlayer(int id) {
		send("findAccounts", params("id", id));
	}

	public void adminFindPlayersInGame(int id, int hour, int minute) {
		send("findInGame", params("id", id, "hour", hour, "minute", minute));
	}

	public void adminChangeName(int id) {
		send("resetName", params("id", id));
	}

	public void adminRemoveAvatar(int id, boolean block) {
		send("removePhoto", params("id", id, "block", block));
	}

	public void adminAllowAvatar(int id) {
		send("allowPhoto", params("id", id));
	}

	public void adminShowRemovedAvatar(int id) {
		send("removedPhoto", params("id", id));
	}

	public void adminSendMessage(int userId, String text) {
		send("message", params("id", userId, "text", text));
	}

	public void adminSendRoomMessage(Room room, String text) {
		if (room != null)
			send("roomMessage", params("room", room.getId(), "text", text));
	}

	public void adminChangeTableName(int roomId) {
		send("renameTable", params("room", roomId));
	}

	// ---- events ----

	private void clearSession() {
		loggedIn = false;
		myId = -1;
		role = 0;
		currentRoom = null;
		gameStarted = false;
		tableReady = false;
		seats = new int[0];
		joinedChats.clear();
		ratedPlayers.clear();
		synchronized (privateChats) {
			privateChats.clear();
		}
		synchronized (chatLogs) {
			chatLogs.clear();
		}
		synchronized (pendingGameMessages) {
			pendingGameMessages.clear();
		}
		playerDirectory.clear();
	}

	private NotificationItem item(ISFSObject line) {
		NotificationItem item = new NotificationItem();
		item.senderId = line.getInt("sender");
		item.text = line.getUtfString("text");
		item.timestamp = line.getLong("time");
		return item;
	}

	private void onEvent(String type, SFSObject data) {
		switch (type) {
			case "connection":
				// On success, the stored request is sent with the raw client call, since the
				// connection is known to be up.
				if (data.getBool("success")) {
					if (pendingRequest != null)
						smartFox.send(pendingRequest, pendingParams);
					pendingRequest = null;
				} else {
					pendingRequest = null;
					// A failed connect ends any reconnect attempt and drops the stored request.
					reconnecting = false;
					post(ScreenCommand.REMOVE_CONNECTING, 0);
					post(ScreenCommand.DIALOG_ERROR, activity.getString(R.string.CouldNotConnect));
				}
				break;
			case "connectionLost": {
				// These are read before clearSession resets them.
				boolean wasInGame = isInGame(), wasLoggedIn = loggedIn;
				String reason = data.getUtfString("reason");
				clearSession();
				if (wasInGame)
					leavingGame = true;
				// "ban" also stops auto-login. "other" means logged in elsewhere; any other
				// non-null reason is shown as a deleted account. A null reason is a plain loss.
				if ("ban".equals(reason)) {
					autoLogin = false;
					post(ScreenCommand.MENU, 0);
					post(ScreenCommand.DIALOG_SHOW_TEXT, String.format(activity.getString(R.string.PlayerBanned), loginData.nickname));
				} else if (reason != null) {
					post(ScreenCommand.MENU, 0);
					post(ScreenCommand.DIALOG_DISCONNECTED_FROM_SERVER, "other".equals(reason) ? R.string.LoggedInElsewhere : R.string.AccountDeleted);
				} else if (wasLoggedIn && !closing) {
					// Lost or switched (SettingsFragment changes the port): log in again with the same account.
					reconnecting = true;
					// The reconnect logs in with loginData's saved token and is sent from the
					// "connection" event.
					pendingRequest = "autologin";
					pendingParams = params("email", loginData.login, "token", loginData.token, "v", versionCode());
					smartFox.connect(serverHost, useSecurePort ? SECURE_PORT : PORT);
					if (wasInGame)
						post(ScreenCommand.DIALOG_COULD_NOT_CONNECT, 0);
				}
				break;
			}
			case "login":
				onLogin(data);
				break;
			case "logout":
				clearSession();
				break;
			case "profile":
				// onLogin also passes its login data through this case.
				role = data.getInt("role");
				showOnline = data.getBool("online");
				chatMode = data.getInt("chat");
				privacyLevel = data.getInt("pm");
				accessLevel = data.getInt("inv");
				photosAllowed = data.getBool("photos");
				post(ScreenCommand.PLAYER_CHANGES, myId);
				break;
			case "text":
				post(ScreenCommand.DIALOG_SHOW_TEXT, data.getUtfString("text"));
				break;
			case "error":
				canRequestRoom = true;
				post(ScreenCommand.DIALOG_ERROR, data.getUtfString("text"));
				break;
			case "room":
			case "roomRemove": {
				// "room" carries a room object, while "roomRemove" carries only its id.
				int id = type.equals("room") ? data.getSFSObject("room").getInt("id") : data.getInt("id");
				Room room = smartFox.getRoomById(id);
				if (room != null && room == currentRoom) {
					// Boolean.TRUE.equals treats a null value as false.
					tableReady = isFriendlyGame() && !Boolean.TRUE.equals(room.getVariable("s").getBoolValue());
					for (User u : room.getUserList())
						playerDirectory.putFromUser(u, 16);
				}
				// Lobby changes are not posted. A room that is no longer known, such as a removed
				// one, is posted by id.
				if (room == null || !isLobbyRoom(room))
					post(ScreenCommand.ROOM_CHANGES, id);
				break;
			}
			case "join": {
				Room room = smartFox.getRoomById(data.getInt("id"));
				// Lobby joins from prepareRoom stop here, so currentRoom keeps the table.
				if (room == null || isLobbyRoom(room))
					break;
				currentRoom = room;
				gameStarted = false;
				seats = new int[0];
				leavingGame = false;
				canRequestRoom = true;
				if (room.containsVariable("u"))
					gameState.loadFromBytes(room.getVariable("u").getSFSObjectValue().getByteArray("u"));
				tableReady = isFriendlyGame() && !room.getVariable("s").getBoolValue();
				for (User u : room.getUserList())
					playerDirectory.putFromUser(u, 16);
				post(ScreenCommand.REMOVE_CONNECTING, 0);
				// A room that is not a game table is a rated lobby. A game table is shown only
				// when tableReady is set.
				if (!room.isGame())
					post(ScreenCommand.RATED_LOBBY, 0);
				else if (tableReady)
					post(ScreenCommand.SHOW_ROOM, 0);
				break;
			}
			case "leave":
				if (currentRoom != null && currentRoom.getId() == data.getInt("id")) {
					// ownLeave is true when leaveCurrentRoom set leavingGame first, so only a
					// leave the server started posts a menu.
					boolean ownLeave = leavingGame;
					leavingGame = true;
					tableReady = false;
					ratedPlayers.clear();
					// Removed by the server (kicked); a rated lobby that moves us to a table is followed by a join.
					if (!ownLeave && currentRoom.isGame())
						post(seats.length > 0 ? ScreenCommand.ONLINE_MENU_AFTER_GAME : ScreenCommand.ONLINE_MENU, 0);
				}
				break;
			case "start":
				onStart(data);
				break;
			case "seats":
				if (currentRoom != null && currentRoom.getId() == data.getInt("id")) {
					// Seats are replaced only for the current room.
					seats = toArray(data.getIntArray("seats"));
					post(ScreenCommand.ROOM_CHANGES, currentRoom.getId());
				}
				break;
			case "game":
				lastActivity = System.currentTimeMillis();
				synchronized (pendingGameMessages) {
					pendingGameMessages.add(data.getByteArray("data"));
				}
				break;
			case "score":
				// Integer division drops the hundredths: 1523 becomes 15.
				playerLimits.onScoreChanged(data.getInt("rating") / 100);
				break;
			case "rated":
				ratedPlayers.clear();
				ratedPlayers.addAll(data.getIntArray("ids"));
				if (currentRoom != null)
					post(ScreenCommand.ROOM_CHANGES, currentRoom.getId());
				break;
			case "pubmsg":
				onPublicMessage(data);
				break;
			case "template": {
				int index = data.getInt("index"), sender = data.getInt("sender");
				// extra selects the game's own message ids; otherwise the index picks from the
				// ChatTemplates array.
				String text = data.getBool("extra") ? activity.getString(StoreConfig.messageIds[index]) : activity.getResources().getStringArray(R.array.ChatTemplates)[index];
				if (currentRoom != null)
					addChatLine(currentRoom.getName(), sender, 0, text, false);
				showInGame(sender, text);
				// The game's own messages act on the game: sent by me, or a partner's "you may go out".
				if (data.getBool("extra") && isInGame() && sender == myId)
					activity.game.onChatTemplateSent(StoreConfig.messageIds[index]);
				else if (data.getBool("extra") && isInGame())
					activity.game.onChatTemplateMayGoOut(StoreConfig.messageIds[index]);
				break;
			}
			case "privmsg": {
				// partner is the other side. An echo of my message to player 12 has "to" 12, and a
				// message from player 12 has sender 12; both land in chat 12.
				int sender = data.getInt("sender"), partner = sender == myId ? data.getInt("to") : sender;
				ensurePrivateChat(partner);
				synchronized (privateChats) {
					NotificationBatch chat = privateChats.get(partner);
					chat.items.add(item(data));
					// Only lines from others who are not muted count as unread.
					if (sender != myId && !isMutedPlayer(sender))
						chat.unreadCount++;
				}
				playerDirectory.addFlags(partner, 0);
				post(ScreenCommand.UPDATE_CHAT, partner);
				break;
			}
			case "history": {
				NotificationState log = getChatLog(data.getUtfString("room"));
				ISFSArray items = data.getSFSArray("items");
				List<NotificationItem> older = new ArrayList<>();
				for (int i = 0; i < items.size(); i++)
					older.add(item(items.getSFSObject(i)));
				synchronized (log.items) {
					// Older lines are inserted as one block at the front, keeping the server's
					// order ahead of the lines already held.
					log.items.addAll(0, older);
				}
				log.historyPending = false;
				log.hasMoreHistory = data.getBool("more");
				post(ScreenCommand.UPDATE_CHAT, data.getUtfString("room"));
				break;
			}
			case "user": {
				// The player id is parsed from the user object's "n" field.
				int id = Integer.parseInt(data.getSFSObject("user").getUtfString("n"));
				User user = smartFox.getUserManager().getUserByName("" + id);
				if (user != null)
					playerDirectory.updateFromUser(user);
				if (id == myId)
					loginData.nickname = data.getSFSObject("user").getSFSObject("v").getUtfString("n");
				// An avatar value of -1 refreshes the cached photo; any other value posts
				// PLAYER_CHANGES.
				if (data.getSFSObject("user").getSFSObject("v").getInt("a") == -1)
					activity.cardBitmapCache.refreshPhoto(id);
				else
					post(ScreenCommand.PLAYER_CHANGES, id);
				break;
			}
			case "buddies":
				for (Buddy b : smartFox.getBuddyManager().getBuddyList())
					playerDirectory.updateFromBuddy(b);
				// An id of 0 refreshes my own entry.
				post(ScreenCommand.PLAYER_CHANGES, data.getInt("id") != 0 ? data.getInt("id") : myId);
				break;
			case "invite": {
				ISFSObject u = data.getSFSObject("user");
				User inviter = smartFox.getUserManager().getUserByName(u.getUtfString("n"));
				// An inviter the client doesn't know is built from the event's own id, name and
				// variables.
				if (inviter == null) {
					inviter = new User(u.getInt("id"), u.getUtfString("n"), false);
					inviter.setVariables(u.getSFSObject("v"));
				}
				post(ScreenCommand.INVITATION, new Invitation(data.getInt("id"), inviter, params("i", data.getInt("i"), "p", data.getUtfString("p"))));
				break;
			}
			case "search": {
				List<Integer> ids = new ArrayList<>();
				ISFSArray players = data.getSFSArray("players");
				for (int i = 0; i < players.size(); i++) {
					ISFSObject p = players.getSFSObject(i);
					playerDirectory.put(p.getInt("id"), p.getUtfString("n"), p.getInt("a"), p.getInt("r"), 64);
					ids.add(p.getInt("id"));
				}
				post(ScreenCommand.SEARCH_RESULT, ids);
				break;
			}
			case "leaderboard":
				onLeaderboard(data);
				break;
			case "photo":
				activity.cardBitmapCache.setPhotoBytes(data.getInt("id"), data.getByteArray("data"));
				break;
			case "removedPhoto":
				if (data.containsKey("data"))
					post(ScreenCommand.USER_PHOTO, data.getByteArray("data"));
				else
					post(ScreenCommand.SHOW_TOAST, R.string.NobodyFound);
				break;
			case "ban":
				// A lift clears the stored ban only when it belongs to the same player.
				if (data.getBool("banned"))
					playerDirectory.setBan(data.getInt("id"), data.getLong("until"), false, data.getUtfString("reason"));
				else if (playerDirectory.ban != null && playerDirectory.ban.id == data.getInt("id"))
					playerDirectory.ban = null;
				post(ScreenCommand.PLAYER_CHANGES, data.getInt("id"));
				break;
			case "audio":
				// Voice plays only while voiceEnabled is set by updateVoice and the sender is not
				// muted.
				if (voiceEnabled && !isMutedPlayer(data.getInt("sender")))
					activity.soundManager.playBytes(data.getInt("sender"), data.getByteArray("data"));
				break;
		}
	}

	private static int[] toArray(java.util.Collection<Integer> values) {
		int[] a = new int[values.size()];
		int i = 0;
		for (int v : values)
			a[i++] = v;
		return a;
	}

	private void onLogin(SFSObject data) {
		// The flag is captured before clearing, to tell a reconnect from a user login.
		boolean again = reconnecting;
		reconnecting = false;
		if (!data.getBool("ok")) {
			post(ScreenCommand.REMOVE_CONNECTING, 0);
			// A version below "lowest" leads to the update dialog, a failed reconnect to the
			// disconnected dialog, and anything else to the server's error text.
			if (versionCode() < data.getInt("lowest"))
				post(ScreenCommand.DIALOG_UPDATE_VERSION, Boolean.TRUE);
			else if (again)
				post(ScreenCommand.DIALOG_DISCONNECTED_FROM_SERVER, R.string.CouldNotConnect);
			else
				post(ScreenCommand.DIALOG_ERROR, data.getUtfString("error"));
			autoLogin = false;
			return;
		}
		String email = data.getUtfString("email");
		myId = data.getInt("id");
		loggedIn = true;
		autoLogin = true;
		SavedAccount account = null;
		// A saved account with the same email is reused, the last match winning; otherwise a new
		// one is made.
		for (int i = 0; i < sessionStore.getAccountCount(); i++)
			if (sessionStore.getAccount(i).login.equals(email))
				account = sessionStore.getAccount(i);
		if (account == null)
			account = new SavedAccount(email, "", "");
		account.nickname = data.getSFSObject("user").getSFSObject("v").getUtfString("n");
		account.token = data.getUtfString("token");
		loginData = account;
		sessionStore.addAccount(account);
		// The profile fields are read from the login data through the same handler.
		onEvent("profile", data);
		featuresEnabled = true;
		nameChangeLimit = data.getInt("nameRating");
		avatarChangeLimit = data.getInt("avatarRating");
		playerLimits.reset(data.getInt("maxScore"), data.getInt("games"));
		playerLimits.roundCounter = data.getInt("games");
		playerLimits.publicChatUnlockAt = data.getInt("pubAt");
		playerLimits.ratedChatUnlockAt = data.getInt("ratedAt");
		playerLimits.nameUnlockAt = data.getInt("nameAt");
		playerLimits.avatarUnlockAt = data.getInt("avatarAt");
		updateVoice();
		// An avatar set before logging in is sent now.
		if (pendingPayload != null)
			sendAvatarData(pendingPayload);
		post(ScreenCommand.REMOVE_CONNECTING, 0);
		// After a reconnect no menu is posted, so the player stays on the current screen.
		if (!again)
			post(ScreenCommand.ONLINE_MENU, versionCode() < data.getInt("newest"));
	}

	private void onStart(SFSObject data) {
		Room room = smartFox.getRoomById(data.getInt("id"));
		if (room == null)
			return;
		// currentRoom is taken from the start event, even without an earlier "join".
		currentRoom = room;
		seats = toArray(data.getIntArray("seats"));
		gameStarted = true;
		tableReady = false;
		leavingGame = false;
		gameState.loadFromBytes(data.getByteArray("rules"));
		for (int id : seats)
			if (id >= 0)
				playerDirectory.addFlags(id, 16);
		// Old packets and any unsent packet are dropped before startGame, so the new game sees
		// only its own traffic.
		synchronized (pendingGameMessages) {
			pendingGameMessages.clear();
		}
		unsentGameData = null;
		lastActivity = System.currentTimeMillis();
		activity.game.startGame(new GameRules(gameState));
		post(ScreenCommand.REMOVE_CONNECTING, 0);
		post(ScreenCommand.GAME, 0);
	}

	private void showInGame(int sender, String text) {
		int seat = getSeatIndex(sender);
		// Only a seated, unmuted sender's line is shown at the table, and only while in a game.
		if (isInGame() && activity.game != null && seat >= 0 && !isMutedPlayer(sender))
			activity.game.addChat(seat, text, true);
	}

	private void onPublicMessage(SFSObject data) {
		String room = data.getUtfString("room");
		NotificationState log = getChatLog(room);
		synchronized (log.items) {
			log.items.add(item(data));
			log.receivedCount++;
		}
		// My own lines, and lines from other rooms, are not shown again at the table.
		if (currentRoom != null && room.equals(currentRoom.getName()) && data.getInt("sender") != myId)
			showInGame(data.getInt("sender"), data.getUtfString("text"));
		post(ScreenCommand.UPDATE_CHAT, room);
	}

	private void onLeaderboard(SFSObject data) {
		ISFSArray players = data.getSFSArray("players");
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < players.size(); i++) {
			ISFSObject p = players.getSFSObject(i);
			playerDirectory.put(p.getInt("id"), p.getUtfString("n"), p.getInt("a"), p.getInt("r"), 32);
			ids.add(p.getInt("id"));
		}
		int start = data.getInt("start");
		synchronized (leaderboardIds) {
			leaderboardPending = false;
			leaderboardTotal = data.getInt("total");
			rankPosition = data.getInt("rank");
			int end = leaderboardStart + leaderboardIds.size();
			// Given a window of 100..149, start 150 is appended; a page starting at 50 with 50 ids
			// ends at 100, so it is prepended and the start becomes 50. Any other page replaces
			// the window.
			if (!leaderboardIds.isEmpty() && start == end)
				leaderboardIds.addAll(ids);
			else if (!leaderboardIds.isEmpty() && start + ids.size() == leaderboardStart) {
				leaderboardIds.addAll(0, ids);
				leaderboardStart = start;
			} else {
				leaderboardIds.clear();
				leaderboardIds.addAll(ids);
				leaderboardStart = start;
			}
			// Set under the lock for whoever reads the window next.
			leaderboardChanged = true;
		}
		post(ScreenCommand.UPDATE_LEADERBOARD, 0);
	}
}
