/*
 * Lazily loads one shared instance from JSON stored under the key "settings" in the app's
 * preferences. Each setter writes the whole object back before returning.
 */
package com.rensanex.www.systemservera;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Settings the service keeps across starts, stored as Gson JSON in the app's SharedPreferences.
 */
public class SettingsBean {
    private static final String PREFS_KEY = "settings";
    private static SettingsBean settingsBean = null;
    /**
     * Transient keeps Gson from writing or reading the preferences handle; it is set right after
     * parsing instead.
     */
    private transient SharedPreferences preferences;
    private ScreenBrightnessBean systemBrightness;

    public static synchronized SettingsBean getInstance(Context context) {
        if (settingsBean == null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // The default "{}" gives, on first run, an object whose systemBrightness is null.
            settingsBean = new Gson().fromJson(preferences.getString(PREFS_KEY, "{}"), SettingsBean.class);
            // Set after Gson parses the object, because Gson skips transient fields.
            settingsBean.preferences = preferences;
        }
        return settingsBean;
    }

    public ScreenBrightnessBean getSystemBrightness() {
        return systemBrightness;
    }

    public void setSystemBrightness(ScreenBrightnessBean systemBrightness) {
        this.systemBrightness = systemBrightness;
        // Serialises this whole object, so every persisted field is saved together. commit()
        // writes synchronously before returning.
        preferences.edit().putString(PREFS_KEY, new Gson().toJson(this)).commit();
    }
}
