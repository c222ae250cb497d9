package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadSongsTest {

    @Test
    public void listsSongsWithChecksAndDeletesFilesNotInShow() throws Exception {
        TestData.logIn("One", "Two");
        File dir = TestData.addFiles("One.mp3", "Old.mp3");
        DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
        assertEquals("Show", downloads.getSupportActionBar().getTitle());
        ListView listView = downloads.findViewById(R.id.listView);
        View first = listView.getAdapter().getView(0, null, listView);
        View second = listView.getAdapter().getView(1, null, listView);
        assertEquals("One", ((TextView) first.findViewById(R.id.download_textview)).getText());
        assertTrue(((CheckBox) first.findViewById(R.id.download_checkbox)).isChecked());
        assertEquals("Two", ((TextView) second.findViewById(R.id.download_textview)).getText());
        assertFalse(((CheckBox) second.findViewById(R.id.download_checkbox)).isChecked());
        assertTrue(new File(dir, "One.mp3").exists());
        assertFalse(new File(dir, "Old.mp3").exists());
    }

    @Test
    public void refusesSongNameThatEscapesTheFolder() {
        TestData.logIn("../Escape");
        DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
        Shadows.shadowOf((ListView) downloads.findViewById(R.id.listView)).performItemClick(0);
        assertEquals("Cannot store ../Escape.mp3", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(NetworkHelper.getDirectory(downloads).getParentFile(), "Escape.mp3").exists());
    }
}
