/*
 * Stores and reads three strings in the app's default SharedPreferences: the last access code, the
 * organization and a UUID. Each getter falls back to an empty string when its key was never
 * written.
 */
package com.telrafen.telrafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SharedPrefsHelper {
    /**
     * These key strings are what get persisted, so renaming one loses values saved under the old
     * key.
     */
    private static final String LAST_ACCESS_CODE = "lastAccessCode";
    private static final String ORGANIZATION = "organization";
    private static final String UUID = "UUID";

    private static SharedPreferences getPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static String getLastRehearsalCode(Context context)
    {
        return getPreferences(context).getString(LAST_ACCESS_CODE, "");
    }

    static void setLastRehearsalCode(Context context, String rehearsalCode)
    {
        // apply() writes to disk in the background, but getters see the new value at once.
        getPreferences(context).edit().putString(LAST_ACCESS_CODE, rehearsalCode).apply();
    }

    static String getOrganization(Context context)
    {
        return getPreferences(context).getString(ORGANIZATION, "");
    }

    static void setOrganization(Context context, String organization)
    {
        getPreferences(context).edit().putString(ORGANIZATION, organization).apply();
    }

    static String getUUID(Context context)
    {
        return getPreferences(context).getString(UUID, "");
    }

    static void setUUID(Context context, String uuid)
    {
        getPreferences(context).edit().putString(UUID, uuid).apply();
    }

}
