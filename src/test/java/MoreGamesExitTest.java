import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 15 and 16: more games (screen 56) through the stand-in, and exit through the confirm dialog (41). */
public class MoreGamesExitTest {

	@Test
	public void moreGamesClearsItsMarkerAndComesBackByKeyAndByTap() throws Exception {
		Phone phone = new Phone();
		phone.startToMainMenu();
		assertEquals(1, phone.saveByte(18));
		phone.choose(MainMenuTest.MORE_GAMES);
		phone.waitScreen(56, 5000);
		// Entering clears the "new" marker of the menu row and saves at once.
		assertEquals(0, phone.saveByte(18));
		assertEquals(0, Phone.savedRecord()[18]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		phone.tap(240, MainMenuTest.rowY(MainMenuTest.MORE_GAMES)).waitScreen(56, 5000);
		// The component gets half coordinates: its back corner is the lower right of the screen.
		phone.tap(460, 780);
		phone.waitMainMenu();
		phone.stop();
	}

	@Test
	public void exitAsksFirstAndEndsTheMidletOnlyOnYes() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		phone.choose(MainMenuTest.EXIT);
		phone.waitScreen(41, 5000);
		assertEquals(292, phone.getInt("GameScreen", "nextScreen"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		assertEquals(1, phone.getInt("GameCanvas", "stateFlags") & 1);
		phone.tap(240, MainMenuTest.rowY(MainMenuTest.EXIT)).waitScreen(41, 5000);
		// "Yes" is the left soft key; a tap on its corner presses it.
		phone.tap(50, 780);
		phone.waitUntil("the frame loop ended", () -> (phone.getInt("GameCanvas", "stateFlags") & 1) == 0, 5000);
		phone.waitUntil("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() == null
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMBRC"), 5000);
		assertNull(phone.get("GloftMBRC", "canvas"));
		phone.stop();
	}
}
