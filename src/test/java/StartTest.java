import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the start, from the logo to the main menu, with the language list on the first run only. */
public class StartTest {

	@Test
	public void firstRunAsksForTheLanguageAndTheSecondRunDoesNot() {
		Phone phone = new Phone();
		// Logo and loading need no key; the language list, the notice, the title and the menu's
		// status page, shown once a run, each wait for one.
		assertEquals(Arrays.asList(43, 55, 5, 6), phone.startToMainMenu());
		assertEquals(1, phone.saveByte(19));
		phone.stop();
		assertEquals(Arrays.asList(55, 5, 6), phone.startToMainMenu());
		phone.stop();
	}
}
