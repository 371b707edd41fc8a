/*
 * The first test changes settings in the options, restarts the same phone, and checks that the
 * language and the tips setting came back from the record store. The second checks that the save
 * is one record of 782 bytes, that it is replaced in place with a timestamp in seconds, and that a
 * new start loads it as the live save image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 17: progress and settings kept in the record store "/brain.sav" and found at the next start. */
public class SavedProgressTest {

	@Test
	public void settingsChangedInOptionsAreStillSetAfterARestart() {
		Phone phone = OptionsTest.openOptions();
		phone.choose(OptionsTest.TIPS);
		phone.choose(OptionsTest.LANGUAGE);
		phone.waitUntil("language list", () -> phone.subState() == 3, 5000);
		phone.choose(1);
		// The wait ends only when the list is back and spareValueB is 0; stopping earlier could
		// end the MIDlet before the choice is saved.
		phone.waitUntil("language list again", () -> phone.screen() == 12 && phone.subState() == 3
				&& phone.getInt("GameCanvas", "spareValueB") == 0, 10000);
		phone.stop();
		phone.startToMainMenu();
		assertEquals(1, phone.getInt("GameCanvas", "sceneIndex"));
		assertEquals(1, phone.saveByte(584));
		// With tips off the menu skips its tips screen, which would have cleared spareFlag.
		assertTrue((Boolean) phone.get("GameCanvas", "spareFlag"));
		phone.stop();
	}

	@Test
	public void theWholeImageIsOneRecordReplacedWithATimeAndLoadedBack() throws Exception {
		Phone phone = new Phone();
		phone.startToMainMenu();
		assertEquals(782, Phone.savedRecord().length);
		phone.choose(MainMenuTest.MORE_GAMES);
		phone.waitScreen(56, 5000);
		long now = System.currentTimeMillis() / 1000;
		RecordStore store = RecordStore.openRecordStore("/brain.sav", false);
		// A single record after this save shows the image replaced record 1 rather than adding
		// another one.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		byte[] saved = Phone.savedRecord();
		// The stored time is in seconds, written little-endian at offset 592; a 5 s margin allows
		// for the time spent starting the screen.
		assertTrue(Math.abs(intAt(saved, 592) - now) <= 5);
		assertArrayEquals(saved, (byte[]) phone.get("GameCanvas", "saveData"));
		phone.stop();
		// start alone, not startToMainMenu, so the image is compared before any menu step could
		// write it again.
		phone.start();
		phone.waitScreen(3, 10000);
		assertArrayEquals(saved, (byte[]) phone.get("GameCanvas", "saveData"));
		phone.stop();
	}

	static int intAt(byte[] b, int i) {
		// Little-endian: bytes 16, 0, 0, 0 at i give 16.
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}
}
