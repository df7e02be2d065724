/*
 * Tests the commands that combine device files from Cli.device with task files from Cli.write: the
 * -l list, the -di info view and the -tp screenshot. The status helper writes a result XML and a
 * log of a chosen age, runs -di, and pulls out only the Status value. The status test therefore
 * uses a fresh task name per call, so each case reads its own files.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DeviceCommandsTest {
	/**
	 * Builds a single-suite result in which only the test count, the failures and dataAppCrash
	 * vary; every other crash and ANR count is zero.
	 */
	static String result(int tests, int failures, int crashes) {
		return "<testsuite name=\"suite\" tests=\"" + tests + "\" failures=\"" + failures + "\" time=\"120\" systemAppCrash=\"0\""
				+ " dataAppCrash=\"" + crashes + "\" systemServerCrash=\"0\" dataAppAnr=\"0\" systemAppAnr=\"0\">"
				+ "<testcase location=\"app.Case\" status=\"success\" time=\"120\"/></testsuite>";
	}

	static String status(String serial, String task, String resultXml, long logMinutesAgo) throws Exception {
		Cli.write("testresult/" + task + "/" + serial + "/" + serial + ".result.xml", resultXml, 0);
		Cli.write("testresult/" + task + "/" + serial + "/nstrunner.log/run.log", "2026-12-01 10:00:00 start", logMinutesAgo);
		String info = Cli.run(serial, task, "-di");
		// Keeps only the word captured from the Status row's value.
		return info.replaceAll(".*\\{\"name\":\"Status\",\"value\":\"(\\w+)\".*", "$1");
	}

	@Test
	void listShowsAnAttachedDeviceFromBuildPropAndALostAndAnOfflineOne() throws Exception {
		Cli.device("attached-1", "BUILD.1", "phone1");
		Cli.write("rtdata/attached-1.pairTask.dat", "", 0);
		Cli.write("rtdata/gone-1.pairTask.dat", "", 0);
		// A device whose state file says offline is still listed as LostDevice with UnKnow fields,
		// although its build.prop exists.
		Files.writeString(Cli.device("offline-1", "BUILD.5", "phone5").resolve("state"), "offline\n");
		Cli.write("rtdata/offline-1.pairTask.dat", "", 0);
		String xml = Cli.run("-l", "pairTask");
		assertTrue(xml.contains("<Name>attached-1</Name><System>BUILD.1</System><Product_Name>phone1</Product_Name>"), xml);
		assertTrue(xml.contains("<Name>gone-1</Name><System>UnKnow</System><Product_Name>UnKnow</Product_Name>"
				+ "<Status>LostDevice</Status>"), xml);
		assertTrue(xml.contains("<Name>offline-1</Name><System>UnKnow</System><Product_Name>UnKnow</Product_Name>"
				+ "<Status>LostDevice</Status>"), xml);
	}

	@Test
	void statusOfAnAttachedDevice() throws Exception {
		Cli.device("status-1", "BUILD.2", "phone2");
		// With one failure in ten and no crashes, a log written 1 minute ago gives Running and one
		// 6 minutes old gives Stop.
		assertEquals("Running", status("status-1", "recentTask", result(10, 1, 0), 1));
		assertEquals("Stop", status("status-1", "quietTask", result(10, 1, 0), 6));
		// A single data app crash turns the status into Warnning even with an old log.
		assertEquals("Warnning", status("status-1", "crashTask", result(10, 1, 1), 6));
		// A 30% pass rate (7 of 10 failed) gives Warnning, while 40% (6 failed) stays Running.
		assertEquals("Warnning", status("status-1", "lowPassTask", result(10, 7, 0), 1));
		assertEquals("Running", status("status-1", "passTask", result(10, 6, 0), 1));
	}

	@Test
	void infoShowsSevenRowsWithBuildPropAndNoWarningBeforeACaseRuns() throws Exception {
		Cli.device("info-1", "BUILD.3", "phone3");
		// No result XML is written, so Current Case stays UnKnow and Running Time is 0 H 0 m. The
		// 30-minute-old log gives Stop, and its leading timestamp becomes the start time.
		Cli.write("testresult/infoTask/info-1/nstrunner.log/run.log", "2026-12-01 10:00:00 start", 30);
		assertEquals("{\"total\":7,\"rows\":["
				+ "{\"name\":\"Name\",\"value\":\"Device-info-1\",\"group\":\"Basic Info\",\"editor\":\"text\"},"
				+ "{\"name\":\"System\",\"value\":\"BUILD.3\",\"group\":\"Basic Info\",\"editor\":\"text\"},"
				+ "{\"name\":\"Product Name\",\"value\":\"phone3\",\"group\":\"Basic Info\",\"editor\":\"text\"},"
				+ "{\"name\":\"Start time\",\"value\":\"2026-12-01 10:00:00\",\"group\":\"Status\",\"editor\":\"text\"},"
				+ "{\"name\":\"Status\",\"value\":\"Stop\",\"group\":\"Status\",\"editor\":\"text\"},"
				+ "{\"name\":\"Current Case\",\"value\":\"UnKnow\",\"group\":\"Status\",\"editor\":\"text\"},"
				+ "{\"name\":\"Running Time\",\"value\":\"0 H 0 m\",\"group\":\"Status\",\"editor\":\"text\"}]}",
				Cli.run("info-1", "infoTask", "-di"));
	}

	@Test
	void screenshotPrintsTheScreenAsBase64() throws Exception {
		Path device = Cli.device("shot-1", "BUILD.4", "phone4");
		// The 300 bytes wrap through every byte value several times. They encode to 400 Base64
		// characters, longer than one 76-character MIME line, and the MIME decoder accepts the
		// line breaks.
		byte[] screen = new byte[300];
		for (int i = 0; i < screen.length; i++) {
			screen[i] = (byte) (i * 7);
		}
		Files.write(device.resolve("screen.png"), screen);
		Files.createDirectories(Cli.NST_HOME.resolve("uiserver/Screenshot"));
		assertArrayEquals(screen, Base64.getMimeDecoder().decode(Cli.run("shot-1", "-tp")));
		// An unknown serial prints nothing.
		assertEquals("", Cli.run("shot-gone", "-tp"));
	}
}
