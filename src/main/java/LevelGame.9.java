import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// This file holds one part of a larger class that runs the game's level logic.
// The part covers the constellation map, the word-round screens and their drawing code.
// Members this part uses and that other parts declare:
//   setState(int), updateDirections(), moveSelection(int), startConstellation(),
//   resetState(), loadConstellations(), findNeighbourIndex(int, int),
//   readValue(byte, byte[], byte[]), drawHeading(String, int), drawCaption(String, int),
//   fixedMultiply(int, int), fixedDivide(int, int), toFixed(int), logFixed(int),
//   fromFixed(int), roundFixed(int)
public final class LevelGame {

    /**
     * The node the current path started from. States 5 and 9 draw a link from it to currentNode,
     * and confirming in state 9 is ignored while it equals currentNode.
     */
    static int previousStar;

    // Returns true once more than the given number of milliseconds has passed since the last tick.
    private static boolean timerElapsed(int interval) {
        elapsedMs = System.currentTimeMillis() - lastTickMs;
        if (elapsedMs > interval) {
            lastTickMs = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Switches a node to the given sprite and restarts its animation at frame 0.
     */
    private static void setNodeState(int node, int state) {
        linkCounts[node] = state;
        linkSlots[node] = 0;
    }

    private static int nodeX(int node) {
        // Each map cell is 16 pixels square and the grid origin is (144, 90). Adding 8 gives the
        // cell centre; for example, cell x 3 gives 144 + 48 + 8 = 200.
        return 144 + 16 * nodeCellX[currentConstellation][node] + 8;
    }

    private static int nodeY(int node) {
        return 90 + 16 * nodeCellY[currentConstellation][node] + 8;
    }

    /**
     * Draws the links, the stars and the caption for the current map state. States 4, 7 and 8 show
     * every link. States 5 and 9 show only revealed links. State 6 shows the links up to
     * pathIndex.
     */
    private static void drawMap() {
        for (int k = 1; k < constellationStars[currentConstellation].length; k++) {
            if (Game.state == 4 || Game.state == 7 || Game.state == 8
                    || (Game.state == 9 && revealed[k - 1])
                    || (Game.state == 5 && revealed[k - 1])
                    || (Game.state == 6 && k <= pathIndex)) {
                drawLink(constellationStars[currentConstellation][k - 1],
                        constellationStars[currentConstellation][k],
                        false, 100);
            }
        }
        if (Game.state == 9) {
            drawLink(previousStar, currentNode, true, 100);
        }
        if (Game.state == 6 && pathIndex < constellationStars[currentConstellation].length - 1) {
            drawLink(constellationStars[currentConstellation][pathIndex],
                    constellationStars[currentConstellation][pathIndex + 1],
                    false, pathProgress);
        }
        if (Game.state == 5) {
            drawLink(previousStar, currentNode, false, pathProgress);
        }

        // Reads the timer once per frame, so every node advances its animation frame together, no
        // more than once every 80 ms.
        boolean tick = timerElapsed(80);
        Game.panels[0].setAnimation(6);
        for (int k = 0; k < nodeLists[currentConstellation].length; k++) {
            if (active[k] && (revealed2[k] || Game.state != 4)) {
                int x = nodeX(k);
                int y = nodeY(k);
                int sprite = 2;
                int frame = 0;
                if (Game.state == 9 || Game.state == 7 || Game.state == 5 || Game.state == 6) {
                    sprite = linkCounts[k];
                    frame = linkSlots[k];
                    // The frame counter wraps once it reaches the sprite's frame count. In state 9
                    // a node still playing sprite 3 drops back to sprite 2 after one full cycle,
                    // while in states 5 to 7 sprite 3 keeps looping.
                    if (frame == Game.panels[14].frameCountOf(sprite)) {
                        if (sprite == 3 && Game.state == 9) {
                            setNodeState(k, 2);
                            sprite = linkCounts[k];
                        }
                        frame = 0;
                        linkSlots[k] = frame;
                    }
                    if (tick) linkSlots[k]++;
                }
                Game.panels[14].drawFrame(Game.canvasGraphics, sprite, frame, x, y, 0, 0, 0);
                if (sprite == 3) {
                    // Sprite 3 nodes also get five particles scattered at random offsets from -30
                    // to 30 pixels in each direction. The mask clears the sign bit, so the
                    // remainder is never negative.
                    for (int j = 0; j < 5; j++) {
                        Game.panels[14].drawFrame(Game.canvasGraphics, 5, j % Game.panels[14].frameCountOf(5),
                                x + ((Game.randomSource.nextInt() & 0x7FFFFFFF) % 61 - 30),
                                y + ((Game.randomSource.nextInt() & 0x7FFFFFFF) % 61 - 30), 0, 0, 0);
                    }
                }
                // In state 9 the best neighbour in each direction is labelled with its keypad
                // digit, matching the keys handled in runConstellationState.
                if (Game.state == 9) {
                    String digit = "";
                    if (k == bestUp) digit = "4";
                    else if (k == bestDown) digit = "6";
                    else if (k == bestLeft) digit = "2";
                    else if (k == bestRight) digit = "8";
                    // Reference comparison works here only because digit is either the same ""
                    // literal or one of the literals above.
                    if (digit != "") {
                        Game.panels[0].drawText(Game.canvasGraphics, digit, x - 5, y - 1, 20);
                    }
                }
            }
        }

        if (Game.state == 9) {
            Game.sprites[1].drawFrame(Game.canvasGraphics, 0, animTick % Game.sprites[1].frameCountOf(0),
                    nodeX(currentNode), nodeY(currentNode), 0, 0, 0);
        }
        if (Game.state == 5 || (Game.state == 6 && pathIndex < constellationStars[currentConstellation].length - 1)) {
            Game.sprites[1].drawFrame(Game.canvasGraphics, 1, 0, pulseX, pulseY, 0, 0, 0);
        }

        // The time bar shrinks from 480 pixels to 0 over the 45-tick intro, using 33 ms per tick
        // against 1500 ms; 45 ticks give 480 - 480*1485/1500, about 5.
        if (Game.state == 4 && elapsedTicks <= 45) {
            Game.drawBar(Game.barImages[2], Game.barPositions[2], 0,
                    (int) (480 - (480 * elapsedTicks * 33) / 1500), 82, 89, 1);
            Game.refreshBars();
            Game.panels[0].setAnimation(6);
            if (elapsedTicks == 0) {
                Game.panels[0].setText(Game.colorTags[235]);
                textY = 240;
            }
            // textY steps up by 15 each frame and is capped at 240. Setting it to 240 shows the
            // text at once.
            textY = (textY < 240) ? textY + 15 : 240;
            drawCaption(Game.colorTags[233], 400);
        } else if (Game.state == 9 || Game.state == 5 || Game.state == 6) {
            if (Game.state == 9 && elapsedTicks == 0) {
                // The intro caption text is set only the first time state 9 is entered after
                // introPending is set; later entries only reset textY.
                if (introPending) {
                    Game.panels[0].setText(Game.colorTags[236]);
                    textY = 240;
                    introPending = false;
                } else {
                    textY = 240;
                }
            }
            textY = (textY < 240) ? textY + 15 : 240;
            drawCaption(Game.colorTags[236], 400);
            if (bonusUnlocked) {
                Game.panels[0].drawText(Game.canvasGraphics, constellationNames[currentConstellation], textY, 326, 1);
            }
            if (Game.state == 9 || Game.state == 5) {
                Game.drawButtons(nodeLists[currentConstellation].length, keyLabels, keyCodes, 240, 450, 246, 3, 3);
            }
        }
    }

    static long elapsedTicks = 0;
    static long elapsedMs;
    static long lastTickMs;
    static long lastUpdate = 0;
    static int[] linkSlots;
    static int[] linkCounts;
    static int hiddenCount;
    static int currentNode;
    static int pathStart;
    static int pathEnd;
    static int pathIndex;
    static int pathProgress;
    static int pulseX;
    static int pulseY;

    static int lastAction = 0;
    static boolean introPending;
    static int textY;

    private static void drawLink(int fromIndex, int toIndex, boolean highlighted, int length) {
        byte fromCellX = nodeCellX[currentConstellation][fromIndex];
        byte fromCellY = nodeCellY[currentConstellation][fromIndex];
        byte toCellX = nodeCellX[currentConstellation][toIndex];
        byte toCellY = nodeCellY[currentConstellation][toIndex];

        // animTick2 advances once every six ticks. It is shared by every link drawn in the same
        // frame, so all trails move in step.
        if (elapsedTicks % 6 == 0) animTick2++;
        drawSpriteTrail(Game.canvasGraphics,
                144 + fromCellX * 16 + 8, 90 + fromCellY * 16 + 8,
                144 + toCellX * 16 + 8, 90 + toCellY * 16 + 8,
                animTick2 % 11, highlighted, length);
    }

    private static void drawSpriteTrail(Graphics graphics, int startX, int startY,
                                         int endX, int endY, int phase,
                                         boolean highlighted, int length) {
        int dx = endX - startX;
        int dy = endY - startY;
        // The pulse starts on the start point and ends on the last dot drawn. drawMap draws the
        // travelling marker there in states 5 and 6.
        pulseX = startX;
        pulseY = startY;
        int shift = 1;
        // Halves the offsets until the squared length fits in 32767, and counts each halving in
        // shift so the spacing below can be scaled back up to the full distance.
        while (dx * dx + dy * dy > 32767) {
            dx /= 2;
            dy /= 2;
            shift++;
        }
        // A link whose two ends share a cell has no length, so nothing is drawn and the trail
        // pulse stays on the start point.
        if (dx == 0 && dy == 0) return;
        // Spacing grows with the logarithm of the squared distance divided by ten, times shift, so
        // a longer link gets wider gaps between its dots rather than more of them.
        int spacing = shift * roundFixed(fromFixed(fixedDivide(
                logFixed(toFixed(dx * dx + dy * dy)), toFixed(10))));
        // Integer division, so a spacing above 100 gives a step of 0, and a spacing of 0 divides
        // by zero.
        int step = 100 / spacing;
        // The length argument is a percentage of the link. A value of 100 draws the whole trail,
        // and a smaller pathProgress draws only the part covered so far.
        for (int k = 0; k < length - step; k += step) {
            // Each pulse point is (k + phase) percent of the way from start to end. Phase cycles 0
            // to 10 through animTick2, which makes the dots appear to crawl along the link.
            pulseX = startX + roundFixed(fromFixed(fixedMultiply((k + phase) * (endX - startX), 100)));
            pulseY = startY + roundFixed(fromFixed(fixedMultiply((k + phase) * (endY - startY), 100)));
            if (highlighted) {
                Game.sprites[0].drawSprite(graphics, 1, pulseX, pulseY, 0, 0, 0);
            } else {
                Game.sprites[0].drawSprite(graphics, 0, pulseX, pulseY, 0, 0, 0);
            }
        }
    }

    public static void runConstellationState(int event) {
        if (event == 0) {
            Game.values = new int[9];
            Game.createPanels();
            Game.values[0] = 0;
            try {
                levelDataA = ResourceLoader.readBytes(pathSeparator + "levels", 2166, 99);
                levelDataB = ResourceLoader.readBytes(pathSeparator + "levels", 2265, 99);
                levelDataC = ResourceLoader.readBytes(pathSeparator + "levels", 2364, 99);
                levelDataD = ResourceLoader.readBytes(pathSeparator + "levels", 2463, 99);
            } catch (Exception ex) {
                throw new RuntimeException("levels.dat not found");
            }
            try {
                loadConstellations();
            } catch (Exception ex) {
                throw new RuntimeException("constellations.dat not found");
            }
            Game.setMode(2, 0);
            Game.values[3] = 3999;
        }

        if (event == 1) {
            // On a state change elapsedTicks is set to -1, so the increment below makes the first
            // tick in the new state read 0, which the drawing code checks for.
            if (Game.state != Game.nextState) {
                Game.state = Game.nextState;
                elapsedTicks = -1;
            }
            elapsedTicks++;
            if (elapsedTicks % 3 == 0) animTick++;
            if (Game.state != 1) {
                // shouldExit can force state 1 in place of the state just entered, and the switch
                // below then runs the state 1 case in the same tick.
                if (Game.shouldExit(Game.state == 9)) {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.values[3] = 0;
                    Game.moveCursor(-5, -5);
                    Game.reset();
                }
                Game.tickFrame();
            }
            switch (Game.state) {
                case 0:
                    if (Game.isStartPressed()) setState(2);
                    break;
                case 1:
                    // State 1 exits after 1500 accumulated frame-time units or on any key. Event 0
                    // seeds values[3] with 3999, which already passes the threshold.
                    Game.values[3] = (int) (Game.values[3] + Game.frameDelta);
                    if (Game.values[3] >= 1500 || (Game.keyBits | Game.keyBitsExtra) != 0) {
                        Game.advanceLevel();
                    }
                    break;
                case 2:
                    if (Game.isConfirmPressed()) setState(3);
                    break;
                case 3:
                    Game.values[2] = (Game.level * 9) / 100;
                    startConstellation();
                    setState(4);
                    break;
                case 4:
                    if (elapsedTicks > 45) {
                        Game.score = 0;
                        setState(9);
                    }
                    break;
                case 5:
                    // pathProgress runs 50 then 100, so a path step takes two ticks.
                    if (pathProgress == 100) {
                        previousStar = currentNode;
                        nodePhase = 2;
                        linkCounts[currentNode] = 3;
                        revealed[pathStart] = true;
                        // When the last hidden link is revealed the round is won, and every star
                        // of the constellation is set to the sparkle sprite at a random starting
                        // frame so they do not pulse in sync.
                        if (--hiddenCount == 0) {
                            setState(7);
                            Game.markResult(true);
                            for (int i = 0; i < constellationStars[currentConstellation].length; i++) {
                                linkCounts[constellationStars[currentConstellation][i]] = 3;
                                linkSlots[constellationStars[currentConstellation][i]] =
                                        (Game.randomSource.nextInt() & 0x7FFFFFFF) % Game.panels[14].frameCountOf(3);
                            }
                            break;
                        }
                        updateDirections();
                        setState(9);
                        break;
                    }
                    pathProgress += 50;
                    break;
                case 6:
                    // State 6 replays the whole constellation from pathStart to pathEnd one link
                    // at a time, then ends the round as a loss.
                    if (pathProgress == 100) {
                        if (pathIndex < pathEnd) {
                            pathIndex++;
                            pathProgress = 50;
                            break;
                        }
                        setState(8);
                        Game.markResult(false);
                        break;
                    }
                    pathProgress += 50;
                    break;
                case 7:
                case 8:
                    Game.values[1] = -Game.values[1];
                    if (Game.isDonePressed()) {
                        setState(3);
                        Game.values[1] = 0;
                    }
                    break;
                case 9:
                    if (Game.selectPressed) Game.playCue(7);
                    if ((Game.keyBits & 0x10040) != 0) {
                        moveSelection(1);
                        break;
                    }
                    if ((Game.keyBits & 0x8010) != 0) {
                        moveSelection(0);
                        break;
                    }
                    if ((Game.keyBits & 0x4004) != 0) {
                        moveSelection(2);
                        break;
                    }
                    if ((Game.keyBits & 0x20100) != 0) {
                        moveSelection(3);
                        break;
                    }
                    // Confirm from a node that is not the path start. If it is a neighbour in the
                    // constellation, that single link is drawn (state 5). Otherwise the full
                    // constellation is replayed and the round fails (state 6).
                    if ((Game.keyBits & 0x40020) != 0 && currentNode != previousStar) {
                        int linkIndex = findNeighbourIndex(currentNode, previousStar);
                        if (linkIndex >= 0) {
                            pathStart = linkIndex;
                            pathEnd = linkIndex;
                            pathIndex = pathStart;
                            pathProgress = 50;
                            setState(5);
                            break;
                        }
                        pathStart = 0;
                        pathEnd = constellationStars[currentConstellation].length - 1;
                        pathIndex = 0;
                        pathProgress = 50;
                        setState(6);
                    }
                    break;
                default:
                    break;
            }
        }

        if (event == 2) {
            Game.drawCentered(Game.canvasGraphics, Game.colorTags[7]);
            Game.present();
            // The second part of this condition adds nothing, since 7 and 8 already pass the first
            // part. The map is drawn for every state from 4 upwards.
            if ((Game.state != 2 && Game.state != 1 && Game.state != 0 && Game.state != 3)
                    || Game.state == 7 || Game.state == 8) {
                drawMap();
            } else if (Game.state == 1) {
                Game.drawIntro();
            } else if (Game.state == 0) {
                Game.drawTitle();
            } else if (Game.state == 2) {
                Game.drawInfoScreen(Game.themeId);
            }
            if (Game.state == 7) Game.setMuted(true);
            else if (Game.state == 8) Game.setMuted(false);
            if (Game.state > 0) Game.postFrame();
        }

        // Releases the level and constellation tables so they can be collected when this mode
        // ends. Event 0 must run again before the mode is reused.
        if (event == 3) {
            resetState();
            nodeCellX = null;
            nodeCellY = null;
            nodeLists = null;
            constellationNames = null;
            constellationStars = null;
            levelLinks = null;
            activePool = null;
            levelDataA = null;
            levelDataB = null;
            levelDataC = null;
            levelDataD = null;
            System.gc();
        }
    }

    public static String pathSeparator = "/";
    /**
     * Labels and codes line up with a 3x3 keypad grid. Null labels and zero codes mark the buttons
     * that are not shown. The codes are the character codes of the label digits.
     */
    public static final String[] keyLabels = {null, "2", null, "4", "OK", "6", null, "8", null};
    public static final int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    public static final String[] keypadChars = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
    static int[] indexTable;
    static int cursor;
    static int rowCount;
    static int[][] columns;

    static byte[] levelBytesA;
    static byte[] levelBytesB;
    static byte[] heights;
    static byte[] colors;
    static byte[] decodeBuffer;

    static byte[] levelDataA;
    static byte[] levelDataB;
    static byte[] levelDataC;
    static byte[] levelDataD;

    static int activeCount;
    static int cursorRow;
    static int[] activeX;
    static int[] activeSlot;

    static int bonusOffset;
    static int cursorY;
    static int[][] colorGrid;

    static int currentMessage;

    static byte[][] nodeCellX;
    static byte[][] nodeCellY;
    static byte[][] nodeLists;
    static int[][] constellationStars;
    static String[] constellationNames;
    static int[][] levelLinks;

    static int currentConstellation;
    static int[] activePool;

    static int nodePhase;

    static boolean[] revealed;
    static boolean[] active;

    static int animTick;

    static boolean[] revealed2;
    static int animTick2;

    static boolean isPaused;
    static String message;

    static boolean bonusUnlocked;
    static int bestUp;
    static int bestDown;
    static int bestLeft;
    static int bestRight;

    static byte[] wordDataA;
    static byte[] wordDataB;
    static byte[] wordDataC;
    static byte[] wordDataD;
    static byte[] wordDataE;
    static byte[] wordDataF;
    static byte[] wordDataG;
    static int stateTick;
    static String[][] wordBuckets;
    static String[] roundWords;
    static int[] wordX;
    static int[] wordY;
    static String[] choices;
    static int correctIndex;
    static boolean hasHints;
    static boolean roundOver;
    static int roundTimeLimit;
    static int roundElapsed;
    static int slideOffset;

    /**
     * Resets the per-state tick to -1 so the increment at the start of the next tick makes it 0.
     * It also restarts the round timer.
     */
    private static void setNextState(int mode) {
        Game.nextState = mode;
        stateTick = -1;
        roundElapsed = 0;
    }

    private static void updateMenu() {
        Game.handleSelection(1, choices.length);
        if (Game.selectPressed) Game.playCue(7);

        // An answer is accepted only after the words have been hidden and the slide has finished,
        // that is, when slideOffset is back to 0 and roundOver is set.
        if ((Game.keyBits & 0x40020) != 0 && slideOffset == 0 && roundOver) {
            int next;
            if (Game.selectedIndex == correctIndex) {
                next = 7;
                Game.markResult(true);
            } else {
                next = 8;
                Game.markResult(false);
            }
            setNextState(next);
        }

        roundElapsed += Game.frameDelta;
        // Once the time limit passes, setting slideOffset to 1 makes drawRound switch to the
        // answer screen.
        if (roundElapsed > roundTimeLimit && slideOffset == 0 && !roundOver) {
            slideOffset = 1;
        }
    }

    /**
     * Reads the word count from a text entry, using only the part before any '.'. Any parse
     * failure gives 0, so no words are loaded.
     */
    private static int parseWordCount() {
        int count = 0;
        try {
            String text = Game.colorTags[595];
            int dot = text.indexOf(".");
            if (dot != -1) text = text.substring(0, dot);
            count = Integer.parseInt(text);
        } catch (Exception ignored) {
        }
        return count;
    }

    private static String getUpperText(int index) {
        return Game.colorTags[496 + index].toUpperCase();
    }

    private static String pickRandomWord() {
        byte minLength = readValue((byte) (1 + Game.level), wordDataA, wordDataF);
        byte maxLength = readValue((byte) (1 + Game.level), wordDataA, wordDataG);
        // The upper bound is clamped to the longest bucket, so a table value above the longest
        // word stays in range.
        int maxIndex = Math.min(wordBuckets.length - 1, maxLength);
        String word = null;
        // Retries until a non-empty bucket gives a non-empty word. If no bucket between minLength
        // and maxIndex has words, this loop never ends.
        do {
            int bucket = Game.randomInt(minLength, maxIndex);
            if (wordBuckets[bucket] != null) {
                int pick = Game.randomInt(0, wordBuckets[bucket].length - 1);
                word = wordBuckets[bucket][pick];
            }
        } while (word == null || word.length() == 0);
        return word;
    }

    private static boolean containsString(String s, String[] words) {
        for (int i = 0; i < words.length; i++) {
            if (s.equals(words[i])) return true;
        }
        return false;
    }

    private static void buildWordsByLength() {
        int wordCount = parseWordCount();
        int maxLen = 1;
        for (int i = 0; i < wordCount; i++) {
            String word = getUpperText(i);
            int len = word.length();
            if (len > maxLen) maxLen = len;
        }
        // One more slot than the longest length, so a word's length can be used directly as its
        // bucket index.
        maxLen++;
        Vector[] buckets = new Vector[maxLen];
        for (int i = 0; i < maxLen; i++) buckets[i] = new Vector();
        for (int i = 0; i < wordCount; i++) {
            String word = getUpperText(i);
            buckets[word.length()].addElement(word);
        }
        wordBuckets = new String[maxLen][];
        for (int i = 0; i < maxLen; i++) {
            int size = buckets[i].size();
            // Empty lengths stay null, and pickRandomWord skips them.
            if (size == 0) continue;
            wordBuckets[i] = new String[size];
            buckets[i].copyInto(wordBuckets[i]);
        }
    }

    private static void setupRound() {
        if (wordBuckets == null) buildWordsByLength();
        // These two results are thrown away, but they still advance the random generator.
        Game.randomInt(3, 6);
        int wordCount = readValue((byte) (1 + Game.level), wordDataA, wordDataB);
        Game.randomInt(3, wordCount);
        int choiceCount = readValue((byte) (1 + Game.level), wordDataA, wordDataC);
        hasHints = readValue((byte) (1 + Game.level), wordDataA, wordDataD) != 0;
        roundTimeLimit = readValue((byte) (1 + Game.level), wordDataA, wordDataE) * 100;
        roundOver = false;
        roundWords = new String[wordCount];
        choices = new String[choiceCount];

        for (int i = 0; i < roundWords.length; i++) {
            String word;
            // The round words must be distinct, so the pool needs at least wordCount different
            // words.
            do {
                word = pickRandomWord();
            } while (containsString(word, roundWords));
            roundWords[i] = word;
        }

        // With hints, the choices are distractors that are not in the round, and one of them is
        // replaced by a word that was shown. Without hints, the choices are shown words, and one
        // is replaced by a word that was not shown.
        if (hasHints) {
            for (int i = 0; i < choices.length; i++) {
                String word;
                do {
                    word = pickRandomWord();
                } while (containsString(word, roundWords) || containsString(word, choices));
                choices[i] = word;
            }
            int swapA = Game.randomInt(0, roundWords.length - 1);
            correctIndex = Game.randomInt(0, choices.length - 1);
            choices[correctIndex] = roundWords[swapA];
        } else {
            choices = new String[roundWords.length];
            for (int i = 0; i < roundWords.length; i++) choices[i] = roundWords[i];
            // Runs choices.length * 4 random swaps of two positions; a == b picks are skipped.
            for (int i = 0; i < choices.length * 4; i++) {
                int a = Game.randomInt(0, choices.length - 1);
                int b = Game.randomInt(0, choices.length - 1);
                if (a != b) {
                    String temp = choices[a];
                    choices[a] = choices[b];
                    choices[b] = temp;
                }
            }
            choiceCount = Math.min(roundWords.length, choiceCount);
            String[] shuffled = choices;
            choices = new String[choiceCount];
            for (int i = 0; i < choiceCount; i++) choices[i] = shuffled[i];
            String word;
            do {
                word = pickRandomWord();
            } while (containsString(word, roundWords));
            correctIndex = Game.randomInt(0, choices.length - 1);
            choices[correctIndex] = word;
        }

        wordX = new int[wordCount];
        wordY = new int[wordCount];
        int swapSlot = 0;
        int swapY = 0;
        // The line height is capped at 12. The rows are 20 pixels further apart, starting at y
        // 145.
        int lineHeight = Math.min(12, 653 / roundWords.length);
        int side = Game.randomInt(0, 1);
        // Words alternate between the left and right half of the screen, starting from a random
        // side.
        for (int i = 0; i < wordCount; i++) {
            if (side == 0) {
                wordX[i] = Game.randomInt(30, 239);
                side = 1;
            } else {
                wordX[i] = Game.randomInt(241, 450);
                side = 0;
            }
            wordY[i] = 145 + i * (lineHeight + 20);
        }
        slideOffset = 0;
        Game.selectedIndex = choices.length / 2;
    }

    private static void startRound() {
        Game.score = 0;
        setupRound();
    }

    private static void drawRound() {
        if (roundOver) {
            String heading;
            if (hasHints) {
                heading = Game.colorTags[494];
            } else {
                heading = Game.colorTags[495];
            }
            Game.panels[0].setAnimation(6);
            drawHeading(heading, 100);
            int y = 135;
            int top = 0;
            int bottom = 0;
            for (int i = 0; i < choices.length; i++) {
                if (Game.state == 8 && i == correctIndex) {
                    Game.panels[3].setAnimation(1);
                } else {
                    Game.panels[3].setAnimation(4);
                }
                Game.drawOption(240, y + 34 - 28, (Game.selectedIndex == i) ? 2 : 5, i == Game.selectedIndex);
                Game.panels[0].setAnimation(6);
                Game.panels[0].drawText(Game.canvasGraphics, choices[i], 240, y + 34, 3);
                Game.drawBox(i, 25, y + 34 - 28, 430, 56, 8);
                y += 68;
            }
        } else {
            if (roundElapsed <= roundTimeLimit) {
                // The bar shrinks from 480 to 0 as roundElapsed nears the limit. A limit of 0
                // would divide by zero here.
                Game.drawBar(Game.barImages[2], Game.barPositions[2], 0, 480 - (480 * roundElapsed) / roundTimeLimit, 61, 66, 1);
                Game.refreshBars();
            }
            Game.panels[0].setAnimation(6);
            drawHeading(Game.colorTags[493], 100);
            for (int i = 0; i < roundWords.length; i++) {
                int x = wordX[i];
                int y = wordY[i];
                Game.panels[3].setText(roundWords[i]);
                int height = Sprite.imageDataE;
                int left = 30 + height / 2;
                int right = 450 - height / 2;
                x = Math.min(Math.max(left, x), right);
                x += slideOffset * 0;
                y += 0 * 0;
                Game.panels[3].setAnimation(4);
                Game.panels[3].drawText(Game.canvasGraphics, roundWords[i], x, y, 3);
            }
        }
        // A positive offset means time ran out. The screen switches to the answers, and the offset
        // then halves from -480 toward 0, and 0 unlocks the answer.
        if (slideOffset < 0) {
            slideOffset /= 2;
        } else if (slideOffset > 0) {
            slideOffset *= 2;
            roundOver = true;
            slideOffset = -480;
            Game.score = 0;
        }
    }

    public static void runWordState(int event) {
        if (event == 0) {
            Game.stageCount = 9;
            Game.values = new int[3];
            Game.createPanels();
            try {
                String pathPrefix = pathSeparator + "levels";
                wordDataA = ResourceLoader.readBytes(pathPrefix, 8689, 100);
                wordDataB = ResourceLoader.readBytes(pathPrefix, 8789, 100);
                wordDataC = ResourceLoader.readBytes(pathPrefix, 8889, 100);
                wordDataD = ResourceLoader.readBytes(pathPrefix, 8989, 100);
                wordDataE = ResourceLoader.readBytes(pathPrefix, 9089, 100);
                wordDataF = ResourceLoader.readBytes(pathPrefix, 9189, 100);
                wordDataG = ResourceLoader.readBytes(pathPrefix, 9289, 100);
            } catch (Exception ex) {
                throw new RuntimeException("levels.dat not found");
            }
            Game.values[0] = 0;
            Game.setMode(2, 0);
            Game.values[2] = 3999;
        }

        if (event == 1) {
            // This mode copies nextState every tick, and setNextState resets stateTick to -1
            // instead.
            Game.state = Game.nextState;
            stateTick++;
            if (Game.state != 1) {
                if (Game.shouldExit(true)) {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.values[2] = 0;
                    Game.moveCursor(-5, -5);
                    Game.reset();
                }
                Game.tickFrame();
            }
            switch (Game.state) {
                case 0:
                    if (Game.isStartPressed()) setNextState(2);
                    break;
                case 1:
                    Game.values[2] = (int) (Game.values[2] + Game.frameDelta);
                    if (Game.values[2] >= 1500 || (Game.keyBits | Game.keyBitsExtra) != 0) {
                        Game.advanceLevel();
                    }
                    break;
                case 2:
                    if (Game.isConfirmPressed()) setNextState(3);
                    break;
                case 3:
                    Game.values[1] = (Game.level * 9) / 100;
                    startRound();
                    setNextState(4);
                    break;
                case 4:
                    setNextState(9);
                    break;
                case 9:
                    updateMenu();
                    break;
                case 7:
                case 8:
                    if (Game.isDonePressed()) setNextState(3);
                    break;
            }
        }

        if (event == 2) {
            Game.drawCentered(Game.canvasGraphics, Game.colorTags[8]);
            Game.present();
            // The checks against 7 and 8 never change the result; states 0 to 2 show menus and
            // every other state draws the round.
            if ((Game.state == 2 || Game.state == 1 || Game.state == 0) && Game.state != 7 && Game.state != 8) {
                if (Game.state == 1) {
                    Game.drawIntro();
                } else if (Game.state == 0) {
                    Game.drawTitle();
                } else {
                    Game.drawInfoScreen(Game.themeId);
                }
            } else {
                drawRound();
            }
            if (Game.state == 7) Game.setMuted(true);
            else if (Game.state == 8) Game.setMuted(false);
            if (Game.state > 0) Game.postFrame();
        }

        if (event == 3) {
            wordDataA = null;
            wordDataB = null;
            wordDataC = null;
            wordDataD = null;
            wordDataE = null;
            wordDataF = null;
            wordDataG = null;
            wordBuckets = null;
            roundWords = null;
            wordX = null;
            wordY = null;
            choices = null;
        }
    }

}
