/*
 * Shows a themed chooser dialog that lists storage volumes and reports the user's pick through a
 * Handler. addSourceDialog copies the given volumes into the dialog's own list and builds a
 * ListView backed by VolumeListAdapter. It then shows the dialog and attaches a click listener
 * that posts the clicked row's index as the message code and closes the dialog. The adapter draws
 * each row with an icon chosen from the volume's type, removability, root path and description.
 * dismissSourceDialog closes the dialog built by the last addSourceDialog call, and does nothing
 * before the first call.
 */
package com.melrolia.filemanager.myfavorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.data.SpinnerListItem;

import java.util.ArrayList;
import java.util.List;

public class StorageSourceDialog extends AlertDialog {
	private String TAG = "StorageSourceDialog";
	private Context ctx;
	private Handler mHandler;
	private Dialog mSourceDialog = null;
	private List<SpinnerListItem> mVolumeList = new ArrayList<SpinnerListItem>();
	public StorageSourceDialog(Activity activity) {
		super(activity);
		// Dialog views are inflated with this themed wrapper rather than the activity, so the list
		// and its rows use the light device-default theme.
		ctx = new ContextThemeWrapper(activity, R.style.Theme_DeviceDefault_Light);
	}
	public void addSourceDialog(Handler handler, List<SpinnerListItem> volumes){
		mHandler = handler;
		// Clearing and refilling keeps the same list object, so a second call replaces the volumes
		// rather than adding to them.
		mVolumeList.clear();
		mVolumeList.addAll(volumes);
		
		View view = View.inflate(ctx, R.layout.dialog_favorite_choose_source, null);
		ListView mListView = (ListView)view.findViewById(R.id.favorite_source_list);
        VolumeListAdapter adapter = new VolumeListAdapter(mVolumeList, ctx, mHandler);
        mListView.setAdapter(adapter);
		// A new dialog is built on each call; the field keeps only the latest one, and that is the
		// one dismissSourceDialog closes.
		mSourceDialog = new AlertDialog.Builder(ctx)
			.setTitle(R.string.fih_favorite_choose_storage_source)
			.setView(view)
			.create();
	    mSourceDialog.show();
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemId returns the position, so the message code is the row index in the
				// volume list: tapping the third row sends what = 2.
				mHandler.sendEmptyMessage((int) id);
				mSourceDialog.dismiss();
			}
		});
	}
	public void dismissSourceDialog(){
		if (mSourceDialog != null)
			mSourceDialog.dismiss();
	}
    private class VolumeListAdapter extends BaseAdapter {
		private List<SpinnerListItem> mVolumeList;
		private final LayoutInflater mInflater;
		private final Context mContext;
		private Handler mHandler;
		private ViewHolder mViewHolder;

		public VolumeListAdapter(List<SpinnerListItem> volumelist, Context context, Handler handler) {
			mContext = context;
			mVolumeList = volumelist;
		    mHandler = handler;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mVolumeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mVolumeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a fresh row is inflated and its views are cached in a ViewHolder
			// tag only when no view is offered for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.volume_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.icon = (ImageView) convertView.findViewById(R.id.volume_icon);
				mViewHolder.volume = (TextView) convertView.findViewById(R.id.volume_description);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			SpinnerListItem entry = (SpinnerListItem) getItem(position);
			// Visibility is reset on every call because a recycled row may have had its icon
			// hidden by the default branch.
			mViewHolder.icon.setVisibility(View.VISIBLE);
			// Local volumes get an icon and left alignment; any other type shows centered text
			// alone.
			switch (entry.type) {
				case TYPE_LOCAL:
					if (entry.isRemovable) {
						if (entry.root != null) {
							// A removable volume counts as USB when its root path contains "usb"
							// in any case, or its description contains the framework OTG string or
							// "usb". For example, root "/storage/usbotg" picks the USB icon, while
							// root "/storage/sdcard1" with a plain description picks the SD card
							// icon.
							if (entry.root.toLowerCase().contains("usb") || entry.description != null && (entry.description.contains(FileManagerApp.mFrameworkOTGstr) || entry.description.toLowerCase().contains("usb"))) {
								mViewHolder.icon.setImageResource(R.drawable.from_usb);
							} else {
								mViewHolder.icon.setImageResource(R.drawable.from_sd_card);
							}
						} else
							mViewHolder.icon.setImageResource(R.drawable.from_sd_card);
					} else
						mViewHolder.icon.setImageResource(R.drawable.from_internal_storage);
					mViewHolder.volume.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				default:
					// Hides the icon without leaving space (the View.GONE value), so the centered
					// text fills the row.
					mViewHolder.icon.setVisibility(8);
					mViewHolder.volume.setGravity(Gravity.CENTER);
					break;
			}
			mViewHolder.volume.setText(entry.description);
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView volume;
		}
	}
}
