package quameNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// The player's rocket sprite.
public final class SpaceRocketSprite extends BoundedSprite {

	// Start position of the sprite.
	private int x = 0;
	private int y;
	private int cooldown;

	// This defines the acceleration of the player's rocket 
	private static int speed;
	public static int maxSpeed; // The maximum speed of the rocket.
	private static int missileOffsetY; // Used for the missile firing position of the rocket.
	private static int sideSpeed; // The horizontal speed of the side triple rockets.
	private static int shotSpeed; // The vertical speed of the triple rockets.
	private static int missileSpeed; // The speed of the missile fired.
	private int dx;
	private int dy;
	private long lastPrefetchTime;

	private RocketSprite[] bullets;
	private RocketSprite[] bullets2;

	private RocketSprite[] centerRockets;
	private RocketSprite[] leftRockets;
	private RocketSprite[] rightRockets;
	private RocketSprite[] missiles;

	private boolean fireRequested = false;
	private boolean collided = false;

	private Player sound;
	private int lives = 0;
	private int health = 0;
	private int pendingHits = 0; // For pending score. Initialized at zero here.
	private GraphicsManager gfxManager;
	private SpaceRocketDemo demo;
	private int pendingAction;

	private long centerStartTime;
	private boolean centerActive = false;

	private long sideStartTime;
	private boolean sideActive = false;

	private IntPair target;
	private IntPair hitPoint = new IntPair();
	/*
	 * This vertical offset defines the position of the bullets.
	 */
	private int bulletOffsetY;

	/*
	 * This vertical offset defines the position of the triple rockets.
	 */
	private int rocketOffsetY;
	
	


	public SpaceRocketSprite(int x, int y, Image image, RocketSprite[] bullets,
			RocketSprite[] bullets2, RocketSprite[] centerRockets,
			RocketSprite[] leftRockets, RocketSprite[] rightRockets,
			RocketSprite[] missiles, int minX, int maxX,
			int maxY, int minY, Player sound, BoundedSprite bounds,
			GraphicsManager gfxMgmt) {

		super(image, minX, maxX, maxY, minY, 3, null, null,
				null);
		//
		// Center the SpaceRocketSprite
		// on the given position.
		this.x = x - (getWidth() >> 1);
		this.y = y - (getHeight() >> 1);
		/*
		 * The speed and maximum speed of the space rocket sprite are defined in
		 * the following lines.
		 */
		speed = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? 1
				: 2;
		maxSpeed = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? 4
				: 7;
		missileOffsetY = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? -10
				: -24;
		/*
		 * The bullet position offset is defined here.
		 */
		bulletOffsetY = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? -10
				: -27;

		rocketOffsetY = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? -16
				: -32;

		sideSpeed = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? 3
				: 6;

		shotSpeed = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? 7
				: 13;

		missileSpeed = (GraphicsManager.screenWidth <= 150 && GraphicsManager.screenHeight <= 150) ? -4
				: -7;
		//
		if (gfxMgmt != null) {
			gfxManager = gfxMgmt;
			demo = gfxManager.getDemo();
		} else {
			System.out.println("gfxMgmt is null in SpaceRocketSprite");
		}

		// Finally, set the position of the sprite.
		setPosition(this.x, this.y);

		this.bullets = bullets;
		this.bullets2 = bullets2;
		if (centerRockets != null) {
			this.centerRockets = centerRockets;
		} else {
			System.out.println("tripleRocketSpriteCenter == null");
		}
		if (leftRockets != null) {
			this.leftRockets = leftRockets;
		} else {
			System.out.println("tripleRocketSpriteLeft == null");
		}
		if (rightRockets != null) {
			this.rightRockets = rightRockets;
		} else {
			System.out.println("tripleRocketSpriteRight == null");
		}
		if (missiles != null) {
			this.missiles = missiles;
		}
		if (sound != null) {
			this.sound = sound;
		} else {
			System.out.println("snd == null");
		}

		pendingAction = 0;
		health = 10;

		// Create a new target
		target = new IntPair();
	} // End of constructor

