// Stand-in for the dRisk game server, which can't be had: sockets on 51886 (requests), 51887 (notification poll), 51888 (push).
package com.game.drisk.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DriskServer {
	public static final int PORT = 51886, NOTIFY_PORT = 51887, PERSISTENT_PORT = 51888;

	private final ServerState state = new ServerState();
	private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private volatile int newestVersion;

	public static DriskServer start() throws IOException {
		return start("127.0.0.1");
	}

	public static DriskServer start(String host) throws IOException {
		DriskServer s = new DriskServer();
		try {
			for (int port : new int[] {PORT, NOTIFY_PORT, PERSISTENT_PORT}) {
				ServerSocket ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(host, port));
				s.listeners.add(ss);
				thread(() -> s.accept(ss, port));
			}
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	// clients older than this are told to update (65557) instead of being answered
	public void requireVersion(int version) {
		newestVersion = version;
	}

	public void stop() {
		for (Closeable c : listeners) close(c);
		for (Closeable c : open) close(c);
	}

	// optional argument: the address to bind, e.g. 0.0.0.0 for a device on the network
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		start(host);
		System.out.println("dRisk stand-in server on " + host + " ports 51886-51888");
		Thread.currentThread().join();
	}

	private void accept(ServerSocket ss, int port) {
		while (!ss.isClosed()) {
			try {
				Socket c = ss.accept();
				open.add(c);
				thread(() -> serve(c, port));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// 51886 gets one request per connection, 51887 four in a row: both loop until the client closes
	private void serve(Socket c, int port) {
		try (c) {
			c.setSoTimeout(port == PERSISTENT_PORT ? 90000 : 30000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
			if (port == PERSISTENT_PORT) state.persistent(in, out);
			else while (dispatch(in.readInt(), in, out)) out.flush();
		} catch (IOException | RuntimeException e) {
			// end of stream, timeout or a malformed request: the connection ends
		} finally {
			open.remove(c);
		}
	}

	private boolean dispatch(int type, DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readInt() < newestVersion) { // client version
			out.writeInt(65557);
			out.writeInt(newestVersion);
			out.flush();
			in.transferTo(OutputStream.nullOutputStream()); // the rest of the request: closing on it would reset the client's send
			return false;
		}
		ServerState s = state;
		switch (type) {
			case 65544 -> s.account(in, out);
			case 65584 -> s.profile(in, out);
			case 65553, 65572, 65569 -> s.list(in, out, type);
			case 65554 -> s.browse(in, out);
			case 65538 -> s.loadGame(in, out);
			case 65539 -> s.loadLobby(in, out);
			case 65540 -> s.postGame(in, out);
			case 65541 -> s.postLobby(in, out);
			case 65542 -> s.postSlot(in, out);
			case 65543 -> s.withdraw(in, out);
			case 65571 -> s.invite(in, out);
			case 65570 -> s.deleteInvites(in, out);
			case 65575 -> s.deleteMessages(in, out);
			case 65558, 65559 -> s.chat(in, out, type == 65559);
			case 65568 -> s.playerCard(in, out);
			case 65585 -> s.leaderboard(in, out);
			default -> {
				return false;
			}
		}
		return true;
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "drisk-server");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
