/**
 * Runs a statistics and results screen through one callback that GameCanvas calls with a phase
 * number. Phase 0 builds the figures from the best scores and a rolling history kept in
 * GameCanvas.saveData, and saves them. Phase 1 moves a sub-state kept in
 * GameCanvas.transitionStyle forward on key presses. Phase 2 paints according to
 * GameCanvas.subState, and phase 3 clears the selection fields. All state is static and shared
 * with GameCanvas, and GameCanvas.dataTableInts is the scratch table that carries values from
 * update to paint. Each update copies transitionStyle into subState before acting, so a change of
 * transitionStyle only reaches paint after the next update.
 */
public final class GameScreen {
	/**
	 * Set on every paint: true when coinCount exceeds livesLeft or debug mode is on. Sub-state 5
	 * draws its panel only while this is true.
	 */
	public static boolean ready;
	/**
	 * Selected button (0 or 1) on sub-state 10. Paint resets any other value to 0.
	 */
	public static int resultCode;
	public static final int[] palette = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210,
			65535, 7967 };
	static int cheatDone = 15;
	/**
	 * Bar i of the chart fills its body with entry 2*i and its header strip with entry 2*i+1.
	 */
	public static int[] barColors = { 44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438,
			8323199, 16711935, 0 };
	/**
	 * When true, phase 0 skips every save and the history update, then jumps straight to sub-state
	 * 10. That branch clears the flag.
	 */
	static boolean exitRequested;
	/**
	 * Set in phase 0. Sub-state 9 may go on to 8 only while this is true, and sub-state 8 clears
	 * it.
	 */
	static boolean firstRun;
	/**
	 * Frame index for the two animated frames in sub-state 5. Paint advances it and wraps it from
	 * 4 back to 0.
	 */
	static int animFrame;
	static boolean firstFrame;
	/**
	 * Positions and values of the lowest and highest best scores, filled in phase 0. They pick the
	 * two halves of the feedback line.
	 */
	static int minIndex;
	static int maxIndex;
	static int minValue;
	static int maxValue;
	static boolean introShown;
	/**
	 * Recomputed on every paint from dataTableInts[13] plus score and kept within 0..19. Update
	 * reads the last painted value to limit score changes.
	 */
	static int coinCount;
	static int livesLeft;
	/**
	 * Counts key presses accepted in sub-state 5. The third press moves to sub-state 0.
	 */
	static int pressCount;
	static int difficulty;
	static boolean active;
	/**
	 * Offset added to coinCount. Only the debug keys of sub-state 5 change it, and phase 0 resets
	 * it.
	 */
	public static int score;
	public static int mode;

	// Screen state machine: 0 = init, 1 = update, 2 = paint, 3 = clean-up
	public static void processState(int pstate) {
		// Phase 0 resets the fields, sets up the sprites, saves the visit, builds the statistics
		// table and queues the feedback lines.
		if (pstate == 0) {
			score = 0;
			animFrame = 0;
			firstFrame = true;
			introShown = false;
			active = true;

			// Allocated only the first time, so sprites that already exist survive a re-entry.
			if (GameCanvas.groupBSprites == null)
				GameCanvas.groupBSprites = new Sprite[1];

			GameCanvas.barX = 12254207;
			GameCanvas.barY = 3187197;

			GameCanvas.transitionStyle = 5;

			firstRun = true;
			GameCanvas.blinkPhase = 0;
			GameCanvas.layoutMode = 2;

			// Reset first, then set the bar and scroll ranges and enqueue, and only then start the
			// queue, so the started queue holds these entries.
			GameCanvas.resetSpriteState();
			GameCanvas.setBarRange(6, 181);
			GameCanvas.setScrollTarget(0, 720);
			GameCanvas.setScrollDelta(100, 720);
			GameCanvas.enqueueSprite(7, 1);
			GameCanvas.enqueueSprite(8, 1);
			GameCanvas.enqueueSprite(0, 0);
			GameCanvas.startSpriteQueue();

			if (!exitRequested) {
				GameCanvas.setByte(641, GameCanvas.dayOfMonth);
				// Milliseconds divided by 1000, 60 and 60 give whole hours, and a further /24
				// gives whole days since 1970 UTC. For example, 172,800,000 ms gives 2.
				GameCanvas.setInt(774,
						(int) (System.currentTimeMillis() / 1000 / 60 / 60) / 24);
				GameCanvas.saveGame(true);
			}

			// 41 slots. Only indices 0 to 18 are used below.
			GameCanvas.dataTableInts = new int[50 - 9];
			GameCanvas.dataTableStrings = new String[5];

			// Index 0 is the animated bar level and index 1 is the step added to it each frame of
			// sub-state 0.
			GameCanvas.dataTableInts[0] = 0;
			GameCanvas.dataTableInts[1] = 1;

			GameCanvas.transitionStyle = 4;
			GameCanvas.fxElapsed = 0;
			GameCanvas.dataTableInts[10] = 0;
			GameCanvas.dataTableInts[2] = 0;
			GameCanvas.dataTableInts[3] = 0;

			GameCanvas.dataTableInts[4] = 0;
			// Index 4 becomes the largest of the five best scores, which is the level at which the
			// bar animation stops.
			for (int i = 0; i < 5; i++)
				if (GameCanvas.dataTableInts[4] < GameCanvas.bestScores[i])
					GameCanvas.dataTableInts[4] = GameCanvas.bestScores[i];
			// Index 9 is the pixel divisor, chosen so the tallest bar is about 180 px. For
			// example, a best of 3600 gives 3600/180 = 20. Below 1500 the top is fixed at 1500
			// with divisor 8, so index 4 is never below 1500, which keeps the division in
			// sub-state 0 from dividing by zero.
			if (GameCanvas.dataTableInts[4] > 1500) {
				GameCanvas.dataTableInts[9] = GameCanvas.dataTableInts[4] / 180;
			} else {
				GameCanvas.dataTableInts[4] = 1500;
				GameCanvas.dataTableInts[9] = 8;
			}

			GameCanvas.dataTableStrings[0] = GameCanvas.strings[64];
			GameCanvas.dataTableStrings[1] = GameCanvas.strings[65];
			GameCanvas.dataTableStrings[2] = GameCanvas.strings[66];
			GameCanvas.dataTableStrings[3] = GameCanvas.strings[67];
			GameCanvas.dataTableStrings[4] = GameCanvas.strings[68];

			// saveData[535] counts filled slots, up to 8. Slot n is six bytes from 481+6n, and
			// slot 0 (481..485) holds the current five values. When the count is 8, bytes 493..534
			// (slots 2..8) move down to 487..528, dropping slot 1 and freeing slot 8.
			if (!exitRequested) {
				// advance the history slot, shifting out the oldest entry when full
				if (GameCanvas.saveData[535] < 8)
					GameCanvas.saveData[535]++;
				else
					System.arraycopy(GameCanvas.saveData, 493, GameCanvas.saveData, 487, 42);

				// The current five values are copied into the newest slot. Its sixth byte stays 0
				// until the average is written further down.
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 0] = GameCanvas.saveData[481];
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 1] = GameCanvas.saveData[482];
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 2] = GameCanvas.saveData[483];
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 3] = GameCanvas.saveData[484];
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 4] = GameCanvas.saveData[485];
				GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5] = 0;

				GameCanvas.saveGame(true);
			}

			// Index 17 is the sum of the five best scores and index 18 is the sum of the five
			// current history values.
			GameCanvas.dataTableInts[17] = 0;
			GameCanvas.dataTableInts[18] = 0;

			for (int i = 0; i < 5; i++) {
				GameCanvas.dataTableInts[18] += GameCanvas.saveData[481 + i];
				GameCanvas.dataTableInts[17] += GameCanvas.bestScores[i];
			}

			// total is the sum stored at 642 on the previous visit, so comparing it with highest
			// tells whether the best-score sum changed.
			int total = GameCanvas.getInt(642), highest = GameCanvas.dataTableInts[17], week = 0;
			byte lastWeek = 0, twoWeeksAgo = 0, threeWeeksAgo = 0;

			{
				// week is the average of the current five values. The earlier averages come from
				// the sixth byte of the slots before the newest, and each stays 0 when there are
				// not enough slots.
				week = GameCanvas.dataTableInts[18] / 5;

				if (GameCanvas.saveData[535] > 1)
					lastWeek = GameCanvas.saveData[481 + (GameCanvas.saveData[535] - 1) * 6 + 5];
				if (GameCanvas.saveData[535] > 2)
					twoWeeksAgo = GameCanvas.saveData[481 + (GameCanvas.saveData[535] - 2) * 6 + 5];
				if (GameCanvas.saveData[535] > 3)
					threeWeeksAgo = GameCanvas.saveData[481 + (GameCanvas.saveData[535] - 3) * 6 + 5];

				GameCanvas.resetMenuQueue();
				{
					// Equal sums choose 667 and a larger new sum chooses 668. Only with a smaller
					// sum does a rise in the average over the last slot choose 669.
					if (highest == total)
						GameCanvas.addMenuLine(GameCanvas.strings[667]);
					else if (highest > total)
						GameCanvas.addMenuLine(GameCanvas.strings[668]);
					else if (week > lastWeek)
						GameCanvas.addMenuLine(GameCanvas.strings[669]);
				}
				// A strict fall through three earlier slots chooses 670, through two chooses 671,
				// and through one chooses 672. The first condition that matches wins.
				if (week < lastWeek && lastWeek < twoWeeksAgo && twoWeeksAgo < threeWeeksAgo)
					GameCanvas.addMenuLine(GameCanvas.strings[670]);
				else if (week < lastWeek && lastWeek < twoWeeksAgo)
					GameCanvas.addMenuLine(GameCanvas.strings[671]);
				else if (week < lastWeek)
					GameCanvas.addMenuLine(GameCanvas.strings[672]);

				// The start values mean any score replaces the minimum and any positive score
				// replaces the maximum. Strict comparisons keep the first index on ties. Index 6
				// is only read when the maximum exceeds 800, and by then it has been replaced.
				minIndex = 6;
				maxIndex = 6;
				minValue = 0x7fffffff;
				maxValue = 0;
				for (int i = 0; i < 5; i++) {
					if (GameCanvas.bestScores[i] < minValue) {
						minIndex = i;
						minValue = GameCanvas.bestScores[i];
					}
					if (GameCanvas.bestScores[i] > maxValue) {
						maxIndex = i;
						maxValue = GameCanvas.bestScores[i];
					}
				}
				{
					// The line joins up to two parts with "|": a string for the top entry when the
					// maximum exceeds 800, and one for the bottom entry when the minimum is under
					// 600. With only the second part the line starts with "|", and with neither an
					// empty line is still queued.
					String s = "";
					if (maxValue > 800)
						s = GameCanvas.strings[673 + maxIndex];
					if (minValue < 600)
						s = (new StringBuffer()).append(s).append("|").append(GameCanvas.strings[678 + minIndex])
								.toString();
					GameCanvas.addMenuLine(s);
				}

				if (!exitRequested) {
					// Storing the new sum makes the next visit compare against this one. The
					// average is then cast to a byte into the newest slot's sixth byte.
					GameCanvas.setInt(642, GameCanvas.dataTableInts[17]);
					GameCanvas.dataTableInts[16] = 0;

					GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5] = (byte) (GameCanvas.dataTableInts[18]
							/ 5);
					GameCanvas.dataTableInts[10] = 0;
					GameCanvas.saveGame(true);
				}
			}
			// Index 13 is the target value (the newest slot's average). Index 14 is the starting
			// value from the slot before it, or 0 when only one slot exists.
			GameCanvas.dataTableInts[14] = GameCanvas.dataTableInts[13] = GameCanvas.saveData[481
					+ GameCanvas.saveData[535] * 6 + 5];

			GameCanvas.dataTableInts[14] = (GameCanvas.saveData[535] > 1)
					? (GameCanvas.saveData[481 + (GameCanvas.saveData[535] - 1) * 6 + 5])
					: (byte) 0;

			// The sprites are set up again for the chart layout, replacing the setup done at the
			// top of this phase.
			GameCanvas.resetSpriteState();
			GameCanvas.setTitleText("", "");
			GameCanvas.setBarRange(620, 780);
			GameCanvas.setScrollTarget(100, 720 + 501);
			GameCanvas.setScrollDelta(100, 720);
			GameCanvas.enqueueSprite(0, 0);
			GameCanvas.startSpriteQueue();
			GameCanvas.setSpriteVisible(true);

			pressCount = 0;
			difficulty = 0;

			// On the exit path the whole flow is skipped and the two-button choice (sub-state 10)
			// opens at once.
			if (exitRequested) {
				GameCanvas.transitionStyle = 10;
				exitRequested = false;

				GameCanvas.setPendingPointer(-5, -3);
				System.out.println(" 1111111111111111111 ");
			}
			GameCanvas.lastRegion = 10;
		}

		if (pstate == 1) {
			// Paint reads this copy, so it shows the sub-state that was current when this update
			// began.
			GameCanvas.subState = GameCanvas.transitionStyle;

			switch (GameCanvas.subState) {

				case 5:
					// Scrolling only starts once two presses have been counted.
					if (pressCount >= 2) {
						GameCanvas.stepScroll();
					}

					// Outside debug mode, or when neither adjust mask is held, any key counts as a
					// press while transitionTimer is 0. Clearing all key fields makes one physical
					// press count only once.
					if (!GameCanvas.debugMode || (GameCanvas.heldKeys & 0x8010) == 0
							&& (GameCanvas.heldKeys & 0x10040) == 0) {

						if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0) {

							pressCount++;

							if (pressCount == 3) {
								GameCanvas.transitionStyle = 0;
								GameCanvas.playTrack(8);
							}
							GameCanvas.repeatKeys = 0;
							GameCanvas.heldKeys = 0;

							GameCanvas.repeatCount = 0;
							GameCanvas.lastKey = 0;
							GameCanvas.releasedKeys = 0;
							GameCanvas.pressedKeys = 0;
						}
					} else {
						// The debug keys change score by one. The limits use coinCount from the
						// last paint, so score can only push coinCount within 0..19.
						if ((GameCanvas.heldKeys & 0x8010) != 0) {

							if (coinCount > 0) {
								score -= 1;
							}
						} else if ((GameCanvas.heldKeys & 0x10040) != 0 && coinCount < 20) {
							score += 1;
						}
						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					}

					break;
				// Sub-state 3 waits for a key and goes to the menu (7). Until then index 10 counts
				// frames.
				case 3:
					if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0) {

						GameCanvas.transitionStyle = 7;
						GameCanvas.fxElapsed = 0;
						GameCanvas.dataTableInts[10] = 0;
						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					} else {
						GameCanvas.dataTableInts[10]++;
					}

					break;
				case 4:
					// A key only moves on once the animated value (14 + 15) has reached the target
					// in 13. Until then presses are left in the key fields.
					if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0
							&& GameCanvas.dataTableInts[14]
									+ GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13]) {

						// The next state is 0 when isProgressBehind() returns false and debug mode
						// is off, and 5 otherwise. The title text comes from pickWeightedIndex
						// over the start and target values.
						GameCanvas.transitionStyle = (!isProgressBehind() && !GameCanvas.debugMode) ? 0 : 5;
						GameCanvas.setTitleText("", GameCanvas.strings[GameCanvas.pickWeightedIndex(
								GameCanvas.dataTableInts[14], GameCanvas.dataTableInts[13])]);

						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					} else { // animation
						// Once the target is reached, index 10 counts 50 frames. It is then set to
						// -1, and the increment below turns it back to 0, restarting the count.
						if (GameCanvas.dataTableInts[14]
								+ GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13]
								&& GameCanvas.dataTableInts[10] == 50) {
							GameCanvas.dataTableInts[15] = GameCanvas.dataTableInts[13]
									- GameCanvas.dataTableInts[14];
							GameCanvas.dataTableInts[10] = -1;
						} else if (GameCanvas.dataTableInts[14]
								+ GameCanvas.dataTableInts[15] != GameCanvas.dataTableInts[13]) {
							// The offset rises linearly over 3000 ms of fxElapsed. For example, a
							// start of 10, a target of 30 and 1500 ms elapsed give 20*1500/3000 =
							// 10, so 20 is shown. The offset is computed before frameDelta is
							// added, and the 3000 cap makes the last frame land exactly on the
							// target.
							GameCanvas.dataTableInts[15] = (GameCanvas.dataTableInts[13] - GameCanvas.dataTableInts[14])
									* GameCanvas.fxElapsed / 3000;
							GameCanvas.fxElapsed = (int) (GameCanvas.fxElapsed + GameCanvas.frameDelta);
							if (GameCanvas.fxElapsed > 3000)
								GameCanvas.fxElapsed = 3000;

							if (GameCanvas.dataTableInts[14]
									+ GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13]) {
								GameCanvas.dataTableInts[10] = 0;
							}
						}
					}
					GameCanvas.dataTableInts[10]++;
					break;

				case 0:
					// Index 0 is only 0 on the first frame, so the track starts once.
					if (GameCanvas.dataTableInts[0] == 0)
						GameCanvas.playTrack(8);

					// The level grows by 1, 2, 3 and so on, so after n frames it is n(n+1)/2. A
					// top of 1500 is passed after 55 frames (1540). Index 16, the displayed total,
					// rises in step by 17*step/4.
					GameCanvas.dataTableInts[0] += GameCanvas.dataTableInts[1];
					GameCanvas.dataTableInts[1]++;
					GameCanvas.dataTableInts[16] += (GameCanvas.dataTableInts[17] * GameCanvas.dataTableInts[1]
							/ GameCanvas.dataTableInts[4]);

					// Any of the three ends snaps both values to their finals, so a skipped
					// animation still shows exact numbers.
					if (GameCanvas.dataTableInts[16] >= GameCanvas.dataTableInts[17]
							|| GameCanvas.dataTableInts[0] >= GameCanvas.dataTableInts[4]
							|| ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0
									&& GameCanvas.transitionTimer == 0)) {

						GameCanvas.dataTableInts[16] = GameCanvas.dataTableInts[17];
						GameCanvas.dataTableInts[0] = GameCanvas.dataTableInts[4];

						GameCanvas.transitionStyle = 1;
						GameCanvas.playTrack(6);

						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					}

					// The chart layout is set again on every frame of this state.
					GameCanvas.resetSpriteState();
					GameCanvas.setBarRange(620, 780);
					GameCanvas.setScrollTarget(100, 720 + 501);
					GameCanvas.setTitleText("", "");
					GameCanvas.setSpriteVisible(true);

					break;

				case 1:
					if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0) {

						GameCanvas.blinkPhase = 0;

						// The state goes to 2 when checkUnlocks() returns true, and to the menu
						// (7) otherwise.
						GameCanvas.transitionStyle = (GameCanvas
								.checkUnlocks()) ? 2
										: 7;
						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					}

					break;
				case 2:
					if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0) {

						GameCanvas.transitionStyle = 7;
						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					}
					break;

				// One-shot: the menu scroll is set up, the first menu line is queued, and the
				// state moves to 9 without waiting for a key.
				case 7: {
					GameCanvas.setBarRange(6, 181);
					GameCanvas.setScrollTarget(-362, 720);
					GameCanvas.nextMenuLine();
					GameCanvas.transitionStyle = 9;
				}
					break;
				case 8:
					// This only acts while firstRun is set and updateMenuState() returns true. It
					// then sets up the sprites, clears firstRun and moves to the two-button choice
					// (10).
					if (firstRun && GameCanvas.updateMenuState()) {
						GameCanvas.blinkPhase = 0;

						GameCanvas.resetSpriteState();
						GameCanvas.setBarRange(620, 780);
						GameCanvas.setScrollTarget(100, 720 + 501);
						System.out
								.println(
										" // add to avoid random freezes.// add to avoid random freezes.// add to avoid random freezes.  ");
						GameCanvas.setScrollDelta(360 - 260, 720);
						GameCanvas.enqueueSprite(0, 1);
						GameCanvas.enqueueSprite(3, 1);
						GameCanvas.enqueueSprite(0, 0);
						GameCanvas.startSpriteQueue();
						GameCanvas.setSpriteVisible(true);

						GameCanvas.transitionStyle = 10;
						GameCanvas.setPendingPointer(-5, -3);
						System.out.println(" 22222222222222222222222 ");

						firstRun = false;
						GameCanvas.resetSpriteState();
						GameCanvas.setTitleText("", "");
						GameCanvas.setBarRange(620, 780);
						GameCanvas.setScrollTarget(100, 720 + 501);
						GameCanvas.setScrollDelta(360 - 260, 720);
						GameCanvas.enqueueSprite(0, 0);
						GameCanvas.startSpriteQueue();
						GameCanvas.setSpriteVisible(true);
					}

					break;

				case 9:
					GameCanvas.stepScroll();
					if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.transitionTimer == 0) {

						// The state moves to 8 only when nextMenuLine() returns true during the
						// first run. Otherwise each press just advances the line and stays in 9.
						if (GameCanvas.nextMenuLine()) {
							if (firstRun) {
								GameCanvas.transitionStyle = 8;
							}
						}
						GameCanvas.repeatKeys = 0;
						GameCanvas.heldKeys = 0;

						GameCanvas.repeatCount = 0;
						GameCanvas.lastKey = 0;
						GameCanvas.releasedKeys = 0;
						GameCanvas.pressedKeys = 0;
					}
					break;

				case 10:

					GameCanvas.stepScroll();

					GameCanvas.setPendingPointer(-5, -3);
					System.out.println(" 5555555555555555555555 ");

					// Each mask selects one button. The sound plays only when the selection
					// actually changes.
					if (((GameCanvas.heldKeys & 0x4004) != 0) && resultCode == 1) {
						resultCode = 0;
						GameCanvas.playTrack(1);
					}
					if (((GameCanvas.heldKeys & ((1 << 8) | (1 << 17))) != 0) && resultCode == 0) {
						resultCode = 1;
						GameCanvas.playTrack(1);
					}

					// A confirm key, or a pending key action with command 2, applies the choice.
					// Choice 0 presses screen keys 8 and 14 and choice 1 presses key 6, and then
					// the screen is popped.
					if (((GameCanvas.heldKeys & 0x40020) != 0)
							|| GameCanvas.hasKeyAction() && GameCanvas.pendingCommand == 2) {

						if (resultCode == 0) {
							GameCanvas.pressScreenKey(8, false);
							GameCanvas.pressScreenKey(14, false);
						} else {
							GameCanvas.pressScreenKey(6, true);
						}

						GameCanvas.popScreen();

						GameCanvas.playTrack(3);
					}

					break;
				default:
					break;

			}
		}

		// Paint
		if (pstate == 2) {

			// The default message depends on the sub-state. Sub-state 5 replaces it below.
			String str = GameCanvas.subState < 4 ? GameCanvas.strings[84] : GameCanvas.strings[86];

			if (GameCanvas.subState == 5) {
				str = GameCanvas.strings[490];
				// Before the first press the text blinks: it is blank for 16 of every 33 ticks of
				// animClock.
				if (pressCount == 0) {
					if ((GameCanvas.animClock % 33) < 16) {
						str = "";
					}
				}
			}
			GameCanvas.drawMessage(GameCanvas.graphics, str);

			if (GameCanvas.subState == 5 && firstFrame) {
				firstFrame = false;
			}

			// Both use (v+1)/5 - 1. For example, a value of 30 gives 31/5 - 1 = 5. coinCount also
			// adds score, and anything outside 0..19 becomes 0.
			livesLeft = ((GameCanvas.dataTableInts[14] + 1) / 5) - 1;
			coinCount = ((GameCanvas.dataTableInts[13] + 1) / 5) - 1 + score;
			if (coinCount < 0 || coinCount >= 20)
				coinCount = 0;

			ready = (livesLeft < coinCount && coinCount > -1) || GameCanvas.debugMode;

			if (GameCanvas.subState == 5 && ready) {

				boolean full, tile, scroll;
				full = tile = scroll = true;

				drawResultPanel(full, tile, scroll);

				if (pressCount > 0) {

					// The glyph and the text both use coinCount, so it must stay within 0..19.
					// strings 469..488 are the only entries read here.
					GameCanvas.panels[17].drawGlyph(GameCanvas.graphics, coinCount, 240,
							405 + 5, 0, 0, 0);

					GameCanvas.panels[14].drawFrame(GameCanvas.graphics, 3, animFrame, 140, 393 + 9, 0, 0, 0);
					GameCanvas.panels[14].drawFrame(GameCanvas.graphics, 3, animFrame, 340, 393 + 9, 0, 0, 0);
					animFrame++;
					if (animFrame > 4)
						animFrame = 0;

					GameCanvas.panels[0].setPalette(6);

					GameCanvas.panels[0].drawWrappedTextAligned(GameCanvas.graphics, GameCanvas.strings[469 + coinCount],
							240, 320, 405 + 4, 5 * (20 + 1 + GameCanvas.panels[0].lineGap),
							0, true, 1);
				}
				GameCanvas.setSpriteVisible(true);
				GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 150 + 20);

				// display menu info
				GameCanvas.panels[0].setPalette(6);

				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 459, 33);

			}

			// Sub-states 0 and 1 draw the bar chart. Its grid step is 1500 divided by the pixel
			// divisor in index 9.
			if (GameCanvas.subState <= 1) {
				GameCanvas.drawChartGrid(31,
						665,
						269,
						(1500) / GameCanvas.dataTableInts[9],
						false, true,
						0, 5, 10, 81, false, -1, 1, "", "");

				for (int i = 0; i < 5; i++) {
					// Each bar shows the smaller of the animated level and its own best score, so
					// all bars grow together and each stops at its own value.
					GameCanvas.dataTableInts[5] = (GameCanvas.dataTableInts[0] > GameCanvas.bestScores[i])
							? GameCanvas.bestScores[i]
							: GameCanvas.dataTableInts[0];
					GameCanvas.graphics.setColor(barColors[i << 1]);
					// Height is value/divisor, x is 33+83*i, and the top is 666 minus the height.
					// For example, 900 with divisor 8 gives 112 px starting at y 554. A 23 px
					// header strip above the bar holds the number.
					GameCanvas.dataTableInts[8] = GameCanvas.dataTableInts[5] / GameCanvas.dataTableInts[9];
					GameCanvas.dataTableInts[6] = 33 + 83 * i;
					GameCanvas.dataTableInts[7] = 665 + 1 - GameCanvas.dataTableInts[8];
					GameCanvas.graphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81,
							GameCanvas.dataTableInts[8]);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81,
							GameCanvas.dataTableInts[8]);

					GameCanvas.graphics.setColor(barColors[(i << 1) + 1]);
					GameCanvas.graphics.fillRect(GameCanvas.dataTableInts[6],
							(GameCanvas.dataTableInts[7] - 21 - 2 - 1), 81, 20 + 2 + 1);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(GameCanvas.dataTableInts[6],
							(GameCanvas.dataTableInts[7] - 21 - 2 - 1), 81, 20 + 2 + 1);

					GameCanvas.panels[0].setPalette(6);
					GameCanvas.panels[0].drawNumber(GameCanvas.graphics, GameCanvas.dataTableInts[5],
							GameCanvas.dataTableInts[6] + 40, GameCanvas.dataTableInts[7] - 1, 16 + 16 + 1);
					GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.graphics, 9 + i,
							GameCanvas.dataTableInts[6] + 40 - 29,
							665 + 4, 0, 0, 0);
				}
				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 330, 33);

				GameCanvas.panels[3].setPalette(4);
				GameCanvas.panels[3].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[32],
						240, 96 + 11, 17);

				GameCanvas.panels[3].setPalette(5);
				// Index 16 is the running total animated in sub-state 0.
				GameCanvas.panels[3].drawNumber(GameCanvas.graphics, GameCanvas.dataTableInts[16],
						240, 120 + 10, 17);

			} else if (GameCanvas.subState >= 3 && GameCanvas.subState <= 4
					|| (GameCanvas.subState == 5 && coinCount < 0)) {

				GameCanvas.panels[0].setPalette(6);

				// Drawing is clipped to 480 px wide so the sliding panel stays inside the screen.
				GameCanvas.graphics.setClip(0, 0, 16 + 240 + 224, 800);

				drawResultPanel(GameCanvas.subState >= 3 && GameCanvas.subState < 5, GameCanvas.subState == 4, true);

				if (GameCanvas.subState != 10) {
					// The prompt only blinks once the animated value has reached the target, the
					// same condition that update needs before it accepts a key.
					if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13]) {
						GameCanvas.panels[0].setPalette(6);
						GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 359, 33);

					}
				}

				GameCanvas.stepScroll();
				GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 150 + 20);

			}

			else if (GameCanvas.subState == 2) {
				GameCanvas.drawMessage(GameCanvas.graphics, "");
				GameCanvas.drawResultScreen();
				GameCanvas.stepScroll();
				GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 150 + 20);
				GameCanvas.panels[0].setPalette(9);
				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 787, 17);
			}

			if (GameCanvas.subState == 9) {
				GameCanvas.setSpriteVisible(true);

				// display menu info
				GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 10);
				GameCanvas.panels[0].setPalette(6);

				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 359, 33);

			}

			else if (GameCanvas.subState == 8) {
				GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[34]);
				GameCanvas.drawScreen();
			}

			else if (GameCanvas.subState == 10) {
				// Any out-of-range selection is reset so that exactly one of the two buttons is
				// highlighted.
				if (resultCode > 1 || resultCode < 0)
					resultCode = 0;

				// textEntryMode is set only for the duration of this setTitleText call.
				GameCanvas.textEntryMode = true;
				GameCanvas.setTitleText("", resultCode == 0 ? GameCanvas.strings[689 + 34 + 10 + 0]
						: GameCanvas.strings[689 + 34 + 10 + 1]);
				GameCanvas.textEntryMode = false;

				GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 150 + 25);

				int buttonY = 200;
				GameCanvas.panels[0].setPalette(6);

				// Two buttons 69 px apart start at y 200. The selected one uses style 0 and the
				// highlight flag, the other style 5.
				for (int i = 0; i < 2; i++) {
					GameCanvas.drawMidButton(i, 240, buttonY,
							(resultCode == i) ? 0 : 5,
							(resultCode == i));
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[491 + i],
							245, buttonY + 15 + 2, 17);

					buttonY += 80 - 11;
				}

				GameCanvas.drawMenuCursor();
			}
		}

		// Cleanup
		if (pstate == 3) {
			// Phase 3 marks the screen inactive, sets the selection fields to -1 and hides the
			// sprites.
			active = false;
			GameCanvas.gameMode = -1;
			GameCanvas.chosenType = -1;
			GameCanvas.chosenSub = -1;
			GameCanvas.levelNumber = -1;

			GameCanvas.setSpriteVisible(false);
		}

	}
}
