package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.melrolia.filemanager.util.FihFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsVideosByNameAndOpensOne() throws Exception {
        File root = tmp.newFolder("storage");
        for (String path : new String[] { "Movies/Holiday clip.mp4", "DCIM/clip2.3gp", "Movies/other.mp4", "clip.txt" }) {
            new File(root, path).getParentFile().mkdirs();
            assertTrue(new File(root, path).createNewFile());
        }
        Phone.install(root);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent().setClassName("com.nbc.filemanager", VideoSearchActivity.class.getName())
                .putExtra("filterString", " CLIP ");
        VideoSearchActivity search = Robolectric.buildActivity(VideoSearchActivity.class, intent).setup().get();
        ListView list = search.getListView();
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FihFile) list.getAdapter().getItem(i)).mName);
        }
        int at = names.indexOf("Holiday clip.mp4");
        Collections.sort(names);
        assertEquals(Arrays.asList("Holiday clip.mp4", "clip2.3gp"), names);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("Holiday clip.mp4", view.getData().getLastPathSegment());
    }
}
