/**
 * Runs two result screens, each a handler called with a step number: set up, advance one tick,
 * paint, then tear down. Step 0 must come first, because it allocates the Game.vars scratch array.
 * Ticks and paints then read the bar travel, scale and counters that step 0 stores there. Each
 * tick copies Game.nextState into Game.state before switching, so a transition chosen in one tick
 * takes effect on the next tick, and painting always follows the state of the latest tick. The
 * first screen derives a 0..100 value from a record history and shows it on a gauge drawn by
 * drawGauge. The second animates five bars and counts a score up into the record history.
 */
public final class GameScreen
{
  public static final int[] palette = {
      18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535,
      7967
  };
  static int[] bitWeights = {2, 2, 8, 64, 512};

  /* Pairs of bar colours: fill, then header box. */
  public static int[] barColors = {
      44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199,
      16711935, 0
  };

  /**
   * When true at setup, the history is left unchanged and the screen opens directly on the choice
   * panel; the flag is then cleared so this happens only once.
   */
  static boolean exitRequested;
  /**
   * Set at results setup and cleared on the first paint of states 5 or 6.
   */
  static boolean firstFrame;

  /**
   * Selected option of the choice panel, 0 or 1; painting forces any other value back to 0.
   */
  public static int resultCode;
  /**
   * Counts key or pointer presses in results state 5; the third press advances the state.
   */
  static int pressCount;
  public static int level;
  public static int choice;

  /**
   * Two values drawn as bars in the gameplay chart; setup fills them from record ints 568 and 574.
   */
  static final int[] screenSize;
  static final int[] barFillColors;
  static final int[] barTopColors;

  /**
   * Target value in 0..100 that the gauge animates toward.
   */
  static int menuTop;
  /**
   * Value currently shown on the gauge; starts at 100 and moves toward menuTop one tick at a time.
   */
  static int displayValue;
  /**
   * Total score times 8/15, used as the count-up target and stored into the record history.
   */
  static int cursorRow;

