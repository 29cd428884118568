/*
 * Drives the all-music list screen against the app's real playback service and files on a fresh
 * card. Each test writes songs through Device, makes the app learn of them by a scan or the
 * add-music menu, and opens screens through the ListScreens helpers. It then taps, long-presses or
 * picks menu entries. Checks cover the service's state, row icons and texts, toasts, dialogs and
 * the saved playlist files. Host.idle and Host.waitFor let main-looper work and the app's threads
 * finish before each check.
 */
package cn.zenrevik.music.activity;

import static cn.zenrevik.music.activity.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** J9 All music, J16 ringtone. */
@RunWith(RobolectricTestRunner.class)
public class AllMusicListActivityTest {
	/**
	 * Used for the content resolver and the default ringtone lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Every test starts from an empty card with permissions granted and caches cleared. The
		// playlist folder exists, and the empty all-music list is loaded once.
		Device.prepare();
		new File(Config.plPath).mkdirs();
		MusicUtil.getAllMusicList(); // the start loads the (empty) list, as WelcomeActivity does
	}

	/**
	 * All three songs are by Band and last 60 s. They are only written; each test decides when the
	 * app learns of them.
	 */
	private void threeSongs() throws Exception {
		for (String name : new String[] { "River", "Hill", "Sky" })
			Device.song(name + ".mp3", name, "Album " + name, "Band", 60000, null);
	}

