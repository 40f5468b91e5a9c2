/*
 * Wraps one private SharedPreferences file holding string settings, and adds device helpers for
 * locale, screen size and a persistent device id. Callers create an instance per use, while every
 * instance reads and writes the same file. The push token, the generated id and a capped JSON log
 * are all stored as string settings through saveSetting, which commits synchronously.
 */
package com.briberia.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Prefs {

    public static final String BASE_URL = "https://www.cardgames.example/mobile/zsiros40/";
    public static final String UNIQUE_KEY_ID = "UNIQUE_KEY_ID";
    private static final String EXTERNAL_LOG_KEY = "externalLog";

    private final SharedPreferences prefs;
    private final Context context;

    /**
     * Returns a fresh wrapper each time; instances share state only through the preferences file.
     */
    public static Prefs getInstance(Context context) {
        return new Prefs(context);
    }

    public Prefs(Context ctx) {
        context = ctx;
        prefs = ctx.getSharedPreferences("zsiros_hetes", Context.MODE_PRIVATE);
    }

    /**
     * Writes the token and sets "androidGCMTokenChanged" to "true" only when it differs from the
     * stored one; a repeated identical token, or null when none was stored, changes nothing.
     */
    public void updateFCMRegistrationToken(String token) {
        String oldRegistrationToken = getSetting("androidGCMToken", null);

        if ( (oldRegistrationToken == null && token != null) ||
                (oldRegistrationToken != null && !oldRegistrationToken.equals(token))) {
            saveSetting("androidGCMToken", token);
            saveSetting("androidGCMTokenChanged", "true");
        }
    }


    /**
     * Formats as language_COUNTRY, e.g. "hu_HU"; a locale without a country gives a trailing
     * underscore such as "en_".
     */
    public static String getLocale() {
        Locale l = Locale.getDefault();

        try {
            String country = l.getCountry();
            String language = l.getLanguage();

            return language.toLowerCase() + "_" + country.toUpperCase();
        } catch (Exception ex) {
            Log.d("briberia", "Error getting locale", ex);
        }

        return null;
    }



    /**
     * Android R and later read the display from the activity itself; older versions go through the
     * window manager's default display.
     */
    public static Point getScreenResolution(Activity activity) {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        Point deviceSize = new Point();
        display.getSize(deviceSize);

        return deviceSize;
    }

    /**
     * Generates and saves the id on first use, or when the stored value is empty, so later calls
     * return the same value.
     */
    public String getUniqueId() {
        String username = prefs.getString(UNIQUE_KEY_ID, null);
        if (TextUtils.isEmpty(username)) {
            username = generateUniqueId();
            saveSetting(UNIQUE_KEY_ID, username);
        }

        return username;
    }

    /**
     * Keeps a rolling JSON array of at most 100 entries under "externalLog", each with level,
     * message and epoch-millisecond timestamp; any parse or save error is logged and the entry is
     * dropped.
     */
    public void addLog(int level, String message) {
        try {
            String externalLogStr = getSetting(EXTERNAL_LOG_KEY, null);
            JSONArray externalLog;

            if (externalLogStr == null || externalLogStr.isEmpty()) {
                externalLog = new JSONArray();
            } else {
                externalLog = new JSONArray(externalLogStr);
            }

            // Trims from the front until there is room for one more item, so the oldest entries go
            // first and the array never exceeds 100 after the append.
            while (externalLog.length() >= 100) {
                externalLog.remove(0);
            }

            JSONObject logItem = new JSONObject();
            logItem.put("level", level);
            logItem.put("log", message);
            logItem.put("timestamp", System.currentTimeMillis());

            externalLog.put(logItem);
            saveSetting(EXTERNAL_LOG_KEY, externalLog.toString());
        } catch (Exception ex) {
            Log.e("briberia", "Error saving external log", ex);
        }

    }


    public String getSetting(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    /**
     * commit writes to storage before returning, so this blocks the calling thread.
     */
    public void saveSetting(String name, String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(name, value);
        prefsEditor.commit();
    }

    @SuppressLint("HardwareIds")
    private String generateUniqueId() {
        String mostUniqueStr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seasoningStr = Build.SERIAL;

        StringBuilder builder = new StringBuilder();

        // An empty secure id, or the literal "android_id", is replaced by a random UUID.
        if (TextUtils.isEmpty(mostUniqueStr) || "android_id".equalsIgnoreCase(mostUniqueStr)) {
            mostUniqueStr = UUID.randomUUID().toString();
        }

        builder.append(mostUniqueStr);

        if (!TextUtils.isEmpty(seasoningStr)) {
            builder.append("_").append(seasoningStr);
        }

        String rawUsername = builder.toString();
        if (TextUtils.isEmpty(rawUsername)) {
            rawUsername = UUID.randomUUID().toString();
        }

        // Every non-word character becomes an underscore, so a UUID's hyphens turn into
        // underscores.
        String username = rawUsername.replaceAll("[^\\w]", "_");
        Log.d("briberia", "generated username " + username);

        return username;
    }
}
