import org.junit.Test;

/** Job 7, game 15 (LevelGame.update): the ladder; pick the column where the marker arrives. */
public class Game15LadderTest {

	/**
	 * The column the marker reaches by the drawn rungs: it walks down from its start column and
	 * crosses every rung it meets (visitedGrid[c][row] joins columns c and c+1; the last row,
	 * 54, is not drawn).
	 */
	static int ladderEnd(MiniGame g) {
		Object[] rungs = (Object[]) g.game("visitedGrid");
		int columns = g.gameInt("cursorColumn");
		int c = g.gameInt("activeSlot", 0);
		for (int row = 0; row < 54; row++) {
			if (c < columns - 1 && ((boolean[]) rungs[c])[row]) {
				c++;
			} else if (c > 0 && ((boolean[]) rungs[c - 1])[row]) {
				c--;
			}
		}
		return c;
	}

	@Test
	public void theMarkerWalksTheDrawnLadderAndTheChosenColumnIsScored() {
		MiniGame g = new MiniGame(15, 0);
		// touch: one tap on a column's box picks it and confirms it
		g.playRounds(8, 6, 7, right -> g.pick(right, ladderEnd(g), g.gameInt("cursorColumn")), () -> g.phone.tapRegion(ladderEnd(g)));
		g.timeUp().stop();
	}
}
