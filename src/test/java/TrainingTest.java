import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: training (screen 100), its results (140), the history of its two averages, graphs (8) or the menu. */
public class TrainingTest {

	static int saveShort(Phone p, int offset) {
		return (Short) p.call("GameCanvas", "readShort", null, new Class[] { int.class }, offset);
	}

	@Test
	public void trainingPlaysItsFiveGamesAndRecordsTheTwoAverages() {
		Phone p = Phone.unlocked();
		DailyTestTest.startSequence(p, 1);
		assertEquals(Arrays.asList(15, 24, 29, 20, 17), new MiniGame(p).playUntil(140, 3));
		p.waitUntil("results", () -> p.subState() == 0, 5000);
		// game 24 was answered right three times: its training level went from 0 to 3
		assertArrayEquals(new byte[] { 0, 3, 0, 0, 0 }, p.saveBytes(578, 583));
		// games 15 and 24 add up in one pair of sums, games 29, 20 and 17 in the other
		assertEquals(3, saveShort(p, 566));
		assertEquals(0, saveShort(p, 572));
		assertEquals(0, p.saveInt(574));
		assertEquals(p.saveInt(568) / 2, ((int[]) p.get("GameScreen", "screenSize"))[0]);
		// the first history entry: the two level averages, 3 / 2 and 0 / 3
		assertEquals(1, p.saveByte(565));
		assertEquals(1, p.saveByte(548));
		assertEquals(0, p.saveByte(557));
		byte[] kept = p.saveBytes(547, 583);

		// through the results to the two-way choice: graphs, from the training page, and back to the choice
		while (p.subState() != 3) {
			p.key(Phone.FIRE);
		}
		p.key(Phone.UP).key(Phone.FIRE).waitScreen(8, 5000).waitUntil("the training page", () -> p.subState() == 7, 2000);
		p.key(Phone.SOFT_RIGHT).waitScreen(140, 5000).waitUntil("the choice again", () -> p.subState() == 3, 5000);
		assertArrayEquals(kept, p.saveBytes(547, 583));
		p.key(Phone.DOWN).key(Phone.FIRE).waitScreen(6, 5000);
		p.stop();
	}

	@Test
	public void trainingStartsFromTheSavedLevelsAndDropsTheOldestOfEightEntries() {
		Phone p = Phone.unlocked();
		// eight earlier trainings: entries 0-8 hold 10-18 and 20-28, the games stand at levels 40-80
		byte[] image = (byte[]) p.get("GameCanvas", "saveData");
		for (int i = 0; i <= 8; i++) {
			image[547 + i] = (byte) (10 + i);
			image[556 + i] = (byte) (20 + i);
		}
		image[565] = 8;
		byte[] levels = { 40, 50, 60, 70, 80 };
		System.arraycopy(levels, 0, image, 578, 5);
		// sums left from the last training, which a new one starts again from 0
		p.call("GameCanvas", "writeShort", null, new Class[] { int.class, int.class }, 566, 500);
		p.call("GameCanvas", "writeShort", null, new Class[] { int.class, int.class }, 572, 500);
		DailyTestTest.startSequence(p, 1);
		// no answers: every game ends by time's up at the level it started from
		assertEquals(Arrays.asList(15, 24, 29, 20, 17), new MiniGame(p).playUntil(140, 0));
		p.waitUntil("results", () -> p.subState() == 0, 5000);
		assertArrayEquals(levels, p.saveBytes(578, 583));
		assertEquals(8, p.saveByte(565));
		// (40 + 50) / 2 and (60 + 70 + 80) / 3 go into entry 8, the others move down one
		assertArrayEquals(new byte[] { 11, 12, 13, 14, 15, 16, 17, 18, 45 }, p.saveBytes(547, 556));
		assertArrayEquals(new byte[] { 21, 22, 23, 24, 25, 26, 27, 28, 70 }, p.saveBytes(556, 565));
		// the gauge shows 100 - (45 + 70) / 2 = 43 with text 109 + 43 / 10 - 1
		assertEquals(43, p.getInt("GameScreen", "menuTop"));
		assertEquals("T112", p.get("GameCanvas", "subtitleText"));
		p.stop();
	}
}
