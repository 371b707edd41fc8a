// Ball-and-bar mini game: level setup, per-frame state machine, 16.16 fixed-point helpers
// and drawing of the option list.
public final class LevelGame {

   public static String resourcePath = "/";
   static long startTime = 0L;
   public static final String[] KEY_LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#"};
   static int inputCursor = 0;
   static String inputText = "";
   static long lastKeyTime = 0L;
   static int gridSize;
   static int[] gridValues;
   static boolean[][] gridFlags;
   static int[] rowSums;
   static int[] columnSums;
   static int[] rowTargets;
   static int[] columnTargets;
   static int moveCount;
   static int[][] cellGrid;
   static int[] pathCells;
   static int cursorX;
   static int cursorY;
   static int[][] savedGrid;
   static int selectionX;
   static int selectionY;
   static int hintCount = 0;
   static byte[] gridSizes;
   static byte[] gridTargets;
   static byte[] gridLayouts;
   static byte[] gridSolutions;
   static final int[] PIECE_COLORS = {16711680, 65280, 255, 16776960, 16711935, 16744448};
   static int[] colorOrder;
   static int colorCount;
   static byte[] ringSteps;
   static byte[] minScales;
   static byte[] maxScales;
   static byte[] baseSizes;
   static byte[] scaleSteps;
   static byte[] spinSpeeds;
   static byte[] velocities;
   static byte[] hintLimits;
   static byte[] pauseLimits;
   static byte[] segmentRanges;
   static int ballX;
   static int ballY;
   static int velX;
   static int velY;
   static int ballRadius;
   static int ballSize;
   static int scaleStep;
   static int maxScale;
   static int minScale;
   static int segmentCount;
   static int angle;
   static int spinSpeed;
   static int[][] shapeA;
   static int centerX;
   static int centerY;
   static int pivotX;
   static int lineWidth;
   static int pointCount;
   static int ringStep;
   static int maxRadius;
   static int minRadius;
   static int[][] shapeB;
   static boolean movingRight;
   static boolean scalingUp;
   static boolean reverseSpin;
   static int baseAngle;
   static int hintLimit;
   static int pauseLimit;
   static int phaseTick;
   static int frameTicks;
   static boolean roundActive;
   public static int angleStep;
   static int stringCount;
   static Object[] entryValues;
   static int[] entryTypes;
   static long[] entryKeys;
   static Sprite activeSprite;
   static int textColor;
   static Sprite normalSprite;
   static int normalTextColor;
   static Sprite selectedSprite;
   static int selectedTextColor;
   static int arrowMode;
   static int cellWidth;
   static int cellHeight;
   static int cellGap;
   static int panelY;
   static int panelX;
   static int selectedBorderColor;
   static int cellColor;
   static int normalBorderColor;
   static int bandColor;
   static int bandHeight;
   static int selectedIndex;
   static int layoutMode;

   private static void drawThickLine(int x1, int y1, int x2, int y2, int width) {
      if (width == 1) {
         GameCanvas.canvasGraphics.drawLine(x1, y1, x2, y2);
      } else {
         // Both endpoints swap together so the segment itself is unchanged and only its
         // orientation is normalised.
         if (x1 > x2) {
            int xTemp = x1;
            x1 = x2;
            x2 = xTemp;
            int yTemp = y1;
            y1 = y2;
            y2 = yTemp;
         }

         int xDiff = x2 - x1;
         int yDiff;
         // Halve the vector until its squared length fits the fixed-point range.
         for(yDiff = y2 - y1; xDiff * xDiff + yDiff * yDiff > 32767; yDiff /= 2) {
            xDiff /= 2;
         }

         int length = sqrtFixed(toFixed(xDiff * xDiff + yDiff * yDiff));
         // The offset is half the width scaled by the unit direction. For width 4 and (75, 100),
         // this gives x 1.2 -> 1 and y 1.6 -> 2.
         int xOffset = roundFixed(divideFixed(multiplyFixed(divideInts(width, 2), toFixed(xDiff)), length));
         int yOffset = roundFixed(divideFixed(multiplyFixed(divideInts(width, 2), toFixed(yDiff)), length));
         // Swapping the offsets and negating one turns the direction into its perpendicular, which
         // gives the edges of the thick line.
         int halfWidth = toInt(yOffset);
         int halfHeight = -toInt(xOffset);
         drawQuad(x1 + halfWidth, y1 + halfHeight, x1 - halfWidth, y1 - halfHeight, x2 + halfWidth, y2 + halfHeight, x2 - halfWidth, y2 - halfHeight);
         // Round caps are drawn at both ends to cover the square corners of the quad.
         GameCanvas.canvasGraphics.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
         GameCanvas.canvasGraphics.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
      }

   }

