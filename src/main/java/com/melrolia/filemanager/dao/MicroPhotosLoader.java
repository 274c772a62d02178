/*
 * Loads the micro thumbnail for a MediaStore image id, then rotates it by that image's stored
 * orientation. The orientation comes from a query on the external images table keyed by _ID. If no
 * row matches, or the query throws UnsupportedOperationException, the result is null even though a
 * thumbnail was fetched. The cursor is closed in the finally block on every path.
 */
package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;

import com.melrolia.filemanager.util.LogTool;
import com.melrolia.filemanager.util.Utils;

public class MicroPhotosLoader implements Loadable<Bitmap> {

	@Override
	public Bitmap load(ContentResolver cr, long id) {
		LogTool.d("MicroPhotosLoader", "image loading id = " + id);
		Bitmap thumbnail = null;
		Bitmap picTemp = Utils.getMicroThumbnail(cr,id);
		String projection[] = { Media._ID, Media.ORIENTATION };
		String selection = Media._ID + "=?";
		String[] selectionArgs = new String[] { Long.toString(id) };
		Cursor cur = null;
		try {
			cur = cr.query(Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
			// Only the first row is used; the selection on _ID matches at most one image.
			if (cur.moveToFirst()) {
				int orientationIdx = cur.getColumnIndex(Media.ORIENTATION);
				Integer orientation = cur.getInt(orientationIdx);
				
				thumbnail = Utils.rotateBipmap(picTemp, orientation);
			}
		} catch (UnsupportedOperationException uoe) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return thumbnail;
	}

}
