/*
 * Loadable that logs the requested id, then passes the resolver and the id to Utils for the
 * video's mini thumbnail and returns that result.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

/**
 * Returns the video's mini thumbnail.
 */
public class VideosLoader implements Loadable<Bitmap> {

	@Override
	public Bitmap load(ContentResolver cr, long id) {
		LogTool.d("VideosLoader", "video loading id = " + id);
		return Utils.getVideoMiniThumbnail(cr, id);
	}

}
