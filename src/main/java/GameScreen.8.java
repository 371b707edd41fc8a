/*
 * Static state and phase-driven handlers for three screens: a timed message that turns into a
 * two-button prompt, a menu that shows help text for a category and item, and a catalog menu that
 * shows three stored numbers per entry. Each run method is called with phase 0 to set up, 1 to
 * update, 2 to paint and 3 to leave. Phase 0 allocates the shared arrays and phase 3 sets them to
 * null, so phases 1 and 2 need a phase 0 first. Drawing goes through GameCanvas.graphics on a 480
 * by 800 area. The gradient helpers pass their colour steps through shared static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public static final int[] palette = new int[] { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967 };
    public static boolean demoMode;
    /**
     * Adds up GameCanvas.frameDelta while the help screen is at level 0; phase 0 sets it back to
     * zero.
     */
    public static int elapsed;
    /**
     * Help screen stage: 0 shows the timed message, 1 shows the two-button prompt.
     */
    public static int level;
    /**
     * Result of the help prompt: 1 only when the confirm mask is pressed with the second button
     * selected; otherwise 0, including when lastTouch 197 closes the prompt.
     */
    public static int choice;
    /**
     * Used as an index into GameCanvas.strings for the prompt text and also compared with 197,
     * which preselects the second button.
     */
    public static int lastTouch;
    /**
     * labelIndexA and labelIndexB are string indices for the captions under the two prompt
     * buttons.
     */
    public static int labelIndexA;
    public static int labelIndexB;
    /**
     * Slots: [0] category 0..6, [1] item within the category, [2] offset passed to the wrapped
     * help text, [3] focused row (0 category, 1 item), [4] measured width of the focused label.
     */
    public static int[] animFrames;
    public static String[] labels;
    /**
     * Slots: [0] category 0..4, [1] item 0..2, [3] focused row, [4] 46 plus the focused label
     * width.
     */
    public static int[] menuState;
    public static String[] menuLabels;
    /**
     * Gradient state shared by setGradient and drawGradientBar: cursorCol, gradFromG and gradFromB
     * hold the start colour; dragDelta, gradToG and gradToB hold the end colour; gradStepR,
     * colCount and bitmapFlags are the per-band decrements; gradTop to animStep is the vertical
     * span and animTotal is the number of bands.
     */
    static int cursorCol;
    static int gradFromG;
    static int gradFromB;
    static int dragDelta;
    static int gradToG;
    static int gradToB;
    static int gradStep;
    static int gradLeft;
    static int gradRight;
    static int gradTop;
    static int animStep;
    static int animTotal;
    static int gradStepR;
    static int colCount;
    static int bitmapFlags;

    // Colour components are kept in 8.8 fixed point so the per-row steps keep their fraction.
    private static void setGradient(int fromColor, int toColor, int left, int right, int top, int bottom, int step) {
        // When top equals bottom, nothing is written and the previous gradient stays in place.
        // Example: red 200 to red 40, top 0, bottom 800, step 10 gives 200<<8 = 51200 and 40<<8 =
        // 10240, then 80 bands and a red step of 40960/80 = 512, which is 2 per band.
        if (top != bottom) {
            // Masking the red byte and shifting by 8 leaves red times 256, the same scale as
            // green, which is masked in place, and blue, which is shifted up by 8.
            cursorCol = (fromColor & 16711680) >> 8;
            gradFromG = fromColor & '\uff00';
            gradFromB = (fromColor & 255) << 8;
            dragDelta = (toColor & 16711680) >> 8;
            gradToG = toColor & '\uff00';
            gradToB = (toColor & 255) << 8;
            // A step of 0 is treated as 1-pixel bands, so the band count divides by a nonzero
            // value.
            gradStep = step == 0 ? 1 : step;
            gradLeft = left;
            gradRight = right;
            gradTop = top;
            animStep = bottom;
            // The number of bands is truncated, so bottom minus top that is not a multiple of step
            // still gives whole bands.
            animTotal = (animStep - gradTop) / gradStep;
            animTotal = (animStep - gradTop) / gradStep;
            // Each step is start minus end, and drawing subtracts it per band, so colours move
            // from fromColor toward toColor. Integer division drops the remainder, so the last
            // band can stop short of toColor.
            gradStepR = (cursorCol - dragDelta) / animTotal;
            colCount = (gradFromG - gradToG) / animTotal;
            bitmapFlags = (gradFromB - gradToB) / animTotal;
        }
    }

    /**
     * Spans the full 480-pixel width.
     */
    private static void drawFullWidthBand(int color, int top, int bottom, boolean outlined) {
        drawHighlightBand(color, 0, 480, top, bottom, outlined);
    }

    /**
     * Fills rows top to bottom-1 and draws lines in the same colour at top-2 and bottom+1. When
     * outlined, black lines go at top-1 and bottom, just outside the fill; otherwise those two
     * rows are left untouched.
     */
    private static void drawHighlightBand(int color, int left, int right, int top, int bottom, boolean outlined) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(left, top, right - left, bottom - top);
        GameCanvas.graphics.drawLine(left, top - 2, right, top - 2);
        GameCanvas.graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (outlined) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawLine(left, top - 1, right, top - 1);
            GameCanvas.graphics.drawLine(left, bottom, right, bottom);
        }
    }

    /**
     * Reads the shared gradient fields after the drawPanel call, so those fields must describe
     * this bar by the time the loop runs.
     */
    private static void drawGradientBar(Graphics g, int fromColor, int toColor, int top, int bottom, int step) {
        drawPanel(fromColor, toColor, top, bottom, step);
        int red = cursorCol;
        int green = gradFromG;
        int blue = gradFromB;
        int y = gradTop;

        // Draws one gradStep-tall band per pass from gradTop while y is below animStep. Shifting
        // the 8.8 components right by 8 gives whole 0..255 values; with steps 512, 288 and 6 the
        // red, green and blue fall by 2, about 1.1 and about 0.02 per band.
        while(y < animStep) {
            g.setColor(red >> 8, green >> 8, blue >> 8);
            g.fillRect(gradLeft, y, gradRight - gradLeft, gradStep);
            y += gradStep;
            red -= gradStepR;
            green -= colCount;
            blue -= bitmapFlags;
        }

    }

    // phase: 0 = init, 1 = update, 2 = paint, 3 = leave
    public static void runHelpScreen(int phase) {
        // dataTableInts[0] holds the selected button (0 or 1); it is reallocated each time the
        // screen starts.
        if (phase == 0) {
            GameCanvas.dataTableInts = new int[1];
            choice = 0;
            GameCanvas.dataTableInts[0] = 0;
            if (lastTouch == 197) {
                GameCanvas.dataTableInts[0] = 1;
            }

            elapsed = 0;
            level = 0;
        }

        // Level 0 waits for time to pass; level 1 reads the prompt keys.
        if (phase == 1) {
            if (level == 0) {
                elapsed = (int) (elapsed + GameCanvas.frameDelta);
                // Once more than 4000 frameDelta units have built up, the prompt appears and the
                // pending pointer is set.
                if (elapsed > 4000) {
                    level = 1;
                    GameCanvas.setPendingPointer(-5, -3);
                }
            } else {
                // With lastTouch 197 the prompt closes at once with the second button selected and
                // choice 0. The key checks below still run in the same call.
                if (lastTouch == 197) {
                    GameCanvas.dataTableInts[0] = 1;
                    choice = 0;
                    GameCanvas.popScreen();
                }

                GameCanvas.hasKeyAction();
                // The confirm mask sets choice from the selected button and closes the screen; the
                // other two masks both toggle the selection, since (x+1)%2 flips 0 and 1.
                if ((GameCanvas.heldKeys & 262176) != 0) {
                    choice = GameCanvas.dataTableInts[0] == 1 ? 1 : 0;
                    GameCanvas.popScreen();
                } else if ((GameCanvas.heldKeys & 131328) != 0 || (GameCanvas.heldKeys & 16388) != 0) {
                    GameCanvas.dataTableInts[0] = (GameCanvas.dataTableInts[0] + 1) % 2;
                }
            }
        }

        if (phase == 2) {
            // Painting is skipped when lastTouch 197 has already closed the prompt during update.
            if (level == 1 && lastTouch == 197) {
                return;
            }

            // Clears the whole 480 by 800 screen to black before drawing either level.
            GameCanvas.graphics.setClip(0, 0, 480, 800);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 480, 800);
            if (level == 0) {
                GameCanvas.drawSeparatorBars(GameCanvas.chosenType, 203, 597);
                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawWrappedText(GameCanvas.graphics, GameCanvas.strings[195], 240, 400, 420, 394, 0, true);
            } else {
                GameCanvas.drawSeparatorBars(GameCanvas.chosenType, 263, 537);
                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawWrappedText(GameCanvas.graphics, GameCanvas.strings[lastTouch], 240, 305, 480, 50, 0, true);
                GameCanvas.graphics.setColor(11250603);
                // The selected button gets style 0 and a true flag; the other gets style 5 and
                // false. Captions sit 29 pixels below each button.
                GameCanvas.drawMidButton(0, 240, 360, GameCanvas.dataTableInts[0] == 0 ? 0 : 5, GameCanvas.dataTableInts[0] == 0);
                GameCanvas.drawMidButton(1, 240, 444, GameCanvas.dataTableInts[0] == 1 ? 0 : 5, GameCanvas.dataTableInts[0] == 1);
                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[labelIndexA], 240, 389, 3);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[labelIndexB], 240, 473, 3);
            }
        }

        if (phase == 3) {
            // Leaving sets a different pending pointer from the one set when the prompt appears.
            GameCanvas.setPendingPointer(-5, -5);
        }

    }

    /**
     * Two rows, a category and an item within it, select a help text that is drawn below them. In
     * demo mode keys are ignored and the selection comes from the game state.
     */
    public static void runGameMenu(int phase) {
        if (phase == 0) {
            labels = new String[47];
            animFrames = new int[5];
            GameCanvas.setPendingPointer(-2, -5);
            // In demo mode the start selection depends on difficulty and chosenType. Combinations
            // not listed leave animFrames[1] at its default of 0 from the new array.
            if (!demoMode) {
                animFrames[0] = animFrames[1] = 0;
            } else if (GameCanvas.difficulty == 1) {
                animFrames[0] = 5;
                if (GameCanvas.chosenType == 0) {
                    animFrames[1] = 0;
                }

                if (GameCanvas.chosenType == 3) {
                    if (GameCanvas.chosenSub == 0) {
                        animFrames[1] = 1;
                    } else {
                        animFrames[1] = 2;
                    }
                }
            } else if (GameCanvas.difficulty == 2) {
                animFrames[0] = 6;
                if (GameCanvas.chosenType == 1) {
                    animFrames[1] = 1;
                } else if (GameCanvas.chosenType == 4) {
                    animFrames[1] = 0;
                } else if (GameCanvas.chosenType == 0) {
                    animFrames[1] = 2;
                }
            } else {
                animFrames[0] = GameCanvas.chosenType;
                animFrames[1] = GameCanvas.chosenSub;
            }

            // labels layout: 0..6 category names, 7..26 item names, 27..46 help texts. Categories
            // 0..4 own three items each and start at offset cat*3; category 5 owns two items at
            // offset 15 and category 6 owns three at offset 17.
            labels[0] = GameCanvas.strings[58];
            labels[1] = GameCanvas.strings[59];
            labels[2] = GameCanvas.strings[60];
            labels[3] = GameCanvas.strings[61];
            labels[4] = GameCanvas.strings[62];
            labels[5] = GameCanvas.strings[602];
            labels[6] = GameCanvas.strings[603];

            // Fills item names 7..21 and help texts 27..41 for categories 0..4; the i-th item uses
            // strings[i] and help strings[158+i] and strings[178+i] joined by "||".
            for(int i = 0; i < 15; ++i) {
                labels[7 + i] = GameCanvas.strings[0 + i];
                labels[27 + i] = GameCanvas.strings[158 + i] + "||" + GameCanvas.strings[178 + i];
            }

            // Item names for categories 5 (labels 22 and 23) and 6 (labels 24 to 26), reusing
            // strings from the first block.
            labels[22] = GameCanvas.strings[0];
            labels[23] = GameCanvas.strings[9];
            labels[24] = GameCanvas.strings[14];
            labels[25] = GameCanvas.strings[5];
            labels[26] = GameCanvas.strings[2];
            // Help texts for categories 5 and 6 at the same offsets plus 27. Example: category 6,
            // item 2 gives offset 17+2 = 19, so name label 26 and help label 46.
            labels[42] = GameCanvas.strings[685] + "||" + GameCanvas.strings[178];
            labels[43] = GameCanvas.strings[683] + "||" + GameCanvas.strings[187];
            labels[44] = GameCanvas.strings[172] + "||" + GameCanvas.strings[192];
            labels[45] = GameCanvas.strings[163] + "||" + GameCanvas.strings[183];
            labels[46] = GameCanvas.strings[160] + "||" + GameCanvas.strings[180];
            GameCanvas.groupASprites[0].setPalette(6);
            // The width of the starting category name is stored for placing the left arrow during
            // paint.
            GameCanvas.groupASprites[0].measureText(labels[0 + animFrames[0]]);
            animFrames[4] = Sprite.textWidth;
        }

        if (phase == 1) {
            GameCanvas.hasKeyAction();
            // Input is handled only when some key is held or repeating, and never in demo mode.
            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && !demoMode) {
                int sound = 2;
                if ((GameCanvas.heldKeys & 262176) != 0) {
                    sound = 1;
                    // On the category row the category advances and wraps 6 to 0, and the item
                    // goes back to 0. On the item row the item wraps at 3 for categories 0..4 and
                    // 6 and at 2 for category 5, matching the label layout.
                    if (animFrames[3] == 0) {
                        animFrames[1] = 0;
                        ++animFrames[0];
                        if (animFrames[0] >= 7) {
                            animFrames[0] = 0;
                        }
                    } else if (animFrames[0] != 5 && animFrames[0] != 6) {
                        ++animFrames[1];
                        if (animFrames[1] >= 3) {
                            animFrames[1] = 0;
                        }
                    } else if (animFrames[0] == 5) {
                        ++animFrames[1];
                        if (animFrames[1] >= 2) {
                            animFrames[1] = 0;
                        }
                    } else {
                        ++animFrames[1];
                        if (animFrames[1] >= 3) {
                            animFrames[1] = 0;
                        }
                    }

                    // Restarts the help text at offset 0 whenever the selection changes.
                    animFrames[2] = 0;
                } else if ((GameCanvas.heldKeys & 16388) != 0) {
                    sound = 1;
                    --animFrames[3];
                    if (animFrames[3] < 0) {
                        animFrames[3] = 1;
                    }
                } else if ((GameCanvas.heldKeys & 131328) != 0) {
                    sound = 1;
                    ++animFrames[3];
                    if (animFrames[3] >= 2) {
                        animFrames[3] = 0;
                    }
                }

                // A click plays only for a listed mask and when no command is pending.
                // Thread.sleep blocks the calling thread for 200 ms first.
                if (GameCanvas.pendingCommand == 0 && sound == 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }

                    GameCanvas.playTrack(sound);
                }

                GameCanvas.groupASprites[0].setPalette(6);
                if (animFrames[3] == 0) {
                    GameCanvas.groupASprites[0].measureText(labels[0 + animFrames[0]]);
                } else {
                    // Measures the focused label, either the category name or the item name at 7 +
                    // category offset + item, so the arrows in paint track its width.
                    GameCanvas.groupASprites[0].measureText(labels[7 + (animFrames[0] < 5 ? animFrames[0] * 3 : 15 + (animFrames[0] - 5) * 2) + animFrames[1]]);
                }

                animFrames[4] = Sprite.textWidth;
            }

            // Command 1 leaves the menu; the pending key is cleared only outside demo mode.
            if (GameCanvas.pendingCommand == 1) {
                if (!demoMode) {
                    GameCanvas.pendingKey = 0;
                }

                GameCanvas.requestPop();
                GameCanvas.setPendingPointer(-5, -3);
            }
        }

        if (phase == 2) {
            if (demoMode) {
                // In demo mode the message index comes from the screen stack entry two slots past
                // stackTop in its 32-slot ring, minus 15.
                GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[0 + GameCanvas.screenStack[(GameCanvas.stackTop + 2) % 32] - 15]);
                GameCanvas.drawTimerDisplay();
                GameCanvas.drawNumberBadge();
                GameCanvas.drawCenteredPanel(74, 726);
            } else {
                GameCanvas.drawSeparatorBars(GameCanvas.chosenType, 0, 800);
                GameCanvas.drawBackdrop(0);
            }

            // textTop tracks the space used above the help text: 145 + 31 + 31 + 25 + 31 = 263
            // outside demo mode.
            int textTop = 145;
            if (!demoMode) {
                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[30], 240, 20, 17);
                GameCanvas.drawMidButton(0, 240, 143, animFrames[3] == 0 ? 0 : 5, animFrames[3] == 0);
                GameCanvas.groupASprites[10].setPalette(0);
                if (animFrames[3] == 0) {
                    // Arrows are drawn only on the focused row; the left arrow sits 2 pixels left
                    // of 467 minus the measured label width.
                    GameCanvas.drawOptionSprite(GameCanvas.groupASprites[10], 3, 467 - animFrames[4] - 2, 155, -1, 0, 8);
                    GameCanvas.drawOptionSprite(GameCanvas.groupASprites[10], 2, 469, 155, 1, 0, 8);
                }

                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[70], 240, 131, 3);
                if (GameCanvas.sceneIndex == 1) {
                }

                String categoryLabel = labels[0 + animFrames[0]];
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, categoryLabel, 240, 171, 3);
                textTop += 31;
                GameCanvas.groupASprites[0].setPalette(6);
                textTop += 31 + 25;
                GameCanvas.drawMidButton(1, 240, 230, animFrames[3] == 1 ? 0 : 5, animFrames[3] == 1);
                if (animFrames[3] == 1) {
                    GameCanvas.drawOptionSprite(GameCanvas.groupASprites[10], 3, 467 - animFrames[4] - 3, 242, -1, 0, 8);
                    GameCanvas.drawOptionSprite(GameCanvas.groupASprites[10], 2, 469, 242, 1, 0, 8);
                }

                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[69], 240, 218, 3);
                int gameIndex;
                if (GameCanvas.sceneIndex == 1) {
                    gameIndex = 7 + (animFrames[0] < 5 ? animFrames[0] * 3 : 15 + (animFrames[0] - 5) * 2);
                } else {
                    gameIndex = 7 + (animFrames[0] < 5 ? animFrames[0] * 3 : 15 + (animFrames[0] - 5) * 2);
                }

                String gameLabel = labels[gameIndex + animFrames[1]];
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, gameLabel, 240, 258, 3);
                GameCanvas.spareCounterA = 16089387;
                GameCanvas.spareCounterB = 6858447;
            } else {
                textTop += 31;
            }

            GameCanvas.groupASprites[0].setPalette(6);
            textTop += 31;
            GameCanvas.groupASprites[0].setPalette(6);
            System.out.println(" HELP_VAR_TEXT_HELP(HELP_CURRENT_CATALOG,HELP_CURRENT_GAME)::: " + labels[27 + (animFrames[0] < 5 ? animFrames[0] * 3 : 15 + (animFrames[0] - 5) * 2) + animFrames[1]]);
            // Outside demo mode the help box is centred at y 263/2 + 400 = 531 with width 432 and
            // height 800 - 263 = 537. While drawWrappedText returns a positive value, the offset
            // in animFrames[2] grows by one each paint; otherwise it restarts at 0.
            if (GameCanvas.groupASprites[0].drawWrappedText(GameCanvas.graphics, labels[27 + (animFrames[0] < 5 ? animFrames[0] * 3 : 15 + (animFrames[0] - 5) * 2) + animFrames[1]], 240, (demoMode ? 2 : (textTop - 0) / 2 + 0) + 400, demoMode ? 390 : 432, demoMode ? 390 : 800 - textTop + 0, animFrames[2], true) > 0) {
                ++animFrames[2];
            } else {
                animFrames[2] = 0;
            }

            GameCanvas.drawMenuCursor();
        }

        if (phase == 3) {
            // Frees the arrays; phases 1 and 2 need another phase 0 before use.
            labels = null;
            animFrames = null;
        }

    }

    /**
     * Like the game menu but with five categories of three items each, and it shows three stored
     * numbers for the selected item.
     */
    public static void runCatalogMenu(int phase) {
        if (phase == 0) {
            menuLabels = new String[20];
            menuState = new int[14];
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.resetSpriteState();
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.setTitleText("", GameCanvas.strings[72]);
            GameCanvas.enqueueSprite(0, 1);
            GameCanvas.enqueueSprite(3, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
            // Selection starts at category 0, item 0.
            menuState[1] = menuState[0] = 0;
            menuLabels[0] = GameCanvas.strings[58];
            menuLabels[1] = GameCanvas.strings[59];
            menuLabels[2] = GameCanvas.strings[60];
            menuLabels[3] = GameCanvas.strings[61];
            menuLabels[4] = GameCanvas.strings[62];

            // Item names start at menuLabels[5], three per category, so an entry's name is at 5 +
            // 3*category + item.
            for(int i = 0; i < 15; ++i) {
                menuLabels[5 + i] = GameCanvas.strings[0 + i];
            }

            GameCanvas.groupASprites[0].measureText(menuLabels[0 + menuState[0]]);
            // Only menuState[4] is stored from the measured width, with 46 added.
            menuState[4] = 46 + Sprite.textWidth;
        }

        if (phase == 1) {
            // Scrolling steps only outside demo mode.
            if (!demoMode) {
                GameCanvas.stepScroll();
            }

            GameCanvas.hasKeyAction();
            // Command 1 requests a pop, but keys in the same call are still handled below.
            if (GameCanvas.pendingCommand == 1) {
                if (!demoMode) {
                    GameCanvas.pendingKey = 0;
                }

                GameCanvas.requestPop();
            }

            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                int sound = 2;
                // This mask steps backward: on the category row the category wraps 0 to 4 and the
                // item resets; on the item row the item wraps 0 to 2.
                if ((GameCanvas.heldKeys & 32784) != 0) {
                    sound = 1;
                    if (menuState[3] == 0) {
                        menuState[1] = 0;
                        if (--menuState[0] < 0) {
                            menuState[0] = 4;
                        }
                    } else if (--menuState[1] < 0) {
                        menuState[1] = 2;
                    }
                } else if ((GameCanvas.heldKeys & 65600) != 0) {
                    sound = 1;
                    if (menuState[3] == 0) {
                        menuState[1] = 0;
                        ++menuState[0];
                        if (menuState[0] >= 5) {
                            menuState[0] = 0;
                        }
                    } else {
                        ++menuState[1];
                        if (menuState[1] >= 3) {
                            menuState[1] = 0;
                        }
                    }
                } else if ((GameCanvas.heldKeys & 16388) != 0) {
                    sound = 1;
                    --menuState[3];
                    if (menuState[3] < 0) {
                        menuState[3] = 1;
                    }
                } else if ((GameCanvas.heldKeys & 131328) != 0) {
                    sound = 1;
                    ++menuState[3];
                    if (menuState[3] >= 2) {
                        menuState[3] = 0;
                    }
                }

                // sound is always 1 or 2 here, so a track plays for any key event while no command
                // is pending, track 2 when no listed mask matched.
                if (sound != -1 && GameCanvas.pendingCommand == 0) {
                    GameCanvas.playTrack(sound);
                }

                // The title text follows the focused row: strings[72] for categories, strings[71]
                // for items.
                if (menuState[3] == 0) {
                    GameCanvas.groupASprites[0].measureText(menuLabels[0 + menuState[0]]);
                    GameCanvas.setTitleText("", GameCanvas.strings[72]);
                } else {
                    GameCanvas.groupASprites[0].measureText(menuLabels[5 + 3 * menuState[0] + menuState[1]]);
                    GameCanvas.setTitleText("", GameCanvas.strings[71]);
                }

                menuState[4] = 46 + Sprite.textWidth;
            }
        }

        if (phase == 2) {
            if (demoMode) {
                GameCanvas.drawCenteredPanel(74, 726);
            } else {
                GameCanvas.graphics.setClip(0, 0, 480, 800);
                GameCanvas.drawBackdrop(0);
                GameCanvas.graphics.setClip(0, 61, 480, 739);
                // The clip starts at y 61, so only the part of the 80-band gradient below that
                // line is drawn.
                drawGradientBar(GameCanvas.graphics, 12254207, 3187197, 0, 800, 10);
                GameCanvas.graphics.setClip(0, 0, 480, 800);
                GameCanvas.groupASprites[0].setPalette(6);
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.dateText, 478, 20, 24);
            }

            if (menuState[3] == 0) {
                GameCanvas.groupASprites[0].setPalette(10);
            } else {
                GameCanvas.groupASprites[0].setPalette(6);
            }

            GameCanvas.groupASprites[0].setPalette(6);
            // Drawing the buttons follows the same selected-style rule as the game menu: style 0
            // and true for the focused row, style 5 and false otherwise.
            GameCanvas.drawMidButton(0, 240, 64, menuState[3] == 0 ? 0 : 5, menuState[3] == 0);
            GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, menuLabels[0 + menuState[0]], 240, 82, 17);
            if (menuState[3] == 1) {
                GameCanvas.groupASprites[0].setPalette(10);
            } else {
                GameCanvas.groupASprites[0].setPalette(6);
            }

            GameCanvas.groupASprites[0].setPalette(6);
            GameCanvas.drawMidButton(1, 240, 151, menuState[3] == 1 ? 0 : 5, menuState[3] == 1);
            GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, menuLabels[5 + 3 * menuState[0] + menuState[1]], 240, 169, 17);
            GameCanvas.groupASprites[0].setPalette(6);
            GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[31], 240, 299 + 31 + 37, 17);
            GameCanvas.groupASprites[0].setPalette(6);

            for(int i = 0; i < 3; ++i) {
                // Captions for the three numbers sit at x 80, 31 pixels apart starting at y 409.
                GameCanvas.groupASprites[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[75 + i], 80, 409 + i * 31, 20);
            }

            GameCanvas.groupASprites[0].setPalette(6);

            // Three stored 4-byte values per catalog entry.
            for(int i = 0; i < 3; ++i) {
                // Each catalog entry takes 12 bytes starting at offset 301. Example: category 2,
                // item 1 is entry 7, read at 301 + 84 = 385, then 389 and 393.
                GameCanvas.groupASprites[0].drawNumber(GameCanvas.graphics, GameCanvas.getInt(301 + ((menuState[0] * 3 + menuState[1]) * 3 + i) * 4), 400, 409 + i * 31, 24);
            }

            if (!demoMode) {
                GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 170);
            }

            GameCanvas.drawMenuCursor();
        }

        if (phase == 3) {
            // Sets the same pending pointer as phase 0 and frees the arrays.
            GameCanvas.setPendingPointer(-2, -5);
            menuLabels = null;
            menuState = null;
        }

    }
}
