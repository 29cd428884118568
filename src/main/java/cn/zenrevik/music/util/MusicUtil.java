/*
 * Keeps in-memory caches of a song library, album and artist groupings, a default playlist and a
 * current playlist. The library and the two playlists are each loaded lazily from an XML file of
 * SONG elements named in Config, using fillMusicList. Albums and artists are grouped from the
 * library list. Edits change a cached list and write it straight back with FileUtil.writeBack.
 * updateAllList drops every cache and rebuilds them. playMusicList saves the chosen songs as the
 * current playlist and notifies MediaPlaybackService by broadcast.
 */
package cn.zenrevik.music.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import cn.zenrevik.music.activity.MediaPlayBackActivity;
import cn.zenrevik.music.bean.Album;
import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.service.MediaPlaybackService;
import cn.zenrevik.music.util.tools.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description: 整个应用程序所使用到的音乐列表等辅助类
 */


public class MusicUtil
{
	/**
	 * Treated as not loaded while null or empty, so an empty library is read from its file again
	 * on every getAllMusicList call; currentPlaylist behaves the same way.
	 */
	private static List<Music> allMusicList;
	/**
	 * Album, artist and default playlist caches stay cached once built, even when empty, until
	 * updateAllList or a setter replaces them.
	 */
	private static List<Album> albumList;
	private static List<Artist> artistList;
	private static List<Music> currentPlaylist;
	private static List<Music> defaultPlaylist;
	/**
	 * Shared by the three file loaders; each load overwrites it, so it only holds the file just
	 * read.
	 */
	private static Document document;
	
	/**
	 * An empty or null cache triggers a fresh parse of Config.musicData into a new list.
	 */
	public static List<Music> getAllMusicList()
	{
		if(allMusicList!=null&&allMusicList.size()>0)
		{
			return allMusicList;
		}else
		{
			System.out.println("init allMusicList");
			long beginMusic=System.currentTimeMillis();
		
			try 
			{
				document=XmlUtil.getXmlDocument(Config.musicData);
			} catch (Exception e) 
			{
				// If the file cannot be parsed, it is created and parsed once more. If that also
				// fails, the trace is printed and the list stays empty.
				try {
					FileUtil.initMusicXml(Config.musicData);
					document=XmlUtil.getXmlDocument(Config.musicData);
				} catch (Exception e1) 
				{
					document=null;
					e1.printStackTrace();
				}
			}
			
			allMusicList=new ArrayList<Music>();
			// The boolean result is not checked; a null document just leaves the list empty.
			fillMusicList(allMusicList, document);
			System.out.println("initMusic cause:"
					+(System.currentTimeMillis()-beginMusic)
					+"ms");
			return allMusicList;
		}
	}
	
	/**
	 * @description:刷新缓存音乐列表
	 * @param: 音乐列表
	 * @return:void
	 */
	public static void setAllMusicList(List<Music> newlist)
	{
		// Only the cache is replaced, nothing is written; null or an empty list makes the next
		// getAllMusicList reload from the file.
		allMusicList=newlist;
	}
	
	/*
	 * 从xml文档中读取歌曲并加入到音乐列表中
	 */
	public static boolean fillMusicList(List<Music> music_list,Document document)
	{
		if(document== null)
			return false;
		NodeList nodelist=null;
		nodelist = document.getElementsByTagName("SONG");
		if(nodelist!=null&&nodelist.getLength()>0)
		{
			int length= nodelist.getLength();
			for (int i = 0; i < length; i++) 
			{
				NamedNodeMap attrs= nodelist.item(i).getAttributes();
				int attr_length=attrs.getLength();
				Music music=new Music();
				for (int j = 0; j < attr_length; j++) 
				{
					Node att= attrs.item(j); 
					String attName = att.getNodeName(); 
					String attValue = att.getNodeValue();
					if(attName!=null)
					{
						if(attName.equals("name"))
						{
							music.setName(attValue);
						}else if(attName.equals("album"))
						{
							music.setAlbum(attValue);
						}else if(attName.equals("author"))
						{
							music.setAuthor(attValue);
						}else if(attName.equals("source"))
						{
							music.setSource(attValue);
						}else if(attName.equals("lyricsPath"))
						{
							music.setLyricsPath(attValue);
						}else if(attName.equals("picPath"))
						{
							music.setPicPath(attValue);
						}
					}
				}
				music_list.add(music);
			}
		}
		return true;
	}

