package com.lanvobex.audioplayer.player;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.io.FileOutputStream;

/** Makes the test's music: silent MP3 files (MPEG-1 layer III, 128 kbit/s, 44.1 kHz) with tags. */
public final class TestFiles {
	private TestFiles() {}

	/** frames of 26 ms each; a non-null title, artist or album is written as a tag, art as the front cover */
	public static File mp3(File dir, String name, int frames, String title, String artist, String album, int track, byte[] art) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = (byte)0x64;
		try(FileOutputStream out = new FileOutputStream(f)) {
			for(int i = 0; i < frames; i++) out.write(frame);
		}
		if(title != null || artist != null || album != null) {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTagOrCreateAndSetDefault();
			if(title != null) tag.setField(FieldKey.TITLE, title);
			if(artist != null) tag.setField(FieldKey.ARTIST, artist);
			if(album != null) tag.setField(FieldKey.ALBUM, album);
			if(track > 0) tag.setField(FieldKey.TRACK, Integer.toString(track));
			if(art != null) {
				org.jaudiotagger.tag.images.Artwork a = ArtworkFactory.getNew();
				a.setBinaryData(art);
				a.setMimeType("image/png");
				a.setPictureType(3);
				tag.setField(a);
			}
			af.commit();
		}
		return f;
	}
}
