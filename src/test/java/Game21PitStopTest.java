import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7, game 21: waves of cars pass the pit; type how many stopped. */
public class Game21PitStopTest {

	/** The count a round asks for: the cars of all its waves (dataTableInts 4..) less each wave's tally at 10... */
	private static int answer(MiniGame g) {
		int n = 0;
		for (int w = 0; w < g.phone.getInt("GameCanvas", "dataTableInts", 2); w++) {
			n += g.phone.getInt("GameCanvas", "dataTableInts", 4 + w) - g.phone.getInt("GameCanvas", "dataTableInts", 10 + w);
		}
		return n;
	}

	@Test
	public void rightAndWrongCountsAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(21, 0);
		// The round timer runs only while the count is typed (fxMode 2): not while the cars pass.
		g.waitState(4);
		int t = g.canvasInt("fxElapsed");
		Phone.sleep(1000);
		assertEquals("timer while the cars pass", t, g.canvasInt("fxElapsed"));
		g.waitInput(9);
		int typing = g.canvasInt("fxElapsed");
		Phone.sleep(300);
		assertTrue("timer while the count is typed", g.canvasInt("fxElapsed") > typing);

		g.playRounds(9, 7, 8, right -> g.phone.type(String.valueOf(answer(g) + (right ? 0 : 1))), () -> g.phone.tapKeys(String.valueOf(answer(g))));
		g.waitInput(9);
		g.timeUp().stop();
	}
}
