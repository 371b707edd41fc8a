/*
 * Three tests cover a single game. The first plays game 24 twice from the carousel and checks that
 * the result screen, record and grade are saved and kept across a worse play and a restart. The
 * second sets the first list's play counter to 3 and plays game 15 twice from the first list, so
 * that the fifth play unlocks game 24. The third calls rateBand directly for its band edges.
 * openFirstList and playGame15 hold the key sequences the second test repeats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: one game chosen from the main menu's carousel or lists, then its result screen (13). */
public class SingleGameTest {

	@Test
	public void gameFromTheCarouselSavesItsScoreAndGradeAndKeepsOnlyABetterOne() {
		MiniGame g = new MiniGame(24, 2);
		Phone phone = g.phone;
		for (int i = 0; i < 3; i++) {
			Game24BubblesTest.answer(g, true);
		}
		int points = phone.getInt("GameCanvas", "points");
		g.timeUp().waitResultPrompt();
		assertEquals(3, phone.getInt("GameCanvas", "correctCount"));
		assertEquals("accuracy shown", 100, phone.getInt("GameCanvas", "dataTableInts", 1));
		assertEquals("score shown", points, phone.getInt("GameCanvas", "dataTableInts", 2));
		int grade = phone.getInt("GameCanvas", "rank");
		// With at least 200 points the band is not the lowest one (5), so the grade check is more
		// than trivial.
		assertTrue(points + " points", points >= 200);
		assertEquals(band(points), grade);
		// game 24 is game 0 of category 3; level 2: record slot 3*9 + 2 = 29
		int record = MiniGame.recordOffset(3, 0, 2);
		assertEquals(points, phone.saveInt(record));
		// The grades are kept one byte per record slot from offset 596, so slot 29 sits at 625.
		assertEquals(grade, phone.saveByte(596 + 29));
		phone.key(Phone.FIRE);
		phone.waitMainMenu();

		// A second play with one wrong answer scores 0 and rank 5, which must leave the better
		// record and grade untouched.
		g.open(24, 2);
		Game24BubblesTest.answer(g, false);
		g.timeUp().waitResultPrompt();
		assertEquals(0, phone.getInt("GameCanvas", "points"));
		assertEquals(5, phone.getInt("GameCanvas", "rank"));
		assertEquals("record kept", points, phone.saveInt(record));
		assertEquals(grade, phone.saveByte(596 + 29));
		phone.stop();

		phone.startToMainMenu();
		assertEquals("record found again", points, phone.saveInt(record));
		assertEquals(grade, phone.saveByte(596 + 29));
		phone.stop();
	}

	@Test
	public void fifthPlayFromTheFirstListUnlocksItsNextGame() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		// the profile made, as the first test leaves it, and three plays of the first list counted
		phone.rebuildMenu(646, 1, 590, 3);

		// The mask has one bit per game of the list: 1 offers only game 15, and 3 also offers game
		// 24.
		assertEquals("first list: game 15 only", 1, openFirstList(phone));
		playGame15(phone);
		phone.key(Phone.FIRE);
		phone.waitMainMenu();
		// The play counter at 590 goes from 3 to 4, but byte 545 stays 1 because the fourth play
		// unlocks nothing.
		assertEquals(4, phone.saveByte(590));
		assertEquals(1, phone.saveByte(545));

		assertEquals(1, openFirstList(phone));
		playGame15(phone);
		phone.key(Phone.FIRE);
		phone.waitUntil("unlock notice", () -> phone.subState() == 6, 5000);
		// chosenIndex holds the unlocked game as its id minus 15: 24 - 15 = 9.
		assertEquals("game 24 unlocked", 24 - 15, phone.getInt("GameCanvas", "chosenIndex"));
		assertEquals(5, phone.saveByte(590));
		// Byte 545 goes from 1 to 3, the same value as the list's mask that the next openFirstList
		// returns.
		assertEquals(3, phone.saveByte(545));
		phone.key(Phone.FIRE);
		phone.waitMainMenu();
		assertEquals("first list: games 15 and 24", 3, openFirstList(phone));
		phone.stop();
	}

	@Test
	public void gradeBandsAreStepsOf200Points() {
		Phone phone = new Phone().start();
		phone.waitUntil("the frame loop", () -> (phone.getInt("GameCanvas", "stateFlags") & 1) != 0, 5000);
		int[] points = { 0, 199, 200, 399, 400, 599, 600, 799, 800, 999, 1000, 5000 };
		int[] grades = { 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0 };
		for (int i = 0; i < points.length; i++) {
			// The edges sit at multiples of 200: 199 still gives 5 and 200 gives 4, while 1000 and
			// anything above give 0.
			assertEquals(points[i] + " points", grades[i], phone.call("GameCanvas", "rateBand", null, new Class[] { int.class }, points[i]));
		}
		phone.stop();
	}

	private static int band(int points) {
		// For example, 450 points give 5 - 450 / 200 = 5 - 2 = 3.
		return points >= 1000 ? 0 : 5 - points / 200;
	}

	/** From the main menu to the first list's games; returns the mask of the games it offers. */
	private static int openFirstList(Phone phone) {
		phone.key(Phone.RIGHT).key(Phone.FIRE);
		phone.waitUntil("carousel or list choice", () -> phone.subState() == 7, 5000);
		// DOWN picks the lists instead of the carousel at the choice that RIGHT and FIRE opened.
		phone.key(Phone.DOWN).key(Phone.FIRE);
		phone.waitUntil("list choice", () -> phone.subState() == 3, 5000);
		// LEFT moves to the first list before FIRE confirms it.
		phone.key(Phone.LEFT).key(Phone.FIRE);
		phone.waitUntil("first list", () -> phone.subState() == 9, 5000);
		return phone.getInt("GameCanvas", "optionMask");
	}

	/** From the first list: game 15 at level 0, ended at once, up to its result's prompt. */
	private static void playGame15(Phone phone) {
		// The first FIRE takes the list's highlighted game, game 15, and the second FIRE takes
		// level row 0.
		phone.key(Phone.FIRE);
		phone.waitUntil("level list", () -> phone.subState() == 13, 5000);
		phone.key(Phone.FIRE);
		phone.waitScreen(15, 10000);
		new MiniGame(phone).pastTips().timeUp().waitResultPrompt();
	}
}
