public final class LevelGame {
    public static String pathSeparator = "/";
    static long elapsedTicks = 0L;
    public static final int[] keyCodes = new int[]{0, 50, 0, 52, 53, 54, 0, 56, 0};
    public static final String[] keyLabels2 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
    public static final int[] keyCharCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
    static byte[] dataBuffer;
    static int frameCount = 0;
    static String statusText = "";
    static long lastUpdate = 0L;
    static int activeCount;
    static int cursorRow;
    static int cursorColumn;
    static int[] columnX;
    static boolean[][] visitedGrid;
    static int[] rowOffsets;
    static int[] stepCounts;
    static int lastSlot;
    static int colOffset;
    static boolean paused3;
    static int hintIndex = 0;
    static int hintCount = 0;
    static byte[] levelBytesA;
    static byte[] decodeBuffer;
    static int lastAction = 0;
    static int[] coordTable;
    static int spanSize;
    static int[][] colorGrid;
    static int bonusOffset;
    static int cursorY;
    static int blinkTick = 0;
    static byte[][] mazeTiles;
    static int[][] rotationMatrix;
    static int[] angleSteps;
    static int[] playerCell;
    static int[] bonusBase;
    static byte[] codeDataA;
    static byte[] codeDataB;
    static byte[] codeDataC;
    static byte[] codeDataD;
    static byte[] codeDataE;
    static int lastTheme;
    static String hintText;
    static boolean frameDelta;
    static String keyBits;
    static String keyBitsExtra;
    static long currentState;
    static int nextMode;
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
    static String[] enteredDigits;
    static int timeLimit;
    static int inputCursor;
    static int ballX;
    static int ballY;
    static int velX;
    static int velY;
    static int ballRadius;
    static int ballSize;
    static int[][] shapeA;
    static int centerX;
    static int centerY;
    static int[][] shapeB;
    static int[][] rotationMatrix2;
    public static int angleStep;

    /**
     * Every transition goes through here so stateTick2 becomes 0 on the first tick of the new
     * state, after the ++ in updateLevelScene.
     */
    private static void setNextState2(int n) {
        Engine.nextState = n;
        stateTick2 = -1;
    }

