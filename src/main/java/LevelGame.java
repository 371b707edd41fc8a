import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields, so one game session exists per class loader and every
 * method here works on that shared state.
 */
public final class LevelGame {
    public static String basePath = "/";
    static long timeBase = 0L;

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
    static int levelIndex;
    static int messageIndex = 0;
    static String messageText = "";
    static long messageTime = 0L;
    static int columnOffset;
    static int columnSpacing;
    static int rowCount;
    static int[] rowStarts;
    static boolean[][] visitedGrid;
    static int[] rowLengths;
    static int[] rowOffsets;
    static int[] rowTargets;
    static int[] rowColors;
    static int[] rowStates;
    static int cursorRow;
    static int cursorColumn;
    static boolean gridReady;
    static int scrollX = 0;
    static int scrollY = 0;
    static int areaLeft;
    static int areaTop;
    static int areaWidth;
    static int areaHeight;
    static byte[] tileData;
    static byte[] tileFlags;
    static byte[] tileColors;
    static byte[] tileShapes;
    static boolean tilesLoaded;
    static String tileSetName;
    static byte[] mapLayer;
    static byte[] mapObjects;
    static byte[] mapItems;
    static byte[] mapTriggers;
    static byte[] mapExtras;
    static int mapIndex = 0;
    static int[][] pathTable;
    static int[] pathLengths;
    static int pathCount;
    static int pathStep;
    static int[][] linkTable;
    static int linkCount;
    static int linkIndex;
    static int linkState = 0;
    static byte[][] patternTable;
    static int[][] patternCells;
    static int[] patternWidths;
    static int[] patternHeights;
    static int[] patternOrder;
    /**
     * The first dimension selects a group of size pairs, and each innermost pair holds two
     * numbers. The groups have different lengths (14, 4 and 2), so the group must be known before
     * any pair is indexed.
     */
    static final int[][][] sizeRatios = {{{2, 1}, {3, 1}, {2, 2}, {5, 1}, {3, 2}, {4, 2}, {3, 3}, {5, 2}, {4, 3}, {7, 2},
            {5, 3}, {4, 4}, {9, 2}, {10, 2}}, {{2, 1}, {4, 1}, {8, 1}, {16, 1}}, {{4, 1}, {16, 1}}};
    static byte[] levelData;
    static byte[] levelFlags;
    static byte[] levelColors;
    static byte[] levelTargets;
    static byte[] levelLimits;
    static byte[] levelBonuses;
    static byte[] levelHints;
    static final int[] basicColors = {16711680, 65280, 255, 16776960, 16711935, 16744448};
    static int[] colorOrder;
    static int colorCount;
    static int colorIndex;
    static int colorStep;
    static int[] scoreTable;
    static int score;
    static int bestScore;
    static int bonusScore;
    static int comboCount;
    static int moveCount;
    static int moveLimit;
    static int timeLeft;
    static int timeLimit;
    static byte stageKind;
    static byte stageLevel;
    static byte stageMode;
    static byte stageSkill;
    static byte[] stageSizes;
    static byte[] stageSpeeds;
    static byte[] stageCounts;
    static byte[] stageTimes;
    static byte[] stageScores;
    static int selectedIndex;
    static int[] optionValues;
    static int[] optionMins;
    static int[] optionMaxes;
    static boolean[] optionEnabled;
    static int[] optionIds;
    static int optionCount;
    static int optionCursor;
    static boolean optionsChanged;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static int menuOffset;
    static int menuState;
    static int menuTimer = 0;
    static boolean menuVisible;
    static boolean menuLocked;
    static int menuResult;
    static byte[] soundData;
    static short[] soundLengths;
    static byte[] textData;
    static byte[] textStyles;
    static byte[] textWidths;
    static byte[] glyphData;
    static byte[] glyphWidths;
    static byte[] glyphOffsets;
    static byte[] fontData;
    static byte[] fontMetrics;
    static String statusText = "";
    static boolean statusVisible;
    static int[] itemIds;
    static int[] itemCounts;
    static int[] itemPrices;
    static int[] itemValues;
    static int[] itemStates;
    static int[] itemTimes;
    static int[] itemSlots;
    static String[] itemNames;
    static int itemCount;
    static int[] queueValues;
    static int[] queueTimes;
    static int[] queueKinds;
    static int queueHead;
    static int queueTail;
    static int queueSize;
    static int[] historyValues;
    static int historyCount;
    /**
     * These are the primes below 200 in ascending order. The table has 46 entries.
     */
    static final short[] primes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83,
            89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197,
            199};
    static Random random = new Random();
    static int symbolCount = 62;
    static int baseStep = 2;
    static int maxSteps = 20;
    static int minSteps = 10;
    static int fillPercent = 80;
    static int memoryLimit = 4194304;
    static int retryLimit = 10;
    static int lastKey = -1;
    static int lastAction = -1;
    static byte[] puzzleData;
    static byte[] puzzleState;
    static byte[] puzzleSolution;
    static byte[] puzzleMarks;
    static int[] puzzleCells;
    static short[] shapePoints;
    static short[] angleTable;
    static short[] cornerX;
    static short[] cornerY;
    static int selectedCell;
    static boolean dragging;
    static int dragCount;
    static int hoverCell;
    static int targetCell;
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
    static byte[] spriteData;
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
    static int stageIndex;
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
    static int[][] rotationMatrix;
    static boolean rotating;
    static boolean ringHit;
    static boolean ringDone;
    static int spinAngle;
    static int spinSpeed;
    static int spinTarget;
    static int cycleIndex;
    static int cycleStep;
    static boolean cycleEnabled;
    public static int angleStep;
    static int angleOffset;
    static Object[] cachedObjects;
    static int[] cachedIds;
    static long[] cachedTimes;
    static Asset currentAsset;
    static int currentAssetId;
    static Asset nextAsset;
    static int nextAssetId;
    static Asset backgroundAsset;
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
        selectedCell = -1;
        dragging = false;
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
        stageIndex = 0;
        animIndex = 0;
        ballX = 240;
        ballY = 390;
        ballRadius = 120;
        centerX = ballX;
        centerY = ballY;
        ringScale = 2;
        rotationMatrix = new int[2][2];
        cycleIndex = 0;
        cycleStep = 1;
        cycleEnabled = true;
        // angleStep is set during static initialisation, so computeStep must not read any static
        // field that is assigned further down this block.
        angleStep = computeStep(1);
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
        g.setColor(selected ? 7765136 : GameCanvas.palette[highlight ? (GameCanvas.colorOffset + 6) : GameCanvas.colorOffset]);
        g.fillRect(x, y, width, 122);
        if (bordered) {
            GameCanvas.drawBorder(x, y, width, 122, 2, 15658734);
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
            GameCanvas.panels[0].setPanelMode(6);
            GameCanvas.panels[0].drawText(GameCanvas.canvasGraphics, text, 240, y + 0, 432, 800, 3, true);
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
     * This returns false as soon as any row in 0 to rowCount-1 has no visited cell among its 55
     * columns. It returns true when rowCount is 0.
     */
    private static boolean allRowsOccupied() {
        int rowHasCell;
        int counter = 0;
        boolean allOccupied = true;
        for (int row = 0; row < rowCount; row++) {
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
        return new StringBuffer().append("^").append(Integer.toHexString(sizeValue)).append(GameCanvas.colorTags[tagIndex]).append("^").append(Integer.toHexString(6)).toString();
    }
}
