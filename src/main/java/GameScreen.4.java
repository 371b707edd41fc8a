/**
 * Drives two menu screens through a three-phase call pattern: phase 0 sets up shared tables and
 * navigation, phase 1 reacts to input and advances a small state machine, and phase 2 paints the
 * current state. runSettingsScreen keeps its state in GameCore.pendingKey, which is copied into
 * GameCore.subState at the start of each update, and it paints only when the two agree, so no
 * frame is drawn for a state whose captions have not been built yet. runStatsScreen keeps its page
 * state in fadeTarget and builds paired heading and value strings once in phase 0, so painting
 * only lays them out. Both screens use GameCore.dataTableStrings from slot 4 onward as button
 * captions, GameCore.selectedIndex as the highlighted row, and setBoxWithFlag to register one
 * touch box per row.
 */
public final class GameScreen
{
    public static final int[] palette = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967 };

    public static boolean ready;

    public static int resultCode;

    /**
     * Read by settings state 1 together with nextScreen; a value above zero answers a prompt this
     * screen raised, and it is always cleared back to 0 once handled.
     */
    public static int dialogRequest;

    /**
     * Tags which prompt was raised through queueKey(41): 295 for the one raised by row 5, and 296
     * for the follow-up raised after the reset has run.
     */
    public static int nextScreen;

    /**
     * Starts at -1; settings state 5 stores twice the activated row here just before state 6
     * leaves the screen, so rows 0, 1 and 2 become 0, 2 and 4.
     */
    public static int selectedIndex = -1;

    /**
     * Settings state 2 reads entries 0 to 6 and adds 43 to each to pick a scene caption, so this
     * must hold at least seven entries before that state runs.
     */
    static int[] itemOrder;

    /**
     * Stats headings indexed by display slot: slots 0 to 4 are drawn on page one and 5 to 7 on
     * page two, each paired by index with planetTags.
     */
    static String[] labels2;

    /**
     * Stats values paired by index with labels2 and drawn just below their heading.
     */
    static String[] planetTags;

    /**
     * Stats page shown in state 2; wrapping keeps it at 0 or 1.
     */
    static int pageIndex;

    static String clockText;

    /**
     * Derived in phase 0 as (fadeStep + 1) / 5 - 1, e.g. 14 gives 2 and 3 gives -1; a negative
     * value makes state 3 show text only instead of a glyph.
     */
    static int bestScore;

    /**
     * Filled from GameCore.readString(7) in phase 0 and drawn centred in stats state 3.
     */
    static String hostUrl;

    /**
     * Incremented once per stats update; its value modulo 33 drives the clock colon.
     */
    static int elapsedTicks2;

    static int fadeStep;

    /**
     * Sub-state of the stats screen: 0 fills the menu captions, 1 is the four-row menu, 2 is the
     * paged statistics and 3 is the glyph view.
     */
    static int fadeTarget;

    /**
     * Animation frame 0 to 4 for the two frames drawn in stats state 3, advanced once per painted
     * frame.
     */
    static int blinkFrame;

    // phase 0 initialises the screen, phase 1 updates it, phase 2 paints it
    public static void runSettingsScreen(int phase)
    {
        // Fresh shared tables are allocated because other screens also use dataTableInts and
        // dataTableStrings; pendingKey 0 makes the first update build the main option list.
        if (phase == 0)
        {
            GameCore.dataTableInts = new int[3];
            GameCore.dataTableStrings = new String[14];
            GameCore.resetSpriteState();
            GameCore.setScrollTarget(96, 1221);
            GameCore.setScrollDelta(96, 720);
            GameCore.enqueueSprite(0, 1);
            GameCore.enqueueSprite(3, 1);
            GameCore.enqueueSprite(0, 0);
            GameCore.startSpriteQueue();
            GameCore.setSpriteVisible(true);
            GameCore.pendingKey = 0;
            GameCore.blinkPhase = 0;
        }
        if (phase == 1)
        {
            // The state chosen during the previous update becomes current here; when a case below
            // changes pendingKey, the phase 2 guard skips painting until the next update builds
            // that state.
            GameCore.subState = GameCore.pendingKey;
            GameCore.stepScroll();
            GameCore.hasKeyAction();

            // Even states (0, 2, 4) build captions and the row count once and then move to the odd
            // state that handles input; state 6 leaves the screen.
            switch (GameCore.subState)
            {
                case 0: // '\0'
                    // Six rows, whose captions are read from dataTableStrings slots 4 to 9 when
                    // painting.
                    GameCore.setBarRange(620, 780);
                    GameCore.setNavigationState(0, 6, 0, 255);
                    // Each toggle caption joins a label with one of strings 37 or 38; sound and
                    // vibrate use 37 when on, while the save byte 584 option uses 38 when that
                    // byte is nonzero.
                    GameCore.dataTableStrings[4] = (new StringBuffer()).append(GameCore.strings[36]).append(GameCore.strings[GameCore.soundEnabled ? 37 : 38]).toString();
                    GameCore.dataTableStrings[5] = (new StringBuffer()).append(GameCore.strings[35]).append(GameCore.strings[GameCore.vibrateEnabled ? 37 : 38]).toString();
                    GameCore.dataTableStrings[6] = (new StringBuffer()).append(GameCore.strings[39]).append(GameCore.strings[GameCore.saveData[584] != 0 ? 38 : 37]).toString();
                    GameCore.dataTableStrings[7] = GameCore.strings[40];
                    GameCore.dataTableStrings[8] = GameCore.strings[42];
                    GameCore.dataTableStrings[9] = GameCore.strings[51];
                    GameCore.dataTableStrings[0] = GameCore.strings[24];
                    GameCore.setTitleText("", GameCore.strings[197]);
                    GameCore.blinkPhase = 0;
                    GameCore.setPendingPointer(-2, -5);
                    // A spareCounterC of 3 or 4 opens the scene list or the info page directly;
                    // resetting it to 0 means later entries open the main list.
                    if (GameCore.spareCounterC == 3)
                    {
                        GameCore.pendingKey = 2;
                        GameCore.spareCounterC = 0;
                    }
                    else if (GameCore.spareCounterC == 4)
                    {
                        GameCore.pendingKey = 4;
                        GameCore.spareCounterC = 0;
                    }
                    else
                    {
                        GameCore.pendingKey = 1;
                    }
                    break;

                case 1: // '\001'
                    // Command 1 goes back: the state returns to 0 so re-entry rebuilds the list,
                    // and the screen asks to be popped.
                    if (GameCore.pendingCommand == 1)
                    {
                        GameCore.pendingKey = 0;
                        GameCore.requestPop();
                    }
                    // The row highlighted at the start of this update, read before stepSelection
                    // can move the highlight.
                    int i = GameCore.selectedIndex;
                    // Handles the reply to the prompt raised by row 5: only dialogRequest 2 with
                    // row 5 still highlighted resets and saves the game and then raises the 296
                    // prompt; any other reply just dismisses it.
                    if (dialogRequest > 0 && nextScreen == 295)
                    {
                        GameCore.setPendingPointer(-2, -3);
                        if (dialogRequest == 2 && i == 5)
                        {
                            GameCore.resetSave(true);
                            GameCore.saveGame(true);
                            nextScreen = 296;
                            GameCore.queueKey(41);
                        }
                        dialogRequest = 0;
                    }
                    // A reply to the 296 prompt needs no action beyond resetting the pointer and
                    // clearing the request.
                    if (dialogRequest != 0 && nextScreen == 296)
                    {
                        GameCore.setPendingPointer(-2, -3);
                        dialogRequest = 0;
                    }
                    // True when the highlighted row is activated this update.
                    if (GameCore.stepSelection())
                    {
                        if (i == 0)
                        {
                            // Turning sound on plays track 3 at once as confirmation; the caption
                            // is rebuilt here because state 0 does not run again while the list
                            // stays open.
                            GameCore.soundEnabled = !GameCore.soundEnabled;
                            if (GameCore.soundEnabled)
                            {
                                GameCore.playTrack(3);
                            }
                            else
                            {
                                GameCore.stopPlayer();
                            }
                            GameCore.dataTableStrings[4] = (new StringBuffer()).append(GameCore.strings[36]).append(GameCore.strings[GameCore.soundEnabled ? 37 : 38]).toString();
                        }
                        else if (i == 1)
                        {
                            GameCore.vibrateEnabled = !GameCore.vibrateEnabled;
                            if (GameCore.vibrateEnabled)
                            {
                                GameCore.vibrate2();
                            }
                            GameCore.dataTableStrings[5] = (new StringBuffer()).append(GameCore.strings[35]).append(GameCore.strings[GameCore.vibrateEnabled ? 37 : 38]).toString();
                        }
                        else if (i == 2)
                        {
                            // 1 minus the byte maps 0 to 1 and 1 to 0, so the flag keeps one of
                            // two values as long as it starts at 0 or 1.
                            GameCore.saveData[584] = (byte) (1 - GameCore.saveData[584]);
                            GameCore.dataTableStrings[6] = (new StringBuffer()).append(GameCore.strings[39]).append(GameCore.strings[GameCore.saveData[584] != 0 ? 38 : 37]).toString();
                        }
                        else if (i == 3)
                        {
                            // Rows 3 and 4 do not draw anything themselves; they set the next
                            // state to 4 (info page) or 2 (scene list), which the next update
                            // builds.
                            GameCore.playTrack(3);
                            GameCore.pendingKey = 4;
                        }
                        else if (i == 4)
                        {
                            GameCore.playTrack(3);
                            GameCore.pendingKey = 2;
                        }
                        else if (i == 5)
                        {
                            // Row 5 does not reset anything here; it tags the prompt as 295 and
                            // queues key 41, and the reset runs only when dialogRequest comes
                            // back.
                            GameCore.playTrack(3);
                            nextScreen = 295;
                            GameCore.queueKey(41);
                        }
                    }
                    // The subtitle follows the highlighted row (0 to 197, 1 to 52, 2 to 53, 3 to
                    // 54, 4 to 55, 5 to 56) and is compared first so setTitleText runs only when
                    // the text changes.
                    if (i == 0)
                    {
                        if (!GameCore.getSubtitle().equals(GameCore.strings[197]))
                        {
                            GameCore.setTitleText("", GameCore.strings[197]);
                        }
                        break;
                    }
                    if (i == 2)
                    {
                        if (!GameCore.getSubtitle().equals(GameCore.strings[53]))
                        {
                            GameCore.setTitleText("", GameCore.strings[53]);
                        }
                        break;
                    }
                    if (i == 3)
                    {
                        if (!GameCore.getSubtitle().equals(GameCore.strings[54]))
                        {
                            GameCore.setTitleText("", GameCore.strings[54]);
                        }
                        break;
                    }
                    if (i == 4)
                    {
                        if (!GameCore.getSubtitle().equals(GameCore.strings[55]))
                        {
                            GameCore.setTitleText("", GameCore.strings[55]);
                        }
                        break;
                    }
                    if (i == 5)
                    {
                        if (!GameCore.getSubtitle().equals(GameCore.strings[56]))
                        {
                            GameCore.setTitleText("", GameCore.strings[56]);
                        }
                        break;
                    }
                    if (i == 1 && !GameCore.getSubtitle().equals(GameCore.strings[52]))
                    {
                        GameCore.setTitleText("", GameCore.strings[52]);
                    }
                    break;

                case 2: // '\002'
                    // Seven rows of scene captions, each string 43 plus the matching itemOrder
                    // entry.
                    GameCore.setBarRange(680, 780);
                    GameCore.setNavigationState(0, 7, 0, 255);
                    for (int j = 0; j < 7; j++)
                    {
                        GameCore.dataTableStrings[4 + j] = GameCore.strings[itemOrder[j] + 43];
                    }

                    GameCore.dataTableStrings[0] = GameCore.strings[42];
                    GameCore.setTitleText("", GameCore.strings[55]);
                    GameCore.setPendingPointer(-2, -5);
                    GameCore.pendingKey = 3;
                    break;

                case 3: // '\003'
                    if (GameCore.pendingCommand == 1)
                    {
                        GameCore.pendingKey = 0;
                    }
                    if (GameCore.stepSelection())
                    {
                        // Rows map directly to scene numbers; choosing a different scene stores it
                        // in save byte 20, saves, clears the stack, presses key 42 and pops, while
                        // choosing the current scene leaves the list open.
                        final int j2 = GameCore.selectedIndex;
                        if (GameCore.sceneIndex != 0 + j2)
                        {
                            GameCore.sceneIndex = 0 + j2;
                            GameCore.setByte(20, GameCore.sceneIndex);
                            GameCore.saveGame(true);
                            GameCore.resetStack();
                            GameCore.pressScreenKey(42, true);
                            GameCore.popScreen();
                        }
                    }
                    break;

                case 4: // '\004'
                    // Three rows; slots 8 to 10 get save-derived text, with slot 10 joined as byte
                    // 16, byte 17 and short 14, so 5, 3 and 12 give "5/3/12".
                    GameCore.setNavigationState(0, 3, 0, 255);
                    GameCore.dataTableStrings[4] = GameCore.strings[332];
                    GameCore.dataTableStrings[5] = GameCore.strings[337];
                    GameCore.dataTableStrings[6] = GameCore.strings[338];
                    GameCore.dataTableStrings[7] = GameCore.strings[334];
                    GameCore.dataTableStrings[8] = GameCore.readString(7);
                    // Save byte 13 selects between two fixed strings: nonzero picks 331, zero
                    // picks 330.
                    GameCore.dataTableStrings[9] = GameCore.getByte(13) != 0 ? GameCore.strings[331] : GameCore.strings[330];
                    final short k2 = GameCore.getShort(14);
                    final byte k3 = GameCore.getByte(16);
                    final byte j3 = GameCore.getByte(17);
                    GameCore.dataTableStrings[10] = (new StringBuffer()).append(k3).append("/").append(j3).append("/").append(k2).toString();
                    GameCore.dataTableStrings[0] = GameCore.strings[40];
                    GameCore.setTitleText("", GameCore.strings[54]);
                    GameCore.setPendingPointer(-2, -5);
                    GameCore.pendingKey = 5;
                    break;

                case 5: // '\005'
                    if (GameCore.pendingCommand == 1)
                    {
                        GameCore.pendingKey = 0;
                    }
                    if (GameCore.stepSelection())
                    {
                        GameCore.playTrack(3);
                        // The doubled row is kept in this class's selectedIndex for whatever reads
                        // it after state 6 switches screens.
                        selectedIndex = GameCore.selectedIndex * 2;
                        GameCore.pendingKey = 6;
                    }
                    break;

                case 6: // '\006'
                    // State 6 runs once: it clears the stack, presses keys 44 and 6 without the
                    // flag and pops; phase 2 returns early, so this state is never painted.
                    GameCore.resetStack();
                    GameCore.pressScreenKey(44, false);
                    GameCore.pressScreenKey(6, false);
                    GameCore.popScreen();
                    break;
            }
        }
        // Painting is skipped in any frame where the update has just changed pendingKey, so the
        // screen never shows a state whose captions are not built.
        if (phase == 2 && GameCore.subState == GameCore.pendingKey)
        {
            if (GameCore.subState == 6)
            {
                return;
            }
            // The header area is painted with a full-screen clip, then the clip is narrowed to
            // start at y 61 so the list and gradient cannot paint over the header.
            GameCore.graphics.setClip(0, 0, 480, 800);
            GameCore.drawBackdrop(0);

            GameCore.panels[0].setPalette(6);
            GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.dateText, 478, 20, 24);
            GameCore.graphics.setClip(0, 61, 480, 739);
            drawGradientBar(GameCore.graphics, 12254207, 3187197, 0, 800, 10);

            GameCore.panels[0].setPalette(6);
            // Top of the current row, starting at 86 and moving down 61 per row.
            int l1 = 86;

            GameCore.panels[0].setPalette(6);
            int buttonCenterX = 0;
            int buttonWidth = 0;
            int b2 = 0;

            for (int x2 = 0; x2 < GameCore.optionCount; x2++)
            {
                int y2 = l1 + 2 + 1;
                final boolean paramz = x2 == GameCore.selectedIndex;
                GameCore.drawLargeButton(289, l1 + 2 + 1, paramz ? 0 : 5, paramz);
                GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.dataTableStrings[4 + x2], 104, l1 + 2 + 20, 20);
                // The box centre and width are set on the first row to 289 and 430; each touch box
                // then starts at x 289 - 215 - 2 = 72, is 434 wide and 60 high, with its top one
                // pixel below the row top (87 for the first row).
                if (buttonCenterX == 0)
                {
                    buttonCenterX = 289;
                }
                if (buttonWidth == 0)
                {
                    buttonWidth = 430;
                }
                GameCore.setBoxWithFlag(x2, 0 + buttonCenterX - (buttonWidth >> 1) - 2, y2 - 2, buttonWidth + 4, 60, 2);
                l1 += 61;
            }

            GameCore.drawTitleBar(GameCore.graphics, GameCore.titleBar, 170);

            GameCore.drawMenuCursor();
        }
    }

    // phase 0 initialises the screen, phase 1 updates it, phase 2 paints it
    public static void runStatsScreen(int phase)
    {
        if (phase == 0)
        {
            // Phase 0 resets the page and animation frame and reads save values once, so later
            // phases only format and draw.
            blinkFrame = 0;
            pageIndex = 0;
            hostUrl = GameCore.readString(7);
            // Save byte 535 picks one of the six-byte records starting at 481, and offset 5 inside
            // it is read; a value of 2 in byte 535 reads byte 498.
            fadeStep = GameCore.saveData[481 + GameCore.saveData[535] * 6 + 5];
            bestScore = (fadeStep + 1) / 5 - 1;
            GameCore.updateDateTime();
            GameCore.loadStatistics();

            GameCore.labelA = (new StringBuffer()).append("").append(GameCore.scoreTotalA).toString();

            // Seconds are split into hours, minutes and seconds, each zero-padded to two digits;
            // 3725 becomes 01:02:05, and 100 or more hours prints three hour digits.
            int i1 = GameCore.moneyA / 3600;
            int k1 = GameCore.moneyA % 3600 / 60;
            int j2 = GameCore.moneyA % 3600 % 60;
            GameCore.statusText = (new StringBuffer()).append(i1 >= 10 ? "" : "0").append(i1).append(":").append(k1 >= 10 ? "" : "0").append(k1)
                    .append(":").append(j2 >= 10 ? "" : "0").append(j2).toString();

            // Integer percentage of totalB over scoreTotalA, with zero guarded to avoid division
            // by zero; 7 of 20 gives 35%.
            GameCore.labelB = GameCore.scoreTotalA == 0 ? "0%" : (new StringBuffer()).append(GameCore.totalB * 100 / GameCore.scoreTotalA).append("%").toString();

            // The average totalC per scoreTotalA is split into thousands and the rest and joined
            // with a comma, e.g. an average of 12345 gives 12 and 345; a zero count prints 0.
            int h2 = GameCore.scoreTotalA == 0 ? 0 : GameCore.totalC / GameCore.scoreTotalA / 1000;
            int i2 = GameCore.scoreTotalA == 0 ? 0 : GameCore.totalC / GameCore.scoreTotalA % 1000;
            GameCore.labelC = (new StringBuffer())
                    .append(GameCore.scoreTotalA == 0 ? "0" : (new StringBuffer()).append(h2).append(",").append(i2).toString()).append(" ")
                    .append(GameCore.strings[619]).toString();
            // When the matching count is zero, string 620 is shown instead of indexing by
            // bestIndex or bestIndex2.
            GameCore.labelD = GameCore.bestValue == 0 ? GameCore.strings[620] : GameCore.strings[58 + GameCore.bestIndex];
            GameCore.labelE = GameCore.bestCount == 0 ? GameCore.strings[620] : GameCore.strings[0 + GameCore.bestIndex2];

            // Headings and values are written in the same shuffled slot order, so each heading
            // stays paired with its own value while the slot sets the display order.
            labels2 = new String[8];
            labels2[0] = GameCore.strings[610];
            labels2[2] = GameCore.strings[611];
            labels2[1] = GameCore.strings[612];
            labels2[5] = GameCore.strings[613];
            labels2[6] = GameCore.strings[614];
            labels2[7] = GameCore.strings[615];
            labels2[3] = GameCore.strings[616];
            labels2[4] = GameCore.strings[617];
            planetTags = new String[8];
            planetTags[0] = GameCore.dayText;
            planetTags[2] = GameCore.countText;
            planetTags[1] = GameCore.statusText;
            planetTags[5] = GameCore.labelA;
            planetTags[6] = GameCore.labelB;
            planetTags[7] = GameCore.labelC;
            planetTags[3] = GameCore.labelD;
            planetTags[4] = GameCore.labelE;
            // Fresh shared tables and four navigation rows; fadeTarget 0 lets the first update
            // fill the captions.
            GameCore.dataTableInts = new int[3];
            GameCore.dataTableStrings = new String[14];
            GameCore.setPendingPointer(-2, -5);
            GameCore.setNavigationState(0, 4, 0, 255);
            fadeTarget = 0;
        }
        if (phase == 1)
        {
            elapsedTicks2++;
            // Date and time are refreshed on every update so the painted clock stays current.
            GameCore.updateDateTime();
            GameCore.subState = GameCore.pendingKey;
            GameCore.hasKeyAction();
            switch (fadeTarget)
            {
                case 0: // '\0'
                    GameCore.dataTableStrings[4] = GameCore.strings[622];
                    GameCore.dataTableStrings[5] = GameCore.strings[23];
                    GameCore.dataTableStrings[6] = GameCore.strings[623];
                    GameCore.dataTableStrings[7] = GameCore.strings[31];
                    GameCore.setPendingPointer(-2, -5);
                    // Captions are filled once and the menu state is entered in the same update.
                    fadeTarget = 1;
                    break;

                case 1: // '\001'
                    // The highlighted row is captured before stepSelection; rows 1 and 3 queue
                    // keys 8 and 9, row 2 opens the paged statistics and row 0 the glyph view.
                    resultCode = GameCore.selectedIndex;
                    if (GameCore.stepSelection())
                    {
                        GameCore.playTrack(3);
                        if (resultCode == 1)
                        {
                            GameCore.queueKey(8);
                        }
                        else if (resultCode == 3)
                        {
                            GameCore.queueKey(9);
                        }
                        else if (resultCode == 2)
                        {
                            fadeTarget = 2;
                            GameCore.setPendingPointer(-2, -5);
                        }
                        else if (resultCode == 0)
                        {
                            fadeTarget = 3;
                            GameCore.setPendingPointer(-2, -5);
                        }
                        // After an activation the back check is skipped for this update.
                        break;
                    }
                    if (GameCore.pendingCommand == 1)
                    {
                        GameCore.pendingKey = 0;
                        GameCore.requestPop();
                    }
                    break;

                case 2: // '\002'
                    // Any held or repeating key lets the masks be tested against heldKeys: 0x8010
                    // steps back a page and 0x10040 forward, and with two pages, going back from 0
                    // wraps to 1 and going forward from 1 wraps to 0.
                    if ((GameCore.heldKeys | GameCore.repeatKeys) != 0)
                    {
                        if ((GameCore.heldKeys & 0x8010) != 0)
                        {
                            GameCore.playTrack(1);
                            pageIndex--;
                        }
                        else if ((GameCore.heldKeys & 0x10040) != 0)
                        {
                            GameCore.playTrack(1);
                            pageIndex++;
                        }
                    }
                    if (pageIndex > 1)
                    {
                        pageIndex = 0;
                    }
                    else if (pageIndex < 0)
                    {
                        pageIndex = 1;
                    }
                    // Command 1 returns to state 0, which refills the menu captions.
                    if (GameCore.pendingCommand == 1)
                    {
                        fadeTarget = 0;
                    }
                    break;

                case 3: // '\003'
                    // When GameCore.debug is set, the same keys step bestScore within -1 to 20,
                    // and every key field is cleared so one press counts once; the break also
                    // skips the back check for that update.
                    if (GameCore.debug)
                    {
                        if ((GameCore.heldKeys & 0x8010) != 0 || (GameCore.heldKeys & 0x10040) != 0)
                        {
                            if ((GameCore.heldKeys & 0x8010) != 0)
                            {
                                if (bestScore >= 0)
                                {
                                    bestScore--;
                                }
                            }
                            else if ((GameCore.heldKeys & 0x10040) != 0 && bestScore < 20)
                            {
                                bestScore++;
                            }
                            GameCore.repeatKeys = 0;
                            GameCore.heldKeys = 0;
                            GameCore.repeatCount = 0;
                            GameCore.lastKey = 0;
                            GameCore.releasedKeys = 0;
                            GameCore.pressedKeys = 0;
                            break;
                        }
                    }
                    if (GameCore.pendingCommand == 1)
                    {
                        fadeTarget = 0;
                    }
                    break;
            }
        }
        if (phase == 2)
        {
            GameCore.drawBackdrop(0);
            GameCore.graphics.setClip(0, 0, 480, 800);
            GameCore.panels[0].setPalette(6);
            GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.dateText, 478, 20, 24);
            GameCore.graphics.setClip(0, 61, 480, 739);
            drawGradientBar(GameCore.graphics, 12254207, 3187197, 0, 800, 10);
            drawFullWidthBand(9151709, 27, 64, false);
            // Glyph frame 0 is shown from 7:00 to 19:59 and frame 1 otherwise.
            final boolean flag2 = 7 <= GameCore.hourOfDay && GameCore.hourOfDay < 20;
            GameCore.panels[16].drawGlyph(GameCore.graphics, flag2 ? 0 : 1, 7, 28, 0, 0, 0);

            // the colon blinks with the tick counter
            if (elapsedTicks2 % 33 < 16)
            {
                // With a 33-tick period, the colon shows for ticks 0 to 15 and a space for ticks
                // 16 to 32; minutes are padded to two digits, hours are not.
                clockText = (new StringBuffer()).append(GameCore.hourOfDay).append(":")
                        .append(GameCore.minuteOfHour < 10 ? (new StringBuffer()).append("0").append(GameCore.minuteOfHour).toString() : String.valueOf(GameCore.minuteOfHour))
                        .toString();
            }
            else
            {
                clockText = (new StringBuffer()).append(GameCore.hourOfDay).append(" ")
                        .append(GameCore.minuteOfHour < 10 ? (new StringBuffer()).append("0").append(GameCore.minuteOfHour).toString() : String.valueOf(GameCore.minuteOfHour))
                        .toString();
            }

            GameCore.panels[0].drawTextWrapped(GameCore.graphics, clockText, 48, 45, 6);
            switch (fadeTarget)
            {
                case 1: // '\001'
                {
                    GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.strings[21], 475, 45, 10);
                    // Four menu rows starting at y 130 and spaced 75 apart, each with a 430-wide
                    // touch box at x 25.
                    int y4 = 130;
                    for (int i3 = 0; i3 < 4; i3++)
                    {
                        GameCore.drawLargeButton(240, y4, i3 == resultCode ? 0 : 5, i3 == resultCode);
                        GameCore.panels[0]
                                .drawTextWrapped(GameCore.graphics, GameCore.dataTableStrings[4 + i3], 240, y4 + 17 + 0, 17);
                        GameCore.setBoxWithFlag(i3, 25, y4, 430, 56, 2);
                        y4 += 75;
                    }

                    break;
                }

                case 2: // '\002'
                {
                    GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.strings[623], 475, 45, 10);
                    GameCore.panels[0].setPalette(6);
                    GameCore.drawBigButton(0, 4, 240, 666, 0, true);
                    GameCore.panels[10].setPalette(0);
                    GameCore.panels[0].drawTextWrapped(GameCore.graphics, (new StringBuffer()).append(pageIndex + 1).append(" / ").append(2)
                            .toString(), 240, 694, 3);
                    // Each entry draws its heading, moves down 40 to draw its value, then advances
                    // by the font line spacing plus the panel gap plus 25.
                    final int y5 = 204;
                    int k4 = y5;
                    if (pageIndex == 0)
                    {
                        for (int k2 = 0; k2 < 5; k2++)
                        {
                            // Page one adds 20 extra pixels before its fourth entry, setting the
                            // first three entries apart from the last two.
                            if (k2 == 3)
                            {
                                k4 += 20;
                            }
                            GameCore.panels[0].setPalette(6);
                            GameCore.panels[0].drawTextWrapped(GameCore.graphics, labels2[k2], 4, k4, 20);
                            k4 += 40;
                            GameCore.panels[0].setPalette(8);
                            GameCore.panels[0].drawTextWrapped(GameCore.graphics, planetTags[k2], 4, k4, 20);
                            k4 += BitmapFont.lineSpacing + GameCore.panels[0].lineGap + 25;
                        }

                    }
                    else if (pageIndex == 1)
                    {
                        for (int l2 = 5; l2 < 8; l2++)
                        {
                            GameCore.panels[0].setPalette(6);
                            GameCore.panels[0].drawTextWrapped(GameCore.graphics, labels2[l2], 4, k4, 20);
                            k4 += 40;
                            GameCore.panels[0].setPalette(8);
                            GameCore.panels[0].drawTextWrapped(GameCore.graphics, planetTags[l2], 4, k4, 20);
                            k4 += BitmapFont.lineSpacing + GameCore.panels[0].lineGap + 25;
                        }

                    }
                    break;
                }

                case 3: // '\003'
                {
                    GameCore.panels[0].drawTextWrapped(GameCore.graphics, GameCore.strings[622], 475, 45, 10);
                    GameCore.panels[0].drawTextWrapped(GameCore.graphics, hostUrl, 240, 89, 17);
                    // A negative bestScore shows only the two joined strings; otherwise glyph
                    // bestScore from panel 17, two animated frames and string 469 plus bestScore
                    // are drawn, e.g. bestScore 2 uses string 471.
                    if (bestScore < 0)
                    {
                        GameCore.panels[0].drawWrappedText(GameCore.graphics, (new StringBuffer()).append(GameCore.strings[621]).append("|")
                                .append(GameCore.strings[620]).toString(), 240, 286, 474, 800, 0, true);
                    }
                    else
                    {
                        GameCore.panels[17].drawGlyph(GameCore.graphics, bestScore, 240, 202, 0, 0, 0);
                        GameCore.panels[14].drawFrame(GameCore.graphics, 3, blinkFrame, 140, 402, 0, 0, 0);
                        GameCore.panels[14].drawFrame(GameCore.graphics, 3, blinkFrame, 340, 402, 0, 0, 0);
                        // The frame cycles 0 to 4 once per painted frame, so the animation speed
                        // follows the paint rate.
                        blinkFrame++;
                        if (blinkFrame > 4)
                        {
                            blinkFrame = 0;
                        }
                        GameCore.panels[0].drawWrappedText(GameCore.graphics,
                                (new StringBuffer()).append(GameCore.strings[621]).append("|").append(GameCore.strings[(bestScore + 469)]).toString(), 240,
                                286, 474, 800, 0, true);
                    }
                    break;
                }
            }
            GameCore.drawMenuCursor();
        }
    }

}
