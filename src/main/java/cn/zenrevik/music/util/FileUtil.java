/*
 * Static helpers that keep the player's song lists in XML files and on disk. initSystemSongList
 * loads a snapshot of the media store into systemList, and searchMusic reads that snapshot for
 * tags, so it must be called first. searchMusic then walks a directory tree for .mp3, .wma and
 * .m4a files and writes them as SONG elements under a Playlist root to Config.musicData. It also
 * publishes progress through public static counters and can be stopped from another thread through
 * a volatile flag. writeBack saves any Music list in the same format, and deleteMusicFile removes
 * a song with its lyrics and, if no other song uses it, its picture.
 */
package cn.zenrevik.music.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Xml;

import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.tools.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * 文件操作类
 */
public class FileUtil {
	private static Context mContext;

	/**
	 * Rebuilt by each searchMusic(File) call and filled by the recursive pass, which adds each
	 * absolute path at most once.
	 */
	private static List<File> musicFileNameList;//所有SD卡上的音乐文件路径
	/**
	 * Media store rows from initSystemSongList; the scan matches a file against these by exact
	 * source path to take its title, album and artist.
	 */
	private static List<Music> systemList;

	/**
	 * Incremented during the listing pass; searchIndex then climbs toward it as the writing pass
	 * visits each listed file.
	 */
	public static int searchCount = 0;//总共搜索到几个音乐文件
	public static int searchIndex = 0;//当前搜索到第几个文件

	/**
	 * volatile so a flag set by another thread is seen by the scan loop without extra locking.
	 */
	private static volatile boolean stopSearch = false;//set by stopSearchMusic
	/**
	 * Holds the absolute path of the file being written, not just its name.
	 */
	public static String searchFilename = "";//当前搜索到的音乐文件名称

	public static void setContext(Context context) {
		mContext = context;
	}
	/**
	 * 获取当前系统中总共有多少首歌曲
	 * @return
	 */
	public static Integer getMusicCnt() {
		//优先从内存中获取
		if (MusicUtil.getAllMusicList() != null) {
			return MusicUtil.getAllMusicList().size();
		}

		// Reached only when no list is in memory: counts SONG elements in the data file, and gives
		// 0 for a missing document or one with no songs. A parse failure instead recreates the
		// file as an empty playlist and also gives 0.
		try {
			Document document = XmlUtil.getXmlDocument(Config.musicData);//全搜索列表
			if (document != null) {
				NodeList nodelist = document.getElementsByTagName("SONG");
				if (nodelist != null && nodelist.getLength() > 0) {
					return nodelist.getLength();
				}
			}
		} catch (Exception e) {
			FileUtil.initMusicXml(Config.musicData);
		}
		return 0;
	}

