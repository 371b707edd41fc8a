import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One mini-game opened from the main menu as a player opens it, past its tips and countdown, with
 * the checks of GameCanvas.advanceRound's scoring that every game's answers go through.
 */
final class MiniGame {
	final Phone phone = new Phone();

	/** Starts the program, opens game id at the level row from the menu and leaves the tips. */
	MiniGame(int id, int levelRow) {
		phone.startToMainMenu();
		phone.unlockAll().openGame(id, levelRow);
		phone.waitUntil("tips", () -> phone.subState() == 0, 5000);
		phone.key(Phone.FIRE);
		phone.waitUntil("countdown", () -> phone.subState() == 2, 5000);
	}

	/** Waits for the game's sub-state (GameCanvas.subState). */
	MiniGame waitState(int state, long ms) {
		phone.waitUntil("state " + state + " (now " + phone.subState() + ")", () -> phone.subState() == state, ms);
		return this;
	}

	/**
	 * Waits for the game's input state with its answer timing started (elapsedMs set to 0 when
	 * the round is ready), then a few frames more so the round's setup has finished.
	 */
	MiniGame waitInput(int state, long ms) {
		phone.waitUntil("input state " + state + " (now " + phone.subState() + ")",
				() -> phone.subState() == state && canvasInt("elapsedMs") >= 0, ms);
		Phone.sleep(100);
		return this;
	}

	/** Types a number on the digit keys. */
	void type(int n) {
		String s = String.valueOf(n);
		for (int i = 0; i < s.length(); i++) {
			phone.key(s.charAt(i));
		}
	}

	/** Types a number on the digit buttons the game registered as touch boxes. */
	void tap(int n) {
		String s = String.valueOf(n);
		for (int i = 0; i < s.length(); i++) {
			tapKey(s.charAt(i));
		}
	}

	int canvasInt(String name) {
		return phone.getInt("GameCanvas", name);
	}

	Object game(String name) {
		return phone.get("LevelGame", name);
	}

	/** correctCount, wrongCount, points, levelValue. */
	int[] score() {
		return new int[] { canvasInt("correctCount"), canvasInt("wrongCount"), canvasInt("points"), canvasInt("levelValue") };
	}

	/**
	 * advanceRound's rules: a right answer counts, raises the level one step inside the window and
	 * earns the level's rate at the fast, in-time or slow share; a wrong one counts, lowers the
	 * level one step inside the window and takes the full rate, floored at 0.
	 */
	void assertScored(int[] before, boolean right) {
		int[] now = score();
		int level = before[3];
		int rate = canvasInt("baseRate") + (canvasInt("rateSpan") - canvasInt("baseRate")) * level / 100;
		if (right) {
			assertEquals("right answers", before[0] + 1, now[0]);
			assertEquals("wrong answers", before[1], now[1]);
			assertEquals("level", Math.min(level + 1, canvasInt("maxValue")), now[3]);
			int gain = now[2] - before[2];
			assertTrue("points gained " + gain + " of rate " + rate, gain == rate * phone.getInt("GameCanvas", "stringIndex", 9) / 100
					|| gain == rate || gain == rate * phone.getInt("GameCanvas", "stringIndex", 10) / 100);
		} else {
			assertEquals("right answers", before[0], now[0]);
			assertEquals("wrong answers", before[1] + 1, now[1]);
			assertEquals("level", Math.max(level - 1, canvasInt("minValue")), now[3]);
			assertEquals("points", Math.max(0, before[2] - rate), now[2]);
		}
	}

	/** Taps the middle (on screen) of the first touch box the game registered for the key code. */
	void tapKey(int code) {
		int[][] boxes = (int[][]) phone.get("GameCanvas", "touchRegions");
		for (int[] b : boxes) {
			if (b[4] == code) {
				phone.tap((Math.max(b[0], 0) + Math.min(b[2], 479)) / 2, (Math.max(b[1], 0) + Math.min(b[3], 799)) / 2);
				return;
			}
		}
		throw new AssertionError("no touch box for key " + code);
	}

	/**
	 * Lets the round timer run out from the current state (its length cut to 1 s, GameCanvas.sliderBottom,
	 * as the timer itself is not what is checked) and waits for "time's up" and then the result screen 13.
	 */
	void timeUp() {
		phone.set("GameCanvas", "sliderBottom", 1);
		waitState(1, 3000);
		phone.waitScreen(13, 4000);
	}

	void stop() {
		phone.stop();
	}
}
