/*
 * Acts as the second player over the server's HTTP endpoint and game socket. post sends requests
 * prefixed with the account, and joinRandomGame logs in, joins the socket and then runs two daemon
 * threads. One thread writes an 8-byte state packet about every 33 ms from the volatile fields,
 * which tests set. The other reads the phone's 17-byte packets.
 */
package quameNia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** The other player of a co-op game: a client that speaks the game server's HTTP and socket protocols. */
final class Partner {

	private final int httpPort;
	private final String account;
	private Socket socket;
	volatile int x = 60, y = 120, score, lives = 10;
	final AtomicInteger flags = new AtomicInteger();
	volatile boolean ejectSeen;

	Partner(int httpPort, String name, String password) {
		this.httpPort = httpPort;
		this.account = "username=" + name + "&password=" + password;
	}

	String post(String request) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/mobile/mobile_session.php/").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write((account + "&" + request).getBytes());
		out.close();
		InputStream in = c.getInputStream();
		StringBuffer answer = new StringBuffer();
		for (int ch; (ch = in.read()) != -1;)
			answer.append((char) ch);
		in.close();
		return answer.toString();
	}

	/** Logs in as a random player, joins the game socket and, once the session starts, plays on. */
	void joinRandomGame() throws IOException {
		post("reset=1");
		// The answer is split on '+' into three parts: an int written first, the socket's
		// host:port, and a byte written last.
		String[] info = post("coop=&PPC=1").split("\\+");
		String[] address = info[1].split(":");
		socket = new Socket(address[0], Integer.parseInt(address[1]));
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		out.writeInt(Integer.parseInt(info[0]));
		out.writeShort(176);
		out.writeShort(176);
		out.writeByte(Integer.parseInt(info[2]));
		// The whole 13-byte reply is read before any packet goes out.
		in.readFully(new byte[13]);
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						int f = flags.get();
						// Flags byte, then x, y and score as big-endian 16-bit values, then lives
						// as one byte. For example, x = 300 goes out as 0x01, 0x2C.
						out.write(new byte[] { (byte) f, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) (score >> 8), (byte) score, (byte) lives });
						flags.compareAndSet(f, f & 16); // all but "my boss is alive" are sent once; a flag set meanwhile goes next
						Thread.sleep(33);
					}
				} catch (Exception e) {
				}
			}
		});
		start(new Runnable() {
			public void run() {
				byte[] packet = new byte[17];
				try {
					while (true) {
						in.readFully(packet);
						// Bit 16 of a packet's first byte from the phone sets ejectSeen.
						if ((packet[0] & 16) != 0)
							ejectSeen = true;
					}
				} catch (IOException e) {
				}
			}
		});
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r);
		// As daemons they never keep the JVM alive, and after leave closes the socket their read
		// or write throws and the loop ends.
		t.setDaemon(true);
		t.start();
	}

	void leave() throws IOException {
		socket.close();
	}
}
