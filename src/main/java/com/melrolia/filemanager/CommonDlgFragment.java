/*
 * Shows a single non-dismissable progress dialog for a long file operation and lets worker code
 * drive it through static methods. showCustPrgDlg creates and shows the fragment and stores it and
 * the caller's cancel Handler in static fields. The progress methods post messages to a static
 * Handler, which applies them to the stored fragment on that handler's thread: set variants
 * replace the current and maximum values, update variants add to them. The Cancel button sends
 * Constants.MSG_COMMONDLG_CANCEL to the stored handler, and dismissDlgFragment removes the
 * fragment.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.filemanager.util.LogTool;

public class CommonDlgFragment extends DialogFragment {
    private static final String TAG = "CommonDlgFragment";
    private long mMaxSize = 0;
    private long mCurSize = 0;
    private int mTitleID = 0;
    private int mPrgType = 0;
    private static final String SAVED_MAX_SIZE = "MAXSIZE";
    private static final String SAVED_CUR_SIZE = "CURSIZE";
    private static final String SAVED_TYPE = "CUSTTYPE";
    private static final String SAVED_TITLE = "CUSTTITLE";
    /**
     * Only one dialog is tracked; each showCustPrgDlg call replaces this reference.
     */
    private static CommonDlgFragment mDlgFragment = null;
    private static Handler mCancelHandler;
    private static final int MSG_SET_PROGRESS = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;
    private static final int MSG_SET_PROGRESS_PERCENT = 3;
    private static final int MSG_SET_PROGRESS_AND_MAX = 4;
    private static final int MSG_UPDATE_PROGRESS_AND_MAX = 5;

    static CommonDlgFragment newInstance(int titleID, long maxSize) {
        CommonDlgFragment f = new CommonDlgFragment();

        Bundle args = new Bundle();
        args.putInt(SAVED_TITLE, titleID);
        args.putLong(SAVED_MAX_SIZE, maxSize);
        f.setArguments(args);

        return f;
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that first
     * loads this class.
     */
    private static Handler mUpdateProgressHanlder = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // With no fragment to update, queued messages of the same kind are discarded rather
            // than left to pile up.
            if (mDlgFragment == null) {
                mUpdateProgressHanlder.removeMessages(msg.what);
                return;
            }
            switch (msg.what) {
            case MSG_SET_PROGRESS:
                // The obj is a boxed Long from setProgress(long), so the cast unboxes it.
                mDlgFragment.setCustProgress((long) (msg.obj));
                break;

            case MSG_UPDATE_PROGRESS:
                mDlgFragment.updateCustProgress((long) (msg.obj));
                break;

            case MSG_SET_PROGRESS_PERCENT:
                // The boxed Integer is unboxed and widened to long, so it is applied as the raw
                // current value through setCustProgress(long).
                mDlgFragment.setCustProgress((int) (msg.obj));
                break;
            case MSG_SET_PROGRESS_AND_MAX:
                mDlgFragment.setCustProgress(((UpdateSize) (msg.obj)).mCurSize, ((UpdateSize) (msg.obj)).mMaxSize);
                break;

            case MSG_UPDATE_PROGRESS_AND_MAX:
                mDlgFragment.updateCustProgress(((UpdateSize) (msg.obj)).mCurSize, ((UpdateSize) (msg.obj)).mMaxSize);
                break;
            default:
                break;

            }

        }

    };

    /**
     * Carries both numbers in one message obj.
     */
    private static class UpdateSize {
        long mCurSize;
        long mMaxSize;

        public UpdateSize(long curSize, long maxSize) {
            mCurSize = curSize;
            mMaxSize = maxSize;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers the attached instance as the target of progress messages, including a copy
        // recreated by the framework.
        mDlgFragment = this;
 
    }

    private void updateCustProgress(long value, long maxValue) {

        // Example: current 100 and max 500, then updateProgress(50, 200), give current 150 and max
        // 700.
        mCurSize += value;
        mMaxSize += maxValue;
        // Before the dialog exists the totals still change and are applied when onCreateDialog
        // builds it.
        Dialog d = (Dialog) getDialog();
        if (d != null) {
            ((CustProgressDialog) d).setMax(mMaxSize);
            ((CustProgressDialog) d).setProgress(mCurSize);
        }
    }

    private void setCustProgress(long value, long maxValue) {

        mCurSize = value;
        mMaxSize = maxValue;
        Dialog d = (Dialog) getDialog();
        if (d != null) {
            ((CustProgressDialog) d).setMax(mMaxSize);
            ((CustProgressDialog) d).setProgress(mCurSize);
        }
    }

    private void updateCustProgress(long value) {
        mCurSize += value;
        Dialog d = (Dialog) getDialog();
        if (d != null) {
            ((CustProgressDialog) d).setProgress(mCurSize);
        }
    }

    private void setCustProgress(long value) {
        mCurSize = value;
        Dialog d = (Dialog) getDialog();
        if (d != null) {
            ((CustProgressDialog) d).setProgress(mCurSize);
        }
    }

    /**
     * mPrgType is read only in onCreateDialog, so a change reaches the dialog the next time it is
     * built.
     */
    private void setCustPrgType(int prgType) {
        mPrgType = prgType;
    }

    private long getMax() {
        Dialog d = (Dialog) getDialog();
        long maxSize = 0;
        if (d != null) {
            maxSize = ((CustProgressDialog) d).getMax();
        }

        return maxSize;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state takes precedence over the arguments; on a fresh start the current size and
        // type keep their field values.
        if (savedInstanceState != null) {
            mMaxSize = savedInstanceState.getLong(SAVED_MAX_SIZE);
            mCurSize = savedInstanceState.getLong(SAVED_CUR_SIZE);
            mPrgType = savedInstanceState.getInt(SAVED_TYPE);
            mTitleID = savedInstanceState.getInt(SAVED_TITLE);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                mMaxSize = args.getLong(SAVED_MAX_SIZE);
                mTitleID = args.getInt(SAVED_TITLE);
            }
        }
        CustProgressDialog d = null;
        // An existing dialog is returned as is instead of building a second one.
        if (getDialog() == null) {
            Context theme = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_DeviceDefault_Light);
            d = new CustProgressDialog(theme);

            // mTitleID must name a string resource.
            d.setTitle(getActivity().getString(mTitleID));
            d.setMax(mMaxSize);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            d.setProgress(mCurSize);
            d.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (CommonDlgFragment.this.getActivity() == null) {
                                Log.e(TAG, "CommonDlgFragment->getActivity() is null");
                            } else if (mCancelHandler != null) {
                                // Ask the running operation to cancel
                                mCancelHandler.sendEmptyMessage(Constants.MSG_COMMONDLG_CANCEL);
                            }
                        }
                    });

            d.setPrgDlgType(mPrgType);
            android.content.DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consuming the back key keeps the dialog open; together with
                    // setCancelable(false), the Cancel button is the only way out for the user.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            };
            d.setOnKeyListener(keyListener);
        } else {
            return getDialog();
        }

        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putLong(SAVED_MAX_SIZE, mMaxSize);
        outState.putLong(SAVED_CUR_SIZE, mCurSize);
        outState.putInt(SAVED_TYPE, mPrgType);
        outState.putInt(SAVED_TITLE, mTitleID);

    }

    @Override
    public void onDestroy() {

        // Clears the static reference only if it still points here, so an older instance being
        // destroyed does not detach a newer one.
        if (mDlgFragment == this) {
            mDlgFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    public static void showCustPrgDlg(Activity activity, int titleID, long maxSize, Handler handler) {
        if (activity == null) {
            return;
        }
        // The static reference is set before showing so progress messages sent right after this
        // call find a target.
        mDlgFragment = newInstance(titleID, maxSize);
        mCancelHandler = handler;
        try {
            mDlgFragment.show(activity.getFragmentManager(), "CustPrgDlg");
            // Executing pending transactions creates the dialog before this method returns.
            activity.getFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            // When showing fails, the exception is only logged and mDlgFragment keeps the unshown
            // instance.
            LogTool.e(TAG, e.toString());
        }
    }

    public static void setPrgType(int prgType) {
        if (mDlgFragment != null) {
            mDlgFragment.setCustPrgType(prgType);
        }

    }

    public static void setProgress(long value) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS;
        // Autoboxed to Long, which the handler's cast expects.
        msg.obj = value;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void updateProgress(long value) {

        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS;
        msg.obj = value;
        mUpdateProgressHanlder.sendMessage(msg);

    }

    public static void setProgress(int value) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS_PERCENT;
        // Autoboxed to Integer, matching the (int) cast in the handler.
        msg.obj = value;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void updateProgress(long value, long maxValue) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS_AND_MAX;
        UpdateSize upDateSize = new UpdateSize(value, maxValue);
        msg.obj = upDateSize;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void setProgress(long curSize, long maxSize) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS_AND_MAX;
        UpdateSize upDateSize = new UpdateSize(curSize, maxSize);
        msg.obj = upDateSize;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void dismissDlgFragment() {
        if (mDlgFragment == null) {
            return;
        }
        Dialog dialog = (Dialog) mDlgFragment.getDialog();
        // Nothing is removed unless the dialog is currently showing.
        if ((dialog != null) && dialog.isShowing()) {
            FragmentManager fm = mDlgFragment.getFragmentManager();

            // commitAllowingStateLoss lets the removal run even after the activity has saved its
            // state.
            fm.beginTransaction().remove(mDlgFragment).commitAllowingStateLoss();
            dialog.dismiss();
        }

    }
}
