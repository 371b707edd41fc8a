public final class LevelGame {

    public static String pathSeparator = "/";                          // separator for resource paths
    static byte[] dataBuffer;                                                     // raw byte data from resources
    static boolean paused3;
    public static final String[] keyLabels2 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};  // keypad labels
    static final int[][] colorTable;                      // colour indices available for each item type
    static long elapsedTicks = 0L;                           // total ticks elapsed in level screen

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

    // Input handling
    static int pendingMode;                        // pending mode for input handling
    static int targetValue;                       // target numeric value the player has to type
    static String hintText;        // question text shown during numeric input
    static int[] groupMask;                          // 4x4 grid marking which slots are taken

    // Digits typed as the answer
    static String inputBuffer;
    static int savedState;
    static int savedSubState;
    static boolean unusedFlag;
    static int menuIndex = 0;
    static int menuScroll = 0;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static byte[] extraData;
    static int frameStep = 62;                        // milliseconds per game frame
    static int targetIndex = -1;                      // index of the correct bubble
    static int pendingIndex = -1;                       // index of the wrongly picked bubble, -1 if none
    static int frameCount = 0;                      // bubble highlighted as the correct one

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

    static int goalType;                         // which stat to ask for (0-3), -1 = none
    static int goalCount;                        // number of items placed on the board

    // Builds the jump paths and assigns numbers to the bubbles
    private static void layoutBubbles() {
        short p = 0; // index in pathYs
        // random position index per bubble
        int[] pathAssignment = randomIndices(0, Game.vars[2], Game.vars[2]);
        // Shuffle displayIndex 0-8 using random swaps
        int[] shuffledIndices = new int[9];
        for (int i = 0; i < shuffledIndices.length; i++) {
            shuffledIndices[i] = i;
        }
        //random swap

        for (int i = 0; i < 50; i++) {
            int a = Game.randomInt(0, shuffledIndices.length - 1);
            int b = Game.randomInt(0, shuffledIndices.length - 1);
            int temp = shuffledIndices[a];
            shuffledIndices[a] = shuffledIndices[b];
            shuffledIndices[b] = temp;
        }
        // In question modes 4 and up the first bubble is given a fixed number; these swaps walk
        // each slot against the later ones while it holds 3, 6, 7 or 8.
        if (mode >= 4) {
            for (int i = 0; i < shuffledIndices.length; i++) {
                int j = i + 1;
                // Cari angka aman (bukan 3, 6, 7, 8) untuk ditukar posisi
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

        for (int i = 0; i < Game.vars[2]; i++) {
            pathStarts[i] = p;
            // Flips the stored speed to negative so the loop below records a rise; the loop leaves
            // it at zero or above, the value the next round flips again.
            Game.vars[30 + i] = -Game.vars[30 + i];// start moving upward

            // 356 is the waterline; the bubble starts one radius above it, 18 for kind 0 and 24
            // otherwise.
            int centerY = 356 << 16;
            int radius = (Game.vars[84 + i] == 0) ? 18 << 16 : 24 << 16; // start offset from the waterline
            int accumY = centerY - radius;
            // Samples the rise one frame at a time in 16.16 fixed point; speed gains
            // vars[111+i]*frameStep/1000 per frame, so the loop ends once that term has turned the
            // upward speed non-negative. pathYs must hold every sample of every bubble.
            do {
                pathYs[p] = (short) (accumY >> 16);
                Game.vars[30 + i] += Game.vars[111 + i] * frameStep / 1000;
                accumY += Game.vars[30 + i] * frameStep / 1000;
                p++;
            } while (Game.vars[30 + i] < 0); // record the rise while the speed is upward
            pathEnds[i] = (short) (p - 1);
            // Parks the bubble at a random point of its rise: pathAssignment[i] (0..count-1)
            // scales the rise length, e.g. start 0, end 40, count 4, assignment 2 gives index 20.
            Game.vars[75 + i] = pathStarts[i] + pathAssignment[i] * (pathEnds[i] - pathStarts[i]) / Game.vars[2];
            Game.vars[12 + i] = pathYs[Game.vars[75 + i]] << 16;
        }

        // --- Bubble placement ---
        targetIndex = -1; // reset target
        int best = 999;
        int worst = -999;
        int bestG = 999;
        int worstG = -999;
        for (int i = 0; i < Game.vars[2]; i++) {
            Game.vars[102 + i] = shuffledIndices[i];
            int radius = (Game.vars[84 + i] == 0) ? 18 : 24;

            // Modes 0-3 pick the answer by geometry or number: 0 the highest peak, 1 the lowest
            // peak, 2 the largest number, 3 the smallest. A later bubble only replaces the target
            // when strictly better, so ties keep the earlier one.
            if (mode == 0 && pathYs[pathEnds[i]] - radius < best) {
                best = pathYs[pathEnds[i]] - radius;
                targetIndex = i;
            } else if (mode == 1 && pathYs[pathEnds[i]] + radius > worst) {
                worst = pathYs[pathEnds[i]] + radius;
                targetIndex = i;
            } else if (mode == 2 && Game.vars[102 + i] > worstG) {
                worstG = Game.vars[102 + i];
                targetIndex = i;
            } else if (mode == 3 && Game.vars[102 + i] < bestG) {
                bestG = Game.vars[102 + i];
                targetIndex = i;
            } else if (i == 0) {
                if (mode == 4) {
                    targetIndex = i;
                    Game.vars[102 + i] = 0;
                } else if (mode == 7) {
                    targetIndex = i;
                    Game.vars[102 + i] = 5;
                } else if (mode == 8) {
                    targetIndex = i;
                    Game.vars[102 + i] = 4;
                } else if (mode == 6) {
                    targetIndex = i;
                    Game.vars[102 + i] = 2;
                } else if (mode == 5) {
                    targetIndex = i;
                    Game.vars[102 + i] = 1;
                }
                // Avoid a duplicate: the slot holding the forced value takes the first one instead
                for (int j = 1; j < shuffledIndices.length; j++) {
                    if (shuffledIndices[j] == Game.vars[102 + i]) {
                        shuffledIndices[j] = shuffledIndices[0];
                        break;
                    }
                }
            }
        }
    }

    // Draw game screen
    private static void render() {
        Game.sprites[2].drawFrame(Game.canvasGraphics, 0, 0, 348, 0, 0, 0);
        if (Game.state == 4) {
            Game.drawGauge(0, 450, 184, 16, 5);
        }
        int prevClipX = Game.canvasGraphics.getClipX();
        int prevClipY = Game.canvasGraphics.getClipY();
        int prevClipW = Game.canvasGraphics.getClipWidth();
        int prevClipH = Game.canvasGraphics.getClipHeight();

        Game.canvasGraphics.setClip(0, 106, 480, 250);  // area above the waterline, Y 106-356

        int i;
        for (i = 0; i < Game.vars[2]; i++) {
            if (Game.vars[39 + i] != -1) {
                int cx = (Game.vars[3 + i] >> 16);
                int cy = (Game.vars[12 + i] >> 16);
                int depth2 = 12 + Game.vars[102 + i];
                if (Game.vars[84 + i] == 0) {
                    depth2 = 21 + Game.vars[102 + i];
                }

                // bubble image
                int depth = Game.vars[48 + i] % Game.sprites[0].getFrameCount(Game.vars[39 + i]);
                Game.sprites[0].drawAnimation(Game.canvasGraphics, Game.vars[39 + i], depth, cx, cy, 0, 0, 0);

                // animation 4 has no visible number
                if (Game.vars[39 + i] != 4) {
                    Game.sprites[0].drawFrame(Game.canvasGraphics, depth2, cx, cy, 0, 0, 0);
                    if (Game.state == 4) {
                        Game.addButton(i + 10, cx - 35, cy - 34, 70, 69, 1, 49 + Game.vars[102 + i]);
                        System.out.println("x - (bubbleWidth >> 1)::" + (cx - 35));
                        System.out.println("y - (bubbleHeight >> 1)::" + (cy - 34));
                    }
                }

                // The highlight flickers by toggling the sprite transform with the low bit of
                // elapsedTicks.
                if (i == frameCount) {
                    if (Game.vars[39 + i] < 4) {  // not already popping
                        Game.sprites[1].setTransform((int) (0 + (elapsedTicks & 1)));
                        Game.sprites[1].drawAnimation(Game.canvasGraphics, Game.vars[39 + i], depth, cx, cy, 0, 0, 0);
                    }
                } else if (i == pendingIndex) {
                    Game.sprites[1].setTransform((int) (2 + (elapsedTicks & 1)));
                    Game.sprites[1].drawAnimation(Game.canvasGraphics, Game.vars[39 + i], depth, cx, cy, 0, 0, 0);
                }
            }
        }
        // Second pass draws the reflection below the waterline: y is mirrored about 356 and the
        // sprite transform is set to 1, then restored after.
        Game.canvasGraphics.setClip(0, 348, 480, 37);
        int oldTransform = Game.sprites[0].getTransform();
        Game.sprites[0].setTransform(1);
        for (i = 0; i < Game.vars[2]; i++) {
            if (Game.vars[39 + i] != -1) {
                int cx = (Game.vars[3 + i] >> 16);
                // E.g. a bubble at y 300 reflects to 412.
                int cy = 356 + (356 - (Game.vars[12 + i] >> 16));

                // mirrored image in the water
                int depth = Game.vars[48 + i] % Game.sprites[0].getFrameCount(Game.vars[39 + i]);
                Game.sprites[0].drawAnimation(Game.canvasGraphics, Game.vars[39 + i], depth, cx, cy, 0, 0, 0);
                int depth2 = 12 + Game.vars[102 + i];
                if (Game.vars[84 + i] == 0) {
                    depth2 = 21 + Game.vars[102 + i];
                }
                if (Game.vars[39 + i] != 4) {
                    Game.sprites[0].drawFrame(Game.canvasGraphics, depth2, cx, cy, 2, 0, 0);
                }
                if (Game.vars[39 + i] != -1) {
                    if (Game.vars[39 + i] != 4) {
                        if (Game.vars[75 + i] == pathStarts[i]) {
                            Game.vars[39 + i] = Game.vars[84 + i] == 0 ? 3 : 1;   // back at the path start: landing animation
                            Game.vars[48 + i] = 0;
                        }
                    }
                }
            }
        }
        Game.sprites[0].setTransform(oldTransform);
        Game.canvasGraphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        // advance animation frame for each visible bubble
        for (i = 0; i < Game.vars[2]; i++) {
            if (Game.vars[39 + i] != -1) {
                int frame = Game.vars[48 + i];
                frame++;
                // At the end of an animation a popping bubble (4) disappears for good (-1); any
                // other returns to its idle loop, 2 for kind 0 and 0 otherwise.
                if (frame >= Game.sprites[0].getFrameCount(Game.vars[39 + i])) {
                    if (Game.vars[39 + i] == 4) {
                        Game.vars[39 + i] = -1;  // hide bubble
                    } else {
                        Game.vars[39 + i] = Game.vars[84 + i] == 0 ? 2 : 0;
                    }
                    frame = 0;        // loop back
                }
                Game.vars[48 + i] = frame;
            }
        }

        String hint = getHintText();  // text below board
        final int bright = 740;

        showMessage(hint, bright);
    }

    // Build the hint text based on current mode
    private static String getHintText() {
        switch (mode) {
            case 0:
                return Game.colorTags[224];
            case 1:
                return Game.colorTags[225];
            case 2:
                return Game.colorTags[226];
            case 3:
                return Game.colorTags[227];
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                String value = buildHintSuffix();
                return Game.replaceToken(Game.colorTags[228], "%1", value);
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
        return "^" + Integer.toHexString(tagB) + Game.colorTags[tagA] + "^" + Integer.toHexString(6);
    }

    // Screen handler: phase 0 loads, 1 updates, 2 draws, 3 releases
    private static void updateBubbles() {
        for (int i = 0; i < Game.vars[2]; i++) {
            if (Game.vars[39 + i] != -1) {
                int step;
                // walk the path up, then back down
                if ((step = Game.vars[75 + i]) > pathEnds[i]) {
                    step = pathEnds[i] + pathEnds[i] - step + 1;
                }
                Game.vars[12 + i] = pathYs[step] << 16;
                // After a full rise and fall the counter returns to the path start; render()
                // treats that index as a landing and starts the landing animation.
                if (Game.vars[75 + i] >= pathStarts[i] + (pathEnds[i] - pathStarts[i]) * 2) {
                    Game.vars[75 + i] = pathStarts[i];
                } else {
                    Game.vars[75 + i]++;
                }
                // bounce off the screen edges
                if (Game.vars[3 + i] >> 16 < 24) {
                    Game.vars[3 + i] = 24 << 16;
                    Game.vars[21 + i] = -Game.vars[21 + i];
                } else if (Game.vars[3 + i] >> 16 > 456) {
                    Game.vars[3 + i] = 456 << 16;
                    Game.vars[21 + i] = -Game.vars[21 + i];
                }
                Game.vars[3 + i] += Game.vars[21 + i] * frameStep / 1000;
            }
        }
        int picked = -1;
        for (int i = 0; i < Game.vars[2]; i++) {
            // Key bit 2<<n picks the bubble numbered n; once hitIndex is set, no further pick is
            // taken this round.
            if ((Game.keysPressed & 2 << Game.vars[102 + i]) != 0 && hitIndex == -1) {
                Game.keyTimer = 0;
                picked = i;
                break;
            }
        }
        if (picked >= 0) {
            hitIndex = picked;
            if (picked == targetIndex) {
                Game.setAnswerResult(true);
                Game.nextState = 5;
                Game.state = 5;
                pendingIndex = -1;
            } else {
                Game.setAnswerResult(false);
                Game.nextState = 6;
                Game.state = 6;
                pendingIndex = picked;
            }
            // frameCount marks the correct bubble for highlighting in both win and lose, and
            // pendingIndex marks a wrong pick.
            frameCount = targetIndex;
            for (int i = 0; i < Game.vars[2]; i++) {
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
                if (flashIndex != targetIndex && flashIndex != hitIndex) {
                    Game.vars[39 + flashIndex] = 4;
                    Game.vars[48 + flashIndex] = 0;
                }
            }
        }
    }

    // Screen handler: phase 0 loads, 1 updates, 2 draws, 3 releases
    public static void update2(int phase) {
        if (phase == 0) {
            Game.vars = new int[120];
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
            Game.resetScreen();
            Game.vars[0] = 0;
            Game.initVars(2, 0);
            Game.vars[1] = 3999;
        }
        if (phase == 1) {
            elapsedTicks++;
            Game.state = Game.nextState;
            // The interrupt check and common update are skipped while already paused, so a pause
            // can't re-enter itself.
            if (Game.state != 1) {
                if (Game.checkInterrupt(true)) {
                    Game.nextState = 1;
                    Game.state = 1;
                    Game.vars[1] = 0;
                    Game.setSoftkeys(-5, -5);
                    Game.pauseSounds();
                }
                Game.updateCommon();
            }
            switch (Game.state) {

                case 0:
                    if (Game.updateIntro()) {
                        Game.nextState = 2;
                    }
                    break;

                case 1:
                    Game.vars[1] += Game.frameTime;
                    // Leaves the pause after 1.5 seconds or on any key.
                    if (Game.vars[1] >= 1500 || (Game.keysPressed | Game.keysHeld) != 0) {
                        Game.resumeFromInterrupt();
                    }
                    break;

                case 2:
                    if (Game.updateTransition()) {
                        Game.nextState = 3;
                    }
                    break;

                // Each new round rebuilds the board and paths; frameCount and pendingIndex clear
                // so no old highlight carries over.
                case 3:        // prepare a new round
                    generateLevel3();
                    layoutBubbles();
                    Game.roundCounter = 0;
                    Game.nextState = 4;
                    frameCount = -1;
                    pendingIndex = -1;
                    break;

                case 4:        // waiting for the player's pick
                    if (Game.softkeyPressed) {
                        Game.openMenu(5);
                    }
                    updateBubbles();
                    break;

                case 5:        // win
                case 6:        // lose
                    updateBubbles();
                    if (Game.updateResult()) {
                        Game.nextState = 3;
                    }
                    break;
            }
        }
        if (phase == 2) {

            Game.drawTitle(Game.canvasGraphics, Game.colorTags[9]);
            Game.drawBackground();
            // As written this draws via the first branch for states 0, 1 and 2, and render()
            // otherwise.
            if (Game.state == 2 || Game.state == 1 || Game.state == 0 && Game.state != 5 && Game.state != 6) {
                if (Game.state == 1) {
                    render();
                    Game.drawInterrupt();
                } else if (Game.state == 0) {
                    Game.drawIntro();

                } else {
                    Game.drawTransition(Game.transitionStep);
                }
            } else {
                render();
            }
            boolean won;
            if (Game.state == 5) {
                won = true;
                Game.drawResult(won);
            } else if (Game.state == 6) {
                won = false;
                Game.drawResult(won);
            }
            if (Game.state > 0) {
                Game.drawSoftkeys();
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
        if ((Game.keysPressed & 1) != 0) {
            return "0";
        }
        if ((Game.keysPressed & 2) != 0) {
            return "1";
        }
        if ((Game.keysPressed & 4) != 0) {
            return "2";
        }
        if ((Game.keysPressed & 8) != 0) {
            return "3";
        }
        if ((Game.keysPressed & 16) != 0) {
            return "4";
        }
        if ((Game.keysPressed & 32) != 0) {
            return "5";
        }
        if ((Game.keysPressed & 64) != 0) {
            return "6";
        }
        if ((Game.keysPressed & 128) != 0) {
            return "7";
        }
        if ((Game.keysPressed & 256) != 0) {
            return "8";
        }
        if ((Game.keysPressed & 512) != 0) {
            return "9";
        }
        return "";
    }

    private static void setMode(int nextState) {
        Game.nextState = nextState;
        pendingMode = -1;
    }

    private static void handleInput() {
        // Mask 0x3FF covers the ten digit keys only.
        if ((Game.keysPressed & 0x3FF) != 0) {
            inputBuffer += getKeyDigit();
            int att = Integer.parseInt(inputBuffer);
            if (att == targetValue) {
                Game.setAnswerResult(true);
                setMode(7);
            } else if ((att < 10 && targetValue < 10) || (att < 10 && (targetValue > 10 && targetValue / 10 != att)) || (att >= 10 && targetValue >= 10)) {
                Game.setAnswerResult(false);
                setMode(8);
            }
        }
        if (Game.softkeyPressed) {
            Game.openMenu(7);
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
        Game.roundCounter = 0;
        reset();
        goalType = goalLimits[Game.level] - 1;
        goalCount = bubbleTotals[Game.level];
        // Each bubble takes a distinct cell of a 4x4 grid; groupMask[col] keeps one bit per row,
        // so goalCount must not exceed 16 or the search never ends.
        for (int i = 0; i < goalCount; i++) {
            int row, col;
            do {
                row = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
                col = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
            } while ((groupMask[col] & (1 << row)) != 0);
            groupMask[col] |= (1 << row);
            do {
                bubbleType[i] = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 3;
            } while (!((bubbleType[i] == 0 || bubbleType[i] == 1))
                    || (bubbleType[i] == 0 && hasTypeZero[Game.level] == 0)
                    || (bubbleType[i] == 1 && hasTypeOne[Game.level] == 0)
                    || (bubbleType[i] == 2 && hasTypeTwo[Game.level] == 0));
            // Picks a random entry from colorTable for the bubble's type; the -1 and +1 cancel, so
            // any index in the row can come out.
            bubbleColor[i] = 0 + colorTable[bubbleType[i]][0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % colorTable[bubbleType[i]].length - 1 - 0 + 1];
            // Group is 0 to groupLimits-1; groupLimits must be at least 1.
            bubbleGroup[i] = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % (groupLimits[Game.level] - 1 - 0 + 1);
            do {
                bubbleSpecial[i] = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 8;
            } while ((bubbleSpecial[i] == 3 && col == 3)
                    || (bubbleSpecial[i] == 6 && hasSpecialSix[Game.level] == 0)
                    || (bubbleSpecial[i] == 1 && hasColorOne[Game.level] == 0)
                    || (bubbleSpecial[i] == 2 && hasColorTwo[Game.level] == 0)
                    || (bubbleSpecial[i] == 3 && hasSpecialThree[Game.level] == 0)
                    || (bubbleSpecial[i] == 4 && hasSpecialFour[Game.level] == 0)
                    || (bubbleSpecial[i] == 5 && hasSpecialFive[Game.level] == 0)
                    || (bubbleSpecial[i] == 7 && hasSpecialSeven[Game.level] == 0));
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
                    idx = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 3;
                } while (typeCounts[idx] <= 0);
                hintText = Game.colorTags[278 + idx];
                targetValue = typeCounts[idx];
                break;
            case 1:
                do {
                    idx = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 16;
                } while (colorCounts2[idx] <= 0);
                hintText = Game.colorTags[259 + idx];
                targetValue = colorCounts2[idx];
                break;
            case 2:
                do {
                    idx = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 4;
                } while (groupCounts[idx] <= 0);
                hintText = Game.colorTags[275 + idx];
                targetValue = groupCounts[idx];
                break;
            case 3:
                do {
                    idx = 0 + (Game.randomSource.nextInt() & Integer.MAX_VALUE) % 8;
                } while (specialCounts[idx] <= 0);
                hintText = Game.colorTags[281 + idx];
                targetValue = specialCounts[idx];
                break;
        }
        // Empty buffer so handleInput starts a fresh answer.
        inputBuffer = "";
    }

}
