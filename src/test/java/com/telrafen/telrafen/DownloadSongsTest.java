/*
 * Tests the downloads screen against a StubServer serving the sample data at the API URL. The
 * tests cover listing a stored show's songs with a check for each file already on disk, refreshing
 * by logging in again, and downloading one song, all songs or only the missing ones. They also
 * check that a song name leading out of the folder, a cut-off transfer or a cancelled download
 * leaves no file behind. One server runs for the whole class, and tests that store an organization
 * through TestData.logIn point their songs at a fixed URL that is not this server.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telrafen.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadSongsTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestData.startServer(TestData.SAMPLE_DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Logs in through LoginActivity with the sample code, so arrayOfSongs holds the sample show's
     * three songs with the server's songUrls; the tests using it expect no song file on disk yet,
     * so every row starts at 0.
     */
    private static DownloadSongs openAfterLogIn() throws InterruptedException {
        TestData.logInOnServer();
        return Robolectric.buildActivity(DownloadSongs.class).setup().get();
    }

    /**
     * True when every row's value is 1, meaning every file is on disk; an empty modelItems also
     * gives true, since allMatch on an empty stream is true.
     */
    private static boolean allChecked(DownloadSongs downloads) {
        return Arrays.stream(downloads.modelItems).allMatch(item -> item.getValue() == 1);
    }

    /** Asserts that the song at index is on disk as the server's copy of it, named by its songUrl. */
    private static void assertDownloaded(DownloadSongs downloads, int index) throws IOException {
        GetShowResponse.Song song = downloads.arrayOfSongs.get(index);
        String served = song.songUrl.substring(song.songUrl.lastIndexOf('/') + 1);
        // The local copy is named by songName plus ".mp3", not by the served name, which is why
        // both are needed.
        File file = new File(NetworkHelper.getDirectory(downloads), song.songName + ".mp3");
        assertArrayEquals(Files.readAllBytes(TestData.SAMPLE_DATA.resolve("songs").resolve(served)),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void listsSongsWithChecksAndDeletesFilesNotInShow() throws Exception {
        // Two songs are stored but only One.mp3 and an Old.mp3 that matches no song exist; the
        // expected result is One checked, Two unchecked and Old.mp3 deleted.
        TestData.logIn("One", "Two");
        File dir = TestData.addFiles("One.mp3", "Old.mp3");
        DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
        // The title is the name of the first stored show, which TestData.logIn sets to "Show".
        assertEquals("Show", downloads.getSupportActionBar().getTitle());
        ListView listView = downloads.findViewById(R.id.listView);
        // getView with a null convertView inflates a fresh row, so rows can be read without the
        // list being laid out.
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
        // The song name contains a parent-folder step, so its file name would resolve outside the
        // download folder.
        TestData.logIn("../Escape");
        DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
        shadowOf((ListView) downloads.findViewById(R.id.listView)).performItemClick(0);
        assertEquals("Cannot store ../Escape.mp3", ShadowToast.getTextOfLatestToast());
        // Looks in the parent of the download folder, where "../Escape.mp3" would land if it were
        // written.
        assertFalse(new File(NetworkHelper.getDirectory(downloads).getParentFile(), "Escape.mp3").exists());
    }

    @Test
    public void refreshShowLogsInAgainWithTheLastCode() throws Exception {
        // The stored show holds one song that is not on the server while the last code is the
        // sample one, so refreshing has to replace the show with the server's.
        TestData.logIn("Old song");
        SharedPrefsHelper.setLastRehearsalCode(TestData.context(), TestData.SAMPLE_CODE);
        DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
        shadowOf(downloads).clickMenuItem(R.id.refresh_show);
        // The login response arrives asynchronously, so waitFor idles the main looper until the
        // title changes.
        TestData.waitFor(() -> "Harbour Lights".equals(downloads.getSupportActionBar().getTitle()));
        assertEquals(3, ((ListView) downloads.findViewById(R.id.listView)).getAdapter().getCount());
        // Refreshing also stores the fetched organization, which NetworkHelper reads back here.
        assertEquals("Harbour Lights",
                NetworkHelper.getLastFetchedOrganization(downloads).organizationShows.get(0).showName);
    }

    @Test
    public void tappingASongDownloadsIt() throws Exception {
        DownloadSongs downloads = openAfterLogIn();
        // Clicking row 1 downloads only that song; rows 0 and 2 must stay at 0.
        shadowOf((ListView) downloads.findViewById(R.id.listView)).performItemClick(1);
        TestData.waitFor(() -> downloads.modelItems[1].getValue() == 1);
        assertDownloaded(downloads, 1);
        assertEquals(0, downloads.modelItems[0].getValue());
        assertEquals(0, downloads.modelItems[2].getValue());
    }

    @Test
    public void downloadAllFetchesEverySong() throws Exception {
        DownloadSongs downloads = openAfterLogIn();
        shadowOf(downloads).clickMenuItem(R.id.download_all_songs);
        TestData.waitFor(() -> allChecked(downloads));
        for (int i = 0; i < downloads.arrayOfSongs.size(); i++) {
            assertDownloaded(downloads, i);
        }
    }

    @Test
    public void downloadMissingAfterDownloadAllKeepsSongsOnDisk() throws Exception {
        DownloadSongs downloads = openAfterLogIn();
        shadowOf(downloads).clickMenuItem(R.id.download_all_songs);
        TestData.waitFor(() -> allChecked(downloads));
        File dir = NetworkHelper.getDirectory(downloads);
        // Overture must be index 0 of the sample show, since row 0 is then expected to show as
        // missing.
        assertTrue(new File(dir, "Overture.mp3").delete());
        File kept = new File(dir, "Morning Tide.mp3");
        // Overwrites an existing song with other bytes, so it is on disk but differs from the
        // server's copy.
        Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Refreshing the show lists the folder again, so Overture shows as missing.
        shadowOf(downloads).clickMenuItem(R.id.refresh_show);
        TestData.waitFor(() -> downloads.modelItems[0].getValue() == 0);

        // Only absent files should be fetched: the overwritten file keeps "kept", which shows that
        // presence, not content, decides what is missing.
        shadowOf(downloads).clickMenuItem(R.id.download_missing_songs);
        // Also waits for the progress dialog to close, so no download is still writing when the
        // files are read.
        TestData.waitFor(() -> allChecked(downloads) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        assertDownloaded(downloads, 0);
        assertDownloaded(downloads, 2);
    }

    @Test
    public void aDownloadCutOffPartwayLeavesNoFile() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below through
        // getAddress().getPort().
        HttpServer cutOff = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Length 0 sends the body in chunks; the handler's exception closes the connection before
        // the last chunk, so the app's read fails partway, as on a lost connection.
        cutOff.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cutOff.start();
        try {
            // The single song "Cut" points at this server, so its download gets the partial body.
            TestData.logInWithSongUrl("http://127.0.0.1:" + cutOff.getAddress().getPort() + "/cut.mp3", "Cut");
            DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
            shadowOf((ListView) downloads.findViewById(R.id.listView)).performItemClick(0);
            // String.valueOf turns a null text, before any toast exists, into "null", so
            // startsWith never runs on null.
            TestData.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download error"));
            // The partly written file must be removed after the failure.
            assertFalse(new File(NetworkHelper.getDirectory(downloads), "Cut.mp3").exists());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            cutOff.stop(0);
        }
    }

    @Test
    public void cancellingADownloadDeletesItsFile() throws Exception {
        DownloadSongs downloads = openAfterLogIn();
        // The target file appears once the download starts writing, which is the moment the cancel
        // needs.
        File target = new File(NetworkHelper.getDirectory(downloads), "Overture.mp3");
        shadowOf((ListView) downloads.findViewById(R.id.listView)).performItemClick(0);
        // The main looper stays paused here, so the task cannot deliver its result before the
        // progress dialog's cancel listener runs, as Back on the dialog runs it.
        long end = System.currentTimeMillis() + 30_000;
        // Polls the disk without idling the looper, with the same 30-second limit as waitFor.
        while (!target.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(target.exists());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Calls the cancel listener directly, as pressing Back on the dialog would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        // waitFor now idles the looper, letting the cancel's result be delivered.
        TestData.waitFor(() -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(target.exists());
        // After cancelling, the row is back to 0, not shown as downloaded.
        assertEquals(0, downloads.modelItems[0].getValue());
    }
}
