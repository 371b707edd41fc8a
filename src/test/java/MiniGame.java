import static org.junit.Assert.assertEquals;

import java.util.function.Consumer;

/**
 * One mini-game (screens 15-29) played as a player plays it from the main menu, with the checks of
 * GameCanvas.advanceRound's scoring that every game's answers go through.
 */
final class MiniGame {
	final Phone phone;

	/** Starts a new phone, unlocks everything, opens game id at the level row and leaves its tips. */
	MiniGame(int id, int levelRow) {
		this(new Phone());
		phone.startToMainMenu();
		phone.unlockAll();
		open(id, levelRow);
	}

	/** The mini-game on this phone's screen, or to be opened there. */
	MiniGame(Phone phone) {
		this.phone = phone;
	}

	/** From the main menu: opens game id at the level row and leaves its tips. */
	MiniGame open(int id, int levelRow) {
		phone.openGame(id, levelRow);
		return pastTips();
	}

	/** Confirms the game's tip page (sub-state 0); the countdown follows. */
	MiniGame pastTips() {
		waitState(0);
		phone.key(Phone.FIRE);
		phone.waitUntil("the countdown", () -> state() != 0, 5000);
		return this;
	}

	int state() {
		return phone.subState();
	}

	/** Waits for the game's sub-state (GameCanvas.subState). */
	MiniGame waitState(int state) {
		phone.waitUntil("state " + state, () -> state() == state, 20000);
		return this;
	}

	/**
	 * Waits for the game's input state with the round's answer time started (elapsedMs set to 0 when
	 * the round is ready) and returns the score before the answer.
	 */
	int[] waitInput(int state) {
		phone.waitUntil("input state " + state, () -> state() == state && canvasInt("elapsedMs") >= 0, 20000);
		return score();
	}

	/** What advanceRound scores by: correctCount, wrongCount, points, levelValue, roundAnswerTime, targetLow, targetHigh. */
	int[] score() {
		return phone.betweenFrames(() -> new int[] { canvasInt("correctCount"), canvasInt("wrongCount"), canvasInt("points"),
				canvasInt("levelValue"), canvasInt("roundAnswerTime"), canvasInt("targetLow"), canvasInt("targetHigh") });
	}

	/**
	 * Waits for the result state of an answer and checks advanceRound's scoring against the score
	 * before it: the answer counts; a right one earns the rate of the level it was given at (baseRate
	 * to rateSpan by level), scaled by stringIndex[9] percent when it took less than targetLow and by
	 * stringIndex[10] when more than targetHigh, and raises the level one step; a wrong one takes the
	 * full rate (not below 0) and lowers the level one step; the level stays within minValue..maxValue.
	 */
	void scored(int[] before, boolean right, int resultState) {
		waitState(resultState);
		int[] now = score();
		int rate = canvasInt("baseRate") + (canvasInt("rateSpan") - canvasInt("baseRate")) * before[3] / 100;
		assertEquals("right answers", before[0] + (right ? 1 : 0), now[0]);
		assertEquals("wrong answers", before[1] + (right ? 0 : 1), now[1]);
		if (right) {
			int took = now[4] - before[4];
			int share = took < before[5] ? canvasInt("stringIndex", 9) : took > before[6] ? canvasInt("stringIndex", 10) : 100;
			assertEquals("points", before[2] + rate * share / 100, now[2]);
			assertEquals("level", Math.min(before[3] + 1, canvasInt("maxValue")), now[3]);
		} else {
			assertEquals("points", Math.max(0, before[2] - rate), now[2]);
			assertEquals("level", Math.max(before[3] - 1, canvasInt("minValue")), now[3]);
		}
	}

