import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7, game 28 (updateCodeScene): memorise the code shown, then type it. */
public class Game28CodeTest {

	@Test
	public void theCodeTypedScoresRightAWrongKeyWrongTheKeypadTypesAndTimeEndsTheGame() {
		MiniGame g = new MiniGame(28, 0);
		g.playRounds(8, 6, 7, right -> {
			String code = (String) g.game("targetCode");
			// the first wrong key ends the round
			g.phone.type(right ? code : code.charAt(0) == '1' ? "2" : "1");
		}, () -> g.phone.tapKeys((String) g.game("targetCode"))); // the on-screen keypad
		// with its chance table at 100 every code has a '*' or '#' digit, typed on those keys
		g.phone.set("LevelGame", "extraCodeData", new byte[] { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 });
		int[] before = g.waitInput(8);
		String code = (String) g.game("targetCode");
		assertTrue(code, code.matches("\\d*[*#]\\d*") && code.length() == 4);
		g.phone.type(code);
		g.scored(before, true, 6);
		g.timeUp().stop();
	}
}
