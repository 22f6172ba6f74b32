package quameNia;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that moves by its velocity and is hidden once it leaves its bounds. The image holds
 * its frames side by side. As every caller passes them, maxY is the top bound and minY the bottom
 * bound.
 */
public class BoundedSprite extends Sprite {

  private int minX, maxX, maxY, minY;
  private int velocityX, velocityY;
  private boolean animated;
  private ExplosionSprite[] explosions;
  private static Random random = new Random(); // one for all, so that sprites made together differ

  public BoundedSprite(Image image, int minX, int maxX, int maxY, int minY, int frames, AsteroidSprite[] asteroids, SpaceRocketDemo demo, ExplosionSprite[] explosions) {
    super(image, image.getWidth() / frames, image.getHeight());
    this.minX = minX;
    this.maxX = maxX;
    this.maxY = maxY;
    this.minY = minY;
    animated = frames > 1; // a single frame means no animation
    this.explosions = explosions;
    setVisible(false); // shown when launched or spawned
  }

  public final int getMinX() {
    return minX;
  }

  public final int getMaxX() {
    return maxX;
  }

  public final int getMinY() {
    return minY;
  }

  public final int getMaxY() {
    return maxY;
  }

  public void setVelocity(int vx, int vy) {
    velocityX = vx;
    velocityY = vy;
  }

  public int getVelocityX() {
    return velocityX;
  }

  public int getVelocityY() {
    return velocityY;
  }

  /** Shows the sprite at x, y from its first frame, moving by speedX, speedY each update. */
  public void launch(int x, int y, int speedX, int speedY) {
    setPosition(x, y);
    setVelocity(speedX, speedY);
    setFrame(0);
    setVisible(true);
  }

  /** Moves by the velocity and animates; a sprite that would leave its bounds is hidden. */
  public void update() {
    int nextPosX = getX() + getVelocityX();
    int nextPosY = getY() + getVelocityY();
    if (!(nextPosX + getWidth() > minX && nextPosX < maxX && nextPosY + getHeight() > maxY && nextPosY < minY)) {
      setVisible(false);
    } else {
      setPosition(nextPosX, nextPosY);
      if (animated) {
        nextFrame();
      }
    }
  }

  public void deactivate() {
    setVelocity(0, 0);
    setVisible(false);
  }

  /** Goes up in flames: the first free explosion is placed on the sprite, and the sprite is removed. */
  public void fire() {
    if (explosions != null) {
      for (int i = 0; i < explosions.length; i++) {
        if (!explosions[i].isVisible()) {
          explosions[i].place(getX(), getY());
          break;
        }
      }
    }
    deactivate();
  }

  /** Appears at a random place within the bounds and drifts down. */
  public void spawnRandom() {
    launch(minX + random.nextInt(maxX - minX), maxY + random.nextInt(minY - maxY), 0, 1 + random.nextInt(2));
  }

  /** Enters at the top at a random x, moving down by speed and sideways by up to spread. */
  public void spawnWithSpread(int spread, int speed) {
    launch(minX + random.nextInt(maxX - minX - getWidth() + 1), maxY, random.nextInt((spread << 1) + 1) - spread, speed);
  }
}
