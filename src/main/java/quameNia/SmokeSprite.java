/*
 * Smoke that plays its frames once while drifting by its velocity, and removes itself at the last
 * frame or on leaving its bounds.
 */
package quameNia;

public final class SmokeSprite extends BoundedSprite {

  //attributes
  private final static int MAX_FRAME_TIME = 12;

  //constructors

  public SmokeSprite(javax.microedition.lcdui.Image image, int minX, int maxX, int maxY, int minY, int frameRate) {
    // The strip is cut into MAX_FRAME_TIME equal frames: a 240-pixel-wide image gives 20-pixel
    // frames.
    super(image, minX, maxX, maxY, minY, MAX_FRAME_TIME, null, null, null);
  }


  public final void update() {
    int nextPosX, nextPosY;

    // animate
    if (getFrame() < (getFrameSequenceLength() - 1)) {
      nextFrame();
    } else {
      // deactivate zeroes the velocity, so the move below then shifts the sprite by nothing.
      deactivate();
    }

    // move
    nextPosX = getX() + getVelocityX();
    nextPosY = getY() + getVelocityY();

    if (!(nextPosX + getWidth() > getMinX() && nextPosX < getMaxX() && nextPosY + getHeight() > getMaxY() && nextPosY < getMinY())) {
      deactivate();
    } else {
      move(getVelocityX(), getVelocityY());
    }
  }
}
