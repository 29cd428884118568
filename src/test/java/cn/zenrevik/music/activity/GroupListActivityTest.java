/*
 * Robolectric tests of the artist list, album list and track list screens. The library set up here
 * has two songs (Rain, Lake) that share the album, the artist and a picture and each have a lyrics
 * file, one song (Hill) with tags of its own, and one untagged song (Wind). The tests use the
 * ListScreens helpers and compare the screen text, the MusicUtil lists, the files on disk and the
 * player state. groupingRules skips the screens: it writes a song list to the music data file with
 * FileUtil.writeBack, rebuilds the lists with MusicUtil.updateAllList and checks how the songs
 * were grouped.
 */
package cn.zenrevik.music.activity;

import static cn.zenrevik.music.activity.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Album;
import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J10 Artists, J11 Albums, J12 Track list. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
	/**
	 * The shared picture of the two Blue songs; whether it still exists shows whether deleting
	 * songs removed it (kept while one Blue song is left, gone after the last).
	 */
	private static final File PIC = new File(Config.picPath, "Blue.jpg");

	/** Rain and Lake (album Water, artist Blue, sharing Blue's picture, each with lyrics), Hill, Wind (no tags). */
	@Before
	public void setUp() throws Exception {
		Device.prepare();
		new File(Config.picPath).mkdirs();
		// A 4×4 JPEG; its 4-pixel width is how the artist test later recognizes this picture on a
		// row.
		try (FileOutputStream out = new FileOutputStream(PIC)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		for (String name : new String[] { "Rain", "Lake" }) {
			Device.song(name + ".mp3", name, "Water", "Blue", 60000, null);
			// An empty lyrics file beside each Water song, so the tests can check that deleting
			// the song also deletes its lyrics.
			new FileOutputStream(new File(Device.MUSIC, name + ".lrc")).close();
		}
		Device.song("Hill.mp3", "Hill", "Stone", "Green", 60000, null);
		// Empty album and artist tags, so Wind belongs to the untagged group on both screens.
		Device.song("Wind.mp3", "Wind", "", "", 60000, null);
		Device.scan();
	}

	private static List<String> names(List<Music> songs) {
		List<String> names = new ArrayList<String>();
		for (Music m : songs) names.add(m.getName());
		return names;
	}

	@Test
	public void artistsPlayAllAndOpenTrackListsThatPlayPauseRotateAndGoBack() throws Exception {
		ArtistListActivity a = open(ArtistListActivity.class);
		String texts = Host.texts(a);
		// Three artist groups: Blue, Green and the untagged group.
		assertTrue(texts, texts.startsWith("全部歌手（3） | ") && texts.contains("| 其他 |") && texts.contains("| Green |"));
		ListView list = list(a);
		// Only Blue's row may show a bitmap 4 px wide; all other rows must show some other
		// picture. Child i stands for row i, so all rows must be on screen.
		for (int i = 0; i < list.getCount(); i++) {
			Drawable pic = ((ImageView) list.getChildAt(i).findViewById(R.id.list_row_pic_pic)).getDrawable();
			boolean own = pic instanceof BitmapDrawable && ((BitmapDrawable) pic).getBitmap().getWidth() == 4;
			assertEquals("picture on row " + i, i == row(a, "Blue"), own);
		}

		menu(a, "全部播放");
		List<String> grouped = new ArrayList<String>();
		// Play all must queue the songs artist by artist, in the artist list's order: four songs
		// in all.
		for (Artist artist : MusicUtil.getAllArtistList()) grouped.addAll(names(artist.getMusicList()));
		assertEquals(grouped, names(MusicUtil.getCurrentPlaylist()));
		assertEquals(4, grouped.size());
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("ArtistListActivity", PreferenceUtil.getLastActivity(a));

		// Play all left for the player, so the artist screen is opened again.
		a = open(ArtistListActivity.class);
		hold(a, row(a, "Blue"));
		assertNull("no tap follows the long press", next());
		tap(a, "Blue");
		TrackListActivity t = Host.follow();
		assertTrue(Host.texts(t), Host.texts(t).startsWith("Blue（2） | "));
		// Picks a song that play all did not leave playing (row 0 unless it is the current song,
		// then row 1), so the first tap starts it instead of pausing it.
		String song = (String) list(t).getItemAtPosition(0); // one that play all did not start
		if (song.equals(Host.playback.getName())) song = (String) list(t).getItemAtPosition(1);
		tap(t, song);
		assertEquals(song, Host.playback.getName());
		// The playlist is now only Blue's two songs; a second tap on the playing song pauses it.
		assertEquals(2, Host.playback.getTotalCnt());
		tap(t, song);
		assertFalse(Host.playback.isPlaying());

		// After the change to landscape, c.get() gives the screen now in use; it must still show
		// Blue's title and two songs.
		ActivityController<?> c = Host.controller(t);
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Host.idle(100);
		t = (TrackListActivity) c.get();
		assertEquals("Blue（2）", ((TextView) t.findViewById(R.id.list_title)).getText().toString());
		assertEquals(2, list(t).getAdapter().getCount());

		// Back returns to the artist list. Playing from Green's track list still records
		// ArtistListActivity as the last screen and queues only Hill.
		back(t);
		a = Host.follow();
		tap(a, "Green");
		t = Host.follow();
		assertEquals("Green（1） | Hill |", Host.texts(t));
		longPress(t, 0, 0);
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("ArtistListActivity", PreferenceUtil.getLastActivity(t));
		assertEquals(Arrays.asList("Hill"), names(MusicUtil.getCurrentPlaylist()));
	}

	@Test
	public void albumsLongPressPlayAddAndDeleteUntilNoneIsLeft() throws Exception {
		// Runs in landscape from the start; the vertical button panel shows the landscape layout
		// is in use.
		AlbumListActivity b = open(AlbumListActivity.class);
		RuntimeEnvironment.setQualifiers("+land");
		Host.controller(b).configurationChange(
				new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Host.idle(100);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) b.findViewById(R.id.list_buttonPanel)).getOrientation());
		String texts = Host.texts(b);
		assertTrue(texts, texts.startsWith("全部专辑（3） | ") && texts.contains("| 其他 |") && texts.contains("| Water |"));

		hold(b, row(b, "Water"));
		assertNull("no tap follows the long press", next());
		// Dialog item 1 on the Water album adds both of its songs to the saved default playlist;
		// item 0 on Stone plays Hill alone.
		longPress(b, row(b, "Water"), 1);
		assertTrue(read(Config.defaultPlaylist).contains("Rain.mp3") && read(Config.defaultPlaylist).contains("Lake.mp3"));
		longPress(b, row(b, "Stone"), 0);
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("AlbumListActivity", PreferenceUtil.getLastActivity(b));
		assertEquals(Arrays.asList("Hill"), names(MusicUtil.getCurrentPlaylist()));

		b = open(AlbumListActivity.class);
		// Deletes row 0 and confirms three times; after each delete the title count drops by one,
		// to 2, 1 and then 0.
		for (int left = 2; left >= 0; left--) {
			longPress(b, 0, 2);
			ok();
			assertTrue(Host.texts(b), Host.texts(b).startsWith("全部专辑（" + left + "）"));
		}
		// With every album deleted, no files are left in the music folder (songs and lyrics) and
		// the shared picture is gone too.
		assertEquals(0, Device.MUSIC.list().length);
		assertFalse(PIC.exists());
		// Play all with an empty library still opens the player, from the album screen and from
		// the artist screen.
		menu(b, "全部播放");
		assertEquals(MediaPlayBackActivity.class, next());
		ArtistListActivity a = open(ArtistListActivity.class);
		assertEquals("全部歌手（0） | 暂无歌手 |", Host.texts(a));
		menu(a, "全部播放");
		assertEquals(MediaPlayBackActivity.class, next());
	}

	@Test
	public void trackListDeletesThePlayingSongKeepsTheSharedPictureAndEmptiedGoesBack() throws Exception {
		// play the Water song on the last track row from the default playlist, followed by Hill
		Music last = null, hill = null;
		// The second song in the Water album's list; which name that is depends on the grouping,
		// so the test goes by the object rather than by a name.
		for (Album album : MusicUtil.getAllAlbumList())
			if (album.getAlbumName().equals("Water")) last = album.getMusicList().get(1);
		for (Music m : MusicUtil.getAllMusicList())
			if (m.getName().equals("Hill")) hill = m;
		// The default playlist holds only that song and Hill, so Hill is the next song once the
		// playing song is deleted.
		MusicUtil.addMusicListToDefaultPlaylist(Arrays.asList(last, hill));
		Activity d = open(DefaultPlaylistActivity.class);
		tap(d, last.getName());
		// The panel's album button leads to the album list, and from there to Water's track list.
		d.findViewById(R.id.list_album).performClick();
		AlbumListActivity b = Host.follow();
		tap(b, "Water");
		TrackListActivity t = Host.follow();
		assertEquals(1, row(t, last.getName()));
		// A tap on the playing song would pause it, so the song still playing after the hold shows
		// that no tap followed it.
		hold(t, 1);
		assertTrue("no tap follows the long press", Host.playback.isPlaying());

		// Dialog item 3 deletes the song and ok confirms it; the extra idle lets the player move
		// on to Hill.
		longPress(t, 1, 3);
		ok();
		Host.idle(300);
		assertFalse(new File(last.getSource()).exists());
		assertFalse(new File(last.getLyricsPath()).exists());
		// The other Water song still uses the picture, so it must stay.
		assertTrue("shared with the other Blue song", PIC.exists());
		assertEquals("Hill", Host.playback.getName());
		String other = last.getName().equals("Rain") ? "Lake" : "Rain";
		assertEquals("Water（1） | " + other + " |", Host.texts(t));

		// Deleting the last track also removes its lyrics and the now unused picture, finishes the
		// track list and returns to the album list.
		longPress(t, 0, 3);
		ok();
		assertFalse(new File(Device.MUSIC, other + ".mp3").exists());
		assertFalse(new File(Device.MUSIC, other + ".lrc").exists());
		assertFalse(PIC.exists());
		assertTrue(t.isFinishing());
		assertEquals(AlbumListActivity.class, next());
	}

	/** all.data as written: the groups follow the songs' order, names match case-blind, untagged go to "其他". */
	@Test
	public void groupingRules() throws Exception {
		// Songs built in memory only; the name is the file name without ".mp3".
		Music untagged = song("/sdcard/Music/w.mp3", "", "", "");
		Music x = song("/sdcard/Music/x.mp3", "Mix", "Ann", "");
		Music y = song("/sdcard/Music/y.mp3", "mix", "ANN", Config.picPath + "/ANN.jpg");
		Music z = song("/sdcard/Music/z.mp3", "", "", "");
		// w and z are untagged and share one group, which comes first because w does. x and y
		// group together although their names differ in case, and the group takes the spelling of
		// its first song, x.
		assertGroups(Arrays.asList(untagged, x, y, z), "其他[w, z] Mix[x, y]", "其他[w, z] Ann[x, y]");
		// Ann's group is at index 1, after the untagged group.
		Artist ann = MusicUtil.getAllArtistList().get(1);
		// x's picture path is empty, so the artist takes y's.
		assertEquals("the artist takes the picture of its first song that has one", y.getPicPath(), ann.getArtistPic());
		// With x first, its groups now come before the untagged one.
		assertGroups(Arrays.asList(x, z), "Mix[x] 其他[z]", "Ann[x] 其他[z]");
	}

	private static Music song(String source, String album, String artist, String pic) {
		Music m = new Music();
		m.setSource(source);
		m.setName(new File(source).getName().replace(".mp3", ""));
		m.setAlbum(album);
		m.setAuthor(artist);
		m.setPicPath(pic);
		return m;
	}

	private static void assertGroups(List<Music> songs, String albums, String artists) {
		// Replaces the data file and rebuilds every list from it, then writes each group as its
		// name followed by the list of names, for example "Mix[x, y]", separated by spaces.
		FileUtil.writeBack(songs, Config.musicData);
		MusicUtil.updateAllList();
		StringBuilder sb = new StringBuilder();
		for (Album album : MusicUtil.getAllAlbumList())
			sb.append(album.getAlbumName()).append(names(album.getMusicList())).append(' ');
		assertEquals(albums, sb.toString().trim());
		// Empties the builder so the artist line is built from scratch.
		sb.setLength(0);
		for (Artist artist : MusicUtil.getAllArtistList())
			sb.append(artist.getArtistName()).append(names(artist.getMusicList())).append(' ');
		assertEquals(artists, sb.toString().trim());
	}
}
