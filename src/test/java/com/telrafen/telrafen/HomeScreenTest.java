/*
 * Tests the home screen: sending a logged-out user to login, the version text and the buttons to
 * downloads and shows, the privacy link with and without a browser, sending the messaging token to
 * the server and removing it on logout, and the required-update check. The server serves a fresh
 * temporary folder, so the only file there is the versions file a test writes. Tokens are read
 * back from the server by the device id stored in preferences.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.telrafen.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static Path serverData;
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // One folder for the class; each call to opensUpdateScreenFor overwrites the versions file
        // in it.
        serverData = Files.createTempDirectory("versions");
        server = TestData.startServer(serverData);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        // No organization is stored here, so the screen is expected to start LoginActivity and
        // finish itself.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void showsVersionAndOpensDownloadsAndShows() {
        TestData.logIn("One");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // The first started activity is the permission request, identified by its action, and
        // taking it off the queue lets the navigation checks read the later intents.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        // The expected text ties this test to the build's version name and version code.
        assertEquals("Version: 1.6.6 (14)", ((TextView) home.findViewById(R.id.versionTextView)).getText());

        TestData.click(home, "Downloads");
        assertEquals(DownloadSongs.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        TestData.click(home, "Shows");
        assertEquals(SongListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyPolicyOpensBrowserOrToastsWithoutOne() {
        TestData.logIn("One");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Clears everything started during set-up, so a null next activity below means the click
        // itself started nothing.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        // With no activity able to view an https link, nothing starts and the browser-not-found
        // toast appears instead.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.browser_not_found_error), ShadowToast.getTextOfLatestToast());

        // An activity with a VIEW filter for https is registered; the filter needs
        // CATEGORY_DEFAULT, because intents sent through startActivity carry that category when
        // matched.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, filter);
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app-vendor.example/app-privacy-policy/", opened.getDataString());
    }

    @Test
    public void tokenIsSentAtStartAndRemovedAtLogout() throws Exception {
        TestData.logIn("One");
        // Grants the notification permission before the screen is created, so it starts with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The device id stored in preferences is the key the server keeps the token under.
        String deviceId = SharedPrefsHelper.getUUID(home);
        TestData.waitFor(() -> server.tokenOf(deviceId) != null);
        // The token the screen holds must be the one the server received; FirebaseMessaging hands
        // out one token per process.
        assertEquals(home.firebaseToken, server.tokenOf(deviceId));

        TestData.click(home, "Log out");
        // Logging out must make the server forget the token; after that the stored organization is
        // empty and LoginActivity is started.
        TestData.waitFor(() -> server.tokenOf(deviceId) == null);
        assertTrue(SharedPrefsHelper.getOrganization(home).isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts a logged-in HomeScreen against a required version and reports whether it asked to update. */
    private static boolean opensUpdateScreenFor(String version) throws Exception {
        // Writes a versions entry under the app's id marking the given version as required,
        // replacing any earlier file.
        Files.writeString(serverData.resolve("AndroidVersions.json"),
                "{\"com.telrafen.telrafen\":{\"version\":\"" + version + "\",\"required\":true}}");
        TestData.logIn("One");
        // Any request on this queue that finishes sets the flag, so waitFor ends once the first
        // one, normally the version check, is done.
        AtomicBoolean checked = new AtomicBoolean();
        RequestQueue queue = NetworkRestSingleton.getInstance(TestData.context()).getRequestQueue();
        // The listener is added before the screen is created, so no finishing request is missed.
        queue.addRequestFinishedListener(request -> checked.set(true));
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        TestData.waitFor(checked::get);
        // Drains every started intent, since the permission request and others may come first;
        // implicit intents have a null component and are skipped.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(AppUpdateActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void updateCheckOpensUpdateScreenOnlyForANewerRequiredVersion() throws Exception {
        // 1.7 is newer than the running 1.6.6 and must open the update screen; an equal version
        // must not. Each call logs in again and builds a new HomeScreen.
        assertTrue(opensUpdateScreenFor("1.7"));
        assertFalse(opensUpdateScreenFor("1.6.6"));
    }
}
