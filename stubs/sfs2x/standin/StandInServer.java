// Stand-in for the game's server. It runs in this process, is reached only through the SmartFox
// stand-in client (sfs2x.client.SmartFox, host "localhost") and holds real state: accounts, rooms with
// their variables, online users, buddies, chat logs, invitations and the leaderboard, and the game at each
// table: it deals, passes each seat's turn to the others in their own frame (own seat 0) and keeps its own
// copy of the cards (TableGame), and plays a free seat in the plainest legal way. It answers from that
// state; it is not a game engine and has no game AI.
// Written for this project's ServerConnection; requests and events are the ones it uses.
package sfs2x.standin;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import sfs2x.client.SmartFox;

public class StandInServer {
	public static final int PORT = 9933, SECURE_PORT = 8443;
	private static StandInServer instance;

	/** Unlock thresholds given to every account (games played); 0 = unlocked from the start. */
	public static int publicChatGames = 0, ratedChatGames = 0, nameGames = 0, avatarGames = 0;
	/** Rating thresholds (whole points) for changing the name and for photo avatars. */
	public static int nameRating = 0, avatarRating = 0;

	static class Account {
		int id, avatar, rating, role, chatMode, privacyLevel, accessLevel, gamesPlayed, maxScore;
		String email, password, nick, token, banReason;
		boolean showOnline = true, photoBlocked;
		byte[] photo, removedPhoto;
		long banUntil;
		final Map<Integer, Boolean> buddies = new LinkedHashMap<>(); // id -> blocked
		final List<SFSObject> offline = new ArrayList<>();         // private messages kept until login
	}

	static class Session {
		final SmartFox client;
		final int userId;
		Account account;
		boolean friendly, voice;
		int bound = -1; // rated lobby: lowest rating accepted
		boolean ready;  // rated lobby: moderators wait for "play"

		Session(SmartFox client, int userId) {
			this.client = client;
			this.userId = userId;
		}
	}

	static class Line {
		final int sender;
		final String room, text;
		final long time;

		Line(int sender, String room, String text) {
			this.sender = sender;
			this.room = room;
			this.text = text;
			this.time = System.currentTimeMillis();
		}
	}

	static class Table {
		final int id;
		String name, group, password = "";
		final boolean game;
		boolean hidden, started;
		int maxUsers, maxSpectators;
		final LinkedHashMap<String, Object> vars = new LinkedHashMap<>();
		final List<Session> players = new ArrayList<>(), spectators = new ArrayList<>();
		final List<Line> log = new ArrayList<>();
		final List<Integer> barred = new ArrayList<>(), invited = new ArrayList<>();
		int[] seats;
		byte[] rules;
		TableGame cards;
		final Set<Integer> ready = new TreeSet<>(); // seated players who sent ready
		Table lobby; // rated tables: the lobby they were started from

		Table(int id, String name, String group, boolean game) {
			this.id = id;
			this.name = name;
			this.group = group;
			this.game = game;
		}
	}

	static class Invite {
		final int id, from, to, room;

