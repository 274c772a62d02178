/*
 * Sends one file, named by the PATH and TYPE intent extras, over Bluetooth and shows progress
 * while it goes. onCreate checks the adapter, builds the views and starts a
 * BluetoothSingleSendService, which runs the transfer and reports back through mHandler. The
 * service is stopped on cancel, on error or success, and when the activity is destroyed. Handler
 * messages set the progress maximum, add increments, reveal the bar, or end the activity on
 * success, timeout or error.
 */
package com.melrolia.filemanager.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.LogTool;

@SuppressLint("Registered")
public class BtSingleFileSender extends Activity implements View.OnClickListener {
    // Debugging
    private static final String TAG = "BtSingleFileSender";
    private static final boolean DEBUG = true;

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_FINISH = 6;
    public static final int MESSAGE_CONNECTION_LOST = 7;

    // Intent extras
    public static final String PATH = "path";
    public static final String TYPE = "type";

    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Local Bluetooth adapter
    private BluetoothAdapter mAdapter;
    // Member object for the send service
    public BluetoothSingleSendService mSendService;
    /**
     * Path and type from the intent, passed unchanged to the send service; a missing path finishes
     * the activity before any service starts.
     */
    public String mPath, mType;
    private ProgressBar mProgressBar;
    private TextView mIndicator;
    /**
     * Total taken from the what == 6 message and used as the percentage denominator; it is 0 until
     * that message arrives.
     */
    private int mProgressMax = 0;
    private Button mCacel;
    private ImageView mSentFileThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local Bluetooth adapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_avaliable,
                    Toast.LENGTH_LONG).show();
            finish();
            // Without this return, setContentView and setupConnection would still run with a null
            // adapter, because finish() does not end the method.
            return;
        }

        setContentView(R.layout.single_transfer_display);
        initPath(getIntent());
        initViews();
        // Runs even after initPath has called finish; its own null check on mPath is what keeps
        // the service from starting.
        setupConnection();
    }

    @Override
    protected void onDestroy() {
        // Stops the service before super.onDestroy; this also covers the timeout case, which
        // finishes without stopping the service itself.
        shutdownConnection();
        super.onDestroy();
    }

    private void initPath(Intent intent) {
		mPath = intent.getStringExtra(PATH);
		mType = intent.getStringExtra(TYPE);
        if (mPath == null) {
            finish();
        }
	}

	/**
     * Set up the background operations for sending the file.
     */
    private synchronized void setupConnection() {
        LogTool.d(TAG, "setupChat()");
        if(mPath != null){
            // Initialize the BluetoothSendService to perform bluetooth connections
            mSendService = new BluetoothSingleSendService(this, mAdapter, mHandler, mPath, mType);
            mSendService.start();
        }
    }

    /**
     * Stop all Bluetooth Threads
     */
    private synchronized void shutdownConnection() {
        LogTool.d(TAG, "shutdownConnection()");

        // Stop the Bluetooth services
        if (mSendService != null) {
        	// Clearing the field makes a second call, such as the error case followed by
        	// onDestroy, do nothing.
        	mSendService.stop();
        	mSendService = null;
        }
    }

    // Implement the Handler to get messages from bluetooth
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Value 5 is treated as a successful transfer: the service is stopped before the
                // toast and finish.
                case MESSAGE_TOAST:
                	shutdownConnection();
                	Toast.makeText(BtSingleFileSender.this, R.string.transfer_finish,
                	Toast.LENGTH_LONG).show();
                	finish();
                    break;
                // The bar is made visible on every write message; repeating the same visibility
                // has no further effect.
                case MESSAGE_WRITE:
                	mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_DEVICE_NAME:
                    break;
                // arg1 is the total; it sets the maximum that later increments are measured
                // against.
                case MESSAGE_FINISH:
                	int total = msg.arg1;
                    mProgressMax = total;
                    mProgressBar.setMax(mProgressMax);
                    break;
                // Value 7 carries a progress increment in arg1, which updateProgressBar adds to
                // the current position.
                case MESSAGE_CONNECTION_LOST:
                	if (DEBUG) LogTool.d(TAG, "updateProgressBar()");
                	updateProgressBar(msg.arg1);
                	break;
                // Timeout finishes without stopping the service here; onDestroy does that.
                case 0: // connection timeout
                	if (DEBUG) LogTool.d(TAG, "CONN_TIMEOUT");
                	Toast.makeText(BtSingleFileSender.this, R.string.bluetooth_timeout, Toast.LENGTH_LONG).show();
                	finish();
                	break;
            	case 2: // transfer error
            		shutdownConnection();
            		Toast.makeText(BtSingleFileSender.this, R.string.transfer_error, Toast.LENGTH_LONG).show();
            		finish();
            		break;
                default:
                	if (DEBUG) LogTool.e(TAG, "Unknown Message");
                	break;
            }
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mSentFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSentFileThumbnail.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
		}
    	super.onConfigurationChanged(newConfig);
    }

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.transfering_progress);
		mIndicator = (TextView) findViewById(R.id.transfering_percent);
		mSentFileThumbnail = (ImageView) findViewById(R.id.transfering_file_thumbnail);
		mCacel = (Button) findViewById(R.id.transfering_cancel);
		mCacel.setOnClickListener(this);
		setFileIcon();
	}

	private void setFileIcon() {
	}
	
	/**
	 * Uses the same rounding as the receiver: e.g. max 1000 and position 333 give 33.3 + 0.5 =
	 * 33.8, shown as 33%.
	 */
	private void updateProgressBar(int offset) {
		int progress = mProgressBar.getProgress() + offset;
		int percent = (int) (progress * 100.0f / mProgressMax + 0.5);
		mProgressBar.setProgress(progress);
		String indicator = String.format(getString(R.string.single_transfer_percent), percent);
		mIndicator.setText(indicator);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The service is stopped before finish, so onDestroy finds mSendService already null.
		case R.id.transfering_cancel:
			shutdownConnection();
			Toast.makeText(this, R.string.bluetooth_connection_error, Toast.LENGTH_LONG).show();
			finish();
			break;
		}
	}
}
