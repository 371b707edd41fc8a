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
    public static int choice;
    public static int lastTouch;
    public static int labelIndexA;
    public static int labelIndexB;
    public static final byte[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static boolean neutralColors;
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

    public static final String[] keypadGroups = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-"};
    public static final int[] keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 49, 3};
    public static final String[] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ">-", "-<"};
    public static final int[] digitCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 3, 4};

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
     * Plots count points, taking the first from values[offset] at x 80 and then indices 2..count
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
        GameCanvas.dataTableInts[1] = 417 - (0 + values[offset] + 2) * 122 * 800 / 320 / 100;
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

                GameCanvas.setTitleText("", "");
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
     * Filled from GameCanvas.readString(7) in phase 0 and drawn centred in stats state 3.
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
            hostUrl = GameCanvas.readString(7);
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
            // with a comma, e.g. an average of 12345 gives 12 and 345; a zero count prints 0.
            int h2 = GameCanvas.totalAnswers == 0 ? 0 : GameCanvas.totalAnswerTime / GameCanvas.totalAnswers / 1000;
            int i2 = GameCanvas.totalAnswers == 0 ? 0 : GameCanvas.totalAnswerTime / GameCanvas.totalAnswers % 1000;
            GameCanvas.labelC = (new StringBuffer())
                    .append(GameCanvas.totalAnswers == 0 ? "0" : (new StringBuffer()).append(h2).append(",").append(i2).toString()).append(" ")
                    .append(GameCanvas.strings[619]).toString();
            // When the matching count is zero, string 620 is shown instead of indexing by
            // favoriteGame or favoriteSubGame.
            GameCanvas.labelD = GameCanvas.favoriteGameCount == 0 ? GameCanvas.strings[620] : GameCanvas.strings[58 + GameCanvas.favoriteGame];
            GameCanvas.labelE = GameCanvas.favoriteSubGameCount == 0 ? GameCanvas.strings[620] : GameCanvas.strings[0 + GameCanvas.favoriteSubGame];

            // Headings and values are written in the same shuffled slot order, so each heading
            // stays paired with its own value while the slot sets the display order.
            labels2 = new String[8];
            labels2[0] = GameCanvas.strings[610];
            labels2[2] = GameCanvas.strings[611];
            labels2[1] = GameCanvas.strings[612];
            labels2[5] = GameCanvas.strings[613];
            labels2[6] = GameCanvas.strings[614];
            labels2[7] = GameCanvas.strings[615];
            labels2[3] = GameCanvas.strings[616];
            labels2[4] = GameCanvas.strings[617];
            planetTags = new String[8];
            planetTags[0] = GameCanvas.dayText;
            planetTags[2] = GameCanvas.countText;
            planetTags[1] = GameCanvas.statusText;
            planetTags[5] = GameCanvas.labelA;
            planetTags[6] = GameCanvas.labelB;
            planetTags[7] = GameCanvas.labelC;
            planetTags[3] = GameCanvas.labelD;
            planetTags[4] = GameCanvas.labelE;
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
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, labels2[k2], 4, k4, 20);
                            k4 += 40;
                            GameCanvas.panels[0].setPalette(8);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, planetTags[k2], 4, k4, 20);
                            k4 += Sprite.textHeight + GameCanvas.panels[0].lineGap + 25;
                        }

                    }
                    else if (pageIndex == 1)
                    {
                        for (int l2 = 5; l2 < 8; l2++)
                        {
                            GameCanvas.panels[0].setPalette(6);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, labels2[l2], 4, k4, 20);
                            k4 += 40;
                            GameCanvas.panels[0].setPalette(8);
                            GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, planetTags[l2], 4, k4, 20);
                            k4 += Sprite.textHeight + GameCanvas.panels[0].lineGap + 25;
                        }

                    }
                    break;
                }

                case 3: // '\003'
                {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, GameCanvas.strings[622], 475, 45, 10);
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, hostUrl, 240, 89, 17);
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
}
