/*
 * Checks the start screen on a fresh Phone: the game opens on it with the seven main-menu
 * commands, Help and About open their forms, About offers only Back, and Back returns to the
 * canvas.
 */
package quameNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void theStartScreenOffersTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		assertTrue(phone.status().onStartScreen);
		assertTrue(phone.labels().containsAll(Arrays.asList(new String[] { "Exit", "SP", "MP", "Options", "Help", "About", "Continue" })));
	}

	@Test
	public void helpAndAboutOpenTheirFormsAndBackReturns() throws Exception {
		Phone phone = Phone.start();
		phone.press("Help");
		phone.await("Use 5 or * to fire rockets.");
		phone.press("Back");
		phone.awaitCanvas();
		phone.press("About");
		phone.await("Credits");
		assertEquals(Arrays.asList(new String[] { "Back" }), phone.labels());
		phone.press("Back");
		phone.awaitCanvas();
	}
}
