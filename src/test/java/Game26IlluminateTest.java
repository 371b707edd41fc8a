import org.junit.Test;

/** Job 7, game 26: a grid flashes several patterns; type the total of lit cells. */
public class Game26IlluminateTest {

	/** Lit cells over all patterns the round flashed. */
	private static int lit(MiniGame g) {
		int n = 0;
		for (int[] pattern : (int[][]) g.game("gridCells")) {
			for (int cell : pattern) {
				n += cell;
			}
		}
		return n;
	}

	@Test
	public void rightAndWrongTotalsAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(26, 0);
		g.waitInput(9, 15000);
		int[] before = g.score();
		g.type(lit(g));
		g.waitState(7, 2000).assertScored(before, true);

		g.waitInput(9, 10000);
		before = g.score();
		g.type(lit(g) + 1);
		g.waitState(8, 2000).assertScored(before, false);

		g.waitInput(9, 10000);
		before = g.score();
		g.tap(lit(g));
		g.waitState(7, 2000).assertScored(before, true);
		g.timeUp();
		g.stop();
	}
}
