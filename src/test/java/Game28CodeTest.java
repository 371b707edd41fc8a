import org.junit.Test;

/** Job 7, game 28 (updateCodeScene): memorise the code shown, then type it. */
public class Game28CodeTest {

	@Test
	public void theCodeTypedScoresRightAWrongKeyWrongTheKeypadTypesAndTimeEndsTheGame() {
		Phone p = new Phone();
		p.startToMainMenu();
		p.unlockAll();
		MiniGames.open(p, 28);
		MiniGames.waitState(p, 8, 15000);
		int[] before = MiniGames.score(p);
		String code = (String) p.get("LevelGame", "targetCode");
		for (int i = 0; i < code.length(); i++) {
			p.key(code.charAt(i));
		}
		MiniGames.waitState(p, 6, 2000);
		MiniGames.assertScored(p, before, true);

		// the first wrong key ends the round
		MiniGames.waitState(p, 8, 15000);
		before = MiniGames.score(p);
		code = (String) p.get("LevelGame", "targetCode");
		p.key(code.charAt(0) == '1' ? '2' : '1');
		MiniGames.waitState(p, 7, 2000);
		MiniGames.assertScored(p, before, false);

		// the on-screen keypad types the code
		MiniGames.waitState(p, 8, 15000);
		before = MiniGames.score(p);
		code = (String) p.get("LevelGame", "targetCode");
		for (int i = 0; i < code.length(); i++) {
			MiniGames.tapKey(p, code.charAt(i));
		}
		MiniGames.waitState(p, 6, 2000);
		MiniGames.assertScored(p, before, true);

		MiniGames.timesUp(p);
		p.stop();
	}
}
