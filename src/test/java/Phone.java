import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the packed suite in MicroEmulator's headless mode, as a phone does, and drives it: keys and
 * taps go to the canvas through the emulator; the game's state is read by reflection from the
 * classes the emulator's MIDlet class loader loaded.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
	}

	private static int devices;
	private static final java.util.Set<MIDlet> STARTED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private final String id;
	private MIDlet midlet;

	/** A new phone with an empty record store. */
	Phone() {
		id = "phone" + System.nanoTime() + "-" + devices++;
	}

	/** Starts the suite; the record store of this phone stays between starts. */
	Phone start() {
		// The emulator keeps the first home folder it computed for the whole JVM; dropping it
		// makes --id pick this phone's own folder and record store.
		try {
			Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
			home.setAccessible(true);
			home.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		String jar = System.getProperty("suite.jar", "target/gloftmbrc.jar");
		Headless.main(new String[] { "--id", id, "--rms", "file", "--resizableDevice", "480", "800", "--quiet", jar });
		long end = System.currentTimeMillis() + 10000;
		// The emulator may still name the MIDlet of an earlier start for a moment.
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || STARTED.contains(midlet)
				|| !midlet.getClass().getName().equals("GloftMBRC") || MIDletBridge.getMIDletContext(midlet) == null) {
			check(System.currentTimeMillis() < end, "MIDlet did not start");
			sleep(20);
		}
		STARTED.add(midlet);
		return this;
	}

	/**
	 * Starts the suite and confirms the language list, the notice and the title until the main menu
	 * waits for a choice; returns, in order, the screens that waited for a key.
	 */
	java.util.List<Integer> startToMainMenu() {
		start();
		java.util.List<Integer> waited = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		while (!(screen() == 6 && subState() == 1)) {
			check(System.currentTimeMillis() < end, "main menu not reached, keys pressed on " + waited);
			int s = screen();
			if (s == 43 && saveByte(19) == 0 || s == 55 || s == 5 || s == 6 && subState() == 14) {
				if (waited.isEmpty() || waited.get(waited.size() - 1) != s) {
					waited.add(s);
				}
				key(FIRE);
			}
			sleep(20);
		}
		return waited;
	}

	/**
	 * From the main menu: marks the profile as made and unlocks every game and list, as the first
	 * test and the cheat code do (both have tests of their own), and rebuilds the menu.
	 */
	Phone unlockAll() {
		byte[] save = (byte[]) get("GameCanvas", "saveData");
		save[646] = 1;
		for (int i = 541; i <= 546; i++) {
			save[i] = -1;
		}
		set("GameCanvas", "nextScreen", 0);
		sleep(300);
		waitUntil("menu rebuilt", () -> subState() == 1, 5000);
		return this;
	}

	/**
	 * From the main menu: item 1, the category carousel, the game's row and the level row, until
	 * the game's screen is up.
	 */
	Phone openGame(int id, int level) {
		key(RIGHT);
		key(FIRE);
		waitUntil("carousel or list choice", () -> subState() == 7, 5000);
		key(FIRE);
		waitUntil("carousel", () -> subState() == 3, 5000);
		while (getInt("GameCanvas", "pendingIndex") != (id - 15) / 3) {
			key(RIGHT);
		}
		key(FIRE);
		waitUntil("game list", () -> subState() == 11, 5000);
		for (int i = 0; i < (id - 15) % 3; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitUntil("level list", () -> subState() == 13, 5000);
		for (int i = 0; i < level; i++) {
			key(DOWN);
		}
		key(FIRE);
		return waitScreen(id, 10000);
	}

	/** Ends the MIDlet the way the phone does, and waits until its frame loop has stopped. */
	void stop() {
		if (midlet == null) {
			return;
		}
		if (get("GloftMBRC", "canvas") != null) {
			call("GloftMBRC", "destroyApp", midlet, new Class[] { boolean.class }, Boolean.TRUE);
		}
		// The frame loop's thread ends with one more destroyApp, which the emulator applies to the
		// current MIDlet: the next start waits for it.
		waitUntil("the frame loop's thread ended", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
				t -> t.getKey().isAlive() && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.toString().startsWith("GameCanvas.run"))), 10000);
		midlet = null;
	}

	Class<?> gameClass(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	Object get(String cls, String name) {
		try {
			Field f = gameClass(cls).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String cls, String name, Object value) {
		try {
			Field f = gameClass(cls).getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	int getInt(String cls, String name, int index) {
		return ((Number) Array.get(get(cls, name), index)).intValue();
	}

	Object call(String cls, String name, Object target, Class<?>[] types, Object... args) {
		try {
			Method m = gameClass(cls).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen id on top of GameCanvas's screen ring. */
	int screen() {
		return getInt("GameCanvas", "screenStack", getInt("GameCanvas", "stackTop"));
	}

	int subState() {
		return getInt("GameCanvas", "subState");
	}

	/** A byte of the game's save image (saveData). */
	int saveByte(int offset) {
		return getInt("GameCanvas", "saveData", offset);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The MIDlet this phone started. */
	MIDlet midlet() {
		return midlet;
	}

	/**
	 * Presses and releases a key within two frames (the game repeats a key held five frames), then
	 * waits a few frames.
	 */
	Phone key(int code) {
		display().keyPressed(code);
		sleep(40);
		display().keyReleased(code);
		sleep(120);
		return this;
	}

	Phone tap(int x, int y) {
		display().pointerPressed(x, y);
		sleep(120);
		display().pointerReleased(x, y);
		sleep(200);
		return this;
	}

	/** Waits until the given screen is on top. */
	Phone waitScreen(int screen, long ms) {
		waitUntil("screen " + screen + " (now " + screen() + ")", () -> screen() == screen, ms);
		return this;
	}

	Phone waitUntil(String what, java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			check(System.currentTimeMillis() < end, "timed out waiting for " + what);
			sleep(20);
		}
		return this;
	}

	/** Writes what the display shows now as a PNG. */
	void shot(File png) throws Exception {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage copy = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
		png.getParentFile().mkdirs();
		ImageIO.write(copy, "png", png);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void check(boolean ok, String message) {
		if (!ok) {
			throw new AssertionError(message);
		}
	}
}
