/*
 * Gives typed read and write access to the app's default SharedPreferences and stores objects as
 * JSON strings through Gson. When a key holds a value of another type, the typed fetch methods
 * parse it as JSON via fetchData and then replace it with a native entry, so later reads succeed
 * directly. Every write commits synchronously.
 */
package io.zalderel.droid.beacon.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.zalderel.droid.beacon.base.util.Utils;

public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";

    private SharedPreferences manager;

    public PreferenceHelper(Context context) {
        manager = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean fetchBoolean(String key, boolean defaultValue) {
        try {
            return manager.getBoolean(key, defaultValue);
        } catch (Exception e) {
            // Reached when the stored value is not a boolean, for example the String "true"
            // written by saveData: getBoolean throws, Gson parses the string to true, and the key
            // is deleted and rewritten as a boolean. If nothing parses, the default is stored
            // instead.
            Boolean value = fetchData(key, Boolean.class);
            deletePreference(key);
            saveBoolean(key, value != null ? value : defaultValue);
            return value != null ? value : defaultValue;
        }
    }

    public void saveBoolean(String key, boolean value) {
        manager.edit().putBoolean(key, value).commit();
    }

    public int fetchInteger(String key, int defaultValue) {
        try {
            return manager.getInt(key, defaultValue);
        } catch (Exception e) {
            Integer value = fetchData(key, Integer.class);
            deletePreference(key);
            saveInteger(key, value != null ? value : defaultValue);
            return value != null ? value : defaultValue;
        }
    }

    public void saveInteger(String key, int value) {
        manager.edit().putInt(key, value).commit();
    }

    public long fetchLong(String key, long defaultValue) {
        try {
            return manager.getLong(key, defaultValue);
        } catch (Exception e) {
            Long value = fetchData(key, Long.class);
            deletePreference(key);
            saveLong(key, value != null ? value : defaultValue);
            return value != null ? value : defaultValue;
        }
    }

    public void saveLong(String key, long value) {
        manager.edit().putLong(key, value).commit();
    }

    public <T> T fetchData(String key, Class<T> clazz) {
        try {
            // getString also throws when the key holds a non-String; the catch turns that into
            // null, as it does for a missing key or unparseable JSON.
            String data = manager.getString(key, null);
            if (data != null) {
                return Utils.gson().fromJson(data, clazz);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void saveData(String key, Object data) {
        SharedPreferences.Editor editor = manager.edit();
        try {
            // A null data value puts null, which SharedPreferences treats as removing the key; if
            // Gson throws, the commit in finally still runs with no change for this key.
            editor.putString(key, data != null ? Utils.gson().toJson(data) : null);
        } catch (Exception e) {
        } finally {
            editor.commit();
        }
    }

    public void reset() {
        // Clears every key in the default preferences file, not only the keys this class wrote.
        manager.edit().clear().commit();
    }

    public void deletePreference(String key) {
        manager.edit().remove(key).commit();
    }
}