    private static void updateRound() {
        int prev = Engine.selectedIndex;
        Engine.moveSelection(1, roundDigits.length);
        ++stepCount;
        // stepCount counts ticks spent on the current row and restarts when the selection moves.
        if (Engine.selectedIndex != prev) {
            stepCount = 0;
        }
        if (Engine.feedbackEnabled) {
            Engine.giveFeedback(7);
        }
        // Mask 262176 combines several key bits, each of which confirms the highlighted row; state
        // 7 means right and 8 means wrong.
        if ((Engine.keysPressed & 262176) != 0) {
            int button;
            if (Engine.selectedIndex == answerRow) {
                Engine.registerAnswer(true);
                button = 7;
            } else {
                Engine.registerAnswer(false);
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
        Engine.inputTicks = 0;
        stepCount = 0;
        displayIndex = 0;
        displayTimer = 0;
        int digits = LevelGame.lookupByte((byte)(Engine.level + 1), levelSeedsA, levelSeedsB);
        int diff = LevelGame.lookupByte((byte)(Engine.level + 1), levelSeedsA, levelSeedsC);
        // The answer sits in row 0, 1 or 2, assuming randomInt is inclusive at both ends, as the
        // 0..9 digit range implies.
        answerRow = Engine.randomInt(0, 2);
        roundDigits = new int[3][digits];
        for (int a = 0; a < 3; ++a) {
            roundDigits[a] = new int[digits];
        }
        shuffledDigits = new int[digits];
        for (int i = 0; i < digits; ++i) {
            LevelGame.roundDigits[answerRow][i] = Engine.randomInt(0, 9);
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
                        int index = Engine.randomInt(0, digits - 1);
                        // Draws again until the digit differs from the answer's digit at that
                        // position, so each changed position really changes.
                        while (LevelGame.roundDigits[row][index] == LevelGame.roundDigits[answerRow][index]) {
                            LevelGame.roundDigits[row][index] = Engine.randomInt(0, 9);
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
            int a = Engine.randomInt(0, digits - 1);
            int b = Engine.randomInt(0, digits - 1);
            int tmp = shuffledDigits[a];
            LevelGame.shuffledDigits[a] = LevelGame.shuffledDigits[b];
            LevelGame.shuffledDigits[b] = tmp;
        }
        flashAmount = 480;
        // The cursor starts on the middle of the three rows.
        Engine.selectedIndex = 1;
    }

    private static void drawRound2() {
        for (int i = 0; i < roundDigits.length; ++i) {
            int y = 395 + i * 83;
            int bgColor = 2;
            // Unselected rows use background 2; the selected row blinks between frames 1 and 0
            // with a period of 33 frames. In state 8 the answer row is marked instead.
            if (Engine.selectedIndex == i && Engine.state != 8) {
                bgColor = Engine.frameCounter % 33 < 16 ? 1 : 0;
            }
            int color = 4;
            if (Engine.state == 8 && i == answerRow) {
                color = 1;
                bgColor = 3;
            }
            Engine.sprites[0].drawFrame(Engine.graphics, bgColor, 240, y, 0, 0, 0);
            Engine.drawSelectionBox(i, 20, y - 33, 440, 66, 8);
            Engine.fonts[5].setPalette(color);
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
                Engine.fonts[5].drawString(Engine.graphics, "" + digit, startX + j * spread + offset, textY + 0, 3);
            }
        }
        if (displayTimer > 1) {
            Engine.fonts[4].setPalette(1);
            int shown = shuffledDigits[displayIndex];
            Engine.fonts[4].drawString(Engine.graphics, "" + shown, 240, 140, 3);
        }
        LevelGame.drawText(Engine.texts[608], 260);
    }

    public static void updateLevelScene(int event) {
        if (event == 0) {
            Engine.gameId = 9;
            Engine.sceneValues = new int[3];
            Engine.resetScene();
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
            Engine.sceneValues[0] = 0;
            Engine.setupScene(2, 0);
            Engine.sceneValues[2] = 3999;
        }
        if (event == 1) {
            // The state switches only at the start of a tick, so a transition requested during one
            // tick takes effect on the next.
            Engine.state = Engine.nextState;
            ++stateTick2;
            if (Engine.state != 1) {
                // An interrupt forces the pause state and restarts its 1500 ms guard timer in
                // sceneValues[2].
                if (Engine.handleInterrupt(true)) {
                    Engine.nextState = 1;
                    Engine.state = 1;
                    Engine.sceneValues[2] = 0;
                    Engine.setSoftKeys(-5, -5);
                    Engine.onInterrupt();
                }
                Engine.updateCommon();
            }
            switch (Engine.state) {
                case 0: {
                    if (!Engine.updateTitle()) break;
                    LevelGame.setNextState2(2);
                    break;
                }
                case 1: {
                    Engine.sceneValues[2] = (int)((long)Engine.sceneValues[2] + Engine.frameTime);
                    // The pause is left only after 1500 ms have passed or a key event arrives; the
                    // 3999 set at scene start skips the guard the first time.
                    if (Engine.sceneValues[2] < 1500 && (Engine.keysPressed | Engine.keysReleased) == 0) break;
                    Engine.resumeScene();
                    break;
                }
                case 2: {
                    if (!Engine.updateInstructions()) break;
                    LevelGame.setNextState2(3);
                    break;
                }
                case 3: {
                    // Scales the level to 0..8 for levels 0..99, e.g. level 50 gives 4.
                    Engine.sceneValues[1] = Engine.level * 9 / 100;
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
                    if (!Engine.updateResult()) break;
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
            Engine.drawBackground(Engine.graphics, Engine.texts[12]);
            Engine.drawHeader();
            // The inner branch for states 7 and 8 is never taken, since the outer test admits only
            // 0, 1 and 2; states 3 and up draw the round.
            if (Engine.state == 2 || Engine.state == 1 || Engine.state == 0) {
                if (Engine.state == 7 || Engine.state == 8) {
                    LevelGame.drawRound2();
                } else if (Engine.state == 1) {
                    Engine.drawPause();
                } else if (Engine.state == 0) {
                    Engine.drawTitle();
                } else {
                    Engine.drawInstructions(Engine.instructionsIndex);
                }
            } else {
                LevelGame.drawRound2();
            }
            if (Engine.state == 7) {
                Engine.drawResult(true);
            } else if (Engine.state == 8) {
                Engine.drawResult(false);
            }
            if (Engine.state > 0) {
                Engine.drawSoftKeys();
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
        Engine.nextState = n;
        hintTimer = -1;
    }

    private static String joinEnteredDigits() {
        String code = "";
        for (int i = 0; i < codeLength2; ++i) {
            // Compares references, not contents; it matches only the "-" literal stored by
            // clearEntries, so slots not yet filled are skipped.
            if (enteredDigits[i] == "-") continue;
            code = code + enteredDigits[i];
        }
        return code;
    }

    private static void checkCodeEntry() {
        if ((Engine.keysPressed | Engine.keysReleased) != 0) {
            String digit;
            int nextState;
            if (!(digit = LevelGame.readKeyDigit()).equals("") && inputCursor < codeLength2) {
                enteredDigits[inputCursor++] = digit;
            }
            if (Engine.feedbackEnabled) {
                Engine.giveFeedback(6);
            }
            String entered = LevelGame.joinEnteredDigits();
            // While the code is partly entered, each keypress is checked against the matching
            // prefix of targetCode, so the first wrong key fails the round at once instead of
            // waiting for the full length.
            if (inputCursor > 0 && inputCursor < targetCode.length()) {
                if (targetCode.substring(0, inputCursor).equals(entered)) {
                    Engine.playSound(11);
                    return;
                }
                Engine.registerAnswer(false);
                nextState = 7;
            } else {
                // A press that adds no digit with an empty cursor returns here without changing
                // state.
                if (inputCursor != targetCode.length()) {
                    return;
                }
                if (targetCode.equals(entered)) {
                    Engine.playSound(11);
                    Engine.registerAnswer(true);
                    nextState = 6;
                } else {
                    Engine.registerAnswer(false);
                    nextState = 7;
                }
            }
            LevelGame.setNextCodeState(nextState);
        }
    }

    private static void clearEntries() {
        // Fills exactly 8 slots, the size given to enteredDigits in updateCodeScene; codeLength2
        // must not exceed 8.
        for (int i = 0; i < 8; ++i) {
            enteredDigits[i] = "-";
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
        codeLength2 = LevelGame.lookupByte((byte)(Engine.level + 1), codeLengthDataA, codeLengthDataB);
        // Picks a codeLength2-digit number with no leading zero: the range is [10^(n-1), 10^n -
        // 1], e.g. n=4 gives 1000..9999. Masking with MAX_VALUE clears the sign bit so the modulo
        // is never negative. powerOf overflows int past 9 digits.
        targetCode = "" + ((Engine.random.nextInt() & Integer.MAX_VALUE) % (LevelGame.powerOf(10, codeLength2) - 1 - LevelGame.powerOf(10, codeLength2 - 1) + 1) + LevelGame.powerOf(10, codeLength2 - 1));
        int chance = LevelGame.lookupByte((byte)(Engine.level + 1), codeLengthDataA, extraCodeData);
        // Rolls 0..100 inclusive; the replacement happens when the roll is at most chance, so
        // chance 0 still fires about once in 101 rounds and 100 or more always fires.
        if ((Engine.random.nextInt() & Integer.MAX_VALUE) % 101 + 0 <= chance) {
            // Index ranges over every position of targetCode, so one digit, including the first,
            // may become "*" or "#"; the length stays the same.
            int index = (Engine.random.nextInt() & Integer.MAX_VALUE) % (targetCode.length() - 1 - 0 + 1) + 0;
            String symbol = (Engine.random.nextInt() & Integer.MAX_VALUE) % 101 + 0 <= 50 ? "*" : "#";
            targetCode = targetCode.substring(0, index) + symbol + targetCode.substring(index + 1, targetCode.length());
        }
        // The time limit comes from a level table; drawCodeScreen compares it against hintTimer
        // divided by 30.
        timeLimit = LevelGame.lookupInt((byte)(Engine.level + 1), codeLengthDataA, codeTable);
        inputCursor = 0;
        emptyCount = 0;
    }

    private static void drawFramedRect(int x, int y, int w, int h, int border, int outer, int inner) {
        Engine.graphics.setColor(outer);
        Engine.graphics.fillRect(x, y, w, h);
        Engine.graphics.setColor(inner);
        Engine.graphics.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
    }

    private static String readKeyDigit() {
        String digit = "";
        // Bit order runs 0..9 and then "*" for 2048 before "#" for 1024; when several keys are
        // down, the lowest listed bit wins.
        if ((Engine.keysPressed & 1) != 0) {
            digit = "0";
        } else if ((Engine.keysPressed & 2) != 0) {
            digit = "1";
        } else if ((Engine.keysPressed & 4) != 0) {
            digit = "2";
        } else if ((Engine.keysPressed & 8) != 0) {
            digit = "3";
        } else if ((Engine.keysPressed & 16) != 0) {
            digit = "4";
        } else if ((Engine.keysPressed & 32) != 0) {
            digit = "5";
        } else if ((Engine.keysPressed & 64) != 0) {
            digit = "6";
        } else if ((Engine.keysPressed & 128) != 0) {
            digit = "7";
        } else if ((Engine.keysPressed & 256) != 0) {
            digit = "8";
        } else if ((Engine.keysPressed & 512) != 0) {
            digit = "9";
        } else if ((Engine.keysPressed & 2048) != 0) {
            digit = "*";
        } else if ((Engine.keysPressed & 1024) != 0) {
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
        Engine.fonts[5].setPalette(4);
        Engine.fonts[5].drawString(Engine.graphics, code, 240 + 134, 200, 24);
        // The input underline blinks: it is drawn on 2 of every 4 ticks.
        if ((hintTimer & 3) < 2) {
            Engine.graphics.setColor(0xFFFFFF);
            Engine.graphics.drawLine(240 + 132, 253, 240 + 166, 253);
        }
    }

    private static void drawCodeScreen() {
        String hint = "";
        LevelGame.drawFramedRect(40, 193, 400, 75, 2, 10787739, 2631720);
        if (Engine.state == 5) {
            Engine.fonts[5].setPalette(4);
            Engine.fonts[5].drawString(Engine.graphics, targetCode, 240 + 2, 200, 1);
        }
        switch (Engine.state) {
            case 4: {
                hint = Engine.texts[627];
                // Entry animation lasts 34 ticks; the image slides up from y=480 by
                // 480*(hintTimer*30)/1000 pixels, assuming about 30 ms per tick.
                if (hintTimer > 33) {
                    LevelGame.setNextCodeState(5);
                    break;
                }
                Engine.drawImageFrame(Engine.imageSets[4], Engine.frameData[4], 0, 480 - 480 * (hintTimer * 30) / 1000, 61, 66, 1);
                Engine.resetClip();
                break;
            }
            case 5: {
                hint = Engine.texts[627];
                // Shows the code until hintTimer exceeds timeLimit/30 ticks, then hides it and
                // opens input in state 8.
                if (hintTimer <= timeLimit / 30) break;
                Engine.inputTicks = 0;
                LevelGame.setNextCodeState(8);
                break;
            }
            case 6: 
            case 7: 
            case 8: {
                Engine.fonts[5].setPalette(1);
                LevelGame.drawInputBox();
                hint = Engine.texts[628];
            }
        }
        LevelGame.drawText(hint, 370);
    }

    public static void updateCodeScene(int event) {
        if (event == 0) {
            Engine.sceneValues = new int[3];
            Engine.resetScene();
            try {
                enteredDigits = new String[8];
                codeLengthDataA = ResourceLoader.loadBytes(pathSeparator + "levels", 8255, 12);
                codeLengthDataB = ResourceLoader.loadBytes(pathSeparator + "levels", 8267, 12);
                codeTable = ResourceLoader.loadInts(pathSeparator + "levels", 8279, 12);
                extraCodeData = ResourceLoader.loadBytes(pathSeparator + "levels", 8327, 12);
            }
            catch (Exception e) {
            }
            Engine.sceneValues[0] = 0;
            Engine.setupScene(2, 0);
            Engine.sceneValues[2] = 3999;
        }
        if (event == 1) {
            Engine.state = Engine.nextState;
            ++hintTimer;
            if (Engine.state != 1) {
                if (Engine.handleInterrupt(true)) {
                    Engine.nextState = 1;
                    Engine.state = 1;
                    Engine.sceneValues[2] = 0;
                    Engine.setSoftKeys(-5, -5);
                    Engine.onInterrupt();
                }
                Engine.updateCommon();
            }
            switch (Engine.state) {
                case 0: {
                    if (!Engine.updateTitle()) break;
                    LevelGame.setNextCodeState(2);
                    break;
                }
                case 1: {
                    Engine.sceneValues[2] = (int)((long)Engine.sceneValues[2] + Engine.frameTime);
                    if (Engine.sceneValues[2] < 1500 && (Engine.keysPressed | Engine.keysReleased) == 0) break;
                    Engine.resumeScene();
                    break;
                }
                case 2: {
                    if (!Engine.updateInstructions()) break;
                    LevelGame.setNextCodeState(3);
                    break;
                }
                case 3: {
                    Engine.sceneValues[1] = Engine.level * 9 / 100;
                    LevelGame.startCodeRound();
                    LevelGame.setNextCodeState(4);
                    break;
                }
                case 6: 
                case 7: {
                    if (!Engine.updateResult()) break;
                    LevelGame.setNextCodeState(3);
                    break;
                }
                case 8: {
                    LevelGame.checkCodeEntry();
                }
            }
        }
        if (event == 2) {
            Engine.drawBackground(Engine.graphics, Engine.texts[13]);
            Engine.drawHeader();
            if (Engine.state == 2 || Engine.state == 1 || Engine.state == 0) {
                if (Engine.state == 6 || Engine.state == 7) {
                    LevelGame.drawCodeScreen();
                } else if (Engine.state == 1) {
                    Engine.drawPause();
                } else if (Engine.state == 0) {
                    Engine.drawTitle();
                } else {
                    Engine.drawInstructions(Engine.instructionsIndex);
                }
            } else {
                LevelGame.drawCodeScreen();
            }
            if (Engine.state == 6) {
                Engine.drawResult(true);
            } else if (Engine.state == 7) {
                Engine.drawResult(false);
            }
            if (Engine.state > 0) {
                Engine.drawSoftKeys();
            }
            if (Engine.state == 8) {
                // The on-screen keypad is drawn only while entry is open.
                Engine.drawKeypad(keyLabels2, keyCharCodes, 0, 400, 240 + 6, 24, 4);
            }
        }
        if (event == 3) {
            LevelGame.enteredDigits = null;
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
            LevelGame.drawEdge(LevelGame.scaleCoord(shapeA[i][0]) + ox, LevelGame.scaleCoord(shapeA[i][1]) + oy, LevelGame.scaleCoord(shapeA[i + 1][0]) + ox, LevelGame.scaleCoord(shapeA[i + 1][1]) + oy, color);
            ++i;
        }
        LevelGame.drawEdge(LevelGame.scaleCoord(shapeA[i][0]) + ox, LevelGame.scaleCoord(shapeA[i][1]) + oy, LevelGame.scaleCoord(shapeA[0][0]) + ox, LevelGame.scaleCoord(shapeA[0][1]) + oy, color);
    }

    private static void drawPolygonB(int ox, int oy, int color) {
        int i = 0;
        while (i < shapeB.length - 1) {
            LevelGame.drawEdge(LevelGame.scaleCoord(shapeB[i][0]) + ox, LevelGame.scaleCoord(shapeB[i][1]) + oy, LevelGame.scaleCoord(shapeB[i + 1][0]) + ox, LevelGame.scaleCoord(shapeB[i + 1][1]) + oy, color);
            ++i;
        }
        LevelGame.drawEdge(LevelGame.scaleCoord(shapeB[i][0]) + ox, LevelGame.scaleCoord(shapeB[i][1]) + oy, LevelGame.scaleCoord(shapeB[0][0]) + ox, LevelGame.scaleCoord(shapeB[0][1]) + oy, color);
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
        shapeA[0][0] = LevelGame.toScreen(0);
        shapeA[0][1] = LevelGame.toScreen(i - radius);
        for (i = 1; i < shapeA.length; ++i) {
            LevelGame.setRotation2(step, angleStep);
            shapeA[i - 1][0] = LevelGame.unscaleCoord(shapeA[i - 1][0]);
            shapeA[i - 1][1] = LevelGame.unscaleCoord(shapeA[i - 1][1]);
            int tmpx = shapeA[i - 1][0];
            int tmpy = shapeA[i - 1][1];
            LevelGame.rotatePoint(shapeA[i - 1]);
            shapeA[i][0] = shapeA[i - 1][0];
            shapeA[i][1] = shapeA[i - 1][1];
            shapeA[i - 1][0] = tmpx;
            shapeA[i - 1][1] = tmpy;
        }
        shapeA[shapeA.length - 1][0] = LevelGame.unscaleCoord(shapeA[shapeA.length - 1][0]);
        shapeA[shapeA.length - 1][1] = LevelGame.unscaleCoord(shapeA[shapeA.length - 1][1]);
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
            int ang = LevelGame.angleIndex(LevelGame.toScreen(rotation));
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
        shapeB[0][0] = LevelGame.toScreen(0);
        shapeB[0][1] = LevelGame.toScreen(i - radius);
        for (i = 1; i < shapeB.length; ++i) {
            LevelGame.setRotation2(step, angleStep);
            shapeB[i - 1][0] = LevelGame.unscaleCoord(shapeB[i - 1][0]);
            shapeB[i - 1][1] = LevelGame.unscaleCoord(shapeB[i - 1][1]);
            int tmpx = shapeB[i - 1][0];
            int tmpy = shapeB[i - 1][1];
            LevelGame.rotatePoint(shapeB[i - 1]);
            shapeB[i][0] = shapeB[i - 1][0];
            shapeB[i][1] = shapeB[i - 1][1];
            shapeB[i - 1][0] = tmpx;
            shapeB[i - 1][1] = tmpy;
        }
        shapeB[shapeB.length - 1][0] = LevelGame.unscaleCoord(shapeB[shapeB.length - 1][0]);
        shapeB[shapeB.length - 1][1] = LevelGame.unscaleCoord(shapeB[shapeB.length - 1][1]);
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
            int ang = LevelGame.angleIndex(LevelGame.toScreen(rotation));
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
        if (Engine.moveMode == 2) {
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
            c2 = LevelGame.fixedCos(ang);
            s1 = LevelGame.fixedSin(ang);
        }
        int s2 = s1;
        int a = LevelGame.mulFixed(step, c2);
        int b = LevelGame.mulFixed(step, s2);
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
        b[0] = LevelGame.mulFixed(LevelGame.rotationMatrix2[0][0], x) + LevelGame.mulFixed(LevelGame.rotationMatrix2[1][0], y);
        b[1] = LevelGame.mulFixed(LevelGame.rotationMatrix2[0][1], x) + LevelGame.mulFixed(LevelGame.rotationMatrix2[1][1], y);
    }
}
