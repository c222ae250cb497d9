/*
 * Declares the Retrofit endpoints that NetworkHelper builds against BuildConfig.API_URL. Each is a
 * form-encoded POST carrying the same seven identification headers, which NetworkHelper fills from
 * its constants and the stored device id, plus one form field. The rehearsal-code call returns a
 * GetShowResponse for login, and the two device-token calls register or unregister a Firebase
 * token, both answering with a TokenResponse.
 */
package com.telrafen.telrafen;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface Network {
    /**
     * The path has no leading slash, so Retrofit resolves it relative to the base URL's path.
     */
    @FormUrlEncoded
    @POST("rehearsal/legacy")
    Call<GetShowResponse> logInWithRehearsalCode(
            @Header("x-platform-id") String platformId,
            @Header("x-client-id") String clientId,
            @Header("x-device-id") String deviceId,
            @Header("x-device-type") String deviceType,
            @Header("x-device-desc") String deviceDesc,
            @Header("x-app-version") String appVersion,
            @Header("x-app-id") String appId,
            @Field("rehearsalCode") String rehearsalCode
    );


    /**
     * Add a new device token
     */
    @FormUrlEncoded
    @POST("deviceToken/add")
    Call<TokenResponse> sendFirebaseToken(
            @Header("x-platform-id") String platformId,
            @Header("x-client-id") String clientId,
            @Header("x-device-id") String deviceId,
            @Header("x-device-type") String deviceType,
            @Header("x-device-desc") String deviceDesc,
            @Header("x-app-version") String appVersion,
            @Header("x-app-id") String appId,
            @Field("deviceToken") String deviceToken
    );

    /**
     * Remove a device token
     */
    @FormUrlEncoded
    @POST("deviceToken/remove")
    Call<TokenResponse> removeFirebaseToken(
            @Header("x-platform-id") String platformId,
            @Header("x-client-id") String clientId,
            @Header("x-device-id") String deviceId,
            @Header("x-device-type") String deviceType,
            @Header("x-device-desc") String deviceDesc,
            @Header("x-app-version") String appVersion,
            @Header("x-app-id") String appId,
            @Field("deviceToken") String deviceToken
    );

}
