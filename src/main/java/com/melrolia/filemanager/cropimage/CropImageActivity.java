/*
 * Lets the user crop an image file and returns the crop to the caller. onCreate decodes the file
 * given by the path extra, scaled down near the display width, and passes it to ImageCropView with
 * any output size or aspect ratio from the intent extras. The OK menu item runs
 * OutputBmpAsyncTask, which takes the cropped bitmap from the view, writes it to the EXTRA_OUTPUT
 * Uri if one was given, and can also put it into the result Intent. Cancel or home finishes with
 * RESULT_CANCELED. The saved format comes from the outputFormat extra, or else from the image type
 * extra: png and gif give PNG, anything else gives JPEG.
 */
package com.melrolia.filemanager.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.melrolia.filemanager.R;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Locale;

public class CropImageActivity extends Activity {
	public static final String KEY_DATA = "data";
	public static final String KEY_RETURN_DATA = "return-data";
	public static final String KEY_OUTPUT_FORMAT = "outputFormat";
	public static final String KEY_OUTPUT_X = "outputX";
	public static final String KEY_OUTPUT_Y = "outputY";
	public static final String KEY_ASPECT_X = "aspectX";
	public static final String KEY_ASPECT_Y = "aspectY";
	/**
	 * Byte count above which the returned bitmap is shrunk before it goes into the result Intent.
	 */
	private static final int MAX_INTENT_BITMAP_SIZE = 1048576;
	/**
	 * Target size in kilobytes for the shrunk bitmap; imageZoom compares it against the bitmap's
	 * byte count divided by 1024.
	 */
	private static final int TARGET_INTENT_BITMAP_SIZE = 1000;
	private static final int DEFAULT_COMPRESS_QUALITY = 90;
	private Uri mCropUri;
	private ImageCropView mImageCropView;
	private Bitmap mBmp = null;
	private ProgressDialog mProgressDialog;
	private boolean mIsReturnData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// Without this extra, onCreate sets no layout and loads nothing, so every later step
		// depends on it.
		String path = i.getStringExtra("FETCH_FILE_EXTRAS_IMG_PATH");
		if (path != null) {
			mIsReturnData = i.getBooleanExtra(KEY_RETURN_DATA, false);
			if (i.getExtras() != null) {
				mCropUri = (Uri) i.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
			}
			setContentView(R.layout.crop_image_layout);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			// addedScaling 0 keeps the plain sample size; the decoded width ends up no larger than
			// the display width.
			mBmp = getBitmapByWidth(path, width, 0);
			if (mBmp == null) {
				Toast.makeText(this, R.string.load_pic_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
			mImageCropView = (ImageCropView) findViewById(R.id.source_preview);
			mImageCropView.setImageResource(mBmp);
			// Runs after the view has its bitmap, so the size and aspect settings apply to the
			// loaded image.
			setCropParameters();
		}
	}

	private void setCropParameters() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int outputX = extras.getInt(KEY_OUTPUT_X);
			int outputY = extras.getInt(KEY_OUTPUT_Y);
			// Both outputX and outputY must be nonzero; a missing key reads as 0, so a lone value
			// is ignored.
			if ((outputX != 0) && (outputY != 0)) {
				mImageCropView.setOutputSize(outputX, outputY);
			}
			int aspectX = extras.getInt(KEY_ASPECT_X, 0);
			int aspectY = extras.getInt(KEY_ASPECT_Y, 0);
			if ((aspectX != 0) && (aspectY != 0)) {
				// The ratio is taken as width over height, e.g. aspectX 16 and aspectY 9 give
				// 1.777.
				float aspect = (float) aspectX / (float) aspectY;
				mImageCropView.setAspectRatio(aspect);
			}
		}
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels with a whole-number sample
	 * size. For example, a 3000 px wide file with width 1080 gives 3000/1080 + 1 + 0 = 3. Files no
	 * wider than width are decoded at full size. The path must be non-null, because isEmpty is
	 * called outside the try. Any Throwable during decoding, including running out of memory, is
	 * caught and gives null.
	 */
	public static Bitmap getBitmapByWidth(String localImagePath, int width, int addedScaling) {
		Bitmap bit = null;
		if (localImagePath.isEmpty()) {
			return bit;
		}
		try {
			Options outOptions = new Options();
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// returns no pixels.
			outOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(localImagePath, outOptions);
			int outHeight = outOptions.outHeight;
			if (outOptions.outWidth > width) {
				outOptions.inSampleSize = outOptions.outWidth / width + 1 + addedScaling;
				outOptions.outWidth = width;
				outOptions.outHeight = outHeight / outOptions.inSampleSize;
			}
			// Clearing the flag makes the second decodeFile call return real pixels, using the
			// inSampleSize chosen above.
			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			bit = BitmapFactory.decodeFile(localImagePath, outOptions);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bit;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_photoeditor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_ok:
			new OutputBmpAsyncTask().execute();
			break;
		case R.id.edit_cancel:
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		// Menu items are handled before the superclass call, whose result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMessage(getText(R.string.saving_pic));
		return dialog;
	}

	/**
	 * Creates one dialog on first use and reuses it on later shows.
	 */
	private void showWaitingDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = createProgressDialog();
		}
		mProgressDialog.show();
	}

	/**
	 * Dismiss errors are only printed, so closing the dialog never stops the finish that follows.
	 */
	private void dismissWaitingDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scales both sides by 1/sqrt(ratio) so the pixel count, and so the byte count, drops by the
	 * full ratio. For example, a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, about 3906 KB. The
	 * ratio is 3.906 and its square root about 1.976, giving roughly 506x506, or about 1000 KB.
	 * Bitmaps at or under 1000 KB are returned unchanged.
	 */
	private Bitmap imageZoom(Bitmap bm, int bytecount) {
		Bitmap result = bm;
		double max_bytes = TARGET_INTENT_BITMAP_SIZE;
		// bytecount / 1024 is integer division, so the kilobyte count is rounded down before it is
		// widened to double.
		double mid = bytecount / 1024;
		if (mid > max_bytes) {
			double scale = (double) (mid / max_bytes);
			Bitmap bit = zoomImage(bm, (double) (bm.getWidth() / Math.sqrt(scale)),
					(double) (bm.getHeight() / Math.sqrt(scale)));
			result = bit;
		}
		return result;
	}

	/**
	 * Builds a new bitmap from the whole source using a scale Matrix with filtering on; the source
	 * bitmap itself is left as it is.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
		return bitmap;
	}

	/**
	 * Gets false when the Uri's output stream cannot be opened (FileNotFoundException); otherwise
	 * gets the result of saveBitmapToOutputStream.
	 */
	private boolean saveBitmapToUri(Bitmap bitmap, Uri uri) {
		boolean isSaveSuccess = true;
		try {
			isSaveSuccess = saveBitmapToOutputStream(bitmap, convertExtensionToCompressFormat(getFileExtension()),
					getContentResolver().openOutputStream(uri));
		} catch (FileNotFoundException e) {
			isSaveSuccess = false;
		}
		return isSaveSuccess;
	}

	/**
	 * Maps the requested or detected format to "png" or "jpg". For example, a null outputFormat
	 * with type "image/gif" gives "PNG", lowercased to "png". An outputFormat of "JPEG" gives
	 * "jpg".
	 */
	private String getFileExtension() {
		String requestFormat = getIntent().getStringExtra(KEY_OUTPUT_FORMAT);
		String mImgType = getIntent().getStringExtra("FETCH_FILE_EXTRAS_IMG_TYPE");
		String outputFormat = (requestFormat == null) ? determineCompressFormat(mImgType) : requestFormat;
		outputFormat = outputFormat.toLowerCase(Locale.US);
		return (outputFormat.equals("png") || outputFormat.equals("gif")) ? "png" : "jpg";
	}

	private CompressFormat convertExtensionToCompressFormat(String extension) {
		return extension.equals("png") ? CompressFormat.PNG : CompressFormat.JPEG;
	}

	/**
	 * type must be non-null; a match on "png" or "gif" anywhere in it, such as "image/png",
	 * selects PNG.
	 */
	public static String determineCompressFormat(String type) {
		String compressFormat = "JPEG";
		if (type.contains("png") || type.contains("gif")) {
			compressFormat = "PNG";
		}
		return compressFormat;
	}

	/**
	 * The stream is closed in the finally block whether compress returns normally or throws.
	 */
	private boolean saveBitmapToOutputStream(Bitmap bitmap, CompressFormat format, OutputStream os) {
		boolean isSaveSuccess = true;
		try {
			bitmap.compress(format, DEFAULT_COMPRESS_QUALITY, os);
		} finally {
			closeSilently(os);
		}
		return isSaveSuccess;
	}

	/**
	 * Any Throwable from close is discarded on purpose, so callers can use this in finally blocks.
	 */
	public static void closeSilently(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Runs the save off the UI thread, with the spinner dialog shown from onPreExecute until
	 * onPostExecute finishes the activity.
	 */
	class OutputBmpAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			// Dismissing first means a dialog still showing from an earlier run is closed before
			// the shared dialog is shown again.
			dismissWaitingDialog();
			showWaitingDialog();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap outputBmp = mImageCropView.getShapeBitmap();
			Bundle extras = new Bundle();
			if (mCropUri != null) {
				// If the save fails, the result is set to cancelled and no data Intent is built;
				// onPostExecute still finishes the activity.
				if (!saveBitmapToUri(outputBmp, mCropUri)) {
					setResult(RESULT_CANCELED);
					return null;
				}
			}
			if (mIsReturnData) {
				// Only bitmaps over 1 MiB are shrunk, keeping the parcelled bitmap small enough to
				// travel in the result Intent.
				if (outputBmp.getByteCount() > MAX_INTENT_BITMAP_SIZE) {
					outputBmp = imageZoom(outputBmp, outputBmp.getByteCount());
				}
				extras.putParcelable(KEY_DATA, outputBmp);
			}
			// The result is RESULT_OK even when extras is empty, which is the case when only the
			// Uri was written.
			setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(extras));
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			dismissWaitingDialog();
			finish();
		}
		
	}
}
