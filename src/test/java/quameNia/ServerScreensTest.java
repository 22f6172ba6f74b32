/*
 * Drives the multiplayer and high-score screens through Phone against a GameServerStub that each
 * test starts on ports the system picks and stops afterwards. Tests point the phone at its HTTP
 * port with useServer, or on purpose at an unusable address, then set an account, press menu
 * labels and wait for texts or for the canvas to return. The server creates an account only on a
 * login request, so the first random-player search registers the name and its password, and later
 * requests must match them.
 */
package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServerStub;

/** The screens that ask the game server, against its stand-in on free ports. */
public class ServerScreensTest {

	private GameServerStub server;
	private Phone phone;

	@Before
	public void startServerAndPhone() throws Exception {
		// Port 0 lets the system pick free ports; httpPort() reports the one chosen, and the
		// server hands its game port to clients inside its login replies.
		server = new GameServerStub(0, 0);
		phone = Phone.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private void useServer() throws Exception {
		phone.setServerAddress("127.0.0.1:" + server.httpPort());
	}

	/** MP, then Random Player: the login, then the search for a partner. */
	private void searchRandomPlayer() throws Exception {
		phone.press("MP");
		phone.choose(1);
	}

	@Test
	public void theHiddenAreaPointsTheGameAtTheServerAndHighScoreShowsTheAccount() throws Exception {
		useServer();
		String address = "127.0.0.1:" + server.httpPort();
		// Opening with false throws when the store is missing, so this also proves that the
		// address was stored.
		RecordStore ipStore = RecordStore.openRecordStore("httpip", false);
		assertEquals(address, new String(ipStore.enumerateRecords(null, null, false).nextRecord()));
		assertEquals(address, phone.demo.getCurrentIP());

		phone.setAccount("ann", "pw");
		searchRandomPlayer();
		phone.await("Random player mode active. Waiting for another player");
		phone.awaitCanvas();
		phone.press("Disconnect");
		phone.awaitCanvas();
		long end = System.currentTimeMillis() + 6000; // past the waiting loop's next round
		// For six seconds the canvas must stay current; an alert from the waiting loop would
		// replace it and fail assertSame.
		while (System.currentTimeMillis() < end) {
			assertSame("no alert after Disconnect", phone.canvas(), phone.current());
			Thread.sleep(20);
		}

		phone.press("Options");
		phone.await("Options");
		phone.press("HighScore");
		phone.await("User information:");
		// A fresh account has zero in every figure, and rank is one plus the number of accounts
		// with a higher best score, of which there are none.
		phone.await("Name: ann\nScore: 0\nPowerups taken: 0\nLives lost: 0\nLast session: 00:00:00\nAll sessions: 00:00:00\nRank: 1");
		phone.press("Done");
		phone.await("Options");
	}

	@Test
	public void aFailedOrRefusedHighScoreRequestShowsItsAlertAndDoneLeavesTheWaitingForm() throws Exception {
		String address = "127.0.0.1:" + server.httpPort();
		// Putting a letter in place of the last port digit leaves no usable address, so the
		// request fails with its alert.
		phone.setServerAddress(address.substring(0, address.length() - 1) + "o"); // mistyped
		phone.setAccount("nobody", "pw");
		phone.press("Options");
		phone.await("Options");
		phone.press("HighScore");
		phone.await("Could not retrieve HighScore");
		phone.press("OK");
		phone.awaitCanvas();

		useServer();
		phone.press("Options");
		phone.await("Options");
		phone.press("HighScore");
		// nobody never logged in, so the server has no account for the name and answers Invalid
		// username.
		phone.await("Invalid username! Make sure the username and password are correct!");
		phone.await("Receiving data");
		phone.press("Done");
		phone.await("Options");
	}

	@Test
	public void aRefusedLoginAndAnUnreachableServerShowTheirAlerts() throws Exception {
		useServer();
		phone.setAccount("ann", "pw");
		searchRandomPlayer();
		phone.await("Random player mode active");
		phone.awaitCanvas();
		phone.press("Disconnect");
		phone.awaitCanvas();
		phone = Phone.start(); // the host reads a changed name only at the next start
		useServer();
		// The server keeps the password from ann's first login, so a different one is answered
		// Incorrect password!
		phone.setAccount("ann", "wrong");
		searchRandomPlayer();
		phone.await("Incorrect password!");

		// Once the server is stopped, the next search reaches nothing, giving the timeout alert
		// and then the contact list.
		server.stop();
		phone.press("Ok");
		phone.awaitCanvas();
		searchRandomPlayer();
		phone.await("Connection timeout!");
		phone.await("Contact list");
	}

	@Test
	public void mpWithoutANameWarns() throws Exception {
		phone.press("MP");
		phone.await("Please set name and password in options menu!");
	}

	@Test
	public void enterIdIsLockedInTheDemo() throws Exception {
		phone.setAccount("ann", "pw");
		phone.press("MP");
		phone.choose(0);
		phone.await("Not available in the demo version");
	}
}
