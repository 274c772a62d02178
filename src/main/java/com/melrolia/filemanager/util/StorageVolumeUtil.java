/*
 * Keeps a static cache of the mounted storage volumes and answers path questions against it. It
 * can tell whether a path is a mount root, which volume holds a folder, and how to show a path
 * through the volume's description. resetMountPoint fills the cache by reading every volume
 * through StorageManagerHelper and keeping only those whose state is mounted. Until it has run,
 * the cache is empty and the queries return their empty or false defaults.
 */
package com.melrolia.filemanager.util;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeUtil {
    /**
     * Only addAllVolumeList changes this list, and every read of it happens inside a method
     * synchronized on the class.
     */
    private static List<MyVolume> mVolumeList = new ArrayList<MyVolume>();
	
    private synchronized static void addAllVolumeList(List<MyVolume> storageVolumes) {
        mVolumeList.clear();
        mVolumeList.addAll(storageVolumes);
    }

    /**
     * Builds the new list without the lock and then swaps it in with one synchronized call, so the
     * slow reflective queries do not hold the class lock. A volume whose state is anything other
     * than mounted, including null, is dropped.
     */
    public static void resetMountPoint(Application application) {
        StorageManagerHelper helper = StorageManagerHelper.getInstance(application);
        StorageVolumeHelper[] volumeList = helper.getVolumeList();
        List<MyVolume> storageVolumeList = new ArrayList<MyVolume>();
        for (int index = 0; index < volumeList.length; index++) {
            MyVolume myVolume = new MyVolume();
            myVolume.path = volumeList[index].getPath();
            myVolume.description = volumeList[index].getDescription(application.getApplicationContext());
            myVolume.isEmulated = volumeList[index].isEmulated();
            String volumeState = helper.getVolumeState(myVolume.path);
            if (android.os.Environment.MEDIA_MOUNTED.equals(volumeState)) {
                storageVolumeList.add(myVolume);
            }
        }
        addAllVolumeList(storageVolumeList);
    }

    public synchronized static String getVolumeDescription(String path) {
        String description = "";
        if ((path == null) || (mVolumeList.isEmpty())) {
            return description;
        }
        for (int index = 0; index < mVolumeList.size(); index++) {
            if (mVolumeList.get(index).path.equals(path)) {
                description = mVolumeList.get(index).description;
                break;
            }
        }
        return description;
    }

    /**
     * Adding a separator to both sides makes the prefix test match whole path components. With a
     * volume at /storage/sdcard1, the folder /storage/sdcard1/DCIM matches, /storage/sdcard10 does
     * not, and the root /storage/sdcard1 itself does. The first matching volume in list order
     * wins.
     */
    public synchronized static boolean isCurStorageEmulated(String curFolder) {
        if ((curFolder == null) || (mVolumeList.isEmpty())) {
            return false;
        }
        curFolder += File.separator;
        for (int index = 0; index < mVolumeList.size(); index++) {
            if (curFolder
                    .startsWith(mVolumeList.get(index).path + File.separator)) {
                return mVolumeList.get(index).isEmulated;
            }
        }
        return false;
    }

    public synchronized static String[] getAllVolumePath() {
        String[] pathList = new String[mVolumeList.size()];
        for (int index = 0; index < mVolumeList.size(); index++) {
            pathList[index] = mVolumeList.get(index).path;
        }
        return pathList;
    }

    public synchronized static boolean isMountPoint(String path) {
        if ((path == null) || (mVolumeList.isEmpty())) {
            return false;
        }
        for (int index = 0; index < mVolumeList.size(); index++) {
            if (mVolumeList.get(index).path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized static boolean isVolumeExist() {
        return !mVolumeList.isEmpty();
    }

    /**
     * Returns null rather than an empty array when no volume is cached.
     */
    public static File[] getMountedVolumeList() {
        File[] mountFiles = null;
        String[] mountPathList = getAllVolumePath();
        if ((mountPathList != null) && (mountPathList.length > 0)) {
            mountFiles = new File[mountPathList.length];
            for (int index = 0; index < mountPathList.length; index++) {
                mountFiles[index] = new File(mountPathList[index]);
            }
        }
        return mountFiles;
    }

    /**
     * Replaces the volume's root prefix with its description and keeps the rest of the path. With
     * a volume at /storage/emulated/0 described as "Internal storage", /storage/emulated/0/Music
     * becomes "Internal storage/Music". A path outside every volume comes back unchanged.
     */
    public synchronized static String getDescriptionPath(String path) {
        if (mVolumeList.isEmpty()) {
            return path;
        }
        String checkPath = path + File.separator;
        for (int index = 0; index < mVolumeList.size(); index++) {
            if (checkPath.startsWith(mVolumeList.get(index).path + File.separator)) {
                return mVolumeList.get(index).description
                        + path.substring(mVolumeList.get(index).path.length());
            }
        }
        return path;
    }

    /**
     * Uses the same component-wise prefix match as getDescriptionPath but returns only the
     * description, or "" when no volume contains the path.
     */
    public synchronized static String getDescriptionName(String path) {
        if (mVolumeList.isEmpty()) {
            return "";
        }
        path += File.separator;
        for (int index = 0; index < mVolumeList.size(); index++) {
            if (path.startsWith(mVolumeList.get(index).path + File.separator)) {
                return mVolumeList.get(index).description;
            }
        }
        return "";
    }

    /**
     * Holds a snapshot of one volume's values taken at reset time, so queries need no further
     * reflection.
     */
    private static class MyVolume {
        public String path;
        public String description;
        public boolean isEmulated;
    }
	
}
