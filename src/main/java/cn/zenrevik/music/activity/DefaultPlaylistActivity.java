/*
 * Shows the default playlist as a numbered list that can be reordered by dragging, with a
 * navigation button panel, an options menu and a long-press action dialog. onCreate and
 * onConfigurationChanged both choose a portrait or landscape layout, wire the panel, and either
 * build the list or show an empty-view message. setListView is the single rebuild point. It
 * fetches the playlist from MusicUtil again and refreshes the name array, the count in the title,
 * the adapter and every listener. It runs again after each reorder, deletion or clear. Playback,
 * ring tones, file write-back and preference storage are all delegated to MusicUtil, FileUtil and
 * PreferenceUtil.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.music.R;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.extend.DragListView;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultPlaylistActivity extends Activity {
    
    private TextView title;
    private DragListView list;
    private ArrayAdapter<String> adapter;
    private List<Music> musicList;
    /**
     * Number of songs shown; it stays 0 until setListView runs, so the title set in onCreate reads
     * 0 before the list is built.
     */
    private int listSize = 0;
    /**
     * Song names in playlist order, indexed by adapter position; rebuilt on every setListView call
     * and read by the adapter's getView.
     */
    private String[] musicNameArray;
    /**
     * Working copy of the three settings checkboxes, edited while the settings dialog is open and
     * only written to preferences when the save button is pressed.
     */
    private boolean[] result;
	
	/**
	 * Option menu item ids; with Menu.FIRST being 1 these are 0, 2, 3 and 4, so all four stay
	 * distinct.
	 */
	private static final int PLAY_ALL = 0;
    private static final int DELETE_ALL = Menu.FIRST + 1;
    private static final int SETTING = Menu.FIRST + 2;
    private static final int ABOUT = Menu.FIRST + 3; 
	
	/**
	 * Created on the first item click and never reset, so the hint toast appears only once per
	 * activity instance.
	 */
	private Toast toast;
    
    /**
     * After a drag, the move is applied in MusicUtil and the whole list is rebuilt, so the
     * position-based index numbers follow the new order.
     */
    private DragListView.DropListener dropListener = new DragListView.DropListener() {
        public void drop(int from, int to) {
            MusicUtil.moveItem(from, to);
            list = (DragListView)findViewById(R.id.list_list);
            list.postInvalidate();
            setListView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtil.initActivity(this, this.getApplicationContext());
        // The layout is chosen by the current orientation; both layouts must contain the same view
        // ids, because everything below looks views up by id.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_defaultplaylist_land);
        }
        else {
            setContentView(R.layout.list_defaultplaylist);
        }
        initButtonPanel();
        
        list = (DragListView)findViewById(R.id.list_list);
        title = (TextView)findViewById(R.id.list_title);
        title.setText("默认播放列表" + "（" + listSize + "）");

        musicList = MusicUtil.getDefaultPlaylist();
        // With no songs, the adapter is never set and the list shows the empty view instead.
        if(musicList != null && musicList.size() > 0) {
            setListView();
        }
        else {
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText("暂无歌曲");
            list.setEmptyView(empty);
        }
    }
    
    /**
     * Runs when a configuration change is delivered to this activity instead of recreating it;
     * setContentView inflates a fresh layout, so every view reference and listener must be looked
     * up and wired again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_defaultplaylist_land);
        }
        else {
            setContentView(R.layout.list_defaultplaylist);
        }
        initButtonPanel();
        
        list = (DragListView)findViewById(R.id.list_list);
        title = (TextView)findViewById(R.id.list_title);
        title.setText("默认播放列表" + "（" + listSize + "）");

        musicList = MusicUtil.getDefaultPlaylist();
        if(musicList != null && musicList.size() > 0) {
            setListView();
        }
        else {
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText("暂无歌曲");
            list.setEmptyView(empty);
        }
        // The superclass is called last, after the new layout is fully set up.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Assumes MusicUtil.getDefaultPlaylist returns a non-null list here, since its size is read
     * without a check.
     */
    private void setListView() {
        musicList = MusicUtil.getDefaultPlaylist();
        listSize = musicList.size();
        musicNameArray = new String[listSize];
        for(int i = 0; i < listSize; i++) {
            musicNameArray[i] = musicList.get(i).getName();
        }
        title.setText("默认播放列表" + "（" + listSize + "）");
        // getView inflates a new row on every call and ignores convertView, so no recycled row can
        // keep stale text.
        adapter = new ArrayAdapter<String>(this, R.layout.list_item_drag, musicNameArray) {
            public View getView(int position, View convertView, ViewGroup parent)
        	{
	            View row = LayoutInflater.from(DefaultPlaylistActivity.this).inflate(R.layout.list_item_drag, null);
	            TextView index = (TextView)row.findViewById(R.id.list_row_drag_index);
	            int displayIndex = position+1;
	            // Positions are shown from 1 and padded to two digits: position 0 shows 01,
	            // position 8 shows 09, position 9 shows 10, and position 99 shows 100 with no
	            // padding.
	            if(displayIndex >= 10) {
	                index.setText("" + displayIndex);
	            }
	            else {
	                index.setText("0" + displayIndex);
	            }
	            TextView text = (TextView)row.findViewById(R.id.list_row_drag_text);
	            text.setText(musicNameArray[position]);
	            return(row);
       	    }
        };
        list.setAdapter(adapter);
        // A tap starts the list at the tapped song with the last flag false, unlike the long-press
        // Play action and the Play All menu item, which pass true and also record this activity as
        // the last one.
        list.setOnItemClickListener(new OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				MusicUtil.playMusicList(DefaultPlaylistActivity.this, musicList, position, false);
				if(toast == null) {
					toast = Toast.makeText(DefaultPlaylistActivity.this, "点击左侧按钮进入播放场景", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			}
        });
        // A long press opens a three-item dialog; which is the item index, so the case order must
        // match the order of actionArr.
        list.setOnItemLongClickListener(new OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id)
            {
                String[] actionArr = new String[]{"播放", "设为铃声", "从列表中删除"};
                new AlertDialog.Builder(DefaultPlaylistActivity.this).setTitle("设置")
                        .setItems(actionArr, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case 0:
                                        MusicUtil.playMusicList(DefaultPlaylistActivity.this, musicList, position, true);
                                        PreferenceUtil.setLastActivity(DefaultPlaylistActivity.this, Config.Activity.DefaultPlaylistActivity);
                                        break;
                                    // The ring tone is set on a new background thread, and the
                                    // success toast is shown at once without waiting for that
                                    // thread.
                                    case 1:
                                        Runnable r = new Runnable() {
                                            public void run() {
                                                MusicUtil.setRingTone(DefaultPlaylistActivity.this, musicList.get(position));
                                            }
                                        };
                                        new Thread(r).start();
                                        UIUtil.showToast(DefaultPlaylistActivity.this, "铃声设置成功", false);
                                        break;
                                    // The song is removed from a copy of the list, the copy is
                                    // written to the default playlist file, and the playlist held
                                    // by MusicUtil is set to null before setListView fetches it
                                    // again.
                                    case 2:
                                        List<Music> tempList = new ArrayList<Music>();
                                        tempList.addAll(musicList);
                                        tempList.remove(position);
                                        FileUtil.writeBack(tempList, Config.defaultPlaylist);
                                        MusicUtil.setDefaultPlaylist(null);
                                        title = (TextView)findViewById(R.id.list_title);
                                        title.postInvalidate();
                                        list = (DragListView)findViewById(R.id.list_list);
                                        list.postInvalidate();
                                        setListView();
                                        UIUtil.showToast(DefaultPlaylistActivity.this, "删除成功", false);
                                        break;
                                }
                            }
                        }).show();
                return true;
            }
        });
        // The drop listener is attached again on every rebuild, together with the adapter and
        // click listeners.
        list.setDropListener(dropListener);
    }
    
    /**
     * Items are added in group 0 with order 0, so they keep the order in which they are added.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, PLAY_ALL, 0, R.string.menu_play_all);
        menu.add(0, DELETE_ALL, 0, R.string.menu_delete_list);
        menu.add(0, SETTING, 0, R.string.menu_setting);
        menu.add(0, ABOUT, 0, R.string.menu_about);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Every selection returns true, including ids not handled below.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case PLAY_ALL:
                MusicUtil.playMusicList(DefaultPlaylistActivity.this, musicList, 0, true);
                PreferenceUtil.setLastActivity(DefaultPlaylistActivity.this, Config.Activity.DefaultPlaylistActivity);
                break;
            // The playlist is cleared in MusicUtil, then the list is rebuilt from whatever
            // getDefaultPlaylist returns next.
            case DELETE_ALL:
                MusicUtil.clearDefaultPlaylist();
                title = (TextView)findViewById(R.id.list_title);
                title.postInvalidate();
                list = (DragListView)findViewById(R.id.list_list);
                list.postInvalidate();
                setListView();
                break;
            // The checkboxes start from the stored preferences; result gets its own copy, so
            // changes made during the dialog are saved only by the save button, and cancel drops
            // them.
            case SETTING:
                final String[] multiChoiceArray = new String[]{"允许网络获取图片", "允许网络获取歌词", "开启切歌感应器"};  
                boolean[] multiChoiceBoolean = new boolean[] {PreferenceUtil.getIsDownloadPicEnable(this), PreferenceUtil.getIsDownloadLyricsEnable(this), PreferenceUtil.getIsSensorEnable(this)};
                result = new boolean[3];
                for(int i = 0; i < multiChoiceBoolean.length; i++) {
                    result[i] = multiChoiceBoolean[i];
                }
                new AlertDialog.Builder(this)  
                    .setTitle(R.string.menu_setting_alertDialog_title)
                    .setPositiveButton(R.string.alert_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton)  
                            {
                                PreferenceUtil.setIsDownloadPicEnable(DefaultPlaylistActivity.this, result[0]);
                                PreferenceUtil.setIsDownloadLyricsEnable(DefaultPlaylistActivity.this, result[1]);
                                PreferenceUtil.setIsSensorEnable(DefaultPlaylistActivity.this, result[2]);
                                dialog.dismiss();
                            }
                        }  
                    )
                    .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton)  
                            {
                                dialog.dismiss();  
                            }
                        }
                    )
                    .setMultiChoiceItems(multiChoiceArray, multiChoiceBoolean,  
                        new DialogInterface.OnMultiChoiceClickListener() {  
                            public void onClick(DialogInterface dialog,int which, boolean isChecked)  
                            {  
                                // which is the checkbox index 0, 1 or 2, matching the order of
                                // multiChoiceArray and of the three setters in the save handler.
                                result[which] = isChecked;
                            }  
                        }  
                )
                .show();
                break;
            case ABOUT:
                new AlertDialog.Builder(this)
                .setTitle(R.string.menu_about_alertDialog_title)
                .setMessage(R.string.menu_about_alertDialog_content)
                .setPositiveButton(R.string.menu_setting_alertDialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton)  
                    {
                        dialog.dismiss();  
                    }
                }).show();
                break;
        }
        return true;
    }
    
    /**
     * Each list-screen button opens its screen and finishes this one; only the go-to-play button
     * records this activity as the last one before leaving.
     */
    private void initButtonPanel() {
        ImageView gotoPlayButton = (ImageView)this.findViewById(R.id.list_gotoplay);
        gotoPlayButton.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
                Intent i = new Intent(DefaultPlaylistActivity.this,
                        MediaPlayBackActivity.class);
                PreferenceUtil.setLastActivity(DefaultPlaylistActivity.this, Config.Activity.DefaultPlaylistActivity);
                DefaultPlaylistActivity.this.startActivity(i);
                DefaultPlaylistActivity.this.finish();
            }
        });
        ImageView defaultPlaylistButton = (ImageView)this.findViewById(R.id.list_default);
        // The button for this screen only shows its pressed image and gets no click listener.
        defaultPlaylistButton.setImageResource(R.drawable.list_default_press);
        ImageView allMusicListButton = (ImageView)this.findViewById(R.id.list_allmusic);
        allMusicListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(DefaultPlaylistActivity.this,
                        AllMusicListActivity.class);
                DefaultPlaylistActivity.this.startActivity(i);
                DefaultPlaylistActivity.this.finish();
            }
        });
        ImageView artistListButton = (ImageView)this.findViewById(R.id.list_artist);
        artistListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(DefaultPlaylistActivity.this,
                        ArtistListActivity.class);
                DefaultPlaylistActivity.this.startActivity(i);
                DefaultPlaylistActivity.this.finish();
            }
        });
        ImageView albumListButton = (ImageView)this.findViewById(R.id.list_album);
        albumListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(DefaultPlaylistActivity.this,
                        AlbumListActivity.class);
                DefaultPlaylistActivity.this.startActivity(i);
                DefaultPlaylistActivity.this.finish();
            }
        });
        ImageView helpButton = (ImageView)this.findViewById(R.id.list_help);
        helpButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(DefaultPlaylistActivity.this,
                        HelpActivity.class);
                DefaultPlaylistActivity.this.startActivity(i);
                DefaultPlaylistActivity.this.finish();
            }
        });
    }
    
    /**
     * Back opens the playback screen after recording this activity as the last one, then finishes;
     * it returns true so the default back handling does not run. All other keys go to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                Intent i = new Intent(this, MediaPlayBackActivity.class);
                PreferenceUtil.setLastActivity(DefaultPlaylistActivity.this, Config.Activity.DefaultPlaylistActivity);
                this.startActivity(i);
                this.finish();
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
