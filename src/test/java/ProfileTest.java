/*
 * One game of 24 is played with a right and a wrong answer. The test then opens the profile screen
 * and checks the statistics values, the wrapping between the two statistics pages, a step through
 * the graphs, and the records browser against the points earned. openRow waits for the profile
 * menu before each choice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the profile (1000) with its statistics pages, the graphs (8) and the records browser (9). */
public class ProfileTest {

	@Test
	public void profileShowsAPlayedGameInItsStatisticsAndRecords() {
		MiniGame g = new MiniGame(24, 0);
		Phone phone = g.phone;
		Game24BubblesTest.answer(g, true);
		Game24BubblesTest.answer(g, false);
		// These are the points earned before time runs out; the level 0 record slot must hold them
		// later.
		int points = g.canvasInt("points");
		g.timeUp().waitResultPrompt();
		phone.key(Phone.FIRE);
		phone.waitMainMenu();
		// answer time in all: 4100 ms over the two answers, an average of 2 s 50 ms
		phone.call("GameCanvas", "writeInt", null, new Class[] { int.class, int.class }, 660, 4100);

		// From the main menu, DOWN twice and FIRE open the profile screen, screen 1000.
		phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE);
		phone.waitScreen(1000, 5000);
		openRow(phone, 2); // statistics
		phone.waitUntil("statistics", () -> phone.getInt("GameScreen", "fadeTarget") == 2, 2000);
		String[] values = (String[]) phone.get("GameScreen", "statValues");
		String[] texts = (String[]) phone.get("GameCanvas", "strings");
		assertEquals("time played: 90 s a practice game", "00:01:30", values[1]);
		assertEquals("answers", "2", values[5]);
		assertEquals("right answers", "50%", values[6]);
		// 4100 ms over two answers gives 2050 ms, shown with a thousands comma and then the unit
		// text at strings index 619.
		assertEquals("average answer time, milliseconds in three digits", "2,050 " + texts[619], values[7]);
		// The category name is at strings index 58 plus the category (3 here), and the game name
		// at the game id minus 15, which is 9.
		assertEquals("favourite category", texts[58 + 3], values[3]);
		assertEquals("favourite game", texts[24 - 15], values[4]);
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.getInt("GameScreen", "pageIndex"));
		phone.key(Phone.RIGHT);
		assertEquals("two pages, wrapping", 0, phone.getInt("GameScreen", "pageIndex"));
		phone.key(Phone.SOFT_RIGHT);
		phone.waitUntil("profile menu", () -> phone.getInt("GameScreen", "fadeTarget") == 1, 2000);

		openRow(phone, 1); // graphs
		phone.waitScreen(8, 5000);
		phone.key(Phone.RIGHT).key(Phone.RIGHT); // the first key shows the page's caption
		phone.waitUntil("next graph", () -> phone.subState() == 6, 2000);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitScreen(1000, 5000);

		openRow(phone, 3); // records
		phone.waitScreen(9, 5000);
		// Three RIGHT presses step the browser's category to 3, as the next assert checks.
		for (int i = 0; i < 3; i++) {
			phone.key(Phone.RIGHT);
		}
		// The array is fetched once and read again after more keys below, so the asserts depend on
		// the game updating this same array.
		int[] choice = (int[]) phone.get("GameScreen", "settingsChoices");
		assertArrayEquals("category 3, its game 0 (24)", new int[] { 3, 0 }, new int[] { choice[0], choice[1] });
		assertEquals("level 0 record shown", points, phone.saveInt(MiniGame.recordOffset(choice[0], choice[1], 0)));
		// DOWN moves to the game row, so the RIGHT that follows changes the game (choice[1])
		// rather than the category.
		phone.key(Phone.DOWN);
		phone.key(Phone.RIGHT);
		assertArrayEquals("game row, next game", new int[] { 3, 1, 1 }, new int[] { choice[0], choice[1], choice[3] });
		phone.key(Phone.SOFT_RIGHT);
		phone.waitScreen(1000, 5000);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitMainMenu();
		phone.stop();
	}

	/** Moves the profile menu's selection to a row and confirms it. */
	private static void openRow(Phone phone, int row) {
		// choose reads selectedIndex at once, so the menu must be back first; otherwise the keys
		// would land on a fading screen.
		phone.waitUntil("profile menu", () -> phone.getInt("GameScreen", "fadeTarget") == 1, 5000);
		phone.choose(row);
	}
}
