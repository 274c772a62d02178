/*
 * Holds one storage root entry: its kind, root path, description, removable flag and app id, plus
 * cloud account info and a root id that are set afterwards through setters. The constructor sets
 * isOtg from the root and description text and logs the new entry. All fields are public, so
 * callers may read or change them directly.
 */
package com.melrolia.filemanager.data;

import com.melrolia.cloudagent2.shared.CloudAccountInfo;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.util.LogTool;

import java.io.File;

public class SpinnerListItem {
    public StorageType type;
    public String root;
    public String description;
    public boolean isRemovable;
    public String appid;
    public boolean isOtg;
    public String rootId;
    private String TAG = getClass().getSimpleName();

    public static final String DEFAULT_CLOUD_ROOT_ID_FORMAT = "0";
    /**
     * Built from "/" and the format value, this gives "/0".
     */
    public static final String DEFAULT_CLOUD_ROOT_ID = "/" + DEFAULT_CLOUD_ROOT_ID_FORMAT;

    public static final String DEFAULT_CLOUD_ROOT = File.separator;    
    
    /**
     * Favorite, recent and home-page roots all use "#", so only type tells these entries apart.
     */
    public static final String DEFAULT_FAVORITE_ROOT = "#";
    public static final String DEFAULT_RECENT_ROOT = "#";
    public static final String DEFAULT_HOME_PAGE_ROOT = "#";

    public CloudAccountInfo cloudAccountInfo = null;

    public void setCloudAccountInfo(CloudAccountInfo Info) {
        this.cloudAccountInfo = Info;
    }

    public CloudAccountInfo getCloudAccountInfo() {
        return this.cloudAccountInfo;
    }

    public void setRootId(String root_id) {
        this.rootId = root_id;
    }

    public String getRootId() {
        return this.rootId;
    }

    public SpinnerListItem(StorageType aType, String aRoot, String aDescription,
            boolean isRemovable, String aAppId) {
        this.type = aType;
        this.root = aRoot;
        this.description = aDescription;
        this.isRemovable = isRemovable;
        this.appid = aAppId;
        // isOtg is true if root contains "usb" in any letter case, or if description contains the
        // framework OTG string exactly or "usb" in any case; for example, root "/mnt/USB1" gives
        // true. A null root or description is skipped.
        if ((aRoot != null && aRoot.toLowerCase().contains("usb"))
                || (aDescription != null && (aDescription
                        .contains(FileManagerApp.mFrameworkOTGstr) || aDescription
                        .toLowerCase().contains("usb")))) {
            this.isOtg = true;
        } else {
            this.isOtg = false;
        }
        LogTool.d(TAG, "New SpinnerListItem: root=" + aRoot + ", description="
                + aDescription + ", isOtg =" + isOtg);

    }

    /**
     * isOtg, rootId and cloudAccountInfo are not included in this text.
     */
    public String toString() {
        return "SpinnerListItem [type=" + type + ", root=" + root + ", description="
                + description + ", isRemovable=" + isRemovable + ", appid=" + appid + "]";
    }

}
