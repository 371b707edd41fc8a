import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 7, game 16 (LevelGame.dispatchState): combine; choose the symbols of the hidden column. */
public class Game16CombineTest {

	/** The choice the game made right (pendingCount), after checking it against the hidden column. */
	static int answer(MiniGame g) {
		Object[] choices = (Object[]) g.game("colorGrid");
		int[] hidden = (int[]) ((Object[]) g.game("columns"))[g.gameInt("cursor")];
		int right = g.gameInt("pendingCount");
		for (int i = 0; i < choices.length; i++) {
			if (i == right) {
				assertArrayEquals(hidden, (int[]) choices[i]);
			} else {
				assertFalse("choice " + i + " differs from the hidden column", Arrays.equals(hidden, (int[]) choices[i]));
			}
		}
		return right;
	}

	@Test
	public void theChoiceMatchingTheHiddenColumnIsScored() {
		MiniGame g = new MiniGame(16, 0);
		// touch: the choices are boxes of group 8 (lastRegion 9); one tap picks and confirms
		g.playRounds(9, 7, 8, right -> g.pick(right, answer(g), g.gameInt("rowCount")), () -> g.phone.tapRegion(answer(g)));
		g.timeUp().stop();
	}
}
