


/** Steps the single-game, pause-menu and profile tests share. */
final class GameSteps {
	private GameSteps() {
	}

	/** Game 24 (pick the bubble asked for): from its start screen to its first question. */
	static void startBubbles(Phone phone) {
		phone.key(Phone.FIRE);
		phone.waitUntil("the first question", () -> phone.subState() == 4, 10000);
	}

	/** Game 24: presses the digit of the bubble asked for, or of another one, and waits for the score. */
	static void answerBubbles(Phone phone, boolean right) {
		phone.waitUntil("a question", () -> phone.subState() == 4, 10000);
		int target = phone.getInt("LevelGame", "targetIndex");
		int pick = right ? target : (target + 1) % phone.getInt("GameCanvas", "dataTableInts", 2);
		int answers = answers(phone);
		// bubble number n answers to digit key n + 1
		phone.key('1' + phone.getInt("GameCanvas", "dataTableInts", 102 + pick));
		phone.waitUntil("the answer scored", () -> answers(phone) == answers + 1, 3000);
	}

	private static int answers(Phone phone) {
		return phone.getInt("GameCanvas", "correctCount") + phone.getInt("GameCanvas", "wrongCount");
	}

	/**
	 * Ends the running round by shortening its timer (GameCanvas.sliderBottom; the timer is not
	 * what these tests check) and waits until the result screen takes a key.
	 */
	static void endRound(Phone phone) {
		phone.set("GameCanvas", "sliderBottom", 0);
		phone.waitScreen(13, 10000);
		phone.waitUntil("the result's prompt", () -> phone.subState() == 4 && phone.getInt("GameCanvas", "transitionTimer") == 0, 15000);
	}

	/** An int of the save image. */
	static int saveInt(Phone phone, int offset) {
		return (Integer) phone.call("GameCanvas", "readInt", null, new Class[] { int.class }, offset);
	}

	/** Offset of the best score of a game (category, game of the category, level) in the save image. */
	static int recordOffset(int category, int game, int level) {
		return 301 + 4 * (category * 9 + game * 3 + level);
	}
}