	/**
	 * Returns the resource id of the row's state icon, or 0 while it is hidden. The row is a child
	 * index, so this holds only while every row is on screen.
	 */
	private static int stateIcon(AllMusicListActivity a, int row) {
		ImageView state = list(a).getChildAt(row).findViewById(R.id.list_row_nopic_state);
		return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void tapPlaysFromTheSongAndPausesItThroughHomeRotationAndBack() throws Exception {
		threeSongs();
		Device.scan();
		AllMusicListActivity a = open(AllMusicListActivity.class);
		// startsWith checks the count row without depending on the order of the rows.
		assertTrue(Host.texts(a), Host.texts(a).startsWith("全部音乐（3） | "));

		tap(a, "Hill");
		int hill = row(a, "Hill");
		assertTrue(Host.playback.isPlaying());
		assertEquals("Hill", Host.playback.getName());
		// The service's index equals the tapped row, so playback starts from that position in the
		// shown list.
		assertEquals(hill, Host.playback.getCurrentIndex());
		assertEquals(3, Host.playback.getTotalCnt());
		assertEquals("点击左侧按钮进入播放场景", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.list_item_play_normal, stateIcon(a, hill));

		tap(a, "Hill");
		assertFalse(Host.playback.isPlaying());
		assertEquals(R.drawable.list_item_pause_normal, stateIcon(a, hill));
		tap(a, "Hill");
		assertTrue(Host.playback.isPlaying());
		assertEquals(R.drawable.list_item_play_normal, stateIcon(a, hill));
		// The hint toast was counted once over three taps, so it appears only on the first play.
		assertEquals("the hint shows once", 1, ShadowToast.shownToastCount());

		// Home, back to the app, Home again
		ActivityController<?> c = Host.controller(a);
		// Each line is one Home press and return on the same controller.
		c.pause().stop().restart().start().resume();
		c.pause().stop().restart().start().resume();
		Host.idle(100);

		// In landscape the button panel is expected to turn vertical while the count row stays at
		// 3.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(app.getResources().getConfiguration()));
		Host.idle(100);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) a.findViewById(R.id.list_buttonPanel)).getOrientation());
		assertTrue(Host.texts(a).startsWith("全部音乐（3） | "));
		tap(a, "River");
		assertEquals("River", Host.playback.getName());

		// Back finishes the list, records it as the last activity, and starts the playback screen.
		back(a);
		assertTrue(a.isFinishing());
		assertEquals("AllMusicListActivity", PreferenceUtil.getLastActivity(a));
		assertEquals(MediaPlayBackActivity.class, next());
	}

	@Test
	public void longPressAddsSetsTheRingtoneAndDeletesThePlayingSongEverywhere() throws Exception {
		threeSongs();
		Device.scan();
		AllMusicListActivity a = open(AllMusicListActivity.class);
		ListView list = list(a);
		int last = list.getCount() - 1;
		String name = (String) list.getItemAtPosition(last);
		File song = new File(Device.MUSIC, name + ".mp3");

		// Holding alone opens the menu dialog; no tap follows, so nothing starts playing.
		hold(a, last);
		assertNotNull(dialog());
		assertFalse("no tap follows the long press", Host.playback.isPlaying());
		longPress(a, last, 1);
		assertTrue(read(Config.defaultPlaylist).contains(song.getPath()));

		longPress(a, last, 2);
		assertEquals("铃声设置成功", ShadowToast.getTextOfLatestToast());
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// The default ringtone may be set after the toast, so the check polls for up to 5 s.
		assertTrue(Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app,
				RingtoneManager.TYPE_RINGTONE) != null, 5000));
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(song.getPath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(name, inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(inserts.get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The ringtone URI is the inserted row's URI plus an id, so a trailing suffix such as /7
		// is stripped before comparing.
		assertEquals(inserts.get(0).getUri().toString(), ringtone.toString().replaceAll("/\\d+$", ""));

		// the playing song, on the last row, played from this list
		shadowOf(list).performItemClick(last);
		Host.idle(100);
		assertEquals(name, Host.playback.getName());
		longPress(a, last, 3);
		assertEquals("删除: 确定要删除所选内容吗？", Host.dialog());
		ok();
		Host.idle(300);

		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(song.exists());
		assertTrue(Host.texts(a), Host.texts(a).startsWith("全部音乐（2） | "));
		assertFalse(Host.texts(a).contains(name));
		// The deleted path must be gone from all three saved list files, not only from the screen.
		for (String pl : new String[] { Config.musicData, Config.defaultPlaylist, Config.currentPlaylist })
			assertFalse(pl, read(pl).contains(song.getPath()));
		assertTrue("the service plays on", Host.playback.isPlaying());
		assertFalse(name.equals(Host.playback.getName()));
		assertEquals(2, Host.playback.getTotalCnt());
	}

	/** J9, J12: deleting a song that stands before the playing one leaves the same song playing. */
	@Test
	public void deletingASongBeforeThePlayingOneKeepsItPlaying() throws Exception {
		Device.song("A.mp3", "A", "Sea", "Band", 180000, null);
		Device.song("B.mp3", "B", "Sea", "Band", 120000, null);
		Device.song("C.mp3", "C", "Land", "Band", 60000, null);
		Device.scan();
		AllMusicListActivity a = open(AllMusicListActivity.class);
		// The rows show C, B, A. Playing A puts it at index 2; deleting C leaves B, A, so the same
		// song must now sit at index 1 with total 2 and duration 180000.
		assertTrue(Host.texts(a), Host.texts(a).startsWith("全部音乐（3） | C | B | A |"));
		tap(a, "A");
		longPress(a, row(a, "C"), 3);
		ok();
		assertEquals("A", Host.playback.getName());
		assertEquals(180000, Host.playback.getDuration());
		assertEquals(1, Host.playback.getCurrentIndex());
		assertEquals(2, Host.playback.getTotalCnt());

		AlbumListActivity b = open(AlbumListActivity.class);
		tap(b, "Sea");
		TrackListActivity t = Host.follow();
		// The album's track list shows the same shift: Sea holds B then A, and deleting B while A
		// plays leaves one song.
		assertEquals("Sea（2） | B | A |", Host.texts(t));
		tap(t, "A");
		longPress(t, row(t, "B"), 3);
		ok();
		MediaPlayBackActivity p = open(MediaPlayBackActivity.class);
		// 180000 ms renders as 03:00, and 1/1 is index and total after the delete.
		assertTrue(Host.texts(p), Host.texts(p).contains("A  Band | 00:00 | 03:00 | 1/1"));
		assertEquals(180000, Host.playback.getDuration());
	}

	@Test
	public void menuAddsMusicPlaysAllAndDeletesAll() throws Exception {
		AllMusicListActivity a = open(AllMusicListActivity.class);
		assertEquals("全部音乐（0） | 暂无歌曲 |", Host.texts(a));
		threeSongs();
		// Without the saved list file, the menu's search runs as it would on first use.
		new File(Config.musicData).delete(); // no list yet, as on first use

		menu(a, "添加音乐");
		assertEquals("正在搜索您SD卡上的音乐: ", Host.dialog());
		assertTrue(Host.waitFor(() -> "搜索完毕！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(Host.texts(a), Host.texts(a).startsWith("全部音乐（3） | "));

		shadowOf(list(a)).performItemClick(2);
		Host.idle(100);
		menu(a, "删除全部");
		assertEquals("删除: 确定要删除全部歌曲吗？", Host.dialog());
		ok();
		// Deleting all stops playback, empties the music folder and clears the count.
		assertFalse(Host.playback.isPlaying());
		assertEquals(0, Device.MUSIC.list().length);
		assertTrue(Host.texts(a).startsWith("全部音乐（0）"));
		assertFalse(read(Config.musicData).contains("SONG"));

		Device.song("Lake.mp3", "Lake", "Water", "Band", 60000, null);
		menu(a, "添加音乐");
		// A second search after delete-all must find the newly written song.
		assertTrue(Host.waitFor(() -> Host.texts(a).startsWith("全部音乐（1） | Lake"), 10000));
		tap(a, "Lake");
		assertEquals("Lake", Host.playback.getName());

		menu(a, "全部播放");
		// Play-all finishes the list and goes to the playback screen, as Back does.
		assertTrue(a.isFinishing());
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("AllMusicListActivity", PreferenceUtil.getLastActivity(a));
	}

	/** The playing song on the last row leaves the card outside the app; after a rescan the next song is marked. */
	@Test
	public void aTrackChangeAfterARescanWithoutThePlayingSongMarksTheNewRow() throws Exception {
		threeSongs();
		Device.scan();
		AllMusicListActivity a = open(AllMusicListActivity.class);
		int last = list(a).getCount() - 1;
		String gone = (String) list(a).getItemAtPosition(last);
		tap(a, gone);
		// The playing song is removed from the card behind the app's back, so the rescan drops its
		// row.
		new File(Device.MUSIC, gone + ".mp3").delete();
		menu(a, "添加音乐");
		assertTrue(Host.waitFor(() -> Host.texts(a).startsWith("全部音乐（2） | "), 10000));
		Host.playback.prev();
		Host.idle(100);
		// After the track change the new current song's row, found by name, must carry the play
		// icon.
		assertEquals(R.drawable.list_item_play_normal, stateIcon(a, row(a, Host.playback.getName())));
	}

	@Test
	public void cancelDuringTheWalkKeepsTheOldList() throws Exception {
		threeSongs();
		Device.scan();
		String before = read(Config.musicData);
		File many = new File(Device.MUSIC, "many");
		many.mkdirs();
		// 5000 empty files make the card walk long enough to cancel midway.
		for (int i = 0; i < 5000; i++) new File(many, i + ".mp3").createNewFile(); // a walk that takes a while
		AllMusicListActivity a = open(AllMusicListActivity.class);
		menu(a, "添加音乐");
		// Waiting until more than 100 files are counted makes the cancel land during the walk, not
		// before it.
		assertTrue(Host.waitFor(() -> FileUtil.searchCount > 100, 10000)); // this search's walk is under way
		// The dialog's texts are read before the cancel closes it.
		String counts = Host.texts(dialog());
		ok(); // cancel
		// Host.running matches every thread's frames by class-name prefix, so inner classes of
		// FileUtil count too.
		assertTrue(Host.waitFor(() -> !Host.running(FileUtil.class), 20000));
		// One second of looper time lets anything the search posted reach the main thread before
		// the checks.
		Host.idle(1000);
		assertTrue(counts, counts.matches(".* \\| 共找到： \\| \\d+首 \\| 已搜索： \\| \\d+首 \\| .*"));
		// A cancelled search leaves the saved list byte for byte as it was and shows no finish
		// toast.
		assertEquals(before, read(Config.musicData));
		assertFalse("搜索完毕！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Host.texts(a), Host.texts(a).startsWith("全部音乐（3） | "));
	}
}
