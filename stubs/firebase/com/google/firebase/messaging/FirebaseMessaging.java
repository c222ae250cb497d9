// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a real token needs Google Play
// services on the device and Google's servers, neither of which exists here. It keeps the members
// that HomeScreen calls and hands out a token made once per process at run time.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Nothing to start here: the token already exists once the instance does. */
    public void setAutoInitEnabled(boolean enable) {
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
