package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.filemanager.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FileManagerMainTest {
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app reads its Download and Bluetooth folders off external storage once, at class load.
        root = new File(Constants.DOWNLOAD_DIRECTORY).getParentFile();
        for (String name : new String[] { "DCIM/a.jpg", "Music/s.mp3", "Movies/c.mp4", "Documents/n.txt",
                "Bluetooth/b.txt", "Download/a.zip" }) {
            write(name, new byte[] { 1 });
        }
        write("Download/app.apk", Files.readAllBytes(new File("target/resources.ap_").toPath()));
        phone.Phone.install(root);
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private FileManagerMain start() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, FileManagerMain.class.getName());
        return Robolectric.buildActivity(FileManagerMain.class, launcher).setup().get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }

    private static RecyclerView home(FileManagerMain main) {
        return (RecyclerView) main.mFragmentMap.get(0).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void homePageShowsCategoryCountsAndStorageSpace() throws Exception {
        final FileManagerMain main = start();
        final String counts = "Audio|1 item|Videos|1 item|Photos|1 item|Documents|2 items|Archives|1 item|Apps|1 item|"
                + "Favorites|0 item|Bluetooth|1 item|Downloads|2 items|Storage|Phone storage|";
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(home(main)).contains(counts);
            }
        });
        String total = Formatter.formatFileSize(app, root.getTotalSpace());
        assertTrue(texts(home(main)), Pattern.compile(Pattern.quote(counts) + "[\\d.,]+ [kKMGT]?B / "
                + Pattern.quote(total) + "\\|").matcher(texts(home(main))).find());
    }
}
