/*
 * Stand-in for the third-party in-game promotion ("more games") component, which is not
 * available here. It reports itself available, paints a plain panel into the 240x400 area it is
 * given, and hands the game back on the back key (code 26) or a tap on the panel's lower right
 * corner, where the back soft key sits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Dialog {

	static final int KEY_BACK = 26;

	private static int width = 240;
	private static int height = 400;
	private static boolean active;
	private static boolean backRequested;

	static void init(MIDlet midlet, Display display, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isExtended() {
		return true;
	}

	static void show(String entry, int language) {
		backRequested = false;
	}

	static boolean handleKey(int key) {
		if (key == KEY_BACK || backRequested) {
			backRequested = false;
			return true;
		}
		return false;
	}

	static void paint(Graphics g) {
		g.setColor(0x202020);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawRect(4, 4, width - 9, height - 9);
		g.drawString("<", width - 12, height - 12, Graphics.RIGHT | Graphics.BOTTOM);
	}

	static void press(int x, int y) {
	}

	static void drag(int x, int y) {
	}

	static void release(int x, int y) {
		if (!active && x > width * 3 / 4 && y > height * 7 / 8) {
			backRequested = true;
		}
	}

	static void setActive(boolean paused) {
		active = paused;
	}
}
