import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7, game 29 (updateState): confirm when the thin polygon lies inside the pulsing ring. */
public class Game29ShapesTest {
	private static Phone phone;

	@BeforeClass
	public static void start() {
		phone = new Phone();
		phone.startToMainMenu();
		phone.unlockAll();
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	@Test
	public void confirmInsideScoresRightOutsideWrongATapConfirmsAndTimeEndsTheGame() {
		Phone p = phone;
		MiniGames.open(p, 29);
		MiniGames.waitState(p, 4, 8000);
		int[] before = MiniGames.score(p);
		p.waitUntil("polygon inside the ring", () -> inside(p, 10), 15000);
		p.key(Phone.FIRE);
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		MiniGames.waitState(p, 4, 3000);
		before = MiniGames.score(p);
		p.waitUntil("polygon outside the ring", () -> outside(p, 10), 15000);
		p.key(Phone.FIRE);
		MiniGames.waitState(p, 8, 2000);
		MiniGames.assertScored(p, before, false);

		// the play area is one touch region standing for the confirm key
		MiniGames.waitState(p, 4, 3000);
		before = MiniGames.score(p);
		p.waitUntil("polygon inside the ring", () -> inside(p, 14), 15000);
		MiniGames.tapRegion(p, 0);
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		// the round timer keeps running through the rounds (the input state once reset it to "no timer")
		assertEquals(1, p.getInt("GameCanvas", "sliderLeft"));
		MiniGames.timesUp(p);
	}

	/** Sines and cosines of the fixed-point helpers, and the ring and thin polygon they build as regular n-gons. */
	@Test
	public void fixedPointTrigBuildsRegularPolygons() throws Throwable {
		MethodHandle sin = MiniGames.intFunction(phone, "LevelGame", "sinFixed", int.class);
		MethodHandle cos = MiniGames.intFunction(phone, "LevelGame", "cosFixed", int.class);
		for (int deg = 0; deg < 360; deg += 5) {
			int angle = (int) Math.round(Math.toRadians(deg) * 65536);
			assertEquals("sin " + deg, Math.sin(Math.toRadians(deg)), (int) sin.invokeExact(angle) / 65536.0, 0.01);
			assertEquals("cos " + deg, Math.cos(Math.toRadians(deg)), (int) cos.invokeExact(angle) / 65536.0, 0.01);
		}
		for (int n = 3; n <= 6; n++) {
			for (String shape : new String[] { "A", "B" }) {
				phone.call("LevelGame", "buildShape" + shape, null, new Class[] { int.class, int.class, int.class }, n, 120, 0);
				int[][] corners = (int[][]) phone.get("LevelGame", "shape" + shape);
				for (int i = 0; i < n; i++) {
					int[] a = corners[i];
					int[] b = corners[(i + 1) % n];
					double turn = Math.abs(Math.toDegrees(Math.atan2(b[1], b[0]) - Math.atan2(a[1], a[0]))) % 360;
					assertEquals(shape + n + "-gon corner " + i, 360.0 / n, Math.min(turn, 360 - turn), n == 5 ? 2 : 0.5);
					assertEquals(shape + n + "-gon radius " + i, 120, Math.hypot(a[0], a[1]) / 65536, 2);
				}
			}
		}
	}

	/** The thin polygon's radius lies at least margin pixels inside the ring's band (isInsideBar's bounds). */
	private static boolean inside(Phone p, int margin) {
		double[] band = band(p);
		int x = p.getInt("LevelGame", "pivotX");
		return x - 1 >= band[0] + margin && x + 1 <= band[1] - margin;
	}

	private static boolean outside(Phone p, int margin) {
		double[] band = band(p);
		int x = p.getInt("LevelGame", "pivotX");
		return x + 1 < band[0] - margin || x - 1 > band[1] + margin;
	}

	/** Inner and outer edge of the ring at its corners: the line width over the sine of half the inner angle. */
	private static double[] band(Phone p) {
		int n = p.getInt("LevelGame", "segmentCount");
		int width = p.getInt("LevelGame", "ballSize");
		int radius = p.getInt("LevelGame", "ballRadius");
		return new double[] { radius - width / Math.sin(Math.PI / 2 * (n - 2) / n) / 2, radius + width / 2 };
	}

}
