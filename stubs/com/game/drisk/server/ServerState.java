// Stand-in for the dRisk game server, which can't be had: the state in memory and one handler per request type.
package com.game.drisk.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

class ServerState {
	static class Account {
		int id, mode;
		String email, password, name;
		int[] stats = new int[8]; // player card keys: win, lose, withdraw, territories won/lost, troops recruited/killed/lost
		Set<Integer> hidden = new HashSet<>(); // finished games removed from this player's list
	}

	static class Game {
		int id, creator, updated, chat, turnTime, turn = -1, turnCount, stage, cardSet;
		boolean done;
		String map, password;
		int[] slots = new int[6];
		byte[] opts = new byte[9]; // mode, drop, skipMax, deployment, cards, combat, fog, supply, randomStart
		byte[] status = new byte[6], skips = new byte[6], cards = new byte[18], owner = new byte[0];
		short[] troops = new short[0];
		List<Turn> replay = new ArrayList<>();
	}

	record Turn(int count, byte[] raw) {}

	record Watcher(int game, int user, DataOutputStream out) {}

	static class Msg {
		int id, game, source, target, time;
		String text;
		Set<Integer> deleted = new HashSet<>();
	}

	private final Map<Integer, Account> accounts = new TreeMap<>();
	private final Map<Integer, Game> games = new TreeMap<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<int[]> friends = new ArrayList<>(); // {user, friend, status 0 invited 1 accepted 2 blocked}
	private final List<int[]> invites = new ArrayList<>(); // {invited user, lobby, inviter}
	private final List<Watcher> watchers = new ArrayList<>();
	private int nextAccount = 100, nextGame = 1, nextMsg = 1, clock;

	// ACCOUNT: mode 0 login, 1 register (active at once), 2 Google
	synchronized void account(DataInputStream in, DataOutputStream out) throws IOException {
		int mode = in.readInt();
		in.readInt();
		String email = str(in), pass = str(in), name = str(in);
		str(in);
		in.readInt();
		str(in);
		line(in);
		Account a = find(email, null);
		int err = -1;
		if (mode != 1 && mode != 2) err = a == null ? 0 : a.mode != 1 ? 8 : a.password.equals(pass) ? -1 : 2;
		else if (a != null) err = mode == 1 ? 3 : a.mode == 2 ? -1 : 7;
		else if (!okName(name) || find(null, name) != null) err = 4;
		else {
			a = new Account();
			a.id = nextAccount++;
			a.mode = mode;
			a.email = email;
			a.password = pass;
			a.name = name;
			accounts.put(a.id, a);
		}
		if (err >= 0) {
			out.writeInt(65537);
			out.writeInt(err);
		} else {
			out.writeInt(65544);
			out.writeInt(a.id);
			wstr(out, a.name);
		}
	}

	// PROFILE: 0 password reset, 1 name, 2 password, 3 add/accept friend, 4 add by name, 5 remove, 6 block, 7 list
	synchronized void profile(DataInputStream in, DataOutputStream out) throws IOException {
		in.readInt();
		int uid = in.readInt(), mode = in.readInt(), rid = uid, err = -1;
		String data = str(in), reply = data;
		Account me = accounts.get(uid);
		if (mode != 0 && me == null) err = 0;
		else if (mode == 0) {
			err = find(data, null) == null ? 0 : -1; // the stand-in mails nothing
			rid = 0;
		} else if (mode == 1) {
			Account o = find(null, data);
			if (!okName(data) || o != null && o != me) err = 4;
			else me.name = data;
		} else if (mode == 2) {
			me.password = data;
			reply = "";
		} else if (mode == 7) reply = friendList(uid);
		else if (mode >= 3 && mode <= 6) {
			Account f = mode == 4 ? find(null, data) : accounts.get(num(data));
			int[] ours = f == null ? null : link(uid, f.id), theirs = f == null ? null : link(f.id, uid);
			if (f == null || f == me) err = 0;
			else if (mode == 5 || mode == 6) {
				friends.remove(ours);
				if (theirs != null && theirs[2] != 2) friends.remove(theirs);
				reply = mode == 5 ? "" : rec(add(uid, f.id, 2));
			} else if (theirs != null && theirs[2] == 0) {
				theirs[2] = 1;
				friends.remove(ours);
				reply = rec(add(uid, f.id, 1)) + rec(theirs);
			} else if (ours != null && ours[2] != 2) err = 1;
			else {
				friends.remove(ours);
				reply = rec(add(uid, f.id, 0));
			}
			if (f != null) rid = f.id;
			if (mode == 4) mode = 3; // the client only handles the answer as mode 3
		} else err = 0;
		if (err >= 0) {
			out.writeInt(65537);
			out.writeInt(err);
		} else {
			out.writeInt(65584);
			out.writeInt(rid);
			out.writeInt(mode);
			wstr(out, reply);
		}
	}

