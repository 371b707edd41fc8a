import javax.microedition.lcdui.Canvas;

public final class LevelGame
{
	public static String pathSeparator = "/";

	static long		 elapsedTicks = 0L;

	public static final int[]	keyCodes  = { 0, Canvas.KEY_NUM2, 0, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, 0, Canvas.KEY_NUM8, 0 };
	public static final String[] keyLabels2 = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "*", "#" };

	static byte[]	 dataBuffer;
	static int		  pendingCount;
	static String	   statusText = "";
	static long		 lastUpdate = 0L;

	static int		   cursorX;
	static int		   enterValue;
	static int		   enterLimit;
	static int[]		 digitValues;
	static boolean[][]   cellFlags;
	static int[]		 rowValues;
	static int[]		 columnValues;
	static int[]		 itemValues;
	static int		   totalItems;
	static int		   enterOffset;
	static boolean	   isCorrect;
	static int		   answer = 0;
	static int		   answer2 = 0;
	static int[]		 bonusValues;

	// ---------------- LEVEL ARRAYS ----------------

	static byte[]	 codeDataA;
	static byte[]	 codeDataB;
	static byte[]	 codeDataC;
	static byte[]	 codeDataD;
	static byte[]	 codeDataE;
	static byte[]	 levelScores;
	static byte[]	 levelExtras;

	static final int[]   colorPalette = { 16711680, 65280, 255, 16776960, 16711935, 16744448 };

	// ---------------- FRACTION ROUND ----------------

	static int[]		 items;
	static int		   itemCount;
	static int		   pieceTotal;
	static int		   stageIndex;
	static int[]		 currentDims;
	static int		   cellCount;
	static int		   chosenSlot;
	static int		   fixedSlot;
	static int		   promptDen;
	static int		   promptNum;
	static int		   toSlot;
	static int		   fromSlot;
	static int		   cellTotal;
	static byte		  colorsInUse;
	static byte		  rowCount2;
	static byte		  swapsLeft;
	static byte		  pairsLeft;

	// ---------------- CODE ROUND ----------------

	static byte[]	 codeLengths;
	static byte[]	 duplicateFlags;
	static byte[]	 colorCounts;
	static byte[]	 levelLayer4;
	static byte[]	 levelLayer5;
	static int		   levelIndex;
	static int[]		 relations;
	static int[]		 placedPositions;
	static int[]		 currentCode;
	static boolean[]	 slotLocked;
	static int[]		 slotCosts;
	static int		   selectedSlot;
	static int		   codeLength;
	static boolean	   hasExtraSlot;
	static int		   colorRange;
	static int		   placedCount;
	static int		   centerX;
	static int		   pendingIndex;
	static int		   cursorSlot;
	static int		   frameTicks = 0;
	static boolean	   movesRight;
	static boolean	   solutionCorrect;
	static int		   keyState;

	private static void drawStage ()
	{
		int idx=0;
		switch (stageIndex) {
		case 0:
			Game.canvasGraphics.setClip (0, 0, 480, 800);
			// pieceTotal selects the frame index for the grid cell size. Any total not listed
			// keeps frame 0.
			switch (pieceTotal)
			{
			case 2:idx=0;break;
			case 3:idx=2;break;
			case 4:idx=1;break;
			case 5:idx=8;break;
			case 6:idx=3;break;
			case 8:idx=5;break;
			case 9:idx=4;break;
			case 10:idx=9;break;
			case 12:idx=6;break;
			case 14:idx=11;break;
			case 15:idx=10;break;
			case 16:idx=7;break;
			case 18:idx=12;break;
			case 20:idx=13;break;
			}
			int cum=0;
			for (int i = 0; i < itemCount; i++) {
				// The upper bits of a packed item hold its cell count. paletteColor reads the
				// color from the same int.
				int t = items[i] >> 8;
				
				Game.panels[1].setPalette (colorIndex(paletteColor(items[i])));
				for (int j = 0; j < t; j++)
				{
					Game.panels[1].drawFrame (Game.canvasGraphics, idx, 
							174 + (cum % currentDims[0]) * Game.panels[1].frameWidth (idx),
							184 +(cum / currentDims[0]) * Game.panels[1].frameHeight (idx), 0, 0, 0);
					
					cum++;
				}
			}
			break;
		case 1:
			Game.canvasGraphics.setClip (0, 0, 480, 800);
			switch (pieceTotal)
			{
				case 4:idx=0;break;
				case 8:idx=1;break;
				case 16:idx=2;break;
			}
			
			// With two pieces, each item is drawn as two fixed frames instead of one frame per
			// cell.
			if (pieceTotal > 2)
			{
				cum=0;
				for (int i = 0; i < itemCount; i++) {
					int t = items[i] >> 8;
					
					Game.panels[0].setPalette (colorIndex(paletteColor(items[i])));
					for (int j = 0; j < t; j++)
					{
						Game.panels[0].drawAnimFrame (Game.canvasGraphics,idx, cum, 240, 250, 0,0,0);
						cum++;
					}
				}
			}
			else
			{
				Game.panels[0].setPalette (colorIndex(paletteColor(items[0])));
				Game.panels[0].drawAnimFrame (Game.canvasGraphics, 0, 0,240,250, 0,0,0);
				Game.panels[0].drawAnimFrame (Game.canvasGraphics, 0, 1,240,250, 0,0,0);
				Game.panels[0].setPalette (colorIndex(paletteColor(items[1])));
				Game.panels[0].drawAnimFrame (Game.canvasGraphics, 0, 2,240,250, 0,0,0);
				Game.panels[0].drawAnimFrame (Game.canvasGraphics, 0, 3,240,250, 0,0,0);
			}
			break;
		case 2:
			Game.canvasGraphics.setClip (0, 0, 480, 800);
			switch (pieceTotal)
			{
				case 4:idx=0;break;
				case 16:idx=1;break;
			}
			cum=0;
			for (int i = 0; i < itemCount; i++) {
				int t = items[i] >> 8;
				
				Game.panels[2].setPalette (colorIndex(paletteColor(items[i])));
				for (int j = 0; j < t; j++)
				{
					 Game.panels[2].drawAnimFrame (Game.canvasGraphics,idx, cum, 240, 250, 0,0,0);
					cum++;
				}
			}
			break;
		}
	}
	
	private static void resetLevel ()
	{
		itemCount=0;
		pieceTotal=0;
		clearRound ();
		fixedSlot=-1;
	}
	private static void setDisplayMode(int mode) {
		Game.nextMode = mode;
		elapsedTicks = -1L;
	}

	// a wrong answer must differ from the right one and not be a whole number
	private static boolean tryMove (boolean selected)
	{
		// The candidate must not equal the right fraction, checked by comparing fractionKey values
		// before it is reduced. It must also not be 1 or a whole number, so the candidate is
		// rejected when promptDen equals promptNum or promptDen divides evenly by promptNum. When
		// selected is false, the candidate must also be below 1.
		if (promptDen != promptNum && promptDen % promptNum != 0
				&& fractionKey (promptDen, promptNum) != fractionKey (toSlot, fromSlot)
				&& (selected || promptDen < promptNum))
		{
			reduceFraction ();
			if (!isValidFraction (promptDen, promptNum)) {
				return true;
			}
		}
		return false;
	}
	
	// ---------------- GAME LOOP ----------------

	/* phase: 
	 * 0-init; 
	 1-game logic; 
	 2-draw; 
	 3-exit */
	public static void runPhase (int phase)
	{
		if (phase == 0) {
			Game.cachedBytes = 9;
			Game.stateVars = new int[9];

			Game.initState ();

			try {
				codeDataA	  = ResourceLoader.load(pathSeparator + "levels",7062, 99);
				codeDataB	  = ResourceLoader.load(pathSeparator + "levels", 7161, 99);
				codeDataC	   = ResourceLoader.load(pathSeparator + "levels", 7260, 99);
				codeDataD	   = ResourceLoader.load(pathSeparator + "levels", 7359, 99);
				codeDataE	   = ResourceLoader.load(pathSeparator + "levels", 7458, 99);
				levelScores	   = ResourceLoader.load(pathSeparator + "levels", 7557, 99);
				levelExtras	   = ResourceLoader.load(pathSeparator + "levels", 7656, 99);
			} catch (Exception e) {
				throw new RuntimeException ("levels.dat not found");
			}

			Game.stateVars[0] = 0;
			items=new int[20];

			Game.loadGraphics (2,0);

			Game.stateVars[3] = 3999;
		}

		if (phase == 1) {
			Game.currentMode = Game.nextMode;

			// elapsedTicks goes back to -1 on each mode change, so it reads 0 on the first frame
			// of a new mode.
			elapsedTicks += 1L;

			if (Game.currentMode != 1) {
				if (Game.checkPause (true)) {
					Game.nextMode = 1;
					Game.currentMode   = 1;
					Game.stateVars[3] = 0;
					Game.setSoftKeys (-5,-5);
					Game.pauseSounds ();
				}

				Game.updateCommon ();
			}

			switch (Game.currentMode)
			{

				case 0:
					if (Game.updateInstructions ()) {
						setDisplayMode (2);
					}

					break;

				case 2:
					if (Game.updateLevelIntro ()) {
						setDisplayMode (3);
					}

					break;

				case 1:
					Game.stateVars[3]+=Game.frameDelta;
					// The pause screen stays until 1500 ms have passed or any key is pressed or
					// released.
					if (Game.stateVars[3] < 1500 && (Game.keysPressed | Game.keysReleased) == 0)
					{
						break;
					}
					Game.resume ();
					break;

				case 3: {
					Game.roundState = 0;
					// This is integer arithmetic. For example, level 23 gives 23*9/100 = 2.
					Game.stateVars[2] = Game.level * 9/100;
					resetLevel();
				
					// The stage cycles through as many stages as the level data gives. A value of
					// 0 would throw ArithmeticException.
					stageIndex=(stageIndex+1) % readValue((byte)(Game.level+1), codeDataA, codeDataB);
					cellTotal=readValue((byte)(Game.level+1), codeDataA, codeDataC);
					colorsInUse=readValue((byte)(Game.level+1), codeDataA, codeDataD);
					rowCount2=readValue((byte)(Game.level+1), codeDataA, codeDataE);
					swapsLeft=readValue((byte)(Game.level+1), codeDataA, levelScores);
					pairsLeft=readValue((byte)(Game.level+1), codeDataA, levelExtras);

					// colorsInUse is capped so that a color index never runs past colorPalette.
					if (colorsInUse>colorPalette.length) colorsInUse=(byte)colorPalette.length;

					// largest layout of this stage that still fits cellTotal
					int i;
					// Layouts are assumed to be listed in growing cell count. The loop stops at
					// the first layout that is too large, then steps back one to the last that
					// fits. When even the first layout is too large, index 0 is still used.
					for (i = 0; i < stageLayouts[stageIndex].length; i++) {
						currentDims = stageLayouts[stageIndex][i];
						cellCount = currentDims[0] * currentDims[1];
						if (cellCount>cellTotal) {
							break;
						}
					}
					if (i>0) {
						i--;
					}
					currentDims = stageLayouts[stageIndex][i];
					cellCount = currentDims[0] * currentDims[1];

					// split the cells into runs of distinct colors
					long _c = 0;
					int row2=0;
					int cum=0;
					// Each run takes n of the remaining cells and a color not used by an earlier
					// run, tracked as a bitmask in _c. Once cum reaches colorsInUse-1, the run
					// takes every cell left. This keeps the number of runs within the colors
					// available, so the do-loop can always find a free color.
					for (int left = cellCount ; left>0 ; ){
						int t=0;int n=0;
						do {
							// When colorsInUse is 0, the modulo divides by zero. The level data
							// must supply at least one color.
							t = (Game.randomSource.nextInt () & 0x7fffffff) % (colorsInUse - 1 - 0 + 1)+0;
							
							if (cum == colorsInUse-1 && left>0) n = left;
							else if (left == 1) n = 1;
							else n = (Game.randomSource.nextInt () & 0x7fffffff) % (left-1 - 1 + 1)+1;
						} while ((_c & (1 << t)) != 0);
						cum++;
						
						appendPacked(n,t);
						left-=n;
						_c|=(1 << t);
					}
					// The target run whose fraction is asked for. toSlot/fromSlot then hold its
					// share as numerator over total cells. For example, 3 cells of a 12-cell grid
					// gives 3/12.
					chosenSlot	   = (Game.randomSource.nextInt () & 0x7fffffff) % (itemCount - 1 - 0 + 1)+0;
					_c	   = 0;
					fixedSlot	  = -1;
					toSlot = items[chosenSlot]>>8;
					fromSlot = pieceTotal;
					layoutButtons (0, 555, 65, 122, (480 - (rowCount2 * 65 + 6)) / (rowCount2 + 1) - 0, 0, 65280, 3234923, 4622781,
							12969983, 0, Game.fonts[3], 4, Game.fonts[3], 4, -1);

					// fill the answer buttons; the one at fixedSlot holds the right fraction
					for (int option = 0; option<rowCount2; option++)
					{
						// Draws a button index not yet used this round. The loop only ends while
						// rowCount2 is at most 32, because _c is tested as an int mask.
						do {
							row2 = (Game.randomSource.nextInt () & 0x7fffffff) % (rowCount2 - 1 - 0 + 1)+0;
						} while ((_c & (1 << row2)) != 0);

						_c	  |= (1 << row2);

						// The first drawn index becomes fixedSlot. The right fraction is then
						// written when option equals that index.
						if (fixedSlot == -1) {
							fixedSlot = row2;
						}

						if (option != fixedSlot) {
							// Wrong answers come first from swapsLeft, which keep the right
							// numerator. Then they come from pairsLeft, which keep the right
							// denominator. Any answers left get a random numerator and
							// denominator. Each upper bound grows by one per retry, so the search
							// keeps widening until tryMove accepts a pair.
							if (swapsLeft-->0) {
								promptDen=toSlot;
								cum=1;
								do {
									promptNum = (Game.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-2+1)+2;
									cum++;
								} while (promptNum==fromSlot || !tryMove(true));
							}
							else if (pairsLeft-->0){
								promptNum=fromSlot;
								cum=1;
								do {
									promptDen = (Game.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-1+1)+1;
									cum++;
								} while (promptDen==toSlot || !tryMove(true));
							}
							else {
								cum=1;
								do {
									promptDen = (Game.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-1+1)+1;
									promptNum = (Game.randomSource.nextInt () & 0x7fffffff) % (pieceTotal+cum-2+1)+2;
									cum++;
								} while (promptDen==toSlot || promptNum==fromSlot || !tryMove(true));
							}
						}
						else {
							promptDen = toSlot;
							promptNum = fromSlot;
							reduceFraction ();
						}
						applyFraction (promptDen, promptNum);
					}

					Game.paused2=rowCount2 >> 1;
					setDisplayMode(9);
				
					break;
				}

				case 9:  {
					if (Game.soundOn) {
						Game.playSound (7);
					}

					Game.updateCursor (0, rowCount2);
					if ((Game.keysPressed & 0x40020) != 0)
					{
						if (Game.isSelected (fixedSlot))
						{
							setDisplayMode (7);
						}
						else
						{
							setDisplayMode (8);
						}
					}
				}

				break;

				case 7:
				case 8:
				 if (Game.updateResult ()){
					setDisplayMode (3);
				}

				break;

				case 4:
				
				setDisplayMode(9);
				break;
			}

		}

		if (phase == 2) {
			Game.drawBackground (Game.canvasGraphics,Game.colorTags[3]);
			Game.drawTopBar ();
			// The round is drawn in every mode except 0, 1 and 2. Result modes 7 and 8 also draw
			// their overlay.
			if (Game.currentMode!=2 && Game.currentMode!=1 && Game.currentMode!=0 ||
			Game.currentMode==7 || Game.currentMode==8) {
				drawStage ();
				// status text
				Game.fonts[0].setPalette (6);
				showText (Game.format (Game.colorTags[232], "%1", colorTag (paletteColor (items[chosenSlot]))), 425);
				setRoundActive (false);
			}
			 else if (Game.currentMode==1) { Game.drawPause (); }
			 else if (Game.currentMode==0) { Game.drawInstructions (); }
			else { Game.drawLevelIntro (Game.messageId); }

			if (Game.currentMode == 7) {
				Game.drawResult (true);
			} else if (Game.currentMode == 8) {
				Game.drawResult (false);
			}

			if (Game.currentMode > 0) {
				Game.drawSoftKeys ();
			}

		}

		if (phase == 3) {
			items=null;
			codeDataA	  = null;
			codeDataB	  = null;
			codeDataC	   = null;
			codeDataD	   = null;
			codeDataE	   = null;
			levelScores	   = null;
			levelExtras	   = null;
		}
	}

	private static int setNibble (int v,int slot,int bin)
	{
		// Each slot is one 4-bit field: slot 0 is bits 0-3 and slot 3 is bits 12-15. For example,
		// setNibble(0, 2, 5) gives 0x500. The bin value is not masked, so a value over 15 spills
		// into the next slot.
		int slotShift = slot << 2;
		int r = 0;
		r = (v) & ~(15 << slotShift);
		r |= (bin << slotShift);
		return r;
	}
	private static int getNibble (int v,int slot)
	{
		int slotShift = slot << 2;
		// Arithmetic shift followed by the mask, so the result is always 0..15 even when v is
		// negative.
		return (v >> slotShift) & 15;
	}
	private static int sumNibbles (int v)
	{
		int r=0;
		// Only slots 0..3 are summed, so a packed value holds at most four digits. The equal,
		// greater and less comparisons below compare these sums.
		for (int i = 0; i < 4; i++) {
			r += getNibble (v,i);
		}
		return r;
	}
	private static boolean nibblesEqual (int v1,int v2)
	{
		return sumNibbles(v1) == sumNibbles(v2); 
	}
	private static boolean nibblesGreater (int v1,int v2)
	{
		return sumNibbles(v1) > sumNibbles(v2); 
	}
	private static boolean nibblesLess (int v1,int v2)
	{
		return sumNibbles(v1) < sumNibbles(v2); 
	}
	// bubble sort nibbles, compare
	private static boolean sameSortedNibbles (int v1, int v2) {
		// Codes with different digit sums can never hold the same digits, so sorting is skipped
		// for them.
		if (sumNibbles (v1) != sumNibbles (v2)) return false;

		// Each pass pushes the largest nibble to the end of the shrinking range. The loop stops
		// early once a pass makes no swap. Unused slots are 0 and sort to the front, so two codes
		// with the same digits in any order become equal.
		for (int i = 3, b = 1; i != 0 && b != 0; i--) {
			b = 0;
			for (int j = 0; j < i; j++) {
				int t1 = getNibble (v1, j);
				int t2 = getNibble (v1, j+1);
				if (t1 > t2) {
					v1 = setNibble (v1, j, t2);
					v1 = setNibble (v1, j+1, t1);
					b++;
				}
			}
		}
		for (int i = 3, b = 1; i != 0 && b != 0; i--) {
			b = 0;
			for (int j = 0; j < i; j++) {
				int t1 = getNibble (v2, j);
				int t2 = getNibble (v2, j+1);
				if (t1 > t2) {
					v2 = setNibble (v2, j, t2);
					v2 = setNibble (v2, j+1, t1);
					b++;
				}
			}
		}
		if (v1 == v2) return true;
		else return false;
	}
	// mode: 0 greater, 1 less, 2 equal
	private static boolean compareByMode (int v1, int v2, int mode) {
		boolean result = false;
		switch (mode) {
			case 0:
				result = nibblesGreater (v1,v2);
				break;
			case 1:
				result = nibblesLess (v1,v2);
				break;
			case 2:
				result = nibblesEqual (v1,v2);
				break;
		}
		return result;
	}
	// packs digits random values in [min, max]; at most digits-1 of them may be near max
	private static int randomCode (int digits, int min, int max) {
		int i = 0;
		int c = 0;
		// The threshold for a "high" digit is max-2 for two-digit codes and max-1 otherwise. For
		// example, with max=9 and digits=3, a digit of 8 or 9 counts as high.
		int max3 = max - (digits==2 ? 2 : 1);
		
		do {
			// The range is max-min+1. This is 0 when max < min, which makes the modulo throw
			// ArithmeticException.
			c = setNibble (c, i, (Game.randomSource.nextInt () & 0x7fffffff) % (max - min + 1) + min);
			if (getNibble(c,i) >= max3) {
				// ct counts the new digit plus the earlier high digits. When the total exceeds
				// digits-1, i is stepped back so this slot is drawn again. With digits=1 every
				// high digit is redrawn, so min must stay below max3 or the loop never ends.
				int ct = 1;
				for (int j = 0; j < i; j++) {
					if (getNibble(c,j) >= max3) ct++;
				}
				if (ct > digits-1) {
					i--;
				}
			}
		} while (++i < digits);
		return c;
	}
	private static void setStageMode(int mode)
	{
		Game.nextMode = mode;
		frameTicks = -1;

	}
	private static void updateSelection ()
	{
		if (Game.soundOn) Game.playSound (6);
		Game.updateCursor (0,codeLength+(hasExtraSlot?0:1));
		if ((Game.keysPressed | Game.keysReleased)!=0)
		{
			movesRight = (Game.keysPressed & 0x10040)!=0;
		}
		// skip slots that are already taken
		while (!slotLocked[Game.paused2]) {
			Game.paused2 += (movesRight) ? 1 : -1;
			Game.paused2=(Game.paused2+(codeLength+(hasExtraSlot?0:1)))%(codeLength+(hasExtraSlot?0:1));
			cursorSlot = Game.paused2;
		}
		cursorSlot = Game.paused2;

		if ((Game.keysPressed & 0x40020)!=0)
		{
			pendingIndex = findUnplacedIndex ();
			if (pendingIndex!=-1) {
				placedPositions[pendingIndex] = cursorSlot;
				slotLocked[cursorSlot] = false;
				placedCount++;
			}
			cursorSlot = -1;
			pendingIndex = -1;
			// The round ends once every open slot is filled. The extra slot is already placed when
			// it exists.
			if (codeLength-(hasExtraSlot?1:0) == placedCount) {
				setStageMode(4);
			}
		}

	}
	private static void clearCounts ()
	{
		for (int i = 0; i < 3; i++) {
			relations[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			placedPositions[i] =-1;
			currentCode[i] = -1;
		}
	}
	private static void generateLevel2 ()
	{
		Game.roundState = 0;
		clearCounts ();
		clearCounts ();
		levelIndex = Game.level;
		selectedSlot = -1;
		codeLength = 0;
		hasExtraSlot = false;
		colorRange = 0;
		codeLength = codeLengths[levelIndex];
		hasExtraSlot = duplicateFlags[levelIndex]==1;
		colorRange = colorCounts[levelIndex];
		byte minVal = levelLayer4[levelIndex];
		byte maxVal = levelLayer5[levelIndex];

		// There is one relation between each neighbouring pair: 0 means greater, 1 means less, 2
		// means equal by digit sum.
		for (int i = 0; i<codeLength-1; ) {
			relations[i] = ((Game.randomSource.nextInt () & 0x7fffffff) % 256 + 0) % 3;
			i++;
		}
		
		if (hasExtraSlot) {
			selectedSlot = (Game.randomSource.nextInt () & 0x7fffffff) % (codeLength-1 - 0 + 1)+0;
		}

		// generate secret code; start over when a slot needs more than 200 tries
		generate: while (true) {
			currentCode[0] = randomCode (colorRange, minVal, maxVal);
			for (int j = 1; j < codeLength; j++) {
				int tries=0;
				boolean blocked;
				do {
					blocked=false;
					currentCode[j] = randomCode (colorRange, minVal, maxVal);
					
					// After 200 failed draws for one slot, the whole code is generated again from
					// slot 0.
					if (tries++>200) {
						continue generate;
					}
					
					if (!compareByMode (currentCode[j-1],currentCode[j], relations[j-1]))
					{
						blocked=true;
					}
					else if (relations[j-1] == 2 && colorRange!=1) {
						for (int k = 0; k < j; k++) {
							if (sameSortedNibbles (currentCode[k], currentCode[j]))
							{
								blocked=true;
								break;
							}
						}
					}
				} while (blocked);
			}

			// slot costs (unshuffled)
			for (int i = 0; i < codeLength; i++) {
				slotCosts[i] = currentCode[i];
			}

			// extra value that must not fit in place of the right one
			if (codeLength==2 && hasExtraSlot) {
				int nextValue=0,nextValue2=0;
				int tries=0;
				boolean blocked;
				do {
					blocked=false;
					currentCode[codeLength]=randomCode(colorRange, minVal, maxVal);
					if (tries++>200) break;
					
					if (sameSortedNibbles(currentCode[codeLength], currentCode[(selectedSlot==0)?1:0])) {
						blocked=true;
					} else {
						if (selectedSlot==0) {
							nextValue=currentCode[0];
							nextValue2=currentCode[codeLength];
						} else if (selectedSlot==1) {
							nextValue=currentCode[codeLength];
							nextValue2=currentCode[1];
						}

						if (compareByMode(nextValue, nextValue2, relations[0])) {
							blocked=true;
						}
					}
				} while (blocked);
			} else {
				boolean blocked=false;
				do {
					blocked=false;
					currentCode[codeLength]=randomCode (colorRange, minVal, maxVal);
					for (int i = 0; i < codeLength; i++) {
						if (sameSortedNibbles (currentCode[codeLength], currentCode[i]))
						{
							blocked=true;
							break;
						}
					}
				} while (blocked);
			}
			// The decoy and the real code trade places. placedPositions marks the selected slot as
			// already filled from index codeLength.
			if (hasExtraSlot) {
				int countVal = currentCode[selectedSlot];
				currentCode[selectedSlot] = currentCode[codeLength];
				currentCode[codeLength] = countVal;
				placedPositions[selectedSlot] = codeLength;
			}
			// random permutation
			for (int i=0;i<codeLength-1;) {
				// This is a swap shuffle, not a uniform one. The decoy at index codeLength is
				// never moved.
				int j = (Game.randomSource.nextInt () & 0x7fffffff) % (codeLength-1 - 0 + 1)+0;
				int tmp = currentCode[i];
				currentCode[i]=currentCode[j];
				currentCode[j]=tmp;
				i++;
			}

			// reset player state
			centerX	= 240;
			placedCount		= 0;
			pendingIndex			= -1;
			cursorSlot	   = -1;
			for (int i = 0; i < slotLocked.length; i++) {
				slotLocked[i] = true;
			}
			return;
		}
	}
	private static void checkSolution () 
	{
		solutionCorrect = true;
		for (int i = 1; i<codeLength;i++) {
			// The selected slot always reads its value from index codeLength. The other slots read
			// from wherever the player placed them.
			int val1 = (selectedSlot==i-1)?(currentCode[codeLength]):currentCode[placedPositions[i-1]];
			int val2 = (selectedSlot==i)?(currentCode[codeLength]):currentCode[placedPositions[i]];
			if (!compareByMode(val1, val2, relations[i-1])) {
				solutionCorrect=false;
			}
		}
		int nextMode = 0;
		if (solutionCorrect) {
			Game.registerResult(true);
			nextMode = 6;
		} else {
			Game.registerResult(false);
			nextMode = 7;
		}
		setStageMode(nextMode);
	}
	private static int findUnplacedIndex() {
		for (int i = 0; i<codeLength;i++) {
			if (i!=selectedSlot && placedPositions[i]==-1) return i;
		}
		return -1;
	}
}
