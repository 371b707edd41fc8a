import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: Options (screen 12) from the main menu. */
public class OptionsTest {

	static final int SOUND = 0, VIBRATION = 1, TIPS = 2, PROFILE = 3, LANGUAGE = 4, RESET = 5;

	/** A new phone started to the main menu, in Options' list. */
	static Phone openOptions() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		return openOptions(phone);
	}

	/** From the main menu: Options' list. */
	static Phone openOptions(Phone phone) {
		phone.choose(MainMenuTest.OPTIONS);
		return phone.waitUntil("options list", () -> phone.screen() == 12 && phone.subState() == 1, 5000);
	}

	static String caption(Phone phone, int row) {
		return ((String[]) phone.get("GameCanvas", "dataTableStrings"))[4 + row];
	}

	@Test
	public void soundVibrationAndTipsToggleAndTheirRowsSaySo() {
		Phone phone = openOptions();
		assertEquals("T36T37", caption(phone, SOUND));
		phone.choose(SOUND);
		assertFalse((Boolean) phone.get("GameCanvas", "soundEnabled"));
		assertEquals("T36T38", caption(phone, SOUND));
		phone.choose(VIBRATION);
		assertTrue((Boolean) phone.get("GameCanvas", "vibrateEnabled"));
		assertEquals("T35T37", caption(phone, VIBRATION));
		phone.choose(TIPS);
		assertEquals(1, phone.saveByte(584));
		assertEquals("T39T38", caption(phone, TIPS));
		phone.choose(TIPS);
		assertEquals(0, phone.saveByte(584));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		phone.stop();
	}

	@Test
	public void anotherLanguageIsSavedAndReopensTheListThroughTheMenu() throws Exception {
		Phone phone = openOptions();
		phone.choose(LANGUAGE);
		phone.waitUntil("language list", () -> phone.subState() == 3, 5000);
		// The language in use leaves the list open.
		phone.choose(0);
		assertEquals(3, phone.subState());
		phone.choose(1);
		// The texts are reloaded (42), the menu (6) passes Options its tab, and the list is back.
		phone.waitUntil("language list again", () -> phone.screen() == 12 && phone.subState() == 3
				&& phone.getInt("GameCanvas", "spareValueB") == 0, 10000);
		int below = phone.getInt("GameCanvas", "screenStack", (phone.getInt("GameCanvas", "stackTop") + 1) % 32);
		assertEquals(6, below);
		assertEquals(1, phone.getInt("GameCanvas", "sceneIndex"));
		assertEquals(1, Phone.savedRecord()[20]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitUntil("options list", () -> phone.subState() == 1, 5000);
		phone.stop();
	}

	@Test
	public void resetDataAsksFirstAndResetsAndSavesOnlyOnYes() throws Exception {
		Phone phone = openOptions(Phone.unlocked());
		phone.choose(RESET);
		phone.waitScreen(41, 5000);
		assertEquals(295, phone.getInt("GameScreen", "nextScreen"));
		phone.key(Phone.SOFT_RIGHT).waitScreen(12, 5000);
		Phone.sleep(300);
		assertEquals(1, phone.saveByte(646));
		assertEquals(-1, phone.saveByte(541));
		phone.choose(RESET);
		phone.waitScreen(41, 5000);
		phone.key(Phone.SOFT_LEFT);
		// The second message (296) has no keys and closes by itself.
		phone.waitUntil("reset message", () -> phone.getInt("GameScreen", "nextScreen") == 296, 5000);
		// Only the first game of each category stays unlocked: bits 0, 3, 6, 9 and 12 of int 541.
		assertEquals(0, phone.saveByte(646));
		assertEquals(0x49, phone.saveByte(541));
		assertEquals(0x12, phone.saveByte(542));
		assertEquals(1, phone.saveByte(545));
		byte[] saved = Phone.savedRecord();
		assertEquals(0, saved[646]);
		assertEquals(0x49, saved[541]);
		phone.waitScreen(41, 5000).waitScreen(12, 5000);
		phone.stop();
	}

	@Test
	public void editProfileGoesThroughProfileEditAndTheMenuBackToTheProfileRows() throws Exception {
		Phone phone = openOptions();
		phone.choose(PROFILE);
		phone.waitUntil("profile rows", () -> phone.subState() == 5, 5000);
		phone.choose(0);
		phone.waitScreen(44, 5000);
		// Digit 2 once is "a", committed after 49 idle frames; the left soft key confirms the name.
		phone.key('2');
		phone.waitUntil("letter committed", () -> "a".equals(phone.get("GameCanvas", "inputText")), 5000);
		phone.key(Phone.SOFT_LEFT);
		phone.waitUntil("profile rows again", () -> phone.screen() == 12 && phone.subState() == 5, 10000);
		assertEquals("a", caption(phone, 4));
		assertEquals('a' - 32, Phone.savedRecord()[7]);
		phone.stop();
	}
}