	// LIST_USER / LIST_NOTIFICATION / LIST_INVITES: games changed since the client's stamps, gone ones as NOGAME
	synchronized void list(DataInputStream in, DataOutputStream out, int type) throws IOException {
		int uid = in.readInt();
		Map<Integer, Integer> stamps = new HashMap<>();
		for (int n = in.readInt(); n > 0; n--) {
			stamps.put(in.readInt(), in.readInt());
			in.readShort();
		}
		Map<Integer, Integer> cur = new TreeMap<>(); // game -> inviter
		if (type == 65569) {
			for (int[] v : invites) if (v[0] == uid) cur.put(v[1], v[2]);
		} else for (Game g : games.values()) if (seat(g, uid) >= 0 && !hidden(uid, g.id)) cur.put(g.id, 0);
		List<Integer> ids = new ArrayList<>(); // negative id: gone
		for (int id : cur.keySet()) if (!Objects.equals(stamps.get(id), games.get(id).updated)) ids.add(id);
		for (int id : stamps.keySet()) if (!cur.containsKey(id)) ids.add(-id);
		out.writeInt(type);
		if (type == 65569) {
			out.writeInt(ids.size());
			for (int id : ids) {
				int src = id > 0 ? cur.get(id) : 0;
				out.writeInt(src);
				wline(out, src > 0 ? name(src) : "");
			}
		}
		entries(out, ids);
	}

	// LIST_BROWSE: open lobbies matching the filter, newest first, 10 per page below the offset id
	synchronized void browse(DataInputStream in, DataOutputStream out) throws IOException {
		int offset = in.readInt();
		in.readInt();
		boolean pw = in.readBoolean(), full = in.readBoolean(), ai = in.readBoolean();
		int[] mode = ints(in, in.readInt());
		Set<String> maps = new HashSet<>();
		for (int n = in.readInt(); n > 0; n--) maps.add(line(in));
		int own = in.readInt(), place = in.readInt();
		int[] fog = ints(in, in.readInt()), supply = ints(in, in.readInt()), cards = ints(in, in.readInt()),
				combat = ints(in, in.readInt()), time = ints(in, in.readInt()), seats = ints(in, in.readInt());
		List<Integer> ids = new ArrayList<>(), page = new ArrayList<>();
		for (Game g : games.values()) {
			int open = 0, bots = 0, used = 0;
			for (int s : g.slots) {
				if (s == 0) open++;
				if (Math.abs(s) == 1) bots++;
				if (Math.abs(s) != 2) used++;
			}
			if (g.turn == -1 && (pw || g.password.isEmpty()) && (full || open > 0) && (ai || bots == 0)
					&& any(mode, g.opts[0]) && (maps.isEmpty() || maps.contains(g.map))
					&& (own == 0 || (g.opts[3] & own) != 0) && (place == 0 || (g.opts[3] & place) != 0)
					&& any(fog, g.opts[6]) && any(supply, g.opts[7]) && any(cards, g.opts[4])
					&& any(combat, g.opts[5]) && any(time, g.turnTime) && any(seats, used)) ids.add(0, g.id);
		}
		for (int id : ids) if (id < offset && page.size() < 10) page.add(id);
		out.writeInt(65554);
		out.writeInt(ids.size());
		entries(out, page);
	}