	/**
	 * Caches are nulled first so each getter below reads its file instead of returning old data.
	 * Albums and artists come after the library list because they are grouped from it.
	 */
	public static void updateAllList() 
	{
		document=null;
		allMusicList=null;
		albumList=null;
		artistList=null;
		currentPlaylist=null;
		defaultPlaylist=null;
		allMusicList=getAllMusicList();
		albumList=getAllAlbumList();
		artistList=getAllArtistList();
		currentPlaylist=getCurrentPlaylist();
		defaultPlaylist=getDefaultPlaylist();
	}
	
	/**
	 * @description描述: 根据原音乐删除其在列表中的痕迹
	 */
	public static void deleteMusic(Music mMusic)
	{
		int position=-1;
		defaultPlaylist=getDefaultPlaylist();
		if(defaultPlaylist!=null)
		{
			int x=0;
			for(Music temp:defaultPlaylist)
			{
				if(temp.getSource().equals(mMusic.getSource()))
				{
					position=x;
					break;
				}else
				{
					x++;
				}
			}
		}

		if(position>=0)
		{
			defaultPlaylist.remove(position);
			FileUtil.writeBack(defaultPlaylist,Config.defaultPlaylist);
			position=-1;
		}
		currentPlaylist=getCurrentPlaylist();
		if(currentPlaylist!=null)
		{
			int x=0;
			for(Music temp:currentPlaylist)
			{
				if(temp.getSource().equals(mMusic.getSource()))
				{
					position=x;
					break;
				}else
				{
					x++;
				}
			}
		}

		if(position>=0)
		{
			currentPlaylist.remove(position);
			FileUtil.writeBack(currentPlaylist,Config.currentPlaylist);
			position=-1;
		}
		allMusicList=getAllMusicList();
		if(allMusicList!=null)
		{
			int x=0;
			for(Music temp:allMusicList)
			{
				if(temp.getSource().equals(mMusic.getSource()))
				{
					position=x;
					break;
				}else
				{
					x++;
				}
			}
		}
		if(position>=0)
		{
			allMusicList.remove(position);
			FileUtil.writeBack(allMusicList,Config.musicData);			
		}
	}

	/**
	 * @param: 缓存的xml文档
	 */
	public static void setDocument(Document document) 
	{
		// Every loader overwrites this before passing the document to fillMusicList, so a value
		// set here is not read by these getters.
		MusicUtil.document=document;
	}
	
