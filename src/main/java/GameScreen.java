/*
 * Static scene handlers drive the startup flow: loading and unloading of sprite and sound lists,
 * the language check and choice, the logo and splash screens, and the planet and stage pick with
 * save-slot drawing. Each handler takes an event code: 0 on entry, 1 on update, 2 on paint, and 3
 * for loadingScene only. Shared static fields carry state between handlers. currentScene is read
 * when a load starts and reused by unloading, and lastCategory records the planet whose common
 * resources were prepared. A handler moves on by calling GameCanvas.pushScreen and then
 * GameCanvas.popScreen, in that order.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Scene being loaded or unloaded. loadingScene sets it at event 0 from GameCanvas.peekNextKey, and
     * loadingScene event 3 and unloadingScene read it later, so it must not change between those
     * calls.
     */
    public static int currentScene;
    /**
     * Planet for which the common sprite list and theme colors were last prepared. Loading and
     * unloading compare it with GameCanvas.colorOffset to decide whether the common resources must be
     * rebuilt or released.
     */
    public static int lastCategory;
    /**
     * Copy of setting 20, the index stored by languageSelect, taken just before a text pack is
     * picked.
     */
    public static int cursor2;
    /**
     * Two colors per planet, sky top then sky bottom: planet n reads entries 2n and 2n+1.
     */
    public static final int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535,
            7967};
    /**
     * Updates counted by unloadingScene since its event 0, which resets it.
     */
    public static int tickCounter;
    static int idleFrames;
    static int maxInputLength = 15;
    static int inputPos = 0;
    public static int menuItemCount;

    public static int scrollY;
    public static int scrollMax;
    public static int highlightFrame;
    public static int dialogType;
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
    public static final byte[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static boolean tutorialActive;
    static boolean directReturn;
    /**
     * Number of splash paints so far. splashScene sets splashFinished once this exceeds 5.
     */
    static int pendingRedraws;
    static boolean splashFinished;
    /**
     * Planet whose theme colors applyPlanetColors last set, so repeat calls for the same planet do
     * nothing.
     */
    static int lastPlanet;
    static int[] unlockScreensLevel1;
    static int[] unlockScreensLevel2;
    /**
     * Set by pickPlanet: 2 after a random pick, 10 after a direct choice.
     */
    static int returnMode;
    static boolean orderShuffled;
    static byte[] saveData;
    static byte[] backupData;
    static boolean saveLoaded;
    static String[] rankNames;
    static String[] rankScores;
    static int rankCount;
    static int statusTimer;
    static String messageText;
    static int messageX;
    static int messageY;
    static int messageTimer;
    static boolean blinkOn;
    static int fadeLevel;
    static boolean fading;
    static boolean shaking;
    static int offsetX;
    static int offsetY;
    static int targetX;
    static int targetY;
    static boolean arrowLeftShown;
    static boolean arrowRightShown;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;

    static {
        // Only the static-field assignments in this block last beyond it. getAppProperty returns
        // null for any attribute absent from the descriptor or manifest.
        String[] urls = {((MIDlet) GloftMBRC.instance).getAppProperty("URL-PHBJ"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-LMNS"), ((MIDlet) GloftMBRC.instance).getAppProperty("URL-PSDK"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-BRAIN"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-OPERATOR")};
        String[] softLabels = {null, "2", null, "4", "OK", "6", null, "8", null};
        int[] softKeyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
        String[] digitLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
        int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
        dialogOpen = false;
        // -1 matches no planet from 0 up, so the first applyPlanetColors call for such a planet
        // always sets the theme colors.
        lastPlanet = -1;
        // These are the same level numbers that keyMapPairs lists: the two here are paired there
        // with 1, and the three bonus levels with 2.
        unlockScreensLevel1 = new int[]{15, 24};
        unlockScreensLevel2 = new int[]{29, 20, 17};
        fullScreen = false;
        highlightColors = new int[]{0, 1, 2, 3, 4};
        clockText = "";
        blinkFrame = 0;
        animFrame = 0;
        screenSize = new int[]{800, 500};
        barFillColors = new int[]{16776960, 16711680};
        barTopColors = new int[]{16777114, 16751258};
        int[] skyColors = {3692177, 8794430, 7689500, 2973241, 9253345};
        int[] groundColors = {3957247, 10892089, 14925343, 3397177, 10050038};
        int[] lightColors = {6210303, 16729689, 16765505, 9699169, 6098851};
        int[] deepColors = {435199, 14241374, 11824433, 1292120, 10050038};
        int[] darkColors = {418553, 12331838, 8668439, 166461, 6098851};
        int[] paleColors = {7328255, 15967151, 15969657, 6091920, 13280255};
    }

    // event 0 prepares the resource lists, 1 loads step by step, 2 paints, 3 records the loaded planet
    public static void loadingScene(int event) {
        if (event == 0) {
            // The target scene is read first because the common-resource test and the switch below
            // both depend on it.
            currentScene = GameCanvas.peekNextKey();
            // Common sprites and sky colors are rebuilt for scene 6, for scenes 8 to 12, or when
            // the planet differs from lastCategory. Any other scene loaded on the same planet keeps
            // what is already set up.
            if (currentScene == 6 || lastCategory != GameCanvas.colorOffset || currentScene >= 8 && currentScene <= 12) {
                // Only the planet-change case reaches here. Scene 8, and scenes 6 and 9 to 12, get
                // fixed sky colors in the branches below instead of planet colors.
                if (currentScene != 6 && (currentScene < 8 || currentScene > 12)) {
                    if (GameCanvas.colorOffset < 6) {
                        GameCanvas.groupBCount = 1;
                        GameCanvas.groupBTypes = new int[]{22, 1};

                        // There is no case for planet 5, so it keeps whatever theme colors were
                        // set before.
                        switch (GameCanvas.colorOffset) {
                            case 0:
                                GameCanvas.bgTopColor = 12254207;
                                GameCanvas.bgBottomColor = 3187197;
                                break;
                            case 1:
                                GameCanvas.bgTopColor = 16376288;
                                GameCanvas.bgBottomColor = 15557710;
                                break;
                            case 2:
                                GameCanvas.bgTopColor = 16377803;
                                GameCanvas.bgBottomColor = 12290841;
                                break;
                            case 3:
                                GameCanvas.bgTopColor = 13434850;
                                GameCanvas.bgBottomColor = 445573;
                                break;
                            case 4:
                                GameCanvas.bgTopColor = 15523580;
                                GameCanvas.bgBottomColor = 13392636;
                                break;
                        }

                        if (GameCanvas.colorOffset >= 0) {
                            // Example: planet 2 reads palette[4] and palette[5].
                            GameCanvas.spareCounterA = palette[(GameCanvas.colorOffset << 1)];
                            GameCanvas.spareCounterB = palette[(GameCanvas.colorOffset << 1) + 1];
                        }
                    }
                } else if (currentScene == 8) {
                    GameCanvas.groupBCount = 1;
                    GameCanvas.groupBTypes = new int[]{22, 1};
                    GameCanvas.spareCounterA = 5328205;
                    GameCanvas.spareCounterB = 6858447;
                } else {
                    GameCanvas.groupBCount = 1;
                    GameCanvas.groupBTypes = new int[]{22, 1};
                    GameCanvas.spareCounterA = 16089387;
                    GameCanvas.spareCounterB = 6858447;
                }
            }

            // Sprite lists hold pairs of values, and the count gives the number of pairs; case 15,
            // for instance, lists four values for a count of 2. Sound slots that are never
            // assigned keep 0 from array creation.
            switch (currentScene) {
                case 2:
                    GameCanvas.groupACount = 20;
                    // 40 values make the 20 pairs given by groupACount.
                    GameCanvas.groupATypes = new int[]{1, 11, 2, 255, 3, 1, 5, 4, 6, 5, 7, 5, 8, 1, 9, 15, 10, 4, 11, 1, 12, 3, 14, 1, -1, 0, 16, -1, 17, 1, 18, -1, 19, 1, 21, 1, 20, 1, 4, 1};
                    break;
                case 3:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{0, 1};
                    GameCanvas.reloading = false;
                    break;
                case 5:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{52, 1, 53, 1};
                    GameCanvas.objectCount = 1;
                    // groupFTypes and soundIds are parallel arrays of length objectCount, so slot
                    // i pairs a sound id with a channel.
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[0] = 25;
                    GameCanvas.soundIds[0] = 0;
                    GameCanvas.reloading = true;
                    break;
                case 6:
                    GameCanvas.groupCCount = 3;
                    GameCanvas.groupCTypes = new int[]{23, 1, 24, 1, 57, 1};
                    GameCanvas.objectCount = 5;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[0] = 25;
                    GameCanvas.soundIds[0] = 3;
                    GameCanvas.groupFTypes[1] = 60;
                    GameCanvas.soundIds[1] = 0;
                    GameCanvas.soundIds[2] = 1;
                    GameCanvas.groupFTypes[3] = 61;
                    GameCanvas.soundIds[3] = 2;
                    break;
                case 8:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{23, 1};
                    GameCanvas.objectCount = 2;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[0] = 60;
                    GameCanvas.soundIds[0] = 0;
                    break;
                case 9:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{23, 1};
                    GameCanvas.objectCount = 2;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[0] = 60;
                    GameCanvas.soundIds[0] = 0;
                    break;
                case 10:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{23, 1};
                    GameCanvas.objectCount = 2;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[0] = 60;
                    GameCanvas.soundIds[0] = 0;
                    break;
                case 13:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{54, 1, 55, 3};
                    GameCanvas.objectCount = 5;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[1] = 70;
                    GameCanvas.soundIds[1] = 2;
                    GameCanvas.groupFTypes[2] = 71;
                    GameCanvas.soundIds[2] = 3;
                    GameCanvas.groupFTypes[3] = 72;
                    GameCanvas.soundIds[3] = 4;
                    GameCanvas.groupFTypes[4] = 73;
                    GameCanvas.soundIds[4] = 5;
                    break;
                case 140:
                case 141:
                case 14:
                    GameCanvas.groupCCount = 3;
                    // The list always holds four pairs. The count of 3 is raised to 4 only for
                    // scene 140, which then takes the fourth pair as well.
                    if (currentScene == 140) {
                        ++GameCanvas.groupCCount;
                    }
                    GameCanvas.groupCTypes = new int[]{23, 1, 13, 1, 56, 1, 57, 1};
                    GameCanvas.objectCount = 10;
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                    GameCanvas.soundIds = new int[GameCanvas.objectCount];
                    GameCanvas.groupFTypes[1] = 60;
                    GameCanvas.soundIds[1] = 0;
                    GameCanvas.groupFTypes[3] = 61;
                    GameCanvas.soundIds[3] = 2;
                    GameCanvas.groupFTypes[6] = 77;
                    GameCanvas.soundIds[6] = 4;
                    GameCanvas.groupFTypes[7] = 78;
                    GameCanvas.soundIds[7] = 4;
                    GameCanvas.groupFTypes[8] = 79;
                    GameCanvas.soundIds[8] = 4;
                    break;
                case 15:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{32, 255, 33, 1};
                    break;
                case 16:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{28, 255};
                    break;
                case 17:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{59, 1};
                    break;
                case 18:
                    GameCanvas.groupCCount = 3;
                    GameCanvas.groupCTypes = new int[]{40, 255, 41, 255, 42, 255};
                    break;
                case 19:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{44, 1};
                    break;
                case 20:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{26, 255, 27, 15};
                    break;
                case 21:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{38, 255, 39, 1};
                    break;
                case 22:
                    GameCanvas.groupCCount = 2;
                    GameCanvas.groupCTypes = new int[]{35, 1, 36, 1};
                    break;
                case 23:
                case 29:
                    // No scene sprites are loaded here; the sound table comes from the block after
                    // the switch.
                    GameCanvas.groupCCount = 0;
                    GameCanvas.groupCTypes = new int[0];
                    break;
                case 24:
                    GameCanvas.groupCCount = 3;
                    GameCanvas.groupCTypes = new int[]{29, 255, 30, 255, 31, 1};
                    break;
                case 25:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{43, 255};
                    break;
                case 26:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{37, 255};
                    break;
                case 27:
                    GameCanvas.groupCCount = 1;
                    GameCanvas.groupCTypes = new int[]{58, 1};
                    break;
                case 28:
                    GameCanvas.groupCCount = 0;
                    GameCanvas.groupCTypes = new int[0];
                    break;
                case 42:
                    GameCanvas.groupECount = 1;
                    // The pack index is 45 plus the stored index, so stored index 3 loads pack 48.
                    cursor2 = GameCanvas.readByte(20);
                    GameCanvas.groupETypes = new int[]{45 + cursor2};
                    GameCanvas.reloading = false;
                    break;
                case 43:
                    GameCanvas.reloading = false;
                    break;
                case 55:
                    GameCanvas.reloading = false;
                    break;
                case 106:
                    GameCanvas.groupECount = 2;
                    cursor2 = GameCanvas.readByte(20);
                    // Same language pack as scene 42, followed by pack 15.
                    GameCanvas.groupETypes = new int[]{45 + cursor2, 15};
                    break;
                default:
                    // Any scene without its own case loads no sounds.
                    GameCanvas.reloading = false;
            }

            // This runs after the switch, so for scenes 15 to 29 the fixed 15-slot table replaces
            // any sound table set above. Those scenes' cases set only sprites.
            if (currentScene >= 15 && currentScene <= 29) {
                GameCanvas.objectCount = 15;
                GameCanvas.groupFTypes = new int[GameCanvas.objectCount];
                GameCanvas.soundIds = new int[GameCanvas.objectCount];
                GameCanvas.groupFTypes[0] = 62;
                GameCanvas.soundIds[0] = 7;
                GameCanvas.groupFTypes[1] = 63;
                GameCanvas.soundIds[1] = 6;
                GameCanvas.groupFTypes[2] = 64;
                GameCanvas.soundIds[2] = 8;
                GameCanvas.groupFTypes[3] = 65;
                GameCanvas.soundIds[3] = 4;
                GameCanvas.groupFTypes[4] = 66;
                GameCanvas.soundIds[4] = 5;
                GameCanvas.groupFTypes[5] = 67;
                GameCanvas.soundIds[5] = 2;
                GameCanvas.groupFTypes[6] = 68;
                GameCanvas.soundIds[6] = 2;
                GameCanvas.groupFTypes[7] = 69;
                GameCanvas.soundIds[7] = 1;
                GameCanvas.groupFTypes[8] = 74;
                GameCanvas.soundIds[8] = 1;
                GameCanvas.groupFTypes[9] = 75;
                GameCanvas.soundIds[9] = 1;
                GameCanvas.groupFTypes[10] = 76;
                GameCanvas.soundIds[10] = 1;
                GameCanvas.groupFTypes[11] = 60;
                GameCanvas.soundIds[11] = 0;
                GameCanvas.groupFTypes[13] = 61;
                GameCanvas.soundIds[13] = 1;

                try {
                    System.out.println(" STOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDS ");
                } catch (Exception ignored) {
                }
            }
        }

        // loadNextResource is called once per update until it reports completion, which spreads loading
        // over many frames. Only after that does the handler advance.
        if (event == 1 && GameCanvas.loadNextResource()) {
            GameCanvas.popScreen();
        }

        if (event == 2) {
            GameCanvas.setPendingPointer(-5, -5);
            GameCanvas.paintLoading(GameCanvas.canvasGraphics);
        }

        // Repeats the event-0 test, so lastCategory is updated only by loads that rebuilt the common
        // resources. A later load on the same planet then skips that work.
        if (event == 3 && (
                currentScene == 6 || lastCategory != GameCanvas.colorOffset || currentScene >= 8 && currentScene <= 12
                )) {
            lastCategory = GameCanvas.colorOffset;
        }

    }

    /**
     * Frees the resources of the scene being left on entry, then waits a few updates before
     * advancing.
     */
    public static void unloadingScene(int event) {
        done:
        {
            if (event == 0) {
                // Scene resources are always freed. Common sprites are released only for scene 6
                // or after a planet change, and each sprite's data is cleared before the array is
                // dropped.
                GameCanvas.resetGame();
                if ((
                        currentScene == 6 || lastCategory != GameCanvas.colorOffset
                        )) {
                    // The null test sits in the loop condition, so a null groupBSprites array
                    // simply skips the loop.
                    for (int i = 0; GameCanvas.groupBSprites != null && i < GameCanvas.groupBSprites.length; ++i) {
                        if (GameCanvas.groupBSprites[i] != null) {
                            GameCanvas.groupBSprites[i].imageCache = null;
                        }
                    }

                    GameCanvas.groupBSprites = null;
                    GameCanvas.groupBTypes = null;
                }

                // Text data is dropped only when currentScene is 42.
                if (currentScene == 42) {
                    GameCanvas.groupEObjects = null;
                }

                // Restarts the wait counted at event 1.
                tickCounter = 0;
            }

            if (event == 1) {
                // Post-increment: counts 0 to 4 break out of the block, so popScreen runs on
                // the sixth update after entry.
                if (tickCounter++ < 5) {
                    break done;
                }

                GameCanvas.popScreen();
            }

            return;
        }
    }

    /**
     * Moves on to scene 43 as soon as it is entered; updates and paints do nothing.
     */
    public static void jumpAfterLanguage(int event) {
        if (event == 0) {
            GameCanvas.pushScreen(43, false);
            GameCanvas.popScreen();
        }
    }

    /**
     * Moves on to scene 2 as soon as it is entered.
     */
    public static void jumpToBoot(int event) {
        if (event == 0) {
            GameCanvas.pushScreen(2, true);
            GameCanvas.popScreen();
        }

    }

    /**
     * Setting 19 works as a done-once flag. The first run sets and saves it and goes on to scenes
     * 55 and 5. Later runs go to scene 6 with menu tab 3.
     */
    public static void languageCheck(int event) {
        if (event == 0) {
            if (GameCanvas.readByte(19) == 1) {
                GameCanvas.pushScreen(6, true);
                GameCanvas.spareValueB = 3;
            } else {
                GameCanvas.writeByte(19, 1);
                GameCanvas.saveGame(true);
                // languageSelect sets the same three label indexes, 197 to 199.
                lastTouch = 197;
                labelIndexA = 198;
                labelIndexB = 199;
                // Both scenes are requested before the single popScreen call below, 55 first.
                GameCanvas.pushScreen(55, true);
                GameCanvas.pushScreen(5, true);
            }

            GameCanvas.popScreen();
        }

    }


    /**
     * Shows a seven-row chooser the first time. Once setting 19 is 1, it reuses the stored choice
     * and continues exactly as languageCheck does.
     */
    public static void languageSelect(int event) {
        if (event == 0) {
            if (GameCanvas.readByte(19) == 1) {
                // Restores the row stored by an earlier choice.
                GameCanvas.sceneIndex = GameCanvas.readByte(20);
                lastTouch = 197;
                labelIndexA = 198;
                labelIndexB = 199;
                GameCanvas.pushScreen(55, true);
                GameCanvas.pushScreen(5, true);
                GameCanvas.popScreen();
            } else {
                // With no stored choice, the cursor starts on the first row.
                GameCanvas.sceneIndex = 0;
                GameCanvas.setPendingPointer(-5, -5);
            }
        }

        // Input is read only when some key is pressed or held. Each mask picks the key bits that
        // move the cursor or confirm.
        if (event == 1 && (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
            // Moves up one row, stopping at 0.
            if ((GameCanvas.heldKeys & 16388) != 0 && --GameCanvas.sceneIndex < 0) {
                GameCanvas.sceneIndex = 0;
            }

            // Moves down one row, stopping at 6, the last of the seven rows.
            if ((GameCanvas.heldKeys & 131328) != 0 && ++GameCanvas.sceneIndex > 6) {
                GameCanvas.sceneIndex = 6;
            }

            // Confirm stores the row in setting 20, which loadingScene adds to 45 to pick the text
            // pack for scene 42.
            if ((GameCanvas.heldKeys & 8192) != 0 || (GameCanvas.heldKeys & 262176) != 0) {
                GameCanvas.writeByte(20, GameCanvas.sceneIndex);
                GameCanvas.saveGame(true);
                GameCanvas.pushScreen(42, true);
                GameCanvas.popScreen();
            }
        }

        // The list is painted only while setting 19 is 0; when it is 1, event 0 has already moved
        // on.
        if (event == 2 && GameCanvas.readByte(19) == 0) {
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.fillRect(0, 0, 480, 800);
            // After the two steps below, y is 127. Row i then has its frame top at 141 + 84i and
            // its text at 169 + 84i, so the seventh row's text is at 673.
            int y = 64;
            GameCanvas.drawSeparatorBars(GameCanvas.colorOffset, 64, 736);
            y += 21;
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, GameCanvas.strings[55], 240, 95, 480, 157, 0, true);
            y += 42;
            GameCanvas.canvasGraphics.setColor(11250603);

            for (int i = 0; i < 7; ++i) {
                GameCanvas.setBox(i, 25, y + 42 - 28, 430, 56);
                GameCanvas.drawLargeButton(240, y + 42 - 28, GameCanvas.sceneIndex == i ? 0 : 5, GameCanvas.sceneIndex == i);
                // itemOrder swaps the last two rows: row 5 shows text 49 and row 6 shows text 48.
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[itemOrder[i] + 43], 240, y + 42, 3);
                y += 84;
            }

            GameCanvas.drawMenuCursor();
        }

    }

    /**
     * Shows the intro for a fixed span, then requests scene 106, which loads the text packs.
     */
    public static void logoScene(int event) {
        if (event == 0) {
            GameCanvas.dataTableInts = new int[1];
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            // Dialog.init receives the midlet, the display and the screen centre, 240 and 400
            // within the 480 by 800 clip.
            Dialog.init(GloftMBRC.instance, GloftMBRC.display, 240, 400);
        }

        if (event == 1) {
            int[] state = GameCanvas.dataTableInts;
            // The first two updates add 1 each. From the third update on, frameDelta is added as
            // well, so the counter first counts frames and then accumulates time.
            ++state[0];
            if (GameCanvas.dataTableInts[0] > 2) {
                state = GameCanvas.dataTableInts;
                state[0] = (int) (state[0] + GameCanvas.frameDelta);
                // Once the total passes 4000, the scene moves to 106.
                if (GameCanvas.dataTableInts[0] > 4000) {
                    GameCanvas.pushScreen(106, true);
                    GameCanvas.popScreen();
                }
            }
        }

        if (event == 2) {
            GameCanvas.canvasGraphics.setColor(16777215);
            GameCanvas.canvasGraphics.fillRect(0, 0, 480, 800);
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            // Frame 0 of sprite 0 is drawn at the same centre used for the intro.
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, 240, 400, 0, 0, 0);
        }

    }

    /**
     * These ten groups pair index for index with keyCodes, and both arrays are passed together to
     * drawOptionsGridAt.
     */
    public static final String[] keypadGroups = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-"};
    public static final int[] keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 49, 3};
    /**
     * These twelve labels pair index for index with digitCodes for the digit grid on the date
     * steps.
     */
    public static final String[] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ">-", "-<"};
    public static final int[] digitCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 3, 4};

    /**
     * Only the length of this array is used in the shown code: 36 >> 2 gives 9 columns, so the
     * keypad grid is 82 * 9 = 738 pixels wide.
     */
    public static final String[] charSet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Settings state 2 reads entries 0 to 6 and adds 43 to each to pick a scene caption, so this
     * must hold at least seven entries before that state runs.
     */
    static int[] itemOrder = new int[]{0, 1, 2, 3, 4, 6, 5};

    /**
     * Plays the opening sound on entry and waits for a key before entering the main menu and scene
     * 6.
     */
    public static void splashScene(int event) {
        if (event == 0) {
            // choice 1 turns sound off before the first sound is played.
            if (choice == 1) {
                GameCanvas.soundEnabled = false;
            }

            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.playSound(0);
        }

        // Keys are ignored until paint has set splashFinished, so an early press cannot skip the
        // splash.
        if (event == 1 && splashFinished && (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
            GameCanvas.stopPlayer();
            GameCanvas.pushScreen(6, true);
            GameCanvas.popScreen();
        }

        if (event == 2) {
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);

            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, 0, 0, 0, 0, 0);


            // The test comes before the increment. Paints 1 to 6 see counts 0 to 5, so
            // splashFinished is set on the seventh paint.
            if (pendingRedraws > 5) {
                splashFinished = true;
            }

            GameCanvas.panels[0].setPalette(6);
            GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 379, 17);
            ++pendingRedraws;
        }

    }

    // levels 0..14 map to themselves, anything else to 0
    private static int clampLevel(int key) {
        int index = 0;
        // Example: key 7 hits case 22 and returns 7. Key 15 hits case 30, matches nothing, and
        // returns the initial 0.
        switch (key + 15) {
            case 15:
                index = 0;
                break;
            case 16:
                index = 1;
                break;
            case 17:
                index = 2;
                break;
            case 18:
                index = 3;
                break;
            case 19:
                index = 4;
                break;
            case 20:
                index = 5;
                break;
            case 21:
                index = 6;
                break;
            case 22:
                index = 7;
                break;
            case 23:
                index = 8;
                break;
            case 24:
                index = 9;
                break;
            case 25:
                index = 10;
                break;
            case 26:
                index = 11;
                break;
            case 27:
                index = 12;
                break;
            case 28:
                index = 13;
                break;
            case 29:
                index = 14;
        }

        return index;
    }

    /**
     * Pairs of level number and value: the unlockScreensLevel1 levels carry 1 and the unlockScreensLevel2 levels
     * carry 2.
     */
    static int[] keyMapPairs = new int[]{15, 1, 24, 1, 29, 2, 20, 2, 17, 2};
    static int bonusGameIndex;
    /**
     * Same pair layout as keyMapPairs, indexed by lastKey. The title screen treats lastKey == -1
     * as "not started".
     */
    static int[] keyActions = new int[]{24, 0, 18, 0, 23, 0, 16, 0, 27, 0};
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

    private static void applyPlanetColors() {
        // Does nothing when the planet has not changed since the last call.
        if(GameCanvas.colorOffset != lastPlanet) {
            // The defaults are set before the switch, so a planet outside 0 to 4 gets the planet 0
            // colors.
            GameCanvas.bgTopColor = 12254207;
            GameCanvas.bgBottomColor = 3187197;

            switch (GameCanvas.colorOffset) {
                case 0:
                    GameCanvas.bgTopColor = 12254207;
                    GameCanvas.bgBottomColor = 3187197;
                    break;

                case 1:
                    GameCanvas.bgTopColor = 16376288;
                    GameCanvas.bgBottomColor = 15557710;
                    break;

                case 2:
                    GameCanvas.bgTopColor = 16377803;
                    GameCanvas.bgBottomColor = 12290841;
                    break;

                case 3:
                    GameCanvas.bgTopColor = 13434850;
                    GameCanvas.bgBottomColor = 445573;
                    break;

                case 4:
                    GameCanvas.bgTopColor = 15523580;
                    GameCanvas.bgBottomColor = 13392636;
                    break;
            }

            lastPlanet = GameCanvas.colorOffset;
        }
    }

    // levels 15..29 come in groups of three per planet
    static int categoryOfScreen(final int n) {
        // Example: level 23 lies in 21 to 23 and gives planet 2. Any level outside 15 to 29 gives
        // 6, which the planet < 6 test in loadingScene excludes.
        switch (n) {
            case 15:
            case 16:
            case 17: {
                return 0;
            }
            case 18:
            case 19:
            case 20: {
                return 1;
            }
            case 21:
            case 22:
            case 23: {
                return 2;
            }
            case 24:
            case 25:
            case 26: {
                return 3;
            }
            case 27:
            case 28:
            case 29: {
                return 4;
            }
            default: {
                return 6;
            }
        }
    }

    private static int getChosenPlanet() {
        return GameCanvas.pendingIndex;
    }

    /**
     * Sets GameCanvas.colorOffset, GameCanvas.nextScreen and returnMode from the chosen planet, drawing a random
     * unlocked planet and stage when the choice is 5.
     */
    private static void pickPlanet() {
        byte mode;
        int value;
        // 5 stands for a random planet and stage among the unlocked ones
        if((value = getChosenPlanet()) == 5) {
            returnMode = 2;
            // Masking to 16 bits keeps the value non-negative before the modulo, so the planet is
            // 0 to 4.
            GameCanvas.colorOffset = (GameCanvas.randomSource.nextInt() & '\uffff') % 5;
            // Shift and * bind tighter than &, so this is (progress >> planet*3) & 15. Planet 2,
            // for example, reads the bits from 6 upward.
            value = (GameCanvas.readInt(541) >> GameCanvas.colorOffset * 3 & 15);

            // Draws stages 0 to 2 until it hits one whose bit is set; with bits 0b101, only stages
            // 0 and 2 can come out. At least one of the three bits must be set for the loop to
            // end.
            do {
                GameCanvas.chosenSub = (GameCanvas.randomSource.nextInt() & '\uffff') % 3;
            } while((value & 1 << GameCanvas.chosenSub) == 0);

            GameCanvas.dataTableStrings[1] = GameCanvas.strings[74];
            // dataTableInts needs at least three entries; entry 2 records whether the pick was
            // random.
            GameCanvas.dataTableInts[2] = 1;
            // Planet 2 with stage 2 gives 23, which categoryOfScreen maps back to planet 2.
            selectedItem = 15 + GameCanvas.colorOffset * 3 + GameCanvas.chosenSub;
            mode = 12;
        } else {
            returnMode = 10;
            GameCanvas.colorOffset = value;
            GameCanvas.dataTableInts[2] = 0;
            mode = 10;
        }

        GameCanvas.nextScreen = mode;
        // Theme colors follow the new planet.
        applyPlanetColors();
    }

    /**
     * Flags a restart from step 0, clears lastKey to -1, and advances to scene 101.
     */
    private static void returnToMenu() {
        GameCanvas.tutorialMode = true;
        lastKey = -1;
        GameCanvas.gameMode = 0;
        GameCanvas.pushScreen(101, false);
        GameCanvas.popScreen();
    }

    /**
     * Draws count save slots in rows, each with its label, marking the selected row and the slots
     * that are not unlocked.
     */
    private static void drawSlots(int y, int highlightColor, int count) {
        boolean missing = false;
        GameCanvas.panels[0].setPalette(6);

        for (int i = 0; i < count; ++i) {
            missing = false;
            // Slot i counts as unlocked only when bit i of optionMask is set. With mask 5,
            // slots 0 and 2 pass and slot 1 does not.
            if((GameCanvas.optionMask & 1 << i) != 1 << i) {
                missing = true;
            }

            // A missing slot is drawn with index -1 and gets an extra module at x 445. The
            // selected slot uses highlightColor and the others use 5.
            GameCanvas.drawMidButton(missing ? -1 : i, 240, y + 2 + 1, i == GameCanvas.selectedIndex ? highlightColor : 5, i == GameCanvas.selectedIndex);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + i], 40, y + 2 + 20, 20);
            if(missing) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 30, 445, y + 2 - 0, 0, 0, 0);
            }

            // Rows are 76 pixels apart. Within a row, the slot frame sits 3 below y and the label
            // 22 below.
            y += 76;
        }
    }

    /*
     * Runs the front-end menus as a state machine with one entry point, dispatch. Mode 0 resets shared
     * GameCanvas state and layout. Mode 1 copies GameCanvas.nextScreen into GameCanvas.subState and advances that state
     * by one frame. Mode 2 paints whichever state was current for that update. Setup states fill
     * GameCanvas.dataTableStrings from index 4 and hand over to the input state one number higher; input states hand
     * the chosen item id, category, sub-category and difficulty to GameCanvas before popScreen leaves the
     * menu. The static fields here carry cheat-code progress, list masks, the slide animation and
     * dialog flags from the update pass to the draw pass.
     */
    public static int menuCounter;
    static int cheatProgress;
    /**
     * All four step bits are set; cheatProgress reaches this value only after step 4 of cheatSteps
     * is accepted.
     */
    static int cheatDone = 15;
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
    public static int spareMenuTop;
    public static int menuValue;
    public static int[] menuValues;
    public static int[] menuIds;
    public static String[] spareMenuLabels;
    /**
     * While true, menu 1's list rows are drawn without a highlight. It is set when item 7 opens
     * its dialog and cleared when that dialog reports a result.
     */
    static boolean dialogOpen;
    static int dialogTimer;
    static boolean profileChanged;
    static int lastScore;
    /**
     * Copied from bytes 545 and 546 each time menu 2 runs. A zero mask stops list mode from
     * switching to that list, and the mask is the enabled set that menu 8 passes to setNavigationState.
     */
    static int firstListMask;
    static int secondListMask;
    /**
     * 100 minus the average of two per-slot bytes. Menu 4 computes it and menu 5 draws it as a
     * meter.
     */
    static int gaugeValue;
    /**
     * Whichever of unlockScreensLevel1 or unlockScreensLevel2 was confirmed in menu 3; menu 8 compares it by
     * reference to pick the matching mask.
     */
    static int[] currentList;
    /**
     * Horizontal slide of the category carousel: set to +66 or -66 on a move, then decayed toward
     * 0 on each frame without a move.
     */
    static int slideOffset;
    /**
     * True when option 0 was chosen in menu 7. It selects the six-category carousel instead of the
     * two-list choice, and it decides where menu 13 goes back to.
     */
    static boolean multiOption;
    /**
     * Item id, counted from 15, that menu 13 presses as a key when play starts.
     */
    static int selectedItem;
    /**
     * Lets menu 14 show its extra hint title only once per setup.
     */
    static boolean hintShown;
    static byte[] buffer;
    static String inputText;
    static int inputLength;
    static int scrollTick;
    static int blinkTimer;

    // mode 0: set up the menu, 1: update it, 2: draw it
    public static void dispatch(int mode) {
        if (mode == 0) {
            GameCanvas.groupBSprites[0].setPalette(0);
            // Both arrays are recreated on every setup. dataTableInts[0] holds the first visible list
            // row and dataTableInts[1] a first-frame flag for menu 14; dataTableStrings 1 to 3 hold label,
            // placeholder and status texts, and the entries from 4 hold the item labels.
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.dataTableStrings = new String[14];
            GameCanvas.nextScreen = 0;
            // Category 6 is one of the values the draw pass maps to background 0.
            GameCanvas.colorOffset = 6;
            lastCategory = 6;
            GameCanvas.setPendingPointer(-5, -3);
            GameCanvas.updateDateTime();
            // Sound 0 is started unless sound 44 is already the current sound, so a running sound
            // 44 is not replaced by setup.
            if (GameCanvas.peekKey() != 44) {
                GameCanvas.playSound(0);
            }
            GameCanvas.paused = false;
            GameCanvas.resetSpriteState();
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(0, 1);
            GameCanvas.enqueueSprite(3, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setTitleSprite(GameCanvas.panels[0], 10);
            GameCanvas.tutorialMode = false;
            GameCanvas.difficulty = 0;
            GameCanvas.bonusMode = false;
            hintShown = false;
        }
        if (mode == 1) {
            // The draw pass keys on subState, so a state switched during this update is first
            // drawn on the next frame.
            GameCanvas.subState = GameCanvas.nextScreen;
            GameCanvas.stepScroll();
            GameCanvas.hasKeyAction();
            switch (GameCanvas.subState) {
                case 0: {
                    GameCanvas.setPendingPointer(-5, -5);
                    // Save values form six-entry records indexed by the slot number in
                    // saveData[535], and the sixth entry is read. For example, slot 2 gives
                    // index 481 + 12 + 5 = 498.
                    lastScore = GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5];
                    // The two masks differ only in bits 1 and 2. Those are the same two entries
                    // that the draw pass leaves without a touch area when byte 646 is 0.
                    int enabledMask = 2041;
                    if (GameCanvas.readByte(646) == 1) {
                        enabledMask = 2047;
                    }
                    // The menu has 8 entries when the extended option exists and 7 otherwise; the
                    // text block below fills exactly that many slots starting at index 4.
                    GameCanvas.setNavigationState(0, 8 - (Dialog.isExtended() ? 0 : 1), 0, enabledMask);
                    int count = 0;
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[15];
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[20];
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[21];
                    if (Dialog.isExtended()) {
                        GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[311];
                    }
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[24];
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[25];
                    GameCanvas.dataTableStrings[4 + count++] = GameCanvas.strings[29];
                    // The last entry is written without incrementing, so the texts occupy indices
                    // 4 to 10, or 4 to 11 in the extended layout.
                    GameCanvas.dataTableStrings[4 + count] = GameCanvas.strings[291];
                    // Placeholder text that menu 10 shows for locked entries.
                    GameCanvas.dataTableStrings[2] = GameCanvas.strings[323];
                    // Row scrolling starts at index 2, because items 0 and 1 are drawn as large
                    // buttons above the list.
                    GameCanvas.dataTableInts[0] = 2;
                    GameCanvas.setSpriteVisible(false);
                    // While spareValueB is 3 or 4, screen key 12 is pressed instead of routing;
                    // nextScreen stays 0, so this setup runs again on the next frame.
                    if (GameCanvas.spareValueB != 3 && GameCanvas.spareValueB != 4) {
                        // The status screen is shown at most once, because spareFlag is cleared
                        // as it opens.
                        if (GameCanvas.spareFlag && GameCanvas.saveData[584] == 0) {
                            GameCanvas.nextScreen = 14;
                            // Menu 14 uses this as its title when byte 646 is 1.
                            GameCanvas.dataTableStrings[3] = GameCanvas.buildStatusText();
                            GameCanvas.dataTableInts[1] = 0;
                            GameCanvas.spareFlag = false;
                        } else {
                            GameCanvas.nextScreen = 1;
                        }
                    } else {
                        GameCanvas.queueKey(12);
                    }
                    GameCanvas.animFrame = 0;
                    break;
                }
                case 1: {
                    // cheat code: keys must be entered in the order of cheatKeys
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        // Steps are tested in order within one frame, so several can advance at
                        // once. For example, progress 0 with keys 2 and 8 both down moves to 1 and
                        // then to 3 in the same frame. A key that matches no step leaves the
                        // progress unchanged.
                        for (int step = 1; step <= 4; step++) {
                            if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) & cheatKeys[step]) != 0
                                    && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                cheatProgress = cheatSteps[step];
                                if (cheatProgress == cheatDone) {
                                    // Every completion toggles the flag, and the save writes run
                                    // on both toggles. Int 541 becomes -1, which sets every unlock
                                    // bit menu 10 reads, and bytes 545/546 become 255, which
                                    // enables both list masks.
                                    GameCanvas.debugMode = !GameCanvas.debugMode;
                                    GameCanvas.writeInt(541, -1);
                                    GameCanvas.writeByte(545, 255);
                                    GameCanvas.writeByte(546, 255);
                                    for (int slot = 0; slot < 4; slot++) {
                                        GameCanvas.writeByte(585 + slot, 15);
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
                    int item = GameCanvas.selectedIndex;
                    if (!Dialog.isExtended() && item >= 3) {
                        item++;
                    }
                    if (dialogRequest > 0) {
                        // Only a dialog opened by item 7 clears dialogOpen.
                        if (item == 7) {
                            dialogOpen = false;
                        }
                        if (dialogRequest == 2 && item == 7) {
                            GameCanvas.stopPlayer();
                            // When the result is 2, this clears bit 0 of GameCanvas.stateFlags after the
                            // overlay reset.
                            GameCanvas.stateFlags &= ~1;
                        }
                        dialogRequest = 0;
                        GameCanvas.setPendingPointer(-5, -5);
                        System.out.println("dialog...........");
                        // The frame ends here, so a selection made on the same frame as a dialog
                        // result is not acted on.
                        break;
                    }
                    if (GameCanvas.stepSelection()) {
                        // Item 3 leaves the menu without this confirm sound.
                        if (item != 3) {
                            GameCanvas.playSound(3);
                        }
                        if (item == 0) {
                            // Item 0 goes to menu 4 when byte 646 is 1. Otherwise it loads
                            // directly only when string 7 is non-empty, byte 13 is not 2 and short
                            // 14 is not 1900; in every other case menu 15 loads and routes by the
                            // same three tests.
                            if (GameCanvas.readByte(646) == 1) {
                                GameCanvas.nextScreen = 4;
                            } else if (GameCanvas.readString(7).length() != 0 && GameCanvas.readByte(13) != 2
                                    && GameCanvas.readShort(14) != 1900) {
                                returnToMenu();
                            } else {
                                GameCanvas.nextScreen = 15;
                                GameCanvas.animFrame = 0;
                                GameCanvas.setPendingPointer(-5, -5);
                            }
                        } else if (item == 1) {
                            GameCanvas.playSound(3);
                            GameCanvas.gameMode = 1;
                            GameCanvas.nextScreen = 6;
                        } else if (item == 2) {
                            GameCanvas.queueKey(1000);
                        } else if (item == 3) {
                            GameCanvas.stopPlayer();
                            // Key 56 is released and key 6 pressed before popScreen; menu 13
                            // also presses key 6 just before it leaves.
                            GameCanvas.pushScreen(56, false);
                            GameCanvas.pushScreen(6, true);
                            GameCanvas.popScreen();
                        } else if (item == 4) {
                            GameCanvas.queueKey(12);
                            GameCanvas.animFrame = 0;
                        } else if (item == 5) {
                            GameCanvas.queueKey(11);
                        } else if (item == 6) {
                            GameCanvas.queueKey(10);
                        } else if (item == 7) {
                            // The dialog opened here shows text 292, and list highlights stay off
                            // until its result arrives through dialogRequest.
                            dialogOpen = true;
                            nextScreen = 292;
                            GameCanvas.queueKey(41);
                        }
                    }
                    break;
                }
                case 2: {
                    GameCanvas.colorOffset = 0;
                    applyPlanetColors();
                    // Because this is cleared just before the title is chosen, the title is 604 in
                    // category mode and 606 otherwise.
                    GameCanvas.firstChoiceSelected = false;
                    GameCanvas.animFrame = 0;
                    GameCanvas.setSpriteVisible(true);
                    int titleId;
                    if (multiOption) {
                        titleId = 604;
                    } else if (GameCanvas.firstChoiceSelected) {
                        titleId = 605;
                    } else {
                        titleId = 606;
                    }
                    GameCanvas.setTitleText("", GameCanvas.strings[titleId]);
                    GameCanvas.nextScreen = 3;
                    GameCanvas.setPendingPointer(-2, -5);
                    // The masks are read again each time menu 2 runs, so the cheat's writes take
                    // effect on the next visit.
                    firstListMask = GameCanvas.readByte(545);
                    secondListMask = GameCanvas.readByte(546);
                    GameCanvas.animFrame = 0;
                    break;
                }
                case 3:
                    // Style 0 is the carousel, 1 the first list and 2 the second list.
                    GameCanvas.difficulty = multiOption ? 0 : GameCanvas.firstChoiceSelected ? 1 : 2;
                    if (GameCanvas.pendingCommand == 1) {
                        GameCanvas.nextScreen = 6;
                        break;
                    }
                    if (multiOption) {
                        // Moving forward wraps from 5 back to 0; moving back wraps from 0 to 5, so
                        // the cursor always stays within the six categories.
                        if ((GameCanvas.heldKeys & 0x10040) != 0) {
                            if (++GameCanvas.pendingIndex > 5) {
                                GameCanvas.pendingIndex = 0;
                            }
                            slideOffset = 66;
                            GameCanvas.playSound(1);
                        } else if ((GameCanvas.heldKeys & 0x8010) != 0) {
                            slideOffset = -66;
                            if (--GameCanvas.pendingIndex < 0) {
                                GameCanvas.pendingIndex = 5;
                            }
                            GameCanvas.playSound(1);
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
                        if ((GameCanvas.heldKeys & 0x40020) == 0 && GameCanvas.pendingCommand != 2) {
                            break;
                        }
                        GameCanvas.playSound(3);
                        pickPlanet();
                        break;
                    }
                    // Switching is allowed only when the target list has at least one enabled
                    // entry.
                    if ((GameCanvas.heldKeys & 0x8010) != 0 && firstListMask != 0) {
                        GameCanvas.firstChoiceSelected = true;
                        GameCanvas.setTitleText("", GameCanvas.strings[605]);
                        break;
                    }
                    if ((GameCanvas.heldKeys & 0x10040) != 0 && secondListMask != 0) {
                        GameCanvas.firstChoiceSelected = false;
                        GameCanvas.setTitleText("", GameCanvas.strings[606]);
                        break;
                    }
                    if ((GameCanvas.heldKeys & 0x40020) == 0 && GameCanvas.pendingCommand != 2) {
                        break;
                    }
                    // The arrays are chosen by reference; menu 8 tests this identity to pick the
                    // matching mask.
                    currentList = GameCanvas.firstChoiceSelected ? unlockScreensLevel1 : unlockScreensLevel2;
                    GameCanvas.nextScreen = 8;
                    GameCanvas.playSound(3);
                    break;
                case 4: {
                    GameCanvas.setNavigationState(0, 2, 0, 255);
                    GameCanvas.dataTableStrings[4] = GameCanvas.strings[632];
                    GameCanvas.dataTableStrings[5] = GameCanvas.strings[633];
                    GameCanvas.animFrame = 0;
                    GameCanvas.setSpriteVisible(true);
                    GameCanvas.setScrollTarget(100, 720);
                    GameCanvas.setTitleText("", GameCanvas.strings[631]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 5;
                    GameCanvas.difficulty = 0;
                    byte slot = GameCanvas.readByte(565);
                    // Addition binds tighter than the shift, so this is the average of the two
                    // bytes. For example, 60 and 40 give 100 - 50 = 50.
                    gaugeValue = 100 - (GameCanvas.readByte(547 + slot) + GameCanvas.readByte(556 + slot) >> 1);
                    GameCanvas.animFrame = 0;
                    break;
                }
                case 5:
                    if (GameCanvas.stepSelection()) {
                        GameCanvas.playSound(3);
                        // The pause blocks the calling thread for half a second, and any exception
                        // from it is ignored.
                        if (GameCanvas.soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        if (GameCanvas.selectedIndex == 0) {
                            GameCanvas.gameMode = 0;
                            // Category -1 falls outside the drawable range, so the draw pass uses
                            // background 0.
                            GameCanvas.colorOffset = -1;
                            GameCanvas.startTimer(1, 60);
                            GameCanvas.pushScreen(7, false);
                            GameCanvas.popScreen();
                            break;
                        }
                        // Any other selection starts a new game: two ints and two shorts in the
                        // save data are zeroed before key 100 is pressed.
                        GameCanvas.gameMode = 0;
                        bonusGameIndex = -1;
                        GameCanvas.startTimer(1, 60);
                        GameCanvas.bonusMode = true;
                        GameCanvas.writeInt(568, 0);
                        GameCanvas.writeShort(566, 0);
                        GameCanvas.writeInt(574, 0);
                        GameCanvas.writeShort(572, 0);
                        GameCanvas.pushScreen(100, true);
                        GameCanvas.popScreen();
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1) {
                        // Going back to menu 0 rebuilds the main menu texts from scratch.
                        GameCanvas.nextScreen = 0;
                    }
                    break;
                case 6:
                    GameCanvas.setNavigationState(0, 2, 0, 255);
                    GameCanvas.dataTableStrings[4] = GameCanvas.strings[600];
                    GameCanvas.dataTableStrings[5] = GameCanvas.strings[601];
                    GameCanvas.setSpriteVisible(true);
                    GameCanvas.setScrollTarget(100, 720);
                    GameCanvas.setTitleText("", GameCanvas.strings[631]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 7;
                    GameCanvas.difficulty = 0;
                    GameCanvas.animFrame = 0;
                    break;
                case 7:
                    if (GameCanvas.stepSelection()) {
                        multiOption = GameCanvas.selectedIndex == 0;
                        GameCanvas.nextScreen = 2;
                        GameCanvas.playSound(3);
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1) {
                        GameCanvas.nextScreen = 0;
                    }
                    break;
                case 8: {
                    // This value is replaced by 9 further down in the same case before the frame
                    // ends.
                    GameCanvas.nextScreen = 8;
                    int listMask = currentList == unlockScreensLevel1 ? firstListMask : secondListMask;
                    GameCanvas.setNavigationState(0, currentList.length, 0, listMask);
                    for (int n = 0; n < currentList.length; n++) {
                        // Item ids start at 15, so id 17 shows strings[2].
                        GameCanvas.dataTableStrings[4 + n] = GameCanvas.strings[0 + (currentList[n] - 15)];
                    }
                    GameCanvas.setSpriteVisible(true);
                    GameCanvas.setScrollTarget(100, 720);
                    GameCanvas.setTitleText("", GameCanvas.strings[71]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.colorOffset = 0;
                    applyPlanetColors();
                    GameCanvas.nextScreen = 9;
                    GameCanvas.animFrame = 0;
                    break;
                }
                case 9:
                    if (GameCanvas.stepSelection()) {
                        GameCanvas.playSound(3);
                        int chosen = GameCanvas.selectedIndex;
                        GameCanvas.nextScreen = 12;
                        GameCanvas.colorOffset = categoryOfScreen(currentList[chosen]);
                        selectedItem = currentList[chosen];
                        // The sub-category is the id's position within its group of three. For
                        // example, id 22 gives (22 - 15) % 3 = 1.
                        GameCanvas.chosenSub = (selectedItem - 15) % 3;
                        applyPlanetColors();
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1) {
                        GameCanvas.nextScreen = 2;
                    }
                    break;
                case 10: {
                    // Multiplication binds first, then the shift, then the mask, so four bits are
                    // read starting at bit category * 3. For example, category 2 reads bits 6 to
                    // 9. After the cheat sets int 541 to -1, every entry is unlocked.
                    int unlocked = GameCanvas.readInt(541) >> GameCanvas.colorOffset * 3 & 0xf;
                    GameCanvas.setNavigationState(0, 3, 0, unlocked);
                    // Locked entries keep the placeholder from dataTableStrings[2]; only the entries whose
                    // bits are set get their real label.
                    GameCanvas.dataTableStrings[4] = GameCanvas.dataTableStrings[2];
                    GameCanvas.dataTableStrings[5] = GameCanvas.dataTableStrings[2];
                    GameCanvas.dataTableStrings[6] = GameCanvas.dataTableStrings[2];
                    if ((unlocked & 1) != 0) {
                        GameCanvas.dataTableStrings[4] = GameCanvas.strings[clampLevel(GameCanvas.colorOffset * 3 + 0)];
                    }
                    if ((unlocked & 2) != 0) {
                        GameCanvas.dataTableStrings[5] = GameCanvas.strings[clampLevel(GameCanvas.colorOffset * 3 + 0 + 1)];
                    }
                    if ((unlocked & 4) != 0) {
                        GameCanvas.dataTableStrings[6] = GameCanvas.strings[clampLevel(GameCanvas.colorOffset * 3 + 0 + 2)];
                    }
                    GameCanvas.setSpriteVisible(true);
                    GameCanvas.setScrollTarget(100, 720);
                    // Title 71 is used only when all three low bits are set; otherwise title 174
                    // is used.
                    GameCanvas.setTitleText("", GameCanvas.strings[(unlocked & 7) == 7 ? 71 : 174]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 11;
                    GameCanvas.animFrame = 0;
                    break;
                }
                case 11:
                    if (GameCanvas.stepSelection()) {
                        GameCanvas.playSound(3);
                        GameCanvas.chosenSub = GameCanvas.selectedIndex;
                        GameCanvas.dataTableStrings[1] = GameCanvas.dataTableStrings[4 + GameCanvas.chosenSub];
                        // This is the inverse of the sub-category formula in menu 9. For example,
                        // category 1 with sub-category 2 gives item id 20.
                        selectedItem = 15 + GameCanvas.colorOffset * 3 + GameCanvas.chosenSub;
                        GameCanvas.nextScreen = 12;
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1) {
                        GameCanvas.nextScreen = 2;
                    }
                    break;
                case 12:
                    GameCanvas.setNavigationState(0, 3, 0, 255);
                    GameCanvas.dataTableStrings[4] = GameCanvas.strings[75];
                    GameCanvas.dataTableStrings[5] = GameCanvas.strings[76];
                    GameCanvas.dataTableStrings[6] = GameCanvas.strings[77];
                    GameCanvas.setSpriteVisible(true);
                    GameCanvas.setScrollDelta(100, 720);
                    GameCanvas.setTitleText("", GameCanvas.strings[73]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 13;
                    GameCanvas.animFrame = 0;
                    break;
                case 13:
                    if (GameCanvas.stepSelection()) {
                        GameCanvas.startTimer(1, 90);
                        // Difficulty is the row index, 0 to 2, from the three entries built in
                        // menu 12.
                        GameCanvas.practiceLevel = GameCanvas.selectedIndex;
                        // The item id key is pressed first, then keys 13 and 6, and only then is
                        // the game state popped.
                        GameCanvas.pushScreen(selectedItem, true);
                        GameCanvas.pushScreen(13, true);
                        GameCanvas.pushScreen(6, true);
                        GameCanvas.popScreen();
                        GameCanvas.playSound(3);
                        if (GameCanvas.soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1) {
                        // Back returns to returnMode in category mode and to the list in menu 8
                        // otherwise.
                        GameCanvas.nextScreen = multiOption ? returnMode : 8;
                    }
                    break;
                case 14:
                    // Titles and images are set on the first frame only; the increment keeps them
                    // from being set again.
                    if (GameCanvas.dataTableInts[1] == 0) {
                        GameCanvas.setSpriteVisible(true);
                        if (GameCanvas.readByte(646) == 1) {
                            GameCanvas.setTitleText("", GameCanvas.dataTableStrings[3]);
                        } else {
                            GameCanvas.setTitleText("", GameCanvas.strings[629]);
                        }
                        GameCanvas.setScrollTarget(100, 1221);
                        GameCanvas.setScrollDelta(100, 720);
                        GameCanvas.dataTableInts[1]++;
                    }
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        // When byte 646 is not 1, the first key press swaps in hint text 630, and
                        // a later press leaves to menu 1.
                        if (GameCanvas.readByte(646) != 1 && !hintShown) {
                            GameCanvas.setTitleText("", GameCanvas.strings[630]);
                            hintShown = true;
                        } else {
                            GameCanvas.setSpriteVisible(false);
                            GameCanvas.nextScreen = 1;
                        }
                    }
                    break;
                case 15:
                    returnToMenu();
                    // Routes by the same three tests that item 0 uses. If none of them holds,
                    // nextScreen stays 15, so the load runs again on the next frame.
                    if (GameCanvas.readString(7).length() == 0) {
                        GameCanvas.nextScreen = 0;
                    } else if (GameCanvas.readByte(13) == 2) {
                        GameCanvas.nextScreen = 2;
                    } else if (GameCanvas.readShort(14) == 1900) {
                        GameCanvas.nextScreen = 4;
                    }
                    selectedIndex = -2;
                    break;
                case 16:
                    GameCanvas.queueKey(12);
                    GameCanvas.nextScreen = 3;
                    break;
                default:
                    break;
            }
        }
        // Nothing is drawn while spareValueB is positive, and menu 15 returns before any
        // painting, including drawMenuCursor.
        if (mode == 2 && GameCanvas.spareValueB <= 0) {
            if (GameCanvas.subState == 15) {
                return;
            }
            int itemCount = GameCanvas.optionCount;
            int selected = GameCanvas.selectedIndex;
            // Negative categories and categories 5 and 6 all fall back to background 0.
            int backgroundCategory = GameCanvas.colorOffset >= 0 && GameCanvas.colorOffset != 5 && GameCanvas.colorOffset != 6 ? GameCanvas.colorOffset : 0;
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.drawBackdrop(backgroundCategory);
            // The scrolling background is clipped to the area below y = 61.
            GameCanvas.canvasGraphics.setClip(0, 61, 480, 739);
            applyPlanetColors();
            drawGradientBar(GameCanvas.canvasGraphics, GameCanvas.bgTopColor, GameCanvas.bgBottomColor, 0, 800, 0);
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dateText, 478, 20, 24);
            switch (GameCanvas.subState) {
                case 0:
                case 1:
                case 14: {
                    GameCanvas.panels[0].setPalette(6);
                    GameCanvas.panels[10].setPalette(0);
                    int y = 116;
                    if (GameCanvas.logEvents) {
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
                                GameCanvas.setBoxWithFlagAndType(8 + row * 3 + col, col * 160, row * 266, 160, 266, 1,
                                        cheatKey ? 48 + row * 3 + col + 1 : 0);
                            }
                        }
                    }
                    // y runs 116, 175, 273, 374 and then 384, where the first list row is drawn;
                    // the reset to 175 below gives the same value as this step.
                    y += 59;
                    GameCanvas.drawIconButton(240, 134, selected == 0 ? 0 : 5, selected == 0);
                    GameCanvas.setBoxWithFlag(0, 20, 131, 440, 88, 2);
                    if (GameCanvas.readByte(646) != 0) {
                        // The touch area for item 1 is set only when byte 646 is non-zero.
                        GameCanvas.setBoxWithFlag(1, 20, 270, 440, 88, 2);
                        y = 175;
                    }
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4], 177, 170, 2);
                    // The avatar is drawn with the changed flag whenever the live profile id
                    // differs from saved byte 641.
                    profileChanged = GameCanvas.dayOfMonth != GameCanvas.readByte(641);
                    GameCanvas.useAltSprite = true;
                    GameCanvas.drawOptionItem(65, 181, lastScore, profileChanged);
                    GameCanvas.useAltSprite = false;
                    y += 98;
                    GameCanvas.drawIconButton(240, 273, selected == 1 ? 0 : 5, selected == 1);
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[5], 193, 314, 3);
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 17, 361, 272, 0, 0, 0);
                    if (GameCanvas.readByte(646) == 0) {
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 30, 0, 291, 0, 0, 0);
                    }
                    // keep the selected entry inside the six visible list rows
                    if (selected >= 2) {
                        // For example, with the window starting at 2 and 9 selected, 9 is not
                        // below 8, so the window starts at 9 - 6 + 1 = 4 and shows rows 4 to 9.
                        // Selecting 3 while the window starts at 4 moves the start to 3.
                        if (selected < GameCanvas.dataTableInts[0] + 6) {
                            if (selected < GameCanvas.dataTableInts[0]) {
                                GameCanvas.dataTableInts[0] = selected < 2 ? 2 : selected;
                            }
                        } else {
                            GameCanvas.dataTableInts[0] = selected - 6 + 1;
                        }
                    } else {
                        GameCanvas.dataTableInts[0] = 2;
                    }
                    y += 101;
                    y += 10;
                    // At most six rows are drawn, and never past optionCount.
                    for (int n = GameCanvas.dataTableInts[0]; n < GameCanvas.dataTableInts[0] + 6 && n < GameCanvas.optionCount; n++) {
                        // Items 0 and 1 are the large buttons, so list rows are highlighted only
                        // from index 2, and only while no dialog is open.
                        boolean highlighted = selected >= 2 && n == selected && !dialogOpen;
                        GameCanvas.drawLargeButton(240, y, highlighted ? 0 : 5, highlighted);
                        if (Dialog.isExtended()) {
                            // In the extended layout, row 3 uses palette 10.
                            GameCanvas.panels[0].setPalette(n == 3 ? 10 : 6);
                        }
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + n], 240, y + 17 + 0, 17);
                        // The marker shows on 4 of every 8 frames while byte 18 is 1.
                        if (Dialog.isExtended() && n == 3 && GameCanvas.readByte(18) == 1 && GameCanvas.animClock % 8 < 4) {
                            GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.canvasGraphics, 0, 4, y + 19, 0, 0, 0);
                        }
                        // With byte 646 at 0, row 2 gets an extra sprite and no touch area.
                        if (GameCanvas.readByte(646) == 0 && n == 2) {
                            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 30, 450, y + 2 - 0, 0, 0, 0);
                        }
                        if (GameCanvas.readByte(646) != 0 || n != 2) {
                            GameCanvas.setBoxWithFlag(n, 23, y - 2 - 1, 434, 62, 2);
                        }
                        y += 69;
                    }
                    if (selected > 0) {
                        // With six rows, y ends at 384 + 6 * 69 = 798, which puts the up arrow at
                        // 290 and the down arrow at 795.
                        GameCanvas.drawOptionSprite(GameCanvas.panels[10], 0, 240, y - 504 - 3 - 1 - 0, 0, -1, 8);
                    }
                    if (selected < itemCount - 1) {
                        GameCanvas.drawOptionSprite(GameCanvas.panels[10], 1, 240, y - 5 + 3 - 1, 0, 1, 8);
                    }
                    GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
                    break;
                }
                case 2:
                case 3: {
                    if (multiOption) {
                        drawFullWidthBand(9283295, 48, 90, false);
                    }
                    if (multiOption) {
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[600], 240, 58, 17);
                        for (int n = 0; n < 6; n++) {
                            int rowY = 105 + n * 71;
                            // Six option rows are drawn 71 pixels apart from y = 105; the
                            // highlight follows pendingIndex.
                            GameCanvas.drawSmallIconButton(n, 274, rowY, GameCanvas.pendingIndex == n ? 0 : 5, GameCanvas.pendingIndex == n);
                            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + n, 71, rowY + 28 - 19, 0, 0, 0);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[58 + n], 274, rowY + 28, 3);
                        }
                    } else {
                        drawHighlightBand(9283295, 0, 480, 67, 109, false);
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[601], 240, 77, 17);
                        for (int n = 0; n < 2; n++) {
                            int rowY = 111 + n * 71;
                            // Row 0 is highlighted for the first list and row 1 for the second
                            // list.
                            int chosen = GameCanvas.firstChoiceSelected ? 0 : 1;
                            GameCanvas.drawSmallIconButton(n, 274, rowY, chosen == n ? 0 : 5, chosen == n);
                            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 15 + n, 71, rowY + 28 - 19, 0, 0, 0);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[602 + n], 274, rowY + 28, 3);
                        }
                    }
                    GameCanvas.setPendingPointer(-2, -5);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    System.out.println(new StringBuffer().append(" coming here ****************** ")
                            .append(GameCanvas.subState).toString());
                    int y = 72;
                    y += 100;
                    // keepTextScroll is set only around the setTitleText call, so it does not affect
                    // other title drawing.
                    GameCanvas.keepTextScroll = true;
                    switch (selected) {
                        case 0:
                            GameCanvas.setTitleText("", GameCanvas.strings[634]);
                            break;
                        case 1:
                            GameCanvas.setTitleText("", GameCanvas.strings[635]);
                            break;
                        default:
                            break;
                    }
                    GameCanvas.keepTextScroll = false;
                    // Rows start at y = 172 and are 125 pixels apart.
                    for (int n = 0; n < itemCount; n++) {
                        GameCanvas.drawTinyButton(n, 240, y + 2 + 1, n == selected ? 0 : 5, n == selected);
                        int textX = 240;
                        int textY = y + 30 + 0;
                        int anchor = 1;
                        // In menu 5, row 0 draws the avatar with its text placed to the right, and
                        // row 1 draws the gaugeValue meter with its text to the left.
                        if (GameCanvas.subState == 5) {
                            if (n == 0) {
                                GameCanvas.useAltSprite = true;
                                GameCanvas.drawOptionItem(65, 224, lastScore, true);
                                GameCanvas.useAltSprite = false;
                                textX = 353;
                                anchor = 8;
                            } else if (n == 1) {
                                drawGauge(GameCanvas.groupCSprites[2], 415, 352, gaugeValue, false);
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
                        if (GameCanvas.subState != 4 && GameCanvas.subState != 5 || n != 0) {
                            textOffset += 0;
                        } else if (GameCanvas.sceneIndex != 5 && GameCanvas.sceneIndex != 6) {
                            if (GameCanvas.sceneIndex != 3 && GameCanvas.sceneIndex != 1 && GameCanvas.sceneIndex != 4) {
                                if (GameCanvas.sceneIndex == 0 || GameCanvas.sceneIndex == 2) {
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
                                .append("  MENU_VAR_ITEM_TEXT_ARRAY(n) ").append(GameCanvas.dataTableStrings[4 + n]).toString());
                        GameCanvas.panels[0].setPalette(6);
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + n], textX + textOffset + 0, textY, textAnchor);
                        y += 110;
                        y += 15;
                    }
                    break;
                }
                case 8:
                case 9:
                    drawSlots(72, 0, itemCount);
                    break;
                case 10:
                case 11:
                    GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
                    // The header uses frame 9 + category and string 58 + category, the same entry
                    // the carousel showed for that category.
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + GameCanvas.colorOffset, 211, 97, 0, 0, 0);
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[58 + GameCanvas.colorOffset], 240, 154, 17);
                    drawSlots(211, GameCanvas.colorOffset, itemCount);
                    break;
                case 12:
                case 13: {
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + GameCanvas.colorOffset, 211, 80, 0, 0, 0);
                    // Item ids count from 15, so this index selects the item name.
                    int itemIndex = selectedItem - 15;
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[0 + itemIndex], 240, 137, 17);
                    int y = 194;
                    GameCanvas.panels[0].setPalette(6);
                    for (int n = 0; n < itemCount; n++) {
                        // The selected level button uses the category as its palette; the other
                        // buttons use palette 5.
                        GameCanvas.drawMidButton(n, 240, y + 2 + 1, n == selected ? GameCanvas.colorOffset : 5, n == selected);
                        int textY = y + 2 + 0 - 0 - -20;
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + n], 240, textY, 17);
                        // Scores are 4-byte ints, with three per sub-category and nine per
                        // category. For example, category 1, sub-category 2, row 0 reads 301 + (9
                        // + 6 + 0) * 4 = 361.
                        int score = GameCanvas.readInt(301 + (GameCanvas.colorOffset * 3 * 3 + GameCanvas.chosenSub * 3 + n) * 4);
                        GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, score, 465, textY, 24);
                        y += 66;
                    }
                    break;
                }
                default:
                    break;
            }
            GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
            if (cheatTimer > 0) {
                GameCanvas.panels[0].setPalette(10);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.debugMode ? "cheat is on" : "cheat is off", 240,
                        800 - (10 - cheatTimer), 3);
                cheatTimer--;
            }
            GameCanvas.drawMenuCursor();
        }
    }

    /*
     * Runs several screens that GameCanvas calls with one int event: 0 sets up state, 1 reads input
     * and advances, 2 draws, and 3 tears down. The screens are a seven-item options menu, a level
     * intro, two stepped sequences, a title screen, a paged statistics chart and a scrolling text
     * page. State lives in static fields between calls, so event 0 must run before events 1 and 2: for
     * example, the menu draw reads menuItems and the stats draw reads dataTableStrings, dataBuf and
     * loadBuffer. Selection, commands, the 32-slot screen stack and the saveData byte array that holds
     * chart rows all come from GameCanvas statics.
     */
    /**
     * Set true when the menu opens. The menu lowers it around each playSound(13) call and raises
     * it again, so it reads false only during that call.
     */
    public static boolean muted;
    /**
     * Holds the seven menu labels, filled at event 0 and cleared at event 3. Drawing the menu
     * before setup, or after teardown, indexes a null array.
     */
    public static String[] menuItems;
    /**
     * Substituted for "X.X.X" by runNameScreen. While it is still null, StringBuffer.append writes
     * the four characters "null".
     */
    public static String versionText = null;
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
    /**
     * Set after a dialog answer. The next menu draw returns early and clears it, so exactly one
     * frame of menu drawing is skipped.
     */
    static boolean fullScreen;
    /**
     * Indexed by colorOffset for the highlighted button, so it needs an entry for every colorOffset
     * the menu can see.
     */
    static int[] highlightColors;
    /**
     * Set when the level screen reaches type 3, and it gates that screen's drawing. It is cleared
     * once updateMenuState reports true.
     */
    static boolean hasSave;
    /**
     * dataBuf and loadBuffer each hold nine values of 100 minus a stored byte. They feed the line
     * graphs on pages 8 and 7.
     */
    static byte[] dataBuf;
    static byte[] loadBuffer;
    static boolean exitRequested;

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

            menuItems = new String[]{
                GameCanvas.strings[26],
                GameCanvas.strings[28],
                GameCanvas.strings[27],
                GameCanvas.strings[36],
                GameCanvas.strings[35],
                GameCanvas.strings[29],
                GameCanvas.strings[291],
            };

            muted = true;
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
                    GameCanvas.playSound(13);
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
                        GameCanvas.pushScreen(6, true);
                        GameCanvas.popScreen();
                        GameCanvas.setPendingPointer(-5, -5);
                    }
                    fullScreen = true;
                }
                dialogRequest = 0;
            } else if (GameCanvas.stepSelection()) {
                GameCanvas.playSound(13);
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
                        muted = false;
                        GameCanvas.playSound(13);
                        muted = true;
                    }
                } else if (k == 4) {
                    GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;

                    // Vibration fires as feedback only when it has just been turned on.
                    if (GameCanvas.vibrateEnabled) {
                        GameCanvas.vibrate();
                    }
                } else if (k == 5) {
                    GameCanvas.queueKey(10);
                } else if (k == 6) {
                    nextScreen = 292;
                    GameCanvas.queueKey(41);
                }

                muted = false;
                GameCanvas.playSound(13);
                muted = true;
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
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[0 + GameCanvas.screenStack[(GameCanvas.stackTop + 1) % 32] - 15]);
            GameCanvas.updateTimerDisplay();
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
                // selected row uses the colorOffset highlight and the others use palette 5.
                GameCanvas.drawLargeButton(240, 84 * item + 92 + 20 + 2 + 42 - 28, item == n ? highlightColors[GameCanvas.colorOffset] : 5, item == n);

                String s;

                if (item == 3) {
                    s = new StringBuffer().append(menuItems[0 + item]).append(GameCanvas.strings[GameCanvas.soundEnabled ? 37 : 38]).toString();
                } else if (item == 4) {
                    s = new StringBuffer().append(menuItems[0 + item]).append(GameCanvas.strings[GameCanvas.vibrateEnabled ? 37 : 38]).toString();
                } else {
                    s = menuItems[0 + item];
                }

                // Text baseline is 84*item + 157, which is 29 px below the row top and inside the
                // 56 px row.
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, s, 240, 84 * item + 116 - 1 + 42, 3);
                // Passes the same row rectangle as the button, at x 25, 430 wide and 56 high,
                // keyed by the item index.
                GameCanvas.setBoxWithFlag(item, 25, 84 * (item - 0) + 92 + 20 + 2 + 42 - 28, 430, 56, 2);
            }
        }

        if (action == 3) {
            menuItems = null;
            muted = false;
        }
    }

    /**
     * Runs the level intro. Event 0 advances colorOffset, event 1 leaves the screen, and event 2
     * draws only for type 3.
     */
    public static void runLevelScreen(int i)
    {
        if (i == 0) {
            GameCanvas.colorOffset++;

            if (GameCanvas.colorOffset == 3) {
                if (GameCanvas.groupBSprites == null) {
                    GameCanvas.groupBSprites = new Sprite[1];
                }

                // Reaching type 3 also makes sure groupBSprites has an array and sets the bar
                // values before hasSave gates drawing.
                GameCanvas.bgTopColor = 12254207;
                GameCanvas.bgBottomColor = 3187197;
                hasSave = true;
            }

            GameCanvas.animFrame = 0;
            GameCanvas.nextScreen = 5;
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
            GameCanvas.chosenSub = GameCanvas.saveData[536 + GameCanvas.colorOffset]++ % 3;
            // Builds the key as 15 + type*3 + sub, so type 2 with sub 1 gives 22. runSequence and
            // advanceSequence invert this with (key-15)%3.
            GameCanvas.pushScreen(15 + GameCanvas.colorOffset * 3 + GameCanvas.chosenSub, true);

            if (GameCanvas.colorOffset == 4) {
                GameCanvas.pushScreen(14, true);
            } else {
                GameCanvas.pushScreen(7, true);
            }
        }

        if (i == 1) {
            // Type 3 stays until updateMenuState returns true; every other type pops on the first
            // update.
            if (GameCanvas.colorOffset == 3) {
                if (GameCanvas.updateMenuState()) {
                    GameCanvas.popScreen();
                    hasSave = false;
                }
            } else {
                GameCanvas.popScreen();
            }
        }

        if (i == 2 && hasSave) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[34]);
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
            ++bonusGameIndex;
            // Recovers sub and type from the key; key 22 gives (22-15)%3 = 1.
            GameCanvas.chosenSub = (keyMapPairs[bonusGameIndex << 1] - 15) % 3;
            GameCanvas.colorOffset = categoryOfScreen(keyMapPairs[bonusGameIndex << 1]);
            GameCanvas.difficulty = keyMapPairs[(bonusGameIndex << 1) + 1];
            GameCanvas.pushScreen(keyMapPairs[bonusGameIndex << 1], true);

            if (bonusGameIndex == 4) {
                GameCanvas.pushScreen(140, true);
            } else {
                GameCanvas.pushScreen(100, true);
            }

        }

        if (action == 1) {
            GameCanvas.popScreen();
        }
    }

    /**
     * Plays the next keyActions step and leaves the title screen. Setting GameCanvas.nextScreen to 1 stops
     * the title's scrolling and drawing, which both need GameCanvas.nextScreen == 0.
     */
    private static void advanceSequence() {
        GameCanvas.startTimer(0, 60);
        GameCanvas.nextScreen = 1;
        ++lastKey;
        GameCanvas.chosenSub = (keyActions[lastKey << 1] - 15) % 3;
        GameCanvas.colorOffset = categoryOfScreen(keyActions[lastKey << 1]);
        GameCanvas.gameMode = 0;
        GameCanvas.difficulty = keyActions[(lastKey << 1) + 1];
        GameCanvas.pushScreen(keyActions[lastKey << 1], true);

        // The final step, 4, pushes 141 and 44; earlier steps push 101. The pushes happen before
        // popScreen removes the title.
        if (lastKey == 4) {
            GameCanvas.pushScreen(141, true);
            GameCanvas.pushScreen(44, true);
        } else {
            GameCanvas.pushScreen(101, true);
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
                GameCanvas.colorOffset = 0;
                applyPlanetColors();
                GameCanvas.resetSpriteState();
                GameCanvas.setScrollTarget(100, 1221);
                GameCanvas.setScrollDelta(100, 720);
                GameCanvas.setBarRange(620, 780);
                GameCanvas.enqueueSprite(0, 1);
                GameCanvas.enqueueSprite(3, 1);
                GameCanvas.enqueueSprite(0, 0);
                GameCanvas.startSpriteQueue();
                GameCanvas.setTitleSprite(GameCanvas.panels[0], 10);
                GameCanvas.setTitleText("", GameCanvas.strings[686]);
                GameCanvas.setSpriteVisible(true);
                GameCanvas.nextScreen = 0;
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

            if (GameCanvas.nextScreen == 0) {
                GameCanvas.stepScroll();

                if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                    advanceSequence();
                }
            }
        }

        if (event == 2 && GameCanvas.nextScreen == 0) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, "");
            GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 360, 1);
        }
    }

    /**
     * Plots count points, taking the first from values[offset+1] at x 80 and then indices 2..count
     * from values[offset+index] at x 80 + (index-1)*35. The buffer needs count+1 entries past
     * offset.
     */
    private static void drawLineGraph(int count, byte[] values, int offset) {
        GameCanvas.panels[0].setPalette(6);
        GameCanvas.drawAxisChart(82, 420, 245, 305, true, true, 7, 5, 10, 10, true, 0,
                2,
                GameCanvas.sceneIndex == 2 ? "Z" : "T",
                "%"
        );
        GameCanvas.canvasGraphics.setColor(16711680);
        // maps a percentage value to a y coordinate inside the chart panel
        GameCanvas.dataTableInts[1] = 417 - (0 + values[offset + 1] + 2) * 122 * 800 / 320 / 100;
        // Integer maths runs left to right: value 0 maps to y 411, 50 to 259 and 100 to 106.
        GameCanvas.canvasGraphics.fillArc(80, GameCanvas.dataTableInts[1], 6, 6, 0, 360);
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

                GameCanvas.canvasGraphics.drawArc(GameCanvas.dataTableInts[0] - (k3 >> 1), GameCanvas.dataTableInts[1] - (k3 >> 1), 6 + k3, 6 + k3, 0, 360);
            }

            // Draws three lines at offsets -1, 0 and +1 to make a 3 px stroke. The +3 lands on the
            // centre of the 6 px dots.
            for (int dy = -1; dy < 2; ++dy) {
                GameCanvas.canvasGraphics.drawLine(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1] + 3 + dy, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[3] + 3 + dy);
            }

            GameCanvas.canvasGraphics.fillArc(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1], 6, 6, 0, 360);
            GameCanvas.dataTableInts[2] = GameCanvas.dataTableInts[0];
            GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];
        }
    }

    /**
     * Draws five bars from saveData[481..485] with their bases at y 360 and left edges at 15 +
     * 83*i.
     */
    private static void drawBarChart() {
        GameCanvas.drawAxisChart(12, 360, 451, 128, false, true, 0, 4, 12, 5, false, -1,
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

            GameCanvas.canvasGraphics.setColor(barColors[i << 1]);
            GameCanvas.canvasGraphics.fillRect(left, top, 81, barHeight);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(left, top, 81, barHeight);
            GameCanvas.canvasGraphics.setColor(barColors[(i << 1) + 1]);
            // The 23 px band sits 24 px above the bar top and carries the percent text centred at
            // left + 40.
            GameCanvas.canvasGraphics.fillRect(left, top - 21 - 2 - 1, 81, 23);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(left, top - 21 - 2 - 1, 81, 23);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, new StringBuffer().append("").append(percent).append("%").toString(), left + 40, top - 1, 33);
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + i, left + 40 - 29, 364, 0, 0, 0);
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
                dataBuf[k] = (byte)(100 - GameCanvas.readByte(547 + k));
                loadBuffer[k] = (byte)(100 - GameCanvas.readByte(556 + k));
            }

            // The colour depends on whether key 6 is queued next, and event 3 sets it to a fixed
            // value.
            GameCanvas.spareCounterA = GameCanvas.peekNextKey() == 6 ? 5328205 : 1079149;
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.spareCounterB = 6858447;
            GameCanvas.dataTableInts = new int[8];
            GameCanvas.dataTableStrings = new String[14];
            // The start page is 7 in bonusMode and 5 otherwise. GameCanvas.nextScreen is the chosen page and
            // subState the page being shown.
            GameCanvas.nextScreen = GameCanvas.subState = GameCanvas.bonusMode ? 7 : 5;
            GameCanvas.dataTableStrings[0] = GameCanvas.strings[58];
            GameCanvas.dataTableStrings[1] = GameCanvas.strings[59];
            GameCanvas.dataTableStrings[2] = GameCanvas.strings[60];
            GameCanvas.dataTableStrings[3] = GameCanvas.strings[61];
            GameCanvas.dataTableStrings[4] = GameCanvas.strings[62];
            GameCanvas.dataTableStrings[5] = GameCanvas.strings[357];
            GameCanvas.dataTableStrings[6] = GameCanvas.strings[297];
            GameCanvas.dataTableStrings[8] = GameCanvas.strings[602];
            GameCanvas.dataTableStrings[7] = GameCanvas.strings[603];
            GameCanvas.panels[0].setPalette(6);
            // Caches the caption width in slot 4. It is measured again whenever the page changes.
            GameCanvas.panels[0].measureText(GameCanvas.dataTableStrings[0 + GameCanvas.subState]);
            GameCanvas.dataTableInts[4] = Sprite.textWidth;
            GameCanvas.dataTableInts[7] = 1;
            GameCanvas.resetSpriteState();
            GameCanvas.setTitleText("", GameCanvas.strings[173]);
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
            // The chart follows subState, copied here from GameCanvas.nextScreen, while the caption follows
            // GameCanvas.nextScreen. A new chart therefore appears on the update after the key.
            GameCanvas.subState = GameCanvas.nextScreen;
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
                        GameCanvas.nextScreen = (GameCanvas.subState - 1 + 9) % 9;
                    }
                } else if ((GameCanvas.heldKeys & 65600) != 0) {
                    action = 1;

                    if (interactive) {
                        GameCanvas.nextScreen = (GameCanvas.subState + 1) % 9;
                    }
                } else if (GameCanvas.hasKeyAction()) {
                    action = -1;

                    if (GameCanvas.pendingCommand == 2) {
                        if (GameCanvas.peekNextKey() == 6) {
                            // Clearing slot 7 stops event 2 from drawing before the pop takes
                            // effect.
                            GameCanvas.dataTableInts[7] = 0;
                            GameCanvas.nextScreen = 0;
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
                                GameCanvas.pushScreen(6, true);
                            }

                            GameCanvas.popScreen();
                        }
                    }
                }

                interactive = true;
                GameCanvas.lastRegion = 0;

                if (action != -1) {
                    GameCanvas.playSound(action);
                }

                if (GameCanvas.nextScreen == 7 || GameCanvas.nextScreen == 8) {
                    GameCanvas.setTitleText("", GameCanvas.strings[735]);
                }

                if (GameCanvas.nextScreen >= 0 && GameCanvas.nextScreen <= 5) {
                    GameCanvas.setTitleText("", GameCanvas.strings[736]);
                }

                int k6;
                byte t;
                // saveData[535] is the last row index and rows are 6 bytes from 481, so this reads
                // slot 5 of that row. A value of 24 gives 25/5 - 1 = 4, and 3 gives -1.
                k6 = (t = GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5]) + 1;
                bestScore = k6 / 5 - 1;

                if (bestScore < 0) {

                }

                if (GameCanvas.nextScreen == 6) {
                    GameCanvas.setTitleText("", "");
                }
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].measureText(GameCanvas.dataTableStrings[0 + GameCanvas.nextScreen]);
                GameCanvas.dataTableInts[4] = Sprite.textWidth;
            }
        }

        // Drawing needs slot 7 at 1, which event 0 sets and command 2 clears.
        if (event == 2 && GameCanvas.dataTableInts[7] == 1) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[23]);
            GameCanvas.drawBackdrop(0);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dateText, 478, 20, 24);
            GameCanvas.panels[0].setPalette(6);

            if (interactive) {
                GameCanvas.drawBigButton(0, 4, 240, 456, 0, true);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[0 + GameCanvas.nextScreen], 240, 474, 17);
            }

            if (GameCanvas.subState == 6) {
                drawBarChart();
            } else {
                GameCanvas.drawAxisChart(82, 420, 245, 305, true, true, 7, 5, 10, 10, true,
                        0,
                        2,
                        GameCanvas.sceneIndex == 2 ? "Z" : "T",
                        "%"
                );
            }

            // Setting both bounds to subState makes the loop below draw only the current series.
            GameCanvas.dataTableInts[5] = GameCanvas.dataTableInts[6] = GameCanvas.subState;

            if (GameCanvas.subState == 7) {
                // The count from byte 565 must be at most 8, since the graph reads values[count]
                // from a nine-byte buffer.
                drawLineGraph(GameCanvas.readByte(565), loadBuffer, 0);
            }

            if (GameCanvas.subState == 8) {
                drawLineGraph(GameCanvas.readByte(565), dataBuf, 0);
            }

            // Series l takes row r from saveData[481 + 6r + l]. With 8 or more rows the first
            // point is row 1 and x shifts back one step; with fewer, the line starts at y 411, the
            // height of value 0.
            if (GameCanvas.subState <= 5) {
                for (int l = GameCanvas.dataTableInts[5]; l <= GameCanvas.dataTableInts[6]; ++l) {
                    GameCanvas.canvasGraphics.setColor(barColors[l << 1]);
                    int base = 0;

                    if (GameCanvas.saveData[535] >= 8) {
                        GameCanvas.dataTableInts[1] = 417 - (0 + GameCanvas.saveData[487 + l] + 2) * 122 * 800 / 320 / 100;
                        base = 1;
                    } else {
                        GameCanvas.dataTableInts[1] = 411;
                    }

                    GameCanvas.canvasGraphics.fillArc(80, GameCanvas.dataTableInts[1], 6, 6, 0, 360);
                    GameCanvas.dataTableInts[2] = 80;
                    GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];

                    for (int row = 1 + base; row <= GameCanvas.saveData[535]; ++row) {
                        GameCanvas.dataTableInts[1] = 417 - (0 + GameCanvas.saveData[481 + 6 * row + l] + 2) * 122 * 800 / 320 / 100;
                        GameCanvas.dataTableInts[0] = 80 + 35 * (row - base);
                        GameCanvas.canvasGraphics.drawLine(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1] + 3, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[3] + 3);
                        GameCanvas.canvasGraphics.fillArc(GameCanvas.dataTableInts[0], GameCanvas.dataTableInts[1], 6, 6, 0, 360);
                        GameCanvas.dataTableInts[2] = GameCanvas.dataTableInts[0];
                        GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[1];
                    }
                }
            }

            GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);

            // Only series 0 to 4 have a glyph, 9 + subState, so page 5 shows none.
            if (interactive && GameCanvas.subState < 5) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + GameCanvas.subState, 389, 299, 0, 0, 0);
            }

            GameCanvas.drawMenuCursor();
        }

        if (event == 3) {
            GameCanvas.spareCounterA = 16089387;
            GameCanvas.spareCounterB = 6858447;
        }
    }

    /**
     * Shows text 196 with the player name inserted, wrapped to 480 px and advanced by menuItemCount on
     * each draw.
     */
    public static void runNameScreen(int action) {
        if (action == 0) {
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.dataTableStrings[0] = GameCanvas.strings[196];
            // Replaces the five-character placeholder when present and resets the offset so the
            // text starts at 0.
            int idx = GameCanvas.dataTableStrings[0].indexOf("X.X.X");
            menuItemCount = 0;
            if (idx != -1)
                GameCanvas.dataTableStrings[0] = new StringBuffer().append(GameCanvas.dataTableStrings[0].substring(0, idx)).append(versionText).append(GameCanvas.dataTableStrings[0].substring(idx + 5, GameCanvas.dataTableStrings[0].length())).toString();
            GameCanvas.panels[0].layoutLines(GameCanvas.dataTableStrings[0], 480);
            Sprite.linesComputed = true;
        }

        if (action == 1) {
            GameCanvas.hasKeyAction();

            if (GameCanvas.pendingCommand == 1) {
                GameCanvas.nextScreen = 0;
                GameCanvas.requestPop();
            }
        }

        if (action == 2) {
            GameCanvas.drawSeparatorBars(GameCanvas.colorOffset, 0, 800);
            GameCanvas.drawBackdrop(0);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[30], 240, 20, 17);
            int s;
            // While the call returns a positive value, menuItemCount grows by 4 per frame, or 12 when a
            // key in mask 0x40020 is held or repeating. When it returns zero or less, menuItemCount goes
            // back to 0.
            if (GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[0], 240, 430, 480, 668, menuItemCount, true) > 0) {
                menuItemCount += 4;
                if (((GameCanvas.heldKeys | GameCanvas.repeatKeys) & 0x40020) != 0) {
                    s = menuItemCount + 8;
                    menuItemCount = s;
                }
            } else {
                menuItemCount = s = 0;
            }
            GameCanvas.drawMenuCursor();
        }

        if (action == 3) {
            // Clears the flag set at setup so later text layout is not treated as already
            // computed.
            Sprite.linesComputed = false;
        }
    }

    /*
     * Drives two menu screens through a three-phase call pattern: phase 0 sets up shared tables and
     * navigation, phase 1 reacts to input and advances a small state machine, and phase 2 paints the
     * current state. runSettingsScreen keeps its state in GameCanvas.nextScreen, which is copied into
     * GameCanvas.subState at the start of each update, and it paints only when the two agree, so no
     * frame is drawn for a state whose captions have not been built yet. runProfileScreen keeps its page
     * state in fadeTarget and builds paired heading and value strings once in phase 0, so painting
     * only lays them out. Both screens use GameCanvas.dataTableStrings from slot 4 onward as button
     * captions, GameCanvas.selectedIndex as the highlighted row, and setBoxWithFlag to register one
     * touch box per row.
     */
    public static int menuCursor;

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
     * Stats headings indexed by display slot: slots 0 to 4 are drawn on page one and 5 to 7 on
     * page two, each paired by index with statValues.
     */
    static String[] statNames;

    /**
     * Stats values paired by index with statNames and drawn just below their heading.
     */
    static String[] statValues;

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
     * Filled from GameCanvas.readString(7) in phase 0 and drawn centred in stats state 3.
     */
    static String playerName;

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
        // dataTableStrings; GameCanvas.nextScreen 0 makes the first update build the main option list.
        if (phase == 0)
        {
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.dataTableStrings = new String[14];
            GameCanvas.resetSpriteState();
            GameCanvas.setScrollTarget(96, 1221);
            GameCanvas.setScrollDelta(96, 720);
            GameCanvas.enqueueSprite(0, 1);
            GameCanvas.enqueueSprite(3, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
            GameCanvas.nextScreen = 0;
            GameCanvas.animFrame = 0;
        }
        if (phase == 1)
        {
            // The state chosen during the previous update becomes current here; when a case below
            // changes GameCanvas.nextScreen, the phase 2 guard skips painting until the next update builds
            // that state.
            GameCanvas.subState = GameCanvas.nextScreen;
            GameCanvas.stepScroll();
            GameCanvas.hasKeyAction();

            // Even states (0, 2, 4) build captions and the row count once and then move to the odd
            // state that handles input; state 6 leaves the screen.
            switch (GameCanvas.subState)
            {
                case 0: // '\0'
                    // Six rows, whose captions are read from dataTableStrings slots 4 to 9 when
                    // painting.
                    GameCanvas.setBarRange(620, 780);
                    GameCanvas.setNavigationState(0, 6, 0, 255);
                    // Each toggle caption joins a label with one of strings 37 or 38; sound and
                    // vibrate use 37 when on, while the save byte 584 option uses 38 when that
                    // byte is nonzero.
                    GameCanvas.dataTableStrings[4] = (new StringBuffer()).append(GameCanvas.strings[36]).append(GameCanvas.strings[GameCanvas.soundEnabled ? 37 : 38]).toString();
                    GameCanvas.dataTableStrings[5] = (new StringBuffer()).append(GameCanvas.strings[35]).append(GameCanvas.strings[GameCanvas.vibrateEnabled ? 37 : 38]).toString();
                    GameCanvas.dataTableStrings[6] = (new StringBuffer()).append(GameCanvas.strings[39]).append(GameCanvas.strings[GameCanvas.saveData[584] != 0 ? 38 : 37]).toString();
                    GameCanvas.dataTableStrings[7] = GameCanvas.strings[40];
                    GameCanvas.dataTableStrings[8] = GameCanvas.strings[42];
                    GameCanvas.dataTableStrings[9] = GameCanvas.strings[51];
                    GameCanvas.dataTableStrings[0] = GameCanvas.strings[24];
                    GameCanvas.setTitleText("", GameCanvas.strings[197]);
                    GameCanvas.animFrame = 0;
                    GameCanvas.setPendingPointer(-2, -5);
                    // A spareValueB of 3 or 4 opens the scene list or the info page directly;
                    // resetting it to 0 means later entries open the main list.
                    if (GameCanvas.spareValueB == 3)
                    {
                        GameCanvas.nextScreen = 2;
                        GameCanvas.spareValueB = 0;
                    }
                    else if (GameCanvas.spareValueB == 4)
                    {
                        GameCanvas.nextScreen = 4;
                        GameCanvas.spareValueB = 0;
                    }
                    else
                    {
                        GameCanvas.nextScreen = 1;
                    }
                    break;

                case 1: // '\001'
                    // Command 1 goes back: the state returns to 0 so re-entry rebuilds the list,
                    // and the screen asks to be popped.
                    if (GameCanvas.pendingCommand == 1)
                    {
                        GameCanvas.nextScreen = 0;
                        GameCanvas.requestPop();
                    }
                    // The row highlighted at the start of this update, read before stepSelection
                    // can move the highlight.
                    int i = GameCanvas.selectedIndex;
                    // Handles the reply to the prompt raised by row 5: only dialogRequest 2 with
                    // row 5 still highlighted resets and saves the game and then raises the 296
                    // prompt; any other reply just dismisses it.
                    if (dialogRequest > 0 && nextScreen == 295)
                    {
                        GameCanvas.setPendingPointer(-2, -3);
                        if (dialogRequest == 2 && i == 5)
                        {
                            GameCanvas.resetSave(true);
                            GameCanvas.saveGame(true);
                            nextScreen = 296;
                            GameCanvas.queueKey(41);
                        }
                        dialogRequest = 0;
                    }
                    // A reply to the 296 prompt needs no action beyond resetting the pointer and
                    // clearing the request.
                    if (dialogRequest != 0 && nextScreen == 296)
                    {
                        GameCanvas.setPendingPointer(-2, -3);
                        dialogRequest = 0;
                    }
                    // True when the highlighted row is activated this update.
                    if (GameCanvas.stepSelection())
                    {
                        if (i == 0)
                        {
                            // Turning sound on plays track 3 at once as confirmation; the caption
                            // is rebuilt here because state 0 does not run again while the list
                            // stays open.
                            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                            if (GameCanvas.soundEnabled)
                            {
                                GameCanvas.playSound(3);
                            }
                            else
                            {
                                GameCanvas.stopPlayer();
                            }
                            GameCanvas.dataTableStrings[4] = (new StringBuffer()).append(GameCanvas.strings[36]).append(GameCanvas.strings[GameCanvas.soundEnabled ? 37 : 38]).toString();
                        }
                        else if (i == 1)
                        {
                            GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                            if (GameCanvas.vibrateEnabled)
                            {
                                GameCanvas.vibrate();
                            }
                            GameCanvas.dataTableStrings[5] = (new StringBuffer()).append(GameCanvas.strings[35]).append(GameCanvas.strings[GameCanvas.vibrateEnabled ? 37 : 38]).toString();
                        }
                        else if (i == 2)
                        {
                            // 1 minus the byte maps 0 to 1 and 1 to 0, so the flag keeps one of
                            // two values as long as it starts at 0 or 1.
                            GameCanvas.saveData[584] = (byte) (1 - GameCanvas.saveData[584]);
                            GameCanvas.dataTableStrings[6] = (new StringBuffer()).append(GameCanvas.strings[39]).append(GameCanvas.strings[GameCanvas.saveData[584] != 0 ? 38 : 37]).toString();
                        }
                        else if (i == 3)
                        {
                            // Rows 3 and 4 do not draw anything themselves; they set the next
                            // state to 4 (info page) or 2 (scene list), which the next update
                            // builds.
                            GameCanvas.playSound(3);
                            GameCanvas.nextScreen = 4;
                        }
                        else if (i == 4)
                        {
                            GameCanvas.playSound(3);
                            GameCanvas.nextScreen = 2;
                        }
                        else if (i == 5)
                        {
                            // Row 5 does not reset anything here; it tags the prompt as 295 and
                            // queues key 41, and the reset runs only when dialogRequest comes
                            // back.
                            GameCanvas.playSound(3);
                            nextScreen = 295;
                            GameCanvas.queueKey(41);
                        }
                    }
                    // The subtitle follows the highlighted row (0 to 197, 1 to 52, 2 to 53, 3 to
                    // 54, 4 to 55, 5 to 56) and is compared first so setTitleText runs only when
                    // the text changes.
                    if (i == 0)
                    {
                        if (!GameCanvas.getSubtitle().equals(GameCanvas.strings[197]))
                        {
                            GameCanvas.setTitleText("", GameCanvas.strings[197]);
                        }
                        break;
                    }
                    if (i == 2)
                    {
                        if (!GameCanvas.getSubtitle().equals(GameCanvas.strings[53]))
                        {
                            GameCanvas.setTitleText("", GameCanvas.strings[53]);
                        }
                        break;
                    }
                    if (i == 3)
                    {
                        if (!GameCanvas.getSubtitle().equals(GameCanvas.strings[54]))
                        {
                            GameCanvas.setTitleText("", GameCanvas.strings[54]);
                        }
                        break;
                    }
                    if (i == 4)
                    {
                        if (!GameCanvas.getSubtitle().equals(GameCanvas.strings[55]))
                        {
                            GameCanvas.setTitleText("", GameCanvas.strings[55]);
                        }
                        break;
                    }
                    if (i == 5)
                    {
                        if (!GameCanvas.getSubtitle().equals(GameCanvas.strings[56]))
                        {
                            GameCanvas.setTitleText("", GameCanvas.strings[56]);
                        }
                        break;
                    }
                    if (i == 1 && !GameCanvas.getSubtitle().equals(GameCanvas.strings[52]))
                    {
                        GameCanvas.setTitleText("", GameCanvas.strings[52]);
                    }
                    break;

                case 2: // '\002'
                    // Seven rows of scene captions, each string 43 plus the matching itemOrder
                    // entry.
                    GameCanvas.setBarRange(680, 780);
                    GameCanvas.setNavigationState(0, 7, 0, 255);
                    for (int j = 0; j < 7; j++)
                    {
                        GameCanvas.dataTableStrings[4 + j] = GameCanvas.strings[itemOrder[j] + 43];
                    }

                    GameCanvas.dataTableStrings[0] = GameCanvas.strings[42];
                    GameCanvas.setTitleText("", GameCanvas.strings[55]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 3;
                    break;

                case 3: // '\003'
                    if (GameCanvas.pendingCommand == 1)
                    {
                        GameCanvas.nextScreen = 0;
                    }
                    if (GameCanvas.stepSelection())
                    {
                        // Rows map directly to scene numbers; choosing a different scene stores it
                        // in save byte 20, saves, clears the stack, presses key 42 and pops, while
                        // choosing the current scene leaves the list open.
                        final int j2 = GameCanvas.selectedIndex;
                        if (GameCanvas.sceneIndex != 0 + j2)
                        {
                            GameCanvas.sceneIndex = 0 + j2;
                            GameCanvas.writeByte(20, GameCanvas.sceneIndex);
                            GameCanvas.saveGame(true);
                            GameCanvas.resetStack();
                            GameCanvas.pushScreen(42, true);
                            GameCanvas.popScreen();
                        }
                    }
                    break;

                case 4: // '\004'
                    // Three rows; slots 8 to 10 get save-derived text, with slot 10 joined as byte
                    // 16, byte 17 and short 14, so 5, 3 and 12 give "5/3/12".
                    GameCanvas.setNavigationState(0, 3, 0, 255);
                    GameCanvas.dataTableStrings[4] = GameCanvas.strings[332];
                    GameCanvas.dataTableStrings[5] = GameCanvas.strings[337];
                    GameCanvas.dataTableStrings[6] = GameCanvas.strings[338];
                    GameCanvas.dataTableStrings[7] = GameCanvas.strings[334];
                    GameCanvas.dataTableStrings[8] = GameCanvas.readString(7);
                    // Save byte 13 selects between two fixed strings: nonzero picks 331, zero
                    // picks 330.
                    GameCanvas.dataTableStrings[9] = GameCanvas.readByte(13) != 0 ? GameCanvas.strings[331] : GameCanvas.strings[330];
                    final short k2 = GameCanvas.readShort(14);
                    final byte k3 = GameCanvas.readByte(16);
                    final byte j3 = GameCanvas.readByte(17);
                    GameCanvas.dataTableStrings[10] = (new StringBuffer()).append(k3).append("/").append(j3).append("/").append(k2).toString();
                    GameCanvas.dataTableStrings[0] = GameCanvas.strings[40];
                    GameCanvas.setTitleText("", GameCanvas.strings[54]);
                    GameCanvas.setPendingPointer(-2, -5);
                    GameCanvas.nextScreen = 5;
                    break;

                case 5: // '\005'
                    if (GameCanvas.pendingCommand == 1)
                    {
                        GameCanvas.nextScreen = 0;
                    }
                    if (GameCanvas.stepSelection())
                    {
                        GameCanvas.playSound(3);
                        // The doubled row is kept in this class's selectedIndex for whatever reads
                        // it after state 6 switches screens.
                        selectedIndex = GameCanvas.selectedIndex * 2;
                        GameCanvas.nextScreen = 6;
                    }
                    break;

                case 6: // '\006'
                    // State 6 runs once: it clears the stack, presses keys 44 and 6 without the
                    // flag and pops; phase 2 returns early, so this state is never painted.
                    GameCanvas.resetStack();
                    GameCanvas.pushScreen(44, false);
                    GameCanvas.pushScreen(6, false);
                    GameCanvas.popScreen();
                    break;
            }
        }
        // Painting is skipped in any frame where the update has just changed GameCanvas.nextScreen, so the
        // screen never shows a state whose captions are not built.
        if (phase == 2 && GameCanvas.subState == GameCanvas.nextScreen)
        {
            if (GameCanvas.subState == 6)
            {
                return;
            }
            // The header area is painted with a full-screen clip, then the clip is narrowed to
            // start at y 61 so the list and gradient cannot paint over the header.
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.drawBackdrop(0);

            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dateText, 478, 20, 24);
            GameCanvas.canvasGraphics.setClip(0, 61, 480, 739);
            drawGradientBar(GameCanvas.canvasGraphics, 12254207, 3187197, 0, 800, 10);

            GameCanvas.panels[0].setPalette(6);
            // Top of the current row, starting at 86 and moving down 61 per row.
            int l1 = 86;

            GameCanvas.panels[0].setPalette(6);
            int buttonCenterX = 0;
            int buttonWidth = 0;
            int b2 = 0;

            for (int x2 = 0; x2 < GameCanvas.optionCount; x2++)
            {
                int y2 = l1 + 2 + 1;
                final boolean paramz = x2 == GameCanvas.selectedIndex;
                GameCanvas.drawLargeButton(289, l1 + 2 + 1, paramz ? 0 : 5, paramz);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + x2], 104, l1 + 2 + 20, 20);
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
                GameCanvas.setBoxWithFlag(x2, 0 + buttonCenterX - (buttonWidth >> 1) - 2, y2 - 2, buttonWidth + 4, 60, 2);
                l1 += 61;
            }

            GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);

            GameCanvas.drawMenuCursor();
        }
    }

    // phase 0 initialises the screen, phase 1 updates it, phase 2 paints it
    public static void runProfileScreen(int phase)
    {
        if (phase == 0)
        {
            // Phase 0 resets the page and animation frame and reads save values once, so later
            // phases only format and draw.
            blinkFrame = 0;
            pageIndex = 0;
            playerName = GameCanvas.readString(7);
            // Save byte 535 picks one of the six-byte records starting at 481, and offset 5 inside
            // it is read; a value of 2 in byte 535 reads byte 498.
            fadeStep = GameCanvas.saveData[481 + GameCanvas.saveData[535] * 6 + 5];
            bestScore = (fadeStep + 1) / 5 - 1;
            GameCanvas.updateDateTime();
            GameCanvas.loadStatistics();

            GameCanvas.labelA = (new StringBuffer()).append("").append(GameCanvas.totalAnswers).toString();

            // Seconds are split into hours, minutes and seconds, each zero-padded to two digits;
            // 3725 becomes 01:02:05, and 100 or more hours prints three hour digits.
            int i1 = GameCanvas.playSeconds / 3600;
            int k1 = GameCanvas.playSeconds % 3600 / 60;
            int j2 = GameCanvas.playSeconds % 3600 % 60;
            GameCanvas.statusText = (new StringBuffer()).append(i1 >= 10 ? "" : "0").append(i1).append(":").append(k1 >= 10 ? "" : "0").append(k1)
                    .append(":").append(j2 >= 10 ? "" : "0").append(j2).toString();

            // Integer percentage of totalCorrect over totalAnswers, with zero guarded to avoid division
            // by zero; 7 of 20 gives 35%.
            GameCanvas.labelB = GameCanvas.totalAnswers == 0 ? "0%" : (new StringBuffer()).append(GameCanvas.totalCorrect * 100 / GameCanvas.totalAnswers).append("%").toString();

            // The average totalAnswerTime per totalAnswers is split into thousands and the rest and joined
            // with a comma, the rest padded to three digits: 12345 gives 12,345 and 2050 gives 2,050; a
            // zero count prints 0.
            int h2 = GameCanvas.totalAnswers == 0 ? 0 : GameCanvas.totalAnswerTime / GameCanvas.totalAnswers / 1000;
            int i2 = GameCanvas.totalAnswers == 0 ? 0 : GameCanvas.totalAnswerTime / GameCanvas.totalAnswers % 1000;
            GameCanvas.labelC = (new StringBuffer())
                    .append(GameCanvas.totalAnswers == 0 ? "0" : (new StringBuffer()).append(h2).append(",").append(i2 < 100 ? (i2 < 10 ? "00" : "0") : "").append(i2).toString()).append(" ")
                    .append(GameCanvas.strings[619]).toString();
            // When the matching count is zero, string 620 is shown instead of indexing by
            // favoriteGame or favoriteSubGame.
            GameCanvas.labelD = GameCanvas.favoriteGameCount == 0 ? GameCanvas.strings[620] : GameCanvas.strings[58 + GameCanvas.favoriteGame];
            GameCanvas.labelE = GameCanvas.favoriteSubGameCount == 0 ? GameCanvas.strings[620] : GameCanvas.strings[0 + GameCanvas.favoriteSubGame];

            // Headings and values are written in the same shuffled slot order, so each heading
            // stays paired with its own value while the slot sets the display order.
            statNames = new String[8];
            statNames[0] = GameCanvas.strings[610];
            statNames[2] = GameCanvas.strings[611];
            statNames[1] = GameCanvas.strings[612];
            statNames[5] = GameCanvas.strings[613];
            statNames[6] = GameCanvas.strings[614];
            statNames[7] = GameCanvas.strings[615];
            statNames[3] = GameCanvas.strings[616];
            statNames[4] = GameCanvas.strings[617];
            statValues = new String[8];
            statValues[0] = GameCanvas.dayText;
            statValues[2] = GameCanvas.countText;
            statValues[1] = GameCanvas.statusText;
            statValues[5] = GameCanvas.labelA;
            statValues[6] = GameCanvas.labelB;
            statValues[7] = GameCanvas.labelC;
            statValues[3] = GameCanvas.labelD;
            statValues[4] = GameCanvas.labelE;
            // Fresh shared tables and four navigation rows; fadeTarget 0 lets the first update
            // fill the captions.
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.dataTableStrings = new String[14];
            GameCanvas.setPendingPointer(-2, -5);
            GameCanvas.setNavigationState(0, 4, 0, 255);
            fadeTarget = 0;
        }
        if (phase == 1)
        {
            elapsedTicks2++;
            // Date and time are refreshed on every update so the painted clock stays current.
            GameCanvas.updateDateTime();
            GameCanvas.subState = GameCanvas.nextScreen;
            GameCanvas.hasKeyAction();
            switch (fadeTarget)
            {
                case 0: // '\0'
                    GameCanvas.dataTableStrings[4] = GameCanvas.strings[622];
                    GameCanvas.dataTableStrings[5] = GameCanvas.strings[23];
                    GameCanvas.dataTableStrings[6] = GameCanvas.strings[623];
                    GameCanvas.dataTableStrings[7] = GameCanvas.strings[31];
                    GameCanvas.setPendingPointer(-2, -5);
                    // Captions are filled once and the menu state is entered in the same update.
                    fadeTarget = 1;
                    break;

                case 1: // '\001'
                    // The highlighted row is captured before stepSelection; rows 1 and 3 queue
                    // keys 8 and 9, row 2 opens the paged statistics and row 0 the glyph view.
                    menuCursor = GameCanvas.selectedIndex;
                    if (GameCanvas.stepSelection())
                    {
                        GameCanvas.playSound(3);
                        if (menuCursor == 1)
                        {
                            GameCanvas.queueKey(8);
                        }
                        else if (menuCursor == 3)
                        {
                            GameCanvas.queueKey(9);
                        }
                        else if (menuCursor == 2)
                        {
                            fadeTarget = 2;
                            GameCanvas.setPendingPointer(-2, -5);
                        }
                        else if (menuCursor == 0)
                        {
                            fadeTarget = 3;
                            GameCanvas.setPendingPointer(-2, -5);
                        }
                        // After an activation the back check is skipped for this update.
                        break;
                    }
                    if (GameCanvas.pendingCommand == 1)
                    {
                        GameCanvas.nextScreen = 0;
                        GameCanvas.requestPop();
                    }
                    break;

                case 2: // '\002'
                    // Any held or repeating key lets the masks be tested against heldKeys: 0x8010
                    // steps back a page and 0x10040 forward, and with two pages, going back from 0
                    // wraps to 1 and going forward from 1 wraps to 0.
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0)
                    {
                        if ((GameCanvas.heldKeys & 0x8010) != 0)
                        {
                            GameCanvas.playSound(1);
                            pageIndex--;
                        }
                        else if ((GameCanvas.heldKeys & 0x10040) != 0)
                        {
                            GameCanvas.playSound(1);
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
                    if (GameCanvas.pendingCommand == 1)
                    {
                        fadeTarget = 0;
                    }
                    break;

                case 3: // '\003'
                    // When GameCanvas.debugMode is set, the same keys step bestScore within -1 to 20,
                    // and every key field is cleared so one press counts once; the break also
                    // skips the back check for that update.
                    if (GameCanvas.debugMode)
                    {
                        if ((GameCanvas.heldKeys & 0x8010) != 0 || (GameCanvas.heldKeys & 0x10040) != 0)
                        {
                            if ((GameCanvas.heldKeys & 0x8010) != 0)
                            {
                                if (bestScore >= 0)
                                {
                                    bestScore--;
                                }
                            }
                            else if ((GameCanvas.heldKeys & 0x10040) != 0 && bestScore < 20)
                            {
                                bestScore++;
                            }
                            GameCanvas.repeatKeys = 0;
                            GameCanvas.heldKeys = 0;
                            GameCanvas.repeatCount = 0;
                            GameCanvas.lastKey = 0;
                            GameCanvas.releasedKeys = 0;
                            GameCanvas.pressedKeys = 0;
                            break;
                        }
                    }
                    if (GameCanvas.pendingCommand == 1)
                    {
                        fadeTarget = 0;
                    }
                    break;
            }
        }
        if (phase == 2)
        {
            GameCanvas.drawBackdrop(0);
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dateText, 478, 20, 24);
            GameCanvas.canvasGraphics.setClip(0, 61, 480, 739);
            drawGradientBar(GameCanvas.canvasGraphics, 12254207, 3187197, 0, 800, 10);
            drawFullWidthBand(9151709, 27, 64, false);
            // Glyph frame 0 is shown from 7:00 to 19:59 and frame 1 otherwise.
            final boolean flag2 = 7 <= GameCanvas.hourOfDay && GameCanvas.hourOfDay < 20;
            GameCanvas.panels[16].drawGlyph(GameCanvas.canvasGraphics, flag2 ? 0 : 1, 7, 28, 0, 0, 0);

            // the colon blinks with the tick counter
            if (elapsedTicks2 % 33 < 16)
            {
                // With a 33-tick period, the colon shows for ticks 0 to 15 and a space for ticks
                // 16 to 32; minutes are padded to two digits, hours are not.
                clockText = (new StringBuffer()).append(GameCanvas.hourOfDay).append(":")
                        .append(GameCanvas.minuteOfHour < 10 ? (new StringBuffer()).append("0").append(GameCanvas.minuteOfHour).toString() : String.valueOf(GameCanvas.minuteOfHour))
                        .toString();
            }
            else
            {
                clockText = (new StringBuffer()).append(GameCanvas.hourOfDay).append(" ")
                        .append(GameCanvas.minuteOfHour < 10 ? (new StringBuffer()).append("0").append(GameCanvas.minuteOfHour).toString() : String.valueOf(GameCanvas.minuteOfHour))
                        .toString();
            }

            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, clockText, 48, 45, 6);
            switch (fadeTarget)
            {
                case 1: // '\001'
                {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[21], 475, 45, 10);
                    // Four menu rows starting at y 130 and spaced 75 apart, each with a 430-wide
                    // touch box at x 25.
                    int y4 = 130;
                    for (int i3 = 0; i3 < 4; i3++)
                    {
                        GameCanvas.drawLargeButton(240, y4, i3 == menuCursor ? 0 : 5, i3 == menuCursor);
                        GameCanvas.panels[0]
                                .drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dataTableStrings[4 + i3], 240, y4 + 17 + 0, 17);
                        GameCanvas.setBoxWithFlag(i3, 25, y4, 430, 56, 2);
                        y4 += 75;
                    }

                    break;
                }

                case 2: // '\002'
                {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[623], 475, 45, 10);
                    GameCanvas.panels[0].setPalette(6);
                    GameCanvas.drawBigButton(0, 4, 240, 666, 0, true);
                    GameCanvas.panels[10].setPalette(0);
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, (new StringBuffer()).append(pageIndex + 1).append(" / ").append(2)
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
                            GameCanvas.panels[0].setPalette(6);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, statNames[k2], 4, k4, 20);
                            k4 += 40;
                            GameCanvas.panels[0].setPalette(8);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, statValues[k2], 4, k4, 20);
                            k4 += Sprite.textHeight + GameCanvas.panels[0].lineGap + 25;
                        }

                    }
                    else if (pageIndex == 1)
                    {
                        for (int l2 = 5; l2 < 8; l2++)
                        {
                            GameCanvas.panels[0].setPalette(6);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, statNames[l2], 4, k4, 20);
                            k4 += 40;
                            GameCanvas.panels[0].setPalette(8);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, statValues[l2], 4, k4, 20);
                            k4 += Sprite.textHeight + GameCanvas.panels[0].lineGap + 25;
                        }

                    }
                    break;
                }

                case 3: // '\003'
                {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[622], 475, 45, 10);
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, playerName, 240, 89, 17);
                    // A negative bestScore shows only the two joined strings; otherwise glyph
                    // bestScore from panel 17, two animated frames and string 469 plus bestScore
                    // are drawn, e.g. bestScore 2 uses string 471.
                    if (bestScore < 0)
                    {
                        GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, (new StringBuffer()).append(GameCanvas.strings[621]).append("|")
                                .append(GameCanvas.strings[620]).toString(), 240, 286, 474, 800, 0, true);
                    }
                    else
                    {
                        GameCanvas.panels[17].drawGlyph(GameCanvas.canvasGraphics, bestScore, 240, 202, 0, 0, 0);
                        GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, 3, blinkFrame, 140, 402, 0, 0, 0);
                        GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, 3, blinkFrame, 340, 402, 0, 0, 0);
                        // The frame cycles 0 to 4 once per painted frame, so the animation speed
                        // follows the paint rate.
                        blinkFrame++;
                        if (blinkFrame > 4)
                        {
                            blinkFrame = 0;
                        }
                        GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics,
                                (new StringBuffer()).append(GameCanvas.strings[621]).append("|").append(GameCanvas.strings[(bestScore + 469)]).toString(), 240,
                                286, 474, 800, 0, true);
                    }
                    break;
                }
            }
            GameCanvas.drawMenuCursor();
        }
    }

    /*
     * Runs a post-level results screen as a four-step phase handler: initialise, per-frame update,
     * draw, and teardown, chosen by the subState argument. All working state lives in GameCanvas
     * statics and the seven-slot GameCanvas.dataTableInts. Initialisation computes accuracy and
     * compares the level total with the stored best, saving a new record when it is reached. The
     * update step copies nextScreen into GameCanvas.subState at the start of each frame, so a step
     * chosen during one frame only takes effect on the next. The draw step reads that same subState to
     * pick which panels to show, and teardown clears the level selection.
     */
    /**
     * True only when the total matched or beat a stored best that was above zero; step 3 uses it
     * to choose the special title text.
     */
    static boolean hasBonus;
    /**
     * Holds the stored best for the current level, read during initialisation; a value of zero
     * keeps hasBonus false even when the total ties it.
     */
    static int musicVol;
    /**
     * Set the first time the sliding panel reaches its stop position, so track 7 plays a single
     * time.
     */
    static boolean introShown;
    /**
     * Used by drawResultPanel as a growing slide offset for the score panels.
     */
    static int difficulty;

    public static void runPhase(int subState) {
        if (subState == 0) {
            // Slots: [0] step timer, [1] accuracy percent, [2] displayed counting total, [3]
            // count-up increment, [4] measured width of strings[82], [5] sound stage in step 2,
            // [6] sound timer.
            GameCanvas.dataTableInts = new int[7];
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.dataTableInts[2] = 0;
            GameCanvas.dataTableInts[3] = 1;


            // Clamping to zero gives the count-up and the record comparison a floor of zero.
            if (GameCanvas.points < 0) {
                GameCanvas.points = 0;
            }

            GameCanvas.dataTableInts[1] = 0;
            // Guards the division when no shots were recorded; 30 shots and 10 misses give
            // 100*30/40 = 75, truncated toward zero.
            if (GameCanvas.correctCount + GameCanvas.wrongCount > 0) {
                GameCanvas.dataTableInts[1] = 100 * GameCanvas.correctCount / (GameCanvas.correctCount + GameCanvas.wrongCount);
            }

            GameCanvas.panels[7].measureText(GameCanvas.strings[82]);
            GameCanvas.dataTableInts[4] = Sprite.textWidth;
            GameCanvas.nextScreen = 0;
            GameCanvas.dataTableInts[5] = 0;
            GameCanvas.dataTableInts[6] = 0;


            // The record slot index is colorOffset*9 + chosenSub*3 + practiceLevel, with ints stored
            // 4 bytes apart from 301; slots stay distinct only while chosenSub and practiceLevel are
            // in 0..2. For example type 1, sub 2, level 0 gives index 15, at offset 361.
            musicVol = GameCanvas.readInt(301 + 4 * (GameCanvas.colorOffset * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.practiceLevel));
            hasBonus = GameCanvas.points >= musicVol && musicVol > 0;

            // A tie also counts, so an equal total rewrites both the int slot and the band byte at
            // the same index and saves at once.
            if (GameCanvas.points >= musicVol) {
                GameCanvas.writeInt(301 + 4 * (GameCanvas.colorOffset * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.practiceLevel), GameCanvas.points);
                GameCanvas.writeByte('\u0254' + (GameCanvas.colorOffset * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.practiceLevel), GameCanvas.rank);
                GameCanvas.saveGame(true);
            }

            GameCanvas.resetSpriteState();
            GameCanvas.setTitleText("", "");
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
        }

        if (subState == 1) {
            // Step changes made through nextScreen below are applied here on the following frame.
            GameCanvas.subState = GameCanvas.nextScreen;
            GameCanvas.stepScroll();
            switch (GameCanvas.subState) {
                case 0:
                    // Accumulates frame time; once it passes 2000 the timer resets and the screen
                    // moves to the counting step.
                    GameCanvas.dataTableInts[0] = (int) ((long) GameCanvas.dataTableInts[0] + GameCanvas.frameDelta);

                    if (GameCanvas.dataTableInts[0] > 2000) {
                        GameCanvas.dataTableInts[0] = 0;
                        GameCanvas.nextScreen = 1;
                    }
                    break;
                case 1:
                    // The increment grows by one each frame, so after n frames the shown total is
                    // n(n+1)/2 (1, 3, 6, 10…). Reaching GameCanvas.points, or a key press while no
                    // transition runs, snaps the display to the exact total.
                    GameCanvas.dataTableInts[2] += GameCanvas.dataTableInts[3];
                    GameCanvas.dataTableInts[3]++;

                    if (GameCanvas.dataTableInts[2] >= GameCanvas.points
                            || ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)) {
                        GameCanvas.dataTableInts[2] = GameCanvas.points;
                        GameCanvas.nextScreen = 2;
                        GameCanvas.playSound(6);
                    }

                    break;
                case 2:
                    // Stage 0 plays track 1 once. Stage 1 waits until [6] reaches 1000 and then
                    // plays a band track: bands 0–1 get track 4, 2–3 get track 3, 4–5 get track 2,
                    // and any other band gets nothing.
                    if (GameCanvas.dataTableInts[5] == 0) {
                        GameCanvas.playSound(1);
                        GameCanvas.dataTableInts[5] = 1;
                    } else if (GameCanvas.dataTableInts[5] == 1) {
                        GameCanvas.dataTableInts[6] = (int) ((long) GameCanvas.dataTableInts[6] + GameCanvas.frameDelta);
                        if (GameCanvas.dataTableInts[6] >= 1000 && GameCanvas.dataTableInts[5] == 1) {
                            GameCanvas.dataTableInts[5] = 2;
                            switch (GameCanvas.rank) {
                                case 0:
                                case 1:
                                    GameCanvas.playSound(4);
                                    break;
                                case 2:
                                case 3:
                                    GameCanvas.playSound(3);
                                    break;
                                case 4:
                                case 5:
                                    GameCanvas.playSound(2);
                            }
                        }
                    }

                    // [0] was reset on leaving step 0, so this second wait of more than 2000 times
                    // from the end of counting.
                    GameCanvas.dataTableInts[0] = (int) ((long) GameCanvas.dataTableInts[0] + GameCanvas.frameDelta);
                    if (GameCanvas.dataTableInts[0] > 2000) {
                        GameCanvas.dataTableInts[0] = 0;
                        GameCanvas.nextScreen = 3;
                    }

                    break;
                case 3:
                    // [0] is 0 when step 2 hands over and is incremented after setup, so the
                    // sprite and title setup runs only once.
                    if (GameCanvas.dataTableInts[0] == 0) {
                        GameCanvas.resetSpriteState();
                        if (hasBonus && (GameCanvas.rank == 0 || GameCanvas.rank == 1 || GameCanvas.rank == 2)) {
                            GameCanvas.setTitleText("", GameCanvas.strings[625]);
                        } else {
                            // Picks one of three strings per band: 137 + 3*band + r, with r in
                            // 0..2. Masking with 255 keeps the random value non-negative before
                            // the modulo; band 2 with r = 1 gives strings[144].
                            GameCanvas.setTitleText("", GameCanvas.strings[137 + 3 * GameCanvas.rank + (GameCanvas.randomSource.nextInt() & 255) % 3]);
                        }

                        GameCanvas.setScrollTarget(100, 720);
                        byte spriteIndex;
                        // Band 0 queues sprites 3 and 6 and ends with 0; bands 1–2 queue 3 and end
                        // with 0; bands 3–4 queue 5 and end with 2; every other band queues 4 and
                        // ends with 1.
                        if (GameCanvas.rank == 0) {
                            GameCanvas.enqueueSprite(3, 1);
                            GameCanvas.enqueueSprite(6, 1);
                            spriteIndex = 0;
                        } else if (GameCanvas.rank != 1 && GameCanvas.rank != 2) {
                            if (GameCanvas.rank != 3 && GameCanvas.rank != 4) {
                                GameCanvas.enqueueSprite(4, 1);
                                spriteIndex = 1;
                            } else {
                                GameCanvas.enqueueSprite(5, 1);
                                spriteIndex = 2;
                            }
                        } else {
                            GameCanvas.enqueueSprite(3, 1);
                            spriteIndex = 0;
                        }

                        GameCanvas.enqueueSprite(spriteIndex, 0);
                        GameCanvas.startSpriteQueue();
                        GameCanvas.setSpriteVisible(true);
                        GameCanvas.dataTableInts[0]++;
                    }

                    GameCanvas.nextScreen = 4;
                    break;
                case 4:
                    // Input counts only while transitionTimer is 0. Pending unlocks send the
                    // screen to step 6 to show them; otherwise the screen is popped, returning at
                    // once when saveData[584] is 1.
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                        if (GameCanvas.checkUnlocks()) {
                            GameCanvas.nextScreen = 6;
                        } else {
                            if (GameCanvas.saveData[584] == 1) {
                                GameCanvas.popScreen();
                                return;
                            }

                            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                                GameCanvas.popScreen();
                            }
                        }
                    }
                    break;
                case 5:
                    if (GameCanvas.updateMenuState()) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 6:
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 7:
                    // Step 7 switches to the menu layout: it sets phase 2 and queues sprites 7, 8
                    // and 0. It then hands over to step 5, which pops the screen once
                    // updateMenuState returns true.
                    GameCanvas.animFrame = 0;
                    GameCanvas.nextScreen = 5;
                    GameCanvas.phase = 2;
                    GameCanvas.resetSpriteState();
                    GameCanvas.setBarRange(6, 181);
                    GameCanvas.setScrollTarget(0, 720);
                    GameCanvas.setScrollDelta(100, 720);
                    GameCanvas.enqueueSprite(7, 1);
                    GameCanvas.enqueueSprite(8, 1);
                    GameCanvas.enqueueSprite(0, 0);
                    GameCanvas.startSpriteQueue();
            }
        }

        if (subState == 2) {
            // Steps 0–4 share the stats panel, and its parts build up: the total label and the
            // counting number appear from step 1, the band badge from step 2.
            if (GameCanvas.subState <= 4) {
                GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[33]);
                GameCanvas.canvasGraphics.setColor(GameCanvas.spareCounterB);
                GameCanvas.canvasGraphics.fillRect(0, 85, 480, 147);
                GameCanvas.canvasGraphics.setColor(16777215);
                GameCanvas.canvasGraphics.fillRect(0, 86, 480, 1);
                GameCanvas.canvasGraphics.fillRect(0, 230, 480, 1);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[79], 90, 106, 0);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[80], 90, 148, 0);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[81], 90, 190, 0);
                GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.correctCount, 360, 106, 24);
                GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.wrongCount, 360, 148, 24);
                GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[1], 360, 190, 24);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, "%", 361, 190, 0);
                if (GameCanvas.subState >= 1) {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[82], 120, 266, 17);
                    GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[2], 120, 297, 17);
                    GameCanvas.canvasGraphics.setColor(GameCanvas.spareCounterA);
                    // Centres the underline on x = 120 by subtracting half the measured label
                    // width; a width of 80 spans x 80 to 160.
                    GameCanvas.canvasGraphics.fillRect(120 - (GameCanvas.dataTableInts[4] >> 1) + 0, 292, GameCanvas.dataTableInts[4], 1);
                }

                if (GameCanvas.subState >= 2) {
                    // Band 0 draws glyph 1 in palette 1 on its own. Other bands draw base glyph 0,
                    // then glyph band-1 from groupCSprites[0] at the same point.
                    if (GameCanvas.rank == 0) {
                        GameCanvas.groupCSprites[1].setPalette(1);
                        GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.canvasGraphics, 1, 360, 292, 0, 0, 0);
                    } else {
                        GameCanvas.groupCSprites[1].setPalette(0);
                        GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.canvasGraphics, 0, 360, 292, 0, 0, 0);
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, GameCanvas.rank - 1, 360, 292, 0, 0, 0);
                    }
                }
            } else if (GameCanvas.subState != 5 && GameCanvas.subState != 7) {
                if (GameCanvas.subState == 6) {
                    GameCanvas.drawMessage(GameCanvas.canvasGraphics, "");
                    GameCanvas.drawResultScreen();
                }
            } else {
                GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[34]);
                GameCanvas.drawScreen();
            }

            if (GameCanvas.subState != 5) {
                GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
            }

            // The blinking prompt appears from step 3 on, matching when step 4 starts accepting
            // input.
            if (GameCanvas.subState != 5 && GameCanvas.subState >= 3) {
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 449, 17);
            }
        }

        if (subState == 3) {
            // Sets the level selection to -1 and hides the sprites started during initialisation.
            GameCanvas.gameMode = -1;
            GameCanvas.colorOffset = -1;
            GameCanvas.chosenSub = -1;
            GameCanvas.practiceLevel = -1;
            GameCanvas.setSpriteVisible(false);
        }

    }

    /**
     * Draws up to two score panels that slide left as difficulty grows. present draws the left
     * panel, withBar draws the right one, and variant swaps in panels[19] for the bar.
     */
    private static void drawResultPanel(boolean present, boolean withBar, boolean variant) {
        Sprite bar = GameCanvas.panels[2];
        // The offset stays 0 until difficulty passes 33.
        int barOffset = difficulty - 33;
        if (variant) {
            bar = GameCanvas.panels[19];
        }

        if (barOffset < 0) {
            barOffset = 0;
        }

        // Grows only while [14]+[15] equals [13], and stops once difficulty reaches 480. Traced: 0
        // becomes 1, and 100 becomes 100 + (20*20/33 = 12) + 1 = 113, so the slide speeds up.
        if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13] && difficulty < 480) {
            difficulty += (difficulty * 20 / 100) * 20 / 33 + 1;
        }

        int step;
        if (present) {
            step = 120 - barOffset;
            GameCanvas.drawMenuItem(step, 190, GameCanvas.dataTableInts[14], false, variant);
        }

        if (withBar) {
            // The right panel starts at x 360 and stops at 240; the first time it stops, track 7
            // plays once, guarded by introShown.
            step = 360 - barOffset;
            if (step < 240) {
                step = 240;
                if (!introShown) {
                    introShown = true;
                    GameCanvas.playSound(7);
                }
            }

            // Once [14] reaches [13] the panel shows the combined value as a menu item. Otherwise
            // it draws a bar, using glyph 3 + value/10 with the value capped at 100: 47 gives
            // glyph 7 and the text "47%", and negative values print as 0%.
            if (GameCanvas.dataTableInts[14] >= GameCanvas.dataTableInts[13]) {
                GameCanvas.drawMenuItem(step, 190, GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15], false, variant);
            } else {
                int step2;
                if ((step2 = GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15]) > 100) {
                    step2 = 100;
                }

                bar.drawGlyph(GameCanvas.canvasGraphics, 0, step, 190, 0, 0, 0);
                bar.drawGlyph(GameCanvas.canvasGraphics, 3 + step2 / 10, step, 190, 0, 0, 0);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.groupCSprites[1].drawTextWrapped(GameCanvas.canvasGraphics, "" + (step2 > 0 ? step2 : 0) + "%", step, 182, 17);
            }
        }

        // In step 4 the centre glyph shows only on every third value of [10], and only while
        // difficulty is still 0.
        if (GameCanvas.subState == 4 && GameCanvas.dataTableInts[10] % 3 == 0 && difficulty == 0) {
            GameCanvas.panels[10].setPalette(0);
            GameCanvas.panels[10].drawGlyph(GameCanvas.canvasGraphics, 2, 240, 190, 0, 0, 0);
        }

    }

    /**
     * Maps each value to a group of five with (x+1)/5 - 1, so 0–3 give -1, 4–8 give 0, and 9–13
     * give 1. It is true when [14]'s group is lower than [13]'s and [13] is at least 4; for
     * example [14] = 3 and [13] = 9 give -1 < 1, which is true.
     */
    private static boolean isProgressBehind() {
        int nextRequired = (GameCanvas.dataTableInts[14] + 1) / 5 - 1;
        int completed = (GameCanvas.dataTableInts[13] + 1) / 5 - 1;
        if (nextRequired < completed && completed > -1) {
            return true;
        } else {
            return false;
        }
    }

	/*
	 * Runs a statistics and results screen through one callback that GameCanvas calls with a phase
	 * number. Phase 0 builds the figures from the best scores and a rolling history kept in
	 * GameCanvas.saveData, and saves them. Phase 1 moves a sub-state kept in
	 * GameCanvas.nextScreen forward on key presses. Phase 2 paints according to
	 * GameCanvas.subState, and phase 3 clears the selection fields. All state is static and shared
	 * with GameCanvas, and GameCanvas.dataTableInts is the scratch table that carries values from
	 * update to paint. Each update copies nextScreen into subState before acting, so a change of
	 * nextScreen only reaches paint after the next update.
	 */
	/**
	 * Set on every paint: true when coinCount exceeds livesLeft or debug mode is on. Sub-state 5
	 * draws its panel only while this is true.
	 */
	public static boolean ready;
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
	/**
	 * Positions and values of the lowest and highest best scores, filled in phase 0. They pick the
	 * two halves of the feedback line.
	 */
	static int minIndex;
	static int maxIndex;
	static int minValue;
	static int maxValue;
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
	static boolean neutralColors;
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
			neutralColors = true;

			// Allocated only the first time, so sprites that already exist survive a re-entry.
			if (GameCanvas.groupBSprites == null)
				GameCanvas.groupBSprites = new Sprite[1];

			GameCanvas.bgTopColor = 12254207;
			GameCanvas.bgBottomColor = 3187197;

			GameCanvas.nextScreen = 5;

			firstRun = true;
			GameCanvas.animFrame = 0;
			GameCanvas.phase = 2;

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
				GameCanvas.writeByte(641, GameCanvas.dayOfMonth);
				// Milliseconds divided by 1000, 60 and 60 give whole hours, and a further /24
				// gives whole days since 1970 UTC. For example, 172,800,000 ms gives 2.
				GameCanvas.writeInt(774,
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

			GameCanvas.nextScreen = 4;
			GameCanvas.fxElapsed = 0;
			GameCanvas.dataTableInts[10] = 0;
			GameCanvas.dataTableInts[2] = 0;
			GameCanvas.dataTableInts[3] = 0;

			GameCanvas.dataTableInts[4] = 0;
			// Index 4 becomes the largest of the five best scores, which is the level at which the
			// bar animation stops.
			for (int i = 0; i < 5; i++)
				if (GameCanvas.dataTableInts[4] < GameCanvas.roundScores[i])
					GameCanvas.dataTableInts[4] = GameCanvas.roundScores[i];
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
				GameCanvas.dataTableInts[17] += GameCanvas.roundScores[i];
			}

			// total is the sum stored at 642 on the previous visit, so comparing it with highest
			// tells whether the best-score sum changed.
			int total = GameCanvas.readInt(642), highest = GameCanvas.dataTableInts[17], week = 0;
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
					if (GameCanvas.roundScores[i] < minValue) {
						minIndex = i;
						minValue = GameCanvas.roundScores[i];
					}
					if (GameCanvas.roundScores[i] > maxValue) {
						maxIndex = i;
						maxValue = GameCanvas.roundScores[i];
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
					GameCanvas.writeInt(642, GameCanvas.dataTableInts[17]);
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
				GameCanvas.nextScreen = 10;
				exitRequested = false;

				GameCanvas.setPendingPointer(-5, -3);
				System.out.println(" 1111111111111111111 ");
			}
			GameCanvas.lastRegion = 10;
		}

		if (pstate == 1) {
			// Paint reads this copy, so it shows the sub-state that was current when this update
			// began.
			GameCanvas.subState = GameCanvas.nextScreen;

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
								GameCanvas.nextScreen = 0;
								GameCanvas.playSound(8);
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

						GameCanvas.nextScreen = 7;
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
						GameCanvas.nextScreen = (!isProgressBehind() && !GameCanvas.debugMode) ? 0 : 5;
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
						GameCanvas.playSound(8);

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

						GameCanvas.nextScreen = 1;
						GameCanvas.playSound(6);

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

						GameCanvas.animFrame = 0;

						// The state goes to 2 when checkUnlocks() returns true, and to the menu
						// (7) otherwise.
						GameCanvas.nextScreen = (GameCanvas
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

						GameCanvas.nextScreen = 7;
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
					GameCanvas.nextScreen = 9;
				}
					break;
				case 8:
					// This only acts while firstRun is set and updateMenuState() returns true. It
					// then sets up the sprites, clears firstRun and moves to the two-button choice
					// (10).
					if (firstRun && GameCanvas.updateMenuState()) {
						GameCanvas.animFrame = 0;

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

						GameCanvas.nextScreen = 10;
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
								GameCanvas.nextScreen = 8;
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
					if (((GameCanvas.heldKeys & 0x4004) != 0) && menuCursor == 1) {
						menuCursor = 0;
						GameCanvas.playSound(1);
					}
					if (((GameCanvas.heldKeys & ((1 << 8) | (1 << 17))) != 0) && menuCursor == 0) {
						menuCursor = 1;
						GameCanvas.playSound(1);
					}

					// A confirm key, or a pending key action with command 2, applies the choice.
					// Choice 0 presses screen keys 8 and 14 and choice 1 presses key 6, and then
					// the screen is popped.
					if (((GameCanvas.heldKeys & 0x40020) != 0)
							|| GameCanvas.hasKeyAction() && GameCanvas.pendingCommand == 2) {

						if (menuCursor == 0) {
							GameCanvas.pushScreen(8, false);
							GameCanvas.pushScreen(14, false);
						} else {
							GameCanvas.pushScreen(6, true);
						}

						GameCanvas.popScreen();

						GameCanvas.playSound(3);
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
			GameCanvas.drawMessage(GameCanvas.canvasGraphics, str);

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
					GameCanvas.panels[17].drawGlyph(GameCanvas.canvasGraphics, coinCount, 240,
							405 + 5, 0, 0, 0);

					GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, 3, animFrame, 140, 393 + 9, 0, 0, 0);
					GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, 3, animFrame, 340, 393 + 9, 0, 0, 0);
					animFrame++;
					if (animFrame > 4)
						animFrame = 0;

					GameCanvas.panels[0].setPalette(6);

					GameCanvas.panels[0].drawWrappedTextAligned(GameCanvas.canvasGraphics, GameCanvas.strings[469 + coinCount],
							240, 320, 405 + 4, 5 * (20 + 1 + GameCanvas.panels[0].lineGap),
							0, true, 1);
				}
				GameCanvas.setSpriteVisible(true);
				GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 150 + 20);

				// display menu info
				GameCanvas.panels[0].setPalette(6);

				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 459, 33);

			}

			// Sub-states 0 and 1 draw the bar chart. Its grid step is 1500 divided by the pixel
			// divisor in index 9.
			if (GameCanvas.subState <= 1) {
				GameCanvas.drawAxisChart(31,
						665,
						269,
						(1500) / GameCanvas.dataTableInts[9],
						false, true,
						0, 5, 10, 81, false, -1, 1, "", "");

				for (int i = 0; i < 5; i++) {
					// Each bar shows the smaller of the animated level and its own best score, so
					// all bars grow together and each stops at its own value.
					GameCanvas.dataTableInts[5] = (GameCanvas.dataTableInts[0] > GameCanvas.roundScores[i])
							? GameCanvas.roundScores[i]
							: GameCanvas.dataTableInts[0];
					GameCanvas.canvasGraphics.setColor(barColors[i << 1]);
					// Height is value/divisor, x is 33+83*i, and the top is 666 minus the height.
					// For example, 900 with divisor 8 gives 112 px starting at y 554. A 23 px
					// header strip above the bar holds the number.
					GameCanvas.dataTableInts[8] = GameCanvas.dataTableInts[5] / GameCanvas.dataTableInts[9];
					GameCanvas.dataTableInts[6] = 33 + 83 * i;
					GameCanvas.dataTableInts[7] = 665 + 1 - GameCanvas.dataTableInts[8];
					GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81,
							GameCanvas.dataTableInts[8]);
					GameCanvas.canvasGraphics.setColor(0);
					GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81,
							GameCanvas.dataTableInts[8]);

					GameCanvas.canvasGraphics.setColor(barColors[(i << 1) + 1]);
					GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6],
							(GameCanvas.dataTableInts[7] - 21 - 2 - 1), 81, 20 + 2 + 1);
					GameCanvas.canvasGraphics.setColor(0);
					GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6],
							(GameCanvas.dataTableInts[7] - 21 - 2 - 1), 81, 20 + 2 + 1);

					GameCanvas.panels[0].setPalette(6);
					GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[5],
							GameCanvas.dataTableInts[6] + 40, GameCanvas.dataTableInts[7] - 1, 16 + 16 + 1);
					GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + i,
							GameCanvas.dataTableInts[6] + 40 - 29,
							665 + 4, 0, 0, 0);
				}
				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 330, 33);

				GameCanvas.panels[3].setPalette(4);
				GameCanvas.panels[3].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[32],
						240, 96 + 11, 17);

				GameCanvas.panels[3].setPalette(5);
				// Index 16 is the running total animated in sub-state 0.
				GameCanvas.panels[3].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[16],
						240, 120 + 10, 17);

			} else if (GameCanvas.subState >= 3 && GameCanvas.subState <= 4
					|| (GameCanvas.subState == 5 && coinCount < 0)) {

				GameCanvas.panels[0].setPalette(6);

				// Drawing is clipped to 480 px wide so the sliding panel stays inside the screen.
				GameCanvas.canvasGraphics.setClip(0, 0, 16 + 240 + 224, 800);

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
				GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 150 + 20);

			}

			else if (GameCanvas.subState == 2) {
				GameCanvas.drawMessage(GameCanvas.canvasGraphics, "");
				GameCanvas.drawResultScreen();
				GameCanvas.stepScroll();
				GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 150 + 20);
				GameCanvas.panels[0].setPalette(9);
				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 787, 17);
			}

			if (GameCanvas.subState == 9) {
				GameCanvas.setSpriteVisible(true);

				// display menu info
				GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 10);
				GameCanvas.panels[0].setPalette(6);

				GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 359, 33);

			}

			else if (GameCanvas.subState == 8) {
				GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[34]);
				GameCanvas.drawScreen();
			}

			else if (GameCanvas.subState == 10) {
				// Any out-of-range selection is reset so that exactly one of the two buttons is
				// highlighted.
				if (menuCursor > 1 || menuCursor < 0)
					menuCursor = 0;

				// keepTextScroll is set only for the duration of this setTitleText call.
				GameCanvas.keepTextScroll = true;
				GameCanvas.setTitleText("", menuCursor == 0 ? GameCanvas.strings[689 + 34 + 10 + 0]
						: GameCanvas.strings[689 + 34 + 10 + 1]);
				GameCanvas.keepTextScroll = false;

				GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 150 + 25);

				int buttonY = 200;
				GameCanvas.panels[0].setPalette(6);

				// Two buttons 69 px apart start at y 200. The selected one uses style 0 and the
				// highlight flag, the other style 5.
				for (int i = 0; i < 2; i++) {
					GameCanvas.drawMidButton(i, 240, buttonY,
							(menuCursor == i) ? 0 : 5,
							(menuCursor == i));
					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[491 + i],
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
			neutralColors = false;
			GameCanvas.gameMode = -1;
			GameCanvas.colorOffset = -1;
			GameCanvas.chosenSub = -1;
			GameCanvas.practiceLevel = -1;

			GameCanvas.setSpriteVisible(false);
		}

	}

  /*
   * Runs two result screens, each a handler called with a step number: set up, advance one tick,
   * paint, then tear down. Step 0 must come first, because it allocates the GameCanvas.dataTableInts scratch array.
   * Ticks and paints then read the bar travel, scale and counters that step 0 stores there. Each
   * tick copies GameCanvas.nextScreen into GameCanvas.subState before switching, so a transition chosen in one tick
   * takes effect on the next tick, and painting always follows the state of the latest tick. The
   * first screen derives a 0..100 value from a record history and shows it on a gauge drawn by
   * drawGauge. The second animates five bars and counts a score up into the record history.
   */

  /**
   * Set at results setup and cleared on the first paint of states 5 or 6.
   */
  static boolean firstFrame;

  /**
   * Two values drawn as bars in the gameplay chart; setup fills them from record ints 568 and 574.
   */
  static final int[] screenSize;
  static final int[] barFillColors;
  static final int[] barTopColors;

  /**
   * Target value in 0..100 that the gauge animates toward.
   */
  static int menuTop;
  /**
   * Value currently shown on the gauge; starts at 100 and moves toward menuTop one tick at a time.
   */
  static int displayValue;
  /**
   * Total score times 8/15, used as the count-up target and stored into the record history.
   */
  static int cursorRow;

  /**
   * Screen handler: step 0 sets the screen up, 1 runs one tick of the
   * active state machine, 2 paints, 3 tears the screen down.
   */
  public static void updateGameplay(int step)
  {
    int i, j;

    if (step == 0)
    {
      // A fresh scratch array per screen: dataTableInts[0] is the animated bar travel, and dataTableInts[1] is its
      // per-tick step, which grows by one each tick.
      GameCanvas.dataTableInts = new int[41];
      GameCanvas.dataTableInts[0] = 0;
      GameCanvas.dataTableInts[1] = 1;
      screenSize[0] = GameCanvas.readInt(568) / 2;
      screenSize[1] = GameCanvas.readInt(574) / 3;
      {
        /* Store the new pair of values in the eight-entry history,
         * dropping the oldest entry once it is full. */
        j = GameCanvas.readByte(565);

        // Skipped on re-entry so that returning to the choice panel does not record the same pair
        // twice.
        if (!exitRequested)
        {
          if (j == 8)
          {
            // With a full history, every byte moves down one slot, dropping slot 0; the new pair
            // then overwrites slot 8 (j stays 8).
            for (i = 0; i < 8; i++)
            {
              GameCanvas.writeByte(547 + i, GameCanvas.readByte(547 + i + 1));
              GameCanvas.writeByte(556 + i, GameCanvas.readByte(556 + i + 1));
            }
          }
          else
          {
            // Otherwise the count grows and the new pair goes into slot j, so the first entry
            // lands in slot 1.
            j++;
            GameCanvas.writeByte(565, j);
          }

          GameCanvas.writeByte(547 + j, GameCanvas.readShort(566) / 2);
          GameCanvas.writeByte(556 + j, GameCanvas.readShort(572) / 3);
        }
      }
      /* The larger of the two values is the travel the bars must reach. */
      GameCanvas.dataTableInts[4] = 0;

      for (i = 0; i < 2; i++)
      {
        if (GameCanvas.dataTableInts[4] < screenSize[i])
        {
          GameCanvas.dataTableInts[4] = screenSize[i];
        }
      }

      // Scale rule: above 1500 units, dataTableInts[9] is chosen so that the tallest bar is about 180
      // pixels, e.g. 3600 gives dataTableInts[9] = 20. Otherwise the travel is fixed at 1500 with 8 units
      // per pixel, so 1500 draws as 187 pixels.
      if (GameCanvas.dataTableInts[4] > 1500)
      {
        GameCanvas.dataTableInts[9] = GameCanvas.dataTableInts[4] / 180;
      }
      else
      {
        GameCanvas.dataTableInts[4] = 1500;
        GameCanvas.dataTableInts[9] = 8;
      }

      GameCanvas.fxElapsed = 0;
      GameCanvas.nextScreen = 0;

      /* Average of the latest history pair, inverted into 0..100. */
      j = GameCanvas.readByte(565);
      // Addition binds tighter than the shift, so this is (a + b) / 2. For example, bytes 40 and
      // 60 give 100 - 50 = 50.
      menuTop = 100 - (GameCanvas.readByte(547 + j) + GameCanvas.readByte(556 + j) >> 1);
      displayValue = 100;

      if (menuTop < 0)
      {
        menuTop = 0;
      }

      if (menuTop > 100)
      {
        menuTop = 100;
      }

      /* Pick the message text for the value range. */
      if (menuTop == 0)
      {
        j = 106;
      }
      else if (menuTop <= 5)
      {
        j = 107;
      }
      else if (menuTop <= 10)
      {
        j = 108;
      }
      else
      {
        j = 109 + (menuTop / 10 - 1);
      }

      GameCanvas.resetSpriteState();
      GameCanvas.setBarRange(620, 780);
      GameCanvas.setScrollTarget(100, 1221);
      GameCanvas.setScrollDelta(100, 720);
      GameCanvas.setTitleText("", GameCanvas.strings[j]);
      GameCanvas.enqueueSprite(0, 1);
      GameCanvas.enqueueSprite(3, 1);
      GameCanvas.enqueueSprite(0, 0);
      GameCanvas.startSpriteQueue();
      GameCanvas.setSpriteVisible(true);
      /* When re-entered this way, go straight to the choice panel. */
      if (exitRequested)
      {
        GameCanvas.nextScreen = 3;
        exitRequested = false;
        GameCanvas.setPendingPointer(-5, -3);
        System.out.println(" 66666666666666666666666666666 ");
      }

      GameCanvas.lastRegion = 3;
    }

    if (step == 1)
    {
      // Latching the state at the start of the tick means that a change made below is painted only
      // after the next tick.
      GameCanvas.subState = GameCanvas.nextScreen;

      switch (GameCanvas.subState)
      {
        /* Drive displayValue toward menuTop; once there, a key press
         * moves on to the bar animation. */
        case 0:
          GameCanvas.stepScroll();

          if (displayValue != menuTop)
          {
            /* Ease-out: 1/32 of remaining distance per frame. */
            displayValue += ( (menuTop - displayValue) >> 5);

            if (displayValue < menuTop)
            {
              displayValue++;
            }
            else if (displayValue > menuTop)
            {
              displayValue--;
            }
          }
          else
          {
            // Input is acted on only when it is not blocked. All six input fields are then cleared
            // so that the same press is not seen again by the next state; every transition in this
            // file follows this pattern.
            if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)
            {
              GameCanvas.nextScreen = 1;
              GameCanvas.playSound(8);
              GameCanvas.repeatKeys = 0;
              GameCanvas.heldKeys = 0;
              GameCanvas.repeatCount = 0;
              GameCanvas.lastKey = 0;
              GameCanvas.releasedKeys = 0;
              GameCanvas.pressedKeys = 0;
            }
          }

          break;

          /* Bars grow with an accelerating timer until they reach the
           * end or a key is pressed. */
        case 1:
          if (GameCanvas.fxElapsed < 3000)
          {
            GameCanvas.fxElapsed += GameCanvas.frameDelta;
          }

          // dataTableInts[0] grows by 1, 2, 3, …, so after n ticks it is about n(n+1)/2; reaching 1500
          // takes about 55 ticks.
          GameCanvas.dataTableInts[0] += GameCanvas.dataTableInts[1];
          GameCanvas.dataTableInts[1]++;

          // dataTableInts[16] grows in proportion to the travel, scaled by dataTableInts[17]/dataTableInts[4] and truncated
          // at each step.
          GameCanvas.dataTableInts[16] = GameCanvas.dataTableInts[16] + GameCanvas.dataTableInts[17] * GameCanvas.dataTableInts[1] / GameCanvas.dataTableInts[4];

          // Finishing early or naturally has the same effect: both values snap to their end so the
          // bars are drawn complete.
          if (GameCanvas.dataTableInts[0] >= GameCanvas.dataTableInts[4] ||  ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0))
          {
            GameCanvas.dataTableInts[16] = GameCanvas.dataTableInts[17];
            GameCanvas.dataTableInts[0] = GameCanvas.dataTableInts[4];
            GameCanvas.nextScreen = 2;
            GameCanvas.playSound(6);
            GameCanvas.fxElapsed = 0;
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;

          /* Bars complete: any key opens the choice panel. */
        case 2:
          if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)
          {
            GameCanvas.resetSpriteState();
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(0, 1);
            GameCanvas.enqueueSprite(3, 1);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
            GameCanvas.animFrame = 0;
            GameCanvas.nextScreen = 3;
            GameCanvas.setPendingPointer(-5, -5);
            System.out.println(" 7777777777777777777777 ");
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;

          /* Choice panel: up/down move between the two options, the
           * confirm key or pointer region 2 accepts. */
        case 3:
          GameCanvas.stepScroll();

          // The two masks only change the selection when it is on the other option, so the sound
          // plays only on an actual change.
          if ( (GameCanvas.heldKeys & 0x4004) != 0 && menuCursor == 1)
          {
            menuCursor = 0;
            GameCanvas.playSound(1);
          }

          if ( (GameCanvas.heldKeys & 0x20100) != 0 && menuCursor == 0)
          {
            menuCursor = 1;
            GameCanvas.playSound(1);
          }

          // Confirm by key mask or by a pointer event in region 2. Option 0 queues screens 8 and
          // 140, and option 1 queues screen 6; the handler then leaves this screen.
          if ( (GameCanvas.heldKeys & 0x40020) != 0 ||  (GameCanvas.hasKeyAction() && GameCanvas.pendingCommand == 2))
          {
            if (menuCursor == 0)
            {
              GameCanvas.pushScreen(8, false);
              GameCanvas.pushScreen(140, false);
            }
            else
            {
              GameCanvas.pushScreen(6, true);
            }

            GameCanvas.popScreen();
          }

          break;
      }
    }

    if (step == 2)
    {
      GameCanvas.colorOffset = 0;
      applyPlanetColors();
      GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[84]);
      /* State 0 shows the gauge, 1-2 the bar chart, 3 the choice panel. */
      {
        if (GameCanvas.subState == 0)
        {
          drawValueLabel();
        }
        else if (GameCanvas.subState >= 1 && GameCanvas.subState <= 2)
        {
          // 1500 / dataTableInts[9] is the pixel height of 1500 units at the current scale.
          GameCanvas.drawAxisChart(60,
               665, 170, 1500 / GameCanvas.dataTableInts[9], false, true, 0, 5, 10, 81, false,  -1, 1, "",
               "");

          for (i = 0; i < 2; i++)
          {
            // Each bar is capped at its own value, so the bars stop growing one by one as the
            // shared travel passes them.
            GameCanvas.dataTableInts[5] = GameCanvas.dataTableInts[0] > screenSize[i] ? screenSize[i] :
                      GameCanvas.dataTableInts[0];
            GameCanvas.canvasGraphics.setColor(barFillColors[i]);
            GameCanvas.dataTableInts[8] = GameCanvas.dataTableInts[5] / GameCanvas.dataTableInts[9];
            // Bars are 81 pixels wide on an 83-pixel pitch and stand on y = 666. A 23-pixel header
            // box sits 24 pixels above the top of each bar, leaving a 1-pixel gap.
            GameCanvas.dataTableInts[6] = 62 + 83 * i;
            GameCanvas.dataTableInts[7] = 666 - GameCanvas.dataTableInts[8];
            GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81, GameCanvas.dataTableInts[8]);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81, GameCanvas.dataTableInts[8]);
            GameCanvas.canvasGraphics.setColor(barTopColors[i]);
            GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7] - 21 - 2 - 1, 81, 23);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7] - 21 - 2 - 1, 81, 23);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[5], GameCanvas.dataTableInts[6] + 40, GameCanvas.dataTableInts[7] - 1, 33);
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 15 + i, GameCanvas.dataTableInts[6] + 40 - 29,
                      669,
                      0, 0, 0);
          }

          GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 310, 33);
        }
        else if (GameCanvas.subState == 3)
        {
          if (menuCursor > 1 || menuCursor < 0)
          {
            menuCursor = 0;
          }

          GameCanvas.keepTextScroll = true;
          GameCanvas.setTitleText("", GameCanvas.strings[menuCursor == 0 ? 733 : 734]);
          GameCanvas.keepTextScroll = false;
          j = 200;
          GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
          GameCanvas.panels[0].setPalette(6);
          /* Two stacked option cells; the selected one is highlighted. */
          for (i = 0; i < 2; i++)
          {
            // Option cells are 69 pixels apart, starting at y = 200; the selected cell gets style
            // 0 and the others style 5.
            GameCanvas.drawMidButton(i, 240, j, menuCursor == i ? 0 : 5, menuCursor == i);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[491 + i], 240,
                      j + 17, 17);
            j += 69;
          }
        }
      }
    }

    if (step == 3)
    {
      // Clearing these indices to -1 and deactivating the screen undoes the state that setup
      // applied.
      GameCanvas.gameMode =  -1;
      GameCanvas.colorOffset =  -1;
      GameCanvas.chosenSub =  -1;
      GameCanvas.practiceLevel =  -1;
      GameCanvas.setSpriteVisible(false);
    }
  }

  // ========================================
  // Value gauge
  // ========================================

  /** Gauge with its caption, the current value and, once the value has
   * settled, an indicator frame and the continue prompt. */
  private static void drawValueLabel()
  {
    // Caption and value are drawn on every frame, while the indicator and prompt wait until the
    // animated value equals the target.
    GameCanvas.groupCSprites[2].drawGlyph(GameCanvas.canvasGraphics, 3, 240,
              320, 0, 0, 0);
    drawGauge(GameCanvas.groupCSprites[3], 135, 378, displayValue, true);

    GameCanvas.panels[0].setPalette(6);
    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics,  GameCanvas.strings[87], 150, 270, 20);

    /* Indicator frame chosen by the final value. */
    if (displayValue == menuTop)
    {
      // The frames split the range in thirds: 0..33 selects frame 0, 34..67 frame 1 and 68..100
      // frame 2.
      int frameIdx = 0 + menuTop / 34;
      GameCanvas.groupCSprites[2].drawGlyph(GameCanvas.canvasGraphics, frameIdx, 360, 355,
                0, 0, 0);
    }

    GameCanvas.panels[4].setPalette(1);
    GameCanvas.panels[4].drawTextWrapped(GameCanvas.canvasGraphics, "" + displayValue, 255, 327, 3);
    GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);

    /* The continue prompt appears once the value has settled. */
    if (displayValue == menuTop)
    {
      GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 480 + 10, 33);
    }
  }

  /**
   * Draw a gauge at (cx, cy): an empty frame, then the filled frame
   * clipped from the bottom to the given percent.  When `panel` is true
   * a 20..100 scale is painted on the left; otherwise the percentage is
   * painted above the gauge.
   */
  private static void drawGauge(Sprite sprite, int cx,
      int cy, int percent, boolean panel)
  {
    int gaugeTop;
    int j;

    // Values above 100 are capped, while zero or negative values skip the fill step below and
    // leave only the empty frame.
    if (percent > 100)
    {
      percent = 100;
    }

    int fullGlyph;
    int fillGlyph;
    // The panel form uses a 122-pixel fill height with its top 115 pixels above cy; the small form
    // uses 38 pixels with its top 31 pixels above cy.
    if (panel)
    {
      fullGlyph = 0;
      fillGlyph = 1;
      j = 122;
      gaugeTop = -115;
    }
    else
    {
      fullGlyph = 0 + 2;
      fillGlyph = 0 + 3;
      j = 38;
      gaugeTop = -31;
    }

    GameCanvas.canvasGraphics.setColor(0xff0000);

    /* Empty gauge frame. */
    sprite.drawGlyph(GameCanvas.canvasGraphics,
                    fullGlyph, cx, cy, 0, 0, 0);

    /* Filled frame, clipped so the fill rises from the bottom. */
    if (percent > 0)
    {
      // The previous clip is saved here and restored after the fill so that later drawing is not
      // confined to the gauge column.
      int prevClipX = GameCanvas.canvasGraphics.getClipX();
      int prevClipY = GameCanvas.canvasGraphics.getClipY();
      int prevClipWidth = GameCanvas.canvasGraphics.getClipWidth();
      int prevClipHeight = GameCanvas.canvasGraphics.getClipHeight();
      // scale is the unfilled height. For the panel at 50 percent, it is 61, so the clip covers
      // the 61 pixels from cy - 54 down to cy + 7, and the clip column is 14 pixels wide, starting
      // 6 pixels left of cx.
      int scale = (j * (100 - percent)) / 100;

      GameCanvas.canvasGraphics.setClip(cx - 6,
                   cy + gaugeTop + scale, 14,
                   j - scale);

      sprite.drawGlyph(GameCanvas.canvasGraphics,
               fillGlyph, cx, cy, 0, 0, 0);

      GameCanvas.canvasGraphics.setClip(prevClipX, prevClipY, prevClipWidth,
                   prevClipHeight);
    }

    if (panel)
    {
      /* Scale labels 20..100 on the left, each on a background box. */
      int labelBg = GameCanvas.headerColors[GameCanvas.colorOffset];
      for (int k = 20; k <= 100; k += 20)
      {
        GameCanvas.panels[0].setPalette(k == 100 ? 0 : 6);
        // Labels are positioned from the fixed y = 378 with a 115-pixel span: 100 lands at y 263
        // and 20 at y 355. Each label sits on a 60 by 25 box filled with the theme colour.
        int k7cy = 378 - k * (j - 7) / 100 + 0;
        LevelGame.fillClippedRect(GameCanvas.canvasGraphics, labelBg, 63, k7cy - 12, 60, 25);
        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, "" + k, 93, k7cy, 3);
      }
    }
    else
    {
      // 100 percent is drawn in style 0 and other values in style 8, centred half the gauge height
      // above cy.
      GameCanvas.panels[0].setPalette(percent == 100 ? 0 : 8);
      GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics,
                       "" + percent, cx,
                       cy - j / 2,
                       3);
    }
  }

  // ========================================
  // Five-bar result screen
  // ========================================

  /**
   * Result screen with five bars: step 0 sets up and records the entry
   * in the history, 1 runs one tick of the state machine, 2 paints,
   * 3 stores the result and tears the screen down.
   */
  public static void updateResults(int step)
  {
    int i;
    int j;
    int k;
    String title;

    if (step == 0)
    {
      firstFrame = true;
      GameCanvas.colorOffset = 0;
      // An existing groupBSprites array is kept; only a missing one is replaced with a single-entry
      // array.
      if (GameCanvas.groupBSprites == null)
      {
        GameCanvas.groupBSprites = new Sprite[1];
      }
      GameCanvas.bgTopColor = 12254207;
      GameCanvas.bgBottomColor = 3187197;
      GameCanvas.dataTableInts = new int[41];
      GameCanvas.dataTableStrings = new String[5];
      GameCanvas.dataTableInts[0] = 0;
      GameCanvas.dataTableInts[1] = 1;
      // The results screen starts in the count-up state 4, not in the bar animation.
      GameCanvas.nextScreen = 4;
      GameCanvas.dataTableInts[2] = 0;
      GameCanvas.dataTableInts[3] = 0;
      GameCanvas.dataTableInts[4] = 0;

      /* The largest of the five values is the travel the bars must reach. */
      for (j = 0; j < 5; j++)
      {
        if (GameCanvas.dataTableInts[4] < GameCanvas.roundScores[j])
        {
          GameCanvas.dataTableInts[4] = GameCanvas.roundScores[j];
        }
      }

      if (GameCanvas.dataTableInts[4] > 1500)
      {
        GameCanvas.dataTableInts[9] = GameCanvas.dataTableInts[4] / 180;
      }
      else
      {
        GameCanvas.dataTableInts[4] = 1500;
        GameCanvas.dataTableInts[9] = 8;
      }

      GameCanvas.dataTableStrings[0] = GameCanvas.strings[64];
      GameCanvas.dataTableStrings[1] = GameCanvas.strings[65];
      GameCanvas.dataTableStrings[2] = GameCanvas.strings[66];
      GameCanvas.dataTableStrings[3] = GameCanvas.strings[67];
      GameCanvas.dataTableStrings[4] = GameCanvas.strings[68];

      /* Scaled total score, stored in each of the five current slots. */
      cursorRow = 8 * GameCanvas.bonusCount / 15;

      for (j = 0; j < 5; j++)
      {
        GameCanvas.saveData[481 + j] = (byte) cursorRow;
      }

      /* Append the entry to the history; when it is full, shift the
       * older entries down so the oldest falls off. */
      if (GameCanvas.saveData[535] < 8)
      {
        GameCanvas.saveData[535]++;
        k = (GameCanvas.saveData[535]) * (5 + 1);
      }
      else
      {
        // With 8 entries, the copy moves bytes 493..534 (entries 2..8) to 487..528, and entry 8 at
        // bytes 529..534 is then overwritten.
        k = (GameCanvas.saveData[535]) * (5 + 1);
        System.arraycopy(GameCanvas.saveData, 493, GameCanvas.saveData, 487, 42);
      }
      GameCanvas.saveData[481 + k + 0] = GameCanvas.saveData[481 + 0];
      GameCanvas.saveData[481 + k + 1] = GameCanvas.saveData[481 + 1];
      GameCanvas.saveData[481 + k + 2] = GameCanvas.saveData[481 + 2];
      GameCanvas.saveData[481 + k + 3] = GameCanvas.saveData[481 + 3];
      GameCanvas.saveData[481 + k + 4] = GameCanvas.saveData[481 + 4];
      // The sixth byte of the entry starts at 0; teardown writes cursorRow into it.
      GameCanvas.saveData[481 + k + 5] = 0;

      GameCanvas.dataTableInts[17] = 0;
      GameCanvas.dataTableInts[18] = 0;

      // dataTableInts[18] sums the five current bytes, and dataTableInts[17] sums the bar values; dataTableInts[17] is the
      // total that dataTableInts[16] counts toward.
      for (k = 0; k < 5; k++)
      {
        GameCanvas.dataTableInts[18] += GameCanvas.saveData[481 + k];
        GameCanvas.dataTableInts[17] += GameCanvas.roundScores[k];
      }

      GameCanvas.dataTableInts[16] = 0;
      GameCanvas.dataTableInts[10] = 0;
      GameCanvas.dataTableInts[14] = 0;
      // The count-up runs from dataTableInts[14] toward the target dataTableInts[13], with dataTableInts[15] as the amount
      // counted so far.
      GameCanvas.dataTableInts[13] = cursorRow;
      pressCount = 0;
      GameCanvas.resetSpriteState();
      GameCanvas.setBarRange(620, 780);
      GameCanvas.setScrollTarget(0,
          720);
      GameCanvas.setScrollDelta(100,
          720);
      GameCanvas.setTitleText("", "");
      GameCanvas.setSpriteVisible(true);
    }

    if (step == 1)
    {
      GameCanvas.subState = GameCanvas.nextScreen;
      switch (GameCanvas.subState)
      {
        /* Bars grow with an accelerating timer until they reach the
         * end or a key is pressed. */
        case 0:
          // dataTableInts[0] is 0 only on the first tick of the animation, so the start sound plays once.
          if (GameCanvas.dataTableInts[0] == 0)
          {
            GameCanvas.playSound(8);
          }

          GameCanvas.dataTableInts[0] += GameCanvas.dataTableInts[1];
          GameCanvas.dataTableInts[1]++;

          GameCanvas.dataTableInts[16] = GameCanvas.dataTableInts[16] + GameCanvas.dataTableInts[17] * GameCanvas.dataTableInts[1] / GameCanvas.dataTableInts[4];

          // The animation also ends once the running total reaches the sum of the bars.
          if (GameCanvas.dataTableInts[16] >= GameCanvas.dataTableInts[17] || GameCanvas.dataTableInts[0] >= GameCanvas.dataTableInts[4] ||  ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0))
          {
            GameCanvas.dataTableInts[16] = GameCanvas.dataTableInts[17];
            GameCanvas.dataTableInts[0] = GameCanvas.dataTableInts[4];
            GameCanvas.nextScreen = 1;
            GameCanvas.playSound(6);
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;

          /* Bars complete: any key leaves the screen. */
          case 1:
          if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)
          {
            GameCanvas.animFrame = 0;
            GameCanvas.popScreen();
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;

          /* Short wait, cut off by a key press. */
          case 3:
          // dataTableInts[10] counts ticks; after 11 ticks, or on a press, the counters are reset. The
          // state itself does not change here.
          if (GameCanvas.dataTableInts[10] > 10 ||  ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0))
          {
            GameCanvas.fxElapsed = 0;
            GameCanvas.dataTableInts[10] = 0;
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          else
          {
            GameCanvas.dataTableInts[10]++;
          }

          break;

          /* Count dataTableInts[15] up over 3000 ms until dataTableInts[14] + dataTableInts[15]
           * reaches the target dataTableInts[13]; then a key press moves on. */
          case 4:
          if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0 && GameCanvas.dataTableInts[14] +
              GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13])
          {
            // A target below 4 makes this index negative, so the result panel is skipped and the
            // bar animation starts instead. For example, a target of 80 gives index 15, which
            // continues to state 5.
            if ( (GameCanvas.dataTableInts[13] + 1) / 5 - 1 < 0)
            {
              GameCanvas.nextScreen = 0;
              GameCanvas.playSound(8);
            }
            else
            {
              GameCanvas.nextScreen = 5;
              GameCanvas.resetSpriteState();
              GameCanvas.setBarRange(620, 780);
              GameCanvas.setTitleText("",
                            GameCanvas.strings[123]);
              GameCanvas.setScrollTarget(0,
                   720);
              GameCanvas.setScrollDelta(100,
                   720);
              GameCanvas.enqueueSprite(3, 1);
              GameCanvas.enqueueSprite(0, 0);
              GameCanvas.startSpriteQueue();
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.setPendingPointer(-5, -3);
            System.out.println(" ############################################################################## ");
          }
          else if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13] && GameCanvas.dataTableInts[10] == 50)
          {
            GameCanvas.dataTableInts[15] = GameCanvas.dataTableInts[13] - GameCanvas.dataTableInts[14];
            GameCanvas.dataTableInts[10] =  -1;
          }
          else if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] != GameCanvas.dataTableInts[13])
          {
            // fxElapsed is read before it advances, so the first tick shows 0. For example, a target
            // of 80 at 1500 ms gives 40. At 3000 ms the clamp makes the count equal the target
            // exactly.
            GameCanvas.dataTableInts[15] = (GameCanvas.dataTableInts[13] - GameCanvas.dataTableInts[14]) * GameCanvas.fxElapsed / 3000;
            GameCanvas.fxElapsed = (int) (GameCanvas.fxElapsed + GameCanvas.frameDelta);

            if (GameCanvas.fxElapsed > 3000)
            {
              GameCanvas.fxElapsed = 3000;
            }

            if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13])
            {
              GameCanvas.dataTableInts[10] = 0;
            }
          }

          GameCanvas.dataTableInts[10]++;
          break;

          /* The third key press shows the message with the reached value. */
          case 5:
          GameCanvas.stepScroll();

          if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)
          {
            pressCount++;

            if (pressCount == 3)
            {
              // The value placed into text 624 is capped at 100.
              GameCanvas.setTitleText(
                             "",
                              GameCanvas.replaceFirst(GameCanvas.strings[624], "%1",
                                  "" + (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] > 100 ? 100 : GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15])));
              GameCanvas.nextScreen = 6;
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;

          /* Any key starts the bar animation. */
        case 6:
          if ( (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)
          {
            GameCanvas.nextScreen = 0;
            GameCanvas.playSound(8);
            GameCanvas.repeatKeys = 0;
            GameCanvas.heldKeys = 0;
            GameCanvas.repeatCount = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }

          break;
      }
    }

    if (step == 2)
    {
      // States below 4 use header text 84, and states 4 and above use 86.
      j = GameCanvas.subState < 4 ? 84 : 86;
      title = GameCanvas.strings[j];
      if (GameCanvas.subState == 5)
      {
        /* Blink the header until the first key press. */
        title = GameCanvas.strings[490];

        if (pressCount == 0)
        {
          // For 16 of every 33 frames the title is blank, which makes it blink until the first
          // press.
          if (GameCanvas.animClock % 33 < 16)
          {
            title = "";
          }
        }
      }

      GameCanvas.drawMessage(GameCanvas.canvasGraphics, title);

      if (GameCanvas.subState == 5 || GameCanvas.subState == 6)
      {
        drawResultPanel(true, true, true);
        GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
        int cellIdx = 0;
        if (firstFrame)
        {
          firstFrame = false;
        }

        // Same index rule as in state 4. It is clamped at 0 here and selects both the panels[17]
        // frame and text 469 + j.
        j = ( (GameCanvas.dataTableInts[13] + 1) / 5 - 1);
        if (j < 0)
        {
          j = 0;
        }

        if (pressCount > 0)
        {
          GameCanvas.panels[17].drawGlyph(GameCanvas.canvasGraphics, j, 240,
                         410,
                         0, 0, 0);
          GameCanvas.panels[0].setPalette(6);
          GameCanvas.panels[0].drawWrappedTextAligned(GameCanvas.canvasGraphics, GameCanvas.strings[469 + j], 240,
                    320,
                    434, 2 * (21 + GameCanvas.panels[0].lineGap),
                    cellIdx, true,
                    17);
        }
      }
      else
      {
        if (GameCanvas.subState <= 1)
        {
          // Same bar layout as the gameplay chart, but with five bars starting at x = 33. Each bar
          // takes colour pair i from barColors: fill at 2i and header box at 2i + 1.
          GameCanvas.drawAxisChart(31,
               665, 269, 1500 / GameCanvas.dataTableInts[9], false, true, 0, 5, 10, 81, false,  -1, 1, "",
               "");

          for (i = 0; i < 5; i++)
          {
            GameCanvas.dataTableInts[5] = (GameCanvas.dataTableInts[0] > GameCanvas.roundScores[i]
                       ? GameCanvas.roundScores[i]
                       : GameCanvas.dataTableInts[0]
                      );

            GameCanvas.canvasGraphics.setColor(barColors[    (i << 1)
                                     ]);

            GameCanvas.dataTableInts[8] = GameCanvas.dataTableInts[5] / GameCanvas.dataTableInts[9];
            GameCanvas.dataTableInts[6] = 33 + 83 * i;

            GameCanvas.dataTableInts[7] = 666 - GameCanvas.dataTableInts[8];

            GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81, GameCanvas.dataTableInts[8]);

            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7], 81, GameCanvas.dataTableInts[8]);

            GameCanvas.canvasGraphics.setColor(barColors[ (i << 1)     +
                                     1]);

            GameCanvas.canvasGraphics.fillRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7] - 21 - 2 - 1, 81, 23);

            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawRect(GameCanvas.dataTableInts[6], GameCanvas.dataTableInts[7] - 21 - 2 - 1, 81, 23);

            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[5], GameCanvas.dataTableInts[6] + 40, GameCanvas.dataTableInts[7] - 1, 33);

            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 9 + i,  GameCanvas.dataTableInts[6] + 40 - 29,
                      669,
                      0, 0, 0);
          }

          GameCanvas.panels[0].setPalette(6);
          GameCanvas.drawBlinkText(GameCanvas.panels[0], 240,
                      340, 33);
          GameCanvas.panels[3].setPalette(4);
          GameCanvas.panels[3].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[32], 240,
                            90 + 32, 17);

          GameCanvas.panels[3].setPalette(5);
          // dataTableInts[16] is the running total, which animates alongside the bars.
          GameCanvas.panels[3].drawNumber(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[16], 240,
                            90 + 32 + 23, 17);
        }
        else if (GameCanvas.subState >= 3 && GameCanvas.subState <= 4)
        {
          GameCanvas.panels[0].setPalette(6);
          // The clip is reset to the full 480 by 800 area before the panel is drawn, so any clip
          // left by earlier drawing does not cut it.
          GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
          drawResultPanel(GameCanvas.subState >= 3 && GameCanvas.subState < 5, GameCanvas.subState >= 4,
                                 true);
          GameCanvas.stepScroll();

          GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);

          // The prompt waits until the count-up has reached its target, matching the condition
          // that lets a press leave state 4.
          if (GameCanvas.subState != 7 && GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13])
          {
            /* Counting has finished: show the continue prompt. */
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.drawBlinkText(GameCanvas.panels[0], 240,
                        370, 33);
          }
        }
      }

      if (GameCanvas.subState == 5 || GameCanvas.subState == 6)
      {
        GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
        GameCanvas.panels[0].setPalette(6);
        GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 460, 33);
      }
    }

    if (step == 3)
    {
      // The final score goes into the sixth byte of the latest history entry, which step 0 left at
      // 0.
      GameCanvas.saveData[481 + GameCanvas.saveData[535] * (5 + 1) + 5] = (byte) cursorRow;
      GameCanvas.writeByte(646, 1);
      GameCanvas.gameMode =  -1;
      GameCanvas.colorOffset =  -1;
      GameCanvas.chosenSub =  -1;
      GameCanvas.practiceLevel =  -1;
      GameCanvas.setSpriteVisible(false);
    }
  }

  /* Full-width (0..480) variant of setGradient. */
  private static void drawPanel(int scaleX, int angle,
      int top, int bottom, int pitch)
  {
    setGradient(scaleX,
            angle,
            0, 480,
            top, bottom, pitch);
  }

    /*
     * Static state and phase-driven handlers for three screens: a timed message that turns into a
     * two-button prompt, a menu that shows help text for a category and item, and a catalog menu that
     * shows three stored numbers per entry. Each run method is called with phase 0 to set up, 1 to
     * update, 2 to paint and 3 to leave. Phase 0 allocates the shared arrays and phase 3 sets them to
     * null, so phases 1 and 2 need a phase 0 first. Drawing goes through GameCanvas.canvasGraphics on a 480
     * by 800 area. The gradient helpers pass their colour steps through shared static fields.
     */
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
     * Slots: [0] category 0..6, [1] item within the category, [2] offset passed to the wrapped
     * help text, [3] focused row (0 category, 1 item), [4] measured width of the focused label.
     */
    public static int[] modeChoices;
    public static String[] labels;
    /**
     * Slots: [0] category 0..4, [1] item 0..2, [3] focused row, [4] 46 plus the focused label
     * width.
     */
    public static int[] settingsChoices;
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
        GameCanvas.canvasGraphics.setColor(color);
        GameCanvas.canvasGraphics.fillRect(left, top, right - left, bottom - top);
        GameCanvas.canvasGraphics.drawLine(left, top - 2, right, top - 2);
        GameCanvas.canvasGraphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (outlined) {
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.drawLine(left, top - 1, right, top - 1);
            GameCanvas.canvasGraphics.drawLine(left, bottom, right, bottom);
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
            GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.fillRect(0, 0, 480, 800);
            if (level == 0) {
                GameCanvas.drawSeparatorBars(GameCanvas.colorOffset, 203, 597);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, GameCanvas.strings[195], 240, 400, 420, 394, 0, true);
            } else {
                GameCanvas.drawSeparatorBars(GameCanvas.colorOffset, 263, 537);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, GameCanvas.strings[lastTouch], 240, 305, 480, 50, 0, true);
                GameCanvas.canvasGraphics.setColor(11250603);
                // The selected button gets style 0 and a true flag; the other gets style 5 and
                // false. Captions sit 29 pixels below each button.
                GameCanvas.drawMidButton(0, 240, 360, GameCanvas.dataTableInts[0] == 0 ? 0 : 5, GameCanvas.dataTableInts[0] == 0);
                GameCanvas.drawMidButton(1, 240, 444, GameCanvas.dataTableInts[0] == 1 ? 0 : 5, GameCanvas.dataTableInts[0] == 1);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[labelIndexA], 240, 389, 3);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[labelIndexB], 240, 473, 3);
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
            modeChoices = new int[5];
            GameCanvas.setPendingPointer(-2, -5);
            // In demo mode the start selection depends on difficulty and colorOffset. Combinations
            // not listed leave modeChoices[1] at its default of 0 from the new array.
            if (!muted) {
                modeChoices[0] = modeChoices[1] = 0;
            } else if (GameCanvas.difficulty == 1) {
                modeChoices[0] = 5;
                if (GameCanvas.colorOffset == 0) {
                    modeChoices[1] = 0;
                }

                if (GameCanvas.colorOffset == 3) {
                    if (GameCanvas.chosenSub == 0) {
                        modeChoices[1] = 1;
                    } else {
                        modeChoices[1] = 2;
                    }
                }
            } else if (GameCanvas.difficulty == 2) {
                modeChoices[0] = 6;
                if (GameCanvas.colorOffset == 1) {
                    modeChoices[1] = 1;
                } else if (GameCanvas.colorOffset == 4) {
                    modeChoices[1] = 0;
                } else if (GameCanvas.colorOffset == 0) {
                    modeChoices[1] = 2;
                }
            } else {
                modeChoices[0] = GameCanvas.colorOffset;
                modeChoices[1] = GameCanvas.chosenSub;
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
            GameCanvas.panels[0].setPalette(6);
            // The width of the starting category name is stored for placing the left arrow during
            // paint.
            GameCanvas.panels[0].measureText(labels[0 + modeChoices[0]]);
            modeChoices[4] = Sprite.textWidth;
        }

        if (phase == 1) {
            GameCanvas.hasKeyAction();
            // Input is handled only when some key is held or repeating, and never in demo mode.
            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && !muted) {
                int sound = 2;
                if ((GameCanvas.heldKeys & 262176) != 0) {
                    sound = 1;
                    // On the category row the category advances and wraps 6 to 0, and the item
                    // goes back to 0. On the item row the item wraps at 3 for categories 0..4 and
                    // 6 and at 2 for category 5, matching the label layout.
                    if (modeChoices[3] == 0) {
                        modeChoices[1] = 0;
                        ++modeChoices[0];
                        if (modeChoices[0] >= 7) {
                            modeChoices[0] = 0;
                        }
                    } else if (modeChoices[0] != 5 && modeChoices[0] != 6) {
                        ++modeChoices[1];
                        if (modeChoices[1] >= 3) {
                            modeChoices[1] = 0;
                        }
                    } else if (modeChoices[0] == 5) {
                        ++modeChoices[1];
                        if (modeChoices[1] >= 2) {
                            modeChoices[1] = 0;
                        }
                    } else {
                        ++modeChoices[1];
                        if (modeChoices[1] >= 3) {
                            modeChoices[1] = 0;
                        }
                    }

                    // Restarts the help text at offset 0 whenever the selection changes.
                    modeChoices[2] = 0;
                } else if ((GameCanvas.heldKeys & 16388) != 0) {
                    sound = 1;
                    --modeChoices[3];
                    if (modeChoices[3] < 0) {
                        modeChoices[3] = 1;
                    }
                } else if ((GameCanvas.heldKeys & 131328) != 0) {
                    sound = 1;
                    ++modeChoices[3];
                    if (modeChoices[3] >= 2) {
                        modeChoices[3] = 0;
                    }
                }

                // A click plays only for a listed mask and when no command is pending.
                // Thread.sleep blocks the calling thread for 200 ms first.
                if (GameCanvas.pendingCommand == 0 && sound == 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }

                    GameCanvas.playSound(sound);
                }

                GameCanvas.panels[0].setPalette(6);
                if (modeChoices[3] == 0) {
                    GameCanvas.panels[0].measureText(labels[0 + modeChoices[0]]);
                } else {
                    // Measures the focused label, either the category name or the item name at 7 +
                    // category offset + item, so the arrows in paint track its width.
                    GameCanvas.panels[0].measureText(labels[7 + (modeChoices[0] < 5 ? modeChoices[0] * 3 : 15 + (modeChoices[0] - 5) * 2) + modeChoices[1]]);
                }

                modeChoices[4] = Sprite.textWidth;
            }

            // Command 1 leaves the menu; the pending key is cleared only outside demo mode.
            if (GameCanvas.pendingCommand == 1) {
                if (!muted) {
                    GameCanvas.nextScreen = 0;
                }

                GameCanvas.requestPop();
                GameCanvas.setPendingPointer(-5, -3);
            }
        }

        if (phase == 2) {
            if (muted) {
                // In demo mode the message index comes from the screen stack entry two slots past
                // stackTop in its 32-slot ring, minus 15.
                GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[0 + GameCanvas.screenStack[(GameCanvas.stackTop + 2) % 32] - 15]);
                GameCanvas.updateTimerDisplay();
                GameCanvas.drawNumberBadge();
                GameCanvas.drawCenteredPanel(74, 726);
            } else {
                GameCanvas.drawSeparatorBars(GameCanvas.colorOffset, 0, 800);
                GameCanvas.drawBackdrop(0);
            }

            // textTop tracks the space used above the help text: 145 + 31 + 31 + 25 + 31 = 263
            // outside demo mode.
            int textTop = 145;
            if (!muted) {
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[30], 240, 20, 17);
                GameCanvas.drawMidButton(0, 240, 143, modeChoices[3] == 0 ? 0 : 5, modeChoices[3] == 0);
                GameCanvas.panels[10].setPalette(0);
                if (modeChoices[3] == 0) {
                    // Arrows are drawn only on the focused row; the left arrow sits 2 pixels left
                    // of 467 minus the measured label width.
                    GameCanvas.drawOptionSprite(GameCanvas.panels[10], 3, 467 - modeChoices[4] - 2, 155, -1, 0, 8);
                    GameCanvas.drawOptionSprite(GameCanvas.panels[10], 2, 469, 155, 1, 0, 8);
                }

                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[70], 240, 131, 3);
                if (GameCanvas.sceneIndex == 1) {
                }

                String categoryLabel = labels[0 + modeChoices[0]];
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, categoryLabel, 240, 171, 3);
                textTop += 31;
                GameCanvas.panels[0].setPalette(6);
                textTop += 31 + 25;
                GameCanvas.drawMidButton(1, 240, 230, modeChoices[3] == 1 ? 0 : 5, modeChoices[3] == 1);
                if (modeChoices[3] == 1) {
                    GameCanvas.drawOptionSprite(GameCanvas.panels[10], 3, 467 - modeChoices[4] - 3, 242, -1, 0, 8);
                    GameCanvas.drawOptionSprite(GameCanvas.panels[10], 2, 469, 242, 1, 0, 8);
                }

                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[69], 240, 218, 3);
                int gameIndex;
                if (GameCanvas.sceneIndex == 1) {
                    gameIndex = 7 + (modeChoices[0] < 5 ? modeChoices[0] * 3 : 15 + (modeChoices[0] - 5) * 2);
                } else {
                    gameIndex = 7 + (modeChoices[0] < 5 ? modeChoices[0] * 3 : 15 + (modeChoices[0] - 5) * 2);
                }

                String gameLabel = labels[gameIndex + modeChoices[1]];
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, gameLabel, 240, 258, 3);
                GameCanvas.spareCounterA = 16089387;
                GameCanvas.spareCounterB = 6858447;
            } else {
                textTop += 31;
            }

            GameCanvas.panels[0].setPalette(6);
            textTop += 31;
            GameCanvas.panels[0].setPalette(6);
            System.out.println(" HELP_VAR_TEXT_HELP(HELP_CURRENT_CATALOG,HELP_CURRENT_GAME)::: " + labels[27 + (modeChoices[0] < 5 ? modeChoices[0] * 3 : 15 + (modeChoices[0] - 5) * 2) + modeChoices[1]]);
            // Outside demo mode the help box is centred at y 263/2 + 400 = 531 with width 432 and
            // height 800 - 263 = 537. While drawWrappedText returns a positive value, the offset
            // in modeChoices[2] grows by one each paint; otherwise it restarts at 0.
            if (GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, labels[27 + (modeChoices[0] < 5 ? modeChoices[0] * 3 : 15 + (modeChoices[0] - 5) * 2) + modeChoices[1]], 240, (muted ? 2 : (textTop - 0) / 2 + 0) + 400, muted ? 390 : 432, muted ? 390 : 800 - textTop + 0, modeChoices[2], true) > 0) {
                ++modeChoices[2];
            } else {
                modeChoices[2] = 0;
            }

            GameCanvas.drawMenuCursor();
        }

        if (phase == 3) {
            // Frees the arrays; phases 1 and 2 need another phase 0 before use.
            labels = null;
            modeChoices = null;
        }

    }

    /**
     * Like the game menu but with five categories of three items each, and it shows three stored
     * numbers for the selected item.
     */
    public static void runCatalogMenu(int phase) {
        if (phase == 0) {
            menuLabels = new String[20];
            settingsChoices = new int[14];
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
            settingsChoices[1] = settingsChoices[0] = 0;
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

            GameCanvas.panels[0].measureText(menuLabels[0 + settingsChoices[0]]);
            // Only settingsChoices[4] is stored from the measured width, with 46 added.
            settingsChoices[4] = 46 + Sprite.textWidth;
        }

        if (phase == 1) {
            // Scrolling steps only outside demo mode.
            if (!muted) {
                GameCanvas.stepScroll();
            }

            GameCanvas.hasKeyAction();
            // Command 1 requests a pop, but keys in the same call are still handled below.
            if (GameCanvas.pendingCommand == 1) {
                if (!muted) {
                    GameCanvas.nextScreen = 0;
                }

                GameCanvas.requestPop();
            }

            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                int sound = 2;
                // This mask steps backward: on the category row the category wraps 0 to 4 and the
                // item resets; on the item row the item wraps 0 to 2.
                if ((GameCanvas.heldKeys & 32784) != 0) {
                    sound = 1;
                    if (settingsChoices[3] == 0) {
                        settingsChoices[1] = 0;
                        if (--settingsChoices[0] < 0) {
                            settingsChoices[0] = 4;
                        }
                    } else if (--settingsChoices[1] < 0) {
                        settingsChoices[1] = 2;
                    }
                } else if ((GameCanvas.heldKeys & 65600) != 0) {
                    sound = 1;
                    if (settingsChoices[3] == 0) {
                        settingsChoices[1] = 0;
                        ++settingsChoices[0];
                        if (settingsChoices[0] >= 5) {
                            settingsChoices[0] = 0;
                        }
                    } else {
                        ++settingsChoices[1];
                        if (settingsChoices[1] >= 3) {
                            settingsChoices[1] = 0;
                        }
                    }
                } else if ((GameCanvas.heldKeys & 16388) != 0) {
                    sound = 1;
                    --settingsChoices[3];
                    if (settingsChoices[3] < 0) {
                        settingsChoices[3] = 1;
                    }
                } else if ((GameCanvas.heldKeys & 131328) != 0) {
                    sound = 1;
                    ++settingsChoices[3];
                    if (settingsChoices[3] >= 2) {
                        settingsChoices[3] = 0;
                    }
                }

                // sound is always 1 or 2 here, so a track plays for any key event while no command
                // is pending, track 2 when no listed mask matched.
                if (sound != -1 && GameCanvas.pendingCommand == 0) {
                    GameCanvas.playSound(sound);
                }

                // The title text follows the focused row: strings[72] for categories, strings[71]
                // for items.
                if (settingsChoices[3] == 0) {
                    GameCanvas.panels[0].measureText(menuLabels[0 + settingsChoices[0]]);
                    GameCanvas.setTitleText("", GameCanvas.strings[72]);
                } else {
                    GameCanvas.panels[0].measureText(menuLabels[5 + 3 * settingsChoices[0] + settingsChoices[1]]);
                    GameCanvas.setTitleText("", GameCanvas.strings[71]);
                }

                settingsChoices[4] = 46 + Sprite.textWidth;
            }
        }

        if (phase == 2) {
            if (muted) {
                GameCanvas.drawCenteredPanel(74, 726);
            } else {
                GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
                GameCanvas.drawBackdrop(0);
                GameCanvas.canvasGraphics.setClip(0, 61, 480, 739);
                // The clip starts at y 61, so only the part of the 80-band gradient below that
                // line is drawn.
                drawGradientBar(GameCanvas.canvasGraphics, 12254207, 3187197, 0, 800, 10);
                GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.dateText, 478, 20, 24);
            }

            if (settingsChoices[3] == 0) {
                GameCanvas.panels[0].setPalette(10);
            } else {
                GameCanvas.panels[0].setPalette(6);
            }

            GameCanvas.panels[0].setPalette(6);
            // Drawing the buttons follows the same selected-style rule as the game menu: style 0
            // and true for the focused row, style 5 and false otherwise.
            GameCanvas.drawMidButton(0, 240, 64, settingsChoices[3] == 0 ? 0 : 5, settingsChoices[3] == 0);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, menuLabels[0 + settingsChoices[0]], 240, 82, 17);
            if (settingsChoices[3] == 1) {
                GameCanvas.panels[0].setPalette(10);
            } else {
                GameCanvas.panels[0].setPalette(6);
            }

            GameCanvas.panels[0].setPalette(6);
            GameCanvas.drawMidButton(1, 240, 151, settingsChoices[3] == 1 ? 0 : 5, settingsChoices[3] == 1);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, menuLabels[5 + 3 * settingsChoices[0] + settingsChoices[1]], 240, 169, 17);
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[31], 240, 299 + 31 + 37, 17);
            GameCanvas.panels[0].setPalette(6);

            for(int i = 0; i < 3; ++i) {
                // Captions for the three numbers sit at x 80, 31 pixels apart starting at y 409.
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[75 + i], 80, 409 + i * 31, 20);
            }

            GameCanvas.panels[0].setPalette(6);

            // Three stored 4-byte values per catalog entry.
            for(int i = 0; i < 3; ++i) {
                // Each catalog entry takes 12 bytes starting at offset 301. Example: category 2,
                // item 1 is entry 7, read at 301 + 84 = 385, then 389 and 393.
                GameCanvas.panels[0].drawNumber(GameCanvas.canvasGraphics, GameCanvas.readInt(301 + ((settingsChoices[0] * 3 + settingsChoices[1]) * 3 + i) * 4), 400, 409 + i * 31, 24);
            }

            if (!muted) {
                GameCanvas.drawTitleBar(GameCanvas.canvasGraphics, GameCanvas.colorOffset, 170);
            }

            GameCanvas.drawMenuCursor();
        }

        if (phase == 3) {
            // Sets the same pending pointer as phase 0 and frees the arrays.
            GameCanvas.setPendingPointer(-2, -5);
            menuLabels = null;
            settingsChoices = null;
        }

    }

	/*
	 * Runs three screens that all follow one pattern: mode 0 sets up, mode 1 updates once per frame,
	 * mode 2 paints, and mode 3 tears down. All of them share state held in GameCanvas. handleScreen
	 * walks through three settings in order: a text field, a two-way choice and an eight-digit date.
	 * GameCanvas.nextScreen holds the next step and is copied into subState at the start of each
	 * update. Steps 0, 2 and 4 fill dataTableInts and dataTableStrings and then move straight on to
	 * the interactive steps 1, 3 and 5. updateSplash overlays a message on the screen below it, and
	 * handleTransition paints a Dialog at 240x400 and draws it doubled.
	 */

	public static int[] stateTable;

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
				GameCanvas.pushScreen(6, true);
			}

			GameCanvas.nextScreen = 0;
			GameCanvas.dataTableStrings = new String[3];
			GameCanvas.dataTableInts = new int[13];

			if (selectedIndex >= 0)
			{
				GameCanvas.nextScreen = selectedIndex;
			}
			else if (selectedIndex != -2)
			{
				GameCanvas.nextScreen = 0;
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

			GameCanvas.subState = GameCanvas.nextScreen;

			switch (GameCanvas.subState)
			{
				case 0:
					// Step 0 copies string slot 7 into both the editable buffer and inputText.
					// Each later frame of step 1 then reads the edited text back from
					// inputTextNext.
					GameCanvas.setTitleText("", GameCanvas.readByte(646) == 1 ? GameCanvas.strings[326] : GameCanvas.strings[687]);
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
					GameCanvas.nextScreen = 1;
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
							GameCanvas.spareValueB = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.nextScreen = 2;
						}
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						if (selectedIndex >= 0)
						{
							GameCanvas.spareValueB = 4;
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
					GameCanvas.dataTableInts[0] = GameCanvas.readByte(13) == 2 ? 0 : GameCanvas.readByte(13);
					GameCanvas.nextScreen = 3;
					break;

				case 3:
					if (GameCanvas.pendingCommand == 2 || ((GameCanvas.heldKeys & 262176) != 0))
					{
						GameCanvas.writeByte(13, GameCanvas.dataTableInts[0]);

						if (selectedIndex >= 0)
						{
							GameCanvas.spareValueB = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.nextScreen = 4;
						}
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						// On back, the screen closes only when selectedIndex is greater than 0.
						// Entering with 0 or a negative value returns to step 0.
						if (selectedIndex > 0)
						{
							GameCanvas.spareValueB = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.nextScreen = 0;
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
					if ((year = GameCanvas.readShort(14)) == 1900)
					{
						year = 1980;
					}

					GameCanvas.dataTableInts[7] = year / 1000;
					GameCanvas.dataTableInts[8] = (year / 100) % 10;
					GameCanvas.dataTableInts[9] = (year / 10) % 10;
					GameCanvas.dataTableInts[10] = year % 10;

					byte month = GameCanvas.readByte(16);

					// Slots 3 to 10 hold month tens, month ones, day tens, day ones and then four
					// year digits. Slot 11 is the cursor, from 0 to 7.
					GameCanvas.dataTableInts[3] = month / 10;
					GameCanvas.dataTableInts[4] = month % 10;

					byte day = GameCanvas.readByte(17);

					GameCanvas.dataTableInts[5] = day / 10;
					GameCanvas.dataTableInts[6] = day % 10;
					GameCanvas.dataTableInts[11] = 0;
					GameCanvas.nextScreen = 5;
					break;

				case 5:
					if (GameCanvas.pendingCommand == 2 || (GameCanvas.dataTableInts[11] == 7 && (GameCanvas.heldKeys & 262144) != 0))
					{
						// The digits are joined back together. For example, 1,9,8,0 gives 1980 and
						// month digits 0,7 give 7. After saving, this step always closes the
						// screen. GameCanvas.spareValueB is set only when the screen was entered at a
						// chosen step.
						int newYear = GameCanvas.dataTableInts[7] * 1000 + GameCanvas.dataTableInts[8] * 100 + GameCanvas.dataTableInts[9] * 10 + GameCanvas.dataTableInts[10];
						int newMonth = GameCanvas.dataTableInts[3] * 10 + GameCanvas.dataTableInts[4];
						int newDay = GameCanvas.dataTableInts[5] * 10 + GameCanvas.dataTableInts[6];

						GameCanvas.writeShort(14, newYear);
						GameCanvas.writeByte(16, newMonth);
						GameCanvas.writeByte(17, newDay);

						if (selectedIndex >= 0)
						{
							GameCanvas.spareValueB = 4;
						}

						GameCanvas.popScreen();
					}
					else if (GameCanvas.pendingCommand == 1)
					{
						if (selectedIndex > 0)
						{
							GameCanvas.spareValueB = 4;
							GameCanvas.popScreen();
						}
						else
						{
							GameCanvas.nextScreen = 2;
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
								// These lines map the cursor to a data slot. When sceneIndex
								// is not 0, the first two cells edit the day and the next two edit
								// the month. For example, cursor 0 edits slot 3 + 2 = 5.
								count = GameCanvas.dataTableInts[11];

								// Month and day digits are swapped in this date order
								if (GameCanvas.sceneIndex != 0)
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

							if (GameCanvas.sceneIndex != 0)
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
			GameCanvas.drawBackdrop(0);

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

					GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, shownText, 240 - Sprite.textWidth / 2, 173, 20);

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

							if (GameCanvas.sceneIndex != 0)
							{
								if (count <= 1)
								{
									// This mirrors the cursor mapping in the update step. With
									// sceneIndex not 0, cells 0 and 1 show the day and cells 3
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

			GameCanvas.writeByte(18, 0);
			GameCanvas.saveGame(true);

			Dialog.init(GloftMBRC.instance, GloftMBRC.display, 240, 400);
			Dialog.show("", GameCanvas.sceneIndex);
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
