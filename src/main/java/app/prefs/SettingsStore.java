package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import fi.oblenex.service.common.Util;

/**
 * The library's persistent settings, kept in the shared preferences "oblenex.settings". Setting
 * a property to null removes it.
 */
public class SettingsStore {

    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences("oblenex.settings", Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance() {
        return new SettingsStore(Util.getContext());
    }

    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public String getProperty(String key) {
        return prefs.getString(key, null);
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