  /**
   * Screen handler: step 0 sets the screen up, 1 runs one tick of the
   * active state machine, 2 paints, 3 tears the screen down.
   */
  public static void updateGameplay(int step)
  {
    int i, j;

    if (step == 0)
    {
      // A fresh scratch array per screen: vars[0] is the animated bar travel, and vars[1] is its
      // per-tick step, which grows by one each tick.
      Game.vars = new int[41];
      Game.vars[0] = 0;
      Game.vars[1] = 1;
      screenSize[0] = Game.getRecordInt(568) / 2;
      screenSize[1] = Game.getRecordInt(574) / 3;
      {
        /* Store the new pair of values in the eight-entry history,
         * dropping the oldest entry once it is full. */
        j = Game.getRecordByte(565);

        // Skipped on re-entry so that returning to the choice panel does not record the same pair
        // twice.
        if (!exitRequested)
        {
          if (j == 8)
          {
            // With a full history, every byte moves down one slot, dropping slot 0; the new pair
            // then overwrites slot 8 (j stays 8).
            for (i = 0; i < 8; i++)
            {
              Game.setRecordByte(547 + i, Game.getRecordByte(547 + i + 1));
              Game.setRecordByte(556 + i, Game.getRecordByte(556 + i + 1));
            }
          }
          else
          {
            // Otherwise the count grows and the new pair goes into slot j, so the first entry
            // lands in slot 1.
            j++;
            Game.setRecordByte(565, j);
          }

          Game.setRecordByte(547 + j, Game.getRecordShort(566) / 2);
          Game.setRecordByte(556 + j, Game.getRecordShort(572) / 3);
        }
      }
      /* The larger of the two values is the travel the bars must reach. */
      Game.vars[4] = 0;

      for (i = 0; i < 2; i++)
      {
        if (Game.vars[4] < screenSize[i])
        {
          Game.vars[4] = screenSize[i];
        }
      }

      // Scale rule: above 1500 units, vars[9] is chosen so that the tallest bar is about 180
      // pixels, e.g. 3600 gives vars[9] = 20. Otherwise the travel is fixed at 1500 with 8 units
      // per pixel, so 1500 draws as 187 pixels.
      if (Game.vars[4] > 1500)
      {
        Game.vars[9] = Game.vars[4] / 180;
      }
      else
      {
        Game.vars[4] = 1500;
        Game.vars[9] = 8;
      }

      Game.elapsed = 0;
      Game.nextState = 0;

      /* Average of the latest history pair, inverted into 0..100. */
      j = Game.getRecordByte(565);
      // Addition binds tighter than the shift, so this is (a + b) / 2. For example, bytes 40 and
      // 60 give 100 - 50 = 50.
      menuTop = 100 - (Game.getRecordByte(547 + j) + Game.getRecordByte(556 + j) >> 1);
      displayValue = 100;

      if (menuTop < 0)
      {
        menuTop = 0;
      }

      if (menuTop > 100)
      {
        menuTop = 100;
      }

      /* Pick the message text for the value range. */
      if (menuTop == 0)
      {
        j = 106;
      }
      else if (menuTop <= 5)
      {
        j = 107;
      }
      else if (menuTop <= 10)
      {
        j = 108;
      }
      else
      {
        j = 109 + (menuTop / 10 - 1);
      }

      Game.resetLayout();
      Game.setLayoutSize(620, 780);
      Game.setLayoutLeft(100, 1221);
      Game.setLayoutRight(100, 720);
      Game.setMessage("", Game.texts[j]);
      Game.setLayoutFlag(0, 1);
      Game.setLayoutFlag(3, 1);
      Game.setLayoutFlag(0, 0);
      Game.applyLayout();
      Game.setScreenActive(true);
      /* When re-entered this way, go straight to the choice panel. */
      if (exitRequested)
      {
        Game.nextState = 3;
        exitRequested = false;
        Game.shiftView(-5, -3);
        System.out.println(" 66666666666666666666666666666 ");
      }

      Game.screenMode = 3;
    }

    if (step == 1)
    {
      // Latching the state at the start of the tick means that a change made below is painted only
      // after the next tick.
      Game.state = Game.nextState;

      switch (Game.state)
      {
        /* Drive displayValue toward menuTop; once there, a key press
         * moves on to the bar animation. */
        case 0:
          Game.updateAnimation();

          if (displayValue != menuTop)
          {
            /* Ease-out: 1/32 of remaining distance per frame. */
            displayValue += ( (menuTop - displayValue) >> 5);

            if (displayValue < menuTop)
            {
              displayValue++;
            }
            else if (displayValue > menuTop)
            {
              displayValue--;
            }
          }
          else
          {
            // Input is acted on only when it is not blocked. All six input fields are then cleared
            // so that the same press is not seen again by the next state; every transition in this
            // file follows this pattern.
            if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0)
            {
              Game.nextState = 1;
              Game.playSound(8);
              Game.pointerPressed = 0;
              Game.keyPressed = 0;
              Game.keyReleased = 0;
              Game.keyRepeated = 0;
              Game.pointerReleased = 0;
              Game.pointerDragged = 0;
            }
          }

          break;

          /* Bars grow with an accelerating timer until they reach the
           * end or a key is pressed. */
        case 1:
          if (Game.elapsed < 3000)
          {
            Game.elapsed += Game.frameTime;
          }

          // vars[0] grows by 1, 2, 3, …, so after n ticks it is about n(n+1)/2; reaching 1500
          // takes about 55 ticks.
          Game.vars[0] += Game.vars[1];
          Game.vars[1]++;

          // vars[16] grows in proportion to the travel, scaled by vars[17]/vars[4] and truncated
          // at each step.
          Game.vars[16] = Game.vars[16] + Game.vars[17] * Game.vars[1] / Game.vars[4];

          // Finishing early or naturally has the same effect: both values snap to their end so the
          // bars are drawn complete.
          if (Game.vars[0] >= Game.vars[4] ||  ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0))
          {
            Game.vars[16] = Game.vars[17];
            Game.vars[0] = Game.vars[4];
            Game.nextState = 2;
            Game.playSound(6);
            Game.elapsed = 0;
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;

          /* Bars complete: any key opens the choice panel. */
        case 2:
          if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0)
          {
            Game.resetLayout();
            Game.setLayoutSize(620, 780);
            Game.setLayoutLeft(100, 1221);
            Game.setLayoutRight(100, 720);
            Game.setLayoutFlag(0, 1);
            Game.setLayoutFlag(3, 1);
            Game.setLayoutFlag(0, 0);
            Game.applyLayout();
            Game.setScreenActive(true);
            Game.selectedIndex = 0;
            Game.nextState = 3;
            Game.shiftView(-5, -5);
            System.out.println(" 7777777777777777777777 ");
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;

          /* Choice panel: up/down move between the two options, the
           * confirm key or pointer region 2 accepts. */
        case 3:
          Game.updateAnimation();

          // The two masks only change the selection when it is on the other option, so the sound
          // plays only on an actual change.
          if ( (Game.keyPressed & 0x4004) != 0 && resultCode == 1)
          {
            resultCode = 0;
            Game.playSound(1);
          }

          if ( (Game.keyPressed & 0x20100) != 0 && resultCode == 0)
          {
            resultCode = 1;
            Game.playSound(1);
          }

          // Confirm by key mask or by a pointer event in region 2. Option 0 queues screens 8 and
          // 140, and option 1 queues screen 6; the handler then leaves this screen.
          if ( (Game.keyPressed & 0x40020) != 0 ||  (Game.hasPointerEvent() && Game.pointerRegion == 2))
          {
            if (resultCode == 0)
            {
              Game.queueScreen(8, false);
              Game.queueScreen(140, false);
            }
            else
            {
              Game.queueScreen(6, true);
            }

            Game.leaveScreen();
          }

          break;
      }
    }

