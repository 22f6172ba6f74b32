/*
 * Plays single-player games through Phone and checks what they leave in the record stores: the
 * high-score table, the saved game, the ship option and the account. Each test starts its own
 * Phone and calls restart after writing records or settings, before checking that the game reads
 * them back. The helpers open stores by name and return their records as bytes or strings.
 * loseTheLastLife forces a game over by setting the status and calling onPlayerHit directly, so no
 * collision is needed.
 */
package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SinglePlayerTest {

	// The host shares one open record store among all who open it, so the tests leave them open.
	private static byte[] onlyRecord(String store) throws Exception {
		// With false, a missing store throws instead of being created empty, which fails the test.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// Exactly one record is required, so a store that is written twice instead of overwritten
		// fails here.
		assertEquals(1, rs.getNumRecords());
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		return data;
	}

	private static List<String> records(String store) throws Exception {
		// With true, a store that does not exist yet reads as an empty list instead of throwing.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		List<String> records = new ArrayList<String>();
		for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();)
			records.add(new String(e.nextRecord()));
		return records;
	}

	private static void addRecord(String store, String record) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.addRecord(record.getBytes(), 0, record.length());
	}

	@Test
	public void fireStartsTheGameAndTheKeysSteerTheShip() throws Exception {
		final Phone phone = Phone.start();
		// The argument is the difficulty chosen; the test reads it back at the end through
		// getDifficultySelection.
		phone.startGame(1);
		assertTrue(phone.labels().contains("Pause"));
		final SpaceRocketSprite ship = phone.world().getPlayerShip();
		final int x = ship.getX();
		phone.keyDown(Phone.LEFT);
		// The ship moves only as the loop runs, so the test waits for the change instead of
		// checking at once.
		phone.waitUntil("the ship to move left", new Phone.Condition() {
			public boolean holds() {
				return ship.getX() < x;
			}
		});
		phone.keyUp(Phone.LEFT);
		assertEquals(1, phone.demo.getDifficultySelection().getDifficulty());
	}

	@Test
	public void pauseHoldsTheLoopAndGoReleasesIt() throws Exception {
		final Phone phone = Phone.start();
		phone.startGame(0);
		phone.press("Pause");
		Thread.sleep(100); // the frame under way ends
		// The key goes down while the game is paused; the X read after the 100 ms settle must stay
		// the same over the next 300 ms, which shows that the loop stands still.
		phone.keyDown(Phone.RIGHT);
		final int x = phone.world().getPlayerShip().getX();
		Thread.sleep(300);
		assertEquals(x, phone.world().getPlayerShip().getX());
		// Go resumes the loop, and RIGHT, still held, now moves the ship.
		phone.press("Go");
		phone.waitUntil("the ship to move right", new Phone.Condition() {
			public boolean holds() {
				return phone.world().getPlayerShip().getX() > x;
			}
		});
		assertTrue(phone.labels().contains("Pause"));
	}

	/** The ship is hit with one life left, and the score stands at score. */
	private static void loseTheLastLife(Phone phone, int score) {
		phone.status().score = score;
		phone.status().lives = 1;
		phone.world().onPlayerHit(false, false);
	}

	@Test
	public void aBeatingScoreIsStoredAndTheTableKeepsFive() throws Exception {
		Phone phone = Phone.start();
		// Five entries scoring 5 to 9 fill the table, each in the form name, score, difficulty.
		for (int score = 5; score <= 9; score++)
			addRecord("highscores", "P" + score + ", " + score + ", Easy");
		phone.restart();
		phone.startGame(1);
		// A score of 12 beats the lowest entry, 5, so a name is asked; Ann is stored as Ann, 12,
		// Medium, and P5 drops out, leaving five entries.
		loseTheLastLife(phone, 12);
		phone.await("Enter your name:");
		((TextBox) phone.current()).setString("Ann");
		phone.press("Ok");
		phone.awaitCanvas();
		List<String> table = records("highscores");
		assertEquals(5, table.size());
		assertTrue(table.contains("Ann, 12, Medium"));
		assertFalse(table.contains("P5, 5, Easy"));
		assertTrue(phone.labels().contains("Play Again"));

		phone.press("Play Again");
		phone.choose(0);
		phone.awaitCanvas();
		// The table now holds 6, 7, 8, 9 and 12, so 3 beats nothing: no name is asked and the game
		// just stays paused on the canvas.
		loseTheLastLife(phone, 3);
		phone.waitUntil("game over", new Phone.Condition() {
			public boolean holds() {
				return phone.status().isPaused();
			}
		});
		// phone.text() serves as the failure message, showing which screen came up instead.
		assertTrue(phone.text(), phone.current() == phone.canvas());
	}

	@Test
	public void exitSavesTheGameAndContinueRestoresIt() throws Exception {
		Phone phone = Phone.start();
		// Before anything has been saved, Continue finds no save record and warns.
		phone.press("Continue");
		phone.await("There is no saved game!");

		phone.restart();
		phone.startGame(2);
		phone.press("Pause");
		SpaceRocketSprite ship = phone.world().getPlayerShip();
		ship.setPosition(300, 40);
		phone.status().score = 17;
		phone.status().lives = 7;
		phone.press("Exit");
		// The asserts place x = 300 = 1 × 256 + 44 in bytes 2 and 3, y = 40 in byte 7, the score
		// in byte 11, the lives in byte 12 and the difficulty in byte 15, the last of the 16.
		byte[] save = onlyRecord("save");
		assertEquals(16, save.length);
		assertEquals(1, save[2]);
		assertEquals(44, save[3]);
		assertEquals(40, save[7]);
		assertEquals(17, save[11]);
		assertEquals(7, save[12]);
		assertEquals(2, save[15]);

		phone.restart();
		phone.press("Continue");
		ship = phone.world().getPlayerShip();
		assertEquals(300, ship.getX());
		assertEquals(40, ship.getY());
		assertEquals(17, phone.status().score);
		assertEquals(7, phone.status().lives);
		assertEquals(2, phone.demo.getDifficultySelection().getDifficulty());
		final GameStatus status = phone.status();
		// The hit below is dealt only after Continue has left the start screen.
		phone.waitUntil("the game to go on", new Phone.Condition() {
			public boolean holds() {
				return !status.onStartScreen;
			}
		});
		loseTheLastLife(phone, 17);
		Thread.sleep(200); // the loop goes on after the game is over
		// Losing the last life hides the ship.
		assertFalse(ship.isVisible());
	}

	@Test
	public void theShipOptionIsStoredAndChangesStopping() throws Exception {
		Phone phone = Phone.start();
		phone.press("Options");
		phone.await("Options");
		phone.press("Ship");
		// The third option is stored as the single byte 2 in shipoptions.
		phone.choose(2);
		phone.press("Ok");
		assertEquals(2, onlyRecord("shipoptions")[0]);

		phone.restart();
		assertEquals(2, phone.demo.getShipOptionsIndex());
		phone.startGame(0);
		phone.press("Pause");
		SpaceRocketSprite ship = phone.world().getPlayerShip();
		// Option 2 stops the ship in one frame: an X velocity of 5 becomes 0.
		ship.setVelocity(5, 0);
		phone.world().updateFrame();
		assertEquals(0, ship.getVelocityX());
		phone.demo.setShipOptionsIndex(1);
		// Option 1 only slows it: 5 becomes 4 after one frame.
		ship.setVelocity(5, 0);
		phone.world().updateFrame();
		assertEquals(4, ship.getVelocityX());
		phone.demo.setShipOptionsIndex(0);
		// Option 0 leaves the 4 unchanged, since no setVelocity comes before this frame.
		phone.world().updateFrame();
		assertEquals(4, ship.getVelocityX());
	}

	@Test
	public void acceptStoresTheNameAndPassword() throws Exception {
		Phone phone = Phone.start();
		// The name and the password each become the only record of their own store, and getName
		// returns the name.
		phone.setAccount("ann", "secret");
		assertEquals("ann", new String(onlyRecord("name")));
		assertEquals("secret", new String(onlyRecord("password")));
		assertEquals("ann", phone.demo.getName());
	}
}
