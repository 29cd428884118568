/*
 * Holds one album: its name, its artist's name and the Music entries on it. The accessors do no
 * checking, so each value is kept exactly as given and may be null.
 */
package cn.zenrevik.music.bean;

import java.util.List;

public class Album {

	private String albumName;				//专辑名字
	private String artistName;				//艺术家名字
	private List<Music> musicList;			//音乐列表
	
	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public String getArtistName() {
		return artistName;
	}
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
	public List<Music> getMusicList() {
		return musicList;
	}
	public void setMusicList(List<Music> musicList) {
		this.musicList = musicList;
	}
}
