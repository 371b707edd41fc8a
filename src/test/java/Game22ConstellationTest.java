import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.invoke.MethodHandle;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 7, game 22 (runConstellationState): retrace the hidden links of a constellation, star by star. */
public class Game22ConstellationTest {
	/** Keys, and keypad key codes, that move the cursor to bestUp, bestDown, bestLeft and bestRight. */
	private static final String[] BEST = { "bestUp", "bestDown", "bestLeft", "bestRight" };
	private static final int[] KEYS = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN };
	private static final int[] PAD = { '4', '6', '2', '8' };
	private static final Phone phone = new Phone();
	@ClassRule
	public static final ExternalResource started = phone.startedForAll();

	@Test
	public void tracingTheLinksScoresRightAStarNotLinkedWrongTheKeypadTracesAndTimeEndsTheGame() {
		MiniGame g = new MiniGame(phone.unlockAll()).open(22, 0);
		int[] figures = new int[2];
		g.playRounds(9, 7, 8, right -> {
			figures[right ? 0 : 1] = phone.getInt("LevelGame", "currentConstellation");
			if (right) {
				trace(g, false);
				return;
			}
			// confirming a star not linked to the last one replays the figure and loses
			int[] stars = stars(phone);
			int from = phone.getInt("LevelGame", "previousStar");
			int d = 0;
			while (phone.getInt("LevelGame", BEST[d]) < 0 || linked(stars, from, phone.getInt("LevelGame", BEST[d]))) {
				d++;
			}
			phone.key(KEYS[d]);
			phone.key(Phone.FIRE);
		}, () -> trace(g, true));
		// the next round takes the next figure of those with its star count
		assertNotEquals("figure of the second round", figures[0], figures[1]);
		g.timeUp();
	}

	/**
	 * logFixed, which spaces the dots of a link (drawSpriteTrail), is the natural log in 16.16 for
	 * every squared length it is given (1 to 32767), so no link of two cells or more gets a spacing
	 * of 0 (a division by zero) or a wrong one.
	 */
	@Test
	public void logFixedIsTheNaturalLog() throws Throwable {
		MethodHandle log = phone.function("LevelGame", "logFixed", int.class);
		for (int v = 1; v <= 32767; v++) {
			assertEquals("ln " + v, Math.log(v) * 65536, (int) log.invokeExact(v << 16), 24);
		}
	}

	/** Traces the hidden links by keys or keypad taps: moves to the star the next link leads to, confirms. */
	private static void trace(MiniGame g, boolean touch) {
		Phone p = g.phone;
		while (p.subState() == 9) {
			int[] stars = stars(p);
			boolean[] revealed = (boolean[]) p.get("LevelGame", "revealed");
			int from = p.getInt("LevelGame", "previousStar");
			int i = 0;
			while (revealed[i] || stars[i] != from && stars[i + 1] != from) {
				i++;
			}
			int to = stars[i] == from ? stars[i + 1] : stars[i];
			int d = 0;
			while (p.getInt("LevelGame", BEST[d]) != to) {
				d++;
			}
			press(g, touch, KEYS[d], PAD[d]);
			p.waitUntil("cursor on star " + to, () -> p.getInt("LevelGame", "currentNode") == to, 2000);
			press(g, touch, Phone.FIRE, '5');
			p.waitUntil("link to star " + to, () -> p.subState() == 9 && p.getInt("LevelGame", "previousStar") == to
					|| p.subState() == 7, 3000);
		}
	}

	private static void press(MiniGame g, boolean touch, int key, int pad) {
		if (touch) {
			g.phone.tapKey(pad);
		} else {
			g.phone.key(key);
		}
	}

	private static int[] stars(Phone p) {
		return ((int[][]) p.get("LevelGame", "constellationStars"))[p.getInt("LevelGame", "currentConstellation")];
	}

	private static boolean linked(int[] stars, int a, int b) {
		for (int i = 0; i + 1 < stars.length; i++) {
			if (stars[i] == a && stars[i + 1] == b || stars[i] == b && stars[i + 1] == a) {
				return true;
			}
		}
		return false;
	}
}
