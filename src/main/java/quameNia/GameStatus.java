package quameNia;

/**
 * The state of the current game. onStartScreen is true while the start screen shows, and paused
 * doubles as the game-over state.
 */
public final class GameStatus {

	public boolean onStartScreen = true;
	public int score;
	public int lives;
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
