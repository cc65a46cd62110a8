/*
 * Checks SpeedometerApplication's preference helpers and memory callbacks. Each getPref/savePref
 * overload round-trips through the default SharedPreferences, and the low-memory and trim calls
 * produce a toast and a log entry.
 */
package fr.melsanix.app.floatingspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerApplicationTest {
    /**
     * The Robolectric application is the app's own class, so the cast and getInstance refer to one
     * object.
     */
    private final SpeedometerApplication app = (SpeedometerApplication) RuntimeEnvironment.getApplication();

    @Test
    public void preferencesOfEachTypeGoToTheDefaultStore() {
        assertSame(app, SpeedometerApplication.getInstance());
        assertFalse(app.getPref("B", false));
        assertEquals("none", app.getPref("S", "none"));
        assertEquals(7L, app.getPref("L", 7L));
        assertEquals(3, app.getPref("I", 3));

        app.savePref("B", true);
        app.savePref("S", "text");
        // 1L << 40 is beyond int range, so a store that truncated to int would fail the check
        // below.
        app.savePref("L", 1L << 40);
        app.savePref("I", 42);
        assertTrue(app.getPref("B", false));
        assertEquals("text", app.getPref("S", "none"));
        assertEquals(1L << 40, app.getPref("L", 7L));
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(app);
        // Reading straight from the default store shows that savePref writes there.
        assertEquals(42, store.getInt("I", 0));
    }

    @Test
    public void memoryWarningsToastAndLog() {
        app.onLowMemory();
        assertEquals("LOW MEMORY", ShadowToast.getTextOfLatestToast());

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The trim level is appended to the message; TRIM_MEMORY_RUNNING_LOW is 10.
        assertTrue(ShadowLog.getLogsForTag("STOPWATCH").get(1).msg.endsWith("TRIM MEMORY CALLED !!!!!!10"));
    }
}
