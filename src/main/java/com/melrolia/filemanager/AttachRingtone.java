/*
 * Lets the user pick a contact and hands its Uri back to the caller. On first creation it starts
 * the contacts app's selection activity for a single contact. The picked Uri is kept across
 * recreation through onSaveInstanceState and read back in onCreate. onActivityResult accepts the
 * pick only when the Uri's authority is the Contacts provider's, returning it as the data of this
 * activity's own launching intent; any other outcome cancels.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

public class AttachRingtone extends Activity {
    private static final String CONTACT_URI_KEY = "contact_uri";

    private static final int REQUEST_PICK_CONTACT = 1;
    private static final int REQUEST_CROP_PHOTO = 2;

    Uri mContactUri;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A recreated activity only restores the saved Uri and does not start the picker again.
        if (icicle != null) {
            mContactUri = icicle.getParcelable(CONTACT_URI_KEY);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setComponent(new ComponentName("com.android.contacts", "com.android.contacts.activities.ContactSelectionActivity"));
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            try {
                startActivityForResult(intent, REQUEST_PICK_CONTACT);
            } catch (ActivityNotFoundException ex) {
                // If the picker activity is missing, a toast is shown and the activity finishes
                // with RESULT_CANCELED.
                Toast.makeText(getApplicationContext(), R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If a contact has been picked, save its uri
        if (mContactUri != null) {
            outState.putParcelable(CONTACT_URI_KEY, mContactUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any non-OK result ends the activity without setting a result, which the caller receives
        // as RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {
        case REQUEST_PICK_CONTACT:
            // Contact picker
            mContactUri = result.getData();
            String strAuthority = mContactUri.getAuthority();
            // A Uri with no authority fails the null check and is treated as a foreign Uri.
            if ((strAuthority != null) && strAuthority.equals(ContactsContract.Contacts.CONTENT_URI.getAuthority())) {
                Intent myIntent = getIntent();
                // Reusing the launching intent sends its extras back along with the contact Uri as
                // its data.
                setResult(Activity.RESULT_OK, myIntent.setData(mContactUri));
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            break;

        }
    }
}
