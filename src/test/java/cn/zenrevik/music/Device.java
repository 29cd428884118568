package cn.zenrevik.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.lyrics3.Lyrics3v2;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's part of a run under Robolectric: the SD card is this machine's /sdcard, the
 * manifest's permissions are granted as an install would, and the media store and the media
 * player's decoder (Robolectric's shadows) know the songs the run writes.
 */
public class Device {
	public static final File SDCARD = new File("/sdcard");
	public static final File MUSIC = new File(SDCARD, "Music");
	private static final List<Object[]> rows = new ArrayList<Object[]>();

	/** An empty card (the app's folder and the music folder removed), permissions granted. */
	public static void prepare() throws Exception {
		SDCARD.mkdirs();
		delete(new File(Config.basePath));
		delete(MUSIC);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD.getPath()));
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		rows.clear();
		publish();
		newProcess();
	}

	/** A new process of the app: its caches start empty, what it saved stays. */
	public static void newProcess() throws Exception {
		PreferenceUtil.init(RuntimeEnvironment.getApplication());
		reset(MusicUtil.class, "allMusicList", "albumList", "artistList", "currentPlaylist", "defaultPlaylist",
				"document");
		reset(MediaPlaybackService.class, "musicList", "currentIndex");
		Host.reset();
	}

	private static void reset(Class<?> c, String... names) throws Exception {
		for (String name : names) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == int.class ? (Object) 0 : null);
		}
	}

	/** Writes a small mp3 with an ID3v1 tag (and Lyrics3 lyrics when given) that plays for durationMs. */
	public static File song(String fileName, String title, String album, String artist, int durationMs,
			String lyrics) throws Exception {
		File f = new File(MUSIC, fileName);
		f.getParentFile().mkdirs();
		mp3(f, title, album, artist, lyrics);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		rows.add(new Object[] { f.getAbsolutePath(), title, album, artist });
		publish();
		return f;
	}

	/** Songs already found (see scan), and the found songs as the current playlist. */
	public static List<Music> found(int durationMs, String... titles) throws Exception {
		for (String title : titles)
			song(title.toLowerCase().replace(' ', '_') + ".mp3", title, "Album of " + title, "Artist of " + title,
					durationMs, null);
		scan();
		FileUtil.writeBack(MusicUtil.getAllMusicList(), Config.currentPlaylist);
		MusicUtil.updateAllList();
		return MusicUtil.getCurrentPlaylist();
	}

	/** A small mp3 file (a few silent frames) with an ID3v1 tag and, when given, Lyrics3 lyrics. */
	public static void mp3(File f, String title, String album, String artist, String lyrics) throws Exception {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 8; i++) out.write(frame);
		}
		MP3File mp3 = new MP3File(f);
		ID3v1 tag = new ID3v1();
		tag.setTitle(title);
		tag.setAlbum(album);
		tag.setArtist(artist);
		mp3.setID3v1Tag(tag);
		if (lyrics != null) {
			Lyrics3v2 lyrics3 = new Lyrics3v2();
			lyrics3.setSongLyric(lyrics);
			mp3.setLyrics3Tag(lyrics3);
		}
		mp3.save();
	}

	/** The app's folders, then what its search thread does: the media store rows and the walk of the card. */
	public static void scan() {
		for (String dir : new String[] { Config.plPath, Config.lyricsPath, Config.picPath, Config.upgradePath })
			new File(dir).mkdirs();
		FileUtil.initSystemSongList(RuntimeEnvironment.getApplication());
		FileUtil.searchMusic(SDCARD);
		MusicUtil.updateAllList();
	}

	/** The media player cannot open this file. */
	public static void unplayable(File f) {
		ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new IOException("unplayable"));
	}

	/** The media store's audio rows: the songs written so far. */
	private static void publish() {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST));
		cursor.setResults(rows.toArray(new Object[0][]));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor);
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children) delete(c);
		f.delete();
	}
}