   private static void drawQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
      int[] xs = new int[4];
      int[] ys = new int[4];
      xs[0] = x0;
      xs[1] = x1;
      xs[2] = x2;
      xs[3] = x3;
      ys[0] = y0;
      ys[1] = y1;
      ys[2] = y2;
      ys[3] = y3;

      // Sort the corners by y before splitting the quad into two triangles.
      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 3 - i; ++j) {
            if (ys[j + 1] < ys[j]) {
               int yTemp = ys[j];
               int xTemp = xs[j];
               ys[j] = ys[j + 1];
               ys[j + 1] = yTemp;
               xs[j] = xs[j + 1];
               xs[j + 1] = xTemp;
            }
         }
      }

      // The three highest corners form one triangle. Which triangle covers the rest depends on
      // whether corners 0/1 and 2/3 lean the same way.
      GameCanvas.canvasGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
      if (xs[1] <= xs[0] && xs[3] <= xs[2] || xs[0] <= xs[1] && xs[2] <= xs[3]) {
         GameCanvas.canvasGraphics.fillTriangle(xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
      } else {
         GameCanvas.canvasGraphics.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3]);
      }

   }

   private static void setNextMode(int mode) {
      GameCanvas.nextGameState = mode;
      // Set to -1 so the increment at the start of the next update makes the first frame of the
      // new mode tick 0.
      phaseTick = -1;
   }

   private static boolean isInsideBar() {
      // 102943 is pi/2 in 16.16 fixed point.
      int insideAngle = divideFixed(multiplyFixed(toFixed(segmentCount - 2), 102943),
            toFixed(segmentCount));
      int insideWidth = toInt(divideFixed(toFixed(ballSize), cosFixed(insideAngle)));
      int insideLeft = ballRadius + ballSize / 2;
      int insideRight = ballRadius - insideWidth / 2;
      // True only when the whole bar span, pivotX +/- lineWidth/2, lies between ballRadius -
      // insideWidth/2 and ballRadius + ballSize/2.
      return pivotX - lineWidth / 2 >= insideRight && pivotX + lineWidth / 2 <= insideLeft;
   }

   private static void updateBar() {
      if (GameCanvas.soundPending) {
         GameCanvas.playSound(7);
      }

      // The timer is rewritten every frame, so it never advances on its own here.
      GameCanvas.setTimer(0, frameTicks);
      if ((GameCanvas.heldKeys & 262176) != 0) {
         int nextState;
         if (isInsideBar()) {
            GameCanvas.setFlag(true);
            nextState = 7;
         } else {
            GameCanvas.setFlag(false);
            nextState = 8;
         }

         // Clearing roundActive makes case 4 skip the rest of this frame's motion update.
         setNextMode(nextState);
         roundActive = false;
      }

   }

   private static void setupBallLevel() {
      roundActive = true;
      GameCanvas.resultCode = 0;
      ballX = 240;
      ballY = 390;
      // Masking with MAX_VALUE makes nextInt non-negative before %, so the result is 0 or 1 and
      // the sign is +/-1.
      velX = ((GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 1 : -1)
            * velocities[GameCanvas.levelIndex];
      velY = ((GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 1 : -1)
            * velocities[GameCanvas.levelIndex];
      ballRadius = 120;
      // Every per-level table is indexed by levelIndex. Each table is loaded with 100 bytes, so
      // the index must stay within 0..99.
      ballSize = baseSizes[GameCanvas.levelIndex];
      // The modulus reduces to segmentRanges + 0, plus 3, so the count runs from 3 to
      // segmentRanges + 2. A table value of 0 throws ArithmeticException.
      segmentCount = (byte) ((GameCanvas.randomSource.nextInt() & 2147483647) % (segmentRanges[GameCanvas.levelIndex] + 2 - 3 + 1) + 3);
      shapeA = new int[segmentCount][2];
      spinSpeed = spinSpeeds[GameCanvas.levelIndex];
      scaleStep = scaleSteps[GameCanvas.levelIndex];
      spinSpeed = spinSpeeds[GameCanvas.levelIndex];
      maxScale = maxScales[GameCanvas.levelIndex];
      minScale = minScales[GameCanvas.levelIndex];
      angle = 0;
      hintLimit = hintLimits[GameCanvas.levelIndex];
      centerX = ballX;
      centerY = ballY;
      // Gives a value in 10..120.
      pivotX = (byte) ((GameCanvas.randomSource.nextInt() & 2147483647) % 111 + 10);
      lineWidth = 2;
      pointCount = segmentCount;
      shapeB = new int[pointCount][2];
      ringStep = ringSteps[GameCanvas.levelIndex];
      // The range term evaluates to 16, so maxRadius runs from ballRadius + 5 to ballRadius + 20,
      // here 125..140.
      maxRadius = (GameCanvas.randomSource.nextInt() & 2147483647) % (ballRadius + 10 - ballRadius + 5 + 1) + ballRadius + 5;
      // The range term is 101, so minRadius runs from 10 to 110, always below maxRadius.
      minRadius = (GameCanvas.randomSource.nextInt() & 2147483647) % (ballRadius - 10 - 10 + 1) + 10;
      pauseLimit = pauseLimits[GameCanvas.levelIndex];
      baseAngle = (GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0 ? 0 : 45;
      reverseSpin = (GameCanvas.randomSource.nextInt() & 2147483647) % 2 + 0 == 0;
      // Both shape arrays are sized above before they are filled and rotated, so the first frame
      // already has geometry.
      buildShapeB(pointCount, pivotX, baseAngle);
      buildShapeA(segmentCount, ballRadius, baseAngle);
      rotateShapeB(angle, angleStep);
      rotateShapeA(angle, angleStep);
   }

   private static void drawScene() {
      GameCanvas.canvasGraphics.setColor(0);
      // When pulseStep is 2 and the limit is 1, the shape is drawn on 4 of every 8 ticks; below,
      // on only 2 of 8.
      if (GameCanvas.pulseStep != 2 || hintLimit != 1 || phaseTick % 8 < 4) {
         drawPolygonA(ballX, ballY, ballSize);
      }

      GameCanvas.canvasGraphics.setColor(5727989);
      if (GameCanvas.pulseStep != 2 || pauseLimit != 1 || phaseTick % 8 < 2) {
         drawPolygonB(centerX, centerY, lineWidth);
      }

      GameCanvas.panels[0].setColor(6);
      setRotation(GameCanvas.colorTags[215], 730);
   }

   public static void updateState(int state) {
      int nextMode;
      if (state == 0) {
         GameCanvas.timers = new int[1];
         GameCanvas.initPanels();

         try {
            // Every table is a 100-byte slice of the same resource at consecutive offsets. This
            // first read is not kept. If any read throws, the remaining tables stay null.
            ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 4762, 100);
            ringSteps = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 4862, 100);
            minScales = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 4962, 100);
            maxScales = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5062, 100);
            baseSizes = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5162, 100);
            scaleSteps = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5262, 100);
            spinSpeeds = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5362, 100);
            velocities = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5462, 100);
            hintLimits = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5562, 100);
            pauseLimits = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5662, 100);
            segmentRanges = ResourceLoader.loadBytes(new StringBuffer().append(resourcePath).append("levels").toString(), 5762, 100);
         } catch (Exception ignored) {
         }

         GameCanvas.setScreen(2, 0);
         // The timer starts at 3999, already past the 1500 limit checked in mode 1.
         GameCanvas.timers[0] = 3999;
      }

      if (state == 1) {
         // The pending mode takes effect here, before phaseTick advances, which matches
         // setNextMode's -1 reset.
         GameCanvas.gameState = GameCanvas.nextGameState;
         ++phaseTick;
         if (GameCanvas.gameState != 1) {
            // A win check forces mode 1 and resets its timer, overriding whatever mode was
            // pending.
            if (GameCanvas.checkWin(true)) {
               GameCanvas.nextGameState = 1;
               GameCanvas.gameState = 1;
               GameCanvas.timers[0] = 0;
               GameCanvas.shiftView(-5, -5);
               GameCanvas.resetView();
            }

            GameCanvas.updateView();
         }

         switch(GameCanvas.gameState) {
         case 0:
            if (GameCanvas.isIntroDone()) {
               setNextMode(2);
            }
            break;
         case 1:
            int[] timerArray = GameCanvas.timers;
            // Elapsed time accumulates. The stage ends after 1500 or at any key.
            timerArray[0] = (int)((long)timerArray[0] + GameCanvas.deltaTime);
            if (GameCanvas.timers[0] >= 1500 || (GameCanvas.heldKeys | GameCanvas.pressedKeys) != 0) {
               GameCanvas.endStage();
            }
            break;
         case 2:
            if (GameCanvas.isReady()) {
               setNextMode(3);
            }
            break;
         case 3:
            setupBallLevel();
            setNextMode(4);
            break;
         case 4:
            // updateBar runs first so a key press ends the round before anything else moves this
            // frame.
            updateBar();
            if (!roundActive) {
               break;
            }

            // A size of 0 stops the scaling pulse entirely.
            if (ballSize != 0) {
               // Size bounces between minScale and maxScale. Because the step is not clamped, the
               // size can overshoot a bound by up to scaleStep.
               ballSize = scalingUp ? ballSize + scaleStep : ballSize - scaleStep;
               if (ballSize >= maxScale) {
                  scalingUp = false;
               }

               if (ballSize <= minScale) {
                  scalingUp = true;
               }
            }

            // pivotX oscillates between minRadius and maxRadius in the same way, also without
            // clamping.
            pivotX = movingRight ? pivotX + ringStep : pivotX - ringStep;
            if (pivotX >= maxRadius) {
               movingRight = false;
            }

            if (pivotX <= minRadius) {
               movingRight = true;
            }

            // 411774 is a full turn (2*pi) in 16.16 fixed point.
            if (reverseSpin) {
               angle -= toAngleUnits(toFixed(spinSpeed));
               // The angle wraps at 0 and 2*pi, keeping it in the range the trig folding expects.
               if (angle <= 0) {
                  nextMode = 411774;
                  angle = nextMode;
               }
            } else {
               angle += toAngleUnits(toFixed(spinSpeed));
               if (angle >= 411774) {
                  nextMode = 0;
                  angle = nextMode;
               }
            }

            // Shapes are rebuilt from the base angle every frame, then rotated by the current
            // angle.
            buildShapeB(pointCount, pivotX, baseAngle);
            buildShapeA(segmentCount, ballRadius, baseAngle);
            rotateShapeB(angle, angleStep);
            rotateShapeA(angle, angleStep);
            moveBall();
            bounceBall();
            break;
         case 5:
         case 6:
         default:
            break;
         case 7:
         case 8:
            if (GameCanvas.isFinished()) {
               setNextMode(3);
            }
            break;
         case 9:
            updateBar();
         }
      }

      if (state == 2) {
         GameCanvas.drawBackdrop(GameCanvas.canvasGraphics, GameCanvas.colorTags[14]);
         GameCanvas.clearScreen();
         if (GameCanvas.gameState != 2 && GameCanvas.gameState != 1 && GameCanvas.gameState != 0 || GameCanvas.gameState == 7 || GameCanvas.gameState == 8) {
            drawScene();
            GameCanvas.drawFrame(0, 0, 61, 480, 669, 1, 5);
         } else if (GameCanvas.gameState == 1) {
            GameCanvas.drawGame();
         } else if (GameCanvas.gameState == 0) {
            GameCanvas.drawHelp();
         } else {
            GameCanvas.drawMenu(GameCanvas.menuTheme);
         }

         if (GameCanvas.gameState == 7) {
            GameCanvas.setMusic(true);
         } else if (GameCanvas.gameState == 8) {
            GameCanvas.setMusic(false);
         }

         if (GameCanvas.gameState > 0) {
            GameCanvas.drawOverlay();
         }
      }

      if (state == 3) {
         // Releases the level tables and shapes. Mode 3 or 4 must not run again until state 0
         // reloads them.
         ringSteps = null;
         minScales = null;
         maxScales = null;
         baseSizes = null;
         scaleSteps = null;
         spinSpeeds = null;
         velocities = null;
         hintLimits = null;
         pauseLimits = null;
         segmentRanges = null;
         shapeA = (int[][])null;
         shapeB = (int[][])null;
      }

   }

   private static int toInt(int value) {
      // Arithmetic shift floors toward negative infinity, so -1.5 (-98304) becomes -2, not -1.
      return value >> 16;
   }

   private static int toFixed(int value) {
      // Only values in -32768..32767 survive the shift; larger magnitudes overflow the int.
      return value << 16;
   }

   private static int divideInts(int numerator, int denominator) {
      return divideFixed(toFixed(numerator), toFixed(denominator));
   }

   private static int multiplyFixed(int left, int right) {
      // The product is taken in 64 bits before rescaling so the intermediate does not overflow.
      // For example, 1.5 * 2.0 gives 98304 * 131072 >> 16 = 196608 = 3.0.
      return (int)((long)left * (long)right >> 16);
   }

   private static int divideFixed(int left, int right) {
      // The dividend is shifted up 32 bits so the 64-bit quotient keeps 16 fraction bits after the
      // final shift. For example, 1.0 / 2.0 gives (65536 << 32) / 131072 = 2^31, then >> 16 =
      // 32768 = 0.5. A zero divisor throws ArithmeticException.
      return (int)(((long)left << 32) / (long)right >> 16);
   }

   // Newton iteration for the square root of a 16.16 value.
   private static int sqrtFixed(int value) {
      // The starting guess is (value + 1) / 2, and eight halving steps follow. For 4.0, the guess
      // 2.5 becomes 2.05 and then converges on 2.0.
      int result = value + toFixed(1) >> 1;

      for(int i = 0; i < 8; ++i) {
         result = result + divideFixed(value, result) >> 1;
      }

      return result;
   }

   // Rounds a 16.16 value to the nearest whole number, half away from zero.
   private static int roundFixed(int value) {
      if (value > 0) {
         // Bit 0x8000 is the 0.5 fraction bit, so 2.5 (163840) rounds up to 3.0. Zero falls
         // through to the negative branch and returns 0.
         if ((value & 0x8000) != 0) {
            return value + 65536 >> 16 << 16;
         }
         return value >> 16 << 16;
      }

      int magnitude = -value;
      // Negatives are rounded on their magnitude, so -2.5 becomes -3.0, symmetric with the
      // positive case.
      return -(((magnitude & 0x8000) != 0 ? magnitude + 65536 : magnitude) >> 16 << 16);
   }

   // Polynomial approximation on a 16.16 angle in radians.
   private static int cosFixed(int angle) {
      int sign = 1;
      // Folds an angle in 0..2*pi into the first quadrant and carries the sign. Angles outside
      // that range are not folded.
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
      } else if (angle > 205887 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
         sign = -1;
      }

      int squared = multiplyFixed(angle, angle);
      return sign * multiplyFixed(multiplyFixed(multiplyFixed(498, squared) - 10882, squared) + 65536, angle);
   }

   // Polynomial approximation on a 16.16 angle in radians.
   private static int sinFixed(int angle) {
      // Expects an angle in 0..2*pi, like cosFixed.
      int sign = 1;
      if (angle > 102943 && angle <= 205887) {
         angle = 205887 - angle;
         sign = -1;
      } else if (angle > 102943 && angle <= 308830) {
         angle -= 205887;
         sign = -1;
      } else if (angle > 308830) {
         angle = 411774 - angle;
      }

      int squared = multiplyFixed(angle, angle);
      return sign * (65536 + multiplyFixed(-32551 + multiplyFixed(2328, squared), squared));
   }

   // Converts a 16.16 value in degrees to 16.16 radians.
   private static int toAngleUnits(int value) {
      // Multiplies by pi and divides by 180. For example, 2 degrees: toFixed(2) * 205887 >> 16 =
      // 411774, then / 180.0 gives 2287, about 0.0349 rad.
      return divideFixed(multiplyFixed(value, 205887), toFixed(180));
   }

   private static void configureList(int x, int y, int cellWidth, int cellHeight, int gap, int bandHeight, int selectedBorderColor, int cellColor, int normalBorderColor, int bandColor, int layoutMode, Sprite normalSprite, int normalTextColor, Sprite selectedSprite, int selectedTextColor, int arrowMode) {
      panelY = y;
      panelX = x;
      LevelGame.cellWidth = cellWidth;
      LevelGame.cellHeight = cellHeight;
      // The gap is clamped to at least 1.
      LevelGame.cellGap = gap > 0 ? gap : 1;
      LevelGame.selectedBorderColor = selectedBorderColor;
      LevelGame.cellColor = cellColor;
      LevelGame.normalBorderColor = normalBorderColor;
      LevelGame.bandColor = bandColor;
      LevelGame.bandHeight = bandHeight;
      LevelGame.layoutMode = layoutMode;
      LevelGame.normalSprite = normalSprite;
      LevelGame.normalTextColor = normalTextColor;
      LevelGame.selectedSprite = selectedSprite;
      LevelGame.selectedTextColor = selectedTextColor;
      activeSprite = normalSprite;
      textColor = normalTextColor;
      LevelGame.arrowMode = arrowMode;
      // Every configuration starts with an empty list and the first entry selected.
      resetEntries();
   }

   private static void addEntry(String label) {
      // There is no bounds check. resetEntries clears 10 slots, and writing past the array length
      // throws.
      entryValues[stringCount] = label;
      entryTypes[stringCount] = 1;
      entryKeys[stringCount] = 0L;
      ++stringCount;
   }

   // True if an entry with the same ratio or the same packed key already exists.
   private static boolean hasEntry(int numerator, int denominator) {
      // The key packs the numerator above 8 bits. The denominator must be in 0..255 or it overlaps
      // the numerator bits.
      long key = (long)(numerator << 8 | denominator);

      for(int i = 0; i < stringCount; ++i) {
         // Equal ratios count as duplicates, so 2/4 matches an existing 1/2. A zero denominator
         // throws inside divideFixed.
         if (divideInts(numerator, denominator) == divideInts((int)(entryKeys[i] >> 8), (int)(entryKeys[i] & 255L))) {
            return true;
         }

         if (entryKeys[i] == key) {
            return true;
         }
      }

      return false;
   }

   private static void addKeyEntry(int numerator, int denominator) {
      entryValues[stringCount] = null;
      entryTypes[stringCount] = 3;
      entryKeys[stringCount] = (long)(numerator << 8 | denominator);
      ++stringCount;
   }

   private static void resetEntries() {
      stringCount = 0;
      selectedIndex = 0;

      // The reset assumes each entry array holds at least 10 slots.
      for(int i = 0; i < 10; ++i) {
         entryValues[i] = null;
         entryTypes[i] = 0;
         entryKeys[i] = 0L;
      }

   }

   private static void drawList(boolean paintBackground) {
      GameCanvas.canvasGraphics.setClip(0, 0, 480, 800);
      selectedIndex = GameCanvas.savedIndex;
      int x = 0;
      int x1;
      if (layoutMode == 1) {
         x1 = panelX;
         x = x1;
      } else if (layoutMode == 0) {
         // Centres the row. For example, 3 cells of width 100 with gap 10 give (480 - 320) / 2 =
         // 80. Other layout modes leave x at 0.
         x1 = 480 - (stringCount * cellWidth + (stringCount - 1) * cellGap) >> 1;
         x = x1;
      }

      if (paintBackground) {
         GameCanvas.canvasGraphics.setColor(bandColor);
         GameCanvas.canvasGraphics.fillRect(0, panelY, 480, bandHeight - 1);
         GameCanvas.canvasGraphics.fillRect(0, panelY + bandHeight + cellHeight + 1, 480, bandHeight - 1);
         GameCanvas.canvasGraphics.setColor(normalBorderColor);
         GameCanvas.canvasGraphics.fillRect(0, panelY + bandHeight - 1, 480, cellHeight + 2);
      }

      if (arrowMode == 2) {
         GameCanvas.drawArrow(GameCanvas.panels[10], 3, x - 10, panelY + bandHeight + (cellHeight >> 1), -1, 0, 8);
         GameCanvas.drawArrow(GameCanvas.panels[10], 2, x + stringCount * (cellGap + cellWidth) - cellGap + 10, panelY + bandHeight + (cellHeight >> 1), 1, 0, 8);
      }

      for(int index = 0; index < stringCount; ++index) {
         if (paintBackground) {
            GameCanvas.canvasGraphics.setColor(cellColor);
            GameCanvas.canvasGraphics.fillRect(x, panelY + bandHeight, cellWidth, cellHeight);
         }

         if ((GameCanvas.heldKeys & 262176) != 0) {
            GameCanvas.blinkActive = true;
            GameCanvas.blinkCount = 8;
         }

         // blinkCount drops once per drawn cell, so a longer list ends the blink in fewer frames.
         GameCanvas.blinkOn = GameCanvas.blinkCount > 4;
         // The selected cell is nudged 1 px while the blink is on, as if pressed.
         int pressOffset = GameCanvas.blinkOn && selectedIndex == index ? 1 : 0;
         --GameCanvas.blinkCount;
         if ((GameCanvas.heldKeys | GameCanvas.pressedKeys) != 0) {
            GameCanvas.animFrame = 0;
         }

         drawCellBox(x + pressOffset, panelY + pressOffset, cellWidth, selectedIndex == index && GameCanvas.animFrame % 33 < 16, selectedIndex != index, true);
         if (selectedIndex == index) {
            activeSprite = selectedSprite;
            textColor = selectedTextColor;
            if (paintBackground) {
               GameCanvas.canvasGraphics.setColor(selectedBorderColor);
               GameCanvas.canvasGraphics.drawRect(x, panelY + bandHeight, cellWidth - 1, cellHeight - 1);
            }

            if (arrowMode == 1) {
               GameCanvas.drawArrow(GameCanvas.panels[10], 1, x + (cellWidth >> 1) - 1, panelY + bandHeight - 8, 0, -1, 8);
               GameCanvas.drawArrow(GameCanvas.panels[10], 0, x + (cellWidth >> 1) - 1, panelY + cellHeight + bandHeight + 8, 0, 1, 8);
            }
         } else {
            activeSprite = normalSprite;
            textColor = normalTextColor;
            if (paintBackground) {
               GameCanvas.canvasGraphics.setColor(bandColor);
               GameCanvas.canvasGraphics.drawRect(x, panelY + bandHeight, cellWidth - 1, cellHeight - 1);
            }
         }

         GameCanvas.drawCell(index, x, panelY + bandHeight, cellWidth - 1, cellHeight - 1, 8);

         switch(entryTypes[index]) {
         case 1:
            String label = (String)entryValues[index];
            activeSprite.setText(label);
            int labelX = cellWidth - Sprite.textWidth >> 1;
            int labelY = cellHeight - Sprite.textHeight >> 1;
            // Text wider or taller than the cell is pinned to the left or top edge instead of
            // going negative.
            if (labelX < 0) {
               labelX = 0;
            }

            if (labelY < 0) {
               labelY = 0;
            }

            activeSprite.setColor(textColor);
            activeSprite.drawText(GameCanvas.canvasGraphics, label, x + labelX + 1, panelY + bandHeight + labelY, 20);
            break;
         case 2:
         default:
            break;
         case 3:
            // Packed key: high bits are drawn on top, low byte below a divider sprite.
            String topText = new StringBuffer().append("").append(entryKeys[index] >> 8).toString();
            String bottomText = new StringBuffer().append("").append(entryKeys[index] & 255L).toString();
            // Sprite 124, with a 45 px width, is used only when neither part has 2 digits.
            // Otherwise sprite 123, with 28 px, is used.
            int spriteIndex = bottomText.length() != 2 && topText.length() != 2 ? 123 : 124;
            int spriteHeight = bottomText.length() != 2 && topText.length() != 2 ? 28 : 45;
            activeSprite.setColor(textColor);
            activeSprite.setText(topText);
            int topWidth = Sprite.textWidth;
            int topHeight = Sprite.textHeight;
            activeSprite.setText(bottomText);
            int bottomWidth = Sprite.textWidth;
            int bottomHeight = Sprite.textHeight;
            int topX = cellWidth - topWidth >> 1;
            // Vertical centring covers the top text, the 8 px divider with 1 px spacing on each
            // side, and the bottom text.
            int topY = cellHeight - (topHeight + 1 + 8 + 1 + bottomHeight) >> 1;
            activeSprite.drawText(GameCanvas.canvasGraphics, topText, topText.equals("1") ? x + topX - 1 : x + topX, panelY + bandHeight + topY + 1, 20);
            if (topText.length() != 2) {
               bottomText.length();
            }

            // A denominator of 1 draws only the top number, with no divider or bottom line.
            if ((entryKeys[index] & 255L) != 1L) {
               int lineX = cellWidth - spriteHeight >> 1;
               activeSprite.drawSprite(GameCanvas.canvasGraphics, spriteIndex, x + lineX + 0, panelY + bandHeight + topY + bottomHeight + 1, 0, 0, 0);
               int bottomX = cellWidth - bottomWidth >> 1;
               activeSprite.drawText(GameCanvas.canvasGraphics, bottomText, bottomText.equals("1") ? x + bottomX - 3 : x + bottomX, panelY + bandHeight + topY + topHeight + 8 + 1, 20);
            }
         }

         x += cellGap + cellWidth;
      }

   }
}
