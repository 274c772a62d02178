/*
 * Builds and shows a dialog with the capacity, used space and available space of the current
 * storage, and records the used size as a statistics event. showMemoryStatus takes the storage
 * kind from SpinnerList's current item, not from path. Local volumes are measured with StatFs on
 * their root, cloud volumes have their figures parsed from path, and any other kind returns
 * without a dialog. getMemoryData runs before the dialog is shown and only builds and sends the
 * log text.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.netstorage.Utils;
import com.melrolia.statistics.Statistics;

import java.io.File;

public class MemoryStatusDialog {

    @SuppressLint("NewApi")
    public static void showMemoryStatus(Context context, String path, String titleName) {
        View memory_status = View.inflate(context, R.layout.memory_status, null);
        ImageView icon = (ImageView) memory_status.findViewById(R.id.storage_icon);
        TextView tvStorageName = (TextView) memory_status.findViewById(R.id.storage_name);
        TextView tvCapcity = (TextView) memory_status.findViewById(R.id.capacity_result);
        TextView tvUsed = (TextView) memory_status.findViewById(R.id.used_mem_result);
        TextView tvAvailable = (TextView) memory_status.findViewById(R.id.available_mem_result);

        long availableSize = 0;
        long totalSize = 0;
        long usedSize = 0;
        String name = "";

        // The selected spinner item decides the kind and the icon; path supplies only the cloud
        // figures and the fallback name.
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();

        if (item.type == StorageType.TYPE_LOCAL) {
            if (item.isRemovable) {
                if (item.root != null) {
                    if (item.root.toLowerCase().contains("usb")) {
                        icon.setImageResource(R.drawable.from_usb);
                    } else {
                        icon.setImageResource(R.drawable.from_sd_card);
                    }
                } else {
                    // sd card
                    icon.setBackgroundResource(R.drawable.from_sd_card);
                }

            } else {
                // phone storage
                icon.setBackgroundResource(R.drawable.from_internal_storage);
            }

            // With a null root the sizes stay 0 and the name stays empty, so the dialog shows
            // zeros under the path.
            if (item.root != null) {
                StatFs sfs = new StatFs(item.root);
                long availableBlocks;
                long blockCount;
                long blockSize;
                long freeBlocks;


                // API 18 added the long getters; older releases use the int ones, which are
                // widened to long before multiplying.
                if (Build.VERSION.SDK_INT >= 18) {
                    availableBlocks = sfs.getAvailableBlocksLong();
                    blockCount = sfs.getBlockCountLong();
                    blockSize = sfs.getBlockSizeLong();
                    freeBlocks = sfs.getFreeBlocksLong();
                } else {
                    availableBlocks = sfs.getAvailableBlocks();
                    blockCount = sfs.getBlockCount();
                    blockSize = sfs.getBlockSize();
                    freeBlocks = sfs.getFreeBlocks();
                }

                // Used space counts from free blocks, which include blocks reserved for the
                // system, while available counts only blocks open to apps. For example, block size
                // 4096 with 1000 blocks, 300 free and 250 available gives total 4,096,000, used
                // 2,867,200 and available 1,024,000.
                totalSize = blockCount * blockSize;
                availableSize = availableBlocks * blockSize;
                long freeSize = freeBlocks * blockSize;
                usedSize = totalSize - freeSize;
                name = StorageVolumeUtil.getDescriptionName(item.root);
            }

        } else if (item.type == StorageType.TYPE_CLOUD) {
            // set icon and name
            Drawable drawable = item.getCloudAccountInfo().cloudNodeInfo.getIcon(context);
            // A cloud account shows its provider icon when one is returned, and the launcher icon
            // otherwise.
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            } else {
                // just a default image
                icon.setBackgroundResource(R.drawable.ic_launcher);
            }
            // get capacity
            String[] temp = path.split(File.separator);
            // name,availableSize,used,total
            name = temp[0];
            // For the path Cloud/100/50/150 this gives total 150, used 50 and available 100, with
            // the name Cloud. A path with fewer than four parts, or with a non-numeric part,
            // throws before the dialog is built.
            totalSize = Long.parseLong(temp[3]);
            usedSize = Long.parseLong(temp[2]);
            availableSize = Long.parseLong(temp[1]);
        } else {
            // Other storage kinds get no dialog and no statistics event.
            return;
        }

        // set UI
        if (!TextUtils.isEmpty(name)) {
            tvStorageName.setText(name);
        } else {
            tvStorageName.setText(path);//if can't get name , just use the path
        }

        // Sizes are formatted with the netstorage Utils, the same one used for the log text.
        tvCapcity.setText(Utils.formatSize(totalSize, context));
        tvUsed.setText(Utils.formatSize(usedSize, context));
        tvAvailable.setText(Utils.formatSize(availableSize, context));

        // Get data for memory statistics.
        getMemoryData(context, usedSize, item);
        // show
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The OK button has no listener, so pressing it only closes the dialog.
        builder.setView(memory_status).setTitle(titleName)
                .setNegativeButton(context.getText(android.R.string.ok), null).create().show();
    }

    /**
     * Log format : Volume Type + usedSize.
     *
     * @param usedSize
     * @param item
     */
    public static void getMemoryData(Context context, long usedSize, SpinnerListItem item) {
        // Get volume type.
        String volumeType = com.melrolia.filemanager.util.Utils.getFavoriteType(item);
        // Construct statistics log.
        StringBuilder statisticsLogBuilder = new StringBuilder();
        statisticsLogBuilder.append("Type: " + volumeType);
        statisticsLogBuilder.append(" ");
        statisticsLogBuilder.append("Used: " + Utils.formatSize(usedSize, context));

        // The volume type comes from the filemanager Utils, written out in full because the
        // imported Utils with the same class name is the netstorage one. The finished text is sent
        // with the fixed codes shown here.
        Statistics.contentEventStat(context, null,
                131, 124, statisticsLogBuilder.toString());
    }
}
