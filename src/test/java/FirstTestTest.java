import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 5: the first test (screen 101) on a new phone, its results (141) and the profile edit (44) after them. */
public class FirstTestTest {

	@Test
	public void firstTestOnANewPhoneScoresItsFiveGamesAndLeadsToTheProfileEdit() {
		Phone p = new Phone();
		p.startToMainMenu();
		// no profile yet: item 0 starts the first test
		assertEquals(0, p.saveByte(646));
		p.key(Phone.FIRE);
		p.waitScreen(101, 5000);
		List<Integer> games = new MiniGame(p).playUntil(141, 3);
		assertEquals(Arrays.asList(24, 18, 23, 16, 27), games);
		p.waitUntil("results counting up", () -> p.subState() == 4, 5000);
		// 15 right answers of 15 give 8 * 15 / 15 = 8, the start level of every category
		assertArrayEquals(new byte[] { 8, 8, 8, 8, 8 }, p.saveBytes(481, 486));
		assertEquals(1, p.saveByte(535));
		assertArrayEquals(new byte[] { 8, 8, 8, 8, 8, 0 }, p.saveBytes(487, 493));
		while (p.screen() == 141) {
			p.key(Phone.FIRE);
		}
		p.waitScreen(44, 5000);
		// leaving the results writes the score into the entry and marks the profile as made
		assertEquals(8, p.saveByte(492));
		assertEquals(1, p.saveByte(646));
		// a name, the two-way choice and the date as shown, then the main menu with all its items
		p.key('2').key(Phone.SOFT_LEFT);
		p.waitUntil("two-way choice", () -> p.subState() == 3, 5000);
		p.key(Phone.FIRE);
		p.waitUntil("date", () -> p.subState() == 5, 5000);
		p.key(Phone.SOFT_LEFT);
		p.waitScreen(6, 5000).waitUntil("main menu", () -> p.subState() == 1, 5000);
		// items 1 and 2 (single games, profile) are enabled now
		assertEquals(2047, p.getInt("GameCanvas", "optionMask"));
		// the results and the profile flag are in the record store: a new start finds them
		byte[] kept = p.saveBytes(481, 647);
		p.stop();
		p.startToMainMenu();
		assertArrayEquals(kept, p.saveBytes(481, 647));
		p.stop();
	}
}
