package com.melrolia.filemanager.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.filemanager.R;

import java.text.NumberFormat;

/**
 * Dialog showing a progress bar, a "done/total" line and a percent. Title and message are only
 * stored by their setters and copied into the custom layout in onCreate. All redraws run through
 * mViewUpdateHandler, so bursts of updates collapse into one.
 */
public class CustProgressDialog extends AlertDialog {
	private static final String TAG = "CustProgressDialog";
	
    /**
     * Shows progress as formatted sizes. This is the default.
     */
    public static final int CUST_PRGDLG_TYPE_SIZE = 0;
    /**
     * Shows progress as plain counts.
     */
    public static final int CUST_PRGDLG_TYPE_COUNT = 1;

    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    private TextView mMessageView;
    private TextView mTitleView;
    
    private long mProgressVal;
    private long mMax = 0;
    private CharSequence mMessage;
    private CharSequence mTitle;
    
    /**
     * Both "previous" markers start at -1, so the first handled message passes the change check
     * and draws.
     */
    private long mPreProgressVal = -1;
    private Handler mViewUpdateHandler;
    private int mPrev = -1;
    private static final NumberFormat nf = NumberFormat.getPercentInstance();
    
    private boolean mHasStarted;
    private int mPrgType = CUST_PRGDLG_TYPE_SIZE;
    
    public CustProgressDialog(Context context) {
    	super(context);
    }

    /**
     *
     * @param context the parent context
     * @param theme the resource ID of the theme against which to inflate
     *        this dialog, or {@code 0} to use the parent
     *        {@code context}'s default alert dialog theme
     */
    public CustProgressDialog(Context context, int theme) {
    	super(context, theme);
    }
    
    /**
     * Creates and shows a CustProgressDialog.
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @return the {@link CustProgressDialog}
     */
    public static CustProgressDialog show(Context context, CharSequence title,
            CharSequence message) {
        return show(context, title, message, false);
    }

