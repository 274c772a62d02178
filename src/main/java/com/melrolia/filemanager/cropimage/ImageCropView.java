/*
 * View that fits a bitmap into itself and lets the user drag or resize a crop frame over it, then
 * cuts that region out. onDraw recomputes the fit scale and offsets that onTouchEvent uses to map
 * touches into bitmap pixels, so touch handling relies on an earlier draw. resetCrop rebuilds the
 * frame whenever the bitmap or the aspect changes.
 */
package com.melrolia.filemanager.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop frame: drag inside the frame to move it, drag a
 * corner to resize it (keeping the aspect ratio when one is set). The frame is kept in bitmap
 * coordinates and replaced whole on each change, so getShapeBitmap can run off the UI thread.
 */
public class ImageCropView extends View {
	private static final int DRAG_NONE = 0, DRAG_MOVE = 1, DRAG_RESIZE = 2;

	private Bitmap mBitmap;
	/**
	 * The frame is in bitmap pixels and is only replaced by a new RectF, so code that takes a
	 * local copy sees one consistent rectangle.
	 */
	private volatile RectF mCrop;
	private int mOutputX, mOutputY;
	private float mAspect;
	private float mScale = 1f, mLeft, mTop;
	private int mDrag = DRAG_NONE;
	/**
	 * Resize state set on ACTION_DOWN: the opposite corner, which stays fixed, and the direction
	 * (+1 or -1) in which the dragged corner extends from it.
	 */
	private float mLastX, mLastY, mFixX, mFixY, mSignX, mSignY;
	private final float mTouchRadius;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ImageCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Corner hit radius of 24dp in view pixels; twice this, in bitmap pixels, is also the
		// smallest frame side while resizing.
		mTouchRadius = 24 * density;
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * density);
		mFramePaint.setColor(Color.WHITE);
	}

	public void setImageResource(Bitmap bitmap) {
		mBitmap = bitmap;
		resetCrop();
	}

	public void setOutputSize(int outputX, int outputY) {
		mOutputX = outputX;
		mOutputY = outputY;
	}

	public void setAspectRatio(float aspect) {
		mAspect = aspect;
		resetCrop();
	}

	/** Centres a frame of 80% of the bitmap, narrowed to the aspect ratio. */
	private void resetCrop() {
		if (mBitmap == null) {
			return;
		}
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		float cw = w * 0.8f, ch = h * 0.8f;
		if (mAspect > 0) {
			// For a 1000x500 bitmap the start is 800x400; with aspect 1, 800/400 = 2 > 1, so the
			// width shrinks to 400 and the frame becomes (300,50)-(700,450).
			if (cw / ch > mAspect) {
				cw = ch * mAspect;
			} else {
				ch = cw / mAspect;
			}
		}
		mCrop = new RectF((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		// Fits by the tighter axis: a 1000x500 bitmap in a 500x500 view gets scale 0.5, left 0 and
		// top 125.
		mScale = Math.min(getWidth() / w, getHeight() / h);
		mLeft = (getWidth() - w * mScale) / 2;
		mTop = (getHeight() - h * mScale) / 2;
		canvas.drawBitmap(mBitmap, null, new RectF(mLeft, mTop, mLeft + w * mScale, mTop + h * mScale),
				mBitmapPaint);
		RectF c = mCrop;
		RectF frame = new RectF(mLeft + c.left * mScale, mTop + c.top * mScale,
				mLeft + c.right * mScale, mTop + c.bottom * mScale);
		canvas.save();
		canvas.clipRect(frame, Region.Op.DIFFERENCE);
		canvas.drawColor(0x99000000);
		canvas.restore();
		canvas.drawRect(frame, mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		float x = (event.getX() - mLeft) / mScale, y = (event.getY() - mTop) / mScale;
		RectF c = mCrop;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Converts the radius to bitmap pixels, so corners are just as easy to hit at any
			// scale.
			float r = mTouchRadius / mScale;
			boolean left = Math.abs(x - c.left) < r, right = Math.abs(x - c.right) < r;
			boolean top = Math.abs(y - c.top) < r, bottom = Math.abs(y - c.bottom) < r;
			if ((left || right) && (top || bottom)) {
				// The opposite corner stays put while the touched one follows the finger.
				mFixX = left ? c.right : c.left;
				mFixY = top ? c.bottom : c.top;
				mSignX = left ? -1 : 1;
				mSignY = top ? -1 : 1;
				mDrag = DRAG_RESIZE;
			} else if (c.contains(x, y)) {
				mDrag = DRAG_MOVE;
			} else {
				return false;
			}
			mLastX = x;
			mLastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDrag == DRAG_MOVE) {
				// Clamps the step so the frame stays inside the bitmap: with left 300 and right
				// 700 on a 1000-wide bitmap, a push of 400 to the right moves it only 300.
				float dx = Math.max(-c.left, Math.min(w - c.right, x - mLastX));
				float dy = Math.max(-c.top, Math.min(h - c.bottom, y - mLastY));
				RectF moved = new RectF(c);
				moved.offset(dx, dy);
				mCrop = moved;
				mLastX = x;
				mLastY = y;
			} else if (mDrag == DRAG_RESIZE) {
				float min = 2 * mTouchRadius / mScale;
				float maxW = mSignX > 0 ? w - mFixX : mFixX, maxH = mSignY > 0 ? h - mFixY : mFixY;
				// Measured from the fixed corner and never below the minimum, even when the finger
				// crosses past that corner.
				float cw = Math.max(min, mSignX * (x - mFixX)), ch = Math.max(min, mSignY * (y - mFixY));
				if (mAspect > 0) {
					// Keeps the larger of the two sides and derives the other from the aspect; the
					// maxW and maxH checks then shrink the frame to the bitmap edge while keeping
					// the ratio.
					cw = Math.max(cw, ch * mAspect);
					ch = cw / mAspect;
				}
				if (cw > maxW) {
					cw = maxW;
					ch = mAspect > 0 ? cw / mAspect : ch;
				}
				if (ch > maxH) {
					ch = maxH;
					cw = mAspect > 0 ? ch * mAspect : cw;
				}
				float l = mSignX > 0 ? mFixX : mFixX - cw, t = mSignY > 0 ? mFixY : mFixY - ch;
				mCrop = new RectF(l, t, l + cw, t + ch);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDrag = DRAG_NONE;
			return true;
		}
		return false;
	}

	/**
	 * The part of the bitmap inside the frame, scaled to the output size when one is set.
	 */
	public Bitmap getShapeBitmap() {
		Rect r = new Rect();
		mCrop.round(r);
		// A tiny frame can round to zero width or height, so each side is raised to at least 1.
		Bitmap out = Bitmap.createBitmap(mBitmap, r.left, r.top, Math.max(1, r.width()),
				Math.max(1, r.height()));
		if (mOutputX > 0 && mOutputY > 0) {
			out = Bitmap.createScaledBitmap(out, mOutputX, mOutputY, true);
		}
		return out;
	}
}
