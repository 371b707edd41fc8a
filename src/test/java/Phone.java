import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed suite in MicroEmulator's headless mode, as a phone does, and drives it: keys and
 * taps go to the canvas through the emulator; the game's state is read by reflection from the
 * classes the emulator's MIDlet class loader loaded.
 * <p>
 * The game runs each frame (keys taken, state updated, touch boxes registered while drawing) inside
 * paint, on the emulator's event thread, where key and pointer events are delivered too. The waits
 * here read the game's state on that thread between two frames, never halfway through one, and a key
 * or tap returns once the game has taken it.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
	}

	private static int devices;
	/** The phone whose MIDlet runs: a start ends it first (a test that failed may have left it running). */
	private static Phone current;
	private static final java.util.Set<MIDlet> STARTED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private final String id;
	private MIDlet midlet;

	/** A new phone with an empty record store. */
	Phone() {
		id = "phone" + System.nanoTime() + "-" + devices++;
	}

	/** Starts the suite; the record store of this phone stays between starts. */
	Phone start() {
		if (current != null) {
			current.stop();
		}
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
		current = this;
		return this;
	}

	/**
	 * For test cases that share one start of this phone (a @ClassRule): started to the main menu
	 * before them, ended after them.
	 */
	ExternalResource startedForAll() {
		return new ExternalResource() {
			@Override
			protected void before() {
				startToMainMenu();
			}

			@Override
			protected void after() {
				stop();
			}
		};
	}

	/**
	 * Starts the suite and confirms the language list, the notice and the title until the main menu
	 * waits for a choice; returns, in order, the screens that waited for a key.
	 */
	java.util.List<Integer> startToMainMenu() {
		start();
		java.util.List<Integer> waited = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		int[] at;
		while ((at = betweenFrames(() -> new int[] { screen(), subState(), screen() == 43 ? saveByte(19) : -1 }))[0] != 6 || at[1] != 1) {
			check(System.currentTimeMillis() < end, "main menu not reached, keys pressed on " + waited);
			int s = at[0];
			if (s == 43 && at[2] == 0 || s == 55 || s == 5 || s == 6 && at[1] == 14) {
				if (waited.isEmpty() || waited.get(waited.size() - 1) != s) {
					waited.add(s);
				}
				key(FIRE);
			}
			sleep(20);
		}
		return waited;
	}

	/** A new phone started to the main menu, with the profile made and all unlocked (see unlockAll). */
	static Phone unlocked() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		return phone.unlockAll();
	}

	/**
	 * From the main menu: marks the profile as made and unlocks every game and list, as the first
	 * test and the cheat code do (both have tests of their own), and rebuilds the menu.
	 */
	Phone unlockAll() {
		return rebuildMenu(646, 1, 541, -1, 542, -1, 543, -1, 544, -1, 545, -1, 546, -1);
	}

	/** From the main menu: sets bytes of the save image (offset, value pairs) and rebuilds the menu. */
	Phone rebuildMenu(int... bytes) {
		betweenFrames(() -> {
			byte[] save = (byte[]) get("GameCanvas", "saveData");
			for (int i = 0; i < bytes.length; i += 2) {
				save[bytes[i]] = (byte) bytes[i + 1];
			}
			set("GameCanvas", "nextScreen", 0);
			return null;
		});
		sleep(300);
		return waitMainMenu();
	}

	/** Waits until the main menu waits for a choice. */
	Phone waitMainMenu() {
		return waitUntil("main menu", () -> screen() == 6 && subState() == 1, 10000);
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
		long end = System.currentTimeMillis() + 10000;
		while (Thread.getAllStackTraces().entrySet().stream().anyMatch(
				t -> t.getKey().isAlive() && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.toString().startsWith("GameCanvas.run")))) {
			check(System.currentTimeMillis() < end, "the frame loop's thread did not end");
			sleep(20);
		}
		midlet = null;
		if (current == this) {
			current = null;
		}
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

	/**
	 * A private static function of the game, for calling many times (call goes through core
	 * reflection, whose generated accessors the MIDlet class loader cannot load).
	 */
	MethodHandle function(String cls, String name, Class<?>... types) {
		try {
			Method m = gameClass(cls).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return MethodHandles.lookup().unreflect(m);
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

	/** A copy of bytes from to to - 1 of the save image. */
	byte[] saveBytes(int from, int to) {
		return betweenFrames(() -> java.util.Arrays.copyOfRange((byte[]) get("GameCanvas", "saveData"), from, to));
	}

	/** An int of the save image. */
	int saveInt(int offset) {
		return (Integer) call("GameCanvas", "readInt", null, new Class[] { int.class }, offset);
	}

	/** Record 1 of the store the game saves to. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The MIDlet this phone started. */
	MIDlet midlet() {
		return midlet;
	}

	/** Whether the game's frame loop runs (GameCanvas.stateFlags bit 0). */
	private boolean running() {
		return midlet != null && (getInt("GameCanvas", "stateFlags") & 1) != 0;
	}

	/**
	 * Runs what on the event thread between two frames, where the game's state is whole (a frame
	 * clears the touch boxes and registers them again while drawing, for one), and returns its
	 * value. Once the frame loop has ended, what runs here at once.
	 */
	<T> T betweenFrames(Supplier<T> what) {
		if (!running()) {
			return what.get();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		display().getDisplay().callSerially(() -> {
			try {
				result.complete(what.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				return result.get(20, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				if (!running()) {
					return what.get();
				}
				check(System.currentTimeMillis() < end, "the event thread did not come between two frames");
			} catch (ExecutionException e) {
				throw e.getCause() instanceof Error ? (Error) e.getCause() : new AssertionError(e.getCause());
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until a frame has run after all that was sent to the phone so far. */
	private void nextFrame() {
		int frame = betweenFrames(() -> getInt("GameCanvas", "frameCounter"));
		waitUntil("a frame", () -> !running() || getInt("GameCanvas", "frameCounter") != frame, 10000);
	}

	/**
	 * Presses and releases a key at once, so that exactly one frame takes it (the game repeats a key
	 * held five frames), waits until that frame has run, and then a few frames more.
	 */
	Phone key(int code) {
		long start = System.currentTimeMillis();
		display().keyPressed(code);
		display().keyReleased(code);
		nextFrame();
		sleep(start + 160 - System.currentTimeMillis());
		return this;
	}

	/** Sends the key at the first moment between two frames when condition holds: the next frame takes it. */
	Phone keyWhen(String what, BooleanSupplier condition, int code, long ms) {
		long start = System.currentTimeMillis();
		waitUntil(what, () -> {
			if (!condition.getAsBoolean()) {
				return false;
			}
			display().keyPressed(code);
			display().keyReleased(code);
			return true;
		}, ms);
		nextFrame();
		sleep(start + 160 - System.currentTimeMillis());
		return this;
	}

	/**
	 * Touches the screen until a frame has seen the finger, lifts it, and waits until the game has
	 * handled the tap (GameCanvas.pointerAction back to 0, and a key the tap stood for released).
	 */
	Phone tap(int x, int y) {
		long start = System.currentTimeMillis();
		display().pointerPressed(x, y);
		nextFrame();
		sleep(start + 120 - System.currentTimeMillis());
		display().pointerReleased(x, y);
		tapHandled();
		sleep(start + 320 - System.currentTimeMillis());
		return this;
	}

	/** Taps at the first moment between two frames when condition holds. */
	Phone tapWhen(String what, BooleanSupplier condition, int x, int y, long ms) {
		waitUntil(what, () -> {
			if (!condition.getAsBoolean()) {
				return false;
			}
			display().pointerPressed(x, y);
			display().pointerReleased(x, y);
			return true;
		}, ms);
		tapHandled();
		return this;
	}

	private void tapHandled() {
		waitUntil("the tap handled", () -> !running()
				|| getInt("GameCanvas", "pointerAction") == 0 && getInt("GameCanvas", "simulatedKey") == 0, 10000);
	}

	/** Taps the middle (on screen) of the first touch box a frame registered for the key code. */
	Phone tapKey(int code) {
		return tapBox("a touch box for key " + code, -1, code);
	}

	/** Taps the keys' touch boxes in turn (digits of an on-screen keypad). */
	Phone tapKeys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			tapKey(keys.charAt(i));
		}
		return this;
	}

	/** Taps the middle of touch box i (GameCanvas.touchRegions) as a frame registered it. */
	Phone tapRegion(int i) {
		return tapBox("touch box " + i, i, 0);
	}

	private Phone tapBox(String what, int region, int code) {
		int[][] found = new int[1][];
		waitUntil(what, () -> {
			int[][] boxes = (int[][]) get("GameCanvas", "touchRegions");
			for (int i = 0; i < boxes.length && found[0] == null; i++) {
				int[] b = boxes[i];
				if ((region < 0 ? b[4] == code : i == region) && b[0] + b[1] + b[2] + b[3] != 0) {
					found[0] = b.clone();
				}
			}
			return found[0] != null;
		}, 5000);
		int[] b = found[0];
		return tap((Math.max(b[0], 0) + Math.min(b[2], 479)) / 2, (Math.max(b[1], 0) + Math.min(b[3], 799)) / 2);
	}

	/** Types the characters on the phone's keys (digits, '*', '#'). */
	Phone type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
		return this;
	}

	/**
	 * Moves the highlight of a list or menu (GameCanvas.selectedIndex) to row by the down and up
	 * keys, and confirms it.
	 */
	Phone choose(int row) {
		for (int i = 0; i < 20 && getInt("GameCanvas", "selectedIndex") != row; i++) {
			key(getInt("GameCanvas", "selectedIndex") < row ? DOWN : UP);
		}
		check(getInt("GameCanvas", "selectedIndex") == row, "row " + row + " not reached");
		return key(FIRE);
	}

	/** Waits until the given screen is on top and has run its first frame. */
	Phone waitScreen(int screen, long ms) {
		return waitUntil("screen " + screen, () -> screen() == screen && !(Boolean) get("GameCanvas", "newScreen"), ms);
	}

	/** Waits until condition holds between two frames; a timeout names the screen and sub-state then. */
	Phone waitUntil(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!betweenFrames(condition::getAsBoolean)) {
			if (System.currentTimeMillis() >= end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", state " + subState() + ")");
			}
			sleep(20);
		}
		return this;
	}

	static void sleep(long ms) {
		if (ms <= 0) {
			return;
		}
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
