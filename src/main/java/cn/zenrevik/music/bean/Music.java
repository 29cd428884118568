/*
 * Describes one song: its title, album and artist names, plus three path strings for the audio
 * file, the lyrics and the picture. Every field is a String that is read and set through plain
 * accessors with no validation, so any of them may be null.
 */
package cn.zenrevik.music.bean;

public class Music {

	private String name;					//歌曲名
	private String album;					//专辑
	private String author;					//艺术家
	private String source;					//文件路径
	private String lyricsPath;				//歌词路径
	private String picPath;					//图片路径
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getLyricsPath() {
		return lyricsPath;
	}
	public void setLyricsPath(String lyricsPath) {
		this.lyricsPath = lyricsPath;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
}
