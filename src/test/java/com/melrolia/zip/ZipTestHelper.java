package com.melrolia.zip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.robolectric.shadows.ShadowToast;

/** Archives for the zip tests and a bounded wait on the app's worker threads. */
final class ZipTestHelper {
    private ZipTestHelper() {
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Writes the files under dir, each holding its own path. */
    static File write(File dir, String... paths) throws Exception {
        for (String p : paths) {
            File f = new File(dir, p);
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(p.getBytes("UTF-8"));
            out.close();
        }
        return dir;
    }

    /** Zips such files with zip4j, AES-encrypted when password is not null. */
    static File makeZip(File zip, String password, String... paths) throws Exception {
        File src = write(new File(zip.getParentFile(), ".src-" + zip.getName()), paths);
        ZipParameters params = new ZipParameters();
        params.setIncludeRootFolder(false);
        if (password != null) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            params.setPassword(password);
        }
        new ZipFile(zip).addFolder(src, params);
        return zip;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
