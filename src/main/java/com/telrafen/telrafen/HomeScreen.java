/*
 * Acts as the main menu after login: on creation it sets up the device id, the notification
 * channel and permission, an edge-to-edge layout, the version and privacy-policy labels, and an
 * app-update check, and it sends the user to LoginActivity when no organization is stored. A
 * granted notification permission leads to fetchFCMToken, which stores the Firebase token in
 * firebaseToken and registers it with the server through NetworkHelper; logoutTouched later asks
 * the server to remove that same token. The update check goes through the shared Volley queue, and
 * its JSON reply is compared part by part with the installed version. The button handlers open the
 * downloads and song-list screens.
 */
package com.telrafen.telrafen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity {

    private static final String PRIVACY_POLICY_URL_MTI = "https://www.shows-partner.example/privacy-policy/";
    private static final String PRIVACY_POLICY_URL_MTPIT = "https://app-vendor.example/app-privacy-policy/";
    private static final String TAG = "HomeScreen";
    /**
     * Stays empty until a token fetch succeeds, so a logout before that point asks the server to
     * remove an empty token.
     */
    String firebaseToken = "";

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires; a grant leads straight to fetching the token, while a
     * denial only logs.
     */
    ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    fetchFCMToken();
                } else {
                    Log.d(TAG, getString(R.string.notification_permission_denied));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // Must run before askNotificationPermission, because an already granted permission fetches
        // the token at once and sendFirebaseToken sends the device id set here in its headers.
        NetworkHelper.init(getApplicationContext());
        createNotificationChannel();
        askNotificationPermission();

        // Lets Firebase Messaging create and refresh its token on its own.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Make the app content to not be under the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Transparent bars let the content drawn behind them show through, now that decor fitting
        // is turned off above.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Make the status bar to have dark icons
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        // The navigation bar gets dark buttons as well, matching the light status bar setting.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
        // And finally add window insets
        View rootView = findViewById(android.R.id.content).getRootView();
        ViewGroup contentView = rootView.findViewById(android.R.id.content);
        // Child 0 of the content frame is the root of activity_home_screen; padding it by the bar
        // sizes keeps the buttons out from under the bars, and returning CONSUMED stops the insets
        // from reaching its children, so they are not padded a second time.
        ViewCompat.setOnApplyWindowInsetsListener(contentView.getChildAt(0), (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets as padding to the view. Here we're setting all of the
            // dimensions, but apply as appropriate to your layout
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // A null organization means no stored login; finish() does not end this method, so the
        // labels below are still set up before the activity closes.
        if (NetworkHelper.getLastFetchedOrganization(this) == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }

        @SuppressLint("SetTextI18n")
        TextView appVersionTextView = findViewById(R.id.versionTextView);
        // Splitting on "-" turns "1.6.6-telrafen" into "1.6.6", shown as "Version: 1.6.6 (14)".
        String version = BuildConfig.VERSION_NAME.split("-")[0];
        appVersionTextView.setText("Version: " + version + " (" + BuildConfig.VERSION_CODE + ")");

        // Display the privacy policy url
        setPrivacyPolicyAction();

        // Check for app update
        checkForAppUpdate();
    }

    private void setPrivacyPolicyAction() {
        // The flavor "mtpit" is not "mti", so the MTPIT URL is used.
        String privacyPolicyURL = getPrivacyPolicyURL(BuildConfig.FLAVOR);

        TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A tap opens the chosen URL in any app that handles ACTION_VIEW; when none is installed,
        // a short toast is shown instead.
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyPolicyURL));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.browser_not_found_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static String getPrivacyPolicyURL(String appKey) {
        // Only the exact flavor string "mti" selects the first URL; every other flavor falls
        // through to the second.
        return appKey.equals("mti") ? PRIVACY_POLICY_URL_MTI : PRIVACY_POLICY_URL_MTPIT;
    }

    public void downloadsBtnTouched(View v) {
        Intent intent = new Intent(this, DownloadSongs.class);
        startActivity(intent);
    }

    public void showsBtnTouched(View v) {
        Intent intent = new Intent(this, SongListActivity.class);
        startActivity(intent);
    }

    public void logoutTouched(View v) {
        // Clears the stored organization, then asks the server to drop the current token before
        // returning to the login screen.
        SharedPrefsHelper.setOrganization(this, null);
        removeRegistrationToServer(firebaseToken);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the back stack and removes
        // the activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void checkForAppUpdate() {
        // The error listener is empty, so a failed check shows nothing and the home screen stays
        // usable.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, BuildConfig.VERSIONS_URL,
                null, this::handleAppUpdateResponse, error -> {
        });

        // Tagging with the application id lets cancelPendingRequests cancel this request by that
        // same tag.
        NetworkRestSingleton.getInstance(getApplicationContext()).addToRequestQueue(request, BuildConfig.APPLICATION_ID);
    }

    /**
     * Expects {"com.telrafen.telrafen": {"version": "x.y.z", "required": bool}}. A missing key or
     * a non-numeric part throws, is swallowed, and no update screen appears.
     */
    private void handleAppUpdateResponse(JSONObject response) {
        try {
            JSONObject appObject = response.getJSONObject(BuildConfig.APPLICATION_ID);
            String playStoreAppVersion = appObject.getString("version");
            boolean updateRequired = appObject.getBoolean("required");

            // Removing everything but digits and dots turns "1.6.6-telrafen" into "1.6.6".
            String currentVersion = BuildConfig.VERSION_NAME.replaceAll("[^\\d.]", "");
            ArrayList<String> currentVersionNumbers = new ArrayList<>(Arrays.asList(currentVersion.split("\\.")));
            ArrayList<String> newVersionNumbers = new ArrayList<>(Arrays.asList(playStoreAppVersion.split("\\.")));
            // Both lists are padded with "0" to the same length so the loop can index either one;
            // for example, installed "2.4" against server "2.4.1" becomes [2,4,0] against [2,4,1].
            int iterationCount = Math.max(currentVersionNumbers.size(), newVersionNumbers.size());
            while(currentVersionNumbers.size() < iterationCount) {
                currentVersionNumbers.add("0");
            }
            while(newVersionNumbers.size() < iterationCount) {
                newVersionNumbers.add("0");
            }
            // The first differing part decides the result. In the example above, index 2 has 0 <
            // 1, so AppUpdateActivity opens only if required is true. Installed "2.10" against
            // "2.9" stops at index 1 because 10 > 9; numeric parsing rather than string order
            // keeps the newer build from being flagged. Equal versions run through every part and
            // do nothing.
            for (int index = 0; index < currentVersionNumbers.size(); index++) {
                if (Integer.parseInt(currentVersionNumbers.get(index)) < Integer.parseInt(newVersionNumbers.get(index))) {
                    if(updateRequired) {
                        Intent intent = new Intent(this, AppUpdateActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task, so the update screen
                        // replaces this one and back cannot return to it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    break;
                } else if (Integer.parseInt(currentVersionNumbers.get(index)) > Integer.parseInt(newVersionNumbers.get(index))) {
                    // the installed version is already newer
                    break;
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Notification channels exist only from Android 8.0 (API 26), so older devices skip this step
     * and post without one.
     */
    private void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationApi.prepare();
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            // NotificationApi wraps the NotificationChannel constructor, which exists only from
            // API 26, inside this version check.
            NotificationChannel notificationChannel = NotificationApi.createChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.default_notification_channel_description));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Calling this again with an existing id does not create a duplicate channel, so it
            // can run on every onCreate.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Below Android 13, notifications need no runtime permission, so the token is fetched at once;
     * on 13 and up, the token is fetched only when the permission is already held or is granted
     * through the launcher.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                fetchFCMToken();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The system asks for a rationale after an earlier denial; the dialog's positive
                // button leads to the same launcher.
                showPermissionRationaleDialog();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            fetchFCMToken();
        }
    }

    private void showPermissionRationaleDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_dialog_title))
                .setMessage(getString(R.string.permission_dialog_message))
                .setPositiveButton(getString(R.string.permission_dialog_positive_btn), (dialogInterface, i) ->
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS))
                .setNegativeButton(getString(R.string.permission_dialog_negative_btn), (dialogInterface, i) ->
                        Log.d(TAG, getString(R.string.notification_permission_denied)))
                .create()
                .show();
    }

    private void fetchFCMToken() {
        // getToken runs asynchronously; a failure only logs and leaves firebaseToken as it was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        firebaseToken = task.getResult();
                        Log.d(TAG, "FCM Token received");
                        // Each successful fetch registers the token again, so the same token is
                        // sent on every onCreate while the permission is held.
                        sendRegistrationToServer(firebaseToken);
                    }
                });
    }

    private void sendRegistrationToServer(String token) {
        // The callback only logs the server's success flag; nothing else depends on the outcome.
        FutureAction<TokenResponse> futureAction = response -> Log.i(TAG, "Send " +
                "FirebaseToken Success: " + response.success);
        NetworkHelper.sendFirebaseToken(futureAction, token);
    }

    private void removeRegistrationToServer(String token) {
        FutureAction<TokenResponse> futureAction = response -> Log.i(TAG, "Remove " +
                "FirebaseToken Success: " + response.success);
        // This is sent after the organization was cleared, and the activity finishes right after,
        // so the result shows up only in the log.
        NetworkHelper.removeFirebaseToken(futureAction, token);
    }



}
