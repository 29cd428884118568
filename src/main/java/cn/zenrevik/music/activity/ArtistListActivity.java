/*
 * Lists every artist from MusicUtil.getAllArtistList with picture and name, and links each row and
 * panel button to other screens or dialogs. onCreate and onConfigurationChanged both pick a
 * portrait or landscape layout, wire the button panel, look up the views again and rebuild the
 * list, so the fields list, title and artistList are reassigned each time. setListView owns the
 * adapter and the click, long-click and delete handlers, and the delete path calls it again to
 * refresh the rows and count. Leaving for another screen finishes this activity, and some paths
 * first record it as the last activity.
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
import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.FileUtil;
import cn.zenrevik.music.util.MusicUtil;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

import java.util.List;

public class ArtistListActivity extends Activity {
    /**
     * Reassigned from MusicUtil.getAllArtistList on create, on rotation and in every setListView
     * call; adapter positions and click positions index into it.
     */
    private List<Artist> artistList;
    private ListView list;
    private TextView title;

    /**
     * Count shown in the title; it stays at its old value, 0 at first, until setListView runs, so
     * the empty-list branch shows the title with that value.
     */
    private int listSize = 0;

    /**
     * Working copy of the three setting checkboxes, filled when the setting dialog opens and
     * changed on each toggle; it reaches the preferences only when the save button is pressed.
     */
    private boolean[] result;

    // menu  
    private static final int PLAY_ALL = 0;

    /**
     * Item ids added in onCreateOptionsMenu and matched in the switch of onOptionsItemSelected.
     */
    private static final int SETTING = 2;

    private static final int ABOUT = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtil.initActivity(this, getApplicationContext());
        setContentView(R.layout.list);

        // Chooses the landscape layout for landscape orientation and the portrait one otherwise;
        // both layouts must hold every id looked up below, or findViewById returns null and the
        // following calls throw.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_land);
        } else {
            setContentView(R.layout.list);
        }
        // Must follow setContentView, since the panel buttons are found in the layout just set.
        initButtonPanel();
        list = (ListView) findViewById(R.id.list_list);
        title = (TextView) findViewById(R.id.list_title);
        // Shows listSize before any data is loaded; setListView replaces it with the real count,
        // e.g. 5 artists gives 全部歌手（5）.
        title.setText("全部歌手（" + listSize + "）");
        artistList = MusicUtil.getAllArtistList();
        // A null or empty artist list skips the adapter and shows the android.R.id.empty TextView
        // with 暂无歌手 instead.
        if (artistList != null && artistList.size() > 0) {
            setListView();
        } else {
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText("暂无歌手");
            list.setEmptyView(empty);
        }
    }

    /**
     * Repeats the onCreate view setup because setContentView replaces the whole view tree, which
     * leaves the old list and title references pointing at views no longer shown and drops their
     * listeners.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.list_land);
        } else {
            setContentView(R.layout.list);
        }
        initButtonPanel();
        list = (ListView) findViewById(R.id.list_list);
        title = (TextView) findViewById(R.id.list_title);
        title.setText("全部歌手（" + listSize + "）");
        artistList = MusicUtil.getAllArtistList();
        if (artistList != null && artistList.size() > 0) {
            setListView();
        } else {
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText("暂无歌手");
            list.setEmptyView(empty);
        }
        // The superclass call comes after the new views are in place.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reloads artistList rather than trusting the current one, so the count, adapter and listeners
     * always match the data MusicUtil returns at that moment.
     */
    public void setListView() {
        artistList = MusicUtil.getAllArtistList();
        listSize = artistList.size();
        title.setText("全部歌手（" + listSize + "）");
        ArrayAdapter<Artist> listAdapter = new ArrayAdapter<Artist>(this, R.layout.list_item_pic, artistList) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a fresh row on every call and ignores convertView, so a row never keeps
                // a picture left over from another artist.
                View row = LayoutInflater.from(ArtistListActivity.this).inflate(R.layout.list_item_pic, null);
                Artist artist = artistList.get(position);
                // Sets the picture only for a non-null, non-empty path; otherwise the default
                // image in list_item_pic stays.
                if (artist.getArtistPic() != null && !artist.getArtistPic().equals("")) {
                    ImageView artistPic = (ImageView) row.findViewById(R.id.list_row_pic_pic);
                    artistPic.setImageDrawable(UIUtil.genDrawable(artist.getArtistPic()));
                    artistPic.invalidate();
                }
                TextView artistName = (TextView) row.findViewById(R.id.list_row_pic_line1);
                artistName.setText(artist.getArtistName());
                ImageView pointer = (ImageView) row.findViewById(R.id.list_row_pic_pointer);
                pointer.setVisibility(View.VISIBLE);
                return row;
            }
        };
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Passes this screen's id under from and the clicked artist's name under name,
                // then finishes, so Back from the track list does not return to this instance.
                Intent i = new Intent(ArtistListActivity.this, TrackListActivity.class);
                i.putExtra("from", Config.Activity.ArtistListActivity);
                i.putExtra("name", artistList.get(position).getArtistName());
                startActivity(i);
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                // The dialog's which index follows this array order: 0 plays, 1 adds to the
                // playlist, 2 deletes after a second confirmation.
                String[] actionArr = { "播放", "添加至播放列表", "删除歌手" };
                new AlertDialog.Builder(ArtistListActivity.this).setTitle("设置").setItems(actionArr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                // 播放歌手  
                                case 0:
                                    // Plays the artist's tracks from index 0 and records this
                                    // screen as the last activity.
                                    MusicUtil.playMusicList(ArtistListActivity.this, artistList.get(position)
                                            .getMusicList(), 0, true);
                                    PreferenceUtil.setLastActivity(ArtistListActivity.this, Config.Activity.ArtistListActivity);

                                    break;

                                // 添加歌手至播放列表  
                                case 1:
                                    // Appends all of the artist's tracks to the default playlist
                                    // without starting playback.
                                    MusicUtil.addMusicListToDefaultPlaylist(artistList.get(position).getMusicList());
                                    break;

                                // 删除歌手  
                                case 2:
                                    // Nothing is deleted unless the OK button of this confirmation
                                    // is pressed; the negative button only dismisses it.
                                    new AlertDialog.Builder(ArtistListActivity.this).setTitle(
                                            R.string.longclick_delete_alertDialog_title).setMessage(
                                            R.string.longclick_delete_alertDialog_content).setPositiveButton(
                                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // 将该歌手的歌数组存到tempList里  
                                                    List<Music> tempList = artistList.get(position).getMusicList();
                                                    // For each track, deletes its file first and then
                                                    // its library entry, walking the list taken from the
                                                    // artist before any refresh.
                                                    for (Music tempMusic : tempList) {
                                                        FileUtil.deleteMusicFile(tempMusic);
                                                        MusicUtil.deleteMusic(tempMusic);
                                                    }
                                                    // Runs before setListView, which reloads artistList
                                                    // from MusicUtil, so the new adapter is built from
                                                    // the refreshed data and not only from the local
                                                    // remove below.
                                                    MusicUtil.updateAllList();
                                                    artistList.remove(position);
                                                    title = (TextView) findViewById(R.id.list_title);
                                                    title.invalidate();
                                                    list = (ListView) findViewById(R.id.list_list);
                                                    list.invalidate();
                                                    // Rebuilds the adapter and title count; when the
                                                    // last artist is gone the count shows 0.
                                                    setListView();
                                                    UIUtil.showToast(ArtistListActivity.this, "删除成功", false);
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    /* User clicked Cancel */
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                    break;
                                }
                            }
                        }).show();
                // The long click is consumed, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items share group 0 and order 0, so they appear in the order added.
        menu.add(0, PLAY_ALL, 0, R.string.menu_play_all);
        menu.add(0, SETTING, 0, R.string.menu_setting);
        menu.add(0, ABOUT, 0, R.string.menu_about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; this method returns true for every item, including ids
        // it does not handle.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id) {
        case PLAY_ALL:
            MusicUtil.playArtistList(this);
            PreferenceUtil.setLastActivity(this, Config.Activity.ArtistListActivity);
            break;

        case SETTING:
            String[] multiChoiceArray = { "允许网络获取图片", "允许网络获取歌词", "开启切歌感应器" };
            // Current preference values become the initial checks, in the same order as
            // multiChoiceArray and as indices 0 to 2 of result.
            boolean[] multiChoiceBoolean = { PreferenceUtil.getIsDownloadPicEnable(this),
                    PreferenceUtil.getIsDownloadLyricsEnable(this), PreferenceUtil.getIsSensorEnable(this) };
            // Copied into a separate array so that cancelling leaves the stored preferences
            // unchanged.
            result = new boolean[3];
            for (int i = 0; i < multiChoiceBoolean.length; i++) {
                result[i] = multiChoiceBoolean[i];
            }
            new AlertDialog.Builder(this).setTitle(R.string.menu_setting_alertDialog_title).setPositiveButton(
                    R.string.alert_save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Saving writes all three values, whether or not they were toggled.
                            PreferenceUtil.setIsDownloadPicEnable(ArtistListActivity.this, result[0]);
                            PreferenceUtil.setIsDownloadLyricsEnable(ArtistListActivity.this, result[1]);
                            PreferenceUtil.setIsSensorEnable(ArtistListActivity.this, result[2]);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).setMultiChoiceItems(multiChoiceArray, multiChoiceBoolean,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // which is the index of the toggled entry, so result stays aligned
                            // with the three labels.
                            result[which] = isChecked;
                        }
                    }).show();
            break;
        case ABOUT:
            // Shows a fixed title and text with a single close button.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_about_alertDialog_title)
                    .setMessage(R.string.menu_about_alertDialog_content)
                    .setPositiveButton(R.string.menu_setting_alertDialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
            break;
        }
        return true;
    }

    /**
    * Initialize the button panel: the current play button, the default 
    * playlist, all music list, artist list, album list and help buttons. 
    * The artist button is shown pressed; the others open their screen 
    * on click. No params, no return value. 
    */
    private void initButtonPanel() {
        // Each button with a listener starts its screen and then finishes this one; only the play
        // button also records this screen as the last activity.
        ImageView gotoPlayButton = (ImageView) findViewById(R.id.list_gotoplay);
        gotoPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ArtistListActivity.this, MediaPlayBackActivity.class);
                PreferenceUtil.setLastActivity(ArtistListActivity.this, Config.Activity.ArtistListActivity);
                startActivity(i);
                finish();
            }
        });
        ImageView defaultPlaylistButton = (ImageView) findViewById(R.id.list_default);
        defaultPlaylistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ArtistListActivity.this, DefaultPlaylistActivity.class);
                startActivity(i);
                finish();
            }
        });
        ImageView allMusicListButton = (ImageView) findViewById(R.id.list_allmusic);
        allMusicListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ArtistListActivity.this, AllMusicListActivity.class);
                startActivity(i);
                finish();
            }
        });
        ImageView artistListButton = (ImageView) findViewById(R.id.list_artist);
        // The artist button gets only the pressed image and no listener, marking the current
        // screen.
        artistListButton.setImageResource(R.drawable.list_artist_press);
        ImageView albumListButton = (ImageView) findViewById(R.id.list_album);
        albumListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ArtistListActivity.this, AlbumListActivity.class);
                startActivity(i);
                finish();
            }
        });
        ImageView helpButton = (ImageView) findViewById(R.id.list_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ArtistListActivity.this, HelpActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
    * Key listener. 
    * BACK:Jump to the MediaPlayBack Activity. 
    * return value: equals to super.onKeyDown(keyCode,event) defaultly. 
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        switch (keyCode) {
        // Back opens the playback screen, records this screen as the last activity, finishes it
        // and returns true so the default Back handling does not run.
        case KeyEvent.KEYCODE_BACK:
            Intent i = new Intent(this, MediaPlayBackActivity.class);
            PreferenceUtil.setLastActivity(this, Config.Activity.ArtistListActivity);
            startActivity(i);
            flag = true;
            finish();
            break;
        default:
            // All other keys keep the default handling and its return value.
            flag = super.onKeyDown(keyCode, event);
            break;

        }
        return flag;
    }
}
