import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 3: the daily test (screen 7), its results (14), the history it writes, graphs (8) or the menu after it. */
public class DailyTestTest {

	/**
	 * From the main menu with a profile: item 0, then row 0 (the daily test) or row 1 (training) of
	 * the two-way choice.
	 */
	static void startSequence(Phone p, int row) {
		p.key(Phone.FIRE);
		p.waitUntil("daily test or training", () -> p.subState() == 5, 5000);
		p.choose(row);
		p.waitUntil("the menu left", () -> p.screen() != 6, 5000);
	}

	@Test
	public void dailyTestPlaysOneGamePerCategoryAndWritesTheResultsToTheHistory() {
		Phone p = Phone.unlocked();
		// an earlier daily test left level 40 in every category (history slot 1), where this one starts
		byte[] image = (byte[]) p.get("GameCanvas", "saveData");
		Arrays.fill(image, 487, 493, (byte) 40);
		image[535] = 1;
		startSequence(p, 0);
		List<Integer> games = new MiniGame(p).playUntil(14, 3);
		// categories 0 to 4 in order, each with the first of its three games on a new phone
		assertEquals(Arrays.asList(15, 18, 21, 24, 27), games);
		p.waitUntil("results counting up", () -> p.subState() == 4, 5000);
		int[] points = (int[]) p.get("GameCanvas", "roundScores");
		// games 18, 24 and 27 were answered right three times, games 15 and 21 ended by time's up
		assertTrue(Arrays.toString(points), points[0] == 0 && points[1] > 0 && points[2] == 0 && points[3] > 0 && points[4] > 0);
		// no points cost two levels, three right answers keep the level
		assertArrayEquals(new byte[] { 38, 40, 38, 40, 40 }, p.saveBytes(481, 486));
		// the new history slot 2: the five levels and their average
		assertEquals(2, p.saveByte(535));
		assertArrayEquals(new byte[] { 38, 40, 38, 40, 40, 39 }, p.saveBytes(493, 499));
		assertEquals(points[0] + points[1] + points[2] + points[3] + points[4], p.saveInt(642));
		int day = p.saveByte(641);
		assertEquals(p.getInt("GameCanvas", "dayOfMonth"), day);
		// each category's next daily test takes its next game
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, p.saveBytes(536, 541));
		byte[] history = p.saveBytes(481, 547);

		// through the results to the two-way choice: graphs, from the history page, and back to the choice
		while (p.subState() != 10) {
			p.key(Phone.FIRE);
		}
		p.key(Phone.UP).key(Phone.FIRE).waitScreen(8, 5000).waitUntil("the history page", () -> p.subState() == 5, 2000);
		p.key(Phone.FIRE);
		assertEquals(6, GraphsTest.turn(p, Phone.RIGHT));
		p.key(Phone.SOFT_RIGHT).waitScreen(14, 5000).waitUntil("the choice again", () -> p.subState() == 10, 5000);
		// back from the graphs, the results are not recorded a second time
		assertArrayEquals(history, p.saveBytes(481, 547));
		// the second button, by touch: the main menu
		p.tapRegion(1);
		p.waitScreen(6, 5000);

		// the history is in the record store: a new start finds it
		p.stop();
		p.startToMainMenu();
		assertArrayEquals(history, p.saveBytes(481, 547));
		assertEquals(day, p.saveByte(641));
		p.stop();
	}

	@Test
	public void fullHistoryDropsTheOldestSlotAndEachCategoryTakesItsNextGame() {
		Phone p = Phone.unlocked();
		// eight earlier daily tests, falling by two levels each: slot n holds 60 - 2n in all six bytes
		byte[] image = (byte[]) p.get("GameCanvas", "saveData");
		for (int n = 1; n <= 8; n++) {
			Arrays.fill(image, 481 + 6 * n, 487 + 6 * n, (byte) (60 - 2 * n));
		}
		image[535] = 8;
		// the categories have had 4, 2, 0, 1 and 5 daily tests: games 1, 2, 0, 1 and 2 of each
		byte[] plays = { 4, 2, 0, 1, 5 };
		System.arraycopy(plays, 0, image, 536, 5);
		startSequence(p, 0);
		// no answers: every game ends by time's up
		assertEquals(Arrays.asList(16, 20, 21, 25, 29), new MiniGame(p).playUntil(14, 0));
		p.waitUntil("results counting up", () -> p.subState() == 4, 5000);
		assertArrayEquals(new byte[] { 5, 3, 1, 2, 6 }, p.saveBytes(536, 541));
		// every category started from slot 8 (44) and lost two levels
		assertArrayEquals(new byte[] { 42, 42, 42, 42, 42 }, p.saveBytes(481, 486));
		// slot 1 (58) is dropped, slots 2-8 move down one, the new entry is slot 8
		assertEquals(8, p.saveByte(535));
		for (int n = 1; n <= 7; n++) {
			assertEquals("slot " + n, 60 - 2 * (n + 1), p.saveByte(481 + 6 * n));
			assertEquals("slot " + n, 60 - 2 * (n + 1), p.saveByte(486 + 6 * n));
		}
		assertArrayEquals(new byte[] { 42, 42, 42, 42, 42, 42 }, p.saveBytes(529, 535));
		// the feedback lines: the points sum is unchanged (0), three falls in a row, the weakest category
		String[] lines = (String[]) p.get("GameCanvas", "menuLines");
		assertEquals(3, p.getInt("GameCanvas", "menuWriteIndex"));
		assertArrayEquals(new String[] { "T667", "T670", "|T678" }, Arrays.copyOf(lines, 3));
		p.stop();
	}
}
