/*
 * Shows every song from MusicUtil.getAllMusicList() in a list, marks the one MediaPlaybackService
 * is playing, and lets the user play, pause, queue, set as ringtone or delete songs. onStart
 * starts and binds the service and registers for META_CHANGED. The connection callback and the
 * receiver both find the playing song by comparing getSource() values, and they store its position
 * in curIndex, which the row adapter reads to draw the play or pause icon. setListView reloads
 * musicList, listSize, the name array and the adapter; the delete paths and the scan-success path
 * end by calling it. The options menu can rescan the SD card through mHandler's message chain,
 * which backs up Config.musicData first and restores it on cancel. Navigation buttons and the back
 * key leave by starting another activity and finishing this one.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AllMusicListActivity extends Activity {

	/**
	 * Options menu item ids, registered in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected. They share values with the SEARCH_ message codes below, but the two
	 * sets are only compared within their own switch.
	 */
	private static final int PLAY_ALL = 0;

	private static final int ADD_MUSIC = 1;

	private static final int DELETE_ALL = 3;

	private static final int SETTING = 4;

	private static final int ABOUT = 5;

	/**
	 * Looked up again after every setContentView, since a layout switch replaces the view this
	 * pointed to.
	 */
	private ListView list;

	/**
	 * Created on the first row click and never cleared, so the hint shows once per activity
	 * instance.
	 */
	private Toast toast;

	/**
	 * Message codes for mHandler; SEARCH_MUSIC_PROGRESS reschedules itself until SEARCH_SUCCESS or
	 * STOP_SEARCH_MUSIC removes it.
	 */
	private static final int SEARCH_MUSIC = 0;

	private static final int STOP_SEARCH_MUSIC = 1;

	private static final int SEARCH_SUCCESS = 2;

	private static final int SEARCH_MUSIC_PROGRESS = 3;

	/**
	 * Scan dialog built in the ADD_MUSIC menu case; each mHandler branch that ends a scan
	 * dismisses it.
	 */
	private AlertDialog searchBox;

	/**
	 * Thread running FileUtil.searchMusic; it is started in SEARCH_MUSIC and never joined, and a
	 * scan is halted through FileUtil.stopSearchMusic instead.
	 */
	private Thread searchThread;

	/**
	 * Dialog labels filled from FileUtil's static counters; they come from the dialog layout, so
	 * they exist only once ADD_MUSIC has inflated it.
	 */
	private TextView foundMusicCnt;

	private TextView foundMusic;

	private TextView searchPath;

	private TextView title;

	// 当前播放的
	private int curIndex = -1;

	/**
	 * Object returned by MusicUtil.getAllMusicList(), reassigned in onCreate,
	 * onConfigurationChanged and setListView, and checked for null where it is first loaded.
	 */
	private List<Music> musicList;

	/**
	 * Working copy of the three setting switches while the settings dialog is open: index 0 is
	 * pictures, 1 lyrics, 2 the sensor, matching multiChoiceArray.
	 */
	private boolean[] result;

	private static String logSource = "AllMusicListActivity";

	/**
	 * Set when the binding connects and cleared in onStop and on disconnect, so code that calls
	 * the service guards against null.
	 */
	private MediaPlaybackService mService = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// The cast expects the service to run in this process and hand back its LocalBinder.
			mService = ((MediaPlaybackService.LocalBinder) obj).getService();

			// Finds the playing song's row by matching sources; listSize bounds the loop, so while
			// it is 0 nothing matches and curIndex keeps its value.
			Music curMusic = mService.getCurrentMusic();
			if (curMusic != null) {
				for (int i = 0; i < listSize; i++) {
					Music music = musicList.get(i);
					if (music.getSource().equals(curMusic.getSource())) {
						curIndex = i;
						break;
					}
				}
			}

			// Rebuilds the rows now that mService and curIndex are set, so the playing row gets
			// its play or pause image.
			setListView();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Written on the scan thread with FileUtil.searchMusic's result; only a true result posts
	 * SEARCH_SUCCESS.
	 */
	boolean isSuccess = false;

	/**
	 * Drives the SD card scan. SEARCH_MUSIC starts it, SEARCH_MUSIC_PROGRESS polls the counters in
	 * FileUtil, and SEARCH_SUCCESS or STOP_SEARCH_MUSIC ends it (a failed backup ends it at once).
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_MUSIC:
				System.out.println("SEARCH_MUSIC");

				// Starts the 100 ms polling loop before the backup, so the dialog labels update
				// while the scan runs.
				mHandler.sendEmptyMessage(SEARCH_MUSIC_PROGRESS);
				boolean bakSuc = false;
				// 搜索前先备份原有列表
				try {
					// The current list is copied aside before scanning so that a cancel can put it
					// back; if the copy of an existing list throws, no search thread is started.
					FileUtil.copyFile(Config.musicData,
							Config.musicData + ".bak");
					bakSuc = true;
				} catch (IOException e1) {
					e1.printStackTrace();
					// with no list yet there is nothing to back up
					bakSuc = !new File(Config.musicData).exists();
				}
				if (bakSuc) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The scan runs off the UI thread; mHandler sees its progress only
							// through FileUtil's static fields and the SEARCH_SUCCESS message.
							FileUtil.initSystemSongList(AllMusicListActivity.this);
							isSuccess = FileUtil.searchMusic(Environment
									.getExternalStorageDirectory());
							if (isSuccess) {
								MusicUtil.updateAllList();
								mHandler.sendEmptyMessage(SEARCH_SUCCESS);
							}
						}
					};

					searchThread = new Thread(runnable);

					searchThread.start();
				} else {
					// a list that can't be backed up is not searched, so the dialog closes
					mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
					searchBox.dismiss();
				}

				break;
			case SEARCH_SUCCESS:
				System.out.println("SEARCH_SUCCESS");
				searchBox.dismiss();
				mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);

				// The backup is dropped only after a successful scan, since the new list now
				// stands in its place.
				File bakFile = new File(Config.musicData + ".bak");
				if (bakFile.exists()) {
					bakFile.delete();
				}

				UIUtil.showToast(AllMusicListActivity.this, "搜索完毕！", true);
				MusicUtil.updateAllList();
				title = (TextView) findViewById(R.id.list_title);
				title.postInvalidate();
				list = (ListView) findViewById(R.id.list_list);
				list.postInvalidate();
				setListView();
				break;
			case STOP_SEARCH_MUSIC:
				System.out.println("STOP_SEARCH_MUSIC");
				// Asks the running scan to end; the thread itself is not waited for.
				FileUtil.stopSearchMusic();
				mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
				// Removing a pending SEARCH_MUSIC matters when cancel comes within the first
				// second: the delayed start from ADD_MUSIC is dropped and no scan thread is made.
				mHandler.removeMessages(SEARCH_MUSIC);
				searchBox.dismiss();
				// 恢复备份列表
				try {
					// The backup is copied back over the list and then deleted; if the copy
					// throws, the backup file stays in place.
					FileUtil.copyFile(Config.musicData + ".bak",
							Config.musicData);
					File file = new File(Config.musicData + ".bak");
					if (file.exists()) {
						file.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case SEARCH_MUSIC_PROGRESS:
				System.out.println("SEARCH_MUSIC_PROGRESS");
				String tmpSearchPath = FileUtil.searchFilename;
				int tmpFoundCnt = FileUtil.searchCount;
				int tmpFoundMusic = FileUtil.searchIndex;
 
				foundMusicCnt.setText(tmpFoundCnt + "首");
				foundMusic.setText(tmpFoundMusic + "首");
				searchPath.setText(tmpSearchPath);
				foundMusicCnt.postInvalidate();
				foundMusic.postInvalidate();
				searchPath.postInvalidate();
				
				// Clearing queued progress messages before sending keeps a single polling chain; a
				// second SEARCH_MUSIC_PROGRESS already queued would otherwise run a parallel loop.
				Message message=mHandler.obtainMessage(SEARCH_MUSIC_PROGRESS);
				mHandler.removeMessages(SEARCH_MUSIC_PROGRESS);
				mHandler.sendMessageDelayed(message, 100);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(logSource, "on create.");

		// 初始化赋值
		UIUtil.initActivity(this, getApplicationContext());

		// 横屏竖屏支持
		Configuration config = getResources().getConfiguration();

		// Picks the layout by orientation; list_land and list must both hold the ids looked up
		// below.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.list_land);
		} else {
			setContentView(R.layout.list);
		}

		initButtonPanel();

		list = (ListView) findViewById(R.id.list_list);

		title = (TextView) findViewById(R.id.list_title);
		// On a first create listSize is still 0 here; setListView rewrites the title with the real
		// count when there are songs.
		title.setText("全部音乐（" + listSize + "）");

		musicList = MusicUtil.getAllMusicList();

		// An empty or missing list skips the adapter and shows the empty view with its text
		// instead.
		if (musicList != null && musicList.size() > 0) {
			setListView();
		} else {
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText("暂无歌曲");
			list.setEmptyView(empty);
		}
	}

	@Override
	protected void onStart() {
		Log.v(logSource, "on start");
		// 注册监听
		IntentFilter filter = new IntentFilter();
		// This registration is undone in onStop, keeping register and unregister paired across
		// start and stop.
		filter.addAction(MediaPlaybackService.META_CHANGED);
		registerReceiver(playerEvtReceiver, filter);
		// 启动播放 service
		startService(new Intent(this, MediaPlaybackService.class));

		boolean isSuccess = bindService(new Intent(this, MediaPlaybackService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);

		Log.v("ACTIVITY", "isSuccess:" + isSuccess);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.v("ACTIVITY", "onStop");
		// Unbinding does not call onServiceDisconnected, so mService is cleared by hand below.
		unbindService(mServiceConnection);
		unregisterReceiver(playerEvtReceiver);

		mService = null;
		super.onStop();
	}

	/**
	 * Row count from the last setListView; loops over musicList use it as their bound rather than
	 * musicList.size().
	 */
	private int listSize = 0;

	/**
	 * Repeats onCreate's layout work, because setContentView replaces every view: the list, the
	 * title and the button listeners must be found and set again and the adapter reattached.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 如果横屏竖屏改成不同的界面
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.list_land);
		} else {
			setContentView(R.layout.list);
		}

		initButtonPanel();

		list = (ListView) findViewById(R.id.list_list);
		title = (TextView) findViewById(R.id.list_title);
		title.setText("全部音乐（" + listSize + "）");

		musicList = MusicUtil.getAllMusicList();

		if (musicList != null && musicList.size() > 0) {
			setListView();
		} else {
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText("暂无歌曲");
			list.setEmptyView(empty);
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Names shown in the rows, indexed like musicList; getView reads it by position.
	 */
	private String[] musicNameArray;

	/**
	 * 播放实体已更改
	 */
	protected BroadcastReceiver playerEvtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only META_CHANGED is in the registered filter, so this check passes for each
			// delivered broadcast.
			if (action.equals(MediaPlaybackService.META_CHANGED)) {
				Log.v(logSource, "META_CHANGED");
				if (mService != null) {
					Music curMusic = mService.getCurrentMusic();
					if (curMusic != null) {

						// 找到原先的音乐播放标识
						if (curIndex == -1) {
							for (int i = 0; i < listSize; i++) {
								Music music = musicList.get(i);
								if (music.getSource().equals(
										curMusic.getSource())) {
									curIndex = i;
									break;
								}
							}
						}

						// 序号指向的音乐已不是当前播放的，重新查找序号
						if (curIndex < 0 || curIndex >= listSize || !musicList.get(curIndex).getSource().equals(
								curMusic.getSource())) {
							for (int i = 0; i < listSize; i++) {
								Music music = musicList.get(i);
								if (music.getSource().equals(
										curMusic.getSource())) {
									curIndex = i;
									break;
								}
							}
						} else {
							// getView inflates a new row on each call because the adapter ignores
							// convertView.
							View view = list.getAdapter().getView(
									curIndex,
									null, list);
							((ImageView) view
									.findViewById(R.id.list_row_nopic_state))
									.setImageResource(R.drawable.list_item_pause_normal);
							view.postInvalidate();
						}
					}
				}

				// invalidateViews redraws the visible rows through getView, which picks play or
				// pause from mService.isPlaying() for the row at curIndex.
				list = (ListView) findViewById(R.id.list_list);
				list.invalidateViews();
			}
		}
	};

	/**
	 * Refreshes musicList and listSize from MusicUtil, copies the names, updates the title count
	 * and installs a new adapter and click handlers. Callers that delete songs set curIndex to -1
	 * first, because positions shift.
	 */
	private void setListView() {
		musicList = MusicUtil.getAllMusicList();
		if (musicList != null) {
			listSize = musicList.size();
		} else {
			listSize = 0;
		}
		Log.v(logSource, "success , music list size" + listSize);

		musicNameArray = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			musicNameArray[i] = musicList.get(i).getName();
		}

		title.setText("全部音乐（" + listSize + "）");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_item_nopic, musicNameArray) {
			// Each row is inflated fresh; only the row at curIndex shows the state icon, and its
			// image is set only while the service is bound.
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				row = LayoutInflater.from(AllMusicListActivity.this).inflate(
						R.layout.list_item_nopic, null);

				TextView textView = (TextView) row
						.findViewById(R.id.list_row_nopic_text);
				// 设置name
				textView.setText(musicNameArray[position]);

				if (curIndex == position) {
					ImageView state = (ImageView) row
							.findViewById(R.id.list_row_nopic_state);
					if (mService != null) {
						if (mService.isPlaying()) {
							state
									.setImageResource(R.drawable.list_item_play_normal);
						} else {
							state
									.setImageResource(R.drawable.list_item_pause_normal);
						}
					}
					state.setVisibility(View.VISIBLE);
				}

				return row;
			}
		};

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// 判断是同一首歌曲
				if (curIndex == position) {
					// Clicking the playing row toggles pause and resume and swaps the icon on the
					// clicked view directly, without rebuilding the list.
					if (mService != null) {
						ImageView state = (ImageView) view
								.findViewById(R.id.list_row_nopic_state);
						if (mService.isPlaying()) {
							mService.pause();
							state
									.setImageResource(R.drawable.list_item_pause_normal);
						} else {
							mService.resume();
							state
									.setImageResource(R.drawable.list_item_play_normal);
						}
					}
				} else {
					// Any other row starts the list from that position; curIndex is not changed
					// here, and the receiver updates it when META_CHANGED arrives.
					MusicUtil.playMusicList(AllMusicListActivity.this,
							musicList, position, false);
				}

				if (toast == null) {
					toast = Toast.makeText(AllMusicListActivity.this,
							"点击左侧按钮进入播放场景", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long id) {

				// Item order fixes the which values 0 to 3 in the switch below.
				String[] actionArr = new String[] { "播放", "添加至播放列表", "设为铃声",
						"删除音乐" };

				new AlertDialog.Builder(AllMusicListActivity.this).setTitle(
						"设置").setItems(actionArr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// 播放该音乐
									MusicUtil.playMusicList(
											AllMusicListActivity.this,
											musicList, position, true);
									// Unlike a plain click, this also records this screen as the
									// last activity.
									PreferenceUtil
											.setLastActivity(
													AllMusicListActivity.this,
													Config.Activity.AllMusicListActivity);
									break;
								case 1:
									// 添加至播放列表
									List<Music> tempMusicList = new ArrayList<Music>();
									tempMusicList.add(musicList.get(position));
									MusicUtil
											.addMusicListToDefaultPlaylist(tempMusicList);
									FileUtil.writeBack(MusicUtil
											.getDefaultPlaylist(), Config.defaultPlaylist);
									break;
								case 2:
									// 设置该音乐为铃声
									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											MusicUtil.setRingTone(
													AllMusicListActivity.this,
													musicList.get(position));
										}
									};
									// The toast shows as soon as the thread starts and does not
									// wait for setRingTone to finish.
									new Thread(runnable).start();

									UIUtil.showToast(AllMusicListActivity.this,
											"铃声设置成功", false);
									break;
								case 3:
									// 删除该音乐
									new AlertDialog.Builder(
											AllMusicListActivity.this)
											.setTitle(
													R.string.longclick_delete_alertDialog_title)
											.setMessage(
													R.string.longclick_delete_alertDialog_content)
											.setPositiveButton(
													android.R.string.ok,
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															if (mService != null
																	&& mService
																			.getCurrentMusic() != null
																	&& mService
																			.getCurrentMusic()
																			.getSource()
																			.equals(
																					musicList
																							.get(
																									position)
																							.getSource())) {
																Intent i = new Intent(
																		MediaPlaybackService.DELETE_CURRENT);
																sendBroadcast(i);
															}
															// a song before the playing one moves it up one in the service's list
															int playing = mService == null ? -1 : mService.getCurrentIndex();
															boolean before = false;
															// With mService null, playing is -1 and k < playing
															// fails at once, so the loop never reads mService.
															// Example: playing index 4 with the deleted song at
															// index 2 gives before true and later updateList(3).
															// The check runs before the deletion.
															for (int k = 0; k < playing && k < mService.getCurList().size(); k++)
																before |= mService.getCurList().get(k).getSource().equals(musicList.get(position).getSource());

															FileUtil
																	.deleteMusicFile(musicList
																			.get(position));
															MusicUtil
																	.deleteMusic(musicList
																			.get(position));
															MusicUtil
																	.updateAllList();
															if (before)
																mService.updateList(playing - 1);

															title = (TextView) findViewById(R.id.list_title);
															title
																	.postInvalidate();
															list = (ListView) findViewById(R.id.list_list);
															list
																	.postInvalidate();

															// Positions have shifted after the delete, so the
															// old index is dropped; the next META_CHANGED finds
															// the song again.
															curIndex = -1;
															setListView();

															UIUtil
																	.showToast(
																			AllMusicListActivity.this,
																			"删除成功",
																			false);

															dialog.dismiss();
														}
													})
											.setNegativeButton(
													android.R.string.no,
													new DialogInterface.OnClickListener() {

														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
														}
													}).show();
									break;
								}
							}
						}).show();

				// Returning true consumes the long press, so no click follows it.
				return true;
			}

		});
	}

	/**
	 * Wires the navigation icons of the current layout, so it must run after each setContentView.
	 * Each target finishes this activity after starting the next, so list screens replace one
	 * another rather than stacking.
	 */
	private void initButtonPanel() {
		// 播放主界面
		ImageView gotoPlay = (ImageView) findViewById(R.id.list_gotoplay);
		gotoPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(AllMusicListActivity.this,
						MediaPlayBackActivity.class);
				// Only this button and the back key record this screen as the last activity before
				// opening playback.
				PreferenceUtil.setLastActivity(AllMusicListActivity.this,
						Config.Activity.AllMusicListActivity);
				startActivity(mIntent);

				finish();
			}
		});

		// 进入默认列表
		ImageView defaultList = (ImageView) findViewById(R.id.list_default);
		defaultList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(AllMusicListActivity.this,
						DefaultPlaylistActivity.class);
				startActivity(mIntent);

				finish();
			}
		});

		// 全部音乐按钮显示为选中状态
		ImageView allmusicList = (ImageView) findViewById(R.id.list_allmusic);
		// The all-music icon gets the pressed image and no listener, since this is the screen
		// already shown.
		allmusicList.setImageResource(R.drawable.list_allmusic_press);

		// 进入歌手列表
		ImageView artistList = (ImageView) findViewById(R.id.list_artist);

		artistList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(AllMusicListActivity.this,
						ArtistListActivity.class);
				startActivity(mIntent);

				finish();
			}
		});

		// 进入专辑列表
		ImageView albumList = (ImageView) findViewById(R.id.list_album);
		albumList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(AllMusicListActivity.this,
						AlbumListActivity.class);
				startActivity(mIntent);

				finish();
			}
		});

		// 显示帮助
		ImageView helpList = (ImageView) findViewById(R.id.list_help);
		helpList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent(AllMusicListActivity.this,HelpActivity.class);
				startActivity(mIntent);

				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, PLAY_ALL, 0, R.string.menu_play_all);
		menu.add(0, ADD_MUSIC, 0, R.string.menu_add_music);
		menu.add(0, DELETE_ALL, 0, R.string.menu_delete_all);
		menu.add(0, SETTING, 0, R.string.menu_setting);
		menu.add(0, ABOUT, 0, R.string.menu_about);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case PLAY_ALL:
			// Starts from position 0 with true as the last argument, like the long-press play
			// action.
			MusicUtil.playMusicList(AllMusicListActivity.this, musicList, 0,
					true);
			break;
		case ADD_MUSIC:
			FileUtil.setContext(this);
			// Clearing any pending start and delaying the new one by 1000 ms lets the dialog
			// appear first; the labels the handler fills are assigned below before that delay
			// ends.
			mHandler.removeMessages(SEARCH_MUSIC);

			mHandler.sendEmptyMessageDelayed(SEARCH_MUSIC, 1000);
			RelativeLayout layout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.dialog_search_music, null);
			foundMusicCnt = (TextView) layout
					.findViewById(R.id.dialog_found_music_count);
			foundMusic = (TextView) layout
					.findViewById(R.id.dialog_found_music);
			searchPath = (TextView) layout
					.findViewById(R.id.dialog_search_path);
			searchBox = new AlertDialog.Builder(this).create();
			searchBox.setTitle("高级搜索");
			// Cancel only posts STOP_SEARCH_MUSIC; the handler stops the scan, closes the dialog
			// and restores the backup.
			searchBox.setButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					mHandler.sendEmptyMessage(STOP_SEARCH_MUSIC);
				}
			});
			searchBox.setCancelable(true);
			searchBox.setTitle("正在搜索您SD卡上的音乐");
			searchBox.setView(layout);
			searchBox.show();

			break;
		case DELETE_ALL:
			new AlertDialog.Builder(this).setTitle(
					R.string.longclick_delete_alertDialog_title).setMessage(
					R.string.longclick_delete_all_alertDialog_content)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mService != null) {
										mService.stop();
									}

									// The loop always takes index 0 and ends only if
									// MusicUtil.deleteMusic removes the entry from this same list
									// object.
									while (musicList.size() > 0) {
										FileUtil.deleteMusicFile(musicList
												.get(0));
										MusicUtil.deleteMusic(musicList.get(0));
									}

									MusicUtil.updateAllList();

									title = (TextView) findViewById(R.id.list_title);
									title.invalidate();
									list = (ListView) findViewById(R.id.list_list);
									list.invalidateViews();

									// Every row is gone, so no index can be playing.
									curIndex = -1;
									setListView();

									UIUtil.showToast(AllMusicListActivity.this,
											"删除成功", false);
									dialog.dismiss();
								}
							}).setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		case SETTING:
			String[] multiChoiceArray = { "允许网络获取图片", "允许网络获取歌词", "开启切歌感应器" };
			boolean[] multiChoiceBoolean = {
					PreferenceUtil.getIsDownloadPicEnable(this),
					PreferenceUtil.getIsDownloadLyricsEnable(this),
					PreferenceUtil.getIsSensorEnable(this) };

			// result starts as a copy of the stored values, so saving without touching a box
			// writes them back unchanged.
			result = new boolean[3];

			for (int i = 0; i < multiChoiceBoolean.length; i++) {
				result[i] = multiChoiceBoolean[i];
			}

			new AlertDialog.Builder(this).setTitle(
					R.string.menu_setting_alertDialog_title).setPositiveButton(
					R.string.alert_save, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							PreferenceUtil.setIsDownloadPicEnable(
									AllMusicListActivity.this, result[0]);
							PreferenceUtil.setIsDownloadLyricsEnable(
									AllMusicListActivity.this, result[1]);
							PreferenceUtil.setIsSensorEnable(
									AllMusicListActivity.this, result[2]);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).setMultiChoiceItems(multiChoiceArray,
					multiChoiceBoolean, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton, boolean isChecked) {
							// whichButton is the item index, 0 to 2, matching result's slots.
							result[whichButton] = isChecked;
						}

					}).show();
			break;
		case ABOUT:
			new AlertDialog.Builder(this).setTitle(
					R.string.menu_about_alertDialog_title).setMessage(
					R.string.menu_about_alertDialog_content).setPositiveButton(
					R.string.menu_setting_alertDialog_close,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					}).show();
			break;
		}

		// Every item, known or not, is reported as handled.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back leads to the playback screen instead of leaving; returning true skips the default
		// back handling.
		case KeyEvent.KEYCODE_BACK:
			Intent mIntent = new Intent(AllMusicListActivity.this,
					MediaPlayBackActivity.class);
			PreferenceUtil
					.setLastActivity(this, Config.Activity.AllMusicListActivity);
			startActivity(mIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
