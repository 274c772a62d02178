package com.melrolia.nfc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;

import com.melrolia.filemanager.conn.BtSingleFileSender;
import com.melrolia.filemanager.util.LogTool;

import java.nio.charset.Charset;

/**
 * Base of the single photo, music and video screens: each names the file shown and its kind
 * ("photo", "music" or "video"). A touching phone gets "single#" and this phone's Bluetooth address,
 * which NFCReceiveActivity reads; once the push is done, BtSingleFileSender sends the file.
 */
public abstract class NfcSendSupportActivity extends Activity
        implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
    private static final String TAG = "NfcSendSupportActivity";

    // The type NFCReceiveActivity's filter takes.
    private static final String MIME_TYPE = "application/com.nbc.filemanager.beam";

    // Request code for enabling Bluetooth, answered by the subclasses' onActivityResult.
    private static final int REQUEST_ENABLE_BT = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        String payload = "single#" + getBluetoothMac();
        LogTool.d(TAG, "createNdefMessage payload = " + payload);
        return new NdefMessage(NdefRecord.createMime(MIME_TYPE, payload.getBytes(Charset.forName("US-ASCII"))));
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // Called on a binder thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(NfcSendSupportActivity.this, BtSingleFileSender.class);
                intent.putExtra(BtSingleFileSender.PATH, getPath());
                intent.putExtra(BtSingleFileSender.TYPE, getType());
                startActivity(intent);
            }
        });
    }

    protected abstract String getPath();

    protected abstract String getType();

    protected String getBluetoothMac() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null ? null : bluetoothAdapter.getAddress();
    }
}
