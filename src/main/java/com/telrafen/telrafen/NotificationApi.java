/*
 * Gathers calls to constructors that exist only from API 26, so callers must keep them behind
 * their own version checks.
 */
package com.telrafen.telrafen;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.os.Build;

// for accessing methods only available on sdk >= 26 / OREO
@TargetApi(Build.VERSION_CODES.O)
final class NotificationApi {

    private NotificationApi() {
    }

    /**
     * Empty body; calling it has no effect.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static void prepare() {

    }

    static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

}
