/*
 * Boss enemy that enters from above the screen at a random speed, drifts with wrap-around at the
 * edges and takes hits until its health runs out. spawnRandom reads the difficulty and starts it
 * moving. update moves it each frame, but only while the BoundedSprite given through setBounds is
 * hidden, so setBounds must be called before update. collidesWithShot removes health and, at zero,
 * fires, resets the boss and raises the defeated flag, which consumeDefeated hands out under the
 * object lock.
 */
package quameNia;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BossSprite extends EnemySprite {
	/**
	 * Health restored by deactivate; doubleHealth changes only this value, so the doubled health
	 * applies from the next reset.
	 */
	private int initialHealth;
	private int health;
	private GraphicsManager world;
	private boolean active = false;
	private Random random;
	private BoundedSprite bounds;
	private boolean defeated;
	private boolean dying = false;
	private boolean enraged = false;
	/**
	 * Hits left at double damage; enrage sets 10 and each enraged hit counts it down.
	 */
	private int enragedTimer;
	private int dx;
	private int dy;
	private int difficulty;
	private boolean easy;
	private boolean multiplayer;
	/**
	 * One-in-N odds used by tryTurn and update; set only by spawnRandom, for difficulty 1 or 2
	 * outside multiplayer.
	 */
	private int turnChance;
	private int aimChance;

	public BossSprite(Image image, int minX, int maxX, int maxY, int minY, ExplosionSprite[] explosions, RocketSprite[] shots, AsteroidSprite[] asteroids, int bossNumFrames, GraphicsManager gfx, int health, GameStatus stats) {
		// The given health becomes both the current and the reset value, and the random generator
		// for movement is seeded from the clock.
		super(image, minX, maxX, maxY, minY, explosions, shots, asteroids, gfx.getDemo(), bossNumFrames, stats);
		this.initialHealth = health;
		this.health = health;
		if (gfx != null)
			this.world = gfx;
		else
			System.out.println("gfxMgmt == null in BossSprite");
		if (shots == null)
			System.out.println("shots == null in BossSprite");
		this.random = new Random(System.currentTimeMillis());
	}

	public final void doubleHealth() {
		this.initialHealth <<= 1;
	}

	public final boolean collidesWithShot(RocketSprite shot) {
		boolean killed = false;

		try {
			if (this.collidesWith(shot, true)) {
				shot.reset();

				// Enraged hits take 2 health. The hit that finds the timer at 0 still takes 2 and
				// ends the rage, so after enrage() eleven hits do double damage.
				if (!enraged)
					this.health--;
				else {
					this.health = this.health - 2;
					if (enragedTimer > 0) {
						enragedTimer--;
					} else
						enraged = false;
				}
				System.out.println("Boss Health " + this.health);
				// At zero or below, fire and deactivate restore health to initialHealth and hide
				// the boss. dying is set last because deactivate clears it, so isDead reports true
				// after a kill.
				if (this.health <= 0) {
					this.fire();
					this.deactivate();
					killed = true;
					active = false;
					// Written under the same lock that consumeDefeated uses to read and clear the
					// flag.
					synchronized (this) {
						this.defeated = true;
					}
					dying = true;
				}
			}
		} catch (Exception e) {
			System.out.println("EnemySprite collision error");
		}
		return killed;
	}

	public final void enrage() {
		enraged = true;
		enragedTimer = 10;
	}

	/**
	 * Returns true at most once per kill, because the flag is cleared as it is read.
	 */
	public final synchronized boolean consumeDefeated() {
		boolean defeated = this.defeated;
		this.defeated = false;
		return defeated;
	}

	public final boolean isDead() {
		return this.dying;
	}

	public final void deactivate() {
		enraged = false;
		enragedTimer = 0;
		this.dying = false;
		this.active = false;
		this.health = this.initialHealth;
		this.setVisible(false);
	}

	public final void fire() {
		super.fire();
		this.deactivate();
	}

	public final void spawnRandom() {
		// Difficulty 2 gives 1-in-5 turn and 1-in-30 re-aim odds, and difficulty 1 gives 1-in-10
		// and 1-in-50. Difficulty 0 marks the boss easy, which turns both off in tryTurn and
		// update.
		difficulty = this.world.getDemo().getDifficultySelection().getDifficulty();
		multiplayer = this.world.getDemo().isMP();
		if (!multiplayer) {
			if (difficulty != 0) {
				if (difficulty == 2) {
					turnChance = 5;
					aimChance = 30;
				}
				if (difficulty == 1) {
					turnChance = 10;
					aimChance = 50;
				}
			} else {
				easy = true;
			}
		}
		// dx spans -moveStepX..moveStepX: nextInt(9) - 4 gives -4..4 when moveStepX is 4. dy is
		// always downward: nextInt(4) + 3 gives 3..6.
		dx = random.nextInt((GameScreen.moveStepX << 1) + 1) - GameScreen.moveStepX;
		dy = random.nextInt(GameScreen.moveStepY) + (GameScreen.moveStepY - 1);
		this.setVelocity(dx, dy);
		// x is random across the playfield width less the boss width, and a y of -height places
		// the boss just above the top edge.
		this.setPosition(random.nextInt(this.getMaxX() - this.getMinX()- this.getWidth() + 1), -this.getHeight());
		this.setVisible(true);
		active = true;
	}

	public final boolean isActive() {
		return active;
	}

	private boolean tryTurn(boolean vertical) {
		// Multiplayer and easy mode never turn. Otherwise one draw in turnChance flips the
		// horizontal or vertical direction and returns true, so the caller skips launching bounds.
		if (!this.world.getDemo().isMP() && !easy && random.nextInt(this.turnChance) == 0) {
			if (!vertical)
				this.dx = -dx;
			else
				dy = -dy;
			this.setVelocity(dx, dy);
			return true;
		}
		return false;
	}

	public final void update() {
		int x, y;
		// While the bounds sprite is on screen the boss neither moves nor animates.
		if (!this.bounds.isVisible()) {
			x = this.getX() + super.getVelocityX();
			y = this.getY() + super.getVelocityY();
			

			// One draw in aimChance picks a new random horizontal speed and keeps dy.
			if (!this.world.getDemo().isMP() && !easy && random.nextInt(this.aimChance) == 0) {
				this.dx = this.random.nextInt((GameScreen.moveStepX << 1) + 1)- GameScreen.moveStepX;
				this.setVelocity(this.dx, this.dy);
			}
			// Leaving the screen: wrap around, unless the boss turns back
			if (x + this.getWidth() < this.getMinX()) {
				// Fully past the left limit, the boss reappears at the right screen edge. Without
				// a turn, bounds is launched from the left edge moving right at 12.
				x = GraphicsManager.screenWidth;
				if (!tryTurn(false)) {
					this.bounds.launch(0, this.getY(), 12, 0);
				}
			}
			if (x > this.getMaxX()) {
				x = GraphicsManager.scrollX - this.getWidth();
				if (!tryTurn(false)) {
					bounds.launch(GraphicsManager.screenWidth, this.getY(), -12, 0);
				}
			}
			// Past the getMaxY limit the boss moves to screenHeight, and past getMinY it moves
			// above scrollY. Each case launches bounds from the matching edge at 12 pixels a step.
			if (y + this.getHeight() < this.getMaxY()) {
				y = GraphicsManager.screenHeight;
				if (!tryTurn(true)) {
					bounds.launch(this.getX(), 0, 0, 12);
				}
			}
			if (y > this.getMinY()) {
				y = GraphicsManager.scrollY - this.getHeight();
				if (!tryTurn(true)) {
					bounds.launch(this.getX(), GraphicsManager.screenHeight, 0, -12);
				}
			}
			this.nextFrame();
			this.setPosition(x, y);
		}
	}

	public final void setBounds(BoundedSprite bounds) {
		this.bounds = bounds;
	}

	public final int getHealth() {
		return health;
	}

	public final void setHealth(int health) {
		this.health = health;
	}
}
