package com.telrafen.telrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrafen.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: a stored organization, song files on disk, clicks on a view by its text, and the
 * stand-in server with its sample data, where BuildConfig.API_URL points.
 */
final class TestData {
    static final Path SAMPLE_DATA = Paths.get("stubs/server/data");
    static final String SAMPLE_CODE = "LIGHTS2026";

    static StubServer startServer(Path data) throws IOException {
        StubServer server = new StubServer(URI.create(BuildConfig.API_URL).getPort(), data);
        server.start();
        return server;
    }

    /** Idles the main looper, where Retrofit, Volley and AsyncTask deliver, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static LoginActivity typeCodeAndLogIn(String code) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.rehearsalCodeEditText)).setText(code);
        click(login, "Log in");
        return login;
    }

    /** Logs in with the sample code through LoginActivity and waits for the stored organization. */
    static LoginActivity logInOnServer() throws InterruptedException {
        LoginActivity login = typeCodeAndLogIn(SAMPLE_CODE);
        waitFor(() -> !SharedPrefsHelper.getOrganization(context()).isEmpty());
        return login;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an organization whose first show is "Show" with the given song names. */
    static void logIn(String... songNames) {
        logInWithSongUrl("http://localhost:1/x", songNames);
    }

    /** As logIn, with songUrl for every song. */
    static void logInWithSongUrl(String songUrl, String... songNames) {
        StringBuilder songs = new StringBuilder();
        for (String name : songNames) {
            songs.append(songs.length() == 0 ? "" : ",")
                    .append("{\"songName\":\"").append(name).append("\",\"songUrl\":\"").append(songUrl).append("\"}");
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
