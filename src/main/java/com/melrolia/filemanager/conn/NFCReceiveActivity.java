/*
 * Handles an NFC NDEF intent whose first record describes a Bluetooth transfer, and launches the
 * matching receiver activity with the sender's MAC. The payload is read as US-ASCII and split on
 * '#' into a type and a MAC, plus four counts and a sender name for the multi type. Because the
 * accept flag is set to true, every parsed NDEF intent goes straight to doAccept and then
 * finishes. The prompt layout with accept, cancel and auto-accept controls is built only for other
 * actions, and doAutoAccept stores the checkbox state in shared preferences.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.LogTool;
import com.melrolia.log.MyLog;

import java.nio.charset.Charset;

@SuppressLint("Registered")
public class NFCReceiveActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "NFCReceiveActivity";
	private static final boolean D = true;
	
	private NfcAdapter mNfcAdapter;

	private String mType, mMac, mSender;
	private CheckBox mCheck;
	private TextView mIndicator;
	private Button mAccept;
	private Button mCancel;
	/**
	 * Counts parsed from a multi payload and fed into the nfc_guide format string; they stay 0 for
	 * single.
	 */
	private int mPhotos = 0, mVideos = 0, mSongs = 0, mFiles = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			// no nfc support
			if (D) LogTool.e(TAG, "No NFC device.");
			Toast.makeText(this, R.string.nfc_not_avaliable, Toast.LENGTH_LONG).show();
			// finish() does not return, but the else branch keeps the rest of onCreate from
			// running.
			finish();
		} else {
			Intent intent = getIntent();
			if (intent == null) {
				if (D) LogTool.e(TAG, "Intent is null.");
				Toast.makeText(this, R.string.nfc_not_avaliable, Toast.LENGTH_LONG).show();
				finish();
			} else {
				String action = intent.getAction();
				if (D) LogTool.d(TAG, "action = " + action);
				if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
					// only ACTION_NDEF_DISCOVERED is handled
				} else {
					// Only the first record of the first message is read; any further messages or
					// records are ignored.
					Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
					NdefRecord[] records = null;
					if (rawMessages != null && rawMessages.length > 0
							&& rawMessages[0] instanceof NdefMessage) {
						records = ((NdefMessage) rawMessages[0]).getRecords();
					}
					if (records == null || records.length == 0 || records[0].getPayload() == null) {
						if (D) LogTool.e(TAG, "No record in message.");
						finish();
						return;
					}
					NdefRecord record = records[0];
					// Bytes outside ASCII decode to the replacement character.
					String payload = new String(record.getPayload(), Charset.forName("US-ASCII"));
					if (D) LogTool.d(TAG, "payload = " + payload);
					// Example: "single#<mac>" gives type single and the MAC, and
					// "multi#<mac>#3#1#0#2#<name>" also gives 3 photos, 1 video, 0 songs, 2 files
					// and the sender. split drops trailing empty fields, so "single#" yields one
					// element and is rejected.
					String[] payloads = payload.split("#");
					if (payloads.length < 2) {
						if (D) LogTool.e(TAG, "Type error in payload.");
						finish();
						return;
					}
					mType = payloads[0];
					mMac = payloads[1];
					if (D) LogTool.d(TAG, "type = " + mType);
					if (D) LogTool.d(TAG, "mac = " + mMac);
					// A multi payload needs all seven fields and numeric counts; any failure
					// finishes without launching a receiver.
					if ("multi".equals(mType)) {
						if (payloads.length < 7) {
							if (D) LogTool.e(TAG, "Type error in payload.");
							finish();
							return;
						}
						try {
							mPhotos = Integer.parseInt(payloads[2]);
							mVideos = Integer.parseInt(payloads[3]);
							mSongs = Integer.parseInt(payloads[4]);
							mFiles = Integer.parseInt(payloads[5]);
						} catch (NumberFormatException e) {
							if (D) LogTool.e(TAG, "Type error in payload.");
							finish();
							return;
						}
						mSender = payloads[6];
					}
					
					boolean accpet = true;
					if (D) LogTool.d(TAG, "accpet = " + accpet);
					
					
					// With accpet true this branch always runs: it launches the receiver for the
					// parsed type and then finishes.
					if (accpet || "single".equals(mType)) {
						doAccept();
						finish();
						return;
					} else {
						if ("multi".equals(mType)) {
							Intent multi = new Intent(NFCReceiveActivity.this, BtMultiFileReceiver.class);
							multi.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
							try {
								startActivity(multi);
							} catch (ActivityNotFoundException e) {
								MyLog.custException(TAG, "", e);
							}
						} else if ("single".equals(mType)) {
							Intent single = new Intent(NFCReceiveActivity.this, BtSingleFileReceiver.class);
							single.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
							try {
								startActivity(single);
							} catch (ActivityNotFoundException e) {
								MyLog.custException(TAG, "", e);
							}
						} else {
							if (D) LogTool.e(TAG, "Type error in payload.");
						}
					}
				}

				// Reached only when the action is not ACTION_NDEF_DISCOVERED, since every NDEF
				// path above returns; mType is then null, so the guide text stays as the layout
				// sets it.
				setContentView(R.layout.nfc_receiver);
				mIndicator = (TextView) findViewById(R.id.guide);
				mCheck = (CheckBox) findViewById(R.id.auto_accept);
				mCheck.setOnClickListener(this);
				mAccept = (Button) findViewById(R.id.accept);
				mAccept.setOnClickListener(this);
				mCancel = (Button) findViewById(R.id.cancel);
				mCancel.setOnClickListener(this);
				
	            if ("multi".equals(mType)) {
	                String format = getString(R.string.nfc_guide);
	                String indicator = String.format(format, mPhotos, mVideos, mSongs, mFiles, mSender);
	                mIndicator.setText(indicator);
	            }
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.accept:
			doAccept();
			finish();
			break;
		case R.id.cancel:
			doCancel();
			break;
		case R.id.auto_accept:
			doAutoAccept();
			break;
		}
	}

	/**
	 * Both receivers get the MAC under BtSingleFileReceiver.MAC_KEY; an unknown type only logs,
	 * and callers still finish afterwards.
	 */
	private void doAccept() {
		if (D) LogTool.d(TAG, "mType = " + mType);
		if ("multi".equals(mType)) {
			Intent multi = new Intent(NFCReceiveActivity.this, BtMultiFileReceiver.class);
			multi.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
			try {
				startActivity(multi);
			} catch (ActivityNotFoundException e) {
				MyLog.custException(TAG, "", e);
			}
		} else if ("single".equals(mType)) {
			Intent single = new Intent(NFCReceiveActivity.this, BtSingleFileReceiver.class);
			single.putExtra(BtSingleFileReceiver.MAC_KEY, mMac);
			try {
				startActivity(single);
			} catch (ActivityNotFoundException e) {
				MyLog.custException(TAG, "", e);
			}
		} else {
			if (D) LogTool.e(TAG, "Type error in payload.");
		}
	}

	private void doCancel() {
		finish();
	}

	private void doAutoAccept() {
		boolean checked = mCheck.isChecked();
		if (D) LogTool.d(TAG, "doAutoAccept(), checked = " + checked);
		// Mode 0 is MODE_PRIVATE, and commit writes the flag synchronously on the calling thread.
		SharedPreferences settings = getSharedPreferences("default", 0);
		settings.edit().putBoolean("isAutoReceive", checked).commit();
	}
}
