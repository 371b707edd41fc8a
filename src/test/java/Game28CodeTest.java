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
		g.timeUp().stop();
	}
}
