import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 7, game 18 (LevelGame.runPhase): fractions; which fraction of the shape has the asked colour. */
public class Game18FractionsTest {

	/**
	 * The button holding the asked run's share (fixedSlot), after checking that it shows the run's
	 * cells over all cells and that every other button is another value.
	 */
	static int answer(MiniGameRun g) {
		int right = g.getInt("fixedSlot");
		int cells = g.getInt("items", g.getInt("chosenSlot")) >> 8;
		int total = g.getInt("pieceTotal");
		long[] buttons = (long[]) g.phone.get("LevelGame", "entryKeys");
		for (int i = 0; i < g.getInt("rowCount2"); i++) {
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
		MiniGameRun g = new MiniGameRun(18, 0, 9);
		g.select(answer(g));
		g.phone.key(Phone.FIRE);
		g.scored(true, 7);

		g.waitState(9);
		g.select((answer(g) + 1) % g.getInt("rowCount2"));
		g.phone.key(Phone.FIRE);
		g.scored(false, 8);

		// touch: the fraction buttons are the option list's boxes of group 8 (lastRegion 9)
		g.waitState(9);
		g.tapRegion(answer(g));
		g.scored(true, 7);
		g.waitState(9);
		g.timeUp();
	}
}
