import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Job 18: the volume keys and the vibration calls reach the device. MicroEmulator's device takes
 * Display.vibrate(ms) and does nothing with it (DeviceImpl.vibrate returns false), so the test
 * watches the calls the device receives. This host has no audio line: Manager.createPlayer fails
 * for the game's sounds and GameCanvas.player stays null, so the test hands the game a Player with
 * a VolumeControl, as a phone with sound has, and reads the levels set on it.
 */
public class DeviceTest {

	@Test
	public void volumeKeysSetThePlayersLevelWithinRangeAndVibrationCallsTheDeviceWhenOn() throws Exception {
		Phone phone = new Phone();
		phone.startToMainMenu();
		List<Integer> levels = new CopyOnWriteArrayList<>();
		int[] state = { Player.UNREALIZED };
		VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { VolumeControl.class }, (proxy, method, args) -> {
					if (method.getName().equals("setLevel")) {
						levels.add((Integer) args[0]);
					}
					return method.getName().endsWith("Level") ? (levels.isEmpty() ? 0 : levels.get(levels.size() - 1)) : null;
				});
		Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "realize":
						state[0] = Player.REALIZED;
						return null;
					case "getState":
						return state[0];
					case "getControl":
						return "VolumeControl".equals(args[0]) ? volume : null;
					default:
						return method.getReturnType() == long.class ? 0L : null;
					}
				});
		phone.set("GameCanvas", "player", player);
		phone.key(268435456).key(268435456).key(268435456).key(268435456);
		phone.key(268500992);
		// 70 up by 10 four times stops at 100, where the level is not set again; one down gives 90.
		assertEquals(Arrays.asList(80, 90, 100, 90), levels);
		assertEquals(90, phone.getInt("GameCanvas", "volume"));
		assertEquals(0, phone.getInt("GameCanvas", "selectedIndex"));
		phone.set("GameCanvas", "player", null);

		List<Integer> vibrations = new CopyOnWriteArrayList<>();
		Device device = DeviceFactory.getDevice();
		Field installed = DeviceFactory.class.getDeclaredField("device");
		installed.setAccessible(true);
		installed.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add((Integer) args[0]);
					}
					return method.invoke(device, args);
				}));
		try {
			OptionsTest.openOptions(phone);
			// Turned on, vibration is felt once for 300 ms; turned off, not at all.
			phone.choose(OptionsTest.VIBRATION);
			phone.choose(OptionsTest.VIBRATION);
			assertEquals(Arrays.asList(300), vibrations);
		} finally {
			installed.set(null, device);
		}
		phone.stop();
	}
}
