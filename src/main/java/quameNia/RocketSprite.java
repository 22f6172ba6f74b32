package quameNia;

public final class RocketSprite extends BoundedSprite {

  //attributes

  private java.util.Random random = new java.util.Random(System.currentTimeMillis());
  private boolean fixedDelay; // use the fixed launch speed instead of a random one
  
  private boolean destroyed; // was a collision detected?

  private boolean piercing; // flies on through what it hits
  
  // game parameters
  private static int launchSpeed;
  private static int speedRange;


  public RocketSprite(javax.microedition.lcdui.Image image, int minX, int maxX, int maxY, int minY, boolean fixDelay, int frameRate, AsteroidSprite[] asteroids, SpaceRocketDemo demo, ExplosionSprite[] explosions) {
    super(image, minX, maxX, maxY, minY, frameRate, asteroids, demo, explosions);
    setVisible(false);

    fixedDelay = fixDelay;
    if(GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) { // if this device has a small screen
      launchSpeed = -7;
      speedRange = 4;
    } else { // large screen device
      launchSpeed = -12;
      speedRange = 8;
    }
  }


  public final boolean checkCollision(RocketSprite s) {
    boolean result = false;

    if(s == null) {
      System.out.println("RocketSprite s == null");
    }
    try {
      if (collidesWith(s, true)) {
        result = true;
        s.deactivate(); // destroys the other rocket
        // if we weren't already destroyed - i.e not a double hit
        if(destroyed == false) {
          deactivate(); // destroy self
        }
      }
    } catch(Exception e) {
      System.out.println("SpaceRocketSprite collision error");
    }

    return result;
  }

  public final void spawnAt(int posX, int posY) {
    setPosition(posX, posY);
    int randSpeed;
    if(fixedDelay) {
      randSpeed = RocketSprite.launchSpeed;
    } else {
      randSpeed = random.nextInt(speedRange) + (speedRange >> 2);
    }
    setVelocity(0, randSpeed);

    setVisible(true);
  }

  public final void launch(int x, int y, int speedX, int speedY) {
    setPosition(x, y);

    setVelocity(speedX, speedY);

    setVisible(true);
  }

  // Getter Methods

  /**
   * Return whether I was hit or not
   * @return boolean - true is explodes, else false
   */
  public final boolean isDestroyed() {
    return destroyed;
  }

  // Setter methods

  public final void setDestroyed(boolean destroyed) {
    this.destroyed = destroyed;
  }

  public final void setPiercing(boolean piercing) {
    this.piercing = piercing;
  }

  /** Spends the shot after a hit: a piercing shot flies on, any other is removed. */
  public final void reset() {
    if (!piercing) {
      deactivate();
    }
  }

}