	/**
	 * @return: 专辑列表
	 */
	public static List<Album> getAllAlbumList()
	{
		if(albumList!=null)
		{
			return albumList;
		}else
		{
			if(allMusicList==null||allMusicList.size()<=0)
			{
				allMusicList=getAllMusicList();
			}
			albumList=new ArrayList<Album>();
			if(allMusicList!=null&&allMusicList.size()>0)
			{
				long beginAlbum=System.currentTimeMillis();
				Album album1=new Album();
				// A null or empty album or author on the seeding song falls back to the shared
				// fallback name.
				if(allMusicList.get(0).getAlbum()!=null&&!allMusicList.get(0).getAlbum().equals(""))
				{
					album1.setAlbumName(allMusicList.get(0).getAlbum());
				}else
				{
					album1.setAlbumName("\u5176\u4ed6");
				}

				if(allMusicList.get(0).getAuthor()!=null&&!allMusicList.get(0).getAuthor().equals(""))
				{
					album1.setArtistName(allMusicList.get(0).getAuthor());
				}else
				{
					album1.setArtistName("\u5176\u4ed6");
				}
				List<Music> musicList1=new ArrayList<Music>();
				musicList1.add(allMusicList.get(0));
				album1.setMusicList(musicList1);
				albumList.add(album1);
				
				for(Music music:allMusicList)
				{
					boolean isExist=false;
					for(Album album:albumList)
					{
						if((album.getAlbumName()!=null&&music.getAlbum()!=null&&album.getAlbumName().toLowerCase().equals(music.getAlbum().toLowerCase()))
								||(album.getAlbumName().equals("\u5176\u4ed6")&&(music.getAlbum()==null||music.getAlbum().equals(""))))
						{
							// The first song already seeds the first album, so this check stops it
							// being added twice.
							if(album.getMusicList().contains(music))
							{
								isExist=true;
								break;
							}else
							{
								album.getMusicList().add(music);
								// An album keeps its first author; a later song's author is used
								// only when that one is empty.
								if(album.getArtistName()==null||album.getArtistName().equals(""))
								{
									album.setArtistName(music.getAuthor());
								}
								isExist=true;
								break;
							}
						}
					}
					if(!isExist)
					{
						Album tempAlbum=new Album();
						// This rewrites the song's own album field, so the change shows in every
						// list that holds this Music object.
						if(music.getAlbum()==null||music.getAlbum().equals(""))
						{
							music.setAlbum("\u5176\u4ed6");
						}
						tempAlbum.setAlbumName(music.getAlbum());
						tempAlbum.setArtistName(music.getAuthor());
						List<Music> tempList=new ArrayList<Music>();
						tempList.add(music);
						tempAlbum.setMusicList(tempList);
						albumList.add(tempAlbum);
					}
				}
				System.out.println("initAlbum cause:"
						+(System.currentTimeMillis()-beginAlbum)
						+"ms");
			}
			return albumList;
		}
	}
	public static void setAlbumList(List<Album> list)
	{
		albumList=list;
	}
	
	/**
	 * @param: void
	 * @return: 艺术家列表初始化
	 */
	public static List<Artist> getAllArtistList() 
	{
		if(artistList!=null)
		{
			return artistList;
		}else
		{
			if(allMusicList==null||allMusicList.size()<=0)
			{
				allMusicList=getAllMusicList();
			}
			artistList=new ArrayList<Artist>();
			if(allMusicList!=null&&allMusicList.size()>0)
			{
				long beginArtist=System.currentTimeMillis();
				Artist artist1=new Artist();
				if(allMusicList.get(0).getAuthor()!=null&&!allMusicList.get(0).getAuthor().equals(""))
				{
					artist1.setArtistName(allMusicList.get(0).getAuthor());
				}else
				{
					artist1.setArtistName("\u5176\u4ed6");
				}
				
				if(allMusicList.get(0).getPicPath()!=null&&!allMusicList.get(0).getPicPath().equals(""))
				{
					artist1.setArtistPic(allMusicList.get(0).getPicPath());
				}
				List<Music> musicList1=new ArrayList<Music>();
				musicList1.add(allMusicList.get(0));
				artist1.setMusicList(musicList1);
				artistList.add(artist1);
				for(Music music:allMusicList)
				{
					String artName=music.getAuthor();
					boolean isExist=false;
					for(Artist artist:artistList)
					{
						if((artist.getArtistName()!=null&&artName!=null&&artist.getArtistName().toLowerCase().equals(artName.toLowerCase()))
								||(artist.getArtistName().equals("\u5176\u4ed6")&&(artName==null||artName.equals(""))))
						{
							if(artist.getMusicList().contains(music))
							{
								isExist=true;
								break;
							}else
							{
								if((artist.getArtistPic()==null||artist.getArtistPic().equals(""))
										&&music.getPicPath()!=null)
								{
									artist.setArtistPic(music.getPicPath());
								}
								artist.getMusicList().add(music);
								isExist=true;
								break;
							}
						}
					}
					if(!isExist)
					{
						Artist tempArtist=new Artist();
						// Unlike album grouping, only the local name changes; the song's author
						// field is left as it was.
						if(artName==null||artName.equals(""))
						{
							artName="\u5176\u4ed6";
						}
						tempArtist.setArtistName(artName);
						List<Music> tempList=new ArrayList<Music>();
						tempList.add(music);
						tempArtist.setMusicList(tempList);
						if(tempArtist.getArtistPic()==null&&music.getPicPath()!=null)
						{
							tempArtist.setArtistPic(music.getPicPath());
						}
						artistList.add(tempArtist);
					}
				}
				System.out.println("initArtist cause:"
						+(System.currentTimeMillis()-beginArtist)
						+"ms");
			}
			return artistList;
		}
	}
	public static void setArtistList(List<Artist> list)
	{
		artistList=list;
	}
	
