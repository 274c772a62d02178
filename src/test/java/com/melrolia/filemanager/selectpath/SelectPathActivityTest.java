/*
 * Runs the folder picker the way the file list's copy action opens it, over a temporary root with
 * one Download folder. The test enters Download, creates Trip through the add dialog, opens it,
 * and confirms with OK. The result must carry Trip's path both as a Uri extra and as a string,
 * plus spinner position 0 and an empty app id.
 */
package com.melrolia.filemanager.selectpath;

import static com.melrolia.filemanager.selectfile.PickerRows.names;
import static com.melrolia.filemanager.selectfile.PickerRows.open;
import static com.melrolia.filemanager.selectfile.PickerRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melrolia.filemanager.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SelectPathActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void copyFlowPicksANewFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The canonical root is used because the expected paths are compared as strings with the
        // paths the picker returns; a path that differs only by a link would not match.
        File root = storage.getRoot().getCanonicalFile();
        new File(root, "Download").mkdirs();
        Phone.install(root);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // As the file list's copy sends it.
        Intent copy = new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION")
                .putExtra("FETCH_FOLDER_FROM", app.getPackageName()).putExtra("FETCH_FOLDER_TYPE", 1)
                .putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 1).putExtra("SPINNER_CURRENT_ITEM_ISREMOVABLE", false)
                .putExtra("IS_FROM_FILEMANAGER", true).putExtra("SPINNERITEM_ROOT", root.getPath());
        SelectPathActivity picker = Robolectric.buildActivity(SelectPathActivity.class, copy).setup().get();
        open(picker, "Download");

        picker.findViewById(R.id.selectfile_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.folder_name);
        name.setText("  ");
        // A name of only spaces must leave the positive button disabled, so a blank folder name
        // cannot be confirmed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // open waits until Trip appears in the reloaded Download listing and then enters it. The
        // new folder lists no rows.
        open(picker, "Trip");
        assertTrue(names(picker).isEmpty());

        picker.findViewById(R.id.selectfile_ok).performClick();
        // The picker may finish only after further looper turns, so the result is read after
        // waiting for isFinishing.
        waitFor(picker::isFinishing);
        Intent result = shadowOf(picker).getResultIntent();
        String trip = new File(root, "Download/Trip").getPath();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(trip, ((Uri) result.getParcelableExtra("DOWNLOAD_PATH")).getPath());
        assertEquals(trip, result.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY"));
        // The spinner position is read with -1 as default, so the assertion fails if the extra is
        // missing rather than passing on a default 0.
        assertEquals(0, result.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", -1));
        // The app id comes back as an empty string, not null, for a request sent from the file
        // manager itself.
        assertEquals("", result.getStringExtra("FETCH_FOLDER_APPID_KEY"));
    }
}