	// //////////Pending Action///////////
	public synchronized void setPendingAction(int action) {
		pendingAction = action;
	}

	public synchronized int getPendingAction() {
		int res = pendingAction;
		pendingAction = 0;
		return res;
	}

	// ///////// Lives Management /////////
	public synchronized int getLives() {

		return lives;
	}

	public synchronized void setLives(int lives) {

		this.lives = lives;
	}

	/**
	 * Returns the position of the rocket at the last collision that cost a
	 * life.
	 */
	public IntPair getHitPoint() {

		return hitPoint;
	}
	
	
	// //////// Collision Management ////////
	public boolean collideWithSprite(BoundedSprite s) {

		boolean collideRes = false;

		if (s == null) {
			System.out.println("SpaceRocketSprite s == null");
			return collideRes;
		}
		try {
			if (collidesWith(s, true)) {
				collideRes = true;
				if (!(s instanceof BossSprite)) {
					s.fire();
				}
			} else {
				return collideRes;
			}
			//
			if (cooldown != 0) {
				collideRes = false;
			} else {

				// For hit point on sprite collision:
				hitPoint.firstValue = getX();
				hitPoint.secondValue = getY();

				/*
				 * The player's ship has collided with the alien, therefore
				 * the player should lose a life.
				 */
				deactivate();
			}
		} catch (Exception e) {
			System.out.println("SpaceRocketSprite collision error");
		}
		return collideRes;
	}

	public boolean collideWithRocket(BoundedSprite other) {
		boolean collideRes = false;
		if (other == null) {
			System.out.println("otherSpaceRocketSprite s == null");
			return collideRes;
		}
		try {
			if (collidesWith(other, true)) {
				collideRes = true;
			} else {
				return collideRes;
			}
			other.deactivate();
		} catch (Exception e) {
			System.out.println("SpaceRocketSprite collision error");
		}
		return collideRes;
	}

	public void startCooldown() {
		int fps = 30;
		cooldown = 3 * fps;
	}

	/*
	 * Deactivate is mostly used when the player hits the opposing boss or its
	 * bullets.
	 */
	public void deactivate() { // On space rocket sprite. Called after collision
		// with an alien.

		// Set spaceship position to start position.
		setPosition(x, y);

		// Set visible.
		setVisible(true);
		dx = 0;
		dy = 0;
		lastPrefetchTime = 0;
		cooldown = 30; // one second at 30 FPS
		health = 10; // Reset health for the new rocket.

		// Reset to the first frame.
		setFrame(0);

		synchronized (this) {

			collided = true;
		}
						
		// Cancel any special fire mode.
		centerActive = false;
		sideActive = false;

		if (gfxManager.getDemo().getSoundOn()) {
			
			Display.getDisplay(gfxManager.getDemo()).vibrate(100);
			
		}

	} // End of deactivate

	// /////// Health Management ///////////

	public synchronized int getHealth() {

		return health;
	}

	public synchronized void setHealth(int newHealth) {

		this.health = newHealth;
	}

	public synchronized boolean consumeCollided() {
		boolean was = collided;
		collided = false;
		return was;
	}

	// ////// Pending Score ////////
	public synchronized void addPendingHit() {

		pendingHits++;
	}

	public synchronized boolean consumePendingHit() {

		if (pendingHits != 0) {

			pendingHits--;
			return true;
		}
		return false;
	}

	// //////// Special Functions ///////////
	public void startCenterFire() { // Sets the triple laser fire on for a short
		// amount of time.
		centerStartTime = System.currentTimeMillis();
		centerActive = true;
		// Kill any side firing
		if (sideActive) {
			sideActive = false;
		}
	}

	public void startSideFire() {
		// This function sets the missiles fire on for a short amount of time.

		sideStartTime = System.currentTimeMillis();
		sideActive = true;
		// Kill any middle firing.
		if (centerActive) {
			centerActive = false;
		}
	}

