import org.junit.Test;

/** Job 7, game 15 (LevelGame.update): the ladder; pick the column where the marker arrives. */
public class Game15LadderTest {

	/**
	 * The column the marker reaches by the drawn rungs: it walks down from its start column and
	 * crosses every rung it meets (visitedGrid[c][row] joins columns c and c+1; the last row,
	 * 54, is not drawn).
	 */
	static int ladderEnd(MiniGameRun g) {
		Object[] rungs = (Object[]) g.phone.get("LevelGame", "visitedGrid");
		int columns = g.getInt("cursorColumn");
		int c = g.getInt("activeSlot", 0);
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
		MiniGameRun g = new MiniGameRun(15, 0, 8);
		int end = ladderEnd(g);
		g.select(end);
		g.phone.key(Phone.FIRE);
		g.scored(true, 6);

		g.waitState(8);
		g.select((ladderEnd(g) + 1) % g.getInt("cursorColumn"));
		g.phone.key(Phone.FIRE);
		g.scored(false, 7);

		// touch: one tap on a column's box picks it and confirms it
		g.waitState(8);
		g.tapRegion(ladderEnd(g));
		g.scored(true, 6);
		g.waitState(8);
		g.timeUp();
	}
}
