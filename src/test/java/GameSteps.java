import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Steps the single-game, pause-menu and profile tests share. */
final class GameSteps {
	private GameSteps() {
	}

	/**
	 * Presses and releases a key within two frames: the game repeats a key held five frames, and a
	 * repeat moves the date cursor, the records browser or past the unlock notice.
	 */
	static void tapKey(Phone phone, int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet(phone)).getDisplayAccess();
		display.keyPressed(code);
		Phone.sleep(40);
		display.keyReleased(code);
		Phone.sleep(120);
	}

	/** Game 24 (pick the bubble asked for): from its start screen to its first question. */
	static void startBubbles(Phone phone) {
		phone.key(Phone.FIRE);
		phone.waitUntil("the first question", () -> phone.subState() == 4, 10000);
	}

	/** Game 24: presses the digit of the bubble asked for, or of another one, and waits for the score. */
	static void answerBubbles(Phone phone, boolean right) {
		phone.waitUntil("a question", () -> phone.subState() == 4, 10000);
		int target = phone.getInt("LevelGame", "targetIndex");
		int pick = right ? target : (target + 1) % phone.getInt("GameCanvas", "dataTableInts", 2);
		int answers = answers(phone);
		// bubble number n answers to digit key n + 1
		tapKey(phone, '1' + phone.getInt("GameCanvas", "dataTableInts", 102 + pick));
		phone.waitUntil("the answer scored", () -> answers(phone) == answers + 1, 3000);
	}

	/** The MIDlet the phone started (MIDletBridge.getCurrentMIDlet() may name an earlier one). */
	static MIDlet midlet(Phone phone) {
		try {
			Field midlet = Phone.class.getDeclaredField("midlet");
			midlet.setAccessible(true);
			return (MIDlet) midlet.get(phone);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int answers(Phone phone) {
		return phone.getInt("GameCanvas", "correctCount") + phone.getInt("GameCanvas", "wrongCount");
	}

	/**
	 * Ends the running round by shortening its timer (GameCanvas.sliderBottom; the timer is not
	 * what these tests check) and waits until the result screen takes a key.
	 */
	static void endRound(Phone phone) {
		phone.set("GameCanvas", "sliderBottom", 0);
		phone.waitScreen(13, 10000);
		phone.waitUntil("the result's prompt", () -> phone.subState() == 4 && phone.getInt("GameCanvas", "transitionTimer") == 0, 15000);
	}

	/** An int of the save image. */
	static int saveInt(Phone phone, int offset) {
		return (Integer) phone.call("GameCanvas", "readInt", null, new Class[] { int.class }, offset);
	}

	/** Offset of the best score of a game (category, game of the category, level) in the save image. */
	static int recordOffset(int category, int game, int level) {
		return 301 + 4 * (category * 9 + game * 3 + level);
	}
}
