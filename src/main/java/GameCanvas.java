/*
 * Runs a portrait game on a 480 by 800 canvas. A run thread paces the frames, and paint drives a
 * screen state machine whose screen ids sit in a 32-slot ring; dispatchKey forwards entry,
 * per-frame, exit and show calls to the handlers in GameScreen and LevelGame. Key events and touch
 * taps both end up as bit masks in pressedKeys, which updateKeyState turns into per-frame heldKeys
 * and auto-repeat repeatKeys. Taps are matched against touchRegions, which drawing code registers
 * again every frame. Resources are read from pack files one entry per loadNextResource call,
 * sounds play through a single Player chosen by priority, and progress lives in the 782-byte
 * saveData image that saveGame copies to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and frame loop whose state is almost entirely static, so screen handlers and drawing
 * helpers read and write it directly; the instance itself supplies the Canvas callbacks and the
 * Runnable loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

	static int timeoutMs = 29000;

	/**
	 * Set while the pointer is held over the left (49) or right (48) soft-key region, so
	 * drawMenuCursor draws that key in its pressed palette; pointerReleased clears both.
	 */
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;

	/**
	 * Remembers whether option 0 was the last tapped choice on screen 6 sub-state 3, so tapping
	 * the same option again confirms it.
	 */
	static boolean firstChoiceSelected;

	public static GameScreen gameState;
	public static LevelGame painter;

	/**
	 * -1 after resetGame; the next loadNextResource call only raises it to 0, and step 0 reads the
	 * group counts and allocates the arrays.
	 */
	public static int loadStep;
	public static int loadTotal;

	public static int groupCCount;
	/**
	 * Sprite type arrays hold pairs, a resource id at j*2 and an animation argument at j*2+1, for
	 * each sprite j of the group.
	 */
	public static int[] groupCTypes;
	public static Sprite[] groupCSprites;
	public static int groupACount;
	/**
	 * Same pair layout as groupCTypes, for the shared panels.
	 */
	public static int[] groupATypes;

	/**
	 * Group A sprites, used throughout as fonts and panels by fixed index; step 0 allocates the
	 * array only when it is null and resetGame never clears it, so these survive reloads.
	 */
	public static Sprite[] panels;

	public static int groupBCount;
	public static int[] groupBTypes;
	public static Sprite[] groupBSprites;
	public static int groupDCount;
	public static int[] groupDTypes;
	/**
	 * Raw byte arrays for group D, filled after the group E entries.
	 */
	public static Object[] groupDObjects;

	public static int groupECount;
	public static int[] groupETypes;
	public static Object[] groupEObjects;

	/**
	 * Filled from the first group E entry, the string archive; nearly all on-screen text is looked
	 * up here by index.
	 */
	public static String[] strings;
	/**
	 * 16-bit values from the second group E entry; besides scoring constants it holds the
	 * per-screen tuning table that startNewRound and advanceRound index.
	 */
	public static int[] stringIndex;

	/**
	 * Used by validateDate as single decimal digits of a date, and by touch handling on screens 44
	 * and 55 as the selected option in slot 0.
	 */
	public static int[] dataTableInts;
	public static long[] dataTableLongs;
	public static String[] dataTableStrings;

	/**
	 * Set by resetGame so paintLoading draws the progress screen.
	 */
	public static boolean reloading;

	public static int objectCount;
	public static int[] groupFTypes;
	/**
	 * Sound data for group F; finishLoadingSequence moves it into soundData once loading
	 * completes.
	 */
	public static Object[] groupFObjects;

	/**
	 * Priority per sound track; playSound drops a request whose priority is lower than that of the
	 * track still playing.
	 */
	public static int[] soundIds;

	public static int spareCounterA;
	public static int spareCounterB;

	/**
	 * Tips of the axes drawn last by drawAxisChart, for callers that place items relative to them.
	 */
	public static int chartRight;
	public static int chartTop;

	/**
	 * Timer kind: only kind 1 advances in tickTimer, and 0 is hidden in updateTimerDisplay.
	 */
	public static int sliderLeft;
	/**
	 * Timer length in seconds, compared with fxElapsed/1000.
	 */
	public static int sliderBottom;
	/**
	 * Milliseconds elapsed on the round timer; it stays frozen while fxFinished is true.
	 */
	public static int fxElapsed;
	public static boolean fxFinished;

	/**
	 * 0 stops the round timer, 1 runs it, 2 runs it only when tickTimer gets a true flag, 3 runs
	 * it at half speed unless the flag is true.
	 */
	static int fxMode = 1;
	/**
	 * Frame counter that steps the title-bar subtitle one line every third frame.
	 */
	public static int blinkCounter = 0;

	/**
	 * Bit 1 wraps the selection at the ends and bit 2 treats the options as a two-column grid; 0
	 * skips options masked out by optionMask.
	 */
	public static int navMode;
	public static int optionCount;
	public static int selectedIndex;
	public static int previousIndex;
	public static int pendingIndex;
	/**
	 * Bit n set means option n can be selected when navMode is 0.
	 */
	public static int optionMask;

	static boolean debugMode = false;

	public static int scoreTotal;
	/**
	 * Start level of the round; minValue and maxValue bound how far levelValue may move from it.
	 */
	public static byte score;
	public static byte minValue;
	public static byte maxValue;
	/**
	 * Difficulty level 0 to 99 that rises after a right answer and falls after a wrong one,
	 * interpolating the time thresholds and point rates.
	 */
	public static byte levelValue;
	public static int rangeLowA;
	public static int rangeHighA;
	public static int rangeLowB;
	public static int rangeHighB;
	/**
	 * Answer-time thresholds in milliseconds: faster than targetLow earns the speed bonus, slower
	 * than targetHigh the slow penalty.
	 */
	public static int targetLow;
	public static int targetHigh;
	/**
	 * Time spent on the current answer; -1 means no answer is being timed and tickGame leaves it
	 * alone.
	 */
	public static int elapsedMs;
	public static int streakCount;
	/**
	 * Last speed result: 1 fast, -1 slow, 0 in between; drawPopup shows a message for the nonzero
	 * values.
	 */
	public static int lastDelta;
	public static int baseRate;
	public static int rateSpan;
	/**
	 * Score change per level third, used outside gameMode 0.
	 */
	public static int[] ratingCounts = new int[3];

	public static int dayOfMonth;
	public static int year;
	public static int monthIndex;
	public static int hour12;
	public static int amPm;
	/**
	 * Number being typed through digitInput.
	 */
	public static int inputLength;

	/**
	 * Soft-key glyph codes for drawMenuCursor: pendingX for the right corner and pendingY for the
	 * left, -1 to -4 drawing glyph -v-1 and -5 hiding the key.
	 */
	public static int pendingX;
	public static int pendingY;

	/**
	 * 0 none, 1 after the right soft key, 2 after the left soft key, set by hasKeyAction.
	 */
	public static int pendingCommand;
	/**
	 * Whole save image; fields live at fixed offsets and are accessed through the little-endian
	 * read and write helpers.
	 */
	public static byte[] saveData = new byte[782];

	public static boolean firstRun = true;

	/**
	 * Five-entry colour sets indexed by category (colorOffset 0 to 4); A to C colour the header
	 * and separator bands, D and E the highlight band.
	 */
	static final int[] colorSetA = new int[] { 3692177, 8794430, 7689500, 2973241, 9253345 };
	static final int[] colorSetB = new int[] { 3957247, 10892089, 14925343, 3397177, 10050038 };
	static final int[] colorSetC = new int[] { 6210303, 16729689, 16765505, 9699169, 6098851 };
	static final int[] colorSetD = new int[] { 435199, 14241374, 11824433, 1292120, 10050038 };
	static final int[] colorSetE = new int[] { 418553, 12331838, 8668439, 166461, 6098851 };

	/**
	 * Gradient state shared by setGradient and the band loops; every colour channel is held
	 * shifted left by 8.
	 */
	static int gradR;
	static int gradG;
	static int gradB;
	static int gradEndR;
	static int gradEndG;
	static int gradEndB;
	/**
	 * Height of one band in rows; gradStepY holds the number of bands.
	 */
	static int gradSteps;
	static int gradX1;
	static int gradX2;
	static int gradY1;
	static int gradY2;
	static int gradStepY;
	/**
	 * Change of each channel per band, subtracted after every band.
	 */
	static int gradDeltaR;
	static int gradDeltaG;
	static int gradDeltaB;

	/**
	 * Countdown before a round in milliseconds, and time spent in the end flash.
	 */
	public static int introTimer;
	public static int endTimer;
	public static boolean flashActive;

	public static int introStage;
	public static int menuSelection;
	public static int menuPage;
	public static int textScrollLine;

	/**
	 * Slots 0-1 press point, 2-3 drag point, 4-5 release point, 6-7 the latest point used for hit
	 * tests.
	 */
	public static int[] pointerState = new int[8];
	/**
	 * Fifty regions of {left, top, right, bottom, simulated key code, group mask}.
	 */
	public static int[][] touchRegions = null;
	/**
	 * Region under the pointer in any group this frame, or -1; option grids highlight the matching
	 * button.
	 */
	public static int hoveredRegion = -1;
	public static int lastRegion = -1;
	/**
	 * 0 idle, 1 pressed, 2 dragged, 3 released this frame, 4 the frame after a release.
	 */
	public static int pointerAction = 0;
	/**
	 * Key code pressed on behalf of a tap, released at the start of the next touch update.
	 */
	public static int simulatedKey = 0;
	public static boolean showTouchDebug = false;
	public static int crossSize = 10;
	public static long touchTime = 0L;
	public static long touchDuration = 500L;
	public static boolean logEvents = false;
	/**
	 * Guards pointer state shared between the event callbacks and updateTouchInput on the run
	 * thread.
	 */
	public static Object lock = new Object();
	/**
	 * Set by advanceRound so drawPopup restarts the result animation once per answer.
	 */
	static boolean resultAnimPending;

	/**
	 * Header strip colour per category for drawBackdrop.
	 */
	static final int[] headerColors = new int[] { 116472, 16076146, 13468247, 4381027, 12023807, 9347757, 2191615, 12059695, 8144434, 2586946, 8072641, 7765136 };
	static boolean dialogState;

	/**
	 * Sprite queue of sequence keys and play counts for the title-bar animation; a count of 0
	 * loops that entry.
	 */
	static int[] queueKeys;
	static int[] queueCounts;
	static int queueIndex;
	static int queueRemaining;
	static int queueLength;
	static Sprite queueSprite;

	/**
	 * Eased position of the queued sprite and its target; stepScroll halves the remaining distance
	 * each frame.
	 */
	static int scrollCurX;
	static int scrollCurY;
	static int scrollTargetX;
	static int scrollTargetY;
	static boolean textVisible = true;

	static String titleText;
	static String subtitleText;

	/**
	 * Remaining distance on each axis; fillWidth is the title bar's opening amount, also halved
	 * each frame.
	 */
	static int scrollDeltaX;
	static int scrollDeltaY;
	static int fillWidth;
	static int barLeft;
	static int barRight;

	static Sprite titleSprite;
	static int titleFrame;
	static Sprite subtitleSprite;
	static int subtitleFrame;

	/**
	 * Up to three subtitle lines shown in turn by nextMenuLine.
	 */
	static String[] menuLines;
	static int menuWriteIndex;
	static int menuReadIndex;

	/**
	 * Confirm press in progress, its pressed highlight, and its frame countdown.
	 */
	static boolean wasPressed;
	static boolean highlightOn;
	static int highlightTicks;
	/**
	 * Answers left in a tutorial round; drawPopup ends the round at 0.
	 */
	static int dealPhase;

	static int bonusCount;
	static int hourOfDay;

	static String dateText = "";
	static int minuteOfHour;
	static String dayText;
	static String countText;
	static String statusText;

	static String labelA;
	static String labelB;
	static String labelC;
	static String labelD;
	static String labelE;

	static int playSeconds;
	static int totalAnswers;
	static int roundAnswers;
	static int totalCorrect;
	static int roundCorrect;
	static int totalAnswerTime;
	static int roundAnswerTime;

	static int favoriteGame;
	static int favoriteSubGame;
	static int favoriteSubGameCount;
	static int favoriteGameCount;

	/**
	 * Play counts per sub-game, index category*3 + sub-game, and per category.
	 */
	static int[] subGamePlays = new int[15];
	static int[] gamePlays = new int[5];

	static int animFrame;
	static int animTicks;
	/**
	 * How many times drawMenuItem loops its animation before settling on a still glyph.
	 */
	static int animLoops = 2;

	static boolean useAltSprite;

	static boolean keepTextScroll = false;

	/**
	 * Button labels 1 to 9 then 0, paired with their ASCII key codes so the 0 button comes last.
	 */
	static String[] digitLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	static int[] digitCodes = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48 };

	/**
	 * Option grid spacing; setOptionHeight sets it to 86 before each layout.
	 */
	static int optionSpacing = 0;
	static int optionHeight = 18;
	static int optionPadding = 4;

	/**
	 * Which of the two answer buttons is chosen; true is the first (upper) button.
	 */
	static boolean selectedToggle;
	static boolean skipTip = false;

	/**
	 * Committed text, and the preview with the letter still being cycled by multi-tap.
	 */
	static String inputText = "";
	static String inputTextNext = "";

	static int lastKeyIndex;
	static int keyRepeat;
	static int keyTimeout;

	/**
	 * Letters per digit key, indexed by the digit.
	 */
	static char[][] keyMap = new char[][] { { ' ' }, { '.', ',', '-' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' }, { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' },
			{ 'w', 'x', 'y', 'z' } };

	public static Graphics canvasGraphics;
	public static boolean needsRepaint = false;
	/**
	 * Bit 1 keeps the frame loop running; bit 2 marks the canvas hidden and suspends frames.
	 */
	public static int stateFlags;
	public static long prevFrameTime;
	public static long frameTime;
	public static long frameDelta;
	public static long sleepMs;
	public static int frameCounter;
	public static int stackTop;
	public static int stackEnd;
	public static int stackCount;
	public static boolean popRequested;
	public static boolean newScreen;
	/**
	 * Ring of 32 screen ids; stackTop is the current screen and stackEnd the next free slot.
	 */
	public static int[] screenStack;
	/**
	 * Set by queueKey so paintGame steps back onto the screen placed in front of the current one.
	 */
	public static boolean pushedFlag;
	/**
	 * Set by requestPop so the pop blanks the vacated slot.
	 */
	public static boolean replaceFlag;
	public static int spareValueA;
	public static int phase;
	public static boolean menuDone;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int lastKey;
	public static int repeatCount;
	/**
	 * heldKeys are the masks pressed since the last frame; repeatKeys is the held key's mask once
	 * auto-repeat has started.
	 */
	public static int heldKeys;
	public static int repeatKeys;
	/**
	 * Frames left in which drawBlinkText stays hidden after a sub-state change.
	 */
	public static int transitionTimer;
	public static int sceneIndex;
	public static int subState;
	public static int nextScreen;
	public static int gameMode;
	public static boolean bonusMode;
	/**
	 * Current category, 0 to 4; 6 before any is chosen, which the colour helpers map to 0.
	 */
	public static int colorOffset;
	public static int chosenSub;
	public static int practiceLevel;
	public static int difficulty;
	public static boolean tutorialMode;
	public static int spareValueB;
	public static int[] roundScores = new int[5];
	public static int correctCount;
	public static int wrongCount;
	public static int points;
	public static int rank;
	public static int bgTopColor;
	public static int bgBottomColor;
	public static boolean spareFlag = true;
	public static int chosenIndex;
	public static int[] chosenIndices = new int[5];
	public static int chosenCount;

	/**
	 * The single audio player; playSound stops it before starting another track.
	 */
	private static Player player;
	static Object[] soundData;
	/**
	 * Index of the loaded track in soundData, or -1.
	 */
	private static int currentTrack = -1;
	/**
	 * Volume level 0 to 100, changed in steps of volumeStep.
	 */
	private static int volume = 70;
	private static int volumeStep = 10;

	public static Random randomSource = new Random();

	/**
	 * Open pack stream, the pack group it belongs to, and how many bytes of it have been consumed.
	 */
	public static InputStream resourceStream;

	public static int resourceGroup;

	public static int resourceOffset;

	/**
	 * Frame counter behind the 33-frame blink of buttons and text; any key press resets it so the
	 * blink restarts lit.
	 */
	static int animClock = 0;

	public static boolean soundEnabled = true;

	public static boolean vibrateEnabled = false;

	/**
	 * Pixel buffers the size of the 240 by 400 offscreen image.
	 */
	static int[] pixelBufA;

	static int[] pixelBufB;

	static Image offscreen;

	static Graphics offGraphics;

	public static String resourcePath = "/";

	static boolean paused = false;

	static {
		// Names of the fxMode values
		String[] timerModes = { "OFF", "NORMAL", "PAUSED", "BULLET TIME" };
		int[] colorSetF = { 7328255, 15967151, 15969657, 6091920, 13280255 };
		int[] extraColors = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967 };
	}

	/**
	 * Maps a resource id to its pack group, so loadResource can tell when a request needs a
	 * different pack file; the ranges match the names in spritePackName, e.g. ids 29 to 31 are
	 * group 6, the bubbles pack. Unknown ids give -1.
	 */
	private static int categoryOf(int id) {
		switch (id) {
		case 0:
			return 0;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			return 1;
		case 22:
			return 2;
		case 23:
		case 24:
		case 25:
			return 3;
		case 26:
		case 27:
			return 4;
		case 28:
			return 5;
		case 29:
		case 30:
		case 31:
			return 6;
		case 32:
		case 33:
			return 7;
		case 34:
		case 35:
		case 36:
			return 8;
		case 37:
			return 9;
		case 38:
		case 39:
			return 10;
		case 40:
		case 41:
		case 42:
			return 11;
		case 43:
			return 12;
		case 44:
			return 13;
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			return 14;
		case 52:
		case 53:
			return 15;
		case 54:
		case 55:
			return 16;
		case 56:
		case 57:
			return 17;
		case 58:
			return 18;
		case 59:
			return 19;
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
			return 20;
		}
		return -1;
	}

	/**
	 * Pack file name for an id, appended to resourcePath by loadResource; the id ranges mirror
	 * categoryOf exactly, and an unknown id gives an empty name.
	 */
	private static String spritePackName(int id) {
		switch (id) {
		case 0:
			return "SPRITES_GAMELOFT";
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			return "SPRITES_COMMON";
		case 22:
			return "SPRITES_BG";
		case 23:
		case 24:
		case 25:
			return "SPRITES_MENU";
		case 26:
		case 27:
			return "SPRITES_COUNTDOWN";
		case 28:
			return "SPRITES_COMBINE";
		case 29:
		case 30:
		case 31:
			return "SPRITES_BUBBLES";
		case 32:
		case 33:
			return "SPRITES_SAILORFROG";
		case 34:
		case 35:
		case 36:
			return "SPRITES_CONSTELLATIONS";
		case 37:
			return "SPRITES_ILLUMINATE";
		case 38:
		case 39:
			return "SPRITES_PITSTOP";
		case 40:
		case 41:
		case 42:
			return "SPRITES_FRACTIONS";
		case 43:
			return "SPRITES_YESORNO";
		case 44:
			return "SPRITES_DOMINO";
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			return "STRINGS";
		case 52:
		case 53:
			return "SPRITES_INTRO";
		case 54:
		case 55:
			return "SPRITES_GRADE";
		case 56:
		case 57:
			return "SPRITES_STRESS";
		case 58:
			return "SPRITES_NUMBERS";
		case 59:
			return "SPRITES_ESCAPE";
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
			return "COMMON_GAMESOUNDS";
		default:
			return "";
		}
	}

	/**
	 * Byte length of each entry; loadResource allocates and reads exactly this many bytes, so a
	 * size must match the packed data. Unknown ids give -1.
	 */
	private static int packSize(int id) {
		switch (id) {
		case 0:
			return 41848;
		case 1:
			return 63710;
		case 2:
			return 10950;
		case 3:
			return 71859;
		case 4:
			return 158248;
		case 5:
			return 68159;
		case 6:
			return 26490;
		case 7:
			return 195393;
		case 8:
			return 4432;
		case 9:
			return 25243;
		case 10:
			return 50278;
		case 11:
			return 9689;
		case 12:
			return 364;
		case 13:
			return 9464;
		case 14:
			return 151781;
		case 15:
			return 502;
		case 16:
			return 1371;
		case 17:
			return 18176;
		case 18:
			return 16354;
		case 19:
			return 2518;
		case 20:
			return 749;
		case 21:
			return 123922;
		case 22:
			return 803;
		case 23:
			return 29365;
		case 24:
			return 997;
		case 25:
			return 9135;
		case 26:
			return 38304;
		case 27:
			return 16777;
		case 28:
			return 27099;
		case 29:
			return 42156;
		case 30:
			return 9117;
		case 31:
			return 17820;
		case 32:
			return 13540;
		case 33:
			return 1537;
		case 34:
			return 6993;
		case 35:
			return 310;
		case 36:
			return 1853;
		case 37:
			return 23432;
		case 38:
			return 1165;
		case 39:
			return 38066;
		case 40:
			return 91453;
		case 41:
			return 10822;
		case 42:
			return 36237;
		case 43:
			return 82100;
		case 44:
			return 111478;
		case 45:
			return 29676;
		case 46:
			return 31956;
		case 47:
			return 32827;
		case 48:
			return 30833;
		case 49:
			return 31898;
		case 50:
			return 30076;
		case 51:
			return 31542;
		case 52:
			return 384892;
		case 53:
			return 28459;
		case 54:
			return 4526;
		case 55:
			return 5373;
		case 56:
			return 6546;
		case 57:
			return 1234;
		case 58:
			return 30919;
		case 59:
			return 24985;
		case 60:
			return 87;
		case 61:
			return 4044;
		case 62:
			return 849;
		case 63:
			return 605;
		case 64:
			return 277;
		case 65:
			return 2084;
		case 66:
			return 4844;
		case 67:
			return 123;
		case 68:
			return 123;
		case 69:
			return 154;
		case 70:
			return 2532;
		case 71:
			return 304;
		case 72:
			return 351;
		case 73:
			return 413;
		case 74:
			return 4844;
		case 75:
			return 4844;
		case 76:
			return 4844;
		case 77:
			return 309;
		case 78:
			return 721;
		case 79:
			return 1257;
		default:
			return -1;
		}
	}

	/**
	 * Start of each entry inside its pack. Within a pack the offsets are cumulative sizes: id 1
	 * starts at 0 with 63710 bytes, so id 2 starts at 63710 and id 3 at 63710 + 10950 = 74660. The
	 * first id of every pack starts at 0.
	 */
	private static int packOffset(int id) {
		switch (id) {
		case 0:
			return 0;
		case 1:
			return 0;
		case 2:
			return 63710;
		case 3:
			return 74660;
		case 4:
			return 146519;
		case 5:
			return 304767;
		case 6:
			return 372926;
		case 7:
			return 399416;
		case 8:
			return 594809;
		case 9:
			return 599241;
		case 10:
			return 624484;
		case 11:
			return 674762;
		case 12:
			return 684451;
		case 13:
			return 684815;
		case 14:
			return 694279;
		case 15:
			return 846060;
		case 16:
			return 846562;
		case 17:
			return 847933;
		case 18:
			return 866109;
		case 19:
			return 882463;
		case 20:
			return 884981;
		case 21:
			return 885730;
		case 22:
			return 0;
		case 23:
			return 0;
		case 24:
			return 29365;
		case 25:
			return 30362;
		case 26:
			return 0;
		case 27:
			return 38304;
		case 28:
			return 0;
		case 29:
			return 0;
		case 30:
			return 42156;
		case 31:
			return 51273;
		case 32:
			return 0;
		case 33:
			return 13540;
		case 34:
			return 0;
		case 35:
			return 6993;
		case 36:
			return 7303;
		case 37:
			return 0;
		case 38:
			return 0;
		case 39:
			return 1165;
		case 40:
			return 0;
		case 41:
			return 91453;
		case 42:
			return 102275;
		case 43:
			return 0;
		case 44:
			return 0;
		case 45:
			return 0;
		case 46:
			return 29676;
		case 47:
			return 61632;
		case 48:
			return 94459;
		case 49:
			return 125292;
		case 50:
			return 157190;
		case 51:
			return 187266;
		case 52:
			return 0;
		case 53:
			return 384892;
		case 54:
			return 0;
		case 55:
			return 4526;
		case 56:
			return 0;
		case 57:
			return 6546;
		case 58:
			return 0;
		case 59:
			return 0;
		case 60:
			return 0;
		case 61:
			return 87;
		case 62:
			return 4131;
		case 63:
			return 4980;
		case 64:
			return 5585;
		case 65:
			return 5862;
		case 66:
			return 7946;
		case 67:
			return 12790;
		case 68:
			return 12913;
		case 69:
			return 13036;
		case 70:
			return 13190;
		case 71:
			return 15722;
		case 72:
			return 16026;
		case 73:
			return 16377;
		case 74:
			return 16790;
		case 75:
			return 21634;
		case 76:
			return 26478;
		case 77:
			return 31322;
		case 78:
			return 31631;
		case 79:
			return 32352;
		default:
			return -1;
		}
	}

	/**
	 * Prepares a full-width gradient from x 0 to 480 between two rows; callers then draw it with
	 * stepGradientRows or read the same state, as paintGradientRect does.
	 */
	private static void drawGradientBlock(int topRgb, int bottomRgb, int y1, int y2, int steps) {
		setGradient(topRgb, bottomRgb, 0, 480, y1, y2, steps);
	}

	// Colour channels are kept in 8.8 fixed point
	static void setGradient(int topRgb, int bottomRgb, int x1, int x2, int y1, int y2, int steps) {
		// When y1 equals y2 nothing is set, so the previous gradient state stays in place.
		if (y1 != y2) {
			// Each channel ends up shifted left by 8: red is masked and moved down from bit 16 to
			// bit 8, green already sits at bit 8, blue is moved up from bit 0.
			gradR = (topRgb & 16711680) >> 8;
			gradG = topRgb & 65280;
			gradB = (topRgb & 255) << 8;
			gradEndR = (bottomRgb & 16711680) >> 8;
			gradEndG = bottomRgb & 65280;
			gradEndB = (bottomRgb & 255) << 8;
			// steps is the height of one band in rows; 0 is raised to 1 to keep the division below
			// defined.
			gradSteps = (steps == 0) ? 1 : steps;
			gradX1 = x1;
			gradX2 = x2;
			gradY1 = y1;
			gradY2 = y2;
			// gradStepY is the number of bands, and each channel moves 1/gradStepY of its total
			// change per band. Example: 800 rows with steps 10 give 80 bands; a red change from
			// 200 to 40 is 160<<8 = 40960, or 512 per band, i.e. 2 units of red per band.
			gradStepY = (gradY2 - gradY1) / gradSteps;
			gradStepY = (gradY2 - gradY1) / gradSteps;
			gradDeltaR = (gradR - gradEndR) / gradStepY;
			gradDeltaG = (gradG - gradEndG) / gradStepY;
			gradDeltaB = (gradB - gradEndB) / gradStepY;
		}
	}

	/**
	 * Fills bands of gradSteps rows from gradY1 toward gradY2 on canvasGraphics, dropping the 8
	 * fraction bits for setColor and subtracting the per-band deltas, which moves from the top
	 * colour toward the bottom one.
	 */
	static void stepGradientRows() {
		int r = gradR;
		int g = gradG;
		int b = gradB;
		for (int y = gradY1; y < gradY2; y += gradSteps) {
			canvasGraphics.setColor(r >> 8, g >> 8, b >> 8);
			canvasGraphics.fillRect(gradX1, y, gradX2 - gradX1, gradSteps);
			r -= gradDeltaR;
			g -= gradDeltaG;
			b -= gradDeltaB;
		}
	}

	/**
	 * Paints the title-bar band: white 6-row strips above and below, and a gradient from colorSetA
	 * through colorSetB to colorSetC. Indexes below 0, and 5 or 6, fall back to 0 because the
	 * colour sets have five entries and colorOffset starts at 6 before a category is chosen.
	 */
	private static void drawHeaderBar(int i, int j, int k) {
		if (i < 0 || i == 5 || i == 6) {
			i = 0;
		}
		paintBand(0xffffff, 6, colorSetA[i], colorSetB[i], colorSetC[i], j, k, 1);
	}

	/**
	 * Draws a band from colorSetB to colorSetC with their midpoint colour at its centre and no
	 * outer strips, then edges it with a coloured line and a black line on each side. The midpoint
	 * is a per-channel average that cannot carry between channels: half of the XOR, with each
	 * byte's low bit masked off, plus the AND; e.g. channels 0x10 and 0x30 give 0x20.
	 */
	static void drawSeparatorBars(int i, int j, int k) {
		if (i < 0 || i == 5 || i == 6) {
			i = 0;
		}
		paintBand(0xffffff, 0, colorSetB[i], (int) ((((colorSetB[i] ^ colorSetC[i]) & 0xfffefefeL) >> 1) + (colorSetB[i] & colorSetC[i])), colorSetC[i], j, k, 2);
		canvasGraphics.setColor(colorSetB[i]);
		canvasGraphics.drawLine(0, j - 2, 480, j - 2);
		canvasGraphics.setColor(colorSetC[i]);
		canvasGraphics.drawLine(0, k + 1, 480, k + 1);
		canvasGraphics.setColor(0);
		canvasGraphics.drawLine(0, j - 1, 480, j - 1);
		canvasGraphics.drawLine(0, k, 480, k);
	}

	/**
	 * Same band as drawSeparatorBars but from colorSetD to colorSetE, edged by two white lines on
	 * each side.
	 */
	private static void drawHighlightBar(int i, int j, int k) {
		if (i < 0 || i == 5 || i == 6) {
			i = 0;
		}
		paintBand(0xffffff, 0, colorSetD[i], (int) ((((colorSetD[i] ^ colorSetE[i]) & 0xfffefefeL) >> 1) + (colorSetD[i] & colorSetE[i])), colorSetE[i], j, k, 2);
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.drawLine(0, j - 2, 480, j - 2);
		canvasGraphics.drawLine(0, k + 1, 480, k + 1);
		canvasGraphics.drawLine(0, j - 1, 480, j - 1);
		canvasGraphics.drawLine(0, k, 480, k);
	}

	/**
	 * Parameters are outer colour, strip thickness, top, middle and bottom colours, top row,
	 * bottom row and band height. The area is split at its midpoint i2 and each half gets its own
	 * gradient, so the middle colour lands at the centre row; rows 364 and 544 split at 454. Both
	 * gradients are skipped unless each half has at least one row.
	 */
	private static void paintBand(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
		int i2 = j1 + (k1 - j1 >> 1);
		canvasGraphics.setColor(i);
		canvasGraphics.fillRect(0, j1 - j, 480, j);
		if (j1 < i2 && i2 < k1) {
			drawGradientBlock(k, l, j1, i2, l1);
			stepGradientRows();
			drawGradientBlock(l, i1, i2, k1, l1);
			stepGradientRows();
		}
		canvasGraphics.setColor(i);
		canvasGraphics.fillRect(0, k1, 480, j);
	}

	/**
	 * Same band loop as stepGradientRows, but on the Graphics passed in; drawMessage uses it to
	 * fill the whole screen.
	 */
	private static void paintGradientRect(Graphics g, int i, int j, int k, int l, int i1) {
		drawGradientBlock(i, j, k, l, i1);
		int k1 = gradR;
		int l1 = gradG;
		int i2 = gradB;
		int j1 = gradY1;
		for (; j1 < gradY2; j1 += gradSteps) {
			g.setColor(k1 >> 8, l1 >> 8, i2 >> 8);
			g.fillRect(gradX1, j1, gradX2 - gradX1, gradSteps);
			k1 -= gradDeltaR;
			l1 -= gradDeltaG;
			i2 -= gradDeltaB;
		}
	}

	/**
	 * Drops per-level data before a new load: image caches of group C sprites, the data tables,
	 * the player and its sound data, and every group count. Panels stay, because step 0 only
	 * allocates them when they are null. loadStep -1 makes the next loadNextResource call a bare
	 * step to 0, so counts and type arrays set after this call are what step 0 reads; reloading
	 * makes paintLoading draw progress.
	 */
	public static void resetGame() {
		for (int i = 0; groupCSprites != null && i < groupCSprites.length; i++) {
			if (groupCSprites[i] != null) {
				groupCSprites[i].imageCache = null;
			}
		}
		groupCSprites = null;
		groupCTypes = null;
		groupDObjects = null;
		groupDTypes = null;
		clearDataTables();
		stopPlayer();
		releasePlayer();
		objectCount = 0;
		groupFObjects = null;
		soundIds = null;
		loadStep = -1;
		groupACount = 0;
		groupBCount = 0;
		groupCCount = 0;
		groupECount = 0;
		groupDCount = 0;
		reloading = true;
	}

	private static void clearDataTables() {
		dataTableInts = null;
		dataTableLongs = null;
		dataTableStrings = null;
	}

	/**
	 * Loads one entry per call, so run's loader thread can yield between entries, and returns true
	 * once all are done. Steps walk the group A, B and C sprites, then the group E, D and F raw
	 * data, in that order; the index within a group is the step minus the sizes of the groups
	 * before it.
	 */
	public static boolean loadNextResource() {
		if (loadStep >= 0) {
			if (loadStep == 0) {
				// Step 0 totals the groups and allocates their arrays.
				loadTotal = groupACount + groupBCount + groupCCount + groupECount + groupDCount + objectCount;
				if (groupACount > 0 && panels == null) {
					panels = new Sprite[groupACount];
				}
				if (groupBCount > 0) {
					groupBSprites = new Sprite[groupBCount];
				}
				if (groupCCount > 0) {
					groupCSprites = new Sprite[groupCCount];
				}
				if (groupECount > 0) {
					groupEObjects = new Object[groupECount];
				}
				if (groupDCount > 0) {
					groupDObjects = new Object[groupDCount];
				}
				if (objectCount > 0) {
					groupFObjects = new Object[objectCount];
				}
			}
			// True only on the final step; loadResource then closes the pack stream instead of
			// keeping it open for the next entry.
			boolean flag = loadStep == loadTotal - 1;
			if (loadStep < groupACount + groupBCount + groupCCount) {
				int j;
				int ai[];
				Sprite aobject[];
				if (loadStep < groupACount) {
					j = loadStep;
					ai = groupATypes;
					aobject = panels;
				} else if (loadStep < groupACount + groupBCount) {
					j = loadStep - groupACount;
					ai = groupBTypes;
					aobject = groupBSprites;
				} else {
					j = loadStep - groupACount - groupBCount;
					ai = groupCTypes;
					aobject = groupCSprites;
				}
				// A negative id, or a sprite already present, is skipped; the animation argument
				// sits next to the id.
				int k = ai[j << 1];
				if (k >= 0 && aobject[j] == null) {
					aobject[j] = new Sprite(loadResource(k, flag), 0);
					// Loading id 14 also binds the sprite queue to panels[11], and ids 1, 7 and 5
					// set line gaps on the shared fonts panels[0], panels[5] and panels[3].
					if (k == 14) {
						setupSprite(panels[11]);
					}
					if (k == 1) {
						panels[0].lineGap = 4;
					}
					if (k == 7) {
						panels[5].lineGap = 6;
					}
					if (k == 5) {
						panels[3].lineGap = 7;
					}
					if (k == 5) {
						aobject[j].upperCaseOnly = true;
					}
					// The first list is tested first, so ids 7 and 9, which appear in both lists,
					// get initAnimation rather than the five-count variant.
					if (k == 9 || k == 8 || k == 1 || k == 10 || k == 27 || k == 29 || k == 43 || k == 32 || k == 6 || k == 5 || k == 7) {
						aobject[j].initAnimation(ai[(j << 1) + 1], true);
					} else if (k == 18 || k == 41 || k == 42 || k == 40 || k == 30 || k == 7 || k == 9) {
						aobject[j].initAnimationWithCount(ai[(j << 1) + 1], true, 5);
					} else {
						aobject[j].initAnimation(ai[(j << 1) + 1], false);
					}
				}
				// The shared decode buffer is freed once, right after the last sprite step.
				if (loadStep == (groupACount + groupBCount + groupCCount) - 1) {
					Sprite.clearPixelBuffer();
				}
			} else if (loadStep < loadTotal) {
				// Index into the raw-data part: group E first, then D, then F.
				int i1 = loadStep - groupACount - groupBCount - groupCCount;
				int l;
				int ai1[];
				Object aobject2[];
				if (i1 < groupECount) {
					l = i1;
					ai1 = groupETypes;
					aobject2 = groupEObjects;
				} else if (i1 < groupECount + groupDCount) {
					l = i1 - groupECount;
					ai1 = groupDTypes;
					aobject2 = groupDObjects;
				} else {
					l = i1 - groupECount - groupDCount;
					ai1 = groupFTypes;
					aobject2 = groupFObjects;
				}
				int l1 = ai1[l];
				// Group E entry 0 is the string archive and entry 1 the 16-bit value table; later
				// E entries and all D and F entries are kept as raw bytes.
				if (i1 < groupECount && l == 0) {
					byte abyte1[] = loadResource(l1, flag);
					int count = readArchiveCount(abyte1);
					strings = new String[count];
					for (int i = 0; i < count; i++) {
						strings[i] = readArchiveString(abyte1, i);
					}
				} else if (i1 < groupECount && l == 1) {
					byte abyte0[];
					int j1;
					// Each pair of bytes becomes one big-endian value, e.g. 0x01 0x2C gives 300.
					stringIndex = new int[((j1 = (abyte0 = loadResource(l1, flag)).length) >> 1)];
					for (int k1 = 0; k1 < j1; k1 += 2) {
						stringIndex[k1 >> 1] = ((abyte0[k1] & 0xff) << 8) + (abyte0[k1 + 1] & 0xff);
					}
				} else {
					aobject2[l] = loadResource(l1, flag);
				}
			}
		}
		// The check loadStep > 0 keeps the first step up from -1 from reporting completion before
		// step 0 has computed loadTotal.
		loadStep = loadStep + 1;
		if (loadStep >= loadTotal && loadStep > 0) {
			// Hands the group F data over to the sound player.
			finishLoadingSequence();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws loading progress i percent: glyph 0 of panels[2] as the frame and glyph 16 + i*14/100
	 * as the fill, so 0% shows glyph 16, 50% glyph 23 and 100% glyph 30, plus the number and, once
	 * strings exist, string 207 below it.
	 */
	private static void drawLoadingScreen(Graphics g, int i) {
		g.setClip(0, 0, 480, 800);
		g.setColor(0);
		g.fillRect(0, 0, 480, 800);
		drawSeparatorBars(colorOffset, 364, 544);
		if (panels != null) {
			if (panels[2] != null) {
				panels[2].drawGlyph(g, 0, 240, 400, 0, 0, 0);
				panels[2].drawGlyph(g, 16 + i * 14 / 100, 240, 400, 0, 0, 0);
			}
			if (panels[0] != null) {
				panels[0].setPalette(6);
				if (panels != null && panels[2] != null) {
					panels[0].drawTextWrapped(g, (new StringBuffer()).append("").append(i).append("%").toString(), 240, 400, 17);
				}
			}
			if (panels[0] != null && strings != null && strings[207] != null) {
				panels[0].setPalette(6);
				if (panels != null && panels[2] != null) {
					panels[0].drawTextWrapped(g, strings[207], 240, 478, 3);
				}
			}
		}
	}

	/**
	 * During a reload the percentage is loadStep*100/loadTotal capped at 100, e.g. step 6 of 24
	 * shows 25%; before loadTotal is known the divisor is loadStep + 4.
	 */
	public static void paintLoading(Graphics g) {
		if (reloading) {
			int i;
			if ((i = loadTotal) <= 0) {
				i = loadStep + 4;
			}
			int j = loadStep * 100 / i;
			drawLoadingScreen(g, j > 100 ? 100 : j);
			return;
		}
		// Outside a reload the screen is drawn only when the next pending screen is 42 and the
		// nearest earlier one is 12; a loadStep equal to the divisor shows 0.
		if (peekNextKey() == 42 && peekKey() == 12) {
			int k;
			if ((k = loadTotal) <= 0) {
				k = loadStep + 4;
			}
			int l = loadStep * 100 / k;
			if (loadStep == k) {
				l = 0;
			}
			drawLoadingScreen(g, l > 100 ? 100 : l);
		}
	}

	/**
	 * Fills the screen with the bgTopColor to bgBottomColor gradient in 10-row bands and, except
	 * on screen 8, adds the category header and a scene glyph, then draws s near the top. The text
	 * x is 222 by default; it is 240 on screens below 15 and on 140 and 141 unless the screen
	 * after the current one is 40, plus 8 on game screens 15 to 29, 40 and 10.
	 */
	public static void drawMessage(Graphics g, String s) {
		paintGradientRect(g, bgTopColor, bgBottomColor, 0, 800, 10);
		if (screenStack[stackTop] != 8) {
			drawBackdrop(colorOffset);
			if (screenStack[stackTop] != 13 && screenStack[stackTop] != 14 && screenStack[stackTop] != 140 && !tutorialMode) {
				groupBSprites[0].drawGlyph(g, sceneIndex, 2, 3, 0, 0, 0);
			}
		}
		int i = 222;
		if ((screenStack[stackTop] == 141 || screenStack[stackTop] == 140 || screenStack[stackTop] < 15) && screenStack[(stackTop + 1) % 32] != 40) {
			i = 240;
		}
		int screen;
		if ((screen = screenStack[stackTop]) != 8) {
			panels[0].setPalette(6);
			if (screen >= 15 && screen <= 29 || screen == 40 || screen == 10) {
				i += 8;
			}
			panels[0].drawTextWrapped(g, s, i, 9, 1);
		}
	}

	/**
	 * Draws glyph i of sprite at (j,k), moved by (l,i1) on frames where frameCounter shares a bit
	 * with j1, a jitter that stops while flashActive. Glyphs 0 to 3 of panels[10] are not drawn on
	 * screens 6, 10 and 40; elsewhere drawing them also registers touch regions 47, 46, 45 and 44
	 * in group 4, which simulate key codes 1 to 4.
	 */
	public static void drawOptionSprite(Sprite sprite, int i, int j, int k, int l, int i1, int j1) {
		int l1;
		if ((l1 = screenStack[stackTop]) != 6 && l1 != 10 && l1 != 40 || sprite != panels[10] || i != 0 && i != 1 && i != 3 && i != 2) {
			int x;
			int y;
			if ((frameCounter & j1) != 0 && !flashActive) {
				x = j + l;
				y = k + i1;
			} else {
				x = j;
				y = k;
			}
			sprite.drawGlyph(canvasGraphics, i, x, y, 0, 0, 0);
			if (sprite == panels[10]) {
				if (i == 0) {
					setBoxWithFlagAndType(47, x - 10, y - 12 - 0, 21, 12, 4, 1);
				} else if (i == 1) {
					setBoxWithFlagAndType(46, x - 10, y, 21, 12, 4, 2);
				} else if (i == 3) {
					setBoxWithFlagAndType(45, x - 8 - 0, y - 6 - 0, 12, 21, 4, 3);
				} else if (i == 2) {
					setBoxWithFlagAndType(44, x + 0, y - 6 - 0, 12, 21, 4, 4);
				}
			}
		}
	}

	/**
	 * Plays the right (flag true) or wrong answer animation of panels[9] below the centre and, for
	 * right answers, a white box with the speed and streak messages.
	 */
	public static void drawPopup(boolean flag) {
		int i = flag ? 1 : 0;
		if (resultAnimPending) {
			panels[9].setSequence(i, false);
			resultAnimPending = false;
		}
		canvasGraphics.setClip(0, 0, 480, 800);
		int j = 400;
		if (flag) {
			panels[9].drawSequence(canvasGraphics, 240, 368, 0, 0, 0);
			int k = lastDelta;
			int k1 = 0;
			int j1;
			// A streak line appears when the streak is a positive multiple of 5. With a speed
			// message as well (lastDelta 1 or -1), the box grows to 2*24 + 5 = 53 rows and the
			// streak text moves from row 402 to 426.
			int l = (j1 = streakCount) <= 0 || j1 % 5 != 0 ? 0 : 1;
			if (k != 0) {
				k1++;
			}
			if (l != 0) {
				k1++;
			}
			if (k1 > 0) {
				canvasGraphics.setColor(0xffffff);
				j++;
				canvasGraphics.fillRect(122, 397, 236, k1 * 24 + 5);
				canvasGraphics.setColor(0);
				canvasGraphics.drawRect(122, 397, 235, k1 * 24 + 5);
				panels[0].setPalette(6);
				j++;
				if (k == -1) {
					panels[0].drawTextWrapped(canvasGraphics, strings[156], 240, 402, 17);
					j += 24;
				} else if (k == 1) {
					panels[0].drawTextWrapped(canvasGraphics, strings[155], 240, 402, 17);
					j += 24;
				}
				if (l != 0) {
					String s = (new StringBuffer()).append("").append(j1).toString();
					s = (new StringBuffer()).append(s).append(" ").toString();
					s = (new StringBuffer()).append(s).append(strings[157]).toString();
					panels[0].drawTextWrapped(canvasGraphics, s, 240, j, 17);
				}
			}
		} else {
			panels[9].drawSequence(canvasGraphics, 240, 368, 0, 0, 0);
		}
		// In the tutorial the round ends and the screen pops once the animation finishes with
		// dealPhase counted down to 0.
		if (panels[9].isSequenceEnded() && tutorialMode && dealPhase == 0) {
			finishRound();
			popScreen();
		}
	}

	/**
	 * Sizes a box from string 90 as measured in panels[3]: twice its width and six text heights,
	 * centred on (240,400). Both soft keys are hidden.
	 */
	public static void drawScorePanel() {
		canvasGraphics.setClip(0, 0, 480, 800);
		panels[3].setPalette(4);
		panels[3].measureText(strings[90]);
		int i = Sprite.textWidth << 1;
		int j = Sprite.textHeight * 6;
		LevelGame.fillClippedRect(canvasGraphics, colorSetA[colorOffset], 240 - Sprite.textWidth, 400 - j / 2, i, j, 50);
		canvasGraphics.setColor(0);
		canvasGraphics.drawRect(240 - Sprite.textWidth, 400 - j / 2, i - 1, j - 1);
		panels[3].drawWrappedText(canvasGraphics, strings[90], 240, 400, 432, 400, -1, true);
		setPendingPointer(-5, -5);
	}

	/**
	 * Draws chart axes with origin (i,j), plot width k and height l, and arrow tips k1 and l1
	 * beyond them, whose ends go to chartRight and chartTop. flag2 adds a white plot and a grid of
	 * i1 columns and j1 rows spaced k/i1 and l/j1 with integer division, e.g. k 300 and i1 6 give
	 * lines every 50 pixels. flag adds x ticks, numbered from i2 when i2 is not negative, and the
	 * label s; flag1 adds y ticks and the label s1.
	 */
	public static void drawAxisChart(int i, int j, int k, int l, boolean flag, boolean flag1, int i1, int j1, int k1, int l1, boolean flag2, int i2,
			int j2, String s, String s1) {
		chartRight = i + k + k1;
		chartTop = j - l - l1;
		if (flag2) {
			canvasGraphics.setColor(-1);
			canvasGraphics.fillRect(i, j - l - 2, k + 3, l + 2);
			canvasGraphics.setColor(11331071);
			for (int k2 = 0; k2 <= i1; k2++) {
				canvasGraphics.drawLine(i + 1 + k / i1 * k2, j - 1, i + 1 + k / i1 * k2, j - l - 1);
			}
			for (int l2 = 0; l2 <= j1; l2++) {
				canvasGraphics.setColor(11331071);
				canvasGraphics.drawLine(i + 1, (j - 1) - l / j1 * l2, i + k, (j - 1) - l / j1 * l2);
				canvasGraphics.setColor(0);
				for (int k3 = 0; k3 <= i1; k3++) {
					canvasGraphics.drawLine(i + 1 + k / i1 * k3, (j - 1) - l / j1 * l2, i + 1 + k / i1 * k3, (j - 1) - l / j1 * l2);
				}
			}
		}
		canvasGraphics.setColor(0);
		canvasGraphics.drawLine(i - 1, j + 1, i - 1, chartTop);
		canvasGraphics.drawLine(i - 1, j + 1, chartRight, j + 1);
		canvasGraphics.drawLine(chartRight - 1, j, chartRight - 1, j + 2);
		canvasGraphics.drawLine(chartRight - 2, j - 1, chartRight - 2, j + 3);
		canvasGraphics.drawLine(i - 2, chartTop + 1, i, chartTop + 1);
		canvasGraphics.drawLine(i - 3, chartTop + 2, i + 1, chartTop + 2);
		canvasGraphics.setColor(9348032);
		if (flag) {
			panels[0].setPalette(6);
			for (int i3 = 0; i3 <= i1; i3++) {
				canvasGraphics.fillRect(i + 1 + i3 * (k / i1), j + 3, 1, 2);
				if (i2 >= 0) {
					panels[0].drawNumber(canvasGraphics, i2 + i3, i + 1 + i3 * (k / i1), j + 6, 17);
				}
			}
			panels[0].drawTextWrapped(canvasGraphics, s, chartRight + 1, j + 1, 6);
		}
		if (flag1) {
			panels[0].setPalette(6);
			int j3;
			// Y ticks are spaced l/j1 rows but never fewer than 22, so they leave the grid lines
			// when l/j1 is smaller.
			if ((j3 = l / j1) < 22) {
				j3 = 22;
			}
			for (int j4 = 0; j4 <= j1; j4++) {
				canvasGraphics.fillRect(i - 4, (j - 1) - j4 * j3, 2, 1);
				if (j4 > 0) {
					// j2 1 labels the ticks with glyphs counting down from 7; j2 2 labels them 20,
					// 40, 60 and so on.
					if (j2 == 1) {
						groupCSprites[0].drawGlyph(canvasGraphics, 8 - j4, (i - 4 - 1 - 11) + 0, (j - 1) - j4 * j3, 0, 0, 0);
					} else if (j2 == 2) {
						panels[0].drawNumber(canvasGraphics, 20 + (j4 - 1) * 20, i - 4 - 1, j - j4 * j3, 10);
					}
				}
			}
			panels[0].measureText(s1);
			int k4;
			// The y label is centred on the axis but kept at least 8 pixels from the left edge.
			if ((k4 = i - Sprite.textWidth / 2) < 8) {
				k4 = 8;
			}
			panels[0].drawTextWrapped(canvasGraphics, s1, k4 + 0, chartTop - 1, 36);
		}
	}

	/**
	 * Draws the round intro panel with its description, scrolled to line i; returns true while
	 * more lines remain below, so the caller advances textScrollLine. The description is string
	 * 158 + colorOffset*3 + chosenSub, e.g. category 2 and sub-game 1 give 165; strings 685 and
	 * 683 replace it for some categories in bonus mode or difficulty 1. The heading is string 205,
	 * or 206 in scenes 5 and 6 for category 3, followed by category name 58 + colorOffset.
	 */
	private static boolean drawConfirmDialogPanel(int i) {
		canvasGraphics.setClip(0, 0, 480, 800);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 480, 800);
		canvasGraphics.setColor(16750848);
		drawSeparatorBars(colorOffset, 250, 550);
		panels[0].setPalette(6);
		drawBlinkText(panels[0], 240, 675, 3);
		int j = 205;
		if ((sceneIndex == 5 || sceneIndex == 6) && colorOffset == 3) {
			j = 206;
		}
		panels[0].drawTextWrapped(canvasGraphics, (new StringBuffer()).append(strings[j]).append(strings[58 + colorOffset]).toString(), 240, 271, 17);
		panels[3].setPalette(4);
		if ((bonusMode || difficulty == 1) && (colorOffset == 0 && chosenSub == 0 || colorOffset == 3 && chosenSub == 0 || colorOffset == 3 && chosenSub == 3)) {
			int k = -1;
			if (colorOffset == 0 && chosenSub == 0) {
				k = 685;
			}
			if (colorOffset == 3 && chosenSub == 0) {
				k = 683;
			}
			if (panels[0].drawWrappedText(canvasGraphics, strings[k], 240, 453, 480, 130, i, true) > 0) {
				return true;
			}
		} else if (panels[0].drawWrappedText(canvasGraphics, strings[158 + colorOffset * 3 + chosenSub], 240, 453, 390, 130, i, true) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws i1 nested rectangles in colour j1 around the box (i,j,k,l), then a dark grey outline
	 * with cut corners i1 pixels outside it.
	 */
	public static void drawBlinkTextFrame(int i, int j, int k, int l, int i1, int j1) {
		canvasGraphics.setColor(j1);
		for (int k1 = 0; k1 < i1; k1++) {
			canvasGraphics.drawRect(i - k1, (j - i1) + k1, k + k1 * 2, l + (i1 - k1 * 2));
		}
		canvasGraphics.setColor(0x444444);
		canvasGraphics.drawLine(i - i1, (j + l) - i1, i - i1, j);
		canvasGraphics.drawLine(i - i1, j, i + 1, (j - i1) - 1);
		canvasGraphics.drawLine(i + 1, (j - i1) - 1, (i + k) - 1, (j - i1) - 1);
		canvasGraphics.drawLine((i + k) - 1, (j - i1) - 1, (i + k) + i1, j);
		canvasGraphics.drawLine((i + k) + i1, j, (i + k) + i1, (j + l) - i1);
		canvasGraphics.drawLine((i + k) + i1, (j + l) - i1, (i + k) - 1, (j + l) + 1);
		canvasGraphics.drawLine((i + k) - 1, (j + l) + 1, i + 1, (j + l) + 1);
		canvasGraphics.drawLine(i + 1, (j + l) + 1, i - i1, (j + l) - i1);
	}

	/**
	 * Draws glyph 1 of panels[15]. While chosen, it moves by one pixel during the press highlight
	 * and blinks between palette k and 6+k, lit for 16 of every 33 animClock frames; unchosen
	 * buttons always use 6+k.
	 */
	public static void drawIconButton(int i, int j, int k, boolean flag) {
		if (flag && highlightOn) {
			i++;
			j++;
		}
		if ((heldKeys | repeatKeys) != 0) {
			animClock = 0;
		}
		panels[15].setPalette(flag && animClock % 33 < 16 ? k : 6 + k);
		panels[15].drawGlyph(canvasGraphics, 1, i, j, 0, 0, 0);
	}

	/**
	 * Glyph 1 button with a 436 by 82 touch area in group 2.
	 */
	public static void drawTinyButton(int i, int j, int k, int l, boolean flag) {
		drawButtonFrame(i, 0, j, k, l, flag, 1, 436, 82);
	}

	/**
	 * Glyph 2 of panels[15] with the same blink and press offset, but no touch area.
	 */
	public static void drawLargeButton(int i, int j, int k, boolean flag) {
		if (flag && highlightOn) {
			i++;
			j++;
		}
		if ((heldKeys | repeatKeys) != 0) {
			animClock = 0;
		}
		panels[15].setPalette(flag && animClock % 33 < 16 ? k : 6 + k);
		panels[15].drawGlyph(canvasGraphics, 2, i, j, 0, 0, 0);
	}

	/**
	 * Glyph 2 button with a 430 by 56 touch area.
	 */
	public static void drawMidButton(int i, int j, int k, int l, boolean flag) {
		drawButtonFrame(i, 0, j, k, l, flag, 2, 430, 56);
	}

	/**
	 * Like drawMidButton but tapping it simulates key code j.
	 */
	public static void drawBigButton(int i, int j, int k, int l, int i1, boolean flag) {
		drawButtonFrame(i, j, k, l, i1, flag, 2, 430, 56);
	}

	/**
	 * Glyph 7 option button with a 94 by 82 touch area; layoutOptionsGrid uses it by default.
	 */
	private static void drawSideButton(int i, int j, int k, int l, int i1, boolean flag) {
		drawButtonFrame(i, j, k, l, i1, flag, 7, 94, 82);
	}

	/**
	 * Glyph 8 option button with a 110 by 82 touch area, chosen by layoutOptionsGrid's flag.
	 */
	private static void drawSideButtonB(int i, int j, int k, int l, int i1, boolean flag) {
		drawButtonFrame(i, j, k, l, i1, flag, 8, 110, 82);
	}

	/**
	 * Glyph 9 button with a 270 by 56 touch area.
	 */
	public static void drawSmallIconButton(int i, int j, int k, int l, boolean flag) {
		drawButtonFrame(i, 0, j, k, l, flag, 9, 270, 56);
	}

	/**
	 * Shared button drawer with the same blink and press offset as drawIconButton, which then
	 * registers touch region i (unless -1) in group 2 with simulated key j. The region is centred
	 * on x with 2 pixels of margin: a 94-wide button at x 100 gets left edge 100 - 47 - 2 = 51 and
	 * width 98, from y-2 down l1+4 rows.
	 */
	private static void drawButtonFrame(int i, int j, int k, int l, int i1, boolean flag, int j1, int k1, int l1) {
		if (flag && highlightOn) {
			k++;
			l++;
		}
		if ((heldKeys | repeatKeys) != 0) {
			animClock = 0;
		}
		panels[15].setPalette(flag && animClock % 33 < 16 ? i1 : 6 + i1);
		panels[15].drawGlyph(canvasGraphics, j1, k, l, 0, 0, 0);
		int i2 = k - (k1 >> 1);
		if (i != -1) {
			setBoxWithFlagAndType(i, i2 - 2, l - 2, k1 + 4, l1 + 4, 2, j);
		}
	}

	/**
	 * Glyph 3 button with a 210 by 56 touch area, used for the two answer buttons of drawScreen.
	 */
	public static void drawCenteredButton(int i, int j, int k, int l, boolean flag) {
		drawButtonFrame(i, 0, j, k, l, flag, 3, 210, 56);
	}

	/**
	 * Header strip for category i: 56 coloured rows from y 2, white rows at 0-1 and 58-60; neutral
	 * colour mode forces index 0.
	 */
	public static void drawBackdrop(int i) {
		if (GameScreen.neutralColors) {
			i = 0;
		}
		canvasGraphics.setColor(headerColors[i]);
		canvasGraphics.fillRect(0, 2, 480, 56);
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.fillRect(0, 0, 480, 2);
		canvasGraphics.fillRect(0, 58, 480, 3);
	}

	/**
	 * Sets the timer kind and its length in seconds and restarts the elapsed time; counting starts
	 * only once tickIntroTimer clears fxFinished.
	 */
	public static void startTimer(int i, int j) {
		sliderLeft = i;
		sliderBottom = j;
		fxElapsed = 0;
	}

	/**
	 * Advances the round timer by this frame's time and returns true once it has run out. Warning
	 * sounds 1 and 0 are requested in the last 15 and 5 seconds on every frame; playSound ignores
	 * a request for the track already playing, so they are not restarted.
	 */
	public static boolean tickTimer(boolean flag) {
		if (fxMode != 0 && (fxMode != 2 || flag)) {
			int remaining = sliderBottom - fxElapsed / 1000;
			long l = frameDelta;
			if (fxMode == 3 && !flag) {
				l = frameDelta >> 1;
			}
			switch (sliderLeft) {
			case 1:
				if (remaining <= 5) {
					playSound(0);
				} else if (remaining <= 15) {
					playSound(1);
				}
				if (!fxFinished) {
					fxElapsed = (int) (fxElapsed + l);
				}
				// Expiry is strict: a 60-second timer ends on the first frame past 60000 ms. With
				// difficulty 0 the category's play counter is raised and saved.
				if (fxElapsed > sliderBottom * 1000) {
					playSound(2);
					if (difficulty == 0) {
						recordResult();
					}
					return true;
				}
				break;
			default:
				break;
			}
			return false;
		}
		return false;
	}

	/**
	 * Shows the remaining seconds, clamped at 0, as two digit glyphs. From 15 seconds down they
	 * blink: bit 0x200 of the elapsed milliseconds hides them for alternating 512 ms spans.
	 */
	public static void updateTimerDisplay() {
		switch (sliderLeft) {
		case 0: // '\0'
			return;

		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
			int i;
			if ((i = sliderBottom - fxElapsed / 1000) < 0) {
				i = 0;
			}
			boolean flag = false;
			if (i <= 15) {
				panels[7].setPalette(2);
				if ((fxElapsed & 0x200) == 0) {
					flag = true;
				}
			} else {
				panels[7].setPalette(3);
			}
			if (!flag) {
				panels[6].drawGlyph(canvasGraphics, i / 10, 2, 11, 0, 0, 0);
				panels[6].drawGlyph(canvasGraphics, i % 10, 21, 11, 0, 0, 0);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Allocates the ten-entry sprite queue and three menu lines on first use and binds the queue
	 * to s.
	 */
	private static void setupSprite(Sprite s) {
		if (queueKeys == null) {
			queueKeys = new int[10];
			queueCounts = new int[10];
			menuLines = new String[3];
		}
		queueSprite = s;
		resetSpriteState();
	}

	/**
	 * Empties the sprite queue; entries written before stay in the arrays and are overwritten.
	 */
	private static void resetQueueCounters() {
		queueIndex = 0;
		queueLength = 0;
		queueRemaining = 0;
	}

	/**
	 * Restores the title-bar defaults: empty queue, scroll at the origin, title font panels[3]
	 * palette 4 and subtitle font panels[0] palette 6. Queued menu lines are kept; only their read
	 * position restarts.
	 */
	public static void resetSpriteState() {
		resetQueueCounters();
		scrollCurX = 0;
		scrollCurY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;
		textVisible = true;
		scrollDeltaX = 1;
		scrollDeltaY = 1;
		titleSprite = panels[3];
		titleFrame = 4;
		subtitleSprite = panels[0];
		subtitleFrame = 6;
		menuReadIndex = 0;
		queueLength = 0;
	}

	/**
	 * Appends a sequence key with a play count; a count of 0 makes that entry loop, so queues end
	 * with one, as in enqueueSprite(0, 0). Ten entries fit before resetSpriteState empties the
	 * queue.
	 */
	public static void enqueueSprite(int key, int count) {
		queueKeys[queueLength] = key;
		queueCounts[queueLength] = count;
		queueLength++;
	}

	/**
	 * Starts the first entry; its remaining count is one less because this start is its first
	 * play.
	 */
	public static void startSpriteQueue() {
		queueIndex = 0;
		queueRemaining = queueCounts[queueIndex] - 1;
		queueSprite.setSequence(queueKeys[queueIndex], false);
	}

	/**
	 * When the current sequence ends, an entry with a positive count either replays or, once its
	 * plays are used up, hands over to the next entry; a zero-count entry replays forever. For
	 * (7,1),(8,1),(0,0): 7 plays once, 8 once, then 0 loops.
	 */
	private static void drawSpriteQueue(Graphics g, int i, int j) {
		if (!textVisible) {
			return;
		}
		if (queueSprite.isSequenceEnded()) {
			if (queueCounts[queueIndex] > 0) {
				if (queueRemaining == 0) {
					queueIndex++;
					queueRemaining = queueCounts[queueIndex];
				}
				queueRemaining--;
			}
			queueSprite.setSequence(queueKeys[queueIndex], false);
		}
		queueSprite.drawSequence(g, i, j, 0, 0, 0);
	}

	/**
	 * Jumps straight to (x,y) with no distance left to ease.
	 */
	public static void setScrollTarget(int x, int y) {
		scrollTargetX = x;
		scrollCurX = x;
		scrollTargetY = y;
		scrollCurY = y;
	}

	/**
	 * Sets a new target and the remaining distance on each axis, which stepScroll then halves
	 * every frame.
	 */
	public static void setScrollDelta(int i, int j) {
		scrollTargetX = i;
		scrollTargetY = j;
		scrollDeltaX = scrollCurX <= scrollTargetX ? scrollTargetX - scrollCurX : scrollCurX - scrollTargetX;
		scrollDeltaY = scrollCurY <= scrollTargetY ? scrollTargetY - scrollCurY : scrollCurY - scrollTargetY;
	}

	/**
	 * Replaces the title and subtitle. The scroll line restarts unless keepTextScroll is set,
	 * which lets the tip screens set the same page every frame without losing their place.
	 */
	public static void setTitleText(String s, String s1) {
		titleText = s;
		subtitleText = s1;
		if (!keepTextScroll) {
			textScrollLine = 0;
		}
	}

	/**
	 * Font and palette for the title line.
	 */
	public static void setTitleSprite(Sprite sprite, int i) {
		titleSprite = sprite;
		titleFrame = i;
	}

	/**
	 * Sets the bar's top and bottom rows and starts its opening effect with fillWidth at the full
	 * height.
	 */
	public static void setBarRange(int i, int j) {
		barLeft = i;
		barRight = j;
		fillWidth = barRight - barLeft;
	}

	public static String getSubtitle() {
		return subtitleText;
	}

	/**
	 * Eases toward the target by halving the remaining distance each frame: from 1221 toward 720
	 * the distance 501 becomes 250, 125, 62 and so on, placing the sprite at 970, 845, 782 until
	 * it arrives.
	 */
	public static void stepScroll() {
		if (scrollCurX < scrollTargetX) {
			scrollCurX = scrollTargetX - (scrollDeltaX >>= 1);
		} else if (scrollCurX > scrollTargetX) {
			scrollCurX = scrollTargetX + (scrollDeltaX >>= 1);
		}
		if (scrollCurY < scrollTargetY) {
			scrollCurY = scrollTargetY - (scrollDeltaY >>= 1);
		} else if (scrollCurY > scrollTargetY) {
			scrollCurY = scrollTargetY + (scrollDeltaY >>= 1);
		}
	}

	/**
	 * Draws the header band, the title, the scrolling subtitle and the sprite queue at its eased
	 * position; the category index falls back to 0 as in drawHeaderBar.
	 */
	public static void drawTitleBar(Graphics g, int i, int j) {
		if (i < 0 || i == 5 || i == 6) {
			i = 0;
		}
		if (!textVisible) {
			return;
		}
		int k = barLeft;
		int l = barRight;
		// The band opens from the middle: each frame its edges sit fillWidth inside the range and
		// fillWidth halves, e.g. rows 6 to 181 draw as 181..6, 93..94, 49..138 and so on until
		// fillWidth is 1 and the full range shows.
		if (fillWidth > 1) {
			k = barLeft + fillWidth;
			l = barRight - fillWidth;
			fillWidth >>= 1;
		}
		drawHeaderBar(!GameScreen.neutralColors && !GameScreen.tutorialActive ? i : 0, k, l);
		k += 4;
		titleSprite.setPalette(titleFrame);
		// Compared by reference, which matches the "" literal that callers pass to mean no title.
		if (titleText != "") {
			titleSprite.drawWrappedTextAligned(canvasGraphics, titleText, j, k, 457 - j, l - k - ((titleSprite.glyphHeights[0] & 0xff) + titleSprite.lineGap), 0, true, 20);
		}
		subtitleSprite.setPalette(subtitleFrame);
		// The subtitle starts below the title: one subtitle line height plus Sprite.lineCount
		// title lines, as left by the title draw.
		int i1 = titleText == "" ? 0 : (subtitleSprite.glyphHeights[0] & 0xff) + subtitleSprite.lineGap
				+ Sprite.lineCount * ((titleSprite.glyphHeights[0] & 0xff) + titleSprite.lineGap) - 1;
		// A positive result means text remains below the box; the subtitle then scrolls one line
		// every third frame and returns to the top once everything has shown.
		if (subtitleSprite.drawWrappedTextAligned(canvasGraphics, subtitleText, j, k + i1 + 0, 457 - j + 0, l - k - ((subtitleSprite.glyphHeights[0] & 0xff) + subtitleSprite.lineGap >> 1) - i1 + subtitleSprite.lineGap - 0,
				textScrollLine, true, 20) > 0) {
			blinkCounter++;
			if (blinkCounter > 2) {
				textScrollLine++;
				blinkCounter = 0;
			}
		} else {
			textScrollLine = 0;
		}
		drawSpriteQueue(g, scrollCurX + 20, scrollCurY);
	}

	private static boolean isDialogOpen() {
		return dialogState;
	}

	private static void setDialogOpen(boolean flag) {
		dialogState = flag;
	}

	static void setSpriteVisible(boolean flag) {
		textVisible = flag;
	}

	/**
	 * Forgets all queued lines.
	 */
	public static void resetMenuQueue() {
		menuReadIndex = 0;
		menuWriteIndex = 0;
	}

	public static void addMenuLine(String s) {
		menuLines[menuWriteIndex] = s;
		menuWriteIndex++;
	}

	/**
	 * Shows the next queued line as the subtitle; returns true once every line added since
	 * resetMenuQueue has been shown.
	 */
	public static boolean nextMenuLine() {
		if (menuReadIndex >= menuWriteIndex) {
			return true;
		}
		setTitleText("", menuLines[menuReadIndex++]);
		return false;
	}

	/**
	 * Configures stepSelection with mode i, j options, selection k and enable mask i1, and clears
	 * any pending press.
	 */
	public static void setNavigationState(int i, int j, int k, int i1) {
		navMode = i;
		optionCount = j;
		selectedIndex = k;
		optionMask = i1;
		wasPressed = false;
		highlightOn = false;
		highlightTicks = 8;
	}

	/**
	 * Moves selectedIndex on arrow input and returns true when a confirm press has finished its
	 * animation.
	 */
	public static boolean stepSelection() {
		// After a confirm, highlightTicks counts 8 frames with the button drawn pressed while the
		// count exceeds 4; the call that brings it to 0 returns true, and the next call resets the
		// press state.
		if (wasPressed) {
			highlightOn = highlightTicks > 4;
			if (highlightTicks == 0) {
				wasPressed = false;
				highlightOn = false;
				highlightTicks = 8;
			}
			if (--highlightTicks == 0) {
				return true;
			}
			return false;
		}
		if ((heldKeys | repeatKeys) != 0) {
			int j = selectedIndex;
			boolean flag = false;
			// 0x4004 is the mask of key code 1 or digit 2 and moves to the previous option; in
			// mode 0 the search skips masked-out options and, finding none, stays put with no
			// sound.
			if ((heldKeys & 0x4004) != 0) {
				textScrollLine = 0;
				flag = true;
				if (navMode == 0) {
					do {
						if (--selectedIndex < 0) {
							selectedIndex = j;
							flag = false;
							break;
						}
					} while ((1 << selectedIndex & optionMask) == 0);
				} else {
					selectedIndex--;
				}
				// In grid mode a vertical move is two steps, one row of two columns; the extra
				// step is skipped when leaving the last option lands on previousIndex.
				if ((navMode & 2) != 0 && (j != optionCount - 1 || previousIndex != selectedIndex)) {
					selectedIndex--;
				}
			} else if ((heldKeys & 0x20100) != 0) {
				// 0x20100 is key code 2 or digit 8 and moves forward.
				textScrollLine = 0;
				flag = true;
				if (navMode == 0) {
					do {
						if (++selectedIndex >= optionCount) {
							selectedIndex = j;
							flag = false;
							break;
						}
					} while ((1 << selectedIndex & optionMask) == 0);
				} else {
					selectedIndex++;
				}
				if ((navMode & 2) != 0) {
					selectedIndex++;
				}
			} else if ((heldKeys & 0x8010) != 0) {
				// 0x8010 (key code 3 or digit 4) and 0x10040 (key code 4 or digit 6) move within a
				// row of the grid; with wrapping a move off one side lands in the other column,
				// without it the move is refused. Outside grid mode they step like previous and
				// next.
				textScrollLine = 0;
				flag = true;
				if ((navMode & 2) != 0 && (selectedIndex & 1) == 0) {
					if ((navMode & 1) != 0) {
						selectedIndex++;
					} else {
						flag = false;
					}
				} else if (navMode == 0) {
					do {
						if (--selectedIndex < 0) {
							selectedIndex = j;
							flag = false;
							break;
						}
					} while ((1 << selectedIndex & optionMask) == 0);
				} else {
					selectedIndex--;
				}
			} else if ((heldKeys & 0x10040) != 0) {
				textScrollLine = 0;
				flag = true;
				if ((navMode & 2) != 0) {
					if ((selectedIndex & 1) != 0) {
						if ((navMode & 1) != 0) {
							selectedIndex--;
						} else {
							flag = false;
						}
					} else if (selectedIndex == 4) {
						flag = false;
					} else {
						selectedIndex++;
					}
				} else if (navMode == 0) {
					do {
						if (++selectedIndex >= optionCount) {
							selectedIndex = j;
							flag = false;
							break;
						}
					} while ((1 << selectedIndex & optionMask) == 0);
				} else {
					selectedIndex++;
				}
			} else if ((heldKeys & 0x40020) != 0 || pendingCommand == 2) {
				// Key codes 5 or 20, digit 5, or the left soft-key command start the confirm
				// animation.
				wasPressed = true;
				return false;
			}
			// Out-of-range results wrap in wrap mode or clamp otherwise; clamping from 6 or -2
			// plays no sound.
			if (selectedIndex >= optionCount) {
				if ((navMode & 1) != 0) {
					selectedIndex = 0;
					flag = true;
				} else {
					if (selectedIndex == 6) {
						flag = false;
					}
					selectedIndex = optionCount - 1;
				}
			} else if (selectedIndex < 0) {
				if ((navMode & 1) != 0) {
					selectedIndex = optionCount - 1;
					flag = true;
				} else {
					if (selectedIndex == -2) {
						flag = false;
					}
					selectedIndex = 0;
				}
			}
			// While muted the mute flag is lifted just long enough to play sound 11, so selection
			// moves stay audible.
			if (GameScreen.muted) {
				GameScreen.muted = false;
				if (flag) {
					playSound(11);
				}
				GameScreen.muted = true;
			} else if (flag) {
				playSound(1);
			}
			if (j != selectedIndex) {
				previousIndex = j;
			}
		}
		return false;
	}

	/**
	 * Picks string 354, 352 or 353 by the 12-hour clock and AM/PM field, and appends the
	 * six-character name saved at offset 7.
	 */
	public static String buildStatusText() {
		String greeting;
		if (amPm == 0) {
			greeting = strings[hour12 < 6 ? 354 : 352];
		} else {
			greeting = strings[hour12 > 10 ? 354 : 353];
		}
		return (new StringBuffer()).append(greeting).append(readString(7)).toString();
	}

	/**
	 * Sets up a round for the screen on top of the stack. Tuning values come from a table inside
	 * stringIndex: rows start after 3 + stringIndex[1] values, each row is stringIndex[2] long,
	 * and screen 15 is row 0. Columns 0 to 2 are score changes per level third, 3 to 5 those used
	 * outside gameMode 0, 6 and 7 the point rates, and 8 to 11 the time ranges.
	 */
	public static void startNewRound() {
		roundAnswers = 0;
		roundCorrect = 0;
		roundAnswerTime = 0;
		loadStatistics();
		fxElapsed = 0;
		fxFinished = true;
		rangeLowA = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 8];
		rangeHighA = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 9];
		rangeLowB = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 10];
		rangeHighB = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 11];
		baseRate = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 6];
		rateSpan = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 7];
		ratingCounts[0] = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 3];
		ratingCounts[1] = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 4];
		ratingCounts[2] = stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 5];
		// Time thresholds interpolate by level percent: a range from 2000 to 1000 at level 50
		// gives 1500 ms.
		targetLow = rangeLowA + levelValue * (rangeHighA - rangeLowA) / 100;
		targetHigh = rangeLowB + levelValue * (rangeHighB - rangeLowB) / 100;
		scoreTotal = 0;
		elapsedMs = -1;
		streakCount = 0;
		correctCount = 0;
		wrongCount = 0;
		points = 0;
		// In gameMode 0 the start level is the saved byte at 481 + saveData[535]*6 + colorOffset,
		// with a window from 10 below to 20 above it. Other modes split 0-99 into thirds by
		// practiceLevel: level 1 starts at 33 with window 33 to 65.
		if (gameMode == 0) {
			score = 0;
			if (saveData[535] > 0) {
				score = (byte) (saveData[481 + saveData[535] * 6 + colorOffset] - 0);
			}
			minValue = (byte) (score - 10);
			maxValue = (byte) (score + 20);
		} else {
			score = (byte) (practiceLevel * 100 / 3);
			minValue = score;
			maxValue = (byte) ((practiceLevel + 1) * 100 / 3 - 1);
		}
		if (score < 0) {
			score = 0;
		}
		if (score > 99) {
			score = 99;
		}
		if (minValue < 0) {
			minValue = 0;
		}
		if (maxValue >= 100) {
			maxValue = 99;
		}
		// Bonus mode starts from the level saved for the bonus game and allows the full 0-99
		// range.
		if (bonusMode) {
			levelValue = readByte(578 + GameScreen.bonusGameIndex);
			score = readByte(578 + GameScreen.bonusGameIndex);
			minValue = 0;
			maxValue = 99;
		} else {
			levelValue = score;
		}
		rank = 5;
		// 3999 ms lets tickIntroTimer play the first countdown beep on its first call.
		introTimer = 3999;
		endTimer = 0;
		introStage = 0;
		phase = 4;
		colorOffset = GameScreen.categoryOfScreen(screenStack[stackTop]);
		dealPhase = 3;
		menuSelection = 0;
	}

	/**
	 * Caps the value to the byte range before the cast so it cannot wrap, then keeps levelValue
	 * inside the round's window from minValue to maxValue.
	 */
	private static void clampLevel(int i) {
		if (i > 100) {
			i = 100;
		}
		if (i < -127) {
			i = -127;
		}
		levelValue = (byte) i;
		if (levelValue < minValue) {
			levelValue = minValue;
		} else if (levelValue > maxValue) {
			levelValue = maxValue;
		}
	}

	/**
	 * Scores one answer; flag is true when it was right.
	 */
	public static void playRound(boolean flag) {
		advanceRound(flag);
	}

	/**
	 * Scores one answer: i is the score change, k the percentage of the point rate earned, and
	 * elapsedMs the time the answer took.
	 */
	private static void advanceRound(boolean flag) {
		roundAnswers++;
		roundAnswerTime += elapsedMs;
		resultAnimPending = true;
		int i;
		if (flag) {
			roundCorrect++;
			if (gameMode == 0) {
				// gameMode 0 takes the change from the level third 0-33, 34-66 or 67-99; other
				// modes use ratingCounts, where levelValue/34 maps 0-99 to 0, 1 or 2.
				if (levelValue <= 33) {
					i = 0 + stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 0];
				} else if (levelValue <= 66) {
					i = 0 + stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 1];
				} else {
					i = 0 + stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 2];
				}
			} else {
				i = 0 + ratingCounts[levelValue / 34];
				if (17 == screenStack[stackTop]) {
					i += i / 2;
				}
			}
			int sound = -1;
			int k;
			// Faster than targetLow sets lastDelta 1 and scales the change by stringIndex[3]
			// percent and points by stringIndex[9]; slower than targetHigh sets -1 with
			// stringIndex[4] and stringIndex[10]; in between earns full points.
			if (elapsedMs < targetLow) {
				lastDelta = 1;
				i = stringIndex[3] * i / 100;
				k = stringIndex[9];
				sound = 7;
			} else if (elapsedMs > targetHigh) {
				lastDelta = -1;
				i = stringIndex[4] * i / 100;
				k = stringIndex[10];
			} else {
				lastDelta = 0;
				k = 100;
				sound = 6;
			}
			// Streaks of 5-9, 10-14 and 15 or more answers scale the change by stringIndex[5], [6]
			// or [7] percent.
			streakCount++;
			if (streakCount >= 5) {
				if (streakCount < 10) {
					i = stringIndex[5] * i / 100;
				} else if (streakCount < 15) {
					i = stringIndex[6] * i / 100;
				} else {
					i = stringIndex[7] * i / 100;
				}
			}
			// Every fifth streak answer with more than 15 seconds left plays sound 8, 9 or 10:
			// streak 10 gives 8 + 10/5 - 1 = 9, and streaks of 15 and beyond stay at 10.
			if (sliderBottom - fxElapsed / 1000 > 15 && streakCount % 5 == 0 && sliderBottom - fxElapsed / 1000 > 15) {
				sound = 8 + (streakCount > 15 ? 2 : streakCount / 5 - 1);
			}
			if (sound >= 0) {
				playSound(sound);
			}
			correctCount++;
			// The rate is interpolated from baseRate to rateSpan by level and scaled by k: base
			// 50, span 100, level 40 and k 100 earn 70. A wrong answer removes the full rate,
			// floored at 0.
			points += (baseRate + (rateSpan - baseRate) * levelValue / 100) * k / 100;
		} else {
			if (gameMode == 0) {
				if (levelValue <= 33) {
					i = 0 - stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 0];
				} else if (levelValue <= 66) {
					i = 0 - stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 1];
				} else {
					i = 0 - stringIndex[3 + stringIndex[1] + stringIndex[2] * (screenStack[stackTop] - 15) + 2];
				}
			} else {
				i = 0 - ratingCounts[levelValue / 34];
			}
			wrongCount++;
			streakCount = 0;
			points -= baseRate + (rateSpan - baseRate) * levelValue / 100;
			if (points < 0) {
				points = 0;
			}
			playSound(5);
			vibrate();
		}
		scoreTotal += i;
		// The level moves one step per answer within the window; the tutorial instead adds 10 per
		// right answer and counts dealPhase down after every answer.
		if (flag) {
			if (tutorialMode) {
				dealPhase--;
				bonusCount++;
				levelValue += 10;
			} else if (levelValue < 99) {
				clampLevel(levelValue + 1);
			}
		} else if (tutorialMode) {
			dealPhase--;
		} else if (levelValue > 0) {
			clampLevel(levelValue - 1);
		}
		// Thresholds follow the new level, and elapsedMs goes to -1 so tickGame stops timing until
		// it is set to 0 or more again.
		targetLow = rangeLowA + levelValue * (rangeHighA - rangeLowA) / 100;
		targetHigh = rangeLowB + levelValue * (rangeHighB - rangeLowB) / 100;
		elapsedMs = -1;
		rank = rateBand(points);
	}

	/**
	 * Converts points to rank 0 (1000 or more) down to 5 (under 200) in steps of 200; 650 gives 2.
	 */
	private static int rateBand(int i) {
		if (i >= 1000) {
			return 0;
		}
		if (i >= 800) {
			return 1;
		}
		if (i >= 600) {
			return 2;
		}
		if (i >= 400) {
			return 3;
		}
		if (i >= 200) {
			return 4;
		}
		return 5;
	}

	/**
	 * Per-frame round upkeep; answer time accumulates only while elapsedMs is not negative.
	 */
	public static void tickGame() {
		if (elapsedMs >= 0) {
			elapsedMs = (int) (elapsedMs + frameDelta);
		}
		// Debug only: a held 0 key pushes the timer to 90 seconds.
		if (debugMode && (repeatKeys & 1) != 0) {
			fxElapsed = 90000;
		}
		// During play the left soft-key command places screen 40 in front of the current screen.
		if (subState > 0 && hasKeyAction() && pendingCommand == 2) {
			queueKey(40);
		}
	}

	/**
	 * Draws the level as 1 to 100 at the top right with scene glyph 90 + sceneIndex just left of
	 * it, then the soft keys unless muted.
	 */
	public static void drawNumberBadge() {
		if (!tutorialMode) {
			canvasGraphics.setClip(0, 0, 480, 800);
			canvasGraphics.setClip(0, 0, 480, 800);
			panels[8].setPalette(4);
			panels[8].drawTextWrapped(canvasGraphics, (new StringBuffer()).append("").append(levelValue + 1).toString(), 478, 24, 8);
			panels[8].measureText((new StringBuffer()).append("").append(levelValue + 1).toString());
			int i = Sprite.textWidth;
			panels[8].setPalette(4);
			panels[8].drawGlyph(canvasGraphics, 90 + sceneIndex, 480 - i - 3, 24, 0, 0, 0);
		}
		if (!GameScreen.muted) {
			drawMenuCursor();
		}
	}

	/**
	 * Writes the round's results into saveData and the running totals, and saves statistics
	 * outside the tutorial.
	 */
	public static void finishRound() {
		if (bonusMode) {
			if (difficulty == 1) {
				writeInt(568, points + readInt(568));
				writeShort(566, levelValue + readShort(566));
			} else if (difficulty == 2) {
				writeInt(574, points + readInt(574));
				writeShort(572, levelValue + readShort(572));
			}
			writeByte(578 + GameScreen.bonusGameIndex, levelValue);
			if (!tutorialMode) {
				playSeconds += 60;
			}
		} else if (gameMode == 0) {
			// gameMode 0 moves the saved score by 75% of points beyond 200, doubled when negative,
			// in hundredths rounded by adding 50: 600 points give +3; 0 points give -300, and
			// (-250)/100 = -2 because integer division truncates toward zero. The result is kept
			// within 0 to 100.
			int i = (points - 200) * 75 / 100;
			if (i < 0) {
				i *= 2;
			}
			int j = (i + 50) / 100;
			int k = score + j;
			if (k > 100) {
				k = 100;
			}
			if (k < 0) {
				k = 0;
			}
			saveData[481 + colorOffset] = (byte) k;
			roundScores[colorOffset] = points;
			if (!tutorialMode) {
				playSeconds += 60;
			}
		} else if (!tutorialMode) {
			// Practice rounds count plays per game and per sub-game (index colorOffset*3 +
			// chosenSub) and take over the favourite when a count passes the stored maximum.
			playSeconds += 90;
			subGamePlays[colorOffset * 3 + chosenSub]++;
			gamePlays[colorOffset]++;
			if (gamePlays[colorOffset] > favoriteGameCount) {
				favoriteGameCount = gamePlays[colorOffset];
				favoriteGame = colorOffset;
			}
			if (subGamePlays[colorOffset * 3 + chosenSub] > favoriteSubGameCount) {
				favoriteSubGameCount = subGamePlays[colorOffset * 3 + chosenSub];
				favoriteSubGame = colorOffset * 3 + chosenSub;
			}
		}
		if (!tutorialMode) {
			totalAnswers += roundAnswers;
			// Totals that have wrapped negative are set to 0.
			if (totalAnswers < 0) {
				totalAnswers = 0;
			}
			totalCorrect += roundCorrect;
			if (totalCorrect < 0) {
				totalCorrect = 0;
			}
			totalAnswerTime += roundAnswerTime;
			if (totalAnswerTime < 0) {
				totalAnswerTime = 0;
			}
			saveStatistics();
		}
	}

	/**
	 * Debug only: '#' scores a wrong answer and moves to screen i + 1, '*' scores a right one and
	 * stays on i.
	 */
	public static void handleKeyInput(int i) {
		if (debugMode) {
			if ((heldKeys & 0x400) != 0) {
				playRound(false);
				nextScreen = i + 1;
			}
			if ((heldKeys & 0x800) != 0) {
				playRound(true);
				nextScreen = i;
			}
		}
	}

	/**
	 * Reads the calendar's day, year, month from 0, 12-hour and 24-hour hour, minute and AM/PM
	 * fields, and formats dateText.
	 */
	public static void updateDateTime() {
		Calendar calendar = Calendar.getInstance();
		dayOfMonth = calendar.get(5);
		year = calendar.get(1);
		monthIndex = calendar.get(2);
		hour12 = calendar.get(10);
		hourOfDay = calendar.get(11);
		minuteOfHour = calendar.get(12);
		dateText = buildDateText();
		amPm = calendar.get(9);
	}

	/**
	 * Stores seconds since the epoch at offset 592; saveGame calls it before replacing the record.
	 */
	private static void saveTimestamp() {
		writeInt(592, (int) (System.currentTimeMillis() / 1000L));
	}

	/**
	 * Orders the date by sceneIndex: 0 gives "<month> <day>, <year>", 1 and 3 "<day> <month>
	 * <year>", 2 "<day>. <month> <year>", 4 and 6 "<day> de <month> <year>", and 5 adds a comma
	 * before the year. Month names are strings 92 to 103.
	 */
	private static String buildDateText() {
		String s = "";
		String s1 = strings[92 + monthIndex - 0];
		switch (sceneIndex) {
		case 0: // '\0'
			s = new StringBuffer().append(s1).append(" ").toString();
			s = new StringBuffer().append(s).append(dayOfMonth).toString();
			s = new StringBuffer().append(s).append(",").toString();
			break;

		case 1: // '\001'
			s = (new StringBuffer()).append(dayOfMonth).append(" ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			break;

		case 2: // '\002'
			s = (new StringBuffer()).append(dayOfMonth).append(". ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			break;

		case 3: // '\003'
			s = (new StringBuffer()).append(dayOfMonth).append(" ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			break;

		case 4: // '\004'
			s = (new StringBuffer()).append(dayOfMonth).append(" de ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			break;

		case 5: // '\005'
			s = (new StringBuffer()).append(dayOfMonth).append(" de ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			s = (new StringBuffer()).append(s).append(",").toString();
			break;

		case 6: // '\006'
			s = (new StringBuffer()).append(dayOfMonth).append(" de ").toString();
			s = (new StringBuffer()).append(s).append(s1).toString();
			break;
		}
		s = (new StringBuffer()).append(s).append(" ").toString();
		return s = (new StringBuffer()).append(s).append(year).toString();
	}

	/**
	 * Loads profile statistics from saveData. dayText is string 620 while the flag at 641 is 0,
	 * otherwise today's day count since the epoch minus the value stored at 774.
	 */
	static void loadStatistics() {
		if (readByte(641) == 0) {
			dayText = strings[620];
		} else {
			int i = (int) (System.currentTimeMillis() / 1000L / 60L / 60L);
			int j = i / 24;
			int k = j - readInt(774);
			dayText = (new StringBuffer()).append(k).append(" ").append(strings[618]).toString();
		}
		int l = 0;
		int i1 = readInt(541);
		// countText is 15 minus the number of unlock bits set by markDone among the 15 at offset
		// 541, e.g. 5 set bits give "10".
		for (int j1 = 0; j1 < 15; j1++) {
			l += i1 >> j1 & 1;
		}
		countText = (new StringBuffer()).append("").append(15 - l).toString();
		playSeconds = readInt(648);
		totalAnswers = readInt(652);
		totalCorrect = readInt(656);
		totalAnswerTime = readInt(660);
		favoriteGame = readByte(664);
		favoriteSubGame = readByte(665);
		favoriteSubGameCount = readInt(766);
		favoriteGameCount = readInt(770);
		for (int k1 = 0; k1 < subGamePlays.length; k1++) {
			subGamePlays[k1] = readInt(666 + k1 * 4);
		}
		for (int l1 = 0; l1 < gamePlays.length; l1++) {
			gamePlays[l1] = readInt(746 + l1 * 4);
		}
	}

	/**
	 * Uses the same offsets as loadStatistics; only saveData changes here, and saveGame writes it
	 * out.
	 */
	private static void saveStatistics() {
		writeInt(648, playSeconds);
		writeInt(652, totalAnswers);
		writeInt(656, totalCorrect);
		writeInt(660, totalAnswerTime);
		writeByte(664, favoriteGame);
		writeByte(665, favoriteSubGame);
		writeInt(770, favoriteGameCount);
		writeInt(766, favoriteSubGameCount);
		for (int i = 0; i < subGamePlays.length; i++) {
			writeInt(666 + i * 4, subGamePlays[i]);
		}
		for (int j = 0; j < gamePlays.length; j++) {
			writeInt(746 + j * 4, gamePlays[j]);
		}
	}

	/**
	 * Sets the starting value that digitInput builds on.
	 */
	public static void setInputLength(int i) {
		inputLength = i;
	}

	/**
	 * Builds a number from digit keys, where mask bit n is digit n: the pressed digit is appended,
	 * but if the result reaches limit i it restarts from that digit alone. With limit 32, 3 then 5
	 * gives 35, too big, so 5. Returns -1 when no digit is pressed.
	 */
	public static int digitInput(int i) {
		int j = 1;
		for (int k = 0; k < 10; k++) {
			if ((heldKeys & j) != 0) {
				inputLength = inputLength * 10 + k;
				if (inputLength >= i) {
					inputLength = k;
				}
				return inputLength;
			}
			j <<= 1;
		}
		return -1;
	}

	/**
	 * Corrects a date held as single digits in dataTableInts: month at 3-4, day at 5-6, year at
	 * 7-10. i below 2 clamps the month to 1..12, 2 or 3 clamps the day, 4 or more clamps the year;
	 * month and year corrections then recheck the day through validateDate(2).
	 */
	public static void validateDate(int i) {
		int j = dataTableInts[7] * 1000 + dataTableInts[8] * 100 + dataTableInts[9] * 10 + dataTableInts[10];
		int k = dataTableInts[3] * 10 + dataTableInts[4];
		int l = dataTableInts[5] * 10 + dataTableInts[6];
		if (i < 2) {
			if (k > 12) {
				dataTableInts[3] = 1;
				dataTableInts[4] = 2;
			} else if (k <= 0) {
				dataTableInts[3] = 0;
				dataTableInts[4] = 1;
			}
			validateDate(2);
			return;
		}
		if (i < 4) {
			if (k == 2) {
				int i1 = 29;
				// February has 29 days in years divisible by 4 but not 100, or by 400; a year
				// divisible by 100 but not 400 gets 28.
				if (!(j % 4 == 0 && j % 100 != 0) && j % 400 != 0) {
					i1 = 28;
				}
				if (l > i1) {
					l = (byte) i1;
				} else if (l <= 0) {
					l = 1;
				}
			} else if (l > GameScreen.daysInMonth[k - 1]) {
				l = GameScreen.daysInMonth[k - 1];
			} else if (l <= 0) {
				l = 1;
			}
			dataTableInts[5] = l / 10;
			dataTableInts[6] = l % 10;
			return;
		}
		// Years outside the accepted range are replaced digit by digit with the nearest bound.
		if (j > 2020) {
			dataTableInts[7] = 2;
			dataTableInts[8] = 0;
			dataTableInts[9] = 2;
			dataTableInts[10] = 0;
		} else if (j < 1901) {
			dataTableInts[7] = 1;
			dataTableInts[8] = 9;
			dataTableInts[9] = 0;
			dataTableInts[10] = 1;
		}
		validateDate(2);
	}

	/**
	 * Percentage tile with panels[2].
	 */
	public static void drawOptionItem(int i, int j, int k, boolean flag) {
		drawMenuItem(i, j, k, flag, false);
	}

	/**
	 * Draws a percentage tile with panels[2], or panels[19] when flag1. While chosen, the frame
	 * sequence advances every 4 ticks and loops animLoops times before settling on glyph 14. The
	 * overlay glyph is 3 + k/10 on screens other than 0, else 16 + k/15, so 45% gives 7 or 19;
	 * negative k prints as 0%.
	 */
	public static void drawMenuItem(int i, int j, int k, boolean flag, boolean flag1) {
		Sprite sprite = panels[2];
		if (flag1) {
			sprite = panels[19];
		}
		if (flag) {
			animTicks++;
			if (animTicks % 4 == 0 && animFrame < sprite.getFrameCount(0)) {
				animFrame = (animFrame + 1) % sprite.getFrameCount(0);
				if (animFrame == 0 && animLoops > 0) {
					animLoops--;
				}
			}
			if (animLoops != 0) {
				sprite.drawFrame(canvasGraphics, 0, animFrame, i, j, 0, 0, 0);
			} else {
				sprite.drawGlyph(canvasGraphics, 14, i, j, 0, 0, 0);
			}
		} else {
			sprite.drawGlyph(canvasGraphics, 0, i, j, 0, 0, 0);
		}
		if (currentKey() != 0) {
			sprite.drawGlyph(canvasGraphics, 3 + k / 10, i, j, 0, 0, 0);
		} else {
			sprite.drawGlyph(canvasGraphics, 16 + k / 15, i, j, 0, 0, 0);
		}
		Sprite font;
		int palette;
		if (useAltSprite) {
			font = panels[3];
			palette = 5;
		} else {
			font = panels[0];
			palette = 6;
		}
		font.setPalette(palette);
		font.drawTextWrapped(canvasGraphics, (new StringBuffer()).append("").append(k > 0 ? k : 0).append("%").toString(), i, j, 17);
	}

	/**
	 * Chooses the soft-key glyphs drawn by drawMenuCursor (i right, j left) and clears any pending
	 * soft-key command.
	 */
	public static void setPendingPointer(int i, int j) {
		pendingX = i;
		pendingY = j;
		pendingCommand = 0;
	}

	/**
	 * Turns a soft-key press into pendingCommand: 0x1000 (key code 7, region 48 on the right)
	 * gives 1 and 0x2000 (key code 6, region 49 on the left) gives 2; anything else gives 0.
	 */
	public static boolean hasKeyAction() {
		if ((heldKeys | repeatKeys) != 0) {
			if ((heldKeys & 0x1000) != 0) {
				pendingCommand = 1;
				return true;
			}
			if ((heldKeys & 0x2000) != 0) {
				pendingCommand = 2;
				return true;
			}
		}
		pendingCommand = 0;
		return false;
	}

	/**
	 * Shows or hides the soft-key touch regions to match pendingX and pendingY, then draws each
	 * visible key, in palette 1 while its region is held.
	 */
	public static void drawMenuCursor() {
		if (pendingX == -5) {
			setBoxesHidden1();
		}
		if (pendingY == -5) {
			setBoxesHidden2();
		}
		if (pendingX != -5 && pendingY != -5) {
			setBoxesDefault();
		}
		if (pendingX < 0 && pendingX > -5) {
			if (rightHeld) {
				panels[1].setPalette(1);
			} else {
				panels[1].setPalette(0);
				rightHeld = false;
			}
			panels[1].drawGlyph(canvasGraphics, -pendingX - 1, 423, 749, 0, 0, 0);
		}
		if (pendingY >= 0) {
			return;
		}
		if (pendingY > -5) {
			if (leftHeld) {
				panels[1].setPalette(1);
			} else {
				panels[1].setPalette(0);
				rightHeld = leftHeld;
			}
			panels[1].drawGlyph(canvasGraphics, -pendingY - 1, 2, 749, 0, 0, 0);
		}
	}

	/**
	 * Sets the row spacing to 86 whatever the flag.
	 */
	private static void setOptionHeight(boolean flag) {
		optionSpacing = 86;
	}

	/**
	 * Lays out the ten digit buttons, 1 to 9 then 0, with their ASCII key codes.
	 */
	public static void drawDigitOptions(int i, int j, int k, int l, int i1) {
		drawOptionsGrid(digitLabels, digitCodes, i, j, k, l, i1);
	}

	/**
	 * Option grid starting at region 0 with the narrower buttons.
	 */
	public static void drawOptionsGrid(String as[], int ai[], int i, int j, int k, int l, int i1) {
		drawOptionsGridVariant2(0, as, ai, i, j, k, l, i1, false);
	}

	/**
	 * Option grid whose regions start at index i.
	 */
	public static void drawOptionsGridVariant(int i, String as[], int ai[], int j, int k, int l, int i1, int j1) {
		drawOptionsGridVariant2(i, as, ai, j, k, l, i1, j1, false);
	}

	/**
	 * Option grid starting at region 0, wide buttons when flag is set.
	 */
	public static void drawOptionsGridAt(String as[], int ai[], int i, int j, int k, int l, int i1, boolean flag) {
		drawOptionsGridVariant2(0, as, ai, i, j, k, l, i1, flag);
	}

	/**
	 * Computes the grid's total height for vertical alignment: rows times 104 minus 18, so seven
	 * options in rows of 3 make 3 rows and 294 pixels. Flag 2 in i1 centres that block in height l
	 * below k, flag 0x20 makes it end at k.
	 */
	private static void drawOptionsGridVariant2(int i, String as[], int ai[], int j, int k, int l, int i1, int j1, boolean flag) {
		setOptionHeight(flag);
		int k1 = as.length / j1;
		int l1 = as.length % j1 == 0 ? 0 : 1;
		int i2 = (optionSpacing + optionHeight) * (k1 + l1) - optionHeight;
		int j2 = k;
		if ((i1 & 2) != 0) {
			j2 = k + (l - i2 >> 1);
		} else if ((i1 & 0x20) != 0) {
			j2 = k - i2;
		}
		layoutOptionsGrid(i, as, ai, j, j2, i1, j1, flag);
	}

	/**
	 * Places options left to right in rows of i1, registering region i + n with key ai[n] for
	 * option n. Columns normally split the width left after margins j: j 20 and 3 per row give
	 * 146-pixel columns centred at 93, 239 and 385. Flag 1 packs fixed-width buttons around x j
	 * instead, and flag 8 right-aligns a short last row.
	 */
	private static void layoutOptionsGrid(int i, String as[], int ai[], int j, int k, int l, int i1, boolean flag) {
		setOptionHeight(flag);
		int j1 = (480 - (j << 1)) / i1;
		int k1 = j + (j1 >> 1);
		int buttonWidth = flag ? 110 : 94;
		if ((l & 1) != 0) {
			j1 = buttonWidth + (optionPadding + 2);
			k1 = (j - (j1 * i1 >> 1) + (optionPadding + 2)) + (j1 >> 1);
		}
		panels[0].setPalette(6);
		int l1 = k1;
		for (int i2 = 0; i2 < as.length; i2++) {
			System.out.println((new StringBuffer()).append("options.length::").append(as.length).toString());
			System.out.println((new StringBuffer()).append("optionsPerLine::").append(i1).toString());
			if (i2 % i1 == 0 && i2 > 0) {
				l1 = k1;
				if (as.length - i2 < i1 && (l & 8) != 0) {
					l1 += j1 * (i1 - (as.length - i2));
				}
				k += optionSpacing + optionHeight;
			}
			if (as[i2] != null) {
				// An option is highlighted while the pointer is over its region.
				boolean flag1 = hoveredRegion == i + i2;
				if (!flag) {
					drawSideButton(i + i2, ai[i2], l1, k, flag1 ? 3 : 5, flag1);
				} else {
					drawSideButtonB(i + i2, ai[i2], l1, k, flag1 ? 3 : 5, flag1);
				}
				panels[0].drawTextWrapped(canvasGraphics, as[i2], l1, k + 41, 3);
			}
			l1 += j1;
		}
	}

	/**
	 * Moves menuSelection among j items for layout i (0 in columns using key codes 3 and 4 or
	 * digits 4 and 6, 1 in rows using codes 1 and 2 or digits 2 and 8, 2 picked directly by digit)
	 * and wraps it, so with 4 items -1 becomes 3. A selection of -1 on entry starts at the middle
	 * item, (j-1)/2. Always returns false.
	 */
	public static boolean updateSelectionIndex(int i, int j) {
		if (menuSelection == -1) {
			menuSelection = (j - 1) / 2;
		}
		if ((heldKeys | repeatKeys) != 0) {
			if (i == 0 && (heldKeys & 0x8010) != 0 || i == 1 && (heldKeys & 0x4004) != 0) {
				menuSelection--;
			} else if (i == 0 && (heldKeys & 0x10040) != 0 || i == 1 && (heldKeys & 0x20100) != 0) {
				menuSelection++;
			} else if (i == 2 && (heldKeys & 0x3ff) != 0) {
				if ((heldKeys & 1) != 0) {
					menuSelection = 0;
				} else if ((heldKeys & 2) != 0) {
					menuSelection = 1;
				} else if ((heldKeys & 4) != 0) {
					menuSelection = 2;
				} else if ((heldKeys & 8) != 0) {
					menuSelection = 3;
				} else if ((heldKeys & 0x10) != 0) {
					menuSelection = 4;
				} else if ((heldKeys & 0x20) != 0) {
					menuSelection = 5;
				} else if ((heldKeys & 0x40) != 0) {
					menuSelection = 6;
				} else if ((heldKeys & 0x80) != 0) {
					menuSelection = 7;
				} else if ((heldKeys & 0x100) != 0) {
					menuSelection = 8;
				} else if ((heldKeys & 0x200) != 0) {
					menuSelection = 9;
				}
			}
			menuSelection = (menuSelection + j) % j;
		}
		return false;
	}

	/**
	 * Scores the answer at index i and reports whether it was right.
	 */
	public static boolean isSelected(int i) {
		boolean flag = menuSelection == i;
		playRound(flag);
		return flag;
	}

	/**
	 * Highlight band from row i down j rows in the current category's colours.
	 */
	public static void drawCenteredPanel(int i, int j) {
		drawHighlightBar(colorOffset, i, i + j);
	}

	/**
	 * Runs the pre-round countdown: sound 3 as the timer passes 4000, 3000 and 2000 ms, sound 4 at
	 * 1000, and at 0 it ends and lets tickTimer start counting. The else chain advances at most
	 * one stage per call.
	 */
	public static boolean tickIntroTimer() {
		introTimer = (int) (introTimer - frameDelta);
		if (introTimer <= 4000 && introStage == 0) {
			playSound(3);
			introStage = 1;
		} else if (introTimer <= 3000 && introStage == 1) {
			playSound(3);
			introStage = 2;
		} else if (introTimer <= 2000 && introStage == 2) {
			playSound(3);
			introStage = 3;
		} else if (introTimer <= 1000 && introStage == 3) {
			playSound(4);
			introStage = 4;
		} else if (introTimer <= 0) {
			introTimer = 0;
			introStage = 0;
			fxFinished = false;
			return true;
		}
		return false;
	}

	/**
	 * Keeps flashActive set for 1500 ms of frame time and returns true when that time is up.
	 */
	public static boolean tickEndTimer() {
		flashActive = true;
		endTimer = (int) (endTimer + frameDelta);
		if (endTimer >= 1500) {
			endTimer = 0;
			flashActive = false;
			return true;
		}
		return false;
	}

	/**
	 * Save offsets 585 to 589 hold one play counter per category 0 to 4; other categories give -1.
	 */
	private static int getTrackIdForType(int i) {
		switch (i) {
		case 0:
			return 585;
		case 1:
			return 586;
		case 2:
			return 587;
		case 3:
			return 588;
		case 4:
			return 589;
		}
		return -1;
	}

	/**
	 * Adds one to the current category's play counter and saves at once.
	 */
	private static void recordResult() {
		int i;
		int j = readByte(i = getTrackIdForType(colorOffset)) + 1;
		writeByte(i, j);
		saveGame(true);
	}

	/**
	 * Play counter of category i.
	 */
	private static int readStat(int i) {
		return readByte(getTrackIdForType(i));
	}

	/**
	 * Grants new content after a round and, if anything was granted, starts the unlock banner;
	 * returns whether it did.
	 */
	public static boolean checkUnlocks() {
		boolean flag = false;
		// gameMode 0: each category has three tiers, bit category*3 + tier of the int at 541. In
		// each category the first still-locked tier earned by plays (tier*5 or more) or score
		// (above tier*25) unlocks, at most one per category per call; 12 plays can earn tier 2.
		if (gameMode == 0) {
			chosenCount = 0;
			for (int i = 0; i < 5; i++) {
				int j = readStat(i);
				for (int k = 0; k < 3; k++) {
					int l = k * 5 <= j ? 1 : 0;
					int j1 = saveData[481 + i] > k * 25 ? 1 : 0;
					if ((l != 0 || j1 != 0) && isPuzzleOpen(i, k)) {
						flag = true;
						chosenIndex = 0 + markDone(i, k);
						chosenIndices[chosenCount++] = chosenIndex;
						break;
					}
				}
			}

		} else if (gameMode == 1 && difficulty != 0) {
			// With a difficulty set, counts the play at 590 or 591, then counts the consecutive
			// set bits of the tier byte at 545 or 546. The next tier opens after tiers*5 plays, or
			// at rank 0 with a practice level other than 0, up to 2 tiers for difficulty 1 and 3
			// for difficulty 2; bits 011 need 10 plays.
			int i1;
			int k1 = readByte(i1 = difficulty == 1 ? 590 : 591) & 0xff;
			k1++;
			writeByte(i1, k1);
			int ai[] = (difficulty == 1) ? GameScreen.unlockScreensLevel1 : GameScreen.unlockScreensLevel2;
			int k2;
			int l2 = readByte(k2 = (difficulty == 1 ? 545 : 546)) & 0xff;
			int i3 = 0;
			int l3 = 0;
			while (l3 < 3 && (l2 & 1 << l3) != 0) {
				l3++;
				i3++;
			}
			int j3 = (k1 >= i3 * 5) ? 1 : 0;
			int l4 = (rank == 0 && practiceLevel != 0) ? 1 : 0;
			if ((j3 != 0 || l4 != 0) && (difficulty == 1 && i3 < 2 || difficulty == 2 && i3 < 3)) {
				writeByte(k2, l2 | 1 << i3);
				flag = true;
				chosenIndex = ai[i3] - 15;
				chosenCount = 0;
				chosenIndices[chosenCount++] = chosenIndex;
			}
		}
		if (flag) {
			resetSpriteState();
			setTitleText("", strings[322]);
			setBarRange(620, 780);
			setScrollTarget(100, 1221);
			setScrollDelta(100, 720);
			enqueueSprite(0, 0);
			startSpriteQueue();
			setSpriteVisible(true);
		}
		return flag;
	}

	/**
	 * Sets unlock bit i*3 + j at 541 and returns that index.
	 */
	private static int markDone(int i, int j) {
		int i1 = i * 3 + j;
		writeInt(541, readInt(541) | 1 << i1);
		return i1;
	}

	/**
	 * True while bit i*3 + j is clear, i.e. not yet unlocked; also leaves that index in
	 * chosenIndex.
	 */
	private static boolean isPuzzleOpen(int i, int j) {
		chosenIndex = 0 + (i * 3 + j);
		if ((readInt(541) & 1 << chosenIndex) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws a white box with string 88 for values up to 1000, otherwise the value in thousands,
	 * e.g. 4500 shows 4.
	 */
	public static void drawScoreDialog(int i) {
		canvasGraphics.setClip(0, 0, 480, 800);
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.fillRect(141, 300, 198, 200);
		canvasGraphics.setColor(0);
		canvasGraphics.drawRect(141, 300, 197, 199);
		if (i <= 1000) {
			panels[7].setPalette(2);
			panels[7].drawTextWrapped(canvasGraphics, strings[88], 240, 400, 3);
			panels[7].setPalette(1);
		} else {
			panels[7].setPalette(1);
			panels[7].drawNumber(canvasGraphics, i / 1000, 240, 400, 3);
		}
	}

	/**
	 * Drives the tip-question flow by phase: 0 asks, 1 gives feedback, 2 and 3 show the question
	 * and answer pages, 4 waits for any key. Returns true when the flow is finished; in practice
	 * mode a pending skipTip ends it at once.
	 */
	public static boolean updateMenuState() {
		if (gameMode == 1 && skipTip) {
			skipTip = false;
			return true;
		}
		switch (phase) {
		default:
			break;

		case 0: // '\0'
			keepTextScroll = true;
			// The page is set again every frame with keepTextScroll so the subtitle keeps
			// scrolling.
			setTitleText(strings[359], strings[menuPage]);
			keepTextScroll = false;
			if (menuDone) {
				return true;
			}
			// Confirming with key codes 5 or 20, digit 5 or the left soft key records whether the
			// choice matches and shows string 360, or 361 in the tutorial. Every key field is
			// cleared so the same press is not seen again in phase 1.
			if ((heldKeys & 0x40020) != 0 || (heldKeys & 0x2000) != 0) {
				setDialogOpen(isOptionRecorded());
				phase = 1;
				resetSpriteState();
				if (GameScreen.tutorialActive) {
					setTitleText(strings[359], strings[361]);
				} else {
					setTitleText(strings[359], strings[360]);
				}
				setScrollTarget(100, 720);
				enqueueSprite(7, 1);
				enqueueSprite(8, 1);
				enqueueSprite(0, 0);
				startSpriteQueue();
				repeatKeys = 0;
				heldKeys = 0;
				repeatCount = 0;
				lastKey = 0;
				releasedKeys = 0;
				pressedKeys = 0;
			} else if (debugMode && ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)) {
				// Debug page browsing steps by two through the odd pages 369 to 467 and wraps at
				// both ends.
				if ((heldKeys & 0x8010) != 0) {
					if (menuPage == 369) {
						menuPage = 467;
					} else {
						menuPage -= 2;
					}
				} else if ((heldKeys & 0x10040) != 0) {
					if (menuPage == 467) {
						menuPage = 369;
					} else {
						menuPage += 2;
					}
				}
			} else if ((heldKeys & 0x4004) != 0 && !selectedToggle || (heldKeys & 0x20100) != 0 && selectedToggle) {
				// The previous-option keys choose the first (upper) button and the next-option
				// keys the second; a press only toggles when it changes the choice.
				selectedToggle = !selectedToggle;
			}
			break;

		// Any key ends the feedback; the tutorial or a direct return finishes here, otherwise the
		// intro panel of phase 4 follows.
		case 1: // '\001'
			if ((heldKeys | repeatKeys) != 0) {
				menuDone = true;
				repeatKeys = 0;
				heldKeys = 0;
				repeatCount = 0;
				lastKey = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				if (!GameScreen.tutorialActive && !GameScreen.directReturn) {
					phase = 4;
				} else {
					return true;
				}
			}
			break;

		// Confirming moves to the answer page, with a sprite animation chosen by the recorded
		// result.
		case 2: // '\002'
			keepTextScroll = true;
			setTitleText(strings[359], strings[menuPage]);
			keepTextScroll = false;
			if (debugMode && ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)) {
				if ((heldKeys & 0x8010) != 0) {
					if (menuPage == 369) {
						menuPage = 467;
					} else {
						menuPage -= 2;
					}
				} else if ((heldKeys & 0x10040) != 0) {
					if (menuPage == 467) {
						menuPage = 369;
					} else {
						menuPage += 2;
					}
				}
				phase = 3;
			} else if ((heldKeys & 0x40020) != 0) {
				menuDone = false;
				phase = 3;
				resetSpriteState();
				setTitleText(strings[359], strings[360]);
				setBarRange(6, 181);
				setScrollTarget(0, 720);
				setScrollDelta(100, 720);
				if (isDialogOpen()) {
					enqueueSprite(0, 1);
					enqueueSprite(7, 1);
					enqueueSprite(8, 1);
					enqueueSprite(6, 1);
					enqueueSprite(0, 0);
				} else {
					enqueueSprite(2, 1);
					enqueueSprite(5, 2);
					enqueueSprite(2, 0);
				}
				startSpriteQueue();
				repeatKeys = 0;
				heldKeys = 0;
				repeatCount = 0;
				lastKey = 0;
				releasedKeys = 0;
				pressedKeys = 0;
			}
			break;

		case 3: // '\003'
			keepTextScroll = true;
			setTitleText(strings[359], strings[menuPage + 1]);
			keepTextScroll = false;
			if (debugMode && ((heldKeys & 0x8010) != 0 || (heldKeys & 0x10040) != 0)) {
				if ((heldKeys & 0x8010) != 0) {
					if (menuPage == 369) {
						menuPage = 467;
					} else {
						menuPage -= 2;
					}
				} else if ((heldKeys & 0x10040) != 0) {
					if (menuPage == 467) {
						menuPage = 369;
					} else {
						menuPage += 2;
					}
				}
				return true;
			} else if ((heldKeys | repeatKeys) != 0) {
				repeatKeys = 0;
				heldKeys = 0;
				repeatCount = 0;
				lastKey = 0;
				releasedKeys = 0;
				pressedKeys = 0;
				return true;
			}
			break;

		// Any key leaves, hiding the right soft key and showing glyph 0 on the left.
		case 4: // '\004'
			if ((heldKeys | repeatKeys) != 0) {
				setPendingPointer(-5, -1);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Returns whether the current choice is the expected one: pages whose answer page is listed
	 * expect the first button (selectedToggle true), all other pages the second.
	 */
	private static boolean isOptionRecorded() {
		switch (menuPage + 1) {
		default:
			if (!selectedToggle) {
				return true;
			} else {
				return false;
			}

		case 370:
		case 374:
		case 376:
		case 382:
		case 384:
		case 386:
		case 388:
		case 392:
		case 394:
		case 396:
		case 400:
		case 402:
		case 410:
		case 412:
		case 422:
		case 424:
		case 430:
		case 432:
		case 434:
		case 438:
		case 444:
		case 446:
		case 450:
		case 454:
		case 456:
		case 458:
		case 464:
		case 466:
			break;
		}
		return selectedToggle;
	}

	/**
	 * Pages listed here label their buttons with strings 200 and 201 instead of 198 and 199.
	 */
	private static boolean isTopMenuItem() {
		if (menuPage == 369 || menuPage == 371 || menuPage == 377 || menuPage == 381 || menuPage == 389 || menuPage == 391 || menuPage == 393 || menuPage == 395 || menuPage == 397 || menuPage == 403
				|| menuPage == 413 || menuPage == 415 || menuPage == 417 || menuPage == 419 || menuPage == 421 || menuPage == 425 || menuPage == 439 || menuPage == 441 || menuPage == 443
				|| menuPage == 445 || menuPage == 455 || menuPage == 467) {
			return true;
		} else {
			return false;
		}
	}

	private static void drawTwoLineText(String s, String s1, int i) {
		if (animClock % 33 < 16) {
			panels[0].setPalette(6);
			panels[0].drawTextWrapped(canvasGraphics, s, 180, 253 + i, 17);
			panels[0].drawTextWrapped(canvasGraphics, s1, 180, 333 + i, 17);
		}
	}

	/**
	 * Paints the round intro or tip screen for the current phase; the tutorial always gets the
	 * intro panel. In gameMode 0 outside categories 3 and 4 only the intro panel shows, its
	 * description scrolling one line per frame while text remains.
	 */
	public static void drawScreen() {
		if (tutorialMode) {
			phase = 4;
		}
		canvasGraphics.setClip(0, 0, 480, 800);
		if (gameMode == 0 && colorOffset != 3 && colorOffset != 4) {
			if (drawConfirmDialogPanel(textScrollLine)) {
				textScrollLine++;
			} else {
				textScrollLine = 0;
			}
		} else {
			if (menuDone && phase == 0) {
				return;
			}
			switch (phase) {
			case 0: // '\0'
				if (GameScreen.tutorialActive) {
					panels[13].setPalette(selectedToggle ? 1 : 0);
				} else {
					// Button palettes come in pairs per category, 2*colorOffset and the next one,
					// swapped between the buttons so the chosen one stands out.
					panels[13].setPalette(selectedToggle ? 0 + 2 * colorOffset + 1 : 0 + 2 * colorOffset);
				}
				drawCenteredButton(0, 240, 250, selectedToggle ? 0 : 5, selectedToggle);
				if (GameScreen.tutorialActive) {
					panels[13].setPalette(selectedToggle ? 0 : 1);
				} else {
					panels[13].setPalette(selectedToggle ? 0 + 2 * colorOffset : 0 + 2 * colorOffset + 1);
				}
				drawCenteredButton(1, 240, 330, !selectedToggle ? 0 : 5, !selectedToggle);
				setPendingPointer(-5, -3);
				panels[0].setPalette(6);
				boolean flag = isTopMenuItem();
				panels[0].drawTextWrapped(canvasGraphics, strings[flag ? 200 : 198], 240, 268, 17);
				panels[0].drawTextWrapped(canvasGraphics, strings[flag ? 201 : 199], 240, 348, 17);
				break;

			case 1: // '\001'
				drawBlinkText(panels[0], 240, 340, 33);
				break;

			case 2: // '\002'
				setScrollTarget(70, 720);
				drawTwoLineText(strings[362], strings[363], 0);
				break;

			case 3: // '\003'
				setScrollTarget(70, 720);
				panels[0].setPalette(6);
				String s = (new StringBuffer()).append(strings[366]).append("|").toString();
				s = (new StringBuffer()).append(s).append(isDialogOpen() ? strings[367] : strings[368]).toString();
				panels[0].drawWrappedText(canvasGraphics, s, 170, 209, 320, 42, 0, true);
				panels[9].drawGlyph(canvasGraphics, isDialogOpen() ? 1 : 0, 180, 291, 0, 0, 0);
				drawBlinkText(panels[0], 240, 340, 33);
				break;

			case 4: // '\004'
				if (drawConfirmDialogPanel(textScrollLine)) {
					textScrollLine++;
				} else {
					textScrollLine = 0;
				}
				break;
			}
			// Every phase except 4 eases the sprite queue and draws the title bar.
			if (phase != 4) {
				stepScroll();
				drawTitleBar(canvasGraphics, colorOffset, 10);
			}
		}
		drawMenuCursor();
	}

	/**
	 * Lists the items found by checkUnlocks 25 rows apart, using each unlock index as a string
	 * index.
	 */
	public static void drawResultScreen() {
		panels[0].setPalette(8);
		panels[0].drawTextWrapped(canvasGraphics, strings[320], 240, 70, 17);
		panels[0].setPalette(6);
		panels[0].drawWrappedText(canvasGraphics, strings[321], 240, 100, 480, 105, 0, true);
		panels[0].setPalette(6);
		for (int i = 0; i < chosenCount; i++) {
			panels[0].drawTextWrapped(canvasGraphics, strings[0 + chosenIndices[i]], 240, 135 + i * 25, 17);
		}

		if (gameMode == 1 && difficulty != 0) {
			panels[0].drawTextWrapped(canvasGraphics, strings[737], 240, 195, 17);
		}
	}

	/**
	 * Chooses the screen after a round: i when the flag at 584 is 1, otherwise j with a tip
	 * prepared unless one has already been answered. The tip counter at 647 cycles 0 to 49, and
	 * page 369 + 2*counter, from 369 to 467, holds a question whose answer page is the next index.
	 */
	public static void setupScreenLayout(int i, int j) {
		int k;
		int l;
		if (saveData[584] == 1) {
			nextScreen = i;
			l = -5;
			k = -1;
		} else {
			nextScreen = j;
			if (menuDone) {
				return;
			}
			int i1 = (readByte(647) + 1) % 50;
			writeByte(647, i1);
			menuPage = 369 + (i1 << 1);
			resetSpriteState();
			setBarRange(6, 181);
			setScrollTarget(0, 720);
			setScrollDelta(100, 720);
			enqueueSprite(0, 1);
			enqueueSprite(3, 2);
			enqueueSprite(0, 0);
			startSpriteQueue();
			textScrollLine = 0;
			l = -5;
			k = -5;
		}
		setPendingPointer(l, k);
	}

	/**
	 * Returns a string index for comparing i with j: 127 or 128 when i exceeds j by at most 5, 129
	 * or 130 by more, 125 or 126 when equal. Below j, one time in three it gives 131 + j/20 (136
	 * at 99 and above), otherwise 119 + ((j - i - 1)/5)*2 plus 0 or 1: i 50 and j 58 give 121 or
	 * 122.
	 */
	public static int pickWeightedIndex(int i, int j) {
		if (i > j) {
			return (i - j <= 5 ? 127 : 129) + ((randomSource.nextInt() & 0x7fffffff) % 2 + 0);
		}
		if (i == j) {
			return 125 + ((randomSource.nextInt() & 0x7fffffff) % 2 + 0);
		}
		if ((randomSource.nextInt() & 0x7fffffff) % 3 + 0 == 0) {
			if (j < 99) {
				return 131 + j / 20;
			}
			return 136;
		}
		return 119 + (j - i - 1) / 5 * 2 + ((randomSource.nextInt() & 0x7fffffff) % 2 + 0);
	}

	/**
	 * Inclusive range; masking the sign bit keeps the remainder from going negative.
	 */
	public static int randomRange(int i, int j) {
		return (randomSource.nextInt() & 0x7fffffff) % (j - i + 1) + i;
	}

	/**
	 * Zeroes progress from offset 21 to the end, then unlocks tier 0 of every category and the
	 * first tier of both difficulties. With flag the profile fields below 21 and the flags at 641
	 * and 646 are reset too, and offset 18 is set on the first run only.
	 */
	public static void resetSave(boolean flag) {
		if (flag) {
			if (firstRun) {
				writeByte(18, 1);
				firstRun = false;
			}
			writeString(7, "");
			writeByte(13, 2);
			writeShort(14, 1900);
			writeByte(16, 1);
			writeByte(17, 1);
			writeByte(641, 0);
			writeByte(646, 0);
		}
		for (int i = 21; i < 782; i++) {
			saveData[i] = 0;
		}

		for (int j = 0; j < 5; j++) {
			markDone(j, 0);
		}

		writeByte(545, 1);
		writeByte(546, 1);
		writeByte(590, 0);
		writeByte(591, 0);
	}

	/**
	 * Save fields are little-endian: writeShort(566, 300) stores 44 then 1.
	 */
	public static void writeByte(int i, int j) {
		saveData[i] = (byte) j;
	}

	public static byte readByte(int i) {
		return saveData[i];
	}

	public static void writeShort(int i, int j) {
		saveData[i] = (byte) (j & 0xff);
		saveData[i + 1] = (byte) ((j >> 8) & 0xff);
	}

	/**
	 * Returns a signed 16-bit value, so stored values above 32767 read back negative.
	 */
	public static short readShort(int i) {
		return (short) ((saveData[i] & 0xff) + ((saveData[i + 1] & 0xff) << 8));
	}

	public static void writeInt(int i, int j) {
		saveData[i] = (byte) (j & 0xff);
		saveData[i + 1] = (byte) ((j >> 8) & 0xff);
		saveData[i + 2] = (byte) ((j >> 16) & 0xff);
		saveData[i + 3] = (byte) ((j >> 24) & 0xff);
	}

	public static int readInt(int i) {
		return (saveData[i] & 0xff) + ((saveData[i + 1] & 0xff) << 8) + ((saveData[i + 2] & 0xff) << 16) + ((saveData[i + 3] & 0xff) << 24);
	}

	// Stores up to six characters, offset by 32 so that 0 ends the name
	public static void writeString(int i, String s) {
		// Characters beyond six are dropped and shorter names are padded with 0; 'A' is stored as
		// 33.
		for (int j = 0; j < 6; j++) {
			writeByte(i++, j >= s.length() ? 0 : s.charAt(j) - 32);
		}
	}

	/**
	 * Stops at the first 0 byte or after six characters, so a space, stored as 0, ends the name.
	 */
	public static String readString(int i) {
		String s = "";
		for (int j = 0; j < 6 && readByte(i) != 0; j++) {
			s = (new StringBuffer()).append(s).append((char) (readByte(i) + 32)).toString();
			i++;
		}

		return s;
	}

	/**
	 * With flag, writes saveData as record 1, adding it without a timestamp when the store is
	 * empty or replacing it after saveTimestamp. Without flag, reads record 1 into saveData and
	 * returns false when no record exists, which initGame treats as a first start. A failure
	 * closes the store and reports false.
	 */
	public static boolean saveGame(boolean flag) {
		RecordStore recordstore = null;
		try {
			if ((recordstore = RecordStore.openRecordStore("/brain.sav", true)).getNumRecords() <= 0) {
				if (flag) {
					recordstore.addRecord(saveData, 0, 782);
				} else {
					recordstore.closeRecordStore();
					return false;
				}
			} else if (flag) {
				saveTimestamp();
				recordstore.setRecord(1, saveData, 0, 782);
			} else {
				recordstore.getRecord(1, saveData, 0);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			if (recordstore != null) {
				try {
					recordstore.closeRecordStore();
				} catch (Exception closeException) {
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Ends the multi-tap cycle and makes the preview equal the committed text.
	 */
	static void resetInputState() {
		keyTimeout = 0;
		lastKeyIndex = -1;
		keyRepeat = 0;
		inputTextNext = inputText;
	}

	/**
	 * Commits the previewed letter.
	 */
	private static void commitInput() {
		inputText = inputTextNext;
		resetInputState();
	}

	/**
	 * Multi-tap text entry on digit keys 1 to 9 (mask bits 1 to 9), each picking a keyMap row.
	 * Pressing the same digit again cycles its letters in the preview, another digit commits the
	 * preview and starts a new letter, and 49 idle frames commit it; pressing 2 twice previews
	 * 'b'.
	 */
	static void handleInputKeys() {
		int i = -1;
		if ((heldKeys & 2) != 0) {
			i = 1;
		}
		if ((heldKeys & 4) != 0) {
			i = 2;
		}
		if ((heldKeys & 8) != 0) {
			i = 3;
		}
		if ((heldKeys & 0x10) != 0) {
			i = 4;
		}
		if ((heldKeys & 0x20) != 0) {
			i = 5;
		}
		if ((heldKeys & 0x40) != 0) {
			i = 6;
		}
		if ((heldKeys & 0x80) != 0) {
			i = 7;
		}
		if ((heldKeys & 0x100) != 0) {
			i = 8;
		}
		if ((heldKeys & 0x200) != 0) {
			i = 9;
		}
		// 0x8000 (key code 3) deletes the last committed character only when no letter is pending,
		// and always drops the pending one.
		if ((heldKeys & 0x8000) != 0) {
			if (inputText.length() > 0 && keyTimeout == 0) {
				inputText = inputText.substring(0, inputText.length() - 1);
			}
			resetInputState();
		}
		if (i >= 0) {
			if (i == lastKeyIndex) {
				keyRepeat = (keyRepeat + 1) % (keyMap[lastKeyIndex]).length;
			} else {
				commitInput();
				keyRepeat = 0;
			}
			lastKeyIndex = i;
			appendChar(keyMap[lastKeyIndex][keyRepeat]);
		} else if (keyTimeout > 0) {
			keyTimeout--;
			if (keyTimeout == 0) {
				commitInput();
			}
		}
	}

	/**
	 * Previews the committed text plus c, at most six characters to match writeString, and
	 * restarts the 49-frame commit timeout.
	 */
	private static void appendChar(char c) {
		if (inputText.length() < 6) {
			keyTimeout = 49;
			inputTextNext = (new StringBuffer()).append(inputText).append(c).toString();
		}
	}

	// Each region holds left, top, right, bottom, simulated key code and group mask
	private static void initBoxes() {
		// Regions 0 to 47 are registered by drawing code every frame; 48 and 49 are the right and
		// left soft keys, simulating key codes 7 and 6, and clearRegionsMask never touches them.
		touchRegions = new int[50][];
		for (int i = 0; i < touchRegions.length; i++) {
			touchRegions[i] = new int[6];
		}

		setBoxesDefault();
		touchRegions[49][4] = 6;
		touchRegions[48][4] = 7;
	}

	/**
	 * Registers a region from position and size, with no key and group mask 1.
	 */
	static void setBox(int i, int j, int k, int l, int i1) {
		touchRegions[i][0] = j;
		touchRegions[i][1] = k;
		touchRegions[i][2] = j + l;
		touchRegions[i][3] = k + i1;
		touchRegions[i][4] = 0;
		touchRegions[i][5] = 1;
	}

	/**
	 * As setBox with group mask j1.
	 */
	static void setBoxWithFlag(int i, int j, int k, int l, int i1, int j1) {
		setBox(i, j, k, l, i1);
		touchRegions[i][5] = j1;
	}

	/**
	 * As setBoxWithFlag, and a tap simulates key code k1.
	 */
	static void setBoxWithFlagAndType(int i, int j, int k, int l, int i1, int j1, int k1) {
		setBoxWithFlag(i, j, k, l, i1, j1);
		touchRegions[i][4] = k1;
	}

	/**
	 * Both soft-key regions visible, 100 by 50 at the bottom corners.
	 */
	private static void setBoxesDefault() {
		touchRegions[49][0] = 0;
		touchRegions[49][1] = 750;
		touchRegions[49][2] = 100;
		touchRegions[49][3] = 800;
		touchRegions[48][0] = 380;
		touchRegions[48][1] = 750;
		touchRegions[48][2] = 480;
		touchRegions[48][3] = 800;
	}

	/**
	 * Hides the right soft-key region and keeps the left one.
	 */
	private static void setBoxesHidden1() {
		touchRegions[48][0] = 0;
		touchRegions[48][1] = 0;
		touchRegions[48][2] = 0;
		touchRegions[48][3] = 0;
		touchRegions[49][0] = 0;
		touchRegions[49][1] = 750;
		touchRegions[49][2] = 100;
		touchRegions[49][3] = 800;
	}

	/**
	 * Hides the left soft-key region and keeps the right one.
	 */
	private static void setBoxesHidden2() {
		touchRegions[49][0] = 0;
		touchRegions[49][1] = 0;
		touchRegions[49][2] = 0;
		touchRegions[49][3] = 0;
		touchRegions[48][0] = 380;
		touchRegions[48][1] = 750;
		touchRegions[48][2] = 480;
		touchRegions[48][3] = 800;
	}

	/**
	 * Pointer callbacks run on the event thread and share lock with updateTouchInput on the run
	 * thread. A press stores its point in slots 0-1 and 6-7 and sets pointerAction 1; screen 56
	 * receives halved coordinates in Dialog.
	 */
	protected final void pointerPressed(int x, int y) {
		synchronized (lock) {
			pointerAction = 1;
			pointerState[6] = pointerState[0] = x;
			pointerState[7] = pointerState[1] = y;
			int g2 = screenStack[stackTop];
			if (logEvents) {
				System.out.println((new StringBuffer()).append("Current State : ").append(g2).toString());
				System.out.println((new StringBuffer()).append("[game_currentSubState] : ").append(subState).toString());
			}
			if (g2 == 56) {
				Dialog.press(x >> 1, y >> 1);
			}
		}
	}

	/**
	 * Stores the drag point in slots 2-3 and 6-7.
	 */
	protected final void pointerDragged(int x, int y) {
		synchronized (lock) {
			pointerAction = 2;
			pointerState[6] = pointerState[2] = x;
			pointerState[7] = pointerState[3] = y;
			if (screenStack[stackTop] == 56) {
				Dialog.drag(x >> 1, y >> 1);
			}
		}
	}

	/**
	 * A release is recorded once: while an earlier release is still being handled (pointerAction 3
	 * or 4), further ones are ignored.
	 */
	protected final void pointerReleased(int x, int y) {
		synchronized (lock) {
			if (pointerAction >= 3) {
				return;
			}
			pointerAction = 3;
			int g2 = screenStack[stackTop];
			pointerState[6] = pointerState[4] = x;
			pointerState[7] = pointerState[5] = y;
			if (showTouchDebug) {
				touchTime = System.currentTimeMillis();
			}
			if (g2 == 56) {
				Dialog.release(x >> 1, y >> 1);
			}
		}
		leftHeld = false;
		rightHeld = false;
	}

	/**
	 * Confirms on a tap in the release frame or the frame after.
	 */
	private boolean checkActionTap() {
		return checkActionRegion(0, 0, 5);
	}

	/**
	 * Confirms when tapped region i is already the current choice j, or in the frame after a
	 * release.
	 */
	private boolean checkActionPair(int i, int j) {
		return checkActionRegion(i, j, 5);
	}

	/**
	 * Fires simulated key k, where 5 maps to the confirm mask 0x40000, when a tap in the release
	 * frame lands on the current choice (i == j), or on any call in the frame after a release
	 * (pointerAction 4).
	 */
	private boolean checkActionRegion(int i, int j, int k) {
		boolean flag = false;
		if (pointerAction == 4) {
			flag = true;
		}
		if (pointerAction == 3 && i == j) {
			flag = true;
		}
		if (flag) {
			simulatePress(k);
		}
		return flag;
	}

	/**
	 * Called by run after each frame. First releases last frame's simulated key, so a tap gives a
	 * press lasting one frame. Then the first keyed region containing the pointer is handled:
	 * soft-key regions light while held, and any keyed region fires its key on release.
	 */
	private void updateTouchInput() {
		synchronized (lock) {
			int l = screenStack[stackTop];
			if (simulatedKey != 0) {
				simulateRelease(simulatedKey);
			}
			if (pointerAction >= 1) {
				for (int j = 0; j < touchRegions.length; j++) {
					if (touchRegions[j][4] == 0) {
						continue;
					}
					if (hitTest(touchRegions[j])) {
						if (j == 49 && pointerAction != 3) {
							leftHeld = true;
						}
						if (j == 48 && pointerAction != 3) {
							rightHeld = true;
						}
						if (pointerAction == 3) {
							leftHeld = false;
							rightHeld = false;
							simulatePress(touchRegions[j][4]);
						}
						break;
					}
					leftHeld = false;
					rightHeld = false;
				}

			}
			// Next the hovered region of any group is found and each screen decides how taps act:
			// some confirm on any tap, others select on a tap and confirm on a tap of the item
			// already selected.
			hoveredRegion = -1;
			if (pointerAction >= 1) {
				hoveredRegion = findRegion(15);
				switch (l) {
				case 5:
				case 13:
				case 101:
				case 141:
					checkActionTap();
					break;

				case 6:
					switch (subState) {
					case 1:
					case 11:
						handleSelectionMove();
						break;

					case 3:
						if (hoveredRegion != -1) {
							if (GameScreen.multiOption) {
								checkActionPair(hoveredRegion, pendingIndex);
								pendingIndex = hoveredRegion;
							} else {
								checkActionPair(hoveredRegion, firstChoiceSelected ? 0 : 1);
								firstChoiceSelected = hoveredRegion == 0;
							}
						}
						break;

					case 5:
					case 7:
					case 9:
					case 13:
						handleSelectionMove();
						break;

					case 14:
						checkActionTap();
						break;

					default:
						break;
					}
					break;

				case 7:
					if (hoveredRegion != -1 && phase == 0) {
						checkActionPair(hoveredRegion, selectedToggle ? 0 : 1);
						selectedToggle = hoveredRegion == 0;
					}
					if (phase != 0) {
						checkActionTap();
					}
					break;

				case 8:
					if (lastRegion == -1) {
						checkActionTap();
					}
					break;

				case 9:
					if (hoveredRegion != -1) {
						checkActionRegion(hoveredRegion, GameScreen.settingsChoices[3], 4);
						GameScreen.settingsChoices[3] = hoveredRegion;
					}
					break;

				case 10:
					if (hoveredRegion != -1) {
						checkActionPair(hoveredRegion, GameScreen.modeChoices[3]);
						GameScreen.modeChoices[3] = hoveredRegion;
					}
					break;

				case 12:
				case 40:
				case 1000:
					handleSelectionMove();
					break;

				// Cases 15 and 19 fall through to the handling of 14 when subState differs from
				// lastRegion, and 16, 18, 23 and 27 fall through to 24.
				case 15:
				case 19:
					if (subState == lastRegion) {
						if (hoveredRegion != -1) {
							checkActionPair(hoveredRegion, menuSelection);
							menuSelection = hoveredRegion;
						}
						break;
					}
					// falls through
				case 14:
				case 140:
					if (subState == lastRegion) {
						if (hoveredRegion != -1) {
							checkActionPair(hoveredRegion, GameScreen.menuCursor);
							GameScreen.menuCursor = hoveredRegion;
						}
						break;
					}
					checkActionTap();
					break;

				case 16:
				case 18:
				case 23:
				case 27:
					if (subState == lastRegion) {
						int region;
						if ((region = findRegion(8)) != -1) {
							checkActionPair(region, menuSelection);
							menuSelection = region;
						}
						break;
					}
					// falls through
				case 24:
					if (subState != 0) {
						break;
					}
					checkActionTap();
					break;

				case 17:
				case 20:
				case 21:
				case 22:
				case 25:
				case 26:
				case 28:
				case 29:
					if (subState == 0) {
						checkActionTap();
					}
					break;

				case 43:
					if (hoveredRegion != -1) {
						checkActionPair(hoveredRegion, sceneIndex);
						sceneIndex = hoveredRegion;
					}
					break;

				case 44:
					switch (subState) {
					case 2:
					case 3:
						if (hoveredRegion != -1) {
							checkActionPair(hoveredRegion, dataTableInts[0]);
							dataTableInts[0] = hoveredRegion;
						}
						break;
					default:
						break;
					}
					break;

				case 55:
					if (hoveredRegion != -1) {
						checkActionPair(hoveredRegion, dataTableInts[0]);
						dataTableInts[0] = hoveredRegion;
					}
					break;

				default:
					break;
				}
			}
			// A release spans two frames: state 3 becomes 4 for one more frame, then 0.
			if (pointerAction == 3) {
				pointerAction = 4;
			} else if (pointerAction == 4) {
				pointerAction = 0;
			}
		}
	}

	/**
	 * Inclusive test of the latest pointer point against left, top, right and bottom.
	 */
	private static boolean hitTest(int i[]) {
		if (pointerState[6] >= i[0] && pointerState[6] <= i[2] && pointerState[7] >= i[1] && pointerState[7] <= i[3]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Feeds a key code through keyPressed as if typed, remembers it for release in the next touch
	 * update and clears pointerAction so the tap is used once.
	 */
	private void simulatePress(int i) {
		if (logEvents) {
			System.out.println((new StringBuffer()).append("Simulate Pressed ::: ").append(i).toString());
		}
		keyPressed(i);
		simulatedKey = i;
		pointerAction = 0;
	}

	/**
	 * Releases a simulated key through keyReleased, which also ends auto-repeat.
	 */
	private void simulateRelease(int i) {
		if (logEvents) {
			System.out.println((new StringBuffer()).append("Simulate Released ::: ").append(i).toString());
		}
		keyReleased(i);
		simulatedKey = 0;
	}

	/**
	 * Outlines every non-empty region with its index and, when set, its key code.
	 */
	private static void drawTouchRegions(Graphics g) {
		g.setColor(0xff0000);
		for (int i = 0; i < touchRegions.length; i++) {
			if (touchRegions[i][0] + touchRegions[i][1] + touchRegions[i][2] + touchRegions[i][3] == 0) {
				continue;
			}
			g.drawRect(touchRegions[i][0], touchRegions[i][1], touchRegions[i][2] - touchRegions[i][0], touchRegions[i][3] - touchRegions[i][1]);
			g.drawString((new StringBuffer()).append("").append(i).toString(), touchRegions[i][0], touchRegions[i][1], 20);
			if (touchRegions[i][4] != 0) {
				g.drawString((new StringBuffer()).append("").append(touchRegions[i][4]).toString(), touchRegions[i][2], touchRegions[i][3], 40);
			}
		}

	}

	/**
	 * Marks the last release point with a cross for touchDuration ms after it.
	 */
	private static void drawTouchCross(Graphics g) {
		if (!showTouchDebug) {
			return;
		}
		long l;
		if ((l = System.currentTimeMillis()) - touchTime < touchDuration) {
			g.setColor(0);
			g.drawLine(pointerState[4] - (crossSize >> 1), pointerState[5], pointerState[4] + (crossSize >> 1), pointerState[5]);
			g.drawLine(pointerState[4], pointerState[5] - (crossSize >> 1), pointerState[4], pointerState[5] + (crossSize >> 1));
		}
	}

	/**
	 * Clears the regions of all groups 1 to 8.
	 */
	public static void clearRegions() {
		clearRegionsMask(15);
	}

	/**
	 * Clears regions 0 to 47 that share a group bit with i; regions 48 and 49 are left alone.
	 */
	private static void clearRegionsMask(int i) {
		for (int j = 0; j < 48; j++) {
			if ((touchRegions[j][5] & i) != 0) {
				clearRegion(j);
			}
		}

	}

	/**
	 * Resets the group mask to 1 so clearRegions still covers the slot in later frames.
	 */
	private static void clearRegion(int i) {
		touchRegions[i][0] = 0;
		touchRegions[i][1] = 0;
		touchRegions[i][2] = 0;
		touchRegions[i][3] = 0;
		touchRegions[i][4] = 0;
		touchRegions[i][5] = 1;
	}

	private static void clearRegionsAll() {
		clearRegions();
	}

	/**
	 * Handles taps on group 2 button regions: a new button becomes selectedIndex with sound 1, and
	 * a tap on the already selected one confirms it.
	 */
	private void handleSelectionMove() {
		int i;
		if ((i = findRegion(2)) != -1) {
			if (selectedIndex != i) {
				playSound(1);
			} else {
				checkActionPair(i, selectedIndex);
			}
			selectedIndex = i;
		}
	}

	/**
	 * Lowest-numbered region containing the pointer whose group mask shares a bit with i, or -1.
	 */
	private static int findRegion(int i) {
		for (int j = 0; j < touchRegions.length; j++) {
			if (hitTest(touchRegions[j]) && (touchRegions[j][5] & i) != 0) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * releasePlayer clears soundData, so the newly loaded group F data is moved in after it.
	 */
	private static void finishLoadingSequence() {
		releasePlayer();
		soundData = groupFObjects;
		groupFObjects = null;
	}

	/**
	 * Only a player in the started state (400 in the Player API) is stopped and closed; if closing
	 * fails the reference is kept.
	 */
	private static void stopMusic() {
		if (soundEnabled && player != null && player.getState() == 400) {
			try {
				try {
					player.getMediaTime();
				} catch (Exception exception) {
				}
				try {
					player.stop();
				} catch (Exception exception1) {
				}
				player.close();
				player = null;
				return;
			} catch (Exception exception3) {
				return;
			}
		}
	}

	/**
	 * Raises the volume by volumeStep; setVolume clamps it.
	 */
	private static void volumeUp() {
		setVolume(volume += volumeStep);
	}

	/**
	 * Lowers the volume by volumeStep; setVolume clamps it.
	 */
	private static void volumeDown() {
		setVolume(volume -= volumeStep);
	}

	/**
	 * Clamps volume to 0..100, waits in 10 ms sleeps until the player is at least realized (200)
	 * so its VolumeControl can be fetched, and sets the level only when it differs.
	 */
	private static void setVolume(int level) {
		if (player == null) {
			return;
		}
		volume = level;
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
		try {
			while (player.getState() < 200) {
				player.realize();
				Thread.sleep(10L);
			}
		} catch (Exception _ex) {
			return;
		}
		VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
		try {
			if (volume == volumecontrol.getLevel()) {
				return;
			}
		} catch (Exception exception) {
		}
		try {
			volumecontrol.setLevel(volume);
		} catch (Exception exception1) {
		}
	}

	/**
	 * Data starting with the ASCII bytes "RIFF" is played as WAV, anything else as MIDI; if
	 * creation fails, player is not assigned.
	 */
	private static void createPlayer() {
		byte[] abyte0 = (byte[]) soundData[currentTrack];
		try {
			if (abyte0[0] == 82 && abyte0[1] == 73 && abyte0[2] == 70 && abyte0[3] == 70) {
				player = Manager.createPlayer(new ByteArrayInputStream(abyte0), "audio/x-wav");
				return;
			}
			player = Manager.createPlayer(new ByteArrayInputStream(abyte0), "audio/midi");
		} catch (Exception exception) {
		}
	}

	/**
	 * Starts track trackId unless sound is off or muted. While a track plays, a request with lower
	 * soundIds priority than the current one is dropped and a request for the same track is
	 * ignored, so per-frame calls do not restart it; with priority 3 playing, a priority 1 request
	 * is dropped.
	 */
	static void playSound(int trackId) {
		if (trackId >= 0 && soundEnabled && !GameScreen.muted) {
			if (player != null && currentTrack >= 0 && player.getState() == 400 && soundIds[trackId] < soundIds[currentTrack]) {
				return;
			}
			if (player != null && trackId == currentTrack && player.getState() == 400) {
				return;
			}
			if (player != null) {
				stopPlayer();
			}
			try {
				currentTrack = trackId;
				createPlayer();
				player.realize();
				setVolume(volume);
				player.start();
				Thread.yield();
			} catch (Exception exception1) {
			}
		}
	}

	/**
	 * Stops and closes the player but keeps the loaded sound data and currentTrack.
	 */
	static void stopPlayer() {
		System.out.println((new StringBuffer())
				.append(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ :: ").append(player)
				.toString());
		try {
			if (player == null) {
				return;
			}
			player.stop();
			player.close();
			player = null;
		} catch (Exception _ex) {
		}
	}

	/**
	 * Stops, deallocates and closes the player, each step tolerating errors, and forgets the sound
	 * data and current track.
	 */
	private static void releasePlayer() {
		currentTrack = -1;
		soundData = null;
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception _ex) {
		}
		try {
			player.deallocate();
		} catch (Exception _ex) {
		}
		try {
			player.close();
		} catch (Exception _ex) {
		}
		player = null;
	}

	/**
	 * Drops the reference without closing; run calls it as the loop ends.
	 */
	private static void clearPlayer() {
		player = null;
	}

	/**
	 * Vibrates for 300 ms when vibration is on, ignoring errors.
	 */
	public static void vibrate() {
		if (vibrateEnabled) {
			try {
				Display.getDisplay(GloftMBRC.instance).vibrate(300);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Sets defaults and an empty 32-slot screen ring, loads the save or creates a fresh one when
	 * none exists, and queues screen 3 behind the release and load screens.
	 */
	private static void initGame() {
		loadTotal = 0;
		stateFlags = 0;
		gameMode = -1;
		chosenSub = -1;
		practiceLevel = -1;
		colorOffset = 6;
		GameScreen.lastCategory = 6;
		stackTop = 0;
		stackEnd = 0;
		stackCount = 0;
		popRequested = false;
		newScreen = true;
		screenStack = new int[32];
		for (int i = 0; i < 32; i++) {
			screenStack[i] = -1;
		}

		frameTime = System.currentTimeMillis();
		frameCounter = 0;
		sceneIndex = 0;
		if (saveGame(false)) {
			firstRun = false;
		} else {
			resetSave(true);
		}
		pushScreen(3, true);
	}

	/**
	 * Called once per frame with the presses collected since the last frame: heldKeys become those
	 * presses, and repeatKeys becomes the last pressed mask once it has been held more than 4
	 * frames, until keyReleased sets lastKey to -1.
	 */
	private static void updateKeyState(int keys) {
		heldKeys = keys;
		int value;
		if (lastKey != -1) {
			repeatCount++;
			value = repeatCount > 4 ? lastKey : 0;
		} else {
			repeatCount = 0;
			value = 0;
		}
		repeatKeys = value;
		// A press of exactly one soft key is released at once, so soft keys act as single presses
		// and never auto-repeat.
		if (heldKeys == 0x1000) {
			GloftMBRC.canvas.keyReleased(0x1000);
		} else if (heldKeys == 0x2000) {
			GloftMBRC.canvas.keyReleased(0x2000);
		}
	}

	// Every regular screen is preceded by the release (1) and load (0) screens
	public static boolean pushScreen(int key, boolean flag) {
		// With flag, screens 1 and 0 are queued first, giving the order 1, 0, key; the call fails
		// if any step finds the ring full.
		if (key != 0 && key != 1 && flag) {
			subState = 0;
			if (!pushScreen(1, true)) {
				return false;
			}
			if (!pushScreen(0, true)) {
				return false;
			}
		}
		// One slot always stays free, so 31 entries fit and start equals end only when the ring is
		// empty.
		if ((stackEnd + 1 & 0x1f) == stackTop) {
			return false;
		}
		screenStack[stackEnd] = key;
		stackEnd = stackEnd + 1 & 0x1f;
		stackCount++;
		return true;
	}

	/**
	 * Puts key in the slot just before the current screen; paintGame then steps stackTop back onto
	 * it, so it runs next and the current screen resumes once it pops.
	 */
	public static boolean queueKey(int key) {
		if ((stackEnd + 1 & 0x1f) == stackTop) {
			return false;
		}
		pushedFlag = true;
		screenStack[(stackTop + 32 - 1) % 32] = key;
		stackCount++;
		return true;
	}

	/**
	 * Pop that blanks the vacated slot and does not mark a new screen.
	 */
	public static void requestPop() {
		popRequested = true;
		replaceFlag = true;
	}

	/**
	 * Drops every queued screen after the current one.
	 */
	public static void resetStack() {
		stackEnd = (stackTop + 1) % 32;
		stackCount = 1;
	}

	/**
	 * Searches backward from the slot before the current screen for the nearest id other than 0
	 * and 1, or -1.
	 */
	public static int peekKey() {
		int i = stackTop + 32 - 1 & 0x1f;
		for (int j = 32; j-- > 0;) {
			if (screenStack[i] != 0 && screenStack[i] != 1) {
				return screenStack[i];
			}
			i = i + 32 - 1 & 0x1f;
		}
		return -1;
	}

	/**
	 * Searches forward from the slot after the current screen for the next queued id other than 0
	 * and 1, or -1.
	 */
	public static int peekNextKey() {
		if (stackTop == stackEnd) {
			return -1;
		}
		for (int i = stackTop; (i = i + 1 & 0x1f) != stackEnd;) {
			if (screenStack[i] != 0 && screenStack[i] != 1) {
				return screenStack[i];
			}
		}
		return -1;
	}

	private static int currentKey() {
		return screenStack[stackTop];
	}

	/**
	 * Only requests the pop; paintGame performs it at the end of the frame after calling the
	 * screen with action 3. Returns false when the ring is empty.
	 */
	public static boolean popScreen() {
		System.out.println((new StringBuffer()).append("pop ").append(screenStack[stackTop]).toString());
		if (stackTop != stackEnd) {
			popRequested = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Routes an action to the current screen's handler: 0 when a screen becomes current, 1 and 2
	 * every frame, 3 before it is popped, and 6 from showNotify. Ids 15 to 29 are LevelGame's
	 * games; other ids do nothing.
	 */
	public static void dispatchKey(int action) {
		if (screenStack[stackTop] == 0) {
			GameScreen.loadingScene(action);
		} else if (screenStack[stackTop] == 1) {
			GameScreen.unloadingScene(action);
		} else if (screenStack[stackTop] == 2) {
			GameScreen.jumpAfterLanguage(action);
		} else if (screenStack[stackTop] == 106) {
			GameScreen.jumpToBoot(action);
		} else if (screenStack[stackTop] == 42) {
			GameScreen.languageCheck(action);
		} else if (screenStack[stackTop] == 3) {
			GameScreen.logoScene(action);
		} else if (screenStack[stackTop] == 5) {
			GameScreen.splashScene(action);
		} else if (screenStack[stackTop] == 6) {
			GameScreen.dispatch(action);
		} else if (screenStack[stackTop] == 40) {
			GameScreen.runMenu(action);
		} else if (screenStack[stackTop] == 7) {
			GameScreen.runLevelScreen(action);
		} else if (screenStack[stackTop] == 100) {
			GameScreen.runSequence(action);
		} else if (screenStack[stackTop] == 1000) {
			GameScreen.runProfileScreen(action);
		} else if (screenStack[stackTop] == 101) {
			GameScreen.runTitleScreen(action);
		} else if (screenStack[stackTop] == 8) {
			GameScreen.runStatsScreen(action);
		} else if (screenStack[stackTop] == 11) {
			GameScreen.runNameScreen(action);
		} else if (screenStack[stackTop] == 12) {
			GameScreen.runSettingsScreen(action);
		} else if (screenStack[stackTop] == 13) {
			GameScreen.runPhase(action);
		} else if (screenStack[stackTop] == 141) {
			GameScreen.updateResults(action);
		} else if (screenStack[stackTop] == 14) {
			GameScreen.processState(action);
		} else if (screenStack[stackTop] == 140) {
			GameScreen.updateGameplay(action);
		} else if (screenStack[stackTop] == 15) {
			LevelGame.update(action);
		} else if (screenStack[stackTop] == 16) {
			LevelGame.dispatchState(action);
		} else if (screenStack[stackTop] == 17) {
			LevelGame.dispatchFrame(action);
		} else if (screenStack[stackTop] == 18) {
			LevelGame.runPhase(action);
		} else if (screenStack[stackTop] == 19) {
			LevelGame.updateScreen(action);
		} else if (screenStack[stackTop] == 20) {
			LevelGame.runPhase2(action);
		} else if (screenStack[stackTop] == 24) {
			LevelGame.update2(action);
		} else if (screenStack[stackTop] == 25) {
			LevelGame.handleLevelState(action);
		} else if (screenStack[stackTop] == 26) {
			LevelGame.handleBonusState(action);
		} else if (screenStack[stackTop] == 21) {
			LevelGame.runPhase3(action);
		} else if (screenStack[stackTop] == 22) {
			LevelGame.runConstellationState(action);
		} else if (screenStack[stackTop] == 23) {
			LevelGame.runWordState(action);
		} else if (screenStack[stackTop] == 27) {
			LevelGame.updateLevelScene(action);
		} else if (screenStack[stackTop] == 28) {
			LevelGame.updateCodeScene(action);
		} else if (screenStack[stackTop] == 29) {
			LevelGame.updateState(action);
		} else if (screenStack[stackTop] == 10) {
			GameScreen.runGameMenu(action);
		} else if (screenStack[stackTop] == 9) {
			GameScreen.runCatalogMenu(action);
		} else if (screenStack[stackTop] == 41) {
			GameScreen.updateSplash(action);
		} else if (screenStack[stackTop] == 44) {
			GameScreen.handleScreen(action);
		} else if (screenStack[stackTop] == 43) {
			GameScreen.languageSelect(action);
		} else if (screenStack[stackTop] == 55) {
			GameScreen.runHelpScreen(action);
		} else if (screenStack[stackTop] == 56) {
			GameScreen.handleTransition(action);
		}
	}

	/**
	 * One frame of the state machine, skipped while hidden (stateFlags bit 2) or paused.
	 */
	private static void paintGame(Graphics g) {
		if (gameState == null) {
			gameState = new GameScreen();
		}
		if (painter == null) {
			painter = new LevelGame();
		}
		if ((stateFlags & 2) == 0 && !paused) {
			animClock++;
			canvasGraphics = g;
			// Presses gathered by keyPressed since the last frame become this frame's heldKeys,
			// and the collectors are emptied.
			updateKeyState(pressedKeys);
			releasedKeys = 0;
			pressedKeys = 0;
			if (newScreen) {
				dispatchKey(0);
				newScreen = false;
			}
			int prevSub = subState;
			dispatchKey(1);
			// Regions are cleared between actions 1 and 2, so only those registered while drawing
			// this frame stay live.
			clearRegionsAll();
			dispatchKey(2);
			// A sub-state change hides drawBlinkText for the next two frames.
			if (subState != prevSub) {
				transitionTimer = 2;
			}
			if (transitionTimer > 0) {
				transitionTimer--;
			}
			// A screen placed by queueKey becomes current here, after the current screen has
			// finished its frame.
			if (pushedFlag) {
				pushedFlag = false;
				stackTop = (stackTop + 32 - 1) % 32;
				newScreen = true;
			}
			// Performs a requested pop: the leaving screen gets action 3, then stackTop advances
			// unless the ring is empty.
			if (popRequested) {
				dispatchKey(3);
				popRequested = false;
				if (!replaceFlag) {
					newScreen = true;
				} else {
					screenStack[stackTop] = -1;
				}
				replaceFlag = false;
				if (stackTop != stackEnd) {
					stackTop = (stackTop + 1) % 32;
					stackCount--;
				}
			}
			frameCounter++;
			g.setClip(0, 0, 480, 800);
			if (logEvents) {
				drawTouchRegions(g);
			}
			if (showTouchDebug) {
				drawTouchCross(g);
			}
		}
	}

	/**
	 * Draws string 204 for 400 ms of every 800 by the system clock, hidden during sub-state
	 * transitions.
	 */
	public static void drawBlinkText(Sprite sprite, int x, int y, int step) {
		if (transitionTimer != 0) {
			return;
		}
		if (System.currentTimeMillis() % 800L > 400L) {
			sprite.drawWrappedText(canvasGraphics, strings[204], x, y, 470, 800, step, true);
		}
	}

	/**
	 * Sets up touch regions, two 240 by 400 pixel buffers with a matching offscreen image,
	 * full-screen mode and the game state.
	 */
	public GameCanvas() {
		int area[] = { 0, 0, 249, 80 };
		initBoxes();
		pixelBufA = new int[240 * 400];
		pixelBufB = new int[240 * 400];
		offscreen = Image.createImage(240, 400);
		offGraphics = offscreen.getGraphics();
		setFullScreenMode(true);
		initGame();
	}

	/**
	 * The first call becomes the frame loop; a later call while it runs (stateFlags bit 1 set)
	 * acts as a loader thread, stepping loadNextResource and yielding until the total is reached.
	 */
	public final void run() {
		GameScreen.versionText = (new StringBuffer()).append(GloftMBRC.instance.getAppProperty("MIDlet-Version")).append("|").toString();
		if ((stateFlags & 1) != 0) {
			while (loadTotal >= -1 && loadStep < loadTotal) {
				loadNextResource();
				Thread.yield();
			}
			return;
		}
		stateFlags |= 1;
		while ((stateFlags & 1) != 0) {
			prevFrameTime = frameTime;
			frameTime = System.currentTimeMillis();
			frameDelta = frameTime - prevFrameTime;
			// A frame time above 300 ms or below 0 counts as 100 ms, so timers do not jump after a
			// stall or a clock change.
			if (frameDelta > 300L || frameDelta < 0L) {
				frameDelta = 100L;
			}
			// When more than 3 seconds separate frames, hideNotify and showNotify run to
			// resynchronise sound and input; during games 15 to 29 and screens 5 and 6 the pair
			// runs twice and the frame's delta becomes 0.
			if (System.currentTimeMillis() - prevFrameTime > 3000L) {
				int screen;
				if ((screen = screenStack[stackTop]) >= 15 && screen <= 29 || screen == 6 || screen == 5) {
					prevFrameTime = System.currentTimeMillis();
					frameDelta = 0L;
					hideNotify();
					showNotify();
					System.out.println(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ");
				}
				hideNotify();
				showNotify();
				System.out.println(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
			}
			if ((stateFlags & 2) == 0) {
				repaint();
				serviceRepaints();
			}
			try {
				// Aims at 30 ms per frame: the sleep is 30 minus the last frame time but at least
				// 10, so 12 ms gives 18 and 25 ms gives 10.
				sleepMs = frameDelta < 30L && frameDelta >= 0L ? 30L - frameDelta : 10L;
				if (sleepMs < 10L) {
					sleepMs = 10L;
				}
				Thread.sleep(sleepMs);
			} catch (Exception e1) {
			}
			if ((stateFlags & 2) == 0 && !paused) {
				updateTouchInput();
			}
			if (needsRepaint) {
				needsRepaint = false;
			}
		}

		// Once bit 1 is cleared the loop ends and the application is destroyed.
		clearPlayer();
		GloftMBRC.instance.destroyApp(true);
	}

	/**
	 * Errors thrown during a frame are printed instead of propagating.
	 */
	public final void paint(Graphics g) {
		try {
			paintGame(g);
		} catch (Error error) {
			System.out.println(error);
			error.printStackTrace();
		}
	}

	/**
	 * Clears the hidden flag, drops stale key state, restarts sound 0 on screens 5 to 12, 41 over
	 * them, and 44, and passes action 6 to the current screen.
	 */
	public final void showNotify() {
		stateFlags &= ~2;
		if ((pressedKeys | releasedKeys | lastKey | repeatCount | heldKeys | repeatKeys) != 0) {
			repeatKeys = 0;
			heldKeys = 0;
			repeatCount = 0;
			lastKey = 0;
			releasedKeys = 0;
			pressedKeys = 0;
		}
		if ((screenStack[stackTop] >= 5 && screenStack[stackTop] <= 12 || screenStack[stackTop] == 41 && screenStack[(stackTop + 1) % 32] >= 5 && screenStack[(stackTop + 1) % 32] <= 12 || screenStack[stackTop] == 44)
				&& !GameScreen.muted) {
			stopPlayer();
			playSound(0);
		}
		if (screenStack[stackTop] == 56) {
			Dialog.setActive(false);
		}
		dispatchKey(6);
	}

	/**
	 * A game in progress (screens 15 to 29 past sub-state 1) gets screen 40 placed in front. Menu
	 * screens stop their music, others stop the player; frames then stop until showNotify.
	 */
	public final void hideNotify() {
		if (screenStack[stackTop] >= 15 && screenStack[stackTop] <= 29 && subState > 1) {
			queueKey(40);
		}
		if (screenStack[stackTop] >= 5 && screenStack[stackTop] <= 12 || screenStack[stackTop] == 41 && screenStack[(stackTop + 1) % 32] >= 5 && screenStack[(stackTop + 1) % 32] <= 12 || screenStack[stackTop] == 44) {
			stopMusic();
		} else {
			stopPlayer();
		}
		stateFlags |= 2;
		if (screenStack[stackTop] == 40 && screenStack[(stackTop + 1) % 32] != 41) {
			selectedIndex = 0;
		}
		if (screenStack[stackTop] == 55 && dataTableInts != null) {
			dataTableInts[0] = 0;
		}
		if (screenStack[stackTop] == 56) {
			Dialog.setActive(true);
		}
	}

	/**
	 * Two device codes change the volume; other codes are collected as masks for the next frame,
	 * and lastKey arms auto-repeat.
	 */
	protected final void keyPressed(int key) {
		if (key != 268435456 && key != 268500992) {
			int mask = keyCodeToMask(key);
			pressedKeys |= mask;
			lastKey = mask;
			return;
		}
		if (key == 268435456) {
			volumeUp();
			return;
		}
		volumeDown();
	}

	/**
	 * Records the release and stops auto-repeat.
	 */
	protected final void keyReleased(int key) {
		int mask = keyCodeToMask(key);
		releasedKeys |= mask;
		lastKey = -1;
	}

	/**
	 * Folds negative device codes to positive and gives each a single bit: digits 0-9 bits 0-9,
	 * '#' 0x400, '*' 0x800, and codes 1 to 7, 20, 23 and 24 higher bits, with 5 and 20 sharing
	 * 0x40000. Unknown codes give 0.
	 */
	private static int keyCodeToMask(int key) {
		if (key < 0) {
			key = -key;
		}
		switch (key) {
		default:
			return 0;

		case 48: // '0'
			return 1;

		case 49: // '1'
			return 2;

		case 50: // '2'
			return 4;

		case 51: // '3'
			return 8;

		case 52: // '4'
			return 16;

		case 53: // '5'
			return 32;

		case 54: // '6'
			return 64;

		case 55: // '7'
			return 128;

		case 56: // '8'
			return 256;

		case 57: // '9'
			return 512;

		case 35: // '#'
			return 1024;

		case 42: // '*'
			return 2048;

		case 6: // '\006'
			return 8192;

		case 7: // '\007'
			return 4096;

		case 1: // '\001'
			return 16384;

		case 2: // '\002'
			return 131072;

		case 5: // '\005'
		case 20: // '\024'
			return 262144;

		case 4: // '\004'
			return 65536;

		case 3: // '\003'
			return 32768;

		case 23: // '\027'
			return 524288;

		case 24: // '\030'
			return 1048576;
		}
	}

	/**
	 * Closes the pack stream, ignoring errors, and resets the consumed byte count.
	 */
	private static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception _ex) {
		}
		resourceStream = null;
		resourceOffset = 0;
	}

	/**
	 * Reads string index from the archive. Byte 0 gives the width w of numbers, the next w bytes
	 * the string count, and the offset table starts at byte 3 with w bytes per string. Text starts
	 * after 3 header bytes and count*w table bytes, plus the string's offset, and runs to a 0
	 * byte: with w 2 and 3 strings it begins at byte 9 plus the offset. Without data the already
	 * loaded string is returned.
	 */
	private static String readArchiveString(byte data1[], int index) {
		if (data1 == null) {
			return strings[index];
		}
		byte digit = data1[0];
		int value = 0;
		for (int i1 = 0; i1 < digit; i1++) {
			value = (value << 8) + (data1[i1 + 1] & 0xff);
		}

		int pos = 0;
		for (int i1 = 0; i1 < digit; i1++) {
			pos = (pos << 8) + (data1[i1 + 3 + index * digit] & 0xff);
		}

		int offset, length;
		for (length = offset = pos + (value * digit + 3); data1[length] != 0; length++) {
		}
		String s = null;
		try {
			s = new String(data1, offset, length - offset, "US-ASCII");
		} catch (Exception _ex) {
		}
		return s;
	}

	/**
	 * Reads the string count stored after the width byte.
	 */
	private static int readArchiveCount(byte data[]) {
		byte digit = data[0];
		int count = 0;
		for (int i1 = 0; i1 < digit; i1++) {
			count = (count << 8) + (data[i1 + 1] & 0xff);
		}

		return count;
	}

	/**
	 * Replaces the first occurrence of target; target must occur in text, since a missing one
	 * gives index -1 and the substring calls throw.
	 */
	public static String replaceFirst(String text, String target, String replacement) {
		int idx = text.indexOf(target);
		return new StringBuffer().append(text.substring(0, idx)).append(replacement).append(text.substring(idx + target.length())).toString();
	}

	/**
	 * Reads entry id from its pack, keeping one stream open per pack so consecutive entries are
	 * read in order. A different pack group closes the old stream, and an offset behind the
	 * current position reopens the pack from its start.
	 */
	private static byte[] loadResource(int id, boolean release) {
		int i1 = categoryOf(id);
		int l1 = packOffset(id);
		int i2 = packSize(id);
		if (resourceGroup != i1) {
			if (resourceStream != null) {
				closeResource();
			}
			resourceGroup = i1;
		}
		if (resourceStream == null) {
			resourceStream = GloftMBRC.instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePath).append(spritePackName(id)).toString());
			resourceStream.mark(0);
			resourceOffset = 0;
		}
		int l2;
		// Entries are normally read in rising order: after id 1 (offset 0, 63710 bytes) the stream
		// sits at 63710, exactly where id 2 begins, so nothing is skipped.
		if ((l2 = l1 - resourceOffset) < 0) {
			closeResource();
			return loadResource(id, release);
		}
		if (l2 >= 0) {
			try {
				int skipLength = l2;
				long skipped;
				while ((skipped = resourceStream.skip(l2)) < l2) {
					l2 = (int) (l2 - skipped);
				}
				byte data[] = new byte[i2];
				int got = 0;
				while (got < i2) {
					int n = resourceStream.read(data, got, i2 - got);
					if (n < 0) {
						break;
					}
					got += n;
				}
				// release closes the stream after this entry; otherwise the consumed count moves
				// past it for the next call.
				if (release) {
					closeResource();
				} else {
					resourceOffset += skipLength + i2;
				}
				return data;
			} catch (Exception exception) {
				return null;
			}
		}
		return null;
	}
}
