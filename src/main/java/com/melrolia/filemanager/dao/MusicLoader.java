package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

/**
 * Returns the album art of a song. The id packs both ids as albumId * 10000000 + audioId.
 */
public class MusicLoader implements Loadable<Bitmap> {

	@Override
	public Bitmap load(ContentResolver cr, long id) {
		LogTool.d("MusicLoader", "music loading id = " + id);
		return Utils.getArtwork(cr, id % 10000000, id / 10000000, true);
	}

}
