import java.util.ArrayList;
import java.util.List;

/**
 * Plays the games of a sequence (daily test, training, first test) through the game's own keys until
 * a given screen is on top: confirms the screens between the games, answers right in the games whose
 * answer is cheap to read, and shortens the round timer (GameCanvas.sliderBottom) so "time's up" ends
 * the others at once and the answered ones after their answers: what the tests check is the sequence
 * and its results, not the timer.
 */
final class Rounds {
	private Rounds() {
	}

	/**
	 * A new phone with an empty record store. MicroEmulator keeps the record store folder of the first
	 * phone of a JVM (Config.meHome) and ignores the id of later ones; clearing it lets this phone's
	 * id give its own folder.
	 */
	static Phone newPhone() {
		awaitNoMIDlet();
		try {
			java.lang.reflect.Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
			home.setAccessible(true);
			home.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return new Phone();
	}

	/** Stops the phone and starts it again to the main menu, with the record store it has. */
	static void restart(Phone p) {
		p.stop();
		awaitNoMIDlet();
		p.startToMainMenu();
	}

	/**
	 * Waits until the emulator has let go of the last game MIDlet (its launcher or nothing is current):
	 * Phone.start takes the current GloftMBRC as the new one, and a stopped one can stay current for a
	 * moment. One still running after a second (left by a failed test) is ended as Phone.stop ends it.
	 */
	private static void awaitNoMIDlet() {
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; org.microemu.MIDletBridge.getCurrentMIDlet() != null
				&& org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMBRC"); i++) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the last MIDlet did not end");
			}
			if (i == 50) {
				Object left = org.microemu.MIDletBridge.getCurrentMIDlet();
				try {
					java.lang.reflect.Method destroy = left.getClass().getDeclaredMethod("destroyApp", boolean.class);
					destroy.setAccessible(true);
					destroy.invoke(left, true);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			Phone.sleep(20);
		}
	}

	/** Taps the middle of the touch region the current screen registered as i. */
	static void tapRegion(Phone p, int i) {
		int[] box = ((int[][]) p.get("GameCanvas", "touchRegions"))[i];
		p.tap((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
	}

	/** Plays until screen is on top, with up to rights right answers a game; returns the games met. */
	static List<Integer> playUntil(Phone p, int screen, int rights) {
		List<Integer> games = new ArrayList<>();
		long end = System.currentTimeMillis() + 180000;
		while (p.screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, games " + games + ", now " + p.screen());
			}
			int s = p.screen();
			if (s >= 15 && s <= 29) {
				if (games.isEmpty() || games.get(games.size() - 1) != s) {
					games.add(s);
					p.set("GameCanvas", "sliderBottom", answerState(s) > 0 && rights > 0 ? 60 : 0);
				}
				int answered = p.getInt("GameCanvas", "roundAnswers");
				if (p.subState() == answerState(s) && answerState(s) > 0 && answered < rights) {
					String how = answer(p, s);
					try {
						p.waitUntil("answer", () -> p.getInt("GameCanvas", "roundAnswers") > answered || p.screen() != s, 5000);
					} catch (AssertionError e) {
						throw new AssertionError("answer " + how + " not taken in game " + s + ", sub " + p.subState() + ", answers " + answered);
					}
				} else if (p.subState() == answerState(s) && answerState(s) > 0) {
					p.set("GameCanvas", "sliderBottom", 0);
				} else if (p.subState() == 0 || p.subState() == 1) {
					p.key(Phone.FIRE);
				}
			} else if (s != 0 && s != 1) {
				p.key(Phone.FIRE);
			}
			Phone.sleep(20);
		}
		return games;
	}

	/** The sub-state in which a game takes its answer, for the games answered here; 0 for the others. */
	static int answerState(int game) {
		return game == 24 ? 4 : game == 16 || game == 18 || game == 23 || game == 27 ? 9 : 0;
	}

	/** Gives the right answer in the answer state of a game that answerState knows; returns what it did. */
	static String answer(Phone p, int game) {
		if (game == 24) {
			// the bubbles carry the digits 1.., and the key of the target bubble's digit picks it
			int target = p.getInt("LevelGame", "targetIndex");
			int digit = 1 + p.getInt("GameCanvas", "dataTableInts", 102 + target);
			p.key('0' + digit);
			return "key " + digit + " for bubble " + target;
		}
		if (game == 23) {
			p.waitUntil("words hidden", () -> (Boolean) p.get("LevelGame", "roundOver") && p.getInt("LevelGame", "slideOffset") == 0, 10000);
		}
		String right = game == 16 ? "pendingCount" : game == 18 ? "fixedSlot" : game == 23 ? "correctIndex" : "answerRow";
		int next = game == 16 || game == 18 ? Phone.RIGHT : Phone.DOWN;
		for (int i = 0; i < 10 && p.getInt("GameCanvas", "menuSelection") != p.getInt("LevelGame", right); i++) {
			p.key(next);
		}
		p.key(Phone.FIRE);
		return "choice " + p.getInt("LevelGame", right);
	}
}
