import org.junit.Test;

/** Job 7, game 24: numbered bubbles jump; press the digit of the one the question names. */
public class Game24BubblesTest {

	/** The digit key of bubble i: bubble number n answers to key '1' + n. */
	private static int keyOf(MiniGame g, int i) {
		return '1' + g.phone.getInt("GameCanvas", "dataTableInts", 102 + i);
	}

	@Test
	public void rightAndWrongBubblesAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(24, 0);
		g.waitInput(4, 8000);
		int[] before = g.score();
		g.phone.key(keyOf(g, g.phone.getInt("LevelGame", "targetIndex")));
		g.waitState(5, 2000).assertScored(before, true);

		g.waitInput(4, 4000);
		before = g.score();
		int target = g.phone.getInt("LevelGame", "targetIndex");
		g.phone.key(keyOf(g, target == 0 ? 1 : 0));
		g.waitState(6, 2000).assertScored(before, false);

		g.waitInput(4, 4000);
		before = g.score();
		g.tapKey(keyOf(g, g.phone.getInt("LevelGame", "targetIndex")));
		g.waitState(5, 2000).assertScored(before, true);
		g.timeUp();
		g.stop();
	}
}
