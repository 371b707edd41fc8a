import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen handlers. Each public handler takes a phase: 0 enter, 1 update, 2 paint, 3 leave.
 */
public final class GameScreens {
  /**
   * State id that GameLoop.getState returned when stateLoad was last entered. stateUnload relies
   * on the value left here by the last stateLoad to decide whether the game sprites and the
   * language sprites are dropped.
   */
  public static int currentState;

  /**
   * Category whose theme stateLoad last applied. A mismatch with GameLoop.category makes stateLoad
   * rebuild the background and colours, and stateLoad's leave phase copies the category here.
   * stateMainMenu sets both this field and GameLoop.category to 6 on entry, so they agree there.
   */
  public static int prevCategory;

  /**
   * Language number read from saved byte 20. stateLoad adds it to 45 to choose the language
   * resource, so values 0 to 6 select resources 45 to 51.
   */
  public static int languageIndex;

  /**
   * Accent and panel colours stored in pairs. stateLoad reads index category*2 for the accent and
   * category*2+1 for the panel, so categories 0 to 4 use all ten entries.
   */
  public static final int[] colorPairs = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210,
      65535, 7967 };

  /**
   * Update counter for stateUnload. It is reset on entry and tested with a post-increment, so the
   * handler advances on the sixth update after entry, when the value read is 5.
   */
  public static int frameCounter;

  /**
   * True while the in-game menu is showing. stateHelp and stateRecords read it to draw over the
   * dimmed game snapshot, and stateHelp also ignores its browsing keys while it is set.
   * stateIngameMenu lowers it around each of its own playSound calls.
   */
  public static boolean menuActive;

  /**
   * Six in-game menu captions, built on entry and set to null on leave. When painted, entry 3 gets
   * text 37 or 38 appended according to GameLoop.soundOn.
   */
  public static String[] menuLabels;

  /**
   * Scroll position of the about text. It rises each paint while drawParagraph reports text still
   * to come and returns to 0 when the paragraph has run out, so the text loops.
   */
  public static int scrollCounter;

  /**
   * Text put into the about screen in place of the five-character token X.X.X.
   */
  public static String pendingText = null;

  public static int[] palette = { 44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199,
      16711935, 0 };

  /**
   * Set while painting stateDailyResults when the rank of the new value is above the rank of the
   * old one and is not -1.
   */
  public static boolean levelUp;

  /**
   * Shared selection index. stateProfile keeps its menu cursor here, and the two-choice prompts at
   * the end of stateDailyResults and stateStressResults toggle it between 0 and 1, resetting any
   * other leftover value to 0 when they paint.
   */
  public static int optionIndex;

  /**
   * Milliseconds added from GameLoop.frameTime while the splash is up. A total above 4000 sets
   * splashDone.
   */
  public static int splashTimer;

  /**
   * 0 while the splash text shows and 1 once the timer has run out. The first update after it
   * becomes 1 advances the state.
   */
  public static int splashDone;

  /**
   * When it is 1, entering stateTitle turns sound off before playing. stateSplash sets it back to
   * 0.
   */
  public static int introMode;

  /**
   * Set to 197 by stateFirstRun and stateLanguage just before they queue the splash states.
   * stateSplash turns that value into GameLoop.vars[0] = 1.
   */
  public static int splashFlag;

  /**
   * Help cursor of five ints: [0] the category row 0 to 6, [1] the game within that row, [2] the
   * paragraph scroll, [3] the focused row (0 or 1, or -1 for none) and [4] the pixel width of the
   * focused caption, which places the left arrow.
   */
  public static int[] helpState;

  /**
   * Help strings: 0 to 6 are row captions, 7 to 26 game names and 27 to 46 descriptions. Names and
   * descriptions are found with the same row offset, 20 apart.
   */
  public static String[] helpTexts;

  /**
   * Records cursor: [0] the category 0 to 4, [1] the game 0 to 2, [3] the focused row 0 or 1, and
   * [4] the caption width plus 32.
   */
  public static int[] recordState;

  /**
   * Records captions: 0 to 4 are category names and 5 to 19 game names, at 5 + 3*category + game.
   */
  public static String[] recordTexts;

  /**
   * Answer left by stateDialog: 2 when the right soft key closed it or the timed message ran out,
   * 1 for the left soft key, and 0 when nothing is pending. Each caller acts on a non-zero value
   * once and then sets it back to 0.
   */
  public static int dialogResult;

  /**
   * Text index that stateDialog shows. Callers also read it to tell which question was answered.
   * Message 296 has no soft keys and closes itself.
   */
  public static int messageId;

  /**
   * Milliseconds the self-closing dialog has been visible. It closes once the total passes 1500.
   */
  public static int dialogTimer;

  /**
   * Working copy of the player name. It is created on first use, reused after that, and refilled
   * from GameLoop.editText on each update of the name step.
   */
  public static StringBuffer nameBuffer;

  /**
   * Snapshot of nameBuffer from the previous update of the name step. A null value forces the
   * soft-key check on the first update after entry.
   */
  public static String lastName;

  /**
   * Request for how the profile editor opens. -1 means the full walk through the editor. A value
   * of 0 or more is a sub-state to open directly; stateOptions sets 0, 2 or 4 as selectedIndex*2,
   * and the editor then returns with pendingMenu 4. The main menu's test route sets -2.
   * stateProfileEdit resets the field to -1 when it is left.
   */
  public static int pendingAction = -1;

  /**
   * 36 letters and digits. Only its length is read here, which gives the letter pad a height of
   * 61*(36/4) = 549.
   */
  public static final String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
      "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

  /**
   * Letter pad captions, parallel to keypadCodes.
   */
  public static final String[] keypadLabels = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ".,-", ">-" };

  /**
   * Key codes matching keypadLabels one for one. 49 to 57 equal the MIDP Canvas codes for the
   * number keys 1 to 9.
   */
  public static final int[] keypadCodes = { 50, 51, 52, 53, 54, 55, 56, 57, 49, 3 };

  /**
   * Date pad captions, parallel to digitCodes.
   */
  public static final String[] digitLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ">-", "-<" };

  /**
   * Key codes for digitLabels. 48 to 57 are the MIDP Canvas codes for the number keys 0 to 9.
   */
  public static final int[] digitCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 3, 4 };

  /**
   * Month lengths from January to December, with February given 29 days.
   */
  public static final byte[] daysInMonth = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  /**
   * Maps a list row to a language caption: row i shows texts[menuIndexMap[i] + 43]. Rows 5 and 6
   * are swapped, so they show texts 49 and 48.
   */
  static int[] menuIndexMap;

  /**
   * Paints done by stateTitle. The title accepts keys only after this passes 5.
   */
  static int introFrames;

  static boolean introFinished;

  /**
   * True while the confirmation dialog for main menu entry 7 is open. While it is set, no row of
   * the scrolling list is drawn as selected.
   */
  static boolean selectionLocked;

  /**
   * Category whose gradient colours updateThemeColors last applied. Setting it to -1 makes the
   * next call apply them again.
   */
  static int lastTheme;

  /**
   * Holds whether today differs from the day stored at byte 641. The main menu passes it to
   * drawScoreBadge.
   */
  static boolean nameChanged;

  /**
   * Copy of byte 545. It is used both as a gate, since 0 stops the short list being chosen, and as
   * that list's item mask for initMenu.
   */
  static int optionCountA;

  /**
   * Copy of byte 546, used the same way for the long list.
   */
  static int optionCountB;

  /**
   * 100 minus the average of the two stored values in the current slot of the nine-slot history.
   * Main menu step 5 fills its meter with it.
   */
  static int progressPercent;

  /**
   * Game states offered by the short list. Each state is 15 + category*3 + game.
   */
  static int[] optionsListA;

  /**
   * Game states offered by the long list.
   */
  static int[] optionsListB;

  /**
   * The list the player confirmed in step 3. Step 8 compares it by reference with optionsListA to
   * pick the matching mask.
   */
  static int[] activeOptions;

  /**
   * Sub-state the difficulty step returns to while browsing categories: 2 after a random pick and
   * 10 after choosing from a category's list.
   */
  static int backState;

  /**
   * Pixel offset set to plus or minus 66 when the category choice changes, then halved toward 0 on
   * each update without a key.
   */
  static int slideOffset;

  /**
   * True when the first entry of the two-item menu in step 7 was chosen. It switches step 3 to
   * browsing six categories instead of choosing between two lists.
   */
  static boolean isUnlocked;

  /**
   * State of the chosen game, 15 + category*3 + gameIndex. Step 13 queues it.
   */
  static int currentSlot;

  /**
   * Lets the daily tip step show a second bubble once before it closes.
   */
  static boolean confirmed;

  /**
   * Set when the in-game menu has acted on a dialog answer, so the next paint of that menu is
   * skipped once.
   */
  static boolean justDismissed;

  /**
   * Identity map from category to the colour index of the highlighted in-game menu button.
   */
  static int[] levelOrder;

  /**
   * True while stateNextGame shows the mascot scene for category 3.
   */
  static boolean gameLoaded;

  /**
   * Five pairs of (game state, session type) that stateTraining runs in order.
   */
  static int[] initialSlots;

  /**
   * Index of the current pair in initialSlots. It starts at -1 because stateTraining increments it
   * before use.
   */
  static int trainingStep;

  /**
   * Five pairs of (game state, session type) that nextTestGame runs in order.
   */
  static int[] secondarySlots;

  /**
   * Index into secondarySlots. A value of -1 makes stateTest show its intro first.
   */
  static int testStep;

  /**
   * Update count in stateTest. It is set back to 0 if it ever wraps negative.
   */
  static int testTicks;

  /**
   * False until the first key press in stateGraphs. Until then the page keys do not change the
   * page.
   */
  static boolean graphSelected;

  /**
   * Nine points, each 100 minus the saved byte at 547 + i.
   */
  static byte[] scoresA;

  /**
   * Nine points, each 100 minus the saved byte at 556 + i.
   */
  static byte[] scoresB;

  /**
   * Set when stateGraphs hands control back to a results screen. That screen then skips its
   * saving, jumps to its closing prompt, and clears the flag.
   */
  static boolean resumeMode;

  /**
   * Eight stat captions. The first stats page shows 0 to 4 and the second shows 5 to 7.
   */
  static String[] statNames;

  /**
   * Stat values, matching statNames by index.
   */
  static String[] statValues;

  /**
   * Stats page, 0 or 1, wrapping in both directions.
   */
  static int statsTab;

  static String clockText;

  /**
   * Update counter for the clock colon, which is shown for 25 of every 50 ticks.
   */
  static int animTick;

  static String playerName;

  /**
   * Rank derived from a level value as (level + 1)/5 - 1. Levels 0 to 3 give -1 (no rank), 4 to 8
   * give 0, and 9 to 13 give 1.
   */
  static int levelIndex;

  static int currentLevel;

  /**
   * Profile screen page: 0 builds the menu labels, 1 is the menu, 2 the stats and 3 the rank page.
   */
  static int statsPage;

  /**
   * Badge animation frame on the rank page, cycling from 0 to 4.
   */
  static int statsAnimFrame;

  /**
   * True only when the score reached a stored best that was above 0. A first score against a best
   * of 0 is saved but not announced.
   */
  static boolean newRecord;

  /**
   * Stored best for the current category, game and difficulty, read when stateResults is entered.
   */
  static int recordThreshold;

  /**
   * True until stateDailyResults finishes its mascot introduction and reaches its closing prompt.
   */
  static boolean needsIntro;

  /**
   * Badge animation frame in the level-up view, cycling from 0 to 4.
   */
  static int badgeFrame;

  /**
   * Set on entry to the results screens and cleared on the first paint of the level-up view.
   */
  static boolean firstDraw;

  /**
   * Category with the lowest score this round, found on entry to stateDailyResults.
   */
  static int weakestIndex;

  /**
   * Category with the highest score above 0, or 6 when every score is 0 or less.
   */
  static int strongestIndex;

  static int weakestValue;

  static int strongestValue;

  /**
   * True from entry to leave of stateDailyResults.
   */
  static boolean resultsShown;

  /**
   * Makes sound 7 play only once, when the new gauge first reaches the centre.
   */
  static boolean panelOpened;

  /**
   * Ranks of the new and old values, worked out again on each paint of stateDailyResults.
   */
  static int newRank;

  static int oldRank;

  /**
   * Key presses counted in the level-up view. The third one moves on.
   */
  static int pressCount;

  /**
   * Distance that slides both gauges left once the animation has settled. It grows until it
   * reaches 360.
   */
  static int barOffset;

  /**
   * Bar values for stateStressResults. The array stays the same, but both entries are rewritten on
   * each entry.
   */
  static final int[] barMaxValues;

  /**
   * Fill colours of the two stress bars.
   */
  static final int[] barColorsA;

  /**
   * Colours of the label boxes above the two stress bars.
   */
  static final int[] barColorsB;

  /**
   * Percentage to show, clamped to 0..100.
   */
  static int targetProgress;

  /**
   * Percentage currently shown. It eases from 100 toward targetProgress.
   */
  static int displayProgress;

  /**
   * Test result, 8*testPoints/15. It is written into the newest history entry when
   * stateTestResults is left.
   */
  static int testScore;

  /**
   * Gradient start channels, each held as the 0..255 value times 256, that is in 8.8 fixed point.
   */
  static int gradientR;

  static int gradientG;

  static int gradientB;

  /**
   * Gradient end channels in the same fixed point.
   */
  static int gradientEndR;

  static int gradientEndG;

  static int gradientEndB;

  /**
   * Band height in pixels. A requested 0 is taken as 1.
   */
  static int gradientSteps;

  /**
   * Left edge of the gradient; drawGradient fills from here to gradientRight.
   */
  static int gradientLeft;

  static int gradientRight;

  static int gradientTop;

  static int gradientBottom;

  /**
   * Number of bands: the height divided by the band height.
   */
  static int gradientStepCount;

  /**
   * Amount subtracted from each channel per band.
   */
  static int stepR;

  static int stepG;

  static int stepB;

  /**
   * Paints of stateHelp since entry. The first paint clears the focused row.
   */
  static int helpDrawCount;

  static {
    // Runs once when the class loads. Each property lookup goes through the running MIDlet's
    // getAppProperty, which reads a named attribute of the application descriptor or manifest.
    String[] urls = { ((MIDlet) GloftMBRC.instance).getAppProperty("URL-PHBJ"),
        ((MIDlet) GloftMBRC.instance).getAppProperty("URL-LMNS"),
        ((MIDlet) GloftMBRC.instance).getAppProperty("URL-PSDK"),
        ((MIDlet) GloftMBRC.instance).getAppProperty("URL-BRAIN"),
        ((MIDlet) GloftMBRC.instance).getAppProperty("URL-OPERATOR") };
    String[] softLabels = { null, "2", null, "4", "OK", "6", null, "8", null };
    int[] softCodes = { 0, 50, 0, 52, 53, 54, 0, 56, 0 };
    String[] keyLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };
    int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35 };
    menuIndexMap = new int[] { 0, 1, 2, 3, 4, 6, 5 };
    selectionLocked = false;
    lastTheme = -1;
    optionsListA = new int[] { 15, 24 };
    optionsListB = new int[] { 29, 20, 17 };
    justDismissed = false;
    levelOrder = new int[] { 0, 1, 2, 3, 4 };
    // Pairs of (state, session type): 15 and 24 with type 1, then 29, 20 and 17 with type 2. These
    // are the same states that optionsListA and optionsListB offer.
    initialSlots = new int[] { 15, 1, 24, 1, 29, 2, 20, 2, 17, 2 };
    // Pairs that all carry session type 0.
    secondarySlots = new int[] { 24, 0, 18, 0, 23, 0, 16, 0, 27, 0 };
    clockText = "";
    statsAnimFrame = 0;
    badgeFrame = 0;
    // Starting values only; stateStressResults overwrites both on entry.
    barMaxValues = new int[] { 800, 500 };
    barColorsA = new int[] { 16776960, 16711680 };
    barColorsB = new int[] { 16777114, 16751258 };
    int[] colorsA = { 3692177, 8794430, 7689500, 2973241, 9253345 };
    int[] colorsB = { 3957247, 10892089, 14925343, 3397177, 10050038 };
    int[] colorsC = { 6210303, 16729689, 16765505, 9699169, 6098851 };
    int[] colorsD = { 435199, 14241374, 11824433, 1292120, 10050038 };
    int[] colorsE = { 418553, 12331838, 8668439, 166461, 6098851 };
    int[] colorsF = { 7328255, 15967151, 15969657, 6091920, 13280255 };
    helpDrawCount = 0;
  }

  /**
   * Prepares resources for the state GameLoop reports as current. Entry chooses the theme colours
   * and fills GameLoop's background, common, sprite and sound request lists. Updates call loadStep
   * until it returns true and then advance. Paints set both soft keys to -5 and draw the loading
   * screen. Leave records the category so a later load can skip rebuilding the theme.
   */
  public static void stateLoad(int phase) {
    if (phase == 0) {
      currentState = GameLoop.getState();
      // The theme is rebuilt for state 6, for states 8 to 12, or when the category has changed
      // since the last load. The inner test then splits three cases: a category change alone,
      // state 8, and the rest (6 and 9 to 12), which share one accent colour.
      if (currentState == 6 || prevCategory != GameLoop.category || currentState >= 8 && currentState <= 12) {
        if (currentState != 6 && (currentState < 8 || currentState > 12)) {
          // Only categories below 6 get a category background. The switch gives gradient pairs to
          // 0 to 4.
          if (GameLoop.category < 6) {
            GameLoop.bgResCount = 1;
            // Background list of one pair, resource 22 with 1, matching bgResCount 1.
            GameLoop.bgResList = new int[] { 22, 1 };
            switch (GameLoop.category) {
              case 0:
                GameLoop.bgTopColor = 12254207;
                GameLoop.bgBottomColor = 3187197;
                break;
              case 1:
                GameLoop.bgTopColor = 16376288;
                GameLoop.bgBottomColor = 15557710;
                break;
              case 2:
                GameLoop.bgTopColor = 16377803;
                GameLoop.bgBottomColor = 12290841;
                break;
              case 3:
                GameLoop.bgTopColor = 13434850;
                GameLoop.bgBottomColor = 445573;
                break;
              case 4:
                GameLoop.bgTopColor = 15523580;
                GameLoop.bgBottomColor = 13392636;
                break;
              default:
                break;
            }
            // Accent from the even entry and panel from the odd entry of colorPairs for this
            // category.
            if (GameLoop.category >= 0) {
              GameLoop.accentColor = colorPairs[GameLoop.category << 1];
              GameLoop.panelColor = colorPairs[(GameLoop.category << 1) + 1];
            }
          }
        } else if (currentState == 8) {
          GameLoop.bgResCount = 1;
          GameLoop.bgResList = new int[] { 22, 1 };
          GameLoop.accentColor = 5328205;
          GameLoop.panelColor = 6858447;
        } else {
          GameLoop.bgResCount = 1;
          GameLoop.bgResList = new int[] { 22, 1 };
          GameLoop.accentColor = 16089387;
          GameLoop.panelColor = 6858447;
        }
      }
      // Each sprite list holds pairs of ints and spriteResCount counts the pairs, e.g. state 5
      // gives two pairs in four ints. Sound lists are parallel id and channel arrays, and any slot
      // not assigned keeps Java's default of 0.
      switch (currentState) {
        case 2:
          GameLoop.commonResCount = 20;
          GameLoop.commonResList = new int[] { 1, 11, 2, 255, 3, 1, 5, 4, 6, 5, 7, 5, 8, 1, 9, 15, 10, 4, 11, 1, 12, 3,
              14, 1, -1, 0, 16, -1, 17, 1, 18, -1, 19, 1, 21, 1, 20, 1, 4, 1 };
          break;
        case 3:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 0, 1 };
          GameLoop.keepResources = false;
          break;
        case 5:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 52, 1, 53, 1 };
          GameLoop.soundCount = 1;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[0] = 25;
          GameLoop.soundChannels[0] = 0;
          GameLoop.keepResources = true;
          break;
        case 6:
          GameLoop.spriteResCount = 3;
          GameLoop.spriteResList = new int[] { 23, 1, 24, 1, 57, 1 };
          GameLoop.soundCount = 5;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[0] = 25;
          GameLoop.soundChannels[0] = 3;
          GameLoop.soundIds[1] = 60;
          GameLoop.soundChannels[1] = 0;
          GameLoop.soundChannels[2] = 1;
          GameLoop.soundIds[3] = 61;
          GameLoop.soundChannels[3] = 2;
          break;
        case 8:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 23, 1 };
          GameLoop.soundCount = 2;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[0] = 60;
          GameLoop.soundChannels[0] = 0;
          break;
        case 9:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 23, 1 };
          GameLoop.soundCount = 2;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[0] = 60;
          GameLoop.soundChannels[0] = 0;
          break;
        case 10:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 23, 1 };
          GameLoop.soundCount = 2;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[0] = 60;
          GameLoop.soundChannels[0] = 0;
          break;
        case 13:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 54, 1, 55, 3 };
          GameLoop.soundCount = 5;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[1] = 70;
          GameLoop.soundChannels[1] = 2;
          GameLoop.soundIds[2] = 71;
          GameLoop.soundChannels[2] = 3;
          GameLoop.soundIds[3] = 72;
          GameLoop.soundChannels[3] = 4;
          GameLoop.soundIds[4] = 73;
          GameLoop.soundChannels[4] = 5;
          break;
        case 14:
        case 140:
        case 141:
          // States 14, 140 and 141 share one list of four pairs, but only 140 raises the count to
          // load the fourth pair.
          GameLoop.spriteResCount = 3;
          if (currentState == 140) {
            GameLoop.spriteResCount++;
          }
          GameLoop.spriteResList = new int[] { 23, 1, 13, 1, 56, 1, 57, 1 };
          GameLoop.soundCount = 10;
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds = new int[GameLoop.soundCount];
          GameLoop.soundChannels = new int[GameLoop.soundCount];
          GameLoop.soundIds[1] = 60;
          GameLoop.soundChannels[1] = 0;
          GameLoop.soundIds[3] = 61;
          GameLoop.soundChannels[3] = 2;
          GameLoop.soundIds[6] = 77;
          GameLoop.soundChannels[6] = 4;
          GameLoop.soundIds[7] = 78;
          GameLoop.soundChannels[7] = 4;
          GameLoop.soundIds[8] = 79;
          GameLoop.soundChannels[8] = 4;
          break;
        case 15:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 32, 255, 33, 1 };
          break;
        case 16:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 28, 255 };
          break;
        case 17:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 59, 1 };
          break;
        case 18:
          GameLoop.spriteResCount = 3;
          GameLoop.spriteResList = new int[] { 40, 255, 41, 255, 42, 255 };
          break;
        case 19:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 44, 1 };
          break;
        case 20:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 26, 255, 27, 15 };
          break;
        case 21:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 38, 255, 39, 1 };
          break;
        case 22:
          GameLoop.spriteResCount = 2;
          GameLoop.spriteResList = new int[] { 35, 1, 36, 1 };
          break;
        case 23:
        case 29:
          GameLoop.spriteResCount = 0;
          GameLoop.spriteResList = new int[0];
          break;
        case 24:
          GameLoop.spriteResCount = 3;
          GameLoop.spriteResList = new int[] { 29, 255, 30, 255, 31, 1 };
          break;
        case 25:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 43, 255 };
          break;
        case 26:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 37, 255 };
          break;
        case 27:
          GameLoop.spriteResCount = 1;
          GameLoop.spriteResList = new int[] { 58, 1 };
          break;
        case 28:
          GameLoop.spriteResCount = 0;
          GameLoop.spriteResList = new int[0];
          break;
        case 42:
          GameLoop.langResCount = 1;
          languageIndex = GameLoop.getByte(20);
          // State 42 loads only the language resource and does not keep what was loaded before.
          GameLoop.langResList = new int[] { 45 + languageIndex };
          GameLoop.keepResources = false;
          break;
        case 43:
          GameLoop.keepResources = false;
          break;
        case 55:
          GameLoop.keepResources = false;
          break;
        case 106:
          GameLoop.langResCount = 2;
          languageIndex = GameLoop.getByte(20);
          // State 106 loads the language resource plus resource 15.
          GameLoop.langResList = new int[] { 45 + languageIndex, 15 };
          break;
        default:
          GameLoop.keepResources = false;
          break;
      }
      // The fifteen states that categoryOfGame maps to categories 0 to 4 replace any sound list
      // chosen above with one fixed list of fifteen, then stop the sound that is playing. Slots 12
      // and 14 stay 0.
      if (currentState >= 15 && currentState <= 29) {
        GameLoop.soundCount = 15;
        GameLoop.soundIds = new int[GameLoop.soundCount];
        GameLoop.soundChannels = new int[GameLoop.soundCount];
        GameLoop.soundIds[0] = 62;
        GameLoop.soundChannels[0] = 7;
        GameLoop.soundIds[1] = 63;
        GameLoop.soundChannels[1] = 6;
        GameLoop.soundIds[2] = 64;
        GameLoop.soundChannels[2] = 8;
        GameLoop.soundIds[3] = 65;
        GameLoop.soundChannels[3] = 4;
        GameLoop.soundIds[4] = 66;
        GameLoop.soundChannels[4] = 5;
        GameLoop.soundIds[5] = 67;
        GameLoop.soundChannels[5] = 2;
        GameLoop.soundIds[6] = 68;
        GameLoop.soundChannels[6] = 2;
        GameLoop.soundIds[7] = 69;
        GameLoop.soundChannels[7] = 1;
        GameLoop.soundIds[8] = 74;
        GameLoop.soundChannels[8] = 1;
        GameLoop.soundIds[9] = 75;
        GameLoop.soundChannels[9] = 1;
        GameLoop.soundIds[10] = 76;
        GameLoop.soundChannels[10] = 1;
        GameLoop.soundIds[11] = 60;
        GameLoop.soundChannels[11] = 0;
        GameLoop.soundIds[13] = 61;
        GameLoop.soundChannels[13] = 1;
        GameLoop.stopSound();
      }
    }
    // loadStep does part of the loading on each update and returns true once everything is loaded.
    if (phase == 1 && GameLoop.loadStep()) {
      GameLoop.nextState();
    }
    if (phase == 2) {
      GameLoop.setSoftKeys(-5, -5);
      GameLoop.drawLoading(GameLoop.graphics);
    }
    // Repeats the entry test, so prevCategory moves only when a theme was actually rebuilt.
    if (phase == 3 && (currentState == 6 || prevCategory != GameLoop.category || currentState >= 8 && currentState <= 12)) {
      prevCategory = GameLoop.category;
    }
  }

  /**
   * Frees resources after a screen. Entry calls unloadAll and, when the last load was for state 6
   * or the category has changed, drops the game sprites' images and the background list. Language
   * sprites are dropped only when the last load was state 42. Updates then wait six frames before
   * advancing.
   */
  public static void stateUnload(int phase) {
    if (phase == 0) {
      GameLoop.unloadAll();
      if (currentState == 6 || prevCategory != GameLoop.category) {
        // Each sprite's images are set to null before the array is dropped, so any other reference
        // to a Sprite no longer keeps its images alive.
        for (int i = 0; GameLoop.gameSprites != null && i < GameLoop.gameSprites.length; i++) {
          if (GameLoop.gameSprites[i] != null) {
            GameLoop.gameSprites[i].images = null;
          }
        }
        GameLoop.gameSprites = null;
        GameLoop.bgResList = null;
      }
      if (currentState == 42) {
        GameLoop.langSprites = null;
      }
      frameCounter = 0;
    }
    if (phase == 1 && frameCounter++ >= 5) {
      GameLoop.nextState();
    }
  }

  /**
   * Entry only: queues state 43 and advances straight away. The other phases do nothing.
   */
  public static void stateBoot(int phase) {
    if (phase == 0) {
      GameLoop.queueState(43, false);
      GameLoop.nextState();
    }
  }

  /**
   * Entry only: queues state 2 and advances.
   */
  public static void stateInit(int phase) {
    if (phase == 0) {
      GameLoop.queueState(2, true);
      GameLoop.nextState();
    }
  }

  /**
   * Routes on saved byte 19. When it is 1, the player goes to state 6 with pendingMenu 3;
   * stateMainMenu answers that by pushing state 12, and stateOptions answers it by opening its
   * language list. Otherwise the byte is set and saved, and the splash states 55 then 5 are
   * queued.
   */
  public static void stateFirstRun(int phase) {
    if (phase == 0) {
      if (GameLoop.getByte(19) == 1) {
        Renderer.cachedTexts = null;
        GameLoop.queueState(6, true);
        GameLoop.pendingMenu = 3;
      } else {
        // The byte is saved before the splash is queued, so a restart during the splash takes the
        // other branch.
        GameLoop.setByte(19, 1);
        GameLoop.saveData(true);
        splashFlag = 197;
        GameLoop.queueState(55, true);
        GameLoop.queueState(5, true);
      }
      GameLoop.nextState();
    }
  }

  /**
   * Language picker. If byte 19 is already 1, the stored language is reused and the splash queued
   * straight away. Otherwise two key groups move through seven languages, and confirming stores
   * the choice in byte 20, saves, and queues state 42, which stateLoad uses to load that
   * language's resource.
   */
  public static void stateLanguage(int phase) {
    if (phase == 0) {
      GameLoop.selectedIndex = -1;
      if (GameLoop.getByte(19) == 1) {
        GameLoop.language = GameLoop.getByte(20);
        splashFlag = 197;
        GameLoop.queueState(55, true);
        GameLoop.queueState(5, true);
        GameLoop.nextState();
      } else {
        GameLoop.language = -1;
        System.out.println("language.......");
        GameLoop.setSoftKeys(-5, -5);
      }
    }
    if (phase == 1 && (GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
      // Both directions are clamped rather than wrapped, so the choice stays between 0 and 6.
      if ((GameLoop.keysPressed & 0x4004) != 0 && --GameLoop.language < 0) {
        GameLoop.language = 0;
      }
      if ((GameLoop.keysPressed & 0x20100) != 0 && ++GameLoop.language > 6) {
        GameLoop.language = 6;
      }
      // Either confirm group writes the current value to byte 20.
      if ((GameLoop.keysPressed & 0x2000) != 0 || (GameLoop.keysPressed & 0x40020) != 0) {
        GameLoop.setByte(20, GameLoop.language);
        GameLoop.saveData(true);
        GameLoop.queueState(42, true);
        GameLoop.nextState();
      }
    }
    // Paints only while byte 19 is 0, the case where entry did not skip ahead.
    if (phase == 2 && GameLoop.getByte(19) == 0) {
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.graphics.setColor(0);
      GameLoop.graphics.fillRect(0, 0, 360, 640);
      int y = 71;
      GameLoop.drawBackground(GameLoop.category, 71, 568);
      y += 14;
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.texts[55], 180, 92, 360, 157, 0, true);
      y += 28;
      GameLoop.graphics.setColor(11250603);
      // Rows start at y = 113 after the additions above and sit 63 pixels apart. Each touch area
      // is 42 high from y + 10, so row 0 spans 123 to 165 and row 1 spans 186 to 228.
      for (int i = 0; i < 7; i++) {
        GameLoop.addTouchArea(i, 30, y + 31 - 21, 300, 42);
        GameLoop.drawButton(180, y + 31 - 21, GameLoop.language == i ? 0 : 5, GameLoop.language == i);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[menuIndexMap[i] + 43], 180, y + 31, 3);
        y += 63;
      }
      GameLoop.drawSoftKeys();
    }
  }

  /**
   * Shows one animation for roughly four seconds and then queues state 106. vars[0] goes up by one
   * on every update and, once past 2, also adds GameLoop.frameTime; e.g. on the third update with
   * a 50 ms frame it becomes 3 + 50 = 53. Above 4000 the handler advances.
   */
  public static void statePromo(int phase) {
    if (phase == 0) {
      GameLoop.vars = new int[1];
      GameLoop.vars[0] = 0;
      GameLoop.graphics.setClip(0, 0, 360, 640);
      MoreGames.init(GloftMBRC.instance, GloftMBRC.runner, 360, 640);
    }
    if (phase == 1) {
      GameLoop.vars[0]++;
      if (GameLoop.vars[0] > 2) {
        GameLoop.vars[0] = (int) (GameLoop.vars[0] + GameLoop.frameTime);
        if (GameLoop.vars[0] > 4000) {
          GameLoop.queueState(106, true);
          GameLoop.nextState();
        }
      }
    }
    if (phase == 2) {
      GameLoop.graphics.setColor(16777215);
      GameLoop.graphics.fillRect(0, 0, 360, 640);
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.sprites[0].drawAnimation(GameLoop.graphics, 0, 180, 320, 0, 0, 0);
    }
  }

  /**
   * Title screen. Entry plays sound 0, after turning sound off when introMode is 1. Paint draws a
   * fixed frame with a press-key prompt. A key is accepted only once introFinished is set, which
   * first happens on the seventh paint, and it then stops the sound and goes to state 6.
   */
  public static void stateTitle(int phase) {
    if (phase == 0) {
      if (introMode == 1) {
        GameLoop.soundOn = false;
      }
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.playSound(0);
    }
    if (phase == 1 && introFinished && (GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
      GameLoop.stopSound();
      GameLoop.queueState(6, true);
      GameLoop.nextState();
    }
    if (phase == 2) {
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.sprites[0].drawFrame(GameLoop.graphics, 0, 125, 125, 0, 0, 0);
      if (introFrames > 5) {
        introFinished = true;
      }
      GameLoop.fonts[0].setPalette(6);
      GameLoop.drawPressKey(GameLoop.fonts[0], 180, 376, 17);
      introFrames++;
    }
  }

  /**
   * Maps slot 0 to 14 to the same number by way of slot + 15, e.g. slot 7 → case 22 → 7. Any other
   * slot gives 0. Step 10 of the main menu uses it to pick game names from texts 0 to 14.
   */
  private static int challengeTextIndex(int slot) {
    int index = 0;
    switch (slot + 15) {
      case 15:
        index = 0;
        break;
      case 16:
        index = 1;
        break;
      case 17:
        index = 2;
        break;
      case 18:
        index = 3;
        break;
      case 19:
        index = 4;
        break;
      case 20:
        index = 5;
        break;
      case 21:
        index = 6;
        break;
      case 22:
        index = 7;
        break;
      case 23:
        index = 8;
        break;
      case 24:
        index = 9;
        break;
      case 25:
        index = 10;
        break;
      case 26:
        index = 11;
        break;
      case 27:
        index = 12;
        break;
      case 28:
        index = 13;
        break;
      case 29:
        index = 14;
        break;
      default:
        break;
    }
    return index;
  }

  /**
   * Sets the gradient pair for GameLoop.category, but only when it differs from lastTheme, so
   * calling it on every paint does nothing after the first call. A category with no case keeps the
   * category-0 pair assigned before the switch.
   */
  private static void updateThemeColors() {
    if (GameLoop.category != lastTheme) {
      GameLoop.bgTopColor = 12254207;
      GameLoop.bgBottomColor = 3187197;
      switch (GameLoop.category) {
        case 0:
          GameLoop.bgTopColor = 12254207;
          GameLoop.bgBottomColor = 3187197;
          break;
        case 1:
          GameLoop.bgTopColor = 16376288;
          GameLoop.bgBottomColor = 15557710;
          break;
        case 2:
          GameLoop.bgTopColor = 16377803;
          GameLoop.bgBottomColor = 12290841;
          break;
        case 3:
          GameLoop.bgTopColor = 13434850;
          GameLoop.bgBottomColor = 445573;
          break;
        case 4:
          GameLoop.bgTopColor = 15523580;
          GameLoop.bgBottomColor = 13392636;
          break;
        default:
          break;
      }
      lastTheme = GameLoop.category;
    }
  }

  /**
   * Groups game states 15 to 29 into five categories of three, e.g. 24 → 3. Any other value gives
   * 6.
   */
  static int categoryOfGame(int slot) {
    switch (slot) {
      case 15:
      case 16:
      case 17:
        return 0;
      case 18:
      case 19:
      case 20:
        return 1;
      case 21:
      case 22:
      case 23:
        return 2;
      case 24:
      case 25:
      case 26:
        return 3;
      case 27:
      case 28:
      case 29:
        return 4;
      default:
        return 6;
    }
  }

  /**
   * Returns the category highlighted in step 3, from 0 to 5; 5 asks for a random game.
   */
  private static int selectedCategory() {
    return GameLoop.categoryChoice;
  }

  /**
   * Resolves the step-3 category choice. Choice 5 picks a random category and game and goes
   * straight to the difficulty step. Any other choice sets the category and opens its game list.
   * Both paths then refresh the gradient colours.
   */
  private static void pickRandomGame() {
    int choice;
    if ((choice = selectedCategory()) == 5) {
      backState = 2;
      // Masking with 0xffff keeps the random value non-negative before the modulo, so the category
      // is 0 to 4.
      GameLoop.category = (GameLoop.random.nextInt() & 0xffff) % 5;
      // Four bits of int 541 starting at bit 3*category, e.g. bits 6 to 9 for category 2. The loop
      // keeps drawing a game 0 to 2 until its bit is set.
      int mask = GameLoop.getInt(541) >> GameLoop.category * 3 & 0xf;
      do {
        GameLoop.gameIndex = (GameLoop.random.nextInt() & 0xffff) % 3;
      } while ((mask & 1 << GameLoop.gameIndex) == 0);
      GameLoop.labels[1] = GameLoop.texts[74];
      // vars[2] is 1 for a random pick and 0 otherwise.
      GameLoop.vars[2] = 1;
      currentSlot = 15 + GameLoop.category * 3 + GameLoop.gameIndex;
      GameLoop.nextSubState = 12;
    } else {
      backState = 10;
      GameLoop.category = choice;
      GameLoop.vars[2] = 0;
      GameLoop.nextSubState = 10;
    }
    updateThemeColors();
  }

  /**
   * Starts the test run: test mode on, testStep -1 so stateTest shows its intro first, play mode
   * 0, and state 101 queued and entered.
   */
  private static void startTest() {
    GameLoop.testMode = true;
    testStep = -1;
    GameLoop.playMode = 0;
    GameLoop.queueState(101, false);
    GameLoop.nextState();
  }

  /**
   * Draws count list rows 66 pixels apart from y, with the selected row in the given colour and
   * the others in 5. A row whose bit is clear in GameLoop.unlockedMask gets button id -1 and a
   * lock frame near the right edge. Any exception during drawing is printed and the remaining rows
   * are skipped.
   */
  private static void drawGameList(int y, int color, int count) {
    try {
      int unusedOffset = 0;
      int locked = 0;
      GameLoop.fonts[0].setPalette(6);
      for (int i = 0; i < count; i++) {
        locked = 0;
        if ((GameLoop.unlockedMask & 1 << i) != 1 << i) {
          locked = 1;
        }
        GameLoop.drawListButton(locked != 0 ? -1 : i, 180, y + 2 + 1, i == GameLoop.selectedIndex ? color : 5,
            i == GameLoop.selectedIndex);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], 45, y + 6 + 4 + 8, 20);
        if (locked != 0) {
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 30, 325, y + 2 - 0, 0, 0, 0);
        }
        y += 66;
      }
      return;
    } catch (Exception exception) {
      System.out.println("exception e" + exception);
      return;
    }
  }

  /**
   * Main menu plus the chain of sub-menus that lead into a game. Entry resets the menu globals,
   * the mascot and the test flags. Each update copies nextSubState into subState, reads input and
   * soft keys, and runs one step; most even steps build a menu and the following odd step handles
   * its choice. Paint draws the step's layout with the top bar, gradient, mascot and soft keys,
   * and draws nothing while a pending menu is set or in step 15.
   */
  public static void stateMainMenu(int phase) {
    if (phase == 0) {
      GameLoop.gameSprites[0].setPalette(0);
      GameLoop.vars = new int[3];
      GameLoop.labels = new String[14];
      GameLoop.nextSubState = 0;
      GameLoop.category = 6;
      prevCategory = 6;
      GameLoop.setSoftKeys(-5, -3);
      System.out.println("lef keyaaaaaaaaaaa...............");
      GameLoop.updateClock();
      // Sound 0 starts unless the previous state was 44.
      if (GameLoop.getPreviousState() != 44) {
        GameLoop.playSound(0);
      }
      GameLoop.paused = false;
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.addMascotAnim(0, 1);
      GameLoop.addMascotAnim(3, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.initPressKey(GameLoop.fonts[0], 10);
      GameLoop.testMode = false;
      GameLoop.sessionType = 0;
      GameLoop.stressTest = false;
      confirmed = false;
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      GameLoop.updateInput();
      GameLoop.updateSoftKeys();
      switch (GameLoop.subState) {
        case 0: {
          GameLoop.setSoftKeys(-5, -5);
          System.out.println("left key hereeeeeeee");
          // lastScore is the sixth byte of the newest history entry, index 481 + count*6 + 5; with
          // a count of 3 that is records[504].
          GameLoop.lastScore = GameLoop.records[481 + GameLoop.records[535] * 6 + 5];
          int unusedIndex = 0;
          // 2041 is 2047 with bits 1 and 2 cleared. Until byte 646 is 1, which stateTestResults
          // sets on leave, the second and third entries cannot be chosen.
          int mask = 2041;
          if (GameLoop.getByte(646) == 1) {
            mask = 2047;
          }
          // Eight entries, or seven when MoreGames is disabled and its label is left out below.
          GameLoop.initMenu(0, 8 - (MoreGames.isEnabled() ? 0 : 1), 0, mask);
          int count = 0;
          GameLoop.labels[4 + count++] = GameLoop.texts[15];
          GameLoop.labels[4 + count++] = GameLoop.texts[20];
          GameLoop.labels[4 + count++] = GameLoop.texts[21];
          if (MoreGames.isEnabled()) {
            GameLoop.labels[4 + count++] = GameLoop.texts[311];
          }
          GameLoop.labels[4 + count++] = GameLoop.texts[24];
          GameLoop.labels[4 + count++] = GameLoop.texts[25];
          GameLoop.labels[4 + count++] = GameLoop.texts[29];
          // The last label goes at 4 + count without a further increment. count is 7 or 6 here, so
          // labels 4 to 11 or 4 to 10 are filled.
          GameLoop.labels[4 + count] = GameLoop.texts[291];
          GameLoop.labels[2] = GameLoop.texts[323];
          GameLoop.vars[0] = 2;
          GameLoop.setBubbleVisible(false);
          // When pendingMenu is 3 or 4, state 12 is pushed at once. Otherwise the daily tip is
          // shown if its flag is set and records[584] is 0, and the flag is cleared so it shows
          // once.
          if (GameLoop.pendingMenu != 3 && GameLoop.pendingMenu != 4) {
            if (GameLoop.showDailyTip && GameLoop.records[584] == 0) {
              GameLoop.nextSubState = 14;
              GameLoop.labels[3] = GameLoop.getDailyTip();
              GameLoop.vars[1] = 0;
              GameLoop.showDailyTip = false;
            } else {
              GameLoop.nextSubState = 1;
            }
          } else {
            GameLoop.pushState(12);
          }
          GameLoop.bubbleTimer = 0;
          break;
        }
        case 1: {
          int choice = GameLoop.selectedIndex;
          // without the extra menu entry the later items shift up by one
          if (!MoreGames.isEnabled() && choice >= 3) {
            choice++;
          }
          // A returning dialog answer is handled and nothing else happens this update. Only answer
          // 2 on entry 7 stops sound and clears bit 0 of GameLoop.flags.
          if (dialogResult > 0) {
            if (choice == 7) {
              selectionLocked = false;
            }
            if (dialogResult == 2 && choice == 7) {
              GameLoop.stopSound();
              GameLoop.flags &= ~1;
            }
            dialogResult = 0;
            GameLoop.setSoftKeys(-5, -5);
            System.out.println("dialog...........");
            break;
          }
          if (GameLoop.menuSelected()) {
            if (choice != 3) {
              GameLoop.playSound(3);
            }
            if (choice == 0) {
              // Entry 0 opens the two-item submenu once byte 646 is 1. Before that, it starts the
              // test when the name, byte 13 and the year are all set; an empty name, a byte 13 of
              // 2 and a year of 1900 count as unset. If any is unset it goes to step 15.
              if (GameLoop.getByte(646) == 1) {
                GameLoop.nextSubState = 4;
              } else if (GameLoop.getString(7).length() != 0 && GameLoop.getByte(13) != 2
                  && GameLoop.getShort(14) != 1900) {
                startTest();
              } else {
                GameLoop.nextSubState = 15;
                GameLoop.bubbleTimer = 0;
                GameLoop.setSoftKeys(-5, -5);
              }
            } else if (choice == 1) {
              GameLoop.playSound(3);
              GameLoop.playMode = 1;
              GameLoop.nextSubState = 6;
            } else if (choice == 2) {
              // Entry 2 pushes state 1000. stateGraphs looks for that value two places back in the
              // history.
              GameLoop.pushState(1000);
            } else if (choice == 3) {
              // The MoreGames entry stops sound and queues 56 and then 6.
              GameLoop.stopSound();
              GameLoop.queueState(56, false);
              GameLoop.queueState(6, true);
              GameLoop.nextState();
            } else if (choice == 4) {
              GameLoop.pushState(12);
              GameLoop.bubbleTimer = 0;
            } else if (choice == 5) {
              GameLoop.pushState(11);
            } else if (choice == 6) {
              GameLoop.pushState(10);
            } else if (choice == 7) {
              selectionLocked = true;
              messageId = 292;
              GameLoop.pushState(41);
            }
          }
          break;
        }
        case 2:
          // Step 2 switches to category 0 colours and the long list, sets the bubble text from
          // isUnlocked, and reads the two list gates from bytes 545 and 546.
          GameLoop.category = 0;
          updateThemeColors();
          GameLoop.shortList = false;
          GameLoop.bubbleTimer = 0;
          GameLoop.setBubbleVisible(true);
          if (isUnlocked) {
            GameLoop.setBubbleText("", GameLoop.texts[604]);
          } else if (GameLoop.shortList) {
            GameLoop.setBubbleText("", GameLoop.texts[605]);
          } else {
            GameLoop.setBubbleText("", GameLoop.texts[606]);
          }
          GameLoop.nextSubState = 3;
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("12");
          optionCountA = GameLoop.getByte(545);
          optionCountB = GameLoop.getByte(546);
          GameLoop.bubbleTimer = 0;
          break;
        case 3:
          // sessionType is 0 while browsing categories, 1 for the short list and 2 for the long
          // list. stateHelp reads it to decide where to open.
          GameLoop.sessionType = isUnlocked ? 0 : GameLoop.shortList ? 1 : 2;
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 6;
            break;
          }
          if (isUnlocked) {
            if ((GameLoop.keysPressed & 0x10040) != 0) {
              // The two key groups move through six category choices with wrap-around, 5 → 0 and 0
              // → 5, and set slideOffset to one row height.
              if (++GameLoop.categoryChoice > 5) {
                GameLoop.categoryChoice = 0;
              }
              slideOffset = 66;
              GameLoop.playSound(1);
            } else if ((GameLoop.keysPressed & 0x8010) != 0) {
              slideOffset = -66;
              if (--GameLoop.categoryChoice < 0) {
                GameLoop.categoryChoice = 5;
              }
              GameLoop.playSound(1);
            } else {
              // A right shift rounds negative values down, so the +1 lets negative offsets reach
              // 0: -66 goes -32, -15, -7, -3, -1, 0, while 66 goes 33, 16, 8, 4, 2, 1, 0.
              slideOffset >>= 1;
              if (slideOffset < 0) {
                slideOffset++;
              }
            }
            // Without the confirm bits or soft key 2 nothing more happens this update.
            if ((GameLoop.keysPressed & 0x40020) == 0 && GameLoop.softKey != 2) {
              break;
            }
            GameLoop.playSound(3);
            pickRandomGame();
            break;
          }
          // A list can be chosen only when its gate value is non-zero. Switching lists also swaps
          // the bubble text.
          if ((GameLoop.keysPressed & 0x8010) != 0 && optionCountA != 0) {
            GameLoop.shortList = true;
            GameLoop.setBubbleText("", GameLoop.texts[605]);
            break;
          }
          if ((GameLoop.keysPressed & 0x10040) != 0 && optionCountB != 0) {
            GameLoop.shortList = false;
            GameLoop.setBubbleText("", GameLoop.texts[606]);
            break;
          }
          if ((GameLoop.keysPressed & 0x40020) == 0 && GameLoop.softKey != 2) {
            break;
          }
          if (GameLoop.shortList) {
            activeOptions = optionsListA;
          } else {
            activeOptions = optionsListB;
          }
          GameLoop.nextSubState = 8;
          GameLoop.playSound(3);
          break;
        case 4: {
          GameLoop.initMenu(0, 2, 0, 255);
          GameLoop.labels[4] = GameLoop.texts[632];
          GameLoop.labels[5] = GameLoop.texts[633];
          GameLoop.bubbleTimer = 0;
          GameLoop.setBubbleVisible(true);
          GameLoop.setMascotStart(40, 590);
          GameLoop.setBubbleText("", GameLoop.texts[631]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("34");
          GameLoop.nextSubState = 5;
          GameLoop.sessionType = 0;
          byte slot = GameLoop.getByte(565);
          // The shift applies after the addition, so this is 100 minus the average: stored values
          // 30 and 50 give 100 - 40 = 60.
          progressPercent = 100 - (GameLoop.getByte(547 + slot) + GameLoop.getByte(556 + slot) >> 1);
          GameLoop.bubbleTimer = 0;
          break;
        }
        case 5:
          if (GameLoop.menuSelected()) {
            GameLoop.playSound(3);
            // With sound on, the update pauses half a second after the confirm sound before the
            // state changes.
            if (GameLoop.soundOn) {
              try {
                Thread.sleep(500L);
              } catch (Exception exception) {}
            }
            int choice;
            if ((choice = GameLoop.selectedIndex) == 0) {
              // Entry 0 queues state 7 with play mode 0 and category -1.
              GameLoop.playMode = 0;
              GameLoop.category = -1;
              GameLoop.startTransition(1, 60);
              GameLoop.queueState(7, false);
              GameLoop.nextState();
              break;
            }
            // Entry 1 starts the training run: stressTest on, trainingStep -1 for stateTraining's
            // pre-increment, and the totals at ints 568 and 574 and shorts 566 and 572 cleared;
            // stateStressResults later reads those four values.
            GameLoop.playMode = 0;
            trainingStep = -1;
            GameLoop.startTransition(1, 60);
            GameLoop.stressTest = true;
            GameLoop.setInt(568, 0);
            GameLoop.setShort(566, 0);
            GameLoop.setInt(574, 0);
            GameLoop.setShort(572, 0);
            GameLoop.queueState(100, true);
            GameLoop.nextState();
            break;
          }
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
          }
          break;
        case 6:
          GameLoop.initMenu(0, 2, 0, 255);
          GameLoop.labels[4] = GameLoop.texts[600];
          GameLoop.labels[5] = GameLoop.texts[601];
          GameLoop.setBubbleVisible(true);
          GameLoop.setMascotStart(40, 590);
          GameLoop.setBubbleText("", GameLoop.texts[631]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("56");
          GameLoop.nextSubState = 7;
          GameLoop.sessionType = 0;
          GameLoop.bubbleTimer = 0;
          break;
        case 7:
          if (GameLoop.menuSelected()) {
            // isUnlocked records whether the first of the two entries was picked.
            isUnlocked = GameLoop.selectedIndex == 0;
            GameLoop.nextSubState = 2;
            GameLoop.playSound(3);
            break;
          }
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
          }
          break;
        case 8: {
          GameLoop.nextSubState = 8;
          // The mask is the gate byte of whichever list was confirmed. The two lists are told
          // apart by reference.
          int mask = activeOptions == optionsListA ? optionCountA : optionCountB;
          GameLoop.initMenu(0, activeOptions.length, 0, mask);
          for (int i = 0; i < activeOptions.length; i++) {
            // Game state s has its name at texts[s - 15], e.g. 29 → texts[14].
            GameLoop.labels[4 + i] = GameLoop.texts[0 + (activeOptions[i] - 15)];
          }
          GameLoop.setBubbleVisible(true);
          GameLoop.setMascotStart(40, 590);
          GameLoop.setBubbleText("", GameLoop.texts[71]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("67");
          GameLoop.category = 0;
          updateThemeColors();
          GameLoop.nextSubState = 9;
          GameLoop.bubbleTimer = 0;
          break;
        }
        case 9:
          if (GameLoop.menuSelected()) {
            GameLoop.playSound(3);
            int choice = GameLoop.selectedIndex;
            GameLoop.nextSubState = 12;
            // The chosen state gives both category and index, e.g. 20 → category 1 and index (20 -
            // 15) % 3 = 2.
            GameLoop.category = categoryOfGame(activeOptions[choice]);
            currentSlot = activeOptions[choice];
            GameLoop.gameIndex = (currentSlot - 15) % 3;
            updateThemeColors();
            break;
          }
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 2;
          }
          break;
        case 10: {
          // Same four-bit slice of int 541 as pickRandomGame. Games whose bit is clear keep the
          // placeholder caption from labels[2].
          int mask = GameLoop.getInt(541) >> GameLoop.category * 3 & 0xf;
          GameLoop.initMenu(0, 3, 0, mask);
          GameLoop.labels[4] = GameLoop.labels[2];
          GameLoop.labels[5] = GameLoop.labels[2];
          GameLoop.labels[6] = GameLoop.labels[2];
          if ((mask & 1) != 0) {
            GameLoop.labels[4] = GameLoop.texts[challengeTextIndex(GameLoop.category * 3 + 0)];
          }
          if ((mask & 2) != 0) {
            GameLoop.labels[5] = GameLoop.texts[challengeTextIndex(GameLoop.category * 3 + 0 + 1)];
          }
          if ((mask & 4) != 0) {
            GameLoop.labels[6] = GameLoop.texts[challengeTextIndex(GameLoop.category * 3 + 0 + 2)];
          }
          GameLoop.setBubbleVisible(true);
          GameLoop.setMascotStart(40, 590);
          // Bubble text 71 when all three games are open, 174 otherwise.
          GameLoop.setBubbleText("", GameLoop.texts[(mask & 7) == 7 ? 71 : 174]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("12222222");
          GameLoop.nextSubState = 11;
          GameLoop.bubbleTimer = 0;
          break;
        }
        case 11:
          if (GameLoop.menuSelected()) {
            GameLoop.playSound(3);
            GameLoop.gameIndex = GameLoop.selectedIndex;
            GameLoop.labels[1] = GameLoop.labels[4 + GameLoop.gameIndex];
            // currentSlot is rebuilt from category and game, e.g. category 4, game 1 → 28.
            currentSlot = 15 + GameLoop.category * 3 + GameLoop.gameIndex;
            GameLoop.nextSubState = 12;
            break;
          }
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 2;
          }
          break;
        case 12:
          GameLoop.initMenu(0, 3, 0, 255);
          GameLoop.labels[4] = GameLoop.texts[75];
          GameLoop.labels[5] = GameLoop.texts[76];
          GameLoop.labels[6] = GameLoop.texts[77];
          GameLoop.setBubbleVisible(true);
          GameLoop.setMascotTarget(40, 590);
          GameLoop.setBubbleText("", GameLoop.texts[73]);
          GameLoop.setSoftKeys(-2, -5);
          GameLoop.nextSubState = 13;
          GameLoop.bubbleTimer = 0;
          break;
        case 13:
          if (GameLoop.menuSelected()) {
            // Queued in order: the game, then state 13, then state 6. difficulty holds the chosen
            // row, 0 to 2.
            GameLoop.autoStart = true;
            GameLoop.startTransition(1, 90);
            GameLoop.difficulty = GameLoop.selectedIndex;
            GameLoop.queueState(currentSlot, true);
            GameLoop.queueState(13, true);
            GameLoop.queueState(6, true);
            GameLoop.nextState();
            GameLoop.playSound(3);
            if (GameLoop.soundOn) {
              try {
                System.out.println("sleep hereeeee");
              } catch (Exception exception) {}
            }
            break;
          }
          if (GameLoop.softKey == 1) {
            // Back returns to backState while browsing categories, and to the list built in step 8
            // otherwise.
            if (isUnlocked) {
              GameLoop.nextSubState = backState;
              break;
            }
            GameLoop.nextSubState = 8;
          }
          break;
        case 14:
          // vars[1] makes the bubble set-up run once per visit to this step.
          if (GameLoop.vars[1] == 0) {
            GameLoop.setBubbleVisible(true);
            if (GameLoop.getByte(646) == 1) {
              GameLoop.setBubbleText("", GameLoop.labels[3]);
            } else {
              GameLoop.setBubbleText("", GameLoop.texts[629]);
            }
            GameLoop.setMascotStart(40, 817);
            GameLoop.setMascotTarget(40, 590);
            GameLoop.vars[1]++;
          }
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
            // Before byte 646 is 1, the first key swaps in text 630 and only a second key closes
            // the tip.
            if (GameLoop.getByte(646) != 1 && !confirmed) {
              GameLoop.setBubbleText("", GameLoop.texts[630]);
              confirmed = true;
              break;
            }
            GameLoop.setBubbleVisible(false);
            GameLoop.nextSubState = 1;
          }
          break;
        case 15:
          // startTest already advances the state. The sub-state set here is 0, 2 or 4 according to
          // the first unset field (empty name, byte 13 equal to 2, or year 1900), and
          // pendingAction -2 marks this route.
          startTest();
          if (GameLoop.getString(7).length() == 0) {
            GameLoop.nextSubState = 0;
          } else if (GameLoop.getByte(13) == 2) {
            GameLoop.nextSubState = 2;
          } else if (GameLoop.getShort(14) == 1900) {
            GameLoop.nextSubState = 4;
          }
          pendingAction = -2;
          break;
        case 16: {
          GameLoop.pushState(12);
          GameLoop.nextSubState = 3;
          break;
        }
        default:
          break;
      }
    }
    // Nothing is drawn while a pending menu is set or during step 15.
    if (phase == 2 && GameLoop.pendingMenu <= 0) {
      if (GameLoop.subState == 15) {
        return;
      }
      int count = GameLoop.itemCount;
      int selected = GameLoop.selectedIndex;
      int unusedA = 0;
      int themeCategory;
      // Negative categories and categories 5 and 6 paint with category 0's top bar.
      if (GameLoop.category >= 0 && GameLoop.category != 5 && GameLoop.category != 6) {
        themeCategory = GameLoop.category;
      } else {
        themeCategory = 0;
      }
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.drawTopBar(themeCategory);
      GameLoop.graphics.setClip(0, 47, 360, 593);
      updateThemeColors();
      // A band step of 0 becomes one-pixel gradient rows, since initGradient treats 0 as 1.
      drawGradient(GameLoop.graphics, GameLoop.bgTopColor, GameLoop.bgBottomColor, 0, 640, 0);
      GameLoop.graphics.setClip(0, 0, 360, 640);
      int unusedB = 0;
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.timeText, 358, 16, 24);
      switch (GameLoop.subState) {
        case 0:
        case 1:
        case 14: {
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[10].setPalette(0);
          int y = 102;
          y += 35;
          if (selected == 0) {
            GameLoop.drawWideButton(180, 107, 0, true);
          } else {
            GameLoop.drawWideButton(180, 107, 5, false);
          }
          GameLoop.addTouchRect(0, 28, 104, 304, 67, 2);
          if (GameLoop.getByte(646) != 0) {
            GameLoop.addTouchRect(1, 28, 201, 304, 67, 2);
            y = 137;
          }
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4], 127, 139, 2);
          // Compares today with the day stored at byte 641, which stateDailyResults writes.
          nameChanged = GameLoop.today != GameLoop.getByte(641);
          GameLoop.badgeMode = true;
          GameLoop.drawScoreBadge(45, 143, GameLoop.lastScore, nameChanged);
          GameLoop.badgeMode = false;
          y += 67;
          if (selected == 1) {
            GameLoop.drawWideButton(180, 204, 0, true);
          } else {
            GameLoop.drawWideButton(180, 204, 5, false);
          }
          int unusedC = 0;
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[5], 131, 234, 3);
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 17, 241, 193, 0, 0, 0);
          // Before byte 646 is 1, a lock frame marks the second wide button.
          if (GameLoop.getByte(646) == 0) {
            GameLoop.sprites[0].drawFrame(GameLoop.graphics, 30, 0, 217, 0, 0, 0);
          }
          // keep the selection inside the six visible rows
          if (selected >= 2) {
            // Rows from index 2 onward scroll in a window of six starting at vars[0]. With vars[0]
            // at 2 and row 9 selected, the window moves to 4 and shows rows 4 to 9; selecting row
            // 3 from a window at 4 moves it to 3.
            if (selected >= GameLoop.vars[0] + 6) {
              GameLoop.vars[0] = selected - 6 + 1;
            } else if (selected < GameLoop.vars[0]) {
              GameLoop.vars[0] = selected < 2 ? 2 : selected;
            }
          } else {
            GameLoop.vars[0] = 2;
          }
          y += 74;
          y += 10;
          for (int i = GameLoop.vars[0]; i < GameLoop.vars[0] + 6 && i < GameLoop.itemCount; i++) {
            // selectionLocked removes the highlight while the step-1 dialog is open.
            if (selected >= 2 && i == selected && !selectionLocked) {
              GameLoop.drawButton(180, y, 0, true);
            } else {
              GameLoop.drawButton(180, y, 5, false);
            }
            // The MoreGames row, index 3, uses palette 10. It also blinks an icon, shown for four
            // of every eight ticks, while byte 18 is 1; stateMoreGames clears that byte.
            if (MoreGames.isEnabled()) {
              if (i == 3) {
                GameLoop.fonts[0].setPalette(10);
              } else {
                GameLoop.fonts[0].setPalette(6);
              }
            }
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], 180, y + 14 + 0, 17);
            if (MoreGames.isEnabled() && i == 3 && GameLoop.getByte(18) == 1 && GameLoop.tick % 8 < 4) {
              GameLoop.sprites[1].drawFrame(GameLoop.graphics, 0, 4, y + 12, 0, 0, 0);
            }
            if (GameLoop.getByte(646) == 0 && i == 2) {
              GameLoop.sprites[0].drawFrame(GameLoop.graphics, 30, 330, y + 2 - 0, 0, 0, 0);
            }
            // The locked row gets no touch rectangle, so it cannot be tapped.
            if (GameLoop.getByte(646) != 0 || i != 2) {
              GameLoop.addTouchRect(i, 28, y - 2 - 1, 304, 48, 2);
            }
            y += 55;
          }
          if (selected > 0) {
            GameLoop.drawArrow(GameLoop.fonts[10], 0, 180, y - 378 - 3 - 1 - 0, 0, -1, 8);
          }
          if (selected < count - 1) {
            GameLoop.drawArrow(GameLoop.fonts[10], 1, 180, y - 5 + 3 - 1, 0, 1, 8);
          }
          GameLoop.graphics.setClip(0, 0, 360, 640);
          break;
        }
        case 2:
        case 3: {
          if (isUnlocked) {
            drawBand(9283295, 48, 76, false);
          }
          int unusedD = 0;
          int unusedE = 0;
          int unusedF = 0;
          if (isUnlocked) {
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[600], 180, 55, 17);
            for (int i = 0; i < 6; i++) {
              // Six category buttons 68 pixels apart from y = 99, with icons from frame 9 + i and
              // names from texts 58 + i.
              int rowY = 99 + i * 68;
              GameLoop.drawIconButton(i, 214, rowY, GameLoop.categoryChoice == i ? 0 : 5, GameLoop.categoryChoice == i);
              GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + i, 45, rowY + 21 - 19, 0, 0, 0);
              GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[58 + i], 214, rowY + 21, 3);
            }
          } else {
            drawBandRange(9283295, 0, 360, 67, 95, false);
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[601], 180, 74, 17);
            for (int i = 0; i < 2; i++) {
              int rowY = 111 + i * 68;
              int active = GameLoop.shortList ? 0 : 1;
              GameLoop.drawIconButton(i, 214, rowY, active == i ? 0 : 5, active == i);
              GameLoop.sprites[0].drawFrame(GameLoop.graphics, 15 + i, 45, rowY + 21 - 19, 0, 0, 0);
              GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[602 + i], 214, rowY + 21, 3);
            }
          }
          GameLoop.setSoftKeys(-2, -5);
          break;
        }
        case 4:
        case 5:
        case 6:
        case 7: {
          int y = 58;
          y += 100;
          // The bubble follows the highlighted row, text 634 for row 0 and 635 for row 1, set with
          // bubbleOverlay raised.
          GameLoop.bubbleOverlay = true;
          switch (selected) {
            case 0:
              GameLoop.setBubbleText("", GameLoop.texts[634]);
              break;
            case 1:
              GameLoop.setBubbleText("", GameLoop.texts[635]);
              break;
            default:
              break;
          }
          GameLoop.bubbleOverlay = false;
          for (int i = 0; i < count; i++) {
            if (i == selected) {
              GameLoop.drawOptionButton(i, 180, y + 2 + 1, 0, true);
            } else {
              GameLoop.drawOptionButton(i, 180, y + 2 + 1, 5, false);
            }
            int textX = 180;
            int textY = y + 23 + 0 + 4;
            int anchor = 1;
            // In step 5, row 0 carries the score badge with its text moved right, and row 1 the
            // meter filled to progressPercent with its text moved left.
            if (GameLoop.subState == 5) {
              if (i == 0) {
                GameLoop.badgeMode = true;
                GameLoop.drawScoreBadge(45, 189, GameLoop.lastScore, true);
                GameLoop.badgeMode = false;
                textX = 315;
                anchor = 8;
              } else if (i == 1) {
                drawMeter(GameLoop.sprites[2], 315, 302, progressPercent, false);
                textX = 45;
                anchor = 4;
              }
            }
            textY += 3;
            int align = anchor | 0x10;
            GameLoop.fonts[0].setPalette(6);
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], textX + 0 + 0, textY, align);
            y += 79;
            y += 15;
          }
          break;
        }
        case 8:
        case 9:
          drawGameList(58, 0, count);
          break;
        case 10:
        case 11:
          GameLoop.graphics.setClip(0, 0, 360, 640);
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + GameLoop.category, 151, 83, 0, 0, 0);
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[58 + GameLoop.category], 180, 140, 17);
          drawGameList(197, GameLoop.category, count);
          break;
        case 12:
        case 13: {
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + GameLoop.category, 151, 50, 0, 0, 0);
          int gameText = currentSlot - 15;
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[0 + gameText], 180, 107, 17);
          int y = 180;
          GameLoop.fonts[0].setPalette(6);
          for (int i = 0; i < count; i++) {
            if (i == selected) {
              GameLoop.drawLevelButton(i, 180, y + 2 + 1, GameLoop.category, true);
            } else {
              GameLoop.drawLevelButton(i, 180, y + 2 + 1, 5, false);
            }
            int textY = y + 6 + 0 + 4 - 0 - -7;
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], 180, textY, 17);
            // Best scores are four-byte ints from 301, one per category, game and difficulty at
            // (category*9 + game*3 + difficulty)*4; category 1, game 2, difficulty 0 gives 301 +
            // 60 = 361.
            int best = GameLoop.getInt(301 + (GameLoop.category * 3 * 3 + GameLoop.gameIndex * 3 + i) * 4);
            GameLoop.fonts[0].drawNumber(GameLoop.graphics, best, 345, textY, 24);
            y += 66;
          }
          break;
        }
        default:
          break;
      }
      GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      GameLoop.drawSoftKeys();
    }
  }

  /**
   * Pause menu over a running game. Entry stops sound and builds six captions. Updates act either
   * on a returning dialog answer or on a new choice, and closing goes back with goBack. Paint
   * redraws the game snapshot dimmed with the six buttons, and leave drops the captions.
   */
  public static void stateIngameMenu(int phase) {
    if (phase == 0) {
      GameLoop.stopSound();
      int unused = 0;
      GameLoop.initMenu(0, 6, 0, 255);
      menuLabels = new String[6];
      menuLabels[0] = GameLoop.texts[26];
      menuLabels[1] = GameLoop.texts[28];
      menuLabels[2] = GameLoop.texts[27];
      menuLabels[3] = GameLoop.texts[36];
      menuLabels[4] = GameLoop.texts[29];
      menuLabels[5] = GameLoop.texts[291];
      menuActive = true;
    }
    if (phase == 1) {
      GameLoop.setSoftKeys(-5, -5);
      int close = 0;
      if (GameLoop.softKey == 1) {
        close = 1;
      }
      int choice = GameLoop.selectedIndex;
      justDismissed = false;
      // A dialog answer is handled before any new choice, and only answer 2 acts: choice 1
      // advances the state, choice 5 clears bit 0 of GameLoop.flags, and choice 2 resets audio and
      // queues state 6.
      if (dialogResult > 0) {
        if (dialogResult == 2) {
          GameLoop.playSound(13);
          if (choice == 1) {
            GameLoop.nextState();
            GameLoop.setSoftKeys(-5, -5);
          } else if (choice == 5) {
            GameLoop.flags &= ~1;
            GameLoop.setSoftKeys(-5, -5);
          } else if (choice == 2) {
            GameLoop.resetAudio();
            GameLoop.queueState(6, true);
            GameLoop.nextState();
            GameLoop.setSoftKeys(-5, -5);
          }
          justDismissed = true;
        }
        dialogResult = 0;
      } else if (GameLoop.menuSelected()) {
        GameLoop.playSound(13);
        if (choice == 0) {
          close = 1;
        } else if (choice == 2) {
          // lastTheme -1 forces the next updateThemeColors call to apply the colours again.
          lastTheme = -1;
          messageId = 293;
          GameLoop.pushState(41);
        } else if (choice == 1) {
          messageId = 294;
          GameLoop.pushState(41);
        } else if (choice == 3) {
          // Choice 3 toggles sound. Row 3's caption picks text 37 or 38 from soundOn when it is
          // painted.
          GameLoop.soundOn = !GameLoop.soundOn;
          GameLoop.stopSound();
          if (GameLoop.soundOn) {
            // menuActive is lowered around each menu sound call and raised again afterwards.
            menuActive = false;
            GameLoop.playSound(13);
            menuActive = true;
          }
        } else if (choice == 4) {
          GameLoop.pushState(10);
        } else if (choice == 5) {
          messageId = 292;
          GameLoop.pushState(41);
        }
        menuActive = false;
        GameLoop.playSound(13);
        menuActive = true;
      }
      if (close != 0) {
        GameLoop.setSoftKeys(-5, -1);
        GameLoop.goBack();
      }
    }
    if (phase == 2) {
      // The paint right after a dialog answer has acted is skipped once.
      if (justDismissed) {
        justDismissed = false;
        return;
      }
      if (GameLoop.getState() == 6) {
        return;
      }
      // The header names the game from the 32-entry history ring, one place after historyPos; game
      // state s uses texts[s - 15].
      GameLoop.drawHeader(GameLoop.graphics,
          GameLoop.texts[0 + GameLoop.stateHistory[(GameLoop.historyPos + 1) % 32] - 15]);
      GameLoop.drawGameSnapshot();
      GameLoop.dimScreen();
      GameLoop.drawMenuPanel(74, 492);
      if (!GameLoop.dialogOpen) {
        GameLoop.drawSoftKeys();
      }
      int selected;
      if ((selected = GameLoop.selectedIndex) > 0) {
        GameLoop.drawArrow(GameLoop.fonts[10], 0, 180, 71, 0, -1, 8);
      }
      if (selected < 5) {
        GameLoop.drawArrow(GameLoop.fonts[10], 1, 180, 551, 0, 1, 8);
      }
      GameLoop.fonts[0].setPalette(6);
      Object unusedLabel = null;
      for (int i = 0; i < 6; i++) {
        GameLoop.fonts[0].setPalette(6);
        // Buttons are 79 pixels apart. Row i's top is 79*i + 94 and its text centre 79*i + 116, so
        // row 1's touch area spans 173 to 215.
        GameLoop.drawButton(180, 79 * i + 74 + 2 + 39 - 21, i == selected ? levelOrder[GameLoop.category] : 5,
            i == selected);
        String label;
        if (i == 3) {
          label = menuLabels[0 + i] + GameLoop.texts[GameLoop.soundOn ? 37 : 38];
        } else {
          label = menuLabels[0 + i];
        }
        GameLoop.fonts[0].drawString(GameLoop.graphics, label, 180, 79 * i + 78 - 1 + 39, 3);
        GameLoop.addTouchRect(i, 30, 79 * (i - 0) + 74 + 2 + 39 - 21, 300, 42, 2);
      }
    }
    if (phase == 3) {
      menuLabels = null;
      menuActive = false;
    }
  }

  /**
   * Moves on to the next category on entry and queues that category's next game, followed by state
   * 14 after category 4 or state 7 otherwise. The game within a category rotates through 0, 1 and
   * 2 using a per-category counter in records from index 536. For category 3 it also shows a
   * mascot scene and advances only when the mascot is done; other categories advance on the first
   * update.
   */
  public static void stateNextGame(int phase) {
    if (phase == 0) {
      GameLoop.category++;
      if (GameLoop.category == 3) {
        if (GameLoop.gameSprites == null) {
          GameLoop.gameSprites = new Sprite[1];
        }
        GameLoop.bgTopColor = 12254207;
        GameLoop.bgBottomColor = 3187197;
        gameLoaded = true;
      }
      GameLoop.bubbleTimer = 0;
      GameLoop.nextSubState = 5;
      GameLoop.mascotMode = 0;
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(6, 181);
      GameLoop.setMascotStart(0, 590);
      GameLoop.setMascotTarget(70, 590);
      GameLoop.addMascotAnim(7, 1);
      GameLoop.addMascotAnim(8, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      // Post-increment: a counter of 4 gives game 4 % 3 = 1 now and leaves 5 for next time.
      GameLoop.gameIndex = GameLoop.records[536 + GameLoop.category]++ % 3;
      // Game state is 15 + category*3 + game, e.g. category 2, game 1 → 22.
      GameLoop.queueState(15 + GameLoop.category * 3 + GameLoop.gameIndex, true);
      if (GameLoop.category == 4) {
        GameLoop.queueState(14, true);
      } else {
        GameLoop.queueState(7, true);
      }
    }
    if (phase == 1) {
      if (GameLoop.category == 3) {
        if (GameLoop.mascotDone()) {
          GameLoop.nextState();
          gameLoaded = false;
        }
      } else {
        GameLoop.nextState();
      }
    }
    if (phase == 2 && gameLoaded) {
      GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[34]);
      GameLoop.drawMascotScene();
    }
  }

  /**
   * Runs the five pairs of initialSlots in order. Each entry takes the next pair, sets category,
   * game and session type from it, and queues that game followed by state 100 again, or by 140
   * after the fifth pair (trainingStep 4). The update advances straight away.
   */
  public static void stateTraining(int phase) {
    if (phase == 0) {
      trainingStep++;
      // Pair 2, for example, is state 29, giving category 4 and game (29 - 15) % 3 = 2.
      GameLoop.gameIndex = (initialSlots[2 * trainingStep] - 15) % 3;
      GameLoop.category = categoryOfGame(initialSlots[2 * trainingStep]);
      GameLoop.sessionType = initialSlots[2 * trainingStep + 1];
      GameLoop.queueState(initialSlots[2 * trainingStep], true);
      if (trainingStep == 4) {
        GameLoop.queueState(140, true);
      } else {
        GameLoop.queueState(100, true);
      }
    }
    if (phase == 1) {
      GameLoop.nextState();
    }
  }

  /**
   * Moves the test run on by one game. It takes the next pair of secondarySlots and queues that
   * state followed by 101, or, after the fifth pair (testStep 4), by 141 and 44, and then
   * advances.
   */
  private static void nextTestGame() {
    GameLoop.startTransition(0, 60);
    GameLoop.nextSubState = 1;
    testStep++;
    // Step 1, for example, reads state 18, giving category 1 and game 0.
    GameLoop.gameIndex = (secondarySlots[2 * testStep] - 15) % 3;
    GameLoop.category = categoryOfGame(secondarySlots[2 * testStep]);
    GameLoop.playMode = 0;
    GameLoop.sessionType = secondarySlots[2 * testStep + 1];
    GameLoop.queueState(secondarySlots[2 * testStep], true);
    if (testStep == 4) {
      GameLoop.queueState(141, true);
      GameLoop.queueState(44, true);
    } else {
      GameLoop.queueState(101, true);
    }
    GameLoop.nextState();
  }

  /**
   * Test run controller. With testStep at -1, entry sets up the mascot intro and resets the test
   * points, and a key then starts the first game. When entered again with testStep 0 or more, it
   * starts the next game at once.
   */
  public static void stateTest(int phase) {
    if (phase == 0) {
      if (testStep == -1) {
        GameLoop.category = 0;
        updateThemeColors();
        GameLoop.resetMascot();
        GameLoop.setMascotStart(40, 817);
        GameLoop.setMascotTarget(40, 590);
        GameLoop.setBubbleArea(550, 620);
        GameLoop.addMascotAnim(0, 1);
        GameLoop.addMascotAnim(3, 1);
        GameLoop.addMascotAnim(0, 0);
        GameLoop.startMascot();
        GameLoop.initPressKey(GameLoop.fonts[0], 10);
        GameLoop.setBubbleText("", GameLoop.texts[686]);
        GameLoop.setBubbleVisible(true);
        GameLoop.nextSubState = 0;
        GameLoop.testPoints = 0;
      } else {
        nextTestGame();
      }
    }
    if (phase == 1) {
      testTicks++;
      // Resets the counter if it wraps past the largest int.
      if (testTicks < 0) {
        testTicks = 0;
      }
      // Only the intro waits for input; nextTestGame sets sub-state 1.
      if (GameLoop.nextSubState == 0) {
        GameLoop.updateInput();
        if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
          nextTestGame();
        }
      }
    }
    if (phase == 2 && GameLoop.nextSubState == 0) {
      GameLoop.drawHeader(GameLoop.graphics, "");
      GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.drawPressKey(GameLoop.fonts[0], 180, 280, 1);
    }
  }

  /**
   * Plots values[offset+1] to values[offset+count] as joined dots 24 pixels apart from x = 59. A
   * value v maps to y = 377 - (v + 2)*122*640/320/100 in integer steps, so 0 → 373, 50 → 251 and
   * 100 → 129.
   */
  private static void drawScoreGraph(int count, byte[] values, int offset) {
    GameLoop.fonts[0].setPalette(6);
    GameLoop.drawChart(61, 380, 168, 244, true, true, 7, 5, 10, 10, true, 0, 2, GameLoop.language == 2 ? "Z" : "T", "%");
    GameLoop.graphics.setColor(16711680);
    GameLoop.vars[1] = 377 - (0 + values[offset + 1] + 2) * 122 * 640 / 320 / 100;
    GameLoop.graphics.fillArc(59, GameLoop.vars[1], 6, 6, 0, 360);
    GameLoop.vars[2] = 59;
    GameLoop.vars[3] = GameLoop.vars[1];
    // vars[2] and vars[3] keep the previous point, so each segment joins onto it.
    for (int i = 2; i <= count; i++) {
      GameLoop.vars[1] = 377 - (0 + values[offset + i] + 2) * 122 * 640 / 320 / 100;
      GameLoop.vars[0] = 59 + (i - 1) * 24;
      // Once animTime reaches 3000, the last point gets a ring that grows from 0 to 7 pixels over
      // eight frames.
      if (i == count && GameLoop.animTime >= 3000) {
        int pulse = GameLoop.frameCount % 8;
        GameLoop.graphics.drawArc(GameLoop.vars[0] - (pulse >> 1), GameLoop.vars[1] - (pulse >> 1), 6 + pulse,
            6 + pulse, 0, 360);
      }
      // Three lines one pixel apart make each segment three pixels thick.
      for (int dy = -1; dy < 2; dy++) {
        GameLoop.graphics.drawLine(GameLoop.vars[0], GameLoop.vars[1] + 3 + dy, GameLoop.vars[2],
            GameLoop.vars[3] + 3 + dy);
      }
      GameLoop.graphics.fillArc(GameLoop.vars[0], GameLoop.vars[1], 6, 6, 0, 360);
      GameLoop.vars[2] = GameLoop.vars[0];
      GameLoop.vars[3] = GameLoop.vars[1];
    }
  }

  /**
   * Draws five bars, one per category, from the current values at records 481 to 485 on a
   * 128-pixel scale, each with its percentage above it. A value of 50 gives a bar 64 high whose
   * top is at y = 296. Bars start at x = 15 and sit 63 apart, with the category icon below.
   */
  private static void drawLevelBars() {
    GameLoop.drawChart(12, 360, 331, 128, false, true, 0, 4, 12, 5, false, -1, 0, "", "%");
    for (int i = 0; i < 5; i++) {
      byte level;
      int height = (level = GameLoop.records[481 + i]) * 128 / 100;
      int x = 12 + 63 * i + 3;
      int top = 360 - height;
      GameLoop.graphics.setColor(palette[i << 1]);
      GameLoop.graphics.fillRect(x, top, 61, height);
      GameLoop.graphics.setColor(0);
      GameLoop.graphics.drawRect(x, top, 61, height);
      GameLoop.graphics.setColor(palette[(i << 1) + 1]);
      GameLoop.graphics.fillRect(x, top - 14 - 2 - 1, 61, 16);
      GameLoop.graphics.setColor(0);
      GameLoop.graphics.drawRect(x, top - 14 - 2 - 1, 61, 16);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, "" + level + "%", x + 30, top - 1, 33);
      GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + i, x + 30 - 29, 364, 0, 0, 0);
    }
  }

  /**
   * Progress graphs on nine pages: 0 to 5 plot one history line each, 6 shows the current level
   * bars, and 7 and 8 plot the stored pairs from scoresB and scoresA. The screen opens on page 7
   * after training and on page 5 otherwise. The page keys turn pages only after a first key has
   * set graphSelected, and the soft keys leave in ways that depend on the state the screen came
   * from.
   */
  public static void stateGraphs(int phase) {
    if (phase == 0) {
      scoresA = new byte[9];
      scoresB = new byte[9];
      for (int i = 0; i < 9; i++) {
        // Each point is 100 minus the stored byte, so a stored 30 plots as 70.
        scoresA[i] = (byte) (100 - GameLoop.getByte(547 + i));
        scoresB[i] = (byte) (100 - GameLoop.getByte(556 + i));
      }
      if (GameLoop.getState() == 6) {
        GameLoop.accentColor = 5328205;
        GameLoop.setSoftKeys(-2, -5);
      } else {
        GameLoop.accentColor = 1079149;
        GameLoop.setSoftKeys(-2, -5);
      }
      GameLoop.panelColor = 6858447;
      GameLoop.vars = new int[8];
      GameLoop.labels = new String[14];
      if (GameLoop.stressTest) {
        GameLoop.subState = 7;
        GameLoop.nextSubState = 7;
      } else {
        GameLoop.subState = 5;
        GameLoop.nextSubState = 5;
      }
      GameLoop.labels[0] = GameLoop.texts[58];
      GameLoop.labels[1] = GameLoop.texts[59];
      GameLoop.labels[2] = GameLoop.texts[60];
      GameLoop.labels[3] = GameLoop.texts[61];
      GameLoop.labels[4] = GameLoop.texts[62];
      GameLoop.labels[5] = GameLoop.texts[357];
      GameLoop.labels[6] = GameLoop.texts[297];
      GameLoop.labels[8] = GameLoop.texts[602];
      GameLoop.labels[7] = GameLoop.texts[603];
      GameLoop.fonts[0].setPalette(6);
      // vars[4] takes the caption width from Sprite.lastWidth after measure.
      GameLoop.fonts[0].measure(GameLoop.labels[0 + GameLoop.subState]);
      GameLoop.vars[4] = Sprite.lastWidth;
      GameLoop.vars[7] = 1;
      GameLoop.resetMascot();
      GameLoop.setBubbleText("", GameLoop.texts[173]);
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.addMascotAnim(0, 1);
      GameLoop.addMascotAnim(3, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
      graphSelected = false;
      GameLoop.helpContext = -1;
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      GameLoop.updateInput();
      if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
        int sound = -1;
        // Page keys act on a fresh press only, never while either page key is still held.
        if ((GameLoop.keysHeld & 0x8010) == 0 && (GameLoop.keysHeld & 0x10040) == 0) {
          if ((GameLoop.keysPressed & 0x8010) != 0) {
            sound = 1;
            if (graphSelected) {
              // Pages wrap: 0 goes back to 8, and 8 goes forward to 0.
              GameLoop.nextSubState = (GameLoop.subState - 1 + 9) % 9;
            }
          } else if ((GameLoop.keysPressed & 0x10040) != 0) {
            sound = 1;
            if (graphSelected) {
              GameLoop.nextSubState = (GameLoop.subState + 1) % 9;
            }
          } else if (GameLoop.updateSoftKeys()) {
            sound = -1;
            // Soft key 2 closes the screen only when the current state is 6. vars[7] = 0 stops
            // further painting.
            if (GameLoop.softKey == 2) {
              if (GameLoop.getState() == 6) {
                GameLoop.vars[7] = 0;
                GameLoop.nextSubState = 0;
                GameLoop.goBack();
              }
            } else if (GameLoop.softKey == 1) {
              // Soft key 1 in states 14 or 140 sets resumeMode and advances, so the results screen
              // reopens at its closing prompt. In any other state except 6 it advances, first
              // queueing state 6 unless the state two places back in the history is 1000.
              if (GameLoop.getState() != 14 && GameLoop.getState() != 140) {
                if (GameLoop.getState() != 6) {
                  if (GameLoop.stateHistory[(GameLoop.historyTop - 2 + 32) % 32] != 1000) {
                    GameLoop.queueState(6, true);
                  }
                  GameLoop.nextState();
                }
              } else {
                GameLoop.setSoftKeys(-5, -5);
                resumeMode = true;
                GameLoop.nextState();
              }
            }
          }
        } else {
          sound = -1;
        }
        graphSelected = true;
        GameLoop.helpContext = 0;
        if (sound != -1) {
          GameLoop.playSound(sound);
        }
        if (GameLoop.nextSubState == 7 || GameLoop.nextSubState == 8) {
          GameLoop.setBubbleText("", GameLoop.texts[735]);
        }
        if (GameLoop.nextSubState >= 0 && GameLoop.nextSubState <= 5) {
          GameLoop.setBubbleText("", GameLoop.texts[736]);
        }
        byte lastLevel;
        // levelIndex from the newest entry's sixth byte, using the same rank formula as
        // stateProfile.
        levelIndex = ((lastLevel = GameLoop.records[481 + GameLoop.records[535] * 6 + 5]) + 1) / 5 - 1;
        if (levelIndex < 0) {}
        if (GameLoop.nextSubState == 6) {
          GameLoop.setBubbleText("", "");
        }
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].measure(GameLoop.labels[0 + GameLoop.nextSubState]);
        GameLoop.vars[4] = Sprite.lastWidth;
      }
    }
    if (phase == 2 && GameLoop.vars[7] == 1) {
      GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[23]);
      GameLoop.drawTopBar(0);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.timeText, 358, 16, 24);
      GameLoop.fonts[0].setPalette(6);
      if (graphSelected) {
        GameLoop.drawPageIndicator(0, 4, 180, 420, 0, true);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[0 + GameLoop.nextSubState], 180, 434, 17);
      }
      if (GameLoop.subState == 6) {
        drawLevelBars();
      } else {
        GameLoop.drawChart(61, 380, 168, 244, true, true, 7, 5, 10, 10, true, 0, 2,
            GameLoop.language == 2 ? "Z" : "T", "%");
      }
      // Pages 0 to 5 draw a single line, because the first and last line index are both the page
      // number.
      GameLoop.vars[5] = GameLoop.vars[6] = GameLoop.subState;
      if (GameLoop.subState == 7) {
        drawScoreGraph(GameLoop.getByte(565), scoresB, 0);
      }
      if (GameLoop.subState == 8) {
        drawScoreGraph(GameLoop.getByte(565), scoresA, 0);
      }
      if (GameLoop.subState <= 5) {
        for (int line = GameLoop.vars[5]; line <= GameLoop.vars[6]; line++) {
          GameLoop.graphics.setColor(palette[line << 1]);
          int skip = 0;
          // With a full history of eight entries, entry 1 is the first point and entry i sits at x
          // = 59 + 24*(i - 1). With fewer entries, a zero point at y = 373 starts the line and
          // entry i sits at 59 + 24*i.
          if (GameLoop.records[535] >= 8) {
            GameLoop.vars[1] = 377 - (0 + GameLoop.records[487 + line] + 2) * 122 * 640 / 320 / 100;
            skip = 1;
          } else {
            GameLoop.vars[1] = 373;
          }
          GameLoop.graphics.fillArc(59, GameLoop.vars[1], 6, 6, 0, 360);
          GameLoop.vars[2] = 59;
          GameLoop.vars[3] = GameLoop.vars[1];
          for (int i = 1 + skip; i <= GameLoop.records[535]; i++) {
            GameLoop.vars[1] = 377 - (0 + GameLoop.records[481 + 6 * i + line] + 2) * 122 * 640 / 320 / 100;
            GameLoop.vars[0] = 59 + 24 * (i - skip);
            GameLoop.graphics.drawLine(GameLoop.vars[0], GameLoop.vars[1] + 3, GameLoop.vars[2], GameLoop.vars[3] + 3);
            GameLoop.graphics.fillArc(GameLoop.vars[0], GameLoop.vars[1], 6, 6, 0, 360);
            GameLoop.vars[2] = GameLoop.vars[0];
            GameLoop.vars[3] = GameLoop.vars[1];
          }
        }
      }
      GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      if (graphSelected && GameLoop.subState < 5) {
        // Pages 0 to 4 also show that category's icon.
        GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + GameLoop.subState, 289, 299, 0, 0, 0);
      }
      GameLoop.drawSoftKeys();
    }
    if (phase == 3) {
      GameLoop.accentColor = 16089387;
      GameLoop.panelColor = 6858447;
    }
  }

  /**
   * About screen. Text 196, with X.X.X replaced by pendingText, is wrapped to 360 pixels and
   * scrolled in a loop. While a confirm key is pressed or held, it moves nine steps per paint
   * instead of one. Sprite.scrolling is on only between entry and leave.
   */
  public static void stateAbout(int phase) {
    if (phase == 0) {
      GameLoop.setSoftKeys(-2, -5);
      GameLoop.labels[0] = GameLoop.texts[196];
      int pos = GameLoop.labels[0].indexOf("X.X.X");
      scrollCounter = 0;
      if (pos != -1) {
        // pos + 5 skips the five characters of the token.
        GameLoop.labels[0] = GameLoop.labels[0].substring(0, pos) + pendingText
            + GameLoop.labels[0].substring(pos + 5, GameLoop.labels[0].length());
      }
      GameLoop.fonts[0].wrap(GameLoop.labels[0], 360);
      Sprite.scrolling = true;
    }
    if (phase == 1) {
      GameLoop.updateSoftKeys();
      if (GameLoop.softKey == 1) {
        GameLoop.nextSubState = 0;
        GameLoop.goBack();
      }
    }
    if (phase == 2) {
      GameLoop.drawBackground(GameLoop.category, 0, 640);
      GameLoop.drawTopBar(0);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[30], 180, 16, 17);
      if (GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.labels[0], 180, 343, 360, 536, scrollCounter,
          true) > 0) {
        scrollCounter++;
        if (((GameLoop.keysPressed | GameLoop.keysHeld) & 0x40020) != 0) {
          scrollCounter += 8;
        }
      } else {
        scrollCounter = 0;
      }
      GameLoop.drawSoftKeys();
    }
    if (phase == 3) {
      Sprite.scrolling = false;
    }
  }

  /**
   * Options screen with four inner parts: the main list (sound, tips, profile details, language,
   * reset), the language list, the profile details list, and a hand-off to the profile editor. A
   * pendingMenu of 3 or 4 left by another screen opens the language list or the details list
   * directly, and is then cleared.
   */
  public static void stateOptions(int phase) {
    if (phase == 0) {
      GameLoop.vars = new int[3];
      GameLoop.labels = new String[14];
      GameLoop.resetMascot();
      GameLoop.setMascotStart(36, 817);
      GameLoop.setMascotTarget(36, 590);
      GameLoop.addMascotAnim(0, 1);
      GameLoop.addMascotAnim(3, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
      GameLoop.nextSubState = 0;
      GameLoop.bubbleTimer = 0;
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      GameLoop.updateInput();
      GameLoop.updateSoftKeys();
      switch (GameLoop.subState) {
        case 0:
          GameLoop.setBubbleArea(550, 620);
          GameLoop.initMenu(0, 5, 0, 255);
          GameLoop.labels[4] = GameLoop.texts[36] + GameLoop.texts[GameLoop.soundOn ? 37 : 38];
          // The tips caption picks text 37 while records[584] is 0 and 38 otherwise, the same pair
          // the sound caption uses for soundOn true and false. A 0 in records[584] lets the main
          // menu show its daily tip.
          GameLoop.labels[5] = GameLoop.texts[39] + GameLoop.texts[GameLoop.records[584] == 0 ? 37 : 38];
          GameLoop.labels[6] = GameLoop.texts[40];
          GameLoop.labels[7] = GameLoop.texts[42];
          GameLoop.labels[8] = GameLoop.texts[51];
          GameLoop.labels[0] = GameLoop.texts[24];
          GameLoop.setBubbleText("", GameLoop.texts[197]);
          GameLoop.bubbleTimer = 0;
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("111111111111");
          if (GameLoop.pendingMenu == 3) {
            GameLoop.nextSubState = 2;
            GameLoop.pendingMenu = 0;
            break;
          }
          if (GameLoop.pendingMenu == 4) {
            GameLoop.nextSubState = 4;
            GameLoop.pendingMenu = 0;
            break;
          }
          GameLoop.nextSubState = 1;
          break;
        case 1: {
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
            GameLoop.goBack();
          }
          int choice = GameLoop.selectedIndex;
          // A returning answer to question 295 resets progress when the reset entry was confirmed
          // with answer 2, saves, and opens the self-closing message 296. A returning 296 only
          // clears the answer.
          if (dialogResult > 0 && messageId == 295) {
            GameLoop.setSoftKeys(-2, -3);
            if (dialogResult == 2 && choice == 4) {
              GameLoop.resetProgress(true);
              GameLoop.saveData(true);
              messageId = 296;
              GameLoop.pushState(41);
            }
            dialogResult = 0;
          }
          if (dialogResult != 0 && messageId == 296) {
            GameLoop.setSoftKeys(-2, -3);
            dialogResult = 0;
          }
          if (GameLoop.menuSelected()) {
            if (choice == 0) {
              GameLoop.soundOn = !GameLoop.soundOn;
              if (GameLoop.soundOn) {
                GameLoop.playSound(3);
              } else {
                GameLoop.stopSound();
              }
              GameLoop.labels[4] = GameLoop.texts[36] + GameLoop.texts[GameLoop.soundOn ? 37 : 38];
            } else if (choice == 1) {
              // 1 - x flips the tips byte between 0 and 1.
              GameLoop.records[584] = (byte) (1 - GameLoop.records[584]);
              GameLoop.labels[5] = GameLoop.texts[39] + GameLoop.texts[GameLoop.records[584] == 0 ? 37 : 38];
            } else if (choice == 2) {
              GameLoop.playSound(3);
              GameLoop.nextSubState = 4;
            } else if (choice == 3) {
              GameLoop.playSound(3);
              GameLoop.nextSubState = 2;
            } else if (choice == 4) {
              GameLoop.playSound(3);
              messageId = 295;
              GameLoop.pushState(41);
            }
          }
          // The bubble follows the highlighted entry and is set only when its current text
          // differs.
          if (choice == 0) {
            if (!GameLoop.getBubbleText().equals(GameLoop.texts[197])) {
              GameLoop.setBubbleText("", GameLoop.texts[197]);
            }
            break;
          }
          if (choice == 1) {
            if (!GameLoop.getBubbleText().equals(GameLoop.texts[53])) {
              GameLoop.setBubbleText("", GameLoop.texts[53]);
            }
            break;
          }
          if (choice == 2) {
            if (!GameLoop.getBubbleText().equals(GameLoop.texts[54])) {
              GameLoop.setBubbleText("", GameLoop.texts[54]);
            }
            break;
          }
          if (choice == 3) {
            if (!GameLoop.getBubbleText().equals(GameLoop.texts[55])) {
              GameLoop.setBubbleText("", GameLoop.texts[55]);
            }
            break;
          }
          if (choice == 4 && !GameLoop.getBubbleText().equals(GameLoop.texts[56])) {
            GameLoop.setBubbleText("", GameLoop.texts[56]);
          }
          break;
        }
        case 2:
          GameLoop.setBubbleArea(580, 620);
          GameLoop.initMenu(0, 7, 0, 255);
          for (int i = 0; i < 7; i++) {
            GameLoop.labels[4 + i] = GameLoop.texts[menuIndexMap[i] + 43];
          }
          GameLoop.labels[0] = GameLoop.texts[42];
          GameLoop.setBubbleText("", GameLoop.texts[55]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("22222222");
          GameLoop.nextSubState = 3;
          break;
        case 3:
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
          }
          if (GameLoop.menuSelected()) {
            int choice = GameLoop.selectedIndex;
            // Picking the language already in use does nothing. Any other choice is stored in byte
            // 20 and saved, audio is reset, and state 42 is queued to load it.
            if (GameLoop.language != 0 + choice) {
              GameLoop.language = 0 + choice;
              GameLoop.setByte(20, GameLoop.language);
              GameLoop.saveData(true);
              GameLoop.resetAudio();
              GameLoop.queueState(42, true);
              GameLoop.nextState();
            }
          }
          break;
        case 4: {
          GameLoop.initMenu(0, 3, 0, 255);
          GameLoop.labels[4] = GameLoop.texts[332];
          GameLoop.labels[5] = GameLoop.texts[337];
          GameLoop.labels[6] = GameLoop.texts[338];
          GameLoop.labels[7] = GameLoop.texts[334];
          // The details list shows the name from string 7, byte 13 as text 330 when it is 0 and
          // 331 otherwise, and the date as day/month/year from bytes 16 and 17 and short 14.
          GameLoop.labels[8] = GameLoop.getString(7);
          GameLoop.labels[9] = GameLoop.getByte(13) == 0 ? GameLoop.texts[330] : GameLoop.texts[331];
          short year = GameLoop.getShort(14);
          byte day = GameLoop.getByte(16);
          byte month = GameLoop.getByte(17);
          GameLoop.labels[10] = day + "/" + month + "/" + year;
          GameLoop.labels[0] = GameLoop.texts[40];
          GameLoop.setBubbleText("", GameLoop.texts[54]);
          GameLoop.setSoftKeys(-2, -5);
          System.out.println("333333333");
          GameLoop.nextSubState = 5;
          break;
        }
        case 5:
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
          }
          if (GameLoop.menuSelected()) {
            GameLoop.playSound(3);
            // Rows 0, 1 and 2 become sub-states 0, 2 and 4 of stateProfileEdit: the name, the
            // two-way choice and the date.
            pendingAction = GameLoop.selectedIndex * 2;
            GameLoop.nextSubState = 6;
          }
          break;
        case 6: {
          GameLoop.resetAudio();
          // Queues 44 and then 6; pendingAction tells the editor where to start.
          GameLoop.queueState(44, false);
          GameLoop.queueState(6, false);
          GameLoop.nextState();
          break;
        }
        default:
          break;
      }
    }
    // Paint only when no step change is pending. Step 6 draws nothing.
    if (phase == 2 && GameLoop.subState == GameLoop.nextSubState) {
      if (GameLoop.subState == 6) {
        return;
      }
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.drawTopBar(0);
      int unused = 0;
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.timeText, 358, 16, 24);
      GameLoop.graphics.setClip(0, 47, 360, 593);
      drawGradient(GameLoop.graphics, 12254207, 3187197, 0, 640, 10);
      GameLoop.fonts[0].setPalette(6);
      int y = 72;
      GameLoop.fonts[0].setPalette(6);
      int centerX = 0;
      int width = 0;
      int unusedRow = 0;
      for (int i = 0; i < GameLoop.itemCount; i++) {
        if (i == GameLoop.selectedIndex) {
          GameLoop.drawButton(159, y + 2 + 1, 0, true);
        } else {
          GameLoop.drawButton(159, y + 2 + 1, 5, false);
        }
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], 39, y + 6 + 4 + 8, 20);
        if (centerX == 0) {
          centerX = 159;
        }
        if (width == 0) {
          width = 300;
        }
        int locked = 0;
        // Row 2 of the main list is locked until byte 646 is 1: it gets a lock frame and no touch
        // rectangle.
        if (GameLoop.subState == 1 && i == 2 && GameLoop.getByte(646) == 0) {
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 30, 325, y + 4, 0, 0, 0);
          locked = 1;
        }
        if (locked == 0) {
          // Touch rectangles are the button width plus 2 pixels on each side: x = 159 - 150 - 2 =
          // 7 and width 304.
          GameLoop.addTouchRect(i, 0 + centerX - (width >> 1) - 2, y + 2 + 1 - 2, width + 4, 46, 2);
        }
        y += 64;
      }
      GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      GameLoop.drawSoftKeys();
    }
  }

  /**
   * Profile screen. Entry reads the name, the newest history value and GameLoop's play stats, and
   * formats them into eight stat strings. Updates run the four pages held in statsPage. Paint
   * draws a clock with a blinking colon and a day-time icon in the header, then the current page.
   */
  public static void stateProfile(int phase) {
    if (phase == 0) {
      statsAnimFrame = 0;
      statsTab = 0;
      playerName = GameLoop.getString(7);
      currentLevel = GameLoop.records[481 + GameLoop.records[535] * 6 + 5];
      levelIndex = (currentLevel + 1) / 5 - 1;
      GameLoop.updateClock();
      GameLoop.updateStats();
      GameLoop.statGamesPlayed = "" + GameLoop.gamesPlayed;
      // Play time as hh:mm:ss with leading zeros, e.g. 3725 seconds → 01:02:05.
      int hours = GameLoop.playSeconds / 3600;
      int minutes = GameLoop.playSeconds % 3600 / 60;
      int seconds = GameLoop.playSeconds % 3600 % 60;
      GameLoop.statPlayTime = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":"
          + (seconds < 10 ? "0" : "") + seconds;
      // Accuracy is correctAnswers*100/gamesPlayed, e.g. 30 over 40 → 75%, and 0% when nothing has
      // been played.
      GameLoop.statAccuracy = GameLoop.gamesPlayed == 0 ? "0%"
          : (GameLoop.correctAnswers * 100 / GameLoop.gamesPlayed) + "%";
      // Average time per game in seconds and thousandths, e.g. 2345 ms → 2,345, 2045 → 2,045 and 5
      // → 0,005, followed by text 619.
      int wholeSeconds = GameLoop.gamesPlayed == 0 ? 0 : GameLoop.totalAnswerTime / GameLoop.gamesPlayed / 1000;
      int millis = GameLoop.gamesPlayed == 0 ? 0 : GameLoop.totalAnswerTime / GameLoop.gamesPlayed % 1000;
      GameLoop.statAvgTime = (GameLoop.gamesPlayed == 0 ? "0" : wholeSeconds + "," + (millis < 100 ? (millis < 10 ? "00" : "0") : "") + millis) + " "
          + GameLoop.texts[619];
      GameLoop.statBestCategory = GameLoop.bestCategoryCount == 0 ? GameLoop.texts[620]
          : GameLoop.texts[58 + GameLoop.bestCategory];
      GameLoop.statBestGame = GameLoop.bestGameCount == 0 ? GameLoop.texts[620] : GameLoop.texts[0 + GameLoop.bestGame];
      // Captions and values are stored out of text order, so the first stats page shows indices 0
      // to 4 and the second shows 5 to 7.
      statNames = new String[8];
      statNames[0] = GameLoop.texts[610];
      statNames[2] = GameLoop.texts[611];
      statNames[1] = GameLoop.texts[612];
      statNames[5] = GameLoop.texts[613];
      statNames[6] = GameLoop.texts[614];
      statNames[7] = GameLoop.texts[615];
      statNames[3] = GameLoop.texts[616];
      statNames[4] = GameLoop.texts[617];
      statValues = new String[8];
      statValues[0] = GameLoop.statFirstPlayed;
      statValues[2] = GameLoop.statLastPlayed;
      statValues[1] = GameLoop.statPlayTime;
      statValues[5] = GameLoop.statGamesPlayed;
      statValues[6] = GameLoop.statAccuracy;
      statValues[7] = GameLoop.statAvgTime;
      statValues[3] = GameLoop.statBestCategory;
      statValues[4] = GameLoop.statBestGame;
      GameLoop.vars = new int[3];
      GameLoop.labels = new String[14];
      GameLoop.setSoftKeys(-2, -5);
      GameLoop.initMenu(0, 4, 0, 255);
      statsPage = 0;
    }
    if (phase == 1) {
      animTick++;
      GameLoop.updateClock();
      GameLoop.subState = GameLoop.nextSubState;
      GameLoop.updateSoftKeys();
      switch (statsPage) {
        case 0:
          GameLoop.labels[4] = GameLoop.texts[622];
          GameLoop.labels[5] = GameLoop.texts[23];
          GameLoop.labels[6] = GameLoop.texts[623];
          GameLoop.labels[7] = GameLoop.texts[31];
          GameLoop.setSoftKeys(-2, -5);
          statsPage = 1;
          break;
        case 1:
          // Menu rows: 0 opens the rank page, 1 pushes state 8, 2 opens the stats pages and 3
          // pushes state 9.
          optionIndex = GameLoop.selectedIndex;
          if (GameLoop.menuSelected()) {
            GameLoop.playSound(3);
            if (optionIndex == 1) {
              GameLoop.pushState(8);
              break;
            }
            if (optionIndex == 3) {
              GameLoop.pushState(9);
              break;
            }
            if (optionIndex == 2) {
              statsPage = 2;
              GameLoop.setSoftKeys(-2, -5);
              break;
            }
            if (optionIndex == 0) {
              statsPage = 3;
              GameLoop.setSoftKeys(-2, -5);
            }
            break;
          }
          if (GameLoop.softKey == 1) {
            GameLoop.nextSubState = 0;
            GameLoop.goBack();
          }
          break;
        case 2:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
            if ((GameLoop.keysPressed & 0x8010) != 0) {
              GameLoop.playSound(1);
              statsTab--;
            } else if ((GameLoop.keysPressed & 0x10040) != 0) {
              GameLoop.playSound(1);
              statsTab++;
            }
          }
          // statsTab wraps between 0 and 1.
          if (statsTab > 1) {
            statsTab = 0;
          } else if (statsTab < 0) {
            statsTab = 1;
          }
          if (GameLoop.softKey == 1) {
            statsPage = 0;
          }
          break;
        case 3:
          if (GameLoop.softKey == 1) {
            statsPage = 0;
          }
          break;
        default:
          break;
      }
    }
    if (phase == 2) {
      GameLoop.drawTopBar(0);
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.timeText, 358, 16, 24);
      GameLoop.graphics.setClip(0, 47, 360, 593);
      drawGradient(GameLoop.graphics, 12254207, 3187197, 0, 640, 10);
      drawBand(9151709, 40, 79, false);
      // Frame 0 for hours 7 to 19 and frame 1 otherwise.
      GameLoop.fonts[16].drawFrame(GameLoop.graphics, 7 <= GameLoop.hour && GameLoop.hour < 20 ? 0 : 1, 7, 41, 0, 0, 0);
      // The colon shows for 25 of every 50 ticks, and minutes are padded to two digits, e.g. 9:05.
      clockText = GameLoop.hour + (animTick % 50 < 25 ? ":" : " ")
          + (GameLoop.minute < 10 ? "0" + GameLoop.minute : "" + GameLoop.minute);
      GameLoop.fonts[0].drawString(GameLoop.graphics, clockText, 48, 67, 6);
      switch (statsPage) {
        case 1: {
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[21], 355, 67, 10);
          int y = 130;
          for (int i = 0; i < 4; i++) {
            if (i == optionIndex) {
              GameLoop.drawButton(180, y, 0, true);
            } else {
              GameLoop.drawButton(180, y, 5, false);
            }
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[4 + i], 180, y + 14 + 0, 17);
            GameLoop.addTouchRect(i, 30, y, 300, 42, 2);
            y += 61;
          }
          break;
        }
        case 2: {
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[623], 355, 67, 10);
          GameLoop.fonts[0].setPalette(6);
          GameLoop.drawPageIndicator(0, 4, 180, 523, 0, true);
          GameLoop.fonts[10].setPalette(0);
          GameLoop.fonts[0].drawString(GameLoop.graphics, (statsTab + 1) + " / " + 2, 180, 544, 3);
          int y = 159;
          if (statsTab == 0) {
            for (int i = 0; i < 5; i++) {
              // An extra 20 pixels separate the first three stats from the last two on page one.
              if (i == 3) {
                y += 20;
              }
              GameLoop.fonts[0].setPalette(6);
              GameLoop.fonts[0].drawString(GameLoop.graphics, statNames[i], 4, y, 20);
              y += 20;
              GameLoop.fonts[0].setPalette(8);
              GameLoop.fonts[0].drawString(GameLoop.graphics, statValues[i], 4, y, 20);
              y += Sprite.lineSpacing + GameLoop.fonts[0].lineHeight + 5;
            }
            break;
          }
          if (statsTab == 1) {
            for (int i = 5; i < 8; i++) {
              GameLoop.fonts[0].setPalette(6);
              GameLoop.fonts[0].drawString(GameLoop.graphics, statNames[i], 4, y, 20);
              y += 20;
              GameLoop.fonts[0].setPalette(8);
              GameLoop.fonts[0].drawString(GameLoop.graphics, statValues[i], 4, y, 20);
              y += Sprite.lineSpacing + GameLoop.fonts[0].lineHeight + 5;
            }
          }
          break;
        }
        case 3: {
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[622], 355, 67, 10);
          GameLoop.fonts[0].drawString(GameLoop.graphics, playerName, 180, 104, 17);
          // Without a rank (levelIndex -1), the page shows texts 621 and 620 instead of the badge.
          if (levelIndex < 0) {
            GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.texts[621] + "|" + GameLoop.texts[620], 180,
                301, 354, 640, 0, true);
            break;
          }
          GameLoop.fonts[17].drawFrame(GameLoop.graphics, levelIndex, 180, 217, 0, 0, 0);
          GameLoop.fonts[14].drawAnimationFrame(GameLoop.graphics, 3, statsAnimFrame, 80, 382, 0, 0, 0);
          GameLoop.fonts[14].drawAnimationFrame(GameLoop.graphics, 3, statsAnimFrame, 280, 382, 0, 0, 0);
          statsAnimFrame++;
          if (statsAnimFrame > 4) {
            statsAnimFrame = 0;
          }
          // The text for rank r is texts[469 + r].
          GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.texts[621] + "|" + GameLoop.texts[levelIndex + 469],
              180, 301, 354, 640, 0, true);
          break;
        }
        default:
          break;
      }
      GameLoop.drawSoftKeys();
    }
  }

  /**
   * Score screen after a single game. Entry works out accuracy, compares the score with the stored
   * best for this category, game and difficulty, and saves a new best together with its grade.
   * Updates step through a pause, a score count-up, grade sounds, a mascot reaction and a wait for
   * a key. Leave sets the game selection fields back to -1.
   */
  public static void stateResults(int phase) {
    if (phase == 0) {
      GameLoop.vars = new int[7];
      GameLoop.vars[0] = 0;
      GameLoop.vars[2] = 0;
      GameLoop.vars[3] = 1;
      if (GameLoop.score < 0) {
        GameLoop.score = 0;
      }
      GameLoop.vars[1] = 0;
      if (GameLoop.correctCount + GameLoop.wrongCount > 0) {
        // Accuracy in whole percent: 7 right and 3 wrong give 70.
        GameLoop.vars[1] = 100 * GameLoop.correctCount / (GameLoop.correctCount + GameLoop.wrongCount);
      }
      GameLoop.fonts[7].measure(GameLoop.texts[82]);
      GameLoop.vars[4] = Sprite.lastWidth;
      GameLoop.nextSubState = 0;
      GameLoop.vars[5] = 0;
      GameLoop.vars[6] = 0;
      // Same best-score layout as the difficulty list in the main menu.
      recordThreshold = GameLoop.getInt(301
          + 4 * (GameLoop.category * 3 * 3 + GameLoop.gameIndex * 3 + GameLoop.difficulty));
      newRecord = GameLoop.score >= recordThreshold && recordThreshold > 0;
      // An equal score overwrites the best too, and so does any score when the stored best is 0.
      if (GameLoop.score >= recordThreshold) {
        GameLoop.setInt(301 + 4 * (GameLoop.category * 3 * 3 + GameLoop.gameIndex * 3 + GameLoop.difficulty),
            GameLoop.score);
        // The grade is stored per category, game and difficulty from byte 596 onward.
        GameLoop.setByte(596 + (GameLoop.category * 3 * 3 + GameLoop.gameIndex * 3 + GameLoop.difficulty),
            GameLoop.grade);
        GameLoop.saveData(true);
      }
      GameLoop.resetMascot();
      GameLoop.setBubbleText("", "");
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      GameLoop.updateInput();
      switch (GameLoop.subState) {
        case 0: {
          // Step 0 waits 2000 ms.
          GameLoop.vars[0] = (int) (GameLoop.vars[0] + GameLoop.frameTime);
          if (GameLoop.vars[0] > 2000) {
            GameLoop.vars[0] = 0;
            GameLoop.nextSubState = 1;
          }
          break;
        }
        case 1:
          // The shown score grows by 1, 2, 3 and so on, so after n updates it is n(n+1)/2; a score
          // of 300 takes 24 updates. A key press that is not a release jumps straight to the final
          // score.
          GameLoop.vars[2] += GameLoop.vars[3];
          GameLoop.vars[3]++;
          if (GameLoop.vars[2] < GameLoop.score
              && ((GameLoop.keysPressed | GameLoop.keysHeld) == 0 || GameLoop.keysReleased != 0)) {
            break;
          }
          GameLoop.vars[2] = GameLoop.score;
          GameLoop.nextSubState = 2;
          GameLoop.playSound(6);
          break;
        case 2: {
          // vars[5] orders the sounds: sound 1 at once, then after 1000 ms one sound chosen by
          // grade.
          if (GameLoop.vars[5] == 0) {
            GameLoop.playSound(1);
            GameLoop.vars[5] = 1;
          } else if (GameLoop.vars[5] == 1) {
            GameLoop.vars[6] = (int) (GameLoop.vars[6] + GameLoop.frameTime);
            if (GameLoop.vars[6] >= 1000 && GameLoop.vars[5] == 1) {
              GameLoop.vars[5] = 2;
              switch (GameLoop.grade) {
                case 0:
                case 1:
                  GameLoop.playSound(4);
                  break;
                case 2:
                case 3:
                  GameLoop.playSound(3);
                  break;
                case 4:
                case 5:
                  GameLoop.playSound(2);
                  break;
                default:
                  break;
              }
            }
          }
          // vars[0] was cleared when step 0 ended, so step 2 also lasts 2000 ms.
          GameLoop.vars[0] = (int) (GameLoop.vars[0] + GameLoop.frameTime);
          if (GameLoop.vars[0] > 2000) {
            GameLoop.vars[0] = 0;
            GameLoop.nextSubState = 3;
          }
          break;
        }
        case 3:
          if (GameLoop.vars[0] == 0) {
            GameLoop.resetMascot();
            // A new record with grade 0 to 2 gets text 625. Otherwise one of three texts for the
            // grade is chosen at random, 137 + 3*grade + 0..2.
            if (newRecord && (GameLoop.grade == 0 || GameLoop.grade == 1 || GameLoop.grade == 2)) {
              GameLoop.setBubbleText("", GameLoop.texts[625]);
            } else {
              GameLoop.setBubbleText("",
                  GameLoop.texts[137 + 3 * GameLoop.grade + (GameLoop.random.nextInt() & 0xff) % 3]);
            }
            GameLoop.setMascotStart(40, 590);
            // Mascot animations differ for grade 0, grades 1 and 2, grades 3 and 4, and every
            // other grade.
            if (GameLoop.grade == 0) {
              GameLoop.addMascotAnim(3, 1);
              GameLoop.addMascotAnim(6, 1);
              GameLoop.addMascotAnim(0, 0);
            } else if (GameLoop.grade != 1 && GameLoop.grade != 2) {
              if (GameLoop.grade != 3 && GameLoop.grade != 4) {
                GameLoop.addMascotAnim(4, 1);
                GameLoop.addMascotAnim(1, 0);
              } else {
                GameLoop.addMascotAnim(5, 1);
                GameLoop.addMascotAnim(2, 0);
              }
            } else {
              GameLoop.addMascotAnim(3, 1);
              GameLoop.addMascotAnim(0, 0);
            }
            GameLoop.startMascot();
            GameLoop.setBubbleVisible(true);
            GameLoop.vars[0]++;
          }
          GameLoop.nextSubState = 4;
          break;
        case 4:
          // A fresh key shows the award in step 6 when GameLoop reports one; otherwise it
          // advances.
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            if (GameLoop.hasNewAward()) {
              GameLoop.nextSubState = 6;
              break;
            }
            if (GameLoop.records[584] == 1) {
              GameLoop.nextState();
              break;
            }
            if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
              GameLoop.nextState();
            }
          }
          break;
        case 5:
          if (GameLoop.mascotDone()) {
            GameLoop.nextState();
          }
          break;
        case 6:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.nextState();
          }
          break;
        case 7:
          GameLoop.bubbleTimer = 0;
          GameLoop.nextSubState = 5;
          GameLoop.mascotMode = 2;
          GameLoop.resetMascot();
          GameLoop.setBubbleArea(6, 181);
          GameLoop.setMascotStart(0, 590);
          GameLoop.setMascotTarget(70, 590);
          GameLoop.addMascotAnim(7, 1);
          GameLoop.addMascotAnim(8, 1);
          GameLoop.addMascotAnim(0, 0);
          GameLoop.startMascot();
          break;
        default:
          break;
      }
    }
    if (phase == 2) {
      // Steps 0 to 4 share the score panel. Later steps show the award or the mascot scene.
      if (GameLoop.subState <= 4) {
        GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[33]);
        GameLoop.graphics.setColor(GameLoop.panelColor);
        GameLoop.graphics.fillRect(0, 71, 360, 98);
        GameLoop.graphics.setColor(16777215);
        GameLoop.graphics.fillRect(0, 72, 360, 1);
        GameLoop.graphics.fillRect(0, 167, 360, 1);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[79], 70, 85, 0);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[80], 70, 113, 0);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[81], 70, 141, 0);
        GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.correctCount, 270, 85, 24);
        GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.wrongCount, 270, 113, 24);
        GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[1], 270, 141, 24);
        GameLoop.fonts[0].drawString(GameLoop.graphics, "%", 271, 141, 0);
        if (GameLoop.subState >= 1) {
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[82], 90, 203, 17);
          GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[2], 90, 224, 17);
          GameLoop.graphics.setColor(GameLoop.accentColor);
          // The underline is as wide as caption 82, measured on entry, and centred on x = 90.
          GameLoop.graphics.fillRect(90 - (GameLoop.vars[4] >> 1) + 0, 220, GameLoop.vars[4], 1);
        }
        if (GameLoop.subState >= 2) {
          // Grade 0 shows frame 1 of sprite 1 in palette 1. Other grades draw sprite 0 frame grade
          // - 1 over sprite 1 frame 0.
          if (GameLoop.grade == 0) {
            GameLoop.sprites[1].setPalette(1);
            GameLoop.sprites[1].drawFrame(GameLoop.graphics, 1, 270, 220, 0, 0, 0);
          } else {
            GameLoop.sprites[1].setPalette(0);
            GameLoop.sprites[1].drawFrame(GameLoop.graphics, 0, 270, 220, 0, 0, 0);
            GameLoop.sprites[0].drawFrame(GameLoop.graphics, GameLoop.grade - 1, 270, 220, 0, 0, 0);
          }
        }
      } else if (GameLoop.subState != 5 && GameLoop.subState != 7) {
        if (GameLoop.subState == 6) {
          GameLoop.drawHeader(GameLoop.graphics, "");
          GameLoop.drawAward();
        }
      } else {
        GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[34]);
        GameLoop.drawMascotScene();
      }
      if (GameLoop.subState != 5) {
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      }
      if (GameLoop.subState != 5 && GameLoop.subState >= 3) {
        GameLoop.fonts[0].setPalette(6);
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 376, 17);
      }
    }
    if (phase == 3) {
      GameLoop.playMode = -1;
      GameLoop.category = -1;
      GameLoop.gameIndex = -1;
      GameLoop.difficulty = -1;
      GameLoop.setBubbleVisible(false);
    }
  }

  /**
   * Draws the old and new gauges of the results screens from vars[14] (old value), vars[15]
   * (animated gain) and vars[13] (target). Once the gain reaches the target, barOffset grows on
   * each call and, after passing 50, slides both gauges left. The new gauge stops at x = 180 and
   * plays sound 7 the first time it does.
   */
  private static void drawProgressBar(boolean showOld, boolean showNew, boolean large) {
    Sprite gauge = GameLoop.fonts[2];
    int slide = barOffset - 50;
    if (large) {
      gauge = GameLoop.fonts[19];
    }
    if (slide < 0) {
      slide = 0;
    }
    if (GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13] && barOffset < 360) {
      // Growth starts slowly and speeds up in integer steps: 0 → 1, 10 → 11, 25 → 28, 100 → 109.
      barOffset += barOffset * 20 / 100 * 20 / 50 + 1;
    }
    if (showOld) {
      GameLoop.drawGauge(90 - slide, 130, GameLoop.vars[14], false, large);
    }
    if (showNew) {
      int x;
      if ((x = 270 - slide) < 180) {
        x = 180;
        if (!panelOpened) {
          panelOpened = true;
          GameLoop.playSound(7);
        }
      }
      // With no gain, drawGauge shows the total. With a gain, the frame is 3 + value/10 with the
      // value capped at 100, so 47 uses frame 7 and 100 uses frame 13, and the percentage text
      // goes above it.
      if (GameLoop.vars[14] >= GameLoop.vars[13]) {
        GameLoop.drawGauge(x, 130, GameLoop.vars[14] + GameLoop.vars[15], false, large);
      } else {
        int value;
        if ((value = GameLoop.vars[14] + GameLoop.vars[15]) > 100) {
          value = 100;
        }
        gauge.drawFrame(GameLoop.graphics, 0, x, 130, 0, 0, 0);
        gauge.drawFrame(GameLoop.graphics, 3 + value / 10, x, 130, 0, 0, 0);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.sprites[1].drawString(GameLoop.graphics, "" + (value > 0 ? value : 0) + "%", x, 128, 17);
      }
    }
    // In step 4, before any slide, frame 2 flashes on every third count of vars[10].
    if (GameLoop.subState == 4 && GameLoop.vars[10] % 3 == 0 && barOffset == 0) {
      GameLoop.fonts[10].setPalette(0);
      GameLoop.fonts[10].drawFrame(GameLoop.graphics, 2, 180, 130, 0, 0, 0);
    }
  }

  /**
   * True when the target's rank, (v + 1)/5 - 1, is above the old value's rank and is a real rank.
   * Old 3 (rank -1) and new 9 (rank 1) give true; old 9 and new 12, both rank 1, give false.
   */
  private static boolean hasLevelUp() {
    int oldLevel = (GameLoop.vars[14] + 1) / 5 - 1;
    int newLevel = (GameLoop.vars[13] + 1) / 5 - 1;
    if (oldLevel < newLevel && newLevel > -1) {
      return true;
    }
    return false;
  }

  /**
   * Daily results. Entry appends today's category values to the history and builds tips from the
   * trends. Updates then animate the change from the previous day average to the new one, show a
   * level-up view or the category score bars, an award, a mascot introduction and a final two-way
   * prompt. The steps start at 4 and run 4 → 5 or 0, 0 → 1 → 2 or 7, then 7 → 9 → 8 → 10.
   * resumeMode, set when the graphs screen hands back, skips the saving and jumps to step 10.
   */
  public static void stateDailyResults(int phase) {
    if (phase == 0) {
      badgeFrame = 0;
      firstDraw = true;
      panelOpened = false;
      resultsShown = true;
      if (GameLoop.gameSprites == null) {
        GameLoop.gameSprites = new Sprite[1];
      }
      GameLoop.bgTopColor = 12254207;
      GameLoop.bgBottomColor = 3187197;
      needsIntro = true;
      GameLoop.bubbleTimer = 0;
      GameLoop.nextSubState = 5;
      GameLoop.mascotMode = 2;
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(6, 181);
      GameLoop.setMascotStart(0, 590);
      GameLoop.setMascotTarget(70, 590);
      GameLoop.addMascotAnim(7, 1);
      GameLoop.addMascotAnim(8, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      // Stores today at byte 641 and the number of whole days since the epoch at int 774.
      if (!resumeMode) {
        GameLoop.setByte(641, GameLoop.today);
        GameLoop.setInt(774, (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
        GameLoop.saveData(true);
      }
      GameLoop.vars = new int[41];
      GameLoop.labels = new String[5];
      GameLoop.vars[0] = 0;
      GameLoop.vars[1] = 1;
      GameLoop.nextSubState = 4;
      GameLoop.animTime = 0;
      GameLoop.vars[10] = 0;
      GameLoop.vars[2] = 0;
      GameLoop.vars[3] = 0;
      GameLoop.vars[4] = 0;
      for (int i = 0; i < 5; i++) {
        if (GameLoop.vars[4] < GameLoop.categoryScores[i]) {
          GameLoop.vars[4] = GameLoop.categoryScores[i];
        }
      }
      // Bar scale: vars[4] is the top value, at least 1500, and vars[9] the units per pixel. A
      // best score of 2700 gives 15 units per pixel, so bars stay within 180 pixels; anything up
      // to 1500 uses 8.
      if (GameLoop.vars[4] > 1500) {
        GameLoop.vars[9] = GameLoop.vars[4] / 180;
      } else {
        GameLoop.vars[4] = 1500;
        GameLoop.vars[9] = 8;
      }
      GameLoop.labels[0] = GameLoop.texts[64];
      GameLoop.labels[1] = GameLoop.texts[65];
      GameLoop.labels[2] = GameLoop.texts[66];
      GameLoop.labels[3] = GameLoop.texts[67];
      GameLoop.labels[4] = GameLoop.texts[68];
      if (!resumeMode) {
        // keep at most eight days of history, dropping the oldest
        if (GameLoop.records[535] < 8) {
          GameLoop.records[535]++;
        } else {
          // When full, entries 2 to 8 (42 bytes) move down one place over entries 1 to 7, which
          // frees entry 8. Entry 8's last byte is index 534, just before the count.
          System.arraycopy(GameLoop.records, 493, GameLoop.records, 487, 42);
        }
        // The new entry copies the five current category values from 481 to 485. Its sixth byte,
        // the day average, is filled in further down.
        GameLoop.records[481 + GameLoop.records[535] * 6 + 0] = GameLoop.records[481];
        GameLoop.records[481 + GameLoop.records[535] * 6 + 1] = GameLoop.records[482];
        GameLoop.records[481 + GameLoop.records[535] * 6 + 2] = GameLoop.records[483];
        GameLoop.records[481 + GameLoop.records[535] * 6 + 3] = GameLoop.records[484];
        GameLoop.records[481 + GameLoop.records[535] * 6 + 4] = GameLoop.records[485];
        GameLoop.records[481 + GameLoop.records[535] * 6 + 5] = 0;
        GameLoop.saveData(true);
      }
      GameLoop.vars[17] = 0;
      GameLoop.vars[18] = 0;
      for (int i = 0; i < 5; i++) {
        GameLoop.vars[18] += GameLoop.records[481 + i];
        GameLoop.vars[17] += GameLoop.categoryScores[i];
      }
      // The total compared with the total saved last time at int 642 gives one of three tips. A
      // lower total gives a tip only when the average beats the previous entry's average.
      int previousTotal = GameLoop.getInt(642);
      int total = GameLoop.vars[17];
      int unused = 0;
      byte last1 = 0;
      byte last2 = 0;
      byte last3 = 0;
      // last1 to last3 are the averages of the previous three entries, or 0 when the history does
      // not reach that far back.
      int average = GameLoop.vars[18] / 5;
      if (GameLoop.records[535] > 1) {
        last1 = GameLoop.records[481 + (GameLoop.records[535] - 1) * 6 + 5];
      }
      if (GameLoop.records[535] > 2) {
        last2 = GameLoop.records[481 + (GameLoop.records[535] - 2) * 6 + 5];
      }
      if (GameLoop.records[535] > 3) {
        last3 = GameLoop.records[481 + (GameLoop.records[535] - 3) * 6 + 5];
      }
      GameLoop.clearTips();
      if (total == previousTotal) {
        GameLoop.addTip(GameLoop.texts[667]);
      } else if (total > previousTotal) {
        GameLoop.addTip(GameLoop.texts[668]);
      } else if (average > last1) {
        GameLoop.addTip(GameLoop.texts[669]);
      }
      // Average 40 after 45, 50 and 60 is three falls in a row and gives text 670.
      if (average < last1 && last1 < last2 && last2 < last3) {
        GameLoop.addTip(GameLoop.texts[670]);
      } else if (average < last1 && last1 < last2) {
        GameLoop.addTip(GameLoop.texts[671]);
      } else if (average < last1) {
        GameLoop.addTip(GameLoop.texts[672]);
      }
      // strongestIndex stays 6 only when no score is above 0.
      weakestIndex = 6;
      strongestIndex = 6;
      weakestValue = Integer.MAX_VALUE;
      strongestValue = 0;
      for (int i = 0; i < 5; i++) {
        if (GameLoop.categoryScores[i] < weakestValue) {
          weakestIndex = i;
          weakestValue = GameLoop.categoryScores[i];
        }
        if (GameLoop.categoryScores[i] > strongestValue) {
          strongestIndex = i;
          strongestValue = GameLoop.categoryScores[i];
        }
      }
      String tip = "";
      // A score above 800 names the strongest category. A score below 600 adds the weakest
      // category after a '|' separator, so the tip starts with '|' when only the weakest applies.
      if (strongestValue > 800) {
        tip = GameLoop.texts[673 + strongestIndex];
      }
      if (weakestValue < 600) {
        tip = tip + "|" + GameLoop.texts[678 + weakestIndex];
      }
      GameLoop.addTip(tip);
      if (!resumeMode) {
        GameLoop.setInt(642, GameLoop.vars[17]);
        GameLoop.vars[16] = 0;
        // The day average is the sum of the five values divided by 5.
        GameLoop.records[481 + GameLoop.records[535] * 6 + 5] = (byte) (GameLoop.vars[18] / 5);
        GameLoop.vars[10] = 0;
        GameLoop.saveData(true);
      }
      // vars[13] is today's average and vars[14] the previous entry's average, or 0 when there is
      // only one entry.
      GameLoop.vars[14] = GameLoop.vars[13] = GameLoop.records[481 + GameLoop.records[535] * 6 + 5];
      if (GameLoop.records[535] > 1) {
        GameLoop.vars[14] = GameLoop.records[481 + (GameLoop.records[535] - 1) * 6 + 5];
      } else {
        GameLoop.vars[14] = 0;
      }
      GameLoop.resetMascot();
      GameLoop.setBubbleText("", "");
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
      pressCount = 0;
      barOffset = 0;
      // Coming back from the graphs skips the animations and opens the prompt.
      if (resumeMode) {
        GameLoop.nextSubState = 10;
        resumeMode = false;
        GameLoop.setSoftKeys(-5, -3);
      }
      GameLoop.helpContext = 10;
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      switch (GameLoop.subState) {
        case 0:
          if (GameLoop.vars[0] == 0) {
            GameLoop.playSound(8);
          }
          GameLoop.vars[0] += GameLoop.vars[1];
          GameLoop.vars[1]++;
          // vars[16] counts the total up in proportion to the growing step. The count ends at the
          // total, at vars[4], or on a fresh key.
          GameLoop.vars[16] += GameLoop.vars[17] * GameLoop.vars[1] / GameLoop.vars[4];
          if (GameLoop.vars[16] >= GameLoop.vars[17] || GameLoop.vars[0] >= GameLoop.vars[4]
              || (GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.vars[16] = GameLoop.vars[17];
            GameLoop.vars[0] = GameLoop.vars[4];
            GameLoop.nextSubState = 1;
            GameLoop.playSound(6);
            // All key state is cleared, so the press that ended this step is not seen again by the
            // next step; the later steps clear it the same way.
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          GameLoop.resetMascot();
          GameLoop.setBubbleArea(550, 620);
          GameLoop.setMascotStart(40, 817);
          GameLoop.setBubbleText("", "");
          GameLoop.setBubbleVisible(true);
          break;
        case 1:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.bubbleTimer = 0;
            // A pending award is shown first, in step 2; otherwise step 7 starts the mascot
            // introduction.
            if (GameLoop.hasNewAward()) {
              GameLoop.nextSubState = 2;
            } else {
              GameLoop.nextSubState = 7;
            }
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 2:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.nextSubState = 7;
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 3:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.nextSubState = 7;
            GameLoop.animTime = 0;
            GameLoop.vars[10] = 0;
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
            break;
          }
          GameLoop.vars[10]++;
          break;
        case 4:
          // Step 4 animates the gain vars[15] over 3000 ms of animTime, so a gain of 20 reads 10
          // after 1500 ms. A key is taken only once the gain is complete, and leads to the
          // level-up view when hasLevelUp holds, or to the score bars otherwise.
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0
              && GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
            if (hasLevelUp()) {
              GameLoop.nextSubState = 5;
            } else {
              GameLoop.nextSubState = 0;
            }
            // GameLoop.rankMessageIndex picks the bubble text from the old and new values.
            GameLoop.setBubbleText("", GameLoop.texts[GameLoop.rankMessageIndex(GameLoop.vars[14], GameLoop.vars[13])]);
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          } else if (GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13] && GameLoop.vars[10] == 50) {
            GameLoop.vars[15] = GameLoop.vars[13] - GameLoop.vars[14];
            GameLoop.vars[10] = -1;
          } else if (GameLoop.vars[14] + GameLoop.vars[15] != GameLoop.vars[13]) {
            GameLoop.vars[15] = (GameLoop.vars[13] - GameLoop.vars[14]) * GameLoop.animTime / 3000;
            GameLoop.animTime = (int) (GameLoop.animTime + GameLoop.frameTime);
            if (GameLoop.animTime > 3000) {
              GameLoop.animTime = 3000;
            }
            if (GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
              GameLoop.vars[10] = 0;
            }
          }
          GameLoop.vars[10]++;
          break;
        case 5:
          // Input is refreshed here only after two presses. The third press moves on to the score
          // bars.
          if (pressCount >= 2) {
            GameLoop.updateInput();
          }
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            pressCount++;
            if (pressCount == 3) {
              GameLoop.nextSubState = 0;
              GameLoop.playSound(8);
            }
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 7: {
          GameLoop.setBubbleArea(6, 181);
          // The mascot starts off screen at x = -162, and the introduction's first step runs now.
          GameLoop.setMascotStart(-162, 590);
          GameLoop.stepIntro();
          GameLoop.nextSubState = 9;
          break;
        }
        case 8:
          if (needsIntro && GameLoop.mascotDone()) {
            GameLoop.bubbleTimer = 0;
            GameLoop.resetMascot();
            GameLoop.setBubbleArea(550, 620);
            GameLoop.setMascotStart(40, 817);
            GameLoop.setMascotTarget(40, 590);
            GameLoop.addMascotAnim(0, 1);
            GameLoop.addMascotAnim(3, 1);
            GameLoop.addMascotAnim(0, 0);
            GameLoop.startMascot();
            GameLoop.setBubbleVisible(true);
            GameLoop.nextSubState = 10;
            GameLoop.setSoftKeys(-5, -3);
            needsIntro = false;
            GameLoop.resetMascot();
            GameLoop.setBubbleText("", "");
            GameLoop.setBubbleArea(550, 620);
            GameLoop.setMascotStart(40, 817);
            GameLoop.setMascotTarget(40, 590);
            GameLoop.addMascotAnim(0, 0);
            GameLoop.startMascot();
            GameLoop.setBubbleVisible(true);
          }
          break;
        case 9:
          GameLoop.updateInput();
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            // Each fresh key moves the introduction on. When stepIntro reports the end and the
            // intro is still pending, step 8 waits for the mascot to finish.
            if (GameLoop.stepIntro() && needsIntro) {
              GameLoop.nextSubState = 8;
            }
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 10: {
          GameLoop.updateInput();
          GameLoop.setSoftKeys(-5, -3);
          if ((GameLoop.keysPressed & 0x4004) != 0 && optionIndex == 1) {
            optionIndex = 0;
            GameLoop.playSound(1);
          }
          if ((GameLoop.keysPressed & 0x20100) != 0 && optionIndex == 0) {
            optionIndex = 1;
            GameLoop.playSound(1);
          }
          // The confirm bits or soft key 2 act on the prompt: option 0 queues 8 and then 14, and
          // option 1 sets autoStart and queues 6.
          if ((GameLoop.keysPressed & 0x40020) == 0 && (!GameLoop.updateSoftKeys() || GameLoop.softKey != 2)) {
            break;
          }
          if (optionIndex == 0) {
            GameLoop.queueState(8, false);
            GameLoop.queueState(14, false);
          } else {
            GameLoop.autoStart = true;
            GameLoop.queueState(6, true);
          }
          GameLoop.nextState();
          GameLoop.playSound(3);
          break;
        }
        default:
          break;
      }
    }
    if (phase == 2) {
      // Header text 84 before step 4 and 86 from then on. The level-up view uses 490, blanked for
      // 10 of every 20 frames until the first press.
      String title = GameLoop.subState < 4 ? GameLoop.texts[84] : GameLoop.texts[86];
      if (GameLoop.subState == 5) {
        title = GameLoop.texts[490];
        if (pressCount == 0 && GameLoop.frameCount % 20 < 10) {
          title = "";
        }
      }
      GameLoop.drawHeader(GameLoop.graphics, title);
      if (GameLoop.subState == 5 && firstDraw) {
        firstDraw = false;
      }
      oldRank = (GameLoop.vars[14] + 1) / 5 - 1;
      newRank = (GameLoop.vars[13] + 1) / 5 - 1;
      // The same rank test as hasLevelUp, worked out again on every paint.
      levelUp = oldRank < newRank && newRank > -1;
      if (GameLoop.subState == 5 && levelUp) {
        drawProgressBar(true, true, true);
        if (pressCount > 0) {
          GameLoop.fonts[17].drawFrame(GameLoop.graphics, newRank, 180, 390, 0, 0, 0);
          GameLoop.fonts[14].drawAnimationFrame(GameLoop.graphics, 3, badgeFrame, 80, 382, 0, 0, 0);
          GameLoop.fonts[14].drawAnimationFrame(GameLoop.graphics, 3, badgeFrame, 280, 382, 0, 0, 0);
          badgeFrame++;
          if (badgeFrame > 4) {
            badgeFrame = 0;
          }
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawParagraphAligned(GameLoop.graphics, GameLoop.texts[469 + newRank], 180, 350, 296,
              5 * (14 + GameLoop.fonts[0].lineHeight), 0, true, 1);
        }
        GameLoop.setBubbleVisible(true);
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 286, 33);
      }
      if (GameLoop.subState <= 1) {
        // Chart and bars share the scale vars[9]. Each bar grows with vars[0] but stops at its
        // category's score, so 900 at a scale of 8 ends 112 pixels tall.
        GameLoop.drawChart(31, 532, 269, 1500 / GameLoop.vars[9], false, true, 0, 5, 10, 61, false, -1, 1, "", "");
        for (int i = 0; i < 5; i++) {
          GameLoop.vars[5] = GameLoop.vars[0] > GameLoop.categoryScores[i] ? GameLoop.categoryScores[i] : GameLoop.vars[0];
          GameLoop.graphics.setColor(palette[i << 1]);
          GameLoop.vars[8] = GameLoop.vars[5] / GameLoop.vars[9];
          GameLoop.vars[6] = 33 + 63 * i;
          GameLoop.vars[7] = 533 - GameLoop.vars[8];
          GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
          GameLoop.graphics.setColor(0);
          GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
          GameLoop.graphics.setColor(palette[(i << 1) + 1]);
          GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
          GameLoop.graphics.setColor(0);
          GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[5], GameLoop.vars[6] + 30, GameLoop.vars[7] - 1, 33);
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + i, GameLoop.vars[6] + 30 - 29, 536, 0, 0, 0);
        }
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 250, 33);
        GameLoop.fonts[3].setPalette(4);
        GameLoop.fonts[3].drawString(GameLoop.graphics, GameLoop.texts[32], 180, 79, 17);
        GameLoop.fonts[3].setPalette(5);
        GameLoop.fonts[3].drawNumber(GameLoop.graphics, GameLoop.vars[16], 180, 102, 17);
      } else if (GameLoop.subState >= 3 && GameLoop.subState <= 4 || GameLoop.subState == 5 && newRank < 0) {
        GameLoop.fonts[0].setPalette(6);
        GameLoop.graphics.setClip(0, 0, 360, 640);
        drawProgressBar(GameLoop.subState >= 3 && GameLoop.subState < 5, GameLoop.subState == 4, true);
        if (GameLoop.subState != 10 && GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
          GameLoop.fonts[0].setPalette(6);
          GameLoop.drawPressKey(GameLoop.fonts[0], 180, 286, 33);
        }
        GameLoop.updateInput();
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      } else if (GameLoop.subState == 2) {
        GameLoop.drawHeader(GameLoop.graphics, "");
        GameLoop.drawAward();
        GameLoop.updateInput();
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
        GameLoop.fonts[0].setPalette(9);
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 648, 17);
      }
      if (GameLoop.subState == 9) {
        GameLoop.setBubbleVisible(true);
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 10);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 286, 33);
      } else if (GameLoop.subState == 8) {
        GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[34]);
        GameLoop.drawMascotScene();
      } else if (GameLoop.subState == 10) {
        // optionIndex is shared with stateProfile, so a leftover value outside 0..1 is reset to 0
        // here.
        if (optionIndex > 1 || optionIndex < 0) {
          optionIndex = 0;
        }
        GameLoop.bubbleOverlay = true;
        if (optionIndex == 0) {
          GameLoop.setBubbleText("", GameLoop.texts[733]);
        } else {
          GameLoop.setBubbleText("", GameLoop.texts[734]);
        }
        GameLoop.bubbleOverlay = false;
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 80);
        int y = 160;
        GameLoop.fonts[0].setPalette(6);
        for (int i = 0; i < 2; i++) {
          if (optionIndex == i) {
            GameLoop.drawListButton(i, 180, y, 0, true);
          } else {
            GameLoop.drawListButton(i, 180, y, 5, false);
          }
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[491 + i], 185, y + 14, 17);
          y += 55;
        }
        GameLoop.drawSoftKeys();
      }
    }
    if (phase == 3) {
      resultsShown = false;
      GameLoop.playMode = -1;
      GameLoop.category = -1;
      GameLoop.gameIndex = -1;
      GameLoop.difficulty = -1;
      GameLoop.setBubbleVisible(false);
    }
  }

  /**
   * Results after the training run. Entry turns the running totals into two bar values, appends
   * the new pair to the nine-slot history at bytes 547 and 556, whose current slot is byte 565,
   * and derives a percentage and a mascot message from the newest pair. Updates ease the
   * percentage into place, count up the two bars, then offer the same two-way prompt as the daily
   * results. Leave sets the game selection fields back to -1.
   */
  public static void stateStressResults(int phase) {
    if (phase == 0) {
      GameLoop.vars = new int[41];
      GameLoop.vars[0] = 0;
      GameLoop.vars[1] = 1;
      // The totals are divided by 2 and 3, the same divisors used for the stored pair below.
      barMaxValues[0] = GameLoop.getInt(568) / 2;
      barMaxValues[1] = GameLoop.getInt(574) / 3;
      int slot = GameLoop.getByte(565);
      if (!resumeMode) {
        // Slot 8 is the last one: the older values shift down one place and the new pair
        // overwrites slot 8. Otherwise the slot number goes up by one first.
        if (slot == 8) {
          for (int i = 0; i < 8; i++) {
            GameLoop.setByte(547 + i, GameLoop.getByte(547 + i + 1));
            GameLoop.setByte(556 + i, GameLoop.getByte(556 + i + 1));
          }
        } else {
          slot++;
          GameLoop.setByte(565, slot);
        }
        GameLoop.setByte(547 + slot, GameLoop.getShort(566) / 2);
        GameLoop.setByte(556 + slot, GameLoop.getShort(572) / 3);
      }
      GameLoop.vars[4] = 0;
      for (int i = 0; i < 2; i++) {
        if (GameLoop.vars[4] < barMaxValues[i]) {
          GameLoop.vars[4] = barMaxValues[i];
        }
      }
      if (GameLoop.vars[4] > 1500) {
        GameLoop.vars[9] = GameLoop.vars[4] / 180;
      } else {
        GameLoop.vars[4] = 1500;
        GameLoop.vars[9] = 8;
      }
      GameLoop.animTime = 0;
      GameLoop.nextSubState = 0;
      byte lastSlot = GameLoop.getByte(565);
      // The percentage is 100 minus the average of the newest pair, so 30 and 50 give 60, then
      // clamped to 0..100.
      targetProgress = 100 - (GameLoop.getByte(547 + lastSlot) + GameLoop.getByte(556 + lastSlot) >> 1);
      displayProgress = 100;
      if (targetProgress < 0) {
        targetProgress = 0;
      }
      if (targetProgress > 100) {
        targetProgress = 100;
      }
      int message;
      // Message by percentage: 0 → 106, 1 to 5 → 107, 6 to 10 → 108, and from 11 one text per ten,
      // e.g. 47 → 109 + 3 = 112 and 100 → 118.
      if (targetProgress == 0) {
        message = 106;
      } else if (targetProgress <= 5) {
        message = 107;
      } else if (targetProgress <= 10) {
        message = 108;
      } else {
        message = 109 + (targetProgress / 10 - 1);
      }
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.setBubbleText("", GameLoop.texts[message]);
      GameLoop.addMascotAnim(0, 1);
      GameLoop.addMascotAnim(3, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
      if (resumeMode) {
        GameLoop.nextSubState = 3;
        resumeMode = false;
        GameLoop.setSoftKeys(-5, -3);
      }
      GameLoop.helpContext = 3;
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      switch (GameLoop.subState) {
        case 0:
          GameLoop.updateInput();
          if (displayProgress != targetProgress) {
            // Eases by a thirty-second of the gap plus one step. Moving from 100 toward 40, the
            // gap of -60 shifts to -2, giving 98, and the extra step makes 97.
            displayProgress += targetProgress - displayProgress >> 5;
            if (displayProgress < targetProgress) {
              displayProgress++;
              break;
            }
            if (displayProgress > targetProgress) {
              displayProgress--;
            }
            break;
          }
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.nextSubState = 1;
            GameLoop.playSound(8);
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 1:
          if (GameLoop.animTime < 3000) {
            GameLoop.animTime = (int) (GameLoop.animTime + GameLoop.frameTime);
          }
          // The bars count up as on the other results screens, and a fresh key ends the count.
          GameLoop.vars[0] += GameLoop.vars[1];
          GameLoop.vars[1]++;
          GameLoop.vars[16] += GameLoop.vars[17] * GameLoop.vars[1] / GameLoop.vars[4];
          if (GameLoop.vars[0] < GameLoop.vars[4]
              && ((GameLoop.keysPressed | GameLoop.keysHeld) == 0 || GameLoop.keysReleased != 0)) {
            break;
          }
          GameLoop.vars[16] = GameLoop.vars[17];
          GameLoop.vars[0] = GameLoop.vars[4];
          GameLoop.nextSubState = 2;
          GameLoop.playSound(6);
          GameLoop.animTime = 0;
          GameLoop.keysHeld = 0;
          GameLoop.keysPressed = 0;
          GameLoop.keysDown = 0;
          GameLoop.keysUp = 0;
          GameLoop.lastKeyCode = 0;
          GameLoop.keyCode = 0;
          break;
        case 2:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.resetMascot();
            GameLoop.setBubbleArea(550, 620);
            GameLoop.setMascotStart(40, 817);
            GameLoop.setMascotTarget(40, 590);
            GameLoop.addMascotAnim(0, 1);
            GameLoop.addMascotAnim(3, 1);
            GameLoop.addMascotAnim(0, 0);
            GameLoop.startMascot();
            GameLoop.setBubbleVisible(true);
            GameLoop.bubbleTimer = 0;
            GameLoop.nextSubState = 3;
            GameLoop.setSoftKeys(-5, -3);
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 3: {
          GameLoop.updateInput();
          if ((GameLoop.keysPressed & 0x4004) != 0 && optionIndex == 1) {
            optionIndex = 0;
            GameLoop.playSound(1);
          }
          if ((GameLoop.keysPressed & 0x20100) != 0 && optionIndex == 0) {
            optionIndex = 1;
            GameLoop.playSound(1);
          }
          if ((GameLoop.keysPressed & 0x40020) == 0 && (!GameLoop.updateSoftKeys() || GameLoop.softKey != 2)) {
            break;
          }
          // Option 0 queues 8 and then 140. Option 1 sets autoStart and queues state 6.
          if (optionIndex == 0) {
            GameLoop.queueState(8, false);
            GameLoop.queueState(140, false);
          } else {
            GameLoop.autoStart = true;
            GameLoop.queueState(6, true);
          }
          GameLoop.nextState();
          break;
        }
        default:
          break;
      }
    }
    if (phase == 2) {
      // Category 0 is set before every paint, so updateThemeColors always applies its colours
      // here.
      GameLoop.category = 0;
      updateThemeColors();
      GameLoop.drawHeader(GameLoop.graphics, GameLoop.texts[84]);
      if (GameLoop.subState == 0) {
        drawStressMeter();
      } else if (GameLoop.subState != 1 && GameLoop.subState != 2) {
        if (GameLoop.subState == 3) {
          if (optionIndex > 1 || optionIndex < 0) {
            optionIndex = 0;
          }
          GameLoop.bubbleOverlay = true;
          if (optionIndex == 0) {
            GameLoop.setBubbleText("", GameLoop.texts[733]);
          } else {
            GameLoop.setBubbleText("", GameLoop.texts[734]);
          }
          GameLoop.bubbleOverlay = false;
          int y = 160;
          GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
          GameLoop.fonts[0].setPalette(6);
          for (int i = 0; i < 2; i++) {
            if (optionIndex == i) {
              GameLoop.drawListButton(i, 180, y, 0, true);
            } else {
              GameLoop.drawListButton(i, 180, y, 5, false);
            }
            GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[491 + i], 180, y + 14, 17);
            y += 55;
          }
          GameLoop.drawSoftKeys();
        }
      } else {
        // Two bars at x = 62 and 125, with colours from barColorsA and barColorsB and icons 15 and
        // 16.
        GameLoop.drawChart(60, 532, 170, 1500 / GameLoop.vars[9], false, true, 0, 5, 10, 61, false, -1, 1, "", "");
        for (int i = 0; i < 2; i++) {
          GameLoop.vars[5] = GameLoop.vars[0] > barMaxValues[i] ? barMaxValues[i] : GameLoop.vars[0];
          GameLoop.graphics.setColor(barColorsA[i]);
          GameLoop.vars[8] = GameLoop.vars[5] / GameLoop.vars[9];
          GameLoop.vars[6] = 62 + 63 * i;
          GameLoop.vars[7] = 533 - GameLoop.vars[8];
          GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
          GameLoop.graphics.setColor(0);
          GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
          GameLoop.graphics.setColor(barColorsB[i]);
          GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
          GameLoop.graphics.setColor(0);
          GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[5], GameLoop.vars[6] + 30, GameLoop.vars[7] - 1, 33);
          GameLoop.sprites[0].drawFrame(GameLoop.graphics, 15 + i, GameLoop.vars[6] + 30 - 29, 536, 0, 0, 0);
        }
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 230, 33);
      }
    }
    if (phase == 3) {
      GameLoop.playMode = -1;
      GameLoop.category = -1;
      GameLoop.gameIndex = -1;
      GameLoop.difficulty = -1;
      GameLoop.setBubbleVisible(false);
    }
  }

  /**
   * Draws the large meter at displayProgress with its number. Once the value has settled, it adds
   * a face chosen by targetProgress/34 (0 to 33 → 0, 34 to 67 → 1, 68 to 100 → 2) and the
   * press-key prompt.
   */
  private static void drawStressMeter() {
    GameLoop.sprites[2].drawFrame(GameLoop.graphics, 3, 180, 256, 0, 0, 0);
    drawMeter(GameLoop.sprites[3], 92, 323, displayProgress, true);
    GameLoop.fonts[0].setPalette(6);
    GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[87], 140, 208, 20);
    if (displayProgress == targetProgress) {
      int face = 0 + targetProgress / 34;
      GameLoop.sprites[2].drawFrame(GameLoop.graphics, face, 300, 283, 0, 0, 0);
    }
    GameLoop.fonts[4].setPalette(1);
    GameLoop.fonts[4].drawString(GameLoop.graphics, "" + displayProgress, 215, 263, 3);
    GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
    if (displayProgress == targetProgress) {
      GameLoop.drawPressKey(GameLoop.fonts[0], 180, 410, 33);
    }
  }

  /**
   * Draws an empty gauge frame and, for a positive value, the full frame clipped to the lower
   * value% of its height, then restores the caller's clip. Large gauges are 122 pixels tall with
   * their top 115 above y; small ones are 38 tall with their top 31 above. Values above 100 are
   * clamped.
   */
  private static void drawMeter(Sprite gauge, int x, int y, int value, boolean large) {
    if (value > 100) {
      value = 100;
    }
    int emptyFrame;
    int fullFrame;
    int height;
    int topOffset;
    if (large) {
      emptyFrame = 0;
      fullFrame = 1;
      height = 122;
      topOffset = -115;
    } else {
      emptyFrame = 2;
      fullFrame = 3;
      height = 38;
      topOffset = -31;
    }
    GameLoop.graphics.setColor(16711680);
    gauge.drawFrame(GameLoop.graphics, emptyFrame, x, y, 0, 0, 0);
    if (value > 0) {
      int clipX = GameLoop.graphics.getClipX();
      int clipY = GameLoop.graphics.getClipY();
      int clipWidth = GameLoop.graphics.getClipWidth();
      int clipHeight = GameLoop.graphics.getClipHeight();
      // A large gauge at 40 leaves 122*60/100 = 73 pixels empty, so the fill clip starts 73 below
      // the top and is 49 high.
      int emptyHeight = height * (100 - value) / 100;
      GameLoop.graphics.setClip(x - 6, y + topOffset + emptyHeight, 14, height - emptyHeight);
      gauge.drawFrame(GameLoop.graphics, fullFrame, x, y, 0, 0, 0);
      GameLoop.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    if (large) {
      int color = GameLoop.categoryColors[GameLoop.category];
      // Large gauges get labels at 20, 40 and so on up to 100, placed from a base of 323, the y
      // that drawStressMeter passes; 60 lands at 323 - 69 = 254.
      for (int mark = 20; mark <= 100; mark += 20) {
        GameLoop.fonts[0].setPalette(mark == 100 ? 0 : 6);
        int markY = 323 - mark * (height - 7) / 100 + 0;
        Renderer.fillPanel(GameLoop.graphics, color, 36, markY - 9, 45, 18);
        GameLoop.fonts[0].drawString(GameLoop.graphics, "" + mark, 58, markY, 3);
      }
    } else {
      // Small gauges print the value at their middle, in palette 0 at 100 and palette 8 otherwise.
      GameLoop.fonts[0].setPalette(value == 100 ? 0 : 8);
      GameLoop.fonts[0].drawString(GameLoop.graphics, "" + value, x, y - height / 2, 3);
    }
  }

  /**
   * Results after the test run. Entry turns the test points into a score, appends a history entry
   * from the current category values and prepares the category bars. Updates animate a gauge from
   * 0 to the score, show a rank view that takes three presses when the score reaches a rank, then
   * count up the bars and advance. Leave stores the score as the new entry's average and sets byte
   * 646, which the main and options menus test before unlocking their locked rows.
   */
  public static void stateTestResults(int phase) {
    if (phase == 0) {
      firstDraw = true;
      GameLoop.category = 0;
      if (GameLoop.gameSprites == null) {
        GameLoop.gameSprites = new Sprite[1];
      }
      GameLoop.bgTopColor = 12254207;
      GameLoop.bgBottomColor = 3187197;
      GameLoop.vars = new int[41];
      GameLoop.labels = new String[5];
      GameLoop.vars[0] = 0;
      GameLoop.vars[1] = 1;
      GameLoop.nextSubState = 4;
      GameLoop.vars[2] = 0;
      GameLoop.vars[3] = 0;
      GameLoop.vars[4] = 0;
      for (int i = 0; i < 5; i++) {
        if (GameLoop.vars[4] < GameLoop.categoryScores[i]) {
          GameLoop.vars[4] = GameLoop.categoryScores[i];
        }
      }
      if (GameLoop.vars[4] > 1500) {
        GameLoop.vars[9] = GameLoop.vars[4] / 180;
      } else {
        GameLoop.vars[4] = 1500;
        GameLoop.vars[9] = 8;
      }
      GameLoop.labels[0] = GameLoop.texts[64];
      GameLoop.labels[1] = GameLoop.texts[65];
      GameLoop.labels[2] = GameLoop.texts[66];
      GameLoop.labels[3] = GameLoop.texts[67];
      GameLoop.labels[4] = GameLoop.texts[68];
      // 8*points/15: 45 points give 24 and 30 give 16.
      testScore = 8 * GameLoop.testPoints / 15;
      // Appends exactly like stateDailyResults, but without the resumeMode check or a save here.
      if (GameLoop.records[535] < 8) {
        GameLoop.records[535]++;
      } else {
        System.arraycopy(GameLoop.records, 493, GameLoop.records, 487, 42);
      }
      GameLoop.records[481 + GameLoop.records[535] * 6 + 0] = GameLoop.records[481];
      GameLoop.records[481 + GameLoop.records[535] * 6 + 1] = GameLoop.records[482];
      GameLoop.records[481 + GameLoop.records[535] * 6 + 2] = GameLoop.records[483];
      GameLoop.records[481 + GameLoop.records[535] * 6 + 3] = GameLoop.records[484];
      GameLoop.records[481 + GameLoop.records[535] * 6 + 4] = GameLoop.records[485];
      GameLoop.records[481 + GameLoop.records[535] * 6 + 5] = 0;
      GameLoop.vars[17] = 0;
      GameLoop.vars[18] = 0;
      for (int i = 0; i < 5; i++) {
        GameLoop.vars[18] += GameLoop.records[481 + i];
        GameLoop.vars[17] += GameLoop.categoryScores[i];
      }
      GameLoop.vars[16] = 0;
      GameLoop.vars[10] = 0;
      GameLoop.vars[14] = 0;
      // The gauge animates from 0 up to testScore.
      GameLoop.vars[13] = testScore;
      pressCount = 0;
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(0, 590);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.setBubbleText("", "");
      GameLoop.setBubbleVisible(true);
    }
    if (phase == 1) {
      GameLoop.subState = GameLoop.nextSubState;
      switch (GameLoop.subState) {
        case 0:
          if (GameLoop.vars[0] == 0) {
            GameLoop.playSound(8);
          }
          GameLoop.vars[0] += GameLoop.vars[1];
          GameLoop.vars[1]++;
          GameLoop.vars[16] += GameLoop.vars[17] * GameLoop.vars[1] / GameLoop.vars[4];
          if (GameLoop.vars[16] < GameLoop.vars[17] && GameLoop.vars[0] < GameLoop.vars[4]
              && ((GameLoop.keysPressed | GameLoop.keysHeld) == 0 || GameLoop.keysReleased != 0)) {
            break;
          }
          GameLoop.vars[16] = GameLoop.vars[17];
          GameLoop.vars[0] = GameLoop.vars[4];
          GameLoop.nextSubState = 1;
          GameLoop.playSound(6);
          GameLoop.keysHeld = 0;
          GameLoop.keysPressed = 0;
          GameLoop.keysDown = 0;
          GameLoop.keysUp = 0;
          GameLoop.lastKeyCode = 0;
          GameLoop.keyCode = 0;
          break;
        case 1:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.bubbleTimer = 0;
            GameLoop.nextState();
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 3:
          if (GameLoop.vars[10] <= 10 && ((GameLoop.keysPressed | GameLoop.keysHeld) == 0 || GameLoop.keysReleased != 0)) {
            GameLoop.vars[10]++;
            break;
          }
          GameLoop.animTime = 0;
          GameLoop.vars[10] = 0;
          GameLoop.keysHeld = 0;
          GameLoop.keysPressed = 0;
          GameLoop.keysDown = 0;
          GameLoop.keysUp = 0;
          GameLoop.lastKeyCode = 0;
          GameLoop.keyCode = 0;
          break;
        case 4:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0
              && GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
            // A score below 4 has no rank and goes straight to the bars. Otherwise the rank view
            // opens with text 123.
            if ((GameLoop.vars[13] + 1) / 5 - 1 < 0) {
              GameLoop.nextSubState = 0;
              GameLoop.playSound(8);
            } else {
              GameLoop.nextSubState = 5;
              GameLoop.resetMascot();
              GameLoop.setBubbleArea(550, 620);
              GameLoop.setBubbleText("", GameLoop.texts[123]);
              GameLoop.setMascotStart(0, 590);
              GameLoop.setMascotTarget(40, 590);
              GameLoop.addMascotAnim(3, 1);
              GameLoop.addMascotAnim(0, 0);
              GameLoop.startMascot();
            }
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
            GameLoop.setSoftKeys(-5, -3);
          } else if (GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13] && GameLoop.vars[10] == 50) {
            GameLoop.vars[15] = GameLoop.vars[13] - GameLoop.vars[14];
            GameLoop.vars[10] = -1;
          } else if (GameLoop.vars[14] + GameLoop.vars[15] != GameLoop.vars[13]) {
            GameLoop.vars[15] = (GameLoop.vars[13] - GameLoop.vars[14]) * GameLoop.animTime / 3000;
            GameLoop.animTime = (int) (GameLoop.animTime + GameLoop.frameTime);
            if (GameLoop.animTime > 3000) {
              GameLoop.animTime = 3000;
            }
            if (GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
              GameLoop.vars[10] = 0;
            }
          }
          GameLoop.vars[10]++;
          break;
        case 5:
          GameLoop.updateInput();
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            pressCount++;
            if (pressCount == 3) {
              // The third press shows text 624 with %1 replaced by the score, capped at 100.
              GameLoop.setBubbleText("", GameLoop.replaceToken(GameLoop.texts[624], "%1",
                  "" + (GameLoop.vars[14] + GameLoop.vars[15] > 100 ? 100 : GameLoop.vars[14] + GameLoop.vars[15])));
              GameLoop.nextSubState = 6;
            }
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        case 6:
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && GameLoop.keysReleased == 0) {
            GameLoop.nextSubState = 0;
            GameLoop.playSound(8);
            GameLoop.keysHeld = 0;
            GameLoop.keysPressed = 0;
            GameLoop.keysDown = 0;
            GameLoop.keysUp = 0;
            GameLoop.lastKeyCode = 0;
            GameLoop.keyCode = 0;
          }
          break;
        default:
          break;
      }
    }
    if (phase == 2) {
      String title = GameLoop.subState < 4 ? GameLoop.texts[84] : GameLoop.texts[86];
      if (GameLoop.subState == 5) {
        title = GameLoop.texts[490];
        if (pressCount == 0 && GameLoop.frameCount % 20 < 10) {
          title = "";
        }
      }
      GameLoop.drawHeader(GameLoop.graphics, title);
      if (GameLoop.subState != 5 && GameLoop.subState != 6) {
        if (GameLoop.subState <= 1) {
          GameLoop.drawChart(31, 532, 269, 1500 / GameLoop.vars[9], false, true, 0, 5, 10, 61, false, -1, 1, "", "");
          for (int i = 0; i < 5; i++) {
            GameLoop.vars[5] = GameLoop.vars[0] > GameLoop.categoryScores[i] ? GameLoop.categoryScores[i]
                : GameLoop.vars[0];
            GameLoop.graphics.setColor(palette[i << 1]);
            GameLoop.vars[8] = GameLoop.vars[5] / GameLoop.vars[9];
            GameLoop.vars[6] = 33 + 63 * i;
            GameLoop.vars[7] = 533 - GameLoop.vars[8];
            GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
            GameLoop.graphics.setColor(0);
            GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7], 61, GameLoop.vars[8]);
            GameLoop.graphics.setColor(palette[(i << 1) + 1]);
            GameLoop.graphics.fillRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
            GameLoop.graphics.setColor(0);
            GameLoop.graphics.drawRect(GameLoop.vars[6], GameLoop.vars[7] - 14 - 2 - 1, 61, 16);
            GameLoop.fonts[0].setPalette(6);
            GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[5], GameLoop.vars[6] + 30,
                GameLoop.vars[7] - 1, 33);
            GameLoop.sprites[0].drawFrame(GameLoop.graphics, 9 + i, GameLoop.vars[6] + 30 - 29, 536, 0, 0, 0);
          }
          GameLoop.fonts[0].setPalette(6);
          GameLoop.drawPressKey(GameLoop.fonts[0], 180, 260, 33);
          GameLoop.fonts[3].setPalette(4);
          GameLoop.fonts[3].drawString(GameLoop.graphics, GameLoop.texts[32], 180, 94, 17);
          GameLoop.fonts[3].setPalette(5);
          GameLoop.fonts[3].drawNumber(GameLoop.graphics, GameLoop.vars[16], 180, 117, 17);
        } else if (GameLoop.subState >= 3 && GameLoop.subState <= 4) {
          int unusedA = 0;
          int unusedB = 0;
          GameLoop.fonts[0].setPalette(6);
          GameLoop.graphics.setClip(0, 0, 360, 640);
          drawProgressBar(GameLoop.subState >= 3 && GameLoop.subState < 5, GameLoop.subState >= 4, true);
          GameLoop.updateInput();
          GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
          if (GameLoop.subState != 7 && GameLoop.vars[14] + GameLoop.vars[15] == GameLoop.vars[13]) {
            GameLoop.fonts[0].setPalette(6);
            GameLoop.drawPressKey(GameLoop.fonts[0], 180, 290, 33);
          }
        }
      } else {
        drawProgressBar(true, true, true);
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
        int unused = 0;
        if (firstDraw) {
          firstDraw = false;
        }
        int rank;
        // The rank is kept at 0 or more for drawing.
        if ((rank = (GameLoop.vars[13] + 1) / 5 - 1) < 0) {
          rank = 0;
        }
        if (pressCount > 0) {
          GameLoop.fonts[17].drawFrame(GameLoop.graphics, rank, 180, 390, 0, 0, 0);
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawParagraphAligned(GameLoop.graphics, GameLoop.texts[469 + rank], 180, 350, 328,
              2 * (14 + GameLoop.fonts[0].lineHeight), 0, true, 17);
        }
      }
      if (GameLoop.subState == 5 || GameLoop.subState == 6) {
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.drawPressKey(GameLoop.fonts[0], 180, 290, 33);
      }
    }
    if (phase == 3) {
      // Written on leave because entry left the average byte of the new entry at 0.
      GameLoop.records[481 + GameLoop.records[535] * 6 + 5] = (byte) testScore;
      GameLoop.setByte(646, 1);
      GameLoop.playMode = -1;
      GameLoop.category = -1;
      GameLoop.gameIndex = -1;
      GameLoop.difficulty = -1;
      GameLoop.setBubbleVisible(false);
    }
  }

  /**
   * Full-width gradient from x = 0 to 360.
   */
  private static void setupGradient(int startColor, int endColor, int top, int bottom, int step) {
    initGradient(startColor, endColor, 0, 360, top, bottom, step);
  }

  // colour channels are kept in 8.8 fixed point while stepping down the rows
  private static void initGradient(int startColor, int endColor, int left, int right, int top, int bottom, int step) {
    // Equal top and bottom would give zero bands and a division by zero, so the fields keep their
    // previous values.
    if (top != bottom) {
      // Each channel is moved into bits 8 to 15, red down 8, green in place and blue up 8, giving
      // the value times 256.
      gradientR = (startColor & 0xff0000) >> 8;
      gradientG = startColor & 0xff00;
      gradientB = (startColor & 0xff) << 8;
      gradientEndR = (endColor & 0xff0000) >> 8;
      gradientEndG = endColor & 0xff00;
      gradientEndB = (endColor & 0xff) << 8;
      gradientSteps = step == 0 ? 1 : step;
      gradientLeft = left;
      gradientRight = right;
      gradientTop = top;
      gradientBottom = bottom;
      gradientStepCount = (gradientBottom - gradientTop) / gradientSteps;
      gradientStepCount = (gradientBottom - gradientTop) / gradientSteps;
      // Step per band: red going from 200 to 100 over 640 rows in 10-pixel bands is (51200 -
      // 25600)/64 = 400.
      stepR = (gradientR - gradientEndR) / gradientStepCount;
      stepG = (gradientG - gradientEndG) / gradientStepCount;
      stepB = (gradientB - gradientEndB) / gradientStepCount;
    }
  }

  /**
   * Band across the full 360-pixel width.
   */
  private static void drawBand(int color, int top, int bottom, boolean outline) {
    drawBandRange(color, 0, 360, top, bottom, outline);
  }

  /**
   * Fills a horizontal band and draws lines of the same colour two pixels above and one below it.
   * With outline set, black lines go between them at top - 1 and at bottom.
   */
  private static void drawBandRange(int color, int left, int right, int top, int bottom, boolean outline) {
    GameLoop.graphics.setColor(color);
    GameLoop.graphics.fillRect(left, top, right - left, bottom - top);
    GameLoop.graphics.drawLine(left, top - 2, right, top - 2);
    GameLoop.graphics.drawLine(left, bottom + 1, right, bottom + 1);
    if (outline) {
      GameLoop.graphics.setColor(0);
      GameLoop.graphics.drawLine(left, top - 1, right, top - 1);
      GameLoop.graphics.drawLine(left, bottom, right, bottom);
    }
  }

  /**
   * Fills bands of gradientSteps rows from top to bottom, each a flat colour. The fixed-point
   * channels step down after each band and are shifted back to 0..255 for setColor.
   */
  private static void drawGradient(Graphics graphics, int startColor, int endColor, int top, int bottom, int step) {
    setupGradient(startColor, endColor, top, bottom, step);
    int red = gradientR;
    int green = gradientG;
    int blue = gradientB;
    int y = gradientTop;
    while (y < gradientBottom) {
      graphics.setColor(red >> 8, green >> 8, blue >> 8);
      graphics.fillRect(gradientLeft, y, gradientRight - gradientLeft, gradientSteps);
      y += gradientSteps;
      red -= stepR;
      green -= stepG;
      blue -= stepB;
    }
  }

  public static void stateSplash(int phase) {
    if (phase == 0) {
      GameLoop.vars = new int[1];
      introMode = 0;
      GameLoop.vars[0] = 0;
      // vars[0] becomes 1 when the splash was queued by the first-run or language path.
      if (splashFlag == 197) {
        GameLoop.vars[0] = 1;
      }
      splashTimer = 0;
      splashDone = 0;
    }
    if (phase == 1) {
      if (splashDone == 0) {
        splashTimer = (int) (splashTimer + GameLoop.frameTime);
        // After 4000 ms the text stops drawing, and the next update advances.
        if (splashTimer > 4000) {
          splashDone = 1;
          GameLoop.setSoftKeys(-5, -3);
        }
      } else {
        GameLoop.nextState();
      }
    }
    if (phase == 2) {
      GameLoop.graphics.setClip(0, 0, 360, 640);
      GameLoop.graphics.setColor(0);
      GameLoop.graphics.fillRect(0, 0, 360, 640);
      if (splashDone == 0) {
        GameLoop.drawBackground(GameLoop.category, 187, 453);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.texts[195], 180, 320, 315, 266, 0, true);
      }
    }
    if (phase == 3) {
      GameLoop.setSoftKeys(-5, -5);
    }
  }

  /**
   * Help browser with two rows: a category row of seven entries and a game row within it, with the
   * game's description scrolling below. When opened from the in-game menu it starts on the running
   * game and ignores its browsing keys. Otherwise it starts at the first entry, and confirm
   * advances whichever row has focus. Leave drops its arrays.
   */
  public static void stateHelp(int phase) {
    if (phase == 0) {
      helpTexts = new String[47];
      helpState = new int[5];
      GameLoop.setSoftKeys(-2, -5);
      if (!menuActive) {
        helpState[1] = 0;
        helpState[0] = 0;
      } else if (GameLoop.sessionType == 1) {
        helpState[0] = 5;
        if (GameLoop.category == 0) {
          helpState[1] = 0;
        }
        if (GameLoop.category == 3) {
          if (GameLoop.gameIndex == 0) {
            helpState[1] = 1;
          } else {
            helpState[1] = 2;
          }
        }
      } else if (GameLoop.sessionType == 2) {
        helpState[0] = 6;
        if (GameLoop.category == 1) {
          helpState[1] = 1;
        } else if (GameLoop.category == 4) {
          helpState[1] = 0;
        } else if (GameLoop.category == 0) {
          helpState[1] = 2;
        }
      } else {
        helpState[0] = GameLoop.category;
        helpState[1] = GameLoop.gameIndex;
      }
      helpTexts[0] = GameLoop.texts[58];
      helpTexts[1] = GameLoop.texts[59];
      helpTexts[2] = GameLoop.texts[60];
      helpTexts[3] = GameLoop.texts[61];
      helpTexts[4] = GameLoop.texts[62];
      helpTexts[5] = GameLoop.texts[602];
      helpTexts[6] = GameLoop.texts[603];
      // Rows 0 to 4 take names from texts 0 to 14 and descriptions from texts 158 + i and 178 + i
      // joined by ||.
      for (int i = 0; i < 15; i++) {
        helpTexts[7 + i] = GameLoop.texts[0 + i];
        helpTexts[27 + i] = GameLoop.texts[158 + i] + "||" + GameLoop.texts[178 + i];
      }
      // Rows 5 and 6 repeat the games of optionsListA (15, 24) and optionsListB (29, 20, 17) as
      // entries 22 to 26, with descriptions 42 to 46.
      helpTexts[22] = GameLoop.texts[0];
      helpTexts[23] = GameLoop.texts[9];
      helpTexts[24] = GameLoop.texts[14];
      helpTexts[25] = GameLoop.texts[5];
      helpTexts[26] = GameLoop.texts[2];
      helpTexts[42] = GameLoop.texts[685] + "||" + GameLoop.texts[178];
      helpTexts[43] = GameLoop.texts[683] + "||" + GameLoop.texts[187];
      helpTexts[44] = GameLoop.texts[172] + "||" + GameLoop.texts[192];
      helpTexts[45] = GameLoop.texts[163] + "||" + GameLoop.texts[183];
      helpTexts[46] = GameLoop.texts[160] + "||" + GameLoop.texts[180];
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].measure(helpTexts[0 + helpState[0]]);
      helpState[4] = Sprite.lastWidth;
    }
    if (phase == 1) {
      GameLoop.updateSoftKeys();
      if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0 && !menuActive) {
        int sound = 2;
        if ((GameLoop.keysPressed & 0x40020) != 0) {
          sound = 1;
          // With focus on row 0, the next category opens and the game resets. With focus on row 1,
          // the next game opens, wrapping at 2 in row 5 and at 3 in the other rows. Either change
          // resets the scroll.
          if (helpState[3] == 0) {
            helpState[1] = 0;
            if (++helpState[0] >= 7) {
              helpState[0] = 0;
            }
          } else if (helpState[0] != 5 && helpState[0] != 6) {
            if (++helpState[1] >= 3) {
              helpState[1] = 0;
            }
          } else if (helpState[0] == 5) {
            if (++helpState[1] >= 2) {
              helpState[1] = 0;
            }
          } else if (++helpState[1] >= 3) {
            helpState[1] = 0;
          }
          helpState[2] = 0;
        } else if ((GameLoop.keysPressed & 0x4004) != 0) {
          sound = 1;
          if (--helpState[3] < 0) {
            helpState[3] = 1;
          }
        } else if ((GameLoop.keysPressed & 0x20100) != 0) {
          sound = 1;
          if (++helpState[3] >= 2) {
            helpState[3] = 0;
          }
        }
        // Only when no soft key fired: a 200 ms pause, then sound 1.
        if (GameLoop.softKey == 0 && sound == 1) {
          try {
            Thread.sleep(200L);
          } catch (InterruptedException exception) {}
          GameLoop.playSound(1);
        }
        GameLoop.fonts[0].setPalette(6);
        if (helpState[3] == 0) {
          GameLoop.fonts[0].measure(helpTexts[0 + helpState[0]]);
        } else {
          // Game index for row r is 7 + 3r + g in rows 0 to 4 and 7 + 15 + 2(r - 5) + g in rows 5
          // and 6; row 6, game 2 gives 26.
          GameLoop.fonts[0].measure(helpTexts[7 + (helpState[0] < 5 ? 3 * helpState[0] : 15 + 2 * (helpState[0] - 5))
              + helpState[1]]);
        }
        helpState[4] = Sprite.lastWidth;
      }
      if (GameLoop.softKey == 1) {
        if (!menuActive) {
          GameLoop.nextSubState = 0;
        }
        GameLoop.goBack();
        GameLoop.setSoftKeys(-5, -5);
      }
    }
    if (phase == 2) {
      Object unused = null;
      // The first paint sets the focus to -1, so no row starts highlighted.
      if (helpDrawCount == 0) {
        helpState[3] = -1;
        System.out.println("pt_cnt" + helpDrawCount);
        helpDrawCount++;
      }
      if (helpDrawCount == 10000) {
        helpDrawCount = 0;
      }
      int unusedIndex = 0;
      if (menuActive) {
        // Over the in-game menu, the header takes the game from the history two places after
        // historyPos.
        GameLoop.drawHeader(GameLoop.graphics,
            GameLoop.texts[0 + GameLoop.stateHistory[(GameLoop.historyPos + 2) % 32] - 15]);
        GameLoop.drawGameSnapshot();
        GameLoop.dimScreen();
        GameLoop.drawMenuPanel(74, 492);
      } else {
        GameLoop.drawBackground(GameLoop.category, 0, 640);
        GameLoop.drawTopBar(0);
      }
      int y = 103;
      if (!menuActive) {
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[30], 180, 16, 17);
        GameLoop.drawListButton(0, 180, 101, helpState[3] == 0 ? 0 : 5, helpState[3] == 0);
        GameLoop.fonts[10].setPalette(0);
        if (helpState[3] == 0) {
          GameLoop.drawArrow(GameLoop.fonts[10], 3, 347 - helpState[4] - 2, 110, -1, 0, 8);
          GameLoop.drawArrow(GameLoop.fonts[10], 2, 349, 110, 1, 0, 8);
        }
        String categoryLine;
        if (GameLoop.language == 1) {
          categoryLine = GameLoop.texts[70] + " : " + helpTexts[0 + helpState[0]];
        } else {
          categoryLine = GameLoop.texts[70] + ": " + helpTexts[0 + helpState[0]];
        }
        GameLoop.fonts[0].drawString(GameLoop.graphics, categoryLine, 180, 122, 3);
        y += 21;
        GameLoop.fonts[0].setPalette(6);
        y += 42;
        GameLoop.drawListButton(1, 180, 164, helpState[3] == 1 ? 0 : 5, helpState[3] == 1);
        if (helpState[3] == 1) {
          GameLoop.drawArrow(GameLoop.fonts[10], 3, 347 - helpState[4] - 3, 173, -1, 0, 8);
          GameLoop.drawArrow(GameLoop.fonts[10], 2, 349, 173, 1, 0, 8);
        }
        String gameLine;
        if (GameLoop.language == 1) {
          gameLine = GameLoop.texts[69] + " : "
              + helpTexts[7 + (helpState[0] < 5 ? 3 * helpState[0] : 15 + 2 * (helpState[0] - 5)) + helpState[1]];
        } else {
          gameLine = GameLoop.texts[69] + ": "
              + helpTexts[7 + (helpState[0] < 5 ? 3 * helpState[0] : 15 + 2 * (helpState[0] - 5)) + helpState[1]];
        }
        GameLoop.fonts[0].drawString(GameLoop.graphics, gameLine, 180, 185, 3);
        GameLoop.accentColor = 16089387;
        GameLoop.panelColor = 6858447;
      } else {
        y += 21;
      }
      GameLoop.fonts[0].setPalette(6);
      y += 21;
      GameLoop.fonts[0].setPalette(6);
      // The description box is centred at y = 322, 294 wide and 312 high over the menu. Otherwise
      // y reaches 187 above, so the box is centred at 413, 324 wide and 453 high.
      if (GameLoop.fonts[0].drawParagraph(GameLoop.graphics,
          helpTexts[27 + (helpState[0] < 5 ? 3 * helpState[0] : 15 + 2 * (helpState[0] - 5)) + helpState[1]], 180,
          320 + (menuActive ? 2 : (y - 0) / 2 + 0), menuActive ? 294 : 324, menuActive ? 312 : 640 - y + 0,
          helpState[2], true) > 0) {
        helpState[2]++;
      } else {
        helpState[2] = 0;
      }
      GameLoop.drawSoftKeys();
    }
    if (phase == 3) {
      helpTexts = null;
      helpState = null;
      helpDrawCount = 0;
    }
  }

  /**
   * Best-score browser. Bits 0x8010 and 0x10040 step the focused row's value back and forth, and
   * bits 0x4004 and 0x20100 move the focus between the category row and the game row. The three
   * difficulty bests of the chosen game are listed below. It draws over the menu panel when
   * menuActive is set, and on its own background otherwise.
   */
  public static void stateRecords(int phase) {
    if (phase == 0) {
      recordTexts = new String[20];
      recordState = new int[14];
      GameLoop.setSoftKeys(-2, -5);
      GameLoop.resetMascot();
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.setBubbleText("", GameLoop.texts[72]);
      GameLoop.addMascotAnim(0, 1);
      GameLoop.addMascotAnim(3, 1);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
      recordState[1] = 0;
      recordState[0] = 0;
      recordTexts[0] = GameLoop.texts[58];
      recordTexts[1] = GameLoop.texts[59];
      recordTexts[2] = GameLoop.texts[60];
      recordTexts[3] = GameLoop.texts[61];
      recordTexts[4] = GameLoop.texts[62];
      for (int i = 0; i < 15; i++) {
        recordTexts[5 + i] = GameLoop.texts[0 + i];
      }
      GameLoop.fonts[0].measure(recordTexts[0 + recordState[0]]);
      recordState[4] = Sprite.lastWidth + 32;
    }
    if (phase == 1) {
      if (!menuActive) {
        GameLoop.updateInput();
      }
      GameLoop.updateSoftKeys();
      if (GameLoop.softKey == 1) {
        if (!menuActive) {
          GameLoop.nextSubState = 0;
        }
        GameLoop.goBack();
      }
      if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
        int sound = 2;
        if ((GameLoop.keysPressed & 0x8010) != 0) {
          sound = 1;
          // The category wraps from 0 to 4 and resets the game; the game wraps from 0 to 2.
          if (recordState[3] == 0) {
            recordState[1] = 0;
            if (--recordState[0] < 0) {
              recordState[0] = 4;
            }
          } else if (--recordState[1] < 0) {
            recordState[1] = 2;
          }
        } else if ((GameLoop.keysPressed & 0x10040) != 0) {
          sound = 1;
          if (recordState[3] == 0) {
            recordState[1] = 0;
            if (++recordState[0] >= 5) {
              recordState[0] = 0;
            }
          } else if (++recordState[1] >= 3) {
            recordState[1] = 0;
          }
        } else if ((GameLoop.keysPressed & 0x4004) != 0) {
          sound = 1;
          if (--recordState[3] < 0) {
            recordState[3] = 1;
          }
        } else if ((GameLoop.keysPressed & 0x20100) != 0) {
          sound = 1;
          if (++recordState[3] >= 2) {
            recordState[3] = 0;
          }
        }
        // Sound plays only when no soft key fired.
        if (sound != -1 && GameLoop.softKey == 0) {
          GameLoop.playSound(sound);
        }
        if (recordState[3] == 0) {
          GameLoop.fonts[0].measure(recordTexts[0 + recordState[0]]);
          GameLoop.setBubbleText("", GameLoop.texts[72]);
        } else {
          GameLoop.fonts[0].measure(recordTexts[5 + 3 * recordState[0] + recordState[1]]);
          GameLoop.setBubbleText("", GameLoop.texts[71]);
        }
        // Width measured from the focused row's caption, plus 32.
        recordState[4] = Sprite.lastWidth + 32;
      }
    }
    if (phase == 2) {
      if (menuActive) {
        GameLoop.drawMenuPanel(74, 492);
      } else {
        GameLoop.graphics.setClip(0, 0, 360, 640);
        GameLoop.drawTopBar(0);
        GameLoop.graphics.setClip(0, 47, 360, 593);
        drawGradient(GameLoop.graphics, 12254207, 3187197, 0, 640, 10);
        GameLoop.graphics.setClip(0, 0, 360, 640);
        GameLoop.fonts[0].setPalette(6);
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.timeText, 358, 16, 24);
      }
      if (recordState[3] == 0) {
        GameLoop.fonts[0].setPalette(10);
      } else {
        GameLoop.fonts[0].setPalette(6);
      }
      GameLoop.fonts[0].setPalette(6);
      GameLoop.drawListButton(0, 180, 47, recordState[3] == 0 ? 0 : 5, recordState[3] == 0);
      GameLoop.fonts[0].drawString(GameLoop.graphics, recordTexts[0 + recordState[0]], 180, 61, 17);
      if (recordState[3] == 1) {
        GameLoop.fonts[0].setPalette(10);
      } else {
        GameLoop.fonts[0].setPalette(6);
      }
      GameLoop.fonts[0].setPalette(6);
      GameLoop.drawListButton(1, 180, 110, recordState[3] == 1 ? 0 : 5, recordState[3] == 1);
      GameLoop.fonts[0].drawString(GameLoop.graphics, recordTexts[5 + 3 * recordState[0] + recordState[1]], 180, 124, 17);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[31], 180, 294, 17);
      GameLoop.fonts[0].setPalette(6);
      for (int i = 0; i < 3; i++) {
        GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.texts[75 + i], 60, 322 + i * 21, 20);
      }
      GameLoop.fonts[0].setPalette(6);
      for (int i = 0; i < 3; i++) {
        // Best for difficulty i of the chosen game, at ((category*3 + game)*3 + i)*4 from 301;
        // category 2, game 1, difficulty 0 gives 385.
        GameLoop.fonts[0].drawNumber(GameLoop.graphics,
            GameLoop.getInt(301 + ((recordState[0] * 3 + recordState[1]) * 3 + i) * 4), 300, 322 + i * 21, 24);
      }
      if (!menuActive) {
        GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      }
      GameLoop.drawSoftKeys();
    }
    if (phase == 3) {
      GameLoop.setSoftKeys(-2, -5);
      recordTexts = null;
      recordState = null;
    }
  }

  /**
   * Profile editor in three parts: name entry in steps 0 and 1, a two-way choice stored in byte 13
   * in steps 2 and 3, and an eight-digit date in steps 4 and 5. With pendingAction 0 or more it
   * opens that part alone and returns with pendingMenu 4. Otherwise it walks through all three
   * parts and then advances. Leave saves the data and resets pendingAction and lastName.
   */
  public static void stateProfileEdit(int phase) {
    if (phase == 0) {
      // State 6 is queued unless it is already current, so advancing from the editor leads there.
      if (GameLoop.getState() != 6) {
        GameLoop.queueState(6, true);
      }
      GameLoop.nextSubState = 0;
      GameLoop.labels = new String[3];
      GameLoop.vars = new int[13];
      if (pendingAction >= 0) {
        GameLoop.nextSubState = pendingAction;
      } else if (pendingAction != -2) {
        GameLoop.nextSubState = 0;
      }
      GameLoop.updateClock();
      GameLoop.resetMascot();
      GameLoop.setBubbleText("", "");
      GameLoop.setBubbleArea(550, 620);
      GameLoop.setMascotStart(40, 817);
      GameLoop.setMascotTarget(40, 590);
      GameLoop.addMascotAnim(0, 0);
      GameLoop.startMascot();
      GameLoop.setBubbleVisible(true);
    }
    if (phase == 1) {
      GameLoop.updateSoftKeys();
      GameLoop.updateInput();
      GameLoop.subState = GameLoop.nextSubState;
      switch (GameLoop.subState) {
        case 0:
          if (GameLoop.getByte(646) == 1) {
            GameLoop.setBubbleText("", GameLoop.texts[326]);
          } else {
            GameLoop.setBubbleText("", GameLoop.texts[687]);
          }
          GameLoop.setMascotStart(40, 590);
          // The buffer is reused across visits and refilled from string 7.
          if (nameBuffer == null) {
            nameBuffer = new StringBuffer(GameLoop.getString(7));
          } else {
            nameBuffer.delete(0, nameBuffer.length());
            nameBuffer.append(GameLoop.getString(7));
          }
          lastName = null;
          GameLoop.editOriginal = GameLoop.getString(7);
          GameLoop.beginTextInput();
          GameLoop.vars[0] = 0;
          GameLoop.vars[1] = 0;
          GameLoop.vars[2] = nameBuffer.length();
          GameLoop.setSoftKeys(-5, -5);
          GameLoop.vars[12] = 0;
          GameLoop.labels[0] = GameLoop.texts[324];
          GameLoop.labels[1] = GameLoop.texts[202];
          GameLoop.labels[2] = GameLoop.texts[327];
          GameLoop.nextSubState = 1;
          break;
        case 1: {
          // A non-empty name is accepted on soft key 2 or when vars[12] is 1, and stored in string
          // 7.
          if (nameBuffer.length() > 0 && (GameLoop.softKey == 2 || GameLoop.vars[12] == 1)) {
            GameLoop.setString(7, nameBuffer.toString());
            if (pendingAction >= 0) {
              GameLoop.pendingMenu = 4;
              GameLoop.nextState();
            } else {
              GameLoop.nextSubState = 2;
            }
          } else if (GameLoop.softKey == 1 && pendingAction >= 0) {
            GameLoop.pendingMenu = 4;
            GameLoop.nextState();
          }
          int length = nameBuffer.length();
          int previousLength = lastName == null ? 0 : lastName.length();
          // only refresh the soft keys when the name turns empty or non-empty
          if (length != previousLength || lastName == null) {
            int leftKey = pendingAction >= 0 ? -2 : -5;
            int rightKey = -3;
            int changed = 0;
            // The right soft key is hidden (-5) when the name becomes empty and shown as -3 when
            // it becomes non-empty. Deleting the last letter hides it, and typing one shows it
            // again.
            if (length == 0 && (previousLength > 0 || lastName == null)) {
              rightKey = -5;
              changed = 1;
            } else if (length >= 0 && previousLength == 0) {
              changed = 1;
            }
            if (changed != 0) {
              GameLoop.setSoftKeys(leftKey, rightKey);
            }
            lastName = nameBuffer.toString();
          }
          GameLoop.updateTextInput();
          // nameBuffer is refreshed after updateTextInput, so the checks above see the name as it
          // was on the previous update.
          nameBuffer.delete(0, nameBuffer.length());
          nameBuffer.append(GameLoop.editText);
          break;
        }
        case 2:
          GameLoop.setBubbleText("", GameLoop.texts[335]);
          GameLoop.setSoftKeys(-2, -5);
          GameLoop.labels[0] = GameLoop.texts[330];
          GameLoop.labels[1] = GameLoop.texts[331];
          // A stored 2 opens with the first option selected.
          GameLoop.vars[0] = GameLoop.getByte(13) == 2 ? 0 : (int) GameLoop.getByte(13);
          GameLoop.nextSubState = 3;
          break;
        case 3:
          if (GameLoop.softKey != 2 && (GameLoop.keysPressed & 0x40020) == 0) {
            if (GameLoop.softKey == 1) {
              if (pendingAction > 0) {
                GameLoop.pendingMenu = 4;
                GameLoop.nextState();
              } else {
                GameLoop.nextSubState = 0;
              }
            }
          } else {
            GameLoop.setByte(13, GameLoop.vars[0]);
            if (pendingAction >= 0) {
              GameLoop.pendingMenu = 4;
              GameLoop.nextState();
            } else {
              GameLoop.nextSubState = 4;
            }
          }
          if ((GameLoop.keysPressed & 0x4004) == 0 && (GameLoop.keysPressed & 0x8010) == 0
              && (GameLoop.keysPressed & 0x20100) == 0 && (GameLoop.keysPressed & 0x10040) == 0) {
            break;
          }
          // Any of the four direction bit groups toggles between 0 and 1.
          GameLoop.vars[0] = GameLoop.vars[0] + 1 & 1;
          break;
        case 4: {
          GameLoop.setBubbleText("", GameLoop.texts[333]);
          GameLoop.setSoftKeys(-2, -3);
          GameLoop.labels[0] = GameLoop.texts[333];
          short year;
          // An unset year of 1900 is offered as 1980.
          if ((year = GameLoop.getShort(14)) == 1900) {
            year = 1980;
          }
          // Digits: vars[3..4] hold the day, vars[5..6] the month and vars[7..10] the year; 1985
          // becomes 1, 9, 8, 5 and day 7 becomes 0, 7.
          GameLoop.vars[7] = year / 1000;
          GameLoop.vars[8] = year / 100 % 10;
          GameLoop.vars[9] = year / 10 % 10;
          GameLoop.vars[10] = year % 10;
          byte day = GameLoop.getByte(16);
          GameLoop.vars[3] = day / 10;
          GameLoop.vars[4] = day % 10;
          byte month = GameLoop.getByte(17);
          GameLoop.vars[5] = month / 10;
          GameLoop.vars[6] = month % 10;
          GameLoop.vars[11] = 0;
          GameLoop.nextSubState = 5;
          break;
        }
        case 5:
          // Soft key 2 saves, and so does bit 0x40000 once the cursor is on the last digit, 7.
          if (GameLoop.softKey != 2 && (GameLoop.vars[11] != 7 || (GameLoop.keysPressed & 0x40000) == 0)) {
            if (GameLoop.softKey == 1) {
              if (pendingAction > 0) {
                GameLoop.pendingMenu = 4;
                GameLoop.nextState();
              } else {
                GameLoop.nextSubState = 2;
              }
            }
          } else {
            // The date is rebuilt from its digits, e.g. 1, 9, 8, 5 → 1985.
            int year = GameLoop.vars[7] * 1000 + GameLoop.vars[8] * 100 + GameLoop.vars[9] * 10 + GameLoop.vars[10];
            int day = GameLoop.vars[3] * 10 + GameLoop.vars[4];
            int month = GameLoop.vars[5] * 10 + GameLoop.vars[6];
            GameLoop.setShort(14, year);
            GameLoop.setByte(16, day);
            GameLoop.setByte(17, month);
            if (pendingAction >= 0) {
              GameLoop.pendingMenu = 4;
            }
            GameLoop.nextState();
          }
          if ((GameLoop.keysPressed | GameLoop.keysHeld) != 0) {
            if ((GameLoop.keysPressed & 0x4000) == 0 && (GameLoop.keysHeld & 0x4000) == 0
                && (GameLoop.keysPressed & 0x20000) == 0 && (GameLoop.keysHeld & 0x20000) == 0) {
              // Bit 0x8000 moves the cursor back, stopping at 0. Bits 0x10000 and 0x40000 move it
              // forward, stopping at 7.
              if ((GameLoop.keysPressed & 0x8000) != 0) {
                if (--GameLoop.vars[11] < 0) {
                  GameLoop.vars[11] = 0;
                }
                break;
              }
              if ((GameLoop.keysPressed & 0x10000) == 0 && (GameLoop.keysPressed & 0x40000) == 0) {
                // A digit key writes the digit under the cursor through setDigitInput and
                // readDigitKey, then moves the cursor on.
                if ((GameLoop.keysPressed & 0x3ff) != 0) {
                  int digit = GameLoop.vars[11];
                  // day and month swap places when the language is not the first one
                  if (GameLoop.language != 0) {
                    // Cursor 0 and 1 edit digits 2 and 3, and cursor 2 and 3 edit digits 0 and 1;
                    // cursor 0, for example, edits vars[5].
                    if (digit <= 1) {
                      digit += 2;
                    } else if (digit <= 3) {
                      digit -= 2;
                    }
                  }
                  GameLoop.setDigitInput(GameLoop.vars[3 + digit]);
                  GameLoop.vars[3 + digit] = GameLoop.readDigitKey(9);
                  GameLoop.updateDateDigit(digit);
                  if (++GameLoop.vars[11] > 7) {
                    GameLoop.vars[11] = 7;
                  }
                }
                break;
              }
              if (++GameLoop.vars[11] > 7) {
                GameLoop.vars[11] = 7;
              }
              break;
            }
            int delta;
            if ((GameLoop.keysPressed & 0x4000) == 0 && (GameLoop.keysHeld & 0x4000) == 0) {
              delta = -1;
            } else {
              delta = 1;
            }
            int digit = GameLoop.vars[11];
            if (GameLoop.language != 0) {
              if (digit <= 1) {
                digit += 2;
              } else if (digit <= 3) {
                digit -= 2;
              }
            }
            // The two step keys change the digit with wrap-around: 0 - 1 → 9 and 9 + 1 → 0.
            GameLoop.vars[3 + digit] = (GameLoop.vars[3 + digit] + delta + 10) % 10;
            GameLoop.updateDateDigit(digit);
          }
          break;
        default:
          break;
      }
    }
    if (phase == 2) {
      GameLoop.drawTopBar(0);
      GameLoop.graphics.setClip(0, 47, 360, 593);
      drawGradient(GameLoop.graphics, 12254207, 3187197, 0, 640, 10);
      GameLoop.graphics.setClip(0, 0, 360, 640);
      switch (GameLoop.subState) {
        case 0:
        case 1: {
          int unused = 0;
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[0], 180, 155, 17);
          GameLoop.graphics.setClip(115, 176, 130, 18);
          GameLoop.graphics.setColor(3165023);
          GameLoop.graphics.drawRect(115, 176, 129, 17);
          GameLoop.graphics.setColor(10470638);
          GameLoop.graphics.fillRect(116, 177, 128, 16);
          // The field alternates with each cursorBlink between the edited text and the original,
          // centred by the edited text's width.
          String shown = GameLoop.cursorBlink % 2 == 0 ? GameLoop.editText : GameLoop.editOriginal;
          GameLoop.fonts[0].measure(GameLoop.editText);
          int textWidth = Sprite.lastWidth;
          GameLoop.fonts[0].drawString(GameLoop.graphics, shown, 180 - textWidth / 2, 178, 20);
          GameLoop.graphics.setClip(0, 0, 360, 640);
          GameLoop.drawLetterPad(keypadLabels, keypadCodes, 0, 300, 61 * (alphabet.length / 4), 24, 4, true);
          break;
        }
        case 2:
        case 3: {
          int unused = 0;
          GameLoop.drawListButton(0, 180, 216, GameLoop.vars[0] == 0 ? 0 : 5, GameLoop.vars[0] == 0);
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[0], 180, 237, 3);
          GameLoop.drawListButton(1, 180, 364, GameLoop.vars[0] == 1 ? 0 : 5, GameLoop.vars[0] == 1);
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[1], 180, 385, 3);
          break;
        }
        case 4:
        case 5: {
          GameLoop.fonts[0].setPalette(6);
          GameLoop.fonts[0].drawString(GameLoop.graphics, GameLoop.labels[0], 180, 181, 3);
          int x = 80;
          int unused = 0;
          int digit = 0;
          // Ten positions 20 pixels apart from x = 80. Positions 2 and 5 are dots, and the other
          // eight show the digits in order, swapped the same way as in the update for languages
          // other than 0.
          for (int i = 0; i < 10; i++) {
            if (i != 2 && i != 5) {
              GameLoop.graphics.setColor(10066346);
              GameLoop.graphics.drawRect(x - 8, 245, 16, 15);
              if (digit == GameLoop.vars[11]) {
                GameLoop.graphics.setColor(10066346);
              } else {
                GameLoop.graphics.setColor(16777164);
              }
              GameLoop.graphics.fillRect(x - 8 + 1, 246, 15, 14);
              if (GameLoop.language != 0) {
                if (i <= 1) {
                  GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[3 + digit + 2], x, 246, 17);
                } else if (i <= 4) {
                  GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[3 + digit - 2], x, 246, 17);
                } else {
                  GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[3 + digit], x, 246, 17);
                }
                digit++;
              } else {
                GameLoop.fonts[0].drawNumber(GameLoop.graphics, GameLoop.vars[3 + digit++], x, 246, 17);
              }
              // Arrows and touch keys go on the digit under the cursor.
              if (digit - 1 == GameLoop.vars[11]) {
                GameLoop.drawArrow(GameLoop.fonts[1], 5, x - 0, 217, 0, -1, 8);
                GameLoop.drawArrow(GameLoop.fonts[1], 4, x - 0, 290, 0, 1, 8);
                GameLoop.addTouchKey(47, x - 0 - 27, 187, 55, 58, 4, 1);
                GameLoop.addTouchKey(46, x - 0 - 27, 263, 55, 58, 4, 2);
              }
            } else {
              GameLoop.fonts[0].drawString(GameLoop.graphics, ".", x, 246, 17);
            }
            x += 20;
          }
          GameLoop.drawDigitPad(digitLabels, digitCodes, 0, 341, 122, 24, 5);
          break;
        }
        default:
          break;
      }
      GameLoop.drawMascot(GameLoop.graphics, GameLoop.category, 75);
      GameLoop.drawSoftKeys();
    }
    if (phase == 3) {
      GameLoop.saveData(true);
      pendingAction = -1;
      lastName = null;
    }
  }

  /**
   * Modal message over the screen below it. Message 296 closes itself after 1500 ms with answer 2.
   * Any other message shows two soft keys and closes with answer 2 or 1, ignoring a key whose
   * label is -5. The answer is left in dialogResult for the screen underneath.
   */
  public static void stateDialog(int phase) {
    if (phase == 0) {
      dialogResult = 0;
      dialogTimer = 0;
    }
    if (phase == 1) {
      if (messageId == 296) {
        GameLoop.setSoftKeys(-5, -5);
        dialogTimer = (int) (dialogTimer + GameLoop.frameTime);
        if (dialogTimer > 1500) {
          dialogResult = 2;
          GameLoop.goBack();
        }
      } else {
        GameLoop.setSoftKeys(-2, -3);
        GameLoop.updateSoftKeys();
        if (GameLoop.softKey != 0) {
          if (GameLoop.softKey == 2 && GameLoop.rightKeyLabel != -5) {
            dialogResult = 2;
            GameLoop.goBack();
          } else if (GameLoop.softKey == 1 && GameLoop.leftKeyLabel != -5) {
            dialogResult = 1;
            GameLoop.goBack();
          }
        }
      }
    }
    if (phase == 2) {
      System.out.println("dbg11111111111222222" + GameLoop.debugInfo);
      // Paints the screen below by moving historyPos on by one, drawing that state, and restoring
      // the position before the dialog panel is drawn.
      int savedPos = GameLoop.historyPos;
      GameLoop.historyPos = (GameLoop.historyPos + 1) % 32;
      GameLoop.drawState(2);
      GameLoop.historyPos = savedPos;
      GameLoop.drawDialogBackground();
      GameLoop.drawMenuPanel(74, 492);
      GameLoop.fonts[0].setPalette(6);
      GameLoop.fonts[0].drawParagraph(GameLoop.graphics, GameLoop.texts[messageId], 180, 320, 250, 430, 0, true);
      GameLoop.drawSoftKeys();
    }
  }

  /**
   * Hands the screen to the MoreGames class. Entry stops sound, clears byte 18, which the main
   * menu blinks its icon for, and opens MoreGames in the current language. Each update turns the
   * pressed bit groups into its key codes and advances once handleKey reports it is done. Paint
   * passes drawing to it.
   */
  public static void stateMoreGames(int phase) {
    if (phase == 0) {
      GameLoop.stopSound();
      GameLoop.setByte(18, 0);
      GameLoop.saveData(true);
      MoreGames.init(GloftMBRC.instance, GloftMBRC.runner, 360, 640);
      int unused = 0;
      MoreGames.open("", GameLoop.language);
    }
    if (phase == 1) {
      int key = 0;
      // Both 0x2000 and 0x40020 send code 25; when no listed bit is set, 0 is sent.
      if ((GameLoop.keysPressed & 0x4004) != 0) {
        key = 21;
      } else if ((GameLoop.keysPressed & 0x20100) != 0) {
        key = 32;
      } else if ((GameLoop.keysPressed & 0x8010) != 0) {
        key = 23;
      } else if ((GameLoop.keysPressed & 0x10040) != 0) {
        key = 24;
      } else if ((GameLoop.keysPressed & 0x2000) != 0) {
        key = 25;
      } else if ((GameLoop.keysPressed & 0x40020) != 0) {
        key = 25;
      } else if ((GameLoop.keysPressed & 0x1000) != 0) {
        key = 26;
      }
      boolean done;
      if (done = MoreGames.handleKey(key)) {
        GameLoop.nextState();
      }
    }
    if (phase == 2) {
      MoreGames.paint(GameLoop.graphics);
    }
  }
}
