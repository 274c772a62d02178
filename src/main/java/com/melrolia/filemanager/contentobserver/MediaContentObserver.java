/*
 * Content observer that turns every change notification into one empty message on the Handler it
 * was built with, so handling runs on that Handler's thread; selfChange is ignored.
 */
package com.melrolia.filemanager.contentobserver;

import android.database.ContentObserver;
import android.os.Handler;

import com.melrolia.filemanager.util.Constants;

/**
 * Tells its handler MSG_MEDIA_CONTENT_CHANGED (8704) on every change; the receivers debounce it.
 */
public class MediaContentObserver extends ContentObserver {
    private final Handler mHandler;

    public MediaContentObserver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        mHandler.sendEmptyMessage(Constants.MSG_MEDIA_CONTENT_CHANGED);
    }
}
