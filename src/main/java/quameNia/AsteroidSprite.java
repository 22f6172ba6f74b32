/*
 * Asteroid that appears with a smoke puff, drifts inside a box and expires after a set number of
 * seconds. Each spawnAt, spawnRandom or launch records the time and launches the first hidden puff
 * from the pool given to setExplosions, centred on the asteroid. update() then moves it, hides it
 * when its next step would leave the box and deactivates it once its lifetime has passed, while
 * hitShip() turns a collision with the ship into a score.
 */
package quameNia;

public final class AsteroidSprite extends BoundedSprite {

  //attributes
  private long lifetime; // time in seconds

  /**
   * Milliseconds from System.currentTimeMillis at the last spawn or launch; update compares it
   * with lifetime.
   */
  private long spawnTime; // time object appeared

  private int scoreValue;

  // spawn handling
  private java.util.Random random;

  // frame-related
  private int frameCount;

  /**
   * Puff pool; it must be set and hold at least one element before any spawn, because
   * explosions[0] gives the size used for centring.
   */
  private SmokeSprite[] explosions;

  //constructors

  AsteroidSprite(javax.microedition.lcdui.Image image, int minX, int maxX, int maxY, int minY, int frameRate, long lifetime, int value) {
    super(image, minX, maxX, maxY, minY, 1, null, null, null); // set frame rate to something, doesn't really matter (no animation)
    this.lifetime = lifetime;
    scoreValue = value;

    random = new java.util.Random(System.currentTimeMillis());

    frameCount = 1;
    setVisible(false);
  }


  /**
   * Returns scoreValue and deactivates on a hit, 0 otherwise; an exception during the test also
   * yields 0.
   */
  public final int hitShip(SpaceRocketSprite ship) {
    int result = 0;
    try {
      if(collidesWith(ship, true))  {
        result = scoreValue;
        deactivate(); // remove asteroid
      }
    } catch(Exception e) {
    }
    return result;
  }

  // launches the first explosion that is not currently visible
  private void spawnExplosion(int posX, int posY, int speedX, int speedY) {
    // If every puff is visible, no explosion is shown.
    for(int i=0;i<explosions.length;i++) {
      if(!explosions[i].isVisible()) {
        explosions[i].launch(posX, posY, speedX, speedY);
        return;
      }
    }
  }

  /** Spawns at a random position, with an explosion */
  public final void spawnRandom() {
    int rx, ry;

    spawnTime = System.currentTimeMillis();

    // Random.nextInt needs a positive bound, so getMaxX() and getMinY() must be above zero.
    rx = random.nextInt(getMaxX());
    ry = random.nextInt(getMinY());

    setPosition(rx, ry);
    setVelocity(0, 0);

    // the explosion effect
    setVisible(true);
    // Centres the puff on the asteroid: rx=40, width 16, puff width 24 gives 40+8-12 = 36.
    spawnExplosion((rx + (getWidth() >> 1)) - (explosions[0].getWidth() >> 1), (ry + (getHeight() >> 1)) - (explosions[0].getHeight() >> 1), 0, 0);
  }

  public final void spawnAt(int x, int y) {
    spawnTime = System.currentTimeMillis();

    setPosition(x, y);
    setVelocity(0, 0);
    setVisible(true);

    // the explosion effect
    spawnExplosion((x + (getWidth() >> 1)) - (explosions[0].getWidth() >> 1), (y + (getHeight() >> 1)) - (explosions[0].getHeight() >> 1), 0, 0);
  }

  public final void launch(int x, int y, int speedX, int speedY) {
    spawnTime = System.currentTimeMillis();

    super.launch(x, y, speedX, speedY);

    // The puff travels with the asteroid's own velocity.
    spawnExplosion((x + (getWidth() >> 1)) - (explosions[0].getWidth() >> 1), (y + (getHeight() >> 1)) - (explosions[0].getHeight() >> 1), speedX, speedY);
  }


  public final void update() {
    int x = getX();
    int y = getY();
    int speedX = getVelocityX();
    int speedY = getVelocityY();
    int nextPosX = x + speedX;
    int nextPosY = y + speedY;

    // Moves only while the next rectangle overlaps the box between getMinX and getMaxX
    // horizontally and between getMaxY and getMinY vertically; otherwise the asteroid is hidden
    // and stays put.
    if (!(nextPosX + getWidth() > getMinX() && nextPosX < getMaxX() && nextPosY + getHeight() > getMaxY() && nextPosY < getMinY())) {
      setVisible(false);
    } else {
      // otherwise, continue
      move(speedX, speedY);
    }

    if(frameCount > 1) {
      nextFrame();
    }

    // Whole seconds by integer division: with lifetime 5, 4999 ms gives 4, so the asteroid lasts
    // until 5000 ms.
    if ((System.currentTimeMillis() - spawnTime)/1000 >= lifetime) {
      deactivate(); // this asteroid is history
    }
  }

  // Setter Methods

  public final void setExplosions(SmokeSprite[] explosions) {
    this.explosions = explosions;
  }

}
