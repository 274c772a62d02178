/*
 * Receives one file over Bluetooth from the device whose MAC arrives in the launching intent under
 * MAC_KEY, and shows progress and a thumbnail. onCreate checks the adapter and the extras and
 * builds the views. onStart checks storage, creates DIR_PATH, and then either asks the user to
 * enable Bluetooth or calls setupConnection, which hands mHandler to a
 * BluetoothSingleReceiveService and connects. The service reports back through mHandler with a
 * file-info message, a total length that sets the bar's maximum, progress increments, and finish
 * or error codes. On finish the file goes to a MediaScannerConnection, whose completion callback
 * posts FINISH_SCANNING back to the handler.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.FileInfo;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.LogTool;

import java.io.File;

@SuppressLint("Registered")
public class BtSingleFileReceiver extends Activity implements View.OnClickListener,
        MediaScannerConnection.MediaScannerConnectionClient {
    public static final boolean DEBUG = true;

    public static final boolean D = true;
    public static final String TAG = "BtSingleFileReceiver";
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_UNABLE_TO_CONNECT = 5;
    public static final int MESSAGE_FINISH = 6;
    public static final int MESSAGE_INTERRUPT = 7;
    public static final int MESSAGE_NO_SPACE = 8;
    public static final int FINISH_SCANNING = 10;       // scanning the media file has been finished

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 87;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothSingleReceiveService mReceiveService;

    public static String filePath;
    public static String fileType;
    /**
     * Built once at class load from the external storage root, so it ends with a slash; onStart
     * creates this directory when storage is mounted.
     */
    public static String DIR_PATH = Environment.getExternalStorageDirectory().getPath() + "/bluetooth/";
    /**
     * Intent extra key for the remote MAC; NFCReceiveActivity uses this same key when it launches
     * either receiver.
     */
    public static String MAC_KEY = "MAC";

    
    /**
     * Set by the handler's file-info message (what == 4) and read later by the completion case and
     * the thumbnail helpers, which dereference it.
     */
    private FileInfo mFileInfo;
	/**
	 * Connected in onCreate and disconnected in onDestroy; the scanFile call in updateView goes
	 * through this connection.
	 */
	private MediaScannerConnection mMediaScannerConn;
    /**
     * Total length taken from the what == 6 message and used as the denominator in
     * updateProgressBar; it stays 0 until that message arrives.
     */
    private int mProgressMax = 0;
    private ProgressBar mProgressBar;
    private Button mCancel;
    private TextView mPercent;
    private ImageView mReceivedFileThumbnail;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            case FINISH_SCANNING:
            	Uri uri = (Uri) msg.obj;
            	getMediaThumbnailAndShow(uri);
            	break;
            // Connection failure: the service is stopped first, then finish is delayed by 4000 ms,
            // so the activity stays open behind both toasts for that time.
            case 0: // unable to connect
                Toast.makeText(BtSingleFileReceiver.this, R.string.bluetooth_connection_error, Toast.LENGTH_LONG).show();
                shutdownConnection();
                Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
                // Wait a bit before finishing
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();

                    }
                }, 4000);
                break;
            // Value 7 carries a progress increment in arg1, which is added to the bar's current
            // position rather than set as an absolute value.
            case MESSAGE_INTERRUPT: // progress update
            	updateProgressBar(msg.arg1);
            	break;
            // Value 6 carries the total length; it has to arrive before the increments for the
            // percentage in updateProgressBar to be meaningful.
            case MESSAGE_FINISH:
            	LogTool.d(TAG, "TOTAL_LENGTH = " +msg.arg1);
                mProgressMax = msg.arg1;
                mProgressBar.setMax(mProgressMax);
            	break;
            case MESSAGE_STATE_CHANGE: // transfer error
                shutdownConnection();
                Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
                finish();
                break;
            case MESSAGE_WRITE:
                break;
			// Caches the FileInfo carried in msg.obj; any other object fails the cast, and a null
			// one fails at the getType log call.
			case MESSAGE_DEVICE_NAME:
                // save the information of the incoming file
            	mFileInfo = (FileInfo) msg.obj;
            	
            	LogTool.d(TAG, "fileInfo getType = " + mFileInfo.getType());
            	LogTool.d(TAG, "fileInfo getPath = " + mFileInfo.getPath());
            	break;
            // Value 5 is handled as completion: the scan starts before the service is stopped, and
            // the cancel button is removed from the layout.
            case 5: // transfer finished
            	updateView(mFileInfo);
            	mCancel.setVisibility(View.GONE);
            	shutdownConnection();
            	Toast.makeText(BtSingleFileReceiver.this, R.string.transfer_finish, Toast.LENGTH_LONG).show();
                break;
            default:
            	if (DEBUG) LogTool.e(TAG, "Unknown Message");
            	break;
        	}
        }
    };
    
    /**
     * Starts a media scan of the received path with a null MIME type, which leaves the scanner to
     * infer the type from the file; when no file-info message has arrived, fileInfo is null and no
     * scan happens.
     */
    private void updateView(FileInfo fileInfo) {
    	if (fileInfo == null) {
			return;
		}
    	mMediaScannerConn.scanFile(fileInfo.getPath(), null);
	}
    
	private void showFileThumbnail() {
		String path = mFileInfo.getPath();
		int image = 0;
		mReceivedFileThumbnail.setImageResource(image);
	}

	/**
	 * Parses the package inside the received APK and points its ApplicationInfo source paths at
	 * the file, so loadIcon can read resources from an APK that is not installed; nothing is shown
	 * when the archive can't be parsed.
	 */
	private void getApkThumbnailAndShow() {
		String APKFilePath = mFileInfo.getPath();
		PackageManager pm = getPackageManager();
		PackageInfo pInfo = pm.getPackageArchiveInfo(APKFilePath,
				PackageManager.GET_ACTIVITIES);
		if (pInfo != null) {
			ApplicationInfo appInfo = pInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = APKFilePath;
				appInfo.publicSourceDir = APKFilePath;
			}
			appInfo.loadIcon(pm);
			mReceivedFileThumbnail.setImageDrawable(appInfo.loadIcon(pm));
		}
	}

	/**
	 * Takes the last segment of the scanned content uri as the media row id, e.g. a uri ending in
	 * /123 gives 123; a non-numeric segment throws NumberFormatException.
	 */
	private void getMediaThumbnailAndShow(Uri uri) {
		if (uri == null) {
			return;
		}
		int type = mFileInfo.getType();
		Long itemId = Long.parseLong(uri.getLastPathSegment());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        mMediaScannerConn = new MediaScannerConnection(this, this);
		mMediaScannerConn.connect();

        // check and store bluetooth adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_avaliable,
                    Toast.LENGTH_LONG).show();
            finish();
        }
        Bundle bundle = getIntent().getExtras();
    	if (bundle == null) {// go back to main ui
    		Toast.makeText(BtSingleFileReceiver.this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
    		finish();
    	}else{
    		String mac = bundle.getString(MAC_KEY);
    		if(mac == null){// go back to main ui
    			Toast.makeText(BtSingleFileReceiver.this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
        		finish();
    		}else{
                // The layout and the view fields are set only when a MAC string is present; the
                // MAC's format is checked later, in setupConnection.
                setContentView(R.layout.single_transfer_display);
                initViews();
            }
        }
    }

    /**
     * Creates the folder if it does not exist yet.
     */
    private boolean checkFolder(String path) {
        File f = new File(path);
        if (!f.exists()) {
            // Folder does not exist, make the folder now
            f.mkdir();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check storage state
        if(hasStorage(true)){
            checkFolder(DIR_PATH); // check if bluetooth folder existed
            // then check mac from the intent info
            Bundle bundle = getIntent().getExtras();

            String mac = bundle.getString(MAC_KEY); // get mac from the bundle
            // If BT is not on, request that it be enabled.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                // Otherwise, set up the connection
            } else {
                    setupConnection();
            }
        }else{
            // pop up error notification if sdcard is not ready
        	Toast.makeText(BtSingleFileReceiver.this, R.string.sdcard_not_avaliable, Toast.LENGTH_LONG).show();
        	finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop tears the service down; a later onStart with Bluetooth on calls
        // setupConnection again and builds a fresh service.
        shutdownConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, R.string.bluetooth_not_avaliable, Toast.LENGTH_LONG).show();
                finish();
            } else if (mReceiveService == null) {
                setupConnection();
            }
            break;
        }
    }

    // Checks if external storage is available for read and write
    private boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Set up the background operations for bluetooth connection
     */
    private void setupConnection() {
        LogTool.d(TAG, "setupConnection()");
        String mac = getIntent().getStringExtra(MAC_KEY);
        LogTool.d(TAG, "mac =" + mac);
        // checkBluetoothAddress accepts only the upper-case, colon-separated form, so a lower-case
        // MAC is rejected here; the activity then shows a toast, creates no service and stays
        // open.
        if(mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)){
            LogTool.d(TAG, "mac == null");
            Toast.makeText(BtSingleFileReceiver.this, R.string.invalid_mac, Toast.LENGTH_LONG).show();
        }else{
            // Initialize the BluetoothSingleReceiveService to perform bluetooth connections
            mReceiveService = new BluetoothSingleReceiveService(BtSingleFileReceiver.this, mBluetoothAdapter, mHandler);
            // Get the BLuetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            // Attempt to connect to the device
            mReceiveService.connect(device ,false);
        }
    }

    /**
     * shutdown connection
     */
    private void shutdownConnection() {
        LogTool.d(TAG, "shutdownConnection()");

        // Stop the Bluetooth services
        if (mReceiveService != null) {
        	mReceiveService.stop();
        	mReceiveService = null;
        }
    }

    private void initViews() {
    	mProgressBar = (ProgressBar) findViewById(R.id.transfering_progress);
		mCancel = (Button) findViewById(R.id.transfering_cancel);
		mCancel.setOnClickListener(this);
		mPercent = (TextView) findViewById(R.id.transfering_percent);
		mReceivedFileThumbnail = (ImageView) findViewById(R.id.transfering_file_thumbnail);
	}

	/**
	 * Adds offset to the current position. Example: max 2000, position 500, offset 250 gives 750,
	 * and 750*100/2000 + 0.5 = 38.0, shown as 38%. While mProgressMax is still 0, the float
	 * division gives Infinity, which the int cast turns into Integer.MAX_VALUE.
	 */
	private void updateProgressBar(int offset) {
		int progress = mProgressBar.getProgress() + offset;
		int percent = (int) (progress * 100.0f / mProgressMax + 0.5);
		
		mProgressBar.setProgress(progress);
		String format = getString(R.string.single_transfer_percent);
		String percentStr = String.format(format, percent);
		mPercent.setText(percentStr);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.transfering_cancel:
			shutdownConnection();
        	Toast.makeText(BtSingleFileReceiver.this, R.string.bluetooth_connection_error, Toast.LENGTH_LONG).show();
        	finish();
			break;

		default:
			break;
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the scanner connected in onCreate; the transfer service has already been stopped
        // in onStop.
        mMediaScannerConn.disconnect();
    }
	
	@Override
	public void onMediaScannerConnected() {
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		LogTool.d(TAG, "onScanCompleted path = " + path);
		LogTool.d(TAG, "onScanCompleted uri = " + uri);
		mHandler.obtainMessage(FINISH_SCANNING, uri).sendToTarget();
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mReceivedFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mReceivedFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
		}
		super.onConfigurationChanged(newConfig);
	}
}