	synchronized void loadLobby(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt();
		in.readInt();
		Game g = games.get(id);
		if (g == null || g.turn != -1) {
			reply(out, 65537, id, g == null ? 131073 : 131077);
			return;
		}
		out.writeInt(65539);
		out.writeInt(id);
		out.writeInt(g.updated);
		quick(out, g);
		settings(out, g);
	}

	// LOAD GAME: full state plus the replay turns from the client's unwatched turn count on
	synchronized void loadGame(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt(), uid = in.readInt(), from = in.readInt();
		Game g = games.get(id);
		int me = g == null ? -1 : seat(g, uid);
		int err = g == null ? 131073 : g.turn == -1 ? 131077 : me < 0 || hidden(uid, id) ? 131079 : g.status[me] == 3 ? 131081 : 0;
		if (err != 0) {
			reply(out, 65537, id, err);
			return;
		}
		out.writeInt(196609);
		head(out, g);
		out.writeShort(g.cardSet);
		out.writeByte(g.owner.length);
		players(out, g);
		out.write(g.cards);
		out.write(g.owner);
		for (short t : g.troops) out.writeShort(t);
		settings(out, g);
		List<Turn> turns = g.replay.stream().filter(t -> t.count() >= from).toList();
		out.writeInt(turns.size());
		for (Turn t : turns) out.write(t.raw());
	}

