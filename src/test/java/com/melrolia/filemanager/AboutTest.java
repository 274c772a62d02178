package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTitleAndInstalledVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("About", about.getActionBar().getTitle().toString());
        Preference version = about.findPreference("about_version");
        assertEquals("8.1000.70", version.getSummary().toString());
    }
}
