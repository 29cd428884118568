/*
 * Runs the TestMP3 program in a child JVM whose working folder is a temporary folder holding a
 * tagged mp3 with lyrics. The test then checks the exit code and the printed tag fields, lyric
 * line and closing line in order.
 */
import static org.junit.Assert.assertEquals;

import cn.zenrevik.music.Device;

import org.farng.mp3.MP3File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class TestMP3Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printsTheTagsAndLyricsOfTheFileInTheWorkingFolder() throws Exception {
		// Where backslash is no separator, this whole string is one file name inside the child's
		// working folder.
		File mp3File = new File(folder.getRoot(), "c:\\8.mp3");
		Device.mp3(mp3File, "Night Song", "Blue Album", "Some Band", "[00:01.00]first line");

		// Joins the class folders or jars where the two classes were loaded from.
		String classPath = where(TestMP3.class) + File.pathSeparator + where(MP3File.class);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "TestMP3")
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor drains the merged stdout and stderr pipe, so the child
		// cannot block on a full buffer.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());

		String[] lines = out.split("\n");
		assertEquals("id3v1", lines[0]);
		assertEquals("album:Blue Album", lines[1]);
		assertEquals("title:Night Song", lines[2]);
		assertEquals("artist:Some Band", lines[3]);
		assertEquals("[00:01.00]first line", lines[4]);
		assertEquals("over", lines[lines.length - 1]);
	}

	private static String where(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
