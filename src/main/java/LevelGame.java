import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields, so one game session exists per class loader and every
 * method here works on that shared state.
 */
public final class LevelGame {
    private static final int RULE_TURN = 55;
    private static final int HERO_INDEX = 0;
    public static String pathSeparator = "/";                          // separator for resource paths
    static long elapsedTicks = 0L;                           // total ticks elapsed in level screen

    /**
     * keyLabels and keyCodes are parallel 3x3 arrays. Each code is the character code of its label
     * ('2' is 50, "OK" sits on '5' as 53), and 0 with null marks a corner that has no key.
     */
    public static final String[] keyLabels = {null, "2", null, "4", "OK", "6", null, "8", null};
    public static final int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    /**
     * keyLabels2 and keyCharCodes are parallel. Each entry is the character code of the label
     * beside it, for example '0' is 48, '*' is 42 and '#' is 35, so the two arrays must be
     * reordered together.
     */
    public static final String[] keyLabels2 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};  // keypad labels
    public static final int[] keyCharCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};

    static byte[] dataBuffer;                                                     // raw byte data from resources
    static int pendingCount;
    static int messageIndex = 0;
    static String typedDigits = "";
    static long messageTime = 0L;
    static int activeCount;
    static int cursorRow;
    static int cursorColumn;
    static int[] columnX;
    static boolean[][] visitedGrid;
    static int[] rowOffsets;
    static int[] activeX;
    static int[] stepCounts;
    static int[] activeSlot;
    static int[] activeRow;
    static int lastSlot;
    static int stepsLeft;
    static boolean paused3;
    static int movePhase = 0;
    static int colOffset = 0;
    static int pickedColumn;
    static int bubbleStep;
    static int comboCount;
    static int countdown;
    static byte[] mapData;
    static byte[] columnTable;
    static byte[] pathData;
    static byte[] sfxData;
    static boolean paused2;
    static String statusText;
    static byte[] dataBlock;
    static byte[] levelBytesB;
    static byte[] heights;
    static byte[] colors;
    static byte[] variants;
    static int lastAction = 0;
    static int[][] columns;
    static int[] rowValues;
    static int cursor;
    static int rowCount;
    static int[][] colorGrid;
    static int bonusOffset;
    static int variantCount;
    static int blinkTick = 0;
    static byte[][] mazeTiles;
    static int[][] rotationMatrix;
    static int[] angleSteps;
    static int[] playerCell;
    static int[] bonusBase;
    /**
     * The first dimension selects a group of size pairs, and each innermost pair holds two
     * numbers. The groups have different lengths (14, 4 and 2), so the group must be known before
     * any pair is indexed.
     */
    static final int[][][] sizeRatios = {{{2, 1}, {3, 1}, {2, 2}, {5, 1}, {3, 2}, {4, 2}, {3, 3}, {5, 2}, {4, 3}, {7, 2},
            {5, 3}, {4, 4}, {9, 2}, {10, 2}}, {{2, 1}, {4, 1}, {8, 1}, {16, 1}}, {{4, 1}, {16, 1}}};
    // ---------------- LEVEL ARRAYS ----------------
    static byte[] codeDataA;
    static byte[] codeDataB;
    static byte[] codeDataC;
    static byte[] codeDataD;
    static byte[] codeDataE;
    static byte[] levelScores;
    static byte[] levelExtras;
    static final int[] colorPalette = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    // ---------------- FRACTION ROUND ----------------
    static int[] items;
    static int itemCount;
    static int pieceTotal;
    static int stageIndex;
    static int[] currentDims;
    static int cellCount;
    static int chosenSlot;
    static int fixedSlot;
    static int promptDen;
    static int promptNum;
    static int toSlot;
    static int fromSlot;
    static int cellTotal;
    static byte colorsInUse;
    static byte rowCount2;
    static byte swapsLeft;
    static byte pairsLeft;
    // ---------------- CODE ROUND ----------------
    static byte[] codeLengths;
    static byte[] duplicateFlags;
    static byte[] colorCounts;
    static byte[] levelLayer4;
    static byte[] levelLayer5;
    static int levelIndex;
    static int[] relations;
    static int[] placedPositions;
    static int[] currentCode;
    static boolean[] slotLocked;
    static int[] slotCosts;
    static int selectedSlot;
    static int codeLength;
    static boolean hasExtraSlot;
    static int colorRange;
    static int placedCount;
    static int screenWidth;
    static int pendingIndex;
    static int cursorSlot;
    static int frameTicks = 0;
    static boolean movesRight;
    static boolean solutionCorrect;
    static int panelX;
    static byte[] levelRows;
    static short[] levelSpeeds;
    static byte[] levelRanges;
    static byte[] levelOffsetsA;
    static byte[] cachedBytes;
    static byte[] levelColorA;
    static byte[] levelColorB;
    static byte[] levelColorC;
    static byte[] levelColorD;
    static byte[] levelFlags;
    static String messageText = "";
    static boolean reversedOrder;
    static int[] startX;
    static int[] startY;
    static int[] dxA;
    static int[] dxB;
    static int[] dyA;
    static int[] dyB;
    static int[] solvedFlags;
    static String[] symbolLabels;
    static int bonusIndex;
    static int[] operatorCodes;
    static int[] wobbleOffsets;
    static int[] wobbleDirections;
    static int currentOffset;
    static int minGap;
    static int minSpan;
    static int[] segments;
    static int maxValue;
    /**
     * These are the primes below 200 in ascending order. The table has 46 entries.
     */
    static final short[] primeTable = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83,
            89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197,
            199};
    static Random rng = new Random();
    static int frameStep = 62;                        // milliseconds per game frame
    static int pieceCount = 2;
    static int rangeA = 20;
    static int rangeB = 10;
    static int rangeC = 80;
    static int baseBits = 4194304;
    static int randomSpan = 10;
    static int targetIndex = -1;                      // index of the correct bubble
    static int wrongIndex = -1;                       // index of the wrongly picked bubble, -1 if none
    // Resource data arrays
    static byte[] spriteData;
    static byte[] paletteData;
    static byte[] maskData;
    static byte[] tableD;
    static int[] levelOffsets;                                        // resource values in 16.16 fixed point
    static short[] levelWidths;
    static short[] pathYs;                                         // pre-computed Y positions along path
    static short[] pathStarts;                                   // start index in pathY for each path
    static short[] pathEnds;                                     // end index in pathY for each path
    static int hitIndex;                                                // index of the bubble picked by the player
    static boolean flashing;                               // whether the other bubbles are being popped one by one
    static int flashTimer;                                      // ticks since the popping started
    static int flashIndex;                                      // index of the bubble popped last
    static int mode;                                                     // current question mode (0-8)
    static final int[] slotOrder;
    static final int[][] slotGroups;                      // colour indices available for each item type
    static final int[] directions;
    static int goalType;                         // which stat to ask for (0-3), -1 = none
    static int goalCount;                        // number of items placed on the board
    // Board counters and per-item data
    static int[] typeCounts;                             // count of items per type (index 0-2)
    static int[] colorCounts2;                            // count of items per color (index 0-15)
    static int[] groupCounts;                             // count of items per group (index 0-3)
    static int[] specialCounts;                           // count of items per special type (index 0-7)
    static int[] bubbleColor;                               // color index of each item (0-15)
    static int[] bubbleType;                                // type index of each item (0-2)
    static int[] bubbleGroup;                               // group index of each item (0-3)
    static int[] bubbleSpecial;                             // special type of each item (0-7)
    static int[] bubbleX;                                   // horizontal position of each item
    static int[] bubbleY;                                   // vertical position of each item
    static boolean[] bubbleActive;                           // whether each item is in use
    static int[] bubbleLink;                                // per-item state, 0 when placed, -1 when unused
    static boolean[] bubbleVisible;                          // whether each item is visible on screen
    // Per-level tables
    static byte[] bubbleTotals;               // number of items per level
    static byte[] groupLimits;            // number of groups per level
    static byte[] goalLimits;                 // goal type + 1 for each level
    static byte[] hasTypeZero;                         // whether type 0 exists in this level
    static byte[] hasTypeOne;                          // whether type 1 exists in this level
    static byte[] hasTypeTwo;                          // whether type 2 exists in this level
    static byte[] hasSpecialSix;                       // whether special type 6 exists in this level
    static byte[] hasColorOne;                         // whether special type 1 exists in this level
    static byte[] hasColorTwo;                         // whether special type 2 exists in this level
    static byte[] hasSpecialThree;                     // whether special type 3 exists in this level
    static byte[] hasSpecialSeven;                     // whether special type 7 exists in this level
    static byte[] hasSpecialFour;                      // whether special type 4 exists in this level
    static byte[] hasSpecialFive;                      // whether special type 5 exists in this level
    static int tickCount;
    // Input handling
    static int pendingMode;                        // pending mode for input handling
    static int targetValue;                       // target numeric value the player has to type
    static String hintText;        // question text shown during numeric input
    static int[] groupMask;                          // 4x4 grid marking which slots are taken
    // Digits typed as the answer
    static String inputBuffer;
    static int blinkPhase;
    static int blinkLimit;
    static boolean blinkDirection;
    static byte[] gridSizes;
    static byte[] columnCounts;
    static byte[] rowCounts;
    static short[] flashDelays;
    static int gridOriginX;
    static int gridOriginY;
    static int gridSize;
    static int gridCellTotal;
    static int cellCols;
    static int cellRows;
    static int cellDelay;
    static int litCount;
    static int patternIndex;
    static int phaseTicks;
    static long lastFlashTime;
    static long startTime;
    static int[][] gridCells;
    static String enteredDigits;
    static String hintText2;
    static boolean showingGrid;
    static boolean waitingStart;
    static long keyTime;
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
    static int nodePhase;
    /**
     * The node the current path started from. States 5 and 9 draw a link from it to currentNode,
     * and confirming in state 9 is ignored while it equals currentNode.
     */
    static int previousStar;
    static boolean[] revealed;                          // per-star reveal status
    static boolean[] active;                            // per-cell active state
    static boolean[] revealed2;
    static int foundCount;
    static int shownCount;
    static int[] linkCounts;
    static int[] linkSlots;
    static int[][] levelLinks;
    static int[] bucketCursor;                          // random-order cursor per length bucket
    static int nextConstellationIndex;
    static int lastConstellationIndex;
    static long elapsedMs;
    static long lastTickMs;
    static byte[] levelDataA;
    static byte[] levelDataB;
    static byte[] levelDataC;
    static byte[] levelDataD;
    static int ruleIndex;
    static int ruleCount;
    static int ruleStep;
    static int ruleState;
    static int streak;
    static boolean introPending;
    static int streakBest;
    static int streakBonus;
    static boolean bonusUnlocked;
    static int startBias;
    static int startScale;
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
    static byte[] levelSeedsA;
    static byte[] levelSeedsB;
    static byte[] levelSeedsC;
    static int stateTick2;
    static int[][] roundDigits;
    static int answerRow;
    static int[] shuffledDigits;
    static int displayIndex;
    static int displayTimer;
    static int stepCount;
    static int flashAmount;
    static byte[] codeLengthDataA;
    static byte[] codeLengthDataB;
    static int[] codeTable;
    static byte[] extraCodeData;
    static int hintTimer;
    static int emptyCount;
    static int codeLength2;
    static String targetCode;
    static String[] enteredDigits2;
    static int timeLimit;
    static int inputCursor;
    static byte[] ringSteps;
    static byte[] minScales;
    static byte[] maxScales;
    static byte[] baseSizes;
    static byte[] scaleSteps;
    static byte[] spinSpeeds;
    static byte[] velocities;
    static byte[] hintLimits;
    static byte[] pauseLimits;
    static byte[] segmentRanges;
    static int ballX;
    static int ballY;
    static int velX;
    static int velY;
    static int ballRadius;
    static int ballSize;
    static int scaleStep;
    static int maxScale;
    static int minScale;
    static int segmentCount;
    static int angle;
    static int spinSpeed;
    static int[][] shapeA;
    static int centerX;
    static int centerY;
    static int pivotX;
    static int lineWidth;
    static int pointCount;
    static int ringStep;
    static int maxRadius;
    static int minRadius;
    static int[][] shapeB;
    static int[][] rotationMatrix2;
    static boolean movingRight;
    static boolean scalingUp;
    static boolean reverseSpin;
    static int baseAngle;
    static int hintLimit;
    static int pauseLimit;
    static int phaseTick;
    static int cycleStep;
    static boolean roundActive;
    // Fixed-point 1.0
    public static int angleStep;
    static int stringCount;
    static Object[] entryValues;
    static int[] entryTypes;
    static long[] entryKeys;
    static Sprite activeSprite;
    static int textColor;
    static Sprite normalSprite;
    static int normalTextColor;
    static Sprite selectedSprite;
    static int selectedTextColor;
    static int arrowMode;
    static int cellWidth;
    static int cellHeight;
    static int cellGap;
    static int panelY;
    static int panelX2;
    static int selectedBorderColor;
    static int cellColor;
    static int normalBorderColor;
    static int bandColor;
    static int bandHeight;
    static int selectedIndex;
    static int layoutMode;

    // logFixed tables: ln(1 + 2^-(i+1)) and k * ln2, both in 16.16.
    static final int[] shiftTable = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
    static final int[] offsetTable = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
            545113, 590539, 635965, 681391, 726817};

    static {
        int[] beamLengths = {36, 48};
        int[] beamWidths = {18, 24};
        pathYs = new short[180];
        pathStarts = new short[9];
        pathEnds = new short[9];
        hitIndex = -1;
        flashing = false;
        flashTimer = 0;
        flashIndex = -1;
        // slotOrder holds 16 entries drawn from 0 to 17, with 3 and 5 absent. Any code that
        // indexes with these values needs room for index 17.
        slotOrder = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0};
        slotGroups = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13}};
        directions = new int[]{0, 1, 2, 3};
        tickCount = 0;
        pendingMode = 0;
        targetValue = 0;
        blinkPhase = 0;
        blinkLimit = 20;
        blinkDirection = false;
        enteredDigits = "";
        hintText2 = "";
        nextMode = 2;
        minStars = 3;
        maxStars = 3;
        minTime = 4;
        maxPick = 2;
        maxPlace = 500;
        moveStep = 8;
        currentConstellation = 0;
        revealCount = 1;
        streak = 0;
        // startBias and startScale are chosen at class load, so they differ between runs but stay
        // fixed for the whole session.
        startBias = randomInRange(41, 100);
        startScale = randomInRange(9412, 10000);
        stateTick = 0;
        stateTick2 = 0;
        hintTimer = 0;
        ballX = 240;
        ballY = 390;
        ballRadius = 120;
        centerX = ballX;
        centerY = ballY;
        lineWidth = 2;
        rotationMatrix2 = new int[2][2];
        phaseTick = 0;
        cycleStep = 1;
        roundActive = true;
        // angleStep is set during static initialisation, so toFixed must not read any static
        // field that is assigned further down this block.
        angleStep = toFixed(1);
        entryValues = new Object[10];
        entryTypes = new int[10];
        entryKeys = new long[10];
        cellWidth = 0;
        cellHeight = 0;
        cellGap = 0;
        panelY = 0;
        panelX2 = 0;
        selectedBorderColor = 0;
        cellColor = 0;
        normalBorderColor = 0;
        bandColor = 0;
        selectedIndex = 0;
        layoutMode = 1;
    }

    // Linearly maps value from [low, high] onto [outLow, outHigh].
    private static long interpolate(long value, long low, long high, long outLow, long outHigh) {
        long result = 0L;
        long lo = low;
        long hi = high;
        if (lo > hi) {
            long tmp = lo;
            lo = hi;
            hi = tmp;
        }
        // A value outside the range throws instead of extrapolating. A zero-width range also
        // throws, which keeps the later division from dividing by zero.
        if (value < lo || value > hi || lo == hi) {
            throw new RuntimeException(new StringBuffer().append("Invalid Arguments: ").append("Value ").append(value).append(" in [").append(low).append(",").append(high).append("], to [").append(outLow).append(",").append(outHigh).append("]").toString());
        }
        long mapped = outLow + (value - low) * (outHigh - outLow) / (high - low);
        return mapped;
    }

    /**
     * thresholds must be ascending and the same length as results. A level at or above the last
     * threshold returns the last result, and a level between two thresholds is interpolated
     * linearly. Example: thresholds {0,10} with results {0,100} and level 5 gives 50. An empty
     * thresholds array fails when thresholds[0] is read.
     */
    private static byte interpolate(byte level, byte[] thresholds, byte[] results) {
        if (thresholds.length != results.length) {
            throw new RuntimeException("Invalid Arguments");
        }
        if (level < thresholds[0]) {
            throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(thresholds[0]).append(" < ").append(level).toString());
        }
        int idx;
        // The loop stops at the first threshold above level, so idx is at least 1 here because the
        // check above guarantees thresholds[0] <= level. A level exactly equal to a threshold maps
        // to that threshold's own result.
        for (idx = 0; idx < thresholds.length && thresholds[idx] <= level; idx++) {
            // skip
        }
        if (idx == thresholds.length) {
            return results[idx - 1];
        }
        // The long result is narrowed back to a byte, so results should lie within byte range for
        // the cast to keep its value.
        return (byte) (int) interpolate((long) level, (long) thresholds[idx - 1], (long) thresholds[idx], (long) results[idx - 1], (long) results[idx]);
    }

    /**
     * This is the same lookup as the byte overload but returns short results, and it keeps the
     * same rules on ordering and length.
     */
    private static short interpolate(byte level, byte[] thresholds, short[] results) {
        if (thresholds.length != results.length) {
            throw new RuntimeException("Invalid Arguments");
        }
        if (level < thresholds[0]) {
            throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(thresholds[0]).append(" < ").append(level).toString());
        }
        int idx;
        for (idx = 0; idx < thresholds.length && thresholds[idx] <= level; idx++) {
            // skip
        }
        if (idx == thresholds.length) {
            return results[idx - 1];
        }
        return (short) (int) interpolate((long) level, (long) thresholds[idx - 1], (long) thresholds[idx], (long) results[idx - 1], (long) results[idx]);
    }

    /**
     * This is the same lookup as the byte overload but returns int results.
     */
    private static int interpolate(byte level, byte[] thresholds, int[] results) {
        if (thresholds.length != results.length) {
            throw new RuntimeException("Invalid Arguments");
        }
        if (level < thresholds[0]) {
            throw new RuntimeException(new StringBuffer().append("First Level lower than specified level: ").append(thresholds[0]).append(" < ").append(level).toString());
        }
        int idx;
        for (idx = 0; idx < thresholds.length && thresholds[idx] <= level; idx++) {
            // skip
        }
        if (idx == thresholds.length) {
            return results[idx - 1];
        }
        return (int) interpolate((long) level, (long) thresholds[idx - 1], (long) thresholds[idx], (long) results[idx - 1], (long) results[idx]);
    }

    /**
     * The column is always 122 pixels tall. The selected colour takes priority over the highlight
     * palette entry, and the border is drawn 2 wide inside that same area.
     */
    private static void drawColumn(int x, int y, int width, boolean highlight, boolean selected, boolean bordered) {
        Graphics g = GameCanvas.canvasGraphics;
        g.setColor(selected ? 7765136 : GameCanvas.headerColors[highlight ? (GameCanvas.colorOffset + 6) : GameCanvas.colorOffset]);
        g.fillRect(x, y, width, 122);
        if (bordered) {
            GameCanvas.drawBlinkTextFrame(x, y, width, 122, 2, 15658734);
        }
    }

    // Returns count distinct values from [start, end) in random order, or null if the range is too small.
    private static int[] shuffledRange(int start, int end, int count) {
        int span = end - start;
        if (span < count) {
            return null;
        }
        int[] values = new int[span];
        int[] keys = new int[span];
        int idx = 0;
        for (int value = start; value < end; value++) {
            values[idx] = value;
            keys[idx] = (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 1000 + 0;
            idx++;
        }
        boolean swapped;
        do {
            swapped = false;
            // After each swap the pass breaks and the scan starts again from the front. The loop
            // ends only after a full pass makes no swap, which can mean up to about span squared
            // comparisons for each swap.
            for (int j = 0; j < span - 1; j++) {
                if (keys[j] > keys[j + 1]) {
                    int tmpValue = values[j];
                    values[j] = values[j + 1];
                    values[j + 1] = tmpValue;
                    int tmpKey = keys[j];
                    keys[j] = keys[j + 1];
                    keys[j + 1] = tmpKey;
                    swapped = true;
                    break;
                }
            }
        } while (swapped);
        int[] result = new int[count];
        for (int j = 0; j < count; j++) {
            result[j] = values[j];
        }
        return result;
    }

    /**
     * The rectangle is clipped to a 480x800 area before filling. Example: x = -10 with width 50
     * becomes x = 0 with width 40, and x = 470 with width 20 is cut to width 10. The previous
     * colour is restored afterwards. The extra argument is not read.
     */
    static void fillClippedRect(Graphics graphics, int color, int x, int y, int width, int height, int extra) {
        int previousColor = GameCanvas.canvasGraphics.getColor();
        graphics.setColor(color);
        int clipX = x;
        int clipY = y;
        int clipHeight = height;
        int clipWidth = width;
        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }
        // This trims the width so the right edge ends at 480. The same trimming happens for the
        // bottom edge at 800 below.
        if (clipX + clipWidth >= 480) {
            clipWidth -= clipX + clipWidth - 480;
        }
        if (clipY + clipHeight >= 800) {
            clipHeight -= clipY + clipHeight - 800;
        }
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(previousColor);
    }

    /**
     * This does the same clipping and colour restore as the overload above, without the extra
     * argument.
     */
    static void fillClippedRect(Graphics graphics, int color, int x, int y, int width, int height) {
        int previousColor = GameCanvas.canvasGraphics.getColor();
        graphics.setColor(color);
        int clipX = x;
        int clipY = y;
        int clipHeight = height;
        int clipWidth = width;
        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }
        if (clipX + clipWidth >= 480) {
            clipWidth -= clipX + clipWidth - 480;
        }
        if (clipY + clipHeight >= 800) {
            clipHeight -= clipY + clipHeight - 800;
        }
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(previousColor);
    }

    /**
     * A null text draws nothing. The text is centred on x 240, the middle of the 480-wide screen,
     * within a width of 432.
     */
    private static void drawCenteredText(String text, int y) {
        if (text != null) {
            GameCanvas.panels[0].setPalette(6);
            GameCanvas.panels[0].drawWrappedText(GameCanvas.canvasGraphics, text, 240, y + 0, 432, 800, 3, true);
        }
    }

    private static void drawTextLine(String text, int y) {
        drawCenteredText(text, y);
    }

    /**
     * A cell is free only if none of its up to eight neighbours is already visited and a random
     * check passes. visitedGrid is assumed to have rows 0 to 7 and columns 0 to 55, since row + 1
     * is read only while row < 7.
     */
    private static boolean isFreeCell(int row, int col, int spacing) {
        // On even rows the spacing becomes half plus one. Example: a spacing of 6 becomes 4, so
        // candidate columns are multiples of 4 instead of 6.
        if (row % 2 == 0) {
            spacing = spacing / 2 + 1;
        }
        // Column 0 and columns 54 and up are never free. Because of this, the reads of col - 1 and
        // col + 1 below stay inside the row.
        if (col == 0 || col >= 54) {
            return false;
        }
        if (col > 0 && visitedGrid[row][col - 1]) {
            return false;
        }
        if (col < 55 && visitedGrid[row][col + 1]) {
            return false;
        }
        if (row > 0) {
            if (visitedGrid[row - 1][col]) {
                return false;
            }
            if (col > 0 && visitedGrid[row - 1][col - 1]) {
                return false;
            }
            if (col < 55 && visitedGrid[row - 1][col + 1]) {
                return false;
            }
        }
        if (row < 7) {
            if (visitedGrid[row + 1][col]) {
                return false;
            }
            if (col > 0 && visitedGrid[row + 1][col - 1]) {
                return false;
            }
            if (col < 55 && visitedGrid[row + 1][col + 1]) {
                return false;
            }
        }
        // Only columns that are multiples of the spacing qualify, and each one passes with a
        // chance of 50 in 101 because the random value is 0 to 100 and must be above 50.
        if (col % spacing == 0 && ((GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 101 + 0) > 50) {
            return true;
        }
        return false;
    }

    /**
     * This returns false as soon as any row in 0 to cursorColumn-1 has no visited cell among its 55
     * columns. It returns true when cursorColumn is 0.
     */
    private static boolean allRowsOccupied() {
        int rowHasCell;
        int counter = 0;
        boolean allOccupied = true;
        for (int row = 0; row < cursorColumn; row++) {
            rowHasCell = 0;
            for (int col = 0; col < 55; col++) {
                if (visitedGrid[row][col]) {
                    rowHasCell = 1;
                    break;
                }
            }
            if (!(allOccupied = allOccupied && rowHasCell != 0)) {
                return allOccupied;
            }
        }
        return allOccupied;
    }

    /**
     * Index 0 gives a size of 12, index 1 gives 10 and index 2 gives 4, each paired with its own
     * colour tag. Sizes are written in hex, so index 0 produces "^c" followed by the tag and then
     * "^6".
     */
    private static String colorMarkup(int index) {
        int tagIndex = -1;
        int sizeValue = -1;
        int value;
        switch (index) {
            case 0:
                tagIndex = 252;
                value = 12;
                sizeValue = value;
                break;
            case 1:
                tagIndex = 251;
                value = 10;
                sizeValue = value;
                break;
            case 2:
                tagIndex = 255;
                value = 4;
                sizeValue = value;
                break;
            default:
                break;
        }
        // The trailing "^6" is appended whatever the index is.
        return new StringBuffer().append("^").append(Integer.toHexString(sizeValue)).append(GameCanvas.strings[tagIndex]).append("^").append(Integer.toHexString(6)).toString();
    }

    private static void generateLayout(int count, int span, int gap) {
        GameCanvas.elapsedMs = 0;
        activeCount = GameCanvas.difficulty == 1 ? 3 : 1;
        // The marker count must not exceed the column count. Otherwise the distinct-column loop
        // below could never finish.
        if (count < activeCount) {
            activeCount = count;
        }
        cursorColumn = count;
        // Centres the ladder on a 480-pixel-wide area. Columns sit 7 units apart and each unit is
        // 10 pixels, so the span is 10 * (7 * (n - 1) + 1). The shift applies to the whole
        // difference. For n = 4: 480 - 220 = 260, halved gives 130.
        cursorRow = 480 - 10 * (7 * (cursorColumn - 1) + 1) >> 1;
        configureList(cursorRow, 600, 58, 122, 12, 0, 0xff00,
                3234923, 4622781, 12969983,
                0, GameCanvas.panels[0], 6,
                GameCanvas.panels[0], 6, 0);
        for (int idx = 0; idx < cursorColumn; ++idx) {
            // This is in units, not pixels. Drawing converts it with cursorRow + 10 * x.
            columnX[idx] = 7 * idx;
            addEntry("" + (char) (65 + idx));
            // Clears every rung row of each column in use, so the previous layout's rungs do not
            // survive.
            for (int row = 0; row < RULE_TURN; row++) {
                visitedGrid[idx][row] = false;
            }
        }
        // This fills RULE_TURN + 1 entries. The zero after the last used segment is what the walk
        // in state 5 treats as the end of the path.
        for (int idx = 0; idx <= RULE_TURN; idx++) {
            rowOffsets[idx] = 0;
        }
        lastSlot = 0;
        stepsLeft = 0;
        movePhase = 3;
        GameCanvas.groupCSprites[HERO_INDEX].setSequence(1, true);
        paused3 = false;
        // The slot 0 row is drawn first because the status text names it. The other markers then
        // take the following rows modulo 3.
        activeRow[0] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 3 + 0;
        statusText = GameCanvas.difficulty == 1 ? GameCanvas.replaceFirst(GameCanvas.strings[231], "%1", colorMarkup(activeRow[0]))
                : GameCanvas.strings[230];
        int mask = 0;
        // The mask holds one bit per column. Column counts are capped at 8 by the caller, so the
        // bits fit easily in an int.
        for (int slot = 0; slot < activeCount; slot++) {
            activeRow[slot] = (activeRow[0] + slot) % 3;
            // every marker starts on a distinct column
            do {
                activeSlot[slot] = (GameCanvas.randomSource.nextInt() & 0x7fffffff)
                        % (cursorColumn - 1 - 0 + 1) + 0;
            } while ((mask & (1 << activeSlot[slot])) != 0);
            mask |= 1 << activeSlot[slot];
            activeX[slot] = columnX[activeSlot[slot]];
        }
        int startRow = activeSlot[0];
        int spare = 0;
        // Splits the 55 rows evenly into span + 1 segments. With span 4, each segment is 11 rows.
        // The last segment takes the remainder.
        int segLen = RULE_TURN / (span + 1);
        stepCounts[0] = 0;
        for (int step = 0; step <= span; step++) {
            int stepLen = segLen;
            int prevS = stepCounts[0];
            if (step == span) {
                // The final segment ends on row 54, the last index of visitedGrid's second
                // dimension. This keeps the turn mark inside the array.
                stepLen = RULE_TURN - stepCounts[0];
                stepCounts[0] = RULE_TURN - 1;
            } else {
                stepCounts[0] += stepLen;
            }
            int minWidth;
            // Keeps the width passed to isFreeCell at least 1 when gap exceeds the segment
            // length.
            if ((minWidth = stepLen / (gap + 1)) == 0) {
                minWidth = 1;
            }
            // random choice of direction; the last column always turns back
            if (startRow != 0 && ((GameCanvas.randomSource.nextInt() & 0x7fffffff)
                    % ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 10 + 10 - ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 10 + 0) + 1)
                    + ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 10 + 0) <= (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 30 + 0
                    || startRow >= cursorColumn - 1)) {
                // Guards the startRow - 1 index below. The condition above should already keep
                // startRow above 0 here.
                if (startRow <= 0) {
                    throw new RuntimeException("WTF?");
                }
                rowOffsets[step] = -stepLen;
                // Marks the rung between startRow - 1 and startRow at the segment's end row. This
                // is the rung the walker crosses.
                visitedGrid[startRow - 1][stepCounts[0]] = true;
                for (int k = 0; k < startRow - 1; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        // On the turn row, columns next to the walker's rung are skipped, so decoy
                        // rungs do not touch it.
                        if (j == stepCounts[0]
                                ? k < startRow - 2 && isFreeCell(k, j, minWidth)
                                : isFreeCell(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                for (int k = startRow + 1; k < cursorColumn; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        if (isFreeCell(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                --startRow;
            } else {
                rowOffsets[step] = stepLen;
                // A right turn puts the rung at index startRow, which joins startRow to startRow +
                // 1.
                visitedGrid[startRow][stepCounts[0]] = true;
                for (int k = 0; k < startRow - 1; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        if (isFreeCell(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                for (int k = startRow + 1; k < cursorColumn; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        // On the turn row, decoys to the right are shifted one column further.
                        // This keeps them off the walker's rung.
                        if (j == stepCounts[0]) {
                            if (k < cursorColumn - 1 && isFreeCell(k, j, minWidth)) {
                                visitedGrid[k + 1][j] = true;
                            }
                        } else if (isFreeCell(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                ++startRow;
            }
        }
        // Rebuilds the whole layout until allRowsOccupied accepts it. The resets below run after the
        // nested call has finished.
        if (!allRowsOccupied()) {
            generateLayout(count, span, gap);
        }
        // Rewinds the walker to the top of the start column, ready for the animated walk.
        stepCounts[0] = 0;
        activeX[0] = columnX[activeSlot[0]];
        stepsLeft = Math.abs(rowOffsets[0]);
        // A value of 2 means moving right and 1 means moving left. These match movePhase cases 2
        // and 1 in update.
        colOffset = rowOffsets[0] > 0 ? 2 : 1;
        // Segment 0 is consumed here, so the walk in update continues from segment 1.
        lastSlot = 1;
        // Starts the selection on the middle column.
        GameCanvas.menuSelection = count >> 1;
        paused2 = false;
    }

    public static void update(int mode) {
        // Mode 0 allocates the arrays, mode 1 advances one tick, mode 2 draws, and mode 3 releases
        // everything that mode 0 allocated.
        if (mode == 0) {
            GameCanvas.dataTableInts = new int[9];
            elapsedTicks = 0L;
            GameCanvas.startNewRound();
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(3, 0);
            GameCanvas.dataTableInts[3] = 3999;
            // The size 8 matches the cap on column count applied in state 4.
            columnX = new int[8];
            visitedGrid = new boolean[8][RULE_TURN];
            rowOffsets = new int[RULE_TURN + 1];
            try {
                // Reads four 98-byte tables from consecutive offsets in the same file. Each table
                // is indexed per level through interpolate.
                mapData =
                        ResourceLoader.loadBytes(pathSeparator + "levels", 11289, 98);
                columnTable =
                        ResourceLoader.loadBytes(pathSeparator + "levels", 11387, 98);
                pathData =
                        ResourceLoader.loadBytes(pathSeparator + "levels", 11485, 98);
                sfxData =
                        ResourceLoader.loadBytes(pathSeparator + "levels", 11583, 98);
                activeX = new int[3];
                stepCounts = new int[3];
                activeSlot = new int[3];
                activeRow = new int[3];
            } catch (Exception loadError) {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.lastRegion = 8;
        }
        if (mode == 1) {
            elapsedTicks += 1L;
            GameCanvas.subState = GameCanvas.nextScreen;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(GameCanvas.subState == 8)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[3] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) {
                        GameCanvas.nextScreen = 3;
                    }
                    break;
                case 1:
                    GameCanvas.dataTableInts[3] += GameCanvas.frameDelta;
                    if (GameCanvas.dataTableInts[3] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 3:
                    if (GameCanvas.tickIntroTimer()) {
                        GameCanvas.nextScreen = 4;
                    }
                    break;
                case 4:
                    // Integer scaling of the level number. For example, level 50 gives 4.
                    GameCanvas.dataTableInts[2] = GameCanvas.levelValue * 9 / 100;
                    byte level =
                            interpolate((byte) (GameCanvas.levelValue + 1),
                                    mapData, columnTable);
                    // Caps the column count at 8, the size of columnX and visitedGrid.
                    if (level > 8) {
                        level = 8;
                    }
                    generateLayout(level,
                            interpolate((byte) (GameCanvas.levelValue + 1),
                                    mapData, pathData),
                            interpolate(
                                    (byte) (GameCanvas.levelValue + 1),
                                    mapData, sfxData));
                    GameCanvas.nextScreen = 8;
                    break;
                case 5:
                    // Up to five movement sub-steps run per tick, which sets the walk speed.
                    for (int k = 0; k < 5; k++) {
                        // paused3 is cleared in generateLayout. This resets the phase once at the
                        // start of each walk.
                        if (!paused3) {
                            movePhase = 0;
                            paused3 = true;
                        }
                        switch (movePhase) {
                            case 0:
                                if (stepsLeft == 0) {
                                    // A zero offset marks the end of the path. The walker's final
                                    // column decides the result.
                                    if (rowOffsets[lastSlot] == 0) {
                                        movePhase = 3;
                                        // pickedColumn is 1-based and activeSlot is 0-based, hence
                                        // the + 1.
                                        if (pickedColumn != activeSlot[0] + 1
                                                && !paused2) {
                                            GameCanvas.groupCSprites[HERO_INDEX].setSequence(3, true);
                                            GameCanvas.nextScreen = 7;
                                            GameCanvas.playRound(false);
                                            continue;
                                        }
                                        GameCanvas.groupCSprites[HERO_INDEX].setSequence(5, true);
                                        GameCanvas.nextScreen = 6;
                                        GameCanvas.playRound(true);
                                        continue;
                                    }
                                    // Order matters here. The sideways move uses colOffset from
                                    // the segment just finished, and only after that is colOffset
                                    // reloaded for the new segment.
                                    stepsLeft = Math.abs(rowOffsets[lastSlot]);
                                    movePhase = colOffset;
                                    int[] tArr;
                                    int slot;
                                    int newVal;
                                    if (movePhase == 2) {
                                        tArr = activeSlot;
                                        slot = 0;
                                        newVal = tArr[slot] + 1;
                                    } else {
                                        tArr = activeSlot;
                                        slot = 0;
                                        newVal = tArr[slot] - 1;
                                    }
                                    tArr[slot] = newVal;
                                    colOffset = rowOffsets[lastSlot] >
                                            0 ? 2 : 1;
                                    lastSlot++;
                                    continue;
                                }
                                --stepsLeft;
                                // Each unit moves the marker down one row, which is 6 pixels on
                                // screen.
                                ++stepCounts[0];
                                continue;
                            case 1:
                                // The marker slides one unit per sub-step until it reaches the new
                                // column's x. Then vertical walking resumes.
                                if (activeX[0] > columnX[activeSlot[0]]) {
                                    --activeX[0];
                                } else {
                                    movePhase = 0;
                                }
                                continue;
                            case 2:
                                if (activeX[0] < columnX[activeSlot[0]]) {
                                    ++activeX[0];
                                } else {
                                    movePhase = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    break;
                case 6:
                case 7:
                    if (GameCanvas.tickEndTimer()) {
                        GameCanvas.nextScreen = 4;
                    }
                    break;
                case 8:
                    GameCanvas.updateSelectionIndex(0, cursorColumn);
                    // Bit mask of the keys that confirm the choice.
                    if ((GameCanvas.heldKeys & 0x40020) != 0) {
                        // Converts to the 1-based column number that state 5 compares against.
                        pickedColumn = GameCanvas.menuSelection + 1;
                        if (pickedColumn > 0) {
                            GameCanvas.nextScreen = 5;
                            GameCanvas.groupCSprites[HERO_INDEX].setSequence(0, true);
                        }
                    }
                    if (GameCanvas.debugMode) {
                        GameCanvas.handleKeyInput(6);
                    }
                    break;
                default:
                    break;
            }
        }
        if (mode == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[0]);
            GameCanvas.updateTimerDisplay();
            if (GameCanvas.subState != 3
                    && GameCanvas.subState != 1
                    && GameCanvas.subState != 0
                    || GameCanvas.subState == 6
                    || GameCanvas.subState == 7) {
                drawCenteredText(statusText, 124);
                // Frame 5 is set on a win. In that case the path markers are not drawn.
                if (GameCanvas.groupCSprites[HERO_INDEX].getSequenceIndex() != 5) {
                    for (int k = 0; k < activeCount; k++) {
                        GameCanvas.groupCSprites[HERO_INDEX].drawGlyph(GameCanvas.canvasGraphics,
                                11, cursorRow +
                                        activeX[k] * 10 + 5, 200 + stepCounts[k] *
                                        6 + 3, 0, 0, 0);
                    }
                }
                int frames = GameCanvas.groupCSprites[1].frameDuration(0, countdown);
                // Advances the shared animation frame once comboCount passes the current frame's
                // duration, wrapping around the frame count.
                if (comboCount > frames) {
                    comboCount = 0;
                    countdown = (countdown + 1) % GameCanvas.groupCSprites[1].getFrameCount(0);
                }
                comboCount++;
                for (int pass = 1; pass < 2; pass++) {
                    for (int col = 0; col < RULE_TURN; col++) {
                        for (int row = 0; row < cursorColumn; row++) {
                            // Trail frame 0 marks the top row of each column and frame 1 the rest.
                            bubbleStep = col == 0 ? 0 : 1;
                            GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics,
                                    bubbleStep, countdown,
                                    cursorRow + 10 * columnX[row], 200 + 6 * col, 0,
                                    0, 0);
                        }
                    }
                    for (int col = 0; col < cursorColumn - 1; col++) {
                        // Rungs on the last row are not drawn.
                        for (int row = 0; row < RULE_TURN - 1; row++) {
                            if (visitedGrid[col][row]) {
                                for (int x = columnX[col];
                                     x <= columnX[col + 1]; x++) {
                                    // Frames 3 and 4 are the left and right ends of a rung, and
                                    // frame 2 is its middle.
                                    bubbleStep = x == columnX[col] ?
                                            3 : x == columnX[col + 1] ? 4 :
                                            2;
                                    GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics,
                                            bubbleStep,
                                            countdown, cursorRow + 10 * x,
                                            200 + 6 * row, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                for (int k = 0; k < activeCount; k++) {
                    GameCanvas.groupCSprites[HERO_INDEX].setPalette(activeRow[k]);
                    GameCanvas.groupCSprites[HERO_INDEX].drawAndAdvance(GameCanvas.canvasGraphics, 0,
                            cursorRow +
                                    activeX[k] * 10 + 5, 200 + stepCounts[k] *
                                    6 + 3, 0, 0, 0, k == 0);
                }
                drawList(false);
            } else if (GameCanvas.subState == 1) {
                GameCanvas.drawScorePanel();
            } else if (GameCanvas.subState == 0) {
                GameCanvas.drawScreen();
            } else {
                GameCanvas.drawScoreDialog(GameCanvas.introTimer);
            }
            boolean flag;
            if (GameCanvas.subState == 6) {
                flag = true;
                GameCanvas.drawPopup(flag);
            } else if (GameCanvas.subState == 7) {
                flag = false;
                GameCanvas.drawPopup(flag);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }
        if (mode == 3) {
            // Releases the level tables and arrays. Mode 0 must run again before mode 1 or mode 2
            // is used.
            mapData = sfxData = pathData = columnTable = null;
            visitedGrid = null;
            columnX = null;
            rowOffsets = null;
            activeX = null;
            stepCounts = null;
            activeRow = null;
            activeSlot = null;
        }
    }

    private static void setState2(int nextState) {
        GameCanvas.nextScreen = nextState;
        // -1 marks that no action has been taken since the state change.
        lastAction = -1;
    }

    private static void updateResult() {
        GameCanvas.updateSelectionIndex(0, rowCount);
        int mode = 7;
        if (GameCanvas.debugMode) GameCanvas.handleKeyInput(mode);
        if ((GameCanvas.heldKeys & 0x40020) != 0) {
            // pendingCount is the index of the correct choice.
            if (GameCanvas.menuSelection == pendingCount) {
                GameCanvas.playRound(true);
                mode = 7;
            } else {
                GameCanvas.playRound(false);
                mode = 8;
            }
            setState2(mode);
        }
    }

    private static void buildBoard() {
        byte level = interpolate((byte) (GameCanvas.levelValue + 1),
                dataBlock, levelBytesB);
        GameCanvas.randomRange(0, 1);
        int spare = 0;
        boolean hasExtra = interpolate((byte) (GameCanvas.levelValue + 1),
                dataBlock, heights) != 0;
        // This random value is replaced by the table value on the next line. The call still
        // consumes a random number.
        rowCount = GameCanvas.randomRange(3, 4);
        rowCount = interpolate((byte) (GameCanvas.levelValue + 1),
                dataBlock, colors);
        variantCount = 4;
        variantCount = interpolate((byte) (GameCanvas.levelValue + 1),
                dataBlock, variants);
        columns = new int[level][];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new int[4];
        }
        // Each gap between two adjacent columns gets one rule. The rule kind is 12, 13 or 14.
        rowValues = new int[level - 1];
        for (int i = 0; i < rowValues.length; i++) {
            rowValues[i] = GameCanvas.randomRange(12, 14);
        }
        outer:
        while (true) {
            boolean again = true;
            while (again) {
                again = false;
                int copyIndex = GameCanvas.randomRange(0, rowValues.length - 1);
                int candidate = -1;
                int mixIndex;
                // Without hasExtra, mixIndex stays -1 and no rule becomes 13. With hasExtra, this
                // loop picks an index different from copyIndex, so at least two rules are needed
                // or it never ends.
                while (true) {
                    mixIndex = candidate;
                    if (hasExtra && (mixIndex < 0 || mixIndex == copyIndex)) {
                        candidate = GameCanvas.randomRange(0, rowValues.length - 1);
                        continue;
                    }
                    break;
                }
                for (int i = 0; i < rowValues.length; i++) {
                    int spareMark = 0;
                    // Exactly one gap (14) is followed by a copy of the first row. At most one gap
                    // uses mode 13, and the rest use 12.
                    int kind = i == copyIndex ? 14 : i == mixIndex ? 13 : 12;
                    rowValues[i] = kind;
                }
                int[] firstRow;
                System.arraycopy(
                        firstRow = randomRow(),
                        0, columns[0], 0, 4);
                for (int i = 0; i < columns.length - 1; i++) {
                    if (i == copyIndex) {
                        System.arraycopy(
                                firstRow, 0, columns[i + 1],
                                0, 4);
                    } else {
                        // The same array is passed as both source and target. mutateRow copies the
                        // source before writing for that reason.
                        mutateRow(
                                columns[i],
                                rowValues[i],
                                columns[i],
                                columns[i + 1]);
                    }
                }
                // This column is hidden when drawn and is the one the player must identify.
                cursor = GameCanvas.randomRange(0, columns.length - 1);
                int[] answer = columns[cursor];
                colorGrid = new int[rowCount][];
                for (int i = 0; i < rowCount; i++) {
                    colorGrid[i] = new int[4];
                    System.arraycopy(
                            answer, 0, colorGrid[i], 0,
                            4);
                }
                // Every choice starts as a copy of the answer. All except pendingCount are then
                // changed.
                pendingCount = GameCanvas.randomRange(0, rowCount - 1);
                // every wrong choice differs from the answer and from the earlier choices
                for (int i = 0; i < rowCount; i++) {
                    if (i != pendingCount) {
                        inner:
                        while (true) {
                            boolean retry = true;
                            while (retry) {
                                int cell = GameCanvas.randomRange(0, 3);
                                int value;
                                // Redraws until the cell differs from the answer. Each wrong
                                // choice therefore differs in at least that cell.
                                while ((value = randomCell(cell))
                                        == answer[cell]) {
                                }
                                colorGrid[i][cell] = value;
                                retry = false;
                                for (int j = 0; j < i; j++) {
                                    if (colorGrid[i][0] == colorGrid[j][0]
                                            && colorGrid[i][1]
                                            == colorGrid[j][1]
                                            && colorGrid[i][2]
                                            == colorGrid[j][2]
                                            && colorGrid[i][3] ==
                                            colorGrid[j][3]
                                    ) {
                                        continue inner;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                // A column with all four cells empty forces a new round of generation.
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i][0] == -1 && columns[i][1] == -1
                            && columns[i][2] == -1
                            && columns[i][3] == -1) {
                        again = true;
                        break;
                    }
                }
                // A choice with all four cells empty restarts generation completely.
                for (int i = 0; i < rowCount; i++) {
                    if (colorGrid[i][0] == -1 && colorGrid[i][1] == -1
                            && colorGrid[i][2] == -1
                            && colorGrid[i][3] == -1) {
                        continue outer;
                    }
                }
            }
            bonusOffset = 2;
            // Starts the selection on the middle choice.
            GameCanvas.menuSelection = rowCount / 2;
            return;
        }
    }

    /**
     * Writes the cells of target and next for one rule. Mode 12 splits each present cell at random
     * between target and next. Mode 13 keeps present cells in target and may fill empty cells with
     * new values in both. Any other mode copies the cells to both arrays.
     */
    private static void mutateRow(int[] source, int mode,
                                  int[] target, int[] next) {
        int[] copy = new int[4];
        // The copy is needed because callers pass the same array as source and target. Reads must
        // not see cells already overwritten.
        System.arraycopy(source, 0, copy, 0, 4);
        for (int i = 0; i < 4; i++) {
            int[] dest;
            int idx;
            int val;
            block:
            {
                int[] arr;
                int pos;
                int item;
                if (copy[i] < 0) {
                    if (mode == 12) {
                        target[i] = -1;
                        dest = next;
                        idx = i;
                        val = -1;
                        break block;
                    }
                    if (mode == 13) {
                        if (GameCanvas.randomRange(0, 1) == 0) {
                            int cellValue = randomCell(i);
                            target[i] = cellValue;
                            dest = next;
                            idx = i;
                            val = cellValue;
                            break block;
                        }
                        target[i] = -1;
                        dest = next;
                        idx = i;
                        val = -1;
                        break block;
                    }
                    arr = target;
                    pos = i;
                    item = copy[i];
                } else if (mode == 12) {
                    // There is a half chance the cell stays in this column and is cleared from the
                    // next one. Otherwise it moves to the next column.
                    if (GameCanvas.randomRange(0, 1) == 0) {
                        target[i] = copy[i];
                        dest = next;
                        idx = i;
                        val = -1;
                        break block;
                    }
                    arr = target;
                    pos = i;
                    item = -1;
                } else {
                    if (mode == 13) {
                        target[i] = copy[i];
                        dest = next;
                        idx = i;
                        val = -1;
                        break block;
                    }
                    arr = target;
                    pos = i;
                    item = copy[i];
                }
                arr[pos] = item;
                dest = next;
                idx = i;
                val = copy[i];
            }
            dest[idx] = val;
        }
    }

    private static void startBoard() {
        GameCanvas.elapsedMs = 0;
        buildBoard();
    }

    private static void drawBoard() {
        // Centres the columns around x = 240. Each column is followed by a rule icon 72 pixels to
        // its right, so columns are 144 pixels apart.
        int x = 240 - 145 * (columns.length - 1) / 2;
        int spacing = 0;
        for (int i = 0; i < columns.length; i++) {
            // The answer column shows a placeholder until state 7 reveals it.
            if (i != cursor || GameCanvas.subState == 7) {
                drawRow(columns[i], x, 240);
            } else {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 15, x, 240, 0, 0, 0);
            }
            GameCanvas.canvasGraphics.setColor(11579568);
            GameCanvas.canvasGraphics.drawRect(x - 51,
                    189, 101, 101);
            int nextX = x + 72;
            if (i < rowValues.length) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, rowValues[i], nextX,
                        240, 0, 0, 0);
            }
            x = nextX + 72;
        }
        int y = 240 - 150 * (colorGrid.length - 1) / 2;
        for (int i = 0; i < colorGrid.length; i++) {
            int rowY = 600;
            int tag;
            int frame;
            if (i != GameCanvas.menuSelection || GameCanvas.subState == 8) {
                tag = 18;
                frame = tag;
            } else if (GameCanvas.subState != 7) {
                // Blinks the highlight on the selected choice, with about half of each 33-tick
                // cycle on each frame.
                frame = (GameCanvas.animClock % 33) < 16 ? 16 : 17;
            } else {
                tag = 19;
                frame = tag;
            }
            if (GameCanvas.subState == 8) {
                int picked;
                if (i == pendingCount) {
                    picked = 17;
                } else {
                    // In state 8, wrong choices slide down while the correct one stays
                    // highlighted.
                    rowY = 600 + bonusOffset;
                    picked = -1;
                }
                frame = picked;
            }
            if (frame != -1) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, frame, y, rowY, 0, 0, 0);
            }
            drawRow(colorGrid[i], y, rowY);
            GameCanvas.setBoxWithFlag(i, y - 53,
                    rowY - 52, 107, 104, 8);
            y += 150;
        }
        if (GameCanvas.subState == 8) {
            // The slide grows by 80% per frame with integer truncation: 2, 3, 5, 9, 16, and so on.
            bonusOffset = bonusOffset * 180 / 100;
        }
        drawCenteredText(GameCanvas.strings[607], 424);
    }

    private static int[] randomRow() {
        int[] row = new int[4];
        for (int i = 0; i < 4; i++) {
            row[i] = randomCell(i);
        }
        return row;
    }

    private static int randomCell(int i) {
        int value;
        // Encodes variant * 4 + position, so each position has its own set of frames. A variant of
        // -1 gives a negative value, which is normalised to -1 (empty). For example, with
        // variantCount 3 and i = 2, the results are -1, 2, 6 or 10.
        if ((value = GameCanvas.randomRange(-1, variantCount - 1) * 4 + i)
                < 0) {
            value = -1;
        }
        return value;
    }

    private static void drawRow(int[] row, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int cell;
            // Negative cells are empty and are not drawn.
            if ((cell = row[i]) >= 0) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, cell, x, y, 0,
                        0, 0);
            }
        }
    }

    public static void dispatchState(int state) {
        if (state == 0) {
            GameCanvas.lastRegion = 9;
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();

            try {
                String string = pathSeparator + "levels";
                // Each table is 100 bytes, taken at consecutive offsets starting at 1666.
                dataBlock = ResourceLoader.loadBytes(string, 1666, 100);
                levelBytesB = ResourceLoader.loadBytes(string, 1766, 100);
                heights = ResourceLoader.loadBytes(string, 1866, 100);
                colors = ResourceLoader.loadBytes(string, 1966, 100);
                variants = ResourceLoader.loadBytes(string, 2066, 100);
            } catch (Exception exception) {
                // Any read failure is turned into this unchecked error, which stops the game
                // setup.
                throw new RuntimeException("levels.dat not found");
            }

            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
        }

        if (state == 1) {
            GameCanvas.subState = GameCanvas.nextScreen;
            ++lastAction;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }

            switch (GameCanvas.subState) {
                case 0: {
                    if (GameCanvas.updateMenuState()) {
                        setState2(2);
                    }
                    break;
                }
                case 2: {
                    if (GameCanvas.tickIntroTimer()) {
                        setState2(3);
                    }
                    break;
                }
                case 7: case 8: {
                    if (GameCanvas.tickEndTimer()) {
                        setState2(3);
                    }
                    break;
                }
                case 3: {
                    // The difficulty value is level*9/100, for example level 50 gives 4.
                    GameCanvas.dataTableInts[1] = GameCanvas.levelValue * 9 / 100;
                    startBoard();
                    setState2(4);
                    break;
                }
                case 1: {
                    int elapsed = GameCanvas.dataTableInts[2];
                    int elapsedTick = elapsed;
                    elapsed = (int) (elapsedTick + GameCanvas.frameDelta);
                    GameCanvas.dataTableInts[2] = elapsed;
                    if (elapsed >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                }
                case 4:
                    setState2(9);
                    break;
                case 9:
                    updateResult();
                    break;
            }
        }

        if (state == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[1]);
            GameCanvas.updateTimerDisplay();
            if ((GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                drawBoard();
            }

            if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }

            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }

        if (state == 3) {
            dataBlock = null;
            levelBytesB = null;
            heights = null;
            colors = null;
            variants = null;
            // Frees the board data.
            columns = (int[][]) null;
            rowValues = null;
            colorGrid = (int[][]) null;
        }
    }

    private static void setNextPhase(int nextPhase) {
        GameCanvas.nextScreen = nextPhase;
        blinkTick = -1;
    }

    private static void updatePlayer() {
        if (GameCanvas.debugMode) {
            GameCanvas.handleKeyInput(7);
        }

        if (GameCanvas.dataTableInts[9] != 0 && GameCanvas.dataTableInts[11] != 0) {
            // Only while the view has settled (flags 9 and 11): a rotate key starts a new turn,
            // clears the settled flag and movement speed, and counts a move in slot 6. Slot 21 is
            // a press offset that drawMaze eases back to zero for the button art.
            if ((GameCanvas.heldKeys & 65600) != 0) {
                GameCanvas.dataTableInts[21] = 5;
                GameCanvas.dataTableInts[9] = 0;
                GameCanvas.dataTableInts[10] = 0;
                GameCanvas.dataTableInts[8]--;
                if (GameCanvas.dataTableInts[8] < 0) {
                    // Stepping back from heading 0 wraps to the last index, 3.
                    GameCanvas.dataTableInts[8] += angleSteps.length;
                }
                GameCanvas.dataTableInts[6]++;
            }

            if ((GameCanvas.heldKeys & 32784) != 0) {
                GameCanvas.dataTableInts[21] = -5;
                GameCanvas.dataTableInts[9] = 0;
                GameCanvas.dataTableInts[10] = 0;
                GameCanvas.dataTableInts[8] = (GameCanvas.dataTableInts[8] + 1) % angleSteps.length;
                GameCanvas.dataTableInts[6]++;
            }
        }

        // Turn towards the target heading along the shorter way (411774 is a full turn)
        int target = angleSteps[GameCanvas.dataTableInts[8]];
        int delta = target - GameCanvas.dataTableInts[5];
        // delta is wrapped into the half-turn range (-205887..205887] so the heading always turns
        // the shorter way; 411774 is a full turn and 205887 half of it.
        if (delta > 205887) {
            delta += -411774;
        } else if (delta < -205887) {
            delta += 411774;
        }

        // The step is a fifth of the remaining angle plus a small fixed floor, so the turn slows
        // as it nears the target yet still finishes; once the gap is no larger than the step, the
        // heading snaps to the target.
        int step = multiplyFixed(Math.abs(delta), divideInts(1, 5))
            + divideInts(1, 20);
        if (Math.abs(delta) <= step) {
            GameCanvas.dataTableInts[5] = target;
            GameCanvas.dataTableInts[9] = 1;
        } else if (delta > 0) {
            GameCanvas.dataTableInts[5] = (GameCanvas.dataTableInts[5] + step) % 411774;
        } else if ((GameCanvas.dataTableInts[5] -= step) < 0) {
            GameCanvas.dataTableInts[5] += 411774;
        }

        // Once the maze has settled, slide the player until a wall or the exit stops it
        if (GameCanvas.dataTableInts[9] != 0 && GameCanvas.dataTableInts[11] != 0) {
            int[] oldPlayer = new int[2];
            // Repeats single-cell moves until a pass leaves the cell unchanged; each "continue"
            // jumps to the loop condition, which then sees no movement and ends the slide.
            do {
                oldPlayer[0] = playerCell[0];
                oldPlayer[1] = playerCell[1];
                // On the exit tile, flag 12 is set and the cell is left unchanged, so the slide
                // stops there.
                if ((mazeTiles[playerCell[0]][playerCell[1]] & 4) != 0) {
                    GameCanvas.dataTableInts[12] = 1;
                } else if (GameCanvas.dataTableInts[8] == 0) {
                    if (playerCell[1] >= GameCanvas.dataTableInts[20] - 1
                        || (mazeTiles[playerCell[0]][playerCell[1] + 1] & 1) != 0) {
                        continue;
                    }
                    ++playerCell[1];
                } else if (GameCanvas.dataTableInts[8] == 1) {
                    if (playerCell[0] <= 0
                        || (mazeTiles[playerCell[0]][playerCell[1]] & 2) != 0) {
                        continue;
                    }
                    --playerCell[0];
                } else if (GameCanvas.dataTableInts[8] == 2) {
                    if (playerCell[1] <= 0
                        || (mazeTiles[playerCell[0]][playerCell[1]] & 1) != 0) {
                        continue;
                    }
                    --playerCell[1];
                } else {
                    // Any heading other than 0..3 also ends the slide.
                    if (GameCanvas.dataTableInts[8] != 3
                        || playerCell[0] >= GameCanvas.dataTableInts[19] - 1
                        || (mazeTiles[playerCell[0] + 1][playerCell[1]] & 2) != 0) {
                        continue;
                    }
                    ++playerCell[0];
                }
            } while (oldPlayer[0] != playerCell[0] || oldPlayer[1] != playerCell[1]);
        }

        // Flag 11 is set here and cleared by any axis that still has to travel, so it ends as "the
        // marker has reached its cell on both axes".
        GameCanvas.dataTableInts[11] = 1;
        int originX = -GameCanvas.dataTableInts[19] / 2;
        int originY = -GameCanvas.dataTableInts[20] / 2;

        for (int axis = 0; axis < 2; axis++) {
            int cell = playerCell[axis];
            if (axis == 0) {
                cell += originX;
            } else {
                cell += originY;
            }

            int target2 = toFixed(cell) + divideInts(1, 2);
            // A negative speed (set to -1 by initMaze) snaps the marker straight to its cell
            // instead of easing it there.
            if (GameCanvas.dataTableInts[10] >= 0) {
                if (bonusBase[axis] < target2) {
                    GameCanvas.dataTableInts[11] = 0;
                    bonusBase[axis] += GameCanvas.dataTableInts[10];
                    // Clamps so the marker never overshoots its target cell in either direction.
                    if (bonusBase[axis] > target2) {
                        bonusBase[axis] = target2;
                    }
                } else if (bonusBase[axis] > target2) {
                    GameCanvas.dataTableInts[11] = 0;
                    bonusBase[axis] -= GameCanvas.dataTableInts[10];
                    if (bonusBase[axis] < target2) {
                        bonusBase[axis] = target2;
                    }
                } else {
                    bonusBase[axis] = target2;
                }
            } else {
                bonusBase[axis] = target2;
            }
        }

        // The round is won only once the marker has stopped on the exit cell.
        if (GameCanvas.dataTableInts[11] != 0 && GameCanvas.dataTableInts[12] != 0) {
            GameCanvas.playRound(true);
            setNextPhase(7);
        }

        // When movement ends, slot 13 restarts an animation run: 9 for stopping on the exit, 2
        // otherwise; drawMaze advances it each frame.
        if (GameCanvas.dataTableInts[11] != 0) {
            if (GameCanvas.dataTableInts[10] != 0) {
                if (GameCanvas.dataTableInts[12] != 0) {
                    GameCanvas.dataTableInts[13] = 9;
                } else {
                    GameCanvas.dataTableInts[13] = 2;
                }
            }
            GameCanvas.dataTableInts[10] = 0;
        } else {
            // Speed grows with frame time while moving, so the marker accelerates until it
            // arrives.
            GameCanvas.dataTableInts[10] += divideInts((int) GameCanvas.frameDelta, 400);
        }
    }

    private static void initMaze() {
        if (angleSteps == null) {
            // Four headings as 16.16 fixed-point radians
            angleSteps = new int[] { 0, 102943, 205887, 308829 };
        }

        GameCanvas.elapsedMs = 0;
        if (rotationMatrix == null) {
            rotationMatrix = new int[2][2];
            playerCell = new int[2];
            bonusBase = new int[2];
        }

        setRotation(0, angleStep);
        // Slot 22 holds the maze index; it never drops below the current level, and dispatchFrame
        // raises it after each win.
        if (GameCanvas.dataTableInts[22] < GameCanvas.levelValue) {
            GameCanvas.dataTableInts[22] = GameCanvas.levelValue;
        }

        // Speed -1 makes the first updatePlayer place the marker on its cell without easing.
        GameCanvas.dataTableInts[10] = -1;
        GameCanvas.dataTableInts[12] = 0;
        GameCanvas.dataTableInts[11] = 0;
        GameCanvas.dataTableInts[6] = 0;

        loadMaze(GameCanvas.dataTableInts[22]);

        GameCanvas.dataTableInts[8] = 0;
        GameCanvas.dataTableInts[5] = 0;
        GameCanvas.dataTableInts[13] = 1;
        GameCanvas.dataTableInts[21] = 0;
    }

    /**
     * Stream layout: a maze count byte, then per maze a length byte, one more byte, width, height,
     * width*height tile characters row by row, then start x, y and exit x, y.
     */
    private static void loadMaze(int mazeIndex) {
        try {
            System.out.println("LOADING MAZE: " + mazeIndex);
            InputStream inputStream = "".getClass().getResourceAsStream(pathSeparator + "mazes");
            int count = inputStream.read();
            // The index wraps by the stored count, so a high level reuses mazes; a count of 0
            // throws ArithmeticException, which this catch block does not handle.
            int skipMazes = mazeIndex % count;
            if (skipMazes > count) {
                skipMazes = GameCanvas.randomRange(67, count - 1);
            }

            // Each stored maze starts with its length in bytes
            for (int m = 0; m < skipMazes; m++) {
                int toSkip = inputStream.read();

                // skip may skip fewer bytes than asked, so it loops until the whole record is
                // passed.
                while (true) {
                    long skipped;
                    if ((skipped = inputStream.skip((long) toSkip)) >= (long) toSkip) {
                        break;
                    }

                    toSkip = (int) ((long) toSkip - skipped);
                }
            }

            // This byte is read and ignored.
            inputStream.read();
            GameCanvas.dataTableInts[19] = inputStream.read();
            GameCanvas.dataTableInts[20] = inputStream.read();
            mazeTiles = new byte[GameCanvas.dataTableInts[19]][GameCanvas.dataTableInts[20]];

            // Tile bits: 1 = wall on the lower-y edge, 2 = wall on the lower-x edge, 4 = exit
            for (int row = 0; row < GameCanvas.dataTableInts[20]; ++row) {
                for (int col = 0; col < GameCanvas.dataTableInts[19]; ++col) {
                    int tile = 0;
                    // '+' sets both wall bits and '-' or '|' set one; any other character leaves
                    // the cell open.
                    switch ((char) inputStream.read()) {
                        case '+':
                            tile = 3;
                            break;
                        case '-':
                            tile = 1;
                            break;
                        case '|':
                            tile = 2;
                            break;
                        default:
                            break;
                    }

                    // Tiles are indexed [x][y] while the file is stored row by row.
                    mazeTiles[col][row] = (byte) tile;
                }
            }

            playerCell[0] = inputStream.read();
            playerCell[1] = inputStream.read();
            int exitX = inputStream.read();
            int exitY = inputStream.read();
            // A start or exit position outside the grid throws ArrayIndexOutOfBoundsException.
            mazeTiles[exitX][exitY] |= 4;
            inputStream.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    /**
     * The four quarter-turn angles use exact unit vectors instead of cosFixed and sinFixed; the matrix
     * is a rotation by i scaled by factor.
     */
    private static void setRotation(int i, int factor) {
        int xdx;
        int xdy;
        if (i == 0) {
            xdx = angleStep;
            xdy = 0;
        } else if (i == 102943) {
            xdx = 0;
            xdy = angleStep;
        } else if (i == 205887) {
            xdx = -angleStep;
            xdy = 0;
        } else if (i == 308829) {
            xdx = 0;
            xdy = -angleStep;
        } else {
            xdx = cosFixed(i);
            xdy = sinFixed(i);
        }

        int xdy2 = xdy;
        int m00 = multiplyFixed(factor, xdx);
        int m10 = multiplyFixed(factor, xdy2);
        rotationMatrix[0][0] = m00;
        rotationMatrix[1][0] = m10;
        rotationMatrix[0][1] = -m10;
        rotationMatrix[1][1] = m00;
    }

    private static void rotateVector(int[] point) {
        rotateVectorTo(point, point);
    }

    /**
     * x and y are read first, so source and result may be the same array.
     */
    private static void rotateVectorTo(int[] source, int[] result) {
        int x = source[0];
        int y = source[1];
        result[0] = multiplyFixed(rotationMatrix[0][0], x) + multiplyFixed(rotationMatrix[1][0], y);
        result[1] = multiplyFixed(rotationMatrix[0][1], x) + multiplyFixed(rotationMatrix[1][1], y);
    }

    private static void projectSegment(int[] from, int[] to) {
        int x1 = toInt(from[0]);
        int y1 = toInt(from[1]);
        int x2 = toInt(to[0]);
        int y2 = toInt(to[1]);
        drawWallLine(
            x1 + GameCanvas.dataTableInts[3],
            y1 + GameCanvas.dataTableInts[4],
            x2 + GameCanvas.dataTableInts[3],
            y2 + GameCanvas.dataTableInts[4]
        );
    }

    /**
     * animationFrame is not used; the frame comes from useMonster and slot 13.
     */
    private static void drawMarker(int[] point, int animationFrame, boolean useMonster) {
        int x = toInt(point[0]) + GameCanvas.dataTableInts[3];
        int y = toInt(point[1]) + GameCanvas.dataTableInts[4];
        Sprite sprite;
        Graphics graphics;
        int frame;

        if (useMonster) {
            sprite = GameCanvas.groupCSprites[0];
            graphics = GameCanvas.canvasGraphics;
            frame = 0;
        } else {
            if (GameCanvas.dataTableInts[13] < 9 || GameCanvas.dataTableInts[13] > 14) {
                y += 3;
            }
            sprite = GameCanvas.groupCSprites[0];
            graphics = GameCanvas.canvasGraphics;
            frame = GameCanvas.dataTableInts[13];
        }

        sprite.drawGlyph(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws a dark line on both sides of the light wall line, offset across its main direction,
     * making the wall three pixels wide.
     */
    private static void drawWallLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        GameCanvas.canvasGraphics.setColor(0);
        if (Math.abs(dy) > Math.abs(dx)) {
            GameCanvas.canvasGraphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            GameCanvas.canvasGraphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        } else {
            GameCanvas.canvasGraphics.drawLine(x1, y1 - 1, x2, y2 - 1);
            GameCanvas.canvasGraphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        }

        GameCanvas.canvasGraphics.setColor(14211288);
        GameCanvas.canvasGraphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawMaze() {
        // The view is centred at 240, 320.
        GameCanvas.dataTableInts[3] = 240;
        GameCanvas.dataTableInts[4] = 320;
        GameCanvas.dataTableInts[14] = GameCanvas.difficulty == 2 ? 1 : 0;
        if (GameCanvas.dataTableInts[14] != 0) {
            // Wobble the view: random jitter plus a slow circular sway
            GameCanvas.dataTableInts[15] = 1;
            GameCanvas.dataTableInts[18] = 5;
            GameCanvas.dataTableInts[17] = 500;
            // With slot 15 at 1 the jitter is up to 1% of 480, i.e. ±4 pixels; the sway radius is
            // 5% of 480 = 24 pixels.
            int max = 480 * GameCanvas.dataTableInts[15] / 100;
            GameCanvas.dataTableInts[3] += GameCanvas.randomRange(-max, max);
            GameCanvas.dataTableInts[4] += GameCanvas.randomRange(-max, max);

            int[] tmp = new int[2];
            tmp[0] = toFixed(480 * GameCanvas.dataTableInts[18] / 100);
            setRotation(GameCanvas.dataTableInts[16], angleStep);
            rotateVector(tmp);
            GameCanvas.dataTableInts[3] += toInt(tmp[0]);
            GameCanvas.dataTableInts[4] += toInt(tmp[1]);
            GameCanvas.dataTableInts[16] += divideInts((int) GameCanvas.frameDelta, GameCanvas.dataTableInts[17]);
            // The sway angle keeps turning with frame time and wraps at a full turn.
            GameCanvas.dataTableInts[16] %= 411774;
        }

        // Rotates the maze by the current heading and scales each cell to 52 units.
        setRotation(GameCanvas.dataTableInts[5], toFixed(52));

        int[] currentTRN = new int[2];
        int[] currentTRM = new int[2];
        int[] currentBRN = new int[2];
        int[] currentBRM = new int[2];
        int[] globalPos = new int[2];

        // Cell coordinates are shifted by half the grid so the maze rotates around its centre; for
        // a width of 9 the x offset is -4.
        int originX = -GameCanvas.dataTableInts[19] / 2;
        int originY = -GameCanvas.dataTableInts[20] / 2;

        int x;
        int y;

        int j;
        for (x = 0; x < GameCanvas.dataTableInts[19]; ++x) {
            for (y = 0; y < GameCanvas.dataTableInts[20]; ++y) {
                j = (mazeTiles[x][y] & 1) != 0 ? 1 : 0;
                int rt = (mazeTiles[x][y] & 2) != 0 ? 1 : 0;
                int ii = (mazeTiles[x][y] & 4) != 0 ? 1 : 0;

                currentTRN[0] = toFixed(x + 0 + originX);
                currentTRN[1] = toFixed(y + 0 + originY);
                currentTRM[0] = toFixed(x + 1 + originX);
                currentTRM[1] = toFixed(y + 0 + originY);
                currentBRN[0] = toFixed(x + 0 + originX);
                currentBRN[1] = toFixed(y + 1 + originY);
                currentBRM[0] = toFixed(x + 1 + originX);
                currentBRM[1] = toFixed(y + 1 + originY);
                // The exit marker is placed half a cell in, so it sits at the cell centre.
                globalPos[0] = currentTRN[0] + divideInts(1, 2);
                globalPos[1] = currentTRN[1] + divideInts(1, 2);

                rotateVector(currentTRN);
                rotateVector(currentTRM);
                rotateVector(currentBRN);
                rotateVector(currentBRM);
                rotateVector(globalPos);
                GameCanvas.canvasGraphics.setColor(0);

                if (j != 0) {
                    projectSegment(currentTRN, currentTRM);
                }

                if (rt != 0) {
                    projectSegment(currentTRN, currentBRN);
                }

                if (ii != 0) {
                    GameCanvas.canvasGraphics.setColor(0);
                    drawMarker(globalPos, 24 - (int) (GameCanvas.frameTime % 800L * 3L / 800L), true);
                }
            }
        }

        if (GameCanvas.dataTableInts[10] >= 0) {
            int[] pos = new int[2];
            pos[0] = bonusBase[0];
            pos[1] = bonusBase[1];
            rotateVector(pos);
            GameCanvas.canvasGraphics.setColor(16711680);
            drawMarker(pos, 17, false);
            GameCanvas.canvasGraphics.setColor(16777215);
        }

        // Slot 13 runs frames 2..8 then returns to 1; the exit run 9..14 stops at 14.
        if (GameCanvas.dataTableInts[13] >= 2 && GameCanvas.dataTableInts[13] < 8) {
            ++GameCanvas.dataTableInts[13];
        } else if (GameCanvas.dataTableInts[13] == 8) {
            GameCanvas.dataTableInts[13] = 1;
        } else if (GameCanvas.dataTableInts[13] >= 9 && GameCanvas.dataTableInts[13] < 14) {
            ++GameCanvas.dataTableInts[13];
        }

        // The pressed-button offset in slot 21 shifts the left or right button art, depending on
        // its sign.
        x = 25 + (GameCanvas.dataTableInts[21] < 0 ? -GameCanvas.dataTableInts[21] : 0);
        y = 455 + (GameCanvas.dataTableInts[21] > 0 ? -GameCanvas.dataTableInts[21] : 0);
        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 15, x, 600, 0, 0, 0);
        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 16, y, 600, 0, 0, 0);
        GameCanvas.setBoxWithFlagAndType(0, x - 50, 501, 182, 198, 1, 3);
        GameCanvas.setBoxWithFlagAndType(1, y - 82 - 50, 501, 182, 198, 1, 4);
        if (GameCanvas.dataTableInts[21] > 0) {
            GameCanvas.dataTableInts[21]--;
        } else if (GameCanvas.dataTableInts[21] < 0) {
            GameCanvas.dataTableInts[21]++;
        }

        drawCenteredText(GameCanvas.strings[609], 720);
    }

    public static void dispatchFrame(int mode) {
        if (mode == 0) {
            // 23 slots are needed; slot 22 is the highest index used.
            GameCanvas.dataTableInts = new int[23];
            GameCanvas.startNewRound();
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
            GameCanvas.dataTableInts[22] = 0;
        }

        if (mode == 1) {
            GameCanvas.subState = GameCanvas.nextScreen;
            ++blinkTick;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }

            switch (GameCanvas.subState) {
                case 0: {
                    if (GameCanvas.updateMenuState()) {
                        setNextPhase(2);
                    }
                    break;
                }
                case 2: {
                    if (GameCanvas.tickIntroTimer()) {
                        setNextPhase(3);
                    }
                    break;
                }
                case 7: case 8: {
                    if (GameCanvas.tickEndTimer()) {
                        if (GameCanvas.subState == 7) {
                            // Only a win (phase 7) moves to the next maze; a loss replays the same
                            // one.
                            ++GameCanvas.dataTableInts[22];
                        }

                        setNextPhase(3);
                    }
                    break;
                }
                case 3: {
                    initMaze();
                    setNextPhase(4);
                    break;
                }
                case 1: {
                    int elapsed = GameCanvas.dataTableInts[2];
                    int elapsedTick = elapsed;
                    elapsed = (int) (elapsedTick + GameCanvas.frameDelta);
                    GameCanvas.dataTableInts[2] = elapsed;
                    if (elapsed >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                }
                case 4:
                    setNextPhase(9);
                    break;
                case 9:
                    updatePlayer();
                    break;
            }
        }

        if (mode == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[2]);
            GameCanvas.updateTimerDisplay();
            if ((GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                drawMaze();
            }

            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }

            if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }
        }

        // Frees the maze state; initMaze recreates the arrays because they are null.
        if (mode == 3) {
            rotationMatrix = (int[][]) null;
            mazeTiles = (byte[][]) null;
            angleSteps = null;
            playerCell = null;
            bonusBase = null;
        }
    }

    /**
     * Wraps a color name in markup codes; "^6" after the name switches back.
     */
    private static String colorTag(int color) {
        switch (color) {
            case 0xFF0000: return "^" + Integer.toHexString(10) + GameCanvas.strings[251] + "^" + Integer.toHexString(6);
            case 0x00FF00: return "^" + Integer.toHexString(12) + GameCanvas.strings[252] + "^" + Integer.toHexString(6);
            case 0x0000FF: return "^" + Integer.toHexString(2) + GameCanvas.strings[253] + "^" + Integer.toHexString(6);
            case 0xFFFF00: return "^" + Integer.toHexString(4) + GameCanvas.strings[255] + "^" + Integer.toHexString(6);
            case 0xFF00FF: return "^" + Integer.toHexString(3) + GameCanvas.strings[254] + "^" + Integer.toHexString(6);
            case 0xFF8000: return "^" + Integer.toHexString(5) + GameCanvas.strings[256] + "^" + Integer.toHexString(6);
            default: return "???";
        }
    }

    private static int colorIndex(int color) {
        switch (color) {
            case 0xFF0000: return 0;
            case 0x00FF00: return 1;
            case 0x0000FF: return 2;
            case 0xFFFF00: return 3;
            // Magenta maps to 5 and orange to 4, the reverse of the palette order.
            case 0xFF00FF: return 5;
            case 0xFF8000: return 4;
            default: throw new RuntimeException("Invalid color: " + color);
        }
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /**
     * Reduces only from level 50 up; gcd of two zeros gives 0 and would divide by zero.
     */
    private static void reduceFraction() {
        if (GameCanvas.levelValue < 50) {
            return;
        }

        int divisor = gcd(promptDen, promptNum);
        promptDen /= divisor;
        promptNum /= divisor;
    }

    private static void appendPacked(int high, int low) {
        // low must fit in 8 bits, or it overlaps high in the packed value.
        items[itemCount++] = (high << 8) | low;
        pieceTotal += high;
    }

    private static int paletteColor(int index) {
        // Only the low 8 bits of index are used; the palette has 6 entries, so values 6..255
        // throw.
        return colorPalette[index & 0xFF];
    }

	private static void drawStage ()
	{
		int idx=0;
		switch (stageIndex) {
		case 0:
			GameCanvas.canvasGraphics.setClip (0, 0, 480, 800);
			// pieceTotal selects the frame index for the grid cell size. Any total not listed
			// keeps frame 0.
			switch (pieceTotal)
			{
			case 2:idx=0;break;
			case 3:idx=2;break;
			case 4:idx=1;break;
			case 5:idx=8;break;
			case 6:idx=3;break;
			case 8:idx=5;break;
			case 9:idx=4;break;
			case 10:idx=9;break;
			case 12:idx=6;break;
			case 14:idx=11;break;
			case 15:idx=10;break;
			case 16:idx=7;break;
			case 18:idx=12;break;
			case 20:idx=13;break;
			}
			int cum=0;
			for (int i = 0; i < itemCount; i++) {
				// The upper bits of a packed item hold its cell count. paletteColor reads the
				// color from the same int.
				int t = items[i] >> 8;
				
				GameCanvas.groupCSprites[1].setPalette (colorIndex(paletteColor(items[i])));
				for (int j = 0; j < t; j++)
				{
					GameCanvas.groupCSprites[1].drawGlyph (GameCanvas.canvasGraphics, idx, 
							174 + (cum % currentDims[0]) * GameCanvas.groupCSprites[1].getBoundsX (idx),
							184 +(cum / currentDims[0]) * GameCanvas.groupCSprites[1].getBoundsY (idx), 0, 0, 0);
					
					cum++;
				}
			}
			break;
		case 1:
			GameCanvas.canvasGraphics.setClip (0, 0, 480, 800);
			switch (pieceTotal)
			{
				case 4:idx=0;break;
				case 8:idx=1;break;
				case 16:idx=2;break;
			}
			
			// With two pieces, each item is drawn as two fixed frames instead of one frame per
			// cell.
			if (pieceTotal > 2)
			{
				cum=0;
				for (int i = 0; i < itemCount; i++) {
					int t = items[i] >> 8;
					
					GameCanvas.groupCSprites[0].setPalette (colorIndex(paletteColor(items[i])));
					for (int j = 0; j < t; j++)
					{
						GameCanvas.groupCSprites[0].drawFrame (GameCanvas.canvasGraphics,idx, cum, 240, 250, 0,0,0);
						cum++;
					}
				}
			}
			else
			{
				GameCanvas.groupCSprites[0].setPalette (colorIndex(paletteColor(items[0])));
				GameCanvas.groupCSprites[0].drawFrame (GameCanvas.canvasGraphics, 0, 0,240,250, 0,0,0);
				GameCanvas.groupCSprites[0].drawFrame (GameCanvas.canvasGraphics, 0, 1,240,250, 0,0,0);
				GameCanvas.groupCSprites[0].setPalette (colorIndex(paletteColor(items[1])));
				GameCanvas.groupCSprites[0].drawFrame (GameCanvas.canvasGraphics, 0, 2,240,250, 0,0,0);
				GameCanvas.groupCSprites[0].drawFrame (GameCanvas.canvasGraphics, 0, 3,240,250, 0,0,0);
			}
			break;
		case 2:
			GameCanvas.canvasGraphics.setClip (0, 0, 480, 800);
			switch (pieceTotal)
			{
				case 4:idx=0;break;
				case 16:idx=1;break;
			}
			cum=0;
			for (int i = 0; i < itemCount; i++) {
				int t = items[i] >> 8;
				
				GameCanvas.groupCSprites[2].setPalette (colorIndex(paletteColor(items[i])));
				for (int j = 0; j < t; j++)
				{
					 GameCanvas.groupCSprites[2].drawFrame (GameCanvas.canvasGraphics,idx, cum, 240, 250, 0,0,0);
					cum++;
				}
			}
			break;
		}
	}
	
	private static void resetLevel ()
	{
		itemCount=0;
		pieceTotal=0;
		resetEntries ();
		fixedSlot=-1;
	}
	private static void setDisplayMode(int mode) {
		GameCanvas.nextScreen = mode;
		elapsedTicks = -1L;
	}

	// a wrong answer must differ from the right one and not be a whole number
	private static boolean tryMove (boolean selected)
	{
		// The candidate must not equal the right fraction, checked by comparing divideInts values
		// before it is reduced. It must also not be 1 or a whole number, so the candidate is
		// rejected when promptDen equals promptNum or promptDen divides evenly by promptNum. When
		// selected is false, the candidate must also be below 1.
		if (promptDen != promptNum && promptDen % promptNum != 0
				&& divideInts (promptDen, promptNum) != divideInts (toSlot, fromSlot)
				&& (selected || promptDen < promptNum))
		{
			reduceFraction ();
			if (!hasEntry (promptDen, promptNum)) {
				return true;
			}
		}
		return false;
	}
	
	// ---------------- GAME LOOP ----------------

	/* phase: 
	 * 0-init; 
	 1-game logic; 
	 2-draw; 
	 3-exit */
	public static void runPhase (int phase)
	{
		if (phase == 0) {
			GameCanvas.lastRegion = 9;
			GameCanvas.dataTableInts = new int[9];

			GameCanvas.startNewRound ();

			try {
				codeDataA	  = ResourceLoader.loadBytes(pathSeparator + "levels",7062, 99);
				codeDataB	  = ResourceLoader.loadBytes(pathSeparator + "levels", 7161, 99);
				codeDataC	   = ResourceLoader.loadBytes(pathSeparator + "levels", 7260, 99);
				codeDataD	   = ResourceLoader.loadBytes(pathSeparator + "levels", 7359, 99);
				codeDataE	   = ResourceLoader.loadBytes(pathSeparator + "levels", 7458, 99);
				levelScores	   = ResourceLoader.loadBytes(pathSeparator + "levels", 7557, 99);
				levelExtras	   = ResourceLoader.loadBytes(pathSeparator + "levels", 7656, 99);
			} catch (Exception e) {
				throw new RuntimeException ("levels.dat not found");
			}

			GameCanvas.dataTableInts[0] = 0;
			items=new int[20];

			GameCanvas.setupScreenLayout (2,0);

			GameCanvas.dataTableInts[3] = 3999;
		}

		if (phase == 1) {
			GameCanvas.subState = GameCanvas.nextScreen;

			// elapsedTicks goes back to -1 on each mode change, so it reads 0 on the first frame
			// of a new mode.
			elapsedTicks += 1L;

			if (GameCanvas.subState != 1) {
				if (GameCanvas.tickTimer (true)) {
					GameCanvas.nextScreen = 1;
					GameCanvas.subState   = 1;
					GameCanvas.dataTableInts[3] = 0;
					GameCanvas.setPendingPointer (-5,-5);
					GameCanvas.finishRound ();
				}

				GameCanvas.tickGame ();
			}

			switch (GameCanvas.subState)
			{

				case 0:
					if (GameCanvas.updateMenuState ()) {
						setDisplayMode (2);
					}

					break;

				case 2:
					if (GameCanvas.tickIntroTimer ()) {
						setDisplayMode (3);
					}

					break;

				case 1:
					GameCanvas.dataTableInts[3]+=GameCanvas.frameDelta;
					// The pause screen stays until 1500 ms have passed or any key is pressed or
					// released.
					if (GameCanvas.dataTableInts[3] < 1500 && (GameCanvas.heldKeys | GameCanvas.repeatKeys) == 0)
					{
						break;
					}
					GameCanvas.popScreen ();
					break;

				case 3: {
					GameCanvas.elapsedMs = 0;
					// This is integer arithmetic. For example, level 23 gives 23*9/100 = 2.
					GameCanvas.dataTableInts[2] = GameCanvas.levelValue * 9/100;
					resetLevel();
				
					// The stage cycles through as many stages as the level data gives. A value of
					// 0 would throw ArithmeticException.
					stageIndex=(stageIndex+1) % interpolate((byte)(GameCanvas.levelValue+1), codeDataA, codeDataB);
					cellTotal=interpolate((byte)(GameCanvas.levelValue+1), codeDataA, codeDataC);
					colorsInUse=interpolate((byte)(GameCanvas.levelValue+1), codeDataA, codeDataD);
					rowCount2=interpolate((byte)(GameCanvas.levelValue+1), codeDataA, codeDataE);
					swapsLeft=interpolate((byte)(GameCanvas.levelValue+1), codeDataA, levelScores);
					pairsLeft=interpolate((byte)(GameCanvas.levelValue+1), codeDataA, levelExtras);

					// colorsInUse is capped so that a color index never runs past colorPalette.
					if (colorsInUse>colorPalette.length) colorsInUse=(byte)colorPalette.length;

					// largest layout of this stage that still fits cellTotal
					int i;
					// Layouts are assumed to be listed in growing cell count. The loop stops at
					// the first layout that is too large, then steps back one to the last that
					// fits. When even the first layout is too large, index 0 is still used.
					for (i = 0; i < sizeRatios[stageIndex].length; i++) {
						currentDims = sizeRatios[stageIndex][i];
						cellCount = currentDims[0] * currentDims[1];
						if (cellCount>cellTotal) {
							break;
						}
					}
					if (i>0) {
						i--;
					}
					currentDims = sizeRatios[stageIndex][i];
					cellCount = currentDims[0] * currentDims[1];

					// split the cells into runs of distinct colors
					long _c = 0;
					int row2=0;
					int cum=0;
					// Each run takes n of the remaining cells and a color not used by an earlier
					// run, tracked as a bitmask in _c. Once cum reaches colorsInUse-1, the run
					// takes every cell left. This keeps the number of runs within the colors
					// available, so the do-loop can always find a free color.
					for (int left = cellCount ; left>0 ; ){
						int t=0;int n=0;
						do {
							// When colorsInUse is 0, the modulo divides by zero. The level data
							// must supply at least one color.
							t = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (colorsInUse - 1 - 0 + 1)+0;
							
							if (cum == colorsInUse-1 && left>0) n = left;
							else if (left == 1) n = 1;
							else n = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (left-1 - 1 + 1)+1;
						} while ((_c & (1 << t)) != 0);
						cum++;
						
						appendPacked(n,t);
						left-=n;
						_c|=(1 << t);
					}
					// The target run whose fraction is asked for. toSlot/fromSlot then hold its
					// share as numerator over total cells. For example, 3 cells of a 12-cell grid
					// gives 3/12.
					chosenSlot	   = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (itemCount - 1 - 0 + 1)+0;
					_c	   = 0;
					fixedSlot	  = -1;
					toSlot = items[chosenSlot]>>8;
					fromSlot = pieceTotal;
					configureList (0, 555, 65, 122, (480 - (rowCount2 * 65 + 6)) / (rowCount2 + 1) - 0, 0, 65280, 3234923, 4622781,
							12969983, 0, GameCanvas.panels[3], 4, GameCanvas.panels[3], 4, -1);

					// fill the answer buttons; the one at fixedSlot holds the right fraction
					for (int option = 0; option<rowCount2; option++)
					{
						// Draws a button index not yet used this round. The loop only ends while
						// rowCount2 is at most 32, because _c is tested as an int mask.
						do {
							row2 = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (rowCount2 - 1 - 0 + 1)+0;
						} while ((_c & (1 << row2)) != 0);

						_c	  |= (1 << row2);

						// The first drawn index becomes fixedSlot. The right fraction is then
						// written when option equals that index.
						if (fixedSlot == -1) {
							fixedSlot = row2;
						}

						if (option != fixedSlot) {
							// Wrong answers come first from swapsLeft, which keep the right
							// numerator. Then they come from pairsLeft, which keep the right
							// denominator. Any answers left get a random numerator and
							// denominator. Each upper bound grows by one per retry, so the search
							// keeps widening until tryMove accepts a pair.
							if (swapsLeft-->0) {
								promptDen=toSlot;
								cum=1;
								do {
									promptNum = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-2+1)+2;
									cum++;
								} while (promptNum==fromSlot || !tryMove(true));
							}
							else if (pairsLeft-->0){
								promptNum=fromSlot;
								cum=1;
								do {
									promptDen = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-1+1)+1;
									cum++;
								} while (promptDen==toSlot || !tryMove(true));
							}
							else {
								cum=1;
								do {
									promptDen = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-1+1)+1;
									promptNum = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-2+1)+2;
									cum++;
								} while (promptDen==toSlot || promptNum==fromSlot || !tryMove(true));
							}
						}
						else {
							promptDen = toSlot;
							promptNum = fromSlot;
							reduceFraction ();
						}
						addKeyEntry (promptDen, promptNum);
					}

					GameCanvas.menuSelection=rowCount2 >> 1;
					setDisplayMode(9);
				
					break;
				}

				case 9:  {
					if (GameCanvas.debugMode) {
						GameCanvas.handleKeyInput (7);
					}

					GameCanvas.updateSelectionIndex (0, rowCount2);
					if ((GameCanvas.heldKeys & 0x40020) != 0)
					{
						if (GameCanvas.isSelected (fixedSlot))
						{
							setDisplayMode (7);
						}
						else
						{
							setDisplayMode (8);
						}
					}
				}

				break;

				case 7:
				case 8:
				 if (GameCanvas.tickEndTimer ()){
					setDisplayMode (3);
				}

				break;

				case 4:
				
				setDisplayMode(9);
				break;
			}

		}

		if (phase == 2) {
			GameCanvas.drawMessage (GameCanvas.canvasGraphics,GameCanvas.strings[3]);
			GameCanvas.updateTimerDisplay ();
			// The round is drawn in every mode except 0, 1 and 2. Result modes 7 and 8 also draw
			// their overlay.
			if (GameCanvas.subState!=2 && GameCanvas.subState!=1 && GameCanvas.subState!=0 ||
			GameCanvas.subState==7 || GameCanvas.subState==8) {
				drawStage ();
				// status text
				GameCanvas.panels[0].setPalette (6);
				drawCenteredText (GameCanvas.replaceFirst (GameCanvas.strings[232], "%1", colorTag (paletteColor (items[chosenSlot]))), 425);
				drawList (false);
			}
			 else if (GameCanvas.subState==1) { GameCanvas.drawScorePanel (); }
			 else if (GameCanvas.subState==0) { GameCanvas.drawScreen (); }
			else { GameCanvas.drawScoreDialog (GameCanvas.introTimer); }

			if (GameCanvas.subState == 7) {
				GameCanvas.drawPopup (true);
			} else if (GameCanvas.subState == 8) {
				GameCanvas.drawPopup (false);
			}

			if (GameCanvas.subState > 0) {
				GameCanvas.drawNumberBadge ();
			}

		}

		if (phase == 3) {
			items=null;
			codeDataA	  = null;
			codeDataB	  = null;
			codeDataC	   = null;
			codeDataD	   = null;
			codeDataE	   = null;
			levelScores	   = null;
			levelExtras	   = null;
		}
	}

	private static int setNibble (int v,int slot,int bin)
	{
		// Each slot is one 4-bit field: slot 0 is bits 0-3 and slot 3 is bits 12-15. For example,
		// setNibble(0, 2, 5) gives 0x500. The bin value is not masked, so a value over 15 spills
		// into the next slot.
		int slotShift = slot << 2;
		int r = 0;
		r = (v) & ~(15 << slotShift);
		r |= (bin << slotShift);
		return r;
	}
	private static int getNibble (int v,int slot)
	{
		int slotShift = slot << 2;
		// Arithmetic shift followed by the mask, so the result is always 0..15 even when v is
		// negative.
		return (v >> slotShift) & 15;
	}
	private static int sumNibbles (int v)
	{
		int r=0;
		// Only slots 0..3 are summed, so a packed value holds at most four digits. The equal,
		// greater and less comparisons below compare these sums.
		for (int i = 0; i < 4; i++) {
			r += getNibble (v,i);
		}
		return r;
	}
	private static boolean nibblesEqual (int v1,int v2)
	{
		return sumNibbles(v1) == sumNibbles(v2); 
	}
	private static boolean nibblesGreater (int v1,int v2)
	{
		return sumNibbles(v1) > sumNibbles(v2); 
	}
	private static boolean nibblesLess (int v1,int v2)
	{
		return sumNibbles(v1) < sumNibbles(v2); 
	}
	// bubble sort nibbles, compare
	private static boolean sameSortedNibbles (int v1, int v2) {
		// Codes with different digit sums can never hold the same digits, so sorting is skipped
		// for them.
		if (sumNibbles (v1) != sumNibbles (v2)) return false;

		// Each pass pushes the largest nibble to the end of the shrinking range. The loop stops
		// early once a pass makes no swap. Unused slots are 0 and sort to the front, so two codes
		// with the same digits in any order become equal.
		for (int i = 3, b = 1; i != 0 && b != 0; i--) {
			b = 0;
			for (int j = 0; j < i; j++) {
				int t1 = getNibble (v1, j);
				int t2 = getNibble (v1, j+1);
				if (t1 > t2) {
					v1 = setNibble (v1, j, t2);
					v1 = setNibble (v1, j+1, t1);
					b++;
				}
			}
		}
		for (int i = 3, b = 1; i != 0 && b != 0; i--) {
			b = 0;
			for (int j = 0; j < i; j++) {
				int t1 = getNibble (v2, j);
				int t2 = getNibble (v2, j+1);
				if (t1 > t2) {
					v2 = setNibble (v2, j, t2);
					v2 = setNibble (v2, j+1, t1);
					b++;
				}
			}
		}
		if (v1 == v2) return true;
		else return false;
	}
	// mode: 0 greater, 1 less, 2 equal
	private static boolean compareByMode (int v1, int v2, int mode) {
		boolean result = false;
		switch (mode) {
			case 0:
				result = nibblesGreater (v1,v2);
				break;
			case 1:
				result = nibblesLess (v1,v2);
				break;
			case 2:
				result = nibblesEqual (v1,v2);
				break;
		}
		return result;
	}
	// packs digits random values in [min, max]; at most digits-1 of them may be near max
	private static int randomCode (int digits, int min, int max) {
		int i = 0;
		int c = 0;
		// The threshold for a "high" digit is max-2 for two-digit codes and max-1 otherwise. For
		// example, with max=9 and digits=3, a digit of 8 or 9 counts as high.
		int max3 = max - (digits==2 ? 2 : 1);
		
		do {
			// The range is max-min+1. This is 0 when max < min, which makes the modulo throw
			// ArithmeticException.
			c = setNibble (c, i, (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (max - min + 1) + min);
			if (getNibble(c,i) >= max3) {
				// ct counts the new digit plus the earlier high digits. When the total exceeds
				// digits-1, i is stepped back so this slot is drawn again. With digits=1 every
				// high digit is redrawn, so min must stay below max3 or the loop never ends.
				int ct = 1;
				for (int j = 0; j < i; j++) {
					if (getNibble(c,j) >= max3) ct++;
				}
				if (ct > digits-1) {
					i--;
				}
			}
		} while (++i < digits);
		return c;
	}
	private static void setStageMode(int mode)
	{
		GameCanvas.nextScreen = mode;
		frameTicks = -1;

	}
	private static void updateSelection ()
	{
		if (GameCanvas.debugMode) GameCanvas.handleKeyInput (6);
		GameCanvas.updateSelectionIndex (0,codeLength+(hasExtraSlot?0:1));
		if ((GameCanvas.heldKeys | GameCanvas.repeatKeys)!=0)
		{
			movesRight = (GameCanvas.heldKeys & 0x10040)!=0;
		}
		// skip slots that are already taken
		while (!slotLocked[GameCanvas.menuSelection]) {
			GameCanvas.menuSelection += (movesRight) ? 1 : -1;
			GameCanvas.menuSelection=(GameCanvas.menuSelection+(codeLength+(hasExtraSlot?0:1)))%(codeLength+(hasExtraSlot?0:1));
			cursorSlot = GameCanvas.menuSelection;
		}
		cursorSlot = GameCanvas.menuSelection;

		if ((GameCanvas.heldKeys & 0x40020)!=0)
		{
			pendingIndex = findUnplacedIndex ();
			if (pendingIndex!=-1) {
				placedPositions[pendingIndex] = cursorSlot;
				slotLocked[cursorSlot] = false;
				placedCount++;
			}
			cursorSlot = -1;
			pendingIndex = -1;
			// The round ends once every open slot is filled. The extra slot is already placed when
			// it exists.
			if (codeLength-(hasExtraSlot?1:0) == placedCount) {
				setStageMode(4);
			}
		}

	}
	private static void clearCounts ()
	{
		for (int i = 0; i < 3; i++) {
			relations[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			placedPositions[i] =-1;
			currentCode[i] = -1;
		}
	}
	private static void generateLevel2 ()
	{
		GameCanvas.elapsedMs = 0;
		clearCounts ();
		clearCounts ();
		levelIndex = GameCanvas.levelValue;
		selectedSlot = -1;
		codeLength = 0;
		hasExtraSlot = false;
		colorRange = 0;
		codeLength = codeLengths[levelIndex];
		hasExtraSlot = duplicateFlags[levelIndex]==1;
		colorRange = colorCounts[levelIndex];
		byte minVal = levelLayer4[levelIndex];
		byte maxVal = levelLayer5[levelIndex];

		// There is one relation between each neighbouring pair: 0 means greater, 1 means less, 2
		// means equal by digit sum.
		for (int i = 0; i<codeLength-1; ) {
			relations[i] = ((GameCanvas.randomSource.nextInt () & 0x7fffffff) % 256 + 0) % 3;
			i++;
		}
		
		if (hasExtraSlot) {
			selectedSlot = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (codeLength-1 - 0 + 1)+0;
		}

		// generate secret code; start over when a slot needs more than 200 tries
		generate: while (true) {
			currentCode[0] = randomCode (colorRange, minVal, maxVal);
			for (int j = 1; j < codeLength; j++) {
				int tries=0;
				boolean blocked;
				do {
					blocked=false;
					currentCode[j] = randomCode (colorRange, minVal, maxVal);
					
					// After 200 failed draws for one slot, the whole code is generated again from
					// slot 0.
					if (tries++>200) {
						continue generate;
					}
					
					if (!compareByMode (currentCode[j-1],currentCode[j], relations[j-1]))
					{
						blocked=true;
					}
					else if (relations[j-1] == 2 && colorRange!=1) {
						for (int k = 0; k < j; k++) {
							if (sameSortedNibbles (currentCode[k], currentCode[j]))
							{
								blocked=true;
								break;
							}
						}
					}
				} while (blocked);
			}

			// slot costs (unshuffled)
			for (int i = 0; i < codeLength; i++) {
				slotCosts[i] = currentCode[i];
			}

			// extra value that must not fit in place of the right one
			if (codeLength==2 && hasExtraSlot) {
				int nextValue=0,nextValue2=0;
				int tries=0;
				boolean blocked;
				do {
					blocked=false;
					currentCode[codeLength]=randomCode(colorRange, minVal, maxVal);
					if (tries++>200) break;
					
					if (sameSortedNibbles(currentCode[codeLength], currentCode[(selectedSlot==0)?1:0])) {
						blocked=true;
					} else {
						if (selectedSlot==0) {
							nextValue=currentCode[0];
							nextValue2=currentCode[codeLength];
						} else if (selectedSlot==1) {
							nextValue=currentCode[codeLength];
							nextValue2=currentCode[1];
						}

						if (compareByMode(nextValue, nextValue2, relations[0])) {
							blocked=true;
						}
					}
				} while (blocked);
			} else {
				boolean blocked=false;
				do {
					blocked=false;
					currentCode[codeLength]=randomCode (colorRange, minVal, maxVal);
					for (int i = 0; i < codeLength; i++) {
						if (sameSortedNibbles (currentCode[codeLength], currentCode[i]))
						{
							blocked=true;
							break;
						}
					}
				} while (blocked);
			}
			// The decoy and the real code trade places. placedPositions marks the selected slot as
			// already filled from index codeLength.
			if (hasExtraSlot) {
				int countVal = currentCode[selectedSlot];
				currentCode[selectedSlot] = currentCode[codeLength];
				currentCode[codeLength] = countVal;
				placedPositions[selectedSlot] = codeLength;
			}
			// random permutation
			for (int i=0;i<codeLength-1;) {
				// This is a swap shuffle, not a uniform one. The decoy at index codeLength is
				// never moved.
				int j = (GameCanvas.randomSource.nextInt () & 0x7fffffff) % (codeLength-1 - 0 + 1)+0;
				int tmp = currentCode[i];
				currentCode[i]=currentCode[j];
				currentCode[j]=tmp;
				i++;
			}

			// reset player state
			screenWidth	= 240;
			placedCount		= 0;
			pendingIndex			= -1;
			cursorSlot	   = -1;
			for (int i = 0; i < slotLocked.length; i++) {
				slotLocked[i] = true;
			}
			return;
		}
	}
	private static void checkSolution () 
	{
		solutionCorrect = true;
		for (int i = 1; i<codeLength;i++) {
			// The selected slot always reads its value from index codeLength. The other slots read
			// from wherever the player placed them.
			int val1 = (selectedSlot==i-1)?(currentCode[codeLength]):currentCode[placedPositions[i-1]];
			int val2 = (selectedSlot==i)?(currentCode[codeLength]):currentCode[placedPositions[i]];
			if (!compareByMode(val1, val2, relations[i-1])) {
				solutionCorrect=false;
			}
		}
		int nextMode = 0;
		if (solutionCorrect) {
			GameCanvas.playRound(true);
			nextMode = 6;
		} else {
			GameCanvas.playRound(false);
			nextMode = 7;
		}
		setStageMode(nextMode);
	}
	private static int findUnplacedIndex() {
		for (int i = 0; i<codeLength;i++) {
			if (i!=selectedSlot && placedPositions[i]==-1) return i;
		}
		return -1;
	}

    private static void drawSlotRow() {
        // Centres the row of codeLength slots about screenWidth, each 0x60 wide, less a trailing
        // gap.
        panelX = screenWidth - ((codeLength * 0x60 - 6) / 2);
        int i = 0;

        int cursorIndex = findUnplacedIndex();
        GameCanvas.panels[0].setPalette(6);
        drawCenteredText(GameCanvas.strings[248], 350);
        int rowY = 330 + (-6 * (21 + GameCanvas.panels[0].lineGap) + 20);
        if (0 == selectedSlot) {
            drawNumber(sumNibbles(currentCode[placedPositions[selectedSlot]]), panelX, rowY - 17);
        } else if (placedPositions[0] == -1) {
            // The cursor position blinks: it is drawn for 16 of every 33 ticks, while other empty
            // slots are always drawn.
            if (cursorIndex != 0 || (cursorIndex == 0 && (GameCanvas.animClock % 33) < 0x10)) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 13, panelX - 43, rowY - 42, 0, 0, 0);
            }
        } else {
            drawSlot(currentCode[placedPositions[0]], panelX, rowY, false);
        }
        panelX += 0x51;

        for (i = 1; i < codeLength; i++) {
            // Draws the relation sign that sits between slots i-1 and i, so relations holds
            // codeLength - 1 entries.
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0x1A + relations[i - 1], panelX, rowY, 0, 0, 0);
            panelX += 0x51;
            if (i == selectedSlot) {
                drawNumber(sumNibbles(currentCode[placedPositions[selectedSlot]]), panelX, rowY - 17);
            } else if (placedPositions[i] == -1) {
                if (cursorIndex != i || (cursorIndex == i && (GameCanvas.animClock % 33) < 0x10)) {
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 13, panelX - 43, rowY - 42, 0, 0, 0);
                }
            } else {
                drawSlot(currentCode[placedPositions[i]], panelX, rowY, false);
            }
            panelX += 0x51;
        }

        // Without the extra slot, one more frame than codeLength is drawn, so currentCode must
        // hold that many entries.
        int frameX = screenWidth - (codeLength - 1 + (hasExtraSlot ? 0 : 1)) * 0x83 / 2;
        int codeIndex = 0;

        for (int slot = 0; slot < codeLength + (hasExtraSlot ? 0 : 1); slot++) {
            drawSlotFrame(slot, currentCode[codeIndex], frameX, 0x21C, cursorSlot == slot);
            frameX += 0x83;
            codeIndex++;
        }

    }

    private static void drawSlot(int code, int x, int y, boolean highlighted) {
        drawSlotFrame(-1, code, x, y, highlighted);
    }

    private static void drawSlotFrame(int boxId, int code, int x, int y, boolean highlighted) {
        int digitIndex = 0;
        int rows = 2;
        int height = 0x7E;
        int frameSprite = 10;
        int highlightSprite = 31;

        // colorRange 2 keeps the defaults (2 rows); values other than 1..4 also fall back to them.
        if (colorRange == 1) {
            rows = 1;
            height = 69;
            frameSprite = 9;
            highlightSprite = 29;
        } else if (colorRange != 2) {
            if (colorRange == 3) {
                rows = 3;
                height = 182;
                frameSprite = 11;
                highlightSprite = 33;
            } else if (colorRange == 4) {
                rows = 4;
                height = 238;
                frameSprite = 12;
                highlightSprite = 35;
            }
        }

        int halfHeight = height >> 1;
        if (highlighted) {
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, (GameCanvas.animClock % 33) < 0x10 ? highlightSprite : highlightSprite + 1, x - 35 - 1, y - halfHeight, 0, 0, 0);
        }

        if (boxId != -1) {
            GameCanvas.setBoxWithFlag(boxId, x - 35 - 13, y - halfHeight - 13, 99, height + 26, 8);
        }

        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, frameSprite, x - 35 - 1, y - halfHeight, 0, 0, 0);

        for (int row = 0; row < rows; row++) {
            // Only one column is drawn per row, so each row shows a single nibble of the code.
            for (int column = 0; column < 1; column++) {
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, -1 + getNibble(code, digitIndex++), x + column * 57 + 16 - 35 - 1, y + row * 55 + 16 - halfHeight, 0, 0, 0);
            }
        }

    }

    private static int drawNumber(int value, int x, int y) {
        int offset = 0;
        byte narrowOffset;
        if (value < 10) {
            narrowOffset = 16;
            offset = 0;
            // the glyph for 1 is narrow, so it is shifted to stay centred
            if (value % 10 == 1) {
                offset = narrowOffset;
            }

            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 16 + value, x + offset / 2, y, 0, 0, 0);
        } else {
            // Values of 100 or more are not drawn, since only two digits can be shown.
            if (value >= 100) {
                return 0;
            }

            narrowOffset = 16;
            if (value / 10 == 1) {
                offset = narrowOffset;
            } else {
                offset = 52;
            }

            // Digit sprites start at 17 for 1, so a 0 digit maps to sprite 16.
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 17 + (value / 10 - 1), x - offset, y, 0, 0, 0);
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 17 + (value % 10 - 1), x + 5, y, 0, 0, 0);
        }

        return 0;
    }

    // Screen lifecycle: 0 loads, 1 updates, 2 draws, 3 releases.
    public static void updateScreen(int phase) {
        if (phase == 0) {
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();

            try {
                // The first block is read but not kept; each following table is 0x64 bytes further
                // into the file.
                ResourceLoader.loadBytes(pathSeparator + "levels", 4162, 0x64);
                codeLengths = ResourceLoader.loadBytes(pathSeparator + "levels", 4262, 0x64);
                duplicateFlags = ResourceLoader.loadBytes(pathSeparator + "levels", 4362, 0x64);
                colorCounts = ResourceLoader.loadBytes(pathSeparator + "levels", 4462, 0x64);
                levelLayer4 = ResourceLoader.loadBytes(pathSeparator + "levels", 4562, 0x64);
                levelLayer5 = ResourceLoader.loadBytes(pathSeparator + "levels", 4662, 0x64);
                relations = new int[3];
                placedPositions = new int[4];
                currentCode = new int[4];
                slotCosts = new int[4];
                slotLocked = new boolean[4];
            } catch (Exception ignored) {
            }

            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 0xf9f;
            GameCanvas.lastRegion = 8;
        }

        if (phase == 1) {
            GameCanvas.subState = GameCanvas.nextScreen;
            ++frameTicks;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }

            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) {
                        setStageMode(2);
                    }
                    break;
                case 1:
                    GameCanvas.dataTableInts[2] = (int) (GameCanvas.dataTableInts[2] + GameCanvas.frameDelta);
                    // The pause screen ends after 1500 time units or on any key or pointer press.
                    if (GameCanvas.dataTableInts[2] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 2:
                    if (GameCanvas.tickIntroTimer()) {
                        setStageMode(3);
                    }
                    break;
                case 3:
                    // Scales levelValue from 0..100 to a level index of 0..9.
                    GameCanvas.dataTableInts[1] = GameCanvas.levelValue * 9 / 100;
                    generateLevel2();
                    setStageMode(5);
                    break;
                case 4:
                    checkSolution();
                    break;
                case 5:
                    setStageMode(8);
                    break;
                case 6:
                case 7:
                    if (GameCanvas.tickEndTimer()) {
                        setStageMode(3);
                    }
                    break;
                case 8:
                    updateSelection();
            }
        }

        if (phase == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[4]);
            GameCanvas.updateTimerDisplay();
            // States 6 and 7 are already excluded by the first test; only 0, 1 and 2 draw a
            // full-screen overlay instead of the slots.
            if ((GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 6 && GameCanvas.subState != 7) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                drawSlotRow();
            }

            boolean success;
            if (GameCanvas.subState == 6) {
                success = true;
                GameCanvas.drawPopup(success);
            } else if (GameCanvas.subState == 7) {
                success = false;
                GameCanvas.drawPopup(success);
            }

            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }

        if (phase == 3) {
            // Releases the level tables and per-slot arrays loaded in phase 0.
            levelLayer5 = null;
            levelLayer4 = null;
            colorCounts = null;
            duplicateFlags = null;
            codeLengths = null;
            relations = null;
            placedPositions = null;
            currentCode = null;
            slotLocked = null;
            slotCosts = null;
        }
    }

    private static int randomInRange(int min, int max) {
        // Masking with 0x7FFFFFFF clears the sign bit so the modulo is never negative; the result
        // lies in [min, max] inclusive, e.g. (3, 7) gives 3..7. Requires max >= min, otherwise the
        // divisor is zero or negative.
        return ((rng.nextInt()) & 0x7FFFFFFF) % (max - min + 1) + min;
    }

    private static void chooseSegmentLeft(int min, int max, int first, int second) {
        segments[first] = randomInRange(min, max);

        // A first pick too close to max leaves no room above it, so the second value is taken
        // below, at least minSpan away; otherwise it is taken at least minSpan above.
        if (segments[first] == max || segments[first] != min && max - segments[first] < minSpan) {
            segments[second] = randomInRange(min, segments[first] - minSpan);
        } else {
            segments[second] = randomInRange(segments[first] + minSpan, max);
        }

    }

    private static void chooseSegmentRight(int min, int max, int first, int second) {
        segments[first] = randomInRange(min, max);

        // The partner stays within minGap of the first value, and on the edges of [min, max] it is
        // forced inward so it never equals the first value.
        if (segments[first] == max) {
            segments[second] = randomInRange(max - minGap, max - 1);
        } else if (segments[first] == min) {
            segments[second] = randomInRange(min + 1, min + minGap);
        } else {
            // Math.min keeps the partner from passing max when the first value is near the top.
            segments[second] = randomInRange(segments[first] + 1, Math.min(max, segments[first] + minGap));
        }

    }

    private static void shuffleSegments() {
        for (int index = 0; index < segments.length; index++) {
            int value = segments[index];
            // Swaps each entry with a random one of the first four, so segments must hold at least
            // four entries.
            int other = randomInRange(0, 3);
            segments[index] = segments[other];
            segments[other] = value;
        }
    }

    /*
     * Fills operatorCodes with an expression that evaluates to the target:
     * operands at even indices, operator codes (0 +, 1 -, 2 *, 3 /) at odd ones.
     * Returns the target actually used, which some modes adjust.
     */
    private static int splitByMode(int total, int mode) {
        int partA;
        int partB;
        int partC;
        int divisor;
        int search;

        // Unused slots stay -1, which marks the end of a shorter expression.
        for (int index = 0; index < operatorCodes.length; index++) {
            operatorCodes[index] = -1;
        }

        switch (mode) {
            case 0:
                operatorCodes[0] = total;
                break;
            case 1:
                operatorCodes[0] = randomInRange(0, total);
                operatorCodes[1] = 0;
                operatorCodes[2] = total - operatorCodes[0];
                break;
            case 2:
                operatorCodes[2] = randomInRange(0, total);
                operatorCodes[1] = 1;
                operatorCodes[0] = total + operatorCodes[2];
                break;
            case 3:
                operatorCodes[1] = 2;

                // primes only factor as 1 x p, so the target is nudged off them
                for (int index = 0; index < primeTable.length; index++) {
                    if (total == primeTable[index]) {
                        // 2 is bumped to 4, not 3, because 3 is prime too and would still only
                        // factor as 1 x 3.
                        if (total == 2) {
                            total = 4;
                        } else if (total + 1 > maxValue) {
                            --total;
                        } else {
                            ++total;
                        }
                    }
                }

                // Zero cannot be split by the divisor search, so any nonzero operand times 0 is
                // used instead.
                if (total == 0) {
                    operatorCodes[0] = randomInRange(1, maxValue);
                    operatorCodes[2] = 0;
                    break;
                }

                // Starts the divisor search at a random point. Note the loop advances search, not
                // divisor, so it only counts how far a divisor could lie.
                divisor = search = randomInRange(1, total);
                while (total % divisor != 0 && ++search <= total) {
                }
                // When search runs past total, divisor walks down until it divides total; it stops
                // at 1 at worst, so this always ends. For total 12 starting at 5, divisor becomes
                // 4 and the result is 4 x 3.
                if (search > total) {
                    while (total % divisor != 0) {
                        --divisor;
                    }
                }

                operatorCodes[0] = divisor;
                operatorCodes[2] = total / divisor;
                break;
            case 4:
                // Division by a zero target would make maxValue / total fail, so the target
                // becomes 1.
                if (total == 0) {
                    total = 1;
                }

                // Limiting the quotient to maxValue / total keeps the dividend partA * total
                // within maxValue; e.g. total 6 and maxValue 50 give partA in 1..8 and a dividend
                // of up to 48.
                partA = randomInRange(1, maxValue / total);
                partB = partA * total;
                operatorCodes[0] = partB;
                operatorCodes[1] = 3;
                operatorCodes[2] = partA;
                break;
            case 5:
                operatorCodes[1] = 0;
                operatorCodes[3] = 0;
                partA = randomInRange(0, total);
                partB = total - partA;
                operatorCodes[0] = randomInRange(0, partA);
                operatorCodes[2] = partA - operatorCodes[0];
                operatorCodes[4] = partB;
                break;
            case 6:
                operatorCodes[3] = 1;
                operatorCodes[1] = 0;
                partA = randomInRange(0, total);
                // partB + partC always equals total + partA, so partB + partC - partA gives back
                // total.
                partB = randomInRange(0, total + partA);
                partC = total + partA - partB;
                operatorCodes[0] = partB;
                operatorCodes[2] = partC;
                operatorCodes[4] = partA;
                break;
            case 7:
                operatorCodes[1] = 1;
                operatorCodes[3] = 1;
                partA = randomInRange(0, total);
                partB = total + partA;
                // operatorCodes[0] - operatorCodes[2] - partA equals partB - partA, which is
                // total.
                operatorCodes[2] = randomInRange(0, partB);
                operatorCodes[0] = partB + operatorCodes[2];
                operatorCodes[4] = partA;
                break;
            case 8:
                operatorCodes[1] = 1;
                operatorCodes[3] = 0;
                partA = randomInRange(0, total);
                // The first operand is total - partA + partB, so subtracting partB and adding
                // partA leaves total.
                partB = randomInRange(0, total - partA);
                operatorCodes[0] = total - partA + partB;
                operatorCodes[2] = partB;
                operatorCodes[4] = partA;
                break;
            case 9:
                operatorCodes[1] = 2;
                operatorCodes[3] = 2;

                for (int index = 0; index < primeTable.length; index++) {
                    if (total == primeTable[index]) {
                        if (total == 2) {
                            total = 4;
                        } else if (total + 1 > maxValue) {
                            --total;
                        } else {
                            ++total;
                        }
                    }
                }

                if (total == 0) {
                    partA = randomInRange(1, maxValue);
                    partB = 0;
                } else {
                    divisor = search = randomInRange(1, total);
                    while (total % divisor != 0 && ++search <= total) {
                    }
                    if (search > total) {
                        while (total % divisor != 0) {
                            --divisor;
                        }
                    }
                    partA = divisor;
                    partB = total / divisor;
                }

                // Keeps the second factor of the target before partA is split again into two
                // factors.
                partC = partB;

                // partA is moved off primes in the same way so it can be split into two factors;
                // this can change the product.
                for (int index = 0; index < primeTable.length; index++) {
                    if (partA == primeTable[index]) {
                        if (partA == 2) {
                            partA = 4;
                        } else if (partA + 1 > maxValue) {
                            --partA;
                        } else {
                            ++partA;
                        }
                    }
                }

                if (partA == 0) {
                    operatorCodes[0] = randomInRange(1, maxValue);
                    operatorCodes[2] = 0;
                } else {
                    divisor = search = randomInRange(1, partA);
                    while (partA % divisor != 0 && ++search <= partA) {
                    }
                    if (search > partA) {
                        while (partA % divisor != 0) {
                            --divisor;
                        }
                    }
                    operatorCodes[0] = divisor;
                    operatorCodes[2] = partA / divisor;
                }

                operatorCodes[4] = partC;
                // After partA is nudged the product may no longer match the target, so the target
                // is recomputed from the three operands and returned.
                total = operatorCodes[0] * operatorCodes[2] * operatorCodes[4];
                break;
            default:
                break;
        }

        return total;
    }

    // Picks four values in [min, max] spaced according to the mode, then shuffles them.
    private static void layoutSegments(int min, int max, int mode) {
        int from;
        int to;
        int low;
        int high;
        int choice;
        int done;
        int tries;
        switch (mode) {
            case 0:
                chooseSegmentLeft(min, max, 0, 1);
                if (segments[0] < segments[1]) {
                    low = segments[0];
                    high = segments[1];
                } else {
                    low = segments[1];
                    high = segments[0];
                }

                choice = randomInRange(0, 5);
                done = 0;
                tries = 0;

                while (done == 0) {
                    // after a full round of failed placements, widen the range and reroll the first pair
                    if (++tries > 6) {
                        ++max;
                        tries = 1;
                        chooseSegmentLeft(min, max, 0, 1);
                    }

                    switch (choice) {
                        case 0:
                            // Each case needs room for one or two extra values, each at least
                            // minSpan from low and high; a case that cannot fit hands over to the
                            // next, cycling back from 5 to 0.
                            if (low - min >= minSpan && high - low >= 2 * minSpan) {
                                segments[2] = randomInRange(min, low - minSpan);
                                segments[3] = randomInRange(low + minSpan, high - minSpan);
                                done = 1;
                                break;
                            }

                            choice = 1;
                            break;
                        case 1:
                            if (low - min >= minSpan && max - high >= minSpan) {
                                segments[2] = randomInRange(min, low - minSpan);
                                segments[3] = randomInRange(high + minSpan, max);
                                done = 1;
                                break;
                            }

                            choice = 2;
                            break;
                        case 2:
                            // chooseSegmentLeft needs its range to hold two values minSpan apart,
                            // hence the width check against 2 * minSpan - 1.
                            if (low - minSpan - min >= 2 * minSpan - 1) {
                                chooseSegmentLeft(min, low - minSpan, 2, 3);
                                done = 1;
                                break;
                            }

                            choice = 3;
                            break;
                        case 3:
                            if (high - low >= 2 * minSpan && max - high >= minSpan) {
                                segments[2] = randomInRange(low + minSpan, high - minSpan);
                                segments[3] = randomInRange(high + minSpan, max);
                                done = 1;
                                break;
                            }

                            choice = 4;
                            break;
                        case 4:
                            if (high - minSpan - low - minSpan >= 2 * minSpan - 1) {
                                chooseSegmentLeft(low + minSpan, high - minSpan, 2, 3);
                                done = 1;
                                break;
                            }

                            choice = 5;
                            break;
                        case 5:
                            if (max - high - minSpan >= 2 * minSpan - 1) {
                                chooseSegmentLeft(high + minSpan, max, 2, 3);
                                done = 1;
                                break;
                            }

                            choice = 0;
                            break;
                        default:
                            continue;
                    }
                }
                break;
            case 1:
                segments[0] = randomInRange(min, max);
                if (segments[0] == max) {
                    segments[1] = randomInRange(max - minGap, max - 1);
                    chooseSegmentLeft(min, segments[1] - minSpan, 2, 3);
                    break;
                }

                if (segments[0] == min) {
                    segments[1] = randomInRange(min + 1, min + minGap);
                    chooseSegmentLeft(segments[1] + minSpan, max, 2, 3);
                    break;
                }

                if (randomInRange(0, 1) == 1) {
                    segments[1] = Math.min(randomInRange(segments[0] + 1, segments[0] + minGap), max);
                    high = segments[1];
                    low = segments[0];
                } else {
                    segments[1] = Math.max(randomInRange(segments[0] - minGap, segments[0] - 1), min);
                    high = segments[0];
                    low = segments[1];
                }

                choice = randomInRange(0, 2);
                done = 0;

                while (done == 0) {
                    int next;
                    // The labelled block lets case 2 set the next choice directly, while cases 0
                    // and 1 fall through to the check for the space below low.
                    placement: {
                        switch (choice) {
                            case 0:
                                if (max - high >= minSpan && low - min >= minSpan) {
                                    segments[2] = randomInRange(min, low - minSpan);
                                    segments[3] = randomInRange(high + minSpan, max);
                                    done = 1;
                                    break;
                                }

                                choice = 1;
                                break;
                            case 1:
                                break;
                            case 2:
                                // The space above high must be wide enough for a minSpan gap plus
                                // a pair spaced minSpan apart.
                                if (max - high >= 3 * minSpan) {
                                    chooseSegmentLeft(high + minSpan, max, 2, 3);
                                    done = 1;
                                    continue;
                                }

                                next = 0;
                                break placement;
                            default:
                                continue;
                        }

                        if (low - min >= 3 * minSpan) {
                            chooseSegmentLeft(min, low - minSpan, 2, 3);
                            done = 1;
                            continue;
                        }

                        next = 2;
                    }
                    choice = next;
                }
                break;
            case 2:
                segments[0] = randomInRange(min, max);
                if (segments[0] == max) {
                    segments[1] = randomInRange(max - minGap, max - 1);
                    from = min;
                    to = segments[1] - minSpan;
                    chooseSegmentRight(from, to, 2, 3);
                    break;
                }

                if (segments[0] == min) {
                    segments[1] = randomInRange(min + 1, min + minGap);
                    from = segments[1] + minSpan;
                    to = max;
                    chooseSegmentRight(from, to, 2, 3);
                    break;
                }

                if (randomInRange(0, 1) == 1) {
                    segments[1] = Math.min(randomInRange(segments[0] + 1, segments[0] + minGap), max);
                    high = segments[1];
                    low = segments[0];
                } else {
                    segments[1] = Math.max(randomInRange(segments[0] - minGap, segments[0] - 1), min);
                    high = segments[0];
                    low = segments[1];
                }

                choice = randomInRange(0, 1);
                done = 0;

                while (done == 0) {
                    switch (choice) {
                        case 0:
                            // chooseSegmentRight needs at least a few values of room on the chosen
                            // side, or the range it passes to randomInRange can become empty.
                            if (low - minSpan - min >= 2) {
                                chooseSegmentRight(min, low - minSpan, 2, 3);
                                done = 1;
                                break;
                            }

                            choice = 1;
                            break;
                        case 1:
                            break;
                        default:
                            continue;
                    }

                    if (max - high - minSpan >= 2) {
                        chooseSegmentRight(high + minSpan, max, 2, 3);
                        done = 1;
                        continue;
                    }

                    choice = 0;
                }
                break;
            case 3:
                chooseSegmentRight(min, max, 0, 1);
                if (segments[0] - min >= 2) {
                    // The second pair goes just below the first pair when there is room, otherwise
                    // just above segments[1]; a minGap of 1 is widened to 2 so the pair has room
                    // to differ.
                    from = segments[0] - (minGap == 1 ? 2 : minGap);
                    to = segments[0] - 1;
                } else {
                    from = segments[1] + 1;
                    to = segments[1] + (minGap == 1 ? 2 : minGap);
                }

                chooseSegmentRight(from, to, 2, 3);
                break;
            default:
                break;
        }

        shuffleSegments();
    }

    private static void resetPendingSlot() {
        bonusIndex = -1;
    }

    // Positions 0, 2 and 4 hold numbers; the others hold operator codes 0..3 (+, -, *, /).
    private static void buildExpression(int i) {
        symbolLabels[i] = "";
        // Even positions are appended as their decimal value. Odd positions map to a sign, and any
        // code outside 0..3 appends nothing.
        for (int i2 = 0; i2 < operatorCodes.length; i2++) {
            if (operatorCodes[i2] == -1) {
                continue;
            }
            if (i2 == 0 || i2 == 2 || i2 == 4) {
                symbolLabels[i] = new StringBuffer().append(symbolLabels[i]).append(operatorCodes[i2]).toString();
            } else {
                switch (operatorCodes[i2]) {
                    case 0:
                        symbolLabels[i] = new StringBuffer().append(symbolLabels[i]).append("+").toString();
                        break;

                    case 1:
                        symbolLabels[i] = new StringBuffer().append(symbolLabels[i]).append("-").toString();
                        break;

                    case 2:
                        symbolLabels[i] = new StringBuffer().append(symbolLabels[i]).append("*").toString();
                        break;

                    case 3:
                        symbolLabels[i] = new StringBuffer().append(symbolLabels[i]).append("/").toString();
                        break;
                }
            }
        }
    }

    /**
     * Prepares one round for level GameCanvas.levelValue, which is used as an index into every
     * 100-entry level table. It sets the fly-in start positions, the velocities and the four slot
     * values, and guarantees those four values are pairwise distinct.
     */
    private static void setupLevel() {
        GameCanvas.elapsedMs = 0;
        resetPendingSlot();
        byte level = GameCanvas.levelValue;
        if (GameCanvas.difficulty == 2) {
            for (int i = 0; i < wobbleOffsets.length; i++) {
                // Masking with 0x7fffffff makes the value non-negative before %, so the offset
                // lies in 0..10.
                wobbleOffsets[i] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 11 + 0;
            }
            if (levelFlags[level] != 0) {
                bonusIndex = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 4 + 0;
            }
        }
        // Below level 34 the order is always ascending. From 34 onward, each round picks ascending
        // or descending with about even odds, and messageText tells the player which one applies.
        if (level < 34) {
            reversedOrder = false;
            messageText = GameCanvas.strings[213];
        } else {
            if ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                reversedOrder = false;
                messageText = GameCanvas.strings[213];
            } else {
                reversedOrder = true;
                messageText = GameCanvas.strings[214];
            }
        }
        // Each slot enters from off screen: slot 0 from the right (x=530), slot 1 from below
        // (y=850), slot 2 from the left (x=-50) and slot 3 from above (y=-50). Case 7 later moves
        // them to 120 units from the centre.
        startX[0] = 530;
        startX[1] = GameCanvas.dataTableInts[2];
        startX[2] = -50;
        startX[3] = GameCanvas.dataTableInts[2];
        startY[0] = GameCanvas.dataTableInts[3];
        startY[1] = 850;
        startY[2] = GameCanvas.dataTableInts[3];
        startY[3] = -50;
        // dxB and dyB equal the starting velocity, so a solved slot speeds up each frame. Its
        // speed runs -10, -20, -30 and so on as it leaves.
        dxA[0] = -10;
        dxA[1] = 0;
        dxA[2] = 10;
        dxA[3] = 0;
        dxB[0] = -10;
        dxB[1] = 0;
        dxB[2] = 10;
        dxB[3] = 0;
        dyA[0] = 0;
        dyA[1] = -10;
        dyA[2] = 0;
        dyA[3] = 10;
        dyB[0] = 0;
        dyB[1] = -10;
        dyB[2] = 0;
        dyB[3] = 10;
        minGap = levelOffsetsA[level];
        minSpan = cachedBytes[level];
        int[] baseValues = new int[] {
            -1, -1, -1, -1
        };
        baseValues[0] = levelColorA[level];
        baseValues[1] = levelColorB[level];
        baseValues[2] = levelColorC[level];
        baseValues[3] = levelColorD[level];
        // Swaps each index with a random index in 0..3. This mixes which base value lands on which
        // slot, although the resulting orders are not evenly likely.
        for (int i = 0; i < 4; i++) {
            int tmp = baseValues[i];
            int j = randomInRange(0, 3);
            baseValues[i] = baseValues[j];
            baseValues[j] = tmp;
        }
        maxValue = levelSpeeds[level];
        boolean flag;
        // Regenerate until all four values differ.
        do {
            flag = true;
            layoutSegments(levelRows[level], levelSpeeds[level], levelRanges[level]);
            for (int i = 0; i < 4; i++) {
                segments[i] = splitByMode(segments[i], baseValues[i]);
                buildExpression(i);
            }

            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    if (segments[i] == segments[j]) {
                        flag = false;
                        break;
                    }
                }
            }
        } while (!flag);
    }

    /**
     * The phase selects the work. 0 allocates the arrays and loads the level tables. 1 advances
     * the state machine by one tick. 2 draws the frame. 3 drops the references. Phases 1 and 2
     * need phase 0 to have run since the last phase 3.
     */
    public static void runPhase2(int i) {
        if (i == 0) {
            GameCanvas.dataTableInts = new int[14];
            GameCanvas.dataTableLongs = new long[3];
            solvedFlags = new int[4];
            wobbleOffsets = new int[4];
            wobbleDirections = new int[4];
            startX = new int[4];
            startY = new int[4];
            dxA = new int[4];
            dxB = new int[4];
            dyA = new int[4];
            dyB = new int[4];
            segments = new int[4];
            operatorCodes = new int[5];
            symbolLabels = new String[4];
            GameCanvas.startNewRound();
            try {
                // Each table holds 100 entries, one per level, stored back to back in one
                // resource. Byte tables take 100 bytes each, but the short table takes 200, so the
                // table after it starts at 2762+200=2962.
                levelRows = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 2662, 100);
                levelSpeeds  = ResourceLoader.loadShorts(new StringBuffer().append(pathSeparator).append("levels").toString(), 2762, 100);
                levelRanges = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 2962, 100);
                levelOffsetsA = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3062, 100);
                cachedBytes = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3162, 100);
                levelColorA = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3262, 100);
                levelColorB = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3362, 100);
                levelColorC = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3462, 100);
                levelColorD = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3562, 100);
                levelFlags = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 3662, 100);
            } catch(Exception e){}

            GameCanvas.dataTableInts[0] = 67;
            GameCanvas.dataTableInts[2] = 240;
            // With dataTableInts[0]=67, dataTableInts[1]=733 and dataTableInts[3]=67+(733-200)/2+6=339.
            // dataTableInts[2]=240 and dataTableInts[3] form the board centre that every slot position
            // is measured from.
            GameCanvas.dataTableInts[1] = 800 - GameCanvas.dataTableInts[0];
            GameCanvas.dataTableInts[3] = GameCanvas.dataTableInts[0] + ((800 - GameCanvas.dataTableInts[0]) - 200) / 2 + 6;
            GameCanvas.dataTableLongs[1] = System.currentTimeMillis();
            // dataTableInts[10..13] are per-slot press highlight timers in milliseconds.
            for (int j = 0; j < 4; j++) {
                GameCanvas.dataTableInts[10 + j] = 0;
            }
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[5] = 3999;
            GameCanvas.lastRegion = 4;
        }
        if (i == 1) {
            // A mode requested during the previous tick takes effect only here, so each transition
            // lasts exactly one tick before its state runs.
            GameCanvas.subState = GameCanvas.nextScreen;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[5] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            GameCanvas.dataTableLongs[0] = GameCanvas.dataTableLongs[1];
            GameCanvas.dataTableLongs[1] = System.currentTimeMillis();
            // dataTableLongs[2] is the real milliseconds elapsed since the previous tick. The draw
            // phase uses it to count down the highlight timers.
            GameCanvas.dataTableLongs[2] = GameCanvas.dataTableLongs[1] - GameCanvas.dataTableLongs[0];
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) {
                        GameCanvas.nextScreen = 2;
                    }
                    break;

                case 1:
                    // Leaves this screen after 1500 ms have accumulated, or sooner on any key.
                    GameCanvas.dataTableInts[5] += GameCanvas.frameDelta;
                    if (GameCanvas.dataTableInts[5] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;

                case 2:
                    if (GameCanvas.tickIntroTimer()) {
                        GameCanvas.nextScreen = 3;
                    }
                    break;

                case 3:
                    setupLevel();
                    // dataTableInts[4] counts the correct presses made so far in this round.
                    // dataTableInts[6..9] hold slot indices in the order they must be pressed.
                    GameCanvas.dataTableInts[4] = 0;
                    for (int k1 = 0; k1 < 4; k1++) {
                        solvedFlags[k1] = 0;
                    }
                    for (int l1 = 0; l1 < 4; l1++) {
                        GameCanvas.dataTableInts[6 + l1] = l1;
                    }
                    // Sort the slot order by value, descending when reversedOrder is set.
                    for (int i2 = 0; i2 < 4; i2++) {
                        for (int l2 = 0; l2 < 4 - i2; l2++) {
                            if (l2 + 1 != 4) {
                                boolean flag1;
                                if (reversedOrder) {
                                    flag1 = segments[GameCanvas.dataTableInts[6 + l2]] < segments[GameCanvas.dataTableInts[6 + l2 + 1]];
                                } else {
                                    flag1 = segments[GameCanvas.dataTableInts[6 + l2]] > segments[GameCanvas.dataTableInts[6 + l2 + 1]];
                                }
                                if (flag1) {
                                    int k8 = GameCanvas.dataTableInts[6 + l2];
                                    GameCanvas.dataTableInts[6 + l2] = GameCanvas.dataTableInts[6 + l2 + 1];
                                    GameCanvas.dataTableInts[6 + l2 + 1] = k8;
                                }
                            }
                        }
                    }
                    GameCanvas.elapsedMs = 0;
                    // State 7 comes before the input state 4 so the slots are placed at their
                    // final positions first.
                    GameCanvas.nextScreen = 7;
                    break;

                case 4:
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        int j2 = -1;
                        int k2 = 0;
                        // Map the pressed direction keys to a slot.
                        if ((GameCanvas.heldKeys & 0x4004) != 0) {
                            k2 = 11;
                            j2 = 1;
                        } else if ((GameCanvas.heldKeys & 0x10040) != 0) {
                            k2 = 11;
                            j2 = 2;
                        } else if ((GameCanvas.heldKeys & 0x20100) != 0) {
                            k2 = 11;
                            j2 = 3;
                        } else if ((GameCanvas.heldKeys & 0x8010) != 0) {
                            k2 = 11;
                            j2 = 0;
                        } else {
                            k2 = -1;
                            j2 = -1;
                        }
                        // Presses on a slot that is already solved are ignored. Only the next slot
                        // in the sorted order counts, and any other slot ends the round as a
                        // failure in state 6.
                        if (j2 != -1 && solvedFlags[j2] == 0) {
                            // Lights the pressed slot for 250 ms. The draw phase shows frame idx+4
                            // while the timer is positive.
                            GameCanvas.dataTableInts[10 + j2] = 250;
                            if (GameCanvas.dataTableInts[6 + GameCanvas.dataTableInts[4]] == j2) {
                                solvedFlags[j2] = 1;
                                GameCanvas.dataTableInts[4]++;
                            } else {
                                GameCanvas.playRound(false);
                                GameCanvas.nextScreen = 6;
                            }
                        }
                        // Four correct presses complete the round. This check runs after a press,
                        // so the fourth correct press moves to state 5 on the same tick.
                        if (GameCanvas.dataTableInts[4] >= 4) {
                            GameCanvas.playRound(true);
                            GameCanvas.nextScreen = 5;
                        }
                        if (GameCanvas.debugMode) {
                            GameCanvas.handleKeyInput(5);
                        }
                        if (GameCanvas.sliderBottom - GameCanvas.fxElapsed / 1000 > 15 && k2 == 12 && GameCanvas.spareValueA == 0) {
                            GameCanvas.playSound(k2);
                        }
                    }
                    break;

                case 5:
                    if (GameCanvas.tickEndTimer()) {
                        GameCanvas.nextScreen = 8;
                    }
                    break;

                case 6:
                    if (GameCanvas.tickEndTimer()) {
                        GameCanvas.nextScreen = 8;
                    }
                    break;

                case 7:
                    // Snaps the slots to 120 units from the board centre, on the side each one
                    // entered from.
                    startX[0] = GameCanvas.dataTableInts[2] - 120;
                    startX[2] = GameCanvas.dataTableInts[2] + 120;
                    startY[1] = GameCanvas.dataTableInts[3] - 120;
                    startY[3] = GameCanvas.dataTableInts[3] + 120;
                    GameCanvas.nextScreen = 4;
                    break;

                case 8:
                    GameCanvas.nextScreen = 3;
                    break;
            }
        }
        if (i == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[5]);
            GameCanvas.updateTimerDisplay();
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                if (GameCanvas.subState != 3) {
                    for (int idx = 0; idx < 4; idx++) {
                        // A solved slot keeps accelerating away along its entry direction. An
                        // unsolved slot wobbles only when difficulty is 2.
                        if (solvedFlags[idx] == 1) {
                            startX[idx] += dxA[idx];
                            startY[idx] += dyA[idx];
                            dxA[idx] += dxB[idx];
                            dyA[idx] += dyB[idx];
                        } else if (GameCanvas.difficulty == 2) {
                            if (wobbleDirections[idx] == 0) {
                                wobbleOffsets[idx] += 2;
                            } else {
                                wobbleOffsets[idx] -= 2;
                            }
                            // The wobble moves 2 units per frame and reverses at ±10. The start
                            // value of 0..10 set in setupLevel staggers the slots.
                            if (wobbleOffsets[idx] > 10) {
                                wobbleOffsets[idx] = 10;
                                wobbleDirections[idx] = 1;
                            }
                            if (wobbleOffsets[idx] < -10) {
                                wobbleOffsets[idx] = -10;
                                wobbleDirections[idx] = 0;
                            }
                        }
                        int boolTag = 0;
                        GameCanvas.groupCSprites[1].setPalette(1);
                        switch (idx) {
                            case 0:
                                // bonusIndex marks which slot is drawn with the extra tag. It is
                                // chosen only when difficulty is 2 and the level flag is set.
                                if (bonusIndex == 0) {
                                    boolTag = 1;
                                }
                                GameCanvas.groupCSprites[1].drawText(GameCanvas.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 10, boolTag);
                                break;

                            case 1:
                                if (bonusIndex == 1) {
                                    boolTag = 1;
                                }
                                GameCanvas.groupCSprites[1].drawText(GameCanvas.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 3, boolTag);
                                break;

                            case 2:
                                if (bonusIndex == 2) {
                                    boolTag = 1;
                                }
                                GameCanvas.groupCSprites[1].drawText(GameCanvas.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 6, boolTag);
                                break;

                            case 3:
                                if (bonusIndex == 3) {
                                    boolTag = 1;
                                }
                                GameCanvas.groupCSprites[1].drawText(GameCanvas.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 3, boolTag);
                                break;
                        }
                    }
                }
                for (int idx = 0; idx < 4; idx++) {
                    if (GameCanvas.dataTableInts[10 + idx] > 0) {
                        // The highlight timer drops by real frame time, so its 250 ms does not
                        // depend on frame rate. It can go below zero, which counts the same as
                        // zero.
                        GameCanvas.dataTableInts[10 + idx] -= GameCanvas.dataTableLongs[2];
                        currentOffset = 4;
                    } else {
                        currentOffset = 0;
                    }
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, idx + currentOffset, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[3] + 0, 0, 0, 0);
                }
                GameCanvas.setBoxWithFlagAndType(0, 0, GameCanvas.dataTableInts[3] - 135, GameCanvas.dataTableInts[2] - 120, 270, 1, 3);
                GameCanvas.setBoxWithFlagAndType(1, GameCanvas.dataTableInts[2] + 120, GameCanvas.dataTableInts[3] - 135, 480, 270, 1, 4);
                GameCanvas.setBoxWithFlagAndType(2, 105, 0, 270, GameCanvas.dataTableInts[3] - 120 + 10, 1, 1);
                GameCanvas.setBoxWithFlagAndType(3, 105, GameCanvas.dataTableInts[3] + 120 - 10, 270, 800 - GameCanvas.dataTableInts[3] + 120 - 50, 1, 2);
                GameCanvas.panels[0].setPalette(6);
                drawCenteredText(messageText, 600);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
            if (GameCanvas.subState == 5) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 6) {
                GameCanvas.drawPopup(false);
            }
        }
        if (i == 3) {
            // Drops every per-level array. A later phase 1 or 2 call needs phase 0 first.
            levelRows = null;
            levelSpeeds = null;
            levelRanges = null;
            levelOffsetsA = null;
            cachedBytes = null;
            levelColorA = null;
            levelColorB = null;
            levelColorC = null;
            levelColorD = null;
            levelFlags = null;
            startX = null;
            startY = null;
            dxA = null;
            dxB = null;
            dyA = null;
            dyB = null;
            solvedFlags = null;
            symbolLabels = null;
            operatorCodes = null;
            wobbleOffsets = null;
            wobbleDirections = null;
            segments = null;
        }
    }
    /**
     * Sets up a round from per-level tables. Positions and speeds are stored in dataTableInts as
     * 16.16 fixed point values, made by shifting left 16 bits.
     */
    private static void generateLevel3() {
        // Scales levelValue from the range 0..100 to a table index starting at 1. For example, a
        // length of 50 and a levelValue of 40 give 50*40/100+1=21.
        byte level = (byte) (((spriteData.length * GameCanvas.levelValue) / 100) + 1);
        pieceCount = interpolate(level, dataBuffer, spriteData);
        rangeA = interpolate(level, dataBuffer, paletteData);
        rangeB = interpolate(level, dataBuffer, maskData);
        rangeC = interpolate(level, dataBuffer, tableD);
        baseBits = interpolate(level, dataBuffer, levelOffsets);
        randomSpan = interpolate(level, dataBuffer, levelWidths);
        if (level >= 25) {
            // This draw is discarded, but it still moves the random sequence forward, which
            // changes every later value from level 25 onward.
            GameCanvas.randomSource.nextInt();
        }
        if (GameCanvas.difficulty == 1) {
            // Modes 4..8 are reached through a second draw, and they cap pieceCount at 5. Above
            // levelValue 89, modes 2 and 3 are rejected and drawn again.
            do {
                mode = GameCanvas.randomRange(0, 4);
                if (mode == 4) {
                    mode += GameCanvas.randomRange(0, 4);
                    pieceCount = Math.min(pieceCount, 5);
                }
            } while (GameCanvas.levelValue > 89 && (mode == 2 || mode == 3));
        } else if (level >= 25) {
            mode = GameCanvas.randomRange(0, 1) == 0 ? 0 : 1;
        } else {
            mode = 0;
        }
        hitIndex = -1;
        int count = GameCanvas.dataTableInts[2] = pieceCount;
        // Uses 90% of rangeC plus 1, but never less than rangeB+count+1 so that shuffledRange has
        // room. For example, rangeC=80 gives 73.
        int spread = (rangeC * 90) / 100 + 1;
        if (spread < rangeB + count + 1) {
            spread = rangeB + count + 1;
        }
        int[] offsets = shuffledRange(rangeB, spread, count);
        for (int i = 0; i < count; i++) {
            // Flips the sign when the draw is in 501..999, which happens with 499 chances in 1000.
            if ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 1000 + 0 > 500) {
                offsets[i] = -offsets[i];
            }
        }
        for (int i = 0; i < count; i++) {
            GameCanvas.dataTableInts[111 + i] = baseBits + ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % (randomSpan - 0) + 0 << 16);
        }
        // Finds the offset with the largest magnitude and replaces it with ±rangeC, so at least
        // one piece reaches the full range.
        int bestIndex = -1;
        int bestValue = -9999;
        for (int i = 0; i < count; i++) {
            if (offsets[i] * offsets[i] > bestValue) {
                bestIndex = i;
                bestValue = offsets[i] * offsets[i];
            }
        }
        if (offsets[bestIndex] > 0) {
            offsets[bestIndex] = rangeC;
        } else {
            offsets[bestIndex] = -rangeC;
        }
        long totalSpeed = 0L;
        for (int i = 0; i < count; i++) {
            // The horizontal start is 24..455, and every piece starts at y=190.
            int speed = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 432 + 24;
            int side = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 1000 + 0 < 500 ? 0 : 1;
            int x = speed << 16;
            int y = 190 << 16;
            GameCanvas.dataTableInts[3 + i] = x;
            GameCanvas.dataTableInts[12 + i] = y;
            GameCanvas.dataTableInts[57 + i] = y;
            if (rangeA > 0) {
                GameCanvas.dataTableInts[21 + i] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % (rangeA * 2 + 1) - rangeA << 16;
            } else {
                GameCanvas.dataTableInts[21 + i] = 0;
            }
            GameCanvas.dataTableInts[30 + i] = 130 + offsets[i] << 16;
            GameCanvas.dataTableInts[66 + i] = GameCanvas.dataTableInts[30 + i];
            GameCanvas.dataTableInts[84 + i] = side;
            GameCanvas.dataTableInts[75 + i] = 0;
            GameCanvas.dataTableInts[93 + i] = 0;
            // A piece on side 0 starts in state 2, and a piece on side 1 starts in state 0.
            if (GameCanvas.dataTableInts[84 + i] == 0) {
                GameCanvas.dataTableInts[39 + i] = 2;
            } else {
                GameCanvas.dataTableInts[39 + i] = 0;
            }
            GameCanvas.dataTableInts[48 + i] = 0;
        }
        GameCanvas.nextScreen = 4;
        GameCanvas.subState = 4;
        flashing = false;
    }

    static int frameCount = 0;                      // bubble highlighted as the correct one

    // Builds the jump paths and assigns numbers to the bubbles
    private static void layoutBubbles() {
        short p = 0; // index in pathYs
        // random position index per bubble
        int[] pathAssignment = shuffledRange(0, GameCanvas.dataTableInts[2], GameCanvas.dataTableInts[2]);
        // Shuffle displayIndex 0-8 using random swaps
        int[] shuffledIndices = new int[9];
        for (int i = 0; i < shuffledIndices.length; i++) {
            shuffledIndices[i] = i;
        }
        //random swap

        for (int i = 0; i < 50; i++) {
            int a = GameCanvas.randomRange(0, shuffledIndices.length - 1);
            int b = GameCanvas.randomRange(0, shuffledIndices.length - 1);
            int temp = shuffledIndices[a];
            shuffledIndices[a] = shuffledIndices[b];
            shuffledIndices[b] = temp;
        }
        // In question modes 4 and up the first bubble is given a fixed number; these swaps walk
        // each slot against the later ones while it holds 3, 6, 7 or 8.
        if (mode >= 4) {
            for (int i = 0; i < shuffledIndices.length; i++) {
                int j = i + 1;
                // look for a safe number (not 3, 6, 7 or 8) to swap places with
                while (j < shuffledIndices.length) {
                    if (shuffledIndices[i] == 3 || shuffledIndices[i] == 6 || shuffledIndices[i] == 7 || shuffledIndices[i] == 8) {
                        int temp = shuffledIndices[i];
                        shuffledIndices[i] = shuffledIndices[j];
                        shuffledIndices[j] = temp;
                    }
                    j++;
                }
            }
        }

        for (int i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            pathStarts[i] = p;
            // Flips the stored speed to negative so the loop below records a rise; the loop leaves
            // it at zero or above, the value the next round flips again.
            GameCanvas.dataTableInts[30 + i] = -GameCanvas.dataTableInts[30 + i];// start moving upward

            // 356 is the waterline; the bubble starts one radius above it, 18 for kind 0 and 24
            // otherwise.
            int centerY = 356 << 16;
            int radius = (GameCanvas.dataTableInts[84 + i] == 0) ? 18 << 16 : 24 << 16; // start offset from the waterline
            int accumY = centerY - radius;
            // Samples the rise one frame at a time in 16.16 fixed point; speed gains
            // vars[111+i]*frameStep/1000 per frame, so the loop ends once that term has turned the
            // upward speed non-negative. pathYs must hold every sample of every bubble.
            do {
                pathYs[p] = (short) (accumY >> 16);
                GameCanvas.dataTableInts[30 + i] += GameCanvas.dataTableInts[111 + i] * frameStep / 1000;
                accumY += GameCanvas.dataTableInts[30 + i] * frameStep / 1000;
                p++;
            } while (GameCanvas.dataTableInts[30 + i] < 0); // record the rise while the speed is upward
            pathEnds[i] = (short) (p - 1);
            // Parks the bubble at a random point of its rise: pathAssignment[i] (0..count-1)
            // scales the rise length, e.g. start 0, end 40, count 4, assignment 2 gives index 20.
            GameCanvas.dataTableInts[75 + i] = pathStarts[i] + pathAssignment[i] * (pathEnds[i] - pathStarts[i]) / GameCanvas.dataTableInts[2];
            GameCanvas.dataTableInts[12 + i] = pathYs[GameCanvas.dataTableInts[75 + i]] << 16;
        }

        // --- Bubble placement ---
        targetIndex = -1; // reset target
        int best = 999;
        int worst = -999;
        int bestG = 999;
        int worstG = -999;
        for (int i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            GameCanvas.dataTableInts[102 + i] = shuffledIndices[i];
            int radius = (GameCanvas.dataTableInts[84 + i] == 0) ? 18 : 24;

            // Modes 0-3 pick the answer by geometry or number: 0 the highest peak, 1 the lowest
            // peak, 2 the largest number, 3 the smallest. A later bubble only replaces the target
            // when strictly better, so ties keep the earlier one.
            if (mode == 0 && pathYs[pathEnds[i]] - radius < best) {
                best = pathYs[pathEnds[i]] - radius;
                targetIndex = i;
            } else if (mode == 1 && pathYs[pathEnds[i]] + radius > worst) {
                worst = pathYs[pathEnds[i]] + radius;
                targetIndex = i;
            } else if (mode == 2 && GameCanvas.dataTableInts[102 + i] > worstG) {
                worstG = GameCanvas.dataTableInts[102 + i];
                targetIndex = i;
            } else if (mode == 3 && GameCanvas.dataTableInts[102 + i] < bestG) {
                bestG = GameCanvas.dataTableInts[102 + i];
                targetIndex = i;
            } else if (i == 0) {
                if (mode == 4) {
                    targetIndex = i;
                    GameCanvas.dataTableInts[102 + i] = 0;
                } else if (mode == 7) {
                    targetIndex = i;
                    GameCanvas.dataTableInts[102 + i] = 5;
                } else if (mode == 8) {
                    targetIndex = i;
                    GameCanvas.dataTableInts[102 + i] = 4;
                } else if (mode == 6) {
                    targetIndex = i;
                    GameCanvas.dataTableInts[102 + i] = 2;
                } else if (mode == 5) {
                    targetIndex = i;
                    GameCanvas.dataTableInts[102 + i] = 1;
                }
                // Avoid a duplicate: the slot holding the forced value takes the first one instead
                for (int j = 1; j < shuffledIndices.length; j++) {
                    if (shuffledIndices[j] == GameCanvas.dataTableInts[102 + i]) {
                        shuffledIndices[j] = shuffledIndices[0];
                        break;
                    }
                }
            }
        }
    }

    // Draw game screen
    private static void render() {
        GameCanvas.groupCSprites[2].drawGlyph(GameCanvas.canvasGraphics, 0, 0, 348, 0, 0, 0);
        if (GameCanvas.subState == 4) {
            GameCanvas.drawDigitOptions(0, 450, 184, 16, 5);
        }
        int prevClipX = GameCanvas.canvasGraphics.getClipX();
        int prevClipY = GameCanvas.canvasGraphics.getClipY();
        int prevClipW = GameCanvas.canvasGraphics.getClipWidth();
        int prevClipH = GameCanvas.canvasGraphics.getClipHeight();

        GameCanvas.canvasGraphics.setClip(0, 106, 480, 250);  // area above the waterline, Y 106-356

        int i;
        for (i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            if (GameCanvas.dataTableInts[39 + i] != -1) {
                int cx = (GameCanvas.dataTableInts[3 + i] >> 16);
                int cy = (GameCanvas.dataTableInts[12 + i] >> 16);
                int depth2 = 12 + GameCanvas.dataTableInts[102 + i];
                if (GameCanvas.dataTableInts[84 + i] == 0) {
                    depth2 = 21 + GameCanvas.dataTableInts[102 + i];
                }

                // bubble image
                int depth = GameCanvas.dataTableInts[48 + i] % GameCanvas.groupCSprites[0].getFrameCount(GameCanvas.dataTableInts[39 + i]);
                GameCanvas.groupCSprites[0].drawFrame(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[39 + i], depth, cx, cy, 0, 0, 0);

                // animation 4 has no visible number
                if (GameCanvas.dataTableInts[39 + i] != 4) {
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, depth2, cx, cy, 0, 0, 0);
                    if (GameCanvas.subState == 4) {
                        GameCanvas.setBoxWithFlagAndType(i + 10, cx - 35, cy - 34, 70, 69, 1, 49 + GameCanvas.dataTableInts[102 + i]);
                        System.out.println("x - (bubbleWidth >> 1)::" + (cx - 35));
                        System.out.println("y - (bubbleHeight >> 1)::" + (cy - 34));
                    }
                }

                // The highlight flickers by toggling the sprite transform with the low bit of
                // elapsedTicks.
                if (i == frameCount) {
                    if (GameCanvas.dataTableInts[39 + i] < 4) {  // not already popping
                        GameCanvas.groupCSprites[1].setPalette((int) (0 + (elapsedTicks & 1)));
                        GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[39 + i], depth, cx, cy, 0, 0, 0);
                    }
                } else if (i == wrongIndex) {
                    GameCanvas.groupCSprites[1].setPalette((int) (2 + (elapsedTicks & 1)));
                    GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[39 + i], depth, cx, cy, 0, 0, 0);
                }
            }
        }
        // Second pass draws the reflection below the waterline: y is mirrored about 356 and the
        // sprite transform is set to 1, then restored after.
        GameCanvas.canvasGraphics.setClip(0, 348, 480, 37);
        int oldTransform = GameCanvas.groupCSprites[0].getPalette();
        GameCanvas.groupCSprites[0].setPalette(1);
        for (i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            if (GameCanvas.dataTableInts[39 + i] != -1) {
                int cx = (GameCanvas.dataTableInts[3 + i] >> 16);
                // E.g. a bubble at y 300 reflects to 412.
                int cy = 356 + (356 - (GameCanvas.dataTableInts[12 + i] >> 16));

                // mirrored image in the water
                int depth = GameCanvas.dataTableInts[48 + i] % GameCanvas.groupCSprites[0].getFrameCount(GameCanvas.dataTableInts[39 + i]);
                GameCanvas.groupCSprites[0].drawFrame(GameCanvas.canvasGraphics, GameCanvas.dataTableInts[39 + i], depth, cx, cy, 0, 0, 0);
                int depth2 = 12 + GameCanvas.dataTableInts[102 + i];
                if (GameCanvas.dataTableInts[84 + i] == 0) {
                    depth2 = 21 + GameCanvas.dataTableInts[102 + i];
                }
                if (GameCanvas.dataTableInts[39 + i] != 4) {
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, depth2, cx, cy, 2, 0, 0);
                }
                if (GameCanvas.dataTableInts[39 + i] != -1) {
                    if (GameCanvas.dataTableInts[39 + i] != 4) {
                        if (GameCanvas.dataTableInts[75 + i] == pathStarts[i]) {
                            GameCanvas.dataTableInts[39 + i] = GameCanvas.dataTableInts[84 + i] == 0 ? 3 : 1;   // back at the path start: landing animation
                            GameCanvas.dataTableInts[48 + i] = 0;
                        }
                    }
                }
            }
        }
        GameCanvas.groupCSprites[0].setPalette(oldTransform);
        GameCanvas.canvasGraphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        // advance animation frame for each visible bubble
        for (i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            if (GameCanvas.dataTableInts[39 + i] != -1) {
                int frame = GameCanvas.dataTableInts[48 + i];
                frame++;
                // At the end of an animation a popping bubble (4) disappears for good (-1); any
                // other returns to its idle loop, 2 for kind 0 and 0 otherwise.
                if (frame >= GameCanvas.groupCSprites[0].getFrameCount(GameCanvas.dataTableInts[39 + i])) {
                    if (GameCanvas.dataTableInts[39 + i] == 4) {
                        GameCanvas.dataTableInts[39 + i] = -1;  // hide bubble
                    } else {
                        GameCanvas.dataTableInts[39 + i] = GameCanvas.dataTableInts[84 + i] == 0 ? 2 : 0;
                    }
                    frame = 0;        // loop back
                }
                GameCanvas.dataTableInts[48 + i] = frame;
            }
        }

        String hint = getHintText();  // text below board
        final int bright = 740;

        drawCenteredText(hint, bright);
    }

    // Build the hint text based on current mode
    private static String getHintText() {
        switch (mode) {
            case 0:
                return GameCanvas.strings[224];
            case 1:
                return GameCanvas.strings[225];
            case 2:
                return GameCanvas.strings[226];
            case 3:
                return GameCanvas.strings[227];
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                String value = buildHintSuffix();
                return GameCanvas.replaceFirst(GameCanvas.strings[228], "%1", value);
            default:
                return "?";
        }
    }

    // Build the coloured item name for modes 4-8, wrapped in colour codes
    private static String buildHintSuffix() {
        int tagA = -1;
        int tagB = 6;
        switch (mode) {
            case 4:
                tagA = 257;
                tagB = 2;
                break;
            case 5:
                tagA = 255;
                tagB = 4;
                break;
            case 6:
                tagA = 251;
                tagB = 10;
                break;
            case 7:
                tagA = 252;
                tagB = 12;
                break;
            case 8:
                tagA = 254;
                tagB = 3;
                break;
        }
        // Wraps the item name in colour codes: "^" plus a hex colour index, then back to colour 6.
        return "^" + Integer.toHexString(tagB) + GameCanvas.strings[tagA] + "^" + Integer.toHexString(6);
    }

    // Screen handler: phase 0 loads, 1 updates, 2 draws, 3 releases
    private static void updateBubbles() {
        for (int i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            if (GameCanvas.dataTableInts[39 + i] != -1) {
                int step;
                // walk the path up, then back down
                if ((step = GameCanvas.dataTableInts[75 + i]) > pathEnds[i]) {
                    step = pathEnds[i] + pathEnds[i] - step + 1;
                }
                GameCanvas.dataTableInts[12 + i] = pathYs[step] << 16;
                // After a full rise and fall the counter returns to the path start; render()
                // treats that index as a landing and starts the landing animation.
                if (GameCanvas.dataTableInts[75 + i] >= pathStarts[i] + (pathEnds[i] - pathStarts[i]) * 2) {
                    GameCanvas.dataTableInts[75 + i] = pathStarts[i];
                } else {
                    GameCanvas.dataTableInts[75 + i]++;
                }
                // bounce off the screen edges
                if (GameCanvas.dataTableInts[3 + i] >> 16 < 24) {
                    GameCanvas.dataTableInts[3 + i] = 24 << 16;
                    GameCanvas.dataTableInts[21 + i] = -GameCanvas.dataTableInts[21 + i];
                } else if (GameCanvas.dataTableInts[3 + i] >> 16 > 456) {
                    GameCanvas.dataTableInts[3 + i] = 456 << 16;
                    GameCanvas.dataTableInts[21 + i] = -GameCanvas.dataTableInts[21 + i];
                }
                GameCanvas.dataTableInts[3 + i] += GameCanvas.dataTableInts[21 + i] * frameStep / 1000;
            }
        }
        int picked = -1;
        for (int i = 0; i < GameCanvas.dataTableInts[2]; i++) {
            // Key bit 2<<n picks the bubble numbered n; once hitIndex is set, no further pick is
            // taken this round.
            if ((GameCanvas.heldKeys & 2 << GameCanvas.dataTableInts[102 + i]) != 0 && hitIndex == -1) {
                GameCanvas.animClock = 0;
                picked = i;
                break;
            }
        }
        if (picked >= 0) {
            hitIndex = picked;
            if (picked == targetIndex) {
                GameCanvas.playRound(true);
                GameCanvas.nextScreen = 5;
                GameCanvas.subState = 5;
                wrongIndex = -1;
            } else {
                GameCanvas.playRound(false);
                GameCanvas.nextScreen = 6;
                GameCanvas.subState = 6;
                wrongIndex = picked;
            }
            // frameCount marks the correct bubble for highlighting in both win and lose, and
            // wrongIndex marks a wrong pick.
            frameCount = targetIndex;
            for (int i = 0; i < GameCanvas.dataTableInts[2]; i++) {
                if (i != targetIndex) {
                    flashing = true;
                    flashTimer = 0;
                    flashIndex = -1;
                }
            }
        }
        // Every second tick pops the next bubble in index order, skipping the correct and the
        // picked one, so the popping runs at half the frame rate.
        if (flashing) {
            flashTimer++;
            if (flashTimer % 2 == 0) {
                flashIndex++;
                if (flashIndex >= GameCanvas.dataTableInts[2]) {
                    flashing = false;
                } else if (flashIndex != targetIndex && flashIndex != hitIndex) {
                    GameCanvas.dataTableInts[39 + flashIndex] = 4;
                    GameCanvas.dataTableInts[48 + flashIndex] = 0;
                }
            }
        }
    }

    // Screen handler: phase 0 loads, 1 updates, 2 draws, 3 releases
    public static void update2(int phase) {
        if (phase == 0) {
            GameCanvas.dataTableInts = new int[120];
            short[] ofs = null;
            try {
                // The levels resource is read as blocks of 98 entries; each call takes the block
                // at its own offset.
                dataBuffer = ResourceLoader.loadBytes(pathSeparator + "levels", 0, 98);
                spriteData = ResourceLoader.loadBytes(pathSeparator + "levels", 98 * 1, 98);
                paletteData = ResourceLoader.loadBytes(pathSeparator + "levels", 98 * 2, 98);
                maskData = ResourceLoader.loadBytes(pathSeparator + "levels", 98 * 3, 98);
                tableD = ResourceLoader.loadBytes(pathSeparator + "levels", 98 * 4, 98);
                ofs = ResourceLoader.loadShorts(pathSeparator + "levels", 98 * 5, 98);
                levelWidths = ResourceLoader.loadShorts(pathSeparator + "levels", 98 * 7, 98);
            } catch (Exception ioe) {
            }
            // ofs stays null if loading fails, in which case this line throws.
            levelOffsets = new int[ofs.length];
            for (int i = 0; i < ofs.length; i++) {
                // Converts resource shorts to 16.16 fixed point, e.g. 3 becomes 196608.
                levelOffsets[i] = ((int) ofs[i]) << 16;
            }
            GameCanvas.startNewRound();
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[1] = 3999;
        }
        if (phase == 1) {
            elapsedTicks++;
            GameCanvas.subState = GameCanvas.nextScreen;
            // The interrupt check and common update are skipped while already paused, so a pause
            // can't re-enter itself.
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[1] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {

                case 0:
                    if (GameCanvas.updateMenuState()) {
                        GameCanvas.nextScreen = 2;
                    }
                    break;

                case 1:
                    GameCanvas.dataTableInts[1] += GameCanvas.frameDelta;
                    // Leaves the pause after 1.5 seconds or on any key.
                    if (GameCanvas.dataTableInts[1] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;

                case 2:
                    if (GameCanvas.tickIntroTimer()) {
                        GameCanvas.nextScreen = 3;
                    }
                    break;

                // Each new round rebuilds the board and paths; frameCount and wrongIndex clear
                // so no old highlight carries over.
                case 3:        // prepare a new round
                    generateLevel3();
                    layoutBubbles();
                    GameCanvas.elapsedMs = 0;
                    GameCanvas.nextScreen = 4;
                    frameCount = -1;
                    wrongIndex = -1;
                    break;

                case 4:        // waiting for the player's pick
                    if (GameCanvas.debugMode) {
                        GameCanvas.handleKeyInput(5);
                    }
                    updateBubbles();
                    break;

                case 5:        // win
                case 6:        // lose
                    updateBubbles();
                    if (GameCanvas.tickEndTimer()) {
                        GameCanvas.nextScreen = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {

            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[9]);
            GameCanvas.updateTimerDisplay();
            // As written this draws via the first branch for states 0, 1 and 2, and render()
            // otherwise.
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0 && GameCanvas.subState != 5 && GameCanvas.subState != 6) {
                if (GameCanvas.subState == 1) {
                    render();
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();

                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                render();
            }
            boolean won;
            if (GameCanvas.subState == 5) {
                won = true;
                GameCanvas.drawPopup(won);
            } else if (GameCanvas.subState == 6) {
                won = false;
                GameCanvas.drawPopup(won);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }
        // Only these buffers are dropped; other loaded data stays referenced.
        if (phase == 3) {
            dataBuffer = null;
            spriteData = null;
            paletteData = null;
            tableD = null;
            levelOffsets = null;
            levelWidths = null;
        }
    }

    // Returns the digit string for whichever key is pressed this frame
    private static String getKeyDigit() {
        // Lowest set bit wins when several keys are pressed; bits 0-9 map to digits 0-9.
        if ((GameCanvas.heldKeys & 1) != 0) {
            return "0";
        }
        if ((GameCanvas.heldKeys & 2) != 0) {
            return "1";
        }
        if ((GameCanvas.heldKeys & 4) != 0) {
            return "2";
        }
        if ((GameCanvas.heldKeys & 8) != 0) {
            return "3";
        }
        if ((GameCanvas.heldKeys & 16) != 0) {
            return "4";
        }
        if ((GameCanvas.heldKeys & 32) != 0) {
            return "5";
        }
        if ((GameCanvas.heldKeys & 64) != 0) {
            return "6";
        }
        if ((GameCanvas.heldKeys & 128) != 0) {
            return "7";
        }
        if ((GameCanvas.heldKeys & 256) != 0) {
            return "8";
        }
        if ((GameCanvas.heldKeys & 512) != 0) {
            return "9";
        }
        return "";
    }

    private static void setMode(int nextState) {
        GameCanvas.nextScreen = nextState;
        pendingMode = -1;
    }

    private static void handleInput() {
        // Mask 0x3FF covers the ten digit keys only.
        if ((GameCanvas.heldKeys & 0x3FF) != 0) {
            inputBuffer += getKeyDigit();
            int att = Integer.parseInt(inputBuffer);
            if (att == targetValue) {
                GameCanvas.playRound(true);
                setMode(7);
            } else if ((att < 10 && targetValue < 10) || (att < 10 && (targetValue > 10 && targetValue / 10 != att)) || (att >= 10 && targetValue >= 10)) {
                GameCanvas.playRound(false);
                setMode(8);
            }
        }
        if (GameCanvas.debugMode) {
            GameCanvas.handleKeyInput(7);
        }

    }

    private static void reset() {
        // Counts are cleared twice; the second pass repeats the first.
        for (int i = 0; i < 3; i++) {
            typeCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            colorCounts2[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            groupCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            specialCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            bubbleColor[i] = -1;
            bubbleType[i] = -1;
            bubbleGroup[i] = -1;
            bubbleSpecial[i] = -1;
            bubbleX[i] = -1;
            bubbleY[i] = -1;
            bubbleActive[i] = false;
            bubbleLink[i] = -1;
            bubbleVisible[i] = true;
        }
        for (int i = 0; i < 3; i++) {
            typeCounts[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            colorCounts2[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            groupCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            specialCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            groupMask[i] = 0;
        }
        goalType = -1;
        goalCount = 0;
        hintText = "";
    }

    private static void generateLevel() {
        GameCanvas.elapsedMs = 0;
        reset();
        goalType = goalLimits[GameCanvas.levelValue] - 1;
        goalCount = bubbleTotals[GameCanvas.levelValue];
        // Each bubble takes a distinct cell of a 4x4 grid; groupMask[col] keeps one bit per row,
        // so goalCount must not exceed 16 or the search never ends.
        for (int i = 0; i < goalCount; i++) {
            int row, col;
            do {
                row = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
                col = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
            } while ((groupMask[col] & (1 << row)) != 0);
            groupMask[col] |= (1 << row);
            do {
                bubbleType[i] = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 3;
            } while (!((bubbleType[i] == 0 || bubbleType[i] == 1))
                    || (bubbleType[i] == 0 && hasTypeZero[GameCanvas.levelValue] == 0)
                    || (bubbleType[i] == 1 && hasTypeOne[GameCanvas.levelValue] == 0)
                    || (bubbleType[i] == 2 && hasTypeTwo[GameCanvas.levelValue] == 0));
            // Picks a random entry from slotGroups for the bubble's type; the -1 and +1 cancel, so
            // any index in the row can come out.
            bubbleColor[i] = 0 + slotGroups[bubbleType[i]][0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % slotGroups[bubbleType[i]].length - 1 - 0 + 1];
            // Group is 0 to groupLimits-1; groupLimits must be at least 1.
            bubbleGroup[i] = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (groupLimits[GameCanvas.levelValue] - 1 - 0 + 1);
            do {
                bubbleSpecial[i] = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 8;
            } while ((bubbleSpecial[i] == 3 && col == 3)
                    || (bubbleSpecial[i] == 6 && hasSpecialSix[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 1 && hasColorOne[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 2 && hasColorTwo[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 3 && hasSpecialThree[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 4 && hasSpecialFour[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 5 && hasSpecialFive[GameCanvas.levelValue] == 0)
                    || (bubbleSpecial[i] == 7 && hasSpecialSeven[GameCanvas.levelValue] == 0));
            // Cells are 50 pixels apart from a top-left corner of 140,107; e.g. row 2, col 1 gives
            // 240,157.
            bubbleX[i] = 140 + 50 * row * 1;
            bubbleY[i] = 107 + 50 * col * 1;
            bubbleActive[i] = true;
            bubbleLink[i] = 0 % 2;
            bubbleVisible[i] = true;
            typeCounts[bubbleType[i]]++;
            colorCounts2[bubbleColor[i]]++;
            // Special 7 bubbles don't count toward their group.
            if (bubbleSpecial[i] != 7) {
                groupCounts[bubbleGroup[i]]++;
            }
            specialCounts[bubbleSpecial[i]]++;
            // Specials 5, 6 and 7 also count as special 0.
            if (bubbleSpecial[i] == 5 || bubbleSpecial[i] == 6 || bubbleSpecial[i] == 7) {
                specialCounts[0]++;
            }
        }
        int idx;
        // Asks for a category with at least one item; its count becomes the number to type. The
        // loop needs at least one placed bubble, or it never ends.
        switch (goalType) {
            case 0:
                do {
                    idx = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 3;
                } while (typeCounts[idx] <= 0);
                hintText = GameCanvas.strings[278 + idx];
                targetValue = typeCounts[idx];
                break;
            case 1:
                do {
                    idx = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 16;
                } while (colorCounts2[idx] <= 0);
                hintText = GameCanvas.strings[259 + idx];
                targetValue = colorCounts2[idx];
                break;
            case 2:
                do {
                    idx = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
                } while (groupCounts[idx] <= 0);
                hintText = GameCanvas.strings[275 + idx];
                targetValue = groupCounts[idx];
                break;
            case 3:
                do {
                    idx = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 8;
                } while (specialCounts[idx] <= 0);
                hintText = GameCanvas.strings[281 + idx];
                targetValue = specialCounts[idx];
                break;
        }
        // Empty buffer so handleInput starts a fresh answer.
        inputBuffer = "";
    }

    private static void updateSprites() {
        int newX = 0;
        int dy = 0;
        // blinkPhase bounces between 0 and blinkLimit one step per frame. It pauses one frame at
        // each end while the direction flips.
        if (!blinkDirection) {
            if (blinkPhase < blinkLimit) {
                blinkPhase++;
            } else {
                blinkDirection = !blinkDirection;
            }
        } else if (blinkPhase > 0) {
            blinkPhase--;
        } else {
            blinkDirection = !blinkDirection;
        }
        for (int i = 0; i < goalCount; i++) {

            if (bubbleVisible[i]) {
                dy = newX = 1;
            } else {
                dy = newX = -1;
            }
            // Motion 5 toggles visibility on every third frame. On the other frames it falls
            // through to the later branches, none of which match 5.
            if (bubbleSpecial[i] == 5 && pendingMode % 3 == 0) {
                bubbleActive[i] = !bubbleActive[i];
            } else if (bubbleSpecial[i] == 1 || bubbleSpecial[i] == 3) {
                bubbleX[i] += newX;
                // The bounce keeps the 50 px sprite within the 480 px width. The flip happens
                // after the move, so the sprite can sit one pixel outside before turning back.
                if (bubbleX[i] < 0 || bubbleX[i] + 50 > 480) {
                    bubbleVisible[i] = !bubbleVisible[i];
                }
            } else if (bubbleSpecial[i] == 2) {
                bubbleY[i] += dy;
                // The vertical bounce is limited to y 107..357 for the 50 px box, with the same
                // one-pixel overshoot before turning.
                if (bubbleY[i] + 50 > 357 || bubbleY[i] < 107) {
                    bubbleVisible[i] = !bubbleVisible[i];
                }
            } else if (bubbleSpecial[i] == 6) {
                bubbleLink[i] = 4;
            } else if (bubbleSpecial[i] == 4 && pendingMode % 5 == 0) {
                switch (bubbleLink[i]) {
                    case 0:
                        bubbleLink[i] = 4;
                        break;
                    case 3:
                        bubbleLink[i] = 7;
                        break;
                    case 4:
                        bubbleLink[i] = 3;
                        break;
                    case 7:
                        bubbleLink[i] = 0;
                        break;
                }
            }
            // Only motion 3 adds the shared vertical bob, on top of its horizontal movement.
            int spriteTypeOffset = bubbleSpecial[i] == 3 ? blinkPhase : 0;
            if (bubbleActive[i]) {
                if (bubbleSpecial[i] == 7) {
                    GameCanvas.groupCSprites[0].setPalette(3);
                } else {
                    GameCanvas.groupCSprites[0].setPalette(directions[bubbleGroup[i]]);
                }
                // The +25 offsets place the frame at the centre of the 50 px box used by the
                // bounds checks.
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, slotOrder[bubbleColor[i]], bubbleX[i] + 25, bubbleY[i] + 25 + spriteTypeOffset - 0, bubbleLink[i], 0, 0);
            }
        }
        drawColumn(0, 417, 480, false, false, false);
        GameCanvas.panels[0].setPalette(6);
        drawCenteredText(hintText, 378);
        GameCanvas.canvasGraphics.setColor(0);
        GameCanvas.canvasGraphics.fillRect(150, 452, 180, 62);
        GameCanvas.panels[7].setPalette(3);
        GameCanvas.panels[7].drawTextWrapped(GameCanvas.canvasGraphics, inputBuffer, 240, 460, 17);
        // The cursor blinks, visible on 2 of every 4 frames, and is drawn only while fewer than 2
        // characters are entered.
        if ((pendingMode & 3) < 2) {
            int cursorX = inputBuffer.length();
            if (cursorX < 2) {
                GameCanvas.panels[7].measureText(inputBuffer);
                cursorX = 240 - Sprite.textWidth / 2;
                if (inputBuffer.length() == 0) {
                    cursorX -= 20;
                } else {
                    for (int j = 0; j < inputBuffer.length(); j++) {
                        if (inputBuffer.substring(j, 1).compareTo("1") == 0) {
                            cursorX += 14;
                        } else {
                            cursorX += 30;
                        }
                    }
                }

                GameCanvas.canvasGraphics.setColor(16777215);
                // cursor line under the entered text
                GameCanvas.canvasGraphics.drawLine(cursorX, 492, cursorX + 30, 492);
            }
        }
    }

    public static void handleLevelState(int state) {
        if (state == 0) {
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();
            // If any read throws, the remaining fields keep their previous values, which is null
            // on the first load.
            try {
                bubbleTotals = ResourceLoader.loadBytes(pathSeparator + "levels", 9789, 100);
                groupLimits = ResourceLoader.loadBytes(pathSeparator + "levels", 9889, 100);
                goalLimits = ResourceLoader.loadBytes(pathSeparator + "levels", 9989, 100);
                hasTypeZero = ResourceLoader.loadBytes(pathSeparator + "levels", 10089, 100);
                hasTypeOne = ResourceLoader.loadBytes(pathSeparator + "levels", 10189, 100);
                ResourceLoader.loadBytes(pathSeparator + "levels", 10289, 100);
                ResourceLoader.loadBytes(pathSeparator + "levels", 10389, 100);
                hasTypeTwo = ResourceLoader.loadBytes(pathSeparator + "levels", 10489, 100);
                hasSpecialSix = ResourceLoader.loadBytes(pathSeparator + "levels", 10589, 100);
                hasColorOne = ResourceLoader.loadBytes(pathSeparator + "levels", 10689, 100);
                hasColorTwo = ResourceLoader.loadBytes(pathSeparator + "levels", 10789, 100);
                hasSpecialThree = ResourceLoader.loadBytes(pathSeparator + "levels", 10889, 100);
                hasSpecialSeven = ResourceLoader.loadBytes(pathSeparator + "levels", 10989, 100);
                hasSpecialFour = ResourceLoader.loadBytes(pathSeparator + "levels", 11089, 100);
                hasSpecialFive = ResourceLoader.loadBytes(pathSeparator + "levels", 11189, 100);
            } catch (Exception ignored) {
            }

            GameCanvas.dataTableInts[0] = 0;
            typeCounts = new int[3];
            colorCounts2 = new int[16];
            groupCounts = new int[4];
            specialCounts = new int[8];
            bubbleColor = new int[16];
            bubbleType = new int[16];
            bubbleGroup = new int[16];
            bubbleSpecial = new int[16];
            bubbleX = new int[16];
            bubbleY = new int[16];
            bubbleActive = new boolean[16];
            bubbleLink = new int[16];
            bubbleVisible = new boolean[16];
            groupMask = new int[4];
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
        }

        if (state == 1) {
            // Mode changes requested through nextMode take effect only at the start of the next
            // tick.
            GameCanvas.subState = GameCanvas.nextScreen;
            ++pendingMode;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = GameCanvas.nextScreen;
                    GameCanvas.dataTableInts[2] = 0;

                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }

            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) {
                        setMode(2);
                    }
                    break;
                case 1:
                    GameCanvas.dataTableInts[2] = (int) (GameCanvas.dataTableInts[2] + GameCanvas.frameDelta);
                    // The pause screen resumes by itself after 1500 ms of accumulated frame time,
                    // or on any key press or release.
                    if (GameCanvas.dataTableInts[2] >= 1500 || (GameCanvas.heldKeys) != 0 || (GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 2:
                    if (GameCanvas.tickIntroTimer()) {
                        setMode(3);
                    }
                    break;
                case 3:
                    // timers[1] grows with level: level 50 gives 50*9/100 = 4.
                    GameCanvas.dataTableInts[1] = (GameCanvas.levelValue * 9 / 100);
                    generateLevel();
                    setMode(4);
                    break;
                case 4:
                    setMode(9);
                    break;
                case 7:
                case 8:
                    if (GameCanvas.tickEndTimer()) {
                        setMode(3);
                    }
                    break;

                case 9:
                    handleInput();
                    break;
            }
        }

        if (state == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[10]);
            GameCanvas.updateTimerDisplay();
            // Since && binds tighter than ||, this is true only for modes 2, 1 and 0.
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0 && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                if (pendingMode % 3 == 0) {
                    ++tickCount;
                }

                updateSprites();
                GameCanvas.drawDigitOptions(0, 562, 164, 16, 5);
            }

            if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }

            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }

        // Dropping the arrays on exit frees them; state 0 must run again before any other state
        // uses them.
        if (state == 3) {
            typeCounts = null;
            colorCounts2 = null;
            groupCounts = null;
            specialCounts = null;
            bubbleColor = null;
            bubbleType = null;
            bubbleGroup = null;
            bubbleSpecial = null;
            bubbleX = null;
            bubbleY = null;
            bubbleActive = null;
            bubbleLink = null;
            bubbleVisible = null;
            bubbleTotals = null;
            groupLimits = null;
            goalLimits = null;
            hasTypeZero = null;
            hasTypeOne = null;
            hasTypeTwo = null;
            hasSpecialSix = null;
            hasColorOne = null;
            hasColorTwo = null;
            hasSpecialThree = null;
            hasSpecialSeven = null;
            hasSpecialFour = null;
            hasSpecialFive = null;
        }
    }

    /**
     * phaseTicks is set to -1 because the next tick pre-increments it, so the new mode starts at
     * 0.
     */
    private static void setMode2(int mode) {
        GameCanvas.nextScreen = mode;
        phaseTicks = -1;
    }

    /**
     * Bits are tested from lowest to highest, so when several keys are down the lowest bit wins;
     * bit 0 maps to "0".
     */
    private static String pressedDigit() {
        if ((GameCanvas.heldKeys & 1) != 0) {
            return "0"; // 0
        } else if ((GameCanvas.heldKeys & 2) != 0) {
            return "1";
        } else if ((GameCanvas.heldKeys & 4) != 0) {
            return "2";
        } else if ((GameCanvas.heldKeys & 8) != 0) {
            return "3";
        } else if ((GameCanvas.heldKeys & 16) != 0) {
            return "4";
        } else if ((GameCanvas.heldKeys & 32) != 0) {
            return "5";
        } else if ((GameCanvas.heldKeys & 64) != 0) {
            return "6";
        } else if ((GameCanvas.heldKeys & 128) != 0) {
            return "7";
        } else if ((GameCanvas.heldKeys & 256) != 0) {
            return "8";
        } else if ((GameCanvas.heldKeys & 512) != 0) {
            return "9";
        } else {
            return "";
        }
    }

    private static void checkEnteredCode() {
        int code;
        int resultMode;
        if (GameCanvas.debugMode) {
            GameCanvas.handleKeyInput(7);
        }

        // Mask 1023 covers the ten digit-key bits. At most two digits are kept, so the code is at
        // most 99.
        if ((GameCanvas.heldKeys & 1023) != 0 && enteredDigits.length() < 2) {
            enteredDigits = enteredDigits + pressedDigit();
            keyTime = System.currentTimeMillis();
        }

        // Input is committed 500 ms after the last digit, which lets a one-digit answer be entered
        // by waiting. Only digit strings are ever appended, so the parse sees digits alone.
        if (System.currentTimeMillis() - keyTime > 500L && enteredDigits.length() > 0) {
            code = Integer.parseInt(enteredDigits);
            // The entered number must equal the total lit cells over all flashed patterns.
            if (code == litCount) {
                GameCanvas.playRound(true);
                resultMode = 7;
            } else {
                GameCanvas.playRound(false);
                resultMode = 8;
            }

            setMode(resultMode);
        }

    }

    /**
     * Entry state is cleared before a new grid is built. gridCells is null before the first round.
     */
    private static void resetCodeEntry() {
        phaseTicks = 0;
        enteredDigits = "";
        patternIndex = 0;
        if (gridCells == null) {
            return;
        }
        for (int i = 0; i < gridSize; i++) {
            gridCells[i][0] = 0;
        }
    }

    private static void setupGrid() {
        int targetCount;
        int temp;
        int rnd;
        // The per-level tables are indexed by GameCanvas.levelValue, which must stay below the 100 entries
        // read.
        resetCodeEntry();
        cellCols = columnCounts[GameCanvas.levelValue];
        cellRows = rowCounts[GameCanvas.levelValue];
        cellDelay = flashDelays[GameCanvas.levelValue];
        gridSize = gridSizes[GameCanvas.levelValue];
        gridCellTotal = cellCols * cellRows;
        gridCells = new int[gridSize][gridCellTotal];
        // total number of lit cells over all patterns, the answer to enter
        targetCount = (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (15 - gridSize + 1) + gridSize;
        litCount = 0;
        // Every pattern gets at least one lit cell, so each flash shows something and litCount
        // starts at gridSize.
        for (int row = 0; row < gridSize; row++) {
            gridCells[row][0] = 1;
            litCount++;
        }
        // Further cells are lit on a coin flip until the target is reached. If the flips leave
        // cells unlit, litCount can end below targetCount, so the answer checked later is
        // litCount, not targetCount.
        for (int row = 0; row < gridSize; row++) {
            for (int i = 1; i < gridCellTotal; i++) {
                if (litCount == targetCount) {
                    break;
                }
                temp = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (1 - 0 + 1);
                if (temp == 1) {
                    gridCells[row][i] = 1;
                    litCount++;
                }
            }
            if (litCount == targetCount) {
                break;
            }
        }
        // Cells within each pattern are swapped to random positions so the guaranteed lit cell is
        // not always first. The patterns themselves are then swapped into a random order.
        for (int row = 0; row < gridSize; row++) {
            for (int i = 0; i < gridCellTotal; i++) {
                temp = gridCells[row][i];
                rnd = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (gridCellTotal - 1 - 0 + 1);
                gridCells[row][i] = gridCells[row][rnd];
                gridCells[row][rnd] = temp;
            }
            int[] swapRow = gridCells[row];
            rnd = 0 + (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (gridSize - 1 - 0 + 1);
            gridCells[row] = gridCells[rnd];
            gridCells[rnd] = swapRow;
        }
        // Cells are 68 px with 3 px gaps, a 71 px pitch that matches drawGrid. For 3 columns the
        // width is 3*68 + 2*3 = 210, so gridOriginX = 215 - 105 = 110.
        int gridWidthPx = cellCols * 68 + (cellCols - 1) * 3;
        int gridHeightPx = cellRows * 68 + (cellRows - 1) * 3;
        gridOriginX = 215 - gridWidthPx / 2;
        gridOriginY = 205 - gridHeightPx / 2;
    }

    private static void drawGrid() {
        int i;
        int x;
        int y;
        // Modes 9, 7 and 8 show an empty grid with the entry box. The other modes draw the
        // flashing pattern.
        if (GameCanvas.subState == 9 || GameCanvas.subState == 8 || GameCanvas.subState == 7) {

            for (i = 0; i < gridCellTotal; ++i) {
                x = i % cellCols;
                y = i / cellCols;
                GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y - 0, 0, 0, 0);
            }

            drawColumn(0, 420, 480, false, false, false);
            GameCanvas.panels[0].setPalette(6);
            drawCenteredText(hintText2, 390);
            GameCanvas.drawDigitOptions(0, 557, 164, 16, 5);
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.canvasGraphics.fillRect(140, 445, 200, 72);
            GameCanvas.panels[7].setPalette(3);
            GameCanvas.panels[7].drawTextWrapped(GameCanvas.canvasGraphics, enteredDigits, 240, 453, 17);
            int ty;
            // The cursor blink is driven by phaseTicks, which restarts at 0 on each mode change.
            if ((phaseTicks & 3) < 2) {
                ty = enteredDigits.length();
                if (ty < 2) {
                    GameCanvas.panels[7].measureText(enteredDigits);
                    ty = 240 - Sprite.textWidth / 2;
                    if (enteredDigits.length() == 0) {
                        ty -= 12;
                    } else {
                        for (int j = 0; j < enteredDigits.length(); ++j) {
                            if (enteredDigits.substring(j, 1).compareTo("1") == 0) {
                                ty += 18;
                            } else {
                                ty += 30;
                            }
                        }
                    }

                    GameCanvas.canvasGraphics.setColor(16777215);
                    // cursor line under the entered digits
                    GameCanvas.canvasGraphics.drawLine(ty, 506, ty + 23, 506);
                    return;
                }
            }

        } else {
            if (showingGrid) {
                for (i = 0; i < gridCellTotal; ++i) {
                    x = i % cellCols;
                    y = i / cellCols;
                    // patternIndex selects the pattern currently being shown; it ranges from 0 to
                    // gridSize-1 while in mode 4.
                    if (gridCells[patternIndex][i] == 1) {
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 1, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                    } else {
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                    }
                }
            } else {
                for (i = 0; i < gridCellTotal; ++i) {
                    x = i % cellCols;
                    y = i / cellCols;
                    GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                }
            }

            if (GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                GameCanvas.panels[0].setPalette(6);
                drawCenteredText(GameCanvas.strings[597], 390);
            }

        }
    }

    public static void handleBonusState(int state) {
        if (state == 0) {
            GameCanvas.dataTableInts = new int[1];
            GameCanvas.startNewRound();
            // On failure the tables keep their previous values, and setupGrid would then index a
            // null array.
            try {
                gridSizes = ResourceLoader.loadBytes(pathSeparator + "levels", 7755, 100);
                columnCounts = ResourceLoader.loadBytes(pathSeparator + "levels", 7855, 100);
                rowCounts = ResourceLoader.loadBytes(pathSeparator + "levels", 7955, 100);
                flashDelays = ResourceLoader.loadShorts(pathSeparator + "levels", 8055, 100);
            } catch (Exception ignored) {
            }

            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[0] = 3999;
        }

        if (state == 1) {
            // Incremented before the mode switch, which keeps setMode2's -1 reset in step.
            ++phaseTicks;
            GameCanvas.subState = GameCanvas.nextScreen;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = GameCanvas.nextScreen;
                    GameCanvas.dataTableInts[0] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }

                GameCanvas.tickGame();
            }

            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) {
                        setMode2(2);
                    }
                    break;
                case 1:
                    GameCanvas.dataTableInts[0] = (int) (GameCanvas.dataTableInts[0] + GameCanvas.frameDelta);
                    // Same pause rule as the level game: 1500 ms or any key resumes.
                    if (GameCanvas.dataTableInts[0] >= 1500 || (GameCanvas.heldKeys) != 0 || (GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 2:
                    if (GameCanvas.tickIntroTimer()) {
                        setMode2(3);
                    }
                    break;
                case 3:
                    setupGrid();
                    waitingStart = true;
                    showingGrid = false;
                    startTime = System.currentTimeMillis();
                    setMode2(4);
                    break;
                case 4:
                    if (waitingStart) {
                        // A blank 500 ms pause comes before the first pattern is shown.
                        if (System.currentTimeMillis() - startTime > 500L) {
                            showingGrid = true;
                            phaseTicks = 0;
                            waitingStart = false;
                            lastFlashTime = System.currentTimeMillis();
                        }
                    } else {
                        // Each pattern stays visible for cellDelay ms, then the grid is blank.
                        if (System.currentTimeMillis() - lastFlashTime > (long) cellDelay) {
                            showingGrid = false;
                        }

                        // After a further 500 ms of blank grid, the next pattern is shown and its
                        // timer restarts.
                        if (System.currentTimeMillis() - lastFlashTime > (long) (cellDelay + 500)) {
                            showingGrid = true;
                            phaseTicks = 0;
                            ++patternIndex;
                            lastFlashTime = System.currentTimeMillis();
                        }

                        // Once every pattern has been shown, patternIndex is reset to 0 so drawing
                        // never indexes gridCells at gridSize.
                        if (patternIndex == gridSize) {
                            showingGrid = false;
                            GameCanvas.elapsedMs = 0;
                            setMode2(9);
                            hintText2 = GameCanvas.strings[596];
                            patternIndex = 0;
                        }
                    }
                    break;
                case 7:
                case 8:
                    if (GameCanvas.tickEndTimer()) {
                        setMode2(3);
                    }
                    break;

                case 9:
                    checkEnteredCode();
            }
        }

        if (state == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[11]);
            GameCanvas.updateTimerDisplay();
            // Since && binds tighter than ||, this is true only for modes 2, 1 and 0.
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0 && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                drawGrid();
            }

            if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }

            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }

        // gridCells is freed here too, so resetCodeEntry's null check matters on re-entry.
        if (state == 3) {
            gridSizes = null;
            columnCounts = null;
            rowCounts = null;
            flashDelays = null;
            gridCells = (int[][]) null;
        }

    }

    /**
     * Runs one step of this game mode.
     * param step 0=init, 1=frame update, 2=paint, 3=cleanup.
     */
    public static void runPhase3(int step) {
        // =================================================================
        // Phase 0: Initialization
        // =================================================================
        if (step == 0) {
            GameCanvas.dataTableInts = new int[81];
            GameCanvas.startNewRound();
            GameCanvas.fxMode = 2;
            try {
                dataBuffer = ResourceLoader.loadBytes(pathSeparator + "levels", 12281, 99);
                stageLengths = ResourceLoader.loadBytes(pathSeparator + "levels", 12380, 99);
                stageSpeeds = ResourceLoader.loadBytes(pathSeparator + "levels", 12479, 99);
                stageSizes = ResourceLoader.loadBytes(pathSeparator + "levels", 12578, 99);
                stageRanges = ResourceLoader.loadBytes(pathSeparator + "levels", 12677, 99);
                stageCounts = ResourceLoader.loadBytes(pathSeparator + "levels", 12776, 99);
                stageOffsets = ResourceLoader.loadShorts(pathSeparator + "levels", 12875, 99);
                ResourceLoader.loadBytes(pathSeparator + "levels", 13073, 99);
                stageBonuses = ResourceLoader.loadShorts(pathSeparator + "levels", 13172, 99);
                stageFlags = ResourceLoader.loadBytes(pathSeparator + "levels", 13370, 99);
            } catch (Exception ex) {
            }
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[1] = 3999; // 0xf9f
            GameCanvas.setPendingPointer(-5, -5);
            GameCanvas.lastRegion = 9;
        }

        // =================================================================
        // Phase 1: Frame Update
        // =================================================================
        if (step == 1) {
            GameCanvas.subState = GameCanvas.nextScreen;
            if (GameCanvas.subState != 1) {
                // State 9 is passed to advance as a flag. When advance reports completion, the
                // game is forced back to state 1 with the timer cleared.
                boolean skipBoss = GameCanvas.subState == 9;
                boolean levelDone = GameCanvas.tickTimer(skipBoss);
                if (levelDone) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[1] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0:
                {
                    boolean ready = GameCanvas.updateMenuState();
                    if (ready) {
                        GameCanvas.nextScreen = 2;
                    }
                    break;
                }
                case 1: // Waits for a key press or a timeout
                {
                    // frameTime accumulates in slot 1. Either 1500 ms passing or any key press
                    // moves this state on.
                    GameCanvas.dataTableInts[1] += GameCanvas.frameDelta;
                    if (GameCanvas.dataTableInts[1] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                }
                case 2:
                {
                    boolean conReady = GameCanvas.tickIntroTimer();
                    if (conReady) {
                        GameCanvas.nextScreen = 3;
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
                    byte levelScale = (byte) (((GameCanvas.levelValue * stageLengths.length) / 100) + 1);
                    nextMode = interpolate(levelScale, dataBuffer, stageLengths);
                    minStars = interpolate(levelScale, dataBuffer, stageSpeeds);
                    maxStars = interpolate(levelScale, dataBuffer, stageSizes);
                    minTime = interpolate(levelScale, dataBuffer, stageRanges);
                    maxPick = interpolate(levelScale, dataBuffer, stageCounts);
                    interpolate(levelScale, dataBuffer, stageOffsets);
                    maxPlace = interpolate(levelScale, dataBuffer, stageBonuses);
                    moveStep = interpolate(levelScale, dataBuffer, stageFlags);
                    if (minStars > nextMode) {
                        // Wave count is drawn uniformly from [nextMode, minStars], both ends
                        // included. Example: nextMode 2 and minStars 4 gives nextInt % 3 + 2, so
                        // 2, 3 or 4. Masking with 0x7fffffff clears the sign bit, which keeps the
                        // remainder from going negative.
                        GameCanvas.dataTableInts[2] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((minStars + 1) - nextMode) + nextMode;
                    } else {
                        GameCanvas.dataTableInts[2] = nextMode;
                    }
                    int wIdx;
                    // Slots 4.. hold the item count for each wave. Slots 10.., 20.., 30.. and so
                    // on start ten apart, so the wave count and per-wave item counts must stay at
                    // or below 10 to avoid overwriting the next block.
                    for (wIdx = 0; wIdx < GameCanvas.dataTableInts[2]; wIdx++) {
                        if (minTime > maxStars) {
                            // Items per wave are drawn from [maxStars, minTime] in the same
                            // inclusive way as the wave count.
                            GameCanvas.dataTableInts[4 + wIdx] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((minTime + 1) - maxStars) + maxStars;
                        } else {
                            GameCanvas.dataTableInts[4 + wIdx] = maxStars;
                        }
                    }
                    GameCanvas.dataTableInts[3] = 0;
                    GameCanvas.nextScreen = 10;
                    elapsedTicks = 0L;
                    // Slots 50..54 hold a per-kind tally, with -1 meaning the kind has not
                    // appeared yet. Case 10 turns -1 into 0 before its first increment.
                    for (int idx = 0; idx < 5; idx++) {
                        GameCanvas.dataTableInts[50 + idx] = -1;
                    }
                    typedDigits = "";
                    return;
                }
                case 4: // Wave in progress
                {
                    int itemsDone = 0;
                    GameCanvas.dataTableInts[80] = 0;
                    // The state in slots 60.. runs 0 (moving in), then 1 (stopped at 240 and
                    // animating), then 2 (moving on). Slots 70.. accumulate animation time until
                    // it goes past maxPlace.
                    for (int idx = 0; idx < GameCanvas.dataTableInts[4 + GameCanvas.dataTableInts[3]]; idx++) {
                        if (GameCanvas.dataTableInts[30 + idx] == -1) {
                            itemsDone++;
                        } else {
                            // stateValues[80] counts items still animating this frame, and paint
                            // uses it to choose the animated frame set.
                            if (GameCanvas.dataTableInts[60 + idx] == 1) {
                                GameCanvas.dataTableInts[70 + idx] += 16;
                                if (GameCanvas.dataTableInts[70 + idx] > maxPlace) {
                                    GameCanvas.dataTableInts[60 + idx] = 2;
                                } else {
                                    GameCanvas.dataTableInts[80]++;
                                }
                            } else {
                                GameCanvas.dataTableInts[20 + idx] += moveStep;
                                // An item that reaches x = 240 is clamped there. Roughly 74% of
                                // draws clear the > 25 test and mark the slot -1, which drops it
                                // from the wave and from paint. The rest count as a miss and take
                                // one off that kind's tally.
                                if (GameCanvas.dataTableInts[60 + idx] == 0 && GameCanvas.dataTableInts[20 + idx] >= 240) {
                                    GameCanvas.dataTableInts[20 + idx] = 240;
                                    boolean goalReached = ((GameCanvas.randomSource.nextInt() & 0x7fffffff) % 100) > 25;
                                    if (goalReached) {
                                        GameCanvas.dataTableInts[30 + idx] = -1;
                                    } else {
                                        GameCanvas.dataTableInts[10 + GameCanvas.dataTableInts[3]]++;
                                        int kidx = GameCanvas.dataTableInts[30 + idx];
                                        GameCanvas.dataTableInts[50 + kidx]--;
                                    }
                                    GameCanvas.dataTableInts[60 + idx] = 1;
                                } else if (GameCanvas.dataTableInts[60 + idx] == 2 && GameCanvas.dataTableInts[20 + idx] > 580) {
                                    itemsDone++;
                                }
                            }
                        }
                    }
                    // The wave is over when every slot is done. After the last wave the game moves
                    // to answer entry (state 9). Otherwise it returns to case 10 to set up the
                    // next wave.
                    if (itemsDone == GameCanvas.dataTableInts[4 + GameCanvas.dataTableInts[3]]) {
                        GameCanvas.dataTableInts[3]++;
                        if (GameCanvas.dataTableInts[3] >= GameCanvas.dataTableInts[2]) {
                            GameCanvas.elapsedMs = 0;
                            GameCanvas.nextScreen = 9;
                            elapsedTicks = 0L;
                            return;
                        }
                        GameCanvas.nextScreen = 10;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 7: // Correct answer
                {
                    boolean finished = GameCanvas.tickEndTimer();
                    if (finished) {
                        GameCanvas.nextScreen = 3;
                        elapsedTicks = 0L;
                        return;
                    }
                    break;
                }
                case 8: // Wrong answer
                {
                    boolean finished = GameCanvas.tickEndTimer();
                    if (finished) {
                        GameCanvas.nextScreen = 3;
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
                        for (int si = 0; si < GameCanvas.dataTableInts[2]; si++) {
                            target += GameCanvas.dataTableInts[4 + si];
                            target -= GameCanvas.dataTableInts[10 + si];
                        }
                        messageIndex = target;
                        typedDigits = "";
                        messageTime = 0L;
                    } else {
                        for (int k = 0; k <= 9; k++) {
                            // Bits 0..9 of pressedKeys stand for digit keys 0..9. At most two
                            // digits are taken, so answers range from 0 to 99.
                            if ((GameCanvas.heldKeys & (1 << k)) != 0 && typedDigits.length() < 2) {
                                GameCanvas.animClock = 0;
                                typedDigits += (char) ('0' + k);
                                messageTime = System.currentTimeMillis();
                            }
                        }
                        // The answer is checked only after 500 ms pass with no new digit, so a
                        // second digit can still be typed.
                        if ((System.currentTimeMillis() - messageTime) > 500L) {
                            // This is a reference comparison with the literal "". It works because
                            // typedDigits is only ever set to that same literal when cleared, and
                            // appending produces a new object.
                            if (typedDigits != "") {
                                int enteredValue = Integer.parseInt(typedDigits);
                                boolean scored = false;
                                if (enteredValue == messageIndex) {
                                    scored = true;
                                    GameCanvas.nextScreen = 7;
                                } else {
                                    GameCanvas.nextScreen = 8;
                                }
                                GameCanvas.playRound(scored);
                                elapsedTicks = 0L;
                            }
                            if (GameCanvas.debugMode) {
                                GameCanvas.handleKeyInput(7);
                            }
                        }
                    }
                    break;
                }
                case 10: // Set up the next wave
                {
                    int totalItems = GameCanvas.dataTableInts[4 + GameCanvas.dataTableInts[3]];
                    // The five kinds are shuffled once per wave, and each item then picks from the
                    // first maxPick + 1 entries. maxPick therefore limits how many distinct kinds
                    // can show up, and it must stay at or below 4 to remain inside order.
                    int[] order = shuffledRange(0, 5, 5);
                    int si;
                    for (si = 0; si < totalItems; si++) {
                        // Items start off-screen to the left, 112 px apart. Example: item 2 starts
                        // at x = -100 - 224 = -324, so items enter one after another as they move
                        // right.
                        GameCanvas.dataTableInts[20 + si] = -100 - si * 112;
                        int randomIdx = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((maxPick + 1) - 0) + 0;
                        GameCanvas.dataTableInts[30 + si] = order[randomIdx];
                        // Lane 0..3 sets the row used in paint: y = 112 + lane * 49.
                        GameCanvas.dataTableInts[40 + si] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % 4 + 0;
                        GameCanvas.dataTableInts[60 + si] = 0;
                        GameCanvas.dataTableInts[70 + si] = 0;
                        int itemIdx = GameCanvas.dataTableInts[30 + si];
                        // An index of -1 from order is treated as "no item". Case 4 counts such
                        // slots as done at once, and paint skips them.
                        if (itemIdx != -1) {
                            if (GameCanvas.dataTableInts[50 + itemIdx] == -1) {
                                GameCanvas.dataTableInts[50 + itemIdx] = 0;
                            }
                            GameCanvas.dataTableInts[50 + itemIdx]++;
                        }
                    }
                    // The miss counter for the current wave is reset here. Case 4 increments it,
                    // and case 9 subtracts it from the target.
                    GameCanvas.dataTableInts[10 + GameCanvas.dataTableInts[3]] = 0;
                    GameCanvas.nextScreen = 4;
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
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[6]);
            if (GameCanvas.subState == 0) {
                GameCanvas.drawScreen();
                return;
            }
            GameCanvas.updateTimerDisplay();
            if (GameCanvas.subState != 2) {
                GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.canvasGraphics, 0, 240, 100, 0, 0, 0);
            }
            if (GameCanvas.subState == 4 && elapsedTicks > 0L) {
                for (int idx = 0; idx < GameCanvas.dataTableInts[4 + GameCanvas.dataTableInts[3]]; idx++) {
                    if (GameCanvas.dataTableInts[30 + idx] >= 0) {
                        GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.canvasGraphics, 1, GameCanvas.dataTableInts[20 + idx], 112 + GameCanvas.dataTableInts[40 + idx] * 0x31, 0, 0, 0);
                        GameCanvas.groupCSprites[0].setPalette(0 + GameCanvas.dataTableInts[30 + idx]);
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, 0, GameCanvas.dataTableInts[20 + idx], 112 + GameCanvas.dataTableInts[40 + idx] * 0x31, 0, 0, 0);
                    }
                }
            }
            if (GameCanvas.subState != 2) {
                if (GameCanvas.dataTableInts[80] == 0) {
                    GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, 0, 0, 240, 100, 0, 0, 0);
                } else {
                    GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, 1, (int) (elapsedTicks % GameCanvas.groupCSprites[1].getFrameCount(1)), 240, 100, 0, 0, 0);
                }
            }
            if (GameCanvas.subState >= 3) {
                drawColumn(0, 380, 480, false, false, false);
                GameCanvas.canvasGraphics.setColor(0);
                GameCanvas.canvasGraphics.fillRect(0xa5, 0x1a0, 0x96, 0x32);
                GameCanvas.panels[7].setPalette(3);
                GameCanvas.panels[7].drawTextWrapped(GameCanvas.canvasGraphics, LevelGame.typedDigits, 240, 421, 17);
            }
            if (GameCanvas.subState == 9) {
                GameCanvas.panels[0].setPalette(6);
                drawCenteredText(GameCanvas.strings[218], 335);
                GameCanvas.drawDigitOptions(0, 555, 164, 0, 5);
                // The cursor is drawn on half of each 4-tick cycle, which makes it blink. It is
                // hidden once two digits have been entered.
                if ((elapsedTicks & 3L) < 2L && typedDigits.length() < 2) {
                    GameCanvas.panels[7].measureText(typedDigits);
                    int cursorX = 240 - Sprite.textWidth / 2;
                    if (typedDigits.length() == 0) {
                        cursorX -= 23;
                    } else {
                        for (int ci = 0; ci < typedDigits.length(); ci++) {
                            // substring(ci, 1) only gives a one-character string when ci is 0. A
                            // "1" glyph moves the cursor 13 px, and any other digit moves it 25
                            // px.
                            if (typedDigits.substring(ci, 1).compareTo("1") == 0) {
                                cursorX += 13;
                            } else {
                                cursorX += 25;
                            }
                        }
                    }
                    GameCanvas.canvasGraphics.setColor(0xffffff);
                    GameCanvas.canvasGraphics.drawLine(cursorX, 0x1c3, cursorX + 18, 0x1c3);
                }
            } else if (GameCanvas.subState == 1) {
                GameCanvas.drawScorePanel();
            } else if (GameCanvas.subState == 2) {
                GameCanvas.drawScoreDialog(GameCanvas.introTimer);
            } else if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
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
            i = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((nodeLists[cIdx].length - 1) - 0 + 1) + 0;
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
        nextConstellationIndex = interpolate((byte) (GameCanvas.levelValue + 1), levelDataA, levelDataB) + 1;
        currentConstellation = nextFromBucket(nextConstellationIndex);
        if (currentConstellation == -1) {
            currentConstellation = nextFromBucket(lastConstellationIndex);
            lastConstellationIndex = constellationStars[currentConstellation].length;
        } else {
            lastConstellationIndex = nextConstellationIndex;
        }
        byte offset = interpolate((byte) (GameCanvas.levelValue + 1), levelDataA, levelDataC);
        // The number of stars already drawn is capped at length - 1, so at least one star, the
        // cursor star, stays unrevealed.
        revealCount = lastConstellationIndex - offset - 1;
        if (revealCount > constellationStars[currentConstellation].length - 1) {
            revealCount = constellationStars[currentConstellation].length - 1;
        }
        if (revealCount < 0) {
            revealCount = 0;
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
        int bonus = interpolate((byte) (GameCanvas.levelValue + 1), levelDataA, levelDataD);
        markRandomLit(currentConstellation, bonus);
        updateDirections();
        nodePhase = 2;
        introPending = true;
        if ((GameCanvas.repeatKeys & 1024) != 0) {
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
        GameCanvas.nextScreen = state;
    }

    private static void loadConstellations() throws IOException {
        // Read constellation data (star patterns for levels)
        InputStream stream = "".getClass().getResourceAsStream(pathSeparator + "constellations");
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
                idx = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((bucketCursor[bucket] - 1) - 0 + 1) + 0;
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
        // The two sides are sorted so that startBias always applies to the shorter axis and startScale
        // to the longer one, whichever of x or y that is.
        int shortSide = Math.abs(x2 - x1);
        int longSide = Math.abs(y2 - y1);
        if (shortSide > longSide) {
            int tmp = shortSide;
            shortSide = longSide;
            longSide = tmp;
        }
        return sqrtFixed(multiplyFixed(startBias, toFixed(shortSide)) + multiplyFixed(startScale, toFixed(longSide)));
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
            // The cell being left gets back the state stored in nodePhase. The new cell's link
            // count is then saved in nodePhase to be restored when the cursor moves off it.
            setNodeState(currentNode, nodePhase);
            currentNode = targetStar;
            nodePhase = linkCounts[currentNode];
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

    // The part covers the constellation map, the word-round screens and their drawing code.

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
            if (GameCanvas.subState == 4 || GameCanvas.subState == 7 || GameCanvas.subState == 8
                    || (GameCanvas.subState == 9 && revealed[k - 1])
                    || (GameCanvas.subState == 5 && revealed[k - 1])
                    || (GameCanvas.subState == 6 && k <= pathIndex)) {
                drawLink(constellationStars[currentConstellation][k - 1],
                        constellationStars[currentConstellation][k],
                        false, 100);
            }
        }
        if (GameCanvas.subState == 9) {
            drawLink(previousStar, currentNode, true, 100);
        }
        if (GameCanvas.subState == 6 && pathIndex < constellationStars[currentConstellation].length - 1) {
            drawLink(constellationStars[currentConstellation][pathIndex],
                    constellationStars[currentConstellation][pathIndex + 1],
                    false, pathProgress);
        }
        if (GameCanvas.subState == 5) {
            drawLink(previousStar, currentNode, false, pathProgress);
        }

        // Reads the timer once per frame, so every node advances its animation frame together, no
        // more than once every 80 ms.
        boolean tick = timerElapsed(80);
        GameCanvas.panels[0].setPalette(6);
        for (int k = 0; k < nodeLists[currentConstellation].length; k++) {
            if (active[k] && (revealed2[k] || GameCanvas.subState != 4)) {
                int x = nodeX(k);
                int y = nodeY(k);
                int sprite = 2;
                int frame = 0;
                if (GameCanvas.subState == 9 || GameCanvas.subState == 7 || GameCanvas.subState == 5 || GameCanvas.subState == 6) {
                    sprite = linkCounts[k];
                    frame = linkSlots[k];
                    // The frame counter wraps once it reaches the sprite's frame count. In state 9
                    // a node still playing sprite 3 drops back to sprite 2 after one full cycle,
                    // while in states 5 to 7 sprite 3 keeps looping.
                    if (frame == GameCanvas.panels[14].getFrameCount(sprite)) {
                        if (sprite == 3 && GameCanvas.subState == 9) {
                            setNodeState(k, 2);
                            sprite = linkCounts[k];
                        }
                        frame = 0;
                        linkSlots[k] = frame;
                    }
                    if (tick) linkSlots[k]++;
                }
                GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, sprite, frame, x, y, 0, 0, 0);
                if (sprite == 3) {
                    // Sprite 3 nodes also get five particles scattered at random offsets from -30
                    // to 30 pixels in each direction. The mask clears the sign bit, so the
                    // remainder is never negative.
                    for (int j = 0; j < 5; j++) {
                        GameCanvas.panels[14].drawFrame(GameCanvas.canvasGraphics, 5, j % GameCanvas.panels[14].getFrameCount(5),
                                x + ((GameCanvas.randomSource.nextInt() & 0x7FFFFFFF) % 61 - 30),
                                y + ((GameCanvas.randomSource.nextInt() & 0x7FFFFFFF) % 61 - 30), 0, 0, 0);
                    }
                }
                // In state 9 the best neighbour in each direction is labelled with its keypad
                // digit, matching the keys handled in runConstellationState.
                if (GameCanvas.subState == 9) {
                    String digit = "";
                    if (k == bestUp) digit = "4";
                    else if (k == bestDown) digit = "6";
                    else if (k == bestLeft) digit = "2";
                    else if (k == bestRight) digit = "8";
                    // Reference comparison works here only because digit is either the same ""
                    // literal or one of the literals above.
                    if (digit != "") {
                        GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, digit, x - 5, y - 1, 20);
                    }
                }
            }
        }

        if (GameCanvas.subState == 9) {
            GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, 0, animTick % GameCanvas.groupCSprites[1].getFrameCount(0),
                    nodeX(currentNode), nodeY(currentNode), 0, 0, 0);
        }
        if (GameCanvas.subState == 5 || (GameCanvas.subState == 6 && pathIndex < constellationStars[currentConstellation].length - 1)) {
            GameCanvas.groupCSprites[1].drawFrame(GameCanvas.canvasGraphics, 1, 0, pulseX, pulseY, 0, 0, 0);
        }

        // The time bar shrinks from 480 pixels to 0 over the 45-tick intro, using 33 ms per tick
        // against 1500 ms; 45 ticks give 480 - 480*1485/1500, about 5.
        if (GameCanvas.subState == 4 && elapsedTicks <= 45) {
            GameCanvas.setGradient(GameCanvas.colorSetB[2], GameCanvas.colorSetC[2], 0,
                    (int) (480 - (480 * elapsedTicks * 33) / 1500), 82, 89, 1);
            GameCanvas.stepGradientRows();
            GameCanvas.panels[0].setPalette(6);
            if (elapsedTicks == 0) {
                GameCanvas.panels[0].measureText(GameCanvas.strings[235]);
                textY = 240;
            }
            // textY steps up by 15 each frame and is capped at 240. Setting it to 240 shows the
            // text at once.
            textY = (textY < 240) ? textY + 15 : 240;
            drawCenteredText(GameCanvas.strings[233], 400);
        } else if (GameCanvas.subState == 9 || GameCanvas.subState == 5 || GameCanvas.subState == 6) {
            if (GameCanvas.subState == 9 && elapsedTicks == 0) {
                // The intro caption text is set only the first time state 9 is entered after
                // introPending is set; later entries only reset textY.
                if (introPending) {
                    GameCanvas.panels[0].measureText(GameCanvas.strings[236]);
                    textY = 240;
                    introPending = false;
                } else {
                    textY = 240;
                }
            }
            textY = (textY < 240) ? textY + 15 : 240;
            drawCenteredText(GameCanvas.strings[236], 400);
            if (bonusUnlocked) {
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, constellationNames[currentConstellation], textY, 326, 1);
            }
            if (GameCanvas.subState == 9 || GameCanvas.subState == 5) {
                GameCanvas.drawOptionsGridVariant(nodeLists[currentConstellation].length, keyLabels, keyCodes, 240, 450, 246, 3, 3);
            }
        }
    }

    static int pathStart;
    static int pathEnd;
    static int pathIndex;
    static int pathProgress;
    static int pulseX;
    static int pulseY;

    static int textY;

    private static void drawLink(int fromIndex, int toIndex, boolean highlighted, int length) {
        byte fromCellX = nodeCellX[currentConstellation][fromIndex];
        byte fromCellY = nodeCellY[currentConstellation][fromIndex];
        byte toCellX = nodeCellX[currentConstellation][toIndex];
        byte toCellY = nodeCellY[currentConstellation][toIndex];

        // animTick2 advances once every six ticks. It is shared by every link drawn in the same
        // frame, so all trails move in step.
        if (elapsedTicks % 6 == 0) animTick2++;
        drawSpriteTrail(GameCanvas.canvasGraphics,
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
        int spacing = shift * toInt(roundFixed(divideFixed(
                logFixed(toFixed(dx * dx + dy * dy)), toFixed(10))));
        // Integer division, so a spacing above 100 gives a step of 0, and a spacing of 0 divides
        // by zero.
        int step = 100 / spacing;
        // The length argument is a percentage of the link. A value of 100 draws the whole trail,
        // and a smaller pathProgress draws only the part covered so far.
        for (int k = 0; k < length - step; k += step) {
            // Each pulse point is (k + phase) percent of the way from start to end. Phase cycles 0
            // to 10 through animTick2, which makes the dots appear to crawl along the link.
            pulseX = startX + toInt(roundFixed(divideInts((k + phase) * (endX - startX), 100)));
            pulseY = startY + toInt(roundFixed(divideInts((k + phase) * (endY - startY), 100)));
            if (highlighted) {
                GameCanvas.groupCSprites[0].drawGlyph(graphics, 1, pulseX, pulseY, 0, 0, 0);
            } else {
                GameCanvas.groupCSprites[0].drawGlyph(graphics, 0, pulseX, pulseY, 0, 0, 0);
            }
        }
    }

    public static void runConstellationState(int event) {
        if (event == 0) {
            GameCanvas.dataTableInts = new int[9];
            GameCanvas.startNewRound();
            GameCanvas.dataTableInts[0] = 0;
            try {
                levelDataA = ResourceLoader.loadBytes(pathSeparator + "levels", 2166, 99);
                levelDataB = ResourceLoader.loadBytes(pathSeparator + "levels", 2265, 99);
                levelDataC = ResourceLoader.loadBytes(pathSeparator + "levels", 2364, 99);
                levelDataD = ResourceLoader.loadBytes(pathSeparator + "levels", 2463, 99);
            } catch (Exception ex) {
                throw new RuntimeException("levels.dat not found");
            }
            try {
                loadConstellations();
            } catch (Exception ex) {
                throw new RuntimeException("constellations.dat not found");
            }
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[3] = 3999;
        }

        if (event == 1) {
            // On a state change elapsedTicks is set to -1, so the increment below makes the first
            // tick in the new state read 0, which the drawing code checks for.
            if (GameCanvas.subState != GameCanvas.nextScreen) {
                GameCanvas.subState = GameCanvas.nextScreen;
                elapsedTicks = -1;
            }
            elapsedTicks++;
            if (elapsedTicks % 3 == 0) animTick++;
            if (GameCanvas.subState != 1) {
                // shouldExit can force state 1 in place of the state just entered, and the switch
                // below then runs the state 1 case in the same tick.
                if (GameCanvas.tickTimer(GameCanvas.subState == 9)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[3] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) setState(2);
                    break;
                case 1:
                    // State 1 exits after 1500 accumulated frame-time units or on any key. Event 0
                    // seeds values[3] with 3999, which already passes the threshold.
                    GameCanvas.dataTableInts[3] = (int) (GameCanvas.dataTableInts[3] + GameCanvas.frameDelta);
                    if (GameCanvas.dataTableInts[3] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 2:
                    if (GameCanvas.tickIntroTimer()) setState(3);
                    break;
                case 3:
                    GameCanvas.dataTableInts[2] = (GameCanvas.levelValue * 9) / 100;
                    startConstellation();
                    setState(4);
                    break;
                case 4:
                    if (elapsedTicks > 45) {
                        GameCanvas.elapsedMs = 0;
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
                            GameCanvas.playRound(true);
                            for (int i = 0; i < constellationStars[currentConstellation].length; i++) {
                                linkCounts[constellationStars[currentConstellation][i]] = 3;
                                linkSlots[constellationStars[currentConstellation][i]] =
                                        (GameCanvas.randomSource.nextInt() & 0x7FFFFFFF) % GameCanvas.panels[14].getFrameCount(3);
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
                        GameCanvas.playRound(false);
                        break;
                    }
                    pathProgress += 50;
                    break;
                case 7:
                case 8:
                    GameCanvas.dataTableInts[1] = -GameCanvas.dataTableInts[1];
                    if (GameCanvas.tickEndTimer()) {
                        setState(3);
                        GameCanvas.dataTableInts[1] = 0;
                    }
                    break;
                case 9:
                    if (GameCanvas.debugMode) GameCanvas.handleKeyInput(7);
                    if ((GameCanvas.heldKeys & 0x10040) != 0) {
                        moveSelection(1);
                        break;
                    }
                    if ((GameCanvas.heldKeys & 0x8010) != 0) {
                        moveSelection(0);
                        break;
                    }
                    if ((GameCanvas.heldKeys & 0x4004) != 0) {
                        moveSelection(2);
                        break;
                    }
                    if ((GameCanvas.heldKeys & 0x20100) != 0) {
                        moveSelection(3);
                        break;
                    }
                    // Confirm from a node that is not the path start. If it is a neighbour in the
                    // constellation, that single link is drawn (state 5). Otherwise the full
                    // constellation is replayed and the round fails (state 6).
                    if ((GameCanvas.heldKeys & 0x40020) != 0 && currentNode != previousStar) {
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
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[7]);
            GameCanvas.updateTimerDisplay();
            // The second part of this condition adds nothing, since 7 and 8 already pass the first
            // part. The map is drawn for every state from 4 upwards.
            if ((GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0 && GameCanvas.subState != 3)
                    || GameCanvas.subState == 7 || GameCanvas.subState == 8) {
                drawMap();
            } else if (GameCanvas.subState == 1) {
                GameCanvas.drawScorePanel();
            } else if (GameCanvas.subState == 0) {
                GameCanvas.drawScreen();
            } else if (GameCanvas.subState == 2) {
                GameCanvas.drawScoreDialog(GameCanvas.introTimer);
            }
            if (GameCanvas.subState == 7) GameCanvas.drawPopup(true);
            else if (GameCanvas.subState == 8) GameCanvas.drawPopup(false);
            if (GameCanvas.subState > 0) GameCanvas.drawNumberBadge();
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
            bucketCursor = null;
            levelDataA = null;
            levelDataB = null;
            levelDataC = null;
            levelDataD = null;
            System.gc();
        }
    }

    static int animTick;
    static int animTick2;

    /**
     * Resets the per-state tick to -1 so the increment at the start of the next tick makes it 0.
     * It also restarts the round timer.
     */
    private static void setNextState(int mode) {
        GameCanvas.nextScreen = mode;
        stateTick = -1;
        roundElapsed = 0;
    }

    private static void updateMenu() {
        GameCanvas.updateSelectionIndex(1, choices.length);
        if (GameCanvas.debugMode) GameCanvas.handleKeyInput(7);

        // An answer is accepted only after the words have been hidden and the slide has finished,
        // that is, when slideOffset is back to 0 and roundOver is set.
        if ((GameCanvas.heldKeys & 0x40020) != 0 && slideOffset == 0 && roundOver) {
            int next;
            if (GameCanvas.menuSelection == correctIndex) {
                next = 7;
                GameCanvas.playRound(true);
            } else {
                next = 8;
                GameCanvas.playRound(false);
            }
            setNextState(next);
        }

        roundElapsed += GameCanvas.frameDelta;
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
            String text = GameCanvas.strings[595];
            int dot = text.indexOf(".");
            if (dot != -1) text = text.substring(0, dot);
            count = Integer.parseInt(text);
        } catch (Exception ignored) {
        }
        return count;
    }

    private static String getUpperText(int index) {
        return GameCanvas.strings[496 + index].toUpperCase();
    }

    private static String pickRandomWord() {
        byte minLength = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataF);
        byte maxLength = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataG);
        // The upper bound is clamped to the longest bucket, so a table value above the longest
        // word stays in range.
        int maxIndex = Math.min(wordBuckets.length - 1, maxLength);
        String word = null;
        // Retries until a non-empty bucket gives a non-empty word. If no bucket between minLength
        // and maxIndex has words, this loop never ends.
        do {
            int bucket = GameCanvas.randomRange(minLength, maxIndex);
            if (wordBuckets[bucket] != null) {
                int pick = GameCanvas.randomRange(0, wordBuckets[bucket].length - 1);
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
        GameCanvas.randomRange(3, 6);
        int wordCount = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataB);
        GameCanvas.randomRange(3, wordCount);
        int choiceCount = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataC);
        hasHints = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataD) != 0;
        roundTimeLimit = interpolate((byte) (1 + GameCanvas.levelValue), wordDataA, wordDataE) * 100;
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
            int swapA = GameCanvas.randomRange(0, roundWords.length - 1);
            correctIndex = GameCanvas.randomRange(0, choices.length - 1);
            choices[correctIndex] = roundWords[swapA];
        } else {
            choices = new String[roundWords.length];
            for (int i = 0; i < roundWords.length; i++) choices[i] = roundWords[i];
            // Runs choices.length * 4 random swaps of two positions; a == b picks are skipped.
            for (int i = 0; i < choices.length * 4; i++) {
                int a = GameCanvas.randomRange(0, choices.length - 1);
                int b = GameCanvas.randomRange(0, choices.length - 1);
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
            correctIndex = GameCanvas.randomRange(0, choices.length - 1);
            choices[correctIndex] = word;
        }

        wordX = new int[wordCount];
        wordY = new int[wordCount];
        int swapSlot = 0;
        int swapY = 0;
        // The line height is capped at 12. The rows are 20 pixels further apart, starting at y
        // 145.
        int lineHeight = Math.min(12, 653 / roundWords.length);
        int side = GameCanvas.randomRange(0, 1);
        // Words alternate between the left and right half of the screen, starting from a random
        // side.
        for (int i = 0; i < wordCount; i++) {
            if (side == 0) {
                wordX[i] = GameCanvas.randomRange(30, 239);
                side = 1;
            } else {
                wordX[i] = GameCanvas.randomRange(241, 450);
                side = 0;
            }
            wordY[i] = 145 + i * (lineHeight + 20);
        }
        slideOffset = 0;
        GameCanvas.menuSelection = choices.length / 2;
    }

    private static void startRound() {
        GameCanvas.elapsedMs = 0;
        setupRound();
    }

    private static void drawRound() {
        if (roundOver) {
            String heading;
            if (hasHints) {
                heading = GameCanvas.strings[494];
            } else {
                heading = GameCanvas.strings[495];
            }
            GameCanvas.panels[0].setPalette(6);
            drawCenteredText(heading, 100);
            int y = 135;
            int top = 0;
            int bottom = 0;
            for (int i = 0; i < choices.length; i++) {
                if (GameCanvas.subState == 8 && i == correctIndex) {
                    GameCanvas.panels[3].setPalette(1);
                } else {
                    GameCanvas.panels[3].setPalette(4);
                }
                GameCanvas.drawLargeButton(240, y + 34 - 28, (GameCanvas.menuSelection == i) ? 2 : 5, i == GameCanvas.menuSelection);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.canvasGraphics, choices[i], 240, y + 34, 3);
                GameCanvas.setBoxWithFlag(i, 25, y + 34 - 28, 430, 56, 8);
                y += 68;
            }
        } else {
            if (roundElapsed <= roundTimeLimit) {
                // The bar shrinks from 480 to 0 as roundElapsed nears the limit. A limit of 0
                // would divide by zero here.
                GameCanvas.setGradient(GameCanvas.colorSetB[2], GameCanvas.colorSetC[2], 0, 480 - (480 * roundElapsed) / roundTimeLimit, 61, 66, 1);
                GameCanvas.stepGradientRows();
            }
            GameCanvas.panels[0].setPalette(6);
            drawCenteredText(GameCanvas.strings[493], 100);
            for (int i = 0; i < roundWords.length; i++) {
                int x = wordX[i];
                int y = wordY[i];
                GameCanvas.panels[3].measureText(roundWords[i]);
                int height = Sprite.textWidth;
                int left = 30 + height / 2;
                int right = 450 - height / 2;
                x = Math.min(Math.max(left, x), right);
                x += slideOffset * 0;
                y += 0 * 0;
                GameCanvas.panels[3].setPalette(4);
                GameCanvas.panels[3].drawTextWrapped(GameCanvas.canvasGraphics, roundWords[i], x, y, 3);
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
            GameCanvas.elapsedMs = 0;
        }
    }

    public static void runWordState(int event) {
        if (event == 0) {
            GameCanvas.lastRegion = 9;
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();
            try {
                String pathPrefix = pathSeparator + "levels";
                wordDataA = ResourceLoader.loadBytes(pathPrefix, 8689, 100);
                wordDataB = ResourceLoader.loadBytes(pathPrefix, 8789, 100);
                wordDataC = ResourceLoader.loadBytes(pathPrefix, 8889, 100);
                wordDataD = ResourceLoader.loadBytes(pathPrefix, 8989, 100);
                wordDataE = ResourceLoader.loadBytes(pathPrefix, 9089, 100);
                wordDataF = ResourceLoader.loadBytes(pathPrefix, 9189, 100);
                wordDataG = ResourceLoader.loadBytes(pathPrefix, 9289, 100);
            } catch (Exception ex) {
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
        }

        if (event == 1) {
            // This mode copies nextState every tick, and setNextState resets stateTick to -1
            // instead.
            GameCanvas.subState = GameCanvas.nextScreen;
            stateTick++;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0:
                    if (GameCanvas.updateMenuState()) setNextState(2);
                    break;
                case 1:
                    GameCanvas.dataTableInts[2] = (int) (GameCanvas.dataTableInts[2] + GameCanvas.frameDelta);
                    if (GameCanvas.dataTableInts[2] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 2:
                    if (GameCanvas.tickIntroTimer()) setNextState(3);
                    break;
                case 3:
                    GameCanvas.dataTableInts[1] = (GameCanvas.levelValue * 9) / 100;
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
                    if (GameCanvas.tickEndTimer()) setNextState(3);
                    break;
            }
        }

        if (event == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[8]);
            GameCanvas.updateTimerDisplay();
            // The checks against 7 and 8 never change the result; states 0 to 2 show menus and
            // every other state draws the round.
            if ((GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) && GameCanvas.subState != 7 && GameCanvas.subState != 8) {
                if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                drawRound();
            }
            if (GameCanvas.subState == 7) GameCanvas.drawPopup(true);
            else if (GameCanvas.subState == 8) GameCanvas.drawPopup(false);
            if (GameCanvas.subState > 0) GameCanvas.drawNumberBadge();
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

    /**
     * Every transition goes through here so stateTick2 becomes 0 on the first tick of the new
     * state, after the ++ in updateLevelScene.
     */
    private static void setNextState2(int n) {
        GameCanvas.nextScreen = n;
        stateTick2 = -1;
    }

    private static void updateRound() {
        int prev = GameCanvas.menuSelection;
        GameCanvas.updateSelectionIndex(1, roundDigits.length);
        ++stepCount;
        // stepCount counts ticks spent on the current row and restarts when the selection moves.
        if (GameCanvas.menuSelection != prev) {
            stepCount = 0;
        }
        if (GameCanvas.debugMode) {
            GameCanvas.handleKeyInput(7);
        }
        // Mask 262176 combines several key bits, each of which confirms the highlighted row; state
        // 7 means right and 8 means wrong.
        if ((GameCanvas.heldKeys & 262176) != 0) {
            int button;
            if (GameCanvas.menuSelection == answerRow) {
                GameCanvas.playRound(true);
                button = 7;
            } else {
                GameCanvas.playRound(false);
                button = 8;
            }
            LevelGame.setNextState2(button);
        }
        // Shows the next shuffled digit every 6 ticks and wraps back to the first. drawRound2
        // draws it only while displayTimer > 1, so each digit shows for about 4 of the 6 ticks.
        if (displayTimer <= 0) {
            int[] digits = roundDigits[answerRow];
            ++displayIndex;
            if (displayIndex >= digits.length) {
                displayIndex = 0;
            }
            displayTimer = 6;
        }
        --displayTimer;
        if (flashAmount > 0) {
            // Halves each tick, so 480 falls through 240, 120 ... to 0 in about 9 ticks.
            flashAmount /= 2;
        }
    }

    private static void countDigits(int[] row, int[] out) {
        for (int i = 0; i < out.length; ++i) {
            out[i] = 0;
        }
        for (int j = 0; j < row.length; ++j) {
            int n = row[j];
            out[n] = out[n] + 1;
        }
    }

    private static boolean sameCounts(int[] a, int[] b) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] == b[i]) continue;
            return false;
        }
        return true;
    }

    private static void startRound2() {
        GameCanvas.elapsedMs = 0;
        stepCount = 0;
        displayIndex = 0;
        displayTimer = 0;
        int digits = LevelGame.interpolate((byte)(GameCanvas.levelValue + 1), levelSeedsA, levelSeedsB);
        int diff = LevelGame.interpolate((byte)(GameCanvas.levelValue + 1), levelSeedsA, levelSeedsC);
        // The answer sits in row 0, 1 or 2, assuming randomInt is inclusive at both ends, as the
        // 0..9 digit range implies.
        answerRow = GameCanvas.randomRange(0, 2);
        roundDigits = new int[3][digits];
        for (int a = 0; a < 3; ++a) {
            roundDigits[a] = new int[digits];
        }
        shuffledDigits = new int[digits];
        for (int i = 0; i < digits; ++i) {
            LevelGame.roundDigits[answerRow][i] = GameCanvas.randomRange(0, 9);
        }
        int[][] counts = new int[3][10];
        boolean retry;
        // regenerate the decoy rows until no two rows share the same digit counts
        do {
            retry = false;
            for (int row = 0; row < 3 && !retry; ++row) {
                if (row != answerRow) {
                    for (int j = 0; j < digits; ++j) {
                        LevelGame.roundDigits[row][j] = LevelGame.roundDigits[answerRow][j];
                    }
                    for (int j = 0; j < diff; ++j) {
                        int index = GameCanvas.randomRange(0, digits - 1);
                        // Draws again until the digit differs from the answer's digit at that
                        // position, so each changed position really changes.
                        while (LevelGame.roundDigits[row][index] == LevelGame.roundDigits[answerRow][index]) {
                            LevelGame.roundDigits[row][index] = GameCanvas.randomRange(0, 9);
                        }
                    }
                }
                // Rows are compared by how often each digit 0..9 appears, not by order, so no
                // decoy is an anagram of the answer row or of another row. The answer row is
                // counted too, so it takes part in the comparison.
                LevelGame.countDigits(roundDigits[row], counts[row]);
                for (int j = 0; j < row; ++j) {
                    if (LevelGame.sameCounts(counts[row], counts[j])) {
                        retry = true;
                        break;
                    }
                }
            }
        } while (retry);
        // shuffledDigits holds the answer's digits in random order. It is flashed one at a time
        // during the round, so the player must match it by content, not by sequence.
        for (int j = 0; j < digits; ++j) {
            shuffledDigits[j] = roundDigits[answerRow][j];
        }
        // digits random swaps with no fixed pattern; a swap may pair a cell with itself, so the
        // result can match the original order.
        for (int j = 0; j < digits; ++j) {
            int a = GameCanvas.randomRange(0, digits - 1);
            int b = GameCanvas.randomRange(0, digits - 1);
            int tmp = shuffledDigits[a];
            LevelGame.shuffledDigits[a] = LevelGame.shuffledDigits[b];
            LevelGame.shuffledDigits[b] = tmp;
        }
        flashAmount = 480;
        // The cursor starts on the middle of the three rows.
        GameCanvas.menuSelection = 1;
    }

    private static void drawRound2() {
        for (int i = 0; i < roundDigits.length; ++i) {
            int y = 395 + i * 83;
            int bgColor = 2;
            // Unselected rows use background 2; the selected row blinks between frames 1 and 0
            // with a period of 33 frames. In state 8 the answer row is marked instead.
            if (GameCanvas.menuSelection == i && GameCanvas.subState != 8) {
                bgColor = GameCanvas.frameCounter % 33 < 16 ? 1 : 0;
            }
            int color = 4;
            if (GameCanvas.subState == 8 && i == answerRow) {
                color = 1;
                bgColor = 3;
            }
            GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.canvasGraphics, bgColor, 240, y, 0, 0, 0);
            GameCanvas.setBoxWithFlag(i, 20, y - 33, 440, 66, 8);
            GameCanvas.panels[5].setPalette(color);
            // The digits spread evenly across a 440-pixel span centered on x=240; with 4 digits
            // spread is 110 and startX is 75.
            int spread = 440 / roundDigits[i].length;
            int startX = 240 - (roundDigits[i].length - 1) * spread / 2;
            int textY = y + 0;
            for (int j = 0; j < roundDigits[i].length; ++j) {
                int digit = roundDigits[i][j];
                // Multiplying by 0 turns the flash offset off; the sign flip below has no effect
                // while it stays 0.
                int offset = flashAmount * 0;
                if (j < roundDigits[i].length / 2) {
                    offset *= -1;
                }
                GameCanvas.panels[5].drawTextWrapped(GameCanvas.canvasGraphics, "" + digit, startX + j * spread + offset, textY + 0, 3);
            }
        }
        if (displayTimer > 1) {
            GameCanvas.panels[4].setPalette(1);
            int shown = shuffledDigits[displayIndex];
            GameCanvas.panels[4].drawTextWrapped(GameCanvas.canvasGraphics, "" + shown, 240, 140, 3);
        }
        LevelGame.drawCenteredText(GameCanvas.strings[608], 260);
    }

    public static void updateLevelScene(int event) {
        if (event == 0) {
            GameCanvas.lastRegion = 9;
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();
            try {
                LevelGame.levelSeedsA = ResourceLoader.loadBytes(pathSeparator + "levels", 9389, 100);
                LevelGame.levelSeedsB = ResourceLoader.loadBytes(pathSeparator + "levels", 9489, 100);
                LevelGame.levelSeedsC = ResourceLoader.loadBytes(pathSeparator + "levels", 9589, 100);
            }
            catch (Exception e) {
                // Any loader failure stops the scene here, because round setup needs all three
                // tables.
                throw new RuntimeException("levels.dat not found");
            }
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
        }
        if (event == 1) {
            // The state switches only at the start of a tick, so a transition requested during one
            // tick takes effect on the next.
            GameCanvas.subState = GameCanvas.nextScreen;
            ++stateTick2;
            if (GameCanvas.subState != 1) {
                // An interrupt forces the pause state and restarts its 1500 ms guard timer in
                // sceneValues[2].
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0: {
                    if (!GameCanvas.updateMenuState()) break;
                    LevelGame.setNextState2(2);
                    break;
                }
                case 1: {
                    GameCanvas.dataTableInts[2] = (int)((long)GameCanvas.dataTableInts[2] + GameCanvas.frameDelta);
                    // The pause is left only after 1500 ms have passed or a key event arrives; the
                    // 3999 set at scene start skips the guard the first time.
                    if (GameCanvas.dataTableInts[2] < 1500 && (GameCanvas.heldKeys | GameCanvas.repeatKeys) == 0) break;
                    GameCanvas.popScreen();
                    break;
                }
                case 2: {
                    if (!GameCanvas.tickIntroTimer()) break;
                    LevelGame.setNextState2(3);
                    break;
                }
                case 3: {
                    // Scales the level to 0..8 for levels 0..99, e.g. level 50 gives 4.
                    GameCanvas.dataTableInts[1] = GameCanvas.levelValue * 9 / 100;
                    LevelGame.startRound2();
                    LevelGame.setNextState2(4);
                    break;
                }
                case 4: {
                    LevelGame.setNextState2(9);
                    break;
                }
                case 7: 
                case 8: {
                    if (!GameCanvas.tickEndTimer()) break;
                    LevelGame.setNextState2(3);
                    break;
                }
                case 9: {
                    LevelGame.updateRound();
                    break;
                }
            }
        }
        if (event == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[12]);
            GameCanvas.updateTimerDisplay();
            // The inner branch for states 7 and 8 is never taken, since the outer test admits only
            // 0, 1 and 2; states 3 and up draw the round.
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) {
                if (GameCanvas.subState == 7 || GameCanvas.subState == 8) {
                    LevelGame.drawRound2();
                } else if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                LevelGame.drawRound2();
            }
            if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 8) {
                GameCanvas.drawPopup(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
        }
        if (event == 3) {
            LevelGame.levelSeedsA = null;
            LevelGame.levelSeedsB = null;
            LevelGame.levelSeedsC = null;
            LevelGame.roundDigits = null;
            LevelGame.shuffledDigits = null;
        }
    }

    private static void setNextCodeState(int n) {
        GameCanvas.nextScreen = n;
        hintTimer = -1;
    }

    private static String joinEnteredDigits() {
        String code = "";
        for (int i = 0; i < codeLength2; ++i) {
            // Compares references, not contents; it matches only the "-" literal stored by
            // clearEntries, so slots not yet filled are skipped.
            if (enteredDigits2[i] == "-") continue;
            code = code + enteredDigits2[i];
        }
        return code;
    }

    private static void checkCodeEntry() {
        if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
            String digit;
            int nextState;
            if (!(digit = LevelGame.readKeyDigit()).equals("") && inputCursor < codeLength2) {
                enteredDigits2[inputCursor++] = digit;
            }
            if (GameCanvas.debugMode) {
                GameCanvas.handleKeyInput(6);
            }
            String entered = LevelGame.joinEnteredDigits();
            // While the code is partly entered, each keypress is checked against the matching
            // prefix of targetCode, so the first wrong key fails the round at once instead of
            // waiting for the full length.
            if (inputCursor > 0 && inputCursor < targetCode.length()) {
                if (targetCode.substring(0, inputCursor).equals(entered)) {
                    GameCanvas.playSound(11);
                    return;
                }
                GameCanvas.playRound(false);
                nextState = 7;
            } else {
                // A press that adds no digit with an empty cursor returns here without changing
                // state.
                if (inputCursor != targetCode.length()) {
                    return;
                }
                if (targetCode.equals(entered)) {
                    GameCanvas.playSound(11);
                    GameCanvas.playRound(true);
                    nextState = 6;
                } else {
                    GameCanvas.playRound(false);
                    nextState = 7;
                }
            }
            LevelGame.setNextCodeState(nextState);
        }
    }

    private static void clearEntries() {
        // Fills exactly 8 slots, the size given to enteredDigits2 in updateCodeScene; codeLength2
        // must not exceed 8.
        for (int i = 0; i < 8; ++i) {
            enteredDigits2[i] = "-";
        }
    }

    /**
     * Recursive integer power; an exp of 0 or below gives 1, so powerOf(10, 0) = 1.
     */
    private static int powerOf(int base, int exp) {
        if (exp < 1) {
            return 1;
        }
        return base * LevelGame.powerOf(base, exp - 1);
    }

    private static void startCodeRound() {
        LevelGame.clearEntries();
        codeLength2 = LevelGame.interpolate((byte)(GameCanvas.levelValue + 1), codeLengthDataA, codeLengthDataB);
        // Picks a codeLength2-digit number with no leading zero: the range is [10^(n-1), 10^n -
        // 1], e.g. n=4 gives 1000..9999. Masking with MAX_VALUE clears the sign bit so the modulo
        // is never negative. powerOf overflows int past 9 digits.
        targetCode = "" + ((GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (LevelGame.powerOf(10, codeLength2) - 1 - LevelGame.powerOf(10, codeLength2 - 1) + 1) + LevelGame.powerOf(10, codeLength2 - 1));
        int chance = LevelGame.interpolate((byte)(GameCanvas.levelValue + 1), codeLengthDataA, extraCodeData);
        // Rolls 0..100 inclusive; the replacement happens when the roll is at most chance, so
        // chance 0 still fires about once in 101 rounds and 100 or more always fires.
        if ((GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 101 + 0 <= chance) {
            // Index ranges over every position of targetCode, so one digit, including the first,
            // may become "*" or "#"; the length stays the same.
            int index = (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % (targetCode.length() - 1 - 0 + 1) + 0;
            String symbol = (GameCanvas.randomSource.nextInt() & Integer.MAX_VALUE) % 101 + 0 <= 50 ? "*" : "#";
            targetCode = targetCode.substring(0, index) + symbol + targetCode.substring(index + 1, targetCode.length());
        }
        // The time limit comes from a level table; drawCodeScreen compares it against hintTimer
        // divided by 30.
        timeLimit = LevelGame.interpolate((byte)(GameCanvas.levelValue + 1), codeLengthDataA, codeTable);
        inputCursor = 0;
        emptyCount = 0;
    }

    private static void drawFramedRect(int x, int y, int w, int h, int border, int outer, int inner) {
        GameCanvas.canvasGraphics.setColor(outer);
        GameCanvas.canvasGraphics.fillRect(x, y, w, h);
        GameCanvas.canvasGraphics.setColor(inner);
        GameCanvas.canvasGraphics.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
    }

    private static String readKeyDigit() {
        String digit = "";
        // Bit order runs 0..9 and then "*" for 2048 before "#" for 1024; when several keys are
        // down, the lowest listed bit wins.
        if ((GameCanvas.heldKeys & 1) != 0) {
            digit = "0";
        } else if ((GameCanvas.heldKeys & 2) != 0) {
            digit = "1";
        } else if ((GameCanvas.heldKeys & 4) != 0) {
            digit = "2";
        } else if ((GameCanvas.heldKeys & 8) != 0) {
            digit = "3";
        } else if ((GameCanvas.heldKeys & 16) != 0) {
            digit = "4";
        } else if ((GameCanvas.heldKeys & 32) != 0) {
            digit = "5";
        } else if ((GameCanvas.heldKeys & 64) != 0) {
            digit = "6";
        } else if ((GameCanvas.heldKeys & 128) != 0) {
            digit = "7";
        } else if ((GameCanvas.heldKeys & 256) != 0) {
            digit = "8";
        } else if ((GameCanvas.heldKeys & 512) != 0) {
            digit = "9";
        } else if ((GameCanvas.heldKeys & 2048) != 0) {
            digit = "*";
        } else if ((GameCanvas.heldKeys & 1024) != 0) {
            digit = "#";
        }
        // After a digit is read, emptyCount is set to 6 and counts down on each later call that
        // reads no key.
        if (digit.equals("") && emptyCount > 0) {
            --emptyCount;
        } else {
            if (digit.equals("")) {
                return digit;
            }
            emptyCount = 6;
        }
        return digit;
    }

    private static void drawInputBox() {
        String code = LevelGame.joinEnteredDigits();
        GameCanvas.panels[5].setPalette(4);
        GameCanvas.panels[5].drawTextWrapped(GameCanvas.canvasGraphics, code, 240 + 134, 200, 24);
        // The input underline blinks: it is drawn on 2 of every 4 ticks.
        if ((hintTimer & 3) < 2) {
            GameCanvas.canvasGraphics.setColor(0xFFFFFF);
            GameCanvas.canvasGraphics.drawLine(240 + 132, 253, 240 + 166, 253);
        }
    }

    private static void drawCodeScreen() {
        String hint = "";
        LevelGame.drawFramedRect(40, 193, 400, 75, 2, 10787739, 2631720);
        if (GameCanvas.subState == 5) {
            GameCanvas.panels[5].setPalette(4);
            GameCanvas.panels[5].drawTextWrapped(GameCanvas.canvasGraphics, targetCode, 240 + 2, 200, 1);
        }
        switch (GameCanvas.subState) {
            case 4: {
                hint = GameCanvas.strings[627];
                // Entry animation lasts 34 ticks; the image slides up from y=480 by
                // 480*(hintTimer*30)/1000 pixels, assuming about 30 ms per tick.
                if (hintTimer > 33) {
                    LevelGame.setNextCodeState(5);
                    break;
                }
                GameCanvas.setGradient(GameCanvas.colorSetB[4], GameCanvas.colorSetC[4], 0, 480 - 480 * (hintTimer * 30) / 1000, 61, 66, 1);
                GameCanvas.stepGradientRows();
                break;
            }
            case 5: {
                hint = GameCanvas.strings[627];
                // Shows the code until hintTimer exceeds timeLimit/30 ticks, then hides it and
                // opens input in state 8.
                if (hintTimer <= timeLimit / 30) break;
                GameCanvas.elapsedMs = 0;
                LevelGame.setNextCodeState(8);
                break;
            }
            case 6: 
            case 7: 
            case 8: {
                GameCanvas.panels[5].setPalette(1);
                LevelGame.drawInputBox();
                hint = GameCanvas.strings[628];
            }
        }
        LevelGame.drawCenteredText(hint, 370);
    }

    public static void updateCodeScene(int event) {
        if (event == 0) {
            GameCanvas.dataTableInts = new int[3];
            GameCanvas.startNewRound();
            try {
                enteredDigits2 = new String[8];
                codeLengthDataA = ResourceLoader.loadBytes(pathSeparator + "levels", 8255, 12);
                codeLengthDataB = ResourceLoader.loadBytes(pathSeparator + "levels", 8267, 12);
                codeTable = ResourceLoader.loadInts(pathSeparator + "levels", 8279, 12);
                extraCodeData = ResourceLoader.loadBytes(pathSeparator + "levels", 8327, 12);
            }
            catch (Exception e) {
            }
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.setupScreenLayout(2, 0);
            GameCanvas.dataTableInts[2] = 3999;
        }
        if (event == 1) {
            GameCanvas.subState = GameCanvas.nextScreen;
            ++hintTimer;
            if (GameCanvas.subState != 1) {
                if (GameCanvas.tickTimer(true)) {
                    GameCanvas.nextScreen = 1;
                    GameCanvas.subState = 1;
                    GameCanvas.dataTableInts[2] = 0;
                    GameCanvas.setPendingPointer(-5, -5);
                    GameCanvas.finishRound();
                }
                GameCanvas.tickGame();
            }
            switch (GameCanvas.subState) {
                case 0: {
                    if (!GameCanvas.updateMenuState()) break;
                    LevelGame.setNextCodeState(2);
                    break;
                }
                case 1: {
                    GameCanvas.dataTableInts[2] = (int)((long)GameCanvas.dataTableInts[2] + GameCanvas.frameDelta);
                    if (GameCanvas.dataTableInts[2] < 1500 && (GameCanvas.heldKeys | GameCanvas.repeatKeys) == 0) break;
                    GameCanvas.popScreen();
                    break;
                }
                case 2: {
                    if (!GameCanvas.tickIntroTimer()) break;
                    LevelGame.setNextCodeState(3);
                    break;
                }
                case 3: {
                    GameCanvas.dataTableInts[1] = GameCanvas.levelValue * 9 / 100;
                    LevelGame.startCodeRound();
                    LevelGame.setNextCodeState(4);
                    break;
                }
                case 6: 
                case 7: {
                    if (!GameCanvas.tickEndTimer()) break;
                    LevelGame.setNextCodeState(3);
                    break;
                }
                case 8: {
                    LevelGame.checkCodeEntry();
                }
            }
        }
        if (event == 2) {
            GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[13]);
            GameCanvas.updateTimerDisplay();
            if (GameCanvas.subState == 2 || GameCanvas.subState == 1 || GameCanvas.subState == 0) {
                if (GameCanvas.subState == 6 || GameCanvas.subState == 7) {
                    LevelGame.drawCodeScreen();
                } else if (GameCanvas.subState == 1) {
                    GameCanvas.drawScorePanel();
                } else if (GameCanvas.subState == 0) {
                    GameCanvas.drawScreen();
                } else {
                    GameCanvas.drawScoreDialog(GameCanvas.introTimer);
                }
            } else {
                LevelGame.drawCodeScreen();
            }
            if (GameCanvas.subState == 6) {
                GameCanvas.drawPopup(true);
            } else if (GameCanvas.subState == 7) {
                GameCanvas.drawPopup(false);
            }
            if (GameCanvas.subState > 0) {
                GameCanvas.drawNumberBadge();
            }
            if (GameCanvas.subState == 8) {
                // The on-screen keypad is drawn only while entry is open.
                GameCanvas.drawOptionsGrid(keyLabels2, keyCharCodes, 0, 400, 240 + 6, 24, 4);
            }
        }
        if (event == 3) {
            LevelGame.enteredDigits2 = null;
            LevelGame.codeLengthDataA = null;
            LevelGame.codeLengthDataB = null;
            LevelGame.codeTable = null;
            LevelGame.extraCodeData = null;
            LevelGame.targetCode = null;
        }
    }

    private static void drawPolygonA(int ox, int oy, int color) {
        int i = 0;
        while (i < shapeA.length - 1) {
            LevelGame.drawThickLine(LevelGame.toInt(shapeA[i][0]) + ox, LevelGame.toInt(shapeA[i][1]) + oy, LevelGame.toInt(shapeA[i + 1][0]) + ox, LevelGame.toInt(shapeA[i + 1][1]) + oy, color);
            ++i;
        }
        LevelGame.drawThickLine(LevelGame.toInt(shapeA[i][0]) + ox, LevelGame.toInt(shapeA[i][1]) + oy, LevelGame.toInt(shapeA[0][0]) + ox, LevelGame.toInt(shapeA[0][1]) + oy, color);
    }

    private static void drawPolygonB(int ox, int oy, int color) {
        int i = 0;
        while (i < shapeB.length - 1) {
            LevelGame.drawThickLine(LevelGame.toInt(shapeB[i][0]) + ox, LevelGame.toInt(shapeB[i][1]) + oy, LevelGame.toInt(shapeB[i + 1][0]) + ox, LevelGame.toInt(shapeB[i + 1][1]) + oy, color);
            ++i;
        }
        LevelGame.drawThickLine(LevelGame.toInt(shapeB[i][0]) + ox, LevelGame.toInt(shapeB[i][1]) + oy, LevelGame.toInt(shapeB[0][0]) + ox, LevelGame.toInt(shapeB[0][1]) + oy, color);
    }

    private static void rotateShapeA(int from, int to) {
        LevelGame.setRotation2(from, to);
        for (int i = 0; i < shapeA.length; ++i) {
            LevelGame.rotatePoint(shapeA[i]);
        }
    }

    private static void rotateShapeB(int from, int to) {
        LevelGame.setRotation2(from, to);
        for (int i = 0; i < shapeB.length; ++i) {
            LevelGame.rotatePoint(shapeB[i]);
        }
    }

    // 411774 is a full turn in 16.16 fixed-point radians
    private static void buildShapeA(int sides, int radius, int rotation) {
        int step = 411774 / sides;
        int i = 0;
        shapeA = new int[sides][2];
        shapeA[0][0] = LevelGame.toFixed(0);
        shapeA[0][1] = LevelGame.toFixed(i - radius);
        for (i = 1; i < shapeA.length; ++i) {
            LevelGame.setRotation2(step, angleStep);
            shapeA[i - 1][0] = LevelGame.roundFixed(shapeA[i - 1][0]);
            shapeA[i - 1][1] = LevelGame.roundFixed(shapeA[i - 1][1]);
            int tmpx = shapeA[i - 1][0];
            int tmpy = shapeA[i - 1][1];
            LevelGame.rotatePoint(shapeA[i - 1]);
            shapeA[i][0] = shapeA[i - 1][0];
            shapeA[i][1] = shapeA[i - 1][1];
            shapeA[i - 1][0] = tmpx;
            shapeA[i - 1][1] = tmpy;
        }
        shapeA[shapeA.length - 1][0] = LevelGame.roundFixed(shapeA[shapeA.length - 1][0]);
        shapeA[shapeA.length - 1][1] = LevelGame.roundFixed(shapeA[shapeA.length - 1][1]);
        // Pentagons get fixed nudges to vertices 3 and 4, each by angleStep, in opposite
        // directions.
        if (sides == 5) {
            int[] arrn = shapeA[3];
            arrn[0] = arrn[0] - angleStep;
            int[] arrn2 = shapeA[3];
            arrn2[1] = arrn2[1] + angleStep;
            int[] arrn3 = shapeA[4];
            arrn3[0] = arrn3[0] + angleStep;
            int[] arrn4 = shapeA[4];
            arrn4[1] = arrn4[1] - angleStep;
        }
        // An optional extra rotation of the whole shape.
        if (rotation != 0) {
            int ang = LevelGame.toAngleUnits(LevelGame.toFixed(rotation));
            LevelGame.setRotation2(ang, angleStep);
            i = 0;
            while (i < shapeA.length) {
                LevelGame.rotatePoint(shapeA[i]);
                ++i;
            }
        }
    }

    private static void buildShapeB(int sides, int radius, int rotation) {
        int step = 411774 / sides;
        int i = 0;
        shapeB = new int[sides][2];
        shapeB[0][0] = LevelGame.toFixed(0);
        shapeB[0][1] = LevelGame.toFixed(i - radius);
        for (i = 1; i < shapeB.length; ++i) {
            LevelGame.setRotation2(step, angleStep);
            shapeB[i - 1][0] = LevelGame.roundFixed(shapeB[i - 1][0]);
            shapeB[i - 1][1] = LevelGame.roundFixed(shapeB[i - 1][1]);
            int tmpx = shapeB[i - 1][0];
            int tmpy = shapeB[i - 1][1];
            LevelGame.rotatePoint(shapeB[i - 1]);
            shapeB[i][0] = shapeB[i - 1][0];
            shapeB[i][1] = shapeB[i - 1][1];
            shapeB[i - 1][0] = tmpx;
            shapeB[i - 1][1] = tmpy;
        }
        shapeB[shapeB.length - 1][0] = LevelGame.roundFixed(shapeB[shapeB.length - 1][0]);
        shapeB[shapeB.length - 1][1] = LevelGame.roundFixed(shapeB[shapeB.length - 1][1]);
        if (sides == 5) {
            int[] arrn = shapeB[3];
            arrn[0] = arrn[0] - angleStep;
            int[] arrn2 = shapeB[3];
            arrn2[1] = arrn2[1] + angleStep;
            int[] arrn3 = shapeB[4];
            arrn3[0] = arrn3[0] + angleStep;
            int[] arrn4 = shapeB[4];
            arrn4[1] = arrn4[1] - angleStep;
        }
        if (rotation != 0) {
            int ang = LevelGame.toAngleUnits(LevelGame.toFixed(rotation));
            LevelGame.setRotation2(ang, angleStep);
            i = 0;
            while (i < shapeB.length) {
                LevelGame.rotatePoint(shapeB[i]);
                ++i;
            }
        }
    }

    private static void bounceBall() {
        // Keeps the ball inside x 0..480 and y 61..669. Each hit clamps the edge back inside and
        // reverses that axis, so the ball cannot stick outside the walls.
        if (ballX + ballRadius + ballSize / 2 > 480) {
            LevelGame.ballX = 480 - LevelGame.ballRadius - ballSize / 2;
            velX *= -1;
        }
        if (ballX - ballRadius - ballSize / 2 < 0) {
            LevelGame.ballX = LevelGame.ballRadius + ballSize / 2;
            velX *= -1;
        }
        if (ballY + ballRadius + ballSize / 2 > 669) {
            LevelGame.ballY = 669 - LevelGame.ballRadius - ballSize / 2;
            velY *= -1;
        }
        if (ballY - ballRadius - ballSize / 2 < 61) {
            LevelGame.ballY = 61 + LevelGame.ballRadius + ballSize / 2;
            velY *= -1;
        }
        // After a bounce the center is snapped to the ball, undoing any drift between the two.
        LevelGame.centerX = LevelGame.ballX;
        LevelGame.centerY = LevelGame.ballY;
    }

    private static void moveBall() {
        // The ball moves only in moveMode 2; ball and center move by the same amount.
        if (GameCanvas.difficulty == 2) {
            LevelGame.ballX += velX;
            LevelGame.ballY += velY;
            LevelGame.centerX += velX;
            LevelGame.centerY += velY;
        }
    }

    // quarter turns (16.16 fixed-point radians) skip the trigonometric lookup
    private static void setRotation2(int ang, int step) {
        int c2 = 0;
        int s1 = 0;
        // The four quarter turns give exact ±angleStep cosine and sine, avoiding rounding from the
        // lookup.
        if (ang == 0) {
            c2 = angleStep;
            s1 = 0;
        } else if (ang == 102943) {
            c2 = 0;
            s1 = angleStep;
        } else if (ang == 205887) {
            c2 = -angleStep;
            s1 = 0;
        } else if (ang == 308829) {
            c2 = 0;
            s1 = -angleStep;
        } else {
            c2 = LevelGame.cosFixed(ang);
            s1 = LevelGame.sinFixed(ang);
        }
        int s2 = s1;
        int a = LevelGame.multiplyFixed(step, c2);
        int b = LevelGame.multiplyFixed(step, s2);
        // Builds a rotation scaled by step: [[a, -b], [b, a]] in [column][row] order.
        // rotatePointInto then gives x' = a·x + b·y and y' = -b·x + a·y.
        LevelGame.rotationMatrix2[0][0] = a;
        LevelGame.rotationMatrix2[1][0] = b;
        LevelGame.rotationMatrix2[0][1] = -b;
        LevelGame.rotationMatrix2[1][1] = a;
    }

    private static void rotatePoint(int[] p) {
        LevelGame.rotatePointInto(p, p);
    }

    private static void rotatePointInto(int[] a, int[] b) {
        // Both coordinates are read before writing, so a and b may be the same array, as
        // rotatePoint passes.
        int x = a[0];
        int y = a[1];
        b[0] = LevelGame.multiplyFixed(LevelGame.rotationMatrix2[0][0], x) + LevelGame.multiplyFixed(LevelGame.rotationMatrix2[1][0], y);
        b[1] = LevelGame.multiplyFixed(LevelGame.rotationMatrix2[0][1], x) + LevelGame.multiplyFixed(LevelGame.rotationMatrix2[1][1], y);
    }

   // Ball-and-bar mini game: level setup, per-frame state machine, 16.16 fixed-point helpers
   // and drawing of the option list.

   private static void drawThickLine(int x1, int y1, int x2, int y2, int width) {
      if (width == 1) {
         GameCanvas.canvasGraphics.drawLine(x1, y1, x2, y2);
      } else {
         // Both endpoints swap together so the segment itself is unchanged and only its
         // orientation is normalised.
         if (x1 > x2) {
            int xTemp = x1;
            x1 = x2;
            x2 = xTemp;
            int yTemp = y1;
            y1 = y2;
            y2 = yTemp;
         }

         int xDiff = x2 - x1;
         int yDiff;
         // Halve the vector until its squared length fits the fixed-point range.
         for(yDiff = y2 - y1; xDiff * xDiff + yDiff * yDiff > 32767; yDiff /= 2) {
            xDiff /= 2;
         }

         int length = sqrtFixed(toFixed(xDiff * xDiff + yDiff * yDiff));
         // The offset is half the width scaled by the unit direction. For width 4 and (75, 100),
         // this gives x 1.2 -> 1 and y 1.6 -> 2.
         int xOffset = roundFixed(divideFixed(multiplyFixed(divideInts(width, 2), toFixed(xDiff)), length));
         int yOffset = roundFixed(divideFixed(multiplyFixed(divideInts(width, 2), toFixed(yDiff)), length));
         // Swapping the offsets and negating one turns the direction into its perpendicular, which
         // gives the edges of the thick line.
         int halfWidth = toInt(yOffset);
         int halfHeight = -toInt(xOffset);
         drawQuad(x1 + halfWidth, y1 + halfHeight, x1 - halfWidth, y1 - halfHeight, x2 + halfWidth, y2 + halfHeight, x2 - halfWidth, y2 - halfHeight);
         // Round caps are drawn at both ends to cover the square corners of the quad.
         GameCanvas.canvasGraphics.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
         GameCanvas.canvasGraphics.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
      }

   }

   private static void drawQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
      int[] xs = new int[4];
      int[] ys = new int[4];
      xs[0] = x0;
      xs[1] = x1;
      xs[2] = x2;
      xs[3] = x3;
      ys[0] = y0;
      ys[1] = y1;
      ys[2] = y2;
      ys[3] = y3;

      // Sort the corners by y before splitting the quad into two triangles.
      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 3 - i; ++j) {
            if (ys[j + 1] < ys[j]) {
               int yTemp = ys[j];
               int xTemp = xs[j];
               ys[j] = ys[j + 1];
               ys[j + 1] = yTemp;
               xs[j] = xs[j + 1];
               xs[j + 1] = xTemp;
            }
         }
      }

      // The three highest corners form one triangle. Which triangle covers the rest depends on
      // whether corners 0/1 and 2/3 lean the same way.
      GameCanvas.canvasGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
      if (xs[1] <= xs[0] && xs[3] <= xs[2] || xs[0] <= xs[1] && xs[2] <= xs[3]) {
         GameCanvas.canvasGraphics.fillTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
      } else {
         GameCanvas.canvasGraphics.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3]);
      }

   }

   private static void setNextMode(int mode) {
      GameCanvas.nextScreen = mode;
      // Set to -1 so the increment at the start of the next update makes the first frame of the
      // new mode tick 0.
      phaseTick = -1;
   }

   private static boolean isInsideBar() {
      // 102943 is pi/2 in 16.16 fixed point.
      int insideAngle = divideFixed(multiplyFixed(toFixed(segmentCount - 2), 102943),
            toFixed(segmentCount));
      int insideWidth = toInt(divideFixed(toFixed(ballSize), sinFixed(insideAngle)));
      int insideLeft = ballRadius + ballSize / 2;
      int insideRight = ballRadius - insideWidth / 2;
      // True only when the whole bar span, pivotX +/- lineWidth/2, lies between ballRadius -
      // insideWidth/2 and ballRadius + ballSize/2.
      return pivotX - lineWidth / 2 >= insideRight && pivotX + lineWidth / 2 <= insideLeft;
   }

   private static void updateBar() {
      if (GameCanvas.debugMode) {
         GameCanvas.handleKeyInput(7);
      }

      GameCanvas.updateSelectionIndex(0, cycleStep);
      if ((GameCanvas.heldKeys & 262176) != 0) {
         int nextState;
         if (isInsideBar()) {
            GameCanvas.playRound(true);
            nextState = 7;
         } else {
            GameCanvas.playRound(false);
            nextState = 8;
         }

         // Clearing roundActive makes case 4 skip the rest of this frame's motion update.
         setNextMode(nextState);
         roundActive = false;
      }

   }

   private static void setupBallLevel() {
      roundActive = true;
      GameCanvas.elapsedMs = 0;
      ballX = 240;
      ballY = 390;
      // Masking with MAX_VALUE makes nextInt non-negative before %, so the result is 0 or 1 and
      // the sign is +/-1.
      velX = ((GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 1 : -1)
            * velocities[GameCanvas.levelValue];
      velY = ((GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 1 : -1)
            * velocities[GameCanvas.levelValue];
      ballRadius = 120;
      // Every per-level table is indexed by levelIndex. Each table is loaded with 100 bytes, so
      // the index must stay within 0..99.
      ballSize = baseSizes[GameCanvas.levelValue];
      // The modulus reduces to segmentRanges + 0, plus 3, so the count runs from 3 to
      // segmentRanges + 2. A table value of 0 throws ArithmeticException.
      segmentCount = (byte) ((GameCanvas.randomSource.nextInt() & 2147483647) % (segmentRanges[GameCanvas.levelValue] + 2 - 3 + 1) + 3);
      shapeA = new int[segmentCount][2];
      spinSpeed = spinSpeeds[GameCanvas.levelValue];
      scaleStep = scaleSteps[GameCanvas.levelValue];
      spinSpeed = spinSpeeds[GameCanvas.levelValue];
      maxScale = maxScales[GameCanvas.levelValue];
      minScale = minScales[GameCanvas.levelValue];
      angle = 0;
      hintLimit = hintLimits[GameCanvas.levelValue];
      centerX = ballX;
      centerY = ballY;
      // Gives a value in 10..120.
      pivotX = (byte) ((GameCanvas.randomSource.nextInt() & 2147483647) % 111 + 10);
      lineWidth = 2;
      pointCount = segmentCount;
      shapeB = new int[pointCount][2];
      ringStep = ringSteps[GameCanvas.levelValue];
      // The range term evaluates to 16, so maxRadius runs from ballRadius + 5 to ballRadius + 20,
      // here 125..140.
      maxRadius = (GameCanvas.randomSource.nextInt() & 2147483647) % (ballRadius + 10 - ballRadius + 5 + 1) + ballRadius + 5;
      // The range term is 101, so minRadius runs from 10 to 110, always below maxRadius.
      minRadius = (GameCanvas.randomSource.nextInt() & 2147483647) % (ballRadius - 10 - 10 + 1) + 10;
      pauseLimit = pauseLimits[GameCanvas.levelValue];
      baseAngle = (GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 0 : 45;
      reverseSpin = (GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0;
      // Both shape arrays are sized above before they are filled and rotated, so the first frame
      // already has geometry.
      buildShapeB(pointCount, pivotX, baseAngle);
      buildShapeA(segmentCount, ballRadius, baseAngle);
      rotateShapeB(angle, angleStep);
      rotateShapeA(angle, angleStep);
   }

   private static void drawScene() {
      GameCanvas.canvasGraphics.setColor(0);
      // When pulseStep is 2 and the limit is 1, the shape is drawn on 4 of every 8 ticks; below,
      // on only 2 of 8.
      if (GameCanvas.difficulty != 2 || hintLimit != 1 || phaseTick % 8 < 4) {
         drawPolygonA(ballX, ballY, ballSize);
      }

      GameCanvas.canvasGraphics.setColor(5727989);
      if (GameCanvas.difficulty != 2 || pauseLimit != 1 || phaseTick % 8 < 2) {
         drawPolygonB(centerX, centerY, lineWidth);
      }

      GameCanvas.panels[0].setPalette(6);
      drawCenteredText(GameCanvas.strings[215], 730);
   }

   public static void updateState(int state) {
      int nextMode;
      if (state == 0) {
         GameCanvas.dataTableInts = new int[1];
         GameCanvas.startNewRound();

         try {
            // Every table is a 100-byte slice of the same resource at consecutive offsets. This
            // first read is not kept. If any read throws, the remaining tables stay null.
            ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 4762, 100);
            ringSteps = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 4862, 100);
            minScales = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 4962, 100);
            maxScales = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5062, 100);
            baseSizes = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5162, 100);
            scaleSteps = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5262, 100);
            spinSpeeds = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5362, 100);
            velocities = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5462, 100);
            hintLimits = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5562, 100);
            pauseLimits = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5662, 100);
            segmentRanges = ResourceLoader.loadBytes(new StringBuffer().append(pathSeparator).append("levels").toString(), 5762, 100);
         } catch (Exception ignored) {
         }

         GameCanvas.setupScreenLayout(2, 0);
         // The timer starts at 3999, already past the 1500 limit checked in mode 1.
         GameCanvas.dataTableInts[0] = 3999;
      }

      if (state == 1) {
         // The pending mode takes effect here, before phaseTick advances, which matches
         // setNextMode's -1 reset.
         GameCanvas.subState = GameCanvas.nextScreen;
         ++phaseTick;
         if (GameCanvas.subState != 1) {
            // A win check forces mode 1 and resets its timer, overriding whatever mode was
            // pending.
            if (GameCanvas.tickTimer(true)) {
               GameCanvas.nextScreen = 1;
               GameCanvas.subState = 1;
               GameCanvas.dataTableInts[0] = 0;
               GameCanvas.setPendingPointer(-5, -5);
               GameCanvas.finishRound();
            }

            GameCanvas.tickGame();
         }

         switch(GameCanvas.subState) {
         case 0:
            if (GameCanvas.updateMenuState()) {
               setNextMode(2);
            }
            break;
         case 1:
            int[] timerArray = GameCanvas.dataTableInts;
            // Elapsed time accumulates. The stage ends after 1500 or at any key.
            timerArray[0] = (int)((long)timerArray[0] + GameCanvas.frameDelta);
            if (GameCanvas.dataTableInts[0] >= 1500 || (GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
               GameCanvas.popScreen();
            }
            break;
         case 2:
            if (GameCanvas.tickIntroTimer()) {
               setNextMode(3);
            }
            break;
         case 3:
            setupBallLevel();
            setNextMode(4);
            break;
         case 4:
            // updateBar runs first so a key press ends the round before anything else moves this
            // frame.
            updateBar();
            if (!roundActive) {
               break;
            }

            // A size of 0 stops the scaling pulse entirely.
            if (ballSize != 0) {
               // Size bounces between minScale and maxScale. Because the step is not clamped, the
               // size can overshoot a bound by up to scaleStep.
               ballSize = scalingUp ? ballSize + scaleStep : ballSize - scaleStep;
               if (ballSize >= maxScale) {
                  scalingUp = false;
               }

               if (ballSize <= minScale) {
                  scalingUp = true;
               }
            }

            // pivotX oscillates between minRadius and maxRadius in the same way, also without
            // clamping.
            pivotX = movingRight ? pivotX + ringStep : pivotX - ringStep;
            if (pivotX >= maxRadius) {
               movingRight = false;
            }

            if (pivotX <= minRadius) {
               movingRight = true;
            }

            // 411774 is a full turn (2*pi) in 16.16 fixed point.
            if (reverseSpin) {
               angle -= toAngleUnits(toFixed(spinSpeed));
               // The angle wraps at 0 and 2*pi, keeping it in the range the trig folding expects.
               if (angle <= 0) {
                  nextMode = 411774;
                  angle = nextMode;
               }
            } else {
               angle += toAngleUnits(toFixed(spinSpeed));
               if (angle >= 411774) {
                  nextMode = 0;
                  angle = nextMode;
               }
            }

            // Shapes are rebuilt from the base angle every frame, then rotated by the current
            // angle.
            buildShapeB(pointCount, pivotX, baseAngle);
            buildShapeA(segmentCount, ballRadius, baseAngle);
            rotateShapeB(angle, angleStep);
            rotateShapeA(angle, angleStep);
            moveBall();
            bounceBall();
            break;
         case 5:
         case 6:
         default:
            break;
         case 7:
         case 8:
            if (GameCanvas.tickEndTimer()) {
               setNextMode(3);
            }
            break;
         case 9:
            updateBar();
         }
      }

      if (state == 2) {
         GameCanvas.drawMessage(GameCanvas.canvasGraphics, GameCanvas.strings[14]);
         GameCanvas.updateTimerDisplay();
         if (GameCanvas.subState != 2 && GameCanvas.subState != 1 && GameCanvas.subState != 0 || GameCanvas.subState == 7 || GameCanvas.subState == 8) {
            drawScene();
            GameCanvas.setBoxWithFlagAndType(0, 0, 61, 480, 669, 1, 5);
         } else if (GameCanvas.subState == 1) {
            GameCanvas.drawScorePanel();
         } else if (GameCanvas.subState == 0) {
            GameCanvas.drawScreen();
         } else {
            GameCanvas.drawScoreDialog(GameCanvas.introTimer);
         }

         if (GameCanvas.subState == 7) {
            GameCanvas.drawPopup(true);
         } else if (GameCanvas.subState == 8) {
            GameCanvas.drawPopup(false);
         }

         if (GameCanvas.subState > 0) {
            GameCanvas.drawNumberBadge();
         }
      }

      if (state == 3) {
         // Releases the level tables and shapes. Mode 3 or 4 must not run again until state 0
         // reloads them.
         ringSteps = null;
         minScales = null;
         maxScales = null;
         baseSizes = null;
         scaleSteps = null;
         spinSpeeds = null;
         velocities = null;
         hintLimits = null;
         pauseLimits = null;
         segmentRanges = null;
         shapeA = (int[][])null;
         shapeB = (int[][])null;
      }

   }

   private static int toInt(int value) {
      // Arithmetic shift floors toward negative infinity, so -1.5 (-98304) becomes -2, not -1.
      return value >> 16;
   }

   private static int toFixed(int value) {
      // Only values in -32768..32767 survive the shift; larger magnitudes overflow the int.
      return value << 16;
   }

   private static int divideInts(int numerator, int denominator) {
      return divideFixed(toFixed(numerator), toFixed(denominator));
   }

   private static int multiplyFixed(int left, int right) {
      // The product is taken in 64 bits before rescaling so the intermediate does not overflow.
      // For example, 1.5 * 2.0 gives 98304 * 131072 >> 16 = 196608 = 3.0.
      return (int)((long)left * (long)right >> 16);
   }

   private static int divideFixed(int left, int right) {
      // The dividend is shifted up 32 bits so the 64-bit quotient keeps 16 fraction bits after the
      // final shift. For example, 1.0 / 2.0 gives (65536 << 32) / 131072 = 2^31, then >> 16 =
      // 32768 = 0.5. A zero divisor throws ArithmeticException.
      return (int)(((long)left << 32) / (long)right >> 16);
   }

   // Newton iteration for the square root of a 16.16 value.
   private static int sqrtFixed(int value) {
      // The starting guess is (value + 1) / 2, and eight halving steps follow. For 4.0, the guess
      // 2.5 becomes 2.05 and then converges on 2.0.
      int result = value + toFixed(1) >> 1;

      for(int i = 0; i < 8; ++i) {
         result = result + divideFixed(value, result) >> 1;
      }

      return result;
   }

   // Rounds a 16.16 value to the nearest whole number, half away from zero.
   private static int roundFixed(int value) {
      if (value > 0) {
         // Bit 0x8000 is the 0.5 fraction bit, so 2.5 (163840) rounds up to 3.0. Zero falls
         // through to the negative branch and returns 0.
         if ((value & 0x8000) != 0) {
            return value + 65536 >> 16 << 16;
         }
         return value >> 16 << 16;
      }

      int magnitude = -value;
      // Negatives are rounded on their magnitude, so -2.5 becomes -3.0, symmetric with the
      // positive case.
      return -(((magnitude & 0x8000) != 0 ? magnitude + 65536 : magnitude) >> 16 << 16);
   }

   // Polynomial approximation on a 16.16 angle in radians.
   private static int sinFixed(int angle) {
      int sign = 1;
      // Folds an angle in 0..2*pi into the first quadrant and carries the sign. Angles outside
      // that range are not folded.
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
      } else if (angle > 205887 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
         sign = -1;
      }

      int squared = multiplyFixed(angle, angle);
      return sign * multiplyFixed(multiplyFixed(multiplyFixed(498, squared) - 10882, squared) + 65536, angle);
   }

   // Polynomial approximation on a 16.16 angle in radians.
   private static int cosFixed(int angle) {
      // Expects an angle in 0..2*pi, like sinFixed.
      int sign = 1;
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
         sign = -1;
      } else if (angle > 102943 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
      }

      int squared = multiplyFixed(angle, angle);
      return sign * (65536 + multiplyFixed(-32551 + multiplyFixed(2328, squared), squared));
   }

   // Converts a 16.16 value in degrees to 16.16 radians.
   private static int toAngleUnits(int value) {
      // Multiplies by pi and divides by 180. For example, 2 degrees: toFixed(2) * 205887 >> 16 =
      // 411774, then / 180.0 gives 2287, about 0.0349 rad.
      return divideFixed(multiplyFixed(value, 205887), toFixed(180));
   }

   // Natural log of a 16.16 value of at least 1.0: halving it k times into 1..2 gives (k + 1) * ln2,
   // less ln(1 + 2^-(i+1)) for each factor that still keeps the value below 2.0 when applied.
   private static int logFixed(int value) {
      int k;
      for(k = 0; value >= 131072; ++k) {
         value >>= 1;
      }

      int result = offsetTable[k + 1];
      for(int i = 0; i < shiftTable.length; ++i) {
         if (value + (value >> i + 1) < 131072) {
            value += value >> i + 1;
            result -= shiftTable[i];
         }
      }

      return result;
   }

   private static void configureList(int x, int y, int cellWidth, int cellHeight, int gap, int bandHeight, int selectedBorderColor, int cellColor, int normalBorderColor, int bandColor, int layoutMode, Sprite normalSprite, int normalTextColor, Sprite selectedSprite, int selectedTextColor, int arrowMode) {
      panelY = y;
      panelX2 = x;
      LevelGame.cellWidth = cellWidth;
      LevelGame.cellHeight = cellHeight;
      // The gap is clamped to at least 1.
      LevelGame.cellGap = gap > 0 ? gap : 1;
      LevelGame.selectedBorderColor = selectedBorderColor;
      LevelGame.cellColor = cellColor;
      LevelGame.normalBorderColor = normalBorderColor;
      LevelGame.bandColor = bandColor;
      LevelGame.bandHeight = bandHeight;
      LevelGame.layoutMode = layoutMode;
      LevelGame.normalSprite = normalSprite;
      LevelGame.normalTextColor = normalTextColor;
      LevelGame.selectedSprite = selectedSprite;
      LevelGame.selectedTextColor = selectedTextColor;
      activeSprite = normalSprite;
      textColor = normalTextColor;
      LevelGame.arrowMode = arrowMode;
      // Every configuration starts with an empty list and the first entry selected.
      resetEntries();
   }

   private static void addEntry(String label) {
      // There is no bounds check. resetEntries clears 10 slots, and writing past the array length
      // throws.
      entryValues[stringCount] = label;
      entryTypes[stringCount] = 1;
      entryKeys[stringCount] = 0L;
      ++stringCount;
   }

   // True if an entry with the same ratio or the same packed key already exists.
   private static boolean hasEntry(int numerator, int denominator) {
      // The key packs the numerator above 8 bits. The denominator must be in 0..255 or it overlaps
      // the numerator bits.
      long key = (long)(numerator << 8 | denominator);

      for(int i = 0; i < stringCount; ++i) {
         // Equal ratios count as duplicates, so 2/4 matches an existing 1/2. A zero denominator
         // throws inside divideFixed.
         if (divideInts(numerator, denominator) == divideInts((int)(entryKeys[i] >> 8), (int)(entryKeys[i] & 255L))) {
            return true;
         }

         if (entryKeys[i] == key) {
            return true;
         }
      }

      return false;
   }

   private static void addKeyEntry(int numerator, int denominator) {
      entryValues[stringCount] = null;
      entryTypes[stringCount] = 3;
      entryKeys[stringCount] = (long)(numerator << 8 | denominator);
      ++stringCount;
   }

   private static void resetEntries() {
      stringCount = 0;
      selectedIndex = 0;

      // The reset assumes each entry array holds at least 10 slots.
      for(int i = 0; i < 10; ++i) {
         entryValues[i] = null;
         entryTypes[i] = 0;
         entryKeys[i] = 0L;
      }

   }

   private static void drawList(boolean paintBackground) {
      GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
      selectedIndex = GameCanvas.menuSelection;
      int x = 0;
      int x1;
      if (layoutMode == 1) {
         x1 = panelX2;
         x = x1;
      } else if (layoutMode == 0) {
         // Centres the row. For example, 3 cells of width 100 with gap 10 give (480 - 320) / 2 =
         // 80. Other layout modes leave x at 0.
         x1 = 480 - (stringCount * cellWidth + (stringCount - 1) * cellGap) >> 1;
         x = x1;
      }

      if (paintBackground) {
         GameCanvas.canvasGraphics.setColor(bandColor);
         GameCanvas.canvasGraphics.fillRect(0, panelY, 480, bandHeight - 1);
         GameCanvas.canvasGraphics.fillRect(0, panelY + bandHeight + cellHeight + 1, 480, bandHeight - 1);
         GameCanvas.canvasGraphics.setColor(normalBorderColor);
         GameCanvas.canvasGraphics.fillRect(0, panelY + bandHeight - 1, 480, cellHeight + 2);
      }

      if (arrowMode == 2) {
         GameCanvas.drawOptionSprite(GameCanvas.panels[10], 3, x - 10, panelY + bandHeight + (cellHeight >> 1), -1, 0, 8);
         GameCanvas.drawOptionSprite(GameCanvas.panels[10], 2, x + stringCount * (cellGap + cellWidth) - cellGap + 10, panelY + bandHeight + (cellHeight >> 1), 1, 0, 8);
      }

      for(int index = 0; index < stringCount; ++index) {
         if (paintBackground) {
            GameCanvas.canvasGraphics.setColor(cellColor);
            GameCanvas.canvasGraphics.fillRect(x, panelY + bandHeight, cellWidth, cellHeight);
         }

         if ((GameCanvas.heldKeys & 262176) != 0) {
            GameCanvas.wasPressed = true;
            GameCanvas.highlightTicks = 8;
         }

         // blinkCount drops once per drawn cell, so a longer list ends the blink in fewer frames.
         GameCanvas.highlightOn = GameCanvas.highlightTicks > 4;
         // The selected cell is nudged 1 px while the blink is on, as if pressed.
         int pressOffset = GameCanvas.highlightOn && selectedIndex == index ? 1 : 0;
         --GameCanvas.highlightTicks;
         if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0) {
            GameCanvas.animClock = 0;
         }

         drawColumn(x + pressOffset, panelY + pressOffset, cellWidth, selectedIndex == index && GameCanvas.animClock % 33 < 16, selectedIndex != index, true);
         if (selectedIndex == index) {
            activeSprite = selectedSprite;
            textColor = selectedTextColor;
            if (paintBackground) {
               GameCanvas.canvasGraphics.setColor(selectedBorderColor);
               GameCanvas.canvasGraphics.drawRect(x, panelY + bandHeight, cellWidth - 1, cellHeight - 1);
            }

            if (arrowMode == 1) {
               GameCanvas.drawOptionSprite(GameCanvas.panels[10], 1, x + (cellWidth >> 1) - 1, panelY + bandHeight - 8, 0, -1, 8);
               GameCanvas.drawOptionSprite(GameCanvas.panels[10], 0, x + (cellWidth >> 1) - 1, panelY + cellHeight + bandHeight + 8, 0, 1, 8);
            }
         } else {
            activeSprite = normalSprite;
            textColor = normalTextColor;
            if (paintBackground) {
               GameCanvas.canvasGraphics.setColor(bandColor);
               GameCanvas.canvasGraphics.drawRect(x, panelY + bandHeight, cellWidth - 1, cellHeight - 1);
            }
         }

         GameCanvas.setBoxWithFlag(index, x, panelY + bandHeight, cellWidth - 1, cellHeight - 1, 8);

         switch(entryTypes[index]) {
         case 1:
            String label = (String)entryValues[index];
            activeSprite.measureText(label);
            int labelX = cellWidth - Sprite.textWidth >> 1;
            int labelY = cellHeight - Sprite.textHeight >> 1;
            // Text wider or taller than the cell is pinned to the left or top edge instead of
            // going negative.
            if (labelX < 0) {
               labelX = 0;
            }

            if (labelY < 0) {
               labelY = 0;
            }

            activeSprite.setPalette(textColor);
            activeSprite.drawTextWrapped(GameCanvas.canvasGraphics, label, x + labelX + 1, panelY + bandHeight + labelY, 20);
            break;
         case 2:
         default:
            break;
         case 3:
            // Packed key: high bits are drawn on top, low byte below a divider sprite.
            String topText = new StringBuffer().append("").append(entryKeys[index] >> 8).toString();
            String bottomText = new StringBuffer().append("").append(entryKeys[index] & 255L).toString();
            // Sprite 124, with a 45 px width, is used only when neither part has 2 digits.
            // Otherwise sprite 123, with 28 px, is used.
            int spriteIndex = bottomText.length() != 2 && topText.length() != 2 ? 123 : 124;
            int spriteHeight = bottomText.length() != 2 && topText.length() != 2 ? 28 : 45;
            activeSprite.setPalette(textColor);
            activeSprite.measureText(topText);
            int topWidth = Sprite.textWidth;
            int topHeight = Sprite.textHeight;
            activeSprite.measureText(bottomText);
            int bottomWidth = Sprite.textWidth;
            int bottomHeight = Sprite.textHeight;
            int topX = cellWidth - topWidth >> 1;
            // Vertical centring covers the top text, the 8 px divider with 1 px spacing on each
            // side, and the bottom text.
            int topY = cellHeight - (topHeight + 1 + 8 + 1 + bottomHeight) >> 1;
            activeSprite.drawTextWrapped(GameCanvas.canvasGraphics, topText, topText.equals("1") ? x + topX - 1 : x + topX, panelY + bandHeight + topY + 1, 20);
            if (topText.length() != 2) {
               bottomText.length();
            }

            // A denominator of 1 draws only the top number, with no divider or bottom line.
            if ((entryKeys[index] & 255L) != 1L) {
               int lineX = cellWidth - spriteHeight >> 1;
               activeSprite.drawGlyph(GameCanvas.canvasGraphics, spriteIndex, x + lineX + 0, panelY + bandHeight + topY + bottomHeight + 1, 0, 0, 0);
               int bottomX = cellWidth - bottomWidth >> 1;
               activeSprite.drawTextWrapped(GameCanvas.canvasGraphics, bottomText, bottomText.equals("1") ? x + bottomX - 3 : x + bottomX, panelY + bandHeight + topY + topHeight + 8 + 1, 20);
            }
         }

         x += cellGap + cellWidth;
      }

   }
}