	public boolean isReady() {

		if (cooldown > 0) {
			return true;
		}
		return false;
	}

	
	// Apply target to position of sprite. Check for position bounds.
	public synchronized void applyTarget(boolean blockTarget) {

		// Get the target variable.
		IntPair targetFinal = this.target;

		if (targetFinal.firstValue < GraphicsManager.screenWidth
				&& targetFinal.firstValue >= 0
				&& targetFinal.secondValue < GraphicsManager.screenHeight
				&& targetFinal.secondValue >= 0) {

			// Set the position of the sprite to the given target.
			setPosition(targetFinal.firstValue, targetFinal.secondValue);

			// Set the sprite to visible.
			setVisible(true);
		} else {

			// Set the sprite to invisible.
			setVisible(false);
		}
	}

	public synchronized void tickCooldown() {

		if (cooldown > 0) {

			cooldown--;
		}
	}

	
	// Fire player bullet, at most once every 500 ms
	public synchronized void fireShots() {

		if (System.currentTimeMillis() - lastPrefetchTime > 500) { // Prefetch
			// audio
			lastPrefetchTime = System.currentTimeMillis();
			try {
				if (gfxManager.getDemo().getSoundOn()
						&& gfxManager.getDemo().isSoundSupported()) {
					sound.prefetch();
				}
			} catch (Exception e) {
				// do nothing
			}
			if ((!centerActive && !sideActive)) {

				/*
				 * Fire the standard bullets.
				 */
				for (int i = 0; i < bullets.length; i++) {
					if (!bullets[i].isVisible()) {
						bullets[i].spawnAt(
								getX() + (getWidth() >> 1) - (bullets[i].getWidth() >> 1),
								getY() - bullets[i].getHeight() - bulletOffsetY);
						break;
					}
				}
				// Same process for the bullets2 shoot
				for (int i = 0; i < bullets2.length; i++) {
					if (!bullets2[i].isVisible()) {
						bullets2[i].spawnAt(
								getX() + (getWidth() >> 1) - (bullets2[i].getWidth() >> 1),
								getY() - bullets2[i].getHeight() - bulletOffsetY);
						break;
					}
				}
				
				try {
					if (gfxManager.getDemo().getSoundOn()
							&& gfxManager.getDemo().isSoundSupported()) {
						sound.start();
					}
				} catch (MediaException me) {
					me.printStackTrace();
					System.out.println("SpaceRocket media exception");
				}

			} else if (centerActive) {

				int centerX = getX() + (getWidth() >> 1)
						- (centerRockets[0].getWidth() >> 1);
				int centerY = getY() - centerRockets[0].getHeight() - rocketOffsetY;
				int leftX = getX() + (getWidth() >> 1)
						- (leftRockets[0].getWidth() >> 1);
				int leftY = getY() - leftRockets[0].getHeight() - rocketOffsetY;

				int rightX = getX() + (getWidth() >> 1)
						- (rightRockets[0].getWidth() >> 1);
				int rightY = getY() - rightRockets[0].getHeight() - rocketOffsetY;

				for (int i = 0; i < centerRockets.length; i++) {
					if (!centerRockets[i].isVisible()) {
						centerRockets[i].launch(centerX, centerY, 0, -shotSpeed);
						break;
					}
				}
				
				for (int i = 0; i < leftRockets.length; i++) {
					if (!leftRockets[i].isVisible()) {
						leftRockets[i].launch(leftX, leftY, -sideSpeed, -shotSpeed + 1);
						break;
					}
				
				}
				
				for (int i = 0; i < rightRockets.length; i++) {
					if (!rightRockets[i].isVisible()) {
						rightRockets[i].launch(rightX, rightY, sideSpeed, -shotSpeed + 1);
						break;
					}
				
				}
				
				if (System.currentTimeMillis() - centerStartTime > 10000) {
					centerActive = false;
					setFrame(0);
				}

				try {
					if (gfxManager.getDemo().getSoundOn()
							&& gfxManager.getDemo().isSoundSupported()) {
						sound.start();
					}
				} catch (MediaException me) {
					me.printStackTrace();
					System.out.println("SpaceRocket media exception");
				}

			} else if (sideActive) {
				for (int i = 0; i < missiles.length; i++) {
					if (!missiles[i].isVisible()) {
						missiles[i].launch(getX() + (getWidth() >> 1)
								- (missiles[i].getWidth() >> 1), getY()
								- missiles[i].getHeight() - missileOffsetY, 0,
								missileSpeed);
						try {
							if (gfxManager.getDemo().getSoundOn()
									&& gfxManager.getDemo().isSoundSupported()) {
								sound.start();
							}
						} catch (MediaException me) {
							me.printStackTrace();
							System.out.println("SpaceRocket media exception");
						}
						break;
					}
				}
				if (System.currentTimeMillis() - sideStartTime > 10000) {
					sideActive = false;
					setFrame(0);
				}
			}
		}
	} // End of fireShots() method


