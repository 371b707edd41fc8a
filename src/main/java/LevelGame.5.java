public final class LevelGame {
    public static String pathSeparator = "/";
    public static final String[] keyLabels2 =  new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };
    static byte[] dataBuffer;
    static int pendingCount;
    static int frameCount = 0;
    static String statusText = "";
    static int[] activeSlot;
    static int[] activeRow;
    static int lastSlot,
               animStep;

    static byte[] levelRows,
                  levelRanges,
                  levelOffsetsA,
                  cachedBytes,
                  levelColorA,
                  levelColorB,
                  levelColorC,
                  levelColorD,
                  levelFlags;
    static short[] levelSpeeds;
    static String messageText = "";
    static boolean reversedOrder;
    static int[] startX,
                 startY,
                 dxA,
                 dxB,
                 dyA,
                 dyB,
                 solvedFlags;
    static String[] symbolLabels;
    static int bonusIndex;
    static int[] operatorCodes,
                 wobbleOffsets,
                 wobbleDirections;
    static int currentOffset,
               minGap,
               minSpan;
    static int[] segments;
    static int maxValue;
    static int pieceCount = 2;
    static int rangeA = 20;
    static int rangeB = 10;
    static int rangeC = 80;
    static int baseBits = 0x400000;
    static int randomSpan = 10;
    static byte[] spriteData,
                  paletteData,
                  maskData,
                  tableD;
    static int[] levelOffsets;
    static short[] levelWidths;
    static int hitIndex;
    static boolean flashing;
    static int mode;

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
     * Prepares one round for level Engine.bonusBase, which is used as an index into every
     * 100-entry level table. It sets the fly-in start positions, the velocities and the four slot
     * values, and guarantees those four values are pairwise distinct.
     */
    private static void setupLevel() {
        Engine.levelScores = 0;
        resetPendingSlot();
        byte level = Engine.bonusBase;
        if (Engine.moveStep == 2) {
            for (int i = 0; i < wobbleOffsets.length; i++) {
                // Masking with 0x7fffffff makes the value non-negative before %, so the offset
                // lies in 0..10.
                wobbleOffsets[i] = (Engine.randomSource.nextInt() & 0x7fffffff) % 11 + 0;
            }
            if (levelFlags[level] != 0) {
                bonusIndex = (Engine.randomSource.nextInt() & 0x7fffffff) % 4 + 0;
            }
        }
        // Below level 34 the order is always ascending. From 34 onward, each round picks ascending
        // or descending with about even odds, and messageText tells the player which one applies.
        if (level < 34) {
            reversedOrder = false;
            messageText = Engine.colorTags[213];
        } else {
            if ((Engine.randomSource.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
                reversedOrder = false;
                messageText = Engine.colorTags[213];
            } else {
                reversedOrder = true;
                messageText = Engine.colorTags[214];
            }
        }
        // Each slot enters from off screen: slot 0 from the right (x=530), slot 1 from below
        // (y=850), slot 2 from the left (x=-50) and slot 3 from above (y=-50). Case 7 later moves
        // them to 120 units from the centre.
        startX[0] = 530;
        startX[1] = Engine.stateValues[2];
        startX[2] = -50;
        startX[3] = Engine.stateValues[2];
        startY[0] = Engine.stateValues[3];
        startY[1] = 850;
        startY[2] = Engine.stateValues[3];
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
            Engine.stateValues = new int[14];
            Engine.timeValues = new long[3];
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
            Engine.loadPanels();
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

            Engine.stateValues[0] = 67;
            Engine.stateValues[2] = 240;
            // With stateValues[0]=67, stateValues[1]=733 and stateValues[3]=67+(733-200)/2+6=339.
            // stateValues[2]=240 and stateValues[3] form the board centre that every slot position
            // is measured from.
            Engine.stateValues[1] = 800 - Engine.stateValues[0];
            Engine.stateValues[3] = Engine.stateValues[0] + ((800 - Engine.stateValues[0]) - 200) / 2 + 6;
            Engine.timeValues[1] = System.currentTimeMillis();
            // stateValues[10..13] are per-slot press highlight timers in milliseconds.
            for (int j = 0; j < 4; j++) {
                Engine.stateValues[10 + j] = 0;
            }
            Engine.setBoardMode(2, 0);
            Engine.stateValues[5] = 3999;
            Engine.displayMode = 4;
        }
        if (i == 1) {
            // A mode requested during the previous tick takes effect only here, so each transition
            // lasts exactly one tick before its state runs.
            Engine.state = Engine.nextMode;
            if (Engine.state != 1) {
                if (Engine.checkSolved(true)) {
                    Engine.nextMode = 1;
                    Engine.state = 1;
                    Engine.stateValues[5] = 0;
                    Engine.shiftView(-5, -5);
                    Engine.clearRound();
                }
                Engine.updatePanels();
            }
            Engine.timeValues[0] = Engine.timeValues[1];
            Engine.timeValues[1] = System.currentTimeMillis();
            // timeValues[2] is the real milliseconds elapsed since the previous tick. The draw
            // phase uses it to count down the highlight timers.
            Engine.timeValues[2] = Engine.timeValues[1] - Engine.timeValues[0];
            switch (Engine.state) {
                case 0:
                    if (Engine.isReady()) {
                        Engine.nextMode = 2;
                    }
                    break;

                case 1:
                    // Leaves this screen after 1500 ms have accumulated, or sooner on any key.
                    Engine.stateValues[5] += Engine.frameDelta;
                    if (Engine.stateValues[5] >= 1500 || (Engine.keyBits | Engine.keyBitsExtra) != 0) {
                        Engine.startRound();
                    }
                    break;

                case 2:
                    if (Engine.isTimerDone()) {
                        Engine.nextMode = 3;
                    }
                    break;

                case 3:
                    setupLevel();
                    // stateValues[4] counts the correct presses made so far in this round.
                    // stateValues[6..9] hold slot indices in the order they must be pressed.
                    Engine.stateValues[4] = 0;
                    for (int k1 = 0; k1 < 4; k1++) {
                        solvedFlags[k1] = 0;
                    }
                    for (int l1 = 0; l1 < 4; l1++) {
                        Engine.stateValues[6 + l1] = l1;
                    }
                    // Sort the slot order by value, descending when reversedOrder is set.
                    for (int i2 = 0; i2 < 4; i2++) {
                        for (int l2 = 0; l2 < 4 - i2; l2++) {
                            if (l2 + 1 != 4) {
                                boolean flag1;
                                if (reversedOrder) {
                                    flag1 = segments[Engine.stateValues[6 + l2]] < segments[Engine.stateValues[6 + l2 + 1]];
                                } else {
                                    flag1 = segments[Engine.stateValues[6 + l2]] > segments[Engine.stateValues[6 + l2 + 1]];
                                }
                                if (flag1) {
                                    int k8 = Engine.stateValues[6 + l2];
                                    Engine.stateValues[6 + l2] = Engine.stateValues[6 + l2 + 1];
                                    Engine.stateValues[6 + l2 + 1] = k8;
                                }
                            }
                        }
                    }
                    Engine.levelScores = 0;
                    // State 7 comes before the input state 4 so the slots are placed at their
                    // final positions first.
                    Engine.nextMode = 7;
                    break;

                case 4:
                    if ((Engine.keyBits | Engine.keyBitsExtra) != 0) {
                        int j2 = -1;
                        int k2 = 0;
                        // Map the pressed direction keys to a slot.
                        if ((Engine.keyBits & 0x4004) != 0) {
                            k2 = 11;
                            j2 = 1;
                        } else if ((Engine.keyBits & 0x10040) != 0) {
                            k2 = 11;
                            j2 = 2;
                        } else if ((Engine.keyBits & 0x20100) != 0) {
                            k2 = 11;
                            j2 = 3;
                        } else if ((Engine.keyBits & 0x8010) != 0) {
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
                            Engine.stateValues[10 + j2] = 250;
                            if (Engine.stateValues[6 + Engine.stateValues[4]] == j2) {
                                solvedFlags[j2] = 1;
                                Engine.stateValues[4]++;
                            } else {
                                Engine.finishPress(false);
                                Engine.nextMode = 6;
                            }
                        }
                        // Four correct presses complete the round. This check runs after a press,
                        // so the fourth correct press moves to state 5 on the same tick.
                        if (Engine.stateValues[4] >= 4) {
                            Engine.finishPress(true);
                            Engine.nextMode = 5;
                        }
                        if (Engine.rewardReady) {
                            Engine.showEffect(5);
                        }
                        if (Engine.currentTime - Engine.startTime / 1000 > 15 && k2 == 12 && Engine.toSlot == 0) {
                            Engine.activateBonus(k2);
                        }
                    }
                    break;

                case 5:
                    if (Engine.isPieceDone()) {
                        Engine.nextMode = 8;
                    }
                    break;

                case 6:
                    if (Engine.isPieceDone()) {
                        Engine.nextMode = 8;
                    }
                    break;

                case 7:
                    // Snaps the slots to 120 units from the board centre, on the side each one
                    // entered from.
                    startX[0] = Engine.stateValues[2] - 120;
                    startX[2] = Engine.stateValues[2] + 120;
                    startY[1] = Engine.stateValues[3] - 120;
                    startY[3] = Engine.stateValues[3] + 120;
                    Engine.nextMode = 4;
                    break;

                case 8:
                    Engine.nextMode = 3;
                    break;
            }
        }
        if (i == 2) {
            Engine.drawBackground(Engine.canvasGraphics, Engine.colorTags[5]);
            Engine.drawHud();
            if (Engine.state == 2 || Engine.state == 1 || Engine.state == 0) {
                if (Engine.state == 1) {
                    Engine.drawMenu();
                } else if (Engine.state == 0) {
                    Engine.drawIntro();
                } else {
                    Engine.drawTheme(Engine.lastTheme);
                }
            } else {
                if (Engine.state != 3) {
                    for (int idx = 0; idx < 4; idx++) {
                        // A solved slot keeps accelerating away along its entry direction. An
                        // unsolved slot wobbles only when moveStep is 2.
                        if (solvedFlags[idx] == 1) {
                            startX[idx] += dxA[idx];
                            startY[idx] += dyA[idx];
                            dxA[idx] += dxB[idx];
                            dyA[idx] += dyB[idx];
                        } else if (Engine.moveStep == 2) {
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
                        Engine.sprites[1].setFrame(1);
                        switch (idx) {
                            case 0:
                                // bonusIndex marks which slot is drawn with the extra tag. It is
                                // chosen only when moveStep is 2 and the level flag is set.
                                if (bonusIndex == 0) {
                                    boolTag = 1;
                                }
                                Engine.sprites[1].drawText(Engine.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 10, boolTag);
                                break;

                            case 1:
                                if (bonusIndex == 1) {
                                    boolTag = 1;
                                }
                                Engine.sprites[1].drawText(Engine.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 3, boolTag);
                                break;

                            case 2:
                                if (bonusIndex == 2) {
                                    boolTag = 1;
                                }
                                Engine.sprites[1].drawText(Engine.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 6, boolTag);
                                break;

                            case 3:
                                if (bonusIndex == 3) {
                                    boolTag = 1;
                                }
                                Engine.sprites[1].drawText(Engine.canvasGraphics, symbolLabels[idx], startX[idx] + wobbleOffsets[idx], startY[idx], 3, boolTag);
                                break;
                        }
                    }
                }
                for (int idx = 0; idx < 4; idx++) {
                    if (Engine.stateValues[10 + idx] > 0) {
                        // The highlight timer drops by real frame time, so its 250 ms does not
                        // depend on frame rate. It can go below zero, which counts the same as
                        // zero.
                        Engine.stateValues[10 + idx] -= Engine.timeValues[2];
                        currentOffset = 4;
                    } else {
                        currentOffset = 0;
                    }
                    Engine.sprites[0].drawPart(Engine.canvasGraphics, idx + currentOffset, Engine.stateValues[2], Engine.stateValues[3] + 0, 0, 0, 0);
                }
                Engine.drawFrame(0, 0, Engine.stateValues[3] - 135, Engine.stateValues[2] - 120, 270, 1, 3);
                Engine.drawFrame(1, Engine.stateValues[2] + 120, Engine.stateValues[3] - 135, 480, 270, 1, 4);
                Engine.drawFrame(2, 105, 0, 270, Engine.stateValues[3] - 120 + 10, 1, 1);
                Engine.drawFrame(3, 105, Engine.stateValues[3] + 120 - 10, 270, 800 - Engine.stateValues[3] + 120 - 50, 1, 2);
                Engine.panels[0].setFrame(6);
                drawMessage(messageText, 600);
            }
            if (Engine.state > 0) {
                Engine.drawOverlay();
            }
            if (Engine.state == 5) {
                Engine.setPaused(true);
            } else if (Engine.state == 6) {
                Engine.setPaused(false);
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
     * Sets up a round from per-level tables. Positions and speeds are stored in stateValues as
     * 16.16 fixed point values, made by shifting left 16 bits.
     */
    private static void generateLevel3() {
        // Scales bonusBase from the range 0..100 to a table index starting at 1. For example, a
        // length of 50 and a bonusBase of 40 give 50*40/100+1=21.
        byte level = (byte) (((spriteData.length * Engine.bonusBase) / 100) + 1);
        pieceCount = pickByte(level, dataBuffer, spriteData);
        rangeA = pickByte(level, dataBuffer, paletteData);
        rangeB = pickByte(level, dataBuffer, maskData);
        rangeC = pickByte(level, dataBuffer, tableD);
        baseBits = pickInt(level, dataBuffer, levelOffsets);
        randomSpan = pickShort(level, dataBuffer, levelWidths);
        if (level >= 25) {
            // This draw is discarded, but it still moves the random sequence forward, which
            // changes every later value from level 25 onward.
            Engine.randomSource.nextInt();
        }
        if (Engine.moveStep == 1) {
            // Modes 4..8 are reached through a second draw, and they cap pieceCount at 5. Above
            // bonusBase 89, modes 2 and 3 are rejected and drawn again.
            do {
                mode = Engine.randomRange(0, 4);
                if (mode == 4) {
                    mode += Engine.randomRange(0, 4);
                    pieceCount = Math.min(pieceCount, 5);
                }
            } while (Engine.bonusBase > 89 && (mode == 2 || mode == 3));
        } else if (level >= 25) {
            mode = Engine.randomRange(0, 1) == 0 ? 0 : 1;
        } else {
            mode = 0;
        }
        hitIndex = -1;
        int count = Engine.stateValues[2] = pieceCount;
        // Uses 90% of rangeC plus 1, but never less than rangeB+count+1 so that generateLayout has
        // room. For example, rangeC=80 gives 73.
        int spread = (rangeC * 90) / 100 + 1;
        if (spread < rangeB + count + 1) {
            spread = rangeB + count + 1;
        }
        int[] offsets = generateLayout(rangeB, spread, count);
        for (int i = 0; i < count; i++) {
            // Flips the sign when the draw is in 501..999, which happens with 499 chances in 1000.
            if ((Engine.randomSource.nextInt() & 0x7fffffff) % 1000 + 0 > 500) {
                offsets[i] = -offsets[i];
            }
        }
        for (int i = 0; i < count; i++) {
            Engine.stateValues[111 + i] = baseBits + ((Engine.randomSource.nextInt() & 0x7fffffff) % (randomSpan - 0) + 0 << 16);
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
            int speed = (Engine.randomSource.nextInt() & 0x7fffffff) % 432 + 24;
            int side = (Engine.randomSource.nextInt() & 0x7fffffff) % 1000 + 0 < 500 ? 0 : 1;
            int x = speed << 16;
            int y = 190 << 16;
            Engine.stateValues[3 + i] = x;
            Engine.stateValues[12 + i] = y;
            Engine.stateValues[57 + i] = y;
            if (rangeA > 0) {
                Engine.stateValues[21 + i] = (Engine.randomSource.nextInt() & 0x7fffffff) % ((-rangeA) * 2 - rangeA + 1) + rangeA + 1 << 16;
            } else {
                Engine.stateValues[21 + i] = 0;
            }
            Engine.stateValues[30 + i] = 130 + offsets[i] << 16;
            Engine.stateValues[66 + i] = Engine.stateValues[30 + i];
            Engine.stateValues[84 + i] = side;
            Engine.stateValues[75 + i] = 0;
            Engine.stateValues[93 + i] = 0;
            // A piece on side 0 starts in state 2, and a piece on side 1 starts in state 0.
            if (Engine.stateValues[84 + i] == 0) {
                Engine.stateValues[39 + i] = 2;
            } else {
                Engine.stateValues[39 + i] = 0;
            }
            Engine.stateValues[48 + i] = 0;
        }
        Engine.nextMode = 4;
        Engine.state = 4;
        flashing = false;
    }
}
