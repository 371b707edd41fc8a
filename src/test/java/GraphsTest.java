import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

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
		// main menu item 2, the profile, and its row 1
		p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).waitScreen(1000, 5000);
		p.waitUntil("profile menu", () -> p.getInt("GameCanvas", "selectedIndex") == 0, 5000);
		p.key(Phone.DOWN).key(Phone.FIRE).waitScreen(8, 5000).waitUntil("the history page", () -> p.subState() == 5, 2000);
		// the first key only shows the page caption; then right goes forward, left back, both wrap
		p.key(Phone.FIRE);
		List<Integer> pages = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			pages.add(turn(p, Phone.RIGHT));
		}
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
}
