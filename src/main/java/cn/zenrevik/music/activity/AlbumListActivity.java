/*
 * Shows every album reported by MusicUtil as a list of names, where a tap opens that album's
 * tracks and a long press offers play, add to the default playlist, or delete. The layout is
 * chosen by orientation, and both onCreate and onConfigurationChanged rebuild the views, rebind
 * the button panel and reload albums. setListView keeps albumList, albumNameArray, listSize, the
 * title and the adapter in step. The options menu plays all albums, edits three preference toggles
 * or shows an about box, and most screen changes start the next activity and then finish this one.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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

import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Album;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

import java.util.List;

public class AlbumListActivity extends Activity {
	private static final int PLAY_ALL = 0;
	private static final int SETTING = 2;
	private static final int ABOUT = 3;
	
	/**
	 * Adapter positions index into this list, so it must stay in the same order as albumNameArray.
	 */
	private List<Album> albumList;
	/**
	 * Album names in albumList order, rebuilt by setListView and read by position in the adapter's
	 * getView.
	 */
	private String[] albumNameArray;
	
	private ListView list;
	private TextView title;
	
	/**
	 * Working copy of the settings checkboxes while the dialog is open; preferences change only
	 * when Save is pressed.
	 */
	private boolean[] result;
	
	/**
	 * Stays 0 until setListView runs, so the title shows a count of 0 when there are no albums.
	 */
	private int listSize = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化界面
		UIUtil.initActivity(this, this.getApplicationContext());
		
		// Both layouts must define the same view IDs, because the same findViewById calls follow
		// for either one.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_land);
        } else {
        	setContentView(R.layout.list);
        }
		
		//UI绑定
		initButtonPanel();
		list = (ListView)findViewById(R.id.list_list);
		title = (TextView)findViewById(R.id.list_title);
		// Set before albums load; setListView overwrites it with the real count.
		title.setText("全部专辑（" + listSize + "）");
				
		//读取所有专辑
		albumList = MusicUtil.getAllAlbumList();
		
		// On null or empty, no adapter is attached and the list shows the empty text instead.
		if (albumList != null && albumList.size() > 0) {
			setListView();
		} else {
			TextView emptyText = (TextView) findViewById(android.R.id.empty);
			emptyText.setText("暂无专辑");
			list.setEmptyView(emptyText);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Every view reference is looked up again and every listener rebound, because the old ones
		// belong to the layout that setContentView just replaced.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_land);
        } else {
            setContentView(R.layout.list);
        }
		
		initButtonPanel();
		list = (ListView)findViewById(R.id.list_list);
		title = (TextView)findViewById(R.id.list_title);
		title.setText("全部专辑（" + listSize + "）");
				
		//读取所有专辑
		albumList = MusicUtil.getAllAlbumList();
		
		if (albumList != null && albumList.size() > 0) {
			setListView();
		} else {
			TextView emptyText = (TextView) findViewById(android.R.id.empty);
			emptyText.setText("暂无专辑");
			list.setEmptyView(emptyText);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	private void setListView(){
		
		// Replaces albumList with a fresh result, so the list reflects MusicUtil's current state
		// rather than earlier in-memory edits.
		albumList = MusicUtil.getAllAlbumList();
		listSize = albumList.size();	
		
		albumNameArray = new String[listSize];
		for (int i=0; i<listSize; i++) {
			albumNameArray[i] = albumList.get(i).getAlbumName();
		}

		title.setText("全部专辑（" + listSize + "）");
		// getView inflates a new row on every call and ignores convertView, setting the name and
		// showing the pointer arrow.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_nopic, albumNameArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(AlbumListActivity.this);
                View row = inflater.inflate(R.layout.list_item_nopic, null);
                TextView contentText = (TextView) row.findViewById(R.id.list_row_nopic_text);
                contentText.setText(albumNameArray[position]);
                ((ImageView)row.findViewById(R.id.list_row_nopic_pointer)).setVisibility(View.VISIBLE);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        		// TrackListActivity gets the source screen under "from" and the album name under
        		// "name", and this activity finishes after starting it.
        		Intent intent = new Intent(AlbumListActivity.this, TrackListActivity.class);
        		intent.putExtra("from", Config.Activity.AlbumListActivity);
        		intent.putExtra("name", albumList.get(position).getAlbumName());
        		startActivity(intent);
        		AlbumListActivity.this.finish();
        	}
        });
        //配置ListView的长按监听
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
        			final int position, long id) {
        		// Indexes 0, 1 and 2 of this array are the cases of the switch below.
        		String[] actionArr = {"播放","添加至播放列表","删除专辑"};
        		new AlertDialog.Builder(AlbumListActivity.this).setTitle("设置").setItems(actionArr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Plays the album's tracks starting at index 0 and records this screen
							// as the last activity.
							MusicUtil.playMusicList(AlbumListActivity.this, albumList.get(position).getMusicList(), 0, true);
							PreferenceUtil.setLastActivity(AlbumListActivity.this, Config.Activity.AlbumListActivity);
							break;
						case 1:
							MusicUtil.addMusicListToDefaultPlaylist(albumList.get(position).getMusicList());
							break;
						case 2:
							//弹出一个AlertDialog确认
							new AlertDialog.Builder(AlbumListActivity.this)
								.setTitle(R.string.longclick_delete_alertDialog_title)
								.setMessage(R.string.longclick_delete_alertDialog_content)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										//直接删除文件和数据库内容
										List<Music> tempList = albumList.get(position).getMusicList();
										for (Music tempMusic : tempList) {
											FileUtil.deleteMusicFile(tempMusic);
											MusicUtil.deleteMusic(tempMusic);
										}
										//从软件更新全部列表
										MusicUtil.updateAllList();
										//从专辑列表中移除该专辑
										albumList.remove(position);
										//更新列表
										title = (TextView)findViewById(R.id.list_title);
										title.invalidate();
										list = (ListView)findViewById(R.id.list_list);
										list.invalidate();
										// Rebuilds the names, count, title and adapter. For
										// example, with 5 albums and one fully deleted, the title
										// shows 4 once MusicUtil no longer reports that album.
										setListView();
										UIUtil.showToast(AlbumListActivity.this, "删除成功",false);
										dialog.dismiss();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								})
								.show();
						break;
						}
					}
				}).show();
        		// Returning true consumes the long press, so no click follows it.
        		return true;
        	}
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These IDs (0, 2, 3) are matched by the switch in onOptionsItemSelected.
		menu.add(0, PLAY_ALL, 0, R.string.menu_play_all);
		menu.add(0, SETTING, 0, R.string.menu_setting);
		menu.add(0, ABOUT, 0, R.string.menu_about);
		return super.onCreateOptionsMenu(menu);
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case PLAY_ALL:
			MusicUtil.playAlbumList(this);
			PreferenceUtil.setLastActivity(this, Config.Activity.AlbumListActivity);
			break;
		case SETTING:
			String[] multiChoiceArray = { "允许网络获取图片","允许网络获取歌词","开启切歌感应器" };
			// Current preference values, in the same order as multiChoiceArray: index 0 is
			// pictures, 1 is lyrics, 2 is the sensor.
			boolean multiChoiceBoolean[] = { PreferenceUtil.getIsDownloadPicEnable(this), PreferenceUtil.getIsDownloadLyricsEnable(this), PreferenceUtil.getIsSensorEnable(this) };
			// Copied so that unchecking boxes and then pressing Cancel leaves the stored
			// preferences unchanged.
			result = new boolean[3];
			for (int i=0;i<multiChoiceBoolean.length;i++) {
				result[i] = multiChoiceBoolean[i];
			}
			new AlertDialog.Builder(this)
				.setTitle(R.string.menu_setting_alertDialog_title)
				.setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PreferenceUtil.setIsDownloadPicEnable(AlbumListActivity.this, result[0]);
						PreferenceUtil.setIsDownloadLyricsEnable(AlbumListActivity.this, result[1]);
						PreferenceUtil.setIsSensorEnable(AlbumListActivity.this, result[2]);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setMultiChoiceItems(multiChoiceArray, multiChoiceBoolean, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// which is the tapped row's index, so result stays aligned with
						// multiChoiceArray.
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
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();
			break;
		}
		// Returns true for every item, including IDs this switch does not handle.
		return true;
	}
	
	/**
	 * Wires the shared bottom panel after each setContentView. The album button is not bound and
	 * only shows its pressed image to mark the current screen. Of these buttons, only the play
	 * button records this screen as the last activity before switching.
	 */
	private void initButtonPanel() {
		ImageView gotoPlayButton = (ImageView)findViewById(R.id.list_gotoplay);
		gotoPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlbumListActivity.this, MediaPlayBackActivity.class);
				PreferenceUtil.setLastActivity(AlbumListActivity.this, Config.Activity.AlbumListActivity);
				startActivity(intent);
				AlbumListActivity.this.finish();
			}
		});
		ImageView defaultPlaylistButton = (ImageView)findViewById(R.id.list_default);
		defaultPlaylistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlbumListActivity.this, DefaultPlaylistActivity.class);
				startActivity(intent);
				AlbumListActivity.this.finish();
			}
		});
		ImageView allMusicListButton = (ImageView)findViewById(R.id.list_allmusic);
		allMusicListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlbumListActivity.this, AllMusicListActivity.class);
				startActivity(intent);
				AlbumListActivity.this.finish();
			}
		});
		ImageView artistListButton = (ImageView)findViewById(R.id.list_artist);
		artistListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlbumListActivity.this, ArtistListActivity.class);
				startActivity(intent);
				AlbumListActivity.this.finish();
			}
		});
		ImageView albumListButton = (ImageView)findViewById(R.id.list_album);
		albumListButton.setImageResource(R.drawable.list_album_press);
		ImageView helpButton = (ImageView)findViewById(R.id.list_help);
		helpButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(AlbumListActivity.this,HelpActivity.class);
				startActivity(intent);
				AlbumListActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leads to the playback screen and is consumed; every other key goes to the default
		// handling.
		boolean b = false;
		switch (keyCode) {
		// Back starts the playback screen and records this screen as the last activity, instead of
		// simply closing.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(AlbumListActivity.this, MediaPlayBackActivity.class);
			PreferenceUtil.setLastActivity(this, Config.Activity.AlbumListActivity);
			startActivity(intent);
			this.finish();
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
