/*
 * Two tests play game 24 through its pause menu (screen 40). Each starts an unlocked phone with
 * game 24 past its tips and answers one round right. The first pauses by putting another screen in
 * front of the canvas, toggles sound and vibration, visits Help and checks that the round's clock
 * stood still. It then resumes by touch and leaves through the confirm dialog (41). The second
 * pauses by soft key, restarts the round from zero, then exits and waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Job 8: the pause menu (40) during a game, opened by the soft key or by hiding the program. Its
 * items: 0 resume, 1 restart, 2 main menu, 3 sound, 4 vibration, 5 help, 6 exit.
 */
public class PauseMenuTest {

	@Test
	public void hidingTheProgramPausesTheGameAndResumeGoesOnWithTheRound() {
		MiniGame g = new MiniGame(24, 0);
		Phone phone = g.phone;
		Game24BubblesTest.answer(g, true);

		// another screen in front of the canvas, as an incoming call puts it, then the canvas again
		Display display = Display.getDisplay(phone.midlet());
		// Kept so the same canvas can be shown again; showing it again is what should bring up
		// screen 40.
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form(""));
		Phone.sleep(300);
		display.setCurrent(canvas);
		phone.waitScreen(40, 3000);
		// Read once paused; it is compared again after the toggles and the trip through Help.
		int elapsed = phone.getInt("GameCanvas", "fxElapsed");
		boolean sound = (Boolean) phone.get("GameCanvas", "soundEnabled");
		boolean vibration = (Boolean) phone.get("GameCanvas", "vibrateEnabled");
		phone.choose(3);
		phone.waitUntil("sound switched", () -> !phone.get("GameCanvas", "soundEnabled").equals(sound), 2000);
		phone.choose(4);
		phone.waitUntil("vibration switched", () -> !phone.get("GameCanvas", "vibrateEnabled").equals(vibration), 2000);
		phone.choose(5);
		phone.waitScreen(10, 5000);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitScreen(40, 5000);
		assertEquals("the round's clock stands still", elapsed, phone.getInt("GameCanvas", "fxElapsed"));

		// Resume should keep the right answer and the toggled settings, and restart the clock.
		phone.tap(240, 156); // item 0 by touch
		phone.waitScreen(24, 3000);
		assertEquals(1, phone.getInt("GameCanvas", "correctCount"));
		assertEquals(!sound, phone.get("GameCanvas", "soundEnabled"));
		assertEquals(!vibration, phone.get("GameCanvas", "vibrateEnabled"));
		phone.waitUntil("the round's clock runs again", () -> phone.getInt("GameCanvas", "fxElapsed") > elapsed, 3000);

		// The left soft key pauses during play, the second way in.
		phone.key(Phone.SOFT_LEFT);
		phone.waitScreen(40, 3000);
		phone.choose(2);
		phone.waitScreen(41, 3000);
		// The left soft key is the dialog's "yes".
		phone.key(Phone.SOFT_LEFT);
		phone.waitMainMenu();
		phone.stop();
	}

	@Test
	public void restartBeginsTheRoundAgainAndExitEndsTheProgram() {
		MiniGame g = new MiniGame(24, 0);
		Phone phone = g.phone;
		Game24BubblesTest.answer(g, true);
		phone.key(Phone.SOFT_LEFT);
		phone.waitScreen(40, 3000);
		phone.choose(1);
		phone.waitScreen(41, 3000);
		phone.key(Phone.SOFT_LEFT);
		phone.waitScreen(24, 3000);
		Phone.sleep(300);
		// Sub-state 0 is the tip page, so pastTips can be used again before the input state 4.
		assertEquals("start screen of the round", 0, phone.subState());
		assertEquals(0, phone.getInt("GameCanvas", "correctCount"));
		assertEquals(0, phone.getInt("GameCanvas", "points"));
		assertEquals(0, phone.getInt("GameCanvas", "levelValue"));
		assertEquals(0, phone.getInt("GameCanvas", "fxElapsed"));
		g.pastTips().waitInput(4);

		phone.key(Phone.SOFT_LEFT);
		phone.waitScreen(40, 3000);
		phone.choose(6);
		phone.waitScreen(41, 3000);
		MIDlet midlet = phone.midlet();
		// pressed and released at once: the MIDlet is gone before a later release would arrive
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		keys.keyPressed(Phone.SOFT_LEFT);
		keys.keyReleased(Phone.SOFT_LEFT);
		// Bit 0 of stateFlags stays set while the frame loop runs.
		phone.waitUntil("the frame loop ended", () -> (phone.getInt("GameCanvas", "stateFlags") & 1) == 0, 5000);
		phone.waitUntil("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
		assertNull(phone.get("GloftMBRC", "canvas"));
		phone.stop();
	}
}
