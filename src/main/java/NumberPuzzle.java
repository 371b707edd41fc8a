import java.util.Random;

/*
 * Number-code puzzle screen: slot drawing, level loading and random
 * generation of puzzle expressions and segment layouts.
 */
public final class NumberPuzzle {
    public static String basePath = "/";
    static String hintText;
    static long elapsedTicks = 0;
    public static final int[] keyCodes = new int[]{0, 50, 0, 52, 53, 54, 0, 56, 0};
    public static final String[] keyLabels2 = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
    static byte[] dataBuffer;
    static int pendingCount;
    static boolean statusFlag;
    static String keyBits;
    static String keyBitsExtra;
    static long currentState;
    static int stageMode;
    static int frameCount = 0;
    static String statusText = "";
    static int cursorRow;
    static int cursorColumn;
    static int[] columnX;
    static boolean[][] visitedGrid;
    static int[] rowOffsets;
    static int[] activeX;
    static int[] stepCounts;
    static int[] activeSlot;
    static int lastSlot;
    static int colOffset;
    static boolean paused3;
    static int hintIndex = 0;
    static int hintCount = 0;
    static byte[] dataBlock;
    static int[] bonusBase;
    static byte[] codeLengths;
    static byte[] duplicateFlags;
    static byte[] colorCounts;
    static byte[] levelLayer4;
    static byte[] levelLayer5;
    static int[] relations;
    static int[] placedPositions;
    static int[] currentCode;
    static boolean[] slotLocked;
    static int[] slotCosts;
    static int selectedSlot;
    static int codeLength;
    static boolean hasExtraSlot;
    static int colorRange;
    static int screenWidth;
    static int lastTheme;
    static int cursorSlot;
    static int frameTicks = 0;
    static int panelX;
    static byte[] cachedBytes;
    static int bonusIndex;
    static int[] operatorCodes;
    static int minGap;
    static int minSpan;
    static int[] segments;
    static int maxValue;
    static final short[] primeTable = new short[]{2, 3, 5, 7, 0xB, 0xD, 0x11, 0x13, 0x17, 0x1D, 0x1F, 0x25, 0x29, 0x2B, 0x2F, 0x35, 0x3B, 0x3D, 0x43, 0x47, 0x49, 0x4F, 0x53, 0x59, 0x61, 0x65, 0x67, 0x6B, 0x6D, 0x71, 0x7F, 0x83, 0x89, 0x8B, 0x95, 0x97, 0x9D, 0xA3, 0xA7, 0xAD, 0xB3, 0xB5, 0xBF, 0xC1, 0xC5, 0xC7};
    static Random rng = new Random();

