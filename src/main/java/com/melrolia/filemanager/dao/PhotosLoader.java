/*
 * Returns the mini thumbnail for a MediaStore image id through Utils.getMiniThumbnail, logging the
 * id first and applying no rotation.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

public class PhotosLoader implements Loadable<Bitmap> {
	private static final String TAG = "PhotosLoader";
	private static final boolean DEBUG = true;
	
	@Override
	public Bitmap load(ContentResolver cr, long id) {
		LogTool.d("PhotosLoader","image loading id = "+id);
		Bitmap thumbnail = Utils.getMiniThumbnail(cr,id);
		return thumbnail;
	}

}
