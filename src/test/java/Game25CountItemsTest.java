import org.junit.Test;

/** Job 7, game 25: shapes move on a board; type how many have the asked property. */
public class Game25CountItemsTest {

	@Test
	public void rightAndWrongCountsAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(25, 0);
		g.waitInput(9, 8000);
		int[] before = g.score();
		g.type(g.phone.getInt("LevelGame", "targetValue"));
		g.waitState(7, 2000).assertScored(before, true);

		g.waitInput(9, 4000);
		before = g.score();
		int count = g.phone.getInt("LevelGame", "targetValue");
		g.type(count < 10 ? count % 9 + 1 : count + 1);
		g.waitState(8, 2000).assertScored(before, false);

		g.waitInput(9, 4000);
		before = g.score();
		g.tap(g.phone.getInt("LevelGame", "targetValue"));
		g.waitState(7, 2000).assertScored(before, true);
		g.timeUp();
		g.stop();
	}
}