	/**
	 * @description描述: 音乐列表
	 */
	public static List<Music> getDefaultPlaylist()
	{
		if(defaultPlaylist!=null)
		{
			return defaultPlaylist;
		}else
		{
			try 
			{
				document=XmlUtil.getXmlDocument(Config.defaultPlaylist);
			} catch (Exception e) 
			{
				FileUtil.initMusicXml(Config.defaultPlaylist);
				try {
					document=XmlUtil.getXmlDocument(Config.defaultPlaylist);
				} catch (Exception e1) 
				{
					document=null;
					e1.printStackTrace();
				}
			}
			defaultPlaylist=new ArrayList<Music>();
			fillMusicList(defaultPlaylist, document);
			return defaultPlaylist;
		}
	}
	public static void setDefaultPlaylist(List<Music> list)
	{
		defaultPlaylist=list;
	}
	
	/**
	 * @description描述: 之前如果没有加入到我的收藏,则将该音乐加入我的收藏中
	 */
	public static void addMusicListToDefaultPlaylist(List<Music> oArrayList) 
	{
		boolean isExist=false;
		defaultPlaylist=getDefaultPlaylist();
		for(Music music:oArrayList)
		{
			isExist=false;
			for(Music curMusic:defaultPlaylist)
			{
				if(curMusic.getSource().equals(music.getSource()))
				{
					isExist=true;
					break;
				}
			}
			if(!isExist)
			{
				defaultPlaylist.add(music);
			}
		}
		FileUtil.writeBack(defaultPlaylist, Config.defaultPlaylist);
	}

	/**
	 * @description描述: 将默认播放列表中的音乐从原位置移动到新的位置
	 */
	public static void moveItem(int fromPosition,int toPosition)
	{
		Music tempMusic=defaultPlaylist.get(fromPosition);
		List<Music> newMusicList=new ArrayList<Music>();

		defaultPlaylist.remove(fromPosition);
		newMusicList.addAll(defaultPlaylist.subList(0, toPosition));
		newMusicList.add(tempMusic);
		newMusicList.addAll(defaultPlaylist.subList(toPosition, defaultPlaylist.size()));
		defaultPlaylist=newMusicList;
		FileUtil.writeBack(defaultPlaylist,Config.defaultPlaylist);
	}
	
	/**
	 * @description描述: 清空默认播放列表
	 */
	public static void clearDefaultPlaylist()
	{
		defaultPlaylist=null;
		// Writing the empty list keeps the file in step with the cache.
		defaultPlaylist = new ArrayList<Music>();
		FileUtil.writeBack(defaultPlaylist,Config.defaultPlaylist);
	}
	
	/**
	 * @description:读取当前播放列表
	 * @return: 当前播放音乐列表
	 */
	public static List<Music> getCurrentPlaylist()
	{
		// An empty cache is re-read from Config.currentPlaylist on each call until it has songs.
		if(currentPlaylist!=null&&currentPlaylist.size()>0)
		{
			return currentPlaylist;
		}else
		{
			try 
			{
				document=XmlUtil.getXmlDocument(Config.currentPlaylist);
			} catch (Exception e) 
			{
				FileUtil.initMusicXml(Config.currentPlaylist);
				try {
					document=XmlUtil.getXmlDocument(Config.currentPlaylist);
				} catch (Exception e1) 
				{
					document=null;
					e1.printStackTrace();
				}
			}
			currentPlaylist=new ArrayList<Music>();
			fillMusicList(currentPlaylist, document);
			return currentPlaylist;
		}
	}
	
