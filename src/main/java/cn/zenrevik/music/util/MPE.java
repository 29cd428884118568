/*
 * Fetches lyrics, an album or artist picture, or upgrade info for one track as a Runnable meant
 * for a worker thread. The constructor copies the track's fields plus the device ID and package
 * info, and run picks getLyrics, getPic or getConfig by the type string. The result goes into a
 * Bundle under "result" and is handed to handleMessage. Lyrics and pictures are looked up on disk
 * first, then requested from a server with a DES-encrypted query if the matching preference allows
 * it. Paths that are found are stored on the Music objects, and FileUtil.updateAllList is called
 * after each change.
 */
package cn.zenrevik.music.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zenrevik.music.bean.Artist;
import cn.zenrevik.music.bean.Music;
import cn.zenrevik.music.util.tools.Base64Coder;
import cn.zenrevik.music.util.tools.DES;
import cn.zenrevik.music.util.tools.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.Inflater;

import org.farng.mp3.MP3File;
import org.farng.mp3.lyrics3.AbstractLyrics3;

public class MPE implements Runnable {
	public static final int NEED_UPGRADE = 1;
	public static final int NO_NEED_UPGRADE = 0;
	public static final int FORCE_UPGRADE = 2;
	/**
	 * Type selectors checked in run: LYRICS and CONFIG must match exactly, while each of the three
	 * picture types is routed by containing "pic" and passes on to getPic unchanged.
	 */
	public static final String LYRICS = "lyrics";
	public static final String CONFIG = "config";
	public static final String ALBUM_PIC = "album-pic";
	public static final String ARTIST_PIC = "artist-pic";
	public static final String ARTIST_PIC_BIG = "artist-pic-big";

	public static final int LIST = 1;
	public static final int CONTENT = 2;
	public static final int LIST_OR_CONTENT = 3;

	private static String LOG = "MPE";
	private static final String secretkey = "CHANGEME";
	private static final String installSource = "";
	private static final String URL_PREFIX = "http://mobi.player.example/mobi.s?f=kuwo&q=";

	private String mType;
	private String mResult;
	/**
	 * Sent as the "req" parameter of the lyrics query, and mServerPath as "path" (empty when null
	 * or blank).
	 */
	private int mReqType;
	private String mServerPath;
	private Music mMusic;
	private Context mContext;

	private TelephonyManager telephonyManager;
	private PackageManager pm;
	private PackageInfo pi;

	private String artist;
	private String songname;
	private String album;
	private String data;
	private String lyricsPath;
	private String picPath;
	private String imei;