    /**
     * Creates and shows a CustProgressDialog.
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @param indeterminate unused
     * @return the {@link CustProgressDialog}
     */
    public static CustProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }
    
    /**
     * Creates and shows a CustProgressDialog.
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @param indeterminate unused
     * @param cancelable true if the progress dialog should be
     *        cancelable, false otherwise
     * @return the {@link CustProgressDialog}
     */
    public static CustProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
    * Creates and shows a CustProgressDialog.
    * @param context the parent context
    * @param title the title text for the progress dialog
    * @param message the message text for the progress dialog
    * @param indeterminate unused
    * @param cancelable true if the progress dialog should be
    *        cancelable, false otherwise
    * @param cancelListener the {@link DialogInterface.OnCancelListener} to be notified if
    *        the dialog is canceled
    * @return the {@link CustProgressDialog}
    */
	public static CustProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                               boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Title, message and cancel settings are applied before show(), so onCreate already sees
		// them. The indeterminate flag is not used.
		CustProgressDialog dialog = new CustProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
	
    private String getMyCustString(long progressVal) {
    	String sProgressVal;
    	sProgressVal = Utils.formatSize(progressVal, getContext());
    	return sProgressVal;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        
        // Built in onCreate, so the handler runs on that thread's looper. setProgress from a
        // worker thread therefore only posts a message, and the views are touched on that looper.
        mViewUpdateHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		
        		// Determine the percentage complete.
        		double progress = 0;
        		// With mMax of 0 or less, progress stays 0 and nothing is divided. Over-range
        		// values are clamped into mProgressVal itself, so getProgress returns the clamped
        		// value afterwards.
        		if (mMax > 0) {
        			if(mProgressVal > mMax)
        				mProgressVal = mMax;
        			progress = (double)mProgressVal / (double)mMax;
        		}
        		// Truncates: 999 of 1000 gives 0.999, which becomes 99, not 100.
        		int progInt = (int) (progress * 100);
        		// The raw value is checked too, because the number text can change while the
        		// percent stays the same.
        		if ((mPrev != progInt) || (mPreProgressVal != mProgressVal)) {
        			// Logs only on completion or a jump of more than 5 points.
        			if ((progInt == 100) || (progInt-mPrev > 5)) {
        				LogTool.e(TAG, "Set Progress: ["+progInt+"]");
        			}
        			
        			// Update the progress bar in percent
        			if (mMax > 0)
        				mProgress.setProgress(progInt);
        			
        			switch (mPrgType) {
	        			case CUST_PRGDLG_TYPE_COUNT:
	        				mProgressNumber.setText(mProgressVal+"/"+mMax);
	        				break;
	        			case CUST_PRGDLG_TYPE_SIZE:
						default:
	        				// Sizes go through Utils.formatSize. Any unknown type also lands here.
	        				mProgressNumber.setText(getMyCustString(mProgressVal)+"/"+getMyCustString(mMax));
	        				break;
        			}
        			mProgressPercent.setText(nf.format(progress));
        			mPrev = progInt;
        			mPreProgressVal = mProgressVal;
        		}
        	}
        };
        
        View view = inflater.inflate(R.layout.cust_progress_dialog, null);
        mProgress = 			(ProgressBar) 	view.findViewById(R.id.progress);
        
        mProgressNumber    = (TextView)    view.findViewById(R.id.progress_number);
        mProgressPercent   = (TextView)    view.findViewById(R.id.progress_percent);
        mMessageView = (TextView) view.findViewById(R.id.message);
        mTitleView = (TextView) view.findViewById(R.id.title);
        
        // Applied once here. Later setTitle or setMessage calls only change the stored fields.
        mMessageView.setText(mMessage);
        mTitleView.setText(mTitle);
        
        // setView comes before super.onCreate, which is where AlertDialog builds its content.
        setView(view);
        
        // Queues the first draw using whatever mMax and progress were set before creation.
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While not started, setProgress stores the value but posts no redraw. onStart does not
        // post one either, so the display waits for the next setProgress or setMax.
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    /**
     * Sets the current progress. 
     * 
     * @param value the current progress.
     */
    public void setProgress(long value) {
    	mProgressVal = value;
        if (mHasStarted) {
            onProgressChanged();
        }
    }
    
    /**
     * Gets the current progress. 
     */
    public long getProgress() {
    	return mProgressVal;
    }
    
    /**
     * Gets the maximum progress amount. 
     */
    public long getMax() {
    	return mMax;
    }

    

    /**
     * Sets the maximum allowed progress amount.
     * 
     * @param max the maximum value allowed.
     */
    public void setMax(long max) {
        mMax = max;
        // Before onCreate the bar does not exist, so only mMax is kept. onCreate's first draw
        // picks it up.
        if (mProgress != null) {
        	// The bar's maximum never exceeds 100, since the handler feeds it a percent.
        	if (max > 100)
        		mProgress.setMax(100);
        	else
        		mProgress.setMax(100);
            onProgressChanged();
        }
    }
    
    /**
     *
     * @param message the message text for the progress dialog
     */
    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    /**
     * Does nothing before onCreate. At most one message (what 0) is pending at a time; the handler
     * reads the latest fields when it runs.
     */
    private void onProgressChanged() {
    	if (mViewUpdateHandler != null) {
    		if (!mViewUpdateHandler.hasMessages(0)) {
    			mViewUpdateHandler.sendEmptyMessage(0);
    		}
    	}
    }
    
    /**
     * Any value other than the two constants falls back to size display.
     */
    public void setPrgDlgType(int iType) {
    	switch (iType) {
	    	case CUST_PRGDLG_TYPE_COUNT:
	    	case CUST_PRGDLG_TYPE_SIZE:
	    		mPrgType = iType;
	    		break;
	    	default:
	    		mPrgType=CUST_PRGDLG_TYPE_SIZE;
	    		break;
    	}
    }
    
   /**
    * Set title for this dialog
    */
   @Override
   public void setTitle(CharSequence title) {
	   // Stored only; it is shown in the custom title view, not the standard dialog title.
	   mTitle = title;
   }
   
   //===========================
   // HACK Throw Exception
   //===========================
   @Override
   public void setButton(int whichButton, CharSequence text, Message msg) {
	   throw new RuntimeException("Stub!");
   }

}
