/*
 * Stand-in for the game's server, which is not part of this project and is not rebuilt here. It
 * answers the client as its code expects: the HTTP session service at /mobile/mobile_session.php/
 * (accounts, random-player pairing, messages, account figures) and the co-op game socket
 * (session start, relaying each player's updates to the partner, the enemies, power-ups and
 * bosses of the shared game). Accounts, sessions and messages live in memory. It listens on
 * 127.0.0.1 only.
 *
 * java -cp target/classes server.GameServerStub [httpPort [gamePort]]   (defaults: 80 and 4000)
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServerStub {

	private static final String HOST = "127.0.0.1";
	private static final long PARTNER_TIMEOUT = 30000;
	private static final int[] BOSS_SCORES = { 20, 60, 120, 200 };

	private final HttpServer http;
	private final ServerSocket game;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private final Random random = new Random();
	private int nextMagic = 1000;

	private static final class Account {
		final String name, password;
		int bestScore, powerups, lastSeconds, allSeconds, livesLost;
		Session session; // waiting or running
		boolean checked; // has asked once whether his session is paired
		String unread; // the partner's message, not yet received

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private static final class Session {
		final int magic;
		final Account[] accounts = new Account[2];
		final Player[] players = new Player[2];
		long nextEnemy, nextPowerup;
		int nextBoss, launchedBoss = -1;

		Session(int magic) {
			this.magic = magic;
		}

		Account partnerOf(Account a) {
			return accounts[0] == a ? accounts[1] : accounts[0];
		}
	}

	/** One player's game connection, and what his next packet is to carry. */
	private static final class Player {
		final Socket socket;
		final OutputStream out;
		Session session;
		int number, width, height, lives = -1, flags, score;
		long start;
		int[] enemy, boss; // x, kind, count (and slot for a boss)
		int[] powerup; // slot, x, y
		boolean extra;
		int ack;

		Player(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	public GameServerStub(int httpPort, int gamePort) throws IOException {
		InetAddress local = InetAddress.getByName(HOST);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/mobile/mobile_session.php", exchange -> answer(exchange));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		game = new ServerSocket(gamePort, 50, local);
		Thread acceptor = new Thread(() -> acceptPlayers());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int gamePort() {
		return game.getLocalPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		game.close();
	}

	public static void main(String[] args) throws IOException {
		GameServerStub server = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 80,
				args.length > 1 ? Integer.parseInt(args[1]) : 4000);
		System.out.println("Game server stand-in: HTTP on " + HOST + ":" + server.httpPort() + ", game on " + HOST + ":" + server.gamePort());
	}

	// ---------------------------------------------------------------- HTTP

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = decode(readAll(exchange.getRequestBody()));
		byte[] reply = request(form).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static Map<String, String> decode(String body) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return form;
	}

	private synchronized String request(Map<String, String> form) {
		String name = form.get("username"), password = form.get("password");
		Account account = accounts.get(name);
		boolean login = form.containsKey("coop");
		if (account == null && login && name != null && password != null) {
			account = new Account(name, password);
			accounts.put(name, account);
		}
		if (account == null)
			return "Invalid username";
		if (!account.password.equals(password))
			return login ? "Incorrect password!" : "Invalid password";
		if (form.containsKey("reset")) {
			leave(account);
			return "reset";
		}
		if (login && "1".equals(form.get("PPC")))
			return joinRandom(account);
		if (form.containsKey("check") && "1".equals(form.get("PPC"))) {
			Session s = account.session;
			if (s != null && s.accounts[1] != null)
				return serverInfo(s, account);
			boolean first = !account.checked;
			account.checked = true;
			return first ? "ppc set" : "no ppc at this moment";
		}
		if (form.containsKey("check"))
			return "0"; // the partner by ID is not yet connected: in the demo none ever is
		Account partner = account.session == null ? null : account.session.partnerOf(account);
		if (form.containsKey("coopname"))
			return partner == null ? "Invalid coopname value" : partner.name;
		if (form.containsKey("send")) {
			if (partner == null)
				return "Invalid coopname value";
			partner.unread = form.get("text");
			return "Message sent!";
		}
		if (form.containsKey("receive")) {
			String text = account.unread;
			account.unread = null;
			return text == null ? "No text received" : text;
		}
		if (form.containsKey("highscore")) {
			int rank = 1;
			for (Account other : accounts.values())
				if (other.bestScore > account.bestScore)
					rank++;
			return account.bestScore + "+" + account.powerups + "+" + account.lastSeconds + "+" + account.allSeconds + "+"
					+ account.livesLost + "+" + rank;
		}
		return ""; // what only the full edition's locked flows ask
	}

	private String joinRandom(Account account) {
		if (account.session != null && account.session.players[0] != null)
			return "User already in game! Please select another user.";
		leave(account);
		account.checked = false;
		for (Session s : sessions.values()) {
			if (s.accounts[1] == null && s.accounts[0] != account) {
				s.accounts[1] = account;
				account.session = s;
				return serverInfo(s, account);
			}
		}
		Session s = new Session(nextMagic++);
		s.accounts[0] = account;
		sessions.put(s.magic, s);
		account.session = s;
		return serverInfo(s, account);
	}

	private String serverInfo(Session s, Account account) {
		return s.magic + "+" + HOST + ":" + gamePort() + "+" + (s.accounts[0] == account ? 1 : 2);
	}

	/** Takes the player out of his waiting or running session. */
	private void leave(Account account) {
		Session s = account.session;
		if (s == null)
			return;
		account.session = null;
		Account partner = s.partnerOf(account);
		if (partner == null || partner.session != s)
			sessions.remove(s.magic);
	}

	// ---------------------------------------------------------------- game socket

	private void acceptPlayers() {
		while (!game.isClosed()) {
			try {
				final Player player = new Player(game.accept());
				Thread t = new Thread(() -> play(player));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void play(Player player) {
		try {
			DataInputStream in = new DataInputStream(player.socket.getInputStream());
			int magic = in.readInt();
			player.width = in.readUnsignedShort();
			player.height = in.readUnsignedShort();
			player.number = in.readUnsignedByte();
			Session s = awaitPartner(player, magic);
			if (s == null) {
				player.out.write(0); // read by the client as "Connection timed out"
				player.socket.close();
				return;
			}
			byte[] update = new byte[8];
			while (true) {
				in.readFully(update);
				if (update(player, update))
					break;
			}
		} catch (IOException e) {
			// the player left without saying so
		}
		finish(player);
	}

	/** Registers the player and waits for the partner; both get the session start. */
	private Session awaitPartner(Player player, int magic) throws IOException {
		Session s;
		synchronized (this) {
			s = sessions.get(magic);
			if (s == null || player.number < 1 || player.number > 2)
				return null;
			player.session = s;
			s.players[player.number - 1] = player;
			notifyAll();
			long end = System.currentTimeMillis() + PARTNER_TIMEOUT;
			while (s.players[2 - player.number] == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					s.players[player.number - 1] = null;
					return null;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			Player partner = s.players[2 - player.number];
			int fieldWidth = Math.min(player.width, partner.width), fieldHeight = Math.min(player.height, partner.height);
			byte[] start = new byte[13];
			put(start, 0, fieldWidth * player.number / 3);
			put(start, 2, fieldHeight * 2 / 3);
			put(start, 4, fieldWidth * partner.number / 3);
			put(start, 6, fieldHeight * 2 / 3);
			put(start, 8, fieldWidth);
			put(start, 10, fieldHeight);
			player.width = fieldWidth;
			player.height = fieldHeight;
			player.start = System.currentTimeMillis();
			s.nextEnemy = player.start + 1500;
			s.nextPowerup = player.start + 8000;
			player.out.write(start);
		}
		return s;
	}

	/** Relays one update to the partner, with what the shared game brings; true on the exit flag. */
	private boolean update(Player player, byte[] update) throws IOException {
		synchronized (this) {
			Session s = player.session;
			Player partner = s.players[2 - player.number];
			int flags = update[0] & 0xff, score = ((update[5] & 0xff) << 8) | (update[6] & 0xff), lives = update[7];
			Account account = s.accounts[player.number - 1];
			if (player.lives >= 0 && lives < player.lives)
				account.livesLost += player.lives - lives;
			player.lives = lives;
			if ((flags & 128) != 0) {
				account.powerups++;
				if (partner != null)
					partner.extra = true;
			}
			if ((player.flags & 16) != 0 && (flags & 16) == 0 && partner != null && s.launchedBoss >= 0)
				partner.ack = s.launchedBoss + 1;
			player.flags = flags;
			player.score = score;
			bringEvents(s);
			if ((flags & 8) != 0)
				return true;
			if (partner == null)
				return false;
			byte[] packet = new byte[17];
			packet[0] = (byte) (((flags & 2) != 0 ? 4 : 0) | ((flags & 32) != 0 ? 16 : 0));
			int[] spawn = partner.boss != null ? partner.boss : partner.enemy;
			if (spawn != null) {
				put(packet, 1, spawn[0]);
				packet[3] = (byte) (spawn[1] << 4 | spawn[2]);
			}
			if (partner.boss != null) {
				packet[0] |= 2;
				packet[8] = (byte) (partner.boss[3] + 1);
				partner.boss = null;
			} else {
				partner.enemy = null;
			}
			System.arraycopy(update, 1, packet, 4, 4);
			if (partner.powerup != null) {
				packet[8] |= (byte) ((partner.powerup[0] + 1) << 4);
				put(packet, 9, partner.powerup[1]);
				put(packet, 11, partner.powerup[2]);
				partner.powerup = null;
			}
			if (partner.extra)
				packet[8] |= (byte) 0x80;
			partner.extra = false;
			packet[13] = update[5];
			packet[14] = update[6];
			packet[15] = update[7];
			packet[16] = (byte) partner.ack;
			partner.ack = 0;
			try {
				partner.out.write(packet);
			} catch (IOException e) {
				// the partner has gone; his own thread ends his game
			}
			return false;
		}
	}

	/** At a steady pace both players get the same enemy, now and then a power-up, and a boss at its score. */
	private void bringEvents(Session s) {
		Player a = s.players[0], b = s.players[1];
		if (a == null || b == null)
			return;
		long now = System.currentTimeMillis();
		int width = a.width, height = a.height;
		if (now >= s.nextEnemy) {
			s.nextEnemy = now + 1500;
			int[] enemy = { random.nextInt(width - 24), 1 + random.nextInt(3), 3 + random.nextInt(3) };
			a.enemy = enemy;
			b.enemy = enemy;
		}
		if (now >= s.nextPowerup) {
			s.nextPowerup = now + 12000;
			int[] powerup = { random.nextInt(4), 8 + random.nextInt(width - 32), 24 + random.nextInt(height / 2) };
			a.powerup = powerup;
			b.powerup = powerup;
		}
		if (s.nextBoss < BOSS_SCORES.length && a.score + b.score >= BOSS_SCORES[s.nextBoss]) {
			int[] boss = { random.nextInt(width - 48), 2, 4, s.nextBoss };
			s.launchedBoss = s.nextBoss++;
			a.boss = boss;
			b.boss = boss;
		}
	}

	/** The player's game goes into his account and his connection closes. */
	private void finish(Player player) {
		synchronized (this) {
			Session s = player.session;
			if (s != null && s.players[player.number - 1] == player) {
				Account account = s.accounts[player.number - 1];
				int seconds = (int) ((System.currentTimeMillis() - player.start) / 1000);
				account.bestScore = Math.max(account.bestScore, player.score);
				account.lastSeconds = seconds;
				account.allSeconds += seconds;
				s.players[player.number - 1] = null;
				if (s.players[0] == null && s.players[1] == null)
					sessions.remove(s.magic, s);
				if (account.session == s)
					account.session = null;
			}
		}
		try {
			player.socket.close();
		} catch (IOException e) {
		}
	}

	private static void put(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >> 8);
		buffer[offset + 1] = (byte) value;
	}

	private static String readAll(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
			sb.append((char) c);
		return sb.toString();
	}
}
