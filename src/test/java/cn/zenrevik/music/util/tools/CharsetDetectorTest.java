/*
 * Tests CharsetDetector.guessFileEncoding on temporary files written in a chosen charset, and
 * checks that its command-line entry prints the guess. GB text and plain ASCII are expected as
 * "gbk", UTF-8 as "utf-8".
 */
package cn.zenrevik.music.util.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J19: the charset the lyrics view reads a file in. */
public class CharsetDetectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text in the given charset to a fresh temporary file and returns the detector's
	 * guess for it.
	 */
	private String readAs(String text, String charset) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), text.getBytes(charset));
		return CharsetDetector.guessFileEncoding(f.getPath());
	}

	@Test
	public void gbAndAsciiFilesAreReadAsGbkAndUtf8FilesAsUtf8() throws Exception {
		String lyrics = "[00:01.00]月亮代表我的心\n[00:05.00]你问我爱你有多深\n";
		assertEquals("gbk", readAs(lyrics, "GBK")); // the detector reports GB2312
		assertEquals("gbk", readAs("[00:01.00]朱镕基 陶喆 王菲 月亮代表我的心\n[00:05.00]你问我爱你有多深 我爱你有几分\n",
				"GBK")); // characters outside GB2312: the detector reports GB18030
		assertEquals("utf-8", readAs(lyrics, "UTF-8"));
		// Pure ASCII also gives "gbk".
		assertEquals("gbk", readAs("[00:01.00]plain words\n", "US-ASCII"));
	}

	@Test
	public void eachFileIsGuessedOnItsOwnAndTheCommandLineNamesAFile() throws Exception {
		// Result ignored: the GBK check after it makes sure an earlier UTF-8 guess does not carry
		// over.
		readAs("[00:01.00]月亮代表我的心\n", "UTF-8");
		assertEquals("gbk", readAs("中文", "GBK")); // a file the detector only calls probable

		File f = folder.newFile();
		Files.write(f.toPath(), "[00:01.00]月亮代表我的心\n".getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output as UTF-8 and restores it in finally even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			CharsetDetector.main(new String[] { f.getPath() });
		} finally {
			System.setOut(out);
		}
		// Only the end is checked, so anything printed before the charset name is allowed.
		assertTrue(printed.toString("UTF-8").endsWith("utf-8\n"));
	}
}
