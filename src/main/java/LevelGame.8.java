import java.io.IOException;
import java.io.InputStream;

public final class LevelGame {

    /**
     * Base path for loading level resources
     */
    public static String basePath = "/";

    /**
     * Key code per key slot; 0 marks a slot without a key.
     */
    public static final int[] keyCodes = {0, '2', 0, '4', '5', '6', 0, '8', 0};

    /**
     * Display labels for the 12 keys: 1,2,3,4,5,6,7,8,9,0,*,#
     */
    public static final String[] keyLabels2 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};

    static long elapsedTicks = 0L;
    static byte[] dataBuffer = null;
    static int frameCount = 0;
    static String statusText = "";
    static long lastUpdate = 0L;
    static int activeCount;
    static int cursorRow;
    static int[] stepCounts;
    static int countdown;
    static byte[] brightness;
    static byte[] levelDataB;
    static byte[] levelDataC;
    static byte[] levelDataD;
    static boolean paused;
    static byte[] levelBytesB;
    static byte[] heights;
    static byte[] colors;
    static byte[] decodeBuffer;
    static int[] rowLengths;
    static int cursor;
    static int nextMode;
    static int minStars;
    static int maxStars;
    static int minTime;
    static int maxPick;
    static int maxPlace;
    static int moveStep;

    static byte[] stageLengths;
    static byte[] stageSpeeds;
    static byte[] stageSizes;
    static byte[] stageRanges;
    static byte[] stageCounts;
    static short[] stageOffsets;
    static short[] stageBonuses;
    static byte[] stageFlags;
    static byte[][] nodeCellX;                          // column index per cell per constellation
    static byte[][] nodeCellY;                          // row index per cell per constellation
    static byte[][] nodeLists;
    static int constellationCount;
    static int[][] constellationStars;                  // star cell indices per constellation
    static String[] constellationNames;
    static int currentConstellation;
    static int revealCount;
    static int hiddenCount;
    static int currentNode;                             // cell index of the cursor
    static int animTick;
    static int previousStar;
    static boolean[] revealed;                          // per-star reveal status
    static boolean[] active;                            // per-cell active state
    static boolean[] revealed2;
    static int[] linkCounts;
    static int[] linkSlots;
    static int[][] levelLinks;
    static int[] bucketCursor;                          // random-order cursor per length bucket
    static int nextConstellationIndex;
    static int lastConstellationIndex;
    static byte[] dataStream;
    static byte[] countStream;
    static byte[] levelDataC2;
    static byte[] levelDataD2;
    static boolean introPending;
    static boolean bonusUnlocked;
    static int weightX;
    static int weightY;
    static int bestUp;
    static int bestDown;
    static int bestLeft;
    static int bestRight;

    /**
     * Runs one step of this game mode.
     * param step 0=init, 1=frame update, 2=paint, 3=cleanup.
     */
    public static void runPhase3(int step) {
        // =================================================================
        // Phase 0: Initialization
        // =================================================================
        if (step == 0) {
            MainCanvas.stateValues = new int[81];
            MainCanvas.initPanels();
            MainCanvas.initPanel(2);
            try {
                dataBuffer = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12281, 99);
                stageLengths = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12380, 99);
                stageSpeeds = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12380, 99);
                stageSizes = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12578, 99);
                stageRanges = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12677, 99);
                stageCounts = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 12776, 99);
                stageOffsets = ResourceLoader.loadShorts(LevelGame.basePath + "levels", 12875, 99);
                ResourceLoader.loadBytes(LevelGame.basePath + "levels", 13073, 99);
                stageBonuses = ResourceLoader.loadShorts(LevelGame.basePath + "levels", 13172, 99);
                stageFlags = ResourceLoader.loadBytes(LevelGame.basePath + "levels", 13370, 99);
            } catch (Exception ex) {
            }
            MainCanvas.stateValues[0] = 0;
            MainCanvas.setSlot(2, 0);
            MainCanvas.stateValues[1] = 3999; // 0xf9f
            MainCanvas.setOffset(-5, -5);
            MainCanvas.cachedMode = 9;
        }

        // =================================================================
        // Phase 1: Frame Update
        // =================================================================
        if (step == 1) {
            MainCanvas.gameState = MainCanvas.nextGameState;
            if (MainCanvas.gameState != 1) {
                // State 9 is passed to advance as a flag. When advance reports completion, the
                // game is forced back to state 1 with the timer cleared.
                boolean skipBoss = MainCanvas.gameState == 9;
                boolean levelDone = MainCanvas.advance(skipBoss);
                if (levelDone) {
                    MainCanvas.nextGameState = 1;
                    MainCanvas.gameState = 1;
                    MainCanvas.stateValues[1] = 0;
                    MainCanvas.setOffset(-5, -5);
                    MainCanvas.resetRound();
                }
                MainCanvas.updateTimer();
            }
            switch (MainCanvas.gameState) {
                case 0:
                {
                    boolean ready = MainCanvas.isReady();
                    if (ready) {
                        MainCanvas.nextGameState = 2;
                    }
                    break;
                }
                case 1: // Waits for a key press or a timeout
                {
                    // frameTime accumulates in slot 1. Either 1500 ms passing or any key press
                    // moves this state on.
                    MainCanvas.stateValues[1] += MainCanvas.frameTime;
                    if (MainCanvas.stateValues[1] >= 1500 || (MainCanvas.pressedKeys | MainCanvas.pressedKeysExtra) != 0) {
                        MainCanvas.buildGrid();
                    }
                    break;
                }
                case 2:
                {
                    boolean conReady = MainCanvas.isIntroDone();
                    if (conReady) {
                        MainCanvas.nextGameState = 3;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 3: // Set up the round from the level tables
                {
                    // Maps bonusPercent onto a 1-based table row. Example: bonusPercent 50 with 99
                    // entries gives 49 + 1 = 50. At 100 it gives 100, one past the table length,
                    // so lookupByte must accept that value.
                    byte levelScale = (byte) (((MainCanvas.bonusPercent * stageLengths.length) / 100) + 1);
                    nextMode = lookupByte(levelScale, dataBuffer, stageLengths);
                    minStars = lookupByte(levelScale, dataBuffer, stageSpeeds);
                    maxStars = lookupByte(levelScale, dataBuffer, stageSizes);
                    minTime = lookupByte(levelScale, dataBuffer, stageRanges);
                    maxPick = lookupByte(levelScale, dataBuffer, stageCounts);
                    lookupShort(levelScale, dataBuffer, stageOffsets);
                    maxPlace = lookupShort(levelScale, dataBuffer, stageBonuses);
                    moveStep = lookupByte(levelScale, dataBuffer, stageFlags);
                    if (minStars > nextMode) {
                        // Wave count is drawn uniformly from [nextMode, minStars], both ends
                        // included. Example: nextMode 2 and minStars 4 gives nextInt % 3 + 2, so
                        // 2, 3 or 4. Masking with 0x7fffffff clears the sign bit, which keeps the
                        // remainder from going negative.
                        MainCanvas.stateValues[2] = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % ((minStars + 1) - nextMode) + nextMode;
                    } else {
                        MainCanvas.stateValues[2] = nextMode;
                    }
                    int wIdx;
                    // Slots 4.. hold the item count for each wave. Slots 10.., 20.., 30.. and so
                    // on start ten apart, so the wave count and per-wave item counts must stay at
                    // or below 10 to avoid overwriting the next block.
                    for (wIdx = 0; wIdx < MainCanvas.stateValues[2]; wIdx++) {
                        if (minTime > maxStars) {
                            // Items per wave are drawn from [maxStars, minTime] in the same
                            // inclusive way as the wave count.
                            MainCanvas.stateValues[4 + wIdx] = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % ((minTime + 1) - maxStars) + maxStars;
                        } else {
                            MainCanvas.stateValues[4 + wIdx] = maxStars;
                        }
                    }
                    MainCanvas.stateValues[3] = 0;
                    MainCanvas.nextGameState = 10;
                    elapsedTicks = 0L;
                    // Slots 50..54 hold a per-kind tally, with -1 meaning the kind has not
                    // appeared yet. Case 10 turns -1 into 0 before its first increment.
                    for (int idx = 0; idx < 5; idx++) {
                        MainCanvas.stateValues[50 + idx] = -1;
                    }
                    statusText = "";
                    return;
                }
                case 4: // Wave in progress
                {
                    int itemsDone = 0;
                    MainCanvas.stateValues[80] = 0;
                    // The state in slots 60.. runs 0 (moving in), then 1 (stopped at 240 and
                    // animating), then 2 (moving on). Slots 70.. accumulate animation time until
                    // it goes past maxPlace.
                    for (int idx = 0; idx < MainCanvas.stateValues[4 + MainCanvas.stateValues[3]]; idx++) {
                        if (MainCanvas.stateValues[30 + idx] == -1) {
                            itemsDone++;
                        } else {
                            // stateValues[80] counts items still animating this frame, and paint
                            // uses it to choose the animated frame set.
                            if (MainCanvas.stateValues[60 + idx] == 1) {
                                MainCanvas.stateValues[70 + idx] += 16;
                                if (MainCanvas.stateValues[70 + idx] > maxPlace) {
                                    MainCanvas.stateValues[60 + idx] = 2;
                                } else {
                                    MainCanvas.stateValues[80]++;
                                }
                            } else {
                                MainCanvas.stateValues[20 + idx] += moveStep;
                                // An item that reaches x = 240 is clamped there. Roughly 74% of
                                // draws clear the > 25 test and mark the slot -1, which drops it
                                // from the wave and from paint. The rest count as a miss and take
                                // one off that kind's tally.
                                if (MainCanvas.stateValues[60 + idx] == 0 && MainCanvas.stateValues[20 + idx] >= 240) {
                                    MainCanvas.stateValues[20 + idx] = 240;
                                    boolean goalReached = ((MainCanvas.randomSource.nextInt() & 0x7fffffff) % 100) > 25;
                                    if (goalReached) {
                                        MainCanvas.stateValues[30 + idx] = -1;
                                    } else {
                                        MainCanvas.stateValues[10 + MainCanvas.stateValues[3]]++;
                                        int kidx = MainCanvas.stateValues[30 + idx];
                                        MainCanvas.stateValues[50 + kidx]--;
                                    }
                                    MainCanvas.stateValues[60 + idx] = 1;
                                } else if (MainCanvas.stateValues[60 + idx] == 2 && MainCanvas.stateValues[20 + idx] > 580) {
                                    itemsDone++;
                                }
                            }
                        }
                    }
                    // The wave is over when every slot is done. After the last wave the game moves
                    // to answer entry (state 9). Otherwise it returns to case 10 to set up the
                    // next wave.
                    if (itemsDone == MainCanvas.stateValues[4 + MainCanvas.stateValues[3]]) {
                        MainCanvas.stateValues[3]++;
                        if (MainCanvas.stateValues[3] >= MainCanvas.stateValues[2]) {
                            MainCanvas.score = 0;
                            MainCanvas.nextGameState = 9;
                            elapsedTicks = 0L;
                            return;
                        }
                        MainCanvas.nextGameState = 10;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 7: // Correct answer
                {
                    boolean finished = MainCanvas.isCodeReady();
                    if (finished) {
                        MainCanvas.nextGameState = 3;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 8: // Wrong answer
                {
                    boolean finished = MainCanvas.isCodeReady();
                    if (finished) {
                        MainCanvas.nextGameState = 3;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 9: // Answer entry: the player types the remaining count
                {
                    // The expected answer is worked out once, on the first tick of state 9. It is
                    // the total items over all waves minus the total misses. Example: waves of 5
                    // and 4 with 2 misses give 7.
                    if (elapsedTicks == 0L) {
                        int target = 0;
                        for (int si = 0; si < MainCanvas.stateValues[2]; si++) {
                            target += MainCanvas.stateValues[4 + si];
                            target -= MainCanvas.stateValues[10 + si];
                        }
                        frameCount = target;
                        statusText = "";
                        lastUpdate = 0L;
                    } else {
                        for (int k = 0; k <= 9; k++) {
                            // Bits 0..9 of pressedKeys stand for digit keys 0..9. At most two
                            // digits are taken, so answers range from 0 to 99.
                            if ((MainCanvas.pressedKeys & (1 << k)) != 0 && statusText.length() < 2) {
                                MainCanvas.pressTimer = 0;
                                statusText += (char) ('0' + k);
                                lastUpdate = System.currentTimeMillis();
                            }
                        }
                        // The answer is checked only after 500 ms pass with no new digit, so a
                        // second digit can still be typed.
                        if ((System.currentTimeMillis() - lastUpdate) > 500L) {
                            // This is a reference comparison with the literal "". It works because
                            // statusText is only ever set to that same literal when cleared, and
                            // appending produces a new object.
                            if (statusText != "") {
                                int enteredValue = Integer.parseInt(statusText);
                                boolean scored = false;
                                if (enteredValue == frameCount) {
                                    scored = true;
                                    MainCanvas.nextGameState = 7;
                                } else {
                                    MainCanvas.nextGameState = 8;
                                }
                                MainCanvas.finishCode(scored);
                                elapsedTicks = 0L;
                            }
                            if (MainCanvas.wantsRestart) {
                                MainCanvas.changeState(7);
                            }
                        }
                    }
                    break;
                }
                case 10: // Set up the next wave
                {
                    int totalItems = MainCanvas.stateValues[4 + MainCanvas.stateValues[3]];
                    // The five kinds are shuffled once per wave, and each item then picks from the
                    // first maxPick + 1 entries. maxPick therefore limits how many distinct kinds
                    // can show up, and it must stay at or below 4 to remain inside order.
                    int[] order = randomOrder(0, 5, 5);
                    int si;
                    for (si = 0; si < totalItems; si++) {
                        // Items start off-screen to the left, 112 px apart. Example: item 2 starts
                        // at x = -100 - 224 = -324, so items enter one after another as they move
                        // right.
                        MainCanvas.stateValues[20 + si] = -100 - si * 112;
                        int randomIdx = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % ((maxPick + 1) - 0) + 0;
                        MainCanvas.stateValues[30 + si] = order[randomIdx];
                        // Lane 0..3 sets the row used in paint: y = 112 + lane * 49.
                        MainCanvas.stateValues[40 + si] = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % 4 + 0;
                        MainCanvas.stateValues[60 + si] = 0;
                        MainCanvas.stateValues[70 + si] = 0;
                        int itemIdx = MainCanvas.stateValues[30 + si];
                        // An index of -1 from order is treated as "no item". Case 4 counts such
                        // slots as done at once, and paint skips them.
                        if (itemIdx != -1) {
                            if (MainCanvas.stateValues[50 + itemIdx] == -1) {
                                MainCanvas.stateValues[50 + itemIdx] = 0;
                            }
                            MainCanvas.stateValues[50 + itemIdx]++;
                        }
                    }
                    // The miss counter for the current wave is reset here. Case 4 increments it,
                    // and case 9 subtracts it from the target.
                    MainCanvas.stateValues[10 + MainCanvas.stateValues[3]] = 0;
                    MainCanvas.nextGameState = 4;
                    elapsedTicks = 0L;
                    return;
                }
                default:
                    break;
            }
            elapsedTicks++;
            return;
        }

        // =================================================================
        // Phase 2: Paint
        // =================================================================
        if (step == 2) {
            MainCanvas.fillBackground(MainCanvas.canvasGraphics, MainCanvas.colorTags[6]);
            if (MainCanvas.gameState == 0) {
                MainCanvas.drawTitle();
                return;
            }
            MainCanvas.drawBackground();
            if (MainCanvas.gameState != 2) {
                MainCanvas.sprites[1].draw(MainCanvas.canvasGraphics, 0, 240, 100, 0, 0, 0);
            }
            if (MainCanvas.gameState == 4 && elapsedTicks > 0L) {
                for (int idx = 0; idx < MainCanvas.stateValues[4 + MainCanvas.stateValues[3]]; idx++) {
                    if (MainCanvas.stateValues[30 + idx] >= 0) {
                        MainCanvas.sprites[1].draw(MainCanvas.canvasGraphics, 1, MainCanvas.stateValues[20 + idx], 112 + MainCanvas.stateValues[40 + idx] * 0x31, 0, 0, 0);
                        MainCanvas.sprites[0].setFrame(0 + MainCanvas.stateValues[30 + idx]);
                        MainCanvas.sprites[0].draw(MainCanvas.canvasGraphics, 0, MainCanvas.stateValues[20 + idx], 112 + MainCanvas.stateValues[40 + idx] * 0x31, 0, 0, 0);
                    }
                }
            }
            if (MainCanvas.gameState != 2) {
                if (MainCanvas.stateValues[80] == 0) {
                    MainCanvas.sprites[1].drawFrame(MainCanvas.canvasGraphics, 0, 0, 240, 100, 0, 0, 0);
                } else {
                    MainCanvas.sprites[1].drawFrame(MainCanvas.canvasGraphics, 1, (int) (elapsedTicks % MainCanvas.sprites[1].getFrameCount(1)), 240, 100, 0, 0, 0);
                }
            }
            if (MainCanvas.gameState >= 3) {
                drawBox(0, 380, 480, false, false, false);
                MainCanvas.canvasGraphics.setColor(0);
                MainCanvas.canvasGraphics.fillRect(0xa5, 0x1a0, 0x96, 0x32);
                MainCanvas.panels[7].setStyle(3);
                MainCanvas.panels[7].drawText(MainCanvas.canvasGraphics, LevelGame.statusText, 240, 421, 17);
            }
            if (MainCanvas.gameState == 9) {
                MainCanvas.panels[0].setStyle(6);
                setRotation(MainCanvas.colorTags[218], 335);
                MainCanvas.drawHud(0, 555, 164, 0, 5);
                // The cursor is drawn on half of each 4-tick cycle, which makes it blink. It is
                // hidden once two digits have been entered.
                if ((elapsedTicks & 3L) < 2L && statusText.length() < 2) {
                    MainCanvas.panels[7].setText(statusText);
                    int cursorX = 240 - Sprite.textWidth / 2;
                    if (statusText.length() == 0) {
                        cursorX -= 23;
                    } else {
                        for (int ci = 0; ci < statusText.length(); ci++) {
                            // substring(ci, 1) only gives a one-character string when ci is 0. A
                            // "1" glyph moves the cursor 13 px, and any other digit moves it 25
                            // px.
                            if (statusText.substring(ci, 1).compareTo("1") == 0) {
                                cursorX += 13;
                            } else {
                                cursorX += 25;
                            }
                        }
                    }
                    MainCanvas.canvasGraphics.setColor(0xffffff);
                    MainCanvas.canvasGraphics.drawLine(cursorX, 0x1c3, cursorX + 18, 0x1c3);
                }
            } else if (MainCanvas.gameState == 1) {
                MainCanvas.drawMenu();
            } else if (MainCanvas.gameState == 2) {
                MainCanvas.drawTheme(MainCanvas.themeIndex);
            } else if (MainCanvas.gameState == 7) {
                MainCanvas.drawFlash(true);
            } else if (MainCanvas.gameState == 8) {
                MainCanvas.drawFlash(false);
            }
            if (MainCanvas.gameState > 0) {
                MainCanvas.drawOverlay();
            }
        }

        // Cleanup releases the stage tables loaded in phase 0. Running phase 1 case 3 after this
        // would fail on the null arrays.
        if (step == 3) {
            stageLengths = null;
            stageSpeeds = null;
            stageSizes = null;
            stageRanges = null;
            stageCounts = null;
            stageOffsets = null;
            stageBonuses = null;
            stageFlags = null;
        }
    }

    /**
     * Lights up to count inactive cells chosen at random. count is first capped at the number of
     * inactive cells, so the retry loop always ends. If no cells are free, nothing changes.
     */
    private static void markRandomLit(int cIdx, int count) {
        int available = 0;
        int i;
        for (i = 0; i < nodeLists[cIdx].length; i++) {
            if (!active[i]) {
                available++;
            }
        }
        if (count > available) {
            count = available;
        }
        while (count > 0) {
            i = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % ((nodeLists[cIdx].length - 1) - 0 + 1) + 0;
            if (!active[i]) {
                active[i] = true;
                count--;
            }
        }
    }

    private static void startConstellation() throws RuntimeException {
        // Pick the next constellation and set up its stars
        resetState();
        // The target star count comes from a difficulty-indexed table. nextFromBucket takes the
        // first non-empty bucket at or above that count. If none is found, it retries from
        // lastConstellationIndex, which resetState has just set to 0, so the search then covers
        // every bucket.
        nextConstellationIndex = lookupByte((byte) (MainCanvas.bonusPercent + 1), dataStream, countStream) + 1;
        currentConstellation = nextFromBucket(nextConstellationIndex);
        if (currentConstellation == -1) {
            currentConstellation = nextFromBucket(lastConstellationIndex);
        } else {
            lastConstellationIndex = nextConstellationIndex;
        }
        byte offset = lookupByte((byte) (MainCanvas.bonusPercent + 1), dataStream, levelDataC2);
        // The number of stars already drawn is capped at length - 1, so at least one star, the
        // cursor star, stays unrevealed.
        revealCount = lastConstellationIndex - offset - 1;
        if (revealCount > constellationStars[currentConstellation].length - 1) {
            revealCount = constellationStars[currentConstellation].length - 1;
        }
        revealed = new boolean[constellationStars[currentConstellation].length];
        active = new boolean[nodeLists[currentConstellation].length];
        revealed2 = new boolean[nodeLists[currentConstellation].length];
        // Every star cell is active. Stars before revealCount are marked revealed and drawn. The
        // star at revealCount is drawn as the starting cursor but is not revealed.
        for (int idx = 0; idx < constellationStars[currentConstellation].length; idx++) {
            int si = constellationStars[currentConstellation][idx];
            active[si] = true;
            revealed2[si] = true;
            if (idx >= revealCount) {
                if (idx == revealCount) {
                    setNodeState(constellationStars[currentConstellation][idx], 2);
                }
                revealed[idx] = false;
            } else {
                revealed[idx] = true;
                setNodeState(constellationStars[currentConstellation][idx], 2);
            }
        }
        // Example: a 6-star pattern with revealCount 2 leaves 6 - 2 - 1 = 3 stars hidden beyond
        // the cursor star.
        hiddenCount = constellationStars[currentConstellation].length - revealCount - 1;
        currentNode = constellationStars[currentConstellation][revealCount];
        previousStar = currentNode;
        int bonus = lookupByte((byte) (MainCanvas.bonusPercent + 1), dataStream, levelDataD2);
        markRandomLit(currentConstellation, bonus);
        updateDirections();
        animTick = 2;
        introPending = true;
        if ((MainCanvas.pressedKeysExtra & 1024) != 0) {
            bonusUnlocked = true;
        }
    }

    // Index of the star link between two adjacent cells, or -1
    private static int findNeighbourIndex(int exclude, int preferred) {
        int n = constellationStars[currentConstellation].length;
        for (int ni = 0; ni < n; ni++) {
            if (constellationStars[currentConstellation][ni] == exclude) {
                if (ni + 1 < n && constellationStars[currentConstellation][ni + 1] == preferred) {
                    return ni;
                }
                if (ni > 0 && constellationStars[currentConstellation][ni - 1] == preferred) {
                    return ni - 1;
                }
            }
        }
        return -1;
    }

    private static void setState(int state) {
        MainCanvas.nextGameState = state;
    }

    private static void loadConstellations() throws IOException {
        // Read constellation data (star patterns for levels)
        InputStream stream = "".getClass().getResourceAsStream(LevelGame.basePath + "constellations");
        // Format: a count byte, then for each entry a zero-terminated name, a cell count, one byte
        // per cell (x in the high nibble, y in the low), a star count, and one byte per star cell
        // index. Counts and values above 255 cannot be stored.
        int needed = stream.read();
        constellationNames = new String[needed];
        nodeCellX = new byte[needed][];
        nodeCellY = new byte[needed][];
        // nodeLists is the same array as nodeCellX, so nodeLists[i].length is the cell count of
        // constellation i.
        nodeLists = nodeCellX;
        constellationStars = new int[needed][];
        int maxNodeCount = 0;
        int maxStarCount = 0;
        for (int i = 0; i < needed; i++) {
            String name = new String();
            for (byte b = (byte) stream.read(); b != 0; b = (byte) stream.read()) {
                name = (new StringBuffer()).append(name).append((char) b).toString();
            }
            constellationNames[i] = name;
            int n = stream.read();
            nodeCellX[i] = new byte[n];
            nodeCellY[i] = new byte[n];
            if (n > maxNodeCount) {
                maxNodeCount = n;
            }
            for (int j = 0; j < n; j++) {
                int b = stream.read();
                nodeCellX[i][j] = (byte) (b >> 4);
                nodeCellY[i][j] = (byte) (b & 0xf);
            }
            int nStars = stream.read();
            constellationStars[i] = new int[nStars];
            if (nStars > maxStarCount) {
                maxStarCount = nStars;
            }
            for (int j = 0; j < nStars; j++) {
                constellationStars[i][j] = stream.read();
            }
        }
        needed = nodeLists.length;
        constellationCount = needed;
        stream.close();
        levelLinks = new int[maxStarCount + 1][];
        // bucketCursor first counts constellations per star count. Those counts size the buckets,
        // and it is then reset to 0 to act as the read cursor.
        bucketCursor = new int[maxStarCount + 1];
        for (int i = 0; i < constellationCount; i++) {
            bucketCursor[constellationStars[i].length]++;
        }
        for (int i = 1; i <= maxStarCount; i++) {
            if (bucketCursor[i] != 0) {
                levelLinks[i] = new int[bucketCursor[i]];
                for (int k = 0; k < bucketCursor[i]; k++) {
                    levelLinks[i][k] = -1;
                }
            }
        }
        // Each constellation goes into a random empty slot in its bucket, which gives a random
        // order per bucket. The retry loop ends because the bucket size equals the number of
        // constellations placed into it.
        for (int i = 0; i < constellationCount; i++) {
            int bucket = constellationStars[i].length;
            int idx;
            do {
                idx = (MainCanvas.randomSource.nextInt() & 0x7fffffff) % ((bucketCursor[bucket] - 1) - 0 + 1) + 0;
            } while (levelLinks[bucket][idx] >= 0);
            levelLinks[bucket][idx] = i;
        }
        for (int i = 1; i <= maxStarCount; i++) {
            bucketCursor[i] = 0;
        }
        linkCounts = new int[maxNodeCount];
        linkSlots = new int[maxNodeCount];
    }

    private static int nextFromBucket(int bucket) {
        int result = -1;
        for (int b = bucket; b < levelLinks.length; b++) {
            if (levelLinks[b] != null) {
                result = levelLinks[b][bucketCursor[b]];
                int mod = levelLinks[b].length;
                // The cursor wraps around, so a bucket repeats its shuffled order once used up and
                // never runs dry.
                bucketCursor[b] = (bucketCursor[b] + 1) % mod;
                break;
            }
        }
        return result;
    }

    private static void resetState() {
        // Clear the previous constellation's state
        revealed = null;
        for (int idx = 0; idx < linkCounts.length; idx++) {
            linkCounts[idx] = 0;
            linkSlots[idx] = 0;
        }
        active = null;
        revealed2 = null;
        lastConstellationIndex = 0;
        System.gc();
    }

    // Weighted distance between two grid cells
    private static int starDistance(int x1, int y1, int x2, int y2) {
        // The two sides are sorted so that weightX always applies to the shorter axis and weightY
        // to the longer one, whichever of x or y that is.
        int shortSide = Math.abs(x2 - x1);
        int longSide = Math.abs(y2 - y1);
        if (shortSide > longSide) {
            int tmp = shortSide;
            shortSide = longSide;
            longSide = tmp;
        }
        return squareRoot(scale(weightX, square(shortSide)) + scale(weightY, square(longSide)));
    }

    private static int findNearestStar(int direction) {
        int minDist = Integer.MAX_VALUE;
        int selected = -1;
        for (int idx = 0; idx < nodeLists[currentConstellation].length; idx++) {
            // The previous star is excluded so that a move never goes straight back along the path
            // it came from.
            if (!active[idx] || idx == previousStar) {
                continue;
            }
            switch (direction) {
                case 0:
                    // Directions 0 and 1 also need a lower or higher cell index than the cursor,
                    // as well as a smaller or larger x. Directions 2 and 3 check y only.
                    if (idx > currentNode - 1) {
                        continue;
                    }
                    if (nodeCellX[currentConstellation][idx] < nodeCellX[currentConstellation][currentNode]) {
                        break;
                    }
                    continue;
                case 1:
                    if (idx < currentNode + 1) {
                        continue;
                    }
                    if (nodeCellX[currentConstellation][idx] > nodeCellX[currentConstellation][currentNode]) {
                        break;
                    }
                    continue;
                case 2:
                    if (nodeCellY[currentConstellation][idx] < nodeCellY[currentConstellation][currentNode]) {
                        break;
                    }
                    continue;
                case 3:
                    if (nodeCellY[currentConstellation][idx] > nodeCellY[currentConstellation][currentNode]) {
                        break;
                    }
                    continue;
            }
            int neighbor;
            int dist;
            // A candidate is skipped when its link to the previous star has already been revealed,
            // so links that are already drawn are not offered again.
            if ((neighbor = findNeighbourIndex(idx, previousStar)) >= 0 && revealed[neighbor]) {
                continue;
            }
            dist = starDistance(nodeCellX[currentConstellation][currentNode], nodeCellY[currentConstellation][currentNode], nodeCellX[currentConstellation][idx], nodeCellY[currentConstellation][idx]);
            if (dist < minDist) {
                minDist = dist;
                selected = idx;
            }
        }
        return selected;
    }

    private static int findFarthestStar(int direction) {
        int maxDist = Integer.MIN_VALUE;
        int selected = -1;
        for (int idx = 0; idx < nodeLists[currentConstellation].length; idx++) {
            int dist;
            if (!active[idx] || idx == previousStar) {
                continue;
            }
            switch (direction) {
                case 0:
                    // The fallback picks the star farthest along a single axis, which makes the
                    // cursor wrap around to the far edge.
                    if (idx > currentNode - 1 || nodeCellX[currentConstellation][idx] >= nodeCellX[currentConstellation][currentNode] || (findNeighbourIndex(idx, previousStar) >= 0 && revealed[findNeighbourIndex(idx, previousStar)])) {
                        continue;
                    }
                    dist = Math.abs(nodeCellX[currentConstellation][currentNode] - nodeCellX[currentConstellation][idx]);
                    break;
                case 1:
                    if (nodeCellX[currentConstellation][idx] <= nodeCellX[currentConstellation][currentNode] || idx < currentNode + 1 || (findNeighbourIndex(idx, previousStar) >= 0 && revealed[findNeighbourIndex(idx, previousStar)])) {
                        continue;
                    }
                    dist = Math.abs(nodeCellX[currentConstellation][currentNode] - nodeCellX[currentConstellation][idx]);
                    break;
                case 2:
                    if (nodeCellY[currentConstellation][idx] >= nodeCellY[currentConstellation][currentNode] || (findNeighbourIndex(idx, previousStar) >= 0 && revealed[findNeighbourIndex(idx, previousStar)])) {
                        continue;
                    }
                    dist = Math.abs(nodeCellY[currentConstellation][currentNode] - nodeCellY[currentConstellation][idx]);
                    break;
                case 3:
                    if (nodeCellY[currentConstellation][idx] <= nodeCellY[currentConstellation][currentNode] || (findNeighbourIndex(idx, previousStar) >= 0 && revealed[findNeighbourIndex(idx, previousStar)])) {
                        continue;
                    }
                    dist = Math.abs(nodeCellY[currentConstellation][currentNode] - nodeCellY[currentConstellation][idx]);
                    break;
                default:
                    dist = 0;
                    break;
            }
            if (dist > maxDist) {
                maxDist = dist;
                selected = idx;
            }
        }
        return selected;
    }

    private static int oppositeDirection(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return -1;
        }
    }

    private static int findDirectional(int direction, boolean fallbackReverse) {
        // Nearest star in the direction; optionally falls back to the
        // farthest star in the opposite direction.
        int selected = findNearestStar(direction);
        if (selected < 0 && fallbackReverse) {
            selected = findFarthestStar(oppositeDirection(direction));
        }
        return selected;
    }

    private static void updateDirections() {
        bestUp = findDirectional(0, false);
        bestDown = findDirectional(1, false);
        bestLeft = findDirectional(2, false);
        bestRight = findDirectional(3, false);
    }

    private static boolean moveSelection(int direction) {
        // Moves the cursor one star in the requested direction
        int targetStar = findDirectional(direction, true);
        if (targetStar >= 0) {
            // The cell being left gets back the state stored in animTick. The new cell's link
            // count is then saved in animTick to be restored when the cursor moves off it.
            setNodeState(currentNode, animTick);
            currentNode = targetStar;
            animTick = linkCounts[currentNode];
            if (linkCounts[currentNode] == 0) {
                setNodeState(currentNode, 1);
            } else {
                setNodeState(currentNode, 4);
            }
            updateDirections();
            return true;
        }
        return false;
    }

}
