import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 7, game 19 (LevelGame.updateScreen): dominoes; fill the slots so every >, <, = holds. */
public class Game19DominoesTest {

	static int tiles(MiniGame g) {
		return g.gameInt("codeLength") + ((Boolean) g.game("hasExtraSlot") ? 0 : 1);
	}

	/** The open slots, left to right, in the order a confirm fills them. */
	static List<Integer> openSlots(MiniGame g) {
		List<Integer> slots = new ArrayList<>();
		for (int i = 0; i < g.gameInt("codeLength"); i++) {
			if (i != g.gameInt("selectedSlot")) {
				slots.add(i);
			}
		}
		return slots;
	}

	/** Tiles for the open slots as the game dealt them: each slot's own value (slotCosts). */
	static int[] rightTiles(MiniGame g) {
		List<Integer> slots = openSlots(g);
		int[] pick = new int[slots.size()];
		boolean[] used = new boolean[4];
		for (int s = 0; s < pick.length; s++) {
			pick[s] = -1;
			for (int t = 0; t < tiles(g) && pick[s] < 0; t++) {
				if (!used[t] && g.gameInt("currentCode", t) == g.gameInt("slotCosts", slots.get(s))) {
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
	static int[] wrongTiles(MiniGame g, int[] pick, int s, boolean[] used) {
		if (s == pick.length) {
			int n = g.gameInt("codeLength");
			int[] row = new int[n];
			for (int i = 0, k = 0; i < n; i++) {
				row[i] = sum(i == g.gameInt("selectedSlot") ? g.gameInt("currentCode", n) : g.gameInt("currentCode", pick[k++]));
			}
			for (int i = 1; i < n; i++) {
				int rel = g.gameInt("relations", i - 1);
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

	@Test
	public void aFillingThatKeepsEveryRelationIsScoredRight() {
		MiniGame g = new MiniGame(19, 0);
		g.playRounds(8, 6, 7, right -> {
			int[] tiles = right ? rightTiles(g) : wrongTiles(g, new int[openSlots(g).size()], 0, new boolean[4]);
			assertNotNull(tiles);
			for (int t : tiles) {
				g.select(t);
				g.phone.key(Phone.FIRE);
			}
		}, () -> {
			// the tiles are boxes of group 8 (lastRegion 8); one tap on a tile places it
			for (int t : rightTiles(g)) {
				g.phone.tapRegion(t);
			}
		});
		g.timeUp().stop();
	}
}
