import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The round rules the mini-games rest on (GameCanvas.startNewRound, advanceRound), played in game
 * 25 whose answers can be typed at once: the timer waits for the countdown, the level window of the
 * chosen level row, the points by answer time, and a key that leaves "time's up" early.
 */
public class RoundRulesTest {

	/** The points a right answer earns at the level for the given share in percent. */
	private static int earned(MiniGame g, int level, int share) {
		return (g.canvasInt("baseRate") + (g.canvasInt("rateSpan") - g.canvasInt("baseRate")) * level / 100) * share / 100;
	}

	private static void type(MiniGame g, boolean right) {
		int count = g.gameInt("targetValue");
		g.phone.type(String.valueOf(right ? count : count < 10 ? count % 9 + 1 : count + 1));
	}

	@Test
	public void levelWindowPointsByAnswerTimeAndTimeUp() {
		MiniGame g = new MiniGame(25, 1);
		Phone.sleep(1000);
		assertEquals("timer during the countdown", 0, g.canvasInt("fxElapsed"));
		g.waitInput(9);
		assertTrue("timer after the countdown", g.canvasInt("fxElapsed") > 0);
		// Level row 1 plays levels 33 to 65: a wrong answer at 33 keeps the level, points stay at 0.
		assertEquals(33, g.canvasInt("levelValue"));
		assertEquals(33, g.canvasInt("minValue"));
		assertEquals(65, g.canvasInt("maxValue"));
		type(g, false);
		g.waitState(8);
		assertEquals(33, g.canvasInt("levelValue"));
		assertEquals(0, g.canvasInt("points"));

		// Faster than targetLow: the fast share (stringIndex[9] percent).
		g.waitInput(9);
		type(g, true);
		g.waitState(7);
		assertEquals(34, g.canvasInt("levelValue"));
		int points = earned(g, 33, g.canvasInt("stringIndex", 9));
		assertEquals(points, g.canvasInt("points"));

		// Between targetLow and targetHigh: the full rate.
		g.waitInput(9);
		g.phone.waitUntil("past targetLow", () -> g.canvasInt("elapsedMs") > g.canvasInt("targetLow") + 100, 10000);
		type(g, true);
		g.waitState(7);
		points += earned(g, 34, 100);
		assertEquals(points, g.canvasInt("points"));

		// Slower than targetHigh: the slow share (stringIndex[10] percent).
		g.waitInput(9);
		g.phone.waitUntil("past targetHigh", () -> g.canvasInt("elapsedMs") > g.canvasInt("targetHigh") + 100, 10000);
		type(g, true);
		g.waitState(7);
		points += earned(g, 35, g.canvasInt("stringIndex", 10));
		assertEquals(points, g.canvasInt("points"));
		assertEquals(36, g.canvasInt("levelValue"));

		// Right at the top of the window: the level stays 65 (set here, 29 more answers would take minutes).
		g.waitInput(9);
		g.phone.set("GameCanvas", "levelValue", (byte) 65);
		int[] before = g.score();
		type(g, true);
		g.scored(before, true, 7);
		assertEquals(65, g.canvasInt("levelValue"));

		// Time's up (timer cut to 0 s) gives way to the result screen on a key, before its 1.5 s.
		g.waitInput(9);
		g.phone.set("GameCanvas", "sliderBottom", 0);
		g.waitState(1);
		long start = System.currentTimeMillis();
		g.phone.key(Phone.FIRE);
		g.phone.waitScreen(13, 1000);
		assertTrue(System.currentTimeMillis() - start < 1500);
		g.stop();
	}
}
