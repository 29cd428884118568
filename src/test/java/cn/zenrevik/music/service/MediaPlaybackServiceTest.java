/*
 * Tests the playback service on its own, created through Robolectric over three 1000 ms songs and
 * driven by broadcasts, direct calls and looper time. playAt sets the play mode and sends
 * UPDATE_LIST with an index, playToEnd lets a song run out, and sent looks through the recorded
 * broadcasts for an action. The cases cover what each mode does at a song's end, shuffle, wrapping
 * on next and prev, unplayable and deleted songs, SMS and call interruptions with the fade-in,
 * release on destroy, and the stored index after a restart.
 */
package cn.zenrevik.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import cn.zenrevik.music.Device;
import cn.zenrevik.music.Host;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
	private Application app;
	private List<Music> songs;
	private MediaPlaybackService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.prepare();
		songs = Device.found(1000, "One", "Two", "Three");
		service = Robolectric.buildService(MediaPlaybackService.class).create().get();
	}

	private void playAt(int index, int mode) {
		PreferenceUtil.setPlayMode(app, mode);
		// UPDATE_LIST with curIndex starts playing that position of the current list.
		app.sendBroadcast(new Intent(MediaPlaybackService.UPDATE_LIST).putExtra("curIndex", index));
		Host.idle(0);
		assertTrue(service.isPlaying());
	}

	/** Lets the current song play to its end (each is 1 s long). */
	private void playToEnd() {
		Host.idle(1100);
	}

	private boolean sent(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void trackEndFollowsThePlayMode() {
		playAt(1, 1); // repeat one
		playToEnd();
		assertEquals(1, service.getCurrentIndex());
		assertTrue(service.isPlaying());

		playAt(1, 2); // repeat all: on, then wraps to the first
		playToEnd();
		assertEquals(2, service.getCurrentIndex());
		playToEnd();
		assertEquals(0, service.getCurrentIndex());
		assertTrue(service.isPlaying());

		playAt(0, 3); // stop after this one
		playToEnd();
		assertFalse(service.isPlaying());
		assertEquals(0, service.getCurrentIndex());
		assertTrue(sent(MediaPlaybackService.PLAY_COMPLETED));

		// Clears earlier broadcasts, so the PLAY_COMPLETED checks below see only those from mode
		// 4.
		shadowOf(app).clearBroadcastIntents();
		playAt(1, 4); // stop after the last
		playToEnd();
		assertEquals(2, service.getCurrentIndex());
		assertFalse(sent(MediaPlaybackService.PLAY_COMPLETED));
		playToEnd();
		assertFalse(service.isPlaying());
		assertTrue(sent(MediaPlaybackService.PLAY_COMPLETED));
	}

	@Test
	public void shufflePlaysEverySongOnceBeforeRepeating() {
		playAt(0, 0);
		Set<Integer> played = new HashSet<Integer>();
		played.add(service.getCurrentIndex());
		playToEnd();
		played.add(service.getCurrentIndex());
		playToEnd();
		played.add(service.getCurrentIndex());
		// Three different indexes after three songs means nothing repeated within one round.
		assertEquals(3, played.size());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAfterTheListShrankPlaysOn() throws Exception {
		playAt(0, 0);
		service.next();
		service.next(); // the history holds 0 and one other song
		String first = songs.get(0).getName();
		// Deletes the two songs other than the first, leaving one that shuffle must still choose.
		for (Music song : new ArrayList<Music>(songs.subList(1, 3)))
			MusicUtil.deleteMusic(song);
		MusicUtil.updateAllList();
		// next runs on a daemon thread joined for at most 5 s, so if next never returns the test
		// fails instead of hanging.
		Thread next = new Thread(service::next);
		next.setDaemon(true);
		next.start();
		next.join(5000);
		assertFalse("next() still drawing", next.isAlive());
		assertEquals(first, service.getName());
	}

	@Test
	public void nextAndPrevWrapOnlyWhenRepeating() {
		// Repeat all wraps both ways between 2 and 0, mode 4 keeps next on the last song, and mode
		// 3 keeps prev on the first while playing on.
		playAt(2, 2);
		service.next();
		assertEquals(0, service.getCurrentIndex());
		service.prev();
		assertEquals(2, service.getCurrentIndex());

		playAt(2, 4);
		service.next();
		assertEquals(2, service.getCurrentIndex());
		playAt(0, 3);
		service.prev();
		assertEquals(0, service.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnplayableSongIsRemovedAndTheNextPlays() {
		File broken = new File(songs.get(1).getSource());
		// With song 1 unplayable, next from 0 removes it from disk and from the list and plays
		// song 2, leaving two songs.
		Device.unplayable(broken);
		String after = songs.get(2).getName();
		playAt(0, 2);
		service.next();
		Host.idle(0); // the service's own UPDATE_LIST lands
		assertFalse(broken.exists());
		assertEquals(after, service.getName());
		assertTrue(service.isPlaying());
		assertEquals(2, service.getTotalCnt());
		assertEquals(2, MusicUtil.getAllMusicList().size());
		assertTrue(sent(MediaPlaybackService.UPDATE_LIST));
	}

	@Test
	public void anEmptiedListSendsEmptyList() throws Exception {
		// Starts again with a single unplayable song, so removing it empties the list.
		Device.prepare();
		Device.unplayable(new File(Device.found(1000, "Alone").get(0).getSource()));
		app.sendBroadcast(new Intent(MediaPlaybackService.UPDATE_LIST).putExtra("curIndex", 0));
		Host.idle(0);
		assertFalse(service.isPlaying());
		assertEquals(0, MusicUtil.getCurrentPlaylist().size());
		assertTrue(sent(MediaPlaybackService.EMPTY_LIST));
	}

	@Test
	public void smsAndCallsPauseAndTheEndOfACallResumes() throws Exception {
		playAt(0, 2);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		Host.idle(0);
		assertFalse(service.isPlaying());
		assertTrue(sent(MediaPlaybackService.PAUSE_PLAY_TOGGLE));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Resuming and playing for 300 ms sets the position that the later call pause must keep.
		service.resume();
		Host.idle(300);
		// A ringing call pauses playback only when the ring volume is above zero.
		audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(service.isPlaying()); // a silent ring lets the music play on
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Reads the private player by reflection so its shadow's volume and state can be checked.
		Field field = MediaPlaybackService.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(service));
		// After the call ends, play resumes at low volume and rises: below 0.1 after 20 ms and
		// above 0.3 after another 500 ms.
		Host.idle(20);
		assertTrue(service.isPlaying());
		assertTrue("resumed where the call paused it", service.getPosition() >= 300);
		assertTrue(player.getLeftVolume() < 0.1f);
		Host.idle(500); // fading in
		assertTrue(player.getLeftVolume() > 0.3f);
		// A pause during the fade-in still stops playback.
		service.pause(); // during the fade-in
		Host.idle(100);
		assertFalse(service.isPlaying());
	}

	@Test
	public void destroyReleasesThePlayerAndTheReceiver() throws Exception {
		playAt(0, 2);
		Field field = MediaPlaybackService.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(service));
		// Destroy ends the player and unregisters the service's receiver.
		service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver == service.playerEvtReceiver);
	}

	@Test
	public void deleteCurrentPlaysOnAndTheLastIndexSurvivesARestart() throws Exception {
		playAt(2, 2);
		// The broadcast is handled at the Host.idle(0) below, after the song has gone from disk
		// and from the lists, and playback moves to index 1.
		app.sendBroadcast(new Intent(MediaPlaybackService.DELETE_CURRENT));
		FileUtil.deleteMusicFile(songs.get(2));
		MusicUtil.deleteMusic(songs.get(2));
		MusicUtil.updateAllList();
		Host.idle(0);
		assertEquals(1, service.getCurrentIndex());
		assertEquals(songs.get(1).getName(), service.getName());
		assertTrue(service.isPlaying());

		// After a new process, a new service starts on the stored index 1.
		Device.newProcess();
		MediaPlaybackService restarted = Robolectric.buildService(MediaPlaybackService.class).create().get();
		assertEquals(1, restarted.getCurrentIndex());
		assertEquals(songs.get(1).getName(), restarted.getName());
	}
}
