import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One mini-game (screens 15-29) played as a player plays it from the main menu, with the checks of
 * GameCanvas.advanceRound's scoring that every game's answers go through; or the games of a sequence
 * played in turn (playUntil).
 */
final class MiniGame {
	final Phone phone;

	/** Starts a new phone, unlocks everything, opens game id at the level row and leaves its tips. */
	MiniGame(int id, int levelRow) {
		this(Phone.unlocked());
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

	/** Picks one of a list's rows, the right one or the one after it, by the up and down keys and the confirm key. */
	void pickRow(boolean right, int answer, int rows) {
		selectRow(right ? answer : (answer + 1) % rows);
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

	/**
	 * Plays the games of a sequence (daily test, training, first test) until screen is on top:
	 * confirms the screens between the games and each game's tips and "time's up", gives up to rights
	 * right answers in each game answerRight knows, and shortens the round timer (sliderBottom) so that
	 * time's up ends the other games at once and the answered ones after their answers: what is
	 * checked is the sequence and its results, not the timer. Returns the games met, in order.
	 */
	List<Integer> playUntil(int screen, int rights) {
		List<Integer> games = new ArrayList<>();
		long end = System.currentTimeMillis() + 180000;
		int[] at;
		while ((at = phone.betweenFrames(() -> new int[] { phone.screen(), state(), canvasInt("roundAnswers"), canvasInt("elapsedMs") }))[0] != screen) {
			int s = at[0], answerState = s == 24 ? 4 : s == 16 || s == 18 || s == 23 || s == 27 ? 9 : -1, answers = at[2];
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, games " + games + ", now " + s);
			}
			if (s < 15 || s > 29) {
				if (s != 0 && s != 1) {
					phone.key(Phone.FIRE);
				}
			} else if (games.isEmpty() || games.get(games.size() - 1) != s) {
				games.add(s);
				phone.set("GameCanvas", "sliderBottom", answerState > 0 && rights > 0 ? 60 : 0);
			} else if (at[1] == answerState && answers >= rights) {
				phone.set("GameCanvas", "sliderBottom", 0);
			} else if (at[1] == answerState && at[3] >= 0) {
				answerRight(s);
				phone.waitUntil("answer " + (answers + 1) + " in game " + s + " taken",
						() -> canvasInt("roundAnswers") > answers || phone.screen() != s, 5000);
			} else if (at[1] == 0 || at[1] == 1) {
				phone.key(Phone.FIRE);
			}
			Phone.sleep(20);
		}
		return games;
	}

	/** Gives the right answer in game 16, 18, 23, 24 or 27 in its input state, as the game's test does. */
	private void answerRight(int game) {
		if (game == 16) {
			pick(true, Game16CombineTest.answer(this), gameInt("rowCount"));
		} else if (game == 18) {
			pick(true, Game18FractionsTest.answer(this), gameInt("rowCount2"));
		} else if (game == 23) {
			pickRow(true, Game23WordsTest.answer(this), ((String[]) game("choices")).length);
		} else if (game == 24) {
			phone.key(Game24BubblesTest.bubbleKey(this, true));
		} else {
			pickRow(true, gameInt("answerRow"), 3);
		}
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