	/**
	 * @param: 播放专辑列表中所有的音乐
	 * @return: 播放列表
	 */
	public static void playAlbumList(Activity fromActivity)
	{
		// Queues every album's songs, album by album, from index 0; it reads the albumList field
		// directly, so getAllAlbumList must have run first.
		System.out.println("play AlbumList");
		List<Music> musicList=new ArrayList<Music>();
		for(Album album:albumList)
		{
			musicList.addAll(album.getMusicList());
		}
		playMusicList(fromActivity, musicList, 0, true);
	}

	public static void playArtistList(Activity fromActivity)
	{
		// Same as playAlbumList but over artistList, which getAllArtistList must have built.
		System.out.println("play ArtistList");
		List<Music> musicList=new ArrayList<Music>();
		for(Artist artist:artistList)
		{
			musicList.addAll(artist.getMusicList());
		}
		playMusicList(fromActivity, musicList, 0, true);
	}
	
	/**@param: 播放音乐文件所在Activity
	 * @return: 播放音乐列表
	 */
	public static void playMusicList(Activity fromActivity,
			List<Music> musicList,int curPosition,boolean gotoPlaybackActivity)
	{
		// A copy of the given list becomes the cache, so removing a song from the current playlist
		// does not remove it from the list it was played from. The file is written before the
		// broadcast is sent.
		currentPlaylist=null;
		currentPlaylist = new ArrayList<Music>(musicList);
		FileUtil.writeBack(currentPlaylist,Config.currentPlaylist);
		if(gotoPlaybackActivity)
		{
			// getLocalClassName is relative to the package; the part after the first dot is
			// stored. With no dot, indexOf gives -1, so the whole name is kept.
			String temp=fromActivity.getLocalClassName();
			temp=temp.substring(temp.indexOf(".")+1, temp.length());
			PreferenceUtil.setLastActivity(fromActivity, temp);
			
			// The service gets the start index before the playback screen opens; the calling
			// activity is then finished.
			Intent broadcase=new Intent(MediaPlaybackService.UPDATE_LIST);
			broadcase.putExtra("curIndex", curPosition);
			fromActivity.sendBroadcast(broadcase);
			
			Intent i=new Intent(fromActivity,MediaPlayBackActivity.class);
			fromActivity.startActivity(i);
			fromActivity.finish();
		}
		else
		{
			Intent i=new Intent(MediaPlaybackService.UPDATE_LIST);
			i.putExtra("curIndex", curPosition);
			fromActivity.sendBroadcast(i);
		}
	}
	
	/**
	 * @description描述: 设置音乐来电铃声
	 */
	public static void setRingTone(Context context,Music music)
	{
		// Inserts a new media row, or marks the row that the path already has. The MIME type is
		// always audio/mp3, whatever the file is. File.length gives 0 for a missing file.
		ContentValues cv = new ContentValues();
		File sdFile = new File(music.getSource());
		cv.put(MediaStore.MediaColumns.DATA, sdFile.getAbsolutePath());
		cv.put(MediaStore.MediaColumns.TITLE,music.getName());
		cv.put(MediaStore.MediaColumns.SIZE, sdFile.length());
		cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		cv.put(MediaStore.Audio.Media.ARTIST, music.getAuthor());
		cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		cv.put(MediaStore.Audio.Media.IS_MUSIC, true);
		Uri newUri = MediaStore.Audio.Media.
		     getContentUriForPath(sdFile.getAbsolutePath());
		Uri newRet = context.getContentResolver().insert(newUri, cv);
		if (newRet == null) {
			// When insert returns null, the existing row for the same path is found by its DATA
			// column and updated with these values.
			Cursor row = context.getContentResolver().query(newUri, new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { sdFile.getAbsolutePath() }, null);
			if (row != null && row.moveToFirst()) {
				newRet = ContentUris.withAppendedId(newUri, row.getLong(0));
				context.getContentResolver().update(newRet, cv, null, null);
			}
			if (row != null)
				row.close();
		}
		// newRet is still null here when neither insert nor lookup gave a row, and is passed on as
		// is.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newRet);
	}
	
}
