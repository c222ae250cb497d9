/*
 * Checks that the update screen's "Update" button starts a view intent for the app's store page,
 * whose link ends in the application id and so must match this build's BuildConfig.APPLICATION_ID.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {

    @Test
    public void updateButtonOpensStorePage() {
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        TestData.click(update, "Update");
        // The shadow records the intent the activity asked to start without launching anything.
        Intent opened = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.telrafen.telrafen", opened.getDataString());
    }
}
