import org.junit.Test;

/** Job 7, game 25: shapes move on a board; type how many have the asked property. */
public class Game25CountItemsTest {

	@Test
	public void rightAndWrongCountsAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(25, 0);
		g.playRounds(9, 7, 8, right -> {
			int count = g.gameInt("targetValue");
			g.phone.type(String.valueOf(right ? count : count < 10 ? count % 9 + 1 : count + 1));
		}, () -> g.phone.tapKeys(String.valueOf(g.gameInt("targetValue"))));
		g.timeUp().stop();
	}
}
