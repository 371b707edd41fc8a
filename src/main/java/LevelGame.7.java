import javax.microedition.lcdui.Graphics;

public final class LevelGame {

    public static String pathSeparator = "/";
    public static final String[] keyLabels2 = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };
    static int auxValue;
    static int auxIndex = 0;
    static int auxCount;
    static int auxLimit;
    static byte[] sharedBytes;
    static byte[] cachedBytes;
    static byte[] workBytes;
    static byte[] tempBytes;
    static boolean sharedFlag;
    static String sharedText;
    static byte[] extraBytes;
    static final int[] frameIndices;
    static final int[] animFrames;
    static int spriteCount;
    static int[] levelState;
    static int[] levelSlots;
    static int[] levelCounters;
    static int[] levelMarks;
    static int[] spriteTypeId;
    static int[] spriteData;
    static int[] spritePalette;
    static int[] spriteMotion;
    static int[] spriteX;
    static int[] spriteY;
    static boolean[] spriteVisible;
    static int[] spriteScale;
    static boolean[] spriteType2;
    static byte[] levelData9789;
    static byte[] levelData9889;
    static byte[] levelData9989;
    static byte[] levelData10089;
    static byte[] levelData10189;
    static byte[] levelData10489;
    static byte[] levelData10589;
    static byte[] levelData10689;
    static byte[] levelData10789;
    static byte[] levelData10889;
    static byte[] levelData10989;
    static byte[] levelData11089;
    static byte[] levelData11189;
    static int tickCount;
    static int frameTick;
    static String textBuffer;
    static int[] levelExtras;
    static String inputText;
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
    static int flashIndex;
    static int phaseTicks;
    static long lastFlashTime;
    static long startTime;
    static int[][] gridCells;
    static String enteredDigits;
    static String hintText;
    static boolean showingGrid;
    static boolean waitingStart;
    static long keyTime;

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
        for (int i = 0; i < spriteCount; i++) {

            if (spriteType2[i]) {
                dy = newX = 1;
            } else {
                dy = newX = -1;
            }
            // Motion 5 toggles visibility on every third frame. On the other frames it falls
            // through to the later branches, none of which match 5.
            if (spriteMotion[i] == 5 && frameTick % 3 == 0) {
                spriteVisible[i] = !spriteVisible[i];
            } else if (spriteMotion[i] == 1 || spriteMotion[i] == 3) {
                spriteX[i] += newX;
                // The bounce keeps the 50 px sprite within the 480 px width. The flip happens
                // after the move, so the sprite can sit one pixel outside before turning back.
                if (spriteX[i] < 0 || spriteX[i] + 50 > 480) {
                    spriteType2[i] = !spriteType2[i];
                }
            } else if (spriteMotion[i] == 2) {
                spriteY[i] += dy;
                // The vertical bounce is limited to y 107..357 for the 50 px box, with the same
                // one-pixel overshoot before turning.
                if (spriteY[i] + 50 > 357 || spriteY[i] < 107) {
                    spriteType2[i] = !spriteType2[i];
                }
            } else if (spriteMotion[i] == 6) {
                spriteScale[i] = 4;
            } else if (spriteMotion[i] == 4 && frameTick % 5 == 0) {
                switch (spriteScale[i]) {
                    case 0:
                        spriteScale[i] = 4;
                        break;
                    case 3:
                        spriteScale[i] = 7;
                        break;
                    case 4:
                        spriteScale[i] = 3;
                        break;
                    case 7:
                        spriteScale[i] = 0;
                        break;
                }
            }
            // Only motion 3 adds the shared vertical bob, on top of its horizontal movement.
            int spriteTypeOffset = spriteMotion[i] == 3 ? blinkPhase : 0;
            if (spriteVisible[i]) {
                if (spriteMotion[i] == 7) {
                    Engine.sprites[0].setPalette(3);
                } else {
                    Engine.sprites[0].setPalette(animFrames[spritePalette[i]]);
                }
                // The +25 offsets place the frame at the centre of the 50 px box used by the
                // bounds checks.
                Engine.sprites[0].drawFrame(Engine.canvasGraphics, frameIndices[spriteTypeId[i]], spriteX[i] + 25, spriteY[i] + 25 + spriteTypeOffset - 0, spriteScale[i], 0, 0);
            }
        }
        drawPanel(0, 417, 480, false, false, false);
        Engine.panels[0].setPalette(6);
        drawText(textBuffer, 378);
        Engine.canvasGraphics.setColor(0);
        Engine.canvasGraphics.fillRect(150, 452, 180, 62);
        Engine.panels[7].setPalette(3);
        Engine.panels[7].drawString(Engine.canvasGraphics, inputText, 240, 460, 17);
        // The cursor blinks, visible on 2 of every 4 frames, and is drawn only while fewer than 2
        // characters are entered.
        if ((frameTick & 3) < 2) {
            int cursorX = inputText.length();
            if (cursorX < 2) {
                Engine.panels[7].measureText(inputText);
                cursorX = 240 - Sprite.imageDataE / 2;
                if (inputText.length() == 0) {
                    cursorX -= 20;
                } else {
                    for (int j = 0; j < inputText.length(); j++) {
                        if (inputText.substring(j, 1).compareTo("1") == 0) {
                            cursorX += 14;
                        } else {
                            cursorX += 30;
                        }
                    }
                }

                Engine.canvasGraphics.setColor(16777215);
                // cursor line under the entered text
                Engine.canvasGraphics.drawLine(cursorX, 492, cursorX + 30, 492);
            }
        }
    }

    public static void handleLevelState(int state) {
        if (state == 0) {
            Engine.timers = new int[3];
            Engine.initScreen();
            // If any read throws, the remaining fields keep their previous values, which is null
            // on the first load.
            try {
                levelData9789 = ResourceLoader.readBytes(pathSeparator + "levels", 9789, 100);
                levelData9889 = ResourceLoader.readBytes(pathSeparator + "levels", 9889, 100);
                levelData9989 = ResourceLoader.readBytes(pathSeparator + "levels", 9989, 100);
                levelData10089 = ResourceLoader.readBytes(pathSeparator + "levels", 10089, 100);
                levelData10189 = ResourceLoader.readBytes(pathSeparator + "levels", 10189, 100);
                ResourceLoader.readBytes(pathSeparator + "levels", 10289, 100);
                ResourceLoader.readBytes(pathSeparator + "levels", 10389, 100);
                levelData10489 = ResourceLoader.readBytes(pathSeparator + "levels", 10489, 100);
                levelData10589 = ResourceLoader.readBytes(pathSeparator + "levels", 10589, 100);
                levelData10689 = ResourceLoader.readBytes(pathSeparator + "levels", 10689, 100);
                levelData10789 = ResourceLoader.readBytes(pathSeparator + "levels", 10789, 100);
                levelData10889 = ResourceLoader.readBytes(pathSeparator + "levels", 10889, 100);
                levelData10989 = ResourceLoader.readBytes(pathSeparator + "levels", 10989, 100);
                levelData11089 = ResourceLoader.readBytes(pathSeparator + "levels", 11089, 100);
                levelData11189 = ResourceLoader.readBytes(pathSeparator + "levels", 11189, 100);
            } catch (Exception ignored) {
            }

            Engine.timers[0] = 0;
            levelState = new int[3];
            levelSlots = new int[16];
            levelCounters = new int[4];
            levelMarks = new int[8];
            spriteTypeId = new int[16];
            spriteData = new int[16];
            spritePalette = new int[16];
            spriteMotion = new int[16];
            spriteX = new int[16];
            spriteY = new int[16];
            spriteVisible = new boolean[16];
            spriteScale = new int[16];
            spriteType2 = new boolean[16];
            levelExtras = new int[4];
            Engine.setRecording(2, 0);
            Engine.timers[2] = 3999;
        }

        if (state == 1) {
            // Mode changes requested through nextMode take effect only at the start of the next
            // tick.
            Engine.mode = Engine.nextMode;
            ++frameTick;
            if (Engine.mode != 1) {
                if (Engine.pauseRequested(true)) {
                    Engine.nextMode = 1;
                    Engine.mode = Engine.nextMode;
                    Engine.timers[2] = 0;

                    Engine.setSoftKeys(-5, -5);
                    Engine.onPause();
                }
                Engine.updateCommon();
            }

            switch (Engine.mode) {
                case 0:
                    if (Engine.introFinished()) {
                        setMode(2);
                    }
                    break;
                case 1:
                    Engine.timers[2] = (int) (Engine.timers[2] + Engine.frameTime);
                    // The pause screen resumes by itself after 1500 ms of accumulated frame time,
                    // or on any key press or release.
                    if (Engine.timers[2] >= 1500 || (Engine.pressedKeys) != 0 || (Engine.releasedKeys) != 0) {
                        Engine.resumeGame();
                    }
                    break;
                case 2:
                    if (Engine.instructionsFinished()) {
                        setMode(3);
                    }
                    break;
                case 3:
                    // timers[1] grows with level: level 50 gives 50*9/100 = 4.
                    Engine.timers[1] = (Engine.level * 9 / 100);
                    generateLevel();
                    setMode(4);
                    break;
                case 4:
                    setMode(9);
                    break;
                case 7:
                case 8:
                    if (Engine.resultFinished()) {
                        setMode(3);
                    }
                    break;

                case 9:
                    handleInput();
                    break;
            }
        }

        if (state == 2) {
            Engine.drawTitle(Engine.canvasGraphics, Engine.colorTags[10]);
            Engine.drawHud();
            // Since && binds tighter than ||, this is true only for modes 2, 1 and 0.
            if (Engine.mode == 2 || Engine.mode == 1 || Engine.mode == 0 && Engine.mode != 7 && Engine.mode != 8) {
                if (Engine.mode == 1) {
                    Engine.drawPause();
                } else if (Engine.mode == 0) {
                    Engine.drawIntro();
                } else {
                    Engine.drawInstructions(Engine.instructionsPage);
                }
            } else {
                if (frameTick % 3 == 0) {
                    ++tickCount;
                }

                updateSprites();
                Engine.drawSoftKeys(0, 562, 164, 16, 5);
            }

            if (Engine.mode == 7) {
                Engine.drawResult(true);
            } else if (Engine.mode == 8) {
                Engine.drawResult(false);
            }

            if (Engine.mode > 0) {
                Engine.drawOverlay();
            }
        }

        // Dropping the arrays on exit frees them; state 0 must run again before any other state
        // uses them.
        if (state == 3) {
            levelState = null;
            levelSlots = null;
            levelCounters = null;
            levelMarks = null;
            spriteTypeId = null;
            spriteData = null;
            spritePalette = null;
            spriteMotion = null;
            spriteX = null;
            spriteY = null;
            spriteVisible = null;
            spriteScale = null;
            spriteType2 = null;
            levelData9789 = null;
            levelData9889 = null;
            levelData9989 = null;
            levelData10089 = null;
            levelData10189 = null;
            levelData10489 = null;
            levelData10589 = null;
            levelData10689 = null;
            levelData10789 = null;
            levelData10889 = null;
            levelData10989 = null;
            levelData11089 = null;
            levelData11189 = null;
        }
    }

    /**
     * phaseTicks is set to -1 because the next tick pre-increments it, so the new mode starts at
     * 0.
     */
    private static void setMode2(int mode) {
        Engine.nextMode = mode;
        phaseTicks = -1;
    }

    /**
     * Bits are tested from lowest to highest, so when several keys are down the lowest bit wins;
     * bit 0 maps to "0".
     */
    private static String pressedDigit() {
        if ((Engine.pressedKeys & 1) != 0) {
            return "0"; // 0
        } else if ((Engine.pressedKeys & 2) != 0) {
            return "1";
        } else if ((Engine.pressedKeys & 4) != 0) {
            return "2";
        } else if ((Engine.pressedKeys & 8) != 0) {
            return "3";
        } else if ((Engine.pressedKeys & 16) != 0) {
            return "4";
        } else if ((Engine.pressedKeys & 32) != 0) {
            return "5";
        } else if ((Engine.pressedKeys & 64) != 0) {
            return "6";
        } else if ((Engine.pressedKeys & 128) != 0) {
            return "7";
        } else if ((Engine.pressedKeys & 256) != 0) {
            return "8";
        } else if ((Engine.pressedKeys & 512) != 0) {
            return "9";
        } else {
            return "";
        }
    }

    private static void checkEnteredCode() {
        int code;
        int resultMode;
        if (Engine.soundEnabled) {
            Engine.playSound(7);
        }

        // Mask 1023 covers the ten digit-key bits. At most two digits are kept, so the code is at
        // most 99.
        if ((Engine.pressedKeys & 1023) != 0 && enteredDigits.length() < 2) {
            enteredDigits = enteredDigits + pressedDigit();
            keyTime = System.currentTimeMillis();
        }

        // Input is committed 500 ms after the last digit, which lets a one-digit answer be entered
        // by waiting. Only digit strings are ever appended, so the parse sees digits alone.
        if (System.currentTimeMillis() - keyTime > 500L && enteredDigits.length() > 0) {
            code = Integer.parseInt(enteredDigits);
            // The entered number must equal the total lit cells over all flashed patterns.
            if (code == litCount) {
                Engine.recordResult(true);
                resultMode = 7;
            } else {
                Engine.recordResult(false);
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
        flashIndex = 0;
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
        // The per-level tables are indexed by Engine.level, which must stay below the 100 entries
        // read.
        resetCodeEntry();
        cellCols = columnCounts[Engine.level];
        cellRows = rowCounts[Engine.level];
        cellDelay = flashDelays[Engine.level];
        gridSize = gridSizes[Engine.level];
        gridCellTotal = cellCols * cellRows;
        gridCells = new int[gridSize][gridCellTotal];
        // total number of lit cells over all patterns, the answer to enter
        targetCount = (Engine.random.nextInt() & Integer.MAX_VALUE) % (15 - gridSize + 1) + gridSize;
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
                temp = 0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (1 - 0 + 1);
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
                rnd = 0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (gridCellTotal - 1 - 0 + 1);
                gridCells[row][i] = gridCells[row][rnd];
                gridCells[row][rnd] = temp;
            }
            int[] swapRow = gridCells[row];
            rnd = 0 + (Engine.random.nextInt() & Integer.MAX_VALUE) % (gridSize - 1 - 0 + 1);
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
        if (Engine.mode == 9 || Engine.mode == 8 || Engine.mode == 7) {

            for (i = 0; i < gridCellTotal; ++i) {
                x = i % cellCols;
                y = i / cellCols;
                Engine.sprites[0].drawFrame(Engine.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y - 0, 0, 0, 0);
            }

            drawPanel(0, 420, 480, false, false, false);
            Engine.panels[0].setPalette(6);
            drawText(hintText, 390);
            Engine.drawSoftKeys(0, 557, 164, 16, 5);
            Engine.canvasGraphics.setColor(0);
            Engine.canvasGraphics.fillRect(140, 445, 200, 72);
            Engine.panels[7].setPalette(3);
            Engine.panels[7].drawString(Engine.canvasGraphics, enteredDigits, 240, 453, 17);
            int ty;
            // The cursor blink is driven by phaseTicks, which restarts at 0 on each mode change.
            if ((phaseTicks & 3) < 2) {
                ty = enteredDigits.length();
                if (ty < 2) {
                    Engine.panels[7].measureText(enteredDigits);
                    ty = 240 - Sprite.imageDataE / 2;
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

                    Engine.canvasGraphics.setColor(16777215);
                    // cursor line under the entered digits
                    Engine.canvasGraphics.drawLine(ty, 506, ty + 23, 506);
                    return;
                }
            }

        } else {
            if (showingGrid) {
                for (i = 0; i < gridCellTotal; ++i) {
                    x = i % cellCols;
                    y = i / cellCols;
                    // flashIndex selects the pattern currently being shown; it ranges from 0 to
                    // gridSize-1 while in mode 4.
                    if (gridCells[flashIndex][i] == 1) {
                        Engine.sprites[0].drawFrame(Engine.canvasGraphics, 1, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                    } else {
                        Engine.sprites[0].drawFrame(Engine.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                    }
                }
            } else {
                for (i = 0; i < gridCellTotal; ++i) {
                    x = i % cellCols;
                    y = i / cellCols;
                    Engine.sprites[0].drawFrame(Engine.canvasGraphics, 0, gridOriginX + 71 * x, gridOriginY + 71 * y, 0, 0, 0);
                }
            }

            if (Engine.mode != 7 && Engine.mode != 8) {
                Engine.panels[0].setPalette(6);
                drawText(Engine.colorTags[597], 390);
            }

        }
    }

    public static void handleBonusState(int state) {
        if (state == 0) {
            Engine.timers = new int[1];
            Engine.initScreen();
            // On failure the tables keep their previous values, and setupGrid would then index a
            // null array.
            try {
                gridSizes = ResourceLoader.readBytes(pathSeparator + "levels", 7755, 100);
                columnCounts = ResourceLoader.readBytes(pathSeparator + "levels", 7855, 100);
                rowCounts = ResourceLoader.readBytes(pathSeparator + "levels", 7955, 100);
                flashDelays = ResourceLoader.readShorts(pathSeparator + "levels", 8055, 100);
            } catch (Exception ignored) {
            }

            Engine.setRecording(2, 0);
            Engine.timers[0] = 3999;
        }

        if (state == 1) {
            // Incremented before the mode switch, which keeps setMode2's -1 reset in step.
            ++phaseTicks;
            Engine.mode = Engine.nextMode;
            if (Engine.mode != 1) {
                if (Engine.pauseRequested(true)) {
                    Engine.nextMode = 1;
                    Engine.mode = Engine.nextMode;
                    Engine.timers[0] = 0;
                    Engine.setSoftKeys(-5, -5);
                    Engine.onPause();
                }

                Engine.updateCommon();
            }

            switch (Engine.mode) {
                case 0:
                    if (Engine.introFinished()) {
                        setMode2(2);
                    }
                    break;
                case 1:
                    Engine.timers[0] = (int) (Engine.timers[0] + Engine.frameTime);
                    // Same pause rule as the level game: 1500 ms or any key resumes.
                    if (Engine.timers[0] >= 1500 || (Engine.pressedKeys) != 0 || (Engine.releasedKeys) != 0) {
                        Engine.resumeGame();
                    }
                    break;
                case 2:
                    if (Engine.instructionsFinished()) {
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
                            ++flashIndex;
                            lastFlashTime = System.currentTimeMillis();
                        }

                        // Once every pattern has been shown, flashIndex is reset to 0 so drawing
                        // never indexes gridCells at gridSize.
                        if (flashIndex == gridSize) {
                            showingGrid = false;
                            Engine.selection = 0;
                            setMode2(9);
                            hintText = Engine.colorTags[596];
                            flashIndex = 0;
                        }
                    }
                    break;
                case 7:
                case 8:
                    if (Engine.resultFinished()) {
                        setMode2(3);
                    }
                    break;

                case 9:
                    checkEnteredCode();
            }
        }

        if (state == 2) {
            Engine.drawTitle(Engine.canvasGraphics, Engine.colorTags[11]);
            Engine.drawHud();
            // Since && binds tighter than ||, this is true only for modes 2, 1 and 0.
            if (Engine.mode == 2 || Engine.mode == 1 || Engine.mode == 0 && Engine.mode != 7 && Engine.mode != 8) {
                if (Engine.mode == 1) {
                    Engine.drawPause();
                } else if (Engine.mode == 0) {
                    Engine.drawIntro();
                } else {
                    Engine.drawInstructions(Engine.instructionsPage);
                }
            } else {
                drawGrid();
            }

            if (Engine.mode == 7) {
                Engine.drawResult(true);
            } else if (Engine.mode == 8) {
                Engine.drawResult(false);
            }

            if (Engine.mode > 0) {
                Engine.drawOverlay();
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
}
