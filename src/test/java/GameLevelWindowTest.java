import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The level rule under every mini-game (GameCanvas.startNewRound, advanceRound): a game opened
 * from the menu's level row 1 starts at level 33 and its level moves one step per answer only
 * within 33..65; points never fall below 0. Played on game 16.
 */
public class GameLevelWindowTest {

	@Test
	public void levelRowOneKeepsTheLevelWithin33To65() {
		MiniGameRun g = new MiniGameRun(16, 1, 9);
		assertEquals(33, g.level);
		assertEquals(33, g.phone.getInt("GameCanvas", "minValue"));
		assertEquals(65, g.phone.getInt("GameCanvas", "maxValue"));
		// wrong at the floor: level stays 33, points stay 0
		g.select((g.getInt("pendingCount") + 1) % g.getInt("rowCount"));
		g.phone.key(Phone.FIRE);
		g.scored(false, 8);
		g.waitState(9);
		g.select(g.getInt("pendingCount"));
		g.phone.key(Phone.FIRE);
		g.scored(true, 7);
		// right at the top of the window: level stays 65 (set here, 31 answers would take minutes)
		g.waitState(9);
		g.phone.set("GameCanvas", "levelValue", (byte) 65);
		g.level = 65;
		g.select(g.getInt("pendingCount"));
		g.phone.key(Phone.FIRE);
		g.scored(true, 7);
		g.phone.stop();
	}
}
