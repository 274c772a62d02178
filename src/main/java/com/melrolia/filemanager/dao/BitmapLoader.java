package com.melrolia.filemanager.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the placeholder at once, then loads the bitmap for an id off the UI thread and binds it.
 * A null result leaves the placeholder.
 */
public class BitmapLoader {
	private final Context mContext;
	private final Loadable<Bitmap> mLoader;
	private final int mPlaceholderResId;
	private final Map<ImageView, Long> mRequests = new WeakHashMap<ImageView, Long>();

	public BitmapLoader(Context context, Loadable<Bitmap> loader, int placeholderResId) {
		mContext = context.getApplicationContext();
		mLoader = loader;
		mPlaceholderResId = placeholderResId;
	}

	public void loadImage(final ImageView view, final long id) {
		view.setImageResource(mPlaceholderResId);
		mRequests.put(view, id);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return mLoader.load(mContext.getContentResolver(), id);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && Long.valueOf(id).equals(mRequests.get(view))) {
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
