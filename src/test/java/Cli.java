import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

/** Runs EnterPoint.main as a user does, and writes the files that the commands read under $NST_HOME. */
class Cli {
	static final Path NST_HOME = Paths.get(System.getenv("NST_HOME"));
	static final Path DEVICES = Paths.get(System.getenv("ADB_STUB_HOME"));

	static String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			EnterPoint.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** Writes a file under $NST_HOME, last modified the given minutes ago. */
	static Path write(String path, String content, long minutesAgo) throws IOException {
		Path file = NST_HOME.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutesAgo * 60000));
		return file;
	}

	/** Attaches a device to the adb stand-in, with the two properties that the tool reads. */
	static Path device(String serial, String displayId, String product) throws IOException {
		Path dir = DEVICES.resolve(serial);
		Files.createDirectories(dir.resolve("system"));
		Files.writeString(dir.resolve("system/build.prop"),
				"ro.build.display.id=" + displayId + "\nro.build.product=" + product + "\n");
		return dir;
	}
}
