/*
 * Plays a co-op session end to end against GameServerStub, with the emulated phone as one player
 * and a Partner client as the other. Before each test the phone is pointed at the server, logged
 * in as one account and put into random player mode, and the partner then joins. Each test waits
 * until the world is ready and the start screen is gone. Afterwards the partner's socket and the
 * server are closed.
 */
package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServerStub;

/** A co-op game against the server's stand-in, the partner being a second client. */
public class MultiplayerTest {

	private GameServerStub server;
	private Phone phone;
	private Partner partner;

	@Before
	public void startASession() throws Exception {
		server = new GameServerStub(0, 0);
		phone = Phone.start();
		phone.setServerAddress("127.0.0.1:" + server.httpPort());
		phone.setAccount("ann", "pw");
		phone.press("MP");
		// Index 1 of the list that MP opens turns on random player mode, as the next await checks.
		phone.choose(1);
		phone.await("Random player mode active");
		partner = new Partner(server.httpPort(), "bob", "pw");
		partner.joinRandomGame();
		phone.waitUntil("the session to start", new Phone.Condition() {
			public boolean holds() {
				return phone.world().isReady() && !phone.status().onStartScreen;
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		partner.leave();
		server.stop();
	}

	@Test
	public void thePartnersShipMovesAndItsScoreReachesTheHud() throws Exception {
		// These values go out in the partner's next packets.
		partner.x = 100;
		partner.y = 90;
		partner.score = 7;
		partner.lives = 9;
		final SpaceRocketSprite other = phone.world().getPartnerShip();
		phone.waitUntil("the partner's move and score", new Phone.Condition() {
			public boolean holds() {
				// The partner's score arrives as the other ship's lives and its lives as the
				// ship's health, so 7 and 9 are checked that way round. Positions are compared
				// within 8 pixels.
				return Math.abs(other.getX() - 100) < 8 && Math.abs(other.getY() - 90) < 8 && other.getLives() == 7 && other.getHealth() == 9;
			}
		});
		assertEquals("bob", phone.canvas().getPlayerName());
	}

	@Test
	public void theServersEnemiesAndBossesAppear() throws Exception {
		// The enemies array is private, so it is read by reflection.
		Field f = GraphicsManager.class.getDeclaredField("enemies");
		f.setAccessible(true);
		final Object[] enemies = (Object[]) f.get(phone.world());
		phone.waitUntil("an enemy from the server", new Phone.Condition() {
			public boolean holds() {
				for (int i = 0; i < enemies.length; i++)
					if (((EnemySprite) enemies[i]).isVisible())
						return true;
				return false;
			}
		});
		// With the partner's score raised to 20, the test waits for boss 0 to be the launched one
		// and visible.
		partner.score = 20;
		final BossSprite boss = phone.world().getBoss(0);
		phone.waitUntil("the first boss", new Phone.Condition() {
			public boolean holds() {
				return phone.world().getLaunchedBoss() == 0 && boss.isVisible();
			}
		});
		// Partner keeps bit 16 set in every packet, and the sleep lets several such packets go out
		// before the flags drop to 0.
		partner.flags.set(16); // the partner's boss is alive...
		Thread.sleep(200);
		partner.flags.set(0); // ...and killed there: it goes up in flames here too
		phone.waitUntil("the boss killed by the partner", new Phone.Condition() {
			public boolean holds() {
				return !boss.isVisible();
			}
		});
	}

	/** The shield for three seconds, so that the server's enemies take no life meanwhile. */
	private void shield() {
		phone.world().getPlayerShip().startCooldown();
	}

	@Test
	public void poundGivesTheOtherPlayerALife() throws Exception {
		// The pound key gives one life away: the phone drops to 9 and its outgoing packet carries
		// bit 16, which sets ejectSeen on the partner.
		shield();
		phone.keyDown(Canvas.KEY_POUND);
		phone.keyUp(Canvas.KEY_POUND);
		phone.waitUntil("a life given", new Phone.Condition() {
			public boolean holds() {
				return phone.status().lives == 9 && partner.ejectSeen;
			}
		});
		shield(); // anew: a hit now would hide the life
		// Bit 32 is sent once by the partner and gives the phone a life back, taking it to 10.
		partner.flags.set(32);
		phone.waitUntil("a life received", new Phone.Condition() {
			public boolean holds() {
				return phone.status().lives == 10;
			}
		});
	}

	@Test
	public void messagesGoBothWays() throws Exception {
		phone.press("Send");
		phone.await("Enter text to send to the other player");
		// The text holds + and &, and the partner reads it back unchanged, so both the sending and
		// the server's storage keep those characters.
		phone.type(new String[] { "ok 2+2 & go" });
		phone.press("Send");
		phone.await("Message sent!");
		assertEquals("ok 2+2 & go", partner.post("receive=1"));

		// The request is form-encoded, so "+" arrives as a space and the phone must show "hello
		// ann".
		partner.post("send=1&text=hello+ann");
		phone.waitUntil("the message", new Phone.Condition() {
			public boolean holds() {
				return "hello ann".equals(phone.demo.getHttpSend().getReceivedMessage());
			}
		});
		phone.awaitCanvas();
		phone.press("Received");
		phone.await("hello ann");
		phone.press("Back");
		phone.awaitCanvas();
	}

	@Test
	public void afterAFailedMessageRequestDisconnectEndsTheSessionAtOnce() throws Exception {
		// With the HTTP server down, the next request for messages fails, and Disconnect must
		// still reach Results within 15 seconds.
		server.stop(); // requests fail; the game's own connection stays
		Thread.sleep(6000); // past the next request for messages
		long start = System.currentTimeMillis();
		phone.press("Disconnect");
		phone.await("Results");
		assertTrue(System.currentTimeMillis() - start < 15000);
	}

	@Test
	public void disconnectShowsTheResultsAndTheAccountHoldsTheGame() throws Exception {
		partner.score = 7;
		shield();
		phone.keyDown(Canvas.KEY_POUND);
		phone.keyUp(Canvas.KEY_POUND);
		phone.waitUntil("the partner's score", new Phone.Condition() {
			public boolean holds() {
				return phone.world().getPartnerShip().getLives() == 7 && phone.status().lives == 9;
			}
		});
		phone.press("Disconnect");
		phone.await("Results");
		// The life given with pound counts as one life lost in the results.
		phone.await("Lives lost: 1");
		phone.await("Partner's score: 7");
		phone.press("Done");
		phone.awaitCanvas();
		// SP on the canvas again shows that the game is back to single player after Done.
		assertTrue(phone.labels().contains("SP"));

		phone.press("Options");
		phone.await("Options");
		phone.press("HighScore");
		phone.await("User information:");
		phone.await("Lives lost: 1");
	}
}
