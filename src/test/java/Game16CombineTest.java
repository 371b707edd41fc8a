import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 7, game 16 (LevelGame.dispatchState): combine; choose the symbols of the hidden column. */
public class Game16CombineTest {

	/** The choice the game made right (pendingCount), after checking it against the hidden column. */
	static int answer(MiniGameRun g) {
		Object[] choices = (Object[]) g.phone.get("LevelGame", "colorGrid");
		int[] hidden = (int[]) ((Object[]) g.phone.get("LevelGame", "columns"))[g.getInt("cursor")];
		int right = g.getInt("pendingCount");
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
		MiniGameRun g = new MiniGameRun(16, 0, 9);
		g.select(answer(g));
		g.phone.key(Phone.FIRE);
		g.scored(true, 7);

		g.waitState(9);
		g.select((answer(g) + 1) % g.getInt("rowCount"));
		g.phone.key(Phone.FIRE);
		g.scored(false, 8);

		// touch: the choices are boxes of group 8 (lastRegion 9); one tap picks and confirms
		g.waitState(9);
		g.tapRegion(answer(g));
		g.scored(true, 7);
		g.waitState(9);
		g.timeUp();
	}
}
