import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Job 7, game 29 (updateState): confirm when the thin polygon lies inside the pulsing ring. */
public class Game29ShapesTest {
	private static final Phone phone = new Phone();
	@ClassRule
	public static final ExternalResource started = phone.startedForAll();

	@Test
	public void confirmInsideScoresRightOutsideWrongATapConfirmsAndTimeEndsTheGame() {
		MiniGame g = new MiniGame(phone.unlockAll()).open(29, 0);
		// A key sent between two frames is taken by the next frame, which may first let the shapes
		// move once; a tap's key comes one frame later. The play area is one touch box standing for
		// the confirm key.
		g.playRounds(4, 7, 8, right -> {
			if (!right) {
				// The polygon swings from minRadius, drawn from 10..110, to 125..140: from above 100 it
				// may never leave the ring. Its swing starts at 10 here, the lowest the round draws.
				phone.set("LevelGame", "minRadius", 10);
			}
			phone.keyWhen("polygon " + (right ? "inside" : "outside") + " the ring", () -> right ? inside(phone, 1) : outside(phone, 1),
					Phone.FIRE, 15000);
		}, () -> phone.tapWhen("polygon inside the ring", () -> inside(phone, 2), 240, 400, 15000));

		// the round timer keeps running through the rounds (the input state once reset it to "no timer")
		assertEquals(1, phone.getInt("GameCanvas", "sliderLeft"));
		g.timeUp();
	}

	/** Sines and cosines of the fixed-point helpers, and the ring and thin polygon they build as regular n-gons. */
	@Test
	public void fixedPointTrigBuildsRegularPolygons() throws Throwable {
		MethodHandle sin = phone.function("LevelGame", "sinFixed", int.class);
		MethodHandle cos = phone.function("LevelGame", "cosFixed", int.class);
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

	/**
	 * The thin polygon's radius lies inside the ring's band (isInsideBar's bounds, its line 2 pixels
	 * wide) and stays inside however the next frames move it (ringStep a frame) and pulse the ring's
	 * line (scaleStep a frame); a pixel more for rounding.
	 */
	private static boolean inside(Phone p, int frames) {
		int x = p.getInt("LevelGame", "pivotX");
		int move = frames * p.getInt("LevelGame", "ringStep") + 1;
		double[] band = band(p, p.getInt("LevelGame", "ballSize") - frames * p.getInt("LevelGame", "scaleStep"));
		return x - 1 - move >= band[0] && x + 1 + move <= band[1];
	}

	/** The thin polygon's radius lies outside the band, and stays outside over the next frames. */
	private static boolean outside(Phone p, int frames) {
		int x = p.getInt("LevelGame", "pivotX");
		int move = frames * p.getInt("LevelGame", "ringStep") + 1;
		double[] band = band(p, p.getInt("LevelGame", "ballSize") + frames * p.getInt("LevelGame", "scaleStep"));
		return x + 1 + move < band[0] || x - 1 - move > band[1];
	}

	/** Inner and outer edge of the ring of the given line width at its corners: the width over the sine of half the inner angle. */
	private static double[] band(Phone p, int width) {
		int n = p.getInt("LevelGame", "segmentCount");
		int radius = p.getInt("LevelGame", "ballRadius");
		return new double[] { radius - width / Math.sin(Math.PI / 2 * (n - 2) / n) / 2, radius + width / 2 };
	}
}
