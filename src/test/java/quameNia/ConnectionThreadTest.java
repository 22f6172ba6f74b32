package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** The session's connection thread reading what the game server sends, here from a stream that ends. */
public class ConnectionThreadTest {

	private Phone phone;

	@Before
	public void startThePhone() throws Exception {
		phone = Phone.start();
	}

	@Test
	public void aConnectionClosedBeforeTheSessionStartsEndsTheWait() throws Exception {
		ConnectionThread connection = new ConnectionThread(null, new ByteArrayInputStream(new byte[0]), null, phone.demo);
		connection.start();
		phone.await("Connection timed out");
		connection.join(5000);
		assertFalse(connection.isAlive());
	}

	@Test
	public void aPacketCutOffByTheClosedConnectionIsNotTakenAndTheThreadEnds() throws Exception {
		phone.world().createPlayerShip();
		SpaceRocketSprite ship = phone.world().getPlayerShip();
		byte[] sent = new byte[13 + 17 + 4]; // the session start, one packet, then the start of another
		sent[8] = (byte) (GraphicsManager.screenWidth >> 8);
		sent[9] = (byte) GraphicsManager.screenWidth;
		sent[10] = (byte) (GraphicsManager.screenHeight >> 8);
		sent[11] = (byte) GraphicsManager.screenHeight;
		sent[13 + 14] = 5; // the partner's score
		sent[13 + 17] = 4; // the cut packet's fire flag
		ConnectionThread connection = new ConnectionThread(null, new ByteArrayInputStream(sent), null, phone.demo);
		connection.setOtherRocket(ship);
		connection.start();
		connection.join(5000);
		assertFalse(connection.isAlive());
		assertEquals(5, ship.getLives());
		assertFalse(connection.takeFireReceived());
	}
}
