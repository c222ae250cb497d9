package com.telrafen.telrafen;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Shared set-up: a stored organization, song files on disk, and clicks on a view by its text. */
final class TestData {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an organization whose first show is "Show" with the given song names. */
    static void logIn(String... songNames) {
        StringBuilder songs = new StringBuilder();
        for (String name : songNames) {
            songs.append(songs.length() == 0 ? "" : ",")
                    .append("{\"songName\":\"").append(name).append("\",\"songUrl\":\"http://localhost:1/x\"}");
        }
        SharedPrefsHelper.setOrganization(context(),
                "{\"organizationShows\":[{\"showName\":\"Show\",\"songs\":[" + songs + "]}]}");
    }

    static File addFiles(String... fileNames) throws IOException {
        File dir = NetworkHelper.getDirectory(context());
        for (String name : fileNames) {
            new File(dir, name).createNewFile();
        }
        return dir;
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
