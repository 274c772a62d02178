/*
 * Receives files over Bluetooth from the device whose MAC address arrives in the launching intent,
 * showing byte progress and passing each completed file to the media scanner. onCreate checks the
 * adapter, creates the bluetooth folder and the MAC extra, then inflates the layout. onStart
 * either asks the user to enable Bluetooth or builds a BluetoothMultiReceiveService wired to
 * mHandler. The service reports through mHandler using the CONN_* codes: the total length sets the
 * bar's maximum and each transferred count is added to it. Scan results return on the scanner's
 * callback and are posted back through the same handler as FINISH_SCANNING_ONE.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.LogTool;

import java.io.File;

@SuppressLint("Registered")
public class BtMultiFileReceiver extends Activity implements View.OnClickListener, MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = "BtMultiFileReceiver";
	private static final boolean D = true;

	// intent extra key holding the remote device's MAC address
	public static String MAC_KEY = "MAC";
	/**
	 * Built once when the class loads, as the external storage root path followed by "/bluetooth";
	 * onCreate makes sure it exists.
	 */
	private static final String BT_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/bluetooth";
	private static final String IMAGES_URI_HEAD = "/external/images/media";
	private static final String VIDEO_URI_HEAD = "/external/video/media";
	private static final String AUDIO_URI_HEAD = "/external/audio/media";

	// intent request code
	private static final int REQUEST_ENABLE_BT = 23;

	/**
	 * These codes travel in msg.what from the service, except FINISH_SCANNING_ONE, which
	 * onScanCompleted sends. They must stay distinct because handleMessage switches on them. The
	 * same names carry other numbers in BtMultiFileSender, where CONN_ERROR is 1.
	 */
	public static final int CONN_ERROR = 0;
	public static final int CONN_LOST = 1;
	public static final int CONN_CONNECT = 2;
	public static final int CONN_CONNECTED = 3;
	public static final int CONN_FILE = 4;
	public static final int CONN_FINISH = 5;
	public static final int CONN_TOTAL_LENGTH = 6;
	public static final int CONN_TRANSFERED = 7;
	public static final int FINISH_SCANNING_ONE = 8;

	private BluetoothAdapter mAdapter;

	// indicator panel
	private LinearLayout mIndicator;
	private TextView mTitleText;

	// percent panel
	private TextView mPercent;
	private ProgressBar mProgress;
	private Button mCancel;
	/**
	 * Set from CONN_TOTAL_LENGTH and used as the divisor when updateProgressBar computes the
	 * percent.
	 */
	private int mProgressMax = 0;

	// MediaScanner
	private MediaScannerConnection mMediaScannerConn;

	// Bluetooth Multi Receiver Service
	private BluetoothMultiReceiveService mReceiveService;

	// Fragment Manager
	private FragmentManager mFragmentManager;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONN_ERROR:
				Toast.makeText(BtMultiFileReceiver.this, R.string.bluetooth_connection_error, Toast.LENGTH_LONG).show();
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
				// close the screen after the toasts have been shown
				postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 4000);
				break;

			case CONN_LOST:
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
				finish();
				break;

			case CONN_CONNECTED:
				mProgress.setVisibility(View.VISIBLE);
				break;

			case CONN_FILE:
				// msg.obj must be a FileInfo. Only its path is used, to queue a media scan.
				FileInfo mFileInfo = (FileInfo) msg.obj;
				updateAdapter(mFileInfo);
				break;

			case CONN_FINISH:
				shutdownConnection();
				Toast.makeText(BtMultiFileReceiver.this, R.string.transfer_finish, Toast.LENGTH_LONG).show();
				// On a normal finish only the indicator panel is hidden and the activity stays
				// open, whereas loss and error close it.
				mIndicator.setVisibility(View.GONE);
				break;

			case CONN_TOTAL_LENGTH:
				LogTool.d(TAG,"TOTAL_LENGTH = " + msg.arg1);
				// arg1 carries the total byte count. CONN_TRANSFERED later adds increments toward
				// this maximum.
				mProgressMax = msg.arg1;
				mProgress.setMax(mProgressMax);
				break;

			case CONN_TRANSFERED:
				updateProgressBar(msg.arg1);
				break;

			case FINISH_SCANNING_ONE:
				Uri mUri = (Uri) msg.obj;
				updateMediaFragments(mUri);
				break;

			default:
				LogTool.e(TAG,"Unknown Message");
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionbar();

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// The scanner connection opens here and closes in onDestroy, so files received any time in
		// between can be scanned.
		mMediaScannerConn = new MediaScannerConnection(this, this);
		mMediaScannerConn.connect();

		// Device support Bluetooth?
		if (mAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
			finish();
		}

		// Is storage available?
		if (this.checkStorage()) {
			// create directory for transfered files
			if (!this.createBtFolder(BT_FOLDER)) {
				Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// send intent should have something...
				Bundle mBundle = getIntent().getExtras();
				if (mBundle == null) {
					Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
					finish();
				} else {
					// has what we need?
					String mac = mBundle.getString(MAC_KEY);
					if (mac != null) {
						// OK! run it!
						setContentView(R.layout.multi_transfer_display);

						mIndicator = (LinearLayout) findViewById(R.id.indicator);
						mProgress = (ProgressBar) findViewById(R.id.transfering_progress);
						mPercent = (TextView) findViewById(R.id.transfering_percent);
						mCancel = (Button) findViewById(R.id.transfering_cancel);
						mCancel.setOnClickListener(this);

						// Fragment Manager
						mFragmentManager = getFragmentManager();

						this.init();

					} else {
						Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void setupActionbar() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The connection starts here only when Bluetooth is already on; otherwise onActivityResult
		// starts it once the enable request is accepted.
		if (!mAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			setupConnection();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping here and rebuilding in onStart means coming back to the screen starts a fresh
		// connection.
		shutdownConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaScannerConn.disconnect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
				finish();
			} else if (mReceiveService == null) {
				setupConnection();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogTool.d(TAG,"onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	private void init() {
		LogTool.d(TAG,"init()");
	}

	private void updateAdapter(FileInfo fileInfo) {
		// A null MIME type lets the scanner infer the type from the file extension. The result
		// comes back through onScanCompleted.
		mMediaScannerConn.scanFile(fileInfo.getPath(), null);
	}

	private boolean checkStorage() {
		// the storage state is read but not evaluated; storage is always treated as available
		Environment.getExternalStorageState();
		return true;
	}

	private boolean createBtFolder(String bt_folder) {
		File mFolder = new File(bt_folder);
		// An existing folder is reused. mkdir creates only the last level, so it returns false
		// when the parent is missing, and onCreate then shows no_sdcard.
		return mFolder.exists() || mFolder.mkdir();
	}

	private void setupConnection() {
		LogTool.d(TAG,"setupConnection()");

		// connect to the provided device
		String mac = getIntent().getStringExtra(MAC_KEY);
		LogTool.d(TAG,"mac =" + mac);
		if (mac == null) {
			LogTool.d(TAG,"mac == null");
			Toast.makeText(this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
		} else {
			mReceiveService = new BluetoothMultiReceiveService(this, mAdapter, mHandler);
			// getRemoteDevice throws IllegalArgumentException unless the string is a
			// colon-separated, upper-case hex Bluetooth address.
			BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(mac);
			mReceiveService.connect(remoteDevice, false);
		}
	}

	private void shutdownConnection() {
		LogTool.d(TAG,"shutdownConnection()");

		// The null check lets error, loss, finish, cancel and onStop all call this without
		// double-stopping; clearing the field lets onActivityResult build a new service.
		if (mReceiveService != null) {
			mReceiveService.stop();
			mReceiveService = null;
		}
	}

	private void updateProgressBar(int arg1) {
		// Progress accumulates bytes and the percent rounds to nearest: with max 2000, current 500
		// and arg1 250, progress becomes 750. 750*100/2000 is 37.5, plus 0.5 gives 38 after the
		// int cast.
		int progress = mProgress.getProgress() + arg1;
		int percent = (int) (progress * 100f / mProgressMax + 0.5);

		mProgress.setProgress(progress);
		String string = String.format(getString(R.string.single_transfer_percent), percent);
		mPercent.setText(string);
	}

	public void onClick(View v) {
		LogTool.d(TAG,"onClick()");
		switch (v.getId()) {
		case R.id.transfering_cancel:
			this.shutdownConnection();
			this.finish();
			break;
		}
	}

	public void onMediaScannerConnected() {
	}

	/**
	 * The callback hands the URI to mHandler so updateMediaFragments runs on the main thread. A
	 * null URI, meaning nothing was added to the media store, is dropped.
	 */
	public void onScanCompleted(String path, Uri uri) {
		LogTool.d(TAG,"onScanCompleted uri = " + uri);
		if (uri != null) {
			this.mHandler.obtainMessage(BtMultiFileReceiver.FINISH_SCANNING_ONE, uri).sendToTarget();
		}
	}

	public void updateMediaFragments(Uri uri) {
		LogTool.d(TAG,"uri.getPath() = " + uri.getPath());

	}
}
