package com.melrolia.nfc;

import android.app.Activity;

/**
 * Base of the single photo, music and video screens: each names the file shown and its kind
 * ("photo", "music" or "video"). Android Beam, which would push them, is gone from API 29 on, so
 * nothing is registered with NFC here.
 */
public abstract class NfcSendSupportActivity extends Activity {

    protected abstract String getPath();

    protected abstract String getType();
}
