/*
 * Reads tags from one MP3 file at a fixed path and prints the album, title and artist, then any
 * Lyrics3 lyric, then a closing marker.
 */
import java.io.IOException;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.lyrics3.AbstractLyrics3;

public class TestMP3 {
	public static void main(String[] args) {
		try {
			// Escaped backslashes form a Windows-style drive path.
			MP3File mp3 = new MP3File("c:\\8.mp3");
			AbstractID3v2 id3v2 = mp3.getID3v2Tag();
			ID3v1 id3v1 = mp3.getID3v1Tag();
			// Prefers ID3v2; ID3v1 is read only when no v2 tag was found, and neither prints without a tag.
			if(null!=id3v2){
				System.out.println("id3v2");
				System.out.println("album:"+id3v2.getAlbumTitle());
				System.out.println("title:"+id3v2.getSongTitle());
				System.out.println("artist:"+id3v2.getLeadArtist());
			}else if(null!=id3v1){
				System.out.println("id3v1");
				System.out.println("album:"+id3v1.getAlbumTitle());
				System.out.println("title:"+id3v1.getSongTitle());
				System.out.println("artist:"+id3v1.getLeadArtist());
			}
			// Checked apart from the ID3 branch, so lyrics can print even when no ID3 tag exists.
			AbstractLyrics3 lyrics3 = mp3.getLyrics3Tag();
			if(null!=lyrics3){
				String lyric = lyrics3.getSongLyric();
				System.out.println(lyric);
			}
		} catch (IOException e) {
			// Both catches only print the trace and execution continues, so "over" still prints
			// after these errors.
			e.printStackTrace();
		} catch (TagException e) {
			e.printStackTrace();
		}
		System.out.println("over");
	}
}
