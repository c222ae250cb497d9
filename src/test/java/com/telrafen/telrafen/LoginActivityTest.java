/*
 * Tests login against the server with the sample data: the sample code stores the code and the
 * server's organization and opens HomeScreen, while an unknown code stores nothing and shows the
 * server's message in a dialog.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.telrafen.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestData.startServer(TestData.SAMPLE_DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void sampleCodeStoresCodeAndOrganizationAndOpensHome() throws Exception {
        // logInOnServer waits until the organization is stored, so the checks below read the
        // finished result.
        LoginActivity login = TestData.logInOnServer();
        assertEquals(TestData.SAMPLE_CODE, SharedPrefsHelper.getLastRehearsalCode(login));
        GetShowResponse.Show show = NetworkHelper.getLastFetchedOrganization(login).organizationShows.get(0);
        assertEquals("Harbour Lights", show.showName);
        assertEquals(3, show.songs.size());
        // Opening HomeScreen also finishes the login screen.
        assertEquals(HomeScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unknownCodeShowsTheServersMessage() throws Exception {
        TestData.typeCodeAndLogIn("NOPE");
        // The dialog appears only after the response arrives, so the test waits for it before
        // reading it.
        TestData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Error", shadowOf(dialog).getTitle());
        // The expected message includes the typed code, as the server words it.
        assertEquals("The rehearsal code NOPE is not valid.", shadowOf(dialog).getMessage());
        // A failed login must leave no organization stored.
        assertTrue(SharedPrefsHelper.getOrganization(TestData.context()).isEmpty());
    }
}
