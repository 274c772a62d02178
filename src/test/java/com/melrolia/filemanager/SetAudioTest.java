/*
 * Drives the file manager from launch to the audio page, long-presses the one listed song to
 * select it, and then runs the selection's "set as" and "add to playlist" actions, checking their
 * results in the settings, contacts, alarm and media-store providers. setUp writes the song under
 * a per-test storage root and hands that root to Phone.install. It then looks up the song's
 * media-store row to build songUri and grants every permission the manifest requests. selectSong
 * must run before popup; setAs and openPlaylistChooser call it themselves, so each test starts
 * from a fresh activity in main. idle runs the main looper after each simulated action so posted
 * work, toasts and dialogs settle before the assertions.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import phone.Phone;

/** The audio page's "set as" popup (ringtone, contact ringtone, alarm) and "add to playlist" on Music/song.mp3. */
@RunWith(RobolectricTestRunner.class)
public class SetAudioTest {
    /**
     * Each test gets its own empty storage root, deleted afterwards, so files and playlists
     * written by one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File song;
    private Uri songUri;
    /**
     * Set by selectSong and read by list, popup and the tests, so it stays null until selectSong
     * runs.
     */
    private FileManagerMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // TemporaryFolder starts empty, so the Music parent is created before the write.
        song = new File(folder.getRoot(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        // 20 blocks of 417 bytes (8340 bytes in all), each block starting with the same four
        // bytes, with zeros elsewhere.
        byte[] mp3 = new byte[417 * 20];
        for (int i = 0; i < mp3.length; i += 417) {
            System.arraycopy(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc4 }, 0, mp3, i, 4);
        }
        Files.write(song.toPath(), mp3);
        Phone.install(folder.getRoot());
        // Canonicalised after install so the path string equals the DATA value used in the lookup
        // below and in later getPath comparisons, even when the temp path runs through a symlink.
        song = song.getCanonicalFile();
        // Finds the song's row by its exact path and reads column 0 as the id appended to the
        // audio content URI.
        try (Cursor c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", song.getPath())) {
            c.moveToFirst();
            songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        // Grants all requested permissions up front so runtime permission requests do not
        // interrupt the flow; contactRingtoneAsksForWriteContactsFirst denies one of them again
        // afterwards.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Starts the app as the launcher does, opens the audio page from its home card and selects the song. */
    private void selectSong() throws Exception {
        // MAIN plus LAUNCHER with setup() takes the activity through create, start and resume, as
        // a launcher tap would.
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        // Position 1 is the card that leads to the audio page, as the wait for AudioFragment below
        // confirms; the home list fills asynchronously, hence the polling.
        MediaPages.waitFor(() -> cards.findViewHolderForAdapterPosition(1) != null);
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Waits for both the fragment switch and the list contents, since the list fills after the
        // fragment appears; a count of exactly 1 also means the song is the only item.
        MediaPages.waitFor(() -> main.getCurrentFragment() instanceof AudioFragment && list().getCount() == 1);
        AbsListView list = list();
        // Invokes the long-click listener directly on row 0, the song, to select it; popup relies
        // on that selection existing.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
    }

    /**
     * Casts the current fragment, so it may only be called while a CustomFragment is shown.
     */
    private AbsListView list() {
        return ((CustomFragment) main.getCurrentFragment()).getMyView();
    }

    /** Chooses the item of the selection's "more" popup. */
    private void popup(int id) {
        // The more button is clicked before getPopup() is read, and the item must be visible, so
        // an action the menu hides fails here instead of running anyway.
        main.findViewById(R.id.more).performClick();
        assertTrue(main.getPopup().getMenu().findItem(id).isVisible());
        main.getPopup().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Chooses the item of the "set as" popup. */
    private void setAs(int id) throws Exception {
        selectSong();
        popup(R.id.set_audio);
        // The "set as" choices open in a second PopupMenu, read back as the most recent one the
        // shadow recorded.
        android.widget.PopupMenu setAs = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(setAs.getMenu().findItem(id).isVisible());
        setAs.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void setAsRingtone() throws Exception {
        setAs(R.id.set_ringtone);
        // With one SIM the song becomes the system default ringtone; the media-store IS_RINGTONE
        // flag is polled rather than asserted at once.
        assertEquals(songUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        MediaPages.waitFor(() -> "1".equals(column(songUri, MediaStore.Audio.Media.IS_RINGTONE)));
        assertEquals(app.getString(R.string.fih_file_browser_ringtone_changed_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dualSimPhoneGetsTheRingtoneByBroadcast() throws Exception {
        // With two SIM slots the ringtone goes out as an AP_SET_CALL_RINGTONE broadcast carrying
        // the song URI in callringUri, and the system default stays unset.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        setAs(R.id.set_ringtone);
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "AP_SET_CALL_RINGTONE".equals(i.getAction())).findFirst().get();
        assertEquals(songUri.toString(), broadcast.getStringExtra("callringUri"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsContactRingtone() throws Exception {
        setAs(R.id.set_contact);
        // Robolectric records started activities without running them, so the ATTACH_DATA intent
        // is checked to resolve to AttachRingtone and that activity is then built by hand.
        Intent attach = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(AttachRingtone.class.getName(), app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
        Activity attachRingtone = Robolectric.buildActivity(AttachRingtone.class,
                new Intent(attach).setClass(app, AttachRingtone.class)).setup().get();
        Intent pick = shadowOf(attachRingtone).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, pick.getType());
        // Contact 2 is the one picked; contact 1 must keep no custom ringtone, so only the chosen
        // contact is written.
        Uri bob = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2);
        shadowOf(attachRingtone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bob));
        assertTrue(attachRingtone.isFinishing());
        // Passes AttachRingtone's result code and intent back to main as the answer to the attach
        // request; the contact is checked after this and a looper run.
        shadowOf(main).receiveResult(attach, shadowOf(attachRingtone).getResultCode(), shadowOf(attachRingtone).getResultIntent());
        idle();
        assertEquals(songUri.toString(), column(bob, ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertNull(column(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1), ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void contactRingtoneAsksForWriteContactsFirst() throws Exception {
        // Revokes the one permission that setUp granted; the app must request it and start nothing
        // else, so the second getNextStartedActivity returns null.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        setAs(R.id.set_contact);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_CONTACTS));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void setAsAlarm() throws Exception {
        setAs(R.id.set_alarm);
        // The alarm choice starts AlarmClockListActivity, built here from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClockListActivity.class.getName(), intent.getComponent().getClassName());
        AlarmClockListActivity alarms = Robolectric.buildActivity(AlarmClockListActivity.class, intent).setup().get();
        ListView list = alarms.findViewById(R.id.alarms_list);
        assertEquals(3, list.getCount());
        View row = list.getChildAt(1);
        // The digital clock view's first child holds the time text; startsWith tolerates anything
        // after 9:00.
        assertTrue(((TextView) ((ViewGroup) row.findViewById(R.id.digitalClock)).getChildAt(0)).getText().toString().startsWith("9:00"));
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        alarms.findViewById(R.id.alarm_okbtn).performClick();
        // The id is read from the same row 1 that was clicked, to find that alarm's alert column.
        long id = list.getItemIdAtPosition(1);
        assertEquals(songUri.toString(), column(ContentUris.withAppendedId(Alarms.AlarmColumns.CONTENT_URI, id), "alert"));
        assertTrue(alarms.isFinishing());
    }

    @Test
    public void alarmHiddenWhereTheAppDisallowsIt() throws Exception {
        // With FILEMANAGER_PREFS_USE_SETALARM off before launch, the alarm choice must be hidden;
        // setAs is not used here because it asserts the item is visible.
        Utils.getSharedPreferences(app).edit().putBoolean(Constants.FILEMANAGER_PREFS_USE_SETALARM, false).commit();
        selectSong();
        popup(R.id.set_audio);
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.set_alarm).isVisible());
    }

    @Test
    public void addToPlaylist() throws Exception {
        // Creates a playlist under the suggested name, taps it, and expects the chooser to finish
        // and the playlist's members to hold exactly the song.
        PlayListChooserActivity chooser = openPlaylistChooser();
        AlertDialog dialog = newPlaylist(chooser);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = chooser.findViewById(R.id.list_view);
        // The new playlist is the only entry, so it sits at position 0.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        MediaPages.waitFor(chooser::isFinishing);
        assertEquals(app.getString(R.string.add_playlist_sucess), ShadowToast.getTextOfLatestToast());
        // Members are queried by the playlist row id the list reports for position 0.
        try (Cursor c = query(MediaStore.Audio.Playlists.Members.getContentUri("external", list.getItemIdAtPosition(0)), null)) {
            assertTrue(c.moveToFirst());
            assertEquals(song.getPath(), c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void newPlaylistRefusesEmptyAndTakenNames() throws Exception {
        PlayListChooserActivity chooser = openPlaylistChooser();
        AlertDialog dialog = newPlaylist(chooser);
        EditText name = dialog.findViewById(R.id.playlist_name);
        String suggested = name.getText().toString();
        // A single space disables OK and shows the empty-name error, so a name of only whitespace
        // counts as empty.
        name.setText(" ");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(app.getString(R.string.fih_file_browser_error_empty_playlist_txt),
                ((TextView) dialog.findViewById(R.id.error_remind)).getText().toString());
        name.setText(suggested);
        // Restoring the suggestion and confirming creates the first playlist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        dialog = newPlaylist(chooser);
        name = dialog.findViewById(R.id.playlist_name);
        // With the first suggestion S now taken, the next dialog suggests S followed by 1.
        assertEquals(suggested + 1, name.getText().toString());
        // Forcing the taken name back must show the already-exists toast and leave the store with
        // one playlist.
        name.setText(suggested);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.playlist_already_exists), ShadowToast.getTextOfLatestToast());
        try (Cursor c = query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * The add_playlist action starts the chooser with the selected paths under
     * PLAYLISTS_SOURCE_PATH, here the song's canonical path alone; the chooser is then built from
     * that intent.
     */
    private PlayListChooserActivity openPlaylistChooser() throws Exception {
        selectSong();
        popup(R.id.add_playlist);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(song.getPath()), intent.getStringArrayListExtra("PLAYLISTS_SOURCE_PATH"));
        return Robolectric.buildActivity(PlayListChooserActivity.class, intent).setup().get();
    }

    /** Opens the chooser's "new playlist" dialog from its menu. */
    private AlertDialog newPlaylist(PlayListChooserActivity chooser) {
        // clickMenuItem invokes the chooser's options-menu handler; the dialog it opens is the
        // shadow's latest one, cast so its buttons can be fetched.
        shadowOf(chooser).clickMenuItem(R.id.new_playlist);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private Cursor query(Uri uri, String where, String... args) {
        // Arguments are passed only with a where clause, so query(uri, null) sends neither.
        return app.getContentResolver().query(uri, null, where, where == null ? null : args, null);
    }

    private String column(Uri uri, String column) {
        // Projects the single column and returns its string from the first row, or null when no
        // row matches.
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void idle() {
        // Runs the tasks already posted to the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
