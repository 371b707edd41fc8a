import org.junit.Test;

/** Job 7, game 20: four expressions fly in; press their sides in the order the message asks. */
public class Game20CountdownTest {
	private static final int[] SIDE_KEYS = { Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN };
	/** Key codes of the touch box on each side (keyCodeToMask folds -3 and 3 alike). */
	private static final int[] SIDE_BOXES = { 3, 1, 4, 2 };

	/** The sides sorted by their expressions' values, descending when the message says so. */
	private static int[] order(MiniGame g) {
		int[] values = (int[]) g.game("segments");
		String[] strings = (String[]) g.phone.get("GameCanvas", "strings");
		boolean down = strings[214].equals(g.game("messageText"));
		int[] o = { 0, 1, 2, 3 };
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				if (down ? values[o[j]] < values[o[j + 1]] : values[o[j]] > values[o[j + 1]]) {
					int t = o[j];
					o[j] = o[j + 1];
					o[j + 1] = t;
				}
			}
		}
		return o;
	}

	@Test
	public void rightAndWrongOrdersAreScoredByKeysAndTouchAndTimeUpEndsTheGame() {
		MiniGame g = new MiniGame(20, 0);
		g.playRounds(4, 5, 6, right -> {
			if (right) {
				for (int side : order(g)) {
					g.phone.key(SIDE_KEYS[side]);
				}
			} else {
				g.phone.key(SIDE_KEYS[order(g)[1]]);
			}
		}, () -> {
			for (int side : order(g)) {
				g.phone.tapKey(SIDE_BOXES[side]);
			}
		});
		g.timeUp().stop();
	}
}
