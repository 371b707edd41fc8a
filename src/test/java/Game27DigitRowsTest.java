import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7, game 27 (updateLevelScene): choose the row holding the flashed digits. */
public class Game27DigitRowsTest {

	@Test
	public void theFlashedRowScoresRightAnotherWrongATapChoosesAndTimeEndsTheGame() {
		MiniGame g = new MiniGame(27, 0);
		g.playRounds(9, 7, 8, right -> g.pickRow(right, g.gameInt("answerRow"), 3),
				() -> g.phone.tapRegion(g.gameInt("answerRow"))); // row i is touch box i

		// with the cheat on, '*' scores a right answer at once
		int[] before = g.waitInput(9);
		g.phone.set("GameCanvas", "debugMode", true);
		g.phone.key('*');
		g.waitState(7);
		assertEquals(before[0] + 1, g.canvasInt("correctCount"));
		g.phone.set("GameCanvas", "debugMode", false);
		g.timeUp().stop();
	}
}
