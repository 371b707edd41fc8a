/*
 * Runs three screens that all follow one pattern: mode 0 sets up, mode 1 updates once per frame,
 * mode 2 paints, and mode 3 tears down. All of them share state held in GameCanvas. handleScreen
 * walks through three settings in order: a text field, a two-way choice and an eight-digit date.
 * GameCanvas.pendingKey holds the next step and is copied into subState at the start of each
 * update. Steps 0, 2 and 4 fill dataTableInts and dataTableStrings and then move straight on to
 * the interactive steps 1, 3 and 5. updateSplash overlays a message on the screen below it, and
 * handleTransition paints a Dialog at 240x400 and draws it doubled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	public static final int[] palette = 
	{
		0x4775, 
		0x68a6cf, 
		0x9d3648, 
		0xfd97a9, 
		0xa29008, 
		0xc9bd62, 
		0x10776d, 
		0x5dc4ba, 
		0x00ffff, 
		0x1f1f, 
	};

	public static int[] stateTable;
	public static int[] animFrames;
	public static int selectedIndex = -1;
	public static String[] labels;

	/**
	 * Only the length of this array is used in the shown code: 36 >> 2 gives 9 columns, so the
	 * keypad grid is 82 * 9 = 738 pixels wide.
	 */
	public static final String[] charSet = 
	{
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};

	/**
	 * These ten groups pair index for index with keyCodes, and both arrays are passed together to
	 * drawOptionsGridAt.
	 */
	public static final String[] keypadGroups = 
	{
		"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-"
	};
	public static final int[] keyCodes = 
	{
		Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM1, 3
	};

	public static int nextScreen;
	public static int dialogRequest;
	/**
	 * These twelve labels pair index for index with digitCodes for the digit grid on the date
	 * steps.
	 */
	public static final String[] keyLabels = 
	{
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ">-", "-<"
	};
	public static final int[] digitCodes = 
	{
		Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, 3, 4
	};

	public static int elapsedTicks;
	/**
	 * One buffer is kept across visits and refilled on each visit. During step 1 it is overwritten
	 * every frame with GameCanvas.inputTextNext.
	 */
	public static StringBuffer inputBuffer;
	/**
	 * This holds a snapshot of the text from the last soft-key update. A null value forces the
	 * soft keys to be refreshed on the next frame, and both step 0 and mode 3 clear it.
	 */
	public static String previousText;

	public static void handleScreen(int mode)
	{
		int count;
		// Before the allocations below, there are no data tables, so mode 0 must run before modes
		// 1 and 2. A selectedIndex of 0 or more starts at that step. Any negative value starts at
		// step 0.
		if (mode == 0)
		{
			if (GameCanvas.peekNextKey() != 6)
			{
				GameCanvas.pressScreenKey(6, true);
			}

			GameCanvas.pendingKey = 0;
			GameCanvas.dataTableStrings = new String[3];
			GameCanvas.dataTableInts = new int[13];

			if (selectedIndex >= 0)
			{
				GameCanvas.pendingKey = selectedIndex;
			}
			else if (selectedIndex != -2)
			{
				GameCanvas.pendingKey = 0;
			}

			GameCanvas.updateDateTime();
			GameCanvas.resetSpriteState();
			GameCanvas.setTitleText("", "");
			GameCanvas.setBarRange(620, 780);
			GameCanvas.setScrollTarget(100, 1221);
			GameCanvas.setScrollDelta(100, 720);
			GameCanvas.enqueueSprite(0, 0);
			GameCanvas.startSpriteQueue();
			GameCanvas.setSpriteVisible(true);
		}

		if (mode == 1)
		{
			GameCanvas.hasKeyAction();
			GameCanvas.stepScroll();

			GameCanvas.subState = GameCanvas.pendingKey;

			switch (GameCanvas.subState)
			{
				case 0:
					// Step 0 copies string slot 7 into both the editable buffer and inputText.
					// Each later frame of step 1 then reads the edited text back from
					// inputTextNext.
					GameCanvas.setTitleText("", GameCanvas.getByte(646) == 1 ? GameCanvas.strings[326] : GameCanvas.strings[687]);
					GameCanvas.setScrollTarget(100, 720);

					if (inputBuffer == null)
					{
						inputBuffer = new StringBuffer(GameCanvas.readString(7));
					}
					else
					{
						inputBuffer.delete(0, inputBuffer.length());
						inputBuffer.append(GameCanvas.readString(7));
					}

					previousText = null;
					GameCanvas.inputText = GameCanvas.readString(7);

					GameCanvas.resetInputState();
					GameCanvas.dataTableInts[0] = 0;
					GameCanvas.dataTableInts[1] = 0;
					GameCanvas.dataTableInts[2] = inputBuffer.length();
					GameCanvas.setPendingPointer(-5, -5);
					GameCanvas.dataTableInts[12] = 0;
					GameCanvas.dataTableStrings[0] = GameCanvas.strings[324];
					GameCanvas.dataTableStrings[1] = GameCanvas.strings[202];
					GameCanvas.dataTableStrings[2] = GameCanvas.strings[327];
					GameCanvas.pendingKey = 1;
					break;

				case 1:
					// The buffer still holds the text from the previous frame, because it is
					// refilled from inputTextNext only after handleInputKeys. Confirming saves the
					// text only when it is non-empty. After that, the screen closes if it was
					// entered at a chosen step, or moves on to step 2.
					if (inputBuffer.length() > 0 && (GameCanvas.pendingCommand == 2 || GameCanvas.dataTableInts[12] == 1))
					{
						GameCanvas.writeString(7, inputBuffer.toString());

						if (selectedIndex >= 0)
						{
							GameCanvas.spareCounterE = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.pendingKey = 2;
						}
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						if (selectedIndex >= 0)
						{
							GameCanvas.spareCounterE = 4;
							GameCanvas.popScreen();
						}
					}

					count = inputBuffer.length();
					// Here count is reused as a flag that says whether to call setPendingPointer.
					// Take previousText "AB" and new text "": the else branch sets pointerY to -5.
					// For "" to "A", the flag becomes 1 and pointerY stays -3. For "A" to "AB",
					// the flag becomes 0 and there is no call.
					int previousLength = previousText == null ? 0 : previousText.length();

					// Update the soft keys when the text becomes empty or non-empty
					if (count != previousLength || previousText == null)
					{
						int pointerX = selectedIndex >= 0 ? -2 : -5;
						int pointerY = -3;

						// On the first frame previousText is null. Non-empty text then gives
						// pointerY -3, and empty text gives -5.
						if (count != 0 || previousLength <= 0 && previousText != null)
						{
							if (count == 0 || previousLength != 0)
							{
								count = 0;
							}
							else
							{
								count = 1;
							}
						}
						else
						{
							pointerY = -5;
							count = 1;
						}

						if (count != 0)
						{
							GameCanvas.setPendingPointer(pointerX, pointerY);
						}

						previousText = inputBuffer.toString();
					}

					GameCanvas.handleInputKeys();

					inputBuffer.delete(0, inputBuffer.length());
					inputBuffer.append(GameCanvas.inputTextNext);
					break;

				case 2:
					GameCanvas.setTitleText("", GameCanvas.strings[335]);
					GameCanvas.setPendingPointer(-2, -5);
					GameCanvas.dataTableStrings[0] = GameCanvas.strings[330];
					GameCanvas.dataTableStrings[1] = GameCanvas.strings[331];
					// A stored value of 2 is shown as choice 0. Only 0 or 1 can be written back.
					GameCanvas.dataTableInts[0] = GameCanvas.getByte(13) == 2 ? 0 : GameCanvas.getByte(13);
					GameCanvas.pendingKey = 3;
					break;

				case 3:
					if (GameCanvas.pendingCommand == 2 || ((GameCanvas.heldKeys & 262176) != 0))
					{
						GameCanvas.setByte(13, GameCanvas.dataTableInts[0]);

						if (selectedIndex >= 0)
						{
							GameCanvas.spareCounterE = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.pendingKey = 4;
						}
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						// On back, the screen closes only when selectedIndex is greater than 0.
						// Entering with 0 or a negative value returns to step 0.
						if (selectedIndex > 0)
						{
							GameCanvas.spareCounterE = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.pendingKey = 0;
						}
					}

					if ((GameCanvas.heldKeys & 16388) != 0 || (GameCanvas.heldKeys & 32784) != 0 || (GameCanvas.heldKeys & 131328) != 0 || (GameCanvas.heldKeys & 65600) != 0)
					{
						// Adding 1 and masking with 1 toggles the value between 0 and 1. For
						// example, (1 + 1) & 1 = 0.
						GameCanvas.dataTableInts[0] = (GameCanvas.dataTableInts[0] + 1) & 1;
					}

					break;

				case 4:
					GameCanvas.setTitleText("", GameCanvas.strings[333]);
					GameCanvas.setPendingPointer(-2, -3);
					GameCanvas.dataTableStrings[0] = GameCanvas.strings[333];
					short year;

					// The year is split into single digits. For example, 1980 gives 1, 9, 8, 0 in
					// slots 7 to 10. A stored 1900 is shown as 1980.
					if ((year = GameCanvas.getShort(14)) == 1900)
					{
						year = 1980;
					}

					GameCanvas.dataTableInts[7] = year / 1000;
					GameCanvas.dataTableInts[8] = (year / 100) % 10;
					GameCanvas.dataTableInts[9] = (year / 10) % 10;
					GameCanvas.dataTableInts[10] = year % 10;

					byte month = GameCanvas.getByte(16);

					// Slots 3 to 10 hold month tens, month ones, day tens, day ones and then four
					// year digits. Slot 11 is the cursor, from 0 to 7.
					GameCanvas.dataTableInts[3] = month / 10;
					GameCanvas.dataTableInts[4] = month % 10;

					byte day = GameCanvas.getByte(17);

					GameCanvas.dataTableInts[5] = day / 10;
					GameCanvas.dataTableInts[6] = day % 10;
					GameCanvas.dataTableInts[11] = 0;
					GameCanvas.pendingKey = 5;
					break;

				case 5:
					if (GameCanvas.pendingCommand == 2 || (GameCanvas.dataTableInts[11] == 7 && (GameCanvas.heldKeys & 262144) != 0))
					{
						// The digits are joined back together. For example, 1,9,8,0 gives 1980 and
						// month digits 0,7 give 7. After saving, this step always closes the
						// screen. spareCounterE is set only when the screen was entered at a
						// chosen step.
						int newYear = GameCanvas.dataTableInts[7] * 1000 + GameCanvas.dataTableInts[8] * 100 + GameCanvas.dataTableInts[9] * 10 + GameCanvas.dataTableInts[10];
						int newMonth = GameCanvas.dataTableInts[3] * 10 + GameCanvas.dataTableInts[4];
						int newDay = GameCanvas.dataTableInts[5] * 10 + GameCanvas.dataTableInts[6];

						GameCanvas.setShort(14, newYear);
						GameCanvas.setByte(16, newMonth);
						GameCanvas.setByte(17, newDay);

						if (selectedIndex >= 0)
						{
							GameCanvas.spareCounterE = 4;
						}

						GameCanvas.popScreen();
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						if (selectedIndex > 0)
						{
							GameCanvas.spareCounterE = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.pendingKey = 2;
						}
					}

					if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0)
					{
						// When neither bit 16384 nor bit 131072 is held or repeating, the keys
						// move the cursor or enter a digit. Otherwise the digit under the cursor
						// is stepped up or down.
						if ((GameCanvas.heldKeys & 16384) == 0 && (GameCanvas.repeatKeys & 16384) == 0 && (GameCanvas.heldKeys & 131072) == 0 && (GameCanvas.repeatKeys & 131072) == 0)
						{
							if ((GameCanvas.heldKeys & 32768) != 0)
							{
								if (--GameCanvas.dataTableInts[11] < 0)
								{
									GameCanvas.dataTableInts[11] = 0;
								}
							}
							else if ((GameCanvas.heldKeys & 65536) != 0 || (GameCanvas.heldKeys & 262144) != 0)
							{
								if (++GameCanvas.dataTableInts[11] > 7)
								{
									GameCanvas.dataTableInts[11] = 7;
								}
							}
							else if ((GameCanvas.heldKeys & 1023) != 0)
							{
								// These lines map the cursor to a data slot. When interfaceIndex
								// is not 0, the first two cells edit the day and the next two edit
								// the month. For example, cursor 0 edits slot 3 + 2 = 5.
								count = GameCanvas.dataTableInts[11];

								// Month and day digits are swapped in this date order
								if (GameCanvas.interfaceIndex != 0)
								{
									if (count <= 1)
									{
										count += 2;
									}
									else if (count <= 3)
									{
										count -= 2;
									}
								}

								// The current digit is passed in, and the digit that digitInput
								// returns replaces it. validateDate then receives the mapped index
								// and checks it, and the cursor moves on by one.
								GameCanvas.setInputLength(GameCanvas.dataTableInts[3 + count]);
								GameCanvas.dataTableInts[3 + count] = GameCanvas.digitInput(9);
								GameCanvas.validateDate(count);

								if (++GameCanvas.dataTableInts[11] > 7)
								{
									GameCanvas.dataTableInts[11] = 7;
								}
							}
							else if (++GameCanvas.dataTableInts[11] > 7)
							{
								GameCanvas.dataTableInts[11] = 7;
							}
						}
						else
						{
							int step;

							if ((GameCanvas.heldKeys & 16384) != 0 || (GameCanvas.repeatKeys & 16384) != 0)
							{
								step = 1;
							}
							else
							{
								step = -1;
							}

							count = GameCanvas.dataTableInts[11];

							if (GameCanvas.interfaceIndex != 0)
							{
								if (count <= 1)
								{
									count += 2;
								}
								else if (count <= 3)
								{
									count -= 2;
								}
							}

							GameCanvas.dataTableInts[3 + count] += step;
							// Adding 10 before taking the remainder wraps the digit in both
							// directions. For example, 0 - 1 gives -1, then 9, then 9 % 10 = 9.
							// Going up, 9 + 1 gives 20 % 10 = 0.
							GameCanvas.dataTableInts[3 + count] = (GameCanvas.dataTableInts[3 + count] + 10) % 10;
							GameCanvas.validateDate(count);
						}
					}

					break;
			}
		}

		if (mode == 2)
		{
			GameCanvas.backdropSetup(0);

			GameCanvas.canvasGraphics.setClip(0, 61, 480, 739);
			drawGradientBar(GameCanvas.canvasGraphics, 12254207, 3187197, 0, 800, 10);
			GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);

			switch (GameCanvas.subState)
			{
				case 0:
				case 1:
					GameCanvas.panels[0].setPalette(6);
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[0], 240, 130, 17);

					GameCanvas.canvasGraphics.setClip(127, 171, 226, 35);
					GameCanvas.canvasGraphics.setColor(3165023);
					GameCanvas.canvasGraphics.drawRect(127, 171, 225, 34);
					GameCanvas.canvasGraphics.setColor(10470638);
					GameCanvas.canvasGraphics.fillRect(128, 172, 224, 33);

					// Even values of keyTimeout show inputTextNext and odd values show inputText.
					// In both cases the text is centred using the width measured from
					// inputTextNext.
					String shownText = GameCanvas.keyTimeout % 2 == 0 ? GameCanvas.inputTextNext : GameCanvas.inputText;
					GameCanvas.panels[0].measureText(GameCanvas.inputTextNext);

					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, shownText, 240 - GameSprite.lastTextWidth / 2, 173, 20);

					GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);

					GameCanvas.drawOptionsGridAt(keypadGroups, keyCodes, 0, 280, 82 * (charSet.length >> 2), 24, 4, true);

					break;

				case 2:
				case 3:
					// The button that matches dataTableInts[0] is drawn highlighted, and the other
					// button is drawn with style 5.
					GameCanvas.drawMidButton(0, 240, 205, GameCanvas.dataTableInts[0] == 0 ? 0 : 5, GameCanvas.dataTableInts[0] == 0);
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[0], 240, 233, 3);

					GameCanvas.drawMidButton(1, 240, 365, GameCanvas.dataTableInts[0] == 1 ? 0 : 5, GameCanvas.dataTableInts[0] == 1);
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[1], 240, 393, 3);
					break;

				case 4:
				case 5:
					GameCanvas.panels[0].setPalette(6);
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[0], 240, 119, 3);

					// Cells are spaced 27 pixels apart starting at x = 105, so cell 9 is centred
					// at 348. The digit index counts only the eight digit cells. The cell whose
					// digit index equals the cursor is filled with the highlight colour.
					int x = 105;
					int digit = 0;

					// Ten cells: eight digits with separators at positions 2 and 5
					for (count = 0; count < 10; ++count)
					{
						if (count != 2 && count != 5)
						{
							GameCanvas.canvasGraphics.setColor(10066346);
							GameCanvas.canvasGraphics.drawRect(x - 11, 214, 23, 22);

							GameCanvas.canvasGraphics.setColor(digit == GameCanvas.dataTableInts[11] ? 10066346 : 16777164);
							GameCanvas.canvasGraphics.fillRect(x - 11 + 1, 215, 22, 21);

							if (GameCanvas.interfaceIndex != 0)
							{
								if (count <= 1)
								{
									// This mirrors the cursor mapping in the update step. With
									// interfaceIndex not 0, cells 0 and 1 show the day and cells 3
									// and 4 show the month.
									GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[3 + digit + 2], x, 215, 17);
								}
								else if (count <= 4)
								{
									GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[3 + digit - 2], x, 215, 17);
								}
								else
								{
									GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[3 + digit], x, 215, 17);
								}

								++digit;
							}
							else
							{
								GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[3 + digit++], x, 215, 17);
							}

							// digit has already been incremented at this point, so digit - 1 is
							// the index of this cell. The arrows and the two touch boxes are
							// placed above and below the cell under the cursor.
							if (digit - 1 == GameCanvas.dataTableInts[11])
							{
								GameCanvas.drawOptionSprite(GameCanvas.panels[1], 5, x - 0, 191, 0, -1, 8);
								GameCanvas.drawOptionSprite(GameCanvas.panels[1], 4, x - 0, 261, 0, 1, 8);
								GameCanvas.setBoxWithFlagAndType(47, x - 0 - 25, 166, 50, 48, 4, 1);
								GameCanvas.setBoxWithFlagAndType(46, x - 0 - 25, 239, 50, 48, 4, 2);
							}
						}
						else
						{
							GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, ".", x, 215, 17);
						}

						x += 27;
					}

					GameCanvas.drawOptionsGrid(keyLabels, digitCodes, 0, 327, 164, 24, 5);
					break;
			}

			GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
			GameCanvas.drawMenuCursor();
		}

		if (mode == 3)
		{
			GameCanvas.saveGame(true);
			// selectedIndex is reset so that the next entry runs the full sequence again. Clearing
			// previousText forces a soft-key refresh.
			selectedIndex = -1;
			previousText = null;
		}
	}

	public static void updateSplash(int mode)
	{
		int savedStackTop;

		if (mode == 0)
		{
			dialogRequest = 0;
			elapsedTicks = 0;
		}

		if (mode == 1)
		{
			// When nextScreen is 296, the message has no soft keys and closes by itself once the
			// accumulated frameDelta exceeds 1500. Both routes set dialogRequest before requesting
			// the pop.
			if (nextScreen == 296)
			{
				GameCanvas.setPendingPointer(-5, -5);
				elapsedTicks = (int) (elapsedTicks + GameCanvas.frameDelta);

				if (elapsedTicks > 1500)
				{
					dialogRequest = 2;
					GameCanvas.requestPop();
				}
			}
			else
			{
				GameCanvas.setPendingPointer(-2, -3);
				GameCanvas.hasKeyAction();

				if (GameCanvas.pendingCommand != 0)
				{
					// A command is accepted only if its soft key is not set to -5. Confirm sets
					// dialogRequest to 2 and back sets it to 1.
					if (GameCanvas.pendingCommand == 2 && GameCanvas.pendingY != -5)
					{
						dialogRequest = 2;
						GameCanvas.requestPop();
					}
					else if (GameCanvas.pendingCommand == 1 && GameCanvas.pendingX != -5)
					{
						dialogRequest = 1;
						GameCanvas.requestPop();
					}
				}
			}
		}

		if (mode == 2)
		{
			// Draw the screen below this one, then restore the stack position
			savedStackTop = GameCanvas.stackTop;
			// The screen stack is treated as a ring of 32 entries, so adding 1 modulo 32 selects
			// the screen below this one. stackTop must be restored before anything else reads it.
			GameCanvas.stackTop = (GameCanvas.stackTop + 1) % 32;
			GameCanvas.dispatchKey(2);
			GameCanvas.stackTop = savedStackTop;
			GameCanvas.clearRegions();

			GameCanvas.drawCenteredPanel(74, 726);

			GameCanvas.panels[0].setPalette(6);
			// nextScreen is used as the index into GameCanvas.strings for the message text.
			GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, GameCanvas.strings[nextScreen], 240, 400, 355, 635, 0, true);

			GameCanvas.drawMenuCursor();
		}
	}

	public static void handleTransition(int mode)
	{
		if (mode == 0)
		{
			// The dialog is set up at half of the 480x800 area that is painted elsewhere in this
			// class. Mode 2 then doubles it to fill that area.
			GameCanvas.offscreen = Image.createImage(240, 400);
			GameCanvas.offGraphics = GameCanvas.offscreen.getGraphics();

			GameCanvas.stopPlayer();

			GameCanvas.setByte(18, 0);
			GameCanvas.saveGame(true);

			Dialog.init(GloftMBRC.instance, GloftMBRC.display, 240, 400);
			Dialog.show("", GameCanvas.interfaceIndex);
		}

		if (mode == 1)
		{
			// Each key mask maps to a Dialog key code, and the first mask that matches wins, so
			// the order of the tests matters. Masks 8192 and 262176 both give 25. When no mask
			// matches, 0 is passed.
			int key = 0;

			if ((GameCanvas.heldKeys & 16388) != 0)
			{
				key = 21;
			}
			else if ((GameCanvas.heldKeys & 131328) != 0)
			{
				key = 32;
			}
			else if ((GameCanvas.heldKeys & 32784) != 0)
			{
				key = 23;
			}
			else if ((GameCanvas.heldKeys & 65600) != 0)
			{
				key = 24;
			}
			else if ((GameCanvas.heldKeys & 8192) != 0)
			{
				key = 25;
			}
			else if ((GameCanvas.heldKeys & 262176) != 0)
			{
				key = 25;
			}
			else if ((GameCanvas.heldKeys & 4096) != 0)
			{
				key = 26;
			}

			if (Dialog.handleKey(key))
			{
				GameCanvas.popScreen();
			}
		}

		if (mode == 2)
		{
			Graphics savedGraphics = GameCanvas.canvasGraphics;
			// While Dialog paints, canvasGraphics points at the offscreen graphics, so any drawing
			// through GameCanvas.canvasGraphics lands in the 240x400 image. canvasGraphics is
			// restored before the image is doubled onto the screen.
			GameCanvas.canvasGraphics = GameCanvas.offGraphics;

			Dialog.paint(GameCanvas.canvasGraphics);

			GameCanvas.canvasGraphics = savedGraphics;

			drawDoubledImage(GameCanvas.canvasGraphics, GameCanvas.offscreen);
		}

		if (mode == 3)
		{
			// Only the image reference is dropped here. offGraphics keeps the graphics until mode
			// 0 replaces it.
			GameCanvas.offscreen = null;
		}
	}

	private static void drawDoubledImage(Graphics g, Image img)
	{
		// pixelBufA must hold at least 240 * 400 = 96000 ints, with rows 240 wide. Each of the
		// four calls below doubles one quadrant. The quadrant at (120, 200) lands at (240, 400),
		// so together they cover 480x800.
		img.getRGB(GameCanvas.pixelBufA, 0, 240, 0, 0, 240, 400);

		drawQuadrant(g, 0, 0);
		drawQuadrant(g, 120, 0);
		drawQuadrant(g, 0, 200);
		drawQuadrant(g, 120, 200);
	}

	// Scales a 120x200 block of the 240x400 buffer up by two and draws it
	private static void drawQuadrant(Graphics g, int x, int y)
	{
		int k = 0;

		// Each source row is written twice, and each pixel within a row is written twice. That
		// gives 480 ints per source row and 96000 in total, which is the size pixelBufB needs for
		// the 240x400 drawRGB below.
		for (int j = y; j < y + 200; ++j)
		{
			for (int i = x; i < x + 120; ++i)
			{
				GameCanvas.pixelBufB[k++] = GameCanvas.pixelBufA[j * 240 + i];
				GameCanvas.pixelBufB[k++] = GameCanvas.pixelBufA[j * 240 + i];
			}

			for (int i = x; i < x + 120; ++i)
			{
				GameCanvas.pixelBufB[k++] = GameCanvas.pixelBufA[j * 240 + i];
				GameCanvas.pixelBufB[k++] = GameCanvas.pixelBufA[j * 240 + i];
			}
		}

		g.drawRGB(GameCanvas.pixelBufB, 0, 240, x << 1, y << 1, 240, 400, false);
	}
}
