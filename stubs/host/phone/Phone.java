// Stands in for the phone's storage (volumes, mount service, Environment, StatFs), its NFC feature, and
// registers the stand-ins for its media store, clock alarms and contacts. Host code: the start and
// tests call Phone.install(storageFolder[, sdcardFolder]) with
// @Config(shadows = { MediaProvider.Scanner.class, Phone.Storage.class }); the app's code never does.
package phone;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import android.support.v4.content.LocalBroadcastManager;

import com.melrolia.filemanager.ApkFragment;
import com.melrolia.filemanager.AppShortCutManager;
import com.melrolia.filemanager.AudioFragment;
import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.CustomFragment;
import com.melrolia.filemanager.DocumentFragment;
import com.melrolia.filemanager.FileListFragment;
import com.melrolia.filemanager.FileManagerMain;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.MainPageFragment;
import com.melrolia.filemanager.PhotoFragment;
import com.melrolia.filemanager.VideoFragment;
import com.melrolia.filemanager.ZipFragment;
import com.melrolia.filemanager.data.FavoriteSelectList;
import com.melrolia.filemanager.data.SelectFileSpinnerList;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.FileScanThread;
import com.melrolia.filemanager.myfavorite.FavoriteSelectActivity;
import com.melrolia.filemanager.myfavorite.FavoriteSelectFragment;
import com.melrolia.filemanager.selectfile.SelectFileActivity;
import com.melrolia.filemanager.selectfile.SelectFileFragment;
import com.melrolia.filemanager.selectpath.SelectPathActivity;
import com.melrolia.filemanager.selectpath.SelectPathFragment;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.PartialWakeLock;
import com.melrolia.filemanager.util.StorageManagerHelper;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private Phone() {
    }

    /** StorageManager.getPrimaryStorageSize() adds up /data and /system, which the host lacks: the primary volume's. */
    @Implements(StorageManager.class)
    public static class Storage extends ShadowStorageManager {
        @Implementation
        protected long getPrimaryStorageSize() {
            return Environment.getExternalStorageDirectory().getTotalSpace();
        }
    }

    /** The first folder is the primary (emulated) volume, a second one a removable SD card. */
    public static MediaProvider install(File... folders) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A phone's storage is in place before the app's classes load (Constants keeps its folders from then).
        ShadowEnvironment.setExternalStorageDirectory(folders[0].getCanonicalFile().toPath());
        // A new phone runs a new app process: the volume lists and storage helper the app keeps in static
        // fields start empty, and so do the local broadcast receivers.
        SpinnerList.clearSpinnerListItems();
        SelectFileSpinnerList.clearSpinnerListItems();
        SelectPathSpinnerList.clearSpinnerListItems();
        FavoriteSelectList.clearSpinnerListItems();
        ReflectionHelpers.setStaticField(StorageManagerHelper.class, "sHelper", null);
        ((java.util.List<?>) ReflectionHelpers.getStaticField(StorageVolumeUtil.class, "mVolumeList")).clear();
        // The rest of the app's static state starts as a new process has it (fields' initial values).
        reset(CustomFragment.class, "mOptionMenuState", 0, "strWhere", "");
        for (Class<?> page : new Class<?>[] { ApkFragment.class, AudioFragment.class, DocumentFragment.class,
                PhotoFragment.class, VideoFragment.class, ZipFragment.class }) {
            reset(page, "mHighLightStrQuery", false);
        }
        for (Class<?> list : new Class<?>[] { FileListFragment.class, MainPageFragment.class }) {
            reset(list, "mCurrentPath", null, "mCurrentPath_ID", null, "mSdCardPath", null, "m_bShowHiden", false,
                    "mNewFileName", null, "mFileSortHelper", null);
        }
        reset(SelectFileFragment.class, "mCurrentPath", null, "mCurrentPath_ID", 0L, "mSdCardPath", null);
        reset(SelectPathFragment.class, "mCurrentPath", null, "mCurrentPath_ID", 0L, "mSdCardPath", null);
        reset(FavoriteSelectFragment.class, "mCurrentPath", null, "mCurrentPath_ID", null, "mSdCardPath", null);
        reset(SelectFileActivity.class, "m_iPrePos", 0);
        reset(SelectPathActivity.class, "m_iPrePos", 0);
        reset(FavoriteSelectActivity.class, "m_iPrePos", 0, "m_gCurPageIndex", 0);
        reset(FileManagerMain.class, "m_gCurPageIndex", 0, "mHotRemovedPath", null);
        reset(FileOperator.class, "sCancel", false, "sBusy", false);
        reset(Constants.class, "PASTE_MODE", -1, "PausePosition", 0, "PauseFilePath", "");
        reset(FileScanThread.class, "gIsScanEnable", true, "isNeedStopScan", false, "isScanRunning", false);
        ((java.util.Queue<?>) ReflectionHelpers.getStaticField(FileDataBase.class, "mUpdateQueue")).clear();
        reset(CommonDlgFragment.class, "mDlgFragment", null, "mCancelHandler", null);
        reset(PartialWakeLock.class, "sInstance", null);
        reset(AppShortCutManager.class, "mInstance", null);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        for (String field : new String[] { "mReceivers", "mActions" }) {
            ((java.util.Map<?, ?>) ReflectionHelpers.getField(local, field)).clear();
        }
        StorageVolume[] volumes = new StorageVolume[folders.length];
        VolumeInfo[] infos = new VolumeInfo[folders.length];
        ShadowStorageManager.reset();
        for (int i = 0; i < folders.length; i++) {
            File root = folders[i].getCanonicalFile();
            root.mkdirs();
            folders[i] = root;
            boolean primary = i == 0;
            volumes[i] = new StorageVolume(primary ? "emulated;0" : "public:179," + i, root, root,
                    primary ? "Internal storage" : "SD card", primary, !primary, primary, !primary, false, 0,
                    UserHandle.of(0), null, primary ? null : "0000-000" + i, Environment.MEDIA_MOUNTED);
            shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volumes[i]);
            infos[i] = new VolumeInfo(volumes[i].getId(), primary ? VolumeInfo.TYPE_EMULATED : VolumeInfo.TYPE_PUBLIC,
                    primary ? null : new DiskInfo("disk:179," + i * 8, DiskInfo.FLAG_SD), null);
            infos[i].path = root.getPath();
            infos[i].state = VolumeInfo.STATE_MOUNTED;
            infos[i].mountFlags = primary ? VolumeInfo.MOUNT_FLAG_PRIMARY : 0;
            ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageRemovable(root, !primary);
            ShadowEnvironment.setExternalStorageEmulated(root, primary);
            ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
        reset(Utils.class, "OTG_URI", null, "rootPath", Environment.getExternalStorageDirectory() + "/");
        ShadowEnvironment.setExternalStoragePublicDirectory(folders[0].toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // The mount service behind StorageManager.getVolumes() and its other binder calls, also for
        // the StorageManager the application may have made already.
        IStorageManager mount = (IStorageManager) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] { IStorageManager.class }, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("getVolumes") ? infos
                            : method.getName().equals("getVolumeList") ? volumes : type == boolean.class ? Boolean.FALSE
                            : type.isPrimitive() && type != void.class ? 0 : null;
                });
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, mount);
        ReflectionHelpers.setField(app.getSystemService(StorageManager.class), "mStorageManager", mount);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Robolectric's native graphics look up their JNI constants on first use and race when two threads do it
        // at once (the app's thumbnail tasks), aborting the JVM; a phone has them from its start.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // The framework's extension map that a phone carries.
        for (int i = 0; i < MediaProvider.MIME.length; i += 2) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(MediaProvider.MIME[i], MediaProvider.MIME[i + 1]);
        }
        MediaProvider media = new MediaProvider(folders);
        register(app, MediaStore.AUTHORITY, media);
        register(app, "com.android.deskclock", new TableProvider(
                "CREATE TABLE alarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minutes INTEGER,"
                        + " daysofweek INTEGER, enabled INTEGER, vibrate INTEGER, label TEXT, alert TEXT)",
                "INSERT INTO alarm (hour, minutes, daysofweek, enabled, vibrate, label) VALUES"
                        + " (7, 30, 31, 1, 1, 'Work'), (9, 0, 96, 1, 0, 'Weekend'), (22, 15, 0, 0, 0, '')"));
        register(app, ContactsContract.AUTHORITY, new TableProvider(
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " custom_ringtone TEXT)",
                "INSERT INTO contacts (display_name) VALUES ('Alice Martin'), ('Bob Chen'), ('Carol Diaz')"));
        // Scan requests sent as broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                media.scan(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        for (File root : folders) {
            media.scan(root);
        }
        return media;
    }

    private static void reset(Class<?> type, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ReflectionHelpers.setStaticField(type, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private static void register(Context context, String authority, android.content.ContentProvider provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }
}
