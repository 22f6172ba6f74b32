package quameNia;

/**
 * The state of the current game. alive is true while the start screen shows; bonusPoints holds
 * the lives, and paused doubles as the game-over state.
 */
public final class GameStatus {

	public boolean alive = true;
	public int score;
	public int bonusPoints;
	public int shotsFired;
	public int livesLost;
	public int powerupsTaken;
	public int enemiesDestroyed;
	private boolean paused;

	public final synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final synchronized boolean isPaused() {
		return paused;
	}
}
