/*
 * Holds the process-wide application object and one default SharedPreferences store used for the
 * speedometer's settings. onCreate publishes the instance for getInstance and opens the
 * preferences, so getInstance and every savePref and getPref call depend on onCreate having run.
 * Java overload resolution picks the typed setter or getter from the value's type. A key should be
 * read back with the same type it was written with, since SharedPreferences throws
 * ClassCastException on a mismatch.
 */
package fr.melsanix.app.floatingspeedometer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class SpeedometerApplication extends Application {
    private static final String TAG_SIZE = "SIZE";
    private static final int DEFAULT_SIZE = 100;
    private static SpeedometerApplication app;
    private SharedPreferences preferences;

    public static SpeedometerApplication getInstance()
    {
        return app;
    }

    @Override
    public void onLowMemory() {
        Toast.makeText(this, "LOW MEMORY", Toast.LENGTH_LONG).show();
        Log.e("STOPWATCH", "### ON LOW MEMORY CALLED !!!!!!");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e("STOPWATCH", "### ON TRIM MEMORY CALLED !!!!!!"+ level);
        super.onTrimMemory(level);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("APPLICATION", " >>>>> Create main App");
        app = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void savePref(String tag, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(tag, value);
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // following getPref already sees the new value.
        editor.apply();
    }

    public void savePref(String tag, String value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(tag, value);
        editor.apply();
    }


    public void savePref(String tag, Long value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(tag, value);
        editor.apply();
    }

    public void savePref(String tag, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(tag, value);
        editor.apply();
    }

    public long getPref(String tag, Long value)
    {
        return preferences.getLong(tag, value);
    }
    public int getPref(String tag, int value)
    {
        return preferences.getInt(tag, value);
    }

    public boolean getPref(String tag, boolean value)
    {
        return preferences.getBoolean(tag, value);
    }

    public String getPref(String tag, String value)
    {
        return preferences.getString(tag, value);
    }

    /**
     * Returns 100 until setSize has stored a value; Speedometer.setSize only stores values of 100
     * or more.
     */
    public int getSize()
    {
        return getPref(TAG_SIZE, DEFAULT_SIZE);
    }

    public void setSize(int value)
    {
        savePref(TAG_SIZE, value);
    }
}
