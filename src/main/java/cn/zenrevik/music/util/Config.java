/*
 * Holds app-wide constants: screen names, play-mode codes, a folder filter, storage paths built
 * from one base folder, and a three-row grid of key codes.
 */
package cn.zenrevik.music.util;

import android.view.KeyEvent;

import java.util.regex.Pattern;

public class Config
{
	/**
	 * String names for the list, playlist and help screens.
	 */
	public static class Activity
	{
		public static final String AllMusicListActivity = "AllMusicListActivity";
		public static final String DefaultPlaylistActivity = "DefaultPlaylistActivity";
		public static final String AlbumListActivity = "AlbumListActivity";
		public static final String HelpActivity="HelpActivity";
		public static final String ArtistListActivity = "ArtistListActivity";
	}
	
	/**
	 * Play modes are stored as these ints 0 through 4, so any code that switches on the mode must
	 * use these exact values.
	 */
	public static class PlayMode
	{
		public static final int SHUFFLE = 0;
		public static final int REPEAT_CURRENT = 1;
		public static final int REPEAT_ALL = 2;
		public static final int NO_REPEAT_CURRENT = 3;
		public static final int NO_REPEAT_ALL = 4;
	}
	//platform version code
	public static final String versionCode="kwplayer_ar_0.6.1.1";
	
	//folder regex pattern, we won't show music file in several folder
	public static final Pattern filterDirPattern=Pattern.compile("ringtone|铃声|短信铃");
	/**
	 * Every path below is built from this one, so currentPlaylist becomes basePath +
	 * "/pl/current.pl".
	 */
	public static final String basePath="/sdcard/KuwoMusic";
	public static final String picPath = basePath+"/pic";
	public static final String lyricsPath = basePath+"/lyrics";
	/**
	 * UpgradeService deletes and recreates this folder before every download.
	 */
	public static final String upgradePath = basePath+"/upgrade";
	public static final String plPath = basePath+"/pl";
	public static final String currentPlaylist = plPath+"/current.pl";
	public static final String defaultPlaylist = plPath+"/default.pl";
	public static final String musicData= plPath+"/all.data";
	
	/**
	 * Three rows of ten key codes in keyboard order; the last column of row two is DEL and of row
	 * three is ENTER, so keyboard[2][9] is KEYCODE_ENTER.
	 */
	public static final int [][]keyboard={
		{KeyEvent.KEYCODE_Q,KeyEvent.KEYCODE_W,KeyEvent.KEYCODE_E,KeyEvent.KEYCODE_R,KeyEvent.KEYCODE_T,KeyEvent.KEYCODE_Y,KeyEvent.KEYCODE_U,KeyEvent.KEYCODE_I,KeyEvent.KEYCODE_O,KeyEvent.KEYCODE_P},
		{KeyEvent.KEYCODE_A,KeyEvent.KEYCODE_S,KeyEvent.KEYCODE_D,KeyEvent.KEYCODE_F,KeyEvent.KEYCODE_G,KeyEvent.KEYCODE_H,KeyEvent.KEYCODE_J,KeyEvent.KEYCODE_K,KeyEvent.KEYCODE_L,KeyEvent.KEYCODE_DEL},
		{KeyEvent.KEYCODE_Z,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_C,KeyEvent.KEYCODE_V,KeyEvent.KEYCODE_B,KeyEvent.KEYCODE_N,KeyEvent.KEYCODE_M,KeyEvent.KEYCODE_COMMA,KeyEvent.KEYCODE_PERIOD,KeyEvent.KEYCODE_ENTER}
	};
}