    if (step == 2)
    {
      Game.themeIndex = 0;
      updateThemeColors();
      Game.drawHeader(Game.graphics, Game.texts[84]);
      /* State 0 shows the gauge, 1-2 the bar chart, 3 the choice panel. */
      {
        if (Game.state == 0)
        {
          drawValueLabel();
        }
        else if (Game.state >= 1 && Game.state <= 2)
        {
          // 1500 / vars[9] is the pixel height of 1500 units at the current scale.
          Game.drawChart(60,
               665, 170, 1500 / Game.vars[9], false, true, 0, 5, 10, 81, false,  -1, 1, "",
               "");

          for (i = 0; i < 2; i++)
          {
            // Each bar is capped at its own value, so the bars stop growing one by one as the
            // shared travel passes them.
            Game.vars[5] = Game.vars[0] > screenSize[i] ? screenSize[i] :
                      Game.vars[0];
            Game.graphics.setColor(barFillColors[i]);
            Game.vars[8] = Game.vars[5] / Game.vars[9];
            // Bars are 81 pixels wide on an 83-pixel pitch and stand on y = 666. A 23-pixel header
            // box sits 24 pixels above the top of each bar, leaving a 1-pixel gap.
            Game.vars[6] = 62 + 83 * i;
            Game.vars[7] = 666 - Game.vars[8];
            Game.graphics.fillRect(Game.vars[6], Game.vars[7], 81, Game.vars[8]);
            Game.graphics.setColor(0);
            Game.graphics.drawRect(Game.vars[6], Game.vars[7], 81, Game.vars[8]);
            Game.graphics.setColor(barTopColors[i]);
            Game.graphics.fillRect(Game.vars[6], Game.vars[7] - 21 - 2 - 1, 81, 23);
            Game.graphics.setColor(0);
            Game.graphics.drawRect(Game.vars[6], Game.vars[7] - 21 - 2 - 1, 81, 23);
            Game.fonts[0].setStyle(6);
            Game.fonts[0].drawNumber(Game.graphics, Game.vars[5], Game.vars[6] + 40, Game.vars[7] - 1, 33);
            Game.sprites[0].drawFrame(Game.graphics, 15 + i, Game.vars[6] + 40 - 29,
                      669,
                      0, 0, 0);
          }

          Game.drawPrompt(Game.fonts[0], 240, 310, 33);
        }
        else if (Game.state == 3)
        {
          if (resultCode > 1 || resultCode < 0)
          {
            resultCode = 0;
          }

          Game.headerCentered = true;
          Game.setMessage("", Game.texts[resultCode == 0 ? 733 : 734]);
          Game.headerCentered = false;
          j = 200;
          Game.drawSoftKeys(Game.graphics, Game.themeIndex, 170);
          Game.fonts[0].setStyle(6);
          /* Two stacked option cells; the selected one is highlighted. */
          for (i = 0; i < 2; i++)
          {
            // Option cells are 69 pixels apart, starting at y = 200; the selected cell gets style
            // 0 and the others style 5.
            Game.drawChoice(i, 240, j, resultCode == i ? 0 : 5, resultCode == i);
            Game.fonts[0].drawString(Game.graphics, Game.texts[491 + i], 240,
                      j + 17, 17);
            j += 69;
          }
        }
      }
    }

