import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelGame {

    public static String pathSeparator = "/";

    static long elapsedTicks = 0;

    public static final int[] keyCodes = {0, 50, 0, 52, 53, 54, 0, 56, 0};

    public static final String[] keyLabels2 = {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"
    };

    static byte[] dataBuffer;
    static int pendingCount;
    static int frameCount = 0;
    static String statusText = "";
    static int cursorColumn;
    static int[] columnX;

    static boolean[][] visitedGrid;
    static int[] rowOffsets;

    static int[] activeX;
    static int[] stepCounts;
    static int[] activeSlot;
    static int[] activeRow;
    static int lastSlot;
    static int colOffset;
    static boolean paused3;
    static int hintIndex = 0;
    static int hintCount = 0;
    static byte[] levelBytesA;
    static byte[] levelBytesB;
    static byte[] heights;
    static byte[] colors;
    static byte[] decodeBuffer;
    static int lastAction = 0;

    static int[][] columns;
    static int[] scratchRow;

    static int cursor;
    static int[][] colorGrid;
    static int bonusOffset;
    static int cursorY;
    static int blinkTick = 0;

    static byte[][] mazeTiles;
    static int[][] rotationMatrix;
    static int[] angleSteps;
    static int[] playerCell;
    static int[] bonusBase;

    static final int[] colorPalette = {
        0xFF0000,
        0x00FF00,
        0x0000FF,
        0xFFFF00,
        0xFF00FF,
        0xFF8000,
    };

    static int[] packedBuffer;
    static int packedCount;
    static int packedSum;
    static int fractionNum;
    static int fractionDen;
    static int lastTheme;
    static byte[] cachedBytes;
    static String hintText;
    static boolean frameDelta;
    static String keyBits;
    static String keyBitsExtra;
    static long currentState;
    static int nextMode;
    // Fixed-point 1.0
    public static int angleStep;

    public static void dispatchState(int state) {
        if (state == 0) {
            Monster.gameType = 9;
            Monster.gameVars = new int[3];
            Monster.initGame();

            try {
                String string = pathSeparator + "levels";
                // Each table is 100 bytes, taken at consecutive offsets starting at 1666.
                levelBytesA = ResourceLoader.readBytes(string, 1666, 100);
                levelBytesB = ResourceLoader.readBytes(string, 1766, 100);
                heights = ResourceLoader.readBytes(string, 1866, 100);
                colors = ResourceLoader.readBytes(string, 1966, 100);
                decodeBuffer = ResourceLoader.readBytes(string, 2066, 100);
            } catch (Exception exception) {
                // Any read failure is turned into this unchecked error, which stops the game
                // setup.
                throw new RuntimeException("levels.dat not found");
            }

            Monster.gameVars[0] = 0;
            Monster.initMode(2, 0);
            Monster.gameVars[2] = 3999;
        }

        if (state == 1) {
            Monster.phase = Monster.nextPhase;
            ++lastAction;
            if (Monster.phase != 1) {
                if (Monster.checkPause(true)) {
                    Monster.nextPhase = 1;
                    Monster.phase = 1;
                    Monster.gameVars[2] = 0;
                    Monster.setCommands(-5, -5);
                    Monster.clearKeys();
                }
                Monster.updateKeys();
            }

            switch (Monster.phase) {
                case 0 -> {
                    if (Monster.updateIntro()) {
                        setState2(2);
                    }
                }
                case 2 -> {
                    if (Monster.updateHelp()) {
                        setState2(3);
                    }
                }
                case 7, 8 -> {
                    if (Monster.updateEndScreen()) {
                        setState2(3);
                    }
                }
                case 3 -> {
                    // The difficulty value is level*9/100, for example level 50 gives 4.
                    Monster.gameVars[1] = Monster.level * 9 / 100;
                    startBoard();
                    setState2(4);
                }
                case 1 -> {
                    int elapsed = Monster.gameVars[2];
                    int elapsedTick = elapsed;
                    elapsed = (int) (elapsedTick + Monster.frameTime);
                    Monster.gameVars[2] = elapsed;
                    if (elapsed >= 1500 || (Monster.keysPressed | Monster.keysHeld) != 0) {
                        Monster.resumeGame();
                    }
                }
                case 4 -> setState2(9);
                case 9 -> updateResult();
            }
        }

        if (state == 2) {
            Monster.drawTitle(Monster.graphics, Monster.texts[1]);
            Monster.drawBackground();
            if ((Monster.phase == 2 || Monster.phase == 1 || Monster.phase == 0) && Monster.phase != 7 && Monster.phase != 8) {
                if (Monster.phase == 1) {
                    Monster.drawPause();
                } else if (Monster.phase == 0) {
                    Monster.drawIntro();
                } else {
                    Monster.drawHelp(Monster.helpPage);
                }
            } else {
                drawBoard();
            }

            if (Monster.phase == 7) {
                Monster.drawEndScreen(true);
            } else if (Monster.phase == 8) {
                Monster.drawEndScreen(false);
            }

            if (Monster.phase > 0) {
                Monster.drawSoftKeys();
            }
        }

        if (state == 3) {
            levelBytesA = null;
            levelBytesB = null;
            heights = null;
            colors = null;
            decodeBuffer = null;
            // Frees the board data.
            columns = (int[][]) null;
            scratchRow = null;
            colorGrid = (int[][]) null;
        }
    }

    private static void setNextPhase(int nextPhase) {
        Monster.nextPhase = nextPhase;
        blinkTick = -1;
    }

    private static void updatePlayer() {
        if (Monster.soundEnabled) {
            Monster.playSound(7);
        }

        if (Monster.gameVars[9] != 0 && Monster.gameVars[11] != 0) {
            // Only while the view has settled (flags 9 and 11): a rotate key starts a new turn,
            // clears the settled flag and movement speed, and counts a move in slot 6. Slot 21 is
            // a press offset that drawMaze eases back to zero for the button art.
            if ((Monster.keysPressed & 65600) != 0) {
                Monster.gameVars[21] = 5;
                Monster.gameVars[9] = 0;
                Monster.gameVars[10] = 0;
                Monster.gameVars[8]--;
                if (Monster.gameVars[8] < 0) {
                    // Stepping back from heading 0 wraps to the last index, 3.
                    Monster.gameVars[8] += angleSteps.length;
                }
                Monster.gameVars[6]++;
            }

            if ((Monster.keysPressed & 32784) != 0) {
                Monster.gameVars[21] = -5;
                Monster.gameVars[9] = 0;
                Monster.gameVars[10] = 0;
                Monster.gameVars[8] = (Monster.gameVars[8] + 1) % angleSteps.length;
                Monster.gameVars[6]++;
            }
        }

        // Turn towards the target heading along the shorter way (411774 is a full turn)
        int target = angleSteps[Monster.gameVars[8]];
        int delta = target - Monster.gameVars[5];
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
        int step = fixedMultiply(Math.abs(delta), randomScaled(1, 5))
            + randomScaled(1, 20);
        if (Math.abs(delta) <= step) {
            Monster.gameVars[5] = target;
            Monster.gameVars[9] = 1;
        } else if (delta > 0) {
            Monster.gameVars[5] = (Monster.gameVars[5] + step) % 411774;
        } else if ((Monster.gameVars[5] -= step) < 0) {
            Monster.gameVars[5] += 411774;
        }

        // Once the maze has settled, slide the player until a wall or the exit stops it
        if (Monster.gameVars[9] != 0 && Monster.gameVars[11] != 0) {
            int[] oldPlayer = new int[2];
            // Repeats single-cell moves until a pass leaves the cell unchanged; each "continue"
            // jumps to the loop condition, which then sees no movement and ends the slide.
            do {
                oldPlayer[0] = playerCell[0];
                oldPlayer[1] = playerCell[1];
                // On the exit tile, flag 12 is set and the cell is left unchanged, so the slide
                // stops there.
                if ((mazeTiles[playerCell[0]][playerCell[1]] & 4) != 0) {
                    Monster.gameVars[12] = 1;
                } else if (Monster.gameVars[8] == 0) {
                    if (playerCell[1] >= Monster.gameVars[20] - 1
                        || (mazeTiles[playerCell[0]][playerCell[1] + 1] & 1) != 0) {
                        continue;
                    }
                    ++playerCell[1];
                } else if (Monster.gameVars[8] == 1) {
                    if (playerCell[0] <= 0
                        || (mazeTiles[playerCell[0]][playerCell[1]] & 2) != 0) {
                        continue;
                    }
                    --playerCell[0];
                } else if (Monster.gameVars[8] == 2) {
                    if (playerCell[1] <= 0
                        || (mazeTiles[playerCell[0]][playerCell[1]] & 1) != 0) {
                        continue;
                    }
                    --playerCell[1];
                } else {
                    // Any heading other than 0..3 also ends the slide.
                    if (Monster.gameVars[8] != 3
                        || playerCell[0] >= Monster.gameVars[19] - 1
                        || (mazeTiles[playerCell[0] + 1][playerCell[1]] & 2) != 0) {
                        continue;
                    }
                    ++playerCell[0];
                }
            } while (oldPlayer[0] != playerCell[0] || oldPlayer[1] != playerCell[1]);
        }

        // Flag 11 is set here and cleared by any axis that still has to travel, so it ends as "the
        // marker has reached its cell on both axes".
        Monster.gameVars[11] = 1;
        int originX = -Monster.gameVars[19] / 2;
        int originY = -Monster.gameVars[20] / 2;

        for (int axis = 0; axis < 2; axis++) {
            int cell = playerCell[axis];
            if (axis == 0) {
                cell += originX;
            } else {
                cell += originY;
            }

            int target2 = toWorld(cell) + randomScaled(1, 2);
            // A negative speed (set to -1 by initMaze) snaps the marker straight to its cell
            // instead of easing it there.
            if (Monster.gameVars[10] >= 0) {
                if (bonusBase[axis] < target2) {
                    Monster.gameVars[11] = 0;
                    bonusBase[axis] += Monster.gameVars[10];
                    // Clamps so the marker never overshoots its target cell in either direction.
                    if (bonusBase[axis] > target2) {
                        bonusBase[axis] = target2;
                    }
                } else if (bonusBase[axis] > target2) {
                    Monster.gameVars[11] = 0;
                    bonusBase[axis] -= Monster.gameVars[10];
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
        if (Monster.gameVars[11] != 0 && Monster.gameVars[12] != 0) {
            Monster.endRound(true);
            setNextPhase(7);
        }

        // When movement ends, slot 13 restarts an animation run: 9 for stopping on the exit, 2
        // otherwise; drawMaze advances it each frame.
        if (Monster.gameVars[11] != 0) {
            if (Monster.gameVars[10] != 0) {
                if (Monster.gameVars[12] != 0) {
                    Monster.gameVars[13] = 9;
                } else {
                    Monster.gameVars[13] = 2;
                }
            }
            Monster.gameVars[10] = 0;
        } else {
            // Speed grows with frame time while moving, so the marker accelerates until it
            // arrives.
            Monster.gameVars[10] += randomScaled((int) Monster.frameTime, 400);
        }
    }

    private static void initMaze() {
        if (angleSteps == null) {
            // Four headings as 16.16 fixed-point radians
            angleSteps = new int[] { 0, 102943, 205887, 308829 };
        }

        Monster.roundCounter = 0;
        if (rotationMatrix == null) {
            rotationMatrix = new int[2][2];
            playerCell = new int[2];
            bonusBase = new int[2];
        }

        setRotation(0, angleStep);
        // Slot 22 holds the maze index; it never drops below the current level, and dispatchFrame
        // raises it after each win.
        if (Monster.gameVars[22] < Monster.level) {
            Monster.gameVars[22] = Monster.level;
        }

        // Speed -1 makes the first updatePlayer place the marker on its cell without easing.
        Monster.gameVars[10] = -1;
        Monster.gameVars[12] = 0;
        Monster.gameVars[11] = 0;
        Monster.gameVars[6] = 0;

        loadMaze(Monster.gameVars[22]);

        Monster.gameVars[8] = 0;
        Monster.gameVars[5] = 0;
        Monster.gameVars[13] = 1;
        Monster.gameVars[21] = 0;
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
                skipMazes = Monster.randomRange(67, count - 1);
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
            Monster.gameVars[19] = inputStream.read();
            Monster.gameVars[20] = inputStream.read();
            mazeTiles = new byte[Monster.gameVars[19]][Monster.gameVars[20]];

            // Tile bits: 1 = wall on the lower-y edge, 2 = wall on the lower-x edge, 4 = exit
            for (int row = 0; row < Monster.gameVars[20]; ++row) {
                for (int col = 0; col < Monster.gameVars[19]; ++col) {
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
     * The four quarter-turn angles use exact unit vectors instead of cosOf and sinOf; the matrix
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
            xdx = cosOf(i);
            xdy = sinOf(i);
        }

        int xdy2 = xdy;
        int m00 = fixedMultiply(factor, xdx);
        int m10 = fixedMultiply(factor, xdy2);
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
        result[0] = fixedMultiply(rotationMatrix[0][0], x) + fixedMultiply(rotationMatrix[1][0], y);
        result[1] = fixedMultiply(rotationMatrix[0][1], x) + fixedMultiply(rotationMatrix[1][1], y);
    }

    private static void projectSegment(int[] from, int[] to) {
        int x1 = toScreen(from[0]);
        int y1 = toScreen(from[1]);
        int x2 = toScreen(to[0]);
        int y2 = toScreen(to[1]);
        drawWallLine(
            x1 + Monster.gameVars[3],
            y1 + Monster.gameVars[4],
            x2 + Monster.gameVars[3],
            y2 + Monster.gameVars[4]
        );
    }

    /**
     * animationFrame is not used; the frame comes from useMonster and slot 13.
     */
    private static void drawMarker(int[] point, int animationFrame, boolean useMonster) {
        int x = toScreen(point[0]) + Monster.gameVars[3];
        int y = toScreen(point[1]) + Monster.gameVars[4];
        Sprite sprite;
        Graphics graphics;
        int frame;

        if (useMonster) {
            sprite = Monster.sprites[0];
            graphics = Monster.graphics;
            frame = 0;
        } else {
            if (Monster.gameVars[13] < 9 || Monster.gameVars[13] > 14) {
                y += 3;
            }
            sprite = Monster.sprites[0];
            graphics = Monster.graphics;
            frame = Monster.gameVars[13];
        }

        sprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws a dark line on both sides of the light wall line, offset across its main direction,
     * making the wall three pixels wide.
     */
    private static void drawWallLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        Monster.graphics.setColor(0);
        if (Math.abs(dy) > Math.abs(dx)) {
            Monster.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            Monster.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        } else {
            Monster.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
            Monster.graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        }

        Monster.graphics.setColor(14211288);
        Monster.graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawMaze() {
        // The view is centred at 240, 320.
        Monster.gameVars[3] = 240;
        Monster.gameVars[4] = 320;
        Monster.gameVars[14] = Monster.difficulty == 2 ? 1 : 0;
        if (Monster.gameVars[14] != 0) {
            // Wobble the view: random jitter plus a slow circular sway
            Monster.gameVars[15] = 1;
            Monster.gameVars[18] = 5;
            Monster.gameVars[17] = 500;
            // With slot 15 at 1 the jitter is up to 1% of 480, i.e. ±4 pixels; the sway radius is
            // 5% of 480 = 24 pixels.
            int max = 480 * Monster.gameVars[15] / 100;
            Monster.gameVars[3] += Monster.randomRange(-max, max);
            Monster.gameVars[4] += Monster.randomRange(-max, max);

            int[] tmp = new int[2];
            tmp[0] = toWorld(480 * Monster.gameVars[18] / 100);
            setRotation(Monster.gameVars[16], angleStep);
            rotateVector(tmp);
            Monster.gameVars[3] += toScreen(tmp[0]);
            Monster.gameVars[4] += toScreen(tmp[1]);
            Monster.gameVars[16] += randomScaled((int) Monster.frameTime, Monster.gameVars[17]);
            // The sway angle keeps turning with frame time and wraps at a full turn.
            Monster.gameVars[16] %= 411774;
        }

        // Rotates the maze by the current heading and scales each cell to 52 units.
        setRotation(Monster.gameVars[5], toWorld(52));

        int[] currentTRN = new int[2];
        int[] currentTRM = new int[2];
        int[] currentBRN = new int[2];
        int[] currentBRM = new int[2];
        int[] globalPos = new int[2];

        // Cell coordinates are shifted by half the grid so the maze rotates around its centre; for
        // a width of 9 the x offset is -4.
        int originX = -Monster.gameVars[19] / 2;
        int originY = -Monster.gameVars[20] / 2;

        int x;
        int y;

        int j;
        for (x = 0; x < Monster.gameVars[19]; ++x) {
            for (y = 0; y < Monster.gameVars[20]; ++y) {
                j = (mazeTiles[x][y] & 1) != 0 ? 1 : 0;
                int rt = (mazeTiles[x][y] & 2) != 0 ? 1 : 0;
                int ii = (mazeTiles[x][y] & 4) != 0 ? 1 : 0;

                currentTRN[0] = toWorld(x + 0 + originX);
                currentTRN[1] = toWorld(y + 0 + originY);
                currentTRM[0] = toWorld(x + 1 + originX);
                currentTRM[1] = toWorld(y + 0 + originY);
                currentBRN[0] = toWorld(x + 0 + originX);
                currentBRN[1] = toWorld(y + 1 + originY);
                currentBRM[0] = toWorld(x + 1 + originX);
                currentBRM[1] = toWorld(y + 1 + originY);
                // The exit marker is placed half a cell in, so it sits at the cell centre.
                globalPos[0] = currentTRN[0] + randomScaled(1, 2);
                globalPos[1] = currentTRN[1] + randomScaled(1, 2);

                rotateVector(currentTRN);
                rotateVector(currentTRM);
                rotateVector(currentBRN);
                rotateVector(currentBRM);
                rotateVector(globalPos);
                Monster.graphics.setColor(0);

                if (j != 0) {
                    projectSegment(currentTRN, currentTRM);
                }

                if (rt != 0) {
                    projectSegment(currentTRN, currentBRN);
                }

                if (ii != 0) {
                    Monster.graphics.setColor(0);
                    drawMarker(globalPos, 24 - (int) (Monster.gameTime % 800L * 3L / 800L), true);
                }
            }
        }

        if (Monster.gameVars[10] >= 0) {
            int[] pos = new int[2];
            pos[0] = bonusBase[0];
            pos[1] = bonusBase[1];
            rotateVector(pos);
            Monster.graphics.setColor(16711680);
            drawMarker(pos, 17, false);
            Monster.graphics.setColor(16777215);
        }

        // Slot 13 runs frames 2..8 then returns to 1; the exit run 9..14 stops at 14.
        if (Monster.gameVars[13] >= 2 && Monster.gameVars[13] < 8) {
            ++Monster.gameVars[13];
        } else if (Monster.gameVars[13] == 8) {
            Monster.gameVars[13] = 1;
        } else if (Monster.gameVars[13] >= 9 && Monster.gameVars[13] < 14) {
            ++Monster.gameVars[13];
        }

        // The pressed-button offset in slot 21 shifts the left or right button art, depending on
        // its sign.
        x = 25 + (Monster.gameVars[21] < 0 ? -Monster.gameVars[21] : 0);
        y = 455 + (Monster.gameVars[21] > 0 ? -Monster.gameVars[21] : 0);
        Monster.sprites[0].drawFrame(Monster.graphics, 15, x, 600, 0, 0, 0);
        Monster.sprites[0].drawFrame(Monster.graphics, 16, y, 600, 0, 0, 0);
        Monster.drawButton(0, x - 50, 501, 182, 198, 1, 3);
        Monster.drawButton(1, y - 82 - 50, 501, 182, 198, 1, 4);
        if (Monster.gameVars[21] > 0) {
            Monster.gameVars[21]--;
        } else if (Monster.gameVars[21] < 0) {
            Monster.gameVars[21]++;
        }

        drawText(Monster.texts[609], 720);
    }

    public static void dispatchFrame(int mode) {
        if (mode == 0) {
            // 23 slots are needed; slot 22 is the highest index used.
            Monster.gameVars = new int[23];
            Monster.initGame();
            Monster.gameVars[0] = 0;
            Monster.initMode(2, 0);
            Monster.gameVars[2] = 3999;
            Monster.gameVars[22] = 0;
        }

        if (mode == 1) {
            Monster.phase = Monster.nextPhase;
            ++blinkTick;
            if (Monster.phase != 1) {
                if (Monster.checkPause(true)) {
                    Monster.nextPhase = 1;
                    Monster.phase = 1;
                    Monster.gameVars[2] = 0;
                    Monster.setCommands(-5, -5);
                    Monster.clearKeys();
                }
                Monster.updateKeys();
            }

            switch (Monster.phase) {
                case 0 -> {
                    if (Monster.updateIntro()) {
                        setNextPhase(2);
                    }
                }
                case 2 -> {
                    if (Monster.updateHelp()) {
                        setNextPhase(3);
                    }
                }
                case 7, 8 -> {
                    if (Monster.updateEndScreen()) {
                        if (Monster.phase == 7) {
                            // Only a win (phase 7) moves to the next maze; a loss replays the same
                            // one.
                            ++Monster.gameVars[22];
                        }

                        setNextPhase(3);
                    }
                }
                case 3 -> {
                    initMaze();
                    setNextPhase(4);
                }
                case 1 -> {
                    int elapsed = Monster.gameVars[2];
                    int elapsedTick = elapsed;
                    elapsed = (int) (elapsedTick + Monster.frameTime);
                    Monster.gameVars[2] = elapsed;
                    if (elapsed >= 1500 || (Monster.keysPressed | Monster.keysHeld) != 0) {
                        Monster.resumeGame();
                    }
                }
                case 4 -> setNextPhase(9);
                case 9 -> updatePlayer();
            }
        }

        if (mode == 2) {
            Monster.drawTitle(Monster.graphics, Monster.texts[2]);
            Monster.drawBackground();
            if ((Monster.phase == 2 || Monster.phase == 1 || Monster.phase == 0) && Monster.phase != 7 && Monster.phase != 8) {
                if (Monster.phase == 1) {
                    Monster.drawPause();
                } else if (Monster.phase == 0) {
                    Monster.drawIntro();
                } else {
                    Monster.drawHelp(Monster.helpPage);
                }
            } else {
                drawMaze();
            }

            if (Monster.phase > 0) {
                Monster.drawSoftKeys();
            }

            if (Monster.phase == 7) {
                Monster.drawEndScreen(true);
            } else if (Monster.phase == 8) {
                Monster.drawEndScreen(false);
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
        return switch (color) {
            case 0xFF0000 -> "^" + Integer.toHexString(10) + Monster.texts[251] + "^" + Integer.toHexString(6);
            case 0x00FF00 -> "^" + Integer.toHexString(12) + Monster.texts[252] + "^" + Integer.toHexString(6);
            case 0x0000FF -> "^" + Integer.toHexString(2) + Monster.texts[253] + "^" + Integer.toHexString(6);
            case 0xFFFF00 -> "^" + Integer.toHexString(4) + Monster.texts[255] + "^" + Integer.toHexString(6);
            case 0xFF00FF -> "^" + Integer.toHexString(3) + Monster.texts[254] + "^" + Integer.toHexString(6);
            case 0xFF8000 -> "^" + Integer.toHexString(5) + Monster.texts[256] + "^" + Integer.toHexString(6);
            default -> "???";
        };
    }

    private static int colorIndex(int color) {
        return switch (color) {
            case 0xFF0000 -> 0;
            case 0x00FF00 -> 1;
            case 0x0000FF -> 2;
            case 0xFFFF00 -> 3;
            // Magenta maps to 5 and orange to 4, the reverse of the palette order.
            case 0xFF00FF -> 5;
            case 0xFF8000 -> 4;
            default -> throw new RuntimeException("Invalid color: " + color);
        };
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    /**
     * Reduces only from level 50 up; gcd of two zeros gives 0 and would divide by zero.
     */
    private static void reduceFraction() {
        if (Monster.level < 50) {
            return;
        }

        int divisor = gcd(fractionNum, fractionDen);
        fractionNum /= divisor;
        fractionDen /= divisor;
    }

    private static void appendPacked(int high, int low) {
        // low must fit in 8 bits, or it overlaps high in the packed value.
        packedBuffer[packedCount++] = (high << 8) | low;
        packedSum += high;
    }

    private static int paletteColor(int index) {
        // Only the low 8 bits of index are used; the palette has 6 entries, so values 6..255
        // throw.
        return colorPalette[index & 0xFF];
    }
}