	/**
	 * The rounds of a game test: a right answer by keys, a wrong one by keys and a right one by touch,
	 * each given in the input state and scored as advanceRound scores it (see scored).
	 */
	MiniGame playRounds(int input, int rightState, int wrongState, Consumer<Boolean> byKeys, Runnable byTouch) {
		int[] before = waitInput(input);
		byKeys.accept(true);
		scored(before, true, rightState);
		before = waitInput(input);
		byKeys.accept(false);
		scored(before, false, wrongState);
		before = waitInput(input);
		byTouch.run();
		scored(before, true, rightState);
		return this;
	}

	/**
	 * Picks one of a row of choices: the right one, or the one after it, by the left and right keys
	 * and the confirm key.
	 */
	void pick(boolean right, int answer, int choices) {
		select(right ? answer : (answer + 1) % choices);
		phone.key(Phone.FIRE);
	}

	/** Moves the game's highlight (GameCanvas.menuSelection) to index with the left and right keys. */
	MiniGame select(int index) {
		return move(index, Phone.LEFT, Phone.RIGHT);
	}

	/** Moves the game's highlight to a row of a list with the up and down keys. */
	MiniGame selectRow(int row) {
		return move(row, Phone.UP, Phone.DOWN);
	}

	private MiniGame move(int index, int back, int next) {
		for (int i = 0; i < 20 && canvasInt("menuSelection") != index; i++) {
			phone.key(canvasInt("menuSelection") < index ? next : back);
		}
		assertEquals("highlight", index, canvasInt("menuSelection"));
		return this;
	}

	/** Taps the middle (on screen) of the first touch box a frame registered for the key code. */
	MiniGame tapKey(int code) {
		return tapBox("a touch box for key " + code, -1, code);
	}

	/** Taps the keys' touch boxes in turn (digits of an on-screen keypad). */
	MiniGame tapKeys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			tapKey(keys.charAt(i));
		}
		return this;
	}

	/** Taps the middle of touch box i (GameCanvas.touchRegions) as a frame registered it. */
	MiniGame tapRegion(int i) {
		return tapBox("touch box " + i, i, 0);
	}

	private MiniGame tapBox(String what, int region, int code) {
		int[][] found = new int[1][];
		phone.waitUntil(what, () -> {
			int[][] boxes = (int[][]) phone.get("GameCanvas", "touchRegions");
			for (int i = 0; i < boxes.length && found[0] == null; i++) {
				int[] b = boxes[i];
				if ((region < 0 ? b[4] == code : i == region) && b[0] + b[1] + b[2] + b[3] != 0) {
					found[0] = b.clone();
				}
			}
			return found[0] != null;
		}, 5000);
		int[] b = found[0];
		phone.tap((Math.max(b[0], 0) + Math.min(b[2], 479)) / 2, (Math.max(b[1], 0) + Math.min(b[3], 799)) / 2);
		return this;
	}

	/**
	 * Lets the round timer run out now (its length, GameCanvas.sliderBottom, cut to 0 s, as the timer
	 * itself is not what is checked) and waits for "time's up" (state 1), then the result screen 13.
	 */
	MiniGame timeUp() {
		phone.set("GameCanvas", "sliderBottom", 0);
		waitState(1);
		phone.waitScreen(13, 5000);
		return this;
	}

	/** On the result screen 13: waits until it takes a key. */
	MiniGame waitResultPrompt() {
		phone.waitUntil("the result's prompt", () -> state() == 4 && canvasInt("transitionTimer") == 0, 15000);
		return this;
	}

	/** Offset of the best score of a game (category, game of the category, level) in the save image. */
	static int recordOffset(int category, int game, int level) {
		return 301 + 4 * (category * 9 + game * 3 + level);
	}

	int canvasInt(String name) {
		return phone.getInt("GameCanvas", name);
	}

	int canvasInt(String name, int index) {
		return phone.getInt("GameCanvas", name, index);
	}

	Object game(String name) {
		return phone.get("LevelGame", name);
	}

	int gameInt(String name) {
		return phone.getInt("LevelGame", name);
	}

	int gameInt(String name, int index) {
		return phone.getInt("LevelGame", name, index);
	}

	void stop() {
		phone.stop();
	}
}
