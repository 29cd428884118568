import static org.junit.Assert.assertEquals;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.lyrics3.Lyrics3v2;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TestMP3Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printsTheTagsAndLyricsOfTheFileInTheWorkingFolder() throws Exception {
		File mp3File = new File(folder.getRoot(), "c:\\8.mp3");
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
		try (FileOutputStream out = new FileOutputStream(mp3File)) {
			for (int i = 0; i < 8; i++) out.write(frame);
		}
		MP3File mp3 = new MP3File(mp3File);
		ID3v1 tag = new ID3v1();
		tag.setTitle("Night Song");
		tag.setAlbum("Blue Album");
		tag.setArtist("Some Band");
		mp3.setID3v1Tag(tag);
		Lyrics3v2 lyrics = new Lyrics3v2();
		lyrics.setSongLyric("[00:01.00]first line");
		mp3.setLyrics3Tag(lyrics);
		mp3.save();

		String classPath = where(TestMP3.class) + File.pathSeparator + where(MP3File.class);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "TestMP3")
				.directory(folder.getRoot()).redirectErrorStream(true).start();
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
