import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/** Shared steps of the mini-game tests (games 22, 23, 27, 28, 29): open, score checks, taps, time's up. */
final class MiniGames {
	private MiniGames() {
	}

	/** From the main menu: opens the game at the first level row and passes its tip page into the countdown. */
	static void open(Phone p, int id) {
		p.openGame(id, 0);
		p.waitUntil("tip page", () -> p.subState() == 0, 5000);
		p.key(Phone.FIRE);
		waitState(p, 2, 5000);
	}

	static void waitState(Phone p, int state, long ms) {
		p.waitUntil("state " + state + " (now " + p.subState() + ")", () -> p.subState() == state, ms);
	}

	/** Right and wrong counts, points, level, total answer time and the speed limits of the round. */
	static int[] score(Phone p) {
		return new int[] { p.getInt("GameCanvas", "correctCount"), p.getInt("GameCanvas", "wrongCount"),
				p.getInt("GameCanvas", "points"), p.getInt("GameCanvas", "levelValue"),
				p.getInt("GameCanvas", "roundAnswerTime"), p.getInt("GameCanvas", "targetLow"),
				p.getInt("GameCanvas", "targetHigh") };
	}

	/**
	 * One more right (or wrong) answer than in before; points by the rate at the level answered,
	 * scaled by the answer's speed when right, taken off (not below 0) when wrong; the level one
	 * step up or down.
	 */
	static void assertScored(Phone p, int[] before, boolean right) {
		int[] now = score(p);
		int base = p.getInt("GameCanvas", "baseRate");
		int rate = base + (p.getInt("GameCanvas", "rateSpan") - base) * before[3] / 100;
		assertEquals("right answers", before[0] + (right ? 1 : 0), now[0]);
		assertEquals("wrong answers", before[1] + (right ? 0 : 1), now[1]);
		if (right) {
			int took = now[4] - before[4];
			int percent = took < before[5] ? p.getInt("GameCanvas", "stringIndex", 9)
					: took > before[6] ? p.getInt("GameCanvas", "stringIndex", 10) : 100;
			assertEquals("points", before[2] + rate * percent / 100, now[2]);
		} else {
			assertEquals("points", Math.max(0, before[2] - rate), now[2]);
		}
		assertEquals("level", before[3] + (right ? 1 : -1), now[3]);
	}

	/**
	 * A private static int function of the game, for calling many times (Phone.call goes through
	 * core reflection, whose generated accessors the MIDlet class loader cannot load).
	 */
	static MethodHandle intFunction(Phone p, String cls, String name, Class<?>... types) {
		try {
			Method m = p.gameClass(cls).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return MethodHandles.lookup().unreflect(m);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the middle of a touch region. */
	static void tapRegion(Phone p, int region) {
		int[] r = ((int[][]) p.get("GameCanvas", "touchRegions"))[region];
		p.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
	}

	/** Taps the region that stands for the given key code, once a frame has drawn it. */
	static void tapKey(Phone p, int code) {
		int[] found = { -1 };
		p.waitUntil("touch region for key " + code, () -> {
			int[][] regions = (int[][]) p.get("GameCanvas", "touchRegions");
			for (int i = 0; i < 48 && found[0] < 0; i++) {
				found[0] = regions[i][4] == code ? i : -1;
			}
			return found[0] >= 0;
		}, 2000);
		tapRegion(p, found[0]);
	}

	/**
	 * Time's up: the running round timer is cut to the seconds already passed (its length,
	 * GameCanvas.sliderBottom; the timer's own length is not what is checked), then state 1 and
	 * the result screen 13 must follow.
	 */
	static void timesUp(Phone p) {
		p.set("GameCanvas", "sliderBottom", p.getInt("GameCanvas", "fxElapsed") / 1000);
		waitState(p, 1, 3000);
		p.waitScreen(13, 5000);
	}
}
