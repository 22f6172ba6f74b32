package quameNia;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * An enemy that comes down from above the top, fires its shots downward and explodes when a
 * shot hits it.
 */
public class EnemySprite extends BoundedSprite {

  private RocketSprite[] shots;
  private static Random random = new Random(); // one for all, so that sprites made together differ

  public EnemySprite(Image image, int minX, int maxX, int maxY, int minY, ExplosionSprite[] explosions, RocketSprite[] shots, AsteroidSprite[] asteroids, SpaceRocketDemo demo, int frames, GameStatus stats) {
    super(image, minX, maxX, maxY, minY, frames, asteroids, demo, explosions);
    this.shots = shots;
    setVisible(false);
  }

  /** Enters just above the top at a random x and comes down. */
  public void spawnRandom() {
    launch(getMinX() + random.nextInt(getMaxX() - getMinX() - getWidth() + 1), getMaxY() - getHeight(), 0, 1 + random.nextInt(GameScreen.moveStepY));
  }

  /**
   * The server's enemy: enters above the top at x, coming down kind pixels a frame and moving
   * sideways count less GameScreen.moveStepX, the range BossSprite.spawnRandom draws from.
   */
  public void spawnAt(int x, int kind, int count) {
    spawnRandom();
    setPosition(x, getY());
    setVelocity(count - GameScreen.moveStepX, kind);
  }

  /** Fires the first free shot downward from under the enemy. */
  public void fireShots() {
    for (int i = 0; i < shots.length; i++) {
      if (!shots[i].isVisible()) {
        shots[i].spawnAt(getX() + (getWidth() >> 1) - (shots[i].getWidth() >> 1), getY() + getHeight());
        return;
      }
    }
  }

  /** On a hit the shot is spent and the enemy explodes. */
  public boolean collidesWithShot(RocketSprite shot) {
    try {
      if (collidesWith(shot, true)) {
        shot.reset();
        fire();
        return true;
      }
    } catch (Exception e) {
      System.out.println("EnemySprite collision error");
    }
    return false;
  }
}
