/*
 * Cross-fades two views with a frame-counted 360 ms animation. The view to show slides up from 50
 * pixels below its place while fading in from 0.3 alpha, and the view to hide slides down 50
 * pixels while fading out. Both views use hardware layers only while the animation runs. When it
 * ends or is cancelled, both are reset and the hidden view is set to GONE.
 */
package com.melrolia.filemanager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class BottomMenuAnimator {

    private static final String TAG = BottomMenuAnimator.class.getSimpleName();

    FrameBasedValueAnimator mMultiAnim;
    private boolean isInAnimation = false;

    /**
     * Half of this value, 50, is the slide distance; the halving is integer division done before
     * the float multiply.
     */
    private int mEditBenchHeight = 100;

    public void startSwitchAnim(final View showView, final View hideView) {
        // Each call makes a new animator, so cancelAnim and isInAnim only see the latest switch,
        // and an earlier switch keeps running on its own.
        mMultiAnim = new FrameBasedValueAnimator();
        mMultiAnim.setDuration(360);
        mMultiAnim.setInterpolator(new DecelerateInterpolator());
        if (showView != null) {
            if (showView.getVisibility() != View.VISIBLE) {
                showView.setVisibility(View.VISIBLE);
            }
            showView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if (hideView != null) {
            hideView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mMultiAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = mMultiAnim.getCurValue();
                if (showView != null) {
                    // At value 0 the view sits 50 px down at alpha 0.3, at 0.5 it is 25 px down at
                    // alpha 0.65, and at 1 it is in place and opaque.
                    showView.setTranslationY(mEditBenchHeight / 2 - mEditBenchHeight / 2 * value);
                    showView.setAlpha(0.3f + value * 0.7f);
                }
                if (hideView != null) {
                    hideView.setTranslationY(mEditBenchHeight / 2 * value);
                    hideView.setAlpha(1f - value);
                }
            }
        });
        mMultiAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves both views in their resting state and drops the hardware layers; the
                // cancel handler below does the same when a run stops early.
                if (showView != null) {
                    showView.setTranslationY(0);
                    showView.setAlpha(1f);
                    showView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                if (hideView != null) {
                    hideView.setTranslationY(0);
                    hideView.setVisibility(View.GONE);
                    hideView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                isInAnimation = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                isInAnimation = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                if (showView != null) {
                    showView.setTranslationY(0);
                    showView.setAlpha(1f);
                    showView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                if (hideView != null) {
                    hideView.setTranslationY(0);
                    hideView.setVisibility(View.GONE);
                    hideView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                isInAnimation = false;
            }
        });
        mMultiAnim.start();
    }

    public void cancelAnim() {
        // Only a running animator is cancelled, and cancelling invokes the cancel handler, which
        // snaps the views to their end state.
        if (mMultiAnim != null && mMultiAnim.isRunning()) {
            mMultiAnim.cancel();
        }
    }

    public boolean isInAnim() {
        return mMultiAnim != null && mMultiAnim.isRunning();
    }
}