		Invite(int id, int from, int to, int room) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.room = room;
		}
	}

	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<SmartFox, Session> sessions = new LinkedHashMap<>();
	private final Map<Integer, Table> tables = new LinkedHashMap<>();
	private final Map<Integer, Invite> invites = new HashMap<>();
	private final List<Line> privateLog = new ArrayList<>();
	private final List<long[]> gameRecords = new ArrayList<>(); // start time, then the seated ids
	private Random random = new SecureRandom(); // tokens and the deck
	private int nextAccount = 11, nextUser = 1, nextTable = 1, nextInvite = 1;
	private int newestVersion, lowestVersion; // version codes of the game: the newest, and the lowest that may log in

	/** The server listening at host:port in this process, or null. */
	public static synchronized StandInServer at(String host, int port) {
		if (!"localhost".equals(host) || (port != PORT && port != SECURE_PORT))
			return null;
		if (instance == null)
			instance = new StandInServer();
		return instance;
	}

	/** Forgets every account, room and message: the next connection starts a fresh server. */
	public static synchronized void reset() {
		instance = null;
	}

	private StandInServer() {
		table("Chat", "Chats", false);
		for (String language : new String[]{"English", "Deutsch", "Español", "Français", "Italiano", "Polski", "Português", "Русский"})
			table(language, "Chats", false);
		// Rated lobbies: the table rules and the waiting seconds per rating group (step 100 / groups).
		ratedLobby("Canasta 2", rules(5000, 2, 2, 15, 2));
		ratedLobby("Canasta 4", rules(5000, 4, 2, 11, 2));
	}

	private Table table(String name, String group, boolean game) {
		Table t = new Table(nextTable++, name, group, game);
		t.maxUsers = game ? 0 : 1000;
		tables.put(t.id, t);
		return t;
	}

	private void ratedLobby(String name, byte[] rules) {
		Table t = table(name, "Rated_Games", false);
		t.rules = rules;
		t.vars.put("f", 1);
		t.vars.put("u", bytes("u", rules));
		t.vars.put("p", 0);
		t.vars.put("t", bytes("t", new byte[]{60, 50, 45, 40, 35, 30, 25, 20, 15, 10}));
	}

	/** Table rules in their 11-byte form: short final score, players, canastas, dealt, drawn, bot level, four flags (0 = on). */
	private static byte[] rules(int finalScore, int players, int canastas, int dealt, int drawn) {
		return new byte[]{(byte) (finalScore >> 8), (byte) finalScore, (byte) players, (byte) canastas, (byte) dealt, (byte) drawn, 5, 1, 0, 1, 0};
	}

	private static SFSObject bytes(String key, byte[] value) {
		SFSObject o = new SFSObject();
		o.putByteArray(key, value);
		return o;
	}

	// ---- connections ----

	public synchronized void connect(SmartFox client) {
		sessions.put(client, new Session(client, nextUser++));
	}

	public synchronized void disconnect(SmartFox client) {
		Session s = sessions.remove(client);
		if (s != null && s.account != null)
			signOff(s);
	}

	private void signOff(Session s) {
		for (Table t : new ArrayList<>(tables.values()))
			if (t.players.contains(s) || t.spectators.contains(s))
				leave(s, t, 0);
		Account a = s.account;
		s.account = null;
		buddyChanged(a);
	}

	private Session online(int accountId) {
		for (Session s : sessions.values())
			if (s.account != null && s.account.id == accountId)
				return s;
		return null;
	}

	/**
	 * A SmartFox server sends each event over the client's network connection. Here the event goes
	 * straight to client.receive, on the calling thread, while the server's lock is held. It goes
	 * only if this session is still the one registered for that client, so a replaced or dropped
	 * session gets nothing.
	 */
	private void send(Session s, String type, SFSObject data) {
		if (sessions.get(s.client) == s)
			s.client.receive(type, data);
	}

	private void text(Session s, String type, String text) {
		SFSObject o = new SFSObject();
		o.putUtfString("text", text);
		send(s, type, o);
	}

	// ---- requests ----

	public synchronized void request(SmartFox client, String cmd, ISFSObject p) {
		Session s = sessions.get(client);
		if (s == null)
			return;
		Account a = s.account;
		if (p.containsKey("v") && p.getInt("v") < lowestVersion) { // login, autologin and register
			loginFailed(s, "This version of the game is too old.");
			return;
		}
		switch (cmd) {
			case "login":
				login(s, find(p.getUtfString("email")), p.getUtfString("pw"), null);
				return;
			case "autologin":
				login(s, find(p.getUtfString("email")), null, p.getUtfString("token"));
				return;
			case "register":
				register(s, p.getUtfString("email"), p.getUtfString("nick"), p.getUtfString("pw"));
				return;
			case "recover": {
				Account r = find(p.getUtfString("email"));
				text(s, "text", r == null ? "No account uses " + p.getUtfString("email") + "." : "Password recovery for " + r.email + " was requested.");
				return;
			}
		}
		if (a == null) {
			text(s, "error", "Not logged in.");
			return;
		}
		switch (cmd) {
			case "logout":
				signOff(s);
				send(s, "logout", new SFSObject());
				break;
			case "setPassword":
				if (!a.password.equals(p.getUtfString("old")))
					text(s, "error", "The old password is wrong.");
				else {
					a.password = p.getUtfString("new");
					text(s, "text", "The password was changed.");
				}
				break;
			case "setName":
				setName(s, p.getUtfString("n").trim());
				break;
			case "setAvatar":
				if (p.containsKey("data")) {
					if (a.photoBlocked) {
						text(s, "error", "Photos are blocked for this account.");
						break;
					}
					a.photo = p.getByteArray("data");
					a.avatar = -1;
				} else
					a.avatar = p.getInt("a");
				userChanged(a);
				break;
			case "getPhoto": {
				Account t = accounts.get(p.getInt("id"));
				SFSObject o = new SFSObject();
				o.putInt("id", p.getInt("id"));
				if (t != null && t.photo != null)
					o.putByteArray("data", t.photo);
				send(s, "photo", o);
				break;
			}
			case "settings":
				a.showOnline = p.getBool("online");
				a.chatMode = p.getInt("chat");
				a.privacyLevel = p.getInt("pm");
				a.accessLevel = p.getInt("inv");
				send(s, "profile", profile(a));
				buddyChanged(a);
				break;
			case "voice":
				s.voice = p.getBool("on");
				break;
			case "subscribe":
				s.friendly = p.getBool("on");
				if (s.friendly)
					for (Table t : tables.values())
						if (t.group.equals("Friendly_Games"))
							send(s, "room", room(t));
				break;
			case "createRoom":
				createRoom(s, p);
				break;
			case "join":
				join(s, tables.get(p.getInt("id")), p.getUtfString("pw"), p.getBool("spectator"));
				break;
			case "leave": {
				Table t = tables.get(p.getInt("id"));
				if (t != null)
					leave(s, t, 0);
				break;
			}
			case "takeSeat":
				takeSeat(s, p.getInt("seat"));
				break;
			case "seatChoice":
				seatChoice(s, p.getInt("partner"));
				break;
			case "ratedGroup":
				s.bound = p.getInt("rating");
				match(lobbyOf(s));
				break;
			case "adminPlay":
				if (a.role > 0) {
					s.ready = true;
					Table t = lobbyOf(s);
					if (t != null)
						startRated(t, waiting(t, s));
				}
				break;
			case "game":
				game(s, p.getByteArray("data"));
				break;
			case "audio":
				audio(s, p);
				break;
			case "template": {
				Table t = gameOf(s);
				if (t != null) {
					SFSObject o = new SFSObject();
					o.putInt("sender", a.id);
					o.putBool("extra", p.getBool("extra"));
					o.putInt("index", p.getInt("index"));
					for (Session u : users(t))
						send(u, "template", o);
				}
				break;
			}
			case "pubmsg":
				publicMessage(s, tableByName(p.getUtfString("room")), p.getUtfString("text"));
				break;
			case "privmsg":
				privateMessage(s, p.getInt("to"), p.getUtfString("text"));
				break;
			case "history": {
				Table t = tableByName(p.getUtfString("room"));
				if (t != null)
					history(s, t, p.getInt("have"));
				break;
			}
			case "buddy":
				buddy(s, p.getInt("id"), p.getUtfString("op"));
				break;
			case "find":
				find(s, p.getUtfString("by"), p.getUtfString("value"));
				break;
			case "leaderboard":
				leaderboard(s, p.getInt("start"));
				break;
			case "invite":
				invite(s, p.getInt("id"));
				break;
			case "inviteReply": {
				Invite inv = invites.remove(p.getInt("id"));
				if (inv != null)
					inviteAnswered(inv, p.getBool("accept"));
				break;
			}
			default:
				if (a.role > 0)
					moderate(s, cmd, p);
				else
					text(s, "error", "Not allowed.");
		}
	}

	// ---- accounts ----

	private Account find(String email) {
		if (email == null)
			return null;
		for (Account a : accounts.values())
			if (a.email.equals(email.trim().toLowerCase()))
				return a;
		return null;
	}

	private void register(Session s, String email, String nick, String pw) {
		email = email.trim().toLowerCase();
		if (!email.contains("@") || email.startsWith("@") || email.endsWith("@"))
			loginFailed(s, "The e-mail address is not valid.");
		else if (find(email) != null)
			loginFailed(s, "The e-mail address " + email + " is already registered.");
		else if (nick.trim().isEmpty() || pw.length() < 4)
			loginFailed(s, nick.trim().isEmpty() ? "The nickname is empty." : "The password needs at least 4 characters.");
		else {
			Account a = new Account();
			a.id = nextAccount++;
			a.email = email;
			a.password = pw;
			a.nick = nick.trim();
			a.avatar = a.id % 36;
			accounts.put(a.id, a);
			login(s, a, pw, null);
		}
	}

	private void loginFailed(Session s, String error) {
		SFSObject o = new SFSObject();
		o.putBool("ok", false);
		o.putUtfString("error", error);
		o.putInt("newest", newestVersion);
		o.putInt("lowest", lowestVersion);
		send(s, "login", o);
	}

	private void login(Session s, Account a, String pw, String token) {
		if (a == null || (pw != null && !pw.equals(a.password)) || (pw == null && (a.token == null || !a.token.equals(token)))) {
			loginFailed(s, a == null ? "Unknown e-mail address." : pw != null ? "Wrong password." : "The saved login has expired; please log in with the password.");
			return;
		}
		if (a.banUntil > System.currentTimeMillis()) {
			loginFailed(s, "This account is banned" + (a.banReason != null ? ": " + a.banReason : "."));
			return;
		}
		Session old = online(a.id);
		if (old != null && old != s) {
			signOff(old);
			old.client.dropped("other");
			sessions.remove(old.client);
		}
		if (s.account != null && s.account != a)
			signOff(s);
		s.account = a;
		s.bound = -1;
		s.ready = false;
		if (a.token == null)
			a.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		SFSObject o = profile(a);
		o.putBool("ok", true);
		o.putSFSObject("user", user(s));
		o.putUtfString("token", a.token);
		o.putUtfString("email", a.email);
		o.putInt("games", a.gamesPlayed);
		o.putInt("maxScore", a.maxScore);
		o.putInt("pubAt", publicChatGames);
		o.putInt("ratedAt", ratedChatGames);
		o.putInt("nameAt", nameGames);
		o.putInt("avatarAt", avatarGames);
		o.putInt("nameRating", nameRating);
		o.putInt("avatarRating", avatarRating);
		o.putInt("newest", newestVersion);
		o.putInt("lowest", lowestVersion);
		send(s, "login", o);
		for (Table t : tables.values())
			if (!t.hidden && (!t.group.equals("Friendly_Games") || s.friendly))
				send(s, "room", room(t));
		sendBuddies(s, 0);
		for (SFSObject m : a.offline)
			send(s, "privmsg", m);
		a.offline.clear();
		buddyChanged(a);
	}

	private SFSObject profile(Account a) {
		SFSObject o = new SFSObject();
		o.putInt("id", a.id);
		o.putInt("role", a.role);
		o.putBool("online", a.showOnline);
		o.putInt("chat", a.chatMode);
		o.putInt("pm", a.privacyLevel);
		o.putInt("inv", a.accessLevel);
		o.putBool("photos", !a.photoBlocked && a.rating / 100 >= avatarRating);
		return o;
	}

	private void setName(Session s, String nick) {
		if (nick.isEmpty()) {
			text(s, "error", "The nickname is empty.");
			return;
		}
		for (Account o : accounts.values())
			if (o != s.account && o.nick.equalsIgnoreCase(nick)) {
				text(s, "error", "The nickname " + nick + " is taken.");
				return;
			}
		s.account.nick = nick;
		userChanged(s.account);
	}

	private SFSObject vars(Account a) {
		SFSObject v = new SFSObject();
		v.putUtfString("n", a.nick);
		v.putInt("a", a.avatar);
		v.putInt("r", a.rating);
		return v;
	}

	private SFSObject user(Session s) {
		return user(s.userId, s.account);
	}

	/** The account as a user; userId is its session's number, 0 when it is not logged in. */
	private SFSObject user(int userId, Account a) {
		SFSObject o = new SFSObject();
		o.putInt("id", userId);
		o.putUtfString("n", "" + a.id);
		o.putSFSObject("v", vars(a));
		return o;
	}

	/** Pushes the account's new name/avatar/rating to everyone, and the rooms that list it. */
	private void userChanged(Account a) {
		Session s = online(a.id);
		if (s != null) {
			SFSObject o = new SFSObject();
			o.putSFSObject("user", user(s));
			for (Session u : sessions.values())
				if (u.account != null)
					send(u, "user", o);
			for (Table t : tables.values())
				if (t.players.contains(s) && t.group.equals("Friendly_Games")) {
					playersVar(t);
					roomChanged(t);
				}
		}
		buddyChanged(a);
	}

	// ---- buddies ----

	private int state(Account a) {
		Session s = online(a.id);
		if (s == null || !a.showOnline)
			return 0;
		return gameOf(s) != null ? 2 : 1;
	}

	private void sendBuddies(Session s, int changed) {
		SFSArray list = new SFSArray();
		for (Map.Entry<Integer, Boolean> e : s.account.buddies.entrySet()) {
			Account b = accounts.get(e.getKey());
			if (b == null)
				continue;
			SFSObject o = new SFSObject();
			o.putUtfString("n", "" + b.id);
			o.putBool("b", e.getValue());
			o.putInt("s", state(b));
			SFSObject v = new SFSObject();
			v.putUtfString("$n", b.nick);
			v.putInt("$a", b.avatar);
			v.putInt("$r", b.rating);
			o.putSFSObject("v", v);
			list.addSFSObject(o);
		}
		SFSObject o = new SFSObject();
		o.putSFSArray("list", list);
		o.putInt("id", changed);
		send(s, "buddies", o);
	}

	private void buddyChanged(Account a) {
		if (a == null)
			return;
		for (Session u : sessions.values())
			if (u.account != null && u.account.buddies.containsKey(a.id))
				sendBuddies(u, a.id);
	}

	private void buddy(Session s, int id, String op) {
		if (!accounts.containsKey(id) || id == s.account.id)
			return;
		if (op.equals("remove"))
			s.account.buddies.remove(id);
		else
			s.account.buddies.put(id, op.equals("block"));
		sendBuddies(s, id);
	}

	// ---- search, leaderboard ----

	private void putPlayer(SFSArray list, Account a) {
		SFSObject o = vars(a);
		o.putInt("id", a.id);
		list.addSFSObject(o);
	}

	private void find(Session s, String by, String value) {
		SFSArray list = new SFSArray();
		String v = value.trim().toLowerCase();
		for (Account a : accounts.values())
			if (list.size() < 50 && (by.equals("id") ? ("" + a.id).equals(v) : by.equals("email") ? a.email.equals(v) : !v.isEmpty() && a.nick.toLowerCase().contains(v)))
				putPlayer(list, a);
		SFSObject o = new SFSObject();
		o.putSFSArray("players", list);
		send(s, "search", o);
	}

	private void searchResult(Session s, Collection<Integer> ids) {
		SFSArray list = new SFSArray();
		for (int id : ids)
			if (accounts.containsKey(id))
				putPlayer(list, accounts.get(id));
		SFSObject o = new SFSObject();
		o.putSFSArray("players", list);
		send(s, "search", o);
	}

	private void leaderboard(Session s, int start) {
		List<Account> ranked = new ArrayList<>(accounts.values());
		ranked.sort((x, y) -> x.rating != y.rating ? y.rating - x.rating : x.id - y.id);
		int rank = ranked.indexOf(s.account);
		if (start < 0)
			start = Math.max(0, rank - 20);
		SFSArray list = new SFSArray();
		for (int i = start; i < Math.min(ranked.size(), start + 40); i++)
			putPlayer(list, ranked.get(i));
		SFSObject o = new SFSObject();
		o.putInt("start", start);
		o.putInt("rank", rank + 1);
		o.putInt("total", ranked.size());
		o.putSFSArray("players", list);
		send(s, "leaderboard", o);
	}

	// ---- rooms ----

	private List<Session> users(Table t) {
		List<Session> all = new ArrayList<>(t.players);
		all.addAll(t.spectators);
		return all;
	}

	private Table tableByName(String name) {
		for (Table t : tables.values())
			if (t.name.equals(name))
				return t;
		return null;
	}

	private Table gameOf(Session s) {
		for (Table t : tables.values())
			if (t.game && (t.players.contains(s) || t.spectators.contains(s)))
				return t;
		return null;
	}

	private Table lobbyOf(Session s) {
		for (Table t : tables.values())
			if (!t.game && t.group.equals("Rated_Games") && t.players.contains(s))
				return t;
		return null;
	}

	private SFSArray userArray(List<Session> list) {
		SFSArray arr = new SFSArray();
		for (Session u : list)
			arr.addSFSObject(user(u));
		return arr;
	}

	private SFSObject room(Table t) {
		SFSObject r = new SFSObject();
		r.putInt("id", t.id);
		r.putUtfString("n", t.name);
		r.putUtfString("g", t.group);
		r.putBool("game", t.game);
		r.putBool("pw", !t.password.isEmpty());
		r.putInt("mu", t.maxUsers);
		r.putInt("ms", t.maxSpectators);
		SFSObject v = new SFSObject();
		for (Map.Entry<String, Object> e : t.vars.entrySet())
			v.put(e.getKey(), e.getValue());
		r.putSFSObject("v", v);
		// Chat rooms list only their size, not their users.
		r.putSFSArray("pl", t.group.equals("Chats") ? new SFSArray() : userArray(t.players));
		r.putSFSArray("sp", userArray(t.spectators));
		SFSObject o = new SFSObject();
		o.putSFSObject("room", r);
		return o;
	}

	private void roomChanged(Table t) {
		SFSObject o = room(t);
		for (Session u : sessions.values())
			if (u.account != null && (t.players.contains(u) || t.spectators.contains(u) || (!t.hidden && (!t.group.equals("Friendly_Games") || u.friendly))))
				send(u, "room", o);
	}

	private void removeTable(Table t) {
		tables.remove(t.id);
		SFSObject o = new SFSObject();
		o.putInt("id", t.id);
		for (Session u : sessions.values())
			send(u, "roomRemove", o);
	}

	private SFSArray infoArray(Collection<Integer> ids) {
		SFSArray arr = new SFSArray();
		for (int id : ids)
			if (accounts.containsKey(id))
				putPlayer(arr, accounts.get(id));
		return arr;
	}

	/** Friendly tables list their players in "p" and invited players in "i". */
	private void playersVar(Table t) {
		List<Integer> ids = new ArrayList<>();
		for (Session u : t.players)
			ids.add(u.account.id);
		t.vars.put("p", infoArray(ids));
		t.vars.put("i", infoArray(t.invited));
		t.vars.put("s", t.started);
		SFSObject b = new SFSObject();
		b.putIntArray("b", t.barred);
		t.vars.put("b", b);
	}

	private void createRoom(Session s, ISFSObject p) {
		String name = p.getUtfString("name").trim();
		if (name.isEmpty())
			name = s.account.nick;
		if (tableByName(name) != null) {
			text(s, "error", "A table named " + name + " exists already.");
			return;
		}
		Table old = gameOf(s);
		if (old != null)
			leave(s, old, 0);
		Table t = table(name, "Friendly_Games", true);
		t.password = p.getUtfString("pw");
		t.rules = p.getByteArray("rules");
		t.maxUsers = t.rules[2];
		t.maxSpectators = p.getBool("observers") ? 8 : 0;
		t.vars.put("f", 1);
		t.vars.put("u", bytes("u", t.rules));
		if (p.getInt("minRating") > 0)
			t.vars.put("r", p.getInt("minRating"));
		join(s, t, t.password, false);
	}

	private void join(Session s, Table t, String pw, boolean spectator) {
		String error = null;
		boolean staff = s.account.role > 0;
		if (t == null)
			error = "The table no longer exists.";
		else if (t.players.contains(s) || t.spectators.contains(s))
			error = null;
		else if (t.vars.containsKey("f") && (Integer) t.vars.get("f") > 1)
			error = "This table needs a newer version of the game.";
		else if (!t.password.isEmpty() && !t.password.equals(pw) && !staff)
			error = "Wrong password.";
		else if (!staff && t.barred.contains(s.account.id))
			error = "You may not join this table.";
		else if (!staff && t.vars.containsKey("r") && s.account.rating / 100 < (Integer) t.vars.get("r"))
			error = "Your rating is below the minimum of " + t.name + ".";
		else if (spectator ? t.spectators.size() >= t.maxSpectators : (t.game && (t.started || t.players.size() >= t.maxUsers)))
			error = spectator ? "There is no room for observers." : "The table is full.";
		if (error != null) {
			text(s, "error", error);
			return;
		}
		if (t.players.contains(s) || t.spectators.contains(s))
			return;
		if (!t.group.equals("Chats")) {
			for (Table o : new ArrayList<>(tables.values()))
				if (!o.group.equals("Chats") && (o.players.contains(s) || o.spectators.contains(s)))
					leave(s, o, 0);
		}
		(spectator ? t.spectators : t.players).add(s);
		t.invited.remove((Integer) s.account.id);
		if (t.group.equals("Friendly_Games"))
			playersVar(t);
		send(s, "room", room(t));
		roomChanged(t);
		SFSObject o = new SFSObject();
		o.putInt("id", t.id);
		o.putBool("spectator", spectator);
		send(s, "join", o);
		if (t.group.equals("Chats"))
			history(s, t, 0);
		else if (t.started)
			send(s, "start", start(t, s));
		else if (!t.game) {
			s.bound = -1;
			s.ready = s.account.role == 0;
			match(t);
		}
		buddyChanged(s.account);
	}

	/** reason: 0 left, 1 kicked, 2 banned, 3 idle. */
	private void leave(Session s, Table t, int reason) {
		int seat = -1;
		if (t.seats != null)
			for (int i = 0; i < t.seats.length; i++)
				if (t.seats[i] == s.account.id && t.players.contains(s))
					seat = i;
		if (!t.players.remove(s) && !t.spectators.remove(s))
			return;
		SFSObject o = new SFSObject();
		o.putInt("id", t.id);
		send(s, "leave", o);
		if (seat >= 0)
			vacate(t, seat, reason);
		if (t.game && t.players.isEmpty() && (t.started || t.spectators.isEmpty())) {
			for (Session u : new ArrayList<>(t.spectators))
				leave(u, t, 0);
			if (t.lobby != null && tables.containsKey(t.lobby.id)) {
				t.lobby.vars.put("p", Math.max(0, (Integer) t.lobby.vars.get("p") - t.seats.length));
				roomChanged(t.lobby);
			}
			removeTable(t);
		} else {
			if (t.group.equals("Friendly_Games"))
				playersVar(t);
			roomChanged(t);
			if (!t.game && t.group.equals("Rated_Games"))
				match(t);
			if (t.cards != null) {
				deal(t);
				after(t);
			}
		}
		buddyChanged(s.account);
	}

	/**
	 * A player leaves the seat; the others are told why. Leaving a running rated game counts as a
	 * loss (reason 4, a penalty) and ends it; at a friendly table the stand-in plays the seat.
	 */
	private void vacate(Table t, int seat, int reason) {
		if (t.cards != null && !t.cards.ended && !t.group.equals("Friendly_Games")) {
			reason = reason == 0 ? 4 : reason;
			result(t, 1 - seat % 2);
		}
		t.seats[seat] = -1;
		// The game packet tells the users of the free seat (OnlineGame.readPlayerLeft).
		for (Session u : users(t))
			send(u, "game", packet(new byte[]{1, (byte) local(t, u, seat), (byte) reason}));
	}

	private SFSObject packet(byte[] data) {
		SFSObject o = new SFSObject();
		o.putByteArray("data", data);
		return o;
	}

	private void seatsChanged(Table t) {
		for (Session u : users(t)) {
			SFSObject o = new SFSObject();
			o.putInt("id", t.id);
			o.putIntArray("seats", seatsFor(t, u));
			send(u, "seats", o);
		}
	}

	private static List<Integer> list(int[] a) {
		List<Integer> l = new ArrayList<>();
		for (int i : a)
			l.add(i);
		return l;
	}

	private SFSObject start(Table t, Session u) {
		SFSObject o = new SFSObject();
		o.putInt("id", t.id);
		o.putIntArray("seats", seatsFor(t, u));
		o.putByteArray("rules", t.rules);
		return o;
	}

	private void begin(Table t) {
		t.started = true;
		t.cards = new TableGame(t.rules);
		t.ready.clear();
		long[] record = new long[t.seats.length + 1];
		record[0] = System.currentTimeMillis();
		for (int i = 0; i < t.seats.length; i++)
			record[i + 1] = t.seats[i];
		gameRecords.add(record);
		if (t.group.equals("Friendly_Games"))
			playersVar(t);
		roomChanged(t);
		for (Session u : users(t))
			send(u, "start", start(t, u));
		countGame(t);
		deal(t);
	}

	/** A game starts at the table: each player has played one game more. */
	private void countGame(Table t) {
		for (Session u : t.players) {
			u.account.gamesPlayed++;
			sendScore(u);
			buddyChanged(u.account);
		}
	}

	private void sendScore(Session u) {
		SFSObject score = new SFSObject();
		score.putInt("rating", u.account.rating);
		score.putInt("games", u.account.gamesPlayed);
		send(u, "score", score);
	}

	/** Friendly tables start on the first seat choice; the partner sits opposite, bots fill free seats. */
	private void seatChoice(Session s, int partner) {
		Table t = gameOf(s);
		if (t == null || t.started || !t.players.contains(s) || t.players.size() < 2) {
			text(s, "error", "The table cannot start now.");
			return;
		}
		int count = t.rules[2];
		t.seats = new int[count];
		java.util.Arrays.fill(t.seats, -1);
		List<Integer> ids = new ArrayList<>();
		for (Session u : t.players)
			ids.add(u.account.id);
		if (partner > 0 && count == 4 && ids.contains(partner)) {
			ids.remove((Integer) s.account.id);
			ids.remove((Integer) partner);
			t.seats[0] = s.account.id;
			t.seats[2] = partner;
			for (int i = 0, k = 1; i < ids.size() && k < 4; i++, k += 2)
				t.seats[k] = ids.get(i);
		} else
			for (int i = 0; i < ids.size() && i < count; i++)
				t.seats[i] = ids.get(i);
		begin(t);
	}

	private void takeSeat(Session s, int seat) {
		Table t = gameOf(s);
		if (t == null || !t.spectators.contains(s) || t.seats == null || seat < 0 || seat >= t.seats.length || t.seats[seat] >= 0) {
			text(s, "error", "The seat is taken.");
			return;
		}
		t.spectators.remove(s);
		t.players.add(s);
		t.seats[seat] = s.account.id;
		roomChanged(t);
		seatsChanged(t);
		// The new player sees the table from the seat taken.
		if (t.cards != null && t.cards.dealt)
			sendState(t, s, false);
	}

	// ---- rated lobby ----

	private int step(Table lobby) {
		return 100 / ((SFSObject) lobby.vars.get("t")).getByteArray("t").length;
	}

	private boolean accepts(Session x, Session y, Table lobby) {
		int bound = x.bound >= 0 ? x.bound : x.account.rating / 100 - x.account.rating / 100 % step(lobby);
		return y.account.rating / 100 >= bound;
	}

	private List<Session> waiting(Table lobby, Session first) {
		List<Session> group = new ArrayList<>();
		group.add(first);
		for (Session u : lobby.players)
			if (u != first && u.ready && group.size() < lobby.rules[2])
				group.add(u);
		return group;
	}

	/** Starts a table for the first group of players who all accept each other, and tells everyone who accepts them. */
	private void match(Table lobby) {
		if (lobby == null)
			return;
		for (Session x : lobby.players) {
			if (!x.ready)
				continue;
			List<Session> group = new ArrayList<>();
			group.add(x);
			for (Session y : lobby.players) {
				boolean fits = y != x && y.ready;
				for (Session g : group)
					fits &= accepts(g, y, lobby) && accepts(y, g, lobby);
				if (fits && group.size() < lobby.rules[2])
					group.add(y);
			}
			if (group.size() == lobby.rules[2]) {
				startRated(lobby, group);
				return;
			}
		}
		for (Session x : lobby.players) {
			List<Integer> ids = new ArrayList<>();
			for (Session y : lobby.players)
				if (y != x && accepts(y, x, lobby))
					ids.add(y.account.id);
			SFSObject o = new SFSObject();
			o.putIntArray("ids", ids);
			send(x, "rated", o);
		}
	}

	private void startRated(Table lobby, List<Session> group) {
		Table t = table(lobby.name + " #" + nextTable, lobby.group, true);
		t.hidden = true;
		t.lobby = lobby;
		t.rules = lobby.rules;
		t.maxUsers = lobby.rules[2];
		t.vars.put("f", 1);
		t.vars.put("u", bytes("u", t.rules));
		t.vars.put("s", true);
		t.seats = new int[t.maxUsers];
		java.util.Arrays.fill(t.seats, -1);
		for (int i = 0; i < group.size(); i++) {
			Session u = group.get(i);
			lobby.players.remove(u);
			t.players.add(u);
			t.seats[i] = u.account.id;
			SFSObject o = new SFSObject();
			o.putInt("id", lobby.id);
			send(u, "leave", o);
			send(u, "room", room(t));
			o = new SFSObject();
			o.putInt("id", t.id);
			o.putBool("spectator", false);
			send(u, "join", o);
		}
		lobby.vars.put("p", (Integer) lobby.vars.get("p") + t.maxUsers);
		roomChanged(lobby);
		begin(t);
		match(lobby);
	}

	// ---- the game at a table, voice ----

	/** The user's seat at the table, or -1 for a spectator. */
	private int seatOf(Table t, Session u) {
		for (int i = 0; t.seats != null && i < t.seats.length; i++)
			if (t.seats[i] == u.account.id && t.players.contains(u))
				return i;
		return -1;
	}

	/** Each user sees the table from its own seat, as seat 0; a spectator from seat 0. */
	private int base(Table t, Session u) {
		return Math.max(0, seatOf(t, u));
	}

	private int local(Table t, Session u, int seat) {
		return seat < 0 ? seat : (seat - base(t, u) + t.seats.length) % t.seats.length;
	}

	private List<Integer> seatsFor(Table t, Session u) {
		List<Integer> ids = new ArrayList<>(list(t.seats));
		Collections.rotate(ids, -base(t, u));
		return ids;
	}

	private void sendState(Table t, Session u, boolean deal) {
		send(u, "game", packet(t.cards.fullState(seatOf(t, u), deal)));
	}

	/** A game packet of a user at a table: 0 ready, 10 a turn, 11 asking the partner to go out, 12 the answer. */
	private void game(Session s, byte[] data) {
		Table t = gameOf(s);
		if (t == null || t.cards == null || data == null || data.length == 0)
			return;
		TableGame g = t.cards;
		int seat = seatOf(t, s);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			switch (in.readByte()) {
				case 0:
					// Ready for the next round; during a round, a request for the table as it stands.
					if (seat >= 0 && g.state == 7) {
						t.ready.add(s.account.id);
						deal(t);
					} else
						sendState(t, s, g.fresh);
					return;
				case 1:
					// Leaving the seat (3: idle for too long); the user stays to watch.
					if (seat >= 0) {
						t.players.remove(s);
						t.spectators.add(s);
						vacate(t, seat, in.readByte());
						roomChanged(t);
					}
					break;
				case 10: {
					int turn = in.readByte() & 0xff, step = in.readByte() & 0xff;
					in.readShort();
					int[][] rows = new int[in.readByte()][];
					for (int i = 0; i < rows.length; i++) {
						rows[i] = new int[in.readByte()];
						for (int j = 0; j < rows[i].length; j++)
							rows[i][j] = in.readByte();
					}
					// A turn for another seat, turn or step: the sender gets the table as it stands.
					if (g.state != 1 || seat != g.current || turn != (g.message & 0xff) || step != (g.step & 0xff))
						sendState(t, s, false);
					else
						play(t, s, seat, rows);
					break;
				}
				case 11:
					if (g.state == 1 && seat == g.current && g.seats == 4) {
						g.ask();
						toOthers(t, s, 11, seat);
					}
					break;
				case 12:
					if (g.state == 8 && seat == g.current) {
						g.answer();
						toOthers(t, s, 12, seat, in.readByte());
					}
					break;
			}
		} catch (IOException e) {
			return;
		}
		after(t);
	}

	private void toOthers(Table t, Session from, int type, int seat, int... rest) {
		for (Session u : users(t))
			if (u != from) {
				byte[] out = new byte[rest.length + 2];
				out[0] = (byte) type;
				out[1] = (byte) local(t, u, seat);
				for (int i = 0; i < rest.length; i++)
					out[i + 2] = (byte) rest[i];
				send(u, "game", packet(out));
			}
	}

	/**
	 * Applies a seat's turn rows and shows them to the other users as packet 10: seat, turn, step,
	 * rows, then the cards that the user whose turn comes next will draw. Of a draw they see its red
	 * threes only.
	 */
	private void play(Table t, Session from, int seat, int[][] rows) {
		TableGame g = t.cards;
		int turn = g.message, step = g.step++;
		List<int[]> shown = new ArrayList<>();
		for (int i = 0; i < rows.length && g.state == 1; i++) {
			int[] row = rows[i];
			List<Integer> taken = g.apply(row);
			if (row[0] == -1) {
				row = new int[taken.size() + 1];
				row[0] = -1;
				for (int k = 0; k < taken.size(); k++)
					row[k + 1] = TableGame.redThree(taken.get(k)) ? taken.get(k) : -1;
			}
			shown.add(row);
		}
		for (Session u : users(t))
			if (u != from) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(bytes);
				try {
					o.writeByte(10);
					o.writeByte(local(t, u, seat));
					o.writeByte(turn);
					o.writeByte(step);
					o.writeByte(shown.size());
					for (int[] row : shown) {
						o.writeByte(row.length);
						for (int c : row)
							o.writeByte(c);
					}
					List<Integer> next = g.state == 1 && !g.tookDiscard && seatOf(t, u) == g.current ? g.nextDraw() : new ArrayList<>();
					o.writeByte(next.size());
					for (int c : next)
						o.writeByte(c);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				send(u, "game", packet(bytes.toByteArray()));
			}
	}

	/** Deals when the table starts, and the next round when every seated player is ready; a new game follows one that ended. */
	private void deal(Table t) {
		TableGame g = t.cards;
		boolean seated = false;
		for (int id : t.seats) {
			if (id >= 0 && !t.ready.contains(id) && g.state == 7)
				return;
			seated |= id >= 0;
		}
		if ((g.state != 0 && g.state != 7) || !seated || g.ended)
			return;
		if (g.state == 7 && g.gameOver())
			countGame(t);
		t.ready.clear();
		g.deal(random);
		for (Session u : users(t))
			sendState(t, u, true);
		after(t);
	}

	/** What follows a change: a free seat's turn, which the stand-in plays (draw, discard the last card, no to going out), or a round's end. */
	private void after(Table t) {
		TableGame g = t.cards;
		while (!t.players.isEmpty() && !g.ended && (g.state == 1 || g.state == 8) && t.seats[g.current] < 0) {
			int seat = g.current;
			if (g.state == 8) {
				g.answer();
				toOthers(t, null, 12, seat, 1);
			} else if (!g.tookDiscard)
				play(t, null, seat, new int[][]{{-1}});
			else
				play(t, null, seat, new int[][]{{-2, g.hands[seat].get(g.hands[seat].size() - 1)}});
		}
		if (g.state == 6)
			roundOver(t);
	}

	/**
	 * Every user sees all hands, with the totals before the round; the round is scored. At the end
	 * of a game each seat's rating change (hundredths; only rated tables change ratings) goes out as
	 * packet 4, and the players are ready for another game (friendly tables) or leave.
	 */
	private void roundOver(Table t) {
		TableGame g = t.cards;
		for (Session u : users(t))
			sendState(t, u, false);
		g.score();
		if (g.gameOver())
			result(t, g.scores[0] > g.scores[1] ? 0 : 1);
	}

	/**
	 * A game's end: at a rated table the ratings change (the winners' up, the losers' down) and
	 * nothing more is played; each user gets each seat's change in hundredths as packet 4.
	 */
	private void result(Table t, int winners) {
		boolean rated = !t.group.equals("Friendly_Games");
		t.cards.ended = rated;
		int[] change = new int[t.seats.length], ratings = new int[2];
		for (int i = 0; i < t.seats.length; i++)
			if (accounts.containsKey(t.seats[i]))
				ratings[i % 2] += accounts.get(t.seats[i]).rating;
		// A win against stronger players raises the rating more, a loss against weaker players lowers it more.
		int points = Math.max(10, Math.min(200, 100 + (ratings[1 - winners] - ratings[winners]) / 10));
		for (int i = 0; i < t.seats.length; i++) {
			Account a = accounts.get(t.seats[i]);
			if (a == null || !rated)
				continue;
			change[i] = i % 2 == winners ? points : -Math.min(points, a.rating);
			setRating(a.id, a.rating + change[i]);
			if (online(a.id) != null)
				sendScore(online(a.id));
		}
		for (Session u : users(t)) {
			byte[] out = new byte[1 + 2 * change.length];
			out[0] = 4;
			for (int i = 0; i < change.length; i++) {
				int c = change[(i + base(t, u)) % change.length];
				out[1 + 2 * i] = (byte) (c >> 8);
				out[2 + 2 * i] = (byte) c;
			}
			send(u, "game", packet(out));
		}
	}

	private void audio(Session s, ISFSObject p) {
		Table t = gameOf(s);
		if (t == null)
			return;
		SFSObject o = new SFSObject();
		o.putInt("sender", s.account.id);
		o.putByteArray("data", p.getByteArray("data"));
		o.putInt("ms", p.getInt("ms"));
		for (Session u : users(t))
			if (u != s && u.voice && !u.account.buddies.getOrDefault(s.account.id, false))
				send(u, "audio", o);
	}

	// ---- chat ----

	private SFSObject line(Line l) {
		SFSObject o = new SFSObject();
		o.putUtfString("room", l.room);
		o.putInt("sender", l.sender);
		o.putUtfString("text", l.text);
		o.putLong("time", l.time);
		// The sender as a user, as a SmartFox client learns it; none for a deleted account.
		Account a = accounts.get(l.sender);
		Session u = online(l.sender);
		if (a != null)
			o.putSFSObject("user", user(u == null ? 0 : u.userId, a));
		return o;
	}

	private void publicMessage(Session s, Table t, String text) {
		if (t == null || !(t.players.contains(s) || t.spectators.contains(s)) || text.trim().isEmpty())
			return;
		if (s.account.chatMode == 2 && !t.game) {
			text(s, "error", "Your chat is switched off.");
			return;
		}
		Line l = new Line(s.account.id, t.name, text);
		t.log.add(l);
		SFSObject o = line(l);
		for (Session u : users(t))
			if (!u.account.buddies.getOrDefault(s.account.id, false))
				send(u, "pubmsg", o);
	}

	private void history(Session s, Table t, int have) {
		int end = Math.max(0, t.log.size() - have), begin = Math.max(0, end - 30);
		SFSArray items = new SFSArray();
		for (int i = begin; i < end; i++)
			items.addSFSObject(line(t.log.get(i)));
		SFSObject o = new SFSObject();
		o.putUtfString("room", t.name);
		o.putSFSArray("items", items);
		o.putBool("more", begin > 0);
		send(s, "history", o);
	}

	private void privateMessage(Session s, int to, String text) {
		Account a = accounts.get(to);
		if (a == null || text.trim().isEmpty())
			return;
		boolean friend = Boolean.FALSE.equals(a.buddies.get(s.account.id));
		if (a.buddies.getOrDefault(s.account.id, false) || a.privacyLevel == 2 || (a.privacyLevel == 1 && !friend)) {
			text(s, "error", a.nick + " does not take private messages from you.");
			return;
		}
		Line l = new Line(s.account.id, null, text);
		privateLog.add(l);
		SFSObject o = line(l);
		o.putInt("to", to);
		send(s, "privmsg", o);
		Session target = online(to);
		if (target != null)
			send(target, "privmsg", o);
		else
			a.offline.add(o);
	}

	// ---- invitations ----

	private void invite(Session s, int id) {
		Table t = gameOf(s);
		Session target = online(id);
		Account a = accounts.get(id);
		String error = null;
		boolean free = t != null && (t.started ? list(t.seats).contains(-1) && t.spectators.size() < t.maxSpectators : t.players.size() < t.maxUsers);
		if (t == null || !t.group.equals("Friendly_Games") || !free)
			error = "Invitations need a friendly table with a free seat.";
		else if (target == null)
			error = (a != null ? a.nick : "The player") + " is not online.";
		else if (a.accessLevel == 2 || a.buddies.getOrDefault(s.account.id, false) || (a.accessLevel == 1 && !Boolean.FALSE.equals(a.buddies.get(s.account.id))))
			error = a.nick + " does not take invitations from you.";
		if (error != null) {
			text(s, "error", error);
			return;
		}
		Invite inv = new Invite(nextInvite++, s.account.id, id, t.id);
		invites.put(inv.id, inv);
		if (!t.invited.contains(id))
			t.invited.add(id);
		playersVar(t);
		roomChanged(t);
		send(target, "room", room(t));
		SFSObject o = new SFSObject();
		o.putInt("id", inv.id);
		o.putSFSObject("user", user(s));
		o.putInt("i", t.id);
		o.putUtfString("p", t.password);
		send(target, "invite", o);
	}

	private void inviteAnswered(Invite inv, boolean accept) {
		Table t = tables.get(inv.room);
		if (t != null && !accept) {
			t.invited.remove((Integer) inv.to);
			playersVar(t);
			roomChanged(t);
		}
		Session from = online(inv.from);
		if (from != null && !accept && accounts.containsKey(inv.to))
			text(from, "text", accounts.get(inv.to).nick + " declined the invitation.");
	}

	// ---- moderation ----

	private void moderate(Session s, String cmd, ISFSObject p) {
		Account a = accounts.get(p.containsKey("id") ? p.getInt("id") : -1);
		Session target = a == null ? null : online(a.id);
		switch (cmd) {
			case "kick": {
				Table t = target == null ? null : gameOf(target);
				if (t != null) {
					t.barred.add(a.id);
					leave(target, t, 1);
					text(target, "text", "You were removed from " + t.name + ".");
				}
				break;
			}
			case "ban":
				if (a != null) {
					int hours = p.getInt("hours");
					a.banUntil = hours <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + hours * 3600000L;
					a.banReason = p.getBool("all") ? "all games" : null;
					if (target != null) {
						Table t = gameOf(target);
						if (t != null)
							leave(target, t, 2);
						signOff(target);
						sessions.remove(target.client);
						target.client.dropped("ban");
					}
					banInfo(s, a);
				}
				break;
			case "liftBan":
				if (a != null) {
					a.banUntil = 0;
					a.banReason = null;
					banInfo(s, a);
				}
				break;
			case "checkBan":
				if (a != null)
					banInfo(s, a);
				break;
			case "delete":
				if (a != null) {
					if (target != null) {
						signOff(target);
						sessions.remove(target.client);
						target.client.dropped("deleted");
					}
					accounts.remove(a.id);
					for (Account o : accounts.values())
						o.buddies.remove(a.id);
					text(s, "text", a.nick + " was deleted.");
				}
				break;
			case "resetName":
				if (a != null) {
					a.nick = "Player" + a.id;
					userChanged(a);
				}
				break;
			case "removePhoto":
				if (a != null && a.photo != null) {
					a.removedPhoto = a.photo;
					a.photo = null;
					a.avatar = a.id % 36;
					a.photoBlocked |= p.getBool("block");
					userChanged(a);
				}
				break;
			case "allowPhoto":
				if (a != null)
					a.photoBlocked = false;
				break;
			case "removedPhoto": {
				SFSObject o = new SFSObject();
				if (a != null && a.removedPhoto != null)
					o.putByteArray("data", a.removedPhoto);
				send(s, "removedPhoto", o);
				break;
			}
			case "message":
				if (target != null)
					text(target, "text", p.getUtfString("text"));
				break;
			case "roomMessage": {
				Table t = tables.get(p.getInt("room"));
				if (t != null)
					for (Session u : users(t))
						text(u, "text", p.getUtfString("text"));
				break;
			}
			case "renameTable": {
				Table t = tables.get(p.getInt("room"));
				if (t != null) {
					t.name = "Table " + t.id;
					roomChanged(t);
				}
				break;
			}
			case "findAccounts": {
				List<Integer> ids = new ArrayList<>();
				for (Account o : accounts.values())
					if (a != null && (o.nick.equalsIgnoreCase(a.nick) || o.password.equals(a.password)))
						ids.add(o.id);
				searchResult(s, ids);
				break;
			}
			case "findInGame": {
				// Players who sat at a table with this player that started within the hour from hour:minute today.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, p.getInt("hour"));
				c.set(Calendar.MINUTE, p.getInt("minute"));
				long from = c.getTimeInMillis();
				List<Integer> ids = new ArrayList<>();
				for (long[] r : gameRecords) {
					boolean with = false;
					for (int i = 1; i < r.length; i++)
						with |= a != null && r[i] == a.id;
					if (with && r[0] >= from && r[0] < from + 3600000L)
						for (int i = 1; i < r.length; i++)
							if (r[i] > 0 && !ids.contains((int) r[i]))
								ids.add((int) r[i]);
				}
				searchResult(s, ids);
				break;
			}
			case "playerLines": {
				StringBuilder b = new StringBuilder();
				List<Line> all = new ArrayList<>(privateLog);
				for (Table t : tables.values())
					all.addAll(t.log);
				all.sort((x, y) -> Long.compare(x.time, y.time));
				for (Line l : all)
					if (a != null && l.sender == a.id)
						b.append(l.room == null ? "(private)" : l.room).append(": ").append(l.text).append('\n');
				text(s, "text", b.length() == 0 ? "No messages." : b.toString());
				break;
			}
			default:
				text(s, "error", "Unknown request " + cmd + ".");
		}
	}

	private void banInfo(Session s, Account a) {
		SFSObject o = new SFSObject();
		o.putInt("id", a.id);
		long left = a.banUntil - System.currentTimeMillis();
		o.putLong("until", a.banUntil == Long.MAX_VALUE ? 0 : Math.max(0, left));
		o.putBool("banned", left > 0);
		if (a.banReason != null)
			o.putUtfString("reason", a.banReason);
		send(s, "ban", o);
	}

	/**
	 * Gives an account a role: 0 player, 1 moderator, 2 admin (the server's own administration). A staff
	 * account that is not logged in also moves to the lowest free id below 10, where the game keeps its staff.
	 */
	public synchronized void setRole(int accountId, int role) {
		Account a = accounts.get(accountId);
		if (a != null) {
			a.role = role;
			for (int id = 1; id < 10 && role > 0 && a.id >= 10 && online(a.id) == null; id++)
				if (!accounts.containsKey(id))
					renumber(a, id);
			Session s = online(accountId);
			if (s != null)
				send(s, "profile", profile(a));
		}
	}

	private void renumber(Account a, int id) {
		accounts.remove(a.id);
		for (Account o : accounts.values())
			if (o.buddies.containsKey(a.id))
				o.buddies.put(id, o.buddies.remove(a.id));
		a.id = id;
		accounts.put(id, a);
	}

	/** Sets an account's rating in hundredths (the server's own administration). */
	public synchronized void setRating(int accountId, int rating) {
		Account a = accounts.get(accountId);
		if (a != null) {
			a.rating = rating;
			a.maxScore = Math.max(a.maxScore, rating / 100);
			userChanged(a);
		}
	}

	/** Sets the newest version code of the game and the lowest that may log in (the server's own administration). */
	public synchronized void setVersions(int newest, int lowest) {
		newestVersion = newest;
		lowestVersion = lowest;
	}
}
