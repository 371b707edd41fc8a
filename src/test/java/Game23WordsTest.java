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
		MiniGame g = new MiniGame(23, 0);
		g.playRounds(9, 7, 8, right -> g.pickRow(right, answer(g), ((String[]) g.game("choices")).length),
				() -> g.phone.tapRegion(answer(g))); // choice i is touch box i
		g.timeUp().stop();
	}

	/**
	 * Waits until the round's answer page has slid in, checks the words the round showed (strings 496
	 * on, the count in string 595: without hints the right choice is the one word not shown, and the
	 * others were shown) and returns the right choice.
	 */
	static int answer(MiniGame g) {
		Phone p = g.phone;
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
		return p.getInt("LevelGame", "correctIndex");
	}
}
