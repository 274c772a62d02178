package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melrolia.filemanager.provider.FavoriteDBUtil;
import com.melrolia.filemanager.selectpath.SelectPathActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import phone.MediaProvider;
import phone.Phone;
import phone.Start;

/** The photo, video and audio page tests' phone: a small storage folder of media and the app started on it. */
final class MediaPages {
    final File root;
    final MediaProvider media;
    FileManagerMain main;

    MediaPages(File root) throws Exception {
        this.root = root;
        picture(new File(root, "DCIM/Camera/IMG_0601.jpg"), Bitmap.CompressFormat.JPEG);
        picture(new File(root, "Pictures/chart.png"), Bitmap.CompressFormat.PNG);
        Start.song(new File(root, "Music/song.mp3"));
        Start.clip(new File(root, "Movies/clip.mp4"));
        // chart.png is the newest, so the default newest-first order puts it first
        new File(root, "Pictures/chart.png").setLastModified(System.currentTimeMillis() + 60000);
        media = Phone.install(root);
    }

    /** Starts the app as the launcher does and taps the home page card at the position; waits for count rows. */
    void open(int card, int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        main = Robolectric.buildActivity(FileManagerMain.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        waitFor(() -> cards.findViewHolderForAdapterPosition(card) != null);
        cards.findViewHolderForAdapterPosition(card).itemView.performClick();
        waitFor(() -> page() != null && list().getCount() == count);
    }

    CustomFragment page() {
        return (CustomFragment) main.getCurrentFragment();
    }

    AbsListView list() {
        return page().getMyView();
    }

    View row(int position) {
        AbsListView list = list();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Taps the row at the position. */
    void click(int position) {
        list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
        idle();
    }

    void longClick(int position) {
        AbsListView list = list();
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Chooses the item of the toolbar's options menu, which must show it. */
    void menu(int id) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        idle();
    }

    /** Opens the "more" popup and chooses the item, which must show. */
    void popup(int id) {
        main.findViewById(R.id.more).performClick();
        MenuItem item = main.getPopup().getMenu().findItem(id);
        assertTrue(item.isVisible());
        main.getPopup().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Hands an item the selection menu holds but hides on these pages to the page's menu handler. */
    void handle(int id) {
        Menu menu = main.getPopup().getMenu();
        menu.clear();
        main.getMenuInflater().inflate(R.menu.selection_option_menu, menu);
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** Answers the SelectPathActivity the page started with the folder picked there. */
    void pickPath(File folder) {
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals("com.melrolia.filemanager.DOWNLOAD_LOCATION", pick.getAction());
        Robolectric.buildActivity(SelectPathActivity.class, new Intent(pick)).setup();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DOWNLOAD_PATH", Uri.fromFile(folder))
                .putExtra("FETCH_FOLDER_FETCH_PATH_KEY", folder.getPath()).putExtra("FETCH_FOLDER_SPINNER_POSITION", 0));
        idle();
    }

    /** The bitmap Glide put in the row's icon once loaded, else null. */
    Bitmap thumbnail(int position) {
        Drawable d = ((ImageView) row(position).findViewById(R.id.icon)).getDrawable();
        d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    /** Whether the uri, read through the content resolver, gives the bytes of the file. */
    boolean readsAs(Uri uri, File file) throws IOException {
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            return Arrays.equals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    int favorites() {
        try (Cursor c = main.getContentResolver().query(FavoriteDBUtil.MyFavorite.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, giving worker threads time, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void picture(File file, Bitmap.CompressFormat format) throws IOException {
        Start.picture(file, format, Color.BLUE);
    }
}
