/*
 * Reads and writes a set of flags, indexes and paths under fixed keys in one private
 * SharedPreferences file. Every getter and setter opens the file through init if it is not open
 * yet, so no separate setup call is needed. Getters re-read the file on each call and return a
 * default when the key is absent. Setters write one key and commit synchronously.
 */
package cn.zenrevik.music.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil
{
	/**
	 * Opened once and reused for the rest of the process.
	 */
	private static SharedPreferences preference;
	
	/**
	 * These fields receive each getter's latest read; setters do not update them.
	 */
	private static boolean isFirstTime;
	private static boolean isSensorEnable;
	private static boolean isDownloadLyricsEnable;
	private static boolean isDownloadPicEnable;
	private static String lastActivity;
	private static int lastPlayIndex;
	private static int playMode;
	private static String upgradePath;
	private static String lastPicPath;

	public static void init(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE. The first Context passed to any accessor is the one used
		// to open the file.
		preference=context.getSharedPreferences("cn.zenrevik", 0);
	}

	public static boolean getIsFirstTime(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		// Defaults to true, so a fresh install reports a first run until false is stored.
		isFirstTime=preference.getBoolean("isFirstTime", true);
		return isFirstTime;
	}
	public static void setIsFirstTime(Context context,boolean isFirstTime)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putBoolean("isFirstTime", isFirstTime);
		ed.commit();
	}

	public static String getLastActivity(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		// playMusicList stores the short activity class name under this key.
		lastActivity=preference.getString("lastActivity", "");
		return lastActivity;
	}
	public static void setLastActivity(Context context,String className)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putString("lastActivity", className);
		ed.commit();
	}

	public static int getLastPlayIndex(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		// Defaults to 0 when nothing has been stored.
		lastPlayIndex=preference.getInt("lastPlayIndex",0);
		return lastPlayIndex;
	}
	public static void setLastPlayIndex(Context context,int position)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putInt("lastPlayIndex", position);
		ed.commit();
	}


	public static boolean getIsSensorEnable(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		// Defaults to false, unlike the two download flags below, which default to true.
		isSensorEnable=preference.getBoolean("isSensorEnable", false);
		return isSensorEnable;
	}
	public static void setIsSensorEnable(Context context,boolean isSensorEnable)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putBoolean("isSensorEnable", isSensorEnable);
		ed.commit();
	}


	public static boolean getIsDownloadLyricsEnable(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		isDownloadLyricsEnable=preference.getBoolean("isDownloadLyricsEnable", true);
		return isDownloadLyricsEnable;
	}
	public static void setIsDownloadLyricsEnable(Context context,boolean isDownloadLyricsEnable)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putBoolean("isDownloadLyricsEnable", isDownloadLyricsEnable);
		ed.commit();
	}
	
	public static boolean getIsDownloadPicEnable(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		isDownloadPicEnable=preference.getBoolean("isDownloadPicEnable", true);
		return isDownloadPicEnable;
	}
	public static void setIsDownloadPicEnable(Context context,boolean isDownloadPicEnable)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putBoolean("isDownloadPicEnable", isDownloadPicEnable);
		ed.commit();
	}

	public static int getPlayMode(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		// Config.PlayMode.REPEAT_ALL is returned when no mode is stored.
		playMode=preference.getInt("playMode",Config.PlayMode.REPEAT_ALL);
		return playMode;
	}
	public static void setPlayMode(Context context,int viewType)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		// The value passed as viewType is stored under the playMode key that getPlayMode reads.
		ed.putInt("playMode", viewType);
		ed.commit();
	}

	public static String getUpgradePath(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		upgradePath=preference.getString("upgradePath", "");
		return upgradePath;
	}
	public static void setUpgradePath(Context context,String upgradePath)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putString("upgradePath", upgradePath);
		ed.commit();
	}
	
	public static String getLastPicPath(Context context)
	{
		if(preference==null)
		{
			init(context);
		}
		lastPicPath=preference.getString("lastPicPath", "");
		return lastPicPath;
	}
	public static void setLastPicPath(Context context,String lastPicPath)
	{
		if(preference==null)
		{
			init(context);
		}
		SharedPreferences.Editor ed=preference.edit();
		ed.putString("lastPicPath", lastPicPath);
		ed.commit();
	}
}
