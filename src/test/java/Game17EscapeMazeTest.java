import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7, game 17 (LevelGame.dispatchFrame): escape; turn the maze read from /mazes until the ball
 * slides onto the exit. The game has no wrong answer: a round ends only on the exit.
 */
public class Game17EscapeMazeTest {

	/** Waits until the ball has slid to cell x,y, then checks that it rests there. */
	static void restsAt(MiniGame g, int x, int y) {
		String cell = x + "," + y;
		g.phone.waitUntil("the ball at " + cell, () -> cell.equals(cell(g)), 5000);
		Phone.sleep(300);
		assertEquals("ball cell", cell, cell(g));
	}

	static String cell(MiniGame g) {
		return g.gameInt("playerCell", 0) + "," + g.gameInt("playerCell", 1);
	}

	@Test
	public void theBallSlidesToTheNextWallOrTheExit() {
		MiniGame g = new MiniGame(17, 0);
		int[] before = g.waitInput(9);
		// The placeholder maze is an open 3x3 grid, start 0,0, exit 2,2; heading 0 slides +y.
		restsAt(g, 0, 2);
		// A wall on the exit cell's lower-x edge (tile bit 2) stops the +x slide one cell short.
		byte[] exit = (byte[]) ((Object[]) g.game("mazeTiles"))[2];
		exit[2] |= 2;
		g.phone.key(Phone.RIGHT);
		restsAt(g, 1, 2);
		assertEquals(0, g.canvasInt("correctCount"));
		g.phone.key(Phone.LEFT);
		restsAt(g, 1, 2);
		exit[2] &= ~2;
		g.phone.key(Phone.RIGHT);
		g.scored(before, true, 7);
		assertEquals("turns counted", 3, g.canvasInt("dataTableInts", 6));

		// a won maze gives the next one: 4x4, start 0,0, exit 2,1, a wall on 3,3's lower-x edge and one
		// on 2,1's lower-y edge; touch: the right turn button (region 1) sends the right key
		before = g.waitInput(9);
		assertEquals("maze size", 4, g.canvasInt("dataTableInts", 19));
		restsAt(g, 0, 3);
		g.phone.tapRegion(1);
		restsAt(g, 2, 3);
		g.phone.tapRegion(1);
		g.scored(before, true, 7);
		g.waitInput(9);
		g.timeUp().stop();
	}
}
