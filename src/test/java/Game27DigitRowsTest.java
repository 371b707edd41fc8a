import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7, game 27 (updateLevelScene): choose the row holding the flashed digits. */
public class Game27DigitRowsTest {

	@Test
	public void theFlashedRowScoresRightAnotherWrongATapChoosesAndTimeEndsTheGame() {
		Phone p = new Phone();
		p.startToMainMenu();
		p.unlockAll();
		MiniGames.open(p, 27);
		MiniGames.waitState(p, 9, 8000);
		int[] before = MiniGames.score(p);
		choose(p, p.getInt("LevelGame", "answerRow"));
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		MiniGames.waitState(p, 9, 3000);
		before = MiniGames.score(p);
		choose(p, (p.getInt("LevelGame", "answerRow") + 1) % 3);
		MiniGames.waitState(p, 8, 2000);
		MiniGames.assertScored(p, before, false);

		// a tap on a row chooses it (row i is touch region i)
		MiniGames.waitState(p, 9, 3000);
		before = MiniGames.score(p);
		MiniGames.tapRegion(p, p.getInt("LevelGame", "answerRow"));
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		// with the cheat on, '*' scores a right answer at once
		MiniGames.waitState(p, 9, 3000);
		before = MiniGames.score(p);
		p.set("GameCanvas", "debugMode", true);
		p.key('*');
		MiniGames.waitState(p, 7, 2000);
		assertEquals(before[0] + 1, p.getInt("GameCanvas", "correctCount"));
		p.set("GameCanvas", "debugMode", false);

		MiniGames.timesUp(p);
		p.stop();
	}

	/** Moves the highlight to the row with the down key, then confirms. */
	private static void choose(Phone p, int row) {
		while (p.getInt("GameCanvas", "menuSelection") != row) {
			p.key(Phone.DOWN);
		}
		p.key(Phone.FIRE);
	}
}
