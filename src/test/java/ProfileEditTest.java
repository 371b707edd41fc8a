/*
 * Two tests drive the profile editor through one Phone each. The first enters a name with keypad
 * keys and the touch keypad, changes the two-way choice and types a date. It then restarts the
 * same phone, which keeps its record store, and reads the saved fields back from the save image.
 * The second types impossible dates and checks that each digit is corrected as it lands.
 * openEditor reaches the editor from the main menu, or straight from the profile page when already
 * there; cursorTo and shownDate read the date cursor and digits from dataTableInts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11: the profile editor (44), opened from the options' profile page (rows: name, two-way
 * choice, date); the date is typed as MMDDYYYY and corrected digit by digit.
 */
public class ProfileEditTest {

	@Test
	public void nameChoiceAndDateAreSavedAndFoundAfterARestart() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		openEditor(phone, 0);
		phone.waitUntil("name entry", () -> phone.subState() == 1, 3000);
		// Each key cycles through its letters like a phone keypad: '2' pressed twice gives 'b',
		// the DEF box tapped twice gives 'e', and '6' twice gives 'n', which makes the "ben"
		// asserted below.
		phone.key('2');
		phone.key('2');
		phone.tap(180, 320).tap(180, 320); // the DEF key of the touch keypad
		phone.key('6');
		phone.key('6');
		assertEquals("ben", phone.get("GameCanvas", "inputTextNext"));
		phone.key(Phone.SOFT_LEFT);
		phone.waitUntil("profile page", () -> phone.screen() == 12 && phone.subState() == 5, 5000);

		// The phone is now on the profile page (screen 12), not screen 6, so openEditor skips the
		// options and only picks the row.
		openEditor(phone, 1);
		phone.waitUntil("choice", () -> phone.subState() == 3, 3000);
		assertEquals("a new profile shows the first choice", 0, phone.getInt("GameCanvas", "dataTableInts", 0));
		// This moves the choice to its second row, which is why the save image's byte 13 reads 1
		// after the restart.
		phone.key(Phone.DOWN).key(Phone.FIRE);
		phone.waitUntil("profile page", () -> phone.screen() == 12 && phone.subState() == 5, 5000);

		openEditor(phone, 2);
		// MMDDYYYY gives month 07, day 14 and year 2005; the profile page drops the leading zero
		// of the month, as in "7/14/2005".
		phone.type("07142005");
		phone.key(Phone.SOFT_LEFT);
		phone.waitUntil("profile page", () -> phone.screen() == 12 && phone.subState() == 5, 5000);
		assertEquals("date on the profile page", "7/14/2005", ((String[]) phone.get("GameCanvas", "dataTableStrings"))[10]);
		// The phone keeps its id across stop and startToMainMenu, so the restart reads the record
		// store written above.
		phone.stop();

		phone.startToMainMenu();
		assertEquals("ben", phone.call("GameCanvas", "readString", null, new Class[] { int.class }, 7));
		assertEquals(1, phone.saveByte(13));
		assertEquals(7, phone.saveByte(16));
		assertEquals(14, phone.saveByte(17));
		assertEquals((short) 2005, phone.call("GameCanvas", "readShort", null, new Class[] { int.class }, 14));
		phone.stop();
	}

	@Test
	public void impossibleDatesAreCorrectedAsTheyAreTyped() {
		Phone phone = new Phone();
		phone.startToMainMenu();
		openEditor(phone, 2);
		phone.type("01312001");
		assertEquals("01/31/2001", shownDate(phone));
		// dataTableInts 11 holds the cursor over the eight digits: 0 and 1 are the month, 2 and 3
		// the day, 4 to 7 the year.
		cursorTo(phone, 0);
		// Month 02 with day 31 would be impossible, so the day drops to 28 for 2001.
		phone.type("02");
		assertEquals("31 February refused", "02/28/2001", shownDate(phone));
		// After the month the cursor sits on the day, so "29" is typed as the day and is held at
		// 28 in 2001.
		phone.type("29");
		assertEquals("2001 is no leap year", "02/28/2001", shownDate(phone));
		phone.type("2000");
		cursorTo(phone, 2);
		// Digit 2 is the first digit of the day; in 2000 the day 29 stands.
		phone.type("29");
		assertEquals("2000 is a leap year", "02/29/2000", shownDate(phone));
		cursorTo(phone, 0);
		phone.type("0431");
		assertEquals("April has 30 days", "04/30/2000", shownDate(phone));
		cursorTo(phone, 0);
		// Month 13 is held at 12, and the day 31 typed next is kept because December has 31 days.
		phone.type("1331");
		assertEquals("12 months", "12/31/2000", shownDate(phone));
		phone.type("2099");
		assertEquals("years up to 2020", "12/31/2020", shownDate(phone));
		phone.key(Phone.SOFT_LEFT);
		phone.waitUntil("profile page", () -> phone.screen() == 12 && phone.subState() == 5, 5000);
		assertEquals(12, phone.saveByte(16));
		assertEquals(31, phone.saveByte(17));
		assertEquals((short) 2020, phone.call("GameCanvas", "readShort", null, new Class[] { int.class }, 14));
		phone.stop();
	}

	/** From the main menu: options (item 4), its profile page (row 3), then the editor at a row. */
	private static void openEditor(Phone phone, int row) {
		if (phone.screen() == 6) {
			OptionsTest.openOptions(phone).choose(OptionsTest.PROFILE);
			phone.waitUntil("profile page", () -> phone.subState() == 5, 5000);
		}
		phone.choose(row);
		phone.waitScreen(44, 5000);
		if (row == 2) {
			phone.waitUntil("date entry", () -> phone.subState() == 5, 3000);
		}
	}

	/** Moves the date cursor left to a digit. */
	private static void cursorTo(Phone phone, int digit) {
		// The loop only moves left, so a cursor already at or before the digit is left where it
		// is.
		while (phone.getInt("GameCanvas", "dataTableInts", 11) > digit) {
			phone.key(Phone.LEFT);
		}
	}

	/** The date the editor shows: month, day and year digits in dataTableInts 3 to 10. */
	private static String shownDate(Phone phone) {
		StringBuilder date = new StringBuilder();
		for (int i = 3; i <= 10; i++) {
			// A slash follows the month's second digit (i = 4) and the day's second digit (i = 6);
			// for example, digits 0,1,3,1,2,0,0,1 give "01/31/2001".
			date.append(phone.getInt("GameCanvas", "dataTableInts", i)).append(i == 4 || i == 6 ? "/" : "");
		}
		return date.toString();
	}
}
