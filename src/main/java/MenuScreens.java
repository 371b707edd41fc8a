/*
 * Runs the game's non-gameplay screens as handlers that GameEngine calls with one event code per
 * phase: loading, splash, main menu, pause, options, profile, charts, the three result screens,
 * two info browsers and a confirmation overlay. Handlers share state through GameEngine's static
 * fields (chiefly tempInts, tempStrings, step and nextStep, category, gameIndex and the saveBytes
 * record) and through this class's own statics, so each init event must allocate or reset the
 * slots that its update and paint read. Screens move on through GameEngine's state stack with
 * pushState, nextState, popState and enterState. Multi-stage screens are step machines: update
 * copies nextStep into step and branches on it, and paint draws by step. The confirmation overlay
 * localTransi reports back through pendingResult and pendingScreen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Screen handlers take an event: 0 initialises, 1 updates, 2 paints, 3 releases.
public final class MenuScreens {
    /**
     * State id taken from GameEngine.getCurrentState when loadingScreen initialises.
     * loadingScreen's release and unloadScreen still read it later, so it keeps describing the
     * state being loaded until the next load overwrites it.
     */
    public static int currentScreen;
    /**
     * Category for which background resources were last configured, or 6 after the main menu.
     * loadingScreen rebuilds the background only when GameEngine.category differs from it, or for
     * states 6 and 8 to 12. unloadScreen frees background sprites under the matching test, so the
     * two handlers must stay in step.
     */
    public static int lastScreen;
    /**
     * Two colours per game category. Entry category*2 becomes GameEngine.highlightColor and entry
     * category*2+1 becomes GameEngine.panelColor, so category 3 reads entries 6 and 7. The ten
     * entries cover categories 0 to 4.
     */
    public static final int[] paletteColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149,
            6145210, 65535, 7967};
    /**
     * Update counter for unloadScreen. Its init zeroes it, and the handler advances on the sixth
     * update after that.
     */
    public static int tickCount;
    /**
     * True while the pause menu is open. EductionalScreen and PlayOnlineBackgroundScreen read it
     * to switch to an overlay layout over the paused game. In that mode they ignore their own
     * navigation keys, or skip their dialog updates.
     */
    public static boolean isMiniMenu;
    /**
     * Seven pause-menu labels, set on init and cleared on release. Entries 3 and 4 get an on or
     * off suffix appended at paint time, from the current sound and vibration flags.
     */
    public static String[] pauseItems;
    /**
     * Scroll position passed to drawWrapped on the about screen. It climbs on each paint while
     * drawWrapped returns a positive value. It falls back to 0 once the return is 0 or less, so
     * the text scrolls in a loop.
     */
    public static int scrollOffset;
    /**
     * Application version read from the MIDlet-Version property, followed by '|'. aboutScreen
     * splices it into the about text in place of the five-character token X.X.X.
     */
    public static final String versionText = new StringBuffer()
            .append(((MIDlet) GloftMBRC.instance).getAppProperty("MIDlet-Version")).append("|").toString();
    /**
     * Bar colours by category, in pairs. Entry i*2 fills the bar body and entry i*2+1 fills the
     * 11-pixel cap drawn above it. The pairs are used by the chart screen's category bars and by
     * the bar charts of the session and test result screens.
     */
    public static int[] chartColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438,
            8323199, 16711935, 0};
    /**
     * Recomputed on every paint of sessionResultScreen from the old and new overall scores. True
     * when the rank index rises and the new rank is 0 or more.
     */
    public static boolean rankImproved;
    /**
     * Highlighted row. On the profile menu it mirrors GameEngine.menuSelection (0..3). On the
     * end-of-session choice of the result screens it is 0 or 1, moved by key masks 0x4004 and
     * 0x20100. The result paints clamp anything outside 0..1 back to 0, because the profile menu
     * can leave 2 or 3 here.
     */
    public static int selectedOption;
    /**
     * Ten Firework objects created on init by sessionResultScreen and testResultScreen.
     * updateFireworks launches, updates and paints them during the rank reveal.
     */
    public static Firework[] fireworks;
    /**
     * Calls since the last firework launch. A new launch needs a value above 4, so launches come
     * at most every fifth call.
     */
    public static int fireworkDelay;
    /**
     * Accumulated frameTime while the intro text is shown. introScreen moves to introStep 1 once
     * it exceeds 4000.
     */
    public static int introTimer;
    /**
     * 0 while the intro text is on screen, 1 once the intro timer has run out. The next update
     * then leaves the intro.
     */
    public static int introStep;
    /**
     * introScreen sets this to 1 only for the length of its nextState call, then back to 0.
     * splashScreen's init reads it and turns sound off when it is 1.
     */
    public static int quickStart;
    /**
     * gameOver stores 212 here. introScreen's init checks for that value and then raises
     * quickStart while it leaves.
     */
    public static int lastLevelCode;
    /**
     * Info-browser cursor. Slot 0 is the topic row (0 to 4 are categories, 5 and 6 the two modes)
     * and slot 1 the game within it. Slot 2 is the description scroll offset, and slot 3 is which
     * of the two rows has focus. Slot 4 is the pixel width of the focused label, used to place its
     * arrows.
     */
    public static int[] menuSelections;
    /**
     * Info-browser strings. Entries 0 to 6 are topic names and 7 to 26 the twenty game names, four
     * per category. Entries 27 to 32 are three game names for each mode, 33 to 52 the game
     * descriptions and 53 to 58 the mode-game descriptions. A description therefore sits 26
     * entries after its name.
     */
    public static String[] menuTexts;
    /**
     * Records-browser cursor. Slot 0 is the category (0..4), slot 1 the game (0..3) and slot 3 the
     * focused row (0 category, 1 game). Slot 4 is the focused label's width plus 22 pixels, used
     * to place the arrows.
     */
    public static int[] statSelections;
    /**
     * Records-browser labels. Entries 0 to 4 are category names and 5 to 24 game names, indexed 5
     * + category*4 + game.
     */
    public static String[] statTexts;
    /**
     * Answer from the localTransi confirmation: 2 for the confirming soft key or for the automatic
     * close of notice 311, 1 for the cancelling key, 0 when nothing is pending. The screen that
     * opened the overlay reads it on its first update after the overlay pops, then sets it back to
     * 0.
     */
    public static int pendingResult;
    /**
     * Text id that localTransi shows; callers also test it to know which question was asked. The
     * code shown sets 307, 308, 309, 310 and 311, and 310 is the one followed by resetSave. Value
     * 311 makes localTransi close by itself after a delay instead of waiting for a key.
     */
    public static int pendingScreen;
    /**
     * Accumulated frameTime while notice 311 is shown. Once past 1500 the notice closes with
     * pendingResult 2.
     */
    public static int confirmTimer;
    /**
     * Editable name buffer for the profile editor. It is created once, then cleared and refilled
     * from save string 7 each time step 0 runs. After each update of step 1 it holds
     * GameEngine.typedText.
     */
    public static StringBuffer inputBuffer;
    /**
     * Snapshot of the name at the last soft-key refresh; null forces a refresh on the next update.
     * Comparing its length with the buffer's decides when the soft keys switch between the
     * empty-name and non-empty-name layouts.
     */
    public static String inputText;
    /**
     * Step at which localCricket opens; -1 by default. Options sets 0, 2 or 4 (menuSelection*2) to
     * edit only the name, gender or birth date; finishing or backing out then returns with
     * GameEngine.returnMode 2. mainMenuScreen sets -2, and localCricket's release restores -1.
     */
    public static int savedStep = -1;
    /**
     * Month lengths from January to December, with February at 29.
     */
    public static final byte[] daysInMonth;
    public static Image logoImage;
    /**
     * Number of splash paints so far. After more than five, the splash starts accepting keys.
     */
    static int splashFrames;
    static boolean splashReady;
    static Image splashImage;
    /**
     * True from choosing the last main-menu item until the confirmation answer is handled. While
     * it is true, the scrolling list draws no selected button.
     */
    static boolean exitSelected;
    /**
     * Category whose background sprites updateBackgroundSprites last built. Setting it to -1
     * forces a rebuild, which the pause menu does before returning to the main menu.
     */
    static int lastBackgroundCategory;
    /**
     * True when the current day differs from save byte 804, which sessionResultScreen writes. The
     * main menu passes it to drawScoreBadge.
     */
    static boolean scoreChanged;
    /**
     * Availability mask of the first mode's games, from save byte 695. Zero locks the whole mode
     * in the selector. As a menu mask, each bit enables one of the modeAGames rows; modeBAvailable
     * does the same from byte 696.
     */
    static int modeAAvailable;
    static int modeBAvailable;
    /**
     * 100 minus the average of the two newest mode history bytes (save bytes 697+i and 706+i). The
     * brain-test menu shows it on a small gauge.
     */
    static int brainScore;
    /**
     * Rows drawn below the two large main-menu buttons: 6 when IgpBridge is available and its
     * extra entry is listed, else 5.
     */
    public static int visibleItems;
    /**
     * State ids of the first mode's games. A state id minus 15 gives the text index of the game
     * name, and categoryOfState gives its category.
     */
    static int[] modeAGames;
    static int[] modeBGames;
    /**
     * Whichever of modeAGames and modeBGames was chosen. Step 8 compares it by identity with
     * modeAGames to pick the matching availability mask.
     */
    static int[] selectedGames;
    /**
     * Step that the difficulty menu's back key returns to in random mode. It is 2 after a random
     * pick from the carousel, or 10 after picking a category.
     */
    static int returnStep;
    /**
     * Pixel shift of the carousel icons. A turn sets it to plus or minus 47, and later updates
     * ease it back to 0.
     */
    static int carouselOffset;
    /**
     * Carousel position, 0..5. The icons shown are (carouselIndex+i)%6 for i from 1 to 3; the
     * middle one, given by centeredCategory, is the choice.
     */
    static int carouselIndex;
    /**
     * True when play was started through the category carousel, false for the two-mode selector.
     * It decides what steps 2 and 3 run, and where back leads from the difficulty menu.
     */
    static boolean randomMode;
    /**
     * Which of the two modes is highlighted in the selector. It also sets playMode to 1 or 2 and
     * picks the game list that step 8 shows.
     */
    static boolean modeASelected;
    /**
     * State id of the chosen game, 15 + category*4 + gameIndex; category 2, game 1 gives 24. The
     * difficulty step pushes it to start the game, and paint uses it minus 15 for the name.
     */
    static int selectedGameState;
    /**
     * Set once a player who has not taken the test has seen the greeting's second text. The next
     * key then closes the greeting.
     */
    static boolean greetingShown;
    /**
     * Set when a confirmed pause action has just changed state. The following pause paint then
     * draws nothing over the new screen.
     */
    static boolean skipPaint;
    /**
     * True while nextCategoryScreen shows the intro panel before category 3.
     */
    static boolean showIntro;
    /**
     * Training session script as pairs of (game state id, playMode): three games with playMode 1,
     * then three with playMode 2. trainingStepScreen consumes one pair per visit.
     */
    static int[] trainingSequence;
    /**
     * Pair index into trainingSequence. It starts at -1 because trainingStepScreen increments it
     * before reading.
     */
    static int trainingIndex;
    /**
     * Daily test script as pairs of (game state id, playMode 0), five games in all.
     */
    static int[] testSequence;
    /**
     * Pair index into testSequence. A value of -1 makes testIntroScreen show the test introduction
     * before the first game.
     */
    static int testIndex;
    /**
     * Update counter of the test intro, held at 0 or above.
     */
    static int testTicks;
    /**
     * False until the first key on the chart screen. That key only reveals the page label and
     * arrows; later direction keys change the page.
     */
    static boolean chartNavigated;
    /**
     * Nine values of 100 minus save bytes 697 to 705, drawn as a history line by drawHistoryChart.
     * modeBHistory does the same for bytes 706 to 714.
     */
    static byte[] modeAHistory;
    static byte[] modeBHistory;
    /**
     * Set when the chart screen is left back to a result screen. That screen's init then skips its
     * save writes, opens at its final choice step and clears the flag.
     */
    static boolean resumeResults;
    /**
     * Eight profile statistic labels, paired by index with statValues. Page 0 shows entries 0 to 4
     * and page 1 shows entries 5 to 7.
     */
    static String[] statLabels;
    static String[] statValues;
    /**
     * Statistics page, 0 or 1. Either direction key wraps between the two pages.
     */
    static int statsPage;
    static String clockLabel;
    /**
     * Profile update counter. The clock colon shows while clockTicks%11 is below 5, so it blinks.
     */
    static int clockTicks;
    static String profileName;
    /**
     * Rank index of the latest overall score, (score + 1) / 5 - 1. Scores 0 to 3 give -1 (no
     * rank), 4 to 8 give 0, and 9 to 13 give 1.
     */
    static int rankIndex;
    static int lastRecordedScore;
    /**
     * Profile screen stage: 0 fills the menu labels, 1 is the menu, 2 the statistics pages and 3
     * the rank page.
     */
    static int statsStep;
    /**
     * Frame 0..4 of the rank decoration animation on the profile rank page, advanced on each
     * paint.
     */
    static int rankAnimFrame;
    /**
     * True when the game score beats or ties a positive stored record. A first score over a stored
     * 0 is still saved, but not flagged.
     */
    static boolean newRecord;
    static int previousRecord;
    /**
     * True until the comment pages of sessionResultScreen are done and the end-of-session choice
     * has been set up.
     */
    static boolean commentsPending;
    static int levelAnimFrame;
    static boolean firstFrame;
    /**
     * Category index and score of the weakest and strongest of the five session scores in
     * sessionResultScreen. The starting values 6, Integer.MAX_VALUE and 0 remain when no score
     * beats them.
     */
    static int weakestCategory;
    static int strongestCategory;
    static int weakestScore;
    static int strongestScore;
    static boolean resultsActive;
    /**
     * Makes the badge-landing sound in drawRankBadges play only once per result screen.
     */
    static boolean badgeSoundPlayed;
    /**
     * Rank indexes of the new and old overall scores, recomputed on each paint with the same
     * (score + 1) / 5 - 1 rule as hasRankImproved.
     */
    static int newRank;
    static int oldRank;
    /**
     * Key presses taken during the rank reveal. 1 shows the rank artwork and text, 2 enables the
     * dialog and soft keys, and 3 moves on.
     */
    static int rankRevealStep;
    /**
     * Distance the badges have slid left in drawRankBadges. It starts growing once the score
     * count-up has reached its target and stops at 320.
     */
    static int slideOffset;
    /**
     * Bar values of the two modes on the mode result chart. Every init overwrites both with save
     * ints 717 and 722 divided by 3.
     */
    static final int[] modeScores;
    /**
     * Bar body colours of the two mode bars. modeHeadColors holds the matching cap colours.
     */
    static final int[] modeBarColors;
    static final int[] modeHeadColors;
    /**
     * Value the comparison gauge settles on: 100 minus the average of the two newest mode history
     * bytes, clamped to 0..100.
     */
    static int compareTarget;
    /**
     * Displayed gauge value. It starts at 100 on each init and steps toward compareTarget on each
     * update of step 0.
     */
    static int compareValue;
    /**
     * Daily test result, 8 * testScore / 15. It is written as all five current category scores
     * and, on release, as the new record's overall score.
     */
    static int testResult;
    /**
     * Current gradient colour channels in 8.8 fixed point, filled by setGradientPoints. Each 8-bit
     * channel is shifted left by 8 so per-band deltas keep a fractional part.
     */
    static int gradientRed;
    static int gradientGreen;
    static int gradientBlue;
    /**
     * End colour channels, in the same 8.8 fixed point.
     */
    static int gradientEndRed;
    static int gradientEndGreen;
    static int gradientEndBlue;
    /**
     * Band height in pixels, never 0, since a requested step of 0 is treated as 1.
     */
    static int gradientStep;
    static int gradientLeft;
    static int gradientRight;
    static int gradientTop;
    static int gradientBottom;
    /**
     * Number of bands, (bottom - top) / step. Each channel delta is divided by it.
     */
    static int gradientSteps;
    /**
     * Per-band change of each channel: start minus end, divided by the band count. fillGradient
     * subtracts it after each band.
     */
    static int gradientStepRed;
    static int gradientStepGreen;
    static int gradientStepBlue;
    /**
     * Picks the info-browser background: true draws the category background, false a fixed
     * gradient.
     */
    static boolean descriptionVisible;

    static {
        String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        String[] urls = {((MIDlet) GloftMBRC.instance).getAppProperty("URL-PHBJ"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-LMNS"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-PSDK"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-BRAIN"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-OPERATOR")};
        exitSelected = false;
        // -1 matches no category, so the first updateBackgroundSprites call always builds sprites.
        lastBackgroundCategory = -1;
        visibleItems = 0;
        // Three game states per mode. categoryOfState maps 15, 27 and 30 to categories 0, 3 and 3,
        // and 33, 22 and 18 to 4, 1 and 0.
        modeAGames = new int[]{15, 27, 30};
        modeBGames = new int[]{33, 22, 18};
        carouselIndex = 0;
        skipPaint = false;
        // Same games as modeAGames with playMode 1, followed by modeBGames with playMode 2.
        trainingSequence = new int[]{15, 1, 27, 1, 30, 1, 33, 2, 22, 2, 18, 2};
        // The second value of every pair is 0, so test games run with playMode 0.
        testSequence = new int[]{27, 0, 20, 0, 26, 0, 17, 0, 31, 0};
        clockLabel = "";
        rankAnimFrame = 0;
        levelAnimFrame = 0;
        // Initial bar values; modeResultScreen overwrites both on init.
        modeScores = new int[]{800, 500};
        modeBarColors = new int[]{16776960, 16711680};
        modeHeadColors = new int[]{16777114, 16751258};
        int[] skyColors = {3692177, 8794430, 7689500, 2973241, 9253345};
        int[] coralColors = {3957247, 10892089, 14925343, 3397177, 10050038};
        int[] brightColors = {6210303, 16729689, 16765505, 9699169, 6098851};
        int[] deepColors = {435199, 14241374, 11824433, 1292120, 10050038};
        int[] darkColors = {418553, 12331838, 8668439, 166461, 6098851};
        int[] pastelColors = {7328255, 15967151, 15969657, 6091920, 13280255};
        descriptionVisible = true;
    }

    /**
     * Prepares and runs the loading of the state now current. Init chooses background colours and
     * animations when needed, then fills GameEngine's lists for that state. Sprite and preload
     * lists are (id, value) pairs whose count is the number of pairs; item id and type arrays are
     * sized by itemCount. Update polls GameEngine.loadStep and advances when it reports
     * completion. Release records which category's background was built and frees the button
     * cache.
     */
    public static final void loadingScreen(int event) {
        if (event == 0) {
            // loadingScreen's release and unloadScreen both rely on this holding the state being
            // loaded.
            currentScreen = GameEngine.getCurrentState();
            // Background setup runs for the main menu (6), for states 8 to 12, or when the
            // category has changed since the last build. Otherwise the existing background is
            // reused untouched.
            if (currentScreen == 6 || lastScreen != GameEngine.category || currentScreen >= 8 && currentScreen <= 12) {
                // States other than 6 and 8..12 get the per-category gradient and colours. State 8
                // has one fixed colour set; state 6 and states 9..12 share another.
                if (currentScreen != 6 && (currentScreen < 8 || currentScreen > 12)) {
                    if (GameEngine.category < 6) {
                        int offset = 0;
                        // Three animation pairs: sprite 23 twice and sprite 24 once, each with
                        // value 1. The other two branches below build the same list.
                        GameEngine.bgAnimCount = 3;
                        GameEngine.bgAnimList = new int[]{23, 1, 23, 1, 24, 1};
                        // Gradient pairs for categories 0..4. Category 5 matches no case and keeps
                        // whatever gradient was set before.
                        switch (GameEngine.category) {
                            case 0:
                                GameEngine.gradientColor1 = 12254207;
                                GameEngine.gradientColor2 = 3187197;
                                break;
                            case 1:
                                GameEngine.gradientColor1 = 16376288;
                                GameEngine.gradientColor2 = 15557710;
                                break;
                            case 2:
                                GameEngine.gradientColor1 = 16377803;
                                GameEngine.gradientColor2 = 12290841;
                                break;
                            case 3:
                                GameEngine.gradientColor1 = 13434850;
                                GameEngine.gradientColor2 = 445573;
                                break;
                            case 4:
                                GameEngine.gradientColor1 = 15523580;
                                GameEngine.gradientColor2 = 13392636;
                                break;
                            default:
                                break;
                        }
                        // Category can be -1 after a result screen's release, and that would index
                        // before the array.
                        if (GameEngine.category >= 0) {
                            // Category 2 reads entries 4 and 5.
                            GameEngine.highlightColor = paletteColors[GameEngine.category << 1];
                            GameEngine.panelColor = paletteColors[(GameEngine.category << 1) + 1];
                        }
                    }
                } else if (currentScreen == 8) {
                    GameEngine.bgAnimCount = 3;
                    GameEngine.bgAnimList = new int[]{23, 1, 23, 1, 24, 1};
                    GameEngine.highlightColor = 5328205;
                    GameEngine.panelColor = 6858447;
                } else {
                    GameEngine.bgAnimCount = 3;
                    GameEngine.bgAnimList = new int[]{23, 1, 23, 1, 24, 1};
                    GameEngine.highlightColor = 16089387;
                    GameEngine.panelColor = 6858447;
                }
            }
            switch (currentScreen) {
                case 2:
                    GameEngine.preloadCount = 18;
                    // 36 numbers forming 18 (id, value) pairs.
                    GameEngine.preloadList = new int[]{5, 11, 15, 255, 2, 1, 9, 4, 8, 5, 7, 5, 4, 1, 3, 15, 6, 4, 10,
                            1, 11, 3, 14, 1, -1, 0, 18, -1, 1, 1, 19, -1, 20, 1, 21, 1};
                    break;
                case 3:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{0, 1};
                    GameEngine.soundCount = 2;
                    // The first sound id is 59 plus save byte 20, so that byte selects among
                    // consecutive sound ids.
                    GameEngine.soundList = new int[]{59 + GameEngine.getSaveByte(20), 16};
                    // Only some branches clear keepSprites; the others leave whatever earlier code
                    // set.
                    GameEngine.keepSprites = false;
                    break;
                case 5:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{60, 1, 61, 1};
                    GameEngine.itemCount = 1;
                    // Item arrays are allocated to itemCount and filled by index; entries not
                    // written stay 0.
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[0] = 27;
                    GameEngine.itemTypes[0] = 0;
                    GameEngine.keepSprites = false;
                    break;
                case 6:
                    GameEngine.spriteCount = 3;
                    GameEngine.spriteList = new int[]{25, 1, 26, 1, 65, 1};
                    GameEngine.itemCount = 5;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[0] = 27;
                    GameEngine.itemTypes[0] = 3;
                    GameEngine.itemIds[1] = 86;
                    GameEngine.itemTypes[1] = 0;
                    GameEngine.itemTypes[2] = 1;
                    GameEngine.itemIds[3] = 89;
                    GameEngine.itemTypes[3] = 2;
                    break;
                case 8:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{25, 1};
                    GameEngine.itemCount = 2;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[0] = 86;
                    GameEngine.itemTypes[0] = 0;
                    break;
                case 9:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{25, 1};
                    GameEngine.itemCount = 2;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[0] = 86;
                    GameEngine.itemTypes[0] = 0;
                    break;
                case 10:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{25, 1};
                    GameEngine.itemCount = 2;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[0] = 86;
                    GameEngine.itemTypes[0] = 0;
                    break;
                case 13:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{62, 1, 63, 3};
                    GameEngine.itemCount = 5;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[1] = 79;
                    GameEngine.itemTypes[1] = 2;
                    GameEngine.itemIds[2] = 80;
                    GameEngine.itemTypes[2] = 3;
                    GameEngine.itemIds[3] = 81;
                    GameEngine.itemTypes[3] = 4;
                    GameEngine.itemIds[4] = 82;
                    GameEngine.itemTypes[4] = 5;
                    break;
                case 14:
                case 140:
                case 141:
                    // States 14 and 141 use the first four sprite pairs. State 140 raises the
                    // count to 5 so it also takes sprite 65.
                    GameEngine.spriteCount = 4;
                    if (currentScreen == 140) {
                        GameEngine.spriteCount++;
                    }
                    GameEngine.spriteList = new int[]{25, 1, 12, 1, 13, 1, 64, 1, 65, 1};
                    GameEngine.itemCount = 10;
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds = new int[GameEngine.itemCount];
                    GameEngine.itemTypes = new int[GameEngine.itemCount];
                    GameEngine.itemIds[1] = 86;
                    GameEngine.itemTypes[1] = 0;
                    GameEngine.itemIds[3] = 89;
                    GameEngine.itemTypes[3] = 2;
                    GameEngine.itemIds[6] = 87;
                    GameEngine.itemTypes[6] = 4;
                    GameEngine.itemIds[7] = 88;
                    GameEngine.itemTypes[7] = 4;
                    GameEngine.itemIds[8] = 90;
                    GameEngine.itemTypes[8] = 4;
                    break;
                case 15:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{39, 255, 40, 1};
                    break;
                case 16:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{33, 1};
                    break;
                case 17:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{32, 255};
                    break;
                case 18:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{67, 1};
                    break;
                case 19:
                    GameEngine.spriteCount = 3;
                    GameEngine.spriteList = new int[]{53, 255, 54, 255, 55, 255};
                    break;
                case 20:
                    GameEngine.spriteCount = 5;
                    GameEngine.spriteList = new int[]{47, 255, 48, 255, 49, 1, 50, 1, 51, 1};
                    break;
                case 21:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{57, 1};
                    break;
                case 22:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{28, 255, 29, 15};
                    break;
                case 23:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{44, 255, 45, 1};
                    break;
                case 24:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{41, 1, 42, 1};
                    break;
                case 25:
                    GameEngine.spriteCount = 2;
                    GameEngine.spriteList = new int[]{30, 255, 31, 1};
                    break;
                case 26:
                case 33:
                case 34:
                    GameEngine.spriteCount = 0;
                    GameEngine.spriteList = new int[0];
                    break;
                case 27:
                    GameEngine.spriteCount = 3;
                    GameEngine.spriteList = new int[]{35, 255, 36, 255, 37, 1};
                    break;
                case 28:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{56, 255};
                    break;
                case 29:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{43, 255};
                    break;
                case 30:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{58, 1};
                    break;
                case 31:
                    GameEngine.spriteCount = 1;
                    GameEngine.spriteList = new int[]{66, 1};
                    break;
                case 32:
                    GameEngine.spriteCount = 0;
                    GameEngine.spriteList = new int[0];
                    break;
                case 55:
                    GameEngine.keepSprites = false;
                    break;
                case 105:
                    GameEngine.preloadCount = 18;
                    GameEngine.preloadList = new int[]{5, 11, 15, 255, 2, 1, -1, 4, -1, 5, -1, 5, -1, 1, -1, 15, -1,
                            4, -1, 1, -1, 3, -1, 1, -1, 0, -1, -1, -1, 1, -1, -1, -1, 1, -1, 1};
                    GameEngine.keepSprites = false;
                    break;
                default:
                    GameEngine.keepSprites = false;
                    break;
            }
            // States 15 to 34 are the twenty game screens, the same range categoryOfState covers.
            // They all share one 15-entry item table.
            if (currentScreen >= 15 && currentScreen <= 34) {
                GameEngine.itemCount = 15;
                GameEngine.itemIds = new int[GameEngine.itemCount];
                GameEngine.itemTypes = new int[GameEngine.itemCount];
                GameEngine.itemIds[0] = 70;
                GameEngine.itemTypes[0] = 7;
                GameEngine.itemIds[1] = 71;
                GameEngine.itemTypes[1] = 6;
                GameEngine.itemIds[2] = 72;
                GameEngine.itemTypes[2] = 8;
                GameEngine.itemIds[3] = 73;
                GameEngine.itemTypes[3] = 4;
                GameEngine.itemIds[4] = 74;
                GameEngine.itemTypes[4] = 5;
                GameEngine.itemIds[5] = 75;
                GameEngine.itemTypes[5] = 2;
                GameEngine.itemIds[6] = 76;
                GameEngine.itemTypes[6] = 2;
                GameEngine.itemIds[7] = 77;
                GameEngine.itemTypes[7] = 1;
                GameEngine.itemIds[8] = 83;
                GameEngine.itemTypes[8] = 1;
                GameEngine.itemIds[9] = 84;
                GameEngine.itemTypes[9] = 1;
                GameEngine.itemIds[10] = 85;
                GameEngine.itemTypes[10] = 1;
                GameEngine.itemIds[11] = 86;
                GameEngine.itemTypes[11] = 0;
                GameEngine.itemIds[13] = 89;
                GameEngine.itemTypes[13] = 1;
                int offset = 0;
                System.out.println("NO MUSIC FOR THIS CATEGORY!");
                // Music flag off and any playing sound stopped before a game loads.
                GameEngine.musicEnabled = false;
                GameEngine.stopSound();
            }
        }
        // Loading advances one GameEngine.loadStep per update, with paint running between steps.
        if (event == 1 && GameEngine.loadStep()) {
            GameEngine.nextState();
        }
        if (event == 2) {
            // -5 is the soft-key code the shown code treats as hidden; localTransi, for one,
            // ignores a key whose code is -5.
            GameEngine.setSoftKeys(-5, -5);
            GameEngine.drawLoading(GameEngine.graphics);
        }
        if (event == 3) {
            // Same test as init, so lastScreen changes only when the background was rebuilt.
            // currentScreen still holds the loaded state at this point.
            if (currentScreen == 6 || lastScreen != GameEngine.category || currentScreen >= 8 && currentScreen <= 12) {
                lastScreen = GameEngine.category;
            }
            SpriteButton.releaseCache();
        }
    }

    /**
     * Frees resources before a state change. When leaving for the main menu, or after the category
     * has changed, it also drops the background sprites' image data so the next load rebuilds
     * them. It then waits a few updates before advancing.
     */
    public static final void unloadScreen(int event) {
        if (event == 0) {
            GameEngine.freeResources();
            if (currentScreen == 6 || lastScreen != GameEngine.category) {
                // The null check in the loop condition covers the case where no background was
                // ever built.
                for (int i = 0; GameEngine.bgSprites != null && i < GameEngine.bgSprites.length; i++) {
                    if (GameEngine.bgSprites[i] != null) {
                        GameEngine.bgSprites[i].imageData = null;
                    }
                }
                GameEngine.bgSprites = null;
                GameEngine.bgAnimList = null;
            }
            SpriteButton.releaseCache();
            tickCount = 0;
        }
        // Post-increment means the test sees 0, 1, ..., 5, so nextState runs on the sixth update
        // after init.
        if (event == 1 && tickCount++ >= 5) {
            GameEngine.nextState();
        }
    }

    /**
     * Advances at once on init.
     */
    public static final void skipScreen(int event) {
        if (event == 0) {
            GameEngine.nextState();
        }
    }

    /**
     * Stores code 212, which introScreen checks later, then queues states 55, 2 and 5 and
     * advances.
     */
    public static final void gameOver(int event) {
        if (event == 0) {
            lastLevelCode = 212;
            GameEngine.pushState(55, true);
            GameEngine.pushState(2, true);
            GameEngine.pushState(5, true);
            GameEngine.nextState();
        }
    }

    /**
     * Shows the logo for a fixed time and sets up IgpBridge for a 320 by 480 screen. tempInts[0]
     * counts updates for the first 45 updates, then accumulates frameTime. Once it is past 4000,
     * state 105 is queued and the handler advances.
     */
    public static final void updateAnimation(int event) {
        if (event == 0) {
            GameEngine.tempInts = new int[1];
            GameEngine.tempInts[0] = 0;
            GameEngine.graphics.setClip(0, 0, 320, 480);
            IgpBridge.init(GloftMBRC.instance, GloftMBRC.display, 320, 480);
            System.out.println(new StringBuffer().append("******************** IGP.IsAvailable() ::")
                    .append(IgpBridge.isAvailable()).toString());
        }
        if (event == 1) {
            GameEngine.tempInts[0]++;
            // Until the counter passes 45 it grows by one per update. After that, frameTime is
            // added to it on each update.
            if (GameEngine.tempInts[0] > 45) {
                int[] timers = GameEngine.tempInts;
                timers[0] = (int) (timers[0] + GameEngine.frameTime);
                if (GameEngine.tempInts[0] > 4000) {
                    GameEngine.pushState(105, true);
                    GameEngine.nextState();
                }
            }
        }
        if (event == 2) {
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(0, 0, 320, 480);
            GameEngine.graphics.setClip(0, 0, 320, 480);
            // The logo is loaded from the resource on paint. An IOException is printed and leaves
            // logoImage as it was.
            try {
                logoImage = Image.createImage("/logo.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            GameEngine.graphics.drawImage(logoImage, 0, 0, 0);
        }
        if (event == 3) {
            logoImage = null;
        }
    }

    /**
     * Title splash. It loads /splash.png and starts sound 0, with sound turned off first when
     * quickStart is 1. After six paints, any key stops the sound and moves to state 6.
     */
    public static final void splashScreen(int event) {
        if (event == 0) {
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (quickStart == 1) {
                GameEngine.soundOn = false;
            }
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.playSound(0);
        }
        // Keys count only once splashReady is set, which paint does after more than five frames.
        if (event == 1 && splashReady && (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
            GameEngine.stopSound();
            GameEngine.pushState(6, true);
            GameEngine.nextState();
        }
        if (event == 2) {
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.graphics.drawImage(splashImage, 0, 0, 0);
            if (splashFrames > 5) {
                splashReady = true;
            }
            GameEngine.fonts[0].setPalette(6);
            GameEngine.drawPressKey(GameEngine.fonts[0], 160, 460, 17);
            splashFrames++;
        }
        if (event == 3) {
            splashImage = null;
        }
    }

    /**
     * Rebuilds the menu background when GameEngine.category has changed since the last build. It
     * picks the two gradient colours for categories 0..4, and loads sprites 23 and 24 as looping
     * animations in bgSprites slots 1 and 2. The bgSprites array must already have at least three
     * slots. It is called from paint as well as update; the lastBackgroundCategory test makes
     * repeat calls do nothing until the category changes.
     */
    static final void updateBackgroundSprites() {
        if (GameEngine.category != lastBackgroundCategory) {
            // Defaults are set first, so categories 5 and 6, which no case matches, get the same
            // gradient as category 0.
            GameEngine.gradientColor1 = 12254207;
            GameEngine.gradientColor2 = 3187197;
            switch (GameEngine.category) {
                case 0:
                    GameEngine.gradientColor1 = 12254207;
                    GameEngine.gradientColor2 = 3187197;
                    break;
                case 1:
                    GameEngine.gradientColor1 = 16376288;
                    GameEngine.gradientColor2 = 15557710;
                    break;
                case 2:
                    GameEngine.gradientColor1 = 16377803;
                    GameEngine.gradientColor2 = 12290841;
                    break;
                case 3:
                    GameEngine.gradientColor1 = 13434850;
                    GameEngine.gradientColor2 = 445573;
                    break;
                case 4:
                    GameEngine.gradientColor1 = 15523580;
                    GameEngine.gradientColor2 = 13392636;
                    break;
                default:
                    break;
            }
            GameEngine.bgSprites[1] = new SpriteButton(GameEngine.loadSprite(23, true), 0);
            GameEngine.bgSprites[2] = new SpriteButton(GameEngine.loadSprite(24, true), 0);
            GameEngine.bgSprites[1].setAnimation(1, true);
            GameEngine.bgSprites[2].setAnimation(1, true);
            lastBackgroundCategory = GameEngine.category;
        }
    }

    // Maps a game state (15..34) to its category.
    static final int categoryOfState(int state) {
        // Four consecutive states per category, which equals (state - 15) / 4 within the range, so
        // state 27 gives 3. Anything else, such as the menu state 6, gives 6.
        switch (state) {
            case 15:
            case 16:
            case 17:
            case 18:
                return 0;
            case 19:
            case 20:
            case 21:
            case 22:
                return 1;
            case 23:
            case 24:
            case 25:
            case 26:
                return 2;
            case 27:
            case 28:
            case 29:
            case 30:
                return 3;
            case 31:
            case 32:
            case 33:
            case 34:
                return 4;
            default:
                return 6;
        }
    }

    static final int centeredCategory() {
        // The carousel draws icons for (carouselIndex + i) % 6 with i = 1, 2, 3, so the middle one
        // is carouselIndex + 2. Index 4 gives 0, and index 3 gives 5, the random choice.
        return (carouselIndex + 2) % 6;
    }

    /**
     * Acts on the carousel's middle entry. Value 5 draws a random category and a random unlocked
     * game, then jumps straight to the difficulty step; returnStep 2 makes back reopen the
     * carousel. Any other value becomes the category and leads to its game list, with returnStep
     * 10.
     */
    static final void chooseCarouselGame() {
        int choice;
        if ((choice = centeredCategory()) == 5) {
            returnStep = 2;
            // Masking with 0xffff keeps the random value non-negative before the modulo, giving
            // 0..4.
            GameEngine.category = (GameEngine.random.nextInt() & 0xffff) % 5;
            // Save int 691 holds four unlock bits per category. For category 1 and a saved value
            // of 0x30 the nibble is 3, so games 0 and 1 are open.
            int unlocked = GameEngine.getSaveInt(691) >> GameEngine.category * 4 & 0xf;
            // Redraws until it hits an unlocked bit, so the chosen category needs at least one
            // unlocked game for the loop to end.
            do {
                GameEngine.gameIndex = (GameEngine.random.nextInt() & 0xffff) % 4;
            } while ((unlocked & 1 << GameEngine.gameIndex) == 0);
            // tempStrings[1] takes the random-pick label, and tempInts[2] = 1 marks the pick as
            // random.
            GameEngine.tempStrings[1] = GameEngine.texts[79];
            GameEngine.tempInts[2] = 1;
            selectedGameState = 15 + GameEngine.category * 4 + GameEngine.gameIndex;
            GameEngine.nextStep = 12;
        } else {
            returnStep = 10;
            GameEngine.category = choice;
            GameEngine.tempInts[2] = 0;
            GameEngine.nextStep = 10;
        }
        updateBackgroundSprites();
    }

    /**
     * Begins the five-game daily test. testIndex -1 makes testIntroScreen show its introduction
     * first. sessionType 0 and the dailyTest flag are set before state 101 is pushed.
     */
    static final void startDailyTest() {
        GameEngine.dailyTest = true;
        testIndex = -1;
        GameEngine.sessionType = 0;
        GameEngine.pushState(101, false);
        GameEngine.nextState();
    }

    /**
     * Draws count rows of game buttons, 30 pixels apart from y, labelled from tempStrings[4+i].
     * The selected row uses buttonStyle and the others style 5. Rows whose bit is clear in
     * GameEngine.menuMask get lock frame 30 at the right edge.
     */
    static final void drawGameList(int y, int buttonStyle, int count) {
        int offset = 0;
        GameEngine.fonts[0].setPalette(6);
        for (int i = 0; i < count; i++) {
            if (i == GameEngine.menuSelection) {
                GameEngine.drawButton(200, y + 2 + 1, buttonStyle, true);
            } else {
                GameEngine.drawButton(200, y + 2 + 1, 5, false);
            }
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i], 95, y + 8 + 1, 20);
            if ((GameEngine.menuMask & 1 << i) != 1 << i) {
                GameEngine.sprites[0].paintFrame(GameEngine.graphics, 30, 295, y + 2 - 3, 0, 0, 0);
            }
            y += 30;
        }
    }

    /**
     * Main menu and play-selection flow as a step machine. Steps 0 and 1 build and run the main
     * list, 14 shows the greeting and 15 starts the daily-test path. Steps 4 and 5 offer a tested
     * player's two choices, and 6 and 7 choose between the category carousel and the two modes.
     * Steps 2 and 3 run that selector, 8 and 9 list a mode's games, and 10 and 11 list a
     * category's games. Steps 12 and 13 pick the difficulty and start the game.
     */
    public static final void mainMenuScreen(int event) {
        if (event == 0) {
            GameEngine.gamePaused = false;
            GameEngine.bgSprites[0].setPalette(0);
            // tempInts[0] is the first row of the scrolling list, tempInts[1] the greeting's
            // one-shot flag and tempInts[2] the random-pick mark. tempStrings holds menu labels
            // from slot 4.
            GameEngine.tempInts = new int[3];
            GameEngine.tempStrings = new String[14];
            GameEngine.nextStep = 0;
            // Category 6 means no category; paint maps it to background 0.
            GameEngine.category = 6;
            lastScreen = 6;
            GameEngine.setSoftKeys(-5, -3);
            GameEngine.updateClock();
            GameEngine.gameActive = false;
            GameEngine.resetDialog();
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            // Dialog buttons and area are built once here; later steps only change the dialog's
            // text.
            GameEngine.addDialogButton(0, 1);
            GameEngine.addDialogButton(3, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.setDialogFont(GameEngine.fonts[0], 10);
            GameEngine.dailyTest = false;
            GameEngine.playMode = 0;
            GameEngine.modeSession = false;
            greetingShown = false;
        }
        if (event == 1) {
            // A step requested in the previous update takes effect now.
            GameEngine.step = GameEngine.nextStep;
            GameEngine.updateDialog();
            GameEngine.updateSoftKeys();
            switch (GameEngine.step) {
                case 0:
                    {
                        GameEngine.setSoftKeys(-5, -3);
                        // Latest overall score. Session records are six bytes each from offset
                        // 631, record n at 631 + n*6, with the overall score in the last byte.
                        // Save byte 685 holds the newest record's number, so with 685 at 3 the
                        // byte read is 654.
                        GameEngine.lastScore = GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5];
                        int offset = 0;
                        // 2041 differs from 2047 only in bits 1 and 2, so those two rows stay
                        // disabled until save byte 809 becomes 1. testResultScreen sets that byte
                        // when the first test ends.
                        int enabledMask = 2041;
                        if (GameEngine.getSaveByte(809) == 1) {
                            enabledMask = 2047;
                        }
                        // Eight rows when IgpBridge can add its entry, seven otherwise.
                        GameEngine.setupMenu(0, 8 - (IgpBridge.isAvailable() ? 0 : 1), 0, enabledMask);
                        int itemIndex = 0;
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[20];
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[25];
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[26];
                        // At most one extra row, its label chosen by the bridge's menu entry type
                        // 0, 1 or 2.
                        if (IgpBridge.isAvailable()) {
                            if (IgpBridge.getMenuEntryType() == 2) {
                                System.out.println("MENU_MORE_GAMES_AND_FREE_CHAT");
                                GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[326];
                            }
                            if (IgpBridge.getMenuEntryType() == 0) {
                                System.out.println("MENU_MORE_GAMES");
                                GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[328];
                            }
                            if (IgpBridge.getMenuEntryType() == 1) {
                                System.out.println("MENU_FREE_CHAT");
                                GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[327];
                            }
                        }
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[29];
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[30];
                        GameEngine.tempStrings[4 + itemIndex++] = GameEngine.texts[34];
                        GameEngine.tempStrings[4 + itemIndex] = GameEngine.texts[306];
                        // Label used for locked games in step 10.
                        GameEngine.tempStrings[2] = GameEngine.texts[340];
                        // The scrolling list starts at row 2; rows 0 and 1 are the two large
                        // buttons.
                        GameEngine.tempInts[0] = 2;
                        GameEngine.showDialog(false);
                        // returnMode 2 means a profile edit started from options has just
                        // finished, so the options state is reopened; paint is suppressed while
                        // returnMode is positive.
                        if (GameEngine.returnMode == 2) {
                            GameEngine.enterState(12);
                        } else if (GameEngine.showGreeting && GameEngine.saveBytes[732] == 0) {
                            GameEngine.nextStep = 14;
                            GameEngine.tempStrings[3] = GameEngine.buildGreeting();
                            GameEngine.tempInts[1] = 0;
                            GameEngine.showGreeting = false;
                        } else {
                            GameEngine.nextStep = 1;
                        }
                        GameEngine.menuTimer = 0;
                        break;
                    }
                case 1:
                    {
                        int selection = GameEngine.menuSelection;
                        int shift = 0;
                        // Without the bridge row, visible rows from 3 onward shift by one so item
                        // numbers stay fixed: visible row 3 means item 4.
                        if (!IgpBridge.isAvailable() && selection >= 3) {
                            shift = 1;
                        }
                        int item = selection + shift;
                        // An answer from the confirmation overlay is handled first and uses up the
                        // update. Only item 7 acts on it, and only a confirming answer (2) clears
                        // bit 0 of runFlags and stops the sound.
                        if (pendingResult > 0) {
                            if (item == 7) {
                                exitSelected = false;
                            }
                            if (pendingResult == 2 && item == 7) {
                                GameEngine.runFlags &= ~1;
                                GameEngine.stopSound();
                            }
                            pendingResult = 0;
                            GameEngine.setSoftKeys(-5, -3);
                            break;
                        }
                        if (GameEngine.isSelectConfirmed()) {
                            // Item 3 is the only one that plays no click here.
                            if (item != 3) {
                                GameEngine.playSound(3);
                            }
                            if (item == 0) {
                                // Once the first test is done, play opens the two-choice menu of
                                // step 4.
                                if (GameEngine.getSaveByte(809) == 1) {
                                    GameEngine.nextStep = 4;
                                    break;
                                }
                                // The profile is complete when the name (save string 7) is
                                // non-empty, save byte 13 is not 2 and the year at save short 14
                                // is not 1900. Then the daily test starts directly; otherwise step
                                // 15 sends the player to fill it in.
                                if (GameEngine.getSaveString(7).length() != 0 && GameEngine.getSaveByte(13) != 2
                                        && GameEngine.getSaveShort(14) != 1900) {
                                    startDailyTest();
                                    break;
                                }
                                GameEngine.nextStep = 15;
                                GameEngine.menuTimer = 0;
                                GameEngine.setSoftKeys(-5, -5);
                                break;
                            }
                            if (item == 1) {
                                GameEngine.sessionType = 1;
                                GameEngine.nextStep = 6;
                                break;
                            }
                            if (item == 2) {
                                GameEngine.enterState(1000);
                                break;
                            }
                            if (item == 3) {
                                // Clears save byte 18, the flag that makes row 3's icon blink, and
                                // saves before leaving through states 56 and 6.
                                GameEngine.setSaveByte(18, 0);
                                GameEngine.writeSave(true);
                                GameEngine.pushState(56, false);
                                GameEngine.pushState(6, true);
                                GameEngine.nextState();
                                break;
                            }
                            if (item == 4) {
                                GameEngine.enterState(12);
                                GameEngine.menuTimer = 0;
                                break;
                            }
                            if (item == 5) {
                                GameEngine.enterState(11);
                                break;
                            }
                            if (item == 6) {
                                GameEngine.enterState(10);
                                break;
                            }
                            if (item == 7) {
                                // Opens the confirmation overlay with text 307; the answer comes
                                // back through pendingResult in step 1.
                                exitSelected = true;
                                pendingScreen = 307;
                                GameEngine.enterState(41);
                            }
                        }
                        break;
                    }
                case 2:
                    // The selector always opens on category 0's background with the second mode
                    // highlighted.
                    GameEngine.category = 0;
                    updateBackgroundSprites();
                    modeASelected = false;
                    GameEngine.menuTimer = 0;
                    GameEngine.showDialog(true);
                    if (randomMode) {
                        GameEngine.setDialogText("", GameEngine.texts[621]);
                    } else if (modeASelected) {
                        GameEngine.setDialogText("", GameEngine.texts[622]);
                    } else {
                        GameEngine.setDialogText("", GameEngine.texts[623]);
                    }
                    GameEngine.nextStep = 3;
                    GameEngine.setSoftKeys(-2, -3);
                    // Availability is re-read on each entry, from save bytes 695 and 696.
                    modeAAvailable = GameEngine.getSaveByte(695);
                    modeBAvailable = GameEngine.getSaveByte(696);
                    GameEngine.menuTimer = 0;
                    break;
                case 3:
                    // playMode follows the current selection on every update: 0 for the carousel,
                    // 1 or 2 for the two modes.
                    if (randomMode) {
                        GameEngine.playMode = 0;
                    } else {
                        GameEngine.playMode = modeASelected ? 1 : 2;
                    }
                    // Soft key 1 goes back to the carousel-or-modes choice.
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 6;
                        break;
                    }
                    if (randomMode) {
                        // One key mask turns the carousel forward and the other back, both
                        // wrapping through 0..5. The icons start 47 pixels off and then slide into
                        // place.
                        if ((GameEngine.keysPressed & 0x10040) != 0) {
                            if (++carouselIndex > 5) {
                                carouselIndex = 0;
                            }
                            carouselOffset = 47;
                            GameEngine.playSound(1);
                        } else if ((GameEngine.keysPressed & 0x8010) != 0) {
                            carouselOffset = -47;
                            if (--carouselIndex < 0) {
                                carouselIndex = 5;
                            }
                            GameEngine.playSound(1);
                        } else {
                            // Eases the offset toward 0. Halving alone would stop at -1, because
                            // >> rounds down on negatives, so negatives get +1. From 47: 23, 11,
                            // 5, 2, 1, 0. From -47: -23, -11, -5, -2, 0.
                            carouselOffset >>= 1;
                            if (carouselOffset < 0) {
                                carouselOffset++;
                            }
                        }
                        // Confirm is key mask 0x40020 or soft key result 2.
                        if ((GameEngine.keysPressed & 0x40020) == 0 && GameEngine.softKeyResult != 2) {
                            break;
                        }
                        GameEngine.playSound(3);
                        chooseCarouselGame();
                        break;
                    }
                    // A mode can be highlighted only when its availability mask is non-zero.
                    if ((GameEngine.keysPressed & 0x8010) != 0 && modeAAvailable != 0) {
                        GameEngine.playSound(1);
                        modeASelected = true;
                        GameEngine.setDialogText("", GameEngine.texts[622]);
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x10040) != 0 && modeBAvailable != 0) {
                        GameEngine.playSound(1);
                        modeASelected = false;
                        GameEngine.setDialogText("", GameEngine.texts[623]);
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x40020) == 0 && GameEngine.softKeyResult != 2) {
                        break;
                    }
                    // selectedGames keeps array identity, which step 8 uses to pick the matching
                    // availability mask.
                    if (modeASelected) {
                        selectedGames = modeAGames;
                    } else {
                        selectedGames = modeBGames;
                    }
                    GameEngine.nextStep = 8;
                    GameEngine.playSound(3);
                    break;
                case 4:
                    {
                        // Two large buttons. The paint for steps 4 to 7 swaps the dialog text
                        // according to the selection.
                        GameEngine.setupMenu(0, 2, 0, 255);
                        GameEngine.tempStrings[4] = GameEngine.texts[649];
                        GameEngine.tempStrings[5] = GameEngine.texts[650];
                        GameEngine.menuTimer = 0;
                        GameEngine.showDialog(true);
                        GameEngine.setDialogTextStart(30, 390);
                        GameEngine.setDialogText("", GameEngine.texts[648]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.nextStep = 5;
                        GameEngine.playMode = 0;
                        byte historyIndex = GameEngine.getSaveByte(715);
                        // + binds before >>, so the two history bytes are averaged: 40 and 60 give
                        // 100 - 50 = 50.
                        brainScore = 100 - (GameEngine.getSaveByte(697 + historyIndex)
                                + GameEngine.getSaveByte(706 + historyIndex) >> 1);
                        GameEngine.menuTimer = 0;
                        break;
                    }
                case 5:
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.playSound(3);
                        // Pauses half a second when sound is on, before the fade starts.
                        if (GameEngine.soundOn) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        int selection;
                        if ((selection = GameEngine.menuSelection) == 0) {
                            GameEngine.sessionType = 0;
                            // Category -1 before the category session. nextCategoryScreen
                            // increments the category on init, so from -1 it would reach 0.
                            GameEngine.category = -1;
                            GameEngine.setFade(1, 60);
                            GameEngine.pushState(7, false);
                            GameEngine.nextState();
                            break;
                        }
                        GameEngine.sessionType = 0;
                        // Starts the six-game training. trainingIndex -1 makes the first
                        // trainingStepScreen read pair 0. The two mode accumulators (save ints 717
                        // and 722, save bytes 716 and 721) are zeroed for modeResultScreen to
                        // average later.
                        trainingIndex = -1;
                        GameEngine.setFade(1, 60);
                        GameEngine.modeSession = true;
                        GameEngine.setSaveInt(717, 0);
                        GameEngine.setSaveByte(716, 0);
                        GameEngine.setSaveInt(722, 0);
                        GameEngine.setSaveByte(721, 0);
                        GameEngine.pushState(100, true);
                        GameEngine.nextState();
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 0;
                    }
                    break;
                case 6:
                    GameEngine.setupMenu(0, 2, 0, 255);
                    GameEngine.tempStrings[4] = GameEngine.texts[617];
                    GameEngine.tempStrings[5] = GameEngine.texts[618];
                    GameEngine.showDialog(true);
                    GameEngine.setDialogTextStart(30, 390);
                    GameEngine.setDialogText("", GameEngine.texts[648]);
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.nextStep = 7;
                    GameEngine.playMode = 0;
                    GameEngine.menuTimer = 0;
                    break;
                case 7:
                    if (GameEngine.isSelectConfirmed()) {
                        randomMode = GameEngine.menuSelection == 0;
                        GameEngine.nextStep = 2;
                        GameEngine.playSound(3);
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 0;
                    }
                    break;
                case 8:
                    {
                        GameEngine.nextStep = 8;
                        // Each bit of the chosen mode's availability enables one of its three
                        // games.
                        int mask = selectedGames == modeAGames ? modeAAvailable : modeBAvailable;
                        GameEngine.setupMenu(0, selectedGames.length, 0, mask);
                        for (int i = 0; i < selectedGames.length; i++) {
                            // A game name's text index is its state id minus 15.
                            GameEngine.tempStrings[4 + i] = GameEngine.texts[0 + (selectedGames[i] - 15)];
                        }
                        GameEngine.showDialog(true);
                        GameEngine.setDialogTextStart(30, 390);
                        GameEngine.setDialogText("", GameEngine.texts[76]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.category = 0;
                        updateBackgroundSprites();
                        GameEngine.nextStep = 9;
                        GameEngine.menuTimer = 0;
                        break;
                    }
                case 9:
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.playSound(3);
                        int selection = GameEngine.menuSelection;
                        GameEngine.nextStep = 12;
                        // Category and game index come from the state id: 33 gives category 4 and
                        // game (33 - 15) % 4 = 2.
                        GameEngine.category = categoryOfState(selectedGames[selection]);
                        selectedGameState = selectedGames[selection];
                        GameEngine.gameIndex = (selectedGameState - 15) % 4;
                        updateBackgroundSprites();
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 2;
                    }
                    break;
                case 10:
                    {
                        // Unlock nibble of the current category, four bits taken from save int
                        // 691. Locked rows keep the placeholder label.
                        int unlocked = GameEngine.getSaveInt(691) >> GameEngine.category * 4 & 0xf;
                        GameEngine.setupMenu(0, 4, 0, unlocked);
                        GameEngine.tempStrings[4] = GameEngine.tempStrings[2];
                        GameEngine.tempStrings[5] = GameEngine.tempStrings[2];
                        GameEngine.tempStrings[6] = GameEngine.tempStrings[2];
                        GameEngine.tempStrings[7] = GameEngine.tempStrings[2];
                        if ((unlocked & 1) != 0) {
                            GameEngine.tempStrings[4] = GameEngine.texts[GameEngine.category * 4 + 0];
                        }
                        if ((unlocked & 2) != 0) {
                            GameEngine.tempStrings[5] = GameEngine.texts[GameEngine.category * 4 + 0 + 1];
                        }
                        if ((unlocked & 4) != 0) {
                            GameEngine.tempStrings[6] = GameEngine.texts[GameEngine.category * 4 + 0 + 2];
                        }
                        if ((unlocked & 8) != 0) {
                            GameEngine.tempStrings[7] = GameEngine.texts[GameEngine.category * 4 + 0 + 3];
                        }
                        GameEngine.showDialog(true);
                        GameEngine.setDialogTextStart(30, 390);
                        // Text 76 when games 0 to 2 are all unlocked, else text 184.
                        GameEngine.setDialogText("", GameEngine.texts[(unlocked & 7) == 7 ? 76 : 184]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.nextStep = 11;
                        GameEngine.menuTimer = 0;
                        break;
                    }
                case 11:
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.playSound(3);
                        GameEngine.gameIndex = GameEngine.menuSelection;
                        GameEngine.tempStrings[1] = GameEngine.tempStrings[4 + GameEngine.gameIndex];
                        // State id from category and row; category 3, row 1 gives 28.
                        selectedGameState = 15 + GameEngine.category * 4 + GameEngine.gameIndex;
                        GameEngine.nextStep = 12;
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 2;
                    }
                    break;
                case 12:
                    GameEngine.setupMenu(0, 3, 0, 255);
                    GameEngine.tempStrings[4] = GameEngine.texts[80];
                    GameEngine.tempStrings[5] = GameEngine.texts[81];
                    GameEngine.tempStrings[6] = GameEngine.texts[82];
                    GameEngine.showDialog(true);
                    GameEngine.setDialogTextEnd(30, 390);
                    GameEngine.setDialogText("", GameEngine.texts[78]);
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.nextStep = 13;
                    GameEngine.menuTimer = 0;
                    break;
                case 13:
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.setFade(1, 90);
                        // Difficulty is the row, 0..2. It also indexes the record table read when
                        // these rows are drawn.
                        GameEngine.difficulty = GameEngine.menuSelection;
                        GameEngine.pushState(selectedGameState, true);
                        GameEngine.pushState(13, true);
                        GameEngine.pushState(6, true);
                        GameEngine.nextState();
                        GameEngine.playSound(3);
                        if (GameEngine.soundOn) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        // In random mode back returns to the carousel or the category list;
                        // otherwise it returns to the mode's game list.
                        if (randomMode) {
                            GameEngine.nextStep = returnStep;
                            break;
                        }
                        GameEngine.nextStep = 8;
                    }
                    break;
                case 14:
                    // tempInts[1] makes the dialog set up only on the first update of this step.
                    if (GameEngine.tempInts[1] == 0) {
                        GameEngine.showDialog(true);
                        if (GameEngine.getSaveByte(809) == 1) {
                            GameEngine.setDialogText("", GameEngine.tempStrings[3]);
                        } else {
                            GameEngine.setDialogText("", GameEngine.texts[646]);
                        }
                        GameEngine.setDialogTextStart(30, 640);
                        GameEngine.setDialogTextEnd(30, 390);
                        GameEngine.tempInts[1]++;
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        // Players who have not taken the test see a second text on their first
                        // key. The next key closes the greeting.
                        if (GameEngine.getSaveByte(809) != 1 && !greetingShown) {
                            GameEngine.setDialogText("", GameEngine.texts[647]);
                            greetingShown = true;
                            break;
                        }
                        GameEngine.showDialog(false);
                        GameEngine.nextStep = 1;
                    }
                    break;
                case 15:
                    // After starting the test, nextStep is set by the first missing profile field,
                    // using localCricket's step numbers: 0 name, 2 gender, 4 birth date.
                    startDailyTest();
                    if (GameEngine.getSaveString(7).length() == 0) {
                        GameEngine.nextStep = 0;
                    } else if (GameEngine.getSaveByte(13) == 2) {
                        GameEngine.nextStep = 2;
                    } else if (GameEngine.getSaveShort(14) == 1900) {
                        GameEngine.nextStep = 4;
                    }
                    savedStep = -2;
                    break;
                default:
                    break;
            }
        }
        // Nothing is drawn while returnMode is positive or on step 15.
        if (event == 2 && GameEngine.returnMode <= 0) {
            if (GameEngine.step == 15) {
                return;
            }
            if (!IgpBridge.isAvailable() && GameEngine.step == 0) {
                // Seven rows when the bridge row is absent, matching the count given to setupMenu.
                GameEngine.menuCount = 7;
            }
            int count = GameEngine.menuCount;
            int selection = GameEngine.menuSelection;
            int offset = 0;
            int backgroundCategory;
            // The background follows a real category; -1, 5 and 6 use category 0.
            if (GameEngine.category >= 0 && GameEngine.category != 5 && GameEngine.category != 6) {
                backgroundCategory = GameEngine.category;
            } else {
                backgroundCategory = 0;
            }
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.drawHeader(backgroundCategory, false);
            // Gradient clipped to the area below the 25-pixel header.
            GameEngine.graphics.setClip(0, 25, 320, 455);
            updateBackgroundSprites();
            fillGradient(GameEngine.graphics, GameEngine.gradientColor1, GameEngine.gradientColor2, 0, 480, 0);
            GameEngine.graphics.setClip(0, 0, 320, 480);
            int offsetY = 0;
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.clockText, 318, 8, 24);
            switch (GameEngine.step) {
                case 0:
                case 1:
                case 14:
                    {
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[10].setPalette(0);
                        int y = 46;
                        if (selection == 0) {
                            GameEngine.drawLargeButton(160, 46, 0, true);
                        } else {
                            GameEngine.drawLargeButton(160, 46, 5, false);
                        }
                        // Horizontal nudge of the first button's label by language: -5 by default,
                        // +5 for languages 2 and 3, -15 for language 1.
                        int textShift = -5;
                        if (GameEngine.language == 3 || GameEngine.language == 2) {
                            textShift = 5;
                        }
                        if (GameEngine.language == 1) {
                            textShift = -15;
                        }
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4], 217 + textShift,
                                67, 3);
                        // Badge flag set when save byte 804 is not today's day.
                        scoreChanged = GameEngine.currentDay != GameEngine.getSaveByte(804);
                        GameEngine.smallBadge = true;
                        GameEngine.drawScoreBadge(55, 54, GameEngine.lastScore, scoreChanged);
                        GameEngine.smallBadge = false;
                        y += 77;
                        if (selection == 1) {
                            GameEngine.drawLargeButton(160, 123, 0, true);
                        } else {
                            GameEngine.drawLargeButton(160, 123, 5, false);
                        }
                        int padding = 0;
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[5], 121, 143, 3);
                        GameEngine.sprites[0].paintFrame(GameEngine.graphics, 17, 240, 116, 0, 0, 0);
                        // Lock on the second large button until the first test is done.
                        if (GameEngine.getSaveByte(809) == 0) {
                            GameEngine.sprites[0].paintFrame(GameEngine.graphics, 30, 35, 130, 0, 0, 0);
                        }
                        // Keeps the selection inside a six-row window starting at tempInts[0],
                        // which never starts above row 2. Selecting row 8 with the window at 2
                        // moves it to 3. Moving back above the window's first row pulls the
                        // window's start up to that row.
                        if (selection >= 2) {
                            if (selection >= GameEngine.tempInts[0] + 6) {
                                GameEngine.tempInts[0] = selection - 6 + 1;
                            } else if (selection < GameEngine.tempInts[0]) {
                                GameEngine.tempInts[0] = selection < 2 ? 2 : selection;
                            }
                        } else {
                            GameEngine.tempInts[0] = 2;
                        }
                        y += 83;
                        y += 3;
                        if (!IgpBridge.isAvailable()) {
                            visibleItems = 5;
                        } else {
                            visibleItems = 6;
                        }
                        for (int i = GameEngine.tempInts[0]; i < GameEngine.tempInts[0] + visibleItems; i++) {
                            // A list row is highlighted only while no exit confirmation is
                            // pending.
                            if (selection >= 2 && i == selection && !exitSelected) {
                                GameEngine.drawButton(160, y, 0, true);
                            } else {
                                GameEngine.drawButton(160, y, 5, false);
                            }
                            int iconX = 0;
                            int iconY = 0;
                            // When available, row 3 is the bridge row. It uses palette 10 and,
                            // while save byte 18 is 1, shows an icon that is on for 4 frames out
                            // of every 8.
                            if (i == 3) {
                                if (IgpBridge.isAvailable()) {
                                    GameEngine.fonts[0].setPalette(10);
                                } else {
                                    GameEngine.fonts[0].setPalette(6);
                                }
                            } else {
                                GameEngine.fonts[0].setPalette(6);
                            }
                            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i], 160,
                                    y + 5 + 0, 17);
                            if (i == 3 && IgpBridge.isAvailable() && GameEngine.getSaveByte(18) == 1
                                    && GameEngine.frameCount % 8 < 4) {
                                GameEngine.sprites[1].paintFrame(GameEngine.graphics, 0, 4, y + 4, 0, 0, 0);
                            }
                            // Row 2 shows a lock until the first test is done.
                            if (GameEngine.getSaveByte(809) == 0 && i == 2) {
                                GameEngine.sprites[0].paintFrame(GameEngine.graphics, 30, 260, y + 2 - 5, 0, 0, 0);
                            }
                            y += 41;
                        }
                        // Arrows appear once the selection is in the scrolling list; the down
                        // arrow only while rows remain below.
                        if (selection == GameEngine.tempInts[0]) {
                            GameEngine.drawArrow(GameEngine.fonts[10], 0, 160, 200, 0, -1, 8);
                            if (selection < count - 1) {
                                GameEngine.drawArrow(GameEngine.fonts[10], 1, 160, y - 5 + 3 - 1, 0, 1, 8);
                            }
                        } else if (selection > GameEngine.tempInts[0]) {
                            GameEngine.drawArrow(GameEngine.fonts[10], 0, 160, 200, 0, -1, 8);
                            if (selection < count - 1) {
                                GameEngine.drawArrow(GameEngine.fonts[10], 1, 160, y - 5 + 3 - 1, 0, 1, 8);
                            }
                        }
                        GameEngine.graphics.setClip(0, 0, 320, 480);
                        break;
                    }
                case 2:
                case 3:
                    if (randomMode) {
                        // Carousel mode draws a band, three category icons 46 pixels apart shifted
                        // by carouselOffset, side arrows, and a blinking frame around the middle
                        // icon at x 139.
                        drawBand(9283295, 68, 86, false);
                    }
                    if (randomMode) {
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[617], 160, 72, 17);
                        int padding = 0;
                        for (int i = 1; i < 4; i++) {
                            // With i from 1 to 3 the icons sit at x 94, 140 and 186 before the
                            // offset; the middle one is centeredCategory.
                            GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + (carouselIndex + i) % 6,
                                    45 + 46 * i + 3 + carouselOffset, 102, 0, 0, 0);
                        }
                        GameEngine.drawArrow(GameEngine.fonts[10], 3, 32, 114, 1, 0, 8);
                        GameEngine.drawArrow(GameEngine.fonts[10], 2, 288, 114, -1, 0, 8);
                        if (randomMode && GameEngine.blinkCount % 20 < 10) {
                            GameEngine.drawHighlight(139, 102, 40, 26, 2, 15658734);
                        }
                        if (randomMode) {
                            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[63 + carouselIndex + 2],
                                    160, 140, 17);
                        }
                    } else {
                        // Mode selector: two icons at x 118 and 164, a blinking frame on the
                        // selected one, and a lock over any mode whose mask is 0.
                        drawBandRange(9283295, 0, 320, 67, 85, false);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[618], 160, 71, 17);
                        for (int i = 0; i < 2; i++) {
                            int x = 118 + 46 * i;
                            int padding = 0;
                            GameEngine.sprites[0].paintFrame(GameEngine.graphics, 15 + i, x, 104, 0, 0, 0);
                            if (!randomMode && (i == 0 && modeASelected || i == 1 && !modeASelected)
                                    && GameEngine.blinkCount % 20 < 10) {
                                GameEngine.drawHighlight(x - 1, 104, 40, 26, 2, 15658734);
                            }
                            int available;
                            if ((available = i == 0 ? modeAAvailable : modeBAvailable) == 0) {
                                GameEngine.sprites[0].paintFrame(GameEngine.graphics, 30, x, 104, 0, 0, 0);
                            }
                        }
                        GameEngine.fonts[0].drawString(GameEngine.graphics,
                                modeASelected ? GameEngine.texts[619] : GameEngine.texts[620], 160, 139, 17);
                    }
                    GameEngine.setSoftKeys(-2, -3);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    {
                        int y = 36;
                        GameEngine.dialogOverlay = true;
                        // On steps 4 to 7 the dialog text follows the highlighted option;
                        // dialogOverlay is raised only around these calls.
                        switch (selection) {
                            case 0:
                                GameEngine.setDialogText("", GameEngine.texts[651]);
                                break;
                            case 1:
                                GameEngine.setDialogText("", GameEngine.texts[652]);
                                break;
                            default:
                                break;
                        }
                        GameEngine.dialogOverlay = false;
                        for (int i = 0; i < count; i++) {
                            if (i == selection) {
                                GameEngine.drawLargeButton(160, y + 2 + 1, 0, true);
                            } else {
                                GameEngine.drawLargeButton(160, y + 2 + 1, 5, false);
                            }
                            int textX = 160;
                            int textY = y + 16 + 3;
                            int anchor = 1;
                            // On step 5 the first button carries the score badge with its label
                            // moved right, and the second carries the brain-score gauge with its
                            // label moved left.
                            if (GameEngine.step == 5) {
                                if (i == 0) {
                                    GameEngine.smallBadge = true;
                                    GameEngine.drawScoreBadge(55, 54, GameEngine.lastScore, true);
                                    GameEngine.smallBadge = false;
                                    textX = 290;
                                    anchor = 8;
                                } else if (i == 1) {
                                    drawGauge(GameEngine.sprites[2], 250, 130, brainScore, false);
                                    textX = 30;
                                    anchor = 4;
                                }
                            }
                            int fullAnchor = anchor | 0x10;
                            int shift = 0;
                            if (i == 0 && (GameEngine.language == 4 || GameEngine.language == 1
                                    || GameEngine.language == 6 || GameEngine.language == 3
                                    || GameEngine.language == 5) && GameEngine.step == 5) {
                                shift = 15;
                            }
                            if (GameEngine.step == 5) {
                                if (i == 0) {
                                    shift = -25;
                                } else {
                                    shift = 25;
                                }
                            }
                            GameEngine.fonts[0].setPalette(6);
                            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i],
                                    textX + shift + 0, textY, fullAnchor);
                            y += 59;
                        }
                        break;
                    }
                // The mode game list uses button style 0.
                case 8:
                case 9:
                    drawGameList(36, 0, count);
                    break;
                case 10:
                case 11:
                    GameEngine.graphics.setClip(0, 0, 320, 480);
                    // The category game list shows the category icon and uses the category's
                    // button style.
                    GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + GameEngine.category, 25, 88, 0, 0, 0);
                    drawGameList(36, GameEngine.category, count);
                    break;
                case 12:
                case 13:
                    {
                        GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + GameEngine.category, 140, 33, 0, 0,
                                0);
                        // The chosen game's name sits above the difficulty rows.
                        int gameTextIndex = selectedGameState - 15;
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[0 + gameTextIndex], 160,
                                68, 17);
                        int y = 94;
                        GameEngine.fonts[0].setPalette(6);
                        for (int i = 0; i < count; i++) {
                            if (i == selection) {
                                GameEngine.drawColoredButton(160, y + 2 + 1, GameEngine.category, true);
                            } else {
                                GameEngine.drawColoredButton(160, y + 2 + 1, 5, false);
                            }
                            int textY = y + 8 + 3 - 3;
                            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i], 95,
                                    textY, 20);
                            // Records are four-byte ints from save offset 391, three difficulties
                            // per game and four games per category. Category 1, game 2, difficulty
                            // 0 reads offset 391 + (12 + 6 + 0) * 4 = 463.
                            int record = GameEngine.getSaveInt(391
                                    + (GameEngine.category * 4 * 3 + GameEngine.gameIndex * 3 + i) * 4);
                            int padding = 0;
                            GameEngine.fonts[0].drawNumber(GameEngine.graphics, record, 225, textY, 24);
                            y += 30;
                        }
                        break;
                    }
                default:
                    break;
            }
            GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            GameEngine.drawFrameOverlay();
        }
    }

    /**
     * Pause overlay over the running game, seven rows. Row 0 resumes. Rows 1, 2 and 6 go through
     * the localTransi confirmation with texts 309, 308 and 307. Rows 3 and 4 toggle sound and
     * vibration, and row 5 opens state 10. isMiniMenu stays set while the menu is open, so the
     * browsers opened from here use their overlay layout.
     */
    public static final void pauseMenuScreen(int event) {
        if (event == 0) {
            // Sound stops as the pause opens.
            GameEngine.stopSound();
            GameEngine.setupMenu(0, 7, 0, 255);
            pauseItems = new String[7];
            pauseItems[0] = GameEngine.texts[31];
            pauseItems[1] = GameEngine.texts[33];
            pauseItems[2] = GameEngine.texts[32];
            pauseItems[3] = GameEngine.texts[41];
            pauseItems[4] = GameEngine.texts[40];
            pauseItems[5] = GameEngine.texts[34];
            pauseItems[6] = GameEngine.texts[306];
            isMiniMenu = true;
        }
        if (event == 1) {
            GameEngine.setSoftKeys(-2, -3);
            GameEngine.updateSoftKeys();
            int resume = 0;
            if (GameEngine.softKeyResult == 1) {
                resume = 1;
            }
            int selection = GameEngine.menuSelection;
            skipPaint = false;
            // A confirmation answer arrives on the first update after localTransi pops back, and
            // only 2 acts. Row 1 advances the state stack, row 6 clears bit 0 of runFlags, and row
            // 2 clears the stack and goes to state 6.
            if (pendingResult > 0) {
                if (pendingResult == 2) {
                    if (selection == 1) {
                        GameEngine.nextState();
                        GameEngine.setSoftKeys(-5, -5);
                    } else if (selection == 6) {
                        GameEngine.runFlags &= ~1;
                        GameEngine.setSoftKeys(-5, -5);
                    } else if (selection == 2) {
                        GameEngine.category = 0;
                        GameEngine.clearStateStack();
                        GameEngine.pushState(6, true);
                        GameEngine.nextState();
                        GameEngine.setSoftKeys(-5, -5);
                    }
                    // Suppresses the next paint, which would otherwise draw the pause menu over
                    // the state just entered.
                    skipPaint = true;
                }
                pendingResult = 0;
            } else if (GameEngine.isSelectConfirmed()) {
                if (selection == 0) {
                    resume = 1;
                } else if (selection == 2) {
                    // -1 forces the menu background to be rebuilt after leaving.
                    lastBackgroundCategory = -1;
                    pendingScreen = 308;
                    GameEngine.enterState(41);
                } else if (selection == 1) {
                    pendingScreen = 309;
                    GameEngine.enterState(41);
                } else if (selection == 3) {
                    // Turning sound on plays sound 13 as a sample, with isMiniMenu lowered only
                    // for that call.
                    GameEngine.soundOn = !GameEngine.soundOn;
                    if (!GameEngine.soundOn) {
                        GameEngine.stopSound();
                    } else {
                        isMiniMenu = false;
                        GameEngine.stopSound();
                        GameEngine.playSound(13);
                        isMiniMenu = true;
                    }
                } else if (selection == 4) {
                    GameEngine.vibrationOn = !GameEngine.vibrationOn;
                    if (GameEngine.vibrationOn) {
                        GameEngine.vibrate();
                    }
                } else if (selection == 5) {
                    GameEngine.enterState(10);
                } else if (selection == 6) {
                    pendingScreen = 307;
                    GameEngine.enterState(41);
                }
            }
            // Resume sets soft keys -5 and -1 and returns to the paused state.
            if (resume != 0) {
                GameEngine.setSoftKeys(-5, -1);
                GameEngine.popState();
            }
        }
        if (event == 2) {
            if (skipPaint) {
                skipPaint = false;
                return;
            }
            // No paint once the current state is already 6.
            if (GameEngine.getCurrentState() == 6) {
                return;
            }
            // The title names the paused game: the state one slot on in the 32-entry state ring,
            // minus 15, indexes its name.
            GameEngine.drawTitle(GameEngine.graphics,
                    GameEngine.texts[0 + GameEngine.stateStack[(GameEngine.stackIndex + 1) % 32] - 15]);
            GameEngine.drawGameBackground();
            GameEngine.drawGameHud();
            GameEngine.drawPanel(0, 75, 320, 330);
            if (!GameEngine.hudHidden) {
                GameEngine.drawFrameOverlay();
            }
            int selection;
            // The up arrow shows when a row above exists, the down arrow when one below exists.
            if ((selection = GameEngine.menuSelection) > 0) {
                GameEngine.drawArrow(GameEngine.fonts[10], 0, 160, 114, 0, -1, 8);
            }
            if (selection < 6) {
                GameEngine.drawArrow(GameEngine.fonts[10], 1, 160, 386, 0, 1, 8);
            }
            GameEngine.fonts[0].setPalette(6);
            // Rows 40 pixels apart from y 133; the selected row gets a 13-pixel bar in the
            // category colour.
            for (int i = 0; i < 7; i++) {
                if (i == selection) {
                    GameEngine.graphics.setColor(GameEngine.categoryColors[GameEngine.category]);
                    GameEngine.graphics.fillRect(0, 13 + 40 * i + 117 + 2, 320, 13);
                }
                if (i == 3) {
                    GameEngine.fonts[0].drawString(GameEngine.graphics, new StringBuffer().append(pauseItems[0 + i])
                            .append(GameEngine.texts[GameEngine.soundOn ? 42 : 43]).toString(), 160,
                            13 + 40 * i + 121 - 1, 17);
                } else if (i == 4) {
                    GameEngine.fonts[0].drawString(GameEngine.graphics, new StringBuffer().append(pauseItems[0 + i])
                            .append(GameEngine.texts[GameEngine.vibrationOn ? 42 : 43]).toString(), 160,
                            13 + 40 * i + 121 - 1, 17);
                } else {
                    GameEngine.fonts[0].drawString(GameEngine.graphics, pauseItems[0 + i], 160,
                            13 + 40 * i + 121 - 1, 17);
                }
            }
        }
        if (event == 3) {
            pauseItems = null;
            isMiniMenu = false;
        }
    }

    /**
     * Moves a category session on to the next category and queues one of its games. The game
     * rotates through the category's four games using a per-category counter in save bytes
     * 686..690. It is post-incremented so the next visit takes the next game: counter 5 plays game
     * 1 and leaves 6. After category 4 state 14 is queued, otherwise state 7. Before category 3 an
     * intro panel stays up until GameEngine.isIntroDone.
     */
    public static final void nextCategoryScreen(int event) {
        if (event == 0) {
            GameEngine.category++;
            if (GameEngine.category == 3) {
                // Ensures bgSprites exists and resets the gradient before the intro panel is
                // shown.
                if (GameEngine.bgSprites == null) {
                    GameEngine.bgSprites = new SpriteButton[1];
                }
                GameEngine.gradientColor1 = 12254207;
                GameEngine.gradientColor2 = 3187197;
                showIntro = true;
            }
            GameEngine.menuTimer = 0;
            GameEngine.nextStep = 5;
            GameEngine.resultMode = 0;
            GameEngine.resetDialog();
            // Same dialog layout that sessionResultScreen builds for its intro-panel steps.
            GameEngine.setDialogArea(6, 181);
            GameEngine.setDialogTextStart(70, 390);
            GameEngine.setDialogTextEnd(70, 390);
            GameEngine.addDialogButton(8, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.gameIndex = GameEngine.saveBytes[686 + GameEngine.category]++ % 4;
            GameEngine.pushState(15 + GameEngine.category * 4 + GameEngine.gameIndex, true);
            if (GameEngine.category == 4) {
                GameEngine.pushState(14, true);
            } else {
                GameEngine.pushState(7, true);
            }
        }
        if (event == 1) {
            // Only category 3 waits for the intro; the others advance at once.
            if (GameEngine.category == 3) {
                if (GameEngine.isIntroDone()) {
                    GameEngine.nextState();
                    showIntro = false;
                }
            } else {
                GameEngine.nextState();
            }
        }
        if (event == 2 && showIntro) {
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[39]);
            GameEngine.drawIntroPanel(false);
        }
    }

    /**
     * Takes the next pair from trainingSequence, sets category, game index and playMode from it,
     * and queues the game. After the sixth pair (index 5) the mode result state 140 follows;
     * otherwise state 100 brings control back here. Pair 2 is state 30 with playMode 1, which
     * gives category 3, game 3.
     */
    public static final void trainingStepScreen(int event) {
        if (event == 0) {
            trainingIndex++;
            GameEngine.gameIndex = (trainingSequence[2 * trainingIndex] - 15) % 4;
            GameEngine.category = categoryOfState(trainingSequence[2 * trainingIndex]);
            GameEngine.playMode = trainingSequence[2 * trainingIndex + 1];
            GameEngine.pushState(trainingSequence[2 * trainingIndex], true);
            if (trainingIndex == 5) {
                GameEngine.pushState(140, true);
            } else {
                GameEngine.pushState(100, true);
            }
        }
        if (event == 1) {
            GameEngine.nextState();
        }
    }

    /**
     * Same pattern for the daily test. After the fifth game (index 4) states 141 and 44 are
     * queued; earlier games queue 101 to come back.
     */
    static final void startNextTest() {
        GameEngine.setFade(0, 60);
        GameEngine.nextStep = 1;
        testIndex++;
        GameEngine.gameIndex = (testSequence[2 * testIndex] - 15) % 4;
        GameEngine.category = categoryOfState(testSequence[2 * testIndex]);
        GameEngine.sessionType = 0;
        GameEngine.playMode = testSequence[2 * testIndex + 1];
        GameEngine.pushState(testSequence[2 * testIndex], true);
        if (testIndex == 4) {
            GameEngine.pushState(141, true);
            GameEngine.pushState(44, true);
        } else {
            GameEngine.pushState(101, true);
        }
        GameEngine.nextState();
    }

    /**
     * On the first visit (testIndex -1) it builds the introduction dialog, resets
     * GameEngine.testScore and waits for any key to start game 0. Later visits start the next game
     * at once.
     */
    public static final void testIntroScreen(int event) {
        if (event == 0) {
            if (testIndex == -1) {
                GameEngine.category = 0;
                updateBackgroundSprites();
                GameEngine.resetDialog();
                GameEngine.setDialogTextStart(30, 640);
                GameEngine.setDialogTextEnd(30, 390);
                GameEngine.setDialogArea(350, 420);
                GameEngine.addDialogButton(0, 1);
                GameEngine.addDialogButton(3, 1);
                GameEngine.addDialogButton(0, 0);
                GameEngine.finishDialog();
                GameEngine.setDialogFont(GameEngine.fonts[0], 10);
                GameEngine.setDialogText("", GameEngine.texts[703]);
                GameEngine.showDialog(true);
                GameEngine.nextStep = 0;
                GameEngine.testScore = 0;
            } else {
                startNextTest();
            }
        }
        if (event == 1) {
            testTicks++;
            if (testTicks < 0) {
                testTicks = 0;
            }
            if (GameEngine.nextStep == 0) {
                GameEngine.updateDialog();
                if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                    startNextTest();
                }
            }
        }
        if (event == 2 && GameEngine.nextStep == 0) {
            GameEngine.drawTitle(GameEngine.graphics, "");
            GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            if (GameEngine.blinkCount % 20 < 10) {
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[219], 160, 200, 1);
            }
        }
    }

    /**
     * Draws a red polyline on the standard chart axes. Values map to height at 36 pixels per 20
     * units, stepping linearly in between: 50 gives 2*36 + 10*36/20 = 90, so y = 163. Points are
     * 32 pixels apart (24 * 320 / 240) from x 52, and tempInts[0..3] hold the current and previous
     * point. Once animTimer reaches 3000, the last point pulses.
     */
    static final void drawHistoryChart(int count, byte[] values, int start) {
        int offsetX = 0;
        int offsetY = 0;
        GameEngine.fonts[0].setPalette(6);
        GameEngine.drawChartAxes(54, 256, 224, 183, true, true, 7, 5, 10, 10, true, 0, 2,
                GameEngine.language == 2 ? "Z" : "T", "%");
        int padding = 0;
        GameEngine.graphics.setColor(16711680);
        int baseX = 0;
        int baseY = 0;
        byte first = values[start + 1];
        GameEngine.tempInts[1] = 253 - (0 + first / 20 * 36 + first % 20 * 36 / 20);
        GameEngine.graphics.fillArc(52, GameEngine.tempInts[1], 6, 6, 0, 360);
        GameEngine.tempInts[2] = 52;
        GameEngine.tempInts[3] = GameEngine.tempInts[1];
        for (int i = 2; i <= count; i++) {
            byte value = values[start + i];
            GameEngine.tempInts[1] = 253 - (0 + value / 20 * 36 + value % 20 * 36 / 20);
            GameEngine.tempInts[0] = 52 + (i - 1) * 24 * 320 / 240;
            if (i == count && GameEngine.animTimer >= 3000) {
                int pulse = GameEngine.blinkCount % 8;
                GameEngine.graphics.drawArc(GameEngine.tempInts[0] - (pulse >> 1), GameEngine.tempInts[1] - (pulse >> 1),
                        6 + pulse, 6 + pulse, 0, 360);
            }
            // Three parallel lines one pixel apart make a 3-pixel stroke; +3 centres them on the
            // 6-pixel dots.
            for (int line = -1; line < 2; line++) {
                GameEngine.graphics.drawLine(GameEngine.tempInts[0] + 3, GameEngine.tempInts[1] + 3 + line,
                        GameEngine.tempInts[2] + 3, GameEngine.tempInts[3] + 3 + line);
            }
            GameEngine.graphics.fillArc(GameEngine.tempInts[0], GameEngine.tempInts[1], 6, 6, 0, 360);
            GameEngine.tempInts[2] = GameEngine.tempInts[0];
            GameEngine.tempInts[3] = GameEngine.tempInts[1];
        }
    }

    /**
     * Bars for the five current category scores (save bytes 631..635), scaled so 100 fills 128
     * pixels; 75 gives 96. Each bar is 54 wide, 56 apart from x 15, and has a coloured cap, its
     * percent label and the category icon below it.
     */
    static final void drawCategoryBars() {
        GameEngine.drawChartAxes(12, 165, 291, 128, false, true, 0, 4, 12, 5, false, -1, 0, "", "%");
        for (int i = 0; i < 5; i++) {
            byte score;
            int height = (score = GameEngine.saveBytes[631 + i]) * 128 / 100;
            int x = 12 + 56 * i + 3;
            int y = 165 - height;
            GameEngine.graphics.setColor(chartColors[i << 1]);
            GameEngine.graphics.fillRect(x, y, 54, height);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.drawRect(x, y, 54, height);
            GameEngine.graphics.setColor(chartColors[(i << 1) + 1]);
            GameEngine.graphics.fillRect(x, y - 9 - 2 - 1, 54, 11);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.drawRect(x, y - 9 - 2 - 1, 54, 11);
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics,
                    new StringBuffer().append("").append(score).append("%").toString(), x + 27, y - 1, 33);
            int padding = 0;
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + i, x + 27 - 19, 169, 0, 0, 0);
        }
    }

    /**
     * Nine-page progress chart. Pages 0 to 4 are the categories and page 5 the overall score, each
     * plotted from the session records. Page 6 shows the current category bars, and pages 7 and 8
     * plot the two mode histories. tempInts[4] holds the page label's width for arrow placement,
     * and tempInts[7] enables painting.
     */
    public static final void chartScreen(int event) {
        if (event == 0) {
            modeAHistory = new byte[9];
            modeBHistory = new byte[9];
            for (int i = 0; i < 9; i++) {
                // Stored bytes are turned around as 100 minus the value.
                modeAHistory[i] = (byte) (100 - GameEngine.getSaveByte(697 + i));
                modeBHistory[i] = (byte) (100 - GameEngine.getSaveByte(706 + i));
            }
            if (GameEngine.getCurrentState() == 6) {
                GameEngine.highlightColor = 5328205;
                GameEngine.setSoftKeys(-2, -5);
            } else {
                GameEngine.highlightColor = 1079149;
                GameEngine.setSoftKeys(-2, -5);
            }
            GameEngine.panelColor = 6858447;
            GameEngine.tempInts = new int[8];
            GameEngine.tempStrings = new String[14];
            // A training session opens on page 7; other visits open on page 5.
            if (GameEngine.modeSession) {
                GameEngine.step = 7;
                GameEngine.nextStep = 7;
            } else {
                GameEngine.step = 5;
                GameEngine.nextStep = 5;
            }
            GameEngine.tempStrings[0] = GameEngine.texts[63];
            GameEngine.tempStrings[1] = GameEngine.texts[64];
            GameEngine.tempStrings[2] = GameEngine.texts[65];
            GameEngine.tempStrings[3] = GameEngine.texts[66];
            GameEngine.tempStrings[4] = GameEngine.texts[67];
            GameEngine.tempStrings[5] = GameEngine.texts[374];
            GameEngine.tempStrings[6] = GameEngine.texts[312];
            GameEngine.tempStrings[8] = GameEngine.texts[619];
            GameEngine.tempStrings[7] = GameEngine.texts[620];
            GameEngine.fonts[0].setPalette(6);
            // Measures the opening page's label so its arrows can be placed.
            GameEngine.fonts[0].measureString(GameEngine.tempStrings[0 + GameEngine.step]);
            GameEngine.tempInts[4] = SpriteButton.textWidth;
            GameEngine.tempInts[7] = 1;
            GameEngine.resetDialog();
            GameEngine.setDialogText("", GameEngine.texts[183]);
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 405);
            GameEngine.addDialogButton(0, 1);
            GameEngine.addDialogButton(3, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
            chartNavigated = false;
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            GameEngine.updateDialog();
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                int sound = -1;
                // Pages change only when no direction is held, so holding a key does not repeat.
                if ((GameEngine.keysHeld & 0x8010) == 0 && (GameEngine.keysHeld & 0x10040) == 0) {
                    if ((GameEngine.keysPressed & 0x8010) != 0) {
                        sound = 1;
                        if (chartNavigated) {
                            // +9 keeps the modulo non-negative, so page 0 goes back to 8.
                            GameEngine.nextStep = (GameEngine.step - 1 + 9) % 9;
                        }
                    } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                        sound = 1;
                        if (chartNavigated) {
                            GameEngine.nextStep = (GameEngine.step + 1) % 9;
                        }
                    } else if (GameEngine.updateSoftKeys()) {
                        sound = -1;
                        // Soft key 2 acts only when the current state is the main menu: it stops
                        // painting and pops back.
                        if (GameEngine.softKeyResult == 2) {
                            if (GameEngine.getCurrentState() == 6) {
                                GameEngine.tempInts[7] = 0;
                                GameEngine.nextStep = 0;
                                GameEngine.popState();
                            }
                        } else if (GameEngine.softKeyResult == 1) {
                            // Soft key 1 from a result state (14 or 140) returns to it with
                            // resumeResults set. From elsewhere it advances, queuing state 6
                            // unless state 1000 sits two slots back in the stack ring.
                            if (GameEngine.getCurrentState() != 14 && GameEngine.getCurrentState() != 140) {
                                if (GameEngine.getCurrentState() != 6) {
                                    if (GameEngine.stateStack[(GameEngine.stackEnd - 2 + 32) % 32] != 1000) {
                                        GameEngine.pushState(6, true);
                                    }
                                    GameEngine.nextState();
                                }
                            } else {
                                GameEngine.setSoftKeys(-5, -5);
                                resumeResults = true;
                                GameEngine.nextState();
                            }
                        }
                    }
                } else {
                    sound = -1;
                }
                chartNavigated = true;
                if (sound != -1) {
                    GameEngine.playSound(sound);
                }
                // The dialog text depends on the page group.
                if (GameEngine.nextStep == 7 || GameEngine.nextStep == 8) {
                    GameEngine.setDialogText("", GameEngine.texts[752]);
                }
                if (GameEngine.nextStep >= 0 && GameEngine.nextStep <= 5) {
                    GameEngine.setDialogText("", GameEngine.texts[753]);
                }
                byte latestScore;
                rankIndex = ((latestScore = GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5]) + 1) / 5
                        - 1;
                if (GameEngine.nextStep == 6) {
                    GameEngine.setDialogText("", "");
                }
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].measureString(GameEngine.tempStrings[0 + GameEngine.nextStep]);
                GameEngine.tempInts[4] = SpriteButton.textWidth;
            }
        }
        // Paint runs only while tempInts[7] is 1.
        if (event == 2 && GameEngine.tempInts[7] == 1) {
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[28]);
            GameEngine.drawHeader(0, false);
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.clockText, 318, 8, 24);
            GameEngine.fonts[0].setPalette(6);
            if (chartNavigated) {
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[0 + GameEngine.nextStep],
                        220, 315, 17);
                GameEngine.fonts[10].setPalette(0);
                GameEngine.drawArrow(GameEngine.fonts[10], 3, 220 - GameEngine.tempInts[4] / 2 - 2, 319, -1, 0, 8);
                GameEngine.drawArrow(GameEngine.fonts[10], 2, 220 + GameEngine.tempInts[4] / 2 + 2, 319, 1, 0, 8);
            }
            if (GameEngine.step == 6) {
                drawCategoryBars();
            } else {
                GameEngine.drawChartAxes(54, 256, 224, 183, true, true, 7, 5, 10, 10, true, 0, 2,
                        GameEngine.language == 2 ? "Z" : "T", "%");
            }
            GameEngine.tempInts[5] = GameEngine.tempInts[6] = GameEngine.step;
            if (GameEngine.step == 7) {
                drawHistoryChart(GameEngine.getSaveByte(715), modeBHistory, 0);
            }
            if (GameEngine.step == 8) {
                drawHistoryChart(GameEngine.getSaveByte(715), modeAHistory, 0);
            }
            if (GameEngine.step <= 5) {
                for (int series = GameEngine.tempInts[5]; series <= GameEngine.tempInts[6]; series++) {
                    GameEngine.graphics.setColor(chartColors[series << 1]);
                    int skip = 0;
                    // With eight or more records the line starts at record 1 and skips it in the
                    // loop; with fewer it starts at baseline y 250.
                    if (GameEngine.saveBytes[685] >= 8) {
                        // Value 50 gives 253 - 52*122*480/320/100 = 253 - 95 = 158.
                        GameEngine.tempInts[1] = 253
                                - (0 + GameEngine.saveBytes[637 + series] + 2) * 122 * 480 / 320 / 100;
                        skip = 1;
                    } else {
                        GameEngine.tempInts[1] = 250;
                    }
                    GameEngine.graphics.fillArc(52, GameEngine.tempInts[1], 6, 6, 0, 360);
                    GameEngine.tempInts[2] = 52;
                    GameEngine.tempInts[3] = GameEngine.tempInts[1];
                    // Record n of series s is saveBytes[631 + 6n + s]; x moves 32 pixels per
                    // record.
                    for (int entry = 1 + skip; entry <= GameEngine.saveBytes[685]; entry++) {
                        int padding = 0;
                        byte value = GameEngine.saveBytes[631 + 6 * entry + series];
                        GameEngine.tempInts[1] = 253 - (0 + value / 20 * 36 + value % 20 * 36 / 20);
                        GameEngine.tempInts[0] = 52 + 32 * (entry - skip);
                        GameEngine.graphics.drawLine(GameEngine.tempInts[0] + 3, GameEngine.tempInts[1] + 3,
                                GameEngine.tempInts[2] + 3, GameEngine.tempInts[3] + 3);
                        GameEngine.graphics.fillArc(GameEngine.tempInts[0], GameEngine.tempInts[1], 6, 6, 0, 360);
                        GameEngine.tempInts[2] = GameEngine.tempInts[0];
                        GameEngine.tempInts[3] = GameEngine.tempInts[1];
                    }
                }
            }
            GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            // The category icon is shown for pages 0 to 4 after the first key.
            if (chartNavigated && GameEngine.step < 5) {
                GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + GameEngine.step, 255, 378, 0, 0, 0);
            }
            GameEngine.drawFrameOverlay();
        }
        if (event == 3) {
            // Release restores the default colours.
            GameEngine.highlightColor = 16089387;
            GameEngine.panelColor = 6858447;
        }
    }

    /**
     * About text with the version spliced in. It scrolls continuously, and holding the 0x40020
     * mask adds four extra steps per paint.
     */
    public static final void aboutScreen(int event) {
        if (event == 0) {
            GameEngine.setSoftKeys(-2, -5);
            GameEngine.tempStrings[0] = GameEngine.texts[211];
            int indexOf = GameEngine.tempStrings[0].indexOf("X.X.X");
            scrollOffset = 0;
            // Replaces the five-character X.X.X token. The text must contain it, since indexOf
            // returns -1 otherwise.
            GameEngine.tempStrings[0] = new StringBuffer().append(GameEngine.tempStrings[0].substring(0, indexOf))
                    .append(versionText)
                    .append(GameEngine.tempStrings[0].substring(indexOf + 5, GameEngine.tempStrings[0].length()))
                    .toString();
        }
        if (event == 1) {
            GameEngine.updateSoftKeys();
            if (GameEngine.softKeyResult == 1) {
                GameEngine.nextStep = 0;
                GameEngine.popState();
            }
        }
        if (event == 2) {
            int offsetX = 0;
            int offsetY = 0;
            GameEngine.drawBackground(GameEngine.category, 0, 480);
            GameEngine.drawHeader(0, false);
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[35], 160, 8, 17);
            // A positive return from drawWrapped keeps the scroll advancing; any other return
            // restarts it from the top.
            if (GameEngine.fonts[0].drawWrapped(GameEngine.graphics, GameEngine.tempStrings[0], 160, 252, 320, 430,
                    scrollOffset, true) > 0) {
                scrollOffset++;
                if (((GameEngine.keysPressed | GameEngine.keysHeld) & 0x40020) != 0) {
                    scrollOffset += 4;
                }
            } else {
                scrollOffset = 0;
            }
            GameEngine.drawFrameOverlay();
        }
    }

    /**
     * Options list with four rows: sound, vibration, the profile view and the reset of saved data.
     * Step 0 builds the list and step 1 handles it. Steps 2 and 3 show the profile and let one
     * field be chosen for editing. Step 4 hands over to the profile editor through a fresh state
     * stack.
     */
    public static final void optionsScreen(int event) {
        if (event == 0) {
            GameEngine.tempInts = new int[3];
            GameEngine.tempStrings = new String[14];
            GameEngine.resetDialog();
            GameEngine.setDialogTextStart(26, 640);
            GameEngine.setDialogTextEnd(26, 390);
            GameEngine.addDialogButton(0, 1);
            GameEngine.addDialogButton(3, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
            GameEngine.nextStep = 0;
            GameEngine.menuTimer = 0;
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            GameEngine.updateDialog();
            GameEngine.updateSoftKeys();
            switch (GameEngine.step) {
                case 0:
                    GameEngine.setDialogArea(350, 420);
                    GameEngine.setupMenu(0, 4, 0, 255);
                    GameEngine.tempStrings[4] = new StringBuffer().append(GameEngine.texts[41])
                            .append(GameEngine.texts[GameEngine.soundOn ? 42 : 43]).toString();
                    GameEngine.tempStrings[5] = new StringBuffer().append(GameEngine.texts[40])
                            .append(GameEngine.texts[GameEngine.vibrationOn ? 42 : 43]).toString();
                    GameEngine.tempStrings[6] = new StringBuffer().append(GameEngine.texts[44])
                            .append(GameEngine.texts[GameEngine.saveBytes[732] == 0 ? 42 : 43]).toString();
                    GameEngine.tempStrings[6] = GameEngine.texts[45];
                    GameEngine.tempStrings[7] = GameEngine.texts[56];
                    GameEngine.tempStrings[0] = GameEngine.texts[29];
                    GameEngine.setDialogText("", GameEngine.texts[212]);
                    GameEngine.menuTimer = 0;
                    GameEngine.setSoftKeys(-2, -3);
                    // Returning from a profile edit (returnMode 2) reopens the profile view
                    // directly and clears the flag.
                    if (GameEngine.returnMode == 2) {
                        GameEngine.nextStep = 2;
                        GameEngine.returnMode = 0;
                        break;
                    }
                    GameEngine.nextStep = 1;
                    break;
                case 1:
                    {
                        if (GameEngine.softKeyResult == 1) {
                            GameEngine.nextStep = 0;
                            GameEngine.popState();
                        }
                        int selection = GameEngine.menuSelection;
                        // Answer to the reset question (310): a confirming answer on row 3 wipes
                        // and saves the data, then shows notice 311.
                        if (pendingResult > 0 && pendingScreen == 310) {
                            GameEngine.setSoftKeys(-2, -3);
                            if (pendingResult == 2 && selection == 3) {
                                GameEngine.resetSave(true);
                                GameEngine.writeSave(true);
                                pendingScreen = 311;
                                GameEngine.enterState(41);
                            }
                            pendingResult = 0;
                        }
                        // The automatic answer from the 311 notice is simply cleared.
                        if (pendingResult != 0 && pendingScreen == 311) {
                            GameEngine.setSoftKeys(-2, -3);
                            pendingResult = 0;
                        }
                        if (GameEngine.isSelectConfirmed()) {
                            if (selection == 0) {
                                // Turning sound on plays sound 0 as a sample; the row label is
                                // rebuilt with the new state.
                                GameEngine.soundOn = !GameEngine.soundOn;
                                if (GameEngine.soundOn) {
                                    GameEngine.playSound(0);
                                } else {
                                    GameEngine.stopSound();
                                }
                                GameEngine.tempStrings[4] = new StringBuffer().append(GameEngine.texts[41])
                                        .append(GameEngine.texts[GameEngine.soundOn ? 42 : 43]).toString();
                            } else if (selection == 1) {
                                GameEngine.vibrationOn = !GameEngine.vibrationOn;
                                if (GameEngine.vibrationOn) {
                                    GameEngine.vibrate();
                                }
                                GameEngine.tempStrings[5] = new StringBuffer().append(GameEngine.texts[40])
                                        .append(GameEngine.texts[GameEngine.vibrationOn ? 42 : 43]).toString();
                            } else if (selection == 2) {
                                GameEngine.playSound(3);
                                GameEngine.nextStep = 2;
                            } else if (selection == 3) {
                                GameEngine.playSound(3);
                                pendingScreen = 310;
                                GameEngine.enterState(41);
                            }
                        }
                        // The dialog help text follows the highlighted row. The equals test avoids
                        // resetting the same text on every update.
                        if (selection == 0) {
                            if (!GameEngine.getDialogText().equals(GameEngine.texts[212])) {
                                GameEngine.setDialogText("", GameEngine.texts[212]);
                            }
                            break;
                        }
                        if (selection == 2) {
                            if (!GameEngine.getDialogText().equals(GameEngine.texts[59])) {
                                GameEngine.setDialogText("", GameEngine.texts[59]);
                            }
                            break;
                        }
                        if (selection == 3) {
                            if (!GameEngine.getDialogText().equals(GameEngine.texts[61])) {
                                GameEngine.setDialogText("", GameEngine.texts[61]);
                            }
                            break;
                        }
                        if (selection == 1 && !GameEngine.getDialogText().equals(GameEngine.texts[57])) {
                            GameEngine.setDialogText("", GameEngine.texts[57]);
                        }
                        break;
                    }
                case 2:
                    {
                        GameEngine.setupMenu(0, 3, 0, 255);
                        GameEngine.tempStrings[4] = GameEngine.texts[349];
                        GameEngine.tempStrings[5] = GameEngine.texts[354];
                        GameEngine.tempStrings[6] = GameEngine.texts[355];
                        GameEngine.tempStrings[7] = GameEngine.texts[351];
                        GameEngine.tempStrings[8] = GameEngine.getSaveString(7);
                        GameEngine.tempStrings[9] = GameEngine.getSaveByte(13) == 0 ? GameEngine.texts[347]
                                : GameEngine.texts[348];
                        short year = GameEngine.getSaveShort(14);
                        byte day = GameEngine.getSaveByte(16);
                        byte month = GameEngine.getSaveByte(17);
                        // Birth date shown as day/month/year from save bytes 16 and 17 and save
                        // short 14.
                        GameEngine.tempStrings[10] = new StringBuffer().append(day).append("/").append(month)
                                .append("/").append(year).toString();
                        GameEngine.tempStrings[0] = GameEngine.texts[45];
                        GameEngine.setDialogText("", GameEngine.texts[59]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.nextStep = 3;
                        break;
                    }
                case 3:
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 0;
                    }
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.playSound(3);
                        // Rows 0, 1 and 2 become savedStep 0, 2 and 4, the localCricket steps for
                        // name, gender and birth date.
                        savedStep = GameEngine.menuSelection * 2;
                        GameEngine.nextStep = 4;
                    }
                    break;
                case 4:
                    {
                        GameEngine.clearStateStack();
                        GameEngine.pushState(44, false);
                        GameEngine.pushState(6, false);
                        GameEngine.nextState();
                        break;
                    }
                default:
                    break;
            }
        }
        // Paint is skipped on the update that changed step, and on step 4.
        if (event == 2 && GameEngine.step == GameEngine.nextStep) {
            if (GameEngine.step == 4) {
                return;
            }
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.drawHeader(0, false);
            int offset = 0;
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.clockText, 318, 8, 24);
            GameEngine.graphics.setClip(0, 25, 320, 455);
            // Gradient drawn in 6-pixel bands.
            fillGradient(GameEngine.graphics, 12254207, 3187197, 0, 480, 6);
            GameEngine.fonts[0].setPalette(6);
            int y = 45;
            GameEngine.fonts[0].setPalette(6);
            for (int i = 0; i < GameEngine.menuCount; i++) {
                if (i == GameEngine.menuSelection) {
                    GameEngine.drawButton(154, y + 2 + 1, 0, true);
                } else {
                    GameEngine.drawButton(154, y + 2 + 1, 5, false);
                }
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i], 63, y + 8 + 1, 20);
                y += 30;
            }
            GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            GameEngine.drawFrameOverlay();
        }
    }

    /**
     * Profile hub with four rows: the rank page, chart state 8, the statistics pages and state 9.
     * Init calls GameEngine.computeStats and formats its results into statValues. statsStep then
     * decides which part runs and draws.
     */
    public static final void profileScreen(int event) {
        if (event == 0) {
            rankAnimFrame = 0;
            statsPage = 0;
            profileName = GameEngine.getSaveString(7);
            lastRecordedScore = GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5];
            // Rank index from the newest record's overall byte, using the same rule as the other
            // screens.
            rankIndex = (lastRecordedScore + 1) / 5 - 1;
            GameEngine.updateClock();
            GameEngine.computeStats();
            GameEngine.statsGames = new StringBuffer().append("").append(GameEngine.gamesPlayed).toString();
            // Play time as hh:mm:ss, each field zero-padded: 3725 seconds gives 01:02:05.
            int hours = GameEngine.playSeconds / 3600;
            int minutes = GameEngine.playSeconds % 3600 / 60;
            int seconds = GameEngine.playSeconds % 3600 % 60;
            GameEngine.statsPlayTime = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).append(":")
                    .append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "")
                    .append(seconds).toString();
            // Win ratio as a whole percent, or 0% when no games were played.
            GameEngine.statsRatio = GameEngine.gamesPlayed == 0 ? "0%"
                    : new StringBuffer().append(GameEngine.gamesWon * 100 / GameEngine.gamesPlayed).append("%")
                    .toString();
            // Average answer time, split into the quotient and remainder of 1000 and joined by a
            // comma. A total of 12345 over 5 games gives 2469, shown as 2,469.
            int averageSeconds = GameEngine.gamesPlayed == 0 ? 0
                    : GameEngine.answerTimeTotal / GameEngine.gamesPlayed / 1000;
            int averageMillis = GameEngine.gamesPlayed == 0 ? 0
                    : GameEngine.answerTimeTotal / GameEngine.gamesPlayed % 1000;
            GameEngine.statsAverage = new StringBuffer()
                    .append(GameEngine.gamesPlayed == 0 ? "0"
                    : new StringBuffer().append(averageSeconds).append(",")
                    .append(averageMillis < 100 ? (averageMillis < 10 ? "00" : "0") : "").append(averageMillis).toString())
                    .append(" ").append(GameEngine.texts[636]).toString();
            // Favourite category and game fall back to text 637 when their counts are 0.
            GameEngine.statsFavoriteCategory = GameEngine.favoriteCategoryCount == 0 ? GameEngine.texts[637]
                    : GameEngine.texts[63 + GameEngine.favoriteCategory];
            GameEngine.statsFavoriteGame = GameEngine.favoriteGameCount == 0 ? GameEngine.texts[637]
                    : GameEngine.texts[0 + GameEngine.favoriteGame];
            // Labels and values are filled out of order so that index order matches display order.
            statLabels = new String[8];
            statLabels[0] = GameEngine.texts[627];
            statLabels[2] = GameEngine.texts[628];
            statLabels[1] = GameEngine.texts[629];
            statLabels[5] = GameEngine.texts[630];
            statLabels[6] = GameEngine.texts[631];
            statLabels[7] = GameEngine.texts[632];
            statLabels[3] = GameEngine.texts[633];
            statLabels[4] = GameEngine.texts[634];
            statValues = new String[8];
            statValues[0] = GameEngine.statsDate;
            statValues[2] = GameEngine.statsDays;
            statValues[1] = GameEngine.statsPlayTime;
            statValues[5] = GameEngine.statsGames;
            statValues[6] = GameEngine.statsRatio;
            statValues[7] = GameEngine.statsAverage;
            statValues[3] = GameEngine.statsFavoriteCategory;
            statValues[4] = GameEngine.statsFavoriteGame;
            GameEngine.tempInts = new int[3];
            GameEngine.tempStrings = new String[14];
            GameEngine.setSoftKeys(-2, -3);
            GameEngine.setupMenu(0, 4, 0, 255);
            statsStep = 0;
        }
        if (event == 1) {
            clockTicks++;
            GameEngine.updateClock();
            GameEngine.step = GameEngine.nextStep;
            GameEngine.updateSoftKeys();
            switch (statsStep) {
                case 0:
                    GameEngine.tempStrings[4] = GameEngine.texts[639];
                    GameEngine.tempStrings[5] = GameEngine.texts[28];
                    GameEngine.tempStrings[6] = GameEngine.texts[640];
                    GameEngine.tempStrings[7] = GameEngine.texts[36];
                    GameEngine.setSoftKeys(-2, -3);
                    statsStep = 1;
                    break;
                case 1:
                    // selectedOption mirrors the menu so paint can highlight it.
                    selectedOption = GameEngine.menuSelection;
                    if (GameEngine.isSelectConfirmed()) {
                        GameEngine.playSound(3);
                        if (selectedOption == 1) {
                            GameEngine.enterState(8);
                            break;
                        }
                        if (selectedOption == 3) {
                            GameEngine.enterState(9);
                            break;
                        }
                        if (selectedOption == 2) {
                            statsStep = 2;
                            GameEngine.setSoftKeys(-2, -5);
                            break;
                        }
                        if (selectedOption == 0) {
                            statsStep = 3;
                            GameEngine.setSoftKeys(-2, -5);
                        }
                        break;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        GameEngine.nextStep = 0;
                        GameEngine.popState();
                    }
                    break;
                case 2:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        if ((GameEngine.keysPressed & 0x8010) != 0) {
                            GameEngine.playSound(1);
                            statsPage--;
                        } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                            GameEngine.playSound(1);
                            statsPage++;
                        }
                    }
                    // Pages wrap in both directions between 0 and 1.
                    if (statsPage > 1) {
                        statsPage = 0;
                    } else if (statsPage < 0) {
                        statsPage = 1;
                    }
                    if (GameEngine.softKeyResult == 1) {
                        statsStep = 0;
                    }
                    break;
                case 3:
                    if (GameEngine.softKeyResult == 1) {
                        statsStep = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            GameEngine.drawHeader(0, false);
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.clockText, 318, 8, 24);
            GameEngine.graphics.setClip(0, 25, 320, 455);
            fillGradient(GameEngine.graphics, 12254207, 3187197, 0, 480, 6);
            drawBand(9151709, 27, 64, false);
            // Clock icon frame 0 from 7:00 to 19:59, frame 1 otherwise.
            GameEngine.fonts[16].paintFrame(GameEngine.graphics,
                    7 <= GameEngine.clockHour && GameEngine.clockHour < 20 ? 0 : 1, 7, 28, 0, 0, 0);
            // Minutes zero-padded; the colon blinks on clockTicks.
            clockLabel = new StringBuffer().append(GameEngine.clockHour).append(clockTicks % 11 < 5 ? ":" : " ")
                    .append(GameEngine.clockMinute < 10
                    ? new StringBuffer().append("0").append(GameEngine.clockMinute).toString()
                    : new StringBuffer().append("").append(GameEngine.clockMinute).toString()).toString();
            GameEngine.fonts[0].drawString(GameEngine.graphics, clockLabel, 48, 45, 6);
            switch (statsStep) {
                case 1:
                    {
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[26], 315, 45, 10);
                        int y = 130;
                        for (int i = 0; i < 4; i++) {
                            if (i == selectedOption) {
                                GameEngine.drawButton(160, y, 0, true);
                            } else {
                                GameEngine.drawButton(160, y, 5, false);
                            }
                            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[4 + i], 160,
                                    y + 5 + 0, 17);
                            y += 47;
                        }
                        break;
                    }
                case 2:
                    {
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[640], 315, 45, 10);
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[10].setPalette(0);
                        GameEngine.fonts[0].drawString(GameEngine.graphics,
                                new StringBuffer().append(statsPage + 1).append(" / ").append(2).toString(), 160, 470,
                                3);
                        GameEngine.drawArrow(GameEngine.fonts[10], 3, 135, 470, -1, 0, 8);
                        GameEngine.drawArrow(GameEngine.fonts[10], 2, 185, 470, 1, 0, 8);
                        int y = 84;
                        // Page 0 shows five statistics, with an extra 20-pixel gap before the
                        // fourth; page 1 shows the remaining three.
                        if (statsPage == 0) {
                            for (int i = 0; i < 5; i++) {
                                if (i == 3) {
                                    y += 20;
                                }
                                GameEngine.fonts[0].setPalette(6);
                                GameEngine.fonts[0].drawString(GameEngine.graphics, statLabels[i], 4, y, 20);
                                y += 20;
                                GameEngine.fonts[0].setPalette(8);
                                GameEngine.fonts[0].drawString(GameEngine.graphics, statValues[i], 4, y, 20);
                                y += SpriteButton.textHeight + GameEngine.fonts[0].lineSpacing + 5;
                            }
                            break;
                        }
                        if (statsPage == 1) {
                            for (int i = 5; i < 8; i++) {
                                GameEngine.fonts[0].setPalette(6);
                                GameEngine.fonts[0].drawString(GameEngine.graphics, statLabels[i], 4, y, 20);
                                y += 20;
                                GameEngine.fonts[0].setPalette(8);
                                GameEngine.fonts[0].drawString(GameEngine.graphics, statValues[i], 4, y, 20);
                                y += SpriteButton.textHeight + GameEngine.fonts[0].lineSpacing + 5;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[639], 315, 45, 10);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, profileName, 160, 89, 17);
                        // With no rank yet, text 638 is shown with text 637 instead of the rank
                        // artwork.
                        if (rankIndex < 0) {
                            GameEngine.fonts[0].drawWrapped(GameEngine.graphics, new StringBuffer()
                                    .append(GameEngine.texts[638]).append("|").append(GameEngine.texts[637]).toString(),
                                    160, 196, 314, 480, 0, true);
                            break;
                        }
                        GameEngine.fonts[17].paintFrame(GameEngine.graphics, rankIndex, 160, 142, 0, 0, 0);
                        GameEngine.fonts[14].paintAnimFrame(GameEngine.graphics, 3, rankAnimFrame, 90, 165, 0, 0, 0);
                        GameEngine.fonts[14].paintAnimFrame(GameEngine.graphics, 3, rankAnimFrame, 230, 165, 0, 0, 0);
                        rankAnimFrame++;
                        if (rankAnimFrame > 4) {
                            rankAnimFrame = 0;
                        }
                        // Rank text is 486 + rankIndex.
                        GameEngine.fonts[0].drawWrapped(GameEngine.graphics, new StringBuffer()
                                .append(GameEngine.texts[638]).append("|").append(GameEngine.texts[rankIndex + 486])
                                .toString(), 160, 196, 314, 480, 0, true);
                        break;
                    }
                default:
                    break;
            }
            GameEngine.drawFrameOverlay();
        }
    }

    /**
     * Result screen after a single game. Init computes the accuracy percent and saves a new record
     * for the category, game and difficulty. Steps then wait, count the score up, reveal the
     * grade, show a grade comment and wait for a key. tempInts[0] is a timer, [2] the displayed
     * score, [3] its increment and [4] the width of text 87; [5] and [6] are the grade-sound stage
     * and timer.
     */
    public static final void gameResultScreen(int event) {
        if (event == 0) {
            GameEngine.tempInts = new int[7];
            GameEngine.tempInts[0] = 0;
            GameEngine.tempInts[2] = 0;
            GameEngine.tempInts[3] = 1;
            // Negative scores are clamped to 0 before the record comparison.
            if (GameEngine.gameScore < 0) {
                GameEngine.gameScore = 0;
            }
            GameEngine.tempInts[1] = 0;
            // Accuracy is 100*correct/(correct+wrong), or 0 with no answers; 7 correct and 3 wrong
            // give 70.
            if (GameEngine.correctCount + GameEngine.wrongCount > 0) {
                GameEngine.tempInts[1] = 100 * GameEngine.correctCount
                        / (GameEngine.correctCount + GameEngine.wrongCount);
            }
            GameEngine.fonts[7].measureString(GameEngine.texts[87]);
            GameEngine.tempInts[4] = SpriteButton.textWidth;
            GameEngine.nextStep = 0;
            GameEngine.tempInts[5] = 0;
            GameEngine.tempInts[6] = 0;
            // Record slot index is category*12 + gameIndex*3 + difficulty. The score is a
            // four-byte int at 391 + 4*index and the grade a byte at 744 + index.
            previousRecord = GameEngine.getSaveInt(391
                    + 4 * (GameEngine.category * 4 * 3 + GameEngine.gameIndex * 3 + GameEngine.difficulty));
            newRecord = GameEngine.gameScore >= previousRecord && previousRecord > 0;
            // An equal score also overwrites the stored record and grade.
            if (GameEngine.gameScore >= previousRecord) {
                GameEngine.setSaveInt(391
                        + 4 * (GameEngine.category * 4 * 3 + GameEngine.gameIndex * 3 + GameEngine.difficulty),
                        GameEngine.gameScore);
                GameEngine.setSaveByte(744
                        + (GameEngine.category * 4 * 3 + GameEngine.gameIndex * 3 + GameEngine.difficulty),
                        GameEngine.gameGrade);
                GameEngine.writeSave(true);
            }
            GameEngine.resetDialog();
            GameEngine.setDialogText("", "");
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            GameEngine.updateDialog();
            switch (GameEngine.step) {
                case 0:
                    {
                        int[] timers = GameEngine.tempInts;
                        // Waits until more than 2000 of frameTime have passed.
                        timers[0] = (int) (timers[0] + GameEngine.frameTime);
                        if (GameEngine.tempInts[0] > 2000) {
                            GameEngine.tempInts[0] = 0;
                            GameEngine.nextStep = 1;
                        }
                        break;
                    }
                case 1:
                    // The displayed score grows by 1, 2, 3, ... per update, so it shows 1, 3, 6,
                    // 10. A key, when not locked, jumps to the final score.
                    GameEngine.tempInts[2] += GameEngine.tempInts[3];
                    GameEngine.tempInts[3]++;
                    if (GameEngine.tempInts[2] < GameEngine.gameScore
                            && ((GameEngine.keysPressed | GameEngine.keysHeld) == 0 || GameEngine.keyLock != 0)) {
                        break;
                    }
                    GameEngine.tempInts[2] = GameEngine.gameScore;
                    GameEngine.nextStep = 2;
                    GameEngine.playSound(6);
                    break;
                case 2:
                    {
                        // Plays sound 1 first, then after 1000 of frameTime a sound by grade: 4
                        // for grades 0 and 1, 3 for grades 2 and 3, 2 for grades 4 and 5.
                        if (GameEngine.tempInts[5] == 0) {
                            GameEngine.playSound(1);
                            GameEngine.tempInts[5] = 1;
                        } else if (GameEngine.tempInts[5] == 1) {
                            int[] timers = GameEngine.tempInts;
                            timers[6] = (int) (timers[6] + GameEngine.frameTime);
                            if (GameEngine.tempInts[6] >= 1000 && GameEngine.tempInts[5] == 1) {
                                GameEngine.tempInts[5] = 2;
                                switch (GameEngine.gameGrade) {
                                    case 0:
                                    case 1:
                                        GameEngine.playSound(4);
                                        break;
                                    case 2:
                                    case 3:
                                        GameEngine.playSound(3);
                                        break;
                                    case 4:
                                    case 5:
                                        GameEngine.playSound(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        int[] timers = GameEngine.tempInts;
                        timers[0] = (int) (timers[0] + GameEngine.frameTime);
                        if (GameEngine.tempInts[0] > 2000) {
                            GameEngine.tempInts[0] = 0;
                            GameEngine.nextStep = 3;
                        }
                        break;
                    }
                case 3:
                    // tempInts[0] was zeroed on leaving step 2, so the dialog is built only once
                    // here.
                    if (GameEngine.tempInts[0] == 0) {
                        GameEngine.resetDialog();
                        // New records with grades 0 to 2 get text 642. Otherwise one of three
                        // texts for the grade is chosen at random, 142 + 3*grade + 0..2.
                        if (newRecord && (GameEngine.gameGrade == 0 || GameEngine.gameGrade == 1
                                || GameEngine.gameGrade == 2)) {
                            GameEngine.setDialogText("", GameEngine.texts[642]);
                        } else {
                            GameEngine.setDialogText("", GameEngine.texts[142 + 3 * GameEngine.gameGrade
                                    + (GameEngine.random.nextInt() & 0xff) % 3]);
                        }
                        GameEngine.setDialogTextStart(30, 390);
                        // The dialog's button set depends on the grade.
                        if (GameEngine.gameGrade == 0) {
                            GameEngine.addDialogButton(3, 1);
                            GameEngine.addDialogButton(6, 1);
                            GameEngine.addDialogButton(0, 0);
                        } else if (GameEngine.gameGrade != 1 && GameEngine.gameGrade != 2) {
                            if (GameEngine.gameGrade != 3 && GameEngine.gameGrade != 4) {
                                GameEngine.addDialogButton(4, 1);
                                GameEngine.addDialogButton(1, 0);
                            } else {
                                GameEngine.addDialogButton(5, 1);
                                GameEngine.addDialogButton(2, 0);
                            }
                        } else {
                            GameEngine.addDialogButton(3, 1);
                            GameEngine.addDialogButton(0, 0);
                        }
                        GameEngine.finishDialog();
                        GameEngine.showDialog(true);
                        GameEngine.tempInts[0]++;
                    }
                    GameEngine.nextStep = 4;
                    break;
                case 4:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        // Newly unlocked achievements are shown first (step 6), and the next key
                        // then advances.
                        if (GameEngine.checkAchievements()) {
                            GameEngine.nextStep = 6;
                            break;
                        }
                        if (GameEngine.saveBytes[732] == 1) {
                            GameEngine.nextState();
                            break;
                        }
                        if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                            GameEngine.nextState();
                        }
                    }
                    break;
                case 5:
                    if (GameEngine.isIntroDone()) {
                        GameEngine.nextState();
                    }
                    break;
                case 6:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.nextState();
                    }
                    break;
                case 7:
                    GameEngine.menuTimer = 0;
                    GameEngine.nextStep = 5;
                    GameEngine.resultMode = 2;
                    GameEngine.resetDialog();
                    GameEngine.setDialogArea(6, 181);
                    GameEngine.setDialogTextStart(0, 390);
                    GameEngine.setDialogTextEnd(70, 390);
                    GameEngine.addDialogButton(7, 1);
                    GameEngine.addDialogButton(8, 1);
                    GameEngine.addDialogButton(0, 0);
                    GameEngine.finishDialog();
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            // Steps up to 4 show the result panel, step 6 the achievements, and steps 5 and 7 the
            // intro panel.
            if (GameEngine.step <= 4) {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[38]);
                int offsetX = 0;
                int offsetY = 0;
                GameEngine.graphics.setColor(GameEngine.panelColor);
                GameEngine.graphics.fillRect(0, 49, 320, 63);
                GameEngine.graphics.setColor(16777215);
                GameEngine.graphics.fillRect(0, 50, 320, 1);
                GameEngine.graphics.fillRect(0, 110, 320, 1);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[84], 60, 58, 0);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[85], 60, 76, 0);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[86], 60, 94, 0);
                GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.correctCount, 240, 58, 24);
                GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.wrongCount, 240, 76, 24);
                GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.tempInts[1], 240, 94, 24);
                GameEngine.fonts[0].drawString(GameEngine.graphics, "%", 241, 94, 0);
                if (GameEngine.step >= 1) {
                    GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[87], 80, 146, 17);
                    GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.tempInts[2], 80, 159, 17);
                    GameEngine.graphics.setColor(GameEngine.highlightColor);
                    // Underline centred on x 80, as wide as text 87.
                    GameEngine.graphics.fillRect(80 - (GameEngine.tempInts[4] >> 1) + 0, 157, GameEngine.tempInts[4],
                            1);
                }
                if (GameEngine.step >= 2) {
                    // Grade 0 draws frame 1 with palette 1. Other grades draw frame 0, then the
                    // grade's own frame (grade - 1) over it.
                    if (GameEngine.gameGrade == 0) {
                        GameEngine.sprites[1].setPalette(1);
                        GameEngine.sprites[1].paintFrame(GameEngine.graphics, 1, 240, 157, 0, 0, 0);
                    } else {
                        GameEngine.sprites[1].setPalette(0);
                        GameEngine.sprites[1].paintFrame(GameEngine.graphics, 0, 240, 157, 0, 0, 0);
                        GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.gameGrade - 1, 240, 157, 0, 0,
                                0);
                    }
                }
            } else if (GameEngine.step != 5 && GameEngine.step != 7) {
                if (GameEngine.step == 6) {
                    GameEngine.drawTitle(GameEngine.graphics, "");
                    GameEngine.drawAchievements();
                }
            } else {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[39]);
                GameEngine.drawIntroPanel(true);
            }
            if (GameEngine.step != 5) {
                GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            }
            if (GameEngine.step != 5 && GameEngine.step >= 3) {
                GameEngine.fonts[0].setPalette(6);
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 470, 17);
            }
        }
        if (event == 3) {
            // Release sets session type, category, game and difficulty to -1; loadingScreen guards
            // against the -1 category.
            GameEngine.sessionType = -1;
            GameEngine.category = -1;
            GameEngine.gameIndex = -1;
            GameEngine.difficulty = -1;
            GameEngine.showDialog(false);
        }
    }

    /**
     * Draws the old and new overall-score badges. tempInts[14] is the old score, [13] the target
     * and [15] the animated increase. Once old plus increase reaches the target, the badges slide
     * left: slideOffset grows each call by about a fifth plus 1 (0, 1, 2, ..., 7, 9, 11, 15, ...)
     * up to 320. The old badge leaves from x 80, while the new one comes in from x 240, stops at
     * 160 and plays sound 7 once.
     */
    static final void drawRankBadges(boolean showOld, boolean showNew) {
        int slide;
        // The slide starts 11 pixels in, so the badges move only once slideOffset passes 11.
        if ((slide = slideOffset - 11) < 0) {
            slide = 0;
        }
        if (GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13] && slideOffset < 320) {
            slideOffset += slideOffset * 20 / 100 * 20 / 11 + 1;
        }
        if (showOld) {
            int x;
            GameEngine.drawScoreBadge(x = 80 - slide, 73, GameEngine.tempInts[14], false);
        }
        if (showNew) {
            int x;
            if ((x = 240 - slide) < 160) {
                x = 160;
                if (!badgeSoundPlayed) {
                    badgeSoundPlayed = true;
                    GameEngine.playSound(7);
                }
            }
            // When the old score is at least the target, the badge is drawn normally. Otherwise
            // frame 3 + value/10 is drawn over frame 0, with the value clamped to 0..100.
            if (GameEngine.tempInts[14] >= GameEngine.tempInts[13]) {
                GameEngine.drawScoreBadge(x, 73, GameEngine.tempInts[14] + GameEngine.tempInts[15], false);
            } else {
                int offset = 0;
                int value;
                if ((value = GameEngine.tempInts[14] + GameEngine.tempInts[15]) > 100) {
                    value = 100;
                }
                GameEngine.fonts[2].paintFrame(GameEngine.graphics, 0, x, 73, 0, 0, 0);
                GameEngine.fonts[2].paintFrame(GameEngine.graphics, 3 + value / 10, x, 73, 0, 0, 0);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.sprites[2].drawString(GameEngine.graphics,
                        new StringBuffer().append("").append(value > 0 ? value : 0).append("%").toString(), x, 68, 17);
            }
        }
        // On step 4, before the slide, a frame between the badges blinks on every third tick of
        // tempInts[10].
        if (GameEngine.step == 4 && GameEngine.tempInts[10] % 3 == 0 && slideOffset == 0) {
            GameEngine.fonts[10].setPalette(0);
            GameEngine.fonts[10].paintFrame(GameEngine.graphics, 2, 160, 73, 0, 0, 0);
        }
    }

    static final boolean hasRankImproved() {
        // Old score 8 gives rank 0 and target 14 gives rank 2, so the result is true.
        int oldRankIndex = (GameEngine.tempInts[14] + 1) / 5 - 1;
        int newRankIndex = (GameEngine.tempInts[13] + 1) / 5 - 1;
        if (oldRankIndex < newRankIndex && newRankIndex > -1) {
            return true;
        }
        return false;
    }

    /**
     * End of a category session. Init stores today's date, appends a session record, builds the
     * comments and sets up the rank-badge animation. Steps: 4 animates the badges, 5 reveals a new
     * rank with fireworks, 0 counts the bar chart up, 1 waits, 2 shows achievements. Steps 7 and 9
     * page through the comments, 8 shows an intro panel and rebuilds the dialog, and 10 offers two
     * choices. With resumeResults set, init skips saving and opens at step 10.
     */
    public static final void sessionResultScreen(int event) {
        if (event == 0) {
            levelAnimFrame = 0;
            firstFrame = true;
            badgeSoundPlayed = false;
            resultsActive = true;
            if (GameEngine.bgSprites == null) {
                GameEngine.bgSprites = new SpriteButton[1];
            }
            GameEngine.gradientColor1 = 12254207;
            GameEngine.gradientColor2 = 3187197;
            commentsPending = true;
            GameEngine.menuTimer = 0;
            GameEngine.nextStep = 5;
            GameEngine.resultMode = 2;
            GameEngine.resetDialog();
            GameEngine.setDialogArea(6, 181);
            GameEngine.setDialogTextStart(0, 390);
            GameEngine.setDialogTextEnd(70, 390);
            GameEngine.addDialogButton(7, 1);
            GameEngine.addDialogButton(8, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            if (!resumeResults) {
                GameEngine.setSaveByte(804, GameEngine.currentDay);
                // Save int 937 gets whole days since the epoch: milliseconds are reduced to hours,
                // then divided by 24.
                GameEngine.setSaveInt(937, (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
                GameEngine.writeSave(true);
            }
            GameEngine.tempInts = new int[41];
            GameEngine.tempStrings = new String[5];
            GameEngine.tempInts[0] = 0;
            GameEngine.tempInts[1] = 1;
            GameEngine.nextStep = 4;
            GameEngine.animTimer = 0;
            GameEngine.tempInts[10] = 0;
            GameEngine.tempInts[2] = 0;
            GameEngine.tempInts[3] = 0;
            GameEngine.tempInts[4] = 0;
            // tempInts[4] becomes the chart's top value and [9] its divisor, so bars never exceed
            // 1500/12 = 125 pixels. A top score of 2400 gives divisor 20 and a 120-pixel bar.
            for (int i = 0; i < 5; i++) {
                if (GameEngine.tempInts[4] < GameEngine.categoryScores[i]) {
                    GameEngine.tempInts[4] = GameEngine.categoryScores[i];
                }
            }
            if (GameEngine.tempInts[4] > 1500) {
                GameEngine.tempInts[9] = GameEngine.tempInts[4] / 120;
            } else {
                GameEngine.tempInts[4] = 1500;
                GameEngine.tempInts[9] = 12;
            }
            GameEngine.tempStrings[0] = GameEngine.texts[69];
            GameEngine.tempStrings[1] = GameEngine.texts[70];
            GameEngine.tempStrings[2] = GameEngine.texts[71];
            GameEngine.tempStrings[3] = GameEngine.texts[72];
            GameEngine.tempStrings[4] = GameEngine.texts[73];
            if (!resumeResults) {
                // The record table holds up to 8 records after record 0. When it is full, records
                // 2..8 (42 bytes from 643) move down to 1..7, freeing record 8.
                if (GameEngine.saveBytes[685] < 8) {
                    GameEngine.saveBytes[685]++;
                } else {
                    System.arraycopy(GameEngine.saveBytes, 643, GameEngine.saveBytes, 637, 42);
                }
                // Record 0 (bytes 631..635) holds the current category scores. They are copied
                // into the new record, whose overall byte stays 0 until it is computed below.
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 0] = GameEngine.saveBytes[631];
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 1] = GameEngine.saveBytes[632];
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 2] = GameEngine.saveBytes[633];
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 3] = GameEngine.saveBytes[634];
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 4] = GameEngine.saveBytes[635];
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5] = 0;
                GameEngine.writeSave(true);
            }
            GameEngine.tempInts[17] = 0;
            GameEngine.tempInts[18] = 0;
            // tempInts[18] sums the five current category bytes, and [17] sums the five session
            // scores.
            for (int i = 0; i < 5; i++) {
                GameEngine.tempInts[18] += GameEngine.saveBytes[631 + i];
                GameEngine.tempInts[17] += GameEngine.categoryScores[i];
            }
            int previousTotal = GameEngine.getSaveInt(805);
            int total = GameEngine.tempInts[17];
            int offset = 0;
            byte scoreOneAgo = 0;
            byte scoreTwoAgo = 0;
            byte scoreThreeAgo = 0;
            int averageScore = GameEngine.tempInts[18] / 5;
            if (GameEngine.saveBytes[685] > 1) {
                scoreOneAgo = GameEngine.saveBytes[631 + (GameEngine.saveBytes[685] - 1) * 6 + 5];
            }
            if (GameEngine.saveBytes[685] > 2) {
                scoreTwoAgo = GameEngine.saveBytes[631 + (GameEngine.saveBytes[685] - 2) * 6 + 5];
            }
            if (GameEngine.saveBytes[685] > 3) {
                scoreThreeAgo = GameEngine.saveBytes[631 + (GameEngine.saveBytes[685] - 3) * 6 + 5];
            }
            GameEngine.clearComments();
            // The total is compared with the previous total in save int 805. Equal, higher, and
            // lower-but-above-last-session's-overall each get a different comment.
            if (total == previousTotal) {
                GameEngine.addComment(GameEngine.texts[684]);
            } else if (total > previousTotal) {
                GameEngine.addComment(GameEngine.texts[685]);
            } else if (averageScore > scoreOneAgo) {
                GameEngine.addComment(GameEngine.texts[686]);
            }
            // Overall averages falling over one, two or three sessions each get their own comment.
            if (averageScore < scoreOneAgo && scoreOneAgo < scoreTwoAgo && scoreTwoAgo < scoreThreeAgo) {
                GameEngine.addComment(GameEngine.texts[687]);
            } else if (averageScore < scoreOneAgo && scoreOneAgo < scoreTwoAgo) {
                GameEngine.addComment(GameEngine.texts[688]);
            } else if (averageScore < scoreOneAgo) {
                GameEngine.addComment(GameEngine.texts[689]);
            }
            weakestCategory = 6;
            strongestCategory = 6;
            weakestScore = Integer.MAX_VALUE;
            strongestScore = 0;
            for (int i = 0; i < 5; i++) {
                if (GameEngine.categoryScores[i] < weakestScore) {
                    weakestCategory = i;
                    weakestScore = GameEngine.categoryScores[i];
                }
                if (GameEngine.categoryScores[i] > strongestScore) {
                    strongestCategory = i;
                    strongestScore = GameEngine.categoryScores[i];
                }
            }
            String advice = "";
            // Advice: a strongest category above 800 and a weakest below 600 each add a text,
            // joined with '|'.
            if (strongestScore > 800) {
                advice = GameEngine.texts[690 + strongestCategory];
            }
            if (weakestScore < 600) {
                advice = new StringBuffer().append(advice).append("|").append(GameEngine.texts[695 + weakestCategory])
                        .toString();
            }
            GameEngine.addComment(advice);
            if (!resumeResults) {
                GameEngine.setSaveInt(805, GameEngine.tempInts[17]);
                GameEngine.tempInts[16] = 0;
                // The new record's overall score is the average of the five current category
                // bytes.
                GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5] = (byte) (GameEngine.tempInts[18] / 5);
                GameEngine.tempInts[10] = 0;
                GameEngine.writeSave(true);
            }
            // Target [13] is the new overall score. The old score [14] is the previous record's
            // overall score, or 0 for the first record.
            GameEngine.tempInts[14] = GameEngine.tempInts[13] = GameEngine.saveBytes[631
                    + GameEngine.saveBytes[685] * 6 + 5];
            if (GameEngine.saveBytes[685] > 1) {
                GameEngine.tempInts[14] = GameEngine.saveBytes[631 + (GameEngine.saveBytes[685] - 1) * 6 + 5];
            } else {
                GameEngine.tempInts[14] = 0;
            }
            fireworks = new Firework[10];
            GameEngine.tempInts[39] = 0;
            // Sprite caches and fireworks for the rank reveal.
            for (int i = 0; i < 10; i++) {
                GameEngine.sprites[1].buildCache(i, 0, true);
                fireworks[i] = new Firework(i % 4, i);
            }
            GameEngine.resetDialog();
            GameEngine.setDialogText("", "");
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
            rankRevealStep = 0;
            slideOffset = 0;
            // Resuming from the chart jumps straight to the choice step.
            if (resumeResults) {
                GameEngine.nextStep = 10;
                resumeResults = false;
                GameEngine.setSoftKeys(-5, -3);
            }
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            switch (GameEngine.step) {
                case 0:
                    if (GameEngine.tempInts[0] == 0) {
                        GameEngine.playSound(8);
                    }
                    // Chart value [0] grows 1, 3, 6, ... while total [16] grows in proportion to
                    // the increment. Either one reaching its end, or a key, finishes both.
                    GameEngine.tempInts[0] += GameEngine.tempInts[1];
                    GameEngine.tempInts[1]++;
                    GameEngine.tempInts[16] += GameEngine.tempInts[17] * GameEngine.tempInts[1] / GameEngine.tempInts[4];
                    if (GameEngine.tempInts[16] < GameEngine.tempInts[17]
                            && GameEngine.tempInts[0] < GameEngine.tempInts[4]
                            && ((GameEngine.keysPressed | GameEngine.keysHeld) == 0 || GameEngine.keyLock != 0)) {
                        break;
                    }
                    GameEngine.tempInts[16] = GameEngine.tempInts[17];
                    GameEngine.tempInts[0] = GameEngine.tempInts[4];
                    GameEngine.nextStep = 1;
                    GameEngine.playSound(6);
                    // All key state is cleared after a transition so the same press does not act
                    // on the next step.
                    GameEngine.keysHeld = 0;
                    GameEngine.keysPressed = 0;
                    GameEngine.keysPrevious = 0;
                    GameEngine.keysRepeated = 0;
                    GameEngine.keysReleased = 0;
                    GameEngine.keyCodes = 0;
                    break;
                case 1:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.menuTimer = 0;
                        if (GameEngine.checkAchievements()) {
                            GameEngine.nextStep = 2;
                        } else {
                            GameEngine.nextStep = 7;
                        }
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 2:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.nextStep = 7;
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 3:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.nextStep = 7;
                        GameEngine.animTimer = 0;
                        GameEngine.tempInts[10] = 0;
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                        break;
                    }
                    GameEngine.tempInts[10]++;
                    break;
                case 4:
                    // A key is accepted only after the count reaches its target. It leads to the
                    // rank reveal when the rank rose, otherwise to the bar chart, with a progress
                    // text from getProgressTextId.
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0
                            && GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]) {
                        if (hasRankImproved()) {
                            GameEngine.nextStep = 5;
                        } else {
                            GameEngine.nextStep = 0;
                        }
                        GameEngine.setDialogText("", GameEngine.texts[GameEngine.getProgressTextId(
                                GameEngine.tempInts[14], GameEngine.tempInts[13])]);
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    } else if (GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]
                            && GameEngine.tempInts[10] == 50) {
                        GameEngine.tempInts[15] = GameEngine.tempInts[13] - GameEngine.tempInts[14];
                        GameEngine.tempInts[10] = -1;
                    } else if (GameEngine.tempInts[14] + GameEngine.tempInts[15] != GameEngine.tempInts[13]) {
                        // The increase grows linearly over 3000 of animTimer: from old 20 to
                        // target 30, at 1500 it is 5.
                        GameEngine.tempInts[15] = (GameEngine.tempInts[13] - GameEngine.tempInts[14])
                                * GameEngine.animTimer / 3000;
                        GameEngine.animTimer = (int) (GameEngine.animTimer + GameEngine.frameTime);
                        if (GameEngine.animTimer > 3000) {
                            GameEngine.animTimer = 3000;
                        }
                        if (GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]) {
                            GameEngine.tempInts[10] = 0;
                        }
                    }
                    GameEngine.tempInts[10]++;
                    break;
                case 5:
                    // The dialog updates only from the second press of the reveal; the third press
                    // goes on to the chart.
                    if (rankRevealStep >= 2) {
                        GameEngine.updateDialog();
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        rankRevealStep++;
                        if (rankRevealStep == 3) {
                            GameEngine.nextStep = 0;
                            GameEngine.playSound(8);
                        }
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 7:
                    {
                        GameEngine.setDialogArea(6, 181);
                        GameEngine.nextCommentPage();
                        GameEngine.nextStep = 9;
                        break;
                    }
                case 8:
                    if (commentsPending && GameEngine.isIntroDone()) {
                        GameEngine.menuTimer = 0;
                        GameEngine.resetDialog();
                        GameEngine.setDialogArea(350, 420);
                        GameEngine.setDialogTextStart(30, 640);
                        GameEngine.setDialogTextEnd(30, 390);
                        GameEngine.addDialogButton(0, 1);
                        GameEngine.addDialogButton(3, 1);
                        GameEngine.addDialogButton(0, 0);
                        GameEngine.finishDialog();
                        GameEngine.showDialog(true);
                        GameEngine.nextStep = 10;
                        GameEngine.setSoftKeys(-5, -3);
                        commentsPending = false;
                        GameEngine.resetDialog();
                        GameEngine.setDialogText("", "");
                        GameEngine.setDialogArea(350, 420);
                        GameEngine.setDialogTextStart(30, 640);
                        GameEngine.setDialogTextEnd(30, 390);
                        GameEngine.addDialogButton(0, 0);
                        GameEngine.finishDialog();
                        GameEngine.showDialog(true);
                    }
                    break;
                case 9:
                    GameEngine.updateDialog();
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        // When the last comment page is done (nextCommentPage returns true), the
                        // screen moves to step 8.
                        if (GameEngine.nextCommentPage() && commentsPending) {
                            GameEngine.nextStep = 8;
                        }
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 10:
                    {
                        GameEngine.updateDialog();
                        GameEngine.setSoftKeys(-5, -3);
                        // 0x4004 selects option 0 and 0x20100 option 1. Confirm is 0x40020 or soft
                        // key 2.
                        if ((GameEngine.keysPressed & 0x4004) != 0 && selectedOption == 1) {
                            selectedOption = 0;
                            GameEngine.playSound(1);
                        }
                        if ((GameEngine.keysPressed & 0x20100) != 0 && selectedOption == 0) {
                            selectedOption = 1;
                            GameEngine.playSound(1);
                        }
                        if ((GameEngine.keysPressed & 0x40020) == 0
                                && (!GameEngine.updateSoftKeys() || GameEngine.softKeyResult != 2)) {
                            break;
                        }
                        // Option 0 queues states 8 and 14; option 1 goes to state 6.
                        if (selectedOption == 0) {
                            GameEngine.pushState(8, false);
                            GameEngine.pushState(14, false);
                        } else {
                            GameEngine.pushState(6, true);
                        }
                        GameEngine.nextState();
                        GameEngine.playSound(3);
                        break;
                    }
                default:
                    break;
            }
        }
        if (event == 2) {
            // Title is text 89 before step 4 and text 91 from step 4 on. During the reveal, text
            // 507 blinks until the first press.
            String title = GameEngine.step < 4 ? GameEngine.texts[89] : GameEngine.texts[91];
            if (GameEngine.step == 5) {
                title = GameEngine.texts[507];
                if (rankRevealStep == 0 && GameEngine.blinkCount % 20 < 10) {
                    title = "";
                }
            }
            GameEngine.drawTitle(GameEngine.graphics, title);
            if (GameEngine.step == 5 && firstFrame) {
                firstFrame = false;
            }
            oldRank = (GameEngine.tempInts[14] + 1) / 5 - 1;
            newRank = (GameEngine.tempInts[13] + 1) / 5 - 1;
            rankImproved = oldRank < newRank && newRank > -1;
            if (GameEngine.step == 5 && rankImproved) {
                drawRankBadges(true, true);
                if (rankRevealStep > 0) {
                    GameEngine.fonts[17].paintFrame(GameEngine.graphics, newRank, 160, 165, 0, 0, 0);
                    GameEngine.fonts[14].paintAnimFrame(GameEngine.graphics, 3, levelAnimFrame, 90, 165, 0, 0, 0);
                    GameEngine.fonts[14].paintAnimFrame(GameEngine.graphics, 3, levelAnimFrame, 230, 165, 0, 0, 0);
                    levelAnimFrame++;
                    if (levelAnimFrame > 4) {
                        levelAnimFrame = 0;
                    }
                    GameEngine.fonts[0].setPalette(6);
                    // Rank description text 486 + newRank, wrapped into five lines.
                    GameEngine.fonts[0].drawWrappedAligned(GameEngine.graphics, GameEngine.texts[486 + newRank], 160,
                            208, 219, 5 * (9 + GameEngine.fonts[0].lineSpacing), 0, true, 1);
                    updateFireworks();
                }
                if (rankRevealStep >= 2) {
                    GameEngine.showDialog(true);
                    GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
                }
                GameEngine.fonts[0].setPalette(6);
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
            }
            if (GameEngine.step <= 1) {
                // The axis is scaled to the bar divisor, and each bar is capped at the animated
                // value tempInts[0].
                GameEngine.drawChartAxes(21, 399, 200, 1500 / GameEngine.tempInts[9], false, true, 0, 5, 10, 54, false,
                        -1, 1, "", "");
                for (int i = 0; i < 5; i++) {
                    GameEngine.tempInts[5] = GameEngine.tempInts[0] > GameEngine.categoryScores[i]
                            ? GameEngine.categoryScores[i] : GameEngine.tempInts[0];
                    GameEngine.graphics.setColor(chartColors[i << 1]);
                    // Bar height is the score over the divisor; bars stand on y 400, 56 pixels
                    // apart from x 23.
                    GameEngine.tempInts[8] = GameEngine.tempInts[5] / GameEngine.tempInts[9];
                    GameEngine.tempInts[6] = 23 + 56 * i;
                    GameEngine.tempInts[7] = 400 - GameEngine.tempInts[8];
                    GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                            GameEngine.tempInts[8]);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                            GameEngine.tempInts[8]);
                    GameEngine.graphics.setColor(chartColors[(i << 1) + 1]);
                    GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54, 11);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54, 11);
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.tempInts[5],
                            GameEngine.tempInts[6] + 27, GameEngine.tempInts[7] - 1, 33);
                    GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + i, GameEngine.tempInts[6] + 27 - 19, 403,
                            0, 0, 0);
                }
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
                GameEngine.fonts[3].setPalette(4);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[37], 160, 35, 17);
                GameEngine.fonts[3].setPalette(5);
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.tempInts[16], 160, 51, 17);
            } else if (GameEngine.step >= 3 && GameEngine.step <= 4 || GameEngine.step == 5 && newRank < 0) {
                GameEngine.fonts[0].setPalette(6);
                GameEngine.graphics.setClip(0, 0, 320, 480);
                drawRankBadges(GameEngine.step >= 3 && GameEngine.step < 5, GameEngine.step == 4);
                if (GameEngine.step != 10 && GameEngine.tempInts[14] + GameEngine.tempInts[15]
                        == GameEngine.tempInts[13]) {
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.drawPressKey(GameEngine.fonts[0], 160, 473, 33);
                }
            } else if (GameEngine.step == 2) {
                GameEngine.drawTitle(GameEngine.graphics, "");
                GameEngine.drawAchievements();
                GameEngine.updateDialog();
                GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
                GameEngine.fonts[0].setPalette(9);
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 466, 17);
            }
            if (GameEngine.step == 9) {
                GameEngine.showDialog(true);
                GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 10);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 473, 33);
            } else if (GameEngine.step == 8) {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[39]);
                GameEngine.drawIntroPanel(false);
            } else if (GameEngine.step == 10) {
                // selectedOption may still hold a profile-menu row, so it is clamped to 0 or 1.
                if (selectedOption > 1 || selectedOption < 0) {
                    selectedOption = 0;
                }
                GameEngine.dialogOverlay = true;
                if (selectedOption == 0) {
                    GameEngine.setDialogText("", GameEngine.texts[750]);
                } else {
                    GameEngine.setDialogText("", GameEngine.texts[751]);
                }
                GameEngine.dialogOverlay = false;
                GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 85);
                int y = 120;
                GameEngine.fonts[0].setPalette(6);
                for (int i = 0; i < 2; i++) {
                    if (selectedOption == i) {
                        GameEngine.drawButton(160, y, 0, true);
                    } else {
                        GameEngine.drawButton(160, y, 5, false);
                    }
                    GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[508 + i], 160, y + 5, 17);
                    y += 41;
                }
                GameEngine.drawFrameOverlay();
            }
        }
        if (event == 3) {
            resultsActive = false;
            GameEngine.sessionType = -1;
            GameEngine.category = -1;
            GameEngine.gameIndex = -1;
            GameEngine.difficulty = -1;
            GameEngine.showDialog(false);
        }
    }

    /**
     * Result of a training session: two mode bars and a comparison gauge. Init averages the mode
     * accumulators and appends the history bytes (nine slots at 697 and 706, index in save byte
     * 715). It also computes the gauge target and its text. Step 0 eases the gauge, 1 counts the
     * bars up, 2 waits and 3 offers two choices.
     */
    public static final void modeResultScreen(int event) {
        if (event == 0) {
            GameEngine.tempInts = new int[41];
            GameEngine.tempInts[0] = 0;
            GameEngine.tempInts[1] = 1;
            // The accumulators cover three games per mode, so dividing by 3 gives the average.
            modeScores[0] = GameEngine.getSaveInt(717) / 3;
            modeScores[1] = GameEngine.getSaveInt(722) / 3;
            int historyIndex = GameEngine.getSaveByte(715);
            if (!resumeResults) {
                // At index 8 the nine-slot histories shift down one and the newest value goes into
                // slot 8; otherwise the index advances first.
                if (historyIndex == 8) {
                    for (int i = 0; i < 8; i++) {
                        GameEngine.setSaveByte(697 + i, GameEngine.getSaveByte(697 + i + 1));
                        GameEngine.setSaveByte(706 + i, GameEngine.getSaveByte(706 + i + 1));
                    }
                } else {
                    historyIndex++;
                    GameEngine.setSaveByte(715, historyIndex);
                }
                GameEngine.setSaveByte(697 + historyIndex, GameEngine.getSaveByte(716) / 3);
                GameEngine.setSaveByte(706 + historyIndex, GameEngine.getSaveByte(721) / 3);
            }
            GameEngine.tempInts[4] = 0;
            for (int i = 0; i < 2; i++) {
                if (GameEngine.tempInts[4] < modeScores[i]) {
                    GameEngine.tempInts[4] = modeScores[i];
                }
            }
            if (GameEngine.tempInts[4] > 1500) {
                GameEngine.tempInts[9] = GameEngine.tempInts[4] / 120;
            } else {
                GameEngine.tempInts[4] = 1500;
                GameEngine.tempInts[9] = 12;
            }
            GameEngine.animTimer = 0;
            GameEngine.nextStep = 0;
            byte lastIndex = GameEngine.getSaveByte(715);
            // + binds before >>, so the two newest bytes are averaged before being subtracted from
            // 100.
            compareTarget = 100 - (GameEngine.getSaveByte(697 + lastIndex) + GameEngine.getSaveByte(706 + lastIndex)
                    >> 1);
            compareValue = 100;
            if (compareTarget < 0) {
                compareTarget = 0;
            }
            if (compareTarget > 100) {
                compareTarget = 100;
            }
            int textId;
            // Text by target: 0 gives 111, 1..5 give 112, 6..10 give 113, and higher values give
            // 114 + target/10 - 1. So 47 gives 117 and 100 gives 123.
            if (compareTarget == 0) {
                textId = 111;
            } else if (compareTarget <= 5) {
                textId = 112;
            } else if (compareTarget <= 10) {
                textId = 113;
            } else {
                textId = 114 + (compareTarget / 10 - 1);
            }
            GameEngine.resetDialog();
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            GameEngine.setDialogText("", GameEngine.texts[textId]);
            GameEngine.addDialogButton(0, 1);
            GameEngine.addDialogButton(3, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
            // Resuming from the chart opens the choice step directly.
            if (resumeResults) {
                GameEngine.nextStep = 3;
                resumeResults = false;
                GameEngine.setSoftKeys(-5, -3);
            }
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            switch (GameEngine.step) {
                case 0:
                    GameEngine.updateDialog();
                    if (compareValue != compareTarget) {
                        // Moves a thirty-second of the gap plus one unit; >> on a negative gap
                        // rounds down. From 100 toward 40 the gap -60 gives -2, then -1 more, so
                        // 97.
                        compareValue += compareTarget - compareValue >> 5;
                        if (compareValue < compareTarget) {
                            compareValue++;
                            break;
                        }
                        if (compareValue > compareTarget) {
                            compareValue--;
                        }
                        break;
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.nextStep = 1;
                        GameEngine.playSound(8);
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 1:
                    // animTimer is capped near 3000 here and reset when the step is left.
                    if (GameEngine.animTimer < 3000) {
                        GameEngine.animTimer = (int) (GameEngine.animTimer + GameEngine.frameTime);
                    }
                    GameEngine.tempInts[0] += GameEngine.tempInts[1];
                    GameEngine.tempInts[1]++;
                    GameEngine.tempInts[16] += GameEngine.tempInts[17] * GameEngine.tempInts[1] / GameEngine.tempInts[4];
                    if (GameEngine.tempInts[0] < GameEngine.tempInts[4]
                            && ((GameEngine.keysPressed | GameEngine.keysHeld) == 0 || GameEngine.keyLock != 0)) {
                        break;
                    }
                    GameEngine.tempInts[16] = GameEngine.tempInts[17];
                    GameEngine.tempInts[0] = GameEngine.tempInts[4];
                    GameEngine.nextStep = 2;
                    GameEngine.playSound(6);
                    GameEngine.animTimer = 0;
                    GameEngine.keysHeld = 0;
                    GameEngine.keysPressed = 0;
                    GameEngine.keysPrevious = 0;
                    GameEngine.keysRepeated = 0;
                    GameEngine.keysReleased = 0;
                    GameEngine.keyCodes = 0;
                    break;
                case 2:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.resetDialog();
                        GameEngine.setDialogArea(350, 420);
                        GameEngine.setDialogTextStart(30, 640);
                        GameEngine.setDialogTextEnd(30, 390);
                        GameEngine.addDialogButton(0, 1);
                        GameEngine.addDialogButton(3, 1);
                        GameEngine.addDialogButton(0, 0);
                        GameEngine.finishDialog();
                        GameEngine.showDialog(true);
                        GameEngine.menuTimer = 0;
                        GameEngine.nextStep = 3;
                        GameEngine.setSoftKeys(-5, -3);
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 3:
                    {
                        GameEngine.updateDialog();
                        if ((GameEngine.keysPressed & 0x4004) != 0 && selectedOption == 1) {
                            selectedOption = 0;
                            GameEngine.playSound(1);
                        }
                        if ((GameEngine.keysPressed & 0x20100) != 0 && selectedOption == 0) {
                            selectedOption = 1;
                            GameEngine.playSound(1);
                        }
                        if ((GameEngine.keysPressed & 0x40020) == 0
                                && (!GameEngine.updateSoftKeys() || GameEngine.softKeyResult != 2)) {
                            break;
                        }
                        // Option 0 queues states 8 and 140; option 1 goes to state 6.
                        if (selectedOption == 0) {
                            GameEngine.pushState(8, false);
                            GameEngine.pushState(140, false);
                        } else {
                            GameEngine.pushState(6, true);
                        }
                        GameEngine.nextState();
                        break;
                    }
                default:
                    break;
            }
        }
        if (event == 2) {
            // Each paint forces category 0 and its background.
            GameEngine.category = 0;
            updateBackgroundSprites();
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[89]);
            if (GameEngine.step == 0) {
                drawCompareGauge();
            } else if (GameEngine.step != 1 && GameEngine.step != 2) {
                if (GameEngine.step == 3) {
                    if (selectedOption > 1 || selectedOption < 0) {
                        selectedOption = 0;
                    }
                    GameEngine.dialogOverlay = true;
                    if (selectedOption == 0) {
                        GameEngine.setDialogText("", GameEngine.texts[750]);
                    } else {
                        GameEngine.setDialogText("", GameEngine.texts[751]);
                    }
                    GameEngine.dialogOverlay = false;
                    int y = 120;
                    GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
                    GameEngine.fonts[0].setPalette(6);
                    for (int i = 0; i < 2; i++) {
                        if (selectedOption == i) {
                            GameEngine.drawButton(160, y, 0, true);
                        } else {
                            GameEngine.drawButton(160, y, 5, false);
                        }
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[508 + i], 160, y + 5, 17);
                        y += 41;
                    }
                    GameEngine.drawFrameOverlay();
                }
            } else {
                GameEngine.drawChartAxes(51, 399, 200, 1500 / GameEngine.tempInts[9], false, true, 0, 5, 10, 54, false,
                        -1, 1, "", "");
                for (int i = 0; i < 2; i++) {
                    GameEngine.tempInts[5] = GameEngine.tempInts[0] > modeScores[i] ? modeScores[i]
                            : GameEngine.tempInts[0];
                    GameEngine.graphics.setColor(modeBarColors[i]);
                    GameEngine.tempInts[8] = GameEngine.tempInts[5] / GameEngine.tempInts[9];
                    // Two bars from x 53, 56 pixels apart, with icons 15 and 16 under them.
                    GameEngine.tempInts[6] = 53 + 56 * i;
                    GameEngine.tempInts[7] = 400 - GameEngine.tempInts[8];
                    GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                            GameEngine.tempInts[8]);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                            GameEngine.tempInts[8]);
                    GameEngine.graphics.setColor(modeHeadColors[i]);
                    GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54, 11);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54, 11);
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.tempInts[5],
                            GameEngine.tempInts[6] + 27, GameEngine.tempInts[7] - 1, 33);
                    GameEngine.sprites[0].paintFrame(GameEngine.graphics, 15 + i, GameEngine.tempInts[6] + 27 - 19,
                            403, 0, 0, 0);
                }
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
            }
        }
        if (event == 3) {
            GameEngine.sessionType = -1;
            GameEngine.category = -1;
            GameEngine.gameIndex = -1;
            GameEngine.difficulty = -1;
            GameEngine.showDialog(false);
        }
    }

    /**
     * Gauge at x 73 with the current value. Once the gauge has settled, it shows frame target/34
     * (0..33 frame 0, 34..67 frame 1, 68..100 frame 2) and the press-key prompt.
     */
    static final void drawCompareGauge() {
        GameEngine.sprites[3].paintFrame(GameEngine.graphics, 3, 135, 207, 0, 0, 0);
        drawGauge(GameEngine.sprites[4], 73, 253, compareValue, true);
        GameEngine.fonts[0].setPalette(6);
        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[92], 100, 163, 20);
        if (compareValue == compareTarget) {
            int frame = 0 + compareTarget / 34;
            GameEngine.sprites[3].paintFrame(GameEngine.graphics, frame, 215, 239, 0, 0, 0);
        }
        GameEngine.fonts[4].setPalette(1);
        GameEngine.fonts[4].drawString(GameEngine.graphics, new StringBuffer().append("").append(compareValue)
                .toString(), 155, 197, 3);
        GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
        if (compareValue == compareTarget) {
            GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
        }
    }

    /**
     * Vertical gauge built from an empty frame and a full frame, with the full frame clipped to
     * the filled part from the bottom. Large uses frames 0 and 1, 122 pixels and top -115; small
     * uses frames 2 and 3, 38 pixels and top -31. Small at y 130 and 50 percent: the empty part is
     * 19 pixels, so the clip runs from y 118 for 19 pixels. The caller's clip is restored
     * afterwards.
     */
    static final void drawGauge(SpriteButton gauge, int x, int y, int percent, boolean large) {
        if (percent > 100) {
            percent = 100;
        }
        int emptyFrame;
        int fullFrame;
        int height;
        int top;
        if (large) {
            emptyFrame = 0;
            fullFrame = 1;
            height = 122;
            int offsetX = 0;
            int offsetY = 0;
            top = -115;
        } else {
            emptyFrame = 2;
            fullFrame = 3;
            height = 38;
            int offsetX = 0;
            int offsetY = 0;
            top = -31;
        }
        GameEngine.graphics.setColor(16711680);
        gauge.paintFrame(GameEngine.graphics, emptyFrame, x, y, 0, 0, 0);
        if (percent > 0) {
            int clipX = GameEngine.graphics.getClipX();
            int clipY = GameEngine.graphics.getClipY();
            int clipWidth = GameEngine.graphics.getClipWidth();
            int clipHeight = GameEngine.graphics.getClipHeight();
            int emptyHeight = height * (100 - percent) / 100;
            GameEngine.graphics.setClip(x - 6, y + top + emptyHeight, 14, height - emptyHeight);
            gauge.paintFrame(GameEngine.graphics, fullFrame, x, y, 0, 0, 0);
            GameEngine.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (large) {
            int labelColor = GameEngine.categoryLabelColors[GameEngine.category];
            // Large gauge labels 20..100 in boxes at y 253 - mark*115/100 (230 for 20, 138 for
            // 100). These positions assume the gauge sits at y 253, where drawCompareGauge places
            // it.
            for (int mark = 20; mark <= 100; mark += 20) {
                GameEngine.fonts[0].setPalette(mark == 100 ? 0 : 6);
                int markY = 253 - mark * (height - 7) / 100 + 0;
                Painter.fillBox(GameEngine.graphics, labelColor, 35, markY - 8, 32, 16, true);
                GameEngine.fonts[0].drawString(GameEngine.graphics, new StringBuffer().append("").append(mark)
                        .toString(), 51, markY, 3);
            }
        } else {
            // The small gauge writes its percent at mid height; 100 uses palette 0.
            GameEngine.fonts[0].setPalette(percent == 100 ? 0 : 8);
            GameEngine.fonts[0].drawString(GameEngine.graphics, new StringBuffer().append("").append(percent)
                    .toString(), x, y - height / 2, 3);
        }
    }

    /**
     * Each call draws one launch point, x in 151..601 and y in 33..65. The first idle firework
     * takes it when more than four calls have passed since the last launch, and every firework
     * then updates and paints. Every seventh call rebuilds the ten sprite caches.
     */
    static final void updateFireworks() {
        int launchX = ((GameEngine.random.nextInt() & 0x7fffffff) % 1801 + 0 >> 2) + 150 + 1;
        int launchY = ((GameEngine.random.nextInt() & 0x7fffffff) % 65 + 0 >> 1) + 32 + 1;
        fireworkDelay++;
        for (int i = 0; i < 10; i++) {
            if (fireworks[i].idle && fireworkDelay > 4) {
                // The third argument is true for about one launch in four. Resetting fireworkDelay
                // allows only one launch per call.
                fireworks[i].launch(launchX, launchY, (GameEngine.random.nextInt() & 0x7fffffff) % 4 + 0 == 0);
                fireworkDelay = 0;
            }
            fireworks[i].update();
        }
        GameEngine.graphics.setClip(0, 0, 320, 480);
        if (++GameEngine.tempInts[39] > 6) {
            GameEngine.tempInts[39] = 0;
            GameEngine.random.nextInt();
            for (int i = 0; i < 10; i++) {
                GameEngine.sprites[1].buildCache(i, 0, true);
            }
        }
        for (int i = 0; i < 10; i++) {
            fireworks[i].paint(GameEngine.graphics);
        }
    }

    /**
     * Result of the daily test. Init sets the result to 8 * testScore / 15 (30 gives 16) and
     * writes it as all five current category scores. It appends a session record and sets the
     * badge to animate from 0 to the result. Steps: 4 animates the badge, 5 and 6 reveal the rank
     * when one is reached, 0 counts the bars, and 1 leaves. Release writes the result as the
     * record's overall score and sets save byte 809, which enables the full main menu.
     */
    public static final void testResultScreen(int event) {
        if (event == 0) {
            firstFrame = true;
            GameEngine.category = 0;
            if (GameEngine.bgSprites == null) {
                GameEngine.bgSprites = new SpriteButton[1];
            }
            GameEngine.gradientColor1 = 12254207;
            GameEngine.gradientColor2 = 3187197;
            GameEngine.tempInts = new int[41];
            GameEngine.tempStrings = new String[5];
            GameEngine.tempInts[0] = 0;
            GameEngine.tempInts[1] = 1;
            GameEngine.nextStep = 4;
            GameEngine.tempInts[2] = 0;
            GameEngine.tempInts[3] = 0;
            GameEngine.tempInts[4] = 0;
            for (int i = 0; i < 5; i++) {
                if (GameEngine.tempInts[4] < GameEngine.categoryScores[i]) {
                    GameEngine.tempInts[4] = GameEngine.categoryScores[i];
                }
            }
            if (GameEngine.tempInts[4] > 1500) {
                GameEngine.tempInts[9] = GameEngine.tempInts[4] / 120;
            } else {
                GameEngine.tempInts[4] = 1500;
                GameEngine.tempInts[9] = 12;
            }
            GameEngine.tempStrings[0] = GameEngine.texts[69];
            GameEngine.tempStrings[1] = GameEngine.texts[70];
            GameEngine.tempStrings[2] = GameEngine.texts[71];
            GameEngine.tempStrings[3] = GameEngine.texts[72];
            GameEngine.tempStrings[4] = GameEngine.texts[73];
            testResult = 8 * GameEngine.testScore / 15;
            for (int i = 0; i < 5; i++) {
                GameEngine.saveBytes[631 + i] = (byte) testResult;
            }
            // Same record append as sessionResultScreen, without the resumeResults guard.
            if (GameEngine.saveBytes[685] < 8) {
                GameEngine.saveBytes[685]++;
            } else {
                System.arraycopy(GameEngine.saveBytes, 643, GameEngine.saveBytes, 637, 42);
            }
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 0] = GameEngine.saveBytes[631];
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 1] = GameEngine.saveBytes[632];
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 2] = GameEngine.saveBytes[633];
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 3] = GameEngine.saveBytes[634];
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 4] = GameEngine.saveBytes[635];
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5] = 0;
            GameEngine.tempInts[17] = 0;
            GameEngine.tempInts[18] = 0;
            for (int i = 0; i < 5; i++) {
                GameEngine.tempInts[18] += GameEngine.saveBytes[631 + i];
                GameEngine.tempInts[17] += GameEngine.categoryScores[i];
            }
            GameEngine.tempInts[16] = 0;
            GameEngine.tempInts[10] = 0;
            GameEngine.tempInts[14] = 0;
            GameEngine.tempInts[13] = testResult;
            fireworks = new Firework[10];
            GameEngine.tempInts[39] = 0;
            for (int i = 0; i < 10; i++) {
                GameEngine.sprites[1].buildCache(i, 0, true);
                fireworks[i] = new Firework(i % 4, i);
            }
            rankRevealStep = 0;
        }
        if (event == 1) {
            GameEngine.step = GameEngine.nextStep;
            switch (GameEngine.step) {
                case 0:
                    if (GameEngine.tempInts[0] == 0) {
                        GameEngine.playSound(8);
                    }
                    GameEngine.tempInts[0] += GameEngine.tempInts[1];
                    GameEngine.tempInts[1]++;
                    GameEngine.tempInts[16] += GameEngine.tempInts[17] * GameEngine.tempInts[1] / GameEngine.tempInts[4];
                    if (GameEngine.tempInts[16] < GameEngine.tempInts[17]
                            && GameEngine.tempInts[0] < GameEngine.tempInts[4]
                            && ((GameEngine.keysPressed | GameEngine.keysHeld) == 0 || GameEngine.keyLock != 0)) {
                        break;
                    }
                    GameEngine.tempInts[16] = GameEngine.tempInts[17];
                    GameEngine.tempInts[0] = GameEngine.tempInts[4];
                    GameEngine.nextStep = 1;
                    GameEngine.playSound(6);
                    GameEngine.keysHeld = 0;
                    GameEngine.keysPressed = 0;
                    GameEngine.keysPrevious = 0;
                    GameEngine.keysRepeated = 0;
                    GameEngine.keysReleased = 0;
                    GameEngine.keyCodes = 0;
                    break;
                case 1:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.menuTimer = 0;
                        GameEngine.nextState();
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 3:
                    if (GameEngine.tempInts[10] <= 10
                            && ((GameEngine.keysPressed | GameEngine.keysHeld) == 0 || GameEngine.keyLock != 0)) {
                        GameEngine.tempInts[10]++;
                        break;
                    }
                    GameEngine.animTimer = 0;
                    GameEngine.tempInts[10] = 0;
                    GameEngine.keysHeld = 0;
                    GameEngine.keysPressed = 0;
                    GameEngine.keysPrevious = 0;
                    GameEngine.keysRepeated = 0;
                    GameEngine.keysReleased = 0;
                    GameEngine.keyCodes = 0;
                    break;
                case 4:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0
                            && GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]) {
                        // With no rank yet, the screen goes straight to the bar chart. Otherwise
                        // the reveal dialog with text 128 is built.
                        if ((GameEngine.tempInts[13] + 1) / 5 - 1 < 0) {
                            GameEngine.nextStep = 0;
                            GameEngine.playSound(8);
                        } else {
                            GameEngine.nextStep = 5;
                            GameEngine.resetDialog();
                            GameEngine.setDialogArea(350, 420);
                            GameEngine.setDialogText("", GameEngine.texts[128]);
                            GameEngine.setDialogTextStart(0, 390);
                            GameEngine.setDialogTextEnd(30, 390);
                            GameEngine.addDialogButton(3, 1);
                            GameEngine.addDialogButton(0, 0);
                            GameEngine.finishDialog();
                        }
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                        GameEngine.setSoftKeys(-5, -3);
                    } else if (GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]
                            && GameEngine.tempInts[10] == 50) {
                        GameEngine.tempInts[15] = GameEngine.tempInts[13] - GameEngine.tempInts[14];
                        GameEngine.tempInts[10] = -1;
                    } else if (GameEngine.tempInts[14] + GameEngine.tempInts[15] != GameEngine.tempInts[13]) {
                        GameEngine.tempInts[15] = (GameEngine.tempInts[13] - GameEngine.tempInts[14])
                                * GameEngine.animTimer / 3000;
                        GameEngine.animTimer = (int) (GameEngine.animTimer + GameEngine.frameTime);
                        if (GameEngine.animTimer > 3000) {
                            GameEngine.animTimer = 3000;
                        }
                        if (GameEngine.tempInts[14] + GameEngine.tempInts[15] == GameEngine.tempInts[13]) {
                            GameEngine.tempInts[10] = 0;
                        }
                    }
                    GameEngine.tempInts[10]++;
                    break;
                case 5:
                    if (rankRevealStep >= 2) {
                        GameEngine.updateDialog();
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        rankRevealStep++;
                        if (rankRevealStep == 3) {
                            // The third press puts the result, capped at 100, into text 641 at
                            // token %1.
                            GameEngine.setDialogText("", GameEngine.replaceToken(GameEngine.texts[641], "%1",
                                    new StringBuffer().append("")
                                    .append(GameEngine.tempInts[14] + GameEngine.tempInts[15] > 100 ? 100
                                    : GameEngine.tempInts[14] + GameEngine.tempInts[15]).toString()));
                            GameEngine.nextStep = 6;
                        }
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                case 6:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && GameEngine.keyLock == 0) {
                        GameEngine.nextStep = 0;
                        GameEngine.playSound(8);
                        GameEngine.keysHeld = 0;
                        GameEngine.keysPressed = 0;
                        GameEngine.keysPrevious = 0;
                        GameEngine.keysRepeated = 0;
                        GameEngine.keysReleased = 0;
                        GameEngine.keyCodes = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            String title = GameEngine.step < 4 ? GameEngine.texts[89] : GameEngine.texts[91];
            if (GameEngine.step == 5) {
                title = GameEngine.texts[507];
                if (rankRevealStep == 0 && GameEngine.blinkCount % 20 < 10) {
                    title = "";
                }
            }
            GameEngine.drawTitle(GameEngine.graphics, title);
            // Steps 5 and 6 show the badges and rank; other steps show the chart or the badges.
            if (GameEngine.step != 5 && GameEngine.step != 6) {
                if (GameEngine.step <= 1) {
                    GameEngine.drawChartAxes(21, 399, 200, 1500 / GameEngine.tempInts[9], false, true, 0, 5, 10, 54,
                            false, -1, 1, "", "");
                    for (int i = 0; i < 5; i++) {
                        GameEngine.tempInts[5] = GameEngine.tempInts[0] > GameEngine.categoryScores[i]
                                ? GameEngine.categoryScores[i] : GameEngine.tempInts[0];
                        GameEngine.graphics.setColor(chartColors[i << 1]);
                        GameEngine.tempInts[8] = GameEngine.tempInts[5] / GameEngine.tempInts[9];
                        GameEngine.tempInts[6] = 23 + 56 * i;
                        GameEngine.tempInts[7] = 400 - GameEngine.tempInts[8];
                        GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                                GameEngine.tempInts[8]);
                        GameEngine.graphics.setColor(0);
                        GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7], 54,
                                GameEngine.tempInts[8]);
                        GameEngine.graphics.setColor(chartColors[(i << 1) + 1]);
                        GameEngine.graphics.fillRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54,
                                11);
                        GameEngine.graphics.setColor(0);
                        GameEngine.graphics.drawRect(GameEngine.tempInts[6], GameEngine.tempInts[7] - 9 - 2 - 1, 54,
                                11);
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[0].drawNumber(GameEngine.graphics, GameEngine.tempInts[5],
                                GameEngine.tempInts[6] + 27, GameEngine.tempInts[7] - 1, 33);
                        int offset = 0;
                        GameEngine.sprites[0].paintFrame(GameEngine.graphics, 9 + i, GameEngine.tempInts[6] + 27 - 19,
                                403, 0, 0, 0);
                    }
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
                    GameEngine.fonts[3].setPalette(4);
                    GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[37], 160, 50, 17);
                    GameEngine.fonts[3].setPalette(5);
                    GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.tempInts[16], 160, 66, 17);
                } else if (GameEngine.step >= 3 && GameEngine.step <= 4) {
                    int offsetX = 0;
                    int offsetY = 0;
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.graphics.setClip(0, 0, 320, 480);
                    drawRankBadges(GameEngine.step >= 3 && GameEngine.step < 5, GameEngine.step >= 4);
                    if (GameEngine.step != 7 && GameEngine.tempInts[14] + GameEngine.tempInts[15]
                            == GameEngine.tempInts[13]) {
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
                    }
                    if (GameEngine.step == 5 && GameEngine.tempInts[14] / 5 < GameEngine.tempInts[13] / 5
                            && GameEngine.tempInts[13] > 4) {
                        int launchX = ((GameEngine.random.nextInt() & 0x7fffffff) % 1801 + 0 >> 2) + 150 + 1;
                        int launchY = ((GameEngine.random.nextInt() & 0x7fffffff) % 65 + 0 >> 1) + 32 + 1;
                        fireworkDelay++;
                        for (int i = 0; i < 10; i++) {
                            if (fireworks[i].idle && fireworkDelay > 4) {
                                fireworks[i].launch(launchX, launchY,
                                        (GameEngine.random.nextInt() & 0x7fffffff) % 4 + 0 == 0);
                                fireworkDelay = 0;
                            }
                            fireworks[i].update();
                        }
                        GameEngine.graphics.setClip(0, 0, 320, 480);
                        if (++GameEngine.tempInts[39] > 6) {
                            GameEngine.tempInts[39] = 0;
                            GameEngine.random.nextInt();
                            for (int i = 0; i < 10; i++) {
                                GameEngine.sprites[1].buildCache(i, 0, true);
                            }
                        }
                        for (int i = 0; i < 10; i++) {
                            fireworks[i].paint(GameEngine.graphics);
                        }
                    }
                }
            } else {
                drawRankBadges(true, true);
                if (rankRevealStep >= 2) {
                    GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
                }
                int offset = 0;
                if (firstFrame) {
                    firstFrame = false;
                }
                int rank;
                // Rank clamped to 0 for the artwork and text.
                if ((rank = (GameEngine.tempInts[13] + 1) / 5 - 1) < 0) {
                    rank = 0;
                }
                if (rankRevealStep > 0) {
                    GameEngine.fonts[17].paintFrame(GameEngine.graphics, rank, 160, 165, 0, 0, 0);
                    GameEngine.fonts[0].setPalette(6);
                    GameEngine.fonts[0].drawWrappedAligned(GameEngine.graphics, GameEngine.texts[486 + rank], 160, 208,
                            298, 2 * (9 + GameEngine.fonts[0].lineSpacing), 0, true, 17);
                }
                updateFireworks();
            }
            if (GameEngine.step == 5 || GameEngine.step == 6) {
                if (rankRevealStep >= 2) {
                    GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
                }
                GameEngine.fonts[0].setPalette(6);
                GameEngine.drawPressKey(GameEngine.fonts[0], 160, 479, 33);
            }
        }
        if (event == 3) {
            // Stored on release, while the record appended at init is still the newest.
            GameEngine.saveBytes[631 + GameEngine.saveBytes[685] * 6 + 5] = (byte) testResult;
            GameEngine.setSaveByte(809, 1);
            GameEngine.sessionType = -1;
            GameEngine.category = -1;
            GameEngine.gameIndex = -1;
            GameEngine.difficulty = -1;
            GameEngine.showDialog(false);
        }
    }

    /**
     * Full-width gradient across x 0..320.
     */
    static final void setGradient(int startColor, int endColor, int top, int bottom, int step) {
        setGradientPoints(startColor, endColor, 0, 320, top, bottom, step);
    }

    /**
     * Converts two colours to 8.8 fixed-point channels and per-band deltas. A top equal to bottom
     * leaves the previous gradient fields in place. For top 0, bottom 480 and step 6 there are 80
     * bands, each changing a channel by (start - end) / 80 in 1/256 units. bottom - top must be at
     * least the step, or the band count is 0 and the division fails.
     */
    static final void setGradientPoints(int startColor, int endColor, int left, int right, int top, int bottom,
            int step) {
        if (top != bottom) {
            // Red sits in bits 16..23, so >> 8 leaves it at bits 8..15. Green already sits there,
            // and blue << 8 moves it up.
            gradientRed = (startColor & 0xff0000) >> 8;
            gradientGreen = startColor & 0xff00;
            gradientBlue = (startColor & 0xff) << 8;
            gradientEndRed = (endColor & 0xff0000) >> 8;
            gradientEndGreen = endColor & 0xff00;
            gradientEndBlue = (endColor & 0xff) << 8;
            gradientStep = step == 0 ? 1 : step;
            gradientLeft = left;
            gradientRight = right;
            gradientTop = top;
            gradientBottom = bottom;
            gradientSteps = (gradientBottom - gradientTop) / gradientStep;
            gradientSteps = (gradientBottom - gradientTop) / gradientStep;
            gradientStepRed = (gradientRed - gradientEndRed) / gradientSteps;
            gradientStepGreen = (gradientGreen - gradientEndGreen) / gradientSteps;
            gradientStepBlue = (gradientBlue - gradientEndBlue) / gradientSteps;
        }
    }

    /**
     * Full-width band.
     */
    static final void drawBand(int color, int top, int bottom, boolean outlined) {
        drawBandRange(color, 0, 320, top, bottom, outlined);
    }

    /**
     * Fills the band and draws lines in the same colour two pixels above and one below it.
     * Outlined adds black lines directly at top - 1 and at bottom.
     */
    static final void drawBandRange(int color, int left, int right, int top, int bottom, boolean outlined) {
        GameEngine.graphics.setColor(color);
        GameEngine.graphics.fillRect(left, top, right - left, bottom - top);
        GameEngine.graphics.drawLine(left, top - 2, right, top - 2);
        GameEngine.graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (outlined) {
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.drawLine(left, top - 1, right, top - 1);
            GameEngine.graphics.drawLine(left, bottom, right, bottom);
        }
    }

    /**
     * Draws the gradient prepared by setGradient band by band, dropping the 8 fraction bits for
     * each colour. The clip set by the caller limits what shows.
     */
    static final void fillGradient(Graphics graphics, int startColor, int endColor, int top, int bottom, int step) {
        setGradient(startColor, endColor, top, bottom, step);
        int red = gradientRed;
        int green = gradientGreen;
        int blue = gradientBlue;
        int y = gradientTop;
        while (y < gradientBottom) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(gradientLeft, y, gradientRight - gradientLeft, gradientStep);
            y += gradientStep;
            // Subtracting start minus end on each band moves the channel toward the end colour.
            red -= gradientStepRed;
            green -= gradientStepGreen;
            blue -= gradientStepBlue;
        }
    }

    /**
     * Shows text 210 over the category background for 4000 of frameTime, then advances on the next
     * update. If the last run ended through gameOver (code 212), quickStart is raised during that
     * nextState call.
     */
    public static final void introScreen(int event) {
        if (event == 0) {
            GameEngine.tempInts = new int[1];
            quickStart = 0;
            GameEngine.tempInts[0] = 0;
            if (lastLevelCode == 212) {
                GameEngine.tempInts[0] = 1;
            }
            introTimer = 0;
            introStep = 0;
        }
        if (event == 1) {
            if (introStep == 0) {
                introTimer = (int) (introTimer + GameEngine.frameTime);
                if (introTimer > 4000) {
                    introStep = 1;
                    SpriteButton.scrolling = false;
                    GameEngine.setSoftKeys(-5, -3);
                }
            } else {
                GameEngine.updateSoftKeys();
                if (GameEngine.tempInts[0] == 1) {
                    quickStart = 1;
                } else {
                    quickStart = 0;
                }
                GameEngine.nextState();
                quickStart = 0;
            }
        }
        if (event == 2) {
            GameEngine.graphics.setClip(0, 0, 320, 480);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(0, 0, 320, 480);
            if (introStep == 0) {
                int offset = 0;
                GameEngine.drawBackground(GameEngine.category, 176, 304);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawWrapped(GameEngine.graphics, GameEngine.texts[210], 160, 240, 280, 128, 0,
                        true);
            } else {
                int offset = 0;
                GameEngine.drawBackground(GameEngine.category, 204, 276);
                GameEngine.fonts[0].setPalette(6);
            }
        }
        if (event == 3) {
            GameEngine.setSoftKeys(-5, -5);
        }
    }

    /**
     * Information browser for every game and mode game. It has a topic row (five categories and
     * two modes), a game row, and a scrolling description; the focused row is cycled with
     * direction keys. Opened from the pause menu (isMiniMenu), it preselects the game being played
     * and ignores navigation. Soft key 1 leaves.
     */
    public static final void EductionalScreen(int event) {
        if (event == 0) {
            menuTexts = new String[59];
            menuSelections = new int[5];
            GameEngine.setSoftKeys(-2, -5);
            // From the pause menu the current game is preselected. Mode games map by category and
            // game index onto the three entries of topic 5 (playMode 1) or topic 6 (playMode 2).
            if (!isMiniMenu) {
                menuSelections[1] = 0;
                menuSelections[0] = 0;
            } else if (GameEngine.playMode == 1) {
                menuSelections[0] = 5;
                if (GameEngine.category == 0) {
                    menuSelections[1] = 0;
                }
                if (GameEngine.category == 3) {
                    if (GameEngine.gameIndex == 0) {
                        menuSelections[1] = 1;
                    } else {
                        menuSelections[1] = 2;
                    }
                }
            } else if (GameEngine.playMode == 2) {
                menuSelections[0] = 6;
                if (GameEngine.category == 1) {
                    menuSelections[1] = 1;
                } else if (GameEngine.category == 4) {
                    menuSelections[1] = 0;
                } else if (GameEngine.category == 0) {
                    menuSelections[1] = 2;
                }
            } else {
                menuSelections[0] = GameEngine.category;
                menuSelections[1] = GameEngine.gameIndex;
            }
            menuTexts[0] = GameEngine.texts[63];
            menuTexts[1] = GameEngine.texts[64];
            menuTexts[2] = GameEngine.texts[65];
            menuTexts[3] = GameEngine.texts[66];
            menuTexts[4] = GameEngine.texts[67];
            menuTexts[5] = GameEngine.texts[619];
            menuTexts[6] = GameEngine.texts[620];
            // Names go at 7 + i and descriptions at 33 + i for the twenty category games.
            for (int i = 0; i < 20; i++) {
                menuTexts[7 + i] = GameEngine.texts[0 + i];
                menuTexts[33 + i] = new StringBuffer().append(GameEngine.texts[163 + i]).append("||")
                        .append(GameEngine.texts[188 + i]).toString();
            }
            // Mode-game names 27..32 and their descriptions 53..58, in the order of modeAGames
            // followed by modeBGames.
            menuTexts[27] = GameEngine.texts[0];
            menuTexts[28] = GameEngine.texts[12];
            menuTexts[29] = GameEngine.texts[15];
            menuTexts[30] = GameEngine.texts[18];
            menuTexts[31] = GameEngine.texts[7];
            menuTexts[32] = GameEngine.texts[3];
            menuTexts[53] = new StringBuffer().append(GameEngine.texts[702]).append("||").append(GameEngine.texts[188])
                    .toString();
            menuTexts[54] = new StringBuffer().append(GameEngine.texts[700]).append("||").append(GameEngine.texts[200])
                    .toString();
            menuTexts[55] = new StringBuffer().append(GameEngine.texts[701]).append("||").append(GameEngine.texts[203])
                    .toString();
            menuTexts[56] = new StringBuffer().append(GameEngine.texts[181]).append("||").append(GameEngine.texts[206])
                    .toString();
            menuTexts[57] = new StringBuffer().append(GameEngine.texts[170]).append("||").append(GameEngine.texts[195])
                    .toString();
            menuTexts[58] = new StringBuffer().append(GameEngine.texts[166]).append("||").append(GameEngine.texts[191])
                    .toString();
            GameEngine.fonts[0].setPalette(6);
            // Width of the topic label, used to place its arrows.
            GameEngine.fonts[0].measureString(menuTexts[0 + menuSelections[0]]);
            menuSelections[4] = SpriteButton.textWidth;
        }
        if (event == 1) {
            GameEngine.updateSoftKeys();
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && !isMiniMenu) {
                SpriteButton.scrolling = false;
                int sound = 2;
                // With the topic row focused, topics cycle through 0..6 and the game resets to 0.
                // With the game row focused, games cycle through 0..3 for categories or 0..2 for
                // modes. The description scroll restarts.
                if ((GameEngine.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (menuSelections[3] == 0) {
                        menuSelections[1] = 0;
                        if (--menuSelections[0] < 0) {
                            menuSelections[0] = 6;
                        }
                    } else if (menuSelections[0] != 5 && menuSelections[0] != 6) {
                        if (--menuSelections[1] < 0) {
                            menuSelections[1] = 3;
                        }
                    } else if (--menuSelections[1] < 0) {
                        menuSelections[1] = 2;
                    }
                    menuSelections[2] = 0;
                    descriptionVisible = true;
                } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (menuSelections[3] == 0) {
                        menuSelections[1] = 0;
                        if (++menuSelections[0] >= 7) {
                            menuSelections[0] = 0;
                        }
                    } else if (menuSelections[0] != 5 && menuSelections[0] != 6) {
                        if (++menuSelections[1] >= 4) {
                            menuSelections[1] = 0;
                        }
                    } else if (++menuSelections[1] >= 3) {
                        menuSelections[1] = 0;
                    }
                    menuSelections[2] = 0;
                    descriptionVisible = true;
                } else if ((GameEngine.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    if (--menuSelections[3] < 0) {
                        menuSelections[3] = 1;
                    }
                } else if ((GameEngine.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++menuSelections[3] >= 2) {
                        menuSelections[3] = 0;
                    }
                }
                // The click sound plays after a short pause, and only when no soft key was
                // pressed.
                if (GameEngine.softKeyResult == 0 && sound == 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {}
                    GameEngine.playSound(sound);
                }
                GameEngine.fonts[0].setPalette(6);
                if (menuSelections[3] == 0) {
                    GameEngine.fonts[0].measureString(menuTexts[0 + menuSelections[0]]);
                } else {
                    // Game label index is 7 + 4*topic + game for topics 0..4, and 7 + 20 +
                    // 3*(topic-5) + game for modes. Topic 6, game 1 gives 31.
                    GameEngine.fonts[0].measureString(menuTexts[7 + (menuSelections[0] < 5 ? 4 * menuSelections[0]
                            : 20 + 3 * (menuSelections[0] - 5)) + menuSelections[1]]);
                }
                menuSelections[4] = SpriteButton.textWidth;
            }
            if (GameEngine.softKeyResult == 1) {
                if (!isMiniMenu) {
                    GameEngine.nextStep = 0;
                }
                GameEngine.popState();
                GameEngine.setSoftKeys(-5, -3);
            }
        }
        if (event == 2) {
            int offset = 0;
            if (isMiniMenu) {
                // In overlay mode the paused game's name is taken two slots on in the state ring,
                // one further than the pause menu reads.
                GameEngine.drawTitle(GameEngine.graphics,
                        GameEngine.texts[0 + GameEngine.stateStack[(GameEngine.stackIndex + 2) % 32] - 15]);
                GameEngine.drawGameBackground();
                GameEngine.drawGameHud();
                GameEngine.drawPanel(0, 75, 320, 330);
            } else {
                int offsetX = 0;
                int offsetY = 0;
                if (descriptionVisible) {
                    GameEngine.drawBackground(GameEngine.category, 0, 480);
                } else {
                    GameEngine.setBackgroundGradient(4355327, 4553983, 90, 175, 43, 65, 2);
                    GameEngine.drawBackgroundGradient();
                }
                GameEngine.drawHeader(0, false);
            }
            int textY = 61;
            if (!isMiniMenu) {
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[35], 160, 8, 17);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, menuTexts[0 + menuSelections[0]], 304, 61, 24);
                GameEngine.fonts[10].setPalette(0);
                if (menuSelections[3] == 0) {
                    GameEngine.drawArrow(GameEngine.fonts[10], 3, 304 - menuSelections[4] - 2, 65, -1, 0, 8);
                    GameEngine.drawArrow(GameEngine.fonts[10], 2, 306, 65, 1, 0, 8);
                }
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[75], 8, 61, 20);
                textY += 13;
                GameEngine.fonts[0].setPalette(6);
                textY += 10;
                GameEngine.fonts[0].drawString(GameEngine.graphics, menuTexts[7 + (menuSelections[0] < 5
                        ? 4 * menuSelections[0] : 20 + 3 * (menuSelections[0] - 5)) + menuSelections[1]], 304, 84, 24);
                if (menuSelections[3] == 1) {
                    GameEngine.drawArrow(GameEngine.fonts[10], 3, 304 - menuSelections[4] - 3, 88, -1, 0, 8);
                    GameEngine.drawArrow(GameEngine.fonts[10], 2, 306, 88, 1, 0, 8);
                }
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[74], 8, 84, 20);
                GameEngine.highlightColor = 16089387;
                GameEngine.panelColor = 6858447;
            } else {
                textY += 13;
            }
            if (descriptionVisible) {
                GameEngine.fonts[0].setPalette(6);
                textY += 13;
                GameEngine.fonts[0].setPalette(6);
                // The description index uses the same offset from 33, so topic 6, game 1 gives 57.
                // A positive return from drawWrapped advances the scroll in slot 2; otherwise the
                // scroll restarts.
                if (GameEngine.fonts[0].drawWrapped(GameEngine.graphics, menuTexts[33 + (menuSelections[0] < 5
                        ? 4 * menuSelections[0] : 20 + 3 * (menuSelections[0] - 5)) + menuSelections[1]], 160,
                        240 + (isMiniMenu ? 2 : (textY - 0) / 2), isMiniMenu ? 250 : 288,
                        isMiniMenu ? 234 : 480 - textY, menuSelections[2], true) > 0) {
                    menuSelections[2]++;
                } else {
                    menuSelections[2] = 0;
                }
                descriptionVisible = true;
            }
            GameEngine.drawFrameOverlay();
        }
        if (event == 3) {
            menuTexts = null;
            menuSelections = null;
            descriptionVisible = true;
        }
    }

    /**
     * Records browser: pick a category and one of its games to see the stored records for its
     * three difficulties. Its two rows work like the info browser's, but with categories only.
     */
    public static final void PlayOnlineBackgroundScreen(int event) {
        if (event == 0) {
            statTexts = new String[25];
            statSelections = new int[14];
            GameEngine.setSoftKeys(-2, -5);
            GameEngine.resetDialog();
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            GameEngine.setDialogText("", GameEngine.texts[77]);
            GameEngine.addDialogButton(0, 1);
            GameEngine.addDialogButton(3, 1);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
            statSelections[1] = 0;
            statSelections[0] = 0;
            statTexts[0] = GameEngine.texts[63];
            statTexts[1] = GameEngine.texts[64];
            statTexts[2] = GameEngine.texts[65];
            statTexts[3] = GameEngine.texts[66];
            statTexts[4] = GameEngine.texts[67];
            for (int i = 0; i < 20; i++) {
                statTexts[5 + i] = GameEngine.texts[0 + i];
            }
            GameEngine.fonts[0].measureString(statTexts[0 + statSelections[0]]);
            statSelections[4] = SpriteButton.textWidth + 22;
        }
        if (event == 1) {
            // The dialog runs only outside the pause overlay.
            if (!isMiniMenu) {
                GameEngine.updateDialog();
            }
            GameEngine.updateSoftKeys();
            if (GameEngine.softKeyResult == 1) {
                if (!isMiniMenu) {
                    GameEngine.nextStep = 0;
                }
                GameEngine.popState();
            }
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                int sound = 2;
                if ((GameEngine.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (statSelections[3] == 0) {
                        statSelections[1] = 0;
                        if (--statSelections[0] < 0) {
                            statSelections[0] = 4;
                        }
                    } else if (--statSelections[1] < 0) {
                        statSelections[1] = 3;
                    }
                } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (statSelections[3] == 0) {
                        statSelections[1] = 0;
                        if (++statSelections[0] >= 5) {
                            statSelections[0] = 0;
                        }
                    } else if (++statSelections[1] >= 4) {
                        statSelections[1] = 0;
                    }
                } else if ((GameEngine.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    if (--statSelections[3] < 0) {
                        statSelections[3] = 1;
                    }
                } else if ((GameEngine.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++statSelections[3] >= 2) {
                        statSelections[3] = 0;
                    }
                }
                if (sound != -1 && GameEngine.softKeyResult == 0) {
                    GameEngine.playSound(sound);
                }
                // Dialog text 77 while the category row has focus, 76 while the game row has
                // focus.
                if (statSelections[3] == 0) {
                    GameEngine.fonts[0].measureString(statTexts[0 + statSelections[0]]);
                    GameEngine.setDialogText("", GameEngine.texts[77]);
                } else {
                    GameEngine.fonts[0].measureString(statTexts[5 + 4 * statSelections[0] + statSelections[1]]);
                    GameEngine.setDialogText("", GameEngine.texts[76]);
                }
                statSelections[4] = SpriteButton.textWidth + 22;
            }
        }
        if (event == 2) {
            if (isMiniMenu) {
                GameEngine.drawPanel(37, 75, 246, 330);
            } else {
                GameEngine.graphics.setClip(0, 0, 320, 480);
                GameEngine.drawHeader(0, false);
                GameEngine.graphics.setClip(0, 25, 320, 455);
                fillGradient(GameEngine.graphics, 12254207, 3187197, 0, 480, 6);
                GameEngine.graphics.setClip(0, 0, 320, 480);
                GameEngine.fonts[0].setPalette(6);
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.clockText, 318, 8, 24);
            }
            if (statSelections[3] == 0) {
                GameEngine.fonts[0].setPalette(10);
            } else {
                GameEngine.fonts[0].setPalette(6);
            }
            GameEngine.fonts[0].drawString(GameEngine.graphics, statTexts[0 + statSelections[0]], 160, 34, 17);
            GameEngine.fonts[10].setPalette(0);
            if (statSelections[3] == 0) {
                // Arrows sit on either side of the centred label, half its measured width out.
                GameEngine.drawArrow(GameEngine.fonts[10], 3, 160 - statSelections[4] / 2 - 2, 38, -1, 0, 8);
                GameEngine.drawArrow(GameEngine.fonts[10], 2, 160 + statSelections[4] / 2 + 2, 38, 1, 0, 8);
            }
            if (statSelections[3] == 1) {
                GameEngine.fonts[0].setPalette(10);
            } else {
                GameEngine.fonts[0].setPalette(6);
            }
            GameEngine.fonts[0].drawString(GameEngine.graphics, statTexts[5 + 4 * statSelections[0] + statSelections[1]],
                    160, 47, 17);
            if (statSelections[3] == 1) {
                GameEngine.drawArrow(GameEngine.fonts[10], 3, 160 - statSelections[4] / 2 - 2, 51, -1, 0, 8);
                GameEngine.drawArrow(GameEngine.fonts[10], 2, 160 + statSelections[4] / 2 + 2, 51, 1, 0, 8);
            }
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[36], 160, 65, 17);
            GameEngine.fonts[0].setPalette(6);
            for (int i = 0; i < 3; i++) {
                GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.texts[80 + i], 53, 83 + i * 13, 20);
            }
            GameEngine.fonts[0].setPalette(6);
            for (int i = 0; i < 3; i++) {
                // The record of category c, game g, difficulty i is at save offset 391 + ((c*4 +
                // g)*3 + i)*4. Category 2, game 1, difficulty 2 is 391 + 29*4 = 507.
                GameEngine.fonts[0].drawNumber(GameEngine.graphics,
                        GameEngine.getSaveInt(391 + ((statSelections[0] * 4 + statSelections[1]) * 3 + i) * 4), 267,
                        83 + i * 13, 24);
            }
            if (!isMiniMenu) {
                GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            }
            GameEngine.drawFrameOverlay();
        }
        if (event == 3) {
            GameEngine.setSoftKeys(-2, -3);
            statTexts = null;
            statSelections = null;
        }
    }

    /**
     * Profile editor run as steps: 0 and 1 enter the name, 2 and 3 pick one of two genders, 4 and
     * 5 enter the birth date as eight digits. When opened with savedStep at 0, 2 or 4 it edits
     * only that field and returns with returnMode 2. Otherwise it walks through all three fields
     * and then advances. Release saves the profile.
     */
    public static final void localCricket(int event) {
        if (event == 0) {
            // Makes sure state 6 follows when the editor was not opened from it.
            if (GameEngine.getCurrentState() != 6) {
                GameEngine.pushState(6, true);
            }
            GameEngine.nextStep = 0;
            GameEngine.tempStrings = new String[3];
            GameEngine.tempInts = new int[13];
            // A savedStep of 0 or more opens that field's step directly.
            if (savedStep >= 0) {
                GameEngine.nextStep = savedStep;
            } else if (savedStep != -2) {
                GameEngine.nextStep = 0;
            }
            GameEngine.updateClock();
            GameEngine.resetDialog();
            GameEngine.setDialogText("", "");
            GameEngine.setDialogArea(350, 420);
            GameEngine.setDialogTextStart(30, 640);
            GameEngine.setDialogTextEnd(30, 390);
            GameEngine.addDialogButton(0, 0);
            GameEngine.finishDialog();
            GameEngine.showDialog(true);
        }
        if (event == 1) {
            GameEngine.updateSoftKeys();
            GameEngine.updateDialog();
            GameEngine.step = GameEngine.nextStep;
            switch (GameEngine.step) {
                case 0:
                    if (GameEngine.getSaveByte(809) == 1) {
                        GameEngine.setDialogText("", GameEngine.texts[343]);
                    } else {
                        GameEngine.setDialogText("", GameEngine.texts[704]);
                    }
                    GameEngine.setDialogTextStart(30, 390);
                    // The buffer is reused across visits and refilled from save string 7, the
                    // stored name.
                    if (inputBuffer == null) {
                        inputBuffer = new StringBuffer(GameEngine.getSaveString(7));
                    } else {
                        inputBuffer.delete(0, inputBuffer.length());
                        inputBuffer.append(GameEngine.getSaveString(7));
                    }
                    inputText = null;
                    // The original name is kept for GameEngine's text input, and paint alternates
                    // it with the typed text.
                    GameEngine.inputOriginal = GameEngine.getSaveString(7);
                    GameEngine.startTextInput();
                    GameEngine.tempInts[0] = 0;
                    GameEngine.tempInts[1] = 0;
                    GameEngine.tempInts[2] = inputBuffer.length();
                    GameEngine.setSoftKeys(-5, -5);
                    GameEngine.tempInts[12] = 0;
                    GameEngine.tempStrings[0] = GameEngine.texts[341];
                    GameEngine.tempStrings[1] = GameEngine.texts[217];
                    GameEngine.tempStrings[2] = GameEngine.texts[344];
                    GameEngine.nextStep = 1;
                    break;
                case 1:
                    {
                        // The name is stored when it is non-empty and confirmed by soft key 2 or
                        // by tempInts[12] equal to 1. A single-field edit then returns; otherwise
                        // the editor goes on to gender.
                        if (inputBuffer.length() > 0 && (GameEngine.softKeyResult == 2 || GameEngine.tempInts[12] == 1)) {
                            GameEngine.setSaveString(7, inputBuffer.toString());
                            if (savedStep >= 0) {
                                GameEngine.returnMode = 2;
                                GameEngine.nextState();
                            } else {
                                GameEngine.nextStep = 2;
                            }
                        } else if (GameEngine.softKeyResult == 1 && savedStep >= 0) {
                            GameEngine.returnMode = 2;
                            GameEngine.nextState();
                        }
                        int length = inputBuffer.length();
                        int previousLength = inputText == null ? 0 : inputText.length();
                        // Soft keys change only when the name goes from empty to non-empty or
                        // back, or on the first update. An empty name hides the right key, and the
                        // left key is a back key only for a single-field edit.
                        if (length != previousLength || inputText == null) {
                            int leftKey = savedStep >= 0 ? -2 : -5;
                            int rightKey = -3;
                            int update = 0;
                            if (length == 0 && (previousLength > 0 || inputText == null)) {
                                rightKey = -5;
                                update = 1;
                            } else if (length >= 0 && previousLength == 0) {
                                update = 1;
                            }
                            if (update != 0) {
                                GameEngine.setSoftKeys(leftKey, rightKey);
                            }
                            inputText = inputBuffer.toString();
                        }
                        // After each update the buffer takes GameEngine.typedText from the text
                        // input.
                        GameEngine.updateTextInput();
                        inputBuffer.delete(0, inputBuffer.length());
                        inputBuffer.append(GameEngine.typedText);
                        break;
                    }
                case 2:
                    GameEngine.setDialogText("", GameEngine.texts[352]);
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.tempStrings[0] = GameEngine.texts[347];
                    GameEngine.tempStrings[1] = GameEngine.texts[348];
                    // Gender choice 0 or 1 from save byte 13, where 2 means not set and starts the
                    // choice at 0.
                    GameEngine.tempInts[0] = GameEngine.getSaveByte(13) == 2 ? 0 : (int) GameEngine.getSaveByte(13);
                    GameEngine.nextStep = 3;
                    break;
                case 3:
                    if (GameEngine.softKeyResult != 2 && (GameEngine.keysPressed & 0x40020) == 0) {
                        if (GameEngine.softKeyResult == 1) {
                            if (savedStep > 0) {
                                GameEngine.returnMode = 2;
                                GameEngine.nextState();
                            } else {
                                GameEngine.nextStep = 0;
                            }
                        }
                    } else {
                        GameEngine.setSaveByte(13, GameEngine.tempInts[0]);
                        if (savedStep >= 0) {
                            GameEngine.returnMode = 2;
                            GameEngine.nextState();
                        } else {
                            GameEngine.nextStep = 4;
                        }
                    }
                    if ((GameEngine.keysPressed & 0x4004) == 0 && (GameEngine.keysPressed & 0x8010) == 0
                            && (GameEngine.keysPressed & 0x20100) == 0 && (GameEngine.keysPressed & 0x10040) == 0) {
                        break;
                    }
                    // Any of the four direction masks flips the choice with (x + 1) & 1.
                    GameEngine.tempInts[0] = GameEngine.tempInts[0] + 1 & 1;
                    break;
                case 4:
                    {
                        GameEngine.setDialogText("", GameEngine.texts[350]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.tempStrings[0] = GameEngine.texts[350];
                        short year;
                        if ((year = GameEngine.getSaveShort(14)) == 1900) {
                            year = 1980;
                        }
                        // Year, day and month are split into digits in tempInts[7..10], [3..4] and
                        // [5..6]; a year of 1900 is shown as 1980. tempInts[11] is the cursor,
                        // 0..7.
                        GameEngine.tempInts[7] = year / 1000;
                        GameEngine.tempInts[8] = year / 100 % 10;
                        GameEngine.tempInts[9] = year / 10 % 10;
                        GameEngine.tempInts[10] = year % 10;
                        byte day = GameEngine.getSaveByte(16);
                        GameEngine.tempInts[3] = day / 10;
                        GameEngine.tempInts[4] = day % 10;
                        byte month = GameEngine.getSaveByte(17);
                        GameEngine.tempInts[5] = month / 10;
                        GameEngine.tempInts[6] = month % 10;
                        GameEngine.tempInts[11] = 0;
                        GameEngine.nextStep = 5;
                        break;
                    }
                case 5:
                    // Commit on soft key 2, or on mask 0x40000 with the cursor on the last digit.
                    // The digits are joined back (0 and 7 give day 7) and saved.
                    if (GameEngine.softKeyResult != 2
                            && (GameEngine.tempInts[11] != 7 || (GameEngine.keysPressed & 0x40000) == 0)) {
                        if (GameEngine.softKeyResult == 1) {
                            if (savedStep > 0) {
                                GameEngine.returnMode = 2;
                                GameEngine.nextState();
                            } else {
                                GameEngine.nextStep = 2;
                            }
                        }
                    } else {
                        int year = GameEngine.tempInts[7] * 1000 + GameEngine.tempInts[8] * 100
                                + GameEngine.tempInts[9] * 10 + GameEngine.tempInts[10];
                        int day = GameEngine.tempInts[3] * 10 + GameEngine.tempInts[4];
                        int month = GameEngine.tempInts[5] * 10 + GameEngine.tempInts[6];
                        GameEngine.setSaveShort(14, year);
                        GameEngine.setSaveByte(16, day);
                        GameEngine.setSaveByte(17, month);
                        if (savedStep >= 0) {
                            GameEngine.returnMode = 2;
                        }
                        GameEngine.nextState();
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        if ((GameEngine.keysPressed & 0x4000) == 0 && (GameEngine.keysHeld & 0x4000) == 0
                                && (GameEngine.keysPressed & 0x20000) == 0 && (GameEngine.keysHeld & 0x20000) == 0) {
                            if ((GameEngine.keysPressed & 0x8000) != 0) {
                                // 0x8000 moves the cursor back, stopping at 0.
                                if (--GameEngine.tempInts[11] < 0) {
                                    GameEngine.tempInts[11] = 0;
                                }
                                break;
                            }
                            if ((GameEngine.keysPressed & 0x10000) == 0 && (GameEngine.keysPressed & 0x40000) == 0) {
                                // Masks within 0x3ff enter a digit through GameEngine.readDigitKey
                                // and move the cursor forward, stopping at 7.
                                if ((GameEngine.keysPressed & 0x3ff) != 0) {
                                    int digit = GameEngine.tempInts[11];
                                    // Day and month fields swap places for non-default languages.
                                    if (GameEngine.language != 0) {
                                        if (digit <= 1) {
                                            digit += 2;
                                        } else if (digit <= 3) {
                                            digit -= 2;
                                        }
                                    }
                                    GameEngine.storeDigit(GameEngine.tempInts[3 + digit]);
                                    GameEngine.tempInts[3 + digit] = GameEngine.readDigitKey(9);
                                    GameEngine.markDigit(digit);
                                    if (++GameEngine.tempInts[11] > 7) {
                                        GameEngine.tempInts[11] = 7;
                                    }
                                }
                                break;
                            }
                            // 0x10000 or 0x40000 moves the cursor forward, stopping at 7.
                            if (++GameEngine.tempInts[11] > 7) {
                                GameEngine.tempInts[11] = 7;
                            }
                            break;
                        }
                        int delta;
                        // 0x4000 raises the digit under the cursor and 0x20000 lowers it, wrapping
                        // through 0..9, so lowering 0 gives 9.
                        if ((GameEngine.keysPressed & 0x4000) == 0 && (GameEngine.keysHeld & 0x4000) == 0) {
                            delta = -1;
                        } else {
                            delta = 1;
                        }
                        int digit = GameEngine.tempInts[11];
                        // Non-default languages edit the month before the day: cursor 0 and 1 map
                        // to digits 2 and 3, and cursor 2 and 3 map to digits 0 and 1.
                        if (GameEngine.language != 0) {
                            if (digit <= 1) {
                                digit += 2;
                            } else if (digit <= 3) {
                                digit -= 2;
                            }
                        }
                        GameEngine.tempInts[3 + digit] = (GameEngine.tempInts[3 + digit] + delta + 10) % 10;
                        GameEngine.markDigit(digit);
                    }
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            GameEngine.drawHeader(0, false);
            GameEngine.graphics.setClip(0, 25, 320, 455);
            fillGradient(GameEngine.graphics, 12254207, 3187197, 0, 480, 6);
            GameEngine.graphics.setClip(0, 0, 320, 480);
            switch (GameEngine.step) {
                case 0:
                case 1:
                    {
                        int offset = 0;
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[0], 160, 135, 17);
                        // Name box clipped to 90 by 13 pixels; the text is centred by its measured
                        // width.
                        GameEngine.graphics.setClip(115, 148, 90, 13);
                        GameEngine.graphics.setColor(3165023);
                        GameEngine.graphics.drawRect(115, 148, 89, 12);
                        GameEngine.graphics.setColor(10470638);
                        GameEngine.graphics.fillRect(116, 149, 88, 11);
                        // Alternates between the typed and the original text on
                        // GameEngine.inputBlink.
                        String shown = GameEngine.inputBlink % 2 == 0 ? GameEngine.typedText : GameEngine.inputOriginal;
                        GameEngine.fonts[0].measureString(GameEngine.typedText);
                        int width = SpriteButton.textWidth;
                        GameEngine.fonts[0].drawString(GameEngine.graphics, shown, 160 - width / 2, 150, 20);
                        GameEngine.graphics.setClip(0, 0, 320, 480);
                        GameEngine.fonts[0].drawWrappedAligned(GameEngine.graphics, GameEngine.texts[342], 160, 240,
                                288, 480, 0, true, 17);
                        break;
                    }
                case 2:
                case 3:
                    {
                        int offset = 0;
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[0], 156, 216, 40);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[1], 156, 222, 24);
                        GameEngine.graphics.setColor(10066346);
                        GameEngine.graphics.drawRect(164, 209, 8, 8);
                        GameEngine.graphics.drawRect(164, 222, 8, 8);
                        GameEngine.graphics.setColor(16777164);
                        GameEngine.graphics.fillRect(165, 210, 7, 7);
                        GameEngine.graphics.fillRect(165, 223, 7, 7);
                        // The tick mark goes on the first or second box according to the choice.
                        if (GameEngine.tempInts[0] == 0) {
                            GameEngine.fonts[1].paintFrame(GameEngine.graphics, 8, 163, 206, 0, 0, 0);
                            break;
                        }
                        GameEngine.fonts[1].paintFrame(GameEngine.graphics, 8, 163, 219, 0, 0, 0);
                        break;
                    }
                case 4:
                case 5:
                    {
                        GameEngine.fonts[0].setPalette(6);
                        GameEngine.fonts[0].drawString(GameEngine.graphics, GameEngine.tempStrings[0], 160, 200, 3);
                        int x = 85;
                        int offset = 0;
                        int digit = 0;
                        // Ten cells 15 pixels apart from x 85, with dots at cells 2 and 5 between
                        // the three fields. The other cells show digits 0..7 in order, swapped for
                        // non-default languages the same way as input.
                        for (int i = 0; i < 10; i++) {
                            if (i != 2 && i != 5) {
                                GameEngine.graphics.setColor(10066346);
                                GameEngine.graphics.drawRect(x - 5, 229, 11, 10);
                                if (digit == GameEngine.tempInts[11]) {
                                    GameEngine.graphics.setColor(10066346);
                                } else {
                                    GameEngine.graphics.setColor(16777164);
                                }
                                GameEngine.graphics.fillRect(x - 5 + 1, 230, 10, 9);
                                if (GameEngine.language != 0) {
                                    if (i <= 1) {
                                        GameEngine.fonts[0].drawNumber(GameEngine.graphics,
                                                GameEngine.tempInts[3 + digit + 2], x, 230, 17);
                                    } else if (i <= 4) {
                                        GameEngine.fonts[0].drawNumber(GameEngine.graphics,
                                                GameEngine.tempInts[3 + digit - 2], x, 230, 17);
                                    } else {
                                        GameEngine.fonts[0].drawNumber(GameEngine.graphics,
                                                GameEngine.tempInts[3 + digit], x, 230, 17);
                                    }
                                    digit++;
                                } else {
                                    GameEngine.fonts[0].drawNumber(GameEngine.graphics,
                                            GameEngine.tempInts[3 + digit++], x, 230, 17);
                                }
                                // Arrows above and below the digit under the cursor.
                                if (digit - 1 == GameEngine.tempInts[11]) {
                                    GameEngine.drawArrow(GameEngine.fonts[1], 5, x - 0, 223, 0, -1, 8);
                                    GameEngine.drawArrow(GameEngine.fonts[1], 4, x - 0, 245, 0, 1, 8);
                                }
                            } else {
                                GameEngine.fonts[0].drawString(GameEngine.graphics, ".", x, 230, 17);
                            }
                            x += 15;
                        }
                        break;
                    }
                default:
                    break;
            }
            GameEngine.drawSoftKeys(GameEngine.graphics, GameEngine.category, 80);
            GameEngine.drawFrameOverlay();
        }
        if (event == 3) {
            // Release writes the save and resets savedStep and the text snapshot.
            GameEngine.writeSave(true);
            savedStep = -1;
            inputText = null;
        }
    }

    /**
     * Confirmation overlay drawn over the previous screen, showing text pendingScreen. It pops
     * itself with pendingResult 2 or 1 when the confirming or cancelling soft key is used,
     * ignoring any key shown as hidden (-5). Notice 311 instead closes by itself after 1500 of
     * frameTime, with result 2.
     */
    public static final void localTransi(int event) {
        if (event == 0) {
            pendingResult = 0;
            confirmTimer = 0;
        }
        if (event == 1) {
            if (pendingScreen == 311) {
                GameEngine.setSoftKeys(-5, -5);
                confirmTimer = (int) (confirmTimer + GameEngine.frameTime);
                if (confirmTimer > 1500) {
                    pendingResult = 2;
                    GameEngine.popState();
                }
            } else {
                GameEngine.setSoftKeys(-2, -3);
                GameEngine.updateSoftKeys();
                if (GameEngine.softKeyResult != 0) {
                    if (GameEngine.softKeyResult == 2 && GameEngine.rightSoftKey != -5) {
                        pendingResult = 2;
                        GameEngine.popState();
                    } else if (GameEngine.softKeyResult == 1 && GameEngine.leftSoftKey != -5) {
                        pendingResult = 1;
                        GameEngine.popState();
                    }
                }
            }
        }
        if (event == 2) {
            // Paints the screen beneath by moving stackIndex one slot on in the 32-entry ring,
            // running that state's paint event, and restoring the index before drawing the panel
            // and text.
            int savedIndex = GameEngine.stackIndex;
            GameEngine.stackIndex = (GameEngine.stackIndex + 1) % 32;
            GameEngine.runStateEvent(2);
            GameEngine.stackIndex = savedIndex;
            GameEngine.drawPanel(0, 75, 320, 330);
            GameEngine.fonts[0].setPalette(6);
            GameEngine.fonts[0].drawWrapped(GameEngine.graphics, GameEngine.texts[pendingScreen], 160, 240, 215, 288,
                    0, true);
            GameEngine.drawFrameOverlay();
        }
    }

    /**
     * Hands control to IgpBridge. Init stops sound, initialises the bridge at 320 by 480 and
     * enters it. Each update turns the first matching key mask into a key code for
     * IgpBridge.update, and advances when that call returns true. Paint is delegated to the
     * bridge.
     */
    public static final void MediaBooster(int event) {
        if (event == 0) {
            System.out.println("STOP SOUND SSS");
            System.out.println("STOP SOUND SSS 2");
            GameEngine.stopSound();
            IgpBridge.init(GloftMBRC.instance, GloftMBRC.display, 320, 480);
            int offset = 0;
            IgpBridge.enterIgp("", 0);
        }
        if (event == 1) {
            // Masks are tested in order and only the first match is passed on; the code is 0 when
            // none match.
            int key = 0;
            if ((GameEngine.keysPressed & 0x4000) != 0) {
                key = 21;
            } else if ((GameEngine.keysPressed & 0x20000) != 0) {
                key = 32;
            } else if ((GameEngine.keysPressed & 0x8000) != 0) {
                key = 23;
            } else if ((GameEngine.keysPressed & 0x10000) != 0) {
                key = 24;
            } else if ((GameEngine.keysPressed & 0x2000) != 0) {
                key = 25;
            } else if ((GameEngine.keysPressed & 0x40000) != 0) {
                key = 25;
            } else if ((GameEngine.keysPressed & 0x1000) != 0) {
                key = 26;
            } else if ((GameEngine.keysPressed & 4) != 0) {
                key = 21;
            } else if ((GameEngine.keysPressed & 0x10) != 0) {
                key = 23;
            } else if ((GameEngine.keysPressed & 0x20) != 0) {
                key = 25;
            } else if ((GameEngine.keysPressed & 0x40) != 0) {
                key = 24;
            } else if ((GameEngine.keysPressed & 0x100) != 0) {
                key = 32;
            } else if ((GameEngine.keysPressed & 0x400) != 0) {
                key = 25;
            }
            if (IgpBridge.update(key)) {
                GameEngine.nextState();
            }
        }
        if (event == 2) {
            IgpBridge.paint(GameEngine.graphics);
        }
    }
}
