import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.jar.JarFile;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Jobs 13 and 14: Help (screen 10) and About (screen 11) from the main menu, and back to it. */
public class HelpAboutTest {
	private static final Phone phone = new Phone();
	@ClassRule
	public static final ExternalResource started = phone.startedForAll();

	/** Help's category, game and focused row. */
	static int[] help(Phone phone) {
		int[] choices = (int[]) phone.get("GameScreen", "modeChoices");
		return new int[] { choices[0], choices[1], choices[3] };
	}

	/** A key, and time for the 200 ms pause Help takes after each turn. */
	static void press(Phone phone, int... keys) {
		for (int key : keys) {
			phone.key(key);
			Phone.sleep(150);
		}
	}

	@Test
	public void helpTurnsThroughCategoriesAndGamesByKeysAndTaps() {
		phone.choose(MainMenuTest.HELP);
		phone.waitScreen(10, 5000);
		assertArrayEquals(new int[] { 0, 0, 0 }, help(phone));
		// Confirm on the category row turns the category, from the last (6) back to 0.
		for (int i = 0; i < 6; i++) {
			press(phone, Phone.FIRE);
		}
		assertArrayEquals(new int[] { 6, 0, 0 }, help(phone));
		phone.tap(240, 170);
		Phone.sleep(300);
		assertArrayEquals(new int[] { 0, 0, 0 }, help(phone));
		// The game row: three games a category, wrapping to the first.
		press(phone, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertArrayEquals(new int[] { 0, 2, 1 }, help(phone));
		phone.tap(240, 258);
		Phone.sleep(300);
		assertArrayEquals(new int[] { 0, 0, 1 }, help(phone));
		// Category 5 has two games; turning the category starts at its first game.
		press(phone, Phone.UP);
		for (int i = 0; i < 5; i++) {
			press(phone, Phone.FIRE);
		}
		press(phone, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertArrayEquals(new int[] { 5, 0, 1 }, help(phone));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
	}

	@Test
	public void aboutShowsTheVersionFromTheManifest() throws Exception {
		String version;
		try (JarFile jar = new JarFile(System.getProperty("suite.jar", "target/gloftmbrc.jar"))) {
			version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
		}
		phone.choose(MainMenuTest.ABOUT);
		phone.waitScreen(11, 5000);
		String text = ((String[]) phone.get("GameCanvas", "strings"))[196];
		// "|" after the version is the game's own line break.
		assertEquals(text.replace("X.X.X", version + "|"), ((String[]) phone.get("GameCanvas", "dataTableStrings"))[0]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
	}
}
