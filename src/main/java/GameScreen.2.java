/**
 * Runs the front-end menus as a state machine with one entry point, dispatch. Mode 0 resets shared
 * Game state and layout. Mode 1 copies Game.nextMenu into Game.currentMenu and advances that state
 * by one frame. Mode 2 paints whichever state was current for that update. Setup states fill
 * Game.menuText from index 4 and hand over to the input state one number higher; input states hand
 * the chosen item id, category, sub-category and difficulty to Game before popGameState leaves the
 * menu. The static fields here carry cheat-code progress, list masks, the slide animation and
 * dialog flags from the update pass to the draw pass.
 */
public final class GameScreen {
    public static int defaultCategory;
    public static int menuCounter;
    public static final int[] PALETTE = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535,
            7967};
    static int cheatProgress;
    /**
     * All four step bits are set; cheatProgress reaches this value only after step 4 of cheatSteps
     * is accepted.
     */
    static int cheatComplete = 15;
    /**
     * Key mask needed at each step. Index 0 is never tested, because the update loop starts at
     * step 1.
     */
    static int[] cheatKeys = {2, 2, 8, 64, 512};
    /**
     * A touch cell whose code (48 + cell index + 1) appears here sends that code, and other cells
     * send 0. The draw loop bounds its search by cheatKeys.length, so both arrays must keep the
     * same length.
     */
    static int[] cheatKeyCodes = {49, 49, 51, 54, 57};
    /**
     * Progress value after each step; each entry adds one bit to the one before it. Step s is
     * accepted only when the progress bits under cheatSteps[s] equal cheatSteps[s - 1].
     */
    static int[] cheatSteps = {0, 1, 3, 7, 15};
    /**
     * Number of drawn frames the cheat on/off message stays visible; the draw pass decrements it
     * once per frame.
     */
    static int cheatTimer = 0;
    public static boolean menuActive;
    public static String[] menuTexts;
    public static int menuCount;
    public static boolean menuBusy;
    public static int menuResult;
    public static int menuLeft;
    public static int menuTop;
    public static int menuValue;
    public static int[] menuValues;
    public static int[] menuIds;
    public static String[] menuLabels;
    /**
     * Menu 1 consumes a positive value once: it resets the value to 0 and skips that frame's
     * selection handling.
     */
    public static int dialogResult;
    public static int pendingTextId;
    /**
     * Starts at -1; menu 15 sets it to -2 after it calls loadSaveData.
     */
    public static int loadState = -1;
    public static final String[] KEYPAD_LETTERS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-"};
    /**
     * While true, menu 1's list rows are drawn without a highlight. It is set when item 7 opens
     * its dialog and cleared when that dialog reports a result.
     */
    static boolean dialogOpen;
    static int dialogTimer;
    static boolean profileChanged;
    /**
     * Copied from bytes 545 and 546 each time menu 2 runs. A zero mask stops list mode from
     * switching to that list, and the mask is the enabled set that menu 8 passes to initMenu.
     */
    static int firstListMask;
    static int secondListMask;
    /**
     * 100 minus the average of two per-slot bytes. Menu 4 computes it and menu 5 draws it as a
     * meter.
     */
    static int gaugeValue;
    static int[] firstList;
    static int[] secondList;
    /**
     * Whichever of firstList or secondList was confirmed in menu 3; menu 8 compares it by
     * reference to pick the matching mask.
     */
    static int[] currentList;
    static int returnMenu;
    /**
     * Horizontal slide of the category carousel: set to +66 or -66 on a move, then decayed toward
     * 0 on each frame without a move.
     */
    static int slideOffset;
    /**
     * True when option 0 was chosen in menu 7. It selects the six-category carousel instead of the
     * two-list choice, and it decides where menu 13 goes back to.
     */
    static boolean categoryMode;
    /**
     * Item id, counted from 15, that menu 13 presses as a key when play starts.
     */
    static int selectedItem;
    /**
     * Lets menu 14 show its extra hint title only once per setup.
     */
    static boolean hintShown;
    static int pendingAction;
    static byte[] buffer;
    static String inputText;
    static int inputLength;
    static int scrollTick;
    static int blinkTimer;

    // mode 0: set up the menu, 1: update it, 2: draw it
    public static void dispatch(int mode) {
        if (mode == 0) {
            Game.views[0].setPalette(0);
            // Both arrays are recreated on every setup. menuVars[0] holds the first visible list
            // row and menuVars[1] a first-frame flag for menu 14; menuText 1 to 3 hold label,
            // placeholder and status texts, and the entries from 4 hold the item labels.
            Game.menuVars = new int[3];
            Game.menuText = new String[14];
            Game.nextMenu = 0;
            // Category 6 is one of the values the draw pass maps to background 0.
            Game.category = 6;
            defaultCategory = 6;
            Game.setSoftKeys(-5, -3);
            Game.resetInput();
            // Sound 0 is started unless sound 44 is already the current sound, so a running sound
            // 44 is not replaced by setup.
            if (Game.getCurrentSound() != 44) {
                Game.playSound(0);
            }
            Game.overlayVisible = false;
            Game.clearScreen();
            Game.setFooter(620, 780);
            Game.setBackdrop(100, 1221);
            Game.setFrameImage(100, 720);
            Game.setKeyState(0, 1);
            Game.setKeyState(3, 1);
            Game.setKeyState(0, 0);
            Game.refreshLayout();
            Game.applyFont(Game.fonts[0], 10);
            Game.transitionActive = false;
            Game.menuStyle = 0;
            Game.newGame = false;
            hintShown = false;
        }
        if (mode == 1) {
            // The draw pass keys on currentMenu, so a state switched during this update is first
            // drawn on the next frame.
            Game.currentMenu = Game.nextMenu;
            Game.updateInput();
            Game.updateTouch();
            switch (Game.currentMenu) {
                case 0: {
                    Game.setSoftKeys(-5, -5);
                    // Save values form six-entry records indexed by the slot number in
                    // saveValues[535], and the sixth entry is read. For example, slot 2 gives
                    // index 481 + 12 + 5 = 498.
                    Game.avatarId = Game.saveValues[481 + Game.saveValues[535] * 6 + 5];
                    // The two masks differ only in bits 1 and 2. Those are the same two entries
                    // that the draw pass leaves without a touch area when byte 646 is 0.
                    int enabledMask = 2041;
                    if (Game.getByte(646) == 1) {
                        enabledMask = 2047;
                    }
                    // The menu has 8 entries when the extended option exists and 7 otherwise; the
                    // text block below fills exactly that many slots starting at index 4.
                    Game.initMenu(0, 8 - (Dialog.isExtended() ? 0 : 1), 0, enabledMask);
                    int count = 0;
                    Game.menuText[4 + count++] = Game.strings[15];
                    Game.menuText[4 + count++] = Game.strings[20];
                    Game.menuText[4 + count++] = Game.strings[21];
                    if (Dialog.isExtended()) {
                        Game.menuText[4 + count++] = Game.strings[311];
                    }
                    Game.menuText[4 + count++] = Game.strings[24];
                    Game.menuText[4 + count++] = Game.strings[25];
                    Game.menuText[4 + count++] = Game.strings[29];
                    // The last entry is written without incrementing, so the texts occupy indices
                    // 4 to 10, or 4 to 11 in the extended layout.
                    Game.menuText[4 + count] = Game.strings[291];
                    // Placeholder text that menu 10 shows for locked entries.
                    Game.menuText[2] = Game.strings[323];
                    // Row scrolling starts at index 2, because items 0 and 1 are drawn as large
                    // buttons above the list.
                    Game.menuVars[0] = 2;
                    Game.setTitleVisible(false);
                    // While loadingState is 3 or 4, screen key 12 is pressed instead of routing;
                    // nextMenu stays 0, so this setup runs again on the next frame.
                    if (Game.loadingState != 3 && Game.loadingState != 4) {
                        // The status screen is shown at most once, because showProfile is cleared
                        // as it opens.
                        if (Game.showProfile && Game.saveValues[584] == 0) {
                            Game.nextMenu = 14;
                            // Menu 14 uses this as its title when byte 646 is 1.
                            Game.menuText[3] = Game.buildStatusText();
                            Game.menuVars[1] = 0;
                            Game.showProfile = false;
                        } else {
                            Game.nextMenu = 1;
                        }
                    } else {
                        Game.pressScreenKey(12);
                    }
                    Game.animFrame = 0;
                    break;
                }
                case 1: {
                    // cheat code: keys must be entered in the order of cheatKeys
                    if ((Game.keysPressed | Game.keysHeld) != 0) {
                        // Steps are tested in order within one frame, so several can advance at
                        // once. For example, progress 0 with keys 2 and 8 both down moves to 1 and
                        // then to 3 in the same frame. A key that matches no step leaves the
                        // progress unchanged.
                        for (int step = 1; step <= 4; step++) {
                            if (((Game.keysPressed | Game.keysHeld) & cheatKeys[step]) != 0
                                    && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                cheatProgress = cheatSteps[step];
                                if (cheatProgress == cheatComplete) {
                                    // Every completion toggles the flag, and the save writes run
                                    // on both toggles. Int 541 becomes -1, which sets every unlock
                                    // bit menu 10 reads, and bytes 545/546 become 255, which
                                    // enables both list masks.
                                    Game.cheatEnabled = !Game.cheatEnabled;
                                    Game.setInt(541, -1);
                                    Game.setByte(545, 255);
                                    Game.setByte(546, 255);
                                    for (int slot = 0; slot < 4; slot++) {
                                        Game.setByte(585 + slot, 15);
                                    }
                                    cheatProgress = 0;
                                    // Progress restarts from zero, and the on/off message is shown
                                    // for 10 drawn frames.
                                    cheatTimer = 10;
                                }
                            }
                        }
                    }
                    // Without the extended entry, selections from 3 upward shift by one so that
                    // item numbers mean the same in both layouts. For example, a non-extended
                    // selection of 3 becomes item 4 and presses screen key 12.
                    int item = Game.selection;
                    if (!Dialog.isExtended() && item >= 3) {
                        item++;
                    }
                    if (dialogResult > 0) {
                        // Only a dialog opened by item 7 clears dialogOpen.
                        if (item == 7) {
                            dialogOpen = false;
                        }
                        if (dialogResult == 2 && item == 7) {
                            Game.resetOverlay();
                            // When the result is 2, this clears bit 0 of Game.flags after the
                            // overlay reset.
                            Game.flags &= ~1;
                        }
                        dialogResult = 0;
                        Game.setSoftKeys(-5, -5);
                        System.out.println("dialog...........");
                        // The frame ends here, so a selection made on the same frame as a dialog
                        // result is not acted on.
                        break;
                    }
                    if (Game.isSelected()) {
                        // Item 3 leaves the menu without this confirm sound.
                        if (item != 3) {
                            Game.playSound(3);
                        }
                        if (item == 0) {
                            // Item 0 goes to menu 4 when byte 646 is 1. Otherwise it loads
                            // directly only when string 7 is non-empty, byte 13 is not 2 and short
                            // 14 is not 1900; in every other case menu 15 loads and routes by the
                            // same three tests.
                            if (Game.getByte(646) == 1) {
                                Game.nextMenu = 4;
                            } else if (Game.getString(7).length() != 0 && Game.getByte(13) != 2
                                    && Game.getShort(14) != 1900) {
                                loadSaveData();
                            } else {
                                Game.nextMenu = 15;
                                Game.animFrame = 0;
                                Game.setSoftKeys(-5, -5);
                            }
                        } else if (item == 1) {
                            Game.playSound(3);
                            Game.loadMode = 1;
                            Game.nextMenu = 6;
                        } else if (item == 2) {
                            Game.pressScreenKey(1000);
                        } else if (item == 3) {
                            Game.resetOverlay();
                            // Key 56 is released and key 6 pressed before popGameState; menu 13
                            // also presses key 6 just before it leaves.
                            Game.pressKey(56, false);
                            Game.pressKey(6, true);
                            Game.popGameState();
                        } else if (item == 4) {
                            Game.pressScreenKey(12);
                            Game.animFrame = 0;
                        } else if (item == 5) {
                            Game.pressScreenKey(11);
                        } else if (item == 6) {
                            Game.pressScreenKey(10);
                        } else if (item == 7) {
                            // The dialog opened here shows text 292, and list highlights stay off
                            // until its result arrives through dialogResult.
                            dialogOpen = true;
                            pendingTextId = 292;
                            Game.pressScreenKey(41);
                        }
                    }
                    break;
                }
                case 2: {
                    Game.category = 0;
                    updateBackground();
                    // Because this is cleared just before the title is chosen, the title is 604 in
                    // category mode and 606 otherwise.
                    Game.firstListChosen = false;
                    Game.animFrame = 0;
                    Game.setTitleVisible(true);
                    int titleId;
                    if (categoryMode) {
                        titleId = 604;
                    } else if (Game.firstListChosen) {
                        titleId = 605;
                    } else {
                        titleId = 606;
                    }
                    Game.setTitle("", Game.strings[titleId]);
                    Game.nextMenu = 3;
                    Game.setSoftKeys(-2, -5);
                    // The masks are read again each time menu 2 runs, so the cheat's writes take
                    // effect on the next visit.
                    firstListMask = Game.getByte(545);
                    secondListMask = Game.getByte(546);
                    Game.animFrame = 0;
                    break;
                }
                case 3:
                    // Style 0 is the carousel, 1 the first list and 2 the second list.
                    Game.menuStyle = categoryMode ? 0 : Game.firstListChosen ? 1 : 2;
                    if (Game.softKey == 1) {
                        Game.nextMenu = 6;
                        break;
                    }
                    if (categoryMode) {
                        // Moving forward wraps from 5 back to 0; moving back wraps from 0 to 5, so
                        // the cursor always stays within the six categories.
                        if ((Game.keysPressed & 0x10040) != 0) {
                            if (++Game.categoryCursor > 5) {
                                Game.categoryCursor = 0;
                            }
                            slideOffset = 66;
                            Game.playSound(1);
                        } else if ((Game.keysPressed & 0x8010) != 0) {
                            slideOffset = -66;
                            if (--Game.categoryCursor < 0) {
                                Game.categoryCursor = 5;
                            }
                            Game.playSound(1);
                        } else {
                            // The arithmetic shift rounds negatives down, and -1 >> 1 stays -1, so
                            // the increment is needed for negative values to reach 0. For example,
                            // 66 goes 33, 16, 8, 4, 2, 1, 0, and -66 goes -32, -15, -7, -3, -1, 0.
                            slideOffset >>= 1;
                            if (slideOffset < 0) {
                                slideOffset++;
                            }
                        }
                        // A frame without a confirm key from this mask or soft key 2 ends here.
                        if ((Game.keysPressed & 0x40020) == 0 && Game.softKey != 2) {
                            break;
                        }
                        Game.playSound(3);
                        confirmCategory();
                        break;
                    }
                    // Switching is allowed only when the target list has at least one enabled
                    // entry.
                    if ((Game.keysPressed & 0x8010) != 0 && firstListMask != 0) {
                        Game.firstListChosen = true;
                        Game.setTitle("", Game.strings[605]);
                        break;
                    }
                    if ((Game.keysPressed & 0x10040) != 0 && secondListMask != 0) {
                        Game.firstListChosen = false;
                        Game.setTitle("", Game.strings[606]);
                        break;
                    }
                    if ((Game.keysPressed & 0x40020) == 0 && Game.softKey != 2) {
                        break;
                    }
                    // The arrays are chosen by reference; menu 8 tests this identity to pick the
                    // matching mask.
                    currentList = Game.firstListChosen ? firstList : secondList;
                    Game.nextMenu = 8;
                    Game.playSound(3);
                    break;
                case 4: {
                    Game.initMenu(0, 2, 0, 255);
                    Game.menuText[4] = Game.strings[632];
                    Game.menuText[5] = Game.strings[633];
                    Game.animFrame = 0;
                    Game.setTitleVisible(true);
                    Game.setBackdrop(100, 720);
                    Game.setTitle("", Game.strings[631]);
                    Game.setSoftKeys(-2, -5);
                    Game.nextMenu = 5;
                    Game.menuStyle = 0;
                    byte slot = Game.getByte(565);
                    // Addition binds tighter than the shift, so this is the average of the two
                    // bytes. For example, 60 and 40 give 100 - 50 = 50.
                    gaugeValue = 100 - (Game.getByte(547 + slot) + Game.getByte(556 + slot) >> 1);
                    Game.animFrame = 0;
                    break;
                }
                case 5:
                    if (Game.isSelected()) {
                        Game.playSound(3);
                        // The pause blocks the calling thread for half a second, and any exception
                        // from it is ignored.
                        if (Game.delayTransitions) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        if (Game.selection == 0) {
                            Game.loadMode = 0;
                            // Category -1 falls outside the drawable range, so the draw pass uses
                            // background 0.
                            Game.category = -1;
                            Game.setTimer(1, 60);
                            Game.pressKey(7, false);
                            Game.popGameState();
                            break;
                        }
                        // Any other selection starts a new game: two ints and two shorts in the
                        // save data are zeroed before key 100 is pressed.
                        Game.loadMode = 0;
                        pendingAction = -1;
                        Game.setTimer(1, 60);
                        Game.newGame = true;
                        Game.setInt(568, 0);
                        Game.setShort(566, 0);
                        Game.setInt(574, 0);
                        Game.setShort(572, 0);
                        Game.pressKey(100, true);
                        Game.popGameState();
                        break;
                    }
                    if (Game.softKey == 1) {
                        // Going back to menu 0 rebuilds the main menu texts from scratch.
                        Game.nextMenu = 0;
                    }
                    break;
                case 6:
                    Game.initMenu(0, 2, 0, 255);
                    Game.menuText[4] = Game.strings[600];
                    Game.menuText[5] = Game.strings[601];
                    Game.setTitleVisible(true);
                    Game.setBackdrop(100, 720);
                    Game.setTitle("", Game.strings[631]);
                    Game.setSoftKeys(-2, -5);
                    Game.nextMenu = 7;
                    Game.menuStyle = 0;
                    Game.animFrame = 0;
                    break;
                case 7:
                    if (Game.isSelected()) {
                        categoryMode = Game.selection == 0;
                        Game.nextMenu = 2;
                        Game.playSound(3);
                        break;
                    }
                    if (Game.softKey == 1) {
                        Game.nextMenu = 0;
                    }
                    break;
                case 8: {
                    // This value is replaced by 9 further down in the same case before the frame
                    // ends.
                    Game.nextMenu = 8;
                    int listMask = currentList == firstList ? firstListMask : secondListMask;
                    Game.initMenu(0, currentList.length, 0, listMask);
                    for (int n = 0; n < currentList.length; n++) {
                        // Item ids start at 15, so id 17 shows strings[2].
                        Game.menuText[4 + n] = Game.strings[0 + (currentList[n] - 15)];
                    }
                    Game.setTitleVisible(true);
                    Game.setBackdrop(100, 720);
                    Game.setTitle("", Game.strings[71]);
                    Game.setSoftKeys(-2, -5);
                    Game.category = 0;
                    updateBackground();
                    Game.nextMenu = 9;
                    Game.animFrame = 0;
                    break;
                }
                case 9:
                    if (Game.isSelected()) {
                        Game.playSound(3);
                        int chosen = Game.selection;
                        Game.nextMenu = 12;
                        Game.category = categoryOf(currentList[chosen]);
                        selectedItem = currentList[chosen];
                        // The sub-category is the id's position within its group of three. For
                        // example, id 22 gives (22 - 15) % 3 = 1.
                        Game.subCategory = (selectedItem - 15) % 3;
                        updateBackground();
                        break;
                    }
                    if (Game.softKey == 1) {
                        Game.nextMenu = 2;
                    }
                    break;
                case 10: {
                    // Multiplication binds first, then the shift, then the mask, so four bits are
                    // read starting at bit category * 3. For example, category 2 reads bits 6 to
                    // 9. After the cheat sets int 541 to -1, every entry is unlocked.
                    int unlocked = Game.getInt(541) >> Game.category * 3 & 0xf;
                    Game.initMenu(0, 3, 0, unlocked);
                    // Locked entries keep the placeholder from menuText[2]; only the entries whose
                    // bits are set get their real label.
                    Game.menuText[4] = Game.menuText[2];
                    Game.menuText[5] = Game.menuText[2];
                    Game.menuText[6] = Game.menuText[2];
                    if ((unlocked & 1) != 0) {
                        Game.menuText[4] = Game.strings[indexFromKey(Game.category * 3 + 0)];
                    }
                    if ((unlocked & 2) != 0) {
                        Game.menuText[5] = Game.strings[indexFromKey(Game.category * 3 + 0 + 1)];
                    }
                    if ((unlocked & 4) != 0) {
                        Game.menuText[6] = Game.strings[indexFromKey(Game.category * 3 + 0 + 2)];
                    }
                    Game.setTitleVisible(true);
                    Game.setBackdrop(100, 720);
                    // Title 71 is used only when all three low bits are set; otherwise title 174
                    // is used.
                    Game.setTitle("", Game.strings[(unlocked & 7) == 7 ? 71 : 174]);
                    Game.setSoftKeys(-2, -5);
                    Game.nextMenu = 11;
                    Game.animFrame = 0;
                    break;
                }
                case 11:
                    if (Game.isSelected()) {
                        Game.playSound(3);
                        Game.subCategory = Game.selection;
                        Game.menuText[1] = Game.menuText[4 + Game.subCategory];
                        // This is the inverse of the sub-category formula in menu 9. For example,
                        // category 1 with sub-category 2 gives item id 20.
                        selectedItem = 15 + Game.category * 3 + Game.subCategory;
                        Game.nextMenu = 12;
                        break;
                    }
                    if (Game.softKey == 1) {
                        Game.nextMenu = 2;
                    }
                    break;
                case 12:
                    Game.initMenu(0, 3, 0, 255);
                    Game.menuText[4] = Game.strings[75];
                    Game.menuText[5] = Game.strings[76];
                    Game.menuText[6] = Game.strings[77];
                    Game.setTitleVisible(true);
                    Game.setFrameImage(100, 720);
                    Game.setTitle("", Game.strings[73]);
                    Game.setSoftKeys(-2, -5);
                    Game.nextMenu = 13;
                    Game.animFrame = 0;
                    break;
                case 13:
                    if (Game.isSelected()) {
                        Game.setTimer(1, 90);
                        // Difficulty is the row index, 0 to 2, from the three entries built in
                        // menu 12.
                        Game.difficulty = Game.selection;
                        // The item id key is pressed first, then keys 13 and 6, and only then is
                        // the game state popped.
                        Game.pressKey(selectedItem, true);
                        Game.pressKey(13, true);
                        Game.pressKey(6, true);
                        Game.popGameState();
                        Game.playSound(3);
                        if (Game.delayTransitions) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        break;
                    }
                    if (Game.softKey == 1) {
                        // Back returns to returnMenu in category mode and to the list in menu 8
                        // otherwise.
                        Game.nextMenu = categoryMode ? returnMenu : 8;
                    }
                    break;
                case 14:
                    // Titles and images are set on the first frame only; the increment keeps them
                    // from being set again.
                    if (Game.menuVars[1] == 0) {
                        Game.setTitleVisible(true);
                        if (Game.getByte(646) == 1) {
                            Game.setTitle("", Game.menuText[3]);
                        } else {
                            Game.setTitle("", Game.strings[629]);
                        }
                        Game.setBackdrop(100, 1221);
                        Game.setFrameImage(100, 720);
                        Game.menuVars[1]++;
                    }
                    if ((Game.keysPressed | Game.keysHeld) != 0) {
                        // When byte 646 is not 1, the first key press swaps in hint text 630, and
                        // a later press leaves to menu 1.
                        if (Game.getByte(646) != 1 && !hintShown) {
                            Game.setTitle("", Game.strings[630]);
                            hintShown = true;
                        } else {
                            Game.setTitleVisible(false);
                            Game.nextMenu = 1;
                        }
                    }
                    break;
                case 15:
                    loadSaveData();
                    // Routes by the same three tests that item 0 uses. If none of them holds,
                    // nextMenu stays 15, so the load runs again on the next frame.
                    if (Game.getString(7).length() == 0) {
                        Game.nextMenu = 0;
                    } else if (Game.getByte(13) == 2) {
                        Game.nextMenu = 2;
                    } else if (Game.getShort(14) == 1900) {
                        Game.nextMenu = 4;
                    }
                    loadState = -2;
                    break;
                case 16:
                    Game.pressScreenKey(12);
                    Game.nextMenu = 3;
                    break;
                default:
                    break;
            }
        }
        // Nothing is drawn while loadingState is positive, and menu 15 returns before any
        // painting, including finishFrame.
        if (mode == 2 && Game.loadingState <= 0) {
            if (Game.currentMenu == 15) {
                return;
            }
            int itemCount = Game.itemCount;
            int selected = Game.selection;
            // Negative categories and categories 5 and 6 all fall back to background 0.
            int backgroundCategory = Game.category >= 0 && Game.category != 5 && Game.category != 6 ? Game.category : 0;
            Game.graphics.setClip(0, 0, 480, 800);
            Game.drawCategoryBackground(backgroundCategory);
            // The scrolling background is clipped to the area below y = 61.
            Game.graphics.setClip(0, 61, 480, 739);
            updateBackground();
            drawBackground(Game.graphics, Game.scrollX, Game.scrollY, 0, 800, 0);
            Game.graphics.setClip(0, 0, 480, 800);
            Game.fonts[0].setPalette(6);
            Game.fonts[0].drawString(Game.graphics, Game.dateText, 478, 20, 24);
            switch (Game.currentMenu) {
                case 0:
                case 1:
                case 14: {
                    Game.fonts[0].setPalette(6);
                    Game.fonts[10].setPalette(0);
                    int y = 116;
                    if (Game.logEvents) {
                        // touch grid for the number keys; cheat keys send their key code
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                boolean cheatKey = false;
                                for (int n = 0; n < cheatKeys.length; n++) {
                                    // For example, row 0, column 0 gives 49, which is
                                    // cheatKeyCodes[0], so that cell sends 49; row 0, column 1
                                    // gives 50, which is absent, so that cell sends 0.
                                    if (cheatKeyCodes[n] == 48 + row * 3 + col + 1) {
                                        cheatKey = true;
                                    }
                                }
                                // The nine cells, ids 8 to 16, are 160 by 266 each and together
                                // cover 480 by 798.
                                Game.setTouchKey(8 + row * 3 + col, col * 160, row * 266, 160, 266, 1,
                                        cheatKey ? 48 + row * 3 + col + 1 : 0);
                            }
                        }
                    }
                    // y runs 116, 175, 273, 374 and then 384, where the first list row is drawn;
                    // the reset to 175 below gives the same value as this step.
                    y += 59;
                    Game.drawButton(240, 134, selected == 0 ? 0 : 5, selected == 0);
                    Game.setTouchArea(0, 20, 131, 440, 88, 2);
                    if (Game.getByte(646) != 0) {
                        // The touch area for item 1 is set only when byte 646 is non-zero.
                        Game.setTouchArea(1, 20, 270, 440, 88, 2);
                        y = 175;
                    }
                    Game.fonts[0].drawString(Game.graphics, Game.menuText[4], 177, 170, 2);
                    // The avatar is drawn with the changed flag whenever the live profile id
                    // differs from saved byte 641.
                    profileChanged = Game.profileId != Game.getByte(641);
                    Game.drawingMenuIcon = true;
                    Game.drawAvatar(65, 181, Game.avatarId, profileChanged);
                    Game.drawingMenuIcon = false;
                    y += 98;
                    Game.drawButton(240, 273, selected == 1 ? 0 : 5, selected == 1);
                    Game.fonts[0].drawString(Game.graphics, Game.menuText[5], 193, 314, 3);
                    Game.sprites[0].drawFrame(Game.graphics, 17, 361, 272, 0, 0, 0);
                    if (Game.getByte(646) == 0) {
                        Game.sprites[0].drawFrame(Game.graphics, 30, 0, 291, 0, 0, 0);
                    }
                    // keep the selected entry inside the six visible list rows
                    if (selected >= 2) {
                        // For example, with the window starting at 2 and 9 selected, 9 is not
                        // below 8, so the window starts at 9 - 6 + 1 = 4 and shows rows 4 to 9.
                        // Selecting 3 while the window starts at 4 moves the start to 3.
                        if (selected < Game.menuVars[0] + 6) {
                            if (selected < Game.menuVars[0]) {
                                Game.menuVars[0] = selected < 2 ? 2 : selected;
                            }
                        } else {
                            Game.menuVars[0] = selected - 6 + 1;
                        }
                    } else {
                        Game.menuVars[0] = 2;
                    }
                    y += 101;
                    y += 10;
                    // At most six rows are drawn, and never past itemCount.
                    for (int n = Game.menuVars[0]; n < Game.menuVars[0] + 6 && n < Game.itemCount; n++) {
                        // Items 0 and 1 are the large buttons, so list rows are highlighted only
                        // from index 2, and only while no dialog is open.
                        boolean highlighted = selected >= 2 && n == selected && !dialogOpen;
                        Game.drawListButton(240, y, highlighted ? 0 : 5, highlighted);
                        if (Dialog.isExtended()) {
                            // In the extended layout, row 3 uses palette 10.
                            Game.fonts[0].setPalette(n == 3 ? 10 : 6);
                        }
                        Game.fonts[0].drawString(Game.graphics, Game.menuText[4 + n], 240, y + 17 + 0, 17);
                        // The marker shows on 4 of every 8 frames while byte 18 is 1.
                        if (Dialog.isExtended() && n == 3 && Game.getByte(18) == 1 && Game.frameCount % 8 < 4) {
                            Game.sprites[1].drawFrame(Game.graphics, 0, 4, y + 19, 0, 0, 0);
                        }
                        // With byte 646 at 0, row 2 gets an extra sprite and no touch area.
                        if (Game.getByte(646) == 0 && n == 2) {
                            Game.sprites[0].drawFrame(Game.graphics, 30, 450, y + 2 - 0, 0, 0, 0);
                        }
                        if (Game.getByte(646) != 0 || n != 2) {
                            Game.setTouchArea(n, 23, y - 2 - 1, 434, 62, 2);
                        }
                        y += 69;
                    }
                    if (selected > 0) {
                        // With six rows, y ends at 384 + 6 * 69 = 798, which puts the up arrow at
                        // 290 and the down arrow at 795.
                        Game.drawArrow(Game.fonts[10], 0, 240, y - 504 - 3 - 1 - 0, 0, -1, 8);
                    }
                    if (selected < itemCount - 1) {
                        Game.drawArrow(Game.fonts[10], 1, 240, y - 5 + 3 - 1, 0, 1, 8);
                    }
                    Game.graphics.setClip(0, 0, 480, 800);
                    break;
                }
                case 2:
                case 3: {
                    if (categoryMode) {
                        drawPanel(9283295, 48, 90, false);
                    }
                    if (categoryMode) {
                        Game.fonts[0].drawString(Game.graphics, Game.strings[600], 240, 58, 17);
                        for (int n = 0; n < 6; n++) {
                            int rowY = 105 + n * 71;
                            // Six option rows are drawn 71 pixels apart from y = 105; the
                            // highlight follows categoryCursor.
                            Game.drawOptionButton(n, 274, rowY, Game.categoryCursor == n ? 0 : 5, Game.categoryCursor == n);
                            Game.sprites[0].drawFrame(Game.graphics, 9 + n, 71, rowY + 28 - 19, 0, 0, 0);
                            Game.fonts[0].drawString(Game.graphics, Game.strings[58 + n], 274, rowY + 28, 3);
                        }
                    } else {
                        drawPanelRect(9283295, 0, 480, 67, 109, false);
                        Game.fonts[0].drawString(Game.graphics, Game.strings[601], 240, 77, 17);
                        for (int n = 0; n < 2; n++) {
                            int rowY = 111 + n * 71;
                            // Row 0 is highlighted for the first list and row 1 for the second
                            // list.
                            int chosen = Game.firstListChosen ? 0 : 1;
                            Game.drawOptionButton(n, 274, rowY, chosen == n ? 0 : 5, chosen == n);
                            Game.sprites[0].drawFrame(Game.graphics, 15 + n, 71, rowY + 28 - 19, 0, 0, 0);
                            Game.fonts[0].drawString(Game.graphics, Game.strings[602 + n], 274, rowY + 28, 3);
                        }
                    }
                    Game.setSoftKeys(-2, -5);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    System.out.println(new StringBuffer().append(" coming here ****************** ")
                            .append(Game.currentMenu).toString());
                    int y = 72;
                    y += 100;
                    // centerTitle is set only around the setTitle call, so it does not affect
                    // other title drawing.
                    Game.centerTitle = true;
                    switch (selected) {
                        case 0:
                            Game.setTitle("", Game.strings[634]);
                            break;
                        case 1:
                            Game.setTitle("", Game.strings[635]);
                            break;
                        default:
                            break;
                    }
                    Game.centerTitle = false;
                    // Rows start at y = 172 and are 125 pixels apart.
                    for (int n = 0; n < itemCount; n++) {
                        Game.drawItemButton(n, 240, y + 2 + 1, n == selected ? 0 : 5, n == selected);
                        int textX = 240;
                        int textY = y + 30 + 0;
                        int anchor = 1;
                        // In menu 5, row 0 draws the avatar with its text placed to the right, and
                        // row 1 draws the gaugeValue meter with its text to the left.
                        if (Game.currentMenu == 5) {
                            if (n == 0) {
                                Game.drawingMenuIcon = true;
                                Game.drawAvatar(65, 224, Game.avatarId, true);
                                Game.drawingMenuIcon = false;
                                textX = 353;
                                anchor = 8;
                            } else if (n == 1) {
                                drawMeter(Game.sprites[2], 415, 352, gaugeValue, false);
                                textX = 127;
                                anchor = 4;
                            }
                        }
                        textY += 3;
                        // Bit 0x10 is added to whichever anchor the row chose.
                        int textAnchor = anchor | 0x10;
                        int textOffset = 0;
                        // An extra x shift is applied only to row 0 of menus 4 and 5: 60 for
                        // scenes 5 and 6, 35 for scenes 1, 3 and 4, and 0 for any other scene.
                        if (Game.currentMenu != 4 && Game.currentMenu != 5 || n != 0) {
                            textOffset += 0;
                        } else if (Game.sceneIndex != 5 && Game.sceneIndex != 6) {
                            if (Game.sceneIndex != 3 && Game.sceneIndex != 1 && Game.sceneIndex != 4) {
                                if (Game.sceneIndex == 0 || Game.sceneIndex == 2) {
                                    textOffset += 0;
                                }
                            } else {
                                textOffset += 35;
                            }
                        } else {
                            textOffset += 60;
                        }
                        System.out.println(new StringBuffer().append(" stringXOffset  ").append(textOffset).toString());
                        System.out.println(new StringBuffer().append(" n is  ").append(n)
                                .append("  MENU_VAR_ITEM_TEXT_ARRAY(n) ").append(Game.menuText[4 + n]).toString());
                        Game.fonts[0].setPalette(6);
                        Game.fonts[0].drawString(Game.graphics, Game.menuText[4 + n], textX + textOffset + 0, textY, textAnchor);
                        y += 110;
                        y += 15;
                    }
                    break;
                }
                case 8:
                case 9:
                    drawListItems(72, 0, itemCount);
                    break;
                case 10:
                case 11:
                    Game.graphics.setClip(0, 0, 480, 800);
                    // The header uses frame 9 + category and string 58 + category, the same entry
                    // the carousel showed for that category.
                    Game.sprites[0].drawFrame(Game.graphics, 9 + Game.category, 211, 97, 0, 0, 0);
                    Game.fonts[0].drawString(Game.graphics, Game.strings[58 + Game.category], 240, 154, 17);
                    drawListItems(211, Game.category, itemCount);
                    break;
                case 12:
                case 13: {
                    Game.sprites[0].drawFrame(Game.graphics, 9 + Game.category, 211, 80, 0, 0, 0);
                    // Item ids count from 15, so this index selects the item name.
                    int itemIndex = selectedItem - 15;
                    Game.fonts[0].drawString(Game.graphics, Game.strings[0 + itemIndex], 240, 137, 17);
                    int y = 194;
                    Game.fonts[0].setPalette(6);
                    for (int n = 0; n < itemCount; n++) {
                        // The selected level button uses the category as its palette; the other
                        // buttons use palette 5.
                        Game.drawLevelButton(n, 240, y + 2 + 1, n == selected ? Game.category : 5, n == selected);
                        int textY = y + 2 + 0 - 0 - -20;
                        Game.fonts[0].drawString(Game.graphics, Game.menuText[4 + n], 240, textY, 17);
                        // Scores are 4-byte ints, with three per sub-category and nine per
                        // category. For example, category 1, sub-category 2, row 0 reads 301 + (9
                        // + 6 + 0) * 4 = 361.
                        int score = Game.getInt(301 + (Game.category * 3 * 3 + Game.subCategory * 3 + n) * 4);
                        Game.fonts[0].drawNumber(Game.graphics, score, 465, textY, 24);
                        y += 66;
                    }
                    break;
                }
                default:
                    break;
            }
            Game.drawSoftKeys(Game.graphics, Game.category, 170);
            if (cheatTimer > 0) {
                Game.fonts[0].setPalette(10);
                Game.fonts[0].drawString(Game.graphics, Game.cheatEnabled ? "cheat is on" : "cheat is off", 240,
                        800 - (10 - cheatTimer), 3);
                cheatTimer--;
            }
            Game.finishFrame();
        }
    }
}