    private static void drawSlotRow() {
        // Centres the row of codeLength slots about screenWidth, each 0x60 wide, less a trailing
        // gap.
        panelX = screenWidth - ((codeLength * 0x60 - 6) / 2);
        int i = 0;

        int cursorIndex = findUnplacedIndex();
        Game.panels[0].setLineCount(6);
        setRotation(Game.colorTags[248], 350);
        int rowY = 330 + (-6 * (21 + Game.panels[0].lineSpacing) + 20);
        if (0 == selectedSlot) {
            drawNumber(sumNibbles(currentCode[placedPositions[selectedSlot]]), panelX, rowY - 17);
        } else if (placedPositions[0] == -1) {
            // The cursor position blinks: it is drawn for 16 of every 33 ticks, while other empty
            // slots are always drawn.
            if (cursorIndex != 0 || (cursorIndex == 0 && (Game.tick % 33) < 0x10)) {
                Game.sprites[0].drawFrame(Game.graphics, 13, panelX - 43, rowY - 42, 0, 0, 0);
            }
        } else {
            drawSlot(currentCode[placedPositions[0]], panelX, rowY, false);
        }
        panelX += 0x51;

        for (i = 1; i < codeLength; i++) {
            // Draws the relation sign that sits between slots i-1 and i, so relations holds
            // codeLength - 1 entries.
            Game.sprites[0].drawFrame(Game.graphics, 0x1A + relations[i - 1], panelX, rowY, 0, 0, 0);
            panelX += 0x51;
            if (i == selectedSlot) {
                drawNumber(sumNibbles(currentCode[placedPositions[selectedSlot]]), panelX, rowY - 17);
            } else if (placedPositions[i] == -1) {
                if (cursorIndex != i || (cursorIndex == i && (Game.tick % 33) < 0x10)) {
                    Game.sprites[0].drawFrame(Game.graphics, 13, panelX - 43, rowY - 42, 0, 0, 0);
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
            Game.sprites[0].drawFrame(Game.graphics, (Game.tick % 33) < 0x10 ? highlightSprite : highlightSprite + 1, x - 35 - 1, y - halfHeight, 0, 0, 0);
        }

        if (boxId != -1) {
            Game.drawBox(boxId, x - 35 - 13, y - halfHeight - 13, 99, height + 26, 8);
        }

        Game.sprites[0].drawFrame(Game.graphics, frameSprite, x - 35 - 1, y - halfHeight, 0, 0, 0);

        for (int row = 0; row < rows; row++) {
            // Only one column is drawn per row, so each row shows a single nibble of the code.
            for (int column = 0; column < 1; column++) {
                Game.sprites[0].drawFrame(Game.graphics, -1 + getNibble(code, digitIndex++), x + column * 57 + 16 - 35 - 1, y + row * 55 + 16 - halfHeight, 0, 0, 0);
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

            Game.sprites[0].drawFrame(Game.graphics, 16 + value, x + offset / 2, y, 0, 0, 0);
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
            Game.sprites[0].drawFrame(Game.graphics, 17 + (value / 10 - 1), x - offset, y, 0, 0, 0);
            Game.sprites[0].drawFrame(Game.graphics, 17 + (value % 10 - 1), x + 5, y, 0, 0, 0);
        }

        return 0;
    }

    // Screen lifecycle: 0 loads, 1 updates, 2 draws, 3 releases.
    public static void updateScreen(int phase) {
        if (phase == 0) {
            Game.counters = new int[3];
            Game.initScreen();

            try {
                // The first block is read but not kept; each following table is 0x64 bytes further
                // into the file.
                ResourceLoader.readBytes(basePath + "levels", 4162, 0x64);
                codeLengths = ResourceLoader.readBytes(basePath + "levels", 4262, 0x64);
                duplicateFlags = ResourceLoader.readBytes(basePath + "levels", 4362, 0x64);
                colorCounts = ResourceLoader.readBytes(basePath + "levels", 4462, 0x64);
                levelLayer4 = ResourceLoader.readBytes(basePath + "levels", 4562, 0x64);
                levelLayer5 = ResourceLoader.readBytes(basePath + "levels", 4662, 0x64);
                relations = new int[3];
                placedPositions = new int[4];
                currentCode = new int[4];
                slotCosts = new int[4];
                slotLocked = new boolean[4];
            } catch (Exception ignored) {
            }

            Game.counters[0] = 0;
            Game.setOption(2, 0);
            Game.counters[2] = 0xf9f;
            Game.pendingScreen = 8;
        }

        if (phase == 1) {
            Game.state = Game.nextState;
            ++frameTicks;
            if (Game.state != 1) {
                if (Game.pausePressed(true)) {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.counters[2] = 0;
                    Game.setPointer(-5, -5);
                    Game.clearKeys();
                }
                Game.updateInput();
            }

            switch (Game.state) {
                case 0:
                    if (Game.updateIntro()) {
                        setStageMode(2);
                    }
                    break;
                case 1:
                    Game.counters[2] = (int) (Game.counters[2] + Game.timeStep);
                    // The pause screen ends after 1500 time units or on any key or pointer press.
                    if (Game.counters[2] >= 1500 || (Game.keysPressed | Game.pointerPressed) != 0) {
                        Game.resume();
                    }
                    break;
                case 2:
                    if (Game.updateTransition()) {
                        setStageMode(3);
                    }
                    break;
                case 3:
                    // Scales progress from 0..100 to a level index of 0..9.
                    Game.counters[1] = Game.progress * 9 / 100;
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
                    if (Game.updateResult()) {
                        setStageMode(3);
                    }
                    break;
                case 8:
                    updateSelection();
            }
        }

        if (phase == 2) {
            Game.drawBackground(Game.graphics, Game.colorTags[4]);
            Game.drawHeader();
            // States 6 and 7 are already excluded by the first test; only 0, 1 and 2 draw a
            // full-screen overlay instead of the slots.
            if ((Game.state == 2 || Game.state == 1 || Game.state == 0) && Game.state != 6 && Game.state != 7) {
                if (Game.state == 1) {
                    Game.drawPause();
                } else if (Game.state == 0) {
                    Game.drawIntro();
                } else {
                    Game.drawTransition(Game.transitionFrame);
                }
            } else {
                drawSlotRow();
            }

            boolean success;
            if (Game.state == 6) {
                success = true;
                Game.drawResult(success);
            } else if (Game.state == 7) {
                success = false;
                Game.drawResult(success);
            }

            if (Game.state > 0) {
                Game.drawSoftkeys();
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
}
