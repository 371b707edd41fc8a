import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 7, game 23 (runWordState): words are shown, then the one (not) shown is chosen. */
public class Game23WordsTest {

	@Test
	public void theOddWordScoresRightAnotherWrongATapChoosesAndTimeEndsTheGame() {
		Phone p = new Phone();
		p.startToMainMenu();
		p.unlockAll();
		MiniGames.open(p, 23);
		int[] before = waitForChoices(p);
		choose(p, p.getInt("LevelGame", "correctIndex"));
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		before = waitForChoices(p);
		choose(p, (p.getInt("LevelGame", "correctIndex") + 1) % ((String[]) p.get("LevelGame", "choices")).length);
		MiniGames.waitState(p, 8, 2000);
		MiniGames.assertScored(p, before, false);

		// a tap on a choice chooses it (choice i is touch region i)
		before = waitForChoices(p);
		MiniGames.tapRegion(p, p.getInt("LevelGame", "correctIndex"));
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, true);

		MiniGames.timesUp(p);
		p.stop();
	}

	/**
	 * Waits for the next round's answer page, checking the words it showed: strings 496 on, the
	 * count in string 595; without hints the right choice is the one word not shown and the others
	 * were shown.
	 */
	private static int[] waitForChoices(Phone p) {
		MiniGames.waitState(p, 9, 5000);
		p.waitUntil("words shown", () -> p.get("LevelGame", "roundWords") != null && !(Boolean) p.get("LevelGame", "roundOver"), 3000);
		int[] before = MiniGames.score(p);
		p.waitUntil("answer page", () -> (Boolean) p.get("LevelGame", "roundOver") && p.getInt("LevelGame", "slideOffset") == 0, 15000);
		String[] strings = (String[]) p.get("GameCanvas", "strings");
		List<String> pool = new ArrayList<>();
		for (int i = 0; i < Integer.parseInt(strings[595]); i++) {
			pool.add(strings[496 + i].toUpperCase());
		}
		List<String> shown = Arrays.asList((String[]) p.get("LevelGame", "roundWords"));
		String[] choices = (String[]) p.get("LevelGame", "choices");
		assertFalse((Boolean) p.get("LevelGame", "hasHints"));
		for (int i = 0; i < choices.length; i++) {
			assertEquals(choices[i], i != p.getInt("LevelGame", "correctIndex"), shown.contains(choices[i]));
			assertEquals(choices[i], true, pool.contains(choices[i]));
		}
		return before;
	}

	/** Moves the highlight with the down key, then confirms. */
	private static void choose(Phone p, int choice) {
		while (p.getInt("GameCanvas", "menuSelection") != choice) {
			p.key(Phone.DOWN);
		}
		p.key(Phone.FIRE);
	}
}
