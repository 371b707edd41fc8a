import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: the main menu (screen 6) by keys and by touch, and its cheat code. Its item numbers serve
 * the other menu tests too.
 */
public class MainMenuTest {

	/** Main menu items (with the "more games" entry the stand-in reports). */
	static final int DAILY = 0, PLAY = 1, MORE_GAMES = 3, OPTIONS = 4, ABOUT = 5, HELP = 6, EXIT = 7;

	/** A point inside the touch area the menu registers for an item (list rows from item 2 on). */
	static int rowY(int item) {
		return item == 0 ? 175 : item == 1 ? 314 : 384 + (item - 2) * 69 + 28;
	}

	@Test
	public void keysAndTapsOpenTheItemsTheProfileUnlocks() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		// No profile yet: items 1 and 2 are skipped by the keys and have no touch area.
		phone.key(Phone.DOWN);
		assertEquals(MORE_GAMES, phone.getInt("GameCanvas", "selectedIndex"));
		phone.key(Phone.DOWN).key(Phone.FIRE).waitScreen(12, 5000);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		phone.tap(240, rowY(PLAY));
		Phone.sleep(500);
		assertEquals(6, phone.screen());
		assertEquals(1, phone.subState());
		// A tap on a row highlights it and opens it.
		phone.tap(240, rowY(HELP)).waitScreen(10, 5000);
		assertEquals(HELP, phone.getInt("GameCanvas", "selectedIndex"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		phone.unlockAll();
		phone.key(Phone.DOWN);
		assertEquals(PLAY, phone.getInt("GameCanvas", "selectedIndex"));
		phone.key(Phone.UP);
		phone.tap(240, rowY(PLAY)).waitUntil("carousel or list choice", () -> phone.subState() == 7, 5000);
		assertEquals(1, phone.getInt("GameCanvas", "gameMode"));
		phone.stop();
	}

	@Test
	public void cheatCodeCountsKeysOnlyInItsOrderAndTogglesOnEachCompletion() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		// 3 before 1 is ignored, and so is 6 before 3; progress stays at the first step.
		phone.key('3').key('1').key('6').key('9');
		assertEquals(1, phone.getInt("GameScreen", "cheatProgress"));
		assertFalse((Boolean) phone.get("GameCanvas", "debugMode"));
		assertEquals(1, phone.saveByte(545));
		phone.key('3').key('6').key('9');
		assertTrue((Boolean) phone.get("GameCanvas", "debugMode"));
		assertEquals(0, phone.getInt("GameScreen", "cheatProgress"));
		for (int i = 541; i <= 546; i++) {
			assertEquals("byte " + i, -1, phone.saveByte(i));
		}
		for (int i = 585; i <= 588; i++) {
			assertEquals("byte " + i, 15, phone.saveByte(i));
		}
		phone.key('1').key('3').key('6').key('9');
		assertFalse((Boolean) phone.get("GameCanvas", "debugMode"));
		assertEquals(6, phone.screen());
		phone.stop();
	}
}
