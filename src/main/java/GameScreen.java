/*
 * Static scene handlers drive the startup flow: loading and unloading of sprite and sound lists,
 * the language check and choice, the logo and splash screens, and the planet and stage pick with
 * save-slot drawing. Each handler takes an event code: 0 on entry, 1 on update, 2 on paint, and 3
 * for loadingScene only. Shared static fields carry state between handlers. currentScene is read
 * when a load starts and reused by unloading, and lastMode records the planet whose common
 * resources were prepared. A handler moves on by calling Engine.setNextScene and then
 * Engine.advanceScene, in that order.
 */
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    /**
     * Scene being loaded or unloaded. loadingScene sets it at event 0 from Engine.peekNextKey, and
     * loadingScene event 3 and unloadingScene read it later, so it must not change between those
     * calls.
     */
    public static int currentScene;
    /**
     * Planet for which the common sprite list and theme colors were last prepared. Loading and
     * unloading compare it with Engine.planet to decide whether the common resources must be
     * rebuilt or released.
     */
    public static int lastMode;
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
    static int[] scoreSteps = {2, 2, 8, 64, 512};
    static int[] levelKeys = {49, 49, 51, 54, 57};
    static int[] bitMasks = {0, 1, 3, 7, 15};
    static int inputPos = 0;
    public static boolean hasSave;
    public static String[] menuItems;
    public static int menuItemCount;
    public static String inputText = null;

    public static int[] barColors = new int[]{44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0};

    public static boolean inputActive;
    public static int scrollY;
    public static int scrollMax;
    public static int highlightFrame;
    public static int dialogType;
    public static int choice;
    public static int lastTouch;
    public static int labelIndexA;
    public static int labelIndexB;
    public static int[] valueTable;
    public static String[] textLines;
    public static int[] lineWidths;
    public static String[] optionNames;
    public static int optionCount;
    public static int optionIndex;
    public static int optionOffset;
    public static StringBuffer textBuffer;
    public static String playerName;
    public static int editIndex = -1;
    public static final byte[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Number of splash paints so far. splashScene sets splashFinished once this exceeds 5.
     */
    static int pendingRedraws;
    static boolean splashFinished;
    static boolean paused;
    /**
     * Planet whose theme colors applyPlanetColors last set, so repeat calls for the same planet do
     * nothing.
     */
    static int lastPlanet;
    static boolean dirty;
    static int timerValue;
    static int timerMax;
    static int countdown;
    static int[] specialLevels;
    static int[] bonusLevels;
    static int[] levelScores;
    /**
     * Set by pickPlanet: 2 after a random pick, 10 after a direct choice.
     */
    static int returnMode;
    static int levelIndex;
    static boolean levelCleared;
    /**
     * Level number 15 + planet*3 + stage from a random pick in pickPlanet.
     */
    static int selectedValue;
    static boolean resumeAllowed;
    static boolean tutorialShown;
    static int[] planetOrder;
    static boolean orderShuffled;
    static byte[] saveData;
    static byte[] backupData;
    static boolean saveLoaded;
    static String[] rankNames;
    static String[] rankScores;
    static int rankCount;
    static String statusText;
    static int statusTimer;
    static String messageText;
    static int messageX;
    static int messageY;
    static int messageTimer;
    static int blinkCounter;
    static boolean blinkOn;
    static int fadeLevel;
    static boolean fading;
    static int shakeTimer;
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
    static final int[] flashDurations;
    static final int[] flashColors;
    static final int[] flashLightColors;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int barValue;
    static int barMax;
    static int animFrame;
    static int animTimer;
    static int animStep;
    static int animDelay;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int scoreShown;
    static int scoreTarget;
    static int comboCount;
    static int comboTimer;

    static {
        // Only the static-field assignments in this block last beyond it. getAppProperty returns
        // null for any attribute absent from the descriptor or manifest.
        String[] urls = {((MIDlet) GloftMBRC.midlet).getAppProperty("URL-PHBJ"),
                ((MIDlet) GloftMBRC.midlet).getAppProperty("URL-LMNS"), ((MIDlet) GloftMBRC.midlet).getAppProperty("URL-PSDK"),
                ((MIDlet) GloftMBRC.midlet).getAppProperty("URL-BRAIN"),
                ((MIDlet) GloftMBRC.midlet).getAppProperty("URL-OPERATOR")};
        String[] softLabels = {null, "2", null, "4", "OK", "6", null, "8", null};
        int[] softKeyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
        String[] digitLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
        int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
        paused = false;
        // -1 matches no planet from 0 up, so the first applyPlanetColors call for such a planet
        // always sets the theme colors.
        lastPlanet = -1;
        // These are the same level numbers that keyMapPairs lists: the two here are paired there
        // with 1, and the three bonus levels with 2.
        specialLevels = new int[]{15, 24};
        bonusLevels = new int[]{29, 20, 17};
        tutorialShown = false;
        planetOrder = new int[]{0, 1, 2, 3, 4};
        statusText = "";
        blinkCounter = 0;
        shakeTimer = 0;
        flashDurations = new int[]{800, 500};
        flashColors = new int[]{16776960, 16711680};
        flashLightColors = new int[]{16777114, 16751258};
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
            currentScene = Engine.peekNextKey();
            // Common sprites and sky colors are rebuilt for scene 6, for scenes 8 to 12, or when
            // the planet differs from lastMode. Any other scene loaded on the same planet keeps
            // what is already set up.
            if (currentScene == 6 || lastMode != Engine.planet || currentScene >= 8 && currentScene <= 12) {
                // Only the planet-change case reaches here. Scene 8, and scenes 6 and 9 to 12, get
                // fixed sky colors in the branches below instead of planet colors.
                if (currentScene != 6 && (currentScene < 8 || currentScene > 12)) {
                    if (Engine.planet < 6) {
                        Engine.commonSpriteCount = 1;
                        Engine.commonSpriteList = new int[]{22, 1};

                        // There is no case for planet 5, so it keeps whatever theme colors were
                        // set before.
                        switch (Engine.planet) {
                            case 0:
                                Engine.themeLightColor = 12254207;
                                Engine.themeDarkColor = 3187197;
                                break;
                            case 1:
                                Engine.themeLightColor = 16376288;
                                Engine.themeDarkColor = 15557710;
                                break;
                            case 2:
                                Engine.themeLightColor = 16377803;
                                Engine.themeDarkColor = 12290841;
                                break;
                            case 3:
                                Engine.themeLightColor = 13434850;
                                Engine.themeDarkColor = 445573;
                                break;
                            case 4:
                                Engine.themeLightColor = 15523580;
                                Engine.themeDarkColor = 13392636;
                                break;
                        }

                        if (Engine.planet >= 0) {
                            // Example: planet 2 reads palette[4] and palette[5].
                            Engine.skyTopColor = palette[(Engine.planet << 1)];
                            Engine.skyBottomColor = palette[(Engine.planet << 1) + 1];
                        }
                    }
                } else if (currentScene == 8) {
                    Engine.commonSpriteCount = 1;
                    Engine.commonSpriteList = new int[]{22, 1};
                    Engine.skyTopColor = 5328205;
                    Engine.skyBottomColor = 6858447;
                } else {
                    Engine.commonSpriteCount = 1;
                    Engine.commonSpriteList = new int[]{22, 1};
                    Engine.skyTopColor = 16089387;
                    Engine.skyBottomColor = 6858447;
                }
            }

            // Sprite lists hold pairs of values, and the count gives the number of pairs; case 15,
            // for instance, lists four values for a count of 2. Sound slots that are never
            // assigned keep 0 from array creation.
            switch (currentScene) {
                case 2:
                    Engine.spriteCount = 20;
                    // 40 values make the 20 pairs given by spriteCount.
                    Engine.spriteList = new int[]{1, 11, 2, 255, 3, 1, 5, 4, 6, 5, 7, 5, 8, 1, 9, 15, 10, 4, 11, 1, 12, 3, 14, 1, -1, 0, 16, -1, 17, 1, 18, -1, 19, 1, 21, 1, 20, 1, 4, 1};
                    break;
                case 3:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{0, 1};
                    Engine.loadSounds = false;
                    break;
                case 5:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{52, 1, 53, 1};
                    Engine.soundCount = 1;
                    // soundIds and soundChannels are parallel arrays of length soundCount, so slot
                    // i pairs a sound id with a channel.
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[0] = 25;
                    Engine.soundChannels[0] = 0;
                    Engine.loadSounds = true;
                    break;
                case 6:
                    Engine.sceneSpriteCount = 3;
                    Engine.sceneSpriteList = new int[]{23, 1, 24, 1, 57, 1};
                    Engine.soundCount = 5;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[0] = 25;
                    Engine.soundChannels[0] = 3;
                    Engine.soundIds[1] = 60;
                    Engine.soundChannels[1] = 0;
                    Engine.soundChannels[2] = 1;
                    Engine.soundIds[3] = 61;
                    Engine.soundChannels[3] = 2;
                    break;
                case 8:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{23, 1};
                    Engine.soundCount = 2;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[0] = 60;
                    Engine.soundChannels[0] = 0;
                    break;
                case 9:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{23, 1};
                    Engine.soundCount = 2;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[0] = 60;
                    Engine.soundChannels[0] = 0;
                    break;
                case 10:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{23, 1};
                    Engine.soundCount = 2;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[0] = 60;
                    Engine.soundChannels[0] = 0;
                    break;
                case 13:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{54, 1, 55, 3};
                    Engine.soundCount = 5;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[1] = 70;
                    Engine.soundChannels[1] = 2;
                    Engine.soundIds[2] = 71;
                    Engine.soundChannels[2] = 3;
                    Engine.soundIds[3] = 72;
                    Engine.soundChannels[3] = 4;
                    Engine.soundIds[4] = 73;
                    Engine.soundChannels[4] = 5;
                    break;
                case 140:
                case 141:
                case 14:
                    Engine.sceneSpriteCount = 3;
                    // The list always holds four pairs. The count of 3 is raised to 4 only for
                    // scene 140, which then takes the fourth pair as well.
                    if (currentScene == 140) {
                        ++Engine.sceneSpriteCount;
                    }
                    Engine.sceneSpriteList = new int[]{23, 1, 13, 1, 56, 1, 57, 1};
                    Engine.soundCount = 10;
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds = new int[Engine.soundCount];
                    Engine.soundChannels = new int[Engine.soundCount];
                    Engine.soundIds[1] = 60;
                    Engine.soundChannels[1] = 0;
                    Engine.soundIds[3] = 61;
                    Engine.soundChannels[3] = 2;
                    Engine.soundIds[6] = 77;
                    Engine.soundChannels[6] = 4;
                    Engine.soundIds[7] = 78;
                    Engine.soundChannels[7] = 4;
                    Engine.soundIds[8] = 79;
                    Engine.soundChannels[8] = 4;
                    break;
                case 15:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{32, 255, 33, 1};
                    break;
                case 16:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{28, 255};
                    break;
                case 17:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{59, 1};
                    break;
                case 18:
                    Engine.sceneSpriteCount = 3;
                    Engine.sceneSpriteList = new int[]{40, 255, 41, 255, 42, 255};
                    break;
                case 19:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{44, 1};
                    break;
                case 20:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{26, 255, 27, 15};
                    break;
                case 21:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{38, 255, 39, 1};
                    break;
                case 22:
                    Engine.sceneSpriteCount = 2;
                    Engine.sceneSpriteList = new int[]{35, 1, 36, 1};
                    break;
                case 23:
                case 29:
                    // No scene sprites are loaded here; the sound table comes from the block after
                    // the switch.
                    Engine.sceneSpriteCount = 0;
                    Engine.sceneSpriteList = new int[0];
                    break;
                case 24:
                    Engine.sceneSpriteCount = 3;
                    Engine.sceneSpriteList = new int[]{29, 255, 30, 255, 31, 1};
                    break;
                case 25:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{43, 255};
                    break;
                case 26:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{37, 255};
                    break;
                case 27:
                    Engine.sceneSpriteCount = 1;
                    Engine.sceneSpriteList = new int[]{58, 1};
                    break;
                case 28:
                    Engine.sceneSpriteCount = 0;
                    Engine.sceneSpriteList = new int[0];
                    break;
                case 42:
                    Engine.textPackCount = 1;
                    // The pack index is 45 plus the stored index, so stored index 3 loads pack 48.
                    cursor2 = Engine.getSetting(20);
                    Engine.textPacks = new int[]{45 + cursor2};
                    Engine.loadSounds = false;
                    break;
                case 43:
                    Engine.loadSounds = false;
                    break;
                case 55:
                    Engine.loadSounds = false;
                    break;
                case 106:
                    Engine.textPackCount = 2;
                    cursor2 = Engine.getSetting(20);
                    // Same language pack as scene 42, followed by pack 15.
                    Engine.textPacks = new int[]{45 + cursor2, 15};
                    break;
                default:
                    // Any scene without its own case loads no sounds.
                    Engine.loadSounds = false;
            }

            // This runs after the switch, so for scenes 15 to 29 the fixed 15-slot table replaces
            // any sound table set above. Those scenes' cases set only sprites.
            if (currentScene >= 15 && currentScene <= 29) {
                Engine.soundCount = 15;
                Engine.soundIds = new int[Engine.soundCount];
                Engine.soundChannels = new int[Engine.soundCount];
                Engine.soundIds[0] = 62;
                Engine.soundChannels[0] = 7;
                Engine.soundIds[1] = 63;
                Engine.soundChannels[1] = 6;
                Engine.soundIds[2] = 64;
                Engine.soundChannels[2] = 8;
                Engine.soundIds[3] = 65;
                Engine.soundChannels[3] = 4;
                Engine.soundIds[4] = 66;
                Engine.soundChannels[4] = 5;
                Engine.soundIds[5] = 67;
                Engine.soundChannels[5] = 2;
                Engine.soundIds[6] = 68;
                Engine.soundChannels[6] = 2;
                Engine.soundIds[7] = 69;
                Engine.soundChannels[7] = 1;
                Engine.soundIds[8] = 74;
                Engine.soundChannels[8] = 1;
                Engine.soundIds[9] = 75;
                Engine.soundChannels[9] = 1;
                Engine.soundIds[10] = 76;
                Engine.soundChannels[10] = 1;
                Engine.soundIds[11] = 60;
                Engine.soundChannels[11] = 0;
                Engine.soundIds[13] = 61;
                Engine.soundChannels[13] = 1;

                try {
                    System.out.println(" STOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDSSTOP_SOUNDS ");
                } catch (Exception ignored) {
                }
            }
        }

        // loadStep is called once per update until it reports completion, which spreads loading
        // over many frames. Only after that does the handler advance.
        if (event == 1 && Engine.loadStep()) {
            Engine.advanceScene();
        }

        if (event == 2) {
            Engine.setSoftKeys(-5, -5);
            Engine.drawLoading(Engine.graphics);
        }

        // Repeats the event-0 test, so lastMode is updated only by loads that rebuilt the common
        // resources. A later load on the same planet then skips that work.
        if (event == 3 && (
                currentScene == 6 || lastMode != Engine.planet || currentScene >= 8 && currentScene <= 12
                )) {
            lastMode = Engine.planet;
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
                Engine.freeSceneResources();
                if ((
                        currentScene == 6 || lastMode != Engine.planet
                        )) {
                    // The null test sits in the loop condition, so a null commonSprites array
                    // simply skips the loop.
                    for (int i = 0; Engine.commonSprites != null && i < Engine.commonSprites.length; ++i) {
                        if (Engine.commonSprites[i] != null) {
                            Engine.commonSprites[i].data = null;
                        }
                    }

                    Engine.commonSprites = null;
                    Engine.commonSpriteList = null;
                }

                // Text data is dropped only when currentScene is 42.
                if (currentScene == 42) {
                    Engine.textData = null;
                }

                // Restarts the wait counted at event 1.
                tickCounter = 0;
            }

            if (event == 1) {
                // Post-increment: counts 0 to 4 break out of the block, so advanceScene runs on
                // the sixth update after entry.
                if (tickCounter++ < 5) {
                    break done;
                }

                Engine.advanceScene();
            }

            return;
        }
    }

    /**
     * Moves on to scene 43 as soon as it is entered; updates and paints do nothing.
     */
    public static void jumpAfterLanguage(int event) {
        if (event == 0) {
            Engine.setNextScene(43, false);
            Engine.advanceScene();
        }
    }

    /**
     * Moves on to scene 2 as soon as it is entered.
     */
    public static void jumpToBoot(int event) {
        if (event == 0) {
            Engine.setNextScene(2, true);
            Engine.advanceScene();
        }

    }

    /**
     * Setting 19 works as a done-once flag. The first run sets and saves it and goes on to scenes
     * 55 and 5. Later runs clear TextStore.lines and go to scene 6 with menu tab 3.
     */
    public static void languageCheck(int event) {
        if (event == 0) {
            if (Engine.getSetting(19) == 1) {
                TextStore.lines = null;
                Engine.setNextScene(6, true);
                Engine.menuTab = 3;
            } else {
                Engine.setSetting(19, 1);
                Engine.saveSettings(true);
                // languageSelect sets the same three label indexes, 197 to 199.
                lastTouch = 197;
                labelIndexA = 198;
                labelIndexB = 199;
                // Both scenes are requested before the single advanceScene call below, 55 first.
                Engine.setNextScene(55, true);
                Engine.setNextScene(5, true);
            }

            Engine.advanceScene();
        }

    }


    /**
     * Shows a seven-row chooser the first time. Once setting 19 is 1, it reuses the stored choice
     * and continues exactly as languageCheck does.
     */
    public static void languageSelect(int event) {
        if (event == 0) {
            if (Engine.getSetting(19) == 1) {
                // Restores the row stored by an earlier choice.
                Engine.selectedIndex = Engine.getSetting(20);
                lastTouch = 197;
                labelIndexA = 198;
                labelIndexB = 199;
                Engine.setNextScene(55, true);
                Engine.setNextScene(5, true);
                Engine.advanceScene();
            } else {
                // With no stored choice, the cursor starts on the first row.
                Engine.selectedIndex = 0;
                Engine.setSoftKeys(-5, -5);
            }
        }

        // Input is read only when some key is pressed or held. Each mask picks the key bits that
        // move the cursor or confirm.
        if (event == 1 && (Engine.keysPressed | Engine.keysHeld) != 0) {
            // Moves up one row, stopping at 0.
            if ((Engine.keysPressed & 16388) != 0 && --Engine.selectedIndex < 0) {
                Engine.selectedIndex = 0;
            }

            // Moves down one row, stopping at 6, the last of the seven rows.
            if ((Engine.keysPressed & 131328) != 0 && ++Engine.selectedIndex > 6) {
                Engine.selectedIndex = 6;
            }

            // Confirm stores the row in setting 20, which loadingScene adds to 45 to pick the text
            // pack for scene 42.
            if ((Engine.keysPressed & 8192) != 0 || (Engine.keysPressed & 262176) != 0) {
                Engine.setSetting(20, Engine.selectedIndex);
                Engine.saveSettings(true);
                Engine.setNextScene(42, true);
                Engine.advanceScene();
            }
        }

        // The list is painted only while setting 19 is 0; when it is 1, event 0 has already moved
        // on.
        if (event == 2 && Engine.getSetting(19) == 0) {
            Engine.graphics.setClip(0, 0, 480, 800);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 480, 800);
            // After the two steps below, y is 127. Row i then has its frame top at 141 + 84i and
            // its text at 169 + 84i, so the seventh row's text is at 673.
            int y = 64;
            Engine.drawBackground(Engine.planet, 64, 736);
            y += 21;
            Engine.fonts[0].setPalette(6);
            Engine.fonts[0].drawTextBox(Engine.graphics, Engine.texts[55], 240, 95, 480, 157, 0, true);
            y += 42;
            Engine.graphics.setColor(11250603);

            for (int i = 0; i < 7; ++i) {
                Engine.drawItemFrame(i, 25, y + 42 - 28, 430, 56);
                Engine.drawHighlight(240, y + 42 - 28, Engine.selectedIndex == i ? 0 : 5, Engine.selectedIndex == i);
                // itemOrder swaps the last two rows: row 5 shows text 49 and row 6 shows text 48.
                Engine.fonts[0].drawString(Engine.graphics, Engine.texts[itemOrder[i] + 43], 240, y + 42, 3);
                y += 84;
            }

            Engine.drawSoftKeyBar();
        }

    }

    /**
     * Shows the intro for a fixed span, then requests scene 106, which loads the text packs.
     */
    public static void logoScene(int event) {
        if (event == 0) {
            Engine.sceneState = new int[1];
            Engine.sceneState[0] = 0;
            Engine.graphics.setClip(0, 0, 480, 800);
            // Intro.show receives the midlet, the display and the screen centre, 240 and 400
            // within the 480 by 800 clip.
            Intro.show(GloftMBRC.midlet, GloftMBRC.display, 240, 400);
        }

        if (event == 1) {
            int[] state = Engine.sceneState;
            // The first two updates add 1 each. From the third update on, frameTime is added as
            // well, so the counter first counts frames and then accumulates time.
            ++state[0];
            if (Engine.sceneState[0] > 2) {
                state = Engine.sceneState;
                state[0] = (int) (state[0] + Engine.frameTime);
                // Once the total passes 4000, the scene moves to 106.
                if (Engine.sceneState[0] > 4000) {
                    Engine.setNextScene(106, true);
                    Engine.advanceScene();
                }
            }
        }

        if (event == 2) {
            Engine.graphics.setColor(16777215);
            Engine.graphics.fillRect(0, 0, 480, 800);
            Engine.graphics.setClip(0, 0, 480, 800);
            // Frame 0 of sprite 0 is drawn at the same centre used for the intro.
            Engine.sprites[0].paintFrame(Engine.graphics, 0, 240, 400, 0, 0, 0);
        }

    }

    public static final String[] keypadGroups = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-"};
    public static final int[] keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 49, 3};
    public static final String[] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ">-", "-<"};
    public static final int[] digitCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 3, 4};

    public static final String[] charSet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    static int[] itemOrder = new int[]{0, 1, 2, 3, 4, 6, 5};

    /**
     * Plays the opening sound on entry and waits for a key before entering the main menu and scene
     * 6.
     */
    public static void splashScene(int event) {
        if (event == 0) {
            // choice 1 turns sound off before the first sound is played.
            if (choice == 1) {
                Engine.soundEnabled = false;
            }

            Engine.graphics.setClip(0, 0, 480, 800);
            Engine.playSound(0);
        }

        // Keys are ignored until paint has set splashFinished, so an early press cannot skip the
        // splash.
        if (event == 1 && splashFinished && (Engine.keysPressed | Engine.keysHeld) != 0) {
            Engine.enterMainMenu();
            Engine.setNextScene(6, true);
            Engine.advanceScene();
        }

        if (event == 2) {
            Engine.graphics.setClip(0, 0, 480, 800);

            Engine.sprites[0].paintModule(Engine.graphics, 0, 0, 0, 0, 0, 0);


            // The test comes before the increment. Paints 1 to 6 see counts 0 to 5, so
            // splashFinished is set on the seventh paint.
            if (pendingRedraws > 5) {
                splashFinished = true;
            }

            Engine.fonts[0].setPalette(6);
            Engine.drawPressAnyKey(Engine.fonts[0], 240, 379, 17);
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
     * Pairs of level number and value: the specialLevels levels carry 1 and the bonusLevels levels
     * carry 2.
     */
    static int[] keyMapPairs = new int[]{15, 1, 24, 1, 29, 2, 20, 2, 17, 2};
    static int cursor;
    static int[] keyActions = new int[]{24, 0, 18, 0, 23, 0, 16, 0, 27, 0};
    static int lastKey;
    static int heldKey;
    static boolean interactive;

    private static void applyPlanetColors() {
        // Does nothing when the planet has not changed since the last call.
        if(Engine.planet != lastPlanet) {
            // The defaults are set before the switch, so a planet outside 0 to 4 gets the planet 0
            // colors.
            Engine.themeLightColor = 12254207;
            Engine.themeDarkColor = 3187197;

            switch (Engine.planet) {
                case 0:
                    Engine.themeLightColor = 12254207;
                    Engine.themeDarkColor = 3187197;
                    break;

                case 1:
                    Engine.themeLightColor = 16376288;
                    Engine.themeDarkColor = 15557710;
                    break;

                case 2:
                    Engine.themeLightColor = 16377803;
                    Engine.themeDarkColor = 12290841;
                    break;

                case 3:
                    Engine.themeLightColor = 13434850;
                    Engine.themeDarkColor = 445573;
                    break;

                case 4:
                    Engine.themeLightColor = 15523580;
                    Engine.themeDarkColor = 13392636;
                    break;
            }

            lastPlanet = Engine.planet;
        }
    }

    // levels 15..29 come in groups of three per planet
    static int planetOfLevel(final int n) {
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
        return Engine.chosenPlanet;
    }

    /**
     * Sets Engine.planet, Engine.nextMode and returnMode from the chosen planet, drawing a random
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
            Engine.planet = (Engine.random.nextInt() & '\uffff') % 5;
            // Shift and * bind tighter than &, so this is (progress >> planet*3) & 15. Planet 2,
            // for example, reads the bits from 6 upward.
            value = (Engine.getProgress(541) >> Engine.planet * 3 & 15);

            // Draws stages 0 to 2 until it hits one whose bit is set; with bits 0b101, only stages
            // 0 and 2 can come out. At least one of the three bits must be set for the loop to
            // end.
            do {
                Engine.stage = (Engine.random.nextInt() & '\uffff') % 3;
            } while((value & 1 << Engine.stage) == 0);

            Engine.labels[1] = Engine.texts[74];
            // sceneState needs at least three entries; entry 2 records whether the pick was
            // random.
            Engine.sceneState[2] = 1;
            // Planet 2 with stage 2 gives 23, which planetOfLevel maps back to planet 2.
            selectedValue = 15 + Engine.planet * 3 + Engine.stage;
            mode = 12;
        } else {
            returnMode = 10;
            Engine.planet = value;
            Engine.sceneState[2] = 0;
            mode = 10;
        }

        Engine.nextMode = mode;
        // Theme colors follow the new planet.
        applyPlanetColors();
    }

    /**
     * Flags a restart from step 0, clears lastKey to -1, and advances to scene 101.
     */
    private static void returnToMenu() {
        Engine.restarting = true;
        lastKey = -1;
        Engine.restartStep = 0;
        Engine.setNextScene(101, false);
        Engine.advanceScene();
    }

    /**
     * Draws count save slots in rows, each with its label, marking the selected row and the slots
     * that are not unlocked.
     */
    private static void drawSlots(int y, int highlightColor, int count) {
        boolean missing = false;
        Engine.fonts[0].setPalette(6);

        for (int i = 0; i < count; ++i) {
            // Slot i counts as unlocked only when bit i of unlockedSlots is set. With mask 5,
            // slots 0 and 2 pass and slot 1 does not.
            if((Engine.unlockedSlots & 1 << i) != 1 << i) {
                missing = true;
            }

            // A missing slot is drawn with index -1 and gets an extra module at x 445. The
            // selected slot uses highlightColor and the others use 5.
            Engine.drawSlot(missing ? -1 : i, 240, y + 2 + 1, i == Engine.slotSelection ? highlightColor : 5, i == Engine.slotSelection);
            Engine.fonts[0].drawString(Engine.graphics, Engine.labels[4 + i], 40, y + 2 + 20, 20);
            if(missing) {
                Engine.sprites[0].paintModule(Engine.graphics, 30, 445, y + 2 - 0, 0, 0, 0);
            }

            // Rows are 76 pixels apart. Within a row, the slot frame sits 3 below y and the label
            // 22 below.
            y += 76;
        }
    }
}
