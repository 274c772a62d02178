/*
 * Tests the audio page through MediaPages, which is given a fresh storage folder and opened before
 * each test. song is the file that row 0 must show. The tests read row texts, click or long-click
 * row 0, pick popup items, and check the next started activity's component, data, type and extras.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaPages pages;
    private File song;

    @Before
    public void setUp() throws Exception {
        pages = new MediaPages(tmp.newFolder("storage"));
        pages.open(1, 1);
        song = new File(pages.root, "Music/song.mp3");
    }

    @Test
    public void listsOnlySongs() throws Exception {
        assertEquals("song.mp3", pages.text(0, R.id.name));
        // The size text must equal Utils.formatSize of the file's length in the main activity's
        // context.
        assertEquals(Utils.formatSize(song.length(), pages.main), pages.text(0, R.id.size));
        assertTrue(((ImageView) pages.row(0).findViewById(R.id.icon)).getDrawable() != null);
        pages.click(0);
        assertEquals("audio/mpeg", shadowOf(pages.main).getNextStartedActivity().getType());
    }

    @Test
    public void setAsEntriesStartTheirScreens() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.set_audio);
        // The set-as choices come in a second popup, so the latest popup is read after set_audio
        // is picked.
        Menu setAs = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int id : new int[] { R.id.set_ringtone, R.id.set_alarm, R.id.set_contact }) {
            assertTrue(setAs.findItem(id).isVisible());
        }
        setAs.performIdentifierAction(R.id.set_alarm, 0);
        Intent alarm = shadowOf(pages.main).getNextStartedActivity();
        assertEquals(AlarmClockListActivity.class.getName(), alarm.getComponent().getClassName());
        // The alarm screen gets the plain file path as the intent's data, not a content Uri.
        assertEquals(song.getPath(), alarm.getData().toString());
        // The long click and set_audio are repeated to reach the contact entry.
        pages.longClick(0);
        pages.popup(R.id.set_audio);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.set_contact, 0);
        Intent contact = shadowOf(pages.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, contact.getAction());
        assertEquals(song.getPath(), contact.getStringExtra("item"));
        // Resolved with MATCH_DEFAULT_ONLY, so AttachRingtone must declare the default category
        // for ATTACH_DATA.
        assertEquals(AttachRingtone.class.getName(), pages.main.getPackageManager()
                .resolveActivity(contact, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void addToPlaylistStartsTheChooser() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.add_playlist);
        Intent chooser = shadowOf(pages.main).getNextStartedActivity();
        assertEquals(PlayListChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser gets the one song path as a list under PLAYLISTS_SOURCE_PATH.
        assertEquals(Collections.singletonList(song.getPath()), chooser.getStringArrayListExtra("PLAYLISTS_SOURCE_PATH"));
    }
}
