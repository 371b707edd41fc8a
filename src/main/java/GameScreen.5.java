/**
 * Runs a post-level results screen as a four-step phase handler: initialise, per-frame update,
 * draw, and teardown, chosen by the subState argument. All working state lives in GameCanvas
 * statics and the seven-slot GameCanvas.dataTableInts. Initialisation computes accuracy and
 * compares the level total with the stored best, saving a new record when it is reached. The
 * update step copies pendingKey into GameCanvas.subState at the start of each frame, so a step
 * chosen during one frame only takes effect on the next. The draw step reads that same subState to
 * pick which panels to show, and teardown clears the level selection.
 */
public final class GameScreen {
    public static final int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
    static int cheatDone = 15;
    public static int score;
    /**
     * True only when the total matched or beat a stored best that was above zero; step 3 uses it
     * to choose the special title text.
     */
    static boolean hasBonus;
    /**
     * Holds the stored best for the current level, read during initialisation; a value of zero
     * keeps hasBonus false even when the total ties it.
     */
    static int musicVol;
    /**
     * Set the first time the sliding panel reaches its stop position, so track 7 plays a single
     * time.
     */
    static boolean introShown;
    /**
     * Used by drawResultPanel as a growing slide offset for the score panels.
     */
    static int difficulty;

    public static void runPhase(int subState) {
        if (subState == 0) {
            // Slots: [0] step timer, [1] accuracy percent, [2] displayed counting total, [3]
            // count-up increment, [4] measured width of strings[82], [5] sound stage in step 2,
            // [6] sound timer.
            GameCanvas.dataTableInts = new int[7];
            GameCanvas.dataTableInts[0] = 0;
            GameCanvas.dataTableInts[2] = 0;
            GameCanvas.dataTableInts[3] = 1;


            // Clamping to zero gives the count-up and the record comparison a floor of zero.
            if (GameCanvas.penaltyTotal < 0) {
                GameCanvas.penaltyTotal = 0;
            }

            GameCanvas.dataTableInts[1] = 0;
            // Guards the division when no shots were recorded; 30 shots and 10 misses give
            // 100*30/40 = 75, truncated toward zero.
            if (GameCanvas.shotCount + GameCanvas.missCount > 0) {
                GameCanvas.dataTableInts[1] = 100 * GameCanvas.shotCount / (GameCanvas.shotCount + GameCanvas.missCount);
            }

            GameCanvas.panels[7].measureText(GameCanvas.strings[82]);
            GameCanvas.dataTableInts[4] = Sprite.textWidth;
            GameCanvas.pendingKey = 0;
            GameCanvas.dataTableInts[5] = 0;
            GameCanvas.dataTableInts[6] = 0;


            // The record slot index is chosenType*9 + chosenSub*3 + levelNumber, with ints stored
            // 4 bytes apart from 301; slots stay distinct only while chosenSub and levelNumber are
            // in 0..2. For example type 1, sub 2, level 0 gives index 15, at offset 361.
            musicVol = GameCanvas.getInt(301 + 4 * (GameCanvas.chosenType * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.levelNumber));
            hasBonus = GameCanvas.penaltyTotal >= musicVol && musicVol > 0;

            // A tie also counts, so an equal total rewrites both the int slot and the band byte at
            // the same index and saves at once.
            if (GameCanvas.penaltyTotal >= musicVol) {
                GameCanvas.setInt(301 + 4 * (GameCanvas.chosenType * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.levelNumber), GameCanvas.penaltyTotal);
                GameCanvas.setByte('\u0254' + (GameCanvas.chosenType * 3 * 3 + GameCanvas.chosenSub * 3 + GameCanvas.levelNumber), GameCanvas.scoreBand);
                GameCanvas.saveGame(true);
            }

            GameCanvas.resetSpriteState();
            GameCanvas.setTitleText("", "");
            GameCanvas.setBarRange(620, 780);
            GameCanvas.setScrollTarget(100, 1221);
            GameCanvas.setScrollDelta(100, 720);
            GameCanvas.enqueueSprite(0, 0);
            GameCanvas.startSpriteQueue();
            GameCanvas.setSpriteVisible(true);
        }

        if (subState == 1) {
            // Step changes made through pendingKey below are applied here on the following frame.
            GameCanvas.subState = GameCanvas.pendingKey;
            GameCanvas.stepScroll();
            switch (GameCanvas.subState) {
                case 0:
                    // Accumulates frame time; once it passes 2000 the timer resets and the screen
                    // moves to the counting step.
                    GameCanvas.dataTableInts[0] = (int) ((long) GameCanvas.dataTableInts[0] + GameCanvas.frameDelta);

                    if (GameCanvas.dataTableInts[0] > 2000) {
                        GameCanvas.dataTableInts[0] = 0;
                        GameCanvas.pendingKey = 1;
                    }
                    break;
                case 1:
                    // The increment grows by one each frame, so after n frames the shown total is
                    // n(n+1)/2 (1, 3, 6, 10…). Reaching penaltyTotal, or a key press while no
                    // transition runs, snaps the display to the exact total.
                    GameCanvas.dataTableInts[2] += GameCanvas.dataTableInts[3];
                    GameCanvas.dataTableInts[3]++;

                    if (GameCanvas.dataTableInts[2] >= GameCanvas.penaltyTotal
                            || ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0)) {
                        GameCanvas.dataTableInts[2] = GameCanvas.penaltyTotal;
                        GameCanvas.pendingKey = 2;
                        GameCanvas.playTrack(6);
                    }

                    break;
                case 2:
                    // Stage 0 plays track 1 once. Stage 1 waits until [6] reaches 1000 and then
                    // plays a band track: bands 0–1 get track 4, 2–3 get track 3, 4–5 get track 2,
                    // and any other band gets nothing.
                    if (GameCanvas.dataTableInts[5] == 0) {
                        GameCanvas.playTrack(1);
                        GameCanvas.dataTableInts[5] = 1;
                    } else if (GameCanvas.dataTableInts[5] == 1) {
                        GameCanvas.dataTableInts[6] = (int) ((long) GameCanvas.dataTableInts[6] + GameCanvas.frameDelta);
                        if (GameCanvas.dataTableInts[6] >= 1000 && GameCanvas.dataTableInts[5] == 1) {
                            GameCanvas.dataTableInts[5] = 2;
                            switch (GameCanvas.scoreBand) {
                                case 0:
                                case 1:
                                    GameCanvas.playTrack(4);
                                    break;
                                case 2:
                                case 3:
                                    GameCanvas.playTrack(3);
                                    break;
                                case 4:
                                case 5:
                                    GameCanvas.playTrack(2);
                            }
                        }
                    }

                    // [0] was reset on leaving step 0, so this second wait of more than 2000 times
                    // from the end of counting.
                    GameCanvas.dataTableInts[0] = (int) ((long) GameCanvas.dataTableInts[0] + GameCanvas.frameDelta);
                    if (GameCanvas.dataTableInts[0] > 2000) {
                        GameCanvas.dataTableInts[0] = 0;
                        GameCanvas.pendingKey = 3;
                    }

                    break;
                case 3:
                    // [0] is 0 when step 2 hands over and is incremented after setup, so the
                    // sprite and title setup runs only once.
                    if (GameCanvas.dataTableInts[0] == 0) {
                        GameCanvas.resetSpriteState();
                        if (hasBonus && (GameCanvas.scoreBand == 0 || GameCanvas.scoreBand == 1 || GameCanvas.scoreBand == 2)) {
                            GameCanvas.setTitleText("", GameCanvas.strings[625]);
                        } else {
                            // Picks one of three strings per band: 137 + 3*band + r, with r in
                            // 0..2. Masking with 255 keeps the random value non-negative before
                            // the modulo; band 2 with r = 1 gives strings[144].
                            GameCanvas.setTitleText("", GameCanvas.strings[137 + 3 * GameCanvas.scoreBand + (GameCanvas.random.nextInt() & 255) % 3]);
                        }

                        GameCanvas.setScrollTarget(100, 720);
                        byte spriteIndex;
                        // Band 0 queues sprites 3 and 6 and ends with 0; bands 1–2 queue 3 and end
                        // with 0; bands 3–4 queue 5 and end with 2; every other band queues 4 and
                        // ends with 1.
                        if (GameCanvas.scoreBand == 0) {
                            GameCanvas.enqueueSprite(3, 1);
                            GameCanvas.enqueueSprite(6, 1);
                            spriteIndex = 0;
                        } else if (GameCanvas.scoreBand != 1 && GameCanvas.scoreBand != 2) {
                            if (GameCanvas.scoreBand != 3 && GameCanvas.scoreBand != 4) {
                                GameCanvas.enqueueSprite(4, 1);
                                spriteIndex = 1;
                            } else {
                                GameCanvas.enqueueSprite(5, 1);
                                spriteIndex = 2;
                            }
                        } else {
                            GameCanvas.enqueueSprite(3, 1);
                            spriteIndex = 0;
                        }

                        GameCanvas.enqueueSprite(spriteIndex, 0);
                        GameCanvas.startSpriteQueue();
                        GameCanvas.setSpriteVisible(true);
                        GameCanvas.dataTableInts[0]++;
                    }

                    GameCanvas.pendingKey = 4;
                    break;
                case 4:
                    // Input counts only while transitionTimer is 0. Pending unlocks send the
                    // screen to step 6 to show them; otherwise the screen is popped, returning at
                    // once when saveData[584] is 1.
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                        if (GameCanvas.checkUnlocks()) {
                            GameCanvas.pendingKey = 6;
                        } else {
                            if (GameCanvas.saveData[584] == 1) {
                                GameCanvas.popScreen();
                                return;
                            }

                            if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                                GameCanvas.popScreen();
                            }
                        }
                    }
                    break;
                case 5:
                    if (GameCanvas.updateMenuState()) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 6:
                    if ((GameCanvas.heldKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.transitionTimer == 0) {
                        GameCanvas.popScreen();
                    }
                    break;
                case 7:
                    // Step 7 switches to the menu layout: it sets phase 2 and queues sprites 7, 8
                    // and 0. It then hands over to step 5, which pops the screen once
                    // updateMenuState returns true.
                    GameCanvas.blinkPhase = 0;
                    GameCanvas.pendingKey = 5;
                    GameCanvas.phase = 2;
                    GameCanvas.resetSpriteState();
                    GameCanvas.setBarRange(6, 181);
                    GameCanvas.setScrollTarget(0, 720);
                    GameCanvas.setScrollDelta(100, 720);
                    GameCanvas.enqueueSprite(7, 1);
                    GameCanvas.enqueueSprite(8, 1);
                    GameCanvas.enqueueSprite(0, 0);
                    GameCanvas.startSpriteQueue();
            }
        }

        if (subState == 2) {
            // Steps 0–4 share the stats panel, and its parts build up: the total label and the
            // counting number appear from step 1, the band badge from step 2.
            if (GameCanvas.subState <= 4) {
                GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[33]);
                GameCanvas.graphics.setColor(GameCanvas.spareCounterB);
                GameCanvas.graphics.fillRect(0, 85, 480, 147);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(0, 86, 480, 1);
                GameCanvas.graphics.fillRect(0, 230, 480, 1);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[79], 90, 106, 0);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[80], 90, 148, 0);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[81], 90, 190, 0);
                GameCanvas.panels[0].drawNumber(GameCanvas.graphics, GameCanvas.shotCount, 360, 106, 24);
                GameCanvas.panels[0].drawNumber(GameCanvas.graphics, GameCanvas.missCount, 360, 148, 24);
                GameCanvas.panels[0].drawNumber(GameCanvas.graphics, GameCanvas.dataTableInts[1], 360, 190, 24);
                GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, "%", 361, 190, 0);
                if (GameCanvas.subState >= 1) {
                    GameCanvas.panels[0].drawTextWrapped(GameCanvas.graphics, GameCanvas.strings[82], 120, 266, 17);
                    GameCanvas.panels[0].drawNumber(GameCanvas.graphics, GameCanvas.dataTableInts[2], 120, 297, 17);
                    GameCanvas.graphics.setColor(GameCanvas.spareCounterA);
                    // Centres the underline on x = 120 by subtracting half the measured label
                    // width; a width of 80 spans x 80 to 160.
                    GameCanvas.graphics.fillRect(120 - (GameCanvas.dataTableInts[4] >> 1) + 0, 292, GameCanvas.dataTableInts[4], 1);
                }

                if (GameCanvas.subState >= 2) {
                    // Band 0 draws glyph 1 in palette 1 on its own. Other bands draw base glyph 0,
                    // then glyph band-1 from groupCSprites[0] at the same point.
                    if (GameCanvas.scoreBand == 0) {
                        GameCanvas.groupCSprites[1].setPalette(1);
                        GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.graphics, 1, 360, 292, 0, 0, 0);
                    } else {
                        GameCanvas.groupCSprites[1].setPalette(0);
                        GameCanvas.groupCSprites[1].drawGlyph(GameCanvas.graphics, 0, 360, 292, 0, 0, 0);
                        GameCanvas.groupCSprites[0].drawGlyph(GameCanvas.graphics, GameCanvas.scoreBand - 1, 360, 292, 0, 0, 0);
                    }
                }
            } else if (GameCanvas.subState != 5 && GameCanvas.subState != 7) {
                if (GameCanvas.subState == 6) {
                    GameCanvas.drawMessage(GameCanvas.graphics, "");
                    GameCanvas.drawResultScreen();
                }
            } else {
                GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[34]);
                GameCanvas.drawScreen();
            }

            if (GameCanvas.subState != 5) {
                GameCanvas.drawTitleBar(GameCanvas.graphics, GameCanvas.chosenType, 170);
            }

            // The blinking prompt appears from step 3 on, matching when step 4 starts accepting
            // input.
            if (GameCanvas.subState != 5 && GameCanvas.subState >= 3) {
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.drawBlinkText(GameCanvas.panels[0], 240, 449, 17);
            }
        }

        if (subState == 3) {
            // Sets the level selection to -1 and hides the sprites started during initialisation.
            GameCanvas.gameMode = -1;
            GameCanvas.chosenType = -1;
            GameCanvas.chosenSub = -1;
            GameCanvas.levelNumber = -1;
            GameCanvas.setSpriteVisible(false);
        }

    }

    /**
     * Draws up to two score panels that slide left as difficulty grows. present draws the left
     * panel, withBar draws the right one, and variant swaps in panels[19] for the bar.
     */
    private static void drawResultPanel(boolean present, boolean withBar, boolean variant) {
        Sprite bar = GameCanvas.panels[2];
        // The offset stays 0 until difficulty passes 33.
        int barOffset = difficulty - 33;
        if (variant) {
            bar = GameCanvas.panels[19];
        }

        if (barOffset < 0) {
            barOffset = 0;
        }

        // Grows only while [14]+[15] equals [13], and stops once difficulty reaches 480. Traced: 0
        // becomes 1, and 100 becomes 100 + (20*20/33 = 12) + 1 = 113, so the slide speeds up.
        if (GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15] == GameCanvas.dataTableInts[13] && difficulty < 480) {
            difficulty += (difficulty * 20 / 100) * 20 / 33 + 1;
        }

        int step;
        if (present) {
            step = 120 - barOffset;
            GameCanvas.drawMenuItem(step, 190, GameCanvas.dataTableInts[14], false, variant);
        }

        if (withBar) {
            // The right panel starts at x 360 and stops at 240; the first time it stops, track 7
            // plays once, guarded by introShown.
            step = 360 - barOffset;
            if (step < 240) {
                step = 240;
                if (!introShown) {
                    introShown = true;
                    GameCanvas.playTrack(7);
                }
            }

            // Once [14] reaches [13] the panel shows the combined value as a menu item. Otherwise
            // it draws a bar, using glyph 3 + value/10 with the value capped at 100: 47 gives
            // glyph 7 and the text "47%", and negative values print as 0%.
            if (GameCanvas.dataTableInts[14] >= GameCanvas.dataTableInts[13]) {
                GameCanvas.drawMenuItem(step, 190, GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15], false, variant);
            } else {
                int step2;
                if ((step2 = GameCanvas.dataTableInts[14] + GameCanvas.dataTableInts[15]) > 100) {
                    step2 = 100;
                }

                bar.drawGlyph(GameCanvas.graphics, 0, step, 190, 0, 0, 0);
                bar.drawGlyph(GameCanvas.graphics, 3 + step2 / 10, step, 190, 0, 0, 0);
                GameCanvas.panels[0].setPalette(6);
                GameCanvas.groupCSprites[1].drawTextWrapped(GameCanvas.graphics, "" + (step2 > 0 ? step2 : 0) + "%", step, 182, 17);
            }
        }

        // In step 4 the centre glyph shows only on every third value of [10], and only while
        // difficulty is still 0.
        if (GameCanvas.subState == 4 && GameCanvas.dataTableInts[10] % 3 == 0 && difficulty == 0) {
            GameCanvas.panels[10].setPalette(0);
            GameCanvas.panels[10].drawGlyph(GameCanvas.graphics, 2, 240, 190, 0, 0, 0);
        }

    }

    /**
     * Maps each value to a group of five with (x+1)/5 - 1, so 0–3 give -1, 4–8 give 0, and 9–13
     * give 1. It is true when [14]'s group is lower than [13]'s and [13] is at least 4; for
     * example [14] = 3 and [13] = 9 give -1 < 1, which is true.
     */
    private static boolean isProgressBehind() {
        int nextRequired = (GameCanvas.dataTableInts[14] + 1) / 5 - 1;
        int completed = (GameCanvas.dataTableInts[13] + 1) / 5 - 1;
        if (nextRequired < completed && completed > -1) {
            return true;
        } else {
            return false;
        }
    }

}
