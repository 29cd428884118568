/*
 * Shows a help screen with the same navigation button panel as the list screens, with the help
 * button drawn in its pressed state. Each panel button opens its screen and finishes this one.
 * Both the go-to-play button and the back key open MediaPlayBackActivity after storing
 * HelpActivity as the last activity. The other buttons leave without storing anything.
 */
package cn.zenrevik.music.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.zenrevik.music.R;
import cn.zenrevik.music.util.Config;
import cn.zenrevik.music.util.PreferenceUtil;
import cn.zenrevik.music.util.UIUtil;

public class HelpActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This common setup runs before setContentView, as it does in the other list screens.
        UIUtil.initActivity(this, this.getApplicationContext());
        setContentView(R.layout.help);
        initButtonPanel();
    }
    
    private void initButtonPanel() {
        ImageView gotoPlayButton = (ImageView)this.findViewById(R.id.list_gotoplay);
        gotoPlayButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HelpActivity.this,
                        MediaPlayBackActivity.class);
                // The last activity is stored before leaving, the same way the back key does it
                // below.
                PreferenceUtil.setLastActivity(HelpActivity.this, Config.Activity.HelpActivity);
                HelpActivity.this.startActivity(i);
                HelpActivity.this.finish();
            }
        });
        ImageView defaultPlaylistButton = (ImageView)this.findViewById(R.id.list_default);
        defaultPlaylistButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HelpActivity.this,
                        DefaultPlaylistActivity.class);
                HelpActivity.this.startActivity(i);
                HelpActivity.this.finish();
            }
        });
        ImageView allMusicListButton = (ImageView)this.findViewById(R.id.list_allmusic);
        allMusicListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HelpActivity.this,
                        AllMusicListActivity.class);
                HelpActivity.this.startActivity(i);
                HelpActivity.this.finish();
            }
        });
        ImageView artistListButton = (ImageView)this.findViewById(R.id.list_artist);
        artistListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HelpActivity.this,
                        ArtistListActivity.class);
                HelpActivity.this.startActivity(i);
                HelpActivity.this.finish();
            }
        });
        ImageView albumListButton = (ImageView)this.findViewById(R.id.list_album);
        albumListButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HelpActivity.this,
                        AlbumListActivity.class);
                HelpActivity.this.startActivity(i);
                HelpActivity.this.finish();
            }
        });
        ImageView helpButton = (ImageView)this.findViewById(R.id.list_help);
        // The help button only shows its pressed image and has no click listener, since this is
        // already the help screen.
        helpButton.setImageResource(R.drawable.list_help_press);
    }
    
    /**
     * Back leads to the playback screen rather than the previous one, and returns true so the
     * default back handling does not run. All other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                Intent i = new Intent(this, MediaPlayBackActivity.class);
                PreferenceUtil.setLastActivity(HelpActivity.this, Config.Activity.HelpActivity);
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
