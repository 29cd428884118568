/*
 * Runs the playback screen. It starts and binds MediaPlaybackService, mirrors the service's
 * broadcasts in the controls, and keeps a REFRESH message on mHandler re-posting itself so the
 * progress bar, time label and highlighted lyric line follow the playing position. Album art is
 * decoded on a Worker looper through AlbumArtHandler, which hands bitmaps back to mHandler on the
 * main thread. Lyrics are read from LRC text into a time-sorted vector whose indexes match the
 * TextView children of mLyricsView. The static killProcess flag is set by the exit paths and read
 * in onDestroy, which then stops both services, launches any pending install and kills the
 * process.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.extend.ShowLyricsAnimation;
import cn.zenrevik.music.extend.VerticalSeekBar;
import cn.zenrevik.music.extend.Worker;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.service.UpgradeService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MPE;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;
import cn.zenrevik.music.util.tools.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 播放音乐的页面，主要为各种事件处理。可显示mp3的封面，歌词，以及整个播放的控制情况
 */
public class MediaPlayBackActivity extends Activity{
	private final static String LOGV = "MEDIA PLAYBACK ACTIVITY";
	// 菜单选项
	private static final int DELETE = 0;
	/**
	 * Each menu value becomes an item ID in onCreateOptionsMenu and is matched in
	 * onOptionsItemSelected; onPrepareOptionsMenu retitles the item at position 4, which is
	 * UPGRADE because of the order the items are added in.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SETTING = 2;
	private static final int ABOUT = 3;
	private static final int UPGRADE = 4;
	/**
	 * QUIT is a mHandler message code, sent from onStart when bindService fails, so sharing the
	 * value 2 with SETTING does not matter: the two are read by different switches.
	 */
	private static final int QUIT = 2;
	private static final int EXIT = 5;
	// 消息类型
	private static final int REFRESH = 1;
    /**
     * GET_ALBUM_ART goes to mAlbumArtHandler on the worker looper; every other message code here
     * is handled by mHandler on the main thread.
     */
    private static final int GET_ALBUM_ART = 0;
    private static final int ALBUM_ART_DECODED = 3;
    private static final int SEARCH_MUSIC = 4;
    private static final int STOP_SEARCH_MUSIC = 5;
    private static final int SEARCH_SUCCESS = 6;
    private static final int HIDE_VOLUME_BAR = 7;
    private static final int HIDE_MODE_DESC = 8;
    /**
     * While the search dialog is open this message re-posts itself every 100 ms to copy FileUtil's
     * search counters into the dialog.
     */
    private static final int SEARCH_MUSIC_PROGRESS = 9;
	// 列表是否变化
    private static boolean isListChanged = false;
    // 通知管理
    private NotificationManager notificationManager; 
    /**
     * Set to true by the menu EXIT item, the "exit" choice in the back-key dialog and the "install
     * now" upgrade button; onStart clears it; onDestroy reads it to decide whether to stop the
     * services and kill the process.
     */
    private static boolean killProcess = false;
    
    /**
     * Fixed notification ID: onCreate cancels and re-posts under it, so repeated onCreate calls
     * leave a single notification, and onDestroy cancels it before killing the process.
     */
    private int pid = 99999;
    // 退出对话框的选项
    private static int choice = 0;
    /**
     * Filled from the "filename" extra of DOWNLOAD_COMPLETE; it is installed at once or stored
     * with setUpgradePath so onDestroy can install it at exit.
     */
    private static String upgradeFilePath = "";
    // 电源管理
    private PowerManager mPowerMan;
    /**
     * A fresh FULL_WAKE_LOCK is created each time lyricsToggle opens lyrics mode; it is released
     * when lyrics mode closes and in onStop.
     */
    private PowerManager.WakeLock wl;
    // 音量控制控件
    private RelativeLayout volumeContainer;
    // 控制面板控件
    private ImageView modeButton;
    private TextView modeDesc;
    private ImageView volumeButton;
    private TextView marqueeTextView;
    private ImageView picView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView musicCnt;
    private ImageView lyricsButton;
    private ImageView prevButton;
    private ImageView pauseButton;
    private ImageView nextButton;
    private ImageView listButton;
    private RelativeLayout controlLayout;
    // 音乐封面异步handler
    private AlbumArtHandler mAlbumArtHandler;
    private Worker mAlbumArtWorker;
    // 暂停标记
    private boolean paused = true;
    // 当前歌曲的时长、序列号
    private static int mDuration;
    /**
     * Both are set in updateTrackInfo. mDuration is in the same unit as getPosition and seek, and
     * the progress maths divides by it only after refreshActivity has checked it is above zero.
     */
    private static int mCurrentIndex;
    // 判断是否有方向键的标记
    private boolean mDeviceHasDpad;
    // 音乐递次标记
    private long mStartSeekPos = 0;
    // 是否前后控制音乐的标记
    private boolean mSeeking = false;
    // 上次seek的时间
    private long mLastSeekEventTime;
    
    // 设置音量控制条
    private AudioManager audioMan;
    
    // 查询专辑封面的线程
    private Thread albumThread;
    
    // 扫描音乐时弹出对话框
    private ProgressDialog pdialog;
    // 高级搜索对话框
    private AlertDialog searchBox;
    private TextView searchPath;		// 正在搜索的目录
    private TextView foundMusicCnt;		// 已经找到的音乐数量
    private TextView foundMusic;		// 已经找到的音乐文件名
    /**
     * Written by the search thread and read by that same thread to decide whether to post
     * SEARCH_SUCCESS.
     */
    boolean isSuccess = false;		// 标志是否成功
    private Thread searchThread;		// 搜索的线程
    /**
     * Checkbox states for the settings dialog: index 0 picture download, 1 lyrics download, 2
     * shake sensor. They are written to preferences only when the user saves.
     */
    private boolean [] result;

    /**
     * 方向常量已经预先定义好了 。1代表竖屏，2代表横屏
     */
    private int screenOrientation;
    
    // 漂浮歌词UI
    private Vector<ContentValues> mLyricsItems;
    /**
     * Header tags such as ti or ar, stored by processOption under the tag name without its
     * bracket.
     */
    private HashMap<String, String> mLyricsOptions;
    /**
     * Child i of this layout shows entry i of mLyricsItems; refreshLyrics and the touch listener
     * rely on this match. A single child means only the prompt text is showing.
     */
    private LinearLayout mLyricsView;
    private ScrollView lyricsContainerView;
    private RelativeLayout lyricsFlagWrapper;
    
    // 从网络查询歌词的UI
    private ArrayList<String> mLyricsList;			// 歌词列表
    /**
     * Parallel to mLyricsList: the path at an index belongs to the label at the same index, so a
     * click on dialog row n picks mLyricsPaths.get(n).
     */
    private ArrayList<String> mLyricsPaths;			// 歌词路径
    
    // 查询歌词线程
    private Thread lyricsThread;
    
    // 页面布局信息获取
    private static DisplayMetrics mDM;
    
    // 版本升级信息
    private boolean upgrading = false;		// 是否正在升级的标记
    
    // 获取服务
    private MediaPlaybackService mService = null;
    // 服务连接
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// 获得服务
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // The cast to LocalBinder only works because the service is bound inside the same
            // process.
            mService = ((MediaPlaybackService.LocalBinder)obj).getService();

