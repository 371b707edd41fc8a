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
		g.playRounds(9, 7, 8, right -> g.phone.type(String.valueOf(lit(g) + (right ? 0 : 1))), () -> g.phone.tapKeys(String.valueOf(lit(g))));
		g.timeUp().stop();
	}
}
