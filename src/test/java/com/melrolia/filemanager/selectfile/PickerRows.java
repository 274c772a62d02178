package com.melrolia.filemanager.selectfile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.selectpath.SelectPathFragment;
import com.melrolia.filemanager.util.FihFile;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The rows of the file and folder pickers' list, as a person sees and taps them. */
public class PickerRows {
    /**
     * Taps the row of that name once the list is settled (no listing loads and the start's check for a stale
     * listing, which reloads the folder then shown, has ended); a folder is open when its listing replaced the row.
     */
    public static void open(Activity activity, String name) throws Exception {
        waitFor(() -> names(activity).contains(name) && settled(activity));
        ListView list = activity.findViewById(R.id.selectfile_list_view);
        int position = names(activity).indexOf(name);
        boolean folder = ((FihFile) list.getAdapter().getItem(position)).mIsFolder;
        list.performItemClick(null, position, position);
        waitFor(() -> !folder || !names(activity).contains(name));
    }

    private static boolean settled(Activity activity) {
        for (Fragment page : activity.getFragmentManager().getFragments()) {
            if ((page instanceof SelectFileFragment || page instanceof SelectPathFragment)
                    && (ReflectionHelpers.<Boolean>getField(page, "m_bFilesLoading")
                    || ReflectionHelpers.<Boolean>getField(page, "m_bDoRefreshTask"))) {
                return false;
            }
        }
        return true;
    }

    public static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.selectfile_list_view);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FihFile) list.getAdapter().getItem(i)).mName);
        }
        return names;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
