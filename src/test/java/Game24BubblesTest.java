import org.junit.Test;

/** Job 7, game 24: numbered bubbles jump; press the digit of the one the question names. */
public class Game24BubblesTest {

	/** The digit key of the bubble asked for (targetIndex), or of another one. */
	static int bubbleKey(MiniGame g, boolean right) {
		int target = g.gameInt("targetIndex");
		// bubble number n answers to digit key n + 1
		return '1' + g.canvasInt("dataTableInts", 102 + (right ? target : (target + 1) % g.canvasInt("dataTableInts", 2)));
	}

	/** Answers a question by key, and checks the score (state 5 right, 6 wrong). */
	static void answer(MiniGame g, boolean right) {
		int[] before = g.waitInput(4);
		g.phone.key(bubbleKey(g, right));
		g.scored(before, right, right ? 5 : 6);
	}

	@Test
	public void rightAndWrongBubblesAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(24, 0);
		// touch: the digit's box on the on-screen keypad
		g.playRounds(4, 5, 6, right -> g.phone.key(bubbleKey(g, right)), () -> g.phone.tapKey(bubbleKey(g, true)));
		g.timeUp().stop();
	}
}