	// POST GAME: the creator's first post starts the lobby, later posts only from the player whose turn it is
	synchronized void postGame(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt(), uid = in.readInt(), turn = in.readByte(), count = in.readShort(), stage = in.readByte(),
				cardSet = in.readShort(), t = in.readUnsignedByte(), users = 0;
		int[] slots = ints(in, 6);
		for (int s : slots) if (user(s)) users++;
		byte[] st = new byte[6], status = bytes(in, users), cards = bytes(in, 18), owner = bytes(in, t);
		for (int i = 0, k = 0; i < 6; i++) if (user(slots[i])) st[i] = status[k++];
		short[] troops = new short[t];
		for (int i = 0; i < t; i++) troops[i] = in.readShort();
		int[] stats = ints(in, 3 * in.readInt()); // slot, key, value
		List<Turn> turns = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			int c = in.readShort(), l;
			d.writeShort(c);
			d.writeByte(in.readByte());
			d.writeByte(l = in.readUnsignedByte());
			d.write(bytes(in, 3 * l));
			int e = in.readUnsignedShort();
			d.writeShort(e);
			d.write(bytes(in, 5 * e));
			turns.add(new Turn(c, b.toByteArray()));
		}
		Game g = games.get(id);
		int me = g == null ? -1 : seat(g, uid), next = slotOf(slots, turn), err;
		if (g == null) err = 131073;
		else if (g.turn == -1) err = g.creator == uid ? 0 : 131079;
		else if (me < 0) err = 131079;
		else if (g.status[me] == 3) err = 65545;
		else if (g.done || g.slots[slotOf(g.slots, g.turn)] != uid) err = 131080;
		else err = next >= 0 && g.status[next] == 3 && user(slots[next]) && st[next] != 3 ? 131081 : 0;
		if (err != 0) {
			reply(out, err == 65545 ? 65545 : 65537, id, err);
			return;
		}
		for (int i = 0; i < 6; i++) {
			if (g.turn != -1 && g.status[i] == 3 && Math.abs(g.slots[i]) == Math.abs(slots[i])) { // withdrawn meanwhile
				slots[i] = -Math.abs(slots[i]);
				st[i] = 3;
			}
		}
		for (int i = 0; i + 2 < stats.length; i += 3) {
			Account a = stats[i] >= 0 && stats[i] < 6 && stats[i + 1] >= 0 && stats[i + 1] < 5 ? account(slots[stats[i]]) : null;
			if (a != null) a.stats[stats[i + 1] + 3] += stats[i + 2];
		}
		if (g.turn == -1) invites.removeIf(v -> v[1] == id);
		g.slots = slots;
		g.status = st;
		g.turn = turn;
		g.turnCount = count;
		g.stage = stage;
		g.cardSet = cardSet;
		g.cards = cards;
		g.owner = owner;
		g.troops = troops;
		g.replay.addAll(turns);
		if (over(slots)) finish(g);
		changed(g);
		reply(out, 65540, id, g.updated);
	}

	// POST LOBBY: create (id 0) or, by the creator, update settings and non-user slots
	synchronized void postLobby(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt(), uid = in.readInt();
		int[] slots = ints(in, 6);
		Game n = new Game(), g = id == 0 ? n : games.get(id);
		n.map = line(in);
		n.password = line(in);
		n.opts[0] = in.readByte();
		n.turnTime = in.readInt();
		in.readFully(n.opts, 1, 8);
		int err = account(uid) == null ? 131089 : g == null ? 131073 : g.turn != -1 ? 131077 : id != 0 && g.creator != uid ? 131079 : 0;
		if (err != 0) {
			reply(out, 65537, id, err);
			return;
		}
		if (id == 0) {
			g.id = nextGame++;
			g.creator = uid;
			games.put(g.id, g);
		}
		g.map = n.map;
		g.password = n.password;
		g.turnTime = n.turnTime;
		g.opts = n.opts;
		for (int i = 0; i < 6; i++) {
			int v = slots[i], s = g.slots[i];
			if (!(user(s) && Math.abs(s) != uid) && (v >= 0 && v <= 2 || v == uid)) g.slots[i] = v;
		}
		changed(g);
		reply(out, 65540, g.id, g.updated);
	}

	// POST SLOT: join, move within or (slot -1) leave a lobby
	synchronized void postSlot(DataInputStream in, DataOutputStream out) throws IOException {
		int id = in.readInt(), uid = in.readInt(), slot = in.readInt();
		String pw = line(in);
		Game g = games.get(id);
		int cur = g == null ? -1 : seat(g, uid);
		int err = g == null ? 131073 : g.turn != -1 ? 131077 : account(uid) == null ? 131089
				: cur < 0 && !g.password.isEmpty() && !g.password.equals(pw) ? 131088
				: slot > 5 || slot >= 0 && slot != cur && g.slots[slot] != 0 ? 131076 : 0;
		if (err == 0) {
			if (cur >= 0) g.slots[cur] = 0;
			if (slot >= 0) g.slots[slot] = uid;
			changed(g);
		}
		reply(out, err == 0 ? 65540 : 65537, id, err == 0 ? g.updated : err);
	}

	// POST WITHDRAW: leave/delete a lobby, withdraw from a game, or remove a finished game from the list (65545)
	synchronized void withdraw(DataInputStream in, DataOutputStream out) throws IOException {
		int uid = in.readInt();
		int[] ids = ints(in, in.readInt());
		out.writeInt(65543);
		out.writeInt(ids.length);
		for (int id : ids) {
			Game g = games.get(id);
			int me = g == null ? -1 : seat(g, uid), code = 65540, val = 0;
			if (me < 0 || hidden(uid, id)) {
				code = 65537;
				val = g == null ? 131073 : 131079;
			} else if (g.turn == -1) {
				if (g.creator == uid) {
					games.remove(id);
					invites.removeIf(v -> v[1] == id);
				} else g.slots[me] = 0;
			} else if (g.done || g.slots[me] < 0) {
				account(uid).hidden.add(id);
				code = 65545;
			} else if (g.slots[slotOf(g.slots, g.turn)] == uid && connected(g) > 1) {
				code = 65537;
				val = 131080;
			} else {
				g.slots[me] = -uid;
				g.status[me] = 3;
				account(uid).stats[2]++;
				if (over(g.slots)) finish(g);
			}
			if (code == 65540) {
				changed(g);
				val = g.updated;
			}
			reply(out, code, id, val);
		}
	}

	synchronized void invite(DataInputStream in, DataOutputStream out) throws IOException {
		int uid = in.readInt(), id = in.readInt();
		int[] to = ints(in, in.readInt());
		Game g = games.get(id);
		out.writeInt(65571);
		for (int t : to) {
			boolean ok = g != null && g.turn == -1 && t >= 100 && t != uid && account(t) != null && account(uid) != null && seat(g, t) < 0;
			if (ok) {
				invites.removeIf(v -> v[0] == t && v[1] == id);
				invites.add(new int[] {t, id, uid});
			}
			out.writeInt(ok ? 65571 : 131089);
		}
	}

	synchronized void deleteInvites(DataInputStream in, DataOutputStream out) throws IOException {
		int uid = in.readInt();
		int[] ids = ints(in, in.readInt());
		out.writeInt(65570);
		for (int id : ids) {
			invites.removeIf(v -> v[0] == uid && v[1] == id);
			out.writeInt(65570);
		}
	}

	// DELETE MESSAGE: type 0 whole conversations (other users' ids), 1 single messages; hidden for this user only
	synchronized void deleteMessages(DataInputStream in, DataOutputStream out) throws IOException {
		int uid = in.readInt(), type = in.readInt();
		int[] ids = ints(in, in.readInt());
		out.writeInt(65575);
		for (int x : ids) {
			boolean ok = type == 0;
			for (Msg m : msgs) {
				if (m.game == -1 && (m.source == uid || m.target == uid) && (type == 0 ? m.source == x || m.target == x : m.id == x)) {
					m.deleted.add(uid);
					ok = true;
				}
			}
			out.writeInt(ok ? 65575 : 131073);
		}
	}

	// CHAT load/post: game chat (gameID > 0) or private messages (gameID -1); post answers the new message first
	synchronized void chat(DataInputStream in, DataOutputStream out, boolean post) throws IOException {
		int gid = Math.max(in.readInt(), -1), uid = in.readInt(), since = in.readInt(), err = 0;
		Msg mine = null;
		if (post) {
			Msg m = new Msg();
			m.game = in.readInt();
			m.source = in.readInt();
			line(in); // private: the recipient's name
			m.target = in.readInt();
			m.text = line(in);
			Game g = games.get(m.game);
			err = account(m.source) == null || m.game < 0 && (m.target < 100 || m.target == m.source || account(m.target) == null) ? 131089
					: m.game >= 0 && g == null ? 131073 : 0;
			if (err == 0) {
				m.game = Math.max(m.game, -1);
				m.id = nextMsg++;
				m.time = tick();
				msgs.add(m);
				mine = m;
				if (g != null) g.chat = m.time;
				push(m.game, m.game < 0 ? m.target : 0, 65560, m.game, 0);
			}
		}
		if (err != 0) {
			reply(out, 65537, gid, err);
			return;
		}
		List<Msg> l = new ArrayList<>();
		for (Msg m : msgs) {
			if (m != mine && m.time > since && m.game == gid && !m.deleted.contains(uid)
					&& (m.target == 0 || m.target == uid || m.source == uid)) l.add(m);
		}
		int cap = gid < 0 ? 100 : 30;
		if (l.size() > cap) l = new ArrayList<>(l.subList(l.size() - cap, l.size()));
		if (mine != null) l.add(0, mine);
		out.writeInt(post ? 65559 : 65558);
		out.writeInt(l.size());
		for (Msg m : l) {
			out.writeInt(m.id);
			out.writeInt(m.game);
			out.writeInt(m.source);
			wline(out, name(m.game < 0 && m.source == uid ? m.target : m.source)); // private: the other party
			out.writeInt(m.target);
			wline(out, m.text);
			out.writeInt(m.time);
			out.writeInt(time());
		}
	}

	synchronized void playerCard(DataInputStream in, DataOutputStream out) throws IOException {
		Account a = accounts.get(in.readInt());
		out.writeInt(65568);
		wline(out, a == null ? "" : a.name);
		out.writeInt(a == null ? 0 : 8);
		for (int i = 0; a != null && i < 8; i++) {
			out.writeInt(i);
			out.writeInt(a.stats[i]);
		}
	}

	// LEADERBOARD: board 0 rating, 1 wins; players with a finished game are ranked
	synchronized void leaderboard(DataInputStream in, DataOutputStream out) throws IOException {
		Account me = accounts.get(in.readInt());
		int board = in.readInt(), start = Math.max(in.readInt(), 0), amount = Math.max(in.readInt(), 0);
		List<Account> ranked = new ArrayList<>();
		for (Account a : accounts.values()) if (a.stats[0] + a.stats[1] + a.stats[2] > 0) ranked.add(a);
		ranked.sort(Comparator.comparingInt((Account a) -> -score(a, board)));
		out.writeInt(65585);
		out.writeBoolean(me != null);
		if (me != null) entry(out, board, ranked, me);
		out.writeInt(ranked.size());
		List<Account> page = ranked.subList(Math.min(start, ranked.size()), Math.min(start + amount, ranked.size()));
		out.writeInt(page.size());
		for (Account a : page) entry(out, board, ranked, a);
	}

	// PERSISTENT (51888): int 65552, gameID (-1 = messages), userID; then keep-alive ints until 0
	void persistent(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readInt() != 65552) return;
		Watcher w = new Watcher(in.readInt(), in.readInt(), out);
		synchronized (this) {
			watchers.add(w);
		}
		try {
			while (in.readInt() != 0) {
				// keep-alive
			}
		} finally {
			synchronized (this) {
				watchers.remove(w);
			}
		}
	}

	private void push(int game, int user, int protocol, int code, int updated) {
		watchers.removeIf(w -> {
			if (w.game() != game || user != 0 && w.user() != user) return false;
			try {
				w.out().writeInt(protocol);
				w.out().writeInt(code);
				if (protocol == 65552) w.out().writeInt(updated);
				w.out().flush();
				return false;
			} catch (IOException e) {
				return true;
			}
		});
	}

	private void changed(Game g) {
		g.updated = tick();
		push(g.id, 0, 65552, g.id, g.updated);
	}

	private void finish(Game g) {
		g.done = true;
		int w = -1;
		for (int i = 5; i >= 0; i--) if (g.slots[i] > 0 && g.slots[i] != 2) w = i;
		for (int i = 0; i < 6; i++) {
			Account a = user(g.slots[i]) && g.status[i] != 3 ? account(g.slots[i]) : null;
			if (a != null) a.stats[i == w ? 0 : 1]++;
		}
	}

	private int connected(Game g) {
		int n = 0;
		for (int i = 0; i < 6; i++) if (user(g.slots[i]) && g.status[i] != 3) n++;
		return n;
	}

	private static boolean over(int[] slots) {
		int alive = 0;
		for (int s : slots) if (s == 1 || s >= 100) alive++;
		return alive <= 1;
	}

	// slot index of the turn-th non-closed slot
	private static int slotOf(int[] slots, int turn) {
		for (int i = 0; i < 6; i++) if (Math.abs(slots[i]) != 2 && turn-- == 0) return i;
		return 0;
	}

	private void entries(DataOutputStream out, List<Integer> ids) throws IOException {
		out.writeInt(ids.size());
		for (int id : ids) {
			out.writeInt(id > 0 ? 196610 : 196613);
			if (id > 0) quick(out, games.get(id));
			else out.writeInt(-id);
		}
	}

	private void head(DataOutputStream out, Game g) throws IOException {
		out.writeInt(g.id);
		out.writeInt(g.updated);
		out.writeInt(time());
		out.writeInt(g.chat);
		out.writeByte(g.done ? -2 : g.turn);
		out.writeShort(g.turnCount);
		out.writeByte(g.stage);
	}

	private void quick(DataOutputStream out, Game g) throws IOException {
		head(out, g);
		settings(out, g);
		players(out, g);
	}

	private void settings(DataOutputStream out, Game g) throws IOException {
		wline(out, g.map);
		wline(out, g.password);
		out.writeByte(g.opts[0]);
		out.writeInt(g.turnTime);
		out.write(g.opts, 1, 8);
	}

	private void players(DataOutputStream out, Game g) throws IOException {
		out.writeInt(g.creator);
		StringJoiner names = new StringJoiner("\0");
		ByteArrayOutputStream st = new ByteArrayOutputStream(), sk = new ByteArrayOutputStream();
		for (int i = 0; i < 6; i++) {
			out.writeInt(g.slots[i]);
			if (!user(g.slots[i])) continue;
			names.add(name(g.slots[i]));
			st.write(g.status[i]);
			sk.write(g.skips[i]);
		}
		if (st.size() == 0) { // the client reads one empty name
			st.write(0);
			sk.write(0);
		}
		wline(out, names.toString());
		out.write(st.toByteArray());
		out.write(sk.toByteArray());
	}

	private String friendList(int uid) {
		StringBuilder sb = new StringBuilder();
		for (int[] r : friends) {
			int[] back = link(uid, r[0]);
			if (r[0] == uid || r[1] == uid && r[2] == 0 && (back == null || back[2] != 2)) sb.append(rec(r));
		}
		return sb.toString();
	}

	private int[] link(int user, int friend) {
		for (int[] r : friends) if (r[0] == user && r[1] == friend) return r;
		return null;
	}

	private int[] add(int user, int friend, int status) {
		int[] r = {user, friend, status};
		friends.add(r);
		return r;
	}

	private String rec(int[] r) {
		String a = name(r[0]), b = name(r[1]);
		return "[" + r[0] + ":" + a.length() + ":" + a + ":" + r[1] + ":" + b.length() + ":" + b + ":" + r[2] + "]";
	}

	private static int score(Account a, int board) {
		return board == 1 ? a.stats[0] : 1000 + 25 * a.stats[0] - 10 * a.stats[1] - 15 * a.stats[2];
	}

	private static void entry(DataOutputStream out, int board, List<Account> ranked, Account a) throws IOException {
		int s = score(a, board), rank = 1;
		for (Account r : ranked) if (score(r, board) > s) rank++;
		boolean in = ranked.contains(a);
		out.writeInt(board);
		out.writeInt(in ? rank : -1);
		out.writeInt(in ? s : Integer.MIN_VALUE);
		out.writeInt(a.id);
		wline(out, a.name);
	}

	private Account find(String email, String name) {
		for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email) || a.name.equalsIgnoreCase(name)) return a;
		return null;
	}

	private Account account(int id) {
		return accounts.get(Math.abs(id));
	}

	private String name(int id) {
		Account a = account(id);
		return a == null ? "?" : a.name;
	}

	private boolean hidden(int uid, int game) {
		Account a = accounts.get(uid);
		return a != null && a.hidden.contains(game);
	}

	private static int seat(Game g, int uid) {
		for (int i = 0; i < 6; i++) if (uid >= 100 && Math.abs(g.slots[i]) == uid) return i;
		return -1;
	}

	private static boolean user(int slot) {
		return Math.abs(slot) >= 100;
	}

	// names go into NUL-separated, line-terminated lists
	private static boolean okName(String s) {
		return !s.isBlank() && !s.matches("(?s).*[\\x00\\n\\r].*");
	}

	private static boolean any(int[] set, int v) {
		for (int x : set) if (x == v) return true;
		return set.length == 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private int time() {
		return Math.max(now(), clock);
	}

	// strictly increasing server time, so "newer than" is exact for chat and game updates
	private int tick() {
		return clock = Math.max(clock + 1, now());
	}

	private static int[] ints(DataInputStream in, int n) throws IOException {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = in.readInt();
		return a;
	}

	private static byte[] bytes(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static String str(DataInputStream in) throws IOException {
		return new String(bytes(in, in.readInt()), StandardCharsets.ISO_8859_1);
	}

	private static String line(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.readByte()) != '\n'; ) b.write(c);
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static void wstr(DataOutputStream out, String s) throws IOException {
		out.writeInt(s.length());
		out.writeBytes(s);
	}

	private static void wline(DataOutputStream out, String s) throws IOException {
		out.writeBytes(s + "\n");
	}

	private static void reply(DataOutputStream out, int code, int id, int value) throws IOException {
		out.writeInt(code);
		out.writeInt(id);
		out.writeInt(value);
	}
}
