import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 7, game 19 (LevelGame.updateScreen): dominoes; fill the slots so every >, <, = holds. */
public class Game19DominoesTest {

	static int tiles(MiniGameRun g) {
		return g.getInt("codeLength") + ((Boolean) g.phone.get("LevelGame", "hasExtraSlot") ? 0 : 1);
	}

	/** The open slots, left to right, in the order a confirm fills them. */
	static List<Integer> openSlots(MiniGameRun g) {
		List<Integer> slots = new ArrayList<>();
		for (int i = 0; i < g.getInt("codeLength"); i++) {
			if (i != g.getInt("selectedSlot")) {
				slots.add(i);
			}
		}
		return slots;
	}

	/** Tiles for the open slots as the game dealt them: each slot's own value (slotCosts). */
	static int[] rightTiles(MiniGameRun g) {
		List<Integer> slots = openSlots(g);
		int[] pick = new int[slots.size()];
		boolean[] used = new boolean[4];
		for (int s = 0; s < pick.length; s++) {
			pick[s] = -1;
			for (int t = 0; t < tiles(g) && pick[s] < 0; t++) {
				if (!used[t] && g.getInt("currentCode", t) == g.getInt("slotCosts", slots.get(s))) {
					used[t] = true;
					pick[s] = t;
				}
			}
		}
		return pick;
	}

	static int sum(int code) {
		return (code & 15) + (code >> 4 & 15) + (code >> 8 & 15) + (code >> 12 & 15);
	}

	/** Some filling that breaks a relation between neighbours (0 greater, 1 less, 2 equal digit sums). */
	static int[] wrongTiles(MiniGameRun g, int[] pick, int s, boolean[] used) {
		if (s == pick.length) {
			int n = g.getInt("codeLength");
			int[] row = new int[n];
			for (int i = 0, k = 0; i < n; i++) {
				row[i] = sum(i == g.getInt("selectedSlot") ? g.getInt("currentCode", n) : g.getInt("currentCode", pick[k++]));
			}
			for (int i = 1; i < n; i++) {
				int rel = g.getInt("relations", i - 1);
				if (!(rel == 0 ? row[i - 1] > row[i] : rel == 1 ? row[i - 1] < row[i] : row[i - 1] == row[i])) {
					return pick.clone();
				}
			}
			return null;
		}
		for (int t = 0; t < tiles(g); t++) {
			if (!used[t]) {
				used[t] = true;
				pick[s] = t;
				int[] found = wrongTiles(g, pick, s + 1, used);
				used[t] = false;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void placeByKeys(MiniGameRun g, int[] pick) {
		for (int t : pick) {
			g.select(t);
			g.phone.key(Phone.FIRE);
		}
	}

	@Test
	public void aFillingThatKeepsEveryRelationIsScoredRight() {
		MiniGameRun g = new MiniGameRun(19, 0, 8);
		placeByKeys(g, rightTiles(g));
		g.scored(true, 6);

		g.waitState(8);
		int[] wrong = wrongTiles(g, new int[openSlots(g).size()], 0, new boolean[4]);
		assertNotNull(wrong);
		placeByKeys(g, wrong);
		g.scored(false, 7);

		// touch: the tiles are boxes of group 8 (lastRegion 8); one tap on a tile places it
		g.waitState(8);
		for (int t : rightTiles(g)) {
			g.tapRegion(t);
		}
		g.scored(true, 6);
		g.waitState(8);
		g.timeUp();
	}
}
