import static org.junit.Assert.assertEquals;

/** Drives one mini-game (screens 15-29) opened from the main menu, and checks its round scoring. */
final class MiniGameRun {
	final Phone phone = new Phone();
	final int id;
	int right, wrong, level, points;

	/**
	 * Starts the suite, opens game id at level row 'row' of the menu, passes the tips by a tap (any
	 * tap confirms them on screens 15-29) and waits through the countdown for the input state.
	 */
	MiniGameRun(int id, int row, int input) {
		this.id = id;
		phone.startToMainMenu();
		phone.unlockAll().openGame(id, row);
		while (phone.subState() == 0) {
			phone.tap(240, 400);
		}
		waitState(input);
		level = phone.getInt("GameCanvas", "levelValue");
	}

	int state() {
		return phone.subState();
	}

	void waitState(int... states) {
		phone.waitUntil("game state " + java.util.Arrays.toString(states) + " (now " + state() + ")", () -> {
			for (int s : states) {
				if (state() == s) {
					return true;
				}
			}
			return false;
		}, 10000);
	}

	int getInt(String field) {
		return phone.getInt("LevelGame", field);
	}

	int getInt(String field, int index) {
		return phone.getInt("LevelGame", field, index);
	}

	/** Moves GameCanvas.menuSelection left or right until it is at index. */
	void select(int index) {
		for (int i = 0; i < 20 && phone.getInt("GameCanvas", "menuSelection") != index; i++) {
			phone.key(phone.getInt("GameCanvas", "menuSelection") < index ? Phone.RIGHT : Phone.LEFT);
		}
		assertEquals(index, phone.getInt("GameCanvas", "menuSelection"));
	}

	/** Taps the middle of touch region i as the game registered it. */
	void tapRegion(int i) {
		int[] r = (int[]) ((Object[]) phone.get("GameCanvas", "touchRegions"))[i];
		phone.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
	}

	/**
	 * After an answer: waits for the game's result state and checks the scoring of advanceRound:
	 * a right answer counts, earns the level's point rate scaled by its speed band (lastDelta 1
	 * fast, -1 slow) and raises the level by one; a wrong one counts, takes the full rate (floored
	 * at 0) and lowers the level by one, both within the window of the chosen level row.
	 */
	void scored(boolean ok, int resultState) {
		waitState(resultState);
		int rate = phone.getInt("GameCanvas", "baseRate")
				+ (phone.getInt("GameCanvas", "rateSpan") - phone.getInt("GameCanvas", "baseRate")) * level / 100;
		int min = phone.getInt("GameCanvas", "minValue"), max = phone.getInt("GameCanvas", "maxValue");
		if (ok) {
			right++;
			level = Math.min(level + 1, max);
			int band = phone.getInt("GameCanvas", "lastDelta");
			points += rate * (band == 1 ? phone.getInt("GameCanvas", "stringIndex", 9)
					: band == -1 ? phone.getInt("GameCanvas", "stringIndex", 10) : 100) / 100;
		} else {
			wrong++;
			level = Math.max(level - 1, min);
			points = Math.max(0, points - rate);
		}
		assertEquals("right answers", right, phone.getInt("GameCanvas", "correctCount"));
		assertEquals("wrong answers", wrong, phone.getInt("GameCanvas", "wrongCount"));
		assertEquals("level", level, phone.getInt("GameCanvas", "levelValue"));
		assertEquals("points", points, phone.getInt("GameCanvas", "points"));
	}

	/**
	 * Time's up: the round timer's length (GameCanvas.sliderBottom) is cut to 0 seconds so it runs
	 * out now; the game shows state 1 and then leaves to the result screen 13.
	 */
	void timeUp() {
		phone.set("GameCanvas", "sliderBottom", 0);
		waitState(1);
		phone.waitScreen(13, 5000);
		phone.stop();
	}
}
