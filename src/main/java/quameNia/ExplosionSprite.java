package quameNia;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An explosion whose image holds square frames side by side. It plays once from where it is
 * placed and then hides.
 */
public final class ExplosionSprite extends Sprite {

  private boolean newlyPlaced;

  public ExplosionSprite(Image image) {
    super(image, image.getHeight(), image.getHeight());
    setVisible(false);
  }

  public final void place(int x, int y) {
    setPosition(x, y);
    setFrame(0);
    setVisible(true);
    newlyPlaced = true;
  }

  /** Shows the next frame; after the last one the explosion is hidden. */
  public final void advanceFrame() {
    if (getFrame() < getFrameSequenceLength() - 1) {
      nextFrame();
    } else {
      setVisible(false);
    }
  }

  /** True once after each place(). */
  public final boolean consumeNewlyPlaced() {
    boolean placed = newlyPlaced;
    newlyPlaced = false;
    return placed;
  }
}
