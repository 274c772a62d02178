/*
 * Shows a single-choice list in a separate AlertDialog built with a light-theme context, with one
 * index drawn checked, and reports the picked index to a radioButtonClickListener. Each addDialog
 * call builds and shows a new inner dialog; this code never shows the RadioButtonDialog itself. A
 * tap on a row or on its radio button reports the position and dismisses the inner dialog.
 * setOnRadioButtonClickListener must be called before the user taps, since both click paths call
 * the listener directly.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Use setOnRadioButtonClickListener() to set RadioButtonClickListener.
 */
public class RadioButtonDialog extends AlertDialog {

    private Context mContext;
    private Dialog mDialog;
    private ListView mListView;
    private radioButtonClickListener mRadioButtonClickListener;
    /**
     * Index drawn as checked; the adapter constructor sets it from iCurItem.
     */
    private int curSelected = 0;
    private int mType = 0;

    protected RadioButtonDialog(Activity activity) {
        super(activity);
        // Views and the inner dialog are built with this light-theme context, not the activity's
        // own theme.
        mContext = new ContextThemeWrapper(activity, R.style.Theme_DeviceDefault_Light);
    }

    /**
     * 
     * @param items
     *            string arrary as items.
     * @param iCurItem
     *            current item index.
     * @param title
     *            dialog's title string.
     */
    public void addDialog(String[] items, final int iCurItem, String title) {
        // Each call inflates a fresh layout and replaces mDialog; an earlier inner dialog is not
        // dismissed here.
        View view = View.inflate(mContext, R.layout.radio_button_dialog, null);
        mListView = (ListView) view.findViewById(R.id.list_view_radio_button);
        mListView.setAdapter(new radioButtonAdapter(mContext, new ArrayList<String>(Arrays
                .asList(items)), iCurItem));
        mListView.setOnItemClickListener(onItemClickListener);
        // Scrolls the list so the current item is visible when the dialog opens.
        mListView.setSelection(iCurItem);
        mDialog = new AlertDialog.Builder(mContext).setTitle(title).setView(view).create();
        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.show();
    }

    public void setOnRadioButtonClickListener(radioButtonClickListener lisener) {
        mRadioButtonClickListener = lisener;
    }

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports the tapped position, then closes the inner dialog.
            mRadioButtonClickListener.onClickRadioButton(position);
            mDialog.dismiss();
        }

    };

    /**
     * called when radio button clicked.
     * */
    public interface radioButtonClickListener {
        public void onClickRadioButton(int id);
    }

    private class radioButtonAdapter extends BaseAdapter {

        private ArrayList<String> mTypeList = null;
        private Context mContext;
        private LayoutInflater mInflater;

        public radioButtonAdapter(Context context, ArrayList<String> mEventList,
                int iCurItem) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mTypeList = mEventList;
            // Writes the outer dialog's curSelected, so building the adapter is what sets the
            // checked index.
            curSelected = iCurItem;
        }

        public int getCount() {
            return mTypeList.size();
        }

        public Object getItem(int pos) {
            return mTypeList.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Rows are reused through convertView, so the click listener and checked state are set
         * again on every call for the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.radio_button_dialog_item, null);
            }
            final RadioButton radioButton = (RadioButton) convertView
                    .findViewById(R.id.radio_button_type);
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The listener is told first. Clicking a RadioButton leaves it checked, so
                    // this click in practice dismisses the dialog.
                    mRadioButtonClickListener.onClickRadioButton(position);
                    if (radioButton.isChecked()) {
                        radioButton.setChecked(true);
                        mDialog.dismiss();
                    } else {
                        radioButton.setChecked(false);
                    }
                }
            });

            // Only curSelected is drawn checked; clicks do not change it, because the dialog
            // closes on a pick.
            if (curSelected == position) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            TextView radioButtonText = (TextView) convertView
                    .findViewById(R.id.radio_button_text);
            radioButtonText.setText(mTypeList.get(position));
            return convertView;
        }
    }
}