	public void expireFireModes() {
		// Cancels the special gun modes that have run out.
		if (sideActive) {
			if (System.currentTimeMillis() - sideStartTime > 10000) {
				sideActive = false;
				setFrame(0);
			}
		}
		if (centerActive) {
			if (System.currentTimeMillis() - centerStartTime > 10000) {
				centerActive = false;
				setFrame(0);
			}
		}
	}

	// Set the target position used by applyTarget
	public synchronized void setTarget(int x, int y) {

		this.target.firstValue = x;
		this.target.secondValue = y;
	}

	public synchronized void setVelocity(int dx, int dy) {

		this.dx = dx;
		this.dy = dy;
	}

	public synchronized int getVelocityX() {

		return dx;
	}

	public synchronized int getVelocityY() {

		return dy;
	}

	// steer; control the movement and firing of this sprite.
	final void steer(int left_right, int up_down,
			int launch) {

		if (cooldown > 0) {

			cooldown--;
		}

		synchronized (this) {

			// Steer left.
			if (left_right == -1) {

				//
				if (dx - speed < -maxSpeed) {

					dx = -maxSpeed;
				} else {

					dx -= speed;
				}
			}

			// Steer right.
			if (left_right == 1) {

				if (dx + speed > maxSpeed) {

					dx = maxSpeed;
				} else {

					dx += speed;
				}
			}

			// Steer up direction
			if (up_down == -1) {

				if (dy - speed < -maxSpeed) {

					dy = -maxSpeed;
				} else {

					dy -= speed;
				}
			}

			// Steer down direction
			if (up_down == 1) {

				if (dy + speed > maxSpeed) {

					dy = maxSpeed;
				} else {

					dy += speed;
				}
			}

			final int shipOptionsIndex = demo.getShipOptionsIndex();

			// Reduce speed gradually till stop is reached:
			if (left_right == 0 && up_down == 0) {

				if (shipOptionsIndex == 1) {

					if (dx > 0) {

						dx--;
					} else if (dx < 0) {

						dx++;
					}

					if (dy > 0) {

						dy--;
					} else if (dy < 0) {

						dy++;
					}
				} else if (shipOptionsIndex == 2) {

					dx = 0;
					dy = 0;
				}
			}

			// Keep in bounds:
			final int x = getX();
			final int y = getY();
			final int minX = getMinX();
			final int maxX = getMaxX();
			final int maxY = getMaxY();
			final int minY = getMinY();
			if (x + dx < minX) {

				dx = minX - x;
			}
			final int width = getWidth();
			final int height = getHeight();
			if (x + width + dx > maxX) {

				dx = maxX - x - width;
			}
			if (y + dy < maxY) {

				dy = maxY - y;
			}
			if (y + height + dy > minY) {

				dy = minY - y - height;
			}
		}

		// Move to a new position.
		if (dx != 0 || dy != 0) {

			move(dx, dy);
		}

		// Fire!
		if (launch == 1) {

			synchronized (this) {

				fireRequested = true;
			}
			fireShots();
		}
	} // end of steer() method

	
	public synchronized boolean consumeFired() {

		boolean was = this.fireRequested;
		this.fireRequested = false;
		return was;
	}
} // End of the SpaceRocketSprite class.
