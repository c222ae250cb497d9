/*
 * Tests the shows list of song files in the download folder: their order and opening the player
 * with the chosen file's name, a prompt to download when the folder cannot be listed, and opening
 * with no stored organization, where the player can still move between files.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

    @Test
    public void listsFilesIgnoringCaseAndOpensPlayer() throws Exception {
        TestData.logIn("b", "A", "c");
        // Files are created in another order than the expected A, b, c.
        TestData.addFiles("c.mp3", "b.mp3", "A.mp3");
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listView2);
        assertEquals("A.mp3", listView.getItemAtPosition(0));
        assertEquals("b.mp3", listView.getItemAtPosition(1));
        assertEquals("c.mp3", listView.getItemAtPosition(2));

        shadowOf(listView).performItemClick(1);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerScreenActivity.class.getName(), player.getComponent().getClassName());
        // The "fileName" extra carries the name with its extension, as PlayerScreenActivityTest
        // passes it.
        assertEquals("b.mp3", player.getStringExtra("fileName"));
    }

    @Test
    public void promptsToDownloadWhenFolderCannotBeListed() throws Exception {
        TestData.logIn("A");
        File dir = NetworkHelper.getDirectory(TestData.context());
        // Replacing the folder with a plain file of the same name means it can no longer be listed
        // as a folder.
        dir.delete();
        dir.createNewFile();
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.download_songs_textview).getVisibility());
    }

    @Test
    public void opensWithoutAStoredOrganizationAndSoDoesThePlayer() throws Exception {
        TestData.addFiles("A.mp3", "b.mp3");
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        // With no stored organization the title is expected to be "TelraFen".
        assertEquals("TelraFen", list.getSupportActionBar().getTitle().toString());

        shadowOf((ListView) list.findViewById(R.id.listView2)).performItemClick(0);
        // Builds the player from the intent the list started; Next still moves from A to b without
        // a stored organization.
        PlayerScreenActivity player = Robolectric.buildActivity(PlayerScreenActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestData.click(player, "Next");
        assertEquals("b", ((TextView) player.findViewById(R.id.song_title)).getText().toString());
    }
}
