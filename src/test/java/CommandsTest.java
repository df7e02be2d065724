/*
 * Drives EnterPoint.main through Cli.run with argument lists such as path plus -file, serial, task
 * and flag, or -l plus task, and compares the captured stdout. Inputs are written by Cli.write
 * under NST_HOME: testresult/<task>/<serial>/ holds logs and result XML, and
 * rtdata/<serial>.<task>.dat registers a serial for a task. Modification times set through
 * minutesAgo decide which log counts as newest. An unknown task or file yields empty output, or a
 * single zeroed bucket for -pp.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class CommandsTest {
	/**
	 * The expected figures in the list test follow from these totals. Pass is (14 − 3) / 14 =
	 * 78.57%. App_Crash is 1 + 1 + 2 = 4 over all crash and ANR attributes. The suite times sum to
	 * 3725 s, which is 62 minutes, matching "1 H 2 m". Current_Case is the last testcase, b.Last.
	 */
	static final String RESULT_XML = "<testsuites>"
			+ "<testsuite name=\"a\" tests=\"10\" failures=\"3\" time=\"3000\""
			+ " systemAppCrash=\"1\" dataAppCrash=\"0\" systemServerCrash=\"0\" dataAppAnr=\"1\" systemAppAnr=\"0\">"
			+ "<testcase location=\"a.First\" status=\"success\" time=\"1\"/></testsuite>"
			+ "<testsuite name=\"b\" tests=\"4\" failures=\"0\" time=\"725\""
			+ " systemAppCrash=\"0\" dataAppCrash=\"2\" systemServerCrash=\"0\" dataAppAnr=\"0\" systemAppAnr=\"0\">"
			+ "<testcase location=\"b.Last\" status=\"failure\" time=\"1\"/></testsuite></testsuites>";

	@Test
	void fileCommandPrintsEachLineWithANewline() throws Exception {
		// The content has no final newline, yet each of the two lines is printed followed by a
		// newline.
		String path = Cli.write("files/notes.txt", "one\ntwo", 0).toString();
		assertEquals("one\ntwo\n", Cli.run(path, "-file"));
		// The path is resolved to its real path because isOpen compares it with descriptor link
		// targets, which are absolute resolved paths.
		assertFalse(isOpen(Paths.get(path).toRealPath()), "the file is left open");
		// A missing file prints nothing.
		assertEquals("", Cli.run(path + ".missing", "-file"));
	}

	/**
	 * Relies on Linux's /proc/self/fd, where each open descriptor is a symbolic link to the file
	 * it refers to.
	 */
	static boolean isOpen(Path file) throws IOException {
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(file)) {
						return true;
					}
				} catch (IOException e) {
					// the listing's own descriptor is gone by now
				}
			}
		}
		// No descriptor of this process points at the file.
		return false;
	}

	@Test
	void logCommandPrintsTheNewestLogThatIsNoView() throws Exception {
		// The logs were modified 20, 10 and 0 minutes ago. view.log is the newest, but the command
		// skips it and prints new.log.
		Cli.write("testresult/logTask/dev/nstrunner.log/old.log", "old run", 20);
		Cli.write("testresult/logTask/dev/nstrunner.log/new.log", "new run\nend", 10);
		Cli.write("testresult/logTask/dev/nstrunner.log/view.log", "view", 0);
		assertEquals("new run\nend\n", Cli.run("dev", "logTask", "-log"));
	}

	@Test
	void trfCommandPrintsTheResultTreeAsJson() throws Exception {
		Cli.write("testresult/trfTask/dev/nstrunner.testresult/top.txt", "x", 0);
		Cli.write("testresult/trfTask/dev/nstrunner.testresult/sub/inner.txt", "y", 0);
		String json = Cli.run("dev", "trfTask", "-trf");
		// Each entry regex requires a numeric id, a size of 0.001KB for a one-byte file, and a
		// 19-character timestamp.
		String entry = "\\{\"id\":\\d+,\"name\":\"%s\",\"size\":\"0\\.001KB\",\"date\":\"[-0-9 :]{19}\"\\}";
		assertTrue(json.matches("\\[.*" + String.format(entry, "top.txt") + ".*\\]"), json);
		// A directory entry carries a children array that holds its own files' entries.
		assertTrue(json.matches("\\[.*\"name\":\"sub\",[^{]*,\"children\":\\[" + String.format(entry, "inner.txt") + "\\]\\}.*\\]"), json);
		assertEquals("", Cli.run("dev", "noSuchTask", "-trf"));
	}

	@Test
	void ppCommandCountsCasesPerHourOfTestTime() throws Exception {
		// Cases a and b together run 4000 s, more than one 3600-second hour. The expected output
		// puts one case in each of two hours, a passing and b failing. Case c, with status
		// upper-case SUCCESS, appears in neither count.
		Cli.write("testresult/ppTask/dev/dev.result.xml", "<testsuite>\n"
				+ "<testcase name=\"a\" time=\"2000\" status=\"success\"/>\n"
				+ "<testcase name=\"b\" time=\"2000\" status=\"failure\"/>\n"
				+ "<testcase name=\"c\" time=\"100\" status=\"SUCCESS\"/>\n</testsuite>", 0);
		assertEquals("['1 H','2 H']&&[1,1]&&[1,0]", Cli.run("dev", "ppTask", "-pp"));
		assertEquals("['0 H']&&[0]&&[0]", Cli.run("dev", "noSuchTask", "-pp"));
	}

	@Test
	void listAndInfoShowALostDeviceWithTheFiguresFromItsFiles() throws Exception {
		// Only serials with a .dat file for listTask are listed, so other-1 is left out.
		Cli.write("rtdata/lost-1.listTask.dat", "", 0);
		Cli.write("rtdata/other-1.otherTask.dat", "", 0);
		// lost-1 has no device folder, so System and Product_Name are UnKnow and Status is
		// LostDevice.
		Cli.write("testresult/listTask/lost-1/lost-1.result.xml", RESULT_XML, 0);
		// LastStart_Date is expected from the leading timestamp of the older log, first.log, not
		// of second.log.
		Cli.write("testresult/listTask/lost-1/nstrunner.log/first.log", "2026-12-01 08:30:00 run started\nnext", 30);
		Cli.write("testresult/listTask/lost-1/nstrunner.log/second.log", "2026-12-01 09:00:00 later", 20);

		assertEquals("<?xml version=\"1.0\"?><DeviceList><DeviceList><Device><Name>lost-1</Name>"
				+ "<System>UnKnow</System><Product_Name>UnKnow</Product_Name><Status>LostDevice</Status>"
				+ "<LastStart_Date>2026-12-01 08:30:00</LastStart_Date><Running_Time>1 H 2 m</Running_Time>"
				+ "<Current_Case>b.Last</Current_Case><Repeat>UnKnow</Repeat><App_Crash>4</App_Crash>"
				+ "<Pass>78.57%</Pass><TaskName>listTask</TaskName></Device></DeviceList></DeviceList>",
				Cli.run("-l", "listTask"));

		// The info view prefixes the serial with "Device-" and reports seven rows.
		String info = Cli.run("lost-1", "listTask", "-di");
		assertTrue(info.startsWith("{\"total\":7,\"rows\":[{\"name\":\"Name\",\"value\":\"Device-lost-1\""), info);
		assertTrue(info.contains("{\"name\":\"Status\",\"value\":\"LostDevice\",\"group\":\"Status\",\"editor\":\"text\"}"), info);
		assertTrue(info.contains("{\"name\":\"Running Time\",\"value\":\"1 H 2 m\",\"group\":\"Status\",\"editor\":\"text\"}]}"), info);
	}
}
