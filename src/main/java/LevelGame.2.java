public final class LevelGame {
    private static final int RULE_TURN = 55;
    private static final int HERO_INDEX = 0;
    public static String pathSeparator = "/";
    static long elapsedTicks = 0L;
    public static final int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};
    public static final String[] keyLabels2 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
    static int pendingCount;
    static long lastUpdate = 0L;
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
    static byte[] spriteData;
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
    static boolean enabled;
    static String caption;
    static long timer;
    static int ticks;

    private static void generateLayout(int count, int span, int gap) {
        Game.listOffset = 0;
        activeCount = Game.moveStep == 1 ? 3 : 1;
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
        drawPanel(cursorRow, 600, 58, 122, 12, 0, 0xff00,
                3234923, 4622781, 12969983,
                0, Game.panels[0], 6,
                Game.panels[0], 6, 0);
        for (int idx = 0; idx < cursorColumn; ++idx) {
            // This is in units, not pixels. Drawing converts it with cursorRow + 10 * x.
            columnX[idx] = 7 * idx;
            addLabel("" + (char) (65 + idx));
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
        Game.sprites[HERO_INDEX].setFrame(1, true);
        paused3 = false;
        // The slot 0 row is drawn first because the status text names it. The other markers then
        // take the following rows modulo 3.
        activeRow[0] = (Game.randomSource.nextInt() & 0x7fffffff) % 3 + 0;
        statusText = Game.moveStep == 1 ? Game.drawText(Game.colorTags[231], "%1", levelName(activeRow[0]))
                : Game.colorTags[230];
        int mask = 0;
        // The mask holds one bit per column. Column counts are capped at 8 by the caller, so the
        // bits fit easily in an int.
        for (int slot = 0; slot < activeCount; slot++) {
            activeRow[slot] = (activeRow[0] + slot) % 3;
            // every marker starts on a distinct column
            do {
                activeSlot[slot] = (Game.randomSource.nextInt() & 0x7fffffff)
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
            // Keeps the width passed to checkSegment at least 1 when gap exceeds the segment
            // length.
            if ((minWidth = stepLen / (gap + 1)) == 0) {
                minWidth = 1;
            }
            // random choice of direction; the last column always turns back
            if (startRow != 0 && ((Game.randomSource.nextInt() & 0x7fffffff)
                    % ((Game.randomSource.nextInt() & 0x7fffffff) % 10 + 10 - ((Game.randomSource.nextInt() & 0x7fffffff) % 10 + 0) + 1)
                    + ((Game.randomSource.nextInt() & 0x7fffffff) % 10 + 0) <= (Game.randomSource.nextInt() & 0x7fffffff) % 30 + 0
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
                                ? k < startRow - 2 && checkSegment(k, j, minWidth)
                                : checkSegment(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                for (int k = startRow + 1; k < cursorColumn; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        if (checkSegment(k, j, minWidth)) {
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
                        if (checkSegment(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                for (int k = startRow + 1; k < cursorColumn; ++k) {
                    for (int j = prevS + 1; j <= stepCounts[0]; j++) {
                        // On the turn row, decoys to the right are shifted one column further.
                        // This keeps them off the walker's rung.
                        if (j == stepCounts[0]) {
                            if (k < cursorColumn - 1 && checkSegment(k, j, minWidth)) {
                                visitedGrid[k + 1][j] = true;
                            }
                        } else if (checkSegment(k, j, minWidth)) {
                            visitedGrid[k][j] = true;
                        }
                    }
                }
                ++startRow;
            }
        }
        // Rebuilds the whole layout until checkSolution accepts it. The resets below run after the
        // nested call has finished.
        if (!checkSolution()) {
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
        Game.selectedIndex = count >> 1;
        paused2 = false;
    }

    public static void update(int mode) {
        // Mode 0 allocates the arrays, mode 1 advances one tick, mode 2 draws, and mode 3 releases
        // everything that mode 0 allocated.
        if (mode == 0) {
            Game.stateValues = new int[9];
            elapsedTicks = 0L;
            Game.initState();
            Game.stateValues[0] = 0;
            Game.setPair(3, 0);
            Game.stateValues[3] = 3999;
            // The size 8 matches the cap on column count applied in state 4.
            columnX = new int[8];
            visitedGrid = new boolean[8][RULE_TURN];
            rowOffsets = new int[RULE_TURN + 1];
            try {
                // Reads four 98-byte tables from consecutive offsets in the same file. Each table
                // is indexed per level through pickByte.
                mapData =
                        ResourceLoader.readBytes(pathSeparator + "levels", 11289, 98);
                spriteData =
                        ResourceLoader.readBytes(pathSeparator + "levels", 11387, 98);
                pathData =
                        ResourceLoader.readBytes(pathSeparator + "levels", 11485, 98);
                sfxData =
                        ResourceLoader.readBytes(pathSeparator + "levels", 11583, 98);
                activeX = new int[3];
                stepCounts = new int[3];
                activeSlot = new int[3];
                activeRow = new int[3];
            } catch (Exception loadError) {
                throw new RuntimeException("levels.dat not found");
            }
            Game.maxBucket = 8;
        }
        if (mode == 1) {
            elapsedTicks += 1L;
            Game.state = Game.nextMode;
            if (Game.state != 1) {
                if (Game.setDimmed(Game.state == 8)) {
                    Game.nextMode = 1;
                    Game.state = 1;
                    Game.stateValues[3] = 0;
                    Game.shiftView(-5, -5);
                    Game.clearTimers();
                }
                Game.tick();
            }
            switch (Game.state) {
                case 0:
                    if (Game.isReady()) {
                        Game.nextMode = 3;
                    }
                    break;
                case 1:
                    Game.stateValues[3] += Game.deltaTime;
                    if (Game.stateValues[3] >= 1500 || (Game.keyMask | Game.keyMaskExtra) != 0) {
                        Game.finishLevel();
                    }
                    break;
                case 3:
                    if (Game.isAnimDone()) {
                        Game.nextMode = 4;
                    }
                    break;
                case 4:
                    // Integer scaling of the level number. For example, level 50 gives 4.
                    Game.stateValues[2] = Game.levelNumber * 9 / 100;
                    byte level =
                            pickByte((byte) (Game.levelNumber + 1),
                                    mapData, spriteData);
                    // Caps the column count at 8, the size of columnX and visitedGrid.
                    if (level > 8) {
                        level = 8;
                    }
                    generateLayout(level,
                            pickByte((byte) (Game.levelNumber + 1),
                                    mapData, pathData),
                            pickByte(
                                    (byte) (Game.levelNumber + 1),
                                    mapData, sfxData));
                    Game.nextMode = 8;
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
                                            Game.sprites[HERO_INDEX].setFrame(3, true);
                                            Game.nextMode = 7;
                                            Game.setResult(false);
                                            continue;
                                        }
                                        Game.sprites[HERO_INDEX].setFrame(5, true);
                                        Game.nextMode = 6;
                                        Game.setResult(true);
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
                    if (Game.isResultDone()) {
                        Game.nextMode = 4;
                    }
                    break;
                case 8:
                    Game.handleInput(0, cursorColumn);
                    // Bit mask of the keys that confirm the choice.
                    if ((Game.keyMask & 0x40020) != 0) {
                        // Converts to the 1-based column number that state 5 compares against.
                        pickedColumn = Game.selectedIndex + 1;
                        if (pickedColumn > 0) {
                            Game.nextMode = 5;
                            Game.sprites[HERO_INDEX].setFrame(0, true);
                        }
                    }
                    if (Game.pulse) {
                        Game.switchScene(6);
                    }
                    break;
                default:
                    break;
            }
        }
        if (mode == 2) {
            Game.drawAll(Game.hintText, Game.colorTags[0]);
            Game.refresh();
            if (Game.state != 3
                    && Game.state != 1
                    && Game.state != 0
                    || Game.state == 6
                    || Game.state == 7) {
                drawText(statusText, 124);
                // Frame 5 is set on a win. In that case the path markers are not drawn.
                if (Game.sprites[HERO_INDEX].getFrame() != 5) {
                    for (int k = 0; k < activeCount; k++) {
                        Game.sprites[HERO_INDEX].draw(Game.hintText,
                                11, cursorRow +
                                        activeX[k] * 10 + 5, 200 + stepCounts[k] *
                                        6 + 3, 0, 0, 0);
                    }
                }
                int frames = Game.sprites[1].frameAt(0, countdown);
                // Advances the shared animation frame once comboCount passes the current frame's
                // duration, wrapping around the frame count.
                if (comboCount > frames) {
                    comboCount = 0;
                    countdown = (countdown + 1) % Game.sprites[1].frameCount(0);
                }
                comboCount++;
                for (int pass = 1; pass < 2; pass++) {
                    for (int col = 0; col < RULE_TURN; col++) {
                        for (int row = 0; row < cursorColumn; row++) {
                            // Trail frame 0 marks the top row of each column and frame 1 the rest.
                            bubbleStep = col == 0 ? 0 : 1;
                            Game.sprites[1].drawTrail(Game.hintText,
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
                                    Game.sprites[1].drawTrail(Game.hintText,
                                            bubbleStep,
                                            countdown, cursorRow + 10 * x,
                                            200 + 6 * row, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                for (int k = 0; k < activeCount; k++) {
                    Game.sprites[HERO_INDEX].setPose(activeRow[k]);
                    Game.sprites[HERO_INDEX].drawMarker(Game.hintText, 0,
                            cursorRow +
                                    activeX[k] * 10 + 5, 200 + stepCounts[k] *
                                    6 + 3, 0, 0, 0, k == 0);
                }
                drawLevel(false);
            } else if (Game.state == 1) {
                Game.drawMenu();
            } else if (Game.state == 0) {
                Game.drawIntro();
            } else {
                Game.drawTheme(Game.theme);
            }
            boolean flag;
            if (Game.state == 6) {
                flag = true;
                Game.setSound(flag);
            } else if (Game.state == 7) {
                flag = false;
                Game.setSound(flag);
            }
            if (Game.state > 0) {
                Game.paintRange();
            }
        }
        if (mode == 3) {
            // Releases the level tables and arrays. Mode 0 must run again before mode 1 or mode 2
            // is used.
            mapData = sfxData = pathData = spriteData = null;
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
        Game.nextMode = nextState;
        // -1 marks that no action has been taken since the state change.
        lastAction = -1;
    }

    private static void updateResult() {
        Game.handleInput(0, rowCount);
        int mode = 7;
        if (Game.pulse) Game.switchScene(mode);
        if ((Game.keyMask & 0x40020) != 0) {
            // pendingCount is the index of the correct choice.
            if (Game.selectedIndex == pendingCount) {
                Game.setResult(true);
                mode = 7;
            } else {
                Game.setResult(false);
                mode = 8;
            }
            setState2(mode);
        }
    }

    private static void buildBoard() {
        byte level = pickByte((byte) (Game.levelNumber + 1),
                dataBlock, levelBytesB);
        Game.randomIn(0, 1);
        int spare = 0;
        boolean hasExtra = pickByte((byte) (Game.levelNumber + 1),
                dataBlock, heights) != 0;
        // This random value is replaced by the table value on the next line. The call still
        // consumes a random number.
        rowCount = Game.randomIn(3, 4);
        rowCount = pickByte((byte) (Game.levelNumber + 1),
                dataBlock, colors);
        variantCount = 4;
        variantCount = pickByte((byte) (Game.levelNumber + 1),
                dataBlock, variants);
        columns = new int[level][];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new int[4];
        }
        // Each gap between two adjacent columns gets one rule. The rule kind is 12, 13 or 14.
        rowValues = new int[level - 1];
        for (int i = 0; i < rowValues.length; i++) {
            rowValues[i] = Game.randomIn(12, 14);
        }
        outer:
        while (true) {
            boolean again = true;
            while (again) {
                again = false;
                int copyIndex = Game.randomIn(0, rowValues.length - 1);
                int candidate = -1;
                int mixIndex;
                // Without hasExtra, mixIndex stays -1 and no rule becomes 13. With hasExtra, this
                // loop picks an index different from copyIndex, so at least two rules are needed
                // or it never ends.
                while (true) {
                    mixIndex = candidate;
                    if (hasExtra && (mixIndex < 0 || mixIndex == copyIndex)) {
                        candidate = Game.randomIn(0, rowValues.length - 1);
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
                cursor = Game.randomIn(0, columns.length - 1);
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
                pendingCount = Game.randomIn(0, rowCount - 1);
                // every wrong choice differs from the answer and from the earlier choices
                for (int i = 0; i < rowCount; i++) {
                    if (i != pendingCount) {
                        inner:
                        while (true) {
                            boolean retry = true;
                            while (retry) {
                                int cell = Game.randomIn(0, 3);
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
            Game.selectedIndex = rowCount / 2;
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
                        if (Game.randomIn(0, 1) == 0) {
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
                    if (Game.randomIn(0, 1) == 0) {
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
        Game.listOffset = 0;
        buildBoard();
    }

    private static void drawBoard() {
        // Centres the columns around x = 240. Each column is followed by a rule icon 72 pixels to
        // its right, so columns are 144 pixels apart.
        int x = 240 - 145 * (columns.length - 1) / 2;
        int spacing = 0;
        for (int i = 0; i < columns.length; i++) {
            // The answer column shows a placeholder until state 7 reveals it.
            if (i != cursor || Game.state == 7) {
                drawRow(columns[i], x, 240);
            } else {
                Game.sprites[0].draw(Game.hintText, 15, x, 240, 0, 0, 0);
            }
            Game.hintText.setColor(11579568);
            Game.hintText.drawRect(x - 51,
                    189, 101, 101);
            int nextX = x + 72;
            if (i < rowValues.length) {
                Game.sprites[0].draw(Game.hintText, rowValues[i], nextX,
                        240, 0, 0, 0);
            }
            x = nextX + 72;
        }
        int y = 240 - 150 * (colorGrid.length - 1) / 2;
        for (int i = 0; i < colorGrid.length; i++) {
            int rowY = 600;
            int tag;
            int frame;
            if (i != Game.selectedIndex || Game.state == 8) {
                tag = 18;
                frame = tag;
            } else if (Game.state != 7) {
                // Blinks the highlight on the selected choice, with about half of each 33-tick
                // cycle on each frame.
                frame = (Game.frameTick % 33) < 16 ? 16 : 17;
            } else {
                tag = 19;
                frame = tag;
            }
            if (Game.state == 8) {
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
                Game.sprites[0].draw(Game.hintText, frame, y, rowY, 0, 0, 0);
            }
            drawRow(colorGrid[i], y, rowY);
            Game.drawTile(i, y - 53,
                    rowY - 52, 107, 104, 8);
            y += 150;
        }
        if (Game.state == 8) {
            // The slide grows by 80% per frame with integer truncation: 2, 3, 5, 9, 16, and so on.
            bonusOffset = bonusOffset * 180 / 100;
        }
        drawFooter(Game.colorTags[607], 424);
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
        if ((value = Game.randomIn(-1, variantCount - 1) * 4 + i)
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
                Game.sprites[0].draw(Game.hintText, cell, x, y, 0,
                        0, 0);
            }
        }
    }
}
