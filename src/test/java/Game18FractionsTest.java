import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 7, game 18 (LevelGame.runPhase): fractions; which fraction of the shape has the asked colour. */
public class Game18FractionsTest {

	/**
	 * The button holding the asked run's share (fixedSlot), after checking that it shows the run's
	 * cells over all cells and that every other button is another value.
	 */
	static int answer(MiniGame g) {
		int right = g.gameInt("fixedSlot");
		int cells = g.gameInt("items", g.gameInt("chosenSlot")) >> 8;
		int total = g.gameInt("pieceTotal");
		long[] buttons = (long[]) g.game("entryKeys");
		for (int i = 0; i < g.gameInt("rowCount2"); i++) {
			double value = (double) (buttons[i] >> 8) / (buttons[i] & 255);
			if (i == right) {
				org.junit.Assert.assertEquals((double) cells / total, value, 1e-9);
			} else {
				assertNotEquals("button " + i, (double) cells / total, value, 1e-9);
			}
		}
		return right;
	}

	@Test
	public void theButtonWithTheAskedFractionIsScored() {
		MiniGame g = new MiniGame(18, 0);
		// touch: the fraction buttons are the option list's boxes of group 8 (lastRegion 9)
		g.playRounds(9, 7, 8, right -> g.pick(right, answer(g), g.gameInt("rowCount2")), () -> g.phone.tapRegion(answer(g)));
		g.timeUp().stop();
	}
}
