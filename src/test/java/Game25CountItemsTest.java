import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 7, game 25: shapes move on a board; type how many have the asked property. */
public class Game25CountItemsTest {

	@Test
	public void rightAndWrongCountsAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(25, 0);
		g.playRounds(9, 7, 8, right -> {
			int count = g.gameInt("targetValue");
			// the question (a kind of shape at this level) asks for the number of placed shapes of that kind
			int kind = Arrays.asList((String[]) g.phone.get("GameCanvas", "strings")).indexOf(g.game("hintText")) - 278;
			int[] kinds = (int[]) g.game("bubbleType");
			int placed = 0;
			for (int i = 0; i < g.gameInt("goalCount"); i++) {
				placed += kinds[i] == kind ? 1 : 0;
			}
			assertEquals("shapes of kind " + kind, placed, count);
			g.phone.type(String.valueOf(right ? count : count < 10 ? count % 9 + 1 : count + 1));
		}, () -> g.phone.tapKeys(String.valueOf(g.gameInt("targetValue"))));
		g.timeUp().stop();
	}
}
