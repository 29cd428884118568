/*
 * Robolectric tests check, through their assertions, where MPE finds lyrics and artist pictures:
 * the test server, files already under the Config folders, a song's own Lyrics3 tag, or nowhere.
 * Each test registers songs with Device.song and takes the scanned list from Device.found. It then
 * either opens the playback activity or calls MPE directly. A found result is "1|" plus the path
 * and is also stored on the Music; "0" means nothing was found.
 */
package cn.zenrevik.music.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.Server;
import cn.zenrevik.music.activity.MediaPlayBackActivity;
import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.farng.mp3.MP3File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MPE: where lyrics (J6) and artist pictures (J7) come from. */
@RunWith(RobolectricTestRunner.class)
public class MPETest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the third test relies on Config.picPath existing and being empty
		// afterwards.
		Device.prepare();
	}

	/**
	 * Yields null for any other drawable and for no drawable at all, since instanceof is false on
	 * null.
	 */
	private static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/**
	 * Matches on the end of the source path, first hit wins; a missing song fails the test with
	 * its name rather than with a NullPointerException.
	 */
	private static Music song(List<Music> list, String source) {
		for (Music m : list)
			if (m.getSource().endsWith(source)) return m;
		throw new AssertionError(source);
	}

	@Test
	public void pictureFromTheServerIsShownAndSetOnEverySongOfThatArtist() throws Exception {
		try (Server server = new Server()) {
			// Kept so the copy MPE saves can be compared byte for byte with what the server sent.
			byte[] picture = Files.readAllBytes(server.picture("Blue Band").toPath());
			Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
			// The artist differs from river's only in case, yet sharedByTheArtist expects this
			// song to get the same picture.
			Device.song("sky.mp3", "Sky Song", "Air", "blue band", 60000, null);
			Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 60000, null);
			List<Music> playlist = Device.found(60000);
			// Makes the activity start on river, whose artist the server has a picture for.
			PreferenceUtil.setLastPlayIndex(app, playlist.indexOf(song(playlist, "river.mp3")));
			MediaPlayBackActivity player = Host.open(new Intent(app, MediaPlayBackActivity.class));

			ImageView view = player.findViewById(R.id.play_pic);
			// Polls for up to 10 seconds until the view shows an 8 by 6 bitmap.
			assertTrue(Host.waitFor(() -> shown(view) != null && shown(view).getWidth() == 8
					&& shown(view).getHeight() == 6, 10000));
			// Named after the artist as spelled in river's tag, not sky's lower-case form.
			String saved = Config.picPath + "/Blue Band.jpg";
			assertArrayEquals(picture, Files.readAllBytes(new File(saved).toPath()));

			sharedByTheArtist(saved);
			// Checked again after a new process, so the picture path must also hold when the lists
			// are read afresh.
			Device.newProcess();
			sharedByTheArtist(saved);
		}
	}

	@Test
	public void aPictureAlreadyOnTheCardIsUsedWithoutTheServer() throws Exception {
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 1000, null);
		Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 1000, null);
		List<Music> list = Device.found(1000);
		File cover = new File(Config.picPath, "cover.jpg");
		File byArtist = new File(Config.picPath, "Green Band.jpg");
		Files.write(cover.toPath(), new byte[10]);
		Files.write(byArtist.toPath(), new byte[10]);
		Music river = song(list, "river.mp3"), hill = song(list, "hill.mp3");
		// An explicit picture on the song is returned ahead of any artist lookup.
		river.setPicPath(cover.getPath());

		assertEquals("1|" + cover.getPath(), new MPE(MPE.ARTIST_PIC, river, 0, null, app).getPic(MPE.ARTIST_PIC));
		assertEquals("1|" + byArtist.getPath(), new MPE(MPE.ARTIST_PIC, hill, 0, null, app).getPic(MPE.ARTIST_PIC));
		// Looking up the picture also stores the found path on the Music.
		assertEquals(byArtist.getPath(), hill.getPicPath());
	}

	@Test
	public void noPictureWhenDownloadIsOffOrTheServerHasNone() throws Exception {
		try (Server server = new Server()) {
			server.picture("Blue Band");
			Device.song("river.mp3", "River Song", "Water", "Blue Band", 1000, null);
			Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 1000, null);
			List<Music> list = Device.found(1000);

			// The server has no picture for Green Band, so the result is "0".
			assertEquals("0", new MPE(MPE.ARTIST_PIC, song(list, "hill.mp3"), 0, null, app).getPic(MPE.ARTIST_PIC));
			PreferenceUtil.setIsDownloadPicEnable(app, false);
			assertEquals("0", new MPE(MPE.ARTIST_PIC, song(list, "river.mp3"), 0, null, app).getPic(MPE.ARTIST_PIC));
			assertEquals(0, new File(Config.picPath).list().length);
		}
	}

	@Test
	public void lyricsComeFromTheSongsPathTheFileBesideItTheFolderOrItsLyrics3TagInThatOrder() throws Exception {
		String tag = "[ti:Tag]\n[00:01.00]from the tag\n";
		for (String name : new String[] { "a", "b", "c", "d" })
			Device.song(name + ".mp3", "Song " + name, "Album", "Band", 1000, tag);
		List<Music> list = Device.found(1000);
		File own = new File(Device.MUSIC, "own.lrc");
		// Song a has its own file, b a file beside it, c only a file in the lyrics folder, and d
		// no file, so each song tests a later step of the order.
		for (File f : new File[] { own, new File(Device.MUSIC, "a.lrc"), new File(Device.MUSIC, "b.lrc"),
				new File(Config.lyricsPath, "a.lrc"), new File(Config.lyricsPath, "b.lrc"),
				new File(Config.lyricsPath, "c.lrc") })
			Files.write(f.toPath(), "[00:01.00]file\n".getBytes("GBK"));
		song(list, "a.mp3").setLyricsPath(own.getPath());

		// d's lyrics come from its tag and are written out as Config.lyricsPath/d.lrc.
		String[] expected = { own.getPath(), Device.MUSIC + "/b.lrc", Config.lyricsPath + "/c.lrc",
				Config.lyricsPath + "/d.lrc" };
		for (int i = 0; i < 4; i++) {
			Music m = song(list, "abcd".charAt(i) + ".mp3");
			assertEquals("1|" + expected[i], new MPE(MPE.LYRICS, m, 3, null, app).getLyrics());
			assertEquals(expected[i], m.getLyricsPath());
		}
		// The written file holds the tag's lyric text, read back as UTF-8.
		assertEquals(new MP3File(song(list, "d.mp3").getSource()).getLyrics3Tag().getSongLyric(),
				new String(Files.readAllBytes(new File(expected[3]).toPath()), "UTF-8"));
	}

	/** The lists (as shown now, or read again by a new process) give the artist's songs the picture. */
	private static void sharedByTheArtist(String saved) {
		// Both the full list and the current playlist must carry the same path.
		for (List<Music> list : List.of(MusicUtil.getAllMusicList(), MusicUtil.getCurrentPlaylist())) {
			assertEquals(saved, song(list, "river.mp3").getPicPath());
			assertEquals(saved, song(list, "sky.mp3").getPicPath());
			assertFalse(saved.equals(song(list, "hill.mp3").getPicPath()));
		}
		// Every artist except Green Band must report the saved picture.
		for (Artist artist : MusicUtil.getAllArtistList())
			assertEquals(artist.getArtistName(), !artist.getArtistName().equals("Green Band"),
					saved.equals(artist.getArtistPic()));
	}
}
