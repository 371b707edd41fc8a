import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields, so one game session exists per class loader and every
 * method here works on that shared state.
 */
public final class LevelGame {
    private static final int RULE_TURN = 55;
    private static final int HERO_INDEX = 0;
    public static String pathSeparator = "/";
    static long elapsedTicks = 0L;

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
    public static final String[] keyLabels2 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
    public static final int[] keyCharCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};

    static byte[] dataBuffer;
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
    static int symbolCount = 62;
    static int pieceCount = 2;
    static int rangeA = 20;
    static int rangeB = 10;
    static int rangeC = 80;
    static int baseBits = 4194304;
    static int randomSpan = 10;
    static int lastKey = -1;
    static int wrongIndex = -1;
    static byte[] spriteData;
    static byte[] paletteData;
    static byte[] maskData;
    static byte[] tableD;
    static int[] levelOffsets;
    static short[] levelWidths;
    static short[] angleTable;
    static short[] cornerX;
    static short[] cornerY;
    static int hitIndex;
    static boolean flashing;
    static int dragCount;
    static int hoverCell;
    static int mode;
    static final int[] slotOrder;
    static final int[][] slotGroups;
    static final int[] directions;
    static int groupIndex;
    static int groupCount;
    static int[] pieceX;
    static int[] pieceY;
    static int[] pieceTargetX;
    static int[] pieceTargetY;
    static int[] pieceColors;
    static int[] pieceKinds;
    static int[] pieceSizes;
    static int[] pieceSpeeds;
    static int[] pieceTimers;
    static int[] pieceStates;
    static boolean[] pieceActive;
    static int[] pieceOrder;
    static boolean[] pieceLocked;
    static byte[] imageData;
    static byte[] imagePalette;
    static byte[] imageMasks;
    static byte[] spriteTable;
    static byte[] spriteFrames;
    static byte[] spriteOffsets;
    static byte[] backgroundData;
    static byte[] backgroundPalette;
    static byte[] iconData;
    static byte[] iconPalette;
    static byte[] frameData;
    static byte[] frameOffsets;
    static byte[] effectData;
    static int frameIndex;
    static int frameCount;
    static int frameTimer;
    static String titleText;
    static int[] titleOffsets;
    static String subtitleText;
    static int textScroll;
    static int textSpeed;
    static boolean textDone;
    static byte[] messageData;
    static byte[] messageOffsets;
    static byte[] messageFlags;
    static short[] messageIds;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    static int boardColumns;
    static int boardRows;
    static int cellWidth;
    static int cellHeight;
    static int cellGap;
    static int cellMargin;
    static long startTime;
    static long pauseTime;
    static int[][] highScores;
    static String playerName;
    static String previousName;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static long lastTick;
    static int minWidth;
    static int minHeight;
    static int startWidth;
    static int maxWidth;
    static int growthStep;
    static int stepDelay;
    static int maxPieces;
    static byte[] charMap;
    static byte[] charWidths;
    static byte[] charHeights;
    static byte[] charOffsets;
    static byte[] charFlags;
    static short[] wordStarts;
    static short[] wordLengths;
    static byte[] wordData;
    static byte[][] wordTable;
    static byte[][] clueTable;
    static byte[][] answerTable;
    static int wordCount;
    static int[][] wordPositions;
    static String[] wordList;
    static int wordIndex;
    static int wordStep;
    static int hintCount;
    static int hintIndex;
    static int hintTimer;
    static int hintLimit;
    static boolean[] wordFound;
    static boolean[] wordShown;
    static boolean[] wordMarked;
    static int foundCount;
    static int shownCount;
    static int[] letterCounts;
    static int[] letterOrder;
    static int[][] letterGrid;
    static int[] letterScores;
    static int letterIndex;
    static int letterTotal;
    static long roundStart;
    static long roundEnd;
    static byte[] ruleData;
    static byte[] ruleFlags;
    static byte[] ruleValues;
    static byte[] ruleTargets;
    static int ruleIndex;
    static int ruleCount;
    static int ruleStep;
    static int ruleState;
    static int streak;
    static boolean streakActive;
    static int streakBest;
    static int streakBonus;
    static boolean newRecord;
    static int startBias;
    static int startScale;
    static int wave;
    static int waveCount;
    static int waveTimer;
    static int waveSpeed;
    static byte[] questionData;
    static byte[] questionOffsets;
    static byte[] questionKinds;
    static byte[] questionAnswers;
    static byte[] questionHints;
    static byte[] questionLevels;
    static byte[] questionFlags;
    static int questionIndex;
    static String[][] questionTexts;
    static String[] answerTexts;
    static int[] answerOrder;
    static int[] answerScores;
    static String[] resultTexts;
    static int resultIndex;
    static boolean resultShown;
    static boolean resultCorrect;
    static int correctCount;
    static int wrongCount;
    static int skippedCount;
    static byte[] stageLayout;
    static byte[] stageGoals;
    static byte[] stageRewards;
    static int stageNumber;
    static int[][] stageGrid;
    static int stageCount;
    static int[] stageStars;
    static int starTotal;
    static int starGoal;
    static int starTimer;
    static int starFrame;
    static byte[] animData;
    static byte[] animFrames;
    static int[] animTimes;
    static byte[] animFlags;
    static int animIndex;
    static int animStep;
    static int animCount;
    static String helpText;
    static String[] helpLines;
    static int helpPage;
    static int helpPageCount;
    static byte[] ballData;
    static byte[] ballColors;
    static byte[] ballSizes;
    static byte[] ballKinds;
    static byte[] wallData;
    static byte[] wallFlags;
    static byte[] holeData;
    static byte[] holeSizes;
    static byte[] trackData;
    static byte[] trackFlags;
    static int ballX;
    static int ballY;
    static int velocityX;
    static int velocityY;
    static int ballRadius;
    static int ballSize;
    static int ballAngle;
    static int ballSpin;
    static int bounceCount;
    static int hitCount;
    static int missCount;
    static int travelDistance;
    static int[][] trackPoints;
    static int centerX;
    static int centerY;
    static int ringRadius;
    static int ringScale;
    static int ringAngle;
    static int ringSpeed;
    static int ringCount;
    static int ringIndex;
    static int[][] ringPoints;
    static int[][] rotationMatrix2;
    static boolean rotating;
    static boolean ringHit;
    static boolean ringDone;
    static int spinAngle;
    static int spinSpeed;
    static int spinTarget;
    static int cycleIndex;
    static int cycleStep;
    static boolean cycleEnabled;
    // Fixed-point 1.0
    public static int angleStep;
    static int angleOffset;
    static Object[] cachedObjects;
    static int[] cachedIds;
    static long[] cachedTimes;
    static Sprite currentAsset;
    static int currentAssetId;
    static Sprite nextAsset;
    static int nextAssetId;
    static Sprite backgroundAsset;
    static int backgroundAssetId;
    static int assetCount;
    static int gamesPlayed;
    static int gamesWon;
    static int gamesLost;
    static int totalScore;
    static int totalTime;
    static int totalMoves;
    static int totalHints;
    static int totalBonus;
    static int totalCombos;
    static int sessionCount;
    static int sessionTime;
    static int sessionRound;

    static {
        int[] beamLengths = {36, 48};
        int[] beamWidths = {18, 24};
        angleTable = new short[180];
        cornerX = new short[9];
        cornerY = new short[9];
        hitIndex = -1;
        flashing = false;
        dragCount = 0;
        hoverCell = -1;
        // slotOrder holds 16 entries drawn from 0 to 17, with 3 and 5 absent. Any code that
        // indexes with these values needs room for index 17.
        slotOrder = new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0};
        slotGroups = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 11, 12, 13}};
        directions = new int[]{0, 1, 2, 3};
        frameIndex = 0;
        frameCount = 0;
        frameTimer = 0;
        textScroll = 0;
        textSpeed = 20;
        textDone = false;
        playerName = "";
        previousName = "";
        minWidth = 2;
        minHeight = 3;
        startWidth = 3;
        maxWidth = 4;
        growthStep = 2;
        stepDelay = 500;
        maxPieces = 8;
        wordIndex = 0;
        wordStep = 1;
        streak = 0;
        // startBias and startScale are chosen at class load, so they differ between runs but stay
        // fixed for the whole session.
        startBias = randomInRange(41, 100);
        startScale = randomInRange(9412, 10000);
        questionIndex = 0;
        stageNumber = 0;
        animIndex = 0;
        ballX = 240;
        ballY = 390;
        ballRadius = 120;
        centerX = ballX;
        centerY = ballY;
        ringScale = 2;
        rotationMatrix2 = new int[2][2];
        cycleIndex = 0;
        cycleStep = 1;
        cycleEnabled = true;
        // angleStep is set during static initialisation, so toFixed must not read any static
        // field that is assigned further down this block.
        angleStep = toFixed(1);
        int[] shiftTable = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
        int[] offsetTable = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687,
                545113, 590539, 635965, 681391, 726817};
        cachedObjects = new Object[10];
        cachedIds = new int[10];
        cachedTimes = new long[10];
        gamesPlayed = 0;
        gamesWon = 0;
        gamesLost = 0;
        totalScore = 0;
        totalTime = 0;
        totalMoves = 0;
        totalHints = 0;
        totalBonus = 0;
        totalCombos = 0;
        sessionTime = 0;
        sessionRound = 1;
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
                    // Exactly one gap copies its column unchanged (14). At most one gap uses mode
                    // 13, and the rest use 12.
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
            GameCanvas.playSound(7);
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
						GameCanvas.playSound (7);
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
		if (GameCanvas.debugMode) GameCanvas.playSound (6);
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
        if (bestValue > 0) {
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
                GameCanvas.dataTableInts[21 + i] = (GameCanvas.randomSource.nextInt() & 0x7fffffff) % ((-rangeA) * 2 - rangeA + 1) + rangeA + 1 << 16;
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
}
