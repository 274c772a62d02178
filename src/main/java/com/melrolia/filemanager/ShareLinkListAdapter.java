/*
 * List adapter that turns a list of AppInfo entries into rows of the platform icon-and-text
 * layout, one row per entry in list order. The list is kept by reference, so changes to it show
 * once the host calls notifyDataSetChanged.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.util.AppInfo;

import java.util.List;

/**
 * Rows of the share-link chooser: each app's icon and name. A null list shows no rows.
 */
public class ShareLinkListAdapter extends BaseAdapter {
	private final List<AppInfo> mList;
	private final LayoutInflater mInflater;

	public ShareLinkListAdapter(List<AppInfo> list, Context context) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this has no null guard, so it is only valid for positions below
		// getCount.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; both the icon and the name are overwritten below, so
		// nothing from the earlier row stays.
		View view = convertView != null ? convertView
				: mInflater.inflate(android.R.layout.activity_list_item, parent, false);
		AppInfo info = mList.get(position);
		((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(info.getAppIcon());
		((TextView) view.findViewById(android.R.id.text1)).setText(info.getAppName());
		return view;
	}
}
