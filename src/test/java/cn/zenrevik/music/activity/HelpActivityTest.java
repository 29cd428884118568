/*
 * Robolectric tests of the help screen and of what every screen with the bottom panel shares: the
 * panel buttons, and the settings and about items of the menu. PANEL and OPENS are parallel
 * arrays: button i should open screen OPENS[i]. screens() opens one of each panel screen, the
 * track list with the extras the album screen passes, and the loops check every screen against
 * both arrays.
 */
package cn.zenrevik.music.activity;

import static cn.zenrevik.music.activity.ListScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14 Help, and what every list screen shares: the bottom panel and J15 the settings (and about) of the menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	/**
	 * Same index in both arrays: the button at PANEL[i] should open OPENS[i].
	 */
	private static final int[] PANEL = { R.id.list_gotoplay, R.id.list_default, R.id.list_allmusic, R.id.list_artist,
			R.id.list_album, R.id.list_help };
	private static final Class<?>[] OPENS = { MediaPlayBackActivity.class, DefaultPlaylistActivity.class,
			AllMusicListActivity.class, ArtistListActivity.class, AlbumListActivity.class, HelpActivity.class };

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		// One song, so that the Water album used by the track list in screens() exists.
		Device.song("river.mp3", "River", "Water", "Blue", 60000, null);
		Device.scan();
	}

	/** Every screen with the panel; the track list as the album screen opens it. */
	private static Activity[] screens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The track list gets "from" and "name" extras, as the album screen would pass them.
		return new Activity[] { open(DefaultPlaylistActivity.class), open(AllMusicListActivity.class),
				open(ArtistListActivity.class), open(AlbumListActivity.class), open(HelpActivity.class),
				Host.open(new Intent(app, TrackListActivity.class).putExtra("from", "AlbumListActivity")
						.putExtra("name", "Water")) };
	}

	@Test
	public void showsTheHelpAndBackOpensThePlayer() throws Exception {
		Activity help = open(HelpActivity.class);
		String texts = Host.texts(help);
		assertTrue(texts, texts.startsWith("帮助 | 使用帮助") && texts.contains("拖动歌曲右侧的图标调整顺序"));
		// Back on the help screen finishes it, opens the player and records HelpActivity as the
		// last screen.
		back(help);
		assertTrue(help.isFinishing());
		assertEquals(MediaPlayBackActivity.class, next());
		assertEquals("HelpActivity", PreferenceUtil.getLastActivity(help));
	}

	@Test
	public void thePanelOfEveryScreenOpensEachOtherScreen() throws Exception {
		for (Activity screen : screens()) {
			for (int i = 0; i < PANEL.length; i++) {
				ImageView button = screen.findViewById(PANEL[i]);
				String where = screen.getLocalClassName() + " button " + i;
				// A screen's button for itself has no click listener. Each other button must open
				// its screen and finish the one it is on; next() takes exactly one started screen
				// off the queue for each click.
				if (OPENS[i] == screen.getClass()) {
					assertFalse(where, button.hasOnClickListeners());
					continue;
				}
				button.performClick();
				assertEquals(where, OPENS[i], next());
				assertTrue(where, screen.isFinishing());
			}
			// Nothing else was started, so each click started one screen and no more.
			assertEquals(screen.getLocalClassName(), null, next());
		}
	}

	@Test
	public void settingsOfEveryScreenAreSavedOnSaveOnlyAndAboutShows() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (Activity screen : screens()) {
			if (screen instanceof HelpActivity) continue; // the help screen has no menu
			// Read again for each screen, since the previous screen's run flipped two of them.
			boolean pic = PreferenceUtil.getIsDownloadPicEnable(app), lyrics = PreferenceUtil.getIsDownloadLyricsEnable(app),
					sensor = PreferenceUtil.getIsSensorEnable(app);
			String where = screen.getLocalClassName();
			menu(screen, "设置");
			AlertDialog d = dialog();
			assertEquals(where, "设置: ", Host.dialog());
			// Item 0 shows the picture setting and item 2 the sensor setting; item 1, the lyrics
			// setting, is never clicked.
			assertEquals(pic, d.getListView().isItemChecked(0));
			assertEquals(sensor, d.getListView().isItemChecked(2));
			shadowOf(d).clickOnItem(0);
			shadowOf(d).clickOnItem(2);
			// Toggling items and then pressing the negative button must change no stored value.
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(where, pic, PreferenceUtil.getIsDownloadPicEnable(app));
			assertEquals(where, sensor, PreferenceUtil.getIsSensorEnable(app));

			menu(screen, "设置");
			// dialog() gives the settings dialog just opened again; after the same two toggles, ok
			// saves them: the picture and sensor settings flip and the lyrics setting stays.
			shadowOf(dialog()).clickOnItem(0);
			shadowOf(dialog()).clickOnItem(2);
			ok();
			assertEquals(where, !pic, PreferenceUtil.getIsDownloadPicEnable(app));
			assertEquals(where, lyrics, PreferenceUtil.getIsDownloadLyricsEnable(app));
			assertEquals(where, !sensor, PreferenceUtil.getIsSensorEnable(app));

			menu(screen, "关于");
			assertTrue(where, Host.dialog().startsWith("关于: 音乐播放器"));
		}
	}
}