	/**
	 * 初始化歌曲xml配置文件
	 * @param fileName
	 */
	public static void initMusicXml(String fileName) {
		// Replaces any existing content with an XML declaration marked standalone and an empty
		// Playlist element; errors are only printed.
		try {
			File file = new File(fileName);
			file.createNewFile();

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Playlist");
			serializer.endTag("", "Playlist");
			serializer.endDocument();

			FileOutputStream fw = new FileOutputStream(fileName);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fw, "utf-8");
				osw.write(writer.toString());
				osw.flush();

				osw.close();
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 搜索当前系统中所有歌曲,将搜索到的歌曲存入到数据文件中
	 * @param dir
	 * @return
	 */
	public static boolean searchMusic(File dir) {
		try {
			// Counters and the stop flag are reset before listing, so progress from an earlier
			// scan never carries over.
			searchIndex = 0;
			searchCount = 0;
			stopSearch = false;
			long beginSearch = System.currentTimeMillis();

			musicFileNameList = new ArrayList<File>();//重新创建
			// First pass collects file paths only; the loop below is a second pass that builds the
			// XML from them.
			searchMusic(dir.getAbsolutePath());//取到目录下所有的音乐文件记录
			System.out.println("get all name:"
					+ (System.currentTimeMillis() - beginSearch));
			long secondSearch = System.currentTimeMillis();

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Playlist");
				for (File f : musicFileNameList) {
					// The stop flag is checked once per file. A stopped search writes nothing, so
					// all.data keeps the list that the cancel restored.
					if (stopSearch) {
						System.out.println("search progress stop");
						return false;
					} else {
						if (f.exists()) {
							searchFilename = f.getAbsolutePath();

							String title = "";
							String album = "";
							String artist = "";
							String lyricsPath = "";

							// Linear search per file, so the work grows with files times media
							// rows. A "<unknown>" tag becomes an empty string, and a file with no
							// match keeps empty tags.
							for (Music music : systemList) {
								if (music.getSource().equals(
										f.getAbsolutePath())) {
									if (music.getName() != null
											&& music.getName().equals(
													"<unknown>")) {
										title = "";
									} else {
										title = music.getName();
									}
									if (music.getAlbum() != null
											&& music.getAlbum().equals(
													"<unknown>")) {
										album = "";
									} else {
										album = music.getAlbum();
									}
									if (music.getAuthor() != null
											&& music.getAuthor().equals(
													"<unknown>")) {
										artist = "";
									} else {
										artist = music.getAuthor();
									}
									break;
								}
							}

							// lyricsPath is still empty here, so this always runs:
							// /music/a/song.mp3 is first tried as /music/a/song.lrc, then as
							// Config.lyricsPath + "/song.lrc" below.
							if (lyricsPath.equals("")) {
								String tempLyricsPath = f.getAbsolutePath()
										.substring(
												0,
												f.getAbsolutePath()
														.lastIndexOf("."))
										+ ".lrc";
								if (new File(tempLyricsPath).exists()) {
									lyricsPath = tempLyricsPath;
								}
							}
							if (lyricsPath.equals("")) {
								String tempLyricsPath = Config.lyricsPath + "/"
										+ f.getName().substring(
												0,
												f.getName().lastIndexOf("."))
										+ ".lrc";
								if (new File(tempLyricsPath).exists()) {
									lyricsPath = tempLyricsPath;
								}
							}
							String picPath = "";
							// The picture is looked up by artist: artist "X" gives Config.picPath
							// + "/X.jpg", and an empty artist gives "/.jpg" under that folder.
							String fileName = Config.picPath + "/" + artist
									+ ".jpg";
							if (new File(fileName).exists()) {
								picPath = fileName;
							}

							// A null or empty title falls back to the file name before its last
							// dot, e.g. "song.mp3" gives "song".
							if (title == null || (title != null && title.equals(""))) {
								title = f.getName().substring(0,
										f.getName().lastIndexOf("."));
							}

							serializer.startTag("", "SONG");
							serializer.attribute("", "source",
									f.getAbsolutePath());
							serializer.attribute("", "author", artist);
							serializer.attribute("", "album", album);
							serializer.attribute("", "name", title);
							serializer.attribute("", "lyricsPath", lyricsPath);
							serializer.attribute("", "picPath", picPath);
							serializer.endTag("", "SONG");
						}
						// Counted even for files that vanished since listing, so searchIndex still
						// ends equal to searchCount.
						searchIndex++;
					}
				}
				serializer.endDocument();

				// The whole document was built in memory first; the data file is overwritten only
				// once every file has been processed.
				FileOutputStream fw = new FileOutputStream(
						Config.musicData);
				try {
					OutputStreamWriter osw = new OutputStreamWriter(fw, "utf-8");
					osw.write(writer.toString());
					osw.flush();
					osw.close();
				} finally {
					fw.close();
				}

				//歌词,图片已更新,针对当前播放列表进行修复
				List<Music> tempMusicList = MusicUtil.getCurrentPlaylist();
				for (Music music : tempMusicList) {
					music.setPicPath("");
					music.setLyricsPath("");
				}
				writeBack(tempMusicList, Config.currentPlaylist);

				System.out.println("parse music:"
						+ (System.currentTimeMillis() - secondSearch));
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("searchMusic cause:"
					+ (System.currentTimeMillis() - beginSearch) + "ms");
		} catch (Exception e) {
			try {
				// Stack frames of an error outside the inner block are written to search.log,
				// overwriting any earlier log.
				File file = new File(Config.basePath + "/search.log");
				if (!file.exists()) {
					file.createNewFile();
				}
				StackTraceElement[] frames = e.getStackTrace();
				StringBuffer err = new StringBuffer();
				for (int i = 0; i < frames.length; i++) {
					err.append("className:" + frames[i].getClassName() + "\n");
					err.append("fileName:" + frames[i].getFileName() + "\n");
					err.append("lineNum:" + frames[i].getLineNumber() + "\n");
					err.append("methodName:" + frames[i].getMethodName()
							+ "\n\n");
				}
				FileOutputStream fw = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fw, "utf-8");
				osw.write(err.toString());
				osw.flush();
				fw.close();
				osw.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		// A finished or failed search gives true; a stopped one returned false above.
		return true;
	}

	/**
	 * 递归查找目录下的音乐文件
	 * @param path
	 * @return
	 */
	private static boolean searchMusic(String path) throws Exception {
		// Depth-first walk; it does not check stopSearch, so a stop only takes effect in the
		// writing pass.
		File file = new File(path);
		File[] files = file.listFiles();
		// a folder that can't be listed is passed over
		if (files == null)
			return false;

		for (File f : files) {
			if (f.isFile() && isMusicFile(f.getName())) {
				// contains on an ArrayList is linear, so collecting n files costs on the order of
				// n squared comparisons.
				if (!musicFileNameList.contains(f.getAbsoluteFile())) {
					musicFileNameList.add(f.getAbsoluteFile());
					searchCount++;
				}
			}
			if (f.isDirectory()) {
				// matches() needs the whole folder name to fit the pattern; a matching folder is
				// skipped with everything beneath it.
				if (!Config.filterDirPattern.matcher(f.getName()).matches()) {//被过滤的目录,忽略!
					searchMusic(f.getAbsolutePath());
				}
			}
		}
		return true;
	}

	/**
	 * Only raises the flag; searchMusic(File) notices it before the next file of its writing pass
	 * and returns false.
	 */
	public static void stopSearchMusic() {
		stopSearch = true;
	}

	public static boolean isMusicFile(String fileName) {
		// The suffix check is case-sensitive, and the suffix follows a dot.
		return (fileName.endsWith(".mp3") || fileName.endsWith(".wma") || fileName
				.endsWith(".m4a"));
	}

	/**
	 * 删除音乐文件,同时也删除歌词和图片文件
	 * @param music
	 */
	public static void deleteMusicFile(Music music) {
		// The audio file goes first, then its lyrics and picture; deleting the file does not
		// remove it from any in-memory list.
		String musicPath = music.getSource();
		File file = new File(musicPath);
		if (file.exists()) {//先删除音乐文件自身,然后删掉歌词和图片文件
			file.delete();
		}

		boolean curListChange = false;
		//以下需要对当前播放列表进行操作
		List<Music> tempMusicList = MusicUtil.getCurrentPlaylist();

		//获取歌词文件,并删除
		String lyricsPath = music.getLyricsPath();
		// The lyrics file is deleted, then every current-playlist entry pointing at that same path
		// is cleared.
		if (lyricsPath != null && !lyricsPath.equals("")) {
			File file1 = new File(lyricsPath);
			file1.delete();

			//批量替换当前播放列表中的歌词
			for (Music tempMusic : tempMusicList) {
				if (tempMusic.getLyricsPath() != null
						&& tempMusic.getLyricsPath().equals(lyricsPath)) {
					tempMusic.setLyricsPath("");
					curListChange = true;
				}
			}
		}
		//获取图片文件
		String picPath = music.getPicPath();
		if (picPath != null && !picPath.equals("")) {
			boolean share = false;
			// The picture is deleted only if no other song in the full list uses the same path.
			// The lyrics above are deleted without this check.
			for (Music tempMusic : MusicUtil.getAllMusicList()) {//所有歌曲中是否有共享这个图片的,有共享,不允许删除
				// Comparing by source keeps the song being deleted from counting as a sharer of
				// its own picture.
				if (!tempMusic.getSource().equals(music.getSource()) && tempMusic.getPicPath() != null
						&& tempMusic.getPicPath().equals(picPath)) {
					share = true;
				}
			}
			System.out.println("share:" + share);

			if (!share) {//没有其他歌曲共享,删除图片及替换上面res为空字符串.
				File file1 = new File(picPath);
				file1.delete();

				//批量替换当前播放列表中的图片
				for (Music tempMusic : tempMusicList) {
					if (tempMusic.getPicPath() != null
							&& tempMusic.getPicPath().equals(picPath)) {
						tempMusic.setPicPath("");
						curListChange = true;
					}
				}
			}
		}

		// Only the current playlist file is rewritten, and only when one of its entries changed.
		if (curListChange) {
			writeBack(tempMusicList, Config.currentPlaylist);
		}
	}
	/**
	 * 全部列表修改,批量修改缓存区和文件内容
	 */
	public static void updateAllList() {
		// Each in-memory list is written to its own file, in this order.
		writeBack(MusicUtil.getAllMusicList(), Config.musicData);
		writeBack(MusicUtil.getCurrentPlaylist(), Config.currentPlaylist);
		writeBack(MusicUtil.getDefaultPlaylist(), Config.defaultPlaylist);
	}

	/**
	 * 将播放列表写回文件
	 * @param musicList
	 */
	public static synchronized void writeBack(List<Music> musicList,String xmlName) {
		// synchronized on the class, so two writeBack calls never write at once. The XML is fully
		// built before the file is opened, so a serializer error leaves the old file in place.
		// Attributes are written in a fixed order: source, name, author, album, lyricsPath,
		// picPath.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		FileOutputStream fw = null;
		OutputStreamWriter osw = null;
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Playlist");
			for (Music music : musicList) {
				serializer.startTag("", "SONG");
				addAttribute(serializer, "source", music.getSource());
				addAttribute(serializer, "name", music.getName());
				addAttribute(serializer, "author", music.getAuthor());
				addAttribute(serializer, "album", music.getAlbum());
				addAttribute(serializer, "lyricsPath", music.getLyricsPath());
				addAttribute(serializer, "picPath", music.getPicPath());
				serializer.endTag("", "SONG");
			}
			serializer.endDocument();
			File file=new File(xmlName);
			if(!file.exists()){
				file.createNewFile();
			}
			fw = new FileOutputStream(file);
			osw = new OutputStreamWriter(fw, "utf-8");
			osw.write(writer.toString());
			osw.flush();
			osw.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if (osw != null) {
					osw.close();
				}
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void addAttribute(XmlSerializer serializer, String name,
			String value) throws Exception {
		// A null field is written as an empty attribute, so reading it back gives "" rather than
		// null.
		serializer.attribute("", name, value != null ? value : "");
	}

	/**
	 * Overwrites outfile. Data is read in 8192-byte chunks but written one byte at a time; both
	 * streams are closed even when copying fails.
	 */
	public static void copyFile(String infile, String outfile)
			throws IOException {
		FileInputStream fi = new FileInputStream(infile);
		try {
			File file=new File(outfile);
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fo = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int c;
				while ((c = fi.read(buf)) != -1) {
					for (int i = 0; i < c; i++) {
						fo.write(buf[i]);
					}
				}
			} finally {
				fo.close();
			}
		} finally {
			fi.close();
		}
	}

	/**
	 * 删除整个目录文件
	 * @param path
	 * @return
	 */
	public static boolean deleteDirectory(File path) {
		// Post-order delete: children go first because a folder can only be removed once it is
		// empty. The result reflects only the final delete of path, which fails if any child was
		// left behind.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * java方式读出TXT文本
	 * @param fileName
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static String readToString(String fileName, String charset)
			throws IOException {
		// Every line gets "\n" appended, so CRLF endings become LF and a trailing newline is added
		// even if the file had none; an empty file gives "".
		String encoding = charset;
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(fileName), encoding));
		try {
			String s;
			while ((s = in.readLine()) != null) {
				sb.append(s);
				sb.append("\n");
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}

	public static void initSystemSongList(Context context) {
		// Replaces the snapshot on every call. Only rows flagged IS_MUSIC=1 on external storage
		// are read, and a null cursor leaves the list empty.
		systemList = new ArrayList<Music>();
		String[] ccols = new String[] { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST };
		String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
		Cursor cursor = FileUtil.query(context,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where,
				null, null);
		if (cursor != null) {
			int len = cursor.getCount();
			// The loop runs getCount() times, moving one row per step after starting at the first
			// row.
			cursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				Music music = new Music();
				String data = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				String title = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				String album = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				String artist = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				music.setSource(data);
				music.setName(title);
				music.setAlbum(album);
				music.setAuthor(artist);
				systemList.add(music);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * 查询媒体库,limit大于0时限制返回条数
	 * @param context
	 * @param uri
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @param limit
	 * @return
	 */
	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder,
			int limit) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			// A positive limit becomes a query parameter, e.g. limit 20 appends "limit=20" to the
			// URI; 0 or less sends the URI unchanged.
			if (limit > 0) {
				uri = uri.buildUpon()
						.appendQueryParameter("limit", "" + limit).build();
			}
			return resolver.query(uri, projection, selection, selectionArgs,
					sortOrder);
		} catch (UnsupportedOperationException ex) {
			// Only this exception and a missing resolver give null; other exceptions reach the
			// caller.
			return null;
		}

	}

	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Passing 0 means no limit parameter is added.
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder, 0);
	}
}
