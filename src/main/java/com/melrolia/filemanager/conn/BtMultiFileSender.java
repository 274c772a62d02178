/*
 * Sends files over Bluetooth and shows byte progress. The file path lists come from the launching
 * intent's extras, one list per extra key. onCreate checks the adapter and extras, inflates the
 * layout and starts sending at once through setupConnection. That method builds a
 * BluetoothMultiSendService from the extras map and mHandler. The service reports through the
 * CONN_* codes. Timeout, connection loss and finish all stop the service and close the screen;
 * cancel and onDestroy also stop it.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.LogTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("Registered")
public class BtMultiFileSender extends Activity implements View.OnClickListener {
	private static final String TAG = "BtMultiFileSender";
	private static final boolean D = true;

	/**
	 * Sent in msg.what by the service. The same names hold other numbers in BtMultiFileReceiver,
	 * where CONN_ERROR is 0.
	 */
	public static final int CONN_TIMEOUT          = 0;
	public static final int CONN_ERROR            = 1;
	public static final int CONN_LOST             = 2;
	public static final int CONN_CONNECTED        = 3;
	public static final int CONN_FILE             = 4;
	public static final int CONN_FINISH           = 5;
	public static final int CONN_TOTAL_LENGTH     = 6;
	public static final int CONN_TRANSFERED       = 7;
	
	private BluetoothAdapter mAdapter;
	
	// indicator panel
	private LinearLayout mIndicator;
	
	// percent panel
	private TextView mPercent;	
	private ProgressBar mProgress;
	private Button mCancel;
	/**
	 * Filled from CONN_TOTAL_LENGTH and used as the percent divisor in updateProgressBar.
	 */
	private int mProgressMax = 0;
	
	// Bluetooth Multi Send Service
	private BluetoothMultiSendService mSendService;
	 
	// Fragment Manager
	private FragmentManager mFragmentManager;
	
	// content resolver
	private ContentResolver mResolver;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = 
		new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case CONN_TIMEOUT:
						LogTool.d(TAG,"CONN_TIMEOUT");
						// Here the screen closes as soon as the toast is shown, without the
						// receiver's delayed finish.
						shutdownConnection();
						Toast.makeText(BtMultiFileSender.this, R.string.bluetooth_timeout, Toast.LENGTH_LONG).show();
						finish();
						break;
					
					case CONN_LOST:
						shutdownConnection();
						Toast.makeText(BtMultiFileSender.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
						finish();
						break;
						
					case CONN_CONNECTED:
						break;
					
					case CONN_FILE:
						// A file completed; the bar counts bytes, which only CONN_TRANSFERED adds.
						LogTool.d(TAG,"CONN_FILE");
						break;
						
					case CONN_FINISH:
						shutdownConnection();
						Toast.makeText(BtMultiFileSender.this, R.string.transfer_finish, Toast.LENGTH_LONG).show();
						finish();
						break;
						
					case CONN_TOTAL_LENGTH:
						mProgressMax = msg.arg1;
						mProgress.setMax(mProgressMax);
						break;
						
					case CONN_TRANSFERED:
						updateProgressBar(msg.arg1);
						break;
					
					default:
						LogTool.e(TAG,"Unknown Message");
				}
			}
		};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.setupActionbar();

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Device support Bluetooth?
		if(mAdapter == null){
			Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
			finish();
			// Returning here skips the layout lookups, since the activity is already finishing.
			return;
		}
		
		// send intent should have something...
		Bundle mBundle = getIntent().getExtras();
		
		if(mBundle == null){
			Toast.makeText(this, R.string.no_files_to_sent, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// OK! run it!
		setContentView(R.layout.multi_transfer_display);
		
		mIndicator = (LinearLayout) findViewById(R.id.indicator);
		mProgress = (ProgressBar) findViewById(R.id.transfering_progress);
		mPercent = (TextView) findViewById(R.id.transfering_percent);
		mCancel = (Button) findViewById(R.id.transfering_cancel);
		mCancel.setOnClickListener(this);
		
		// Fragment Manager
		mFragmentManager = getFragmentManager();
		
		mResolver = getContentResolver();
		
		this.init();
		
		this.setupConnection();
	}


	private void setupActionbar() {
	}


	private void init(){
		LogTool.d(TAG,"init()");
		
		getIntent().getExtras();
		
		// With TOTAL_FILES at 0 the branch is skipped, so only CONN_TOTAL_LENGTH sets the bar's
		// maximum.
		int TOTAL_FILES = 0;
		
		if(TOTAL_FILES > 0) {
			mProgress.setVisibility(ProgressBar.VISIBLE);
			mProgress.setMax(TOTAL_FILES);
		}
	}


	/**
	 * Synchronized on the activity, the same lock as shutdownConnection, so a restart and a stop
	 * cannot interleave.
	 */
	private synchronized void setupConnection() {
		LogTool.d(TAG,"setupConnection()");
		
		// refresh all if sending process is already running
		if (mSendService != null) {
			mSendService.stop();
			mSendService = null;
        }
		
		HashMap<String, ArrayList<String>> mDataMap = new HashMap<String, ArrayList<String>>();
		// the intent's extras hold the path lists under the service's keys (photo, video, music, files, apks, others)
		Bundle extras = getIntent().getExtras();
		// Null extras give an empty key set and an empty map. getStringArrayList returns null for
		// a key whose value is not a string list, so such keys map to null.
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			mDataMap.put(key, extras.getStringArrayList(key));
		}
		
		mSendService = new BluetoothMultiSendService(this, mAdapter, mHandler, mDataMap);
		mSendService.start();
	}
		
	private synchronized void shutdownConnection() {
		LogTool.d(TAG,"shutdownConnection()");
		if (mSendService != null) {
			mSendService.stop();
			mSendService = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		LogTool.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// The service is stopped before the activity is torn down, covering exits that bypass
		// cancel, such as the back key.
		shutdownConnection();
		super.onDestroy();
	}
	
	/**
	 * update progress bar
	 * 
	 * @param arg1 - amount to add to the current progress
	 */
	private void updateProgressBar(int arg1) {

		// Bytes accumulate and the percent rounds to nearest: with max 4000, current 1000 and arg1
		// 300, progress becomes 1300. 1300*100/4000 is 32.5, plus 0.5 gives 33.
		int progress = mProgress.getProgress() + arg1;
		int percent = (int) (progress * 100f / mProgressMax + 0.5);

		mProgress.setProgress(progress);
		String string = String.format(
				getString(R.string.single_transfer_percent), percent);
		mPercent.setText(string);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.transfering_cancel:
			// Stops the service before finishing; onDestroy also stops it, as do timeout,
			// loss, finish and a restart in setupConnection.
			this.shutdownConnection();
			this.finish();
			break;
		}
	}
	
	private void getImagePathsList(List<String> _paths) {
	}
	
	private void getVideoPathsList(List<String> _paths) {
	}
	
	private void getMusicPathsList(List<String> _paths) {
	}
	
}