    if (step == 3)
    {
      // Clearing these indices to -1 and deactivating the screen undoes the state that setup
      // applied.
      Game.headerIndex =  -1;
      Game.themeIndex =  -1;
      Game.footerIndex =  -1;
      Game.panelIndex =  -1;
      Game.setScreenActive(false);
    }
  }

  // ========================================
  // Value gauge
  // ========================================

  /** Gauge with its caption, the current value and, once the value has
   * settled, an indicator frame and the continue prompt. */
  private static void drawValueLabel()
  {
    // Caption and value are drawn on every frame, while the indicator and prompt wait until the
    // animated value equals the target.
    Game.sprites[2].drawFrame(Game.graphics, 3, 240,
              320, 0, 0, 0);
    drawGauge(Game.sprites[3], 135, 378, displayValue, true);

    Game.fonts[0].setStyle(6);
    Game.fonts[0].drawString(Game.graphics,  Game.texts[87], 150, 270, 20);

    /* Indicator frame chosen by the final value. */
    if (displayValue == menuTop)
    {
      // The frames split the range in thirds: 0..33 selects frame 0, 34..67 frame 1 and 68..100
      // frame 2.
      int frameIdx = 0 + menuTop / 34;
      Game.sprites[2].drawFrame(Game.graphics, frameIdx, 360, 355,
                0, 0, 0);
    }

    Game.fonts[4].setStyle(1);
    Game.fonts[4].drawString(Game.graphics, "" + displayValue, 255, 327, 3);
    Game.drawSoftKeys(Game.graphics, Game.themeIndex, 170);

    /* The continue prompt appears once the value has settled. */
    if (displayValue == menuTop)
    {
      Game.drawPrompt(Game.fonts[0], 240, 480 + 10, 33);
    }
  }

  /**
   * Draw a gauge at (cx, cy): an empty frame, then the filled frame
   * clipped from the bottom to the given percent.  When `panel` is true
   * a 20..100 scale is painted on the left; otherwise the percentage is
   * painted above the gauge.
   */
  private static void drawGauge(Sprite sprite, int cx,
      int cy, int percent, boolean panel)
  {
    int gaugeTop;
    int j;

    // Values above 100 are capped, while zero or negative values skip the fill step below and
    // leave only the empty frame.
    if (percent > 100)
    {
      percent = 100;
    }

    int fullGlyph;
    int fillGlyph;
    // The panel form uses a 122-pixel fill height with its top 115 pixels above cy; the small form
    // uses 38 pixels with its top 31 pixels above cy.
    if (panel)
    {
      fullGlyph = 0;
      fillGlyph = 1;
      j = 122;
      gaugeTop = -115;
    }
    else
    {
      fullGlyph = 0 + 2;
      fillGlyph = 0 + 3;
      j = 38;
      gaugeTop = -31;
    }

    Game.graphics.setColor(0xff0000);

    /* Empty gauge frame. */
    sprite.drawFrame(Game.graphics,
                    fullGlyph, cx, cy, 0, 0, 0);

    /* Filled frame, clipped so the fill rises from the bottom. */
    if (percent > 0)
    {
      // The previous clip is saved here and restored after the fill so that later drawing is not
      // confined to the gauge column.
      int prevClipX = Game.graphics.getClipX();
      int prevClipY = Game.graphics.getClipY();
      int prevClipWidth = Game.graphics.getClipWidth();
      int prevClipHeight = Game.graphics.getClipHeight();
      // scale is the unfilled height. For the panel at 50 percent, it is 61, so the clip covers
      // the 61 pixels from cy - 54 down to cy + 7, and the clip column is 14 pixels wide, starting
      // 6 pixels left of cx.
      int scale = (j * (100 - percent)) / 100;

      Game.graphics.setClip(cx - 6,
                   cy + gaugeTop + scale, 14,
                   j - scale);

      sprite.drawFrame(Game.graphics,
               fillGlyph, cx, cy, 0, 0, 0);

      Game.graphics.setClip(prevClipX, prevClipY, prevClipWidth,
                   prevClipHeight);
    }

    if (panel)
    {
      /* Scale labels 20..100 on the left, each on a background box. */
      int labelBg = Game.themeColors[Game.themeIndex];
      for (int k = 20; k <= 100; k += 20)
      {
        Game.fonts[0].setStyle(k == 100 ? 0 : 6);
        // Labels are positioned from the fixed y = 378 with a 115-pixel span: 100 lands at y 263
        // and 20 at y 355. Each label sits on a 60 by 25 box filled with the theme colour.
        int k7cy = 378 - k * (j - 7) / 100 + 0;
        Painter.fillBox(Game.graphics, labelBg, 63, k7cy - 12, 60, 25);
        Game.fonts[0].drawString(Game.graphics, "" + k, 93, k7cy, 3);
      }
    }
    else
    {
      // 100 percent is drawn in style 0 and other values in style 8, centred half the gauge height
      // above cy.
      Game.fonts[0].setStyle(percent == 100 ? 0 : 8);
      Game.fonts[0].drawString(Game.graphics,
                       "" + percent, cx,
                       cy - j / 2,
                       3);
    }
  }

  // ========================================
  // Five-bar result screen
  // ========================================

  /**
   * Result screen with five bars: step 0 sets up and records the entry
   * in the history, 1 runs one tick of the state machine, 2 paints,
   * 3 stores the result and tears the screen down.
   */
  public static void updateResults(int step)
  {
    int i;
    int j;
    int k;
    String title;

    if (step == 0)
    {
      firstFrame = true;
      Game.themeIndex = 0;
      // An existing extraSprites array is kept; only a missing one is replaced with a single-entry
      // array.
      if (Game.extraSprites == null)
      {
        Game.extraSprites = new Sprite[1];
      }
      Game.gradientTop = 12254207;
      Game.gradientBottom = 3187197;
      Game.vars = new int[41];
      Game.labels = new String[5];
      Game.vars[0] = 0;
      Game.vars[1] = 1;
      // The results screen starts in the count-up state 4, not in the bar animation.
      Game.nextState = 4;
      Game.vars[2] = 0;
      Game.vars[3] = 0;
      Game.vars[4] = 0;

      /* The largest of the five values is the travel the bars must reach. */
      for (j = 0; j < 5; j++)
      {
        if (Game.vars[4] < Game.barValues[j])
        {
          Game.vars[4] = Game.barValues[j];
        }
      }

      if (Game.vars[4] > 1500)
      {
        Game.vars[9] = Game.vars[4] / 180;
      }
      else
      {
        Game.vars[4] = 1500;
        Game.vars[9] = 8;
      }

      Game.labels[0] = Game.texts[64];
      Game.labels[1] = Game.texts[65];
      Game.labels[2] = Game.texts[66];
      Game.labels[3] = Game.texts[67];
      Game.labels[4] = Game.texts[68];

      /* Scaled total score, stored in each of the five current slots. */
      cursorRow = 8 * Game.totalScore / 15;

      for (j = 0; j < 5; j++)
      {
        Game.recordData[481 + j] = (byte) cursorRow;
      }

      /* Append the entry to the history; when it is full, shift the
       * older entries down so the oldest falls off. */
      if (Game.recordData[535] < 8)
      {
        Game.recordData[535]++;
        k = (Game.recordData[535]) * (5 + 1);
      }
      else
      {
        // With 8 entries, the copy moves bytes 493..534 (entries 2..8) to 487..528, and entry 8 at
        // bytes 529..534 is then overwritten.
        k = (Game.recordData[535]) * (5 + 1);
        System.arraycopy(Game.recordData, 493, Game.recordData, 487, 42);
      }
      Game.recordData[481 + k + 0] = Game.recordData[481 + 0];
      Game.recordData[481 + k + 1] = Game.recordData[481 + 1];
      Game.recordData[481 + k + 2] = Game.recordData[481 + 2];
      Game.recordData[481 + k + 3] = Game.recordData[481 + 3];
      Game.recordData[481 + k + 4] = Game.recordData[481 + 4];
      // The sixth byte of the entry starts at 0; teardown writes cursorRow into it.
      Game.recordData[481 + k + 5] = 0;

      Game.vars[17] = 0;
      Game.vars[18] = 0;

      // vars[18] sums the five current bytes, and vars[17] sums the bar values; vars[17] is the
      // total that vars[16] counts toward.
      for (k = 0; k < 5; k++)
      {
        Game.vars[18] += Game.recordData[481 + k];
        Game.vars[17] += Game.barValues[k];
      }

      Game.vars[16] = 0;
      Game.vars[10] = 0;
      Game.vars[14] = 0;
      // The count-up runs from vars[14] toward the target vars[13], with vars[15] as the amount
      // counted so far.
      Game.vars[13] = cursorRow;
      pressCount = 0;
      Game.resetLayout();
      Game.setLayoutSize(620, 780);
      Game.setLayoutLeft(0,
          720);
      Game.setLayoutRight(100,
          720);
      Game.setMessage("", "");
      Game.setScreenActive(true);
    }

    if (step == 1)
    {
      Game.state = Game.nextState;
      switch (Game.state)
      {
        /* Bars grow with an accelerating timer until they reach the
         * end or a key is pressed. */
        case 0:
          // vars[0] is 0 only on the first tick of the animation, so the start sound plays once.
          if (Game.vars[0] == 0)
          {
            Game.playSound(8);
          }

          Game.vars[0] += Game.vars[1];
          Game.vars[1]++;

          Game.vars[16] = Game.vars[16] + Game.vars[17] * Game.vars[1] / Game.vars[4];

          // The animation also ends once the running total reaches the sum of the bars.
          if (Game.vars[16] >= Game.vars[17] || Game.vars[0] >= Game.vars[4] ||  ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0))
          {
            Game.vars[16] = Game.vars[17];
            Game.vars[0] = Game.vars[4];
            Game.nextState = 1;
            Game.playSound(6);
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;

          /* Bars complete: any key leaves the screen. */
          case 1:
          if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0)
          {
            Game.selectedIndex = 0;
            Game.leaveScreen();
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;

          /* Short wait, cut off by a key press. */
          case 3:
          // vars[10] counts ticks; after 11 ticks, or on a press, the counters are reset. The
          // state itself does not change here.
          if (Game.vars[10] > 10 ||  ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0))
          {
            Game.elapsed = 0;
            Game.vars[10] = 0;
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }
          else
          {
            Game.vars[10]++;
          }

          break;

          /* Count vars[15] up over 3000 ms until vars[14] + vars[15]
           * reaches the target vars[13]; then a key press moves on. */
          case 4:
          if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0 && Game.vars[14] +
              Game.vars[15] == Game.vars[13])
          {
            // A target below 4 makes this index negative, so the result panel is skipped and the
            // bar animation starts instead. For example, a target of 80 gives index 15, which
            // continues to state 5.
            if ( (Game.vars[13] + 1) / 5 - 1 < 0)
            {
              Game.nextState = 0;
              Game.playSound(8);
            }
            else
            {
              Game.nextState = 5;
              Game.resetLayout();
              Game.setLayoutSize(620, 780);
              Game.setMessage("",
                            Game.texts[123]);
              Game.setLayoutLeft(0,
                   720);
              Game.setLayoutRight(100,
                   720);
              Game.setLayoutFlag(3, 1);
              Game.setLayoutFlag(0, 0);
              Game.applyLayout();
            }

            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
            Game.shiftView(-5, -3);
            System.out.println(" ############################################################################## ");
          }
          else if (Game.vars[14] + Game.vars[15] == Game.vars[13] && Game.vars[10] == 50)
          {
            Game.vars[15] = Game.vars[13] - Game.vars[14];
            Game.vars[10] =  -1;
          }
          else if (Game.vars[14] + Game.vars[15] != Game.vars[13])
          {
            // elapsed is read before it advances, so the first tick shows 0. For example, a target
            // of 80 at 1500 ms gives 40. At 3000 ms the clamp makes the count equal the target
            // exactly.
            Game.vars[15] = (Game.vars[13] - Game.vars[14]) * Game.elapsed / 3000;
            Game.elapsed = (int) (Game.elapsed + Game.frameTime);

            if (Game.elapsed > 3000)
            {
              Game.elapsed = 3000;
            }

            if (Game.vars[14] + Game.vars[15] == Game.vars[13])
            {
              Game.vars[10] = 0;
            }
          }

          Game.vars[10]++;
          break;

          /* The third key press shows the message with the reached value. */
          case 5:
          Game.updateAnimation();

          if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0)
          {
            pressCount++;

            if (pressCount == 3)
            {
              // The value placed into text 624 is capped at 100.
              Game.setMessage(
                             "",
                              Game.replace(Game.texts[624], "%1",
                                  "" + (Game.vars[14] + Game.vars[15] > 100 ? 100 : Game.vars[14] + Game.vars[15])));
              Game.nextState = 6;
            }

            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;

          /* Any key starts the bar animation. */
        case 6:
          if ( (Game.keyPressed | Game.pointerPressed) != 0 && Game.inputBlocked == 0)
          {
            Game.nextState = 0;
            Game.playSound(8);
            Game.pointerPressed = 0;
            Game.keyPressed = 0;
            Game.keyReleased = 0;
            Game.keyRepeated = 0;
            Game.pointerReleased = 0;
            Game.pointerDragged = 0;
          }

          break;
      }
    }

    if (step == 2)
    {
      // States below 4 use header text 84, and states 4 and above use 86.
      j = Game.state < 4 ? 84 : 86;
      title = Game.texts[j];
      if (Game.state == 5)
      {
        /* Blink the header until the first key press. */
        title = Game.texts[490];

        if (pressCount == 0)
        {
          // For 16 of every 33 frames the title is blank, which makes it blink until the first
          // press.
          if (Game.frameCount % 33 < 16)
          {
            title = "";
          }
        }
      }

      Game.drawHeader(Game.graphics, title);

      if (Game.state == 5 || Game.state == 6)
      {
        drawResultPanel(true, true, true);
        Game.drawSoftKeys(Game.graphics, Game.themeIndex, 170);
        int cellIdx = 0;
        if (firstFrame)
        {
          firstFrame = false;
        }

        // Same index rule as in state 4. It is clamped at 0 here and selects both the fonts[17]
        // frame and text 469 + j.
        j = ( (Game.vars[13] + 1) / 5 - 1);
        if (j < 0)
        {
          j = 0;
        }

        if (pressCount > 0)
        {
          Game.fonts[17].drawFrame(Game.graphics, j, 240,
                         410,
                         0, 0, 0);
          Game.fonts[0].setStyle(6);
          Game.fonts[0].drawWrapped(Game.graphics, Game.texts[469 + j], 240,
                    320,
                    434, 2 * (21 + Game.fonts[0].height),
                    cellIdx, true,
                    17);
        }
      }
      else
      {
        if (Game.state <= 1)
        {
          // Same bar layout as the gameplay chart, but with five bars starting at x = 33. Each bar
          // takes colour pair i from barColors: fill at 2i and header box at 2i + 1.
          Game.drawChart(31,
               665, 269, 1500 / Game.vars[9], false, true, 0, 5, 10, 81, false,  -1, 1, "",
               "");

          for (i = 0; i < 5; i++)
          {
            Game.vars[5] = (Game.vars[0] > Game.barValues[i]
                       ? Game.barValues[i]
                       : Game.vars[0]
                      );

            Game.graphics.setColor(barColors[    (i << 1)
                                     ]);

            Game.vars[8] = Game.vars[5] / Game.vars[9];
            Game.vars[6] = 33 + 83 * i;

            Game.vars[7] = 666 - Game.vars[8];

            Game.graphics.fillRect(Game.vars[6], Game.vars[7], 81, Game.vars[8]);

            Game.graphics.setColor(0);
            Game.graphics.drawRect(Game.vars[6], Game.vars[7], 81, Game.vars[8]);

            Game.graphics.setColor(barColors[ (i << 1)     +
                                     1]);

            Game.graphics.fillRect(Game.vars[6], Game.vars[7] - 21 - 2 - 1, 81, 23);

            Game.graphics.setColor(0);
            Game.graphics.drawRect(Game.vars[6], Game.vars[7] - 21 - 2 - 1, 81, 23);

            Game.fonts[0].setStyle(6);
            Game.fonts[0].drawNumber(Game.graphics, Game.vars[5], Game.vars[6] + 40, Game.vars[7] - 1, 33);

            Game.sprites[0].drawFrame(Game.graphics, 9 + i,  Game.vars[6] + 40 - 29,
                      669,
                      0, 0, 0);
          }

          Game.fonts[0].setStyle(6);
          Game.drawPrompt(Game.fonts[0], 240,
                      340, 33);
          Game.fonts[3].setStyle(4);
          Game.fonts[3].drawString(Game.graphics, Game.texts[32], 240,
                            90 + 32, 17);

          Game.fonts[3].setStyle(5);
          // vars[16] is the running total, which animates alongside the bars.
          Game.fonts[3].drawNumber(Game.graphics, Game.vars[16], 240,
                            90 + 32 + 23, 17);
        }
        else if (Game.state >= 3 && Game.state <= 4)
        {
          Game.fonts[0].setStyle(6);
          // The clip is reset to the full 480 by 800 area before the panel is drawn, so any clip
          // left by earlier drawing does not cut it.
          Game.graphics.setClip(0, 0, 480, 800);
          drawResultPanel(Game.state >= 3 && Game.state < 5, Game.state >= 4,
                                 true);
          Game.updateAnimation();

          Game.drawSoftKeys(Game.graphics, Game.themeIndex, 170);

          // The prompt waits until the count-up has reached its target, matching the condition
          // that lets a press leave state 4.
          if (Game.state != 7 && Game.vars[14] + Game.vars[15] == Game.vars[13])
          {
            /* Counting has finished: show the continue prompt. */
            Game.fonts[0].setStyle(6);
            Game.drawPrompt(Game.fonts[0], 240,
                        370, 33);
          }
        }
      }

      if (Game.state == 5 || Game.state == 6)
      {
        Game.drawSoftKeys(Game.graphics, Game.themeIndex, 170);
        Game.fonts[0].setStyle(6);
        Game.drawPrompt(Game.fonts[0], 240, 460, 33);
      }
    }

    if (step == 3)
    {
      // The final score goes into the sixth byte of the latest history entry, which step 0 left at
      // 0.
      Game.recordData[481 + Game.recordData[535] * (5 + 1) + 5] = (byte) cursorRow;
      Game.setRecordByte(646, 1);
      Game.headerIndex =  -1;
      Game.themeIndex =  -1;
      Game.footerIndex =  -1;
      Game.panelIndex =  -1;
      Game.setScreenActive(false);
    }
  }

  /* Full-width (0..480) variant of setGradient. */
  private static void drawPanel(int scaleX, int angle,
      int top, int bottom, int pitch)
  {
    setGradient(scaleX,
            angle,
            0, 480,
            top, bottom, pitch);
  }
}
