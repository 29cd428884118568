/*
 * Robolectric tests of the player's lyrics: lyrics fetched from a local Server that each test
 * fills, a choice when several files match, no match, a server that stops answering, a UTF-8 file
 * beside the song, seeking by dragging the lyrics, and switching the lyrics view in portrait and
 * landscape. Each test adds songs, calls open() and then waits for the app's threads with soon or
 * playTo. It reads the shown lines as the TextViews inside the ScrollView's first child. A new
 * server is made before each test and closed after it.
 */
package cn.zenrevik.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.Server;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** J6: the player's lyrics, from the song's files or the server, shown in time with the song. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	private Server server;
	private MediaPlayBackActivity player;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		server = new Server();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Opens the player screen; every test adds its songs before calling this.
	 */
	private void open() throws Exception {
		Device.found(60000);
		player = Host.open(new Intent(RuntimeEnvironment.getApplication(), MediaPlayBackActivity.class));
	}

	/**
	 * The ScrollView's single child; each lyric line is one TextView in it.
	 */
	private LinearLayout lines() {
		return (LinearLayout) ((ScrollView) player.findViewById(R.id.play_lyrics_container)).getChildAt(0);
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lines().getChildCount(); i++)
			texts.add(((TextView) lines().getChildAt(i)).getText().toString());
		return texts;
	}

	/**
	 * "" when no line is shown yet, so the string checks inside soon simply fail until lines
	 * appear.
	 */
	private String first() {
		return lines().getChildCount() == 0 ? "" : texts().get(0);
	}

	/**
	 * A title tag, then `count` lines timed at i seconds and 500 ms; i = 3 gives "[00:03.50]text
	 * 3". The two-digit seconds field fits the counts used here, 30 and 40.
	 */
	private static String lrc(int count, String text) {
		StringBuilder sb = new StringBuilder("[ti:River Song]\n");
		for (int i = 0; i < count; i++)
			sb.append(String.format("[00:%02d.50]%s %d\n", i, text, i));
		return sb.toString();
	}

	/** Lets the app's threads work and time pass a second at a time (the results show 2 or 5 s late). */
	private static boolean soon(BooleanSupplier condition) throws InterruptedException {
		// At most 30 rounds; each sleeps 50 ms of real time for background threads and moves app
		// time on by 1000 ms. It returns the last check, so a false result means the condition
		// never held within 30 s of app time.
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			Host.idle(1000);
		}
		return condition.getAsBoolean();
	}

	/** Plays on until the song is at least at ms; returns the position. */
	private long playTo(long ms) {
		// Steps in 100 ms, so the returned position is at least ms and may go past it by part of a
		// step.
		while (Host.playback.getPosition() < ms)
			Host.idle(100);
		return Host.playback.getPosition();
	}

	@Test
	public void oneMatchOnTheServerIsSavedShownAndFollowsTheSong() throws Exception {
		// The server's file is GBK-encoded, and its path holds the song title.
		server.put("lyrics/River Song.lrc", lrc(30, "月亮代表我的心").getBytes("GBK"));
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		open();
		assertTrue(soon(() -> lines().getChildCount() == 30));
		assertEquals("月亮代表我的心 0", first());
		// The fetched lyrics are saved under the song file's base name.
		assertTrue(new File(Config.lyricsPath, "river.lrc").isFile());
		int blue = player.getResources().getColor(R.color.light_blue_lyrics);
		ScrollView container = player.findViewById(R.id.play_lyrics_container);
		int scrolled = -1;
		for (long at : new long[] { 5600, 15600 }) {
			long pos = playTo(at);
			Host.idle(20);
			int current = (int) ((pos - 500) / 1000);
			for (int i = 0; i < 30; i++)
				assertEquals("line " + i + " at " + pos, i == current ? 0xFFFFFFFF : blue,
						((TextView) lines().getChildAt(i)).getCurrentTextColor());
			// The scroll offset must grow from one checkpoint to the next as the highlight moves
			// down.
			assertTrue(container.getScrollY() > scrolled);
			scrolled = container.getScrollY();
		}
	}

	@Test
	public void severalMatchesOpenTheChoiceAndThePickIsFetched() throws Exception {
		server.put("lyrics/Hill Song.lrc", "[00:01.00]plain words\n".getBytes("GBK"));
		server.put("lyrics/Hill Song - Green Band.lrc", "[00:01.00]band words\n".getBytes("GBK"));
		Device.song("hill.mp3", "Hill Song", "Stone", "Green Band", 60000, null);
		open();

		assertTrue(soon(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.media_play_choose_lyrics), shadowOf(choice).getTitle());
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < choice.getListView().getAdapter().getCount(); i++)
			items.add(choice.getListView().getAdapter().getItem(i));
		// The choices are shown as "title - artist"; the file without an artist gives "Hill Song -
		// ". Picking item 0 must fetch and show that file's words and save them.
		assertEquals(List.of("Hill Song - Green Band", "Hill Song - "), items);
		shadowOf(choice).clickOnItem(0);

		assertTrue(soon(() -> first().equals("band words")));
		assertTrue(new File(Config.lyricsPath, "hill.lrc").isFile());
	}

	@Test
	public void noMatchSaysSoAndDownloadOffShowsTheFallback() throws Exception {
		Device.song("a.mp3", "Sky Song", "Air", "Blue Band", 60000, null);
		Device.song("b.mp3", "Sea Song", "Air", "Blue Band", 60000, null);
		open();
		String noLyrics = player.getString(R.string.media_play_no_lyrics);
		assertTrue(soon(() -> first().equals(noLyrics)));
		String firstSong = Host.playback.getCurrentMusic().getName();

		// With downloading off, the next song must show some other line (neither the fetching nor
		// the no-lyrics message), and nothing may be saved.
		PreferenceUtil.setIsDownloadLyricsEnable(player, false);
		player.findViewById(R.id.play_next_button).performClick();
		String fetching = player.getString(R.string.media_play_fetch_lyrics);
		assertTrue(soon(() -> !first().equals(fetching) && !first().equals(noLyrics) && !first().isEmpty()
				&& !Host.playback.getCurrentMusic().getName().equals(firstSong)));
		assertEquals(0, new File(Config.lyricsPath).list().length);
	}

	@Test
	public void aServerThatStopsAnsweringEndsInNoLyrics() throws Exception {
		// The server stops answering; the screen must still end on the no-lyrics message.
		server.stalls();
		Device.song("a.mp3", "Sky Song", "Air", "Blue Band", 60000, null);
		open();
		String noLyrics = player.getString(R.string.media_play_no_lyrics);
		assertTrue(Host.waitFor(() -> first().equals(noLyrics), 20000));
	}

	@Test
	public void utf8FileBesideTheSongIsReadRightAndParsedInTimeOrder() throws Exception {
		File song = Device.song("moon.mp3", "Moon", "Night", "Blue Band", 60000, null);
		// Tags, an offset, one line with two timestamps, an untimed line, a time without
		// hundredths and an empty text line.
		Files.write(new File(song.getParent(), "moon.lrc").toPath(), ("[ti:月亮代表我的心]\n[ar:Blue Band]\n"
				+ "[al:Night]\n[by:someone]\n[offset:500]\n[00:05.00][00:01.00]月亮代表我的心\n[00:03.00]你问我爱你有多深\n"
				+ "not a timed line\n[00:02.50]我的情也真\n[00:06]我的爱也真\n[00:04.00]\n").getBytes("UTF-8"));
		open();
		soon(() -> lines().getChildCount() > 1);
		// Lines are ordered by time (1.00, 2.50, 3.00, 4.00, 5.00, 6); the line with two
		// timestamps appears twice, the empty one stays, and the tags and the untimed line are
		// dropped.
		assertEquals(List.of("月亮代表我的心", "我的情也真", "你问我爱你有多深", "", "月亮代表我的心", "我的爱也真"), texts());
		// No open file descriptor of the process still points at the lyrics file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("still open", fd.getCanonicalPath().equals(new File(song.getParent(), "moon.lrc").getCanonicalPath()));
	}

	/** A finger drags the lyrics up by 400 pixels. */
	private void dragUp() {
		ScrollView container = player.findViewById(R.id.play_lyrics_container);
		long t = SystemClock.uptimeMillis();
		// Down at y = 400, then moves every 20 px up to y = 0, each timed 400 − y ms after the
		// start (y = 380 is 20 ms), and up at y = 0.
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int y = 380; y >= 0; y -= 20)
			container.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 0, 0));
		Host.idle(0);
	}

	@Test
	public void draggingTheNoLyricsLineLeavesTheSongWhereItIs() throws Exception {
		Device.song("a.mp3", "Sky Song", "Air", "Blue Band", 60000, null);
		open();
		assertTrue(soon(() -> first().equals(player.getString(R.string.media_play_no_lyrics))));
		long before = playTo(1000);
		dragUp();
		// Dragging the no-lyrics line must not seek; the 1000 ms margin allows for normal
		// playback.
		assertTrue(Host.playback.getPosition() < before + 1000);
	}

	@Test
	public void draggingTheLyricsSeeksToTheLineTime() throws Exception {
		File song = Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		Files.write(new File(song.getParent(), "river.lrc").toPath(), lrc(40, "line").getBytes("GBK"));
		open();
		assertTrue(soon(() -> lines().getChildCount() == 40));
		long before = playTo(1000);
		dragUp();
		long pos = Host.playback.getPosition();
		assertTrue("moved from " + before + " to " + pos, pos >= before + 2000);
		assertEquals(500, pos % 1000);
		Host.idle(20);
		assertEquals(0xFFFFFFFF, ((TextView) lines().getChildAt((int) (pos / 1000))).getCurrentTextColor());
	}

	@Test
	public void toggleInPortraitSlidesThePanelAwayAndHoldsTheWakeLock() throws Exception {
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		open();
		View panel = player.findViewById(R.id.play_controlPanel);
		player.findViewById(R.id.play_lyrics_button).performClick();
		// The 1500 ms idle lets the panel slide finish before its visibility is checked.
		Host.idle(1500);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// Back undoes the lyrics view instead of showing a dialog, and the wake lock is released.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(1500);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertFalse(lock.isHeld());
		assertNull(Host.dialog());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void toggleInLandscapeHidesTheControlsAndHoldsTheWakeLock() throws Exception {
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		open();
		int[] controls = { R.id.play_marquee_text, R.id.play_pic, R.id.play_progress, R.id.play_current_time,
				R.id.play_total_time, R.id.play_count, R.id.play_mode_button, R.id.play_volume_button };
		player.findViewById(R.id.play_lyrics_button).performClick();
		for (int id : controls)
			assertEquals(View.GONE, player.findViewById(id).getVisibility());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		player.findViewById(R.id.play_lyrics_button).performClick();
		for (int id : controls)
			assertEquals(View.VISIBLE, player.findViewById(id).getVisibility());
		assertFalse(lock.isHeld());
		assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
