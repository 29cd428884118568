/*
 * Holds an artist's name and picture path together with that artist's Music entries. setMusicList
 * stores the reference it is given.
 */
package cn.zenrevik.music.bean;

import java.util.List;

public class Artist {

	private String artistPic;				//艺术家图片
	private String artistName;				//艺术家名字
	private List<Music> musicList;			//音乐列表
	
	public String getArtistPic() {
		return artistPic;
	}
	public void setArtistPic(String artistPic) {
		this.artistPic = artistPic;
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
