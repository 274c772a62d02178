/*
 * Drives a 0-to-1 progress value by counting frames instead of measuring elapsed time. A platform
 * ValueAnimator with an effectively endless duration serves only as a per-frame tick. Each tick
 * advances an internal time by a fixed step, maps it through the interpolator and calls the single
 * update listener, which reads the result through getCurValue. Duration, interpolator and update
 * listener must be set before start, which resets the time.
 */
package com.melrolia.filemanager.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class FrameBasedValueAnimator {

    private static final float FRAMETIME = 16.0f;
    private ValueAnimator mValueAnimator;
    private float mCurValue;
    private float mCurTime;
    private float mStep;
    private Interpolator mInterpolator;
    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener;
    private boolean mFinished;

    public float getCurValue() {
        return mCurValue;
    }

    public FrameBasedValueAnimator() {
        mValueAnimator = ValueAnimator.ofInt(0, Integer.MAX_VALUE).setDuration(Long.MAX_VALUE);
        // setFrameDelay is static, so this 16 ms request applies to every ValueAnimator in the
        // process.
        ValueAnimator.setFrameDelay((long)FRAMETIME);
        mInterpolator = new LinearInterpolator();

        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mCurTime < 1f && animation.getAnimatedFraction() != 1f){
                    mCurValue = mInterpolator.getInterpolation(mCurTime);
                    mAnimatorUpdateListener.onAnimationUpdate(animation);
                    // For duration 360 the step is 0.0444, so ticks use times 0.044 to 0.978 over
                    // 22 frames, and the 23rd tick falls through to the final branch.
                    mCurTime += mStep;
                }else if(!mFinished){
                    mCurValue = 1f;
                    mAnimatorUpdateListener.onAnimationUpdate(animation);
                    // mFinished stops the final value from being delivered twice and makes
                    // isRunning false.
                    mFinished = true;
                    animation.end();
                }
            }
        });
    }

    public void setDuration(int duration){
        // A duration of 0 makes the step infinite, so the first tick goes straight to the final
        // value.
        mStep = FRAMETIME / (float)duration;
    }

    public void setInterpolator(Interpolator interpolator){
        mInterpolator = interpolator;
    }

    public void addUpdateListener(ValueAnimator.AnimatorUpdateListener updateListener){
        // Holds one listener, and a later call replaces the earlier one.
        mAnimatorUpdateListener = updateListener;
    }

    public void addListener(Animator.AnimatorListener animatorListener){
        mValueAnimator.addListener(animatorListener);
    }

    public void setStartDelay(int delay){
        mValueAnimator.setStartDelay(delay);
    }

    public void start(){
        // Starting one step in rather than at 0 means the first frame already shows progress.
        mCurTime = mStep;
        mFinished = false;
        mValueAnimator.start();
    }

    public void cancel() {
        mFinished = true;
        mValueAnimator.cancel();
    }

    /**
     * True from construction until the final frame or until cancel() is called.
     */
    public boolean isRunning(){
        return !mFinished;
    }

}
