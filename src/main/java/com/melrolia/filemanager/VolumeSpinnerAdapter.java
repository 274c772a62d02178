/*
 * Feeds the action-bar volume picker with one entry per storage volume, taken from a
 * caller-supplied list of SpinnerListItem. The closed picker shows only an icon, chosen from the
 * item's removable flag, root path and description. The drop-down rows use the same rule and add a
 * name and a type label. The USB/SD test is written out in both getView and getDropDownView, so a
 * change to one should be mirrored in the other.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerListItem;

import java.util.ArrayList;
import java.util.List;

public class VolumeSpinnerAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * The adapter's own copy of the caller's list; later edits to the caller's list do not show
     * until refresh is called again.
     */
    private final List<SpinnerListItem> mItems = new ArrayList<SpinnerListItem>();

    public VolumeSpinnerAdapter(Context context, List<SpinnerListItem> items) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refresh(context, items);
    }

    /**
     * A null list throws before anything is cleared, so the old entries survive a bad call. An
     * empty list is accepted and gives zero entries, and notifyDataSetChanged makes the bound
     * spinner redraw.
     */
    public void refresh(Context context, List<SpinnerListItem> items) {
        if (items == null)
            throw new NullPointerException();

        mItems.clear();
        for (SpinnerListItem item : items) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or above the size returns null instead of throwing; a negative position
        // still reaches List.get and throws.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across refresh.
        return position;
    }

    /**
     * Reuses convertView when the spinner passes one back, so only the icon has to be set again
     * for this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.actionbar_spinner_top_button,
                    parent, false);
        } else {
            v = convertView;
        }
        ImageView icon = (ImageView) v.findViewById(R.id.storage_ic_type);
        SpinnerListItem item = (SpinnerListItem) getItem(position);

        // Non-removable volumes, and removable ones with no root, get the internal storage icon.
        // Otherwise a root containing "usb" in any case, or a description containing
        // FileManagerApp.mFrameworkOTGstr or "usb", gives the USB icon, and anything else gives
        // the SD card icon.
        if (item.isRemovable) {
            if (item.root == null) {
                icon.setImageResource(R.drawable.from_internal_storage);
            } else {
                // Example: root "/storage/UsbDrive" lowercases to contain "usb" and gets the USB
                // icon, while root "/storage/ext" with a null description falls through to the SD
                // card icon.
                if (item.root.toLowerCase().contains("usb") ||
                        (item.description != null &&
                         (item.description.contains(FileManagerApp.mFrameworkOTGstr) ||
                          item.description.toLowerCase().contains("usb")))) {
                    icon.setImageResource(R.drawable.from_usb);
                } else {
                    icon.setImageResource(R.drawable.from_sd_card);
                }
            }
        } else {
            icon.setImageResource(R.drawable.from_internal_storage);
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.actionbar_spinner_list_menu, parent,
                    false);
        } else {
            v = convertView;
        }

        // The row holds two layouts inside a FrameLayout, as the cast of newLanLL's params shows;
        // only normalLL is shown here.
        LinearLayout normalLL = (LinearLayout) v
                .findViewById(R.id.normal_volume_item);
        LinearLayout newLanLL = (LinearLayout) v
                .findViewById(R.id.new_cloud_volume_item);
        ImageView icon = (ImageView) v.findViewById(R.id.storage_ic_type);
        TextView name = (TextView) v.findViewById(R.id.storage_name);
        TextView type = (TextView) v.findViewById(R.id.storage_type);
        TextView view = (TextView) v.findViewById(R.id.new_cloud);

        SpinnerListItem item = (SpinnerListItem) getItem(position);

        // Rows are recycled, so visibility is set again on every call rather than relying on the
        // inflated defaults.
        newLanLL.setVisibility(View.GONE);
        normalLL.setVisibility(View.VISIBLE);

        // Only TYPE_LOCAL items get a name here; other types set only the icon and the type label.
        switch (item.type) {
        case TYPE_LOCAL:
            if (item.isRemovable) {
                if (item.root == null) {
                    icon.setImageResource(R.drawable.from_internal_storage);
                    name.setText(R.string.mainpage_phone_storage);
                } else {
                    if (item.root.toLowerCase().contains("usb") ||
                            (item.description != null &&
                             (item.description.contains(FileManagerApp.mFrameworkOTGstr) ||
                              item.description.toLowerCase().contains("usb")))) {
                        icon.setImageResource(R.drawable.from_usb);
                        name.setText(R.string.mainpage_OTG_storage);
                    } else {
                        icon.setImageResource(R.drawable.from_sd_card);
                        name.setText(R.string.mainpage_sdcard_storage);
                    }
                }
            } else {
                icon.setImageResource(R.drawable.from_internal_storage);
                name.setText(R.string.mainpage_phone_storage);
            }

            type.setText(R.string.volume_type_local);
            break;
        default:
            icon.setImageResource(R.drawable.ic_launcher);
            type.setText(R.string.volume_type_local);
        }

        // Unspecified specs let both layouts report their natural heights before the row has been
        // laid out.
        final int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        normalLL.measure(w, h);
        newLanLL.measure(w, h);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) newLanLL
                .getLayoutParams();
        // When the normal layout is taller, the other layout is given the same height, e.g. 72 px
        // against 48 px sets it to 72 px. When it is as tall or taller, nothing changes.
        if (normalLL.getMeasuredHeight() > newLanLL.getMeasuredHeight()) {
            params.height = normalLL.getMeasuredHeight();
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            newLanLL.setLayoutParams(params);
        }
        return v;
    }
}
