import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 1: the start, from the logo to the main menu, with the language list on the first run only. */
public class StartTest {

	@Test
	public void firstRunShowsTheLanguageListAndTheSecondRunSkipsIt() {
		Phone phone = new Phone();
		List<Integer> first = phone.startToMainMenu();
		assertTrue(first.toString(), first.indexOf(3) < first.indexOf(43) && first.indexOf(43) < first.indexOf(55)
				&& first.indexOf(55) < first.indexOf(5) && first.indexOf(5) < first.indexOf(6));
		phone.stop();
		List<Integer> second = phone.startToMainMenu();
		assertFalse(second.toString(), second.contains(43));
		assertTrue(second.toString(), second.indexOf(3) < second.indexOf(55) && second.indexOf(55) < second.indexOf(5));
		phone.stop();
	}
}
