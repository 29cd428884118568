/*
 * Robolectric tests of the default-playlist screen and its drag list. setUp puts three songs in
 * the library, adds the whole library to the default playlist and keeps that order in `order`.
 * Each test opens the screen and then acts on it with touch events (drag, hold, tap, long press,
 * menu). After each action it checks two things against an expected order built with moved: the
 * screen text, formatted by rows, and the stored playlist, read by names. Between actions the
 * tests let queued work run with Host.idle.
 */
package cn.zenrevik.music.activity;

import static cn.zenrevik.music.activity.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J13 Default playlist and its DragListView. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPlaylistActivityTest {
	/**
	 * The default playlist's order right after setUp, read back from MusicUtil, so the tests never
	 * assume which order the scan gave; every expected order is derived from it.
	 */
	private List<String> order;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		for (String name : new String[] { "River", "Hill", "Sky" })
			Device.song(name + ".mp3", name, "Album", "Band", 60000, null);
		Device.scan();
		// Puts all three scanned songs in the default playlist, so each test starts with three
		// rows.
		MusicUtil.addMusicListToDefaultPlaylist(MusicUtil.getAllMusicList());
		order = names();
	}

	/**
	 * Reads the model, not the screen, so an assertion on it shows that a change was stored and
	 * not just drawn.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Music m : MusicUtil.getDefaultPlaylist()) names.add(m.getName());
		return names;
	}

	/**
	 * Builds the string Host.texts should return: title with the count, then a "0"-prefixed number
	 * and the name for each row, all joined by " | " and trimmed. For example ["A", "B"] gives
	 * "默认播放列表（2） | 01 | A | 02 | B |". The zero prefix gives two digits only up to nine rows.
	 */
	private static String rows(List<String> names) {
		StringBuilder sb = new StringBuilder("默认播放列表（" + names.size() + "） | ");
		for (int i = 0; i < names.size(); i++) sb.append("0" + (i + 1)).append(" | ").append(names.get(i)).append(" | ");
		return sb.toString().trim();
	}

	/** The center of the view, in the window. */
	private static float[] at(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Adds half the size to the window position; a 200×50 view at (0, 100) gives (100, 125).
		return new float[] { xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f };
	}

	/** A finger down on the view, moved in steps to (x, y), and lifted there. */
	private static void drag(Activity a, View from, float x, float y) {
		// Starts at the center of `from`, which for a drag-icon view is where the finger grabs the
		// row.
		float[] p = at(from);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// Four moves at 20 ms intervals, each a quarter further along the straight line, so the
		// finger passes through intermediate points instead of jumping; at i = 2 it is halfway.
		for (int i = 1; i <= 4; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					p[0] + (x - p[0]) * i / 4, p[1] + (y - p[1]) * i / 4, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the work the drop posted before the test reads the list or the playlist.
		Host.idle(100);
	}

	/**
	 * Uses the child index directly as the row, so it assumes the list is scrolled to the top
	 * (first visible position 0), unlike ListScreens.hold, which subtracts it.
	 */
	private static View icon(Activity a, int row) {
		return list(a).getChildAt(row).findViewById(R.id.list_row_drag_icon);
	}

	private static float[] rowAt(Activity a, int row) {
		return at(list(a).getChildAt(row));
	}

	/**
	 * Works on a copy: remove(from), then insert at `to` in the shortened list. [A, B, C] with 0 →
	 * 2 gives [B, C, A].
	 */
	private static List<String> moved(List<String> names, int from, int to) {
		List<String> m = new ArrayList<String>(names);
		m.add(to, m.remove(from));
		return m;
	}

	@Test
	public void dragMovesRowsTapPlaysLongPressRemovesAndMenuClears() throws Exception {
		Activity d = open(DefaultPlaylistActivity.class);
		assertEquals(rows(order), Host.texts(d));

		// Drags row 0 by its icon onto the center of row 2, which should put the first song last.
		drag(d, icon(d, 0), rowAt(d, 2)[0], rowAt(d, 2)[1]);
		List<String> expected = moved(order, 0, 2);
		assertEquals(rows(expected), Host.texts(d));
		assertEquals(expected, names());
		// The saved file must list the three names in the new order; each name's first position in
		// the file must come before the next name's.
		String saved = read(Config.defaultPlaylist);
		assertTrue(saved, saved.indexOf(expected.get(0)) < saved.indexOf(expected.get(1))
				&& saved.indexOf(expected.get(1)) < saved.indexOf(expected.get(2)));

		// Switches to landscape and sends the configuration change; the panel turning vertical
		// shows the new layout is in use, and the drag after it checks that the list still
		// reorders.
		RuntimeEnvironment.setQualifiers("+land");
		Host.controller(d).configurationChange(new Configuration(d.getResources().getConfiguration()));
		Host.idle(100);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) d.findViewById(R.id.list_buttonPanel)).getOrientation());
		drag(d, icon(d, 2), rowAt(d, 0)[0], rowAt(d, 0)[1]);
		// The last row goes back to the front, so [B, C, A] becomes [A, B, C].
		expected = moved(expected, 2, 0);
		assertEquals(rows(expected), Host.texts(d));
		assertEquals(expected, names());

		// Tapping row 1 plays that song, and the current playlist becomes the whole default
		// playlist in its shown order.
		tap(d, expected.get(1));
		assertEquals(expected.get(1), Host.playback.getName());
		assertEquals(expected, Arrays.asList(MusicUtil.getCurrentPlaylist().get(0).getName(),
				MusicUtil.getCurrentPlaylist().get(1).getName(), MusicUtil.getCurrentPlaylist().get(2).getName()));
		assertEquals("点击左侧按钮进入播放场景", ShadowToast.getTextOfLatestToast());
		// A hold past the long-press time on row 0 must not also count as a tap, so the song from
		// the tap must still be the one playing.
		hold(d, 0);
		assertEquals("no tap follows the long press", expected.get(1), Host.playback.getName());

		// Dialog item 2 for row 0 takes the song out of the playlist, while all three files stay
		// in the library.
		longPress(d, 0, 2);
		expected.remove(0);
		assertEquals(rows(expected), Host.texts(d));
		assertEquals(expected, names());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue("the song stays in the library", Device.MUSIC.list().length == 3);

		// Clearing empties the screen and the saved list, but the current playlist keeps its three
		// songs.
		menu(d, "清空列表");
		assertEquals("默认播放列表（0） |", Host.texts(d));
		assertFalse(read(Config.defaultPlaylist).contains("SONG"));
		assertEquals("the current playlist plays on", 3, Host.playback.getTotalCnt());
	}

	@Test
	public void onlyTheDragIconDragsAndADropBelowTheRowsMovesToTheEnd() throws Exception {
		Activity d = open(DefaultPlaylistActivity.class);
		// The row's text, not its icon: a drag started there must neither reorder the rows nor
		// start playback.
		View text0 = list(d).getChildAt(0).findViewById(R.id.list_row_drag_text);
		drag(d, text0, rowAt(d, 2)[0], rowAt(d, 2)[1]);
		assertEquals(order, names());
		assertFalse("a drag is no tap", Host.playback.isPlaying());

		// A drop on the icon's own center leaves the order unchanged.
		drag(d, icon(d, 1), at(icon(d, 1))[0], at(icon(d, 1))[1]);
		assertEquals("dropped on its own row", order, names());

		// A point 5 px above the list's bottom edge (center plus half the height, less 5), which
		// lies below the last row; dropping row 0 there moves it to the end, as moved(order, 0, 2)
		// gives.
		float[] bottom = at(list(d));
		bottom[1] += list(d).getHeight() / 2f - 5;
		drag(d, icon(d, 0), bottom[0], bottom[1]);
		assertEquals(moved(order, 0, 2), names());
		assertEquals(rows(moved(order, 0, 2)), Host.texts(d));

		// Dialog item 0 plays the song: the screen finishes, the player opens and this screen is
		// recorded as the last one.
		longPress(d, 0, 0);
		assertTrue(d.isFinishing());
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("DefaultPlaylistActivity", PreferenceUtil.getLastActivity(d));
	}
}
