/*
 * Shows the tracks of one album or artist, picked by the "from" and "name" intent extras, and lets
 * the user play, pause, queue, set as ringtone or delete them through MediaPlaybackService.
 * onCreate resolves the tracks with getListContent and builds the rows in setListView. onStart
 * registers a META_CHANGED receiver and binds the service, and onStop undoes both. The shared
 * field curIndex holds the row of the current track: the service connection and the receiver
 * recompute it, and the adapter's getView reads it to draw the state icon. The button panel, menu
 * and back key each leave by starting another activity and finishing this one.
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
import android.os.Bundle;
import android.os.IBinder;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Album;
import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackListActivity extends Activity {
	/**
	 * Menu item ids, passed to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int PLAY_ALL = 0;
	private static final int SETTING = 2;
	private static final int ABOUT = 3;
	private ListView list;
	private List<Music> musicList;
	private TextView title;
	private Toast toast;
	private String[] musicNameArray;
	private String from;
	private String musicName;
	private ImageView button;
	private static String logSource = "TrackListActivity";
	/**
	 * Set from musicList.size() in setListView. The scans in the service connection and the
	 * receiver loop up to it, so they do nothing before the first setListView.
	 */
	private int listSize = 0;
	/**
	 * Working copy of the three settings checkboxes. The multi-choice callback edits it, and it is
	 * written to preferences only when the save button is pressed.
	 */
	private boolean[] result;
	/**
	 * Row of the track the service is playing, or -1 when no row should be marked.
	 */
	private int curIndex = -1;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so every use
	 * checks it for null first.
	 */
	private MediaPlaybackService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder obj) {
			// The binder is cast to the service's LocalBinder, so the service must run in this
			// process.
			mService = ((MediaPlaybackService.LocalBinder) obj).getService();
			Music tempMusic = null;
			Music curMusic = mService.getCurrentMusic();
			// Matches by name, and the first equal name wins. With names A, B, C and B playing,
			// curIndex becomes 1.
			if (curMusic != null) {
				for (int i = 0; i < listSize; i++) {
					tempMusic = musicList.get(i);
					if (tempMusic.getName().equals(curMusic.getName())) {
						curIndex = i;
						break;
					}
				}
			}
			// Rebuilds the adapter so the row at the new curIndex gets the icon. getListContent
			// inside it does nothing here because musicList is already loaded.
			setListView();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	protected BroadcastReceiver playerEvtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only META_CHANGED is added to the filter in onStart, so other actions are ignored.
			if (action.equals(MediaPlaybackService.META_CHANGED)) {
				Log.v(logSource, "META_CHANGED");
				if (mService != null) {
					Music curMusic = mService.getCurrentMusic();
					if (curMusic != null) {
						curIndex = -1;
						for (int i = 0; i < listSize; i++) {
							if(musicList == null || musicList.get(i) == null) {
								continue;
							}
							Music tempMusic = musicList.get(i);
							// Unlike the connection callback, this match compares getSource values
							// rather than names.
							if (tempMusic.getSource().equals(curMusic.getSource())) {
								curIndex = i;
								break;
							}
						}
						// curIndex is reset before the scan above, so no row is marked when the new
						// track is not in this list.
						if (curIndex >= 0) {
							if (musicList.get(curIndex).getSource().equals(curMusic.getSource())) {
								// Passing a null convertView makes the adapter inflate a new row
								// for curIndex, and the pause image is set on that row.
								View v = list.getAdapter().getView(curIndex, null, list);
								ImageView button = (ImageView)v.findViewById(R.id.list_row_nopic_state);
								button.setImageResource(R.drawable.list_item_pause_normal);	
								v.postInvalidate();
							}
							else {
								for(int i = 0; i < listSize; i++) {
									if (musicList.get(i).getSource().equals(curMusic.getSource())) {
										curIndex = i;
										break;
									}
								}
							}
						}
					}
				}

				// invalidateViews makes the ListView call getView again for the visible rows. The
				// row at curIndex gets the icon, and the old row loses it because each row is
				// inflated fresh.
				list = (ListView) findViewById(R.id.list_list);
				list.invalidateViews();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.initActivity(this, getApplicationContext());
		setContentView(R.layout.list);

		// from must be read before initButtonPanel and getListContent, because both branch on it.
		from = this.getIntent().getStringExtra("from");
		musicName = this.getIntent().getStringExtra("name");
		initButtonPanel();
		getListContent();
		list = (ListView) findViewById(R.id.list_list);
		// An empty result shows the empty-view text instead of building an adapter.
		if (musicList == null || musicList.size() <= 0) {
			TextView emptyText = (TextView) findViewById(android.R.id.empty);
			emptyText.setText("暂无歌曲");
			list.setEmptyView(emptyText);
		} else {
			setListView();
		}
	}

	protected void onStart() {
		Log.v(logSource, "on start");
		// Registered here so that it pairs with the unregister in onStop
		IntentFilter f = new IntentFilter();
		f.addAction(MediaPlaybackService.META_CHANGED);
		registerReceiver(playerEvtReceiver, f);
		// Starting the service as well as binding it keeps it running after onStop unbinds.
		startService(new Intent(this, MediaPlaybackService.class));
		boolean isSuccess = bindService(new Intent(this,
				MediaPlaybackService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
		Log.v("ACTIVITY", "isSuccess:" + isSuccess);
		super.onStart();
	}

	protected void onStop() {
		Log.v("ACTIVITY", "onStop");
		// onServiceDisconnected is not called for a normal unbind, so mService is cleared by hand
		// below.
		unbindService(mServiceConnection);
		unregisterReceiver(playerEvtReceiver);
		mService = null;
		super.onStop();
	}

	/**
	 * Loads only while musicList is null, so clearing the field forces a reload. It compares every
	 * album or artist name with musicName and does not break, so the last match wins. If from
	 * matches neither activity, musicList stays null.
	 */
	private void getListContent() {
		if (musicList == null) {
			if (from.equals(Config.Activity.AlbumListActivity)) {
				List<Album> tempList = MusicUtil.getAllAlbumList();
				if (tempList != null) {
					for (Album album : tempList) {
						if (album.getAlbumName().equals(musicName)) {
							musicList = album.getMusicList();
						}
					}
				} else {
					return;
				}
			} else if (from.equals(Config.Activity.ArtistListActivity)) {
				List<Artist> tempList = MusicUtil.getAllArtistList();
				if (tempList != null) {
					for (Artist artist : tempList) {
						if (artist.getArtistName().equals(musicName)) {
							musicList = artist.getMusicList();
						}
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Also runs after a delete. If that removed the last track, musicList comes back null or empty
	 * and the user is sent back to the parent list.
	 */
	private void setListView() {
		getListContent();
		if (musicList == null || musicList.size() == 0) {
			Intent intent = null;
			if (from.equals(Config.Activity.AlbumListActivity)) {
				intent = new Intent(this, AlbumListActivity.class);
			} else if (from.equals(Config.Activity.ArtistListActivity)) {
				intent = new Intent(this, ArtistListActivity.class);
			}
			startActivity(intent);
			finish();
		} else {
			if (from.equals(Config.Activity.AlbumListActivity)) {
				title = (TextView) findViewById(R.id.list_title);
				// The title shows the name and the track count, for example a name followed by
				// （12） for twelve tracks.
				title.setText(musicName + "（" + musicList.size() + "）");
				button = (ImageView) findViewById(R.id.list_album);
				button.setImageResource(R.drawable.list_album_press);
			} else if (from.equals(Config.Activity.ArtistListActivity)) {
				title = (TextView) findViewById(R.id.list_title);
				title.setText(musicName + "（" + musicList.size() + "）");
				button = (ImageView) findViewById(R.id.list_artist);
				button.setImageResource(R.drawable.list_artist_press);
			}
			listSize = musicList.size();
			// musicNameArray is kept parallel to musicList, so one position indexes both in the
			// adapter and the click handlers.
			musicNameArray = new String[listSize];
			for (int index = 0; index < listSize; index++) {
				musicNameArray[index] = musicList.get(index).getName();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.list_item_nopic, musicNameArray) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// convertView is ignored and a new row is inflated each time. A recycled row
					// therefore never keeps a state icon from an earlier position, and only the
					// row at curIndex shows one.
					View row = LayoutInflater.from(TrackListActivity.this)
							.inflate(R.layout.list_item_nopic, null);
					TextView textView = (TextView) row
							.findViewById(R.id.list_row_nopic_text);
					textView.setText(musicNameArray[position]);
					if (curIndex == position) {
						ImageView playImage = (ImageView) row
								.findViewById(R.id.list_row_nopic_state);
						playImage.setImageResource(R.drawable.list_item_play_normal);
						playImage.setVisibility(View.VISIBLE);
					}
					return row;
				}
			};

			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the marked row toggles pause and resume and swaps its icon. Tapping
					// any other row starts the list from that position. curIndex is not changed
					// here; it follows the next META_CHANGED broadcast.
					if (curIndex == position) {
						if (mService != null) {
							ImageView playImage = (ImageView) view
									.findViewById(R.id.list_row_nopic_state);
							if(mService.isPlaying()) {
								mService.pause();
								playImage.setImageResource(R.drawable.list_item_pause_normal);
							}
							else {
								mService.resume();
								playImage.setImageResource(R.drawable.list_item_play_normal);
							}
						}
					} else {
						MusicUtil.playMusicList(TrackListActivity.this, musicList, position, false);
					}

					// The toast is built once for each activity instance, so the hint appears only
					// on the first tap.
					if (toast == null) {
						toast = Toast.makeText(
								TrackListActivity.this,
								"点击左侧按钮进入播放场景",
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				}
			});

			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					String[] settings = new String[] { "播放", "添加至播放列表", "设为铃声",
							"删除音乐" };
					new AlertDialog.Builder(TrackListActivity.this).setTitle(
							"设置").setItems(settings,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index into settings, so cases 0 to 3 follow the
									// order of that array.
									switch (which) {
									case 0:
										// Plays the whole list from the pressed track and records
										// which list activity it came from.
										MusicUtil.playMusicList(TrackListActivity.this,
												musicList, position, true);
										if (from
												.equals(Config.Activity.AlbumListActivity)) {
											PreferenceUtil
													.setLastActivity(
															TrackListActivity.this,
															Config.Activity.AlbumListActivity);
										} else if (from
												.equals(Config.Activity.ArtistListActivity)) {
											PreferenceUtil
													.setLastActivity(
															TrackListActivity.this,
															Config.Activity.ArtistListActivity);
										}
										break;
									case 1:
										// The single track is wrapped in a list for
										// addMusicListToDefaultPlaylist, and the whole default
										// playlist is then written back to Config.defaultPlaylist.
										List<Music> musicNameList = new ArrayList<Music>();
										musicNameList.add(musicList.get(position));
										MusicUtil.addMusicListToDefaultPlaylist(musicNameList);
										FileUtil
										.writeBack(MusicUtil.getDefaultPlaylist(),
												Config.defaultPlaylist);
										break;
									case 2:
										// setRingTone runs on a separate thread, so the toast
										// below is shown at once rather than after it finishes.
										Runnable r = new Runnable() {
											public void run() {
												MusicUtil.setRingTone(TrackListActivity.this,
														musicList.get(position));
											}
										};
										new Thread(r).start();

										UIUtil
												.showToast(
														TrackListActivity.this,
														"铃声设置成功",
														false);
										break;
									case 3:
										new AlertDialog.Builder(
												TrackListActivity.this)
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
																if(mService != null) {
																	// If the track being deleted is the one playing, the
																	// service is told through a DELETE_CURRENT
																	// broadcast.
																	if(mService.getCurrentMusic() != null
																			&& mService.getCurrentMusic().getSource().equals(musicList.get(position).getSource())) {
																		Intent i = new Intent(MediaPlaybackService.DELETE_CURRENT);
																		sendBroadcast(i);
																	}
																}
																// a song before the playing one moves it up one in the service's list
																int playing = mService == null ? -1 : mService.getCurrentIndex();
																// Example: with the service playing index 3 and the
																// deleted track at index 1, before becomes true and
																// updateList(2) is called. With the deleted track at
																// index 5, the loop stops at 2 and nothing is
																// shifted.
																boolean before = false;
																for (int k = 0; k < playing && k < mService.getCurList().size(); k++)
																	before |= mService.getCurList().get(k).getSource().equals(musicList.get(position).getSource());
																// The file is removed first, then the track entry,
																// and updateAllList rebuilds the album and artist
																// lists that getListContent reads.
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
																// Clearing musicList makes setListView reload it
																// from the rebuilt lists. curIndex is reset so no
																// row is marked until the next META_CHANGED.
																musicList = null;
																curIndex = -1;
																title = (TextView) findViewById(R.id.list_title);
																title
																		.postInvalidate();
																list = (ListView) findViewById(R.id.list_list);
																list
																		.postInvalidate();
																setListView();
																UIUtil
																		.showToast(
																				TrackListActivity.this,
																				"删除成功",
																				false);
																dialog
																		.dismiss();
															}
														})
												.setNegativeButton(
														android.R.string.no,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																dialog
																		.dismiss();
															}
														}).show();
										break;
									}
								}
							}).show();
					return true;
				}
			});
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, PLAY_ALL, 0, R.string.menu_play_all);
		menu.add(0, SETTING, 0, R.string.menu_setting);
		menu.add(0, ABOUT, 0, R.string.menu_about);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The selection is always reported as handled by returning true.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case PLAY_ALL:
			MusicUtil.playMusicList(TrackListActivity.this, musicList, 0, true);
			if (from.equals(Config.Activity.AlbumListActivity)) {
				PreferenceUtil.setLastActivity(this, Config.Activity.AlbumListActivity);
			} else if (from.equals(Config.Activity.ArtistListActivity)) {
				PreferenceUtil.setLastActivity(this, Config.Activity.ArtistListActivity);
			}
			break;
		case SETTING:
			final String[] multiChoiceArray = { "允许网络获取图片", "允许网络获取歌词",
					"开启切歌感应器" };
			boolean[] multiChoiceBoolean = {
					PreferenceUtil.getIsDownloadPicEnable(TrackListActivity.this),
					PreferenceUtil.getIsDownloadLyricsEnable(TrackListActivity.this),
					PreferenceUtil.getIsSensorEnable(TrackListActivity.this) };
			// Copying the current values means Cancel leaves the preferences as they were.
			result = new boolean[multiChoiceBoolean.length];
			for (int i = 0; i < multiChoiceBoolean.length; i++) {
				result[i] = multiChoiceBoolean[i];
			}
			new AlertDialog.Builder(this)
					.setTitle(R.string.menu_setting_alertDialog_title)
					.setPositiveButton(R.string.alert_save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Indices 0 to 2 follow multiChoiceArray's order: picture
									// download, lyrics download, sensor.
									PreferenceUtil
											.setIsDownloadPicEnable(
													TrackListActivity.this,
													result[0]);
									PreferenceUtil
											.setIsDownloadLyricsEnable(
													TrackListActivity.this,
													result[1]);
									PreferenceUtil.setIsSensorEnable(
											TrackListActivity.this,
											result[2]);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setMultiChoiceItems(multiChoiceArray,
							multiChoiceBoolean,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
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
		default:
			break;
		}
		return true;
	}

	/**
	 * Each tab button opens its activity and finishes this one. The play button also records the
	 * originating list before leaving.
	 */
	private void initButtonPanel() {
		ImageView button = (ImageView) findViewById(R.id.list_gotoplay);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						MediaPlayBackActivity.class);
				if (from.equals(Config.Activity.ArtistListActivity)) {
					PreferenceUtil.setLastActivity(TrackListActivity.this,
							Config.Activity.ArtistListActivity);
				} else if (from.equals(Config.Activity.AlbumListActivity)) {
					PreferenceUtil.setLastActivity(TrackListActivity.this,
							Config.Activity.AlbumListActivity);
				}
				startActivity(intent);
				finish();
			}
		});
		button = (ImageView) findViewById(R.id.list_default);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						DefaultPlaylistActivity.class);
				startActivity(intent);
				finish();
			}
		});
		button = (ImageView) findViewById(R.id.list_allmusic);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						AllMusicListActivity.class);
				startActivity(intent);
				finish();
			}
		});
		button = (ImageView) findViewById(R.id.list_artist);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						ArtistListActivity.class);
				startActivity(intent);
				finish();
			}
		});
		button = (ImageView) findViewById(R.id.list_album);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						AlbumListActivity.class);
				startActivity(intent);
				finish();
			}
		});
		button = (ImageView) findViewById(R.id.list_help);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(TrackListActivity.this,
						HelpActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// Highlights the tab of the list this screen was opened from.
		if (from.equals(Config.Activity.ArtistListActivity)) {
			button = (ImageView) findViewById(R.id.list_artist);
			button.setImageResource(R.drawable.list_artist_press);
		} else if (from.equals(Config.Activity.AlbumListActivity)) {
			button = (ImageView) findViewById(R.id.list_album);
			button.setImageResource(R.drawable.list_album_press);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back opens the parent list named by from and finishes this screen, instead of the
		// default back handling. Other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = null;
			if (from.equals(Config.Activity.AlbumListActivity)) {
				intent = new Intent(this, AlbumListActivity.class);
			} else if (from.equals(Config.Activity.ArtistListActivity)) {
				intent = new Intent(this, ArtistListActivity.class);
			}
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