	/**
	 * A null music is allowed, which suits getConfig: the early return leaves artist, songname,
	 * album, data and both paths null, and only the device ID and package info get filled in.
	 */
	public MPE(String type, Music music, int req, String path, Context context) {
		super();
		mType = type;
		mMusic = music;
		mReqType = req;
		mServerPath = path;
		mContext = context;

		telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();

		pm = mContext.getPackageManager();
		try {
			pi = pm.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (mMusic == null)
			return;
		artist = mMusic.getAuthor();
		songname = mMusic.getName();
		album = mMusic.getAlbum();
		data = mMusic.getSource();
		lyricsPath = mMusic.getLyricsPath();
		picPath = mMusic.getPicPath();
	}

	@Override
	public synchronized void run() {
		Message msg = new Message();
		Bundle data = new Bundle();
		try {
			if (mType.equals(LYRICS))
				mResult = getLyrics();
			else if (mType.contains("pic"))
				mResult = getPic(mType);
			else if (mType.equals(CONFIG))
				mResult = getConfig();
			data.putString("result", mResult);
			msg.setData(data);
			handleMessage(msg);
		} catch (Exception e) {
			Log.e(LOG, "MPE crashed");
			e.printStackTrace();
			// Any exception thrown by the getters is turned into the string "err", so
			// handleMessage always runs exactly once for each run.
			data.putString("result", "err");
			msg.setData(data);
			handleMessage(msg);
		}
	}

	/**
	 * Does nothing here, so run's result reaches a caller only through an override of this method.
	 */
	public boolean handleMessage(Message msg) {
		return false;
	}

	/**
	 * Result forms are "1|path" for a lyrics file, "2|list" for server candidates, "0" for nothing
	 * found, "connectionFailed" for a non-200 status, and null after a caught exception or an
	 * unknown TP line.
	 */
	public String getLyrics() throws Exception {

		Log.v(LOG, "invoke getLyrics method.");
		FileOutputStream fileOut = null;
		OutputStreamWriter writer = null;
		try {
			if (lyricsPath != null && !lyricsPath.equals("")) {
				Log.v(LOG, "lyricsPath columns is not null , return it.");
				if (new File(lyricsPath).exists())
					return "1|" + lyricsPath;
			}
			// A stored path whose file is missing skips both guesses below and goes straight to
			// the MP3 tag and download steps.
			if (lyricsPath == null || lyricsPath.equals("")) {
				if (data != null && !data.equals("")) {
					// For data "/sdcard/music/a.mp3", this first tries "/sdcard/music/a.lrc", then
					// Config.lyricsPath + "/a.lrc".
					String tempLyricsPath = data.substring(0, data
							.lastIndexOf("."))
							+ ".lrc";
					if (new File(tempLyricsPath).exists()) {
						Log.v(LOG, "lyricsPath:" + tempLyricsPath);
						lyricsPath = tempLyricsPath;
						mMusic.setLyricsPath(tempLyricsPath);
						FileUtil.updateAllList();
						Log.v(LOG,
								"lyricsPath columns is null , but find lyrics in the same dir.");
						return "1|" + lyricsPath;
					}

					tempLyricsPath = Config.lyricsPath + "/"
							+ data.substring(data.lastIndexOf("/") + 1, data
									.lastIndexOf(".")) + ".lrc";

					if (new File(tempLyricsPath).exists()) {
						Log.v(LOG, "lyricsPath:" + tempLyricsPath);
						lyricsPath = tempLyricsPath;
						mMusic.setLyricsPath(tempLyricsPath);
						FileUtil.updateAllList();
						Log.v(LOG,
								"lyricsPath columns is null , but find lyrics in the same dir.");
						return "1|" + lyricsPath;
					}
				}
			}
			// Lyrics embedded in a Lyrics3 tag are saved as UTF-8 into the lyrics folder, and that
			// file then serves later lookups.
			if (data != null && !data.equals("") && data.endsWith("mp3")) {
				MP3File file = new MP3File(data);
				try {
					AbstractLyrics3 lrc3Tag = file.getLyrics3Tag();
					if (lrc3Tag != null) {
						String lyrics = lrc3Tag.getSongLyric();
						if (lyrics != null && !lyrics.equals("")) {
							String fileName = Config.lyricsPath + "/"
									+ data.substring(
											data.lastIndexOf("/") + 1, data
													.lastIndexOf("."))
									+ ".lrc";
							Log.v(LOG, "zip name:" + fileName);
							File lyricsFile = new File(fileName);
							if (!lyricsFile.exists())
								lyricsFile.createNewFile();
							fileOut = new FileOutputStream(lyricsFile);
							writer = new OutputStreamWriter(fileOut, "utf-8");
							writer.write(lyrics);
							writer.flush();
							mMusic.setLyricsPath(fileName);
							FileUtil.updateAllList();
							return "1|" + fileName;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (PreferenceUtil.getIsDownloadLyricsEnable(this.mContext)) {

				// The names are encoded as GBK to match the server's charset. The encoded values
				// overwrite the fields.
				songname = URLEncoder.encode(songname, "gbk");
				artist = URLEncoder.encode(artist, "gbk");

				String path = "";
				if (mServerPath != null && !mServerPath.equals(""))
					path = mServerPath;

				String query = "user=" + imei + "&prod=" + Config.versionCode
						+ "&corp=kuwo&type=lyric&songname="
						+ songname + "&artist=" + artist + "&req=" + mReqType
						+ "&path=" + path;
				String param = DES.encryptDES(query.getBytes(), query
						.getBytes().length, secretkey.getBytes(), secretkey
						.getBytes().length);
				String urlstr = URL_PREFIX + param;
				Log.v(LOG, "URL:" + urlstr);
				URL url = new URL(urlstr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(HttpUtil.BK_SOCKET_CONNECT_TIMEOUT);
				conn.setReadTimeout(HttpUtil.BK_SOCKET_READ_TIMEOUT);
				conn.connect();
				int code = conn.getResponseCode();
				// This connection is used only to read the status code. HttpUtil.getHttpUrlContent
				// then fetches the same URL a second time to get the body.
				conn.disconnect();
				if (code == 200) {
					byte[] resByte = HttpUtil.getHttpUrlContent(urlstr);
					String outputString = "";
					String fileName = Config.lyricsPath + "/";
					// The body's first line selects the reply type; begin is where the payload
					// after it starts.
					int fstLineEnd = HttpUtil.currentLineEnd(resByte, 0);
					int begin = HttpUtil.nextLineStart(resByte, fstLineEnd);
					String fstLine = new String(resByte, 0, fstLineEnd, "gbk");
					if (fstLine.indexOf("TP=") != -1) {
						if (fstLine.equals("TP=content")) {
							Log.v(LOG, "get content");
							// A "content" reply is a zlib stream that is inflated in 10000-byte
							// chunks until inflate returns 0, then decoded as GBK and saved under
							// the track's base name.
							Inflater decompresser = new Inflater();
							decompresser.setInput(resByte, begin, resByte.length
									- begin);
							byte[] result = new byte[10000];
							ByteArrayOutputStream inflated = new ByteArrayOutputStream();
							int resultLength;
							while ((resultLength = decompresser.inflate(result)) > 0)
								inflated.write(result, 0, resultLength);
							decompresser.end();
							outputString = new String(inflated.toByteArray(), "gbk");
							result = null;
							fileName += data.substring(
									data.lastIndexOf("/") + 1, data
											.lastIndexOf("."))
									+ ".lrc";
							Log.v(LOG, "lyrics write to :" + fileName);
							File file = new File(fileName);
							if (!file.exists())
								file.createNewFile();
							fileOut = new FileOutputStream(file);
							writer = new OutputStreamWriter(fileOut, "gbk");
							writer.write(outputString);
							writer.flush();
							lyricsPath = fileName;
							mMusic.setLyricsPath(lyricsPath);
							FileUtil.updateAllList();
							return "1|" + lyricsPath;
						} else if (fstLine.equals("TP=list")) {
							Log.v(LOG, "get list");
							outputString = new String(resByte, begin,
									resByte.length - begin, "gbk");
							BufferedReader br = new BufferedReader(
									new StringReader(outputString));
							StringBuffer returnlistSB = new StringBuffer();
							while (true) {
								String readline = br.readLine();
								if (readline == null)
									break;
								if (readline.startsWith("NAME="))
									returnlistSB.append(
											readline.substring(readline
													.indexOf("=") + 1)).append(
											";");
								if (readline.startsWith("PATH=")) {
									returnlistSB.append(
											readline.substring(readline
													.indexOf("=") + 1)).append(
											";");
								}
								if (readline.startsWith("ARTIST=")) {
									returnlistSB.append(readline
											.substring(readline.indexOf("=") + 1));
									returnlistSB.append("|");
								}
							}
							String returnliststr = returnlistSB.toString();
							if (returnliststr.endsWith("|"))
								returnliststr = returnliststr.substring(0,
										returnliststr.length() - 1);
							return "2|" + returnliststr;
						} else if (fstLine.equals("TP=none")) {
							Log.v(LOG, "get nothing");
							return "0";
						}
					}
				} else {
					return "connectionFailed";
				}
			} else {
				Log.v(LOG, "get nothing");
				return "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The writer is closed before the stream it wraps. At most one file is written per
			// call, so these two cover every write.
			if (writer != null) {
				writer.close();
			}
			if (fileOut != null) {
				fileOut.close();
			}
		}

		return null;
	}
	
	/**
	 * Returns "1|path", "0", or null after a caught exception. A stored picture that still exists
	 * short-circuits everything; otherwise, when no path is stored, a file named after the artist
	 * in the picture folder is reused.
	 */
	public String getPic(String picType) throws Exception {
		Log.v(LOG, "invoke getPic method.");
		FileOutputStream fileOut = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		File file = null;

		try {
			if (picPath != null && !picPath.equals("")
					&& new File(picPath).exists()) {
				return "1|" + picPath;
			}
			if ((picPath == null || picPath.equals(""))) {
				if (data != null && !data.equals("")) {
					String fileName = picFileIn(this.artist);
					if (fileName != null && new File(fileName).exists()) {
						picPath = fileName;
						mMusic.setPicPath(fileName);
						FileUtil.updateAllList();
						return "1|" + picPath;
					}
				}
			}
			if (PreferenceUtil.getIsDownloadPicEnable(this.mContext)) {
				String fileName = null;
				// "album-pic" contains "album", and both artist types contain "artist". When the
				// name is missing or picFileIn rejects it, a timestamped name is used instead, so
				// the download always has a target.
				if (picType.indexOf("album") != -1 && album != null && !album.equals(""))
					fileName = picFileIn(album);
				else if (picType.indexOf("artist") != -1 && artist != null && !artist.equals(""))
					fileName = picFileIn(artist);
				if (fileName == null)
					fileName = Config.picPath + "/" + System.currentTimeMillis() + ".jpg";
				
				this.artist = artist == null ? "" : URLEncoder.encode(artist, "gbk");

				String query = "user=" + imei + "&prod=" + Config.versionCode
						+ "&corp=kuwo&type=" + picType
						+ "&artist=" + artist;
				// Only the album type sends the album name; both artist types send just the
				// artist.
				if(picType.equals(ALBUM_PIC)) {
					album = URLEncoder.encode(album, "gbk");
					query = query + "&album=" + album;
				}
				String param = DES.encryptDES(query.getBytes(), query.getBytes().length, secretkey.getBytes(), secretkey.getBytes().length);
				String urlstr = URL_PREFIX + param;
				Log.v(LOG, "URL:" + urlstr);
				URL url = new URL(urlstr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(HttpUtil.BK_SOCKET_CONNECT_TIMEOUT);
				conn.setReadTimeout(HttpUtil.BK_SOCKET_READ_TIMEOUT);
				conn.connect();
				if (conn.getResponseCode() == 200) {
					// The body is copied unchanged in 8 KB chunks into the chosen file.
					bis = new BufferedInputStream(conn.getInputStream(), 8 * 1024);
					byte buffer[] = new byte[8 * 1024];
					int read;
					file = new File(fileName);
					fileOut = new FileOutputStream(file);
					bos = new BufferedOutputStream(fileOut, 8 * 1024);
					while ((read = bis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, read);
					}
					bos.flush();
					picPath = fileName;
					mMusic.setPicPath(picPath);
					// The new picture is shared with every track in the full list and in the
					// current playlist whose author matches this track's, ignoring case.
					for (Music music : MusicUtil.getAllMusicList()) {
						if((music.getAuthor()!=null && mMusic.getAuthor()!=null && music.getAuthor().toLowerCase().equals(mMusic.getAuthor().toLowerCase())))
							music.setPicPath(picPath);
					}
					for (Music music : MusicUtil.getCurrentPlaylist()) {
						if((music.getAuthor()!=null && mMusic.getAuthor()!=null && music.getAuthor().toLowerCase().equals(mMusic.getAuthor().toLowerCase())))
							music.setPicPath(picPath);
					}
					// Only the first artist entry with a matching name, ignoring case, gets the
					// picture.
					for (Artist artist : MusicUtil.getAllArtistList()) {
						if(mMusic.getAuthor() != null && artist.getArtistName().toLowerCase().equals(mMusic.getAuthor().toLowerCase())) {
							artist.setArtistPic(mMusic.getPicPath());
							break;
						}
					}
					FileUtil.updateAllList();
					Log.v(LOG, "MPE getpic : ok ");
					return "1|" + picPath;
				} else {
					Log.v(LOG, "MPE getpic : none ");
					return "0";
				}
			} else  {
				Log.v(LOG, "MPE getpic : none ");
				return "0";
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// a download that broke off leaves no partial picture behind
			if (file != null && !file.getPath().equals(picPath))
				file.delete();
		} 
		finally 
		{
			if (bis != null) 
			{
				bis.close();
			}
			if (bos != null) 
			{
				bos.close();
			}
			if (fileOut != null) 
			{
				fileOut.close();
			}
		}
		return null;
	}

	/**
	 * Keeps the picture inside Config.picPath: a name like "../x" resolves outside the folder, so
	 * the canonical prefix test fails and null is returned. The returned path is built from the
	 * raw name, not the canonical form.
	 */
	private static String picFileIn(String name) throws IOException {
		File dir = new File(Config.picPath + "/");
		File file = new File(dir, name + ".jpg");
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			return null;
		return Config.picPath + "/" + name + ".jpg";
	}

	/**
	 * Returns "1|source" when the server's version is newer than the installed versionName, "0"
	 * when it is not, and "" for a non-200 status.
	 */
	public String getConfig() throws Exception {
		Log.v(LOG, "invoke getConfig method.");
		String query = "user=" + imei + "&prod=" + Config.versionCode
				+ "&corp=kuwo&type=getconfig&source=" + installSource;
		String param = DES.encryptDES(query.getBytes(), query.getBytes().length,
				secretkey.getBytes(), secretkey.getBytes().length);
		String urlstr = URL_PREFIX + param;
		Log.v(LOG, "URL:" + urlstr);
		URL url = new URL(urlstr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(HttpUtil.BK_SOCKET_CONNECT_TIMEOUT);
		conn.setReadTimeout(HttpUtil.BK_SOCKET_READ_TIMEOUT);
		conn.connect();
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code == 200) {
			byte[] resByte = HttpUtil.getHttpUrlContent(urlstr);
			String result = new String(resByte);
			// The body is Base64 text that decodes to "name=value" lines.
			result = new String(Base64Coder.decode(result));
			Log.v(LOG, "result:" + result);
			String source = "";
			String version = "";
			String[] configArr = result.split("\n");
			for (String config : configArr) {
				if (config.contains("=")) {
					// A limit of 2 keeps any further '=' inside the value, such as in a download
					// address with query parameters.
					String[] split = config.split("=", 2);
					if (split.length == 2) {
						String name = split[0];
						String value = split[1];
						System.out.println(name);
						System.out.println(value);
						if (name.equals("source"))// 下载包的具体地址
							source = value;
						else if (name.equals("version")) {// 客户端最新版本号
							version = value;
						} else if (name.equals("force")) {// 升级标志

						}
					}
				}
			}
			String curVersion = pi.versionName;
			// dot parts compare as numbers: a longer part is the larger one
			String[] curParts = curVersion.split("\\."), serverParts = version.split("\\.");
			int comp = 0;
			// Missing parts count as "". "1.2" against "1.2.1" compares "" with "1" at index 2,
			// which gives -1, so an upgrade is offered. "1.10" against "1.9" gives 2 - 1 = 1, so
			// no upgrade is offered.
			for (int i = 0; comp == 0 && i < Math.max(curParts.length, serverParts.length); i++) {
				String cur = i < curParts.length ? curParts[i] : "", server = i < serverParts.length ? serverParts[i] : "";
				comp = cur.length() != server.length() ? cur.length() - server.length() : cur.compareTo(server);
			}
			Log.v(LOG, "curVersion:" + curVersion);
			Log.v(LOG, "server version:" + version);
			// If the reply has no version line, version is "", which splits to one empty part. A
			// current "1" then compares as 1 - 0 = 1, so the result is "0".
			if (comp < 0)
				return "1|" + source;
			else
				return "0";
		} else {
			return "";
		}
	}

}