            if(mService != null){
            	Log.v(LOGV, "mService connected.");
            	Log.v(LOGV, "isListChanged:" + isListChanged);
            	Log.v(LOGV, "isPlaying:" + mService.isPlaying());
            	
            	// 一定要播放音乐，否则提示列表为空
        		if(!mService.isPlaying())
        			mService.start();
        		
            	// 更新歌曲信息
            	updateTrackInfo();
            	// paused must be false before queueNextRefresh, which posts nothing while paused
            	// is true; this starts the refresh loop.
            	paused = false;
            	// refreshActivity returns 10, so the loop then runs roughly every 10 ms.
            	long next = refreshActivity();
            	// 发送一个延迟消息
                queueNextRefresh(next);
            }
        }
        
        // 服务断开
        public void onServiceDisconnected(ComponentName classname) {
            // Later code checks mService for null before most uses; onStop also clears it.
            mService = null;
        }
    };
    
    // 暂停播放音乐事件
    View.OnClickListener pauseToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Playback is toggled only when a current playlist with entries exists; otherwise
			// checkMusicExist may offer a storage search.
			if (null != MusicUtil.getCurrentPlaylist()
					&& MusicUtil.getCurrentPlaylist().size() > 0) {
				// 暂停播放音乐
				pauseOrPlay();
			}
			// 一个音乐都没有
			else {
				checkMusicExist();
			}
			Log.v(LOGV, "pauseToggle");
		}
    	
    };
    
    // 控制音乐下一首
    View.OnClickListener nextListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			next();
			Log.v(LOGV, "next");
		}
    	
    };
    
    // 控制播放上一首
    View.OnClickListener prevListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			prev();
			Log.v(LOGV, "prev");
		}
    	
    };
    
    // 切换漂浮歌词
    View.OnClickListener lyricsToggleListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// 显示歌词界面
			lyricsToggle();
		}
    	
    };
    
    // 音量容器
    private boolean volumeContainerShow = false;
    // 音量控制
    private View.OnClickListener volumeToggleListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.v(LOGV, "volume");
			// The first click shows the volume bar and arms a 3000 ms HIDE_VOLUME_BAR; a second
			// click hides it and drops that timer. Removing any pending message first keeps a
			// single hide timer.
			if(!volumeContainerShow){
				volumeContainer.setVisibility(View.VISIBLE);
				volumeButton.setImageResource(R.drawable.play_volume_press);
				volumeButton.bringToFront();
				volumeContainerShow = true;
				mHandler.removeMessages(HIDE_VOLUME_BAR);
				// 给handler发送消息，3秒后关闭音量控制条
				mHandler.sendEmptyMessageDelayed(HIDE_VOLUME_BAR, 3000);
			}
			else{
				volumeContainer.setVisibility(View.INVISIBLE);
				volumeButton.setImageResource(R.drawable.play_volume_normal);
				volumeContainerShow = false;
				// 移除消息
				mHandler.removeMessages(HIDE_VOLUME_BAR);
			}
		}
    	
    };
    
    // 播放模式控制
    View.OnClickListener modeChangeListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.v(LOGV, "mode");
			// 从共享偏好中取出当前的播放模式
			int mode = PreferenceUtil.getPlayMode(MediaPlayBackActivity.this);
			// Play modes cycle through five states: SHUFFLE, NO_REPEAT_CURRENT, REPEAT_CURRENT,
			// NO_REPEAT_ALL, REPEAT_ALL, then back to SHUFFLE. Each case shows the icon and label
			// of the new mode, matching what initModeButton draws. A mode outside these cases
			// changes nothing, but the label is still shown.
			switch(mode){
			case Config.PlayMode.SHUFFLE: 
				modeButton.setImageResource(R.drawable.play_mode_noreapeatcurrent_buttondrawable);
				modeDesc.setText("单曲播放");
				// 写入共享偏好
				PreferenceUtil.setPlayMode(MediaPlayBackActivity.this, Config.PlayMode.NO_REPEAT_CURRENT);
				break;
				
			case Config.PlayMode.REPEAT_CURRENT: 
				modeButton.setImageResource(R.drawable.play_mode_noreapeatall_buttondrawable);
				modeDesc.setText("顺序播放");
				PreferenceUtil.setPlayMode(MediaPlayBackActivity.this, Config.PlayMode.NO_REPEAT_ALL);
				break;
				
			case Config.PlayMode.REPEAT_ALL: 
				modeButton.setImageResource(R.drawable.play_mode_shuffle_buttondrawable);
				modeDesc.setText("随机播放");
				PreferenceUtil.setPlayMode(MediaPlayBackActivity.this, Config.PlayMode.SHUFFLE);
				break;
				
			case Config.PlayMode.NO_REPEAT_CURRENT:
				modeButton.setImageResource(R.drawable.play_mode_reapeatcurrent_buttondrawable);
				modeDesc.setText("单曲循环");
				PreferenceUtil.setPlayMode(MediaPlayBackActivity.this, Config.PlayMode.REPEAT_CURRENT);
				break;
				
			case Config.PlayMode.NO_REPEAT_ALL:
				modeButton.setImageResource(R.drawable.play_mode_reapeatall_buttondrawable);
				modeDesc.setText("列表循环");
				PreferenceUtil.setPlayMode(MediaPlayBackActivity.this, Config.PlayMode.REPEAT_ALL);
				break;
			}
			// The label shows for 1000 ms; clearing an earlier HIDE_MODE_DESC first makes quick
			// repeated clicks restart the full second.
			modeDesc.setVisibility(View.VISIBLE);
			mHandler.removeMessages(HIDE_MODE_DESC);
			mHandler.sendEmptyMessageDelayed(HIDE_MODE_DESC, 1000);
		}
    	
    };
    
    // 切换到上次查看的activity
    View.OnClickListener listActivityListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Any stored name that matches none of the branches falls back to
			// AllMusicListActivity, the same fallback icon initListButton picks.
			String lastActivity = PreferenceUtil.getLastActivity(MediaPlayBackActivity.this);
			Intent i = null;
			if(lastActivity.equals(Config.Activity.DefaultPlaylistActivity))
				i = new Intent(MediaPlayBackActivity.this, DefaultPlaylistActivity.class);
			else if(lastActivity.equals(Config.Activity.AllMusicListActivity))
				i = new Intent(MediaPlayBackActivity.this, AllMusicListActivity.class);
			else if(lastActivity.equals(Config.Activity.ArtistListActivity))
				i = new Intent(MediaPlayBackActivity.this, ArtistListActivity.class);
			else if(lastActivity.equals(Config.Activity.AlbumListActivity))
				i = new Intent(MediaPlayBackActivity.this, AlbumListActivity.class);
			else if(lastActivity.equals(Config.Activity.HelpActivity))
				i = new Intent(MediaPlayBackActivity.this, HelpActivity.class);
			else
				i = new Intent(MediaPlayBackActivity.this, AllMusicListActivity.class);
				
			MediaPlayBackActivity.this.startActivity(i);
		}
    	
    };
    
	// 设置播放进度
    private long mPosOverride = -1;
    // 触发进度条状态改变
    private boolean mFromTouch = false;
    /**
     * The bar runs from 0 to 1000 (set in initViews), so a progress value is a fraction of the
     * track in thousandths.
     */
    SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener(){

    	// 停止拖动进度条
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			System.out.println("stop track");
			// The cast to long comes before the multiply, so a 2,400,000 unit duration times a
			// progress of 1000 gives 2.4e9 without int overflow; at progress 500 of 180000 the
			// seek target is 90000.
			mPosOverride = (long) mDuration * progressBar.getProgress() / 1000;
			mService.seek(mPosOverride);
			// Back to -1 so refreshActivity reads the service position again instead of the
			// dragged value.
			mPosOverride = -1;
			mFromTouch = false;
		}

		// 开始拖动进度条
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			System.out.println("start track");
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		// 改变进度
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only real drags seek: the setProgress calls from refreshActivity arrive while
			// mFromTouch is false and return here.
			if (!mFromTouch) {
				return;
			}
			System.out.println("change track:" + progress);
			long now = SystemClock.elapsedRealtime();
			// Seeks at most once per 250 ms during a drag. onStartTrackingTouch resets the
			// timestamp to 0, so the first move seeks at once.
			if(now - mLastSeekEventTime > 250){
				mLastSeekEventTime = now;
				// While a drag is under way mPosOverride holds the target, so refreshActivity
				// shows that time rather than the service's position.
				mPosOverride = (long) mDuration * progress / 1000;
				mService.seek(mPosOverride);
			}
		}
    	
    };
    
    // 音量变化监听器
    SeekBar.OnSeekBarChangeListener volumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

		// 停止拖动进度条
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 当前音量
			System.out.println(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int curProgress, boolean fromUser) {
			// The hide timer is stopped while the user adjusts and re-armed for 3000 ms below, so
			// the bar stays up while in use.
			mHandler.removeMessages(HIDE_VOLUME_BAR);
			// 原来的音量
			int oldVolume = audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The seek bar max is the stream's max volume, so progress is a volume index. Going
			// from 5 to 8 makes three ADJUST_RAISE calls; setStreamVolume afterwards sets the
			// exact level either way.
			int cnt = Math.abs(curProgress - oldVolume);
			// 音量增大
			if(curProgress > oldVolume){
				for(int i = 0; i < cnt; i ++)
					audioMan.adjustVolume(AudioManager.ADJUST_RAISE, 0);
			}
			else{
				for(int i = 0; i < cnt; i ++)
					audioMan.adjustVolume(AudioManager.ADJUST_LOWER, 0);
			}
			mHandler.sendEmptyMessageDelayed(HIDE_VOLUME_BAR, 3000);
			// 设置音量条
			audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, curProgress, 0);
		}
    	
    };
    
    // 接收服务传达的事件
    protected BroadcastReceiver playerEvtReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// 准备完毕事件
    		if (action.equals(MediaPlaybackService.PLAYER_PREPARE_END)) {
    			Log.v(LOGV, "PLAYER_PREPARE_END");
                updateTrackInfo();
                // Restarts the refresh loop at once for the newly prepared track, provided paused
                // is false.
                queueNextRefresh(1);
            } 
            // 播放结束事件
    		else if (action.equals(MediaPlaybackService.PLAY_COMPLETED)) {
            	Log.v(LOGV, "PLAY_COMPLETED");
            	// 更新播放按钮
                pauseButton.setImageResource(R.drawable.play_play_buttondrawable);
                // 设置进度重置为0
                progressBar.setProgress(0);
                currentTimeView.setText("00:00");
                // Stops the refresh loop at the end of a track; PLAYER_PREPARE_END, pauseOrPlay,
                // prev or next start it again.
                mHandler.removeMessages(REFRESH);
            } 
    		// 歌曲变化事件
            else if (action.equals(MediaPlaybackService.META_CHANGED)) {
            	Log.v(LOGV, "META_CHANGED");
            	
            	setPauseButtonImage();
            }
            // 播放列表为空事件
            else if (action.equals(MediaPlaybackService.EMPTY_LIST)) {
            	Log.v(LOGV, "EMPTY_LIST");
            	// 跳转到所有音乐界面
            	Intent i = new Intent(MediaPlayBackActivity.this, AllMusicListActivity.class);
            	MediaPlayBackActivity.this.startActivity(i);
            	MediaPlayBackActivity.this.finish();
            }
            // 停止、开始、暂停歌曲事件
            else if(action.equals(MediaPlaybackService.PAUSE_PLAY_TOGGLE)){
            	// Uses the bound service directly. The receiver is registered in onStart and
            	// unregistered in onStop, the same span in which the binding is held.
            	if(mService.isPlaying()){
            		pauseButton.setImageResource(R.drawable.play_pause_normal);
            		pauseButton.invalidate();
            	}
            	else{
            		pauseButton.setImageResource(R.drawable.play_play_normal);
            		pauseButton.invalidate();
            	}
            }
        }
    };
    
    // 接收升级相关的事件
    protected BroadcastReceiver upgradeEvtReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // 是否需要升级
            if (action.equals(UpgradeService.NEED_UPGRADE)) {
            	Log.v(LOGV, "UpgradeService.NEED_UPGRADE");
            	// 弹对话框提示用户版本有更新
            	new AlertDialog.Builder(MediaPlayBackActivity.this)
            	.setTitle(R.string.alertDialog_title)
				.setMessage(R.string.upgrade_request)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						UIUtil.showToast(MediaPlayBackActivity.this, "正在获取升级文件，请稍候...", false);
						// 开始下载升级包
						Intent i = new Intent(UpgradeService.START_DOWNLOAD);
						sendBroadcast(i);
						// While upgrading is true the menu offers "cancel upgrade", and a
						// NO_NEED_UPGRADE reply shows the "already latest" dialog.
						upgrading = true;
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						upgrading = false;
					}
				}).show();
			}
            // 无需升级
            else if(action.equals(UpgradeService.NO_NEED_UPGRADE)){
            	Log.v(LOGV, "UpgradeService.NO_NEED_UPGRADE");
            	// 检测版本无更新之后，如果是正在升级，则提示已是最新版本
            	if(upgrading){
            		new AlertDialog.Builder(MediaPlayBackActivity.this)
                	.setTitle(R.string.alertDialog_title)
    				.setMessage("您当前使用的已经是最新版本，无须升级")
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						dialog.dismiss();
    					}
    				}).show();
            			
            		upgrading = false;
            	}
            }
            // 下载完毕
            else if(action.equals(UpgradeService.DOWNLOAD_COMPLETE)){
            	Log.v(LOGV, "UpgradeService.DOWNLOAD_COMPLETE");
            	upgrading = false;
            	// 弹出对话框，提示用户立即安装，还是关闭程序时安装
            	upgradeFilePath = intent.getExtras().getString("filename");
				new AlertDialog.Builder(MediaPlayBackActivity.this)
				.setTitle(R.string.alertDialog_title)
				.setMessage(R.string.upgrade_install)
				.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						System.out.println("upgrade kill process:" + killProcess);
						// The stored path is cleared before installing now, so onDestroy does not
						// start the installer a second time.
						PreferenceUtil.setUpgradePath(MediaPlayBackActivity.this, "");
						// 立即安装
						Intent i = new Intent(Intent.ACTION_VIEW);
						// 添加安装包
						i.setDataAndType(Uri.fromFile(new File(upgradeFilePath)), "application/vnd.android.package-archive");
						MediaPlayBackActivity.this.startActivity(i);
						notificationManager.cancel(android.os.Process.myPid());
						mService.stop();
						// 立即强行停止服务
						mService.stopSelfResult(android.os.Process.myPid());
						// 必须杀死进程
						killProcess = true;
						MediaPlayBackActivity.this.finish();
					}
				}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 关闭程序时再安装
						UIUtil.showToast(MediaPlayBackActivity.this, "该升级将在您关闭程序时再安装", true);
						// onDestroy installs this stored package when the app exits through a path
						// that sets killProcess.
						PreferenceUtil.setUpgradePath(MediaPlayBackActivity.this, upgradeFilePath);
					}
				}).show();
            }
            // 网络连接不上
            else if(action.equals(UpgradeService.NETWORK_ERROR)){
            	Log.v(LOGV, "UpgradeService.NETWORK_ERROR");
            	// A network error ends the upgrade state, so the menu shows "upgrade" again.
            	upgrading = false;
            	// 弹出对话框，提示网络错误
            	new AlertDialog.Builder(MediaPlayBackActivity.this)
            	.setTitle(R.string.alertDialog_title)
				.setMessage("网络不通，请稍后再试。")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
            }
		}
    };
    
    // 事件处理handler
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	// refresh
        	case REFRESH:
        		// Each REFRESH redraws the progress and re-posts itself with the delay
        		// refreshActivity returns.
        		long next = refreshActivity();
                queueNextRefresh(next);
        		break;
        		
        	// 服务启动失败
        	case QUIT:
        		// Not cancelable, so the only way out is the button, which finishes the activity.
        		new AlertDialog.Builder(MediaPlayBackActivity.this)
        			.setTitle(R.string.service_start_error_title)
        			.setMessage(R.string.service_start_error_msg)
        			.setPositiveButton(R.string.service_start_error_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MediaPlayBackActivity.this.finish();
						}
					})
					.setCancelable(false)
					.show();
        		break;
        		
        	// A null object means no usable local picture: the view is cleared and a network
        	// lookup starts, which on success queues GET_ALBUM_ART again.
        	case ALBUM_ART_DECODED:
        		Log.v(LOGV, "album art");
        		
        		// 图片为空
        		if(msg.obj == null){
        			picView.setImageBitmap(null);
        			// 查询专辑图片
        			startAlbumArtQuery();
        		}
        		else{
        			Bitmap albumArtPic = (Bitmap)msg.obj;
            		picView.setImageBitmap(albumArtPic);
            		// 移除重复的图片消息
            		mHandler.removeMessages(ALBUM_ART_DECODED);
        		}
        		
        		break;
        		
        	// Order matters: the progress ticks start, the music data file is copied to ".bak",
        	// and only then does a background thread rebuild and search. If no data file exists,
        	// bakSuc stays true and the search runs with no backup.
        	case SEARCH_MUSIC:
        		boolean bakSuc = true;
        		// 修改为第一次进入检索时显示检索进度条
        		// 显示对话框						
				mHandler.sendEmptyMessage(SEARCH_MUSIC_PROGRESS);
				// 1.备份all.data
				File al = new File(Config.musicData);
				if(al.exists()){
					try {
						FileUtil.copyFile(Config.musicData, Config.musicData + ".bak");
						bakSuc = true;
					} catch (IOException e1) {
						e1.printStackTrace();
						bakSuc = false;
					}
				}
				
				// 2.初始化表，并且是后台执行
				if(bakSuc){
					Runnable r = new Runnable(){
		
						@Override
						public void run() {
							// 1.重建所有音乐列表
							FileUtil.initSystemSongList(MediaPlayBackActivity.this);
							// 2.搜索音乐
							isSuccess = FileUtil.searchMusic(Environment.getExternalStorageDirectory());
							if(isSuccess){
								// 更新列表
								MusicUtil.updateAllList();
								mHandler.sendEmptyMessage(SEARCH_SUCCESS);
							}
						}
					};
					searchThread = new Thread(r);
					searchThread.start();
				}
				// 备份失败则不搜索，关闭搜索框
				else{
					// Without a backup there is nothing to restore on cancel, so the search is
					// skipped and the dialog closed.
					mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
					searchBox.dismiss();
				}
        		break;
        	// 停止搜索
        	case STOP_SEARCH_MUSIC:
        		// Cancel stops the scan, stops both the progress ticks and any pending start, then
        		// restores the backed-up data file and deletes the ".bak".
        		FileUtil.stopSearchMusic();
        		// 移除进度消息
        		mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
        		mHandler.removeMessages(SEARCH_MUSIC);
        		searchBox.dismiss();
        		try {
					// 从bak恢复原来的数据库
        			FileUtil.copyFile(Config.musicData + ".bak", Config.musicData);
        			File temp = new File(Config.musicData + ".bak");
        			if(temp.exists())
        				temp.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
        		break;
        	// On success the backup is no longer needed; the lists are reloaded and the full music
        	// list is opened.
        	case SEARCH_SUCCESS:
        		// 移除进度消息
        		mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
				searchBox.dismiss();
				// 清除备份
				File temp = new File(Config.musicData + ".bak");
    			if(temp.exists())
    				temp.delete();
    			
				UIUtil.showToast(MediaPlayBackActivity.this, "搜索完毕！", true);
				// 更新缓存
        		MusicUtil.updateAllList();
        		// 跳转到所有音乐界面
            	Intent i = new Intent(MediaPlayBackActivity.this, AllMusicListActivity.class);
            	MediaPlayBackActivity.this.startActivity(i);
        		break;
        	// Same reset as a second click on the volume button.
        	case HIDE_VOLUME_BAR:
        		Log.v(LOGV, "HIDE_VOLUME_BAR");
        		volumeContainer.setVisibility(View.INVISIBLE);
        		volumeButton.setImageResource(R.drawable.play_volume_normal);
        		volumeContainerShow = false;
        		break;
        	case HIDE_MODE_DESC:
        		modeDesc.setVisibility(View.INVISIBLE);
        		break;
        	// FileUtil's static search fields are filled by the search thread and read here on the
        	// main thread. The "found count" label shows searchCount and the "found music" label
        	// shows searchIndex.
        	case SEARCH_MUSIC_PROGRESS:
        		System.out.println("SEARCH_MUSIC_PROGRESS");
        		String filename = FileUtil.searchFilename;
				int count = FileUtil.searchCount;
				int index = FileUtil.searchIndex;
				foundMusicCnt.setText(count + "首");
				foundMusic.setText(index + "首");
				searchPath.setText(filename);
				foundMusicCnt.postInvalidate();
				foundMusic.postInvalidate();
				searchPath.postInvalidate();
				
        		// Removing before sending keeps exactly one tick pending, whether this tick came
        		// from the timer or from SEARCH_MUSIC.
        		Message refreshMessage = mHandler.obtainMessage(SEARCH_MUSIC_PROGRESS);
                mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
        		mHandler.sendMessageDelayed(refreshMessage, 100);
        		break;
        	}
        	
        	
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(LOGV, "onCreate");
		// 创建并设置通知
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Cancel then notify under the same ID, so re-creating the activity leaves one
		// notification.
		notificationManager.cancel(pid);
		Notification notification = new Notification(R.drawable.small_logo, "", System.currentTimeMillis());
		Intent intent = new Intent(this, MediaPlayBackActivity.class);
		// FLAG_UPDATE_CURRENT reuses the pending intent; tapping the notification opens this
		// activity.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "酷我听听", "点击进入程序", pIntent);
		notificationManager.notify(pid, notification);
		// 检测SD卡上是否已经存在音乐文件
		checkMusicExist();
		// 初始化上下文
		UIUtil.initActivity(this, getApplicationContext());
		// The layout is picked from the current orientation; onConfigurationChanged makes the same
		// choice on rotation.
		Configuration orientation = getResources().getConfiguration();
		if(orientation.orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.media_play_land);
		else
			setContentView(R.layout.media_play);
		// 初始化控件
		initViews();
		// 初始化服务
		initServices();
	}
    
    @Override
    protected void onStart() {
        Log.v(LOGV, "onStart");
        // The flag is cleared on every start, so an exit that set it only takes effect through the
        // onDestroy that follows.
        System.out.println("killProcess:" + killProcess);
        killProcess = false;
        System.out.println("killProcess:" + killProcess);
        // 开始服务
        startService(new Intent(this, MediaPlaybackService.class));
        // 绑定服务
        boolean isSuccess = bindService(new Intent(MediaPlayBackActivity.this, 
        		MediaPlaybackService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.v(LOGV, "isSuccess:" + isSuccess);
        // bindService returning false shows the non-cancelable error dialog, whose button finishes
        // the activity.
        if(!isSuccess) mHandler.sendEmptyMessage(QUIT);
       
        // 注册播放状态集合
        IntentFilter filter = new IntentFilter();
        // Player events and upgrade events go to two separate receivers; both are registered here
        // and unregistered in onStop.
        filter.addAction(MediaPlaybackService.PLAYER_PREPARE_END);
        filter.addAction(MediaPlaybackService.PLAY_COMPLETED);
        filter.addAction(MediaPlaybackService.META_CHANGED);
        filter.addAction(MediaPlaybackService.EMPTY_LIST);
        filter.addAction(MediaPlaybackService.PAUSE_PLAY_TOGGLE);
        registerReceiver(playerEvtReceiver, filter);
        
        // 注册升级消息集合
        IntentFilter upgradeFilter = new IntentFilter();
        upgradeFilter.addAction(UpgradeService.NO_NEED_UPGRADE);
        upgradeFilter.addAction(UpgradeService.NEED_UPGRADE);
        upgradeFilter.addAction(UpgradeService.DOWNLOAD_COMPLETE);
        upgradeFilter.addAction(UpgradeService.NETWORK_ERROR);
        registerReceiver(upgradeEvtReceiver, upgradeFilter);

        // 电源管理器
		mPowerMan = (PowerManager)getSystemService(Context.POWER_SERVICE);
        
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	Log.v(LOGV, "onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	Log.v(LOGV, "onResume");
        super.onResume();
        setPauseButtonImage();
    }
    
    
    @Override
    protected void onPause() {
    	Log.v(LOGV, "onPause");
        super.onPause();
    }
    
    @Override
    protected void onStop() {
    	Log.v(LOGV, "onStop");
    	// The refresh loop is stopped before unbinding, so no REFRESH runs against a dropped
    	// service.
    	mHandler.removeMessages(REFRESH);
        
        unbindService(mServiceConnection);
        
        unregisterReceiver(upgradeEvtReceiver);
        unregisterReceiver(playerEvtReceiver);
        // Cleared by hand because onServiceDisconnected is not called on an ordinary unbind; later
        // null checks then skip service work.
        mService = null;
        
        // Releases the lyrics-mode wake lock if it is still held, so the screen is not kept awake
        // behind a stopped activity.
        if(wl != null && wl.isHeld()){
        	wl.release();
			System.out.println("wake lock:" + wl.isHeld());
        }
        super.onStop();	 
    }
    
    @Override
    protected void onDestroy() {
    	Log.v(LOGV, "onDestroy");
    	// 结束专辑图片的工作线程
    	if(mAlbumArtWorker != null)
    		mAlbumArtWorker.quit();
    	bm = null;
    	
    	// onDestroy also quits the album-art worker looper and unregisters the shake listener
    	// before any process kill.
    	killThread(albumThread);
    	killThread(lyricsThread);
    	// 注销切歌感应器
    	mSensorMan.unregisterListener(sensorEventListener);
    	sensorReg = false;
		
		System.out.println("killProcess:" + killProcess);
		// 是则强行杀死当前进程，释放资源
		if(killProcess){
			killProcess = false;
			// 保存标记位
			boolean isFirstTime = PreferenceUtil.getIsFirstTime(MediaPlayBackActivity.this);
			if(isFirstTime){
				isFirstTime = false;
				PreferenceUtil.setIsFirstTime(MediaPlayBackActivity.this, isFirstTime);
			}
			
			notificationManager.cancel(pid);
			
			stopService(new Intent(MediaPlayBackActivity.this, UpgradeService.class));
			stopService(new Intent(this, MediaPlaybackService.class));
			
			// 杀死进程前，检查是否有软件包需要安装
			String upgradePath = PreferenceUtil.getUpgradePath(MediaPlayBackActivity.this);
			// An empty string means no package is waiting, the same value written after an
			// install.
			if(!upgradePath.equals("")){
				// 立即安装
				Intent i = new Intent(Intent.ACTION_VIEW);
				// 添加安装包
				i.setDataAndType(Uri.fromFile(new File(upgradePath)), "application/vnd.android.package-archive");
				MediaPlayBackActivity.this.startActivity(i);
				PreferenceUtil.setUpgradePath(MediaPlayBackActivity.this, "");
			}
			
			// Killing the process here means super.onDestroy below is not reached on this path.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
        super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation is handled in place: the matching layout is inflated again, so every view field
		// and listener is re-bound by initViews.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.media_play_land);
		else
			setContentView(R.layout.media_play);
		
		initViews();
		
		// initServices re-registers the sensor, re-sends the version check and replaces the
		// album-art worker after quitting the old one.
		initServices();
		
		// 更新歌曲信息
    	updateTrackInfo();
    	paused = false;
    	// paused is set to false first so the refresh loop restarts against the new views.
    	long next = refreshActivity();
    	// 发送一个延迟消息
        queueNextRefresh(next);
		super.onConfigurationChanged(newConfig);
	}
    
    private void initViews(){
    	// Display metrics are used for the density-based volume bar size and for the dip values in
    	// lyricsToggle.
    	mDM = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDM);
        controlLayout = (RelativeLayout)findViewById(R.id.play_controlPanel);
        modeButton = (ImageView)findViewById(R.id.play_mode_button);
        modeButton.setOnClickListener(modeChangeListener);
        modeDesc = (TextView)findViewById(R.id.play_mode_desc);
        volumeButton = (ImageView)findViewById(R.id.play_volume_button);
        volumeButton.setOnClickListener(volumeToggleListener);
        volumeContainer = (RelativeLayout)findViewById(R.id.play_volume_container);
        volumeSeekBar = (VerticalSeekBar)findViewById(R.id.play_volume_bar);
        // 高密度屏幕
        if(mDM.density > 1.0f)
        	volumeSeekBar.setmWidth(UIUtil.dipToPix(40, mDM.density));
        // 低密度屏幕
        else if(mDM.density < 1.0f)
        	volumeSeekBar.setmWidth(UIUtil.dipToPix(75, mDM.density));
        // 标准屏幕
        else
        	volumeSeekBar.setmWidth(UIUtil.dipToPix(58, mDM.density));
        volumeSeekBar.setmHeight(UIUtil.dipToPix(228, mDM.density));
        volumeSeekBar.setOnSeekBarChangeListener(volumeSeekBarChangeListener);
        audioMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	// Max and position come from the music stream, so the bar starts at the current volume.
    	volumeSeekBar.setMax(maxVolume);
    	volumeSeekBar.setProgress(audioMan.getStreamVolume(AudioManager.STREAM_MUSIC));
        marqueeTextView = (TextView)findViewById(R.id.play_marquee_text);
        picView = (ImageView)findViewById(R.id.play_pic);
        // 给进度条设置拖动事件监听器
        progressBar = (SeekBar)findViewById(R.id.play_progress);
        progressBar.setOnSeekBarChangeListener(progressChangeListener);
        // Progress is kept in thousandths of the track; refreshActivity and the seek listener both
        // scale by 1000.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        currentTimeView = (TextView)findViewById(R.id.play_current_time);
        totalTimeView = (TextView)findViewById(R.id.play_total_time);
        musicCnt = (TextView)findViewById(R.id.play_count);
        lyricsButton = (ImageView)findViewById(R.id.play_lyrics_button);
        lyricsButton.setOnClickListener(lyricsToggleListener);
        prevButton = (ImageView)findViewById(R.id.play_prev_button);
        prevButton.setOnClickListener(prevListener);
        pauseButton = (ImageView)findViewById(R.id.play_pause_button);
        pauseButton.setOnClickListener(pauseToggleListener);
        nextButton = (ImageView)findViewById(R.id.play_next_button);
        nextButton.setOnClickListener(nextListener);
        listButton = (ImageView)findViewById(R.id.play_list_button);
        listButton.setOnClickListener(listActivityListener);
        
        lyricsContainerView = (ScrollView)findViewById(R.id.play_lyrics_container);
        lyricsContainerView.setOnTouchListener(lyricsTouchListener);
        // 动态创建linearLayout
    	ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	mLyricsView = new LinearLayout(this);
    	mLyricsView.setLayoutParams(lp);
    	mLyricsView.setOrientation(LinearLayout.VERTICAL);
    	lyricsContainerView.addView(mLyricsView);
    	lyricsFlagWrapper = (RelativeLayout)findViewById(R.id.play_lyrics_flag_wrapper);
        title = (TextView)findViewById(R.id.play_music_title);
        artist = (TextView)findViewById(R.id.play_music_artist);
        initListButton();
        // 初始化模式按钮
        initModeButton();
    }
    
    // 初始化查看列表按钮
    public void initListButton(){
    	// The icon matches the screen that listActivityListener will open, using the same name
    	// comparisons and the same fallback.
    	String lastActivity = PreferenceUtil.getLastActivity(this);
    	Log.v(LOGV, "lastActivity:" + lastActivity);
    	if(lastActivity.equals(Config.Activity.DefaultPlaylistActivity))
    		listButton.setImageResource(R.drawable.list_default_buttondrawable);
		else if(lastActivity.equals(Config.Activity.AllMusicListActivity))
			listButton.setImageResource(R.drawable.list_allmusic_buttondrawable);
		else if(lastActivity.equals(Config.Activity.ArtistListActivity))
			listButton.setImageResource(R.drawable.list_artist_buttondrawable);
		else if(lastActivity.equals(Config.Activity.AlbumListActivity))
			listButton.setImageResource(R.drawable.list_album_buttondrawable);
		else if(lastActivity.equals(Config.Activity.HelpActivity))
			listButton.setImageResource(R.drawable.list_help_buttondrawable);
		else
			listButton.setImageResource(R.drawable.list_allmusic_buttondrawable);
    	listButton.postInvalidate();
    }
    
    // 初始化播放模式
    public void initModeButton(){
    	// Draws the icon of the stored mode; modeChangeListener draws the same icons when the mode
    	// changes.
    	int mode = PreferenceUtil.getPlayMode(this);
    	Log.v(LOGV, "mode:" + mode);
    	switch(mode){
		case Config.PlayMode.SHUFFLE: 
			modeButton.setImageResource(R.drawable.play_mode_shuffle_buttondrawable);
			break;
			
		case Config.PlayMode.REPEAT_CURRENT: 
			modeButton.setImageResource(R.drawable.play_mode_reapeatcurrent_buttondrawable);
			break;
			
		case Config.PlayMode.REPEAT_ALL: 
			modeButton.setImageResource(R.drawable.play_mode_reapeatall_buttondrawable);
			break;
			
		case Config.PlayMode.NO_REPEAT_CURRENT:
			modeButton.setImageResource(R.drawable.play_mode_noreapeatcurrent_buttondrawable);
			break;
			
		case Config.PlayMode.NO_REPEAT_ALL:
			modeButton.setImageResource(R.drawable.play_mode_noreapeatall_buttondrawable);
			break;
    	}
    }
    
    /**
     * 判断SD卡上有无音乐，没有则提示用户搜索
     */
    public void checkMusicExist(){
    	// A null or empty full music list offers a storage search. OK queues SEARCH_MUSIC for one
    	// second later and builds the progress dialog at once; because both the dialog and the
    	// handler live on the main thread, searchBox and its labels are set before SEARCH_MUSIC
    	// can run.
    	if(MusicUtil.getAllMusicList() == null || MusicUtil.getAllMusicList().size() == 0){
			// 弹出提示框
			new AlertDialog.Builder(this)
								.setTitle(R.string.alertDialog_title)
								.setMessage(R.string.alertDialog_content)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// 弹出高级搜索框
										FileUtil.setContext(MediaPlayBackActivity.this);
										mHandler.removeMessages(SEARCH_MUSIC);
										// 添加一个搜索事件
										mHandler.sendEmptyMessageDelayed(SEARCH_MUSIC, 1000);
										
										// 弹出高级搜索对话框
										RelativeLayout searchLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.dialog_search_music, null);
										foundMusicCnt = (TextView)searchLayout.findViewById(R.id.dialog_found_music_count);
										foundMusic = (TextView)searchLayout.findViewById(R.id.dialog_found_music);
										searchPath = (TextView)searchLayout.findViewById(R.id.dialog_search_path);
										searchBox = new AlertDialog.Builder(MediaPlayBackActivity.this).create();
										searchBox.setTitle("高级搜索");
										// 设置取消按钮事件
										searchBox.setButton("取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int i) {
												// Cancel goes through mHandler so the restore from
												// ".bak" happens on the main thread.
												mHandler.sendEmptyMessage(MediaPlayBackActivity.STOP_SEARCH_MUSIC);
											}
										});
										searchBox.setCancelable(true);
										// This second setTitle replaces the first one, so the
										// dialog shows this text.
										searchBox.setTitle("正在搜索您SD卡上的音乐");
										
										searchBox.setView(searchLayout);
										searchBox.show();
										
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}	
								}).show();
		}
    	else{
    		if(MusicUtil.getCurrentPlaylist() != null)
    			MusicUtil.getCurrentPlaylist().size();
    	}
    }
    // 方向键控制切歌
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Left and right act on key release and only when the device reports D-pad navigation. The
    	// matching key-down is consumed in onKeyDown, so no focus movement happens in between.
    	switch(keyCode){
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		if(!useDpadMusicControl())
    			break;
    		if(mService != null){
    			// While seeking, or once mStartSeekPos is negative, the release only marks
    			// mStartSeekPos as -1 instead of changing track.
    			if(!mSeeking && mStartSeekPos >= 0)
    				mService.prev();
    			else
    				mStartSeekPos = -1;
    		}
    		// Every handled release clears the seek state and the position override, so
    		// refreshActivity goes back to the service position.
    		mSeeking = false;
    		mPosOverride = -1;
    		return true;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		if(!useDpadMusicControl())
    			break;
    		if(mService != null){
    			System.out.println("mSeeking:" + mSeeking);
    			if(!mSeeking && mStartSeekPos >= 0)
    				mService.next();
    			else
    				mStartSeekPos = -1;
    		}
    		mSeeking = false;
    		mPosOverride = -1;
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Wraps the flag set in initServices from the configuration's navigation type.
     */
    private boolean useDpadMusicControl(){
    	return mDeviceHasDpad;
    }
    
	private VerticalSeekBar volumeSeekBar;
	private TextView artist;
	private TextView title;
	/**
	 * Last decoded album bitmap. AlbumArtHandler writes it on the worker thread and reuses it when
	 * the picture path matches the stored one; onDestroy drops it.
	 */
	private Bitmap bm;
	private SensorManager mSensorMan;
	/**
	 * Tracks whether the shake listener is registered; initSensor and onDestroy keep it in step.
	 */
	private boolean sensorReg = false;
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:
    		// 取消歌词界面
    		if(isLyricsActivityShow){
    			this.lyricsToggle();
    			return true;
    		}

    		 final String[] singleChoiceArray = 
                { "后台运行", "退出本程序"};
    		 // 与默认选中的第一项保持一致
    		 choice = 0;
    		 new AlertDialog.Builder(this)
    		 				.setTitle("提示")
    		 				.setSingleChoiceItems(singleChoiceArray, 0, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									choice = which;
								}
    		 				})
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Choice 0 just finishes the activity; the service was started
									// with startService, so playback continues. Choice 1 stops the
									// service and sets killProcess so onDestroy ends the process.
									if(choice == 0){
										MediaPlayBackActivity.this.finish();
									}
									else{
										System.out.println("process id:" + android.os.Process.myPid());
										notificationManager.cancel(android.os.Process.myPid());
										mService.stop();
										// 立即强行停止服务
										mService.stopSelfResult(android.os.Process.myPid());
										// 必须杀死进程
										killProcess = true;
										System.out.println("back key killProcess:" + killProcess);
										MediaPlayBackActivity.this.finish();
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.show();
    		
    		return true;
    		
    	case KeyEvent.KEYCODE_DPAD_UP:
    		System.out.println("UP");
    		// Up and down change the volume one step; the volume seek bar is not updated here.
    		audioMan.adjustVolume(AudioManager.ADJUST_RAISE, 0);
    		return true;
    	
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		System.out.println("DOWN");
    		audioMan.adjustVolume(AudioManager.ADJUST_LOWER, 0);
    		return true;
    		
    	// Left and right key-downs are consumed when D-pad control is on, so onKeyUp can change
    	// track on release.
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		if(!useDpadMusicControl())
    			break;
    		return true;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		if(!useDpadMusicControl())
    			break;
    		return true;

    	case KeyEvent.KEYCODE_SPACE:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    		// Space and the D-pad centre key toggle playback the same way the pause button does,
    		// but without the playlist check.
    		pauseOrPlay();
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    private void initServices(){
    	 // 添加传感器切歌功能
    	mSensorMan = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	// The shake sensor follows its preference; initSensor registers or unregisters the
    	// listener to match.
    	initSensor();
    	
    	 // 是否有方向键
        mDeviceHasDpad = (getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD);
        
        Configuration newConfig=getResources().getConfiguration();
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE)
		{
			screenOrientation = Configuration.ORIENTATION_LANDSCAPE; 
		}
        else
		{
			screenOrientation = Configuration.ORIENTATION_PORTRAIT; 
		}
        
        // 开启版本检测
    	Intent i = new Intent(UpgradeService.CHECK_VERSION);
        // A version check is broadcast every time this runs, at creation and on every rotation.
        // With no "initiative" extra and upgrading false, a "no update" reply shows nothing.
        sendBroadcast(i);
        
        // 旋转屏幕时结束旧的工作线程
        if(mAlbumArtWorker != null)
        	mAlbumArtWorker.quit();
        mAlbumArtWorker = new Worker("album art worker");
        mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
        
        // 默认初始化为空值，防止刚进入程序没有显示图片
        PreferenceUtil.setLastPicPath(this, "");
    }

    View.OnTouchListener lyricsTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 还没有开始执行歌词渲染
			// 只有提示语时(没有歌词或上一首的歌词)不处理
			if(mLyricsView == null || mLyricsItems == null || mLyricsView.getChildCount() <= 1 || mLyricsView.getChildAt(0).getHeight() <= 0)
				return false;
			int action = event.getAction();
			// DOWN records the start y; MOVE shows the marker, pauses auto-scroll and dims the
			// highlighted line; UP seeks to the line under the marker and resumes refreshing.
			if(action == MotionEvent.ACTION_DOWN){
				lastY = event.getY();
			}
			else if(action == MotionEvent.ACTION_MOVE){
				lyricsFlagWrapper.setVisibility(View.VISIBLE);
				// 取消掉刷新，显示标记位
				queueNextRefresh(Integer.MAX_VALUE);
				// 移动状态取消掉正在显示的歌词颜色
				((TextView)mLyricsView.getChildAt(mLyricsPos)).setTextColor(getResources().getColor(R.color.light_blue_lyrics));
			}
			else if(action == MotionEvent.ACTION_UP){
				lyricsFlagWrapper.setVisibility(View.INVISIBLE);
				System.out.println("event y:" + event.getY());
				System.out.println("last y:" + lastY);
				// 是进行了滚动
				if(Math.abs(event.getY() - lastY) > 5){
					int delta = (v.getScrollY() + mLyricsPadding) / mLyricsView.getChildAt(0).getHeight();
					// 换算成歌词行号
					mLyricsPos = delta;
					
					// 确保最大值
					if(mLyricsPos >= mLyricsItems.size())
						mLyricsPos = mLyricsItems.size() - 1;
					
					// 获得时间
					long tagPos = mLyricsItems.get(mLyricsPos).getAsLong("tag");
					// 预防万一指定时间超过的问题
					if(tagPos >= mDuration)
						tagPos = mDuration - 5000;
					mService.seek(tagPos);
				}
				// 恢复刷新
				queueNextRefresh(1);
				lastY = event.getY();
			}
			System.out.println("lastY:" + lastY);
			// Returns false so the ScrollView still handles the touch and scrolls.
			return false;
		}
    };

    // 歌词
    private int mLyricsPos = 0;		// mLyricsPos为当前正在显示的歌词行
    private boolean isLyricsActivityShow = false;

    // 查看路径是否存在
    private void prepareLyrics(String path) throws Exception{
    	// Old lines and the longest-line count are cleared first, so a new track never shows lines
    	// or a text size left from the last one.
    	mLyricsView.removeAllViews();
    	maxTextLength = 0;
    	// 如果不存在则弹出查询歌词框
    	if(path == null || path.length() == 0 || !new File(path).exists()){
    		// 提示信息
    		TextView tv = new TextView(this);
    		tv.setWidth(mLyricsView.getWidth());
			tv.setTextSize(20);
    		tv.setPadding(0, 5, 0, 3);
    		tv.setGravity(Gravity.CENTER);
    		tv.setTextColor(getResources().getColor(R.color.light_blue_lyrics));
    		tv.setText(R.string.media_play_fetch_lyrics);
    		mLyricsView.addView(tv);
    		// With no local file a prompt line becomes child 0, and the network query later
    		// rewrites that line or replaces it.
    		startLyricsQuery(null);
    	}
    	else{
    		readLyrics(path);
    	}
    }
    
    // 查询歌词
    private void startLyricsQuery(String path){
    	Log.v(LOGV, "startLyricsQuery");
    	// One query at a time: the thread field is cleared at the end of handleMessage, which lets
    	// the next query start.
    	if(lyricsThread != null || mService == null)
    		return;
    	Music music = mService.getCurrentMusic();
    	// 开启查询，结果通过handleMessage返回
    	lyricsThread = new Thread(new MPE(MPE.LYRICS, music, MPE.LIST_OR_CONTENT, path, this.getApplicationContext()){

			public boolean handleMessage(Message msg){
				String result = msg.getData().getString("result");
				if(result == null || result.equals("0")){
					// 等待两秒显示结果
					mHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							// 显示提示语
							if(PreferenceUtil.getIsDownloadLyricsEnable(MediaPlayBackActivity.this))
								((TextView)mLyricsView.getChildAt(0)).setText(R.string.media_play_no_lyrics);
							// 或者用户已经关闭了从网络获取歌词的功能
							else
								((TextView)mLyricsView.getChildAt(0)).setText("酷我音乐盒");
						}
						
					}, 2000);
				}
				else if(result.startsWith("1")){
					mHandler.postDelayed(new Runnable(){
							public void run(){
								// 移除掉所有控件
								mLyricsView.removeAllViews();
								try {
									// 直接读取歌词
									readLyrics(result.substring(2));
								} catch (Exception e) {
									Log.w(LOGV, "parse lyrics failed");
									e.printStackTrace();
								}
							}
					}, 2000);
				}
				// 需要用户自己选择歌词
				else if(result.startsWith("2")){
					StringTokenizer tokens = new StringTokenizer(result.substring(2), "|");
					if(mLyricsList == null){
						mLyricsList = new ArrayList<String>();
						mLyricsPaths = new ArrayList<String>();
					}
					else{
						mLyricsList.clear();
						mLyricsPaths.clear();
					}
						
					String entry;
					while(tokens.hasMoreTokens()){
						entry = tokens.nextToken();
						// Each entry is split on its first and last ';': "A;B;C" is listed as "A -
						// C" and its path is "B".
						mLyricsList.add(entry.substring(0, entry.indexOf(";")) + " - " + 
								entry.substring(entry.lastIndexOf(";") + 1));
						mLyricsPaths.add(entry.substring(entry.indexOf(";") + 1, entry.lastIndexOf(";")));
					}
					mHandler.postDelayed(new Runnable(){
						public void run(){
							// 弹出list选择
							new AlertDialog.Builder(MediaPlayBackActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				            .setTitle(R.string.media_play_choose_lyrics).setAdapter(
				            		new ArrayAdapter<String>(MediaPlayBackActivity.this, android.R.layout.select_dialog_item, mLyricsList), 
				            		new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
											// Picking a row starts a new query with that path; the
											// guard passes because lyricsThread was cleared when
											// this result was handled.
											startLyricsQuery(mLyricsPaths.get(whichButton));
										}
				            })
				            .show();
						}
					}, 5000);
				}
					// Cleared after every result code, so a later track or a row choice can start
					// a new query.
					lyricsThread = null;
				return true;
			}
		});
    	lyricsThread.start();
    }
    
    private void readLyrics(String path) throws Exception{
    	// 读取并显示
		Vector<String> content = new Vector<String>();
		// The file's encoding is guessed first and used by the reader, so lyric text in encodings
		// other than the platform default decodes properly.
		String encoding = CharsetDetector.guessFileEncoding(path);
		System.out.println("@@@@@@@@@@@@@@@@@" + encoding);
		// 读取lrc文本到content
		FileInputStream fis = new FileInputStream(path);
		try {
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			BufferedReader reader = new BufferedReader(isr);
			String str = null;
			while((str = reader.readLine()) != null)
				content.add(str);
			reader.close();
			isr.close();
		} finally {
			fis.close();
		}
			
		// 解析歌词
		parseLyrics(content);
		
		// Text size is fitted to the longest line through UIUtil.adjustTextsize from a base of 20,
		// and never drops below 14.
		float textSize = UIUtil.adjustTextsize(20.0f, 36, maxTextLength);
		textSize = textSize < 14 ? 14 : textSize;
		int len = mLyricsItems.size();
		// One single-line TextView per sorted item, added in the same order, keeps child i matched
		// to mLyricsItems entry i.
		for(int i = 0; i < len; i ++){
			
			// 显示歌词行
			TextView tv = new TextView(this);
			tv.setPadding(0, 5, 0, 3);
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine();
			tv.setTextColor(getResources().getColor(R.color.light_blue_lyrics));
			tv.setWidth(mLyricsView.getWidth());
			ContentValues temp = mLyricsItems.get(i);
			String value = temp.getAsString("value");
			// 设置最新内容
			tv.setText(value);
			tv.setTextSize(textSize);

			// 将textview添加到layout中
			mLyricsView.addView(tv);
		}
    }
    
    // 解析歌词
    private void parseLyrics(Vector<String> content){
    	// A null content leaves the previous lyric data untouched. Otherwise items, options and
    	// mLyricsPos are all replaced, so an index from the last track cannot point past the new
    	// list.
    	if(content != null){
    		if(mLyricsItems != null)
    			mLyricsItems.clear();
    		
    		mLyricsItems = new Vector<ContentValues>();
    		mLyricsPos = 0;
    		mLyricsOptions = new HashMap<String, String>();
    		int len;
    		try{
    			len = content.size();
    			for(int i = 0; i < len; i ++){
    				// Lines starting with a known header tag are stored as options; every other
    				// line is parsed as timed lyrics. A failure stops the loop but keeps the lines
    				// already inserted.
    				if(content.get(i).startsWith("[ti") || content.get(i).startsWith("[ar")
    						|| content.get(i).startsWith("[al") || content.get(i).startsWith("[by") 
    						|| content.get(i).startsWith("[t_time") || content.get(i).startsWith("[offset"))
    					processOption(content.get(i));
    				else
    					processLyrics(content.get(i));
    			}
    		}
    		catch(Exception e){
    			Log.w(LOGV, "parseLyrics failed, ignore it.");
    		}
    	}
    }

    /**
     * 处理选项
     * [ti:歌名]
     * [ar:歌手]
     * [al:专辑]
     * [by:编辑者]
     * [t_time:时长]
     * [offset:偏移] 
     * @param str
     */
    private void processOption(String str){
    	// The key runs from after '[' to the first ':' and the value from there to the first ']':
    	// "[offset:500]" stores "offset" with "500".
    	mLyricsOptions.put(str.substring(str.indexOf("[") + 1, str.indexOf(":")), 
    			str.substring(str.indexOf(":") + 1, str.indexOf("]")));
    }
    
    /**
     * 处理情况分别为：
     * 1.[00:00.00]一句歌词
     * 2.[00:10.00][00:10.11][00:22.22]一句歌词
     * @param str
     * @throws Exception
     */
    private void processLyrics(String str) throws Exception{
    	// Lines with no '[' are skipped. With a single tag the time sits between '[' and the first
    	// ']'. With several, each '[' up to the last one is read with the ']' after it, and all
    	// share the text after the last ']'.
    	int startStamp = str.indexOf("[");
    	int lastStamp = str.lastIndexOf("[");
    	if(startStamp != -1){
    		// 情况1
    		if(startStamp == lastStamp){
    			insertLyrics(str, startStamp + 1, str.indexOf("]"));
    		}
    		// 情况2
    		else{
    			try{
    				// 起点开始
    				int i = startStamp;
    				while(i != -1 && i <= lastStamp){
    					// "[00:10.00][00:22.22]Hi" adds two items, both reading "Hi", at 10000 and
    					// 22220.
    					int end = str.indexOf("]", i);
    					insertLyrics(str, i + 1, end);
    					// 获得下一个点
    					i = str.indexOf("[", i + 1);
    				}
    			}
    			catch(Exception e){
    				Log.w(LOGV, "lyrics invalid, parse failed");
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Longest line in UIUtil.strlen units; prepareLyrics resets it for each track and readLyrics
     * uses it to pick the text size.
     */
    private int maxTextLength = 0;			// 最大字符数
    /**
     * 按时间顺序插入一句歌词
     * @param str
     * @param timeStartIdx
     * @param timeEndIdx
     */
    private void insertLyrics(String str, int timeStartIdx, int timeEndIdx){
		try{
			ContentValues cv = new ContentValues();
			String time = str.substring(timeStartIdx, timeEndIdx);
			long timestamp = computeTime(time);
			cv.put("tag", timestamp);
			String value = str.substring(str.lastIndexOf("]") + 1);
			cv.put("value", value);
			int charLength = UIUtil.strlen(value);
			if(maxTextLength < charLength)
				maxTextLength = charLength;
			// Linear insertion keeps the vector in ascending tag order. With tags 1000 and 5000, a
			// new 3000 goes to index 1; an equal tag goes before the existing one; a tag larger
			// than all of them is appended.
			int insertPos = 0;
			// 插入元素排序
			if(mLyricsItems.size() != 0){
				while(mLyricsItems.get(insertPos).getAsLong("tag") < timestamp){
					insertPos ++;
					if(insertPos == mLyricsItems.size())
						break;
				}
				mLyricsItems.add(insertPos, cv);
			}
			else
				mLyricsItems.add(cv);
		}
		catch(Exception e){
			// A tag that is not a time, such as "[id:...]", throws in computeTime and only that
			// line is dropped.
			Log.w(LOGV, "lyrics invalid, parse failed , igore it.");
		}
    }

    // 计算时间
    private static long computeTime(String time) throws Exception{
    	// Minutes come before ':', seconds after it, and digits after '.' count as hundredths:
    	// "01:02.50" gives (62 * 1000) + 50 * 10 = 62500, "01:02.5" gives 62050 and "01:02" gives
    	// 62000. Any non-number throws NumberFormatException.
    	int min = Integer.parseInt(time.substring(0, time.indexOf(":")));
    	int milsec = 0;
    	int sec = 0;
    	// 判断有无毫秒单位
    	if(time.indexOf(".") != -1){
    		milsec = Integer.parseInt(time.substring(time.indexOf(".") + 1));
    		sec = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.indexOf(".")));
    	}
    	else
    		sec = Integer.parseInt(time.substring(time.indexOf(":") + 1));
    	
		long timestamp = (min * 60 + sec) * 1000 + milsec * 10;
		return timestamp;
    }
    // 切换歌词显示界面
    public void lyricsToggle(){
    	// 横屏歌词模式
    	if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
    		// 取消歌词显示页面
    	    if(isLyricsActivityShow){
    			// Landscape close: the hidden controls are shown again, the lyrics area stops
    			// aligning with the parent, and the wake lock and keep-screen-on flag are
    			// released.
    			marqueeTextView.setVisibility(View.VISIBLE);
    	    	modeButton.setVisibility(View.VISIBLE);
    	    	volumeButton.setVisibility(View.VISIBLE);
    	    	picView.setVisibility(View.VISIBLE);
    	    	progressBar.setVisibility(View.VISIBLE);
    	    	currentTimeView.setVisibility(View.VISIBLE);
    	    	totalTimeView.setVisibility(View.VISIBLE);
    	    	musicCnt.setVisibility(View.VISIBLE);

        		RelativeLayout.LayoutParams listLayout = (RelativeLayout.LayoutParams)lyricsContainerView.getLayoutParams();
        		listLayout.alignWithParent = false;
        		lyricsContainerView.setLayoutParams(listLayout);
        		lyricsContainerView.requestLayout();
        		
    			lyricsButton.setImageResource(R.drawable.play_lyrics_normal);
    			isLyricsActivityShow = false;
    			
    			// wl is always set on this path, because opening lyrics mode created it.
    			if(wl.isHeld())
    				wl.release();
    			System.out.println("wake lock hold:" + wl.isHeld());
    			
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			
    	    }
    	    else{
    	    	// Landscape open: the controls are removed from the layout so the lyrics area can
    	    	// fill the screen aligned to its parent.
    	    	marqueeTextView.setVisibility(View.GONE);
    	    	modeButton.setVisibility(View.GONE);
    	    	volumeButton.setVisibility(View.GONE);
    	    	picView.setVisibility(View.GONE);
    	    	progressBar.setVisibility(View.GONE);
    	    	currentTimeView.setVisibility(View.GONE);
    	    	totalTimeView.setVisibility(View.GONE);
    	    	musicCnt.setVisibility(View.GONE);

        		RelativeLayout.LayoutParams listLayout = (RelativeLayout.LayoutParams)lyricsContainerView.getLayoutParams();
        		listLayout.alignWithParent = true;
        		lyricsContainerView.setLayoutParams(listLayout);
        		lyricsContainerView.requestLayout();
    			lyricsButton.setImageResource(R.drawable.play_lyrics_press);
    			isLyricsActivityShow = true;
    			
    			// 禁止手机锁屏，获取唤醒锁
    			wl= mPowerMan.newWakeLock(PowerManager.FULL_WAKE_LOCK, "KUWO MUSIC");
    			if(!wl.isHeld())
    				wl.acquire();
    			System.out.println("wake lock hold:" + wl.isHeld());
    	    }
    	}
    	// 竖屏歌词模式
    	else if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
    		// The slide distance is the control panel's measured height, read fresh on each
    		// toggle.
    		step = controlLayout.getHeight();
    		 // 取消歌词显示页面
    		if(isLyricsActivityShow){
    			// Portrait close: title and artist are hidden, the lyrics area goes back to the
    			// top, the marker moves to 60 dip, and the panel slides back in.
    			title.setVisibility(View.INVISIBLE);
    			artist.setVisibility(View.INVISIBLE);
    			RelativeLayout.LayoutParams listLayout = (RelativeLayout.LayoutParams)lyricsContainerView.getLayoutParams();
        		listLayout.alignWithParent = true;
        		listLayout.topMargin = 0;
        		lyricsContainerView.setLayoutParams(listLayout);
        		lyricsContainerView.requestLayout();
        		
    			System.out.println("step:" + step);
        		RelativeLayout.LayoutParams flagLayout = (RelativeLayout.LayoutParams)lyricsFlagWrapper.getLayoutParams();
        		flagLayout.topMargin = UIUtil.dipToPix(60, mDM.density);
        		lyricsFlagWrapper.setLayoutParams(flagLayout);
        		lyricsFlagWrapper.requestLayout();
    			
    			// The padding is one line when closed and three when open; refreshLyrics subtracts
    			// it, so the current line sits that many rows below the top.
    			if(mLyricsView.getChildAt(0) != null)
    				mLyricsPadding = mLyricsView.getChildAt(0).getHeight() * 1;
    			
    			// The panel slides from -step back to rest and is made visible at the end, the
    			// reverse of the "up" slide used on open.
    			ShowLyricsAnimation anim = new ShowLyricsAnimation(controlLayout, -step, step, "down");
    			anim.setDuration(1000);
    			anim.setInterpolator(new DecelerateInterpolator());
    			anim.setAnimationListener(new Animation.AnimationListener(){

    				@Override
    				public void onAnimationStart(Animation arg0) {}

    				@Override
    				public void onAnimationRepeat(Animation arg0) {}

    				@Override
    				public void onAnimationEnd(Animation arg0) {
    					controlLayout.setVisibility(View.VISIBLE);
    				}
    				
    			});
    			controlLayout.startAnimation(anim);
    			lyricsButton.setImageResource(R.drawable.play_lyrics_normal);
    			isLyricsActivityShow = false;
    			
    			if(wl.isHeld())
    				wl.release();
    			System.out.println("wake lock hold:" + wl.isHeld());
    			
    	    }
    	    else{
    	    	// Portrait open: the panel slides out of sight, then at the end the title and
    	    	// artist appear, the lyrics start below them, and the marker moves to 200 dip plus
    	    	// 20 pixels.
    	    	ShowLyricsAnimation anim = new ShowLyricsAnimation(controlLayout, 0, step, "up");
    	    	anim.setDuration(1000);
    	    	anim.setInterpolator(new DecelerateInterpolator());
    	    	anim.setAnimationListener(new Animation.AnimationListener(){

    				@Override
    				public void onAnimationStart(Animation animation) {}

    				@Override
    				public void onAnimationRepeat(Animation animation) {}

    				@Override
    				public void onAnimationEnd(Animation animation) {
    					// 显示歌名和歌手名字
    					title.setVisibility(View.VISIBLE);
    	    			artist.setVisibility(View.VISIBLE);
    	    			
    					if(mLyricsView.getChildAt(0) != null)
    		    			mLyricsPadding = mLyricsView.getChildAt(0).getHeight() * 3;
    	    			
    	    			// 更改歌词显示区域
    	    			RelativeLayout.LayoutParams listLayout = (RelativeLayout.LayoutParams)lyricsContainerView.getLayoutParams();
    	        		listLayout.alignWithParent = false;
    	        		// The top margin uses the heights of the now visible title and artist, so
    	        		// the first lyric line starts below them.
    	        		listLayout.topMargin = title.getHeight() + artist.getHeight();
    	        		lyricsContainerView.setLayoutParams(listLayout);
    	        		lyricsContainerView.requestLayout();
    	        		
    	        		RelativeLayout.LayoutParams flagLayout = (RelativeLayout.LayoutParams)lyricsFlagWrapper.getLayoutParams();
    	        		flagLayout.topMargin = UIUtil.dipToPix(200, mDM.density) + 20;
    	        		lyricsFlagWrapper.setLayoutParams(flagLayout);
    	        		lyricsFlagWrapper.requestLayout();
    					
    					controlLayout.setVisibility(View.INVISIBLE);
    				}
    				
    			});
    			controlLayout.startAnimation(anim);
    			lyricsButton.setImageResource(R.drawable.play_lyrics_press);
    			isLyricsActivityShow = true;
    			
    			// 禁止手机锁屏，获取唤醒锁
    			wl= mPowerMan.newWakeLock(PowerManager.FULL_WAKE_LOCK, "KUWO MUSIC");
    			if(!wl.isHeld())
    				wl.acquire();
    			System.out.println("wake lock hold:" + wl.isHeld());
    	    }
    	}
    	
    }
    
    /**
     * Static, so the value survives a re-created activity; refreshLyrics fills it with one line's
     * height while it is still 0.
     */
    private static int mLyricsPadding = 0;		// 歌词的padding
    /**
     * Starting value only; lyricsToggle replaces it with the control panel's measured height.
     */
    private int step = 200;				// 移动的步长
    // 更新刷新数据
    private long refreshActivity() {
        long pos = 0;
        // 获得当前播放音乐的进度
        if (mService != null) {
            // During a drag the overridden target is shown, so the time label follows the finger
            // rather than the player.
            if (mPosOverride < 0) {
                pos = mService.getPosition();
            } else {
                pos = mPosOverride;
            }
            try {
                // A duration of 0 skips the update, which avoids dividing by zero. For pos 90000
                // of 180000 the bar is set to 1000 * 90000 / 180000 = 500.
                if (pos >= 0 && mDuration > 0) {
                	// refreshLyrics may zero the bar when there are no lyrics; the setProgress
                	// below restores it on the same tick.
                	refreshLyrics(pos);
                	currentTimeView.setText(UIUtil.makeTimeString(pos));
                	if (!mFromTouch)
                	{
                		progressBar.setProgress((int) (1000 * pos / mDuration));
                	}
                } 
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
        // 10毫秒后重新刷新
        return 10;
    }
    
    
    
    /**
     * 更新歌曲信息，包括进度、更新图片、歌词
     */
    private void updateTrackInfo() {
    	Log.v(LOGV, "updateTrackInfo");
    	// 为空的话则不需要继续
    	if(mService == null)
    		return;
    	
    	// With no service or an empty playlist, the labels, lyrics and art keep their old
    	// contents.
    	if(MusicUtil.getCurrentPlaylist() == null || MusicUtil.getCurrentPlaylist().size() == 0)
    		return;
    	
    	// 获得总时间
    	mDuration = mService.getDuration();
    	// 获得当前的歌曲序号
    	mCurrentIndex = mService.getCurrentIndex();
        // 设置顶头的信息
    	marqueeTextView.setText(mService.getName() + "  " + mService.getAuthor());
    	title.setText(mService.getName());
    	artist.setText(mService.getAuthor());
        totalTimeView.setText(UIUtil.makeTimeString(mDuration));
        // 获得当前播放的音频编号
        int currentIndex = mService.getCurrentIndex() + 1;
        int totalCnt = mService.getTotalCnt();
        // The service index counts from 0, so the label adds 1: index 2 of 12 shows "3/12".
        musicCnt.setText(currentIndex + "/" + totalCnt);
        
        // When already playing, a REFRESH is queued after 500 ms, replacing any pending one.
        if (mService.isPlaying()) {
            pauseButton.setImageResource(R.drawable.play_pause_buttondrawable);
            pauseButton.requestLayout();
            paused = false;
            // 发送一个更新信息
            Message msg = mHandler.obtainMessage(REFRESH);
          	mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, 500);
        }
        
        
        try {
        	// 准备歌词
			prepareLyrics(mService.getCurrentMusic().getLyricsPath());
			// 通过handler异步获得专辑图片
			mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
			// The message carries the playlist index; AlbumArtHandler uses it to find the track's
			// source and skips decoding when it matches the last one shown. Older pending requests
			// are removed first.
			mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, Integer.valueOf(mCurrentIndex)).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 设置暂停按钮
     */
    private void setPauseButtonImage() {
        // Used for broadcasts and onResume; with no service bound it shows the play icon.
        if (mService != null && mService.isPlaying()) {
            pauseButton.setImageResource(R.drawable.play_pause_normal);
        } else {
            pauseButton.setImageResource(R.drawable.play_play_normal);
        }
    }

    // 根据paused标志判定是否继续发送队列消息
    private void queueNextRefresh(long delay) {
        if (!paused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            // Removing before sending keeps exactly one REFRESH pending, whatever delay the caller
            // passes.
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    
    // 开始停止歌曲播放
    private void pauseOrPlay(){
    	// Resume shows the pause icon and restarts the refresh loop after 500 ms. The else branch
    	// also covers a missing service, where only the icon changes.
    	if(mService != null && !mService.isPlaying()){
			pauseButton.setImageResource(R.drawable.play_pause_buttondrawable);
			pauseButton.requestLayout();
			mService.resume();
			Message msg = mHandler.obtainMessage(REFRESH);
	    	mHandler.removeMessages(REFRESH);
	    	mHandler.sendMessageDelayed(msg, 500);
		}
		else{
			pauseButton.setImageResource(R.drawable.play_play_buttondrawable);
			pauseButton.requestLayout();
			if(mService != null)
				mService.pause();
		}
    }
    
    // 寻找前一首播放歌曲
    private void prev(){
    	killThread(lyricsThread);
    	killThread(albumThread);
		// Asks the service for the previous track, then queues a REFRESH after 500 ms; next below
		// does the same towards the following track.
		mService.prev();
		Message msg = mHandler.obtainMessage(REFRESH);
    	mHandler.removeMessages(REFRESH);
    	mHandler.sendMessageDelayed(msg, 500);
    }

    // 寻找下一首歌曲
    private void next(){
    	killThread(lyricsThread);
    	killThread(albumThread);
		mService.next();
		Message msg = mHandler.obtainMessage(REFRESH);
    	mHandler.removeMessages(REFRESH);
    	mHandler.sendMessageDelayed(msg, 500);
    }
    
    /*********************************************/
    /**** MediaPlayer Event Part ****************/
    /*****************************************/
   
    // 专辑封面更新消息
    public class AlbumArtHandler extends Handler {
    	/**
    	 * Source path of the last track whose art was shown. startAlbumArtQuery clears it to force
    	 * a re-decode after a download.
    	 */
    	private String lastPicPath = "";
    	
        public AlbumArtHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// The index came from whoever queued GET_ALBUM_ART: updateTrackInfo or the network
        	// query callback.
        	Integer currentIndex = (Integer)msg.obj;
        	Message numsg;
            switch (msg.what) {
            	case GET_ALBUM_ART:
            		// onStop may drop mService meanwhile: this lookup keeps the one it starts with
            		MediaPlaybackService service = mService;
            		// 如果相同的文件则直接返回
            		if(lastPicPath.equals(MusicUtil.getCurrentPlaylist().get(currentIndex).getSource()) ||
            				service == null || service.getCurrentMusic() == null)
            			return;
            		
            		String picPath = service.getCurrentMusic().getPicPath();
            		
            		// 为空直接返回空消息
            		if(picPath == null || picPath.equals("")){
            			// With no picture path, a null result reaches mHandler after 300 ms; the
            			// main thread then clears the image and starts the network query.
            			numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, null);
            			mHandler.removeMessages(ALBUM_ART_DECODED);
            			// 延时300毫秒发送
                        mHandler.sendMessageDelayed(numsg, 300);
            		}
            		// 否则
            		else{
            			// 如果不是之前保存的值
            			if(!picPath.equals(PreferenceUtil.getLastPicPath(MediaPlayBackActivity.this))){
            				bm = UIUtil.genBitmap(picPath);
                			// 如果不为空，则存储，否则不存储为空值
                			if(bm == null)
                				service.getCurrentMusic().setPicPath("");
                			else
                				PreferenceUtil.setLastPicPath(MediaPlayBackActivity.this, picPath);
            			}
            			
            			Log.v(LOGV, "bm:" + bm);
	    				if(bm != null){
	    					numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, bm);
	        				// 删除以前的专辑展示图片事件
	                        mHandler.removeMessages(ALBUM_ART_DECODED);
	        				mHandler.sendMessage(numsg);
	    				}
	    				// 如果图片路径不存在
	    				else{
	    					if(!new File(picPath).exists())
	    						Log.v(LOGV, "file " + picPath + " not exist.");
	    					// -1 marks the failure so lastPicPath is not updated and a later
	    					// request for this track tries again; no decoded-art message is sent
	    					// on this path.
	    					currentIndex = -1;
	    				}
	    				// 避免重复读取
	    				if(currentIndex != -1 && MusicUtil.getCurrentPlaylist().size() > currentIndex)
	    					lastPicPath = MusicUtil.getCurrentPlaylist().get(currentIndex).getSource();
            		}
            		break;
        	}
        }
    }
    
    private void startAlbumArtQuery(){
    	Log.v(LOGV, "startAlbumArtQuery");
    	// Only one art lookup runs at a time; the field is cleared again in both result branches.
    	if(albumThread != null || mService == null)
    		return;
    	albumThread = new Thread(new MPE(MPE.ARTIST_PIC, mService.getCurrentMusic(), 0, null, this.getApplicationContext()){
			public boolean handleMessage(Message msg){
				String result = msg.getData().getString("result");
				// 查询成功，刷新图片信息
        		if(result != null && result.startsWith("1")){
        			mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
        			// 强行刷新图片
        			mAlbumArtHandler.lastPicPath = "";
        			
        			 // 通过handler异步获得专辑图片
        			mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, Integer.valueOf(mCurrentIndex)).sendToTarget();
        			albumThread = null;
        			return true;
        		}
        		// 请求失败
            	else{
            		albumThread = null;
            	}
			return false;
			}
		});
    	albumThread.start();
    }
    
    /**
     * y of the last DOWN or UP in the lyrics touch listener; a change of more than 5 pixels at UP
     * counts as a scroll.
     */
    private float lastY = 0;			// 上次y轴位置
    
    private void killThread(Thread thread){
    }
    
    private void refreshLyrics(long pos){
    	try{
	    	// One child or fewer means only the prompt is shown. The bar is zeroed here, but
	    	// refreshActivity sets the real progress right after.
	    	if(mLyricsItems == null || mLyricsView == null || mLyricsView.getChildCount() <= 1){
	    		progressBar.setProgress(0);
	    		return;
	    	}
	    	long curStamp = mLyricsItems.get(mLyricsPos).getAsLong("tag");
	    	int nowPos = mLyricsPos;
	    	long nextStamp ;
	    	// The last line has no follower, so Integer.MAX_VALUE stands in as its end time.
	    	if(mLyricsPos == mLyricsItems.size() - 1)
	    		nextStamp = Integer.MAX_VALUE;
	    	else
	    		nextStamp = mLyricsItems.get(mLyricsPos + 1).getAsLong("tag");
	    	// 如果当前的时间范围包含不了指定时间
	    	while(true){
	    		// 如果当前时间大于实际时间
		    	if(curStamp > pos || nextStamp < pos){
		    		// 实际时间大于当前时间，向后移动
		    		if(curStamp < pos){
		    			mLyricsPos += 1;
		    			if(mLyricsPos == mLyricsItems.size() - 1)
		    	    		break;
		    			
		    			curStamp = nextStamp;
		    			nextStamp = mLyricsItems.get(mLyricsPos + 1).getAsLong("tag");
		    		}
		    		// 实际时间小于当前时间，向前移动
		    		else{
		    			mLyricsPos -= 1;
		    			// Stepping back past the first line pins the index at 0.
		    			if(mLyricsPos >= 0){
			    			nextStamp = curStamp;
			    			curStamp = mLyricsItems.get(mLyricsPos).getAsLong("tag");
		    			}
		    			// 否则归零
		    			else{
		    				mLyricsPos = 0;
		    				break;
		    			}
		    		}
		    	}
		    	else
		    		break;
	    	}
	    	// 恢复前一行的颜色，高亮当前行
	    	((TextView)mLyricsView.getChildAt(nowPos)).setTextColor(getResources().getColor(R.color.light_blue_lyrics));
	    	((TextView)mLyricsView.getChildAt(mLyricsPos)).setTextColor(Color.WHITE);
	    	
	    	// 动态获得padding值
	    	if(mLyricsPadding == 0)
	    		mLyricsPadding = mLyricsView.getChildAt(0).getHeight() * 1;
	    	
	    	int width = mLyricsView.getHeight() * mLyricsPos / mLyricsItems.size() - mLyricsPadding;
	    	// 动态让线性布局滚至指定位置
	    	lyricsContainerView.scrollTo(0, width);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		System.out.println("refresh lyrics error , igore it");
    	}
    }
    
	// 初始化切歌感应器
	private void initSensor() {
		// The preference decides it: when on, the accelerometer listener is registered at UI rate
		// unless already registered; when off, it is unregistered.
		mRegSensor = PreferenceUtil.getIsSensorEnable(this);
		Log.v(LOGV, "mRegSensor:" + mRegSensor);
		if (mRegSensor) {
			if (!sensorReg) {
				sensorReg = mSensorMan.registerListener(sensorEventListener,
						mSensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
				// sensorReg is set to true whatever registerListener returned.
				sensorReg = true;
			}
		}
		else {
			if (sensorReg) {
				sensorReg = false;
			}
			mSensorMan.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * SHAKE_THRESHOLD is compared with 100 times the x plus y change; SHAKE_TIMECLIP is the
	 * minimum gap in milliseconds between two shake skips, measured against the time kept in the
	 * service.
	 */
	private static final int SHAKE_THRESHOLD = 1000;
	private static final int SHAKE_TIMECLIP = 2000;
	private static boolean mRegSensor = false;
	/**
	 * Static peak and quiet-reading count carry a shake across events: a peak is taken above the
	 * threshold, then quiet readings are counted before acting.
	 */
	private static float mLastPeak = 0;
	private static int mShakeWaitCount = 0;
	private int []mLastSensorValue = null;
	SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			
				if (mService != null) {
					long current = System.currentTimeMillis();
					long time = current - mService.getLastShakeTime();
					if (time > SHAKE_TIMECLIP) {
						// On the first event the x reference is seeded and the y reference starts
						// at 0.
						if (mLastSensorValue == null) {
							mLastSensorValue = new int[2];
							mLastSensorValue[0] = (int) event.values[0];
						}

						// With last values (0, 9) and a reading of (12.3, 9.0), delta is (12.3 +
						// 0) * 100 = 1230, over the threshold, so it becomes the peak unless a
						// larger one is already held.
						float delta = (event.values[0] - mLastSensorValue[0] + (event.values[1] - mLastSensorValue[1])) * 100;
						
						if (Math.abs(delta) > SHAKE_THRESHOLD) {
							if (Math.abs(mLastPeak) < Math.abs(delta)) {
								mLastPeak = delta;
								mShakeWaitCount = 0;
								
							}
						} else {
							if (Math.abs(mLastPeak) > SHAKE_THRESHOLD) {
								// The first three quiet readings after a peak only count; the
								// fourth acts. A positive peak goes to the previous track and a
								// negative one to the next, and the skip time is stored.
								if (mShakeWaitCount < 3) {
									mShakeWaitCount++;
									
								} else {
	                            if (mService == null) {
	                                Log.w(LOGV,"mService is null");
	                                return;
	                            }
	                            
	                            if (time > SHAKE_TIMECLIP) {
	                                if (mLastPeak > 0) {
	                                    mService.prev();
	                                    mService.setLastShakeTime(current);
	                                    
	                                } else if (mLastPeak < 0) {
	                                    mService.next();
	                                    mService.setLastShakeTime(current);
	                                }
	                            }
	                            
	                                // Peak and count are reset after the fourth quiet reading,
	                                // whether or not a skip happened.
	                                mLastPeak = 0;
	                                mShakeWaitCount = 0;
								}
							}
						}

						// Values are stored truncated to int, so the next delta is measured from
						// whole-number readings.
						mLastSensorValue[0] = (int) event.values[0];
						mLastSensorValue[1] = (int) event.values[1];
					}
			}
		}
	};
    
    /*********************************************/
    /**** Menu Part ******************************/
    /*****************************************/
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu){
		// The order of these adds fixes the item positions that onPrepareOptionsMenu reads.
		menu.add(0, DELETE, 0, R.string.menu_delete_music);
		menu.add(0, SET_RINGTONE, 0, R.string.menu_set_ringtone);
		menu.add(0, SETTING, 0, R.string.menu_setting);
		menu.add(0, ABOUT, 0, R.string.menu_about);
		menu.add(0, UPGRADE, 0, R.string.menu_upgrade);
		menu.add(0, EXIT, 0, R.string.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case DELETE:
			new AlertDialog.Builder(this)
				.setTitle(R.string.longclick_delete_alertDialog_title)
				.setMessage(R.string.longclick_delete_alertDialog_content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 移除当前歌曲和列表
						Music music = mService.getCurrentMusic();
						FileUtil.deleteMusicFile(music);
						MusicUtil.deleteMusic(music);
						
						// 更新所有列表
						MusicUtil.updateAllList();
						
						// 准备重新播放歌曲: deleting the last entry leaves the index one past the end, so it steps back one
						if (mService.getCurrentIndex() >= MusicUtil.getCurrentPlaylist().size())
							mService.updateList(mService.getCurrentIndex() - 1);
						mService.prepare();
						mService.start();
						killThread(lyricsThread);
						killThread(albumThread);
						// The bar and track info are reset at once, rather than waiting for a
						// broadcast.
						progressBar.setProgress(0);
						updateTrackInfo();
						UIUtil.showToast(MediaPlayBackActivity.this, "删除成功", false);
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
					
				})
				.show();
			
			
			break;
			
		case SET_RINGTONE:
			// The ringtone uses the last play index from preferences, bounds-checked against the
			// current playlist; an index out of range shows the "nothing playing" toast.
			int currentIndex = PreferenceUtil.getLastPlayIndex(this);
			Music currentPlayMusic = currentIndex >= 0 && currentIndex < MusicUtil.getCurrentPlaylist().size()
					? MusicUtil.getCurrentPlaylist().get(currentIndex) : null;
			if(currentPlayMusic != null){
				// 设置铃声
				MusicUtil.setRingTone(this, currentPlayMusic);
				// 显示提示
				UIUtil.showToast(this, "铃声设置成功", true);
			}
			else{
				// 提示用户当前未播放歌曲
				UIUtil.showToast(this, "当前未播放歌曲，请先选择一首歌播放", false);
			}
			break;
			
		case SETTING:
			String [] multiChoiceArray = 
	            { "允许网络获取图片", "允许网络获取歌词" , "开启切歌感应器" };
			
			boolean [] multiChoiceBoolean = 
				{ PreferenceUtil.getIsDownloadPicEnable(this) , PreferenceUtil.getIsDownloadLyricsEnable(this) , PreferenceUtil.getIsSensorEnable(this) };
			
			// 默认值
			result = new boolean[3];
			for(int i = 0; i < multiChoiceBoolean.length; i ++)
				result[i] = multiChoiceBoolean[i];
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.menu_setting_alertDialog_title)
				.setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						PreferenceUtil.setIsDownloadPicEnable(MediaPlayBackActivity.this, result[0]);
						PreferenceUtil.setIsDownloadLyricsEnable(MediaPlayBackActivity.this, result[1]);
						PreferenceUtil.setIsSensorEnable(MediaPlayBackActivity.this, result[2]);
						
						// Re-running initSensor applies a changed sensor setting at once,
						// registering or unregistering the listener.
						initSensor();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setMultiChoiceItems(multiChoiceArray, multiChoiceBoolean, new DialogInterface.OnMultiChoiceClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// The index follows the order of multiChoiceArray: 0 picture, 1 lyrics, 2
						// sensor.
						result[which] = isChecked;
					}
					
				})
				.show();
			
			break;
			
		case ABOUT:
			new AlertDialog.Builder(this)
				.setTitle(R.string.menu_about_alertDialog_title)
				.setMessage(R.string.menu_about_alertDialog_content)
				.setPositiveButton(R.string.menu_setting_alertDialog_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();
			break;
			
		case UPGRADE:
			// 还未下载完毕，取消升级
			if(upgrading){
				Intent i = new Intent(UpgradeService.STOP_DOWNLOAD);
				sendBroadcast(i);
				UIUtil.showToast(MediaPlayBackActivity.this, "升级已取消", false);
				upgrading = false;
			}
			// 否则开始升级
			else{
				// 开启版本检测
				Intent i = new Intent(UpgradeService.CHECK_VERSION);
				i.putExtra("initiative", true);
		        sendBroadcast(i);
		        upgrading = true;
			}
			break;
			
		case EXIT:
			// Same exit as the back-key dialog: stop the service, set killProcess, finish, and let
			// onDestroy end the process.
			System.out.println("process id:" + android.os.Process.myPid());
			notificationManager.cancel(android.os.Process.myPid());
			mService.stop();
			// 立即强行停止服务
			mService.stopSelfResult(android.os.Process.myPid());
			// 必须杀死进程
			killProcess = true;
			
        	System.out.println("menu killProcess:" + killProcess);
			MediaPlayBackActivity.this.finish();
			break;
		}
		
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
    	// 正在升级，开启取消升级
    	if(upgrading)
    		menu.getItem(4).setTitle(R.string.menu_upgrade_cancel);
    	else
    		menu.getItem(4).setTitle(R.string.menu_upgrade);
    	return true;
    }
}
