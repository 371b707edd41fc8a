import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 9: graphs (8) opened from the profile; from the daily and training results see DailyTestTest and TrainingTest. */
public class GraphsTest {

	/** Presses key and returns the page it turned to (subState follows on the frame after the key's). */
	static int turn(Phone p, int key) {
		int page = p.subState();
		p.key(key).waitUntil("page turned", () -> p.subState() != page, 2000);
		return p.subState();
	}

	@Test
	public void graphsPageThroughAllNinePagesOfFullHistoriesAndGoBackToTheProfile() {
		Phone p = Phone.unlocked();
		// eight daily tests and eight trainings recorded, the most every graph draws
		byte[] image = (byte[]) p.get("GameCanvas", "saveData");
		for (int i = 481; i < 535; i++) {
			image[i] = (byte) (i % 100);
		}
		image[535] = 8;
		for (int i = 547; i < 565; i++) {
			image[i] = (byte) (i % 100);
		}
		image[565] = 8;
		// slot 0 holds no day of the history (the first day goes to slot 1); 0 there plots as 100
		image[556] = 0;
		// main menu item 2, the profile, and its row 1
		p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).waitScreen(1000, 5000);
		p.waitUntil("profile menu", () -> p.getInt("GameCanvas", "selectedIndex") == 0, 5000);
		p.key(Phone.DOWN).key(Phone.FIRE).waitScreen(8, 5000).waitUntil("the history page", () -> p.subState() == 5, 2000);
		// the first key only shows the page caption; then right goes forward, left back, both wrap
		p.key(Phone.FIRE);
		List<Integer> pages = new ArrayList<>();
		List<String> captions = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			pages.add(turn(p, Phone.RIGHT));
			captions.add((String) p.get("GameCanvas", "subtitleText"));
			if (pages.get(i) == 7) {
				// the history graph starts with the first day, 100 - 57 = 43, at x 80: a red dot at y 280
				Phone.sleep(300);
				assertEquals("first point of the history graph", 0xff0000, (int) p.betweenFrames(() -> pixel(83, 283)));
			}
		}
		String[] texts = (String[]) p.get("GameCanvas", "strings");
		assertEquals("each page's hint", Arrays.asList("", texts[735], texts[735], texts[736], texts[736], texts[736], texts[736],
				texts[736], texts[736]), captions);
		pages.add(turn(p, Phone.LEFT));
		// by touch: the button under the chart turns forward
		p.tapRegion(0);
		p.waitUntil("page turned by touch", () -> p.subState() != 4, 2000);
		pages.add(p.subState());
		assertEquals(Arrays.asList(6, 7, 8, 0, 1, 2, 3, 4, 5, 4, 5), pages);
		// every page was drawn without a fault: back (the right soft key, by touch) still reaches the
		// profile, and the profile the menu
		p.tapRegion(48);
		p.waitScreen(1000, 5000);
		p.key(Phone.SOFT_RIGHT).waitScreen(6, 5000);
		p.stop();
	}

	/** The colour the display shows at x, y. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
