/*
 * Exercises the photo page on a MediaPages phone that holds two pictures, chart.png and
 * IMG_0601.jpg. setUp taps the home card at position 3 and waits for those two rows. Each test
 * works the page through MediaPages helpers: it clicks or long-clicks rows to select them, chooses
 * toolbar or "more" popup items, then polls the list, files on disk, toasts or the title until the
 * result appears. Native graphics mode lets real bitmaps be encoded and decoded, so thumbnails can
 * load.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melrolia.filemanager.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaPages pages;
    private File chart;

    @Before
    public void setUp() throws Exception {
        pages = new MediaPages(tmp.newFolder("storage"));
        // Waits for exactly two rows, so every test starts on a fully listed page.
        pages.open(3, 2);
        chart = new File(pages.root, "Pictures/chart.png");
    }

    @Test
    public void listsPhotosWithNameSizeAndThumbnail() throws Exception {
        // chart.png comes first because MediaPages dates it newest and the default order is
        // newest-first.
        assertEquals("chart.png", pages.text(0, R.id.name));
        assertEquals("IMG_0601.jpg", pages.text(1, R.id.name));
        // The size shown is the formatted actual length of the file.
        assertEquals(Utils.formatSize(chart.length(), pages.main), pages.text(0, R.id.size));
        // Thumbnails load in the background, so the test waits for a bitmap to appear.
        pages.waitFor(() -> pages.thumbnail(0) != null);
    }

    @Test
    public void refreshPicksUpAPhotoAddedOnDisk() throws Exception {
        File added = new File(pages.root, "Pictures/new.png");
        MediaPages.picture(added, Bitmap.CompressFormat.PNG);
        // The new file is added to the media provider, and refresh then reads it into the list.
        pages.media.scan(added);
        pages.popup(R.id.refresh);
        pages.waitFor(() -> pages.list().getCount() == 3);
    }

    @Test
    public void opensAPhoto() throws Exception {
        pages.click(0);
        Intent view = shadowOf(pages.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening the photo sends a view intent whose uri reads back the same bytes as chart.png.
        assertEquals("image/png", view.getType());
        assertTrue(pages.readsAs(view.getData(), chart));
    }

    @Test
    public void searchFiltersThePageInPlace() throws Exception {
        pages.menu(R.id.search);
        Intent filter = shadowOf(pages.main).getNextStartedActivity();
        // Searching from this page tells the filter that it came from a page, so the page filters
        // itself instead of opening a results screen.
        assertTrue(filter.getBooleanExtra("IS_FROM_CUSTOMFRAGMENT", false));
        FileSearchFilter screen = Robolectric.buildActivity(FileSearchFilter.class, filter).setup().get();
        EditText input = screen.findViewById(R.id.search_input);
        input.setText("chart");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(pages.main).receiveResult(filter, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        pages.waitFor(() -> pages.list().getCount() == 1);
        assertEquals("1 result for \"chart\"", pages.main.getActionBar().getTitle().toString());
        assertEquals("chart.png", pages.text(0, R.id.name));
        // Going back leaves the search and restores both rows and the page title.
        pages.main.onBackPressed();
        pages.waitFor(() -> pages.list().getCount() == 2);
        assertEquals("Photos", pages.main.getActionBar().getTitle().toString());
    }

    @Test
    public void sortsByName() throws Exception {
        pages.menu(R.id.sort);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list_view_sort);
        // Choosing the first sort option puts IMG_0601.jpg ahead of chart.png.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        pages.waitFor(() -> pages.text(0, R.id.name).equals("IMG_0601.jpg"));
    }

    @Test
    public void switchesToGrid() throws Exception {
        pages.popup(R.id.list_grid);
        // The grid counts as ready once its two children are laid out.
        pages.waitFor(() -> pages.list() instanceof GridView && pages.list().getChildCount() == 2);
        assertEquals("chart.png", pages.text(0, R.id.name));
    }

    @Test
    public void showsHiddenPhotos() throws Exception {
        File hidden = new File(pages.root, "Pictures/.secret.png");
        MediaPages.picture(hidden, Bitmap.CompressFormat.PNG);
        pages.media.scan(hidden);
        pages.popup(R.id.refresh);
        pages.idle();
        // The hidden picture is in the media provider, but the list still shows only two rows
        // until show_hide is chosen.
        assertEquals(2, pages.list().getCount());
        pages.popup(R.id.show_hide);
        pages.waitFor(() -> pages.list().getCount() == 3);
    }

    @Test
    public void selectsOneSeveralAndAll() throws Exception {
        pages.longClick(0);
        // While selecting, the title shows how many rows are selected.
        assertEquals("1", pages.main.getActionBar().getTitle().toString());
        pages.click(1);
        assertEquals("2", pages.main.getActionBar().getTitle().toString());
        pages.popup(R.id.unselect_all);
        assertEquals("0", pages.main.getActionBar().getTitle().toString());
        pages.popup(R.id.select_all);
        pages.waitFor(() -> "2".equals(pages.main.getActionBar().getTitle().toString()));
    }

    @Test
    public void deletesAPhoto() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting removes the file and leaves one row.
        pages.waitFor(() -> !chart.exists() && pages.list().getCount() == 1);
    }

    @Test
    public void copiesAPhotoAndOpensTheDestination() throws Exception {
        File dest = new File(pages.root, "Documents");
        dest.mkdirs();
        pages.longClick(0);
        pages.popup(R.id.copy);
        pages.pickPath(dest);
        // After the copy, the pager switches to the destination page at item 1, and the original
        // file stays.
        pages.waitFor(() -> new File(dest, "chart.png").exists() && pages.main.mViewPager.getCurrentItem() == 1);
        assertTrue(chart.exists());
    }

    @Test
    public void movesAPhotoAndOpensTheDestination() throws Exception {
        File dest = new File(pages.root, "Documents");
        dest.mkdirs();
        pages.longClick(0);
        pages.popup(R.id.move);
        pages.pickPath(dest);
        // A move removes the original once the copy exists.
        pages.waitFor(() -> new File(dest, "chart.png").exists() && !chart.exists()
                && pages.main.mViewPager.getCurrentItem() == 1);
    }

    @Test
    public void sharesAPhoto() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.share);
        // Sharing goes through a chooser, which wraps the send intent as an extra.
        Intent send = shadowOf(pages.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(pages.readsAs(send.getParcelableExtra(Intent.EXTRA_STREAM), chart));
    }

    @Test
    public void showsDetails() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.detail);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The details must name the file and its MIME type.
        assertTrue(details, details.contains("chart.png") && details.contains("image/png"));
    }

    @Test
    public void renamesAPhoto() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText("graph.png");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pages.waitFor(() -> new File(pages.root, "Pictures/graph.png").exists() && pages.text(0, R.id.name).equals("graph.png"));
        assertFalse(chart.exists());
    }

    @Test
    public void compressesAPhoto() throws Exception {
        pages.longClick(0);
        // Compress is hidden on this page, so it is sent to the page's handler directly.
        pages.handle(R.id.compress);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The archive is written beside the photo, and the finish toast is shown.
        pages.waitFor(() -> new File(pages.root, "Pictures/chart.zip").exists()
                && pages.main.getString(R.string.compress_finish).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addsToAndRemovesFromFavorites() throws Exception {
        // Keeping the listed object lets the wait notice a reload, which puts a new object at row
        // 0.
        Object listed = pages.list().getItemAtPosition(0);
        pages.longClick(0);
        pages.popup(R.id.add_to_my_favorite);
        // the add's completion message ends the selection and queries the page again
        pages.waitFor(() -> pages.favorites() == 1 && pages.list().getItemAtPosition(0) != listed);
        Object added = pages.list().getItemAtPosition(0);
        pages.longClick(0);
        pages.popup(R.id.remove_from_my_favorite);
        pages.waitFor(() -> pages.favorites() == 0 && pages.list().getItemAtPosition(0) != added);
    }

    @Test
    public void addsAShortcut() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.shortcut);
        pages.idle();
        // The photo becomes one pinned shortcut.
        assertEquals(1, pages.main.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    }

    @Test
    public void shareLinkWaitsForTheAbsentCloudAgent() throws Exception {
        pages.longClick(0);
        pages.handle(R.id.sharelink);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // With no cloud agent present, a waiting progress dialog stays up and the title stays
        // "Photos".
        assertEquals(pages.main.getString(R.string.fih_file_browser_waiting_txt), shadowOf((ProgressDialog) wait).getMessage().toString());
        assertEquals("Photos", pages.main.getActionBar().getTitle().toString());
        // Back dismisses the waiting dialog.
        wait.onBackPressed();
        assertFalse(wait.isShowing());
    }

    @Test
    public void setsAsWallpaper() throws Exception {
        pages.longClick(0);
        pages.popup(R.id.set_wallpaper);
        // The wallpaper request is an attach-data intent wrapped in a chooser, and its uri reads
        // as chart.png.
        Intent attach = shadowOf(pages.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(pages.readsAs(attach.getData(), chart));
    }
}
