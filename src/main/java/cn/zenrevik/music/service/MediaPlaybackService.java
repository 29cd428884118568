/*
 * Plays the current playlist in the background with one MediaPlayer. The position is kept in the
 * static currentIndex and saved through PreferenceUtil after each move. Clients bind through
 * LocalBinder and call start, next, prev, pause or playShuffle. Track completion goes through a
 * Handler that picks what plays next from the stored play mode. State changes are announced as
 * broadcasts. The service also listens for list updates, deletion of the current track, incoming
 * SMS and call state: it pauses for calls and fades back in afterwards. A source that fails to
 * prepare is deleted and skipped.
 */
package cn.zenrevik.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * 音乐播放后台服务
 * </p>
 */
public class MediaPlaybackService extends Service {

	/**
	 * Broadcast actions for clients. UPDATE_LIST and DELETE_CURRENT are also registered by this
	 * service's own receiver, so any sender of them drives playback here.
	 */
	public static final String META_CHANGED = "cn.zenrevik.music.service.MediaPlaybackService.metachanged";
	public static final String PAUSE_PLAY_TOGGLE = "cn.zenrevik.music.service.MediaPlaybackService.pauseplaytoggle";
	public static final String PLAYER_PREPARE_END = "cn.zenrevik.music.service.MediaPlaybackService.prepared";
	public static final String UPDATE_LIST = "cn.zenrevik.music.service.MediaPlaybackService.updatelist";
	public static final String DELETE_CURRENT = "cn.zenrevik.music.service.MediaPlaybackService.deletecurrent";
	public static final String PLAY_COMPLETED = "cn.zenrevik.music.service.MediaPlaybackService.playcompleted";
	public static final String EMPTY_LIST = "cn.zenrevik.music.service.MediaPlaybackService.emptylist";

	/**
	 * Only stored and returned by the getter and setter at the end of the class.
	 */
	private long lastShakeTime = 0L;

