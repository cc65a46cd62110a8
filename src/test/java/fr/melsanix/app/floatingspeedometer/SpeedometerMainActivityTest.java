/*
 * Covers the activity's start-up paths: both permissions already present, location asked then
 * granted, location refused, and overlay permission fetched from the settings screen. Each path is
 * judged by what the shadow application records: a started, bound or missing service, a toast and
 * the finishing state. Only the first test registers the real service, so the others observe the
 * start request alone.
 */
package fr.melsanix.app.floatingspeedometer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerMainActivityTest {
    private final SpeedometerApplication app = (SpeedometerApplication) RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);

    private SpeedometerMainActivity launch() {
        // setup() runs create, start and resume before the test reads what the activity did.
        return Robolectric.buildActivity(SpeedometerMainActivity.class).setup().get();
    }

    @Test
    public void startBindsTheServiceSendsSizeThenStartAndFinishes() {
        system.grantPermissions(ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        FloatingSpeedometerRun.registerService(app);
        ActivityController<SpeedometerMainActivity> launched = Robolectric.buildActivity(SpeedometerMainActivity.class);
        // size is set before setup so that the value reaches the service through message 8, where
        // it is stored and read back through app.getSize().
        launched.get().size = 300;
        SpeedometerMainActivity activity = launched.setup().get();
        // Idling delivers the bind and messages 8 and 7.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SpeedometerService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        assertEquals(1, system.getBoundServiceConnections().size());
        // 300 is above the lower bound of 100, so it is stored unchanged.
        assertEquals(300, app.getSize());
        assertNotNull(FloatingSpeedometerRun.floatingView(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationIsAskedAndAGrantStartsTheService() {
        // Overlay drawing is already allowed, so only the location prompt is pending.
        ShadowSettings.setCanDrawOverlays(true);
        SpeedometerMainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SpeedometerMainActivity.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Nothing starts while the prompt is unanswered.
        assertNull(system.getNextStartedService());

        // The grant is recorded before the callback, so any check the activity makes then sees it.
        system.grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(system.getNextStartedService());
    }

    @Test
    public void refusedLocationToastsAndFinishes() {
        SpeedometerMainActivity activity = launch();
        activity.onRequestPermissionsResult(SpeedometerMainActivity.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});

        // A refusal shows location_permission_refused, finishes the activity and starts nothing.
        assertEquals(app.getString(R.string.location_permission_refused), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(system.getNextStartedService());
    }

    @Test
    public void overlaySettingsAreOpenedAndComingBackStartsTheService() {
        system.grantPermissions(ACCESS_FINE_LOCATION);
        SpeedometerMainActivity activity = launch();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The settings intent names this package, so the screen opens for this app.
        assertEquals("package:fr.melsanix.app.floatingspeedometer", settings.intent.getDataString());
        assertEquals(1234, settings.requestCode);
        assertNull(system.getNextStartedService());

        // Allowed before the result comes back, so the activity's return path finds the permission
        // and starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNotNull(system.getNextStartedService());
    }
}
