/*
 * Checks ADBCommandExecutor against a per-serial directory that Cli.device creates under
 * ADB_STUB_HOME. The executor's commands read and write plain files there, such as build.prop,
 * input.log, settings values, the backlight brightness, getevent.txt and window.xml. Each test
 * uses its own serial, so no device state is shared between tests. Host-side files such as the APK
 * and the transferred binaries are placed beside that directory with resolveSibling, outside every
 * device folder.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ADBCommandExecutorTest {
	@Test
	void installStartAndUninstallAnApp() throws Exception {
		// The device folder must exist before the executor is built for that serial.
		Cli.device("apps-1", "BUILD", "phone");
		// The APK file is named after the package that the later start and uninstall calls use.
		Path apk = Files.writeString(Cli.DEVICES.resolveSibling("com.example.app.apk"), "apk");
		ADBCommandExecutor adb = new ADBCommandExecutor("apps-1");
		assertEquals("Success", adb.InstallPackage(apk.toString()));
		assertEquals("Starting: Intent { cmp=com.example.app/.Main }", adb.StartActivity("com.example.app", ".Main"));
		assertEquals("Success", adb.UnInstallPackage("com.example.app"));
		// After uninstall, starting the activity yields a message that begins with "Error", and a
		// second uninstall reports "Failure" rather than "Success".
		assertTrue(adb.StartActivity("com.example.app", ".Main").startsWith("Error"));
		assertEquals("Failure", adb.UnInstallPackage("com.example.app"));
	}

	@Test
	void pushAndPullAFile() throws Exception {
		// The sdcard folder gives the remote path /sdcard/data.bin an existing parent on the
		// device.
		Files.createDirectories(Cli.device("files-1", "BUILD", "phone").resolve("sdcard"));
		// The bytes include a zero and a negative value, so the round trip is checked on non-text
		// content.
		Path sent = Files.write(Cli.DEVICES.resolveSibling("sent.bin"), new byte[] {1, 2, 3, 0, -1});
		Path back = Cli.DEVICES.resolveSibling("back.bin");
		// Without this delete, a file left by an earlier run could make the comparison pass.
		Files.deleteIfExists(back);
		ADBCommandExecutor adb = new ADBCommandExecutor("files-1");
		adb.PushInDevice(sent.toString(), "/sdcard/data.bin");
		adb.PullFromDevice("/sdcard/data.bin", back.toString());
		assertArrayEquals(Files.readAllBytes(sent), Files.readAllBytes(back));
	}

	@Test
	void inputTextSendsRunsOfTextAndKeysForSpacesAndNewlines() throws Exception {
		Path input = Cli.device("typing-1", "BUILD", "phone").resolve("input.log");
		Files.deleteIfExists(input);
		ADBCommandExecutor adb = new ADBCommandExecutor("typing-1");
		// Empty text sends nothing, so input.log is never created.
		adb.InputText("");
		assertFalse(Files.exists(input));
		// The expected log shows a space becoming KEYCODE_SPACE and a newline becoming
		// KEYCODE_ENTER, with each run of other characters sent as one text command.
		adb.InputText("ab cd\nef");
		assertEquals(List.of("text ab", "keyevent KEYCODE_SPACE", "text cd", "keyevent KEYCODE_ENTER", "text ef"),
				Files.readAllLines(input));
	}

	@Test
	void rotationAndScreenState() throws Exception {
		Path device = Cli.device("screen-1", "BUILD", "phone");
		ADBCommandExecutor adb = new ADBCommandExecutor("screen-1");
		// Rotation(1) stores 1 in user_rotation, and FreezeRotation(true) stores 0 in
		// accelerometer_rotation; trim drops the trailing newline.
		adb.Rotation(1);
		adb.FreezeRotation(true);
		assertEquals("1", Files.readString(device.resolve("settings/system/user_rotation")).trim());
		assertEquals("0", Files.readString(device.resolve("settings/system/accelerometer_rotation")).trim());

		Path brightness = device.resolve("sys/class/leds/lcd-backlight/brightness");
		Files.createDirectories(brightness.getParent());
		Files.writeString(brightness, "255\n");
		// IsScreenOn follows the backlight value: 255 gives true, 0 gives false, and a missing
		// file gives false instead of an error.
		assertTrue(adb.IsScreenOn());
		Files.writeString(brightness, "0\n");
		assertFalse(adb.IsScreenOn());
		Files.delete(brightness);
		assertFalse(adb.IsScreenOn());
	}

	@Test
	void readPropertyInputDeviceAndWindow() throws Exception {
		// An accented product value checks that the property text is returned unchanged.
		Path device = Cli.device("reading-1", "BUILD.9", "téléphone9");
		// The Y axis sits on a continuation line without its own "ABS (0003):" prefix, yet its max
		// of 2339 is still found.
		Files.writeString(device.resolve("getevent.txt"), "add device 1: /dev/input/event1\n  events:\n"
				+ "    ABS (0003): ABS_MT_POSITION_X : value 0, min 0, max 1079, fuzz 0\n"
				+ "                ABS_MT_POSITION_Y : value 0, min 0, max 2339, fuzz 0\n");
		String window = "<hierarchy rotation=\"0\"><node text=\"Hello\"/></hierarchy>";
		Files.writeString(device.resolve("window.xml"), window + "\n");
		ADBCommandExecutor adb = new ADBCommandExecutor("reading-1");
		assertEquals("téléphone9", adb.GetDeviceProperty("ro.build.product"));
		assertEquals("2339", adb.GetEventByCode("ABS_MT_POSITION_Y", "max"));
		// The window file ends with a newline, but the dump is expected without it.
		assertEquals(window, adb.DumpWindowHierarchy());
	}
}