	private final IBinder mBinder = new LocalBinder();
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Static, so musicList and currentIndex are shared across service instances and keep their
	 * values after onDestroy.
	 */
	private static List<Music> musicList;					// 播放列表
	/**
	 * Indices already played in the current shuffle cycle. The last entry is where a shuffle
	 * "prev" returns to.
	 */
	private List<Integer> shuffleIndexList;					// 随机播放序号列表
	private static int currentIndex;						// 当前index

	
	/**
	 * Handler message codes: TRACK_ENDED comes from the completion listener, FADEIN from the call
	 * listener and from FADEIN itself.
	 */
	private static final int TRACK_ENDED = 1;
	private static final int FADEIN = 2;
	private static final String LOGV = "MEDIA PLAYBACK SERVICE";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOGV, "Service onCreate");
		mMediaPlayer = new MediaPlayer();
		// The saved index may be past the end of the list loaded next; prepare checks the range
		// before using it.
		currentIndex = PreferenceUtil.getLastPlayIndex(this);
		Log.v(LOGV, "currentIndex:" + currentIndex);
		musicList = MusicUtil.getCurrentPlaylist();
		shuffleIndexList = new ArrayList<Integer>();
		mMediaPlayer.setOnPreparedListener(mPrepareListener);
		mMediaPlayer.setOnCompletionListener(mCompleteListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_LIST);
		filter.addAction(DELETE_CURRENT);
		// The SMS action is registered in the same receiver, so an incoming message pauses
		// playback.
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(playerEvtReceiver, filter);

		// 监听电话状态
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(LOGV, "service onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.v(LOGV, "service onDestroy");
		unregisterReceiver(playerEvtReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		// Drops pending FADEIN or TRACK_ENDED messages so none of them reaches the player after
		// release.
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(LOGV, "service rebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(LOGV, "service unbind");
		return super.onUnbind(intent);
	}

	/**
	 * The mode is read from preferences on every call, so a change takes effect at the next track
	 * decision.
	 */
	private int getPlayMode(Context context) {
		return PreferenceUtil.getPlayMode(this);
	}

	public class LocalBinder extends Binder {
		public MediaPlaybackService getService() {
			return MediaPlaybackService.this;
		}
	}

	/**
	 * Completion only posts TRACK_ENDED; the next-track choice is made in the Handler.
	 */
	MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mMediaplayerHandler.sendEmptyMessage(TRACK_ENDED);
		}
	};

	/**
	 * Saves the index once the player reports it is prepared, so a restart resumes at this track.
	 */
	MediaPlayer.OnPreparedListener mPrepareListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			broadcastEvent(PLAYER_PREPARE_END);
			PreferenceUtil.setLastPlayIndex(MediaPlaybackService.this, currentIndex);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	 /**
     * 处理曲目结束与音量淡入
     * 播放模式: 0 随机, 1 单曲循环, 2 列表循环, 3 播完当前曲目停止, 4 顺序播放到最后一首停止
     */
	private Handler mMediaplayerHandler = new Handler() {
		// Kept across messages, so each FADEIN step builds on the previous one.
		float mCurrentVolume = 1.0f;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADEIN:
				// When not playing, resume() continues the current track where it was paused.
				// Each 10 ms step then adds 0.01, so full volume takes about 100 steps, roughly
				// one second.
				if (!isPlaying()) {
					mCurrentVolume = 0f;
					mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
					resume();
					// a player that can't start (nothing prepared) is left at full volume
					if (isPlaying())
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					else
						mMediaPlayer.setVolume(1.0f, 1.0f);
				} else {
					mCurrentVolume += .01f;
					if (mCurrentVolume < 1.0f) {
						mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					} else {
						mCurrentVolume = 1.0f;
					}
					mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
				}
				break;
			case TRACK_ENDED:
				// With a missing or empty list, a finished track leads to nothing.
				if (musicList != null && musicList.size() > 0) {
					// start() re-prepares the track at the same index, so the seek to 0 is
					// followed by a fresh load of the same song.
					if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_CURRENT) {
						// 如果是单曲循环，seek to 0
						seek(0);
						start();
					} else if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_ALL) {
						// 如果是列表循环
						if (musicList.size() > currentIndex + 1) {
							// 如果不是最后一首曲目
							next();
						} else {
							// 如果是最后一首曲目
							currentIndex = 0;
							PreferenceUtil.setLastPlayIndex(
									MediaPlaybackService.this, currentIndex);
							// Example: 3 tracks, index 2 ends, and the index wraps to 0; start()
							// then prepares and plays the first track.
							start();
						}
					} else if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.NO_REPEAT_CURRENT) {
						// 播完当前曲目后停止
						stop();
						broadcastEvent(PLAY_COMPLETED);
					} else if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.NO_REPEAT_ALL) {
						// 顺序播放，最后一首后停止
						if (musicList.size() > currentIndex + 1) {
							// 如果不是最后一首曲目
							next();
						} else {
							// 如果是最后一首曲目
							stop();
							broadcastEvent(PLAY_COMPLETED);
						}
					} else if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.SHUFFLE) {
						// 随机播放
						Log.v(LOGV, "SHUFFLE");
						// Shuffle goes through playShuffle rather than next(), so the history list
						// is updated.
						playShuffle("next");
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设置资源路径
	 * 
	 * @param path
	 * @return
	 */
	private boolean setDataSource(String path) {
		// The player is reset before every new source so it can take a path whatever state it is
		// in. prepare() is synchronous and blocks until the file is loaded.
		boolean success = false;
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();

			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			mMediaPlayer.stop();
			success = false;
			// 删除无法播放的音乐文件
			FileUtil.deleteMusicFile(musicList.get(currentIndex));
			// music 表中删除此音乐
			MusicUtil.deleteMusic(musicList.get(currentIndex));
			// 更新 当前播放列表等
			MusicUtil.updateAllList();
			// The list is reloaded after the deletion, so it may now be shorter or empty.
			musicList = MusicUtil.getCurrentPlaylist();
			
			// 列表不空则播放下一曲并通知更新,否则通知列表为空
			if (musicList.size() > 0) {
				// the song after the removed one now stands at currentIndex
				currentIndex--;
				next();
				// the index goes with it, so that the receiver plays on from the song after
				sendBroadcast(new Intent(UPDATE_LIST).putExtra("curIndex", currentIndex));
				success = true;
			} else {
				broadcastEvent(EMPTY_LIST);
			}
		}
		// True either when the file prepared or when another track was moved to after a failure.
		return success;
	}

	public List<Music> getCurList() {
		return musicList;
	}

	/**
	 * 更新播放列表
	 */
	public void updateList(int index) {
		Log.v(LOGV, "Service updateList");
		musicList = null;
		musicList = MusicUtil.getCurrentPlaylist();
		// The new index is saved at once, so the service and the next launch agree on it.
		currentIndex = index;
		PreferenceUtil.setLastPlayIndex(this, currentIndex);
	}

	/**
	 * Reloads the playlist on every call, then prepares only when the index is in range. Example:
	 * 3 tracks and currentIndex 3 return false and nothing is loaded.
	 */
	public boolean prepare() {
		Log.v(LOGV, "service prepare");
		musicList = MusicUtil.getCurrentPlaylist();
		String source = "";
		boolean prepared = false;
		if (musicList.size() > 0 && currentIndex >= 0
				&& musicList.size() > currentIndex) {
			source = musicList.get(currentIndex).getSource();
			prepared = setDataSource(source);
		}
		return prepared;
	}

	/**
	 * A playing track is stopped and reset first. META_CHANGED is sent only when preparation
	 * succeeded.
	 */
	public void start() {
		Log.v(LOGV, "service start");
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		boolean suc = prepare();
		if (suc) {
			mMediaPlayer.start();
			broadcastEvent(META_CHANGED);
		}
		
	}

	public void stop() {
		Log.v(LOGV, "service stop");
		mMediaPlayer.stop();
	}

	/**
	 * Cancels any fade-in and restores full volume, so the next play does not start quiet.
	 */
	public void pause() {
		Log.v(LOGV, "service pause");
		// a pause ends a fade-in, at full volume for the next play
		mMediaplayerHandler.removeMessages(FADEIN);
		mMediaPlayer.setVolume(1.0f, 1.0f);
		mMediaPlayer.pause();
	}
	
	public void resume() {
		Log.v(LOGV, "service pause");
		mMediaPlayer.start();
	}

	/**
	 * Synchronized on the service, so calls from the handler and from clients run one at a time.
	 * Example: 3 tracks at index 2 wrap to 0 only in the two repeat modes; in the other modes
	 * nothing happens and the track plays on. Exceptions are printed and swallowed.
	 */
	public void next() {
		Log.v(LOGV, "service next");
		synchronized (this) {
			try {
				if (this.getPlayMode(MediaPlaybackService.this) == Config.PlayMode.SHUFFLE) {
					playShuffle("next");
				} else {
					if (musicList.size() > currentIndex + 1) {
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						currentIndex++;
						boolean suc = prepare();
						if (suc) {
							mMediaPlayer.start();
						}
						PreferenceUtil.setLastPlayIndex(this, currentIndex);
						System.out.println("cur index:"
								+ PreferenceUtil.getLastPlayIndex(this));

						broadcastEvent(META_CHANGED);
					} else if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_CURRENT
							|| getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_ALL) {
						currentIndex = 0;
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						boolean suc = prepare();
						if (suc) {
							mMediaPlayer.start();
						}
						PreferenceUtil.setLastPlayIndex(this, currentIndex);

						broadcastEvent(META_CHANGED);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * At index 0 the repeat modes wrap to the last track. In other modes the index stays 0 and the
	 * first track restarts. Exceptions are printed and swallowed.
	 */
	public void prev() {
		Log.v(LOGV, "service prev");
		synchronized (this) {
			try {
				if (this.getPlayMode(MediaPlaybackService.this) == Config.PlayMode.SHUFFLE) {
					playShuffle("prev");
				} else {
					if (currentIndex >= 0) {
						if (currentIndex == 0) {
							if (getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_CURRENT
									|| getPlayMode(MediaPlaybackService.this) == Config.PlayMode.REPEAT_ALL) {
								// 第一首的 前一首为 最后一首
								currentIndex = musicList.size() - 1;
							}
						} else {
							// 从第二首开始
							currentIndex--;

						}
						mMediaPlayer.stop();
						mMediaPlayer.reset();

						boolean suc = prepare();
						if (suc) {
							mMediaPlayer.start();
						}
						PreferenceUtil.setLastPlayIndex(this, currentIndex);

						broadcastEvent(META_CHANGED);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 随机播放
	 * 
	 * @param direction
	 *            next或prev
	 */
	public void playShuffle(String direction) {
		// Example: 3 tracks, history {0,1}, current 2. Adding 2 fills the history, so it is
		// cleared and any of 0 to 2 may come next. The list must not be empty, since
		// Random.nextInt rejects a bound of 0.
		if (direction.equals("next")){
			if (!shuffleIndexList.contains(currentIndex)) {
				shuffleIndexList.add(Integer.valueOf(currentIndex));
			}
			// Once the history holds as many entries as the list (or more, after the list shrank),
			// it is cleared so a new cycle starts. The track just played may then be picked again.
			if (musicList.size() <= shuffleIndexList.size()){
				shuffleIndexList.clear();
			}
			Random r = new Random();
			Integer randomIndex = 0;
			do {
				randomIndex = r.nextInt(musicList.size());
			} while (shuffleIndexList.contains(randomIndex));
			currentIndex = randomIndex;
		}else if (direction.equals("prev")){
			// The entry is read but not removed, so repeated "prev" calls keep returning to the
			// same track. An empty history replays the current index.
			if (shuffleIndexList.size() > 0){
				currentIndex = shuffleIndexList.get(shuffleIndexList.size()-1);
			}
		}

		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		boolean suc = prepare();
		if (suc) {
			mMediaPlayer.start();
		}
		PreferenceUtil.setLastPlayIndex(this, currentIndex);
		broadcastEvent(META_CHANGED);
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	public int getPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * The long position is cast to int for MediaPlayer, so it is in milliseconds.
	 */
	public long seek(long whereto) {
		mMediaPlayer.seekTo((int) whereto);
		return whereto;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Returns 0 both for a missing list and for an empty one.
	 */
	public int getTotalCnt() {
		if (musicList!=null && musicList.size() > 0) {
			return musicList.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns "" when the list is missing or empty, when the index is at or past the end, or when
	 * the author is null. getName below follows the same rule.
	 */
	public String getAuthor() {
		if (musicList != null && musicList.size() > 0
				&& musicList.size() > currentIndex) {
			Music music = musicList.get(currentIndex);
			if (music != null) {
				return (music.getAuthor() == null) ? "" : music.getAuthor();
			}
		}
		return "";
	}

	public String getName() {
		if (musicList != null && musicList.size() > 0
				&& musicList.size() > currentIndex) {
			Music music = musicList.get(currentIndex);
			if (music != null) {
				return (music.getName() == null) ? "" : music.getName();
			}
		}
		return "";
	}
	
	/**
	 * Returns null instead of "" under those conditions.
	 */
	public Music getCurrentMusic(){
		if (musicList != null && musicList.size() > 0
				&& musicList.size() > currentIndex) {
			return musicList.get(currentIndex);
		}
		return null;
	}

	private void broadcastEvent(String what) {
		Intent i = new Intent(what);
		sendBroadcast(i);
	}

	/**
	 * Runs on broadcasts from other components and from this service, since setDataSource itself
	 * sends UPDATE_LIST.
	 */
	protected BroadcastReceiver playerEvtReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(LOGV, "action :" + action);
			if (action.equals(UPDATE_LIST)) {
				// 更新 service 中playlist
				// media重新 start
				int index = 0;
				// Without extras the index defaults to 0, so playback restarts at the first track.
				if (intent.getExtras() != null) {
					index = intent.getExtras().getInt("curIndex");
				}
				updateList(index);
				start();

			} else if (action.equals(DELETE_CURRENT)) {
				// 确保stop 再更新
				stop();
				// If the deleted track was the last one, the index steps back. Example: 2 tracks
				// left and index 2 become index 1. With an empty list nothing plays.
				if (musicList.size() > 0) {
					if (currentIndex >= musicList.size()) {
						currentIndex = currentIndex - 1;
					}
					start();
				}
				// The in-memory list is written back to the current playlist file even when it is
				// empty.
				FileUtil.writeBack(musicList,Config.currentPlaylist);
			} else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				System.out
						.println("___________________________ SMS  RECEIVED");
				// The toggle broadcast lets clients show the paused state.
				if (isPlaying()) {
					pause();
					Intent i = new Intent(PAUSE_PLAY_TOGGLE);
					sendBroadcast(i);
				}
			}

		}
	};

	/**
	 * 挂断通话后继续播放
	 */
	private boolean mResumeAfterCall = false;
	/**
	 * RINGING pauses only when the ring volume is above 0, so a silent ring keeps the music going.
	 * The flag is ORed with its old value: after RINGING the player is paused, and OFFHOOK must
	 * not lose the fact that music was playing. IDLE resumes through FADEIN.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			System.out.println("state:" + state);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringvolume = audioManager
						.getStreamVolume(AudioManager.STREAM_RING);
				if (ringvolume > 0) {
					mResumeAfterCall = (isPlaying() || mResumeAfterCall)
							&& (currentIndex >= 0);
					pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// pause the music while a conversation is in progress
				mResumeAfterCall = (isPlaying() || mResumeAfterCall)
						&& (currentIndex >= 0);
				pause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// start playing again
				if (mResumeAfterCall) {
					// resume playback only if music was playing
					// when the call was answered
					mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
					// Resume goes through FADEIN, which continues the current track where the
					// call paused it, at volume 0. The flag is cleared so later idle states do
					// not resume playback.
					mResumeAfterCall = false;
				}
			}
		}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean messageWaiting) {
			System.out.println("message received");
			super.onMessageWaitingIndicatorChanged(messageWaiting);
		}
	};

	/**
	 * Plain accessors for lastShakeTime; this class does not read the value itself.
	 */
	public long getLastShakeTime() {
		return lastShakeTime;
	}

	public void setLastShakeTime(long lastShakeTime) {
		this.lastShakeTime = lastShakeTime;
	}

}
