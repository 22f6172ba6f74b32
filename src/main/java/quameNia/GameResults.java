/*
 * Builds the multiplayer results text once, from the game's totals and the partner's score, and
 * showResults later puts it on a form whose command goes to the MIDlet's listener.
 */
package quameNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * The results of a multiplayer game, shown over the main menu once the session has closed.
 */
public final class GameResults {

	private SpaceRocketDemo demo;
	private String text;

	public GameResults(SpaceRocketDemo demo, GameStatus stats, int partnerScore) {
		this.demo = demo;
		// The text is fixed here, so later changes to stats do not reach the form that showResults
		// builds.
		this.text = "Score: " + stats.score + "\nLives: " + stats.lives + "\nLives lost: " + stats.livesLost
				+ "\nPowerups taken: " + stats.powerupsTaken + "\nEnemies destroyed: " + stats.enemiesDestroyed
				+ "\nPartner's score: " + partnerScore;
	}

	public final void showResults() {
		Form resultsForm = new Form("Results");
		resultsForm.append(text);
		resultsForm.addCommand(demo.DoneResultsCommand);
		resultsForm.setCommandListener(demo);
		Display.getDisplay(demo).setCurrent(resultsForm);
	}
}
