package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void loggedOutUserIsSentToLogin() {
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
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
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
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.browser_not_found_error), ShadowToast.getTextOfLatestToast());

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
}
