package com.telrafen.telrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit calls. Every header value is constant except the device UUID, which init
 * sets.
 */
public class NetworkHelper {

    private static final String PLATFORM_ID = "YOUR_PLATFORM_ID";
    private static final String CLIENT_ID = BuildConfig.CLIENT_ID;

    private static final String DEVICE_TYPE = "Android";
    private static final String DEVICE_DESCRIPTION = Build.MANUFACTURER + " " + Build.MODEL;
    private static final String APP_VERSION = BuildConfig.VERSION_NAME;
    private static final String APP_ID = BuildConfig.APPLICATION_ID;
    /**
     * Stays empty until init runs, so earlier calls send an empty x-device-id.
     */
    private static String DEVICE_UUID = "";

    public static void init(Context context) {
        // TODO: can we force this to be initialized by when it is expected i.e. in the activity's onCreate?
        DEVICE_UUID = getOrGenerateUUID(context);
    }

    /**
     * A new OkHttpClient and Retrofit are built per call. BASIC logs only the request and response
     * lines.
     */
    private static Network getNetwork() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        return retrofit.create(Network.class);
    }

    /**
     * The action runs exactly once, with the body on success and null otherwise. Callbacks arrive
     * on the main thread, and the error dialogs need the passed activity to still be alive.
     */
    static void logInWithRehearsalCode(FutureAction<GetShowResponse> action, String rehearsalCode, Activity activity) {
        Call<GetShowResponse> call = getNetwork()
                .logInWithRehearsalCode(PLATFORM_ID, CLIENT_ID, DEVICE_UUID, DEVICE_TYPE, DEVICE_DESCRIPTION,
                        APP_VERSION, APP_ID, rehearsalCode);
        call.enqueue(new Callback<GetShowResponse>() {
            @Override
            public void onResponse(Call<GetShowResponse> call, Response<GetShowResponse> response) {
                if (response == null) {
                    // without a network response, we have no information on how to handle this
                    Log.e("NetworkHelper", "error logging in");
                    action.run(null);
                    return;
                }

                // The body is null for non-2xx responses, which are handled below.
                if (response.body() != null) {
                    action.run(response.body());
                    return;
                }

                // the null response should have coughed up an error body from the server
                // the error body MAY be useful for showing to the user so we will display it
                String message = "An unexpected error occurred.";
                try {
                    Gson gson = new Gson();
                    // With no error body, unparsable JSON, or an exception, the default message is
                    // kept. Parsed JSON without "message" leaves the message null.
                    GetShowResponse responseError = gson.fromJson(response.errorBody().string(), GetShowResponse.class);
                    message = responseError.message;
                } catch (Exception ignored) {
                    // defaults
                }

                new AlertDialog.Builder(activity)
                        .setTitle("Login Error")
                        .setMessage(message)
                        .setNegativeButton(android.R.string.ok, (dialog, whichButton) -> {
                            // do nothing
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                action.run(null);
            }

            @Override
            public void onFailure(Call<GetShowResponse> call, Throwable t) {
                // Reached on I/O errors, where no HTTP response exists.
                String message = "Please check your internet connection and try again.";
                new AlertDialog.Builder(activity)
                        .setTitle("Login Error")
                        .setMessage(message)
                        .setNegativeButton(android.R.string.ok, (dialog, whichButton) -> {
                            // do nothing
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                action.run(null);
            }
        });
    }

    /*
    Device token management calls:
     */

    public static void sendFirebaseToken(FutureAction<TokenResponse> action, String deviceToken) {
        // Unlike login, the action is not run for an error body or a network failure. Those only
        // log.
        Call<TokenResponse> sendTokenInstance = getNetwork().sendFirebaseToken(PLATFORM_ID, CLIENT_ID,
                DEVICE_UUID, DEVICE_TYPE, DEVICE_DESCRIPTION, APP_VERSION, APP_ID, deviceToken);
        sendTokenInstance.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                if (response == null) {
                    // without a network response, we have no information on how to handle this
                    Log.e("NetworkHelper", "error sending Token");
                    action.run(null);
                    return;
                }

                if (response.body() != null) {
                    action.run(response.body());
                    return;
                }

                // the null response should have coughed up an error body from the server
                // the error body MAY be useful, so we will log it
                try {
                    Gson gson = new Gson();
                    TokenResponse responseError = gson.fromJson(response.errorBody().string(), TokenResponse.class);
                    Log.e("NetworkHelper", responseError.message);
                } catch (Exception ignored) {
                    // defaults
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("NetworkHelper", t.getMessage() != null ? t.getMessage() : "Unknown error");
            }
        });
    }

    public static void removeFirebaseToken(FutureAction<TokenResponse> action, String deviceToken) {
        // Same contract as sendFirebaseToken.
        Call<TokenResponse> removeTokenInstance = getNetwork().removeFirebaseToken(PLATFORM_ID, CLIENT_ID,
                DEVICE_UUID, DEVICE_TYPE, DEVICE_DESCRIPTION, APP_VERSION, APP_ID, deviceToken);
        removeTokenInstance.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                if (response == null) {
                    // without a network response, we have no information on how to handle this
                    Log.e("NetworkHelper", "error removing Token");
                    action.run(null);
                    return;
                }

                if (response.body() != null) {
                    action.run(response.body());
                    return;
                }

                // the null response should have coughed up an error body from the server
                // the error body MAY be useful, so we will log it
                try {
                    Gson gson = new Gson();
                    TokenResponse responseError = gson.fromJson(response.errorBody().string(), TokenResponse.class);
                    Log.e("NetworkHelper", responseError.message);
                } catch (Exception ignored) {
                    // defaults
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.e("NetworkHelper", t.getMessage() != null ? t.getMessage() : "Unknown error");
            }
        });
    }

    static GetShowResponse.Organization getLastFetchedOrganization(Context context) {
        // reads the org json string from shared preferences
        // if empty, return null
        // if not empty, deserialize to org and return

        String rawOrgJsonString = SharedPrefsHelper.getOrganization(context);
        // An empty stored string means logged out. Malformed JSON throws to the caller.
        if (rawOrgJsonString.isEmpty()) return null;

        Gson gson = new Gson();
        return gson.fromJson(rawOrgJsonString, GetShowResponse.Organization.class);
    }

    /**
     * Returns the path even when mkdirs fails, so callers may get a directory that does not exist.
     * This app-specific external folder needs no storage permission.
     */
    static File getDirectory(Context context) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "TelraFen");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("NetworkHelper", "failed to create directory");
            }
        }
        return dir;
    }

    /**
     * Generated once and persisted, so the same x-device-id is sent across launches until the
     * preferences are cleared.
     */
    private static String getOrGenerateUUID(Context context) {
        String uuid = SharedPrefsHelper.getUUID(context);
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SharedPrefsHelper.setUUID(context, uuid);
        }
        return uuid;
    }

}
