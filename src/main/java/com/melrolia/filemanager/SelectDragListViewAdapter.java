/*
 * Shows storage entries (home, favorites and local storages) as list rows, each with a title, a
 * type-specific icon and an optional divider line. The constructor and refresh() copy the caller's
 * list into mItems and work out dividerPosition from that list. getView() reads both to build or
 * reuse each row through a ViewHolder stored as the row's tag. currentPosition is only stored and
 * returned here; no row drawing depends on it.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;

import java.util.ArrayList;
import java.util.List;

public class SelectDragListViewAdapter extends BaseAdapter{
	private final Context mContext;
	private final LayoutInflater mInflater;
	private int currentPosition;

	private final List<SpinnerListItem> mItems = new ArrayList<SpinnerListItem>();
	private int dividerPosition = -1;

	/**
	 * get current item positon
	 */

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * set current item positon
	 */

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	/**
	 * Fetches the inflater first because refresh() ends with notifyDataSetChanged(). A null list
	 * makes the constructor throw.
	 */
	public SelectDragListViewAdapter(final List<SpinnerListItem> items, Context ctx) {
		this.mContext = ctx;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refresh(ctx, items);
	}

	/**
	 * Throws NullPointerException on a null list. With an empty list, nothing is shown and no
	 * divider is drawn.
	 */
	public void refresh(Context ctx, final List<SpinnerListItem> items) {
		if (items == null) {
			throw new NullPointerException();
		}

		mItems.clear();
		int i = 0;
		for (i=0; i<items.size(); i++) {
	        // This compares references, not equals(): every element that is the same object as the
	        // last element is dropped, including the last element itself. With four distinct items
	        // A, B, C, D, only A, B and C are kept. With an empty list, the loop body never runs,
	        // so get(size() - 1) is never reached.
	        if (items.get(i) != items.get(items.size() - 1)) {
	            mItems.add(items.get(i));
	        }
		}

        // The divider row is the index of the first non-local item minus 2: a first non-local item
        // at index 3 puts the divider on row 1. If no item is non-local, no divider is drawn.
        dividerPosition = -1;
        for (i=0; i<items.size(); i++) {
            final SpinnerListItem item = items.get(i);
            if (item.type != StorageType.TYPE_LOCAL) {
                dividerPosition = i - 2;
                break;
            }
        }
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder= new ViewHolder();
			// Inflated without a parent, so the root layout parameters from the XML are not
			// applied against the list.
			convertView = mInflater.inflate(R.layout.select_drag_listview_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.storge_title_textview);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageview);
			viewHolder.divider_linear = (LinearLayout) convertView.findViewById(R.id.divider_linearlayout);
			viewHolder.title_relativeLayout = (RelativeLayout)convertView.findViewById(R.id.title_relativeLayout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The title is set from the description first; the switch below overrides it with a fixed
		// string for the home and favorite types.
		final SpinnerListItem item = (SpinnerListItem)getItem(position);
		viewHolder.title.setText(item.description);
		// A recycled row keeps whatever visibility it had before, so the icon and title are forced
		// visible on every bind.
		viewHolder.icon.setVisibility(View.VISIBLE);
		viewHolder.title.setVisibility(View.VISIBLE);

        //according postion show seperated line;
        if( dividerPosition >=0 ) {
            // show dividerPosition if is between storage and others
            if (position == dividerPosition ) {
                viewHolder.divider_linear.setVisibility(View.VISIBLE);
            } else {
                // Every row other than the divider row is set to GONE explicitly, because a
                // recycled row may still show a divider left over from its earlier position.
                viewHolder.divider_linear.setVisibility(View.GONE);
            }
        } else {
            viewHolder.divider_linear.setVisibility(View.GONE);
        }

		// Types not listed here keep the icon and title layout state of the recycled view.
		switch (item.type) {
		case TYPE_HOME:
			viewHolder.title.setText(R.string.home_page);
			viewHolder.title_relativeLayout.setVisibility(View.VISIBLE);
			break;
		case TYPE_FAVORITE:
			viewHolder.title.setText(R.string.drag_type_my_favorite);
			viewHolder.title_relativeLayout.setVisibility(View.VISIBLE);
			break;
		case TYPE_LOCAL:
			if (item.isRemovable) {
                if (item.root != null) {
                    // The USB icon is chosen when the root contains "usb" in any letter case, or
                    // when the description contains FileManagerApp.mFrameworkOTGstr or "usb" in
                    // any case. A root of "/mnt/USB1" gives the USB icon. A null description skips
                    // the description checks. Any other removable storage, including one with a
                    // null root, gets the SD card icon.
                    if(item.root.toLowerCase().contains("usb") ||
                            (item.description != null && (item.description.contains(FileManagerApp.mFrameworkOTGstr) ||
                            item.description.toLowerCase().contains("usb")))) {
                        viewHolder.icon.setImageResource(R.drawable.from_usb);
                    }
                    else {
                        viewHolder.icon.setImageResource(R.drawable.from_sd_card);
                    }
                }
				else {
                    viewHolder.icon.setImageResource(R.drawable.from_sd_card);
                }
			}

			else {
                viewHolder.icon.setImageResource(R.drawable.from_internal_storage);
			}
            viewHolder.title_relativeLayout.setVisibility(View.VISIBLE);
			break;
		}

		return convertView;
	}

    /**
     * Holds the four child views, looked up once per inflated row, so that rebinding a recycled
     * row needs no further findViewById calls.
     */
    class ViewHolder{
        TextView title;
        ImageView icon;
        LinearLayout divider_linear;
        RelativeLayout title_relativeLayout;
    }
}
