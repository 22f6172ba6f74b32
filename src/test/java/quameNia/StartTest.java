package quameNia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startScreenOffersTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		System.out.println(phone.labels());
		assertTrue(phone.labels().containsAll(java.util.Arrays.asList(new String[] { "Exit", "SP", "MP", "Options", "Help", "About", "Continue" })));
	}
}
