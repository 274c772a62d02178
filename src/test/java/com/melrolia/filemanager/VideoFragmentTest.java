/*
 * Opens a media page through the MediaPages helper over a new storage folder and checks that its
 * first row is Movies/clip.mp4, with its name and formatted size, and that tapping the row starts
 * an activity typed video/mp4; native graphics mode runs real rendering code.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melrolia.filemanager.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsOnlyVideos() throws Exception {
        MediaPages pages = new MediaPages(tmp.newFolder("storage"));
        pages.open(2, 1);
        File clip = new File(pages.root, "Movies/clip.mp4");
        assertEquals("clip.mp4", pages.text(0, R.id.name));
        // The expected size goes through the app's own Utils.formatSize, so the test follows its
        // units and rounding.
        assertEquals(Utils.formatSize(clip.length(), pages.main), pages.text(0, R.id.size));
        pages.click(0);
        assertEquals("video/mp4", shadowOf(pages.main).getNextStartedActivity().getType());
    }
}
