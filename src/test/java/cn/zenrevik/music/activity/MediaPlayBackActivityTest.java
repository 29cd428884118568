/*
 * Drives the playback screen through Robolectric against songs, files and preferences set up by
 * Device, with Host opening screens, advancing the main looper by a number of milliseconds and
 * waiting on background work. The tests cover the first-run search for music and its cancellation,
 * the playing song's display and controls, the volume bar and play-mode cycle, the back and menu
 * exits, a service that cannot be bound, shake-to-skip, an SMS pause and deleting the playing
 * song. Each test starts from Device.prepare in setUp. Most tests use the helpers player, text and
 * choose, which expect the screen, view or dialog they act on to be showing already.
 */
package cn.zenrevik.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.extend.VerticalSeekBar;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.service.UpgradeService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayBackActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The shadow of this application is where the tests read started activities, stopped
		// services, toasts and notifications.
		app = RuntimeEnvironment.getApplication();
		Device.prepare();
	}

	private MediaPlayBackActivity player() throws Exception {
		// Opening the screen and then letting 100 ms of looper time pass means the work the screen
		// posts just after it starts has run before any assertion.
		MediaPlayBackActivity player = Host.open(new Intent(app, MediaPlayBackActivity.class));
		Host.idle(100);
		return player;
	}

	private static String text(MediaPlayBackActivity a, int id) {
		// The view must be a TextView or a subclass, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void choose(int which) {
		// Answers the most recent alert dialog, so the dialog meant must be the last one shown: a
		// non-negative which first clicks that list item, -1 skips the list, and then the positive
		// button is pressed and the looper runs its due tasks.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (which >= 0) shadowOf(d).clickOnItem(which);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
	}

	@Test
	public void firstRunSearchFindsTheSongsAndOpensAllMusic() throws Exception {
		// Two songs, one of them under a ringtone folder that the search is expected to leave out.
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		Device.song("ringtone/bell.mp3", "Bell", "", "", 1000, null);
		new File(Config.plPath).mkdirs();
		player();
		// The first dialog shows the alertDialog_content message, and choose(-1) accepts it with
		// its positive button.
		assertEquals(app.getString(R.string.alertDialog_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		choose(-1);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		// 1000 ms covers the one-second delay before the search starts, and the wait of up to 10 s
		// covers the search itself until it opens the next screen.
		Host.idle(1000);
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		// the counts and path as the last 100 ms update left them
		assertTrue(((TextView) search.findViewById(R.id.dialog_found_music_count)).getText().toString().matches("\\d+首"));
		// The toast and the started AllMusicListActivity are the two outward signs that the search
		// finished.
		assertEquals("搜索完毕！", ShadowToast.getTextOfLatestToast());
		assertEquals(AllMusicListActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		List<Music> all = MusicUtil.getAllMusicList();
		assertEquals(1, all.size()); // the ringtone folder is skipped
		assertEquals("River Song", all.get(0).getName());
		assertEquals("Blue Band", all.get(0).getAuthor());
		assertEquals("Water", all.get(0).getAlbum());
		// A finished search leaves no backup of the music data file.
		assertFalse(new File(Config.musicData + ".bak").exists());
	}

	@Test
	public void cancellingTheSearchPutsTheOldListBack() throws Exception {
		new File(Config.plPath).mkdirs();
		player();
		// The music data file's bytes before the search, to compare with after the cancel.
		byte[] before = Files.readAllBytes(new File(Config.musicData).toPath());
		CountDownLatch mediaStore = new CountDownLatch(1);
		// Gives the media store a cursor whose getCount blocks on the latch, so the search stays
		// in progress until the test counts it down.
		shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new RoboCursor() {
			@Override
			public int getCount() {
				try {
					mediaStore.await(); // a slow media store holds the search here
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return 0;
			}
		});
		choose(-1);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		Host.idle(1000); // the search backs the list up and starts
		// The backup exists once the search has started; the data file is then overwritten so the
		// test can tell whether the cancel restores the backed-up content.
		assertTrue(new File(Config.musicData + ".bak").exists());
		Files.write(new File(Config.musicData).toPath(), "changed".getBytes());

		// The search dialog's positive button cancels it while the search is still blocked inside
		// getCount.
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertFalse(search.isShowing());
		assertTrue(Arrays.equals(before, Files.readAllBytes(new File(Config.musicData).toPath())));
		assertFalse(new File(Config.musicData + ".bak").exists());
		// Releases the blocked search thread and gives it up to 5 s to finish, without asserting
		// the result, so it does not run on into the next test.
		mediaStore.countDown();
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
	}

	/** A cancel before the search starts (it starts 1 s after the dialog opens), in both screens. */
	@Test
	public void anEarlyCancelStopsTheSearch() throws Exception {
		Device.song("river.mp3", "River Song", "Water", "Blue Band", 60000, null);
		new File(Config.plPath).mkdirs();
		player();
		choose(-1);
		choose(-1); // cancel
		// Repeats the early cancel from the all-music list, where menu item 1 starts adding music
		// and a single choose(-1) is the cancel.
		AllMusicListActivity all = Host.open(new Intent(app, AllMusicListActivity.class));
		all.onOptionsItemSelected(new RoboMenuItem(1)); // add music
		choose(-1); // cancel
		// 2000 ms is past the one-second start delay, so a search that had not been stopped would
		// have begun by now.
		Host.idle(2000);
		// No FileUtil work still running, no toast and an empty music list together show that
		// neither search ran.
		assertFalse(Host.running(cn.zenrevik.music.util.FileUtil.class));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(0, MusicUtil.getAllMusicList().size());
		assertFalse(new File(Config.musicData + ".bak").exists());
	}

	@Test
	public void showsThePlayingSongAndItsControlsWork() throws Exception {
		// Three songs of 60000 ms each, so the total time reads 01:00.
		List<Music> songs = Device.found(60000, "One", "Two", "Three");
		MediaPlayBackActivity player = player();
		MediaPlaybackService service = Host.playback;
		assertTrue(service.isPlaying());
		// The marquee joins the name and author with two spaces, and the count is the one-based
		// position over the list size.
		assertEquals(songs.get(0).getName() + "  " + songs.get(0).getAuthor(), text(player, R.id.play_marquee_text));
		assertEquals("1/3", text(player, R.id.play_count));
		assertEquals("01:00", text(player, R.id.play_total_time));
		// Two seconds of looper time move the player forward two seconds, and the current-time
		// label follows.
		Host.idle(2000);
		assertEquals("00:02", text(player, R.id.play_current_time));
		assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());

		// The pause button, the space key and the D-pad center key each toggle playback.
		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(service.isPlaying());
		key(player, KeyEvent.KEYCODE_SPACE);
		assertTrue(service.isPlaying());
		key(player, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(service.isPlaying());

		player.findViewById(R.id.play_next_button).performClick();
		// 600 ms lets the service change songs and the screen refresh its count.
		Host.idle(600);
		assertEquals("2/3", text(player, R.id.play_count));
		assertEquals(songs.get(1).getName(), service.getName());
		player.findViewById(R.id.play_prev_button).performClick();
		Host.idle(600);
		assertEquals("1/3", text(player, R.id.play_count));

		SeekBar progress = player.findViewById(R.id.play_progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(progress).getOnSeekBarChangeListener();
		// The listener is called by hand around setProgress, as a user drag would call it, so the
		// seek happens on stop-tracking; progress 500 landing at 30000 ms of a 60000 ms song,
		// within 200 ms, means 1000 on the bar stands for the song's end.
		drag.onStartTrackingTouch(progress);
		progress.setProgress(500);
		drag.onStopTrackingTouch(progress);
		Host.idle(0);
		assertEquals(30000, service.getPosition(), 200);

	}

	/** A key that no view on the screen takes goes to the activity. */
	private static void key(MediaPlayBackActivity player, int code) {
		// Calls onKeyDown directly rather than dispatching the event through the view tree.
		player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void volumeBarModeButtonAndListButton() throws Exception {
		Device.found(60000, "One", "Two");
		MediaPlayBackActivity player = player();
		View container = player.findViewById(R.id.play_volume_container);
		// The volume button shows the container that holds the vertical volume bar.
		player.findViewById(R.id.play_volume_button).performClick();
		assertEquals(View.VISIBLE, container.getVisibility());
		VerticalSeekBar bar = player.findViewById(R.id.play_volume_bar);
		long t = SystemClock.uptimeMillis();
		// A press and release at y 0 on the vertical bar must set the music stream to its maximum
		// volume.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 3100 ms with no touch hides the bar again.
		Host.idle(3100);
		assertEquals(View.INVISIBLE, container.getVisibility());

		String[] descriptions = { "随机播放", "单曲播放", "单曲循环", "顺序播放", "列表循环" };
		// From the default mode, each click moves on through 0, 3, 1, 4 and 2, the same numbers
		// MediaPlaybackServiceTest uses for shuffle, stop after one, repeat one, stop after the
		// last and repeat all.
		int[] modes = { 0, 3, 1, 4, 2 };
		for (int i = 0; i < 5; i++) {
			player.findViewById(R.id.play_mode_button).performClick();
			assertEquals(descriptions[i], text(player, R.id.play_mode_desc));
			assertEquals(modes[i], PreferenceUtil.getPlayMode(app));
		}
		// The mode description hides again 1100 ms after the last click.
		Host.idle(1100);
		assertEquals(View.INVISIBLE, player.findViewById(R.id.play_mode_desc).getVisibility());

		// The list button opens AllMusicListActivity by default, and once the last-activity
		// preference names HelpActivity it opens that screen.
		player.findViewById(R.id.play_list_button).performClick();
		assertEquals(AllMusicListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		PreferenceUtil.setLastActivity(app, "HelpActivity");
		player.findViewById(R.id.play_list_button).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// After the switch to landscape and the configuration change, the screen must still show
		// the count 1/2 and a visible progress bar.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<?> controller = Host.controller(player);
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		Host.idle(600);
		assertTrue(Host.texts(player).contains("1/2"));
		assertEquals(View.VISIBLE, player.findViewById(R.id.play_progress).getVisibility());
	}

	@Test
	public void backRunsInTheBackgroundOrExits() throws Exception {
		Device.found(60000, "One");
		MediaPlayBackActivity player = player();
		// Back opens a dialog whose list item 0 keeps playing in the background and item 1 exits.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		choose(0); // background
		assertTrue(player.isFinishing());
		// Lets the finishing screen's teardown run before playback and the process are checked.
		Host.follow();
		assertTrue(Host.playback.isPlaying());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A stored upgrade package path makes the exit open the installer, after which the path is
		// cleared.
		PreferenceUtil.setUpgradePath(app, Config.upgradePath + "/player-0.6.2.apk");
		player = player();
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		choose(1); // exit
		Host.follow();
		assertFalse(Host.playback.isPlaying());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Exiting also records that the first run is over.
		assertFalse(PreferenceUtil.getIsFirstTime(app));
		assertEquals(0, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
		// Drains the whole stopped-service queue, so both services are found whatever order they
		// were stopped in.
		List<String> stopped = new java.util.ArrayList<String>();
		Intent i;
		while ((i = shadowOf(app).getNextStoppedService()) != null) stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.contains(UpgradeService.class.getName()));
		assertTrue(stopped.contains(MediaPlaybackService.class.getName()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("", PreferenceUtil.getUpgradePath(app));
	}

	@Test
	public void menuExitEndsTheProcess() throws Exception {
		Device.found(60000, "One");
		MediaPlayBackActivity player = player();
		// Menu item 5 is Exit.
		shadowOf(player).clickMenuItem(5);
		Host.follow();
		assertFalse(Host.playback.isPlaying());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aServiceThatCannotBeBoundShowsTheErrorThatClosesTheScreen() throws Exception {
		Device.found(60000, "One");
		// With the playback service marked unbindable, the screen's bind fails and it shows the
		// start-error dialog.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
		MediaPlayBackActivity player = player();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.service_start_error_title), shadowOf(error).getTitle());
		assertEquals(app.getString(R.string.service_start_error_msg), shadowOf(error).getMessage());
		// The error dialog's positive button finishes the screen.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aShakeChangesTheSongOnceInTwoSeconds() throws Exception {
		List<Music> songs = Device.found(60000, "One", "Two", "Three");
		// The preference turns shake control on, and the accelerometer is added before the screen
		// opens so it is there to register with.
		PreferenceUtil.setIsSensorEnable(app, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MediaPlayBackActivity player = player();
		// A spike of -15 on the x axis moves to the next song.
		shake(sensors, accelerometer, -15);
		assertEquals(songs.get(1).getName(), Host.playback.getName());
		shake(sensors, accelerometer, 15); // too soon after the last one
		assertEquals(songs.get(1).getName(), Host.playback.getName());

		// Once the screen is destroyed its sensor listener is no longer registered.
		Host.controller(player).pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(player.sensorEventListener));
	}

	private static void shake(SensorManager sensors, Sensor sensor, float peak) {
		// Seven events with x, y and z values: a single spike of the given size on x between zero
		// samples.
		float[][] values = { { 0, 0 }, { peak, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		for (float[] v : values)
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { v[0], v[1], 0 }).build());
	}

	@Test
	public void ringtoneWithAnEmptyPlaylistSaysNothingPlays() throws Exception {
		MediaPlayBackActivity player = player();
		// With no songs, menu item 1, the ringtone item, only shows a toast.
		player.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("当前未播放歌曲，请先选择一首歌播放", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anSmsPausesAndThePauseButtonShowsIt() throws Exception {
		Device.found(60000, "One");
		MediaPlayBackActivity player = player();
		// An incoming SMS pauses playback, and the pause button switches to its play drawable.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		Host.idle(0);
		assertFalse(Host.playback.isPlaying());
		assertEquals(R.drawable.play_play_normal,
				shadowOf(((android.widget.ImageView) player.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deletingThePlayingSongRemovesItEverywhereAndPlaysOn() throws Exception {
		List<Music> songs = Device.found(60000, "One", "Two", "Three");
		Music first = songs.get(0);
		String other = songs.get(1).getName();
		File last = new File(songs.get(2).getSource());
		// The songs are also put in the default playlist, so the delete can be seen leaving the
		// all-music, current and default lists.
		MusicUtil.addMusicListToDefaultPlaylist(songs);
		MediaPlayBackActivity player = player();
		// Menu item 0 deletes the playing song once choose(-1) confirms it.
		player.onOptionsItemSelected(new RoboMenuItem(0));
		choose(-1);
		assertFalse(new File(first.getSource()).exists());
		assertEquals(2, MusicUtil.getAllMusicList().size());
		assertEquals(2, MusicUtil.getCurrentPlaylist().size());
		assertEquals(2, MusicUtil.getDefaultPlaylist().size());
		assertEquals(other, Host.playback.getName());
		assertTrue(Host.playback.isPlaying());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

		player.findViewById(R.id.play_next_button).performClick(); // the last song
		Host.idle(600);
		// With two songs left, deleting the last one leaves the other as the only song, still
		// playing, with the count 1/1.
		player.onOptionsItemSelected(new RoboMenuItem(0));
		choose(-1);
		Host.idle(600);
		assertFalse(last.exists());
		assertEquals(other, Host.playback.getName());
		assertTrue(Host.playback.isPlaying());
		assertEquals("1/1", text(player, R.id.play_count));
		assertTrue(text(player, R.id.play_marquee_text).startsWith(other));
	}
}
