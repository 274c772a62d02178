/*
 * Shows sort options as a list of radio-button rows in a separately built AlertDialog, mDialog,
 * using a light-themed context. Only addSortDialog() creates and shows that dialog, and it stores
 * the Handler that both click paths use. Tapping a row or its radio button sends the row index as
 * an empty message to the Handler, then dismisses mDialog. curSelected is set by the sortAdapter
 * constructor and read in getView() to decide which row is checked.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SortDialog extends AlertDialog {

    private String TAG = "SortDialog";
    private Handler mHandler;
    private Context mContext;
    private int curSelected = 0;
    private Dialog mDialog;
    private Context ctx;

	protected SortDialog(Activity activity) {
		super(activity);
        // Every view inflated here, and the dialog that is built, use this themed wrapper rather
        // than the activity itself.
        ctx = new ContextThemeWrapper(activity,
                R.style.Theme_DeviceDefault_Light);
	}

	public void addSortDialog(String strTitle, String[] items , int iCurItem, Handler handler) {
		mHandler = handler;
		View view = View.inflate(ctx, R.layout.file_sort_dialog, null);
		ListView lv_sort = (ListView) view.findViewById(R.id.list_view_sort);
		// The array is copied into a new ArrayList, so the adapter keeps its own list.
		lv_sort.setAdapter(new sortAdapter(ctx,new ArrayList<String>(Arrays.asList(items)), iCurItem));
		lv_sort.setOnItemClickListener(onSortItemClickListener);
		// Scrolls the list so that the currently chosen option is in view when the dialog opens.
		lv_sort.setSelection(iCurItem);
        mDialog = new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.sort_label))
                .setView(view)
                .create();
        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.show();
	}


    private AdapterView.OnItemClickListener onSortItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The message's what field is the row index: tapping the third option sends 2. The
            // Handler from addSortDialog() must already be set.
            mHandler.sendEmptyMessage(position);
            mDialog.dismiss();
            Log.d(TAG,"sort type is selected: " + position);
        }
    };

	private class sortAdapter extends BaseAdapter{
        private ArrayList<String> mTypeList = null;
        private LayoutInflater mInflater;
        private Context mContext;

		/**
		 * Writing the outer curSelected here makes iCurItem the only row that getView() checks.
		 */
		public sortAdapter(Context ctx, ArrayList<String>mEventList, int iCurItem) {
			mContext = ctx;
			mInflater = LayoutInflater.from(mContext);
			mTypeList = mEventList;
			curSelected = iCurItem;
		}

		@Override
		public int getCount() {
			 return mTypeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTypeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		    if(convertView == null) {
			    convertView = mInflater.inflate(R.layout.file_sort_list, null);
		    }

		    // getItemId() returns the position, so id is this row's index.
		    final int id = (int)getItemId(position);
		    LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.sort_layout);
            final RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.sort_type);

            // A new listener is attached on every bind, so a recycled view always sends its
            // current row's index rather than an earlier one.
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click has already toggled the button when onClick runs. A button that is
                    // checked at this point sends the index and closes the dialog.
                    if (radioButton.isChecked()) {
                        radioButton.setChecked(true);
                        mHandler.sendEmptyMessage(id);
                        mDialog.dismiss();
                    } else {
                        radioButton.setChecked(false);
                    }
                }
            });

            // The checked state is set on every bind so that a recycled view does not carry over
            // another row's check mark.
            if (curSelected == position) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

			 TextView   textView=(TextView)convertView.findViewById(R.id.sort_text);
			 textView.setText(mTypeList.get(position));

			return convertView;
		}

	}

}
