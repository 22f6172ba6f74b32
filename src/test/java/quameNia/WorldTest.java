package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The world of a running single-player game, its loop held by Pause and stepped frame by frame.
 * The host's pixel-level collision reads only the first frame of a frame strip correctly, so the
 * sprites that collide here are set to their first frame.
 */
public class WorldTest {

	private Phone phone;
	private GraphicsManager world;
	private SpaceRocketSprite ship;

	@Before
	public void startAGame() throws Exception {
		phone = Phone.start();
		phone.startGame(0);
		world = phone.world();
		ship = world.getPlayerShip();
		phone.waitUntil("the ship's shield to end", new Phone.Condition() {
			public boolean holds() {
				return !ship.isReady();
			}
		});
		phone.press("Pause");
		Thread.sleep(100); // the frame under way ends
		ship.setPosition(20, 100);
		ship.setFrame(0); // a power-up taken meanwhile may have changed it
	}

	private Object[] sprites(String name) throws Exception {
		Field f = GraphicsManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Object[]) f.get(world);
	}

	private int visibleExplosions() throws Exception {
		int n = 0;
		Object[] explosions = sprites("explosions");
		for (int i = 0; i < explosions.length; i++)
			if (((ExplosionSprite) explosions[i]).isVisible())
				n++;
		return n;
	}

	/** A one-frame enemy at x, y, standing still. */
	private EnemySprite enemyAt(int x, int y) throws Exception {
		Object[] enemies = sprites("enemies");
		for (int i = 0;; i++) {
			EnemySprite enemy = (EnemySprite) enemies[i];
			if (enemy.getFrameSequenceLength() == 1) {
				enemy.launch(x, y, 0, 0);
				return enemy;
			}
		}
	}

	private RocketSprite shot(String kind, int x, int y) throws Exception {
		RocketSprite shot = (RocketSprite) sprites(kind)[0];
		shot.launch(x, y, 0, 0);
		shot.setFrame(0);
		return shot;
	}

	private void takePowerUp(int slot) throws Exception {
		ship.setFrame(0);
		((AsteroidSprite) sprites("powerUps")[slot]).spawnAt(ship.getX(), ship.getY());
		world.updateFrame();
	}

	@Test
	public void aShotRemovesTheEnemyItHitsAndScores() throws Exception {
		EnemySprite enemy = enemyAt(120, 40);
		RocketSprite shot = shot("playerBullets", 126, 40);
		int explosions = visibleExplosions();
		world.updateFrame();
		assertFalse(enemy.isVisible());
		assertFalse(shot.isVisible());
		assertEquals(explosions + 1, visibleExplosions());
		assertEquals(1, phone.status().score);
	}

	@Test
	public void aPiercingStrikeShotFliesOnAfterAHit() throws Exception {
		EnemySprite enemy = enemyAt(120, 40);
		RocketSprite strike = shot("strikeShotsA", 126, 40);
		world.updateFrame();
		assertFalse(enemy.isVisible());
		assertTrue(strike.isVisible());
		assertEquals(1, phone.status().score);
	}

	@Test
	public void crashingIntoAnEnemyCostsALifeAndPutsTheShipBackAtItsStart() throws Exception {
		int lives = phone.status().lives;
		EnemySprite enemy = enemyAt(22, 102);
		world.updateFrame();
		assertEquals(lives - 1, phone.status().lives);
		assertFalse(enemy.isVisible());
		assertTrue(ship.getX() != 20 && ship.isVisible());
		assertTrue(ship.isReady()); // the shield shows while it comes back
	}

	@Test
	public void aPowerUpTakenGivesItsEffect() throws Exception {
		phone.status().lives = 14;
		takePowerUp(0);
		takePowerUp(0);
		assertEquals(15, phone.status().lives); // an extra life, up to 15

		takePowerUp(1);
		assertEquals(1, ship.getFrame()); // side fire: the strike shots
		ship.fireShots();
		assertTrue(((RocketSprite) sprites("strikeShotsA")[0]).isVisible());

		takePowerUp(2);
		assertEquals(2, ship.getFrame()); // centre fire

		takePowerUp(3);
		assertTrue(ship.isReady()); // the shield
	}

	@Test
	public void theFirstBossComesOnceTheScoreReachesTwenty() throws Exception {
		BossSprite boss = world.getBoss(0);
		phone.status().score = 19;
		world.updateFrame();
		assertFalse(boss.isActive());
		phone.status().score = 22; // several hits in one frame pass 20
		world.updateFrame();
		assertTrue(boss.isActive() && boss.isVisible());
	}
}
