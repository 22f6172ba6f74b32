package quameNia;

/**
 *  This class provides predictions of positions using
 *  previous history. This is represented by the three previous
 *  coordinates.
 */
public final class PositionPredictor {

  // position history
  private int xOld, xMid, xNew, yOld, yMid, yNew;

  // other space rocket sprite object
  private SpaceRocketSprite otherRocket;

  // mode to allow initialization
  boolean initialized = false;

  // how many steps used for initialization
  private int initStep = 0;

  // reused buffers
  private IntPair predicted;
  private IntPair rawPosition;
  private IntPair resultPosition; // the result for the correction purpose

  // number of frames predicted ahead without correction
  private int framesAhead = 0;

  /** Creates a instance of the PositionPredictor class, and sets the
   *  supplied SpaceRocket to track.
   */
  public PositionPredictor(SpaceRocketSprite rocket) {

    if (rocket != null) {
      otherRocket = rocket;
    } else {
      System.out.println("other SR == null");
    }

    predicted = new IntPair();
    rawPosition = new IntPair();
    resultPosition = new IntPair();
  }

  public final int getFramesAhead() {
    return framesAhead;
  }

  /**
   * Adds an initialization point. Three points are required, to allow
   * acceleration to be predicted
   *
   * @param x
   * @param y
   */
  public final void addInitPoint(int x, int y) {
    if (!initialized) {
      switch (initStep) {
        case 0:
          xOld = x;
          yOld = y;
          initStep++;
          break;
        case 1:
          xMid = x;
          yMid = y;
          initStep++;
          break;
        case 2:
          xNew = x;
          yNew = y;
          initialized = true;
          break;
        default:
          System.out.println("initNum = " + initStep);
          initStep = 0; // try restart
          break;
      }
    }
  }

  private void setHistory(boolean axis, int newValue) {
    if (axis) { // if this is the x axis
      xOld = newValue;
      xMid = newValue;
      xNew = newValue;
    } else {
      yOld = newValue;
      yMid = newValue;
      yNew = newValue;
    }
  }

  private void clampToScreen(IntPair param) {
    // clamp to screen
    if (param.firstValue < 0) {
      param.firstValue = 0;
    }

    if (param.firstValue + otherRocket.getWidth() > GraphicsManager.screenWidth) {
      param.firstValue = GraphicsManager.screenWidth - otherRocket.getWidth();
    }

    if (param.secondValue < 0) {
      param.secondValue = 0;
    }

    if (param.secondValue + otherRocket.getHeight() > GraphicsManager.screenHeight) {
      param.secondValue = GraphicsManager.screenHeight - otherRocket.getHeight();
    }
  }

  /**
   * Moves the history towards the real position, spreading the
   * correction over the frames predicted ahead, and clamps to the screen.
   *
   * @param realX
   * @param realY
   * @return corrected position of rocket
   */
  public final IntPair correctPosition(int realX, int realY) {
      // first, check if there are some framesAhead to be corrected
      if(framesAhead > 1) {
          // get fraction interpolated deltas
          int deltaXAsSmall = (realX - xNew)/framesAhead;
          int deltaYAsSmall = (realY - yNew)/framesAhead;

          resultPosition.firstValue = deltaXAsSmall + xNew;
          resultPosition.secondValue = deltaYAsSmall + yNew;

          clampToScreen(resultPosition);
          --framesAhead; // number of total corrections needed
          pushPosition(resultPosition.firstValue, resultPosition.secondValue);
          return resultPosition;
      } else {
          // no interpolation to be done, simply use the same position

          resultPosition.firstValue = realX;
          resultPosition.secondValue = realY;

          clampToScreen(resultPosition);

          pushPosition(resultPosition.firstValue, resultPosition.secondValue);
          framesAhead = 0; // the next prediction is relative to this frame
          return resultPosition;
      }
  }

  /**
   * Similar to correctPosition, only pushes without checking for corrections
   *
   * @param x
   * @param y
   */
  public final void pushPosition(int x, int y) {
    xOld = xMid;
    yOld = yMid;
    xMid = xNew;
    yMid = yNew;
    xNew = x;
    yNew = y;
  }

  /**
   * Predicts the next coordinates, based on the three previous coordinates,
   * including their acceleration, clamped to the maximum speed and the screen.
   *
   * @return IntPair - the new predicted position
   */
  public final IntPair predictNext() {

      // add 3 frames assumed delay to the dead reckoning prediction
      // cap frame correction at a reasonable value
      framesAhead += 3;
      if(framesAhead >= (2 * 30 * (1 + (1))) ) {
          framesAhead = (2 * 30 * (1 + (1)));
      }

    int deltaX = 0, deltaY = 0;

    int deltaXOld = xMid - xOld;
    int deltaXNew = xNew - xMid;
    int deltaYOld = yMid - yOld;
    int deltaYNew = yNew - yMid;

    deltaX = (deltaXNew - deltaXOld) + deltaXNew;
    deltaY = (deltaYNew - deltaYOld) + deltaYNew;

    // clamp to max speed

    if (deltaX > SpaceRocketSprite.maxSpeed) {
      deltaX = SpaceRocketSprite.maxSpeed;
    }
    if(deltaX < -SpaceRocketSprite.maxSpeed) {
      deltaX = -SpaceRocketSprite.maxSpeed;
    }
    if (deltaY > SpaceRocketSprite.maxSpeed) {
      deltaY = SpaceRocketSprite.maxSpeed;
    }
    if (deltaY < -SpaceRocketSprite.maxSpeed) {
      deltaY = -SpaceRocketSprite.maxSpeed;
    }

    predicted.firstValue = xNew + deltaX;
    predicted.secondValue = yNew + deltaY;

    rawPosition.firstValue = predicted.firstValue;
    rawPosition.secondValue = predicted.secondValue;

    // check if predicted value would move out of bounds
    // if so, reassign out-of-bounds predictions to maximum allowed values

    if (predicted.firstValue < 0) {
      predicted.firstValue = 0;
      setHistory(true, predicted.firstValue);
    }

    if (predicted.firstValue + otherRocket.getWidth() > GraphicsManager.screenWidth) {
      predicted.firstValue = GraphicsManager.screenWidth - otherRocket.getWidth();
      setHistory(true, predicted.firstValue);
    }

    if (predicted.secondValue < 0) {
      predicted.secondValue = 0;
      setHistory(false, predicted.secondValue);
    }

    if (predicted.secondValue + otherRocket.getHeight() > GraphicsManager.screenHeight) {
      predicted.secondValue = GraphicsManager.screenHeight - otherRocket.getHeight();
      setHistory(false, predicted.secondValue);
    }



    pushPosition(predicted.firstValue, predicted.secondValue);

    return predicted;
  }
}
