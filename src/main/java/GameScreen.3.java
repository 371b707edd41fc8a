/**
 * Runs several screens that GameCanvas calls with one int event: 0 sets up state, 1 reads input
 * and advances, 2 draws, and 3 tears down. The screens are a seven-item options menu, a level
 * intro, two stepped sequences, a title screen, a paged statistics chart and a scrolling text
 * page. State lives in static fields between calls, so event 0 must run before events 1 and 2: for
 * example, the menu draw reads labels3 and the stats draw reads dataTableStrings, dataBuf and
 * loadBuffer. Selection, commands, the 32-slot screen stack and the saveData byte array that holds
 * chart rows all come from GameCanvas statics.
 */
public final class GameScreen {

    public static final int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
    static int[] codes = {49, 49, 51, 54, 57};
    static int cheatTimer = 0;
    /**
     * Set true when the menu opens. The menu lowers it around each playTrack(13) call and raises
     * it again, so it reads false only during that call.
     */
    public static boolean demoMode;
    /**
     * Holds the seven menu labels, filled at event 0 and cleared at event 3. Drawing the menu
     * before setup, or after teardown, indexes a null array.
     */
    public static String[] labels3;
    public static int count;
    /**
     * Substituted for "X.X.X" by runNameScreen. While it is still null, StringBuffer.append writes
     * the four characters "null".
     */
    public static String playerName = null;
    /**
     * Holds colour pairs by series: entry 2i fills bar i and entry 2i+1 fills the band above it.
     * The stats line charts use entry l<<1 for l up to 5, which reaches entry 10.
     */
    public static int[] barColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0};
    /**
     * Any positive value is consumed by the next menu update instead of normal selection. Only the
     * value 2 acts, and the field always returns to 0.
     */
    public static int dialogRequest;
    public static int nextScreen;
    static int lastPlanet;
    /**
     * Set after a dialog answer. The next menu draw returns early and clears it, so exactly one
     * frame of menu drawing is skipped.
     */
    static boolean fullScreen;
    /**
     * Indexed by chosenType for the highlighted button, so it needs an entry for every chosenType
     * the menu can see.
     */
    static int[] highlightColors;
    /**
     * Set when the level screen reaches type 3, and it gates that screen's drawing. It is cleared
     * once updateMenuState reports true.
     */
    static boolean hasSave;
    /**
     * Flat pairs of (screen key, difficulty) read at cursor<<1 and (cursor<<1)+1. Cursor is
     * pre-incremented, so it must sit one below the first pair to use. Steps 0 to 4 need 10
     * entries.
     */
    static int[] keyMapPairs;
    static int cursor;
    /**
     * Same pair layout as keyMapPairs, indexed by lastKey. The title screen treats lastKey == -1
     * as "not started".
     */
    static int[] keyActions;
    static int lastKey;
    /**
     * Counts title updates. When the increment wraps past Integer.MAX_VALUE to a negative number,
     * the count is reset to 0.
     */
    static int heldKey;
    /**
     * Stays false until the first key on the stats screen. That first key only reveals the
     * caption; later keys change the page.
     */
    static boolean interactive;
    /**
     * dataBuf and loadBuffer each hold nine values of 100 minus a stored byte. They feed the line
     * graphs on pages 8 and 7.
     */
    static byte[] dataBuf;
    static byte[] loadBuffer;
    static boolean exitRequested;
    static int elapsedTicks2;

    /**
     * Handles the options menu. Items 0 to 6 map to close, screen 294, screen 293, sound toggle,
     * vibrate toggle, queued key 10 and screen 292, and item 0 shares its close path with command
     * 1.
     */
    public static void runMenu(int action)
    {
        // Items 3 and 4 get an on/off suffix from texts 37 and 38 at draw time, so only their base
        // labels are stored here.
        if (action == 0) {
            GameCanvas.stopPlayer();
            GameCanvas.setNavigationState(0, 7, 0, 255);

            labels3 = new String[]{
                GameCanvas.texts[26],
                GameCanvas.texts[28],
                GameCanvas.texts[27],
                GameCanvas.texts[36],
                GameCanvas.texts[35],
                GameCanvas.texts[29],
                GameCanvas.texts[291],
            };

            demoMode = true;
        }

        if (action == 1) {
            GameCanvas.setPendingPointer(-5, -5);
            GameCanvas.hasKeyAction();

            boolean flag = false;

            if (GameCanvas.pendingCommand == 1) {
                flag = true;
            }
            // The index is read before stepSelection runs, so the actions below use the item that
            // was highlighted when this update began.
            int k = GameCanvas.selectedIndex;
            // Cleared on every update; only the dialog branch sets it again.
            fullScreen = false;

            if (dialogRequest > 0) {
                if (dialogRequest == 2) {
                    GameCanvas.playTrack(13);
                    if (k == 1) {
                        GameCanvas.popScreen();
                        GameCanvas.setPendingPointer(-5, -5);
                    } else if (k == 6) {
                        // ANDing with -2 clears only bit 0; for example, flags of 5 become 4.
                        GameCanvas.stateFlags &= -2;
                        GameCanvas.setPendingPointer(-5, -5);
                    } else if (k == 2) {
                        // The order matters here: the stack is reset, key 6 is pushed, and then
                        // the menu screen itself is popped.
                        GameCanvas.resetStack();
                        GameCanvas.pressScreenKey(6, true);
                        GameCanvas.popScreen();
                        GameCanvas.setPendingPointer(-5, -5);
                    }
                    fullScreen = true;
                }
                dialogRequest = 0;
            } else if (GameCanvas.stepSelection()) {
                GameCanvas.playTrack(13);
                if (k == 0) {
                    flag = true;
                } else if (k == 2) {
                    lastPlanet = -1;
                    nextScreen = 293;
                    GameCanvas.queueKey(41);
                } else if (k == 1) {
                    nextScreen = 294;
                    GameCanvas.queueKey(41);
                } else if (k == 3) {
                    // Audio stops before the flag is read. Only when sound has just been turned on
                    // does track 13 play again as feedback.
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    GameCanvas.stopPlayer();
                    if (GameCanvas.soundEnabled) {
                        demoMode = false;
                        GameCanvas.playTrack(13);
                        demoMode = true;
                    }
                } else if (k == 4) {
                    GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;

                    // Vibration fires as feedback only when it has just been turned on.
                    if (GameCanvas.vibrateEnabled) {
                        GameCanvas.vibrate2();
                    }
                } else if (k == 5) {
                    GameCanvas.queueKey(10);
                } else if (k == 6) {
                    nextScreen = 292;
                    GameCanvas.queueKey(41);
                }

                demoMode = false;
                GameCanvas.playTrack(13);
                demoMode = true;
            }

            // Set by item 0 or by command 1. Either way the screen asks to be popped after the
            // pointer moves to (-5, -1).
            if (flag) {
                GameCanvas.setPendingPointer(-5, -1);
                GameCanvas.requestPop();
            }
        }

        if (action == 2) {
            if (fullScreen) {
                fullScreen = false;
                return;
            }

            // No drawing while the next queued key is 6.
            if (GameCanvas.peekNextKey() == 6) {
                return;
            }

            // The title index comes from the ring slot after stackTop, taken mod 32, minus 15; a
            // slot value of 20 gives texts[5].
            GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.texts[0 + GameCanvas.screenStack[(GameCanvas.stackTop + 1) % 32] - 15]);
            GameCanvas.drawTimerDisplay();
            GameCanvas.drawNumberBadge();
            GameCanvas.drawCenteredPanel(74, 726);

            if (!GameCanvas.replaceFlag) {
                GameCanvas.drawMenuCursor();
            }

            int n;

            n = GameCanvas.selectedIndex;

            // The up arrow shows only when an item lies above the selection, and the down arrow
            // only below item 6.
            if (n > 0) {
                GameCanvas.drawOptionSprite(GameCanvas.panels[10], 0, 240, 109, 0, -1, 8);
            }

            if (n < 6) {
                GameCanvas.drawOptionSprite(GameCanvas.panels[10], 1, 240, 703, 0, 1, 8);
            }

            GameCanvas.panels[0].setPalette(6);

            Object placeholder = null;

            for (int item = 0; item < 7; ++item) {
                GameCanvas.panels[0].setPalette(6);
                // Row y works out to 84*item + 128, so item 0 sits at 128 and item 6 at 632. The
                // selected row uses the chosenType highlight and the others use palette 5.
                GameCanvas.drawLargeButton(240, 84 * item + 92 + 20 + 2 + 42 - 28, item == n ? highlightColors[GameCanvas.chosenType] : 5, item == n);

                String s;

                if (item == 3) {
                    s = new StringBuffer().append(labels3[0 + item]).append(GameCanvas.texts[GameCanvas.soundEnabled ? 37 : 38]).toString();
                } else if (item == 4) {
                    s = new StringBuffer().append(labels3[0 + item]).append(GameCanvas.texts[GameCanvas.vibrateEnabled ? 37 : 38]).toString();
                } else {
                    s = labels3[0 + item];
                }

                // Text baseline is 84*item + 157, which is 29 px below the row top and inside the
                // 56 px row.
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, s, 240, 84 * item + 116 - 1 + 42, 3);
                // Passes the same row rectangle as the button, at x 25, 430 wide and 56 high,
                // keyed by the item index.
                GameCanvas.setBoxWithFlag(item, 25, 84 * (item - 0) + 92 + 20 + 2 + 42 - 28, 430, 56, 2);
            }
        }

        if (action == 3) {
            labels3 = null;
            demoMode = false;
        }
    }

    /**
     * Runs the level intro. Event 0 advances chosenType, event 1 leaves the screen, and event 2
     * draws only for type 3.
     */
    public static void runLevelScreen(int i)
    {
        if (i == 0) {
            GameCanvas.chosenType++;

            if (GameCanvas.chosenType == 3) {
                if (GameCanvas.groupBSprites == null) {
                    GameCanvas.groupBSprites = new Sprite[1];
                }

                // Reaching type 3 also makes sure groupBSprites has an array and sets the bar
                // values before hasSave gates drawing.
                GameCanvas.barX = 12254207;
                GameCanvas.barY = 3187197;
                hasSave = true;
            }

            GameCanvas.blinkPhase = 0;
            GameCanvas.pendingKey = 5;
            GameCanvas.phase = 0;
            GameCanvas.resetSpriteState();
            GameCanvas.setBarRange(6, 181);
            GameCanvas.setScrollTarget(0, 720);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(7, 1);
            GameCanvas.enqueueSprite(8, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            // Uses a per-type counter byte at 536+type, post-incremented, so variants cycle 0, 1,
            // 2: a stored 4 gives sub 1 and leaves 5.
            GameCanvas.chosenSub = GameCanvas.saveData[536 + GameCanvas.chosenType]++ % 3;
            // Builds the key as 15 + type*3 + sub, so type 2 with sub 1 gives 22. runSequence and
            // advanceSequence invert this with (key-15)%3.
            GameCanvas.pressScreenKey(15 + GameCanvas.chosenType * 3 + GameCanvas.chosenSub, true);

            if (GameCanvas.chosenType == 4) {
                GameCanvas.pressScreenKey(14, true);
            } else {
                GameCanvas.pressScreenKey(7, true);
            }
        }

        if (i == 1) {
            // Type 3 stays until updateMenuState returns true; every other type pops on the first
            // update.
            if (GameCanvas.chosenType == 3) {
                if (GameCanvas.updateMenuState()) {
                    GameCanvas.popScreen();
                    hasSave = false;
                }
            } else {
                GameCanvas.popScreen();
            }
        }

        if (i == 2 && hasSave) {
            GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.texts[34]);
            GameCanvas.drawScreen();
        }
    }

    /**
     * Plays the next step of keyMapPairs. Event 1 then pops, and step 4 pushes 140 where earlier
     * steps push 100.
     */
    public static void runSequence(int action)
    {
        if (action == 0) {
            ++cursor;
            // Recovers sub and type from the key; key 22 gives (22-15)%3 = 1.
            GameCanvas.chosenSub = (keyMapPairs[cursor << 1] - 15) % 3;
            GameCanvas.chosenType = groupOfCode(keyMapPairs[cursor << 1]);
            GameCanvas.difficulty = keyMapPairs[(cursor << 1) + 1];
            GameCanvas.pressScreenKey(keyMapPairs[cursor << 1], true);

            if (cursor == 4) {
                GameCanvas.pressScreenKey(140, true);
            } else {
                GameCanvas.pressScreenKey(100, true);
            }

        }

        if (action == 1) {
            GameCanvas.popScreen();
        }
    }

    /**
     * Plays the next keyActions step and leaves the title screen. Setting pendingKey to 1 stops
     * the title's scrolling and drawing, which both need pendingKey == 0.
     */
    private static void advanceSequence() {
        GameCanvas.startTimer(0, 60);
        GameCanvas.pendingKey = 1;
        ++lastKey;
        GameCanvas.chosenSub = (keyActions[lastKey << 1] - 15) % 3;
        GameCanvas.chosenType = groupOfCode(keyActions[lastKey << 1]);
        GameCanvas.gameMode = 0;
        GameCanvas.difficulty = keyActions[(lastKey << 1) + 1];
        GameCanvas.pressScreenKey(keyActions[lastKey << 1], true);

        // The final step, 4, pushes 141 and 44; earlier steps push 101. The pushes happen before
        // popScreen removes the title.
        if (lastKey == 4) {
            GameCanvas.pressScreenKey(141, true);
            GameCanvas.pressScreenKey(44, true);
        } else {
            GameCanvas.pressScreenKey(101, true);
        }

        GameCanvas.popScreen();
    }

    /**
     * Shows the title only when lastKey is -1; otherwise event 0 advances at once. Event 1
     * advances on any held or repeated key.
     */
    public static void runTitleScreen(int event) {
        if (event == 0) {
            if (lastKey == -1) {
                GameCanvas.chosenType = 0;
                updateThemeColors();
                GameCanvas.resetSpriteState();
                GameCanvas.setScrollTarget(100, 1221);
                GameCanvas.setScrollDelta(100, 720);
                GameCanvas.setBarRange(620, 780);
                GameCanvas.enqueueSprite(0, 1);
                GameCanvas.enqueueSprite(3, 1);
                GameCanvas.enqueueSprite(0, 0);
                GameCanvas.startSpriteQueue();
                GameCanvas.setTitleSprite(GameCanvas.panels[0], 10);
                GameCanvas.setTitleText("", GameCanvas.texts[686]);
                GameCanvas.setSpriteVisible(true);
                GameCanvas.pendingKey = 0;
                GameCanvas.bonusCount = 0;
            } else {
                advanceSequence();
            }
        }

        if (event == 1) {
            ++heldKey;

            if (heldKey < 0) {
                heldKey = 0;
            }

            if (GameCanvas.pendingKey == 0) {
                GameCanvas.stepScroll();

                if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                    advanceSequence();
                }
            }
        }

        if (event == 2 && GameCanvas.pendingKey == 0) {
            GameCanvas.drawMessage(GameCanvas.graphics, "");
            GameCanvas.drawLoadingScreen(GameCanvas.graphics, GameCanvas.chosenType, 170);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 360, 1);
        }
    }

    /**
     * Plots count points, taking the first from values[offset] at x 80 and then indices 2..count
     * from values[offset+index] at x 80 + (index-1)*35. The buffer needs count+1 entries past
     * offset.
     */
    private static void drawLineGraph(int count, byte[] values, int offset) {
        GameCanvas.panels[0].setPalette(6);
        GameCanvas.drawLabeledPanel(82, 420, 245, 305, true, true, 7, 5, 10, 10, true, 0,
                2,
                GameCanvas.labelMode == 2 ? "Z" : "T",
                "%"
        );
        GameCanvas.graphics.setColor(16711680);
        // maps a percentage value to a y coordinate inside the chart panel
        GameCanvas.dataTableInts[1] = 417 - (0 + values[offset] + 2) * 122 * 800 / 320 / 100;
        // Integer maths runs left to right: value 0 maps to y 411, 50 to 259 and 100 to 106.
        GameCanvas.graphics.fillArc(80, GameCanvas.dataTableInts[1], 6, 6, 0, 360);
        // Slots 2 and 3 keep the previous point so each segment joins back to it; slot 0 is x and
        // slot 1 is y.
        GameCanvas.dataTableInts[2] = 80;
        GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];

        for (int index = 2; index <= count; ++index) {
            GameCanvas.dataTableInts[1] = 417 - (0 + values[offset + index] + 2) * 122 * 800 / 320 / 100;
            GameCanvas.dataTableInts[0] = 80 + (index - 1) * 35;

            // After fxElapsed reaches 3000 the last point gets a ring 6 to 13 px wide that follows
            // animClock%8. It is shifted by half the growth so it stays centred.
            if (index == count && GameCanvas.fxElapsed >= 3000) {
                int k3 = GameCanvas.animClock % 8;

                GameCanvas.graphics.drawArc(GameCanvas.dataTableInts[0] - (k3 >> 1), GameCanvas.dataTableInts[1] - (k3 >> 1), 6 + k3, 6 + k3, 0, 360);
            }

            // Draws three lines at offsets -1, 0 and +1 to make a 3 px stroke. The +3 lands on the
            // centre of the 6 px dots.
            for (int dy = -1; dy < 2; ++dy) {
                GameCanvas.graphics.drawLine(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1] + 3 + dy, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[3] + 3 + dy);
            }

            GameCanvas.graphics.fillArc(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1], 6, 6, 0, 360);
            GameCanvas.dataTableInts[2] = GameCanvas.dataTableInts[0];
            GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];
        }
    }

    /**
     * Draws five bars from saveData[481..485] with their bases at y 360 and left edges at 15 +
     * 83*i.
     */
    private static void drawBarChart() {
        GameCanvas.drawLabeledPanel(12, 360, 451, 128, false, true, 0, 4, 12, 5, false, -1,
                0,
                "",
                "%"
        );

        for (int i = 0; i < 5; ++i) {
            byte percent;
            // Scales the percentage to 128 px, so 50 gives a 64 px bar.
            int barHeight = (percent = GameCanvas.saveData[481 + i]) * 128 / 100;
            int left = 12 + 83 * i + 3;
            int top = 360 - barHeight;

            GameCanvas.graphics.setColor(barColors[i << 1]);
            GameCanvas.graphics.fillRect(left, top, 81, barHeight);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(left, top, 81, barHeight);
            GameCanvas.graphics.setColor(barColors[(i << 1) + 1]);
            // The 23 px band sits 24 px above the bar top and carries the percent text centred at
            // left + 40.
            GameCanvas.graphics.fillRect(left, top - 21 - 2 - 1, 81, 23);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawRect(left, top - 21 - 2 - 1, 81, 23);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, new StringBuffer().append("").append(percent).append("%").toString(), left + 40, top - 1, 33);
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.graphics, 9 + i, left + 40 - 29, 364, 0, 0, 0);
        }
    }

    /**
     * Shows a paged chart screen with nine captions. Pages 0 to 5 plot saveData series, page 6 is
     * the bar chart, and pages 7 and 8 plot the stored buffers. Drawing stays on while
     * dataTableInts[7] is 1.
     */
    public static void runStatsScreen(int event) {
        if (event == 0) {
            dataBuf = new byte[9];
            loadBuffer = new byte[9];

            for (int k = 0; k < 9; ++k) {
                // Each stored byte is inverted against 100, so a stored 30 shows as 70.
                dataBuf[k] = (byte)(100 - GameCanvas.getByte(547 + k));
                loadBuffer[k] = (byte)(100 - GameCanvas.getByte(556 + k));
            }

            // The colour depends on whether key 6 is queued next, and event 3 sets it to a fixed
            // value.
            GameCanvas.spareCounterA = GameCanvas.peekNextKey() == 6 ? 5328205 : 1079149;
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.spareCounterB = 6858447;
            GameCanvas.dataTableInts = new int[8];
            GameCanvas.dataTableStrings = new String[14];
            // The start page is 7 in bonusMode and 5 otherwise. pendingKey is the chosen page and
            // subState the page being shown.
            GameCanvas.pendingKey = GameCanvas.subState = GameCanvas.bonusMode ? 7 : 5;
            GameCanvas.dataTableStrings[0] = GameCanvas.texts[58];
            GameCanvas.dataTableStrings[1] = GameCanvas.texts[59];
            GameCanvas.dataTableStrings[2] = GameCanvas.texts[60];
            GameCanvas.dataTableStrings[3] = GameCanvas.texts[61];
            GameCanvas.dataTableStrings[4] = GameCanvas.texts[62];
            GameCanvas.dataTableStrings[5] = GameCanvas.texts[357];
            GameCanvas.dataTableStrings[6] = GameCanvas.texts[297];
            GameCanvas.dataTableStrings[8] = GameCanvas.texts[602];
            GameCanvas.dataTableStrings[7] = GameCanvas.texts[603];
            GameCanvas.panels[0].setPalette(6);
            // Caches the caption width in slot 4. It is measured again whenever the page changes.
            GameCanvas.panels[0].measureText(GameCanvas.dataTableStrings[0 + GameCanvas.subState]);
            GameCanvas.dataTableInts[4] = Sprite.textWidth;
            GameCanvas.dataTableInts[7] = 1;
            GameCanvas.resetSpriteState();
            GameCanvas.setTitleText("", GameCanvas.texts[173]);
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(0, 1);
            GameCanvas.enqueueSprite(3, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
            interactive = false;
            GameCanvas.lastRegion = -1;
        }

        if (event == 1) {
            // The chart follows subState, copied here from pendingKey, while the caption follows
            // pendingKey. A new chart therefore appears on the update after the key.
            GameCanvas.subState = GameCanvas.pendingKey;
            GameCanvas.stepScroll();
            int action = -1;

            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                // Repeated presses of either paging mask do nothing, so holding a key does not
                // scroll pages. The first mask steps back and the second steps forward.
                if ((GameCanvas.repeatKeys & 32784) != 0 || (GameCanvas.repeatKeys & 65600) != 0) {
                    action = -1;
                } else if ((GameCanvas.heldKeys & 32784) != 0) {
                    action = 1;

                    if (interactive) {
                        // Wraps back across nine pages, so page 0 goes to 8; forward, page 8 goes
                        // to 0.
                        GameCanvas.pendingKey = (GameCanvas.subState - 1 + 9) % 9;
                    }
                } else if ((GameCanvas.heldKeys & 65600) != 0) {
                    action = 1;

                    if (interactive) {
                        GameCanvas.pendingKey = (GameCanvas.subState + 1) % 9;
                    }
                } else if (GameCanvas.hasKeyAction()) {
                    action = -1;

                    if (GameCanvas.pendingCommand == 2) {
                        if (GameCanvas.peekNextKey() == 6) {
                            // Clearing slot 7 stops event 2 from drawing before the pop takes
                            // effect.
                            GameCanvas.dataTableInts[7] = 0;
                            GameCanvas.pendingKey = 0;
                            GameCanvas.requestPop();
                        }
                    } else if (GameCanvas.pendingCommand == 1) {
                        // Next key 14 or 140 leaves with exitRequested set, and next key 6 stays.
                        // Otherwise key 6 is pushed unless the ring slot two below stackEnd holds
                        // 1000.
                        if (GameCanvas.peekNextKey() == 14 || GameCanvas.peekNextKey() == 140) {
                            GameCanvas.setPendingPointer(-5, -5);
                            exitRequested = true;
                            GameCanvas.popScreen();
                        } else if (GameCanvas.peekNextKey() == 6) {
                        } else {
                            if (GameCanvas.screenStack[(GameCanvas.stackEnd - 2 + 32) % 32] != 1000) {
                                GameCanvas.pressScreenKey(6, true);
                            }

                            GameCanvas.popScreen();
                        }
                    }
                }

                interactive = true;
                GameCanvas.lastRegion = 0;

                if (action != -1) {
                    GameCanvas.playTrack(action);
                }

                if (GameCanvas.pendingKey == 7 || GameCanvas.pendingKey == 8) {
                    GameCanvas.setTitleText("", GameCanvas.texts[735]);
                }

                if (GameCanvas.pendingKey >= 0 && GameCanvas.pendingKey <= 5) {
                    GameCanvas.setTitleText("", GameCanvas.texts[736]);
                }

                int k6;
                byte t;
                // saveData[535] is the last row index and rows are 6 bytes from 481, so this reads
                // slot 5 of that row. A value of 24 gives 25/5 - 1 = 4, and 3 gives -1.
                k6 = (t = GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5]) + 1;
                elapsedTicks2 = k6 / 5 - 1;

                if (elapsedTicks2 < 0) {

                }

                GameCanvas.setTitleText("", "");
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].measureText(GameCanvas.dataTableStrings[0 + GameCanvas.pendingKey]);
                GameCanvas.dataTableInts[4] = Sprite.textWidth;
            }
        }

        // Drawing needs slot 7 at 1, which event 0 sets and command 2 clears.
        if (event == 2 && GameCanvas.dataTableInts[7] == 1) {
            GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.texts[23]);
            GameCanvas.drawBackdrop(0);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.dateText, 478, 20, 24);
            GameCanvas.panels[0].setPalette(6);

            if (interactive) {
                GameCanvas.drawBigButton(0, 4, 240, 456, 0, true);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.dataTableStrings[0 + GameCanvas.pendingKey], 240, 474, 17);
            }

            if (GameCanvas.subState == 6) {
                drawBarChart();
            } else {
                GameCanvas.drawLabeledPanel(82, 420, 245, 305, true, true, 7, 5, 10, 10, true,
                        0,
                        2,
                        GameCanvas.labelMode == 2 ? "Z" : "T",
                        "%"
                );
            }

            // Setting both bounds to subState makes the loop below draw only the current series.
            GameCanvas.dataTableInts[5] = GameCanvas.dataTableInts[6] = GameCanvas.subState;

            if (GameCanvas.subState == 7) {
                // The count from byte 565 must be at most 8, since the graph reads values[count]
                // from a nine-byte buffer.
                drawLineGraph(GameCanvas.getByte(565), loadBuffer, 0);
            }

            if (GameCanvas.subState == 8) {
                drawLineGraph(GameCanvas.getByte(565), dataBuf, 0);
            }

            // Series l takes row r from saveData[481 + 6r + l]. With 8 or more rows the first
            // point is row 1 and x shifts back one step; with fewer, the line starts at y 411, the
            // height of value 0.
            if (GameCanvas.subState <= 5) {
                for (int l = GameCanvas.dataTableInts[5]; l <= GameCanvas.dataTableInts[6]; ++l) {
                    GameCanvas.graphics.setColor(barColors[l << 1]);
                    int base = 0;

                    if (GameCanvas.saveData[535] >= 8) {
                        GameCanvas.dataTableInts[1] = 417 - (0 + GameCanvas.saveData[487 + l] + 2) * 122 * 800 / 320 / 100;
                        base = 1;
                    } else {
                        GameCanvas.dataTableInts[1] = 411;
                    }

                    GameCanvas.graphics.fillArc(80, GameCanvas.dataTableInts[1], 6, 6, 0, 360);
                    GameCanvas.dataTableInts[2] = 80;
                    GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];

                    for (int row = 1 + base; row <= GameCanvas.saveData[535]; ++row) {
                        GameCanvas.dataTableInts[1] = 417 - (0 + GameCanvas.saveData[481 + 6 * row + l] + 2) * 122 * 800 / 320 / 100;
                        GameCanvas.dataTableInts[0] = 80 + 35 * (row - base);
                        GameCanvas.graphics.drawLine(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1] + 3, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[3] + 3);
                        GameCanvas.graphics.fillArc(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1], 6, 6, 0, 360);
                        GameCanvas.dataTableInts[2] = GameCanvas.dataTableInts[0];
                        GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];
                    }
                }
            }

            GameCanvas.drawLoadingScreen(GameCanvas.graphics, GameCanvas.chosenType, 170);

            // Only series 0 to 4 have a glyph, 9 + subState, so page 5 shows none.
            if (interactive && GameCanvas.subState < 5) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.graphics, 9 + GameCanvas.subState, 389, 299, 0, 0, 0);
            }

            GameCanvas.drawMenuCursor();
        }

        if (event == 3) {
            GameCanvas.spareCounterA = 16089387;
            GameCanvas.spareCounterB = 6858447;
        }
    }

    /**
     * Shows text 196 with the player name inserted, wrapped to 480 px and advanced by count on
     * each draw.
     */
    public static void runNameScreen(int action) {
        if (action == 0) {
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.dataTableStrings[0] = GameCanvas.texts[196];
            // Replaces the five-character placeholder when present and resets the offset so the
            // text starts at 0.
            int idx = GameCanvas.dataTableStrings[0].indexOf("X.X.X");
            count = 0;
            if (idx != -1)
                GameCanvas.dataTableStrings[0] = new StringBuffer().append(GameCanvas.dataTableStrings[0].substring(0, idx)).append(playerName).append(GameCanvas.dataTableStrings[0].substring(idx + 5, GameCanvas.dataTableStrings[0].length())).toString();
            GameCanvas.panels[0].layoutLines(GameCanvas.dataTableStrings[0], 480);
            Sprite.linesComputed = true;
        }

        if (action == 1) {
            GameCanvas.hasKeyAction();

            if (GameCanvas.pendingCommand == 1) {
                GameCanvas.pendingKey = 0;
                GameCanvas.requestPop();
            }
        }

        if (action == 2) {
            GameCanvas.setSeparatorBarsPlaceholder(GameCanvas.chosenType, 0, 800);
            GameCanvas.drawBackdrop(0);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.texts[30], 240, 20, 17);
            int s;
            // While the call returns a positive value, count grows by 4 per frame, or 12 when a
            // key in mask 0x40020 is held or repeating. When it returns zero or less, count goes
            // back to 0.
            if (GameCanvas.panels[0].drawWrappedText(GameCanvas.graphics, GameCanvas.dataTableStrings[0], 240, 430, 480, 668, count, true) > 0) {
                count += 4;
                if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) & 0x40020) != 0) {
                    s = count + 8;
                    count = s;
                }
            } else {
                count = s = 0;
            }
            GameCanvas.drawMenuCursor();
        }

        if (action == 3) {
            // Clears the flag set at setup so later text layout is not treated as already
            // computed.
            Sprite.linesComputed = false;
        }
    }
}
