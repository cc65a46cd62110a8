/*
 * Exercises SpeedometerService as the activity drives it. Before each test, location and overlay
 * are granted, the real service is registered, and the activity is launched so it binds and the
 * overlay appears. Tests then feed fixes through FloatingSpeedometerRun.fix and read the floating
 * view, the foreground notification and the shadow managers.
 */
package fr.melsanix.app.floatingspeedometer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The service as the activity starts it: permissions given, the real service bound. */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerServiceTest {
    private final SpeedometerApplication app = (SpeedometerApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<SpeedometerService> service;
    private View floating;

    @Before
    public void start() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        service = FloatingSpeedometerRun.registerService(app);
        Robolectric.buildActivity(SpeedometerMainActivity.class).setup();
        // Idling delivers the bind and messages 8 and 7, so the view exists before floatingView
        // searches for it.
        shadowOf(Looper.getMainLooper()).idle();
        floating = FloatingSpeedometerRun.floatingView(app);
    }

    private String shown() {
        return ((TextView) floating.findViewById(R.id.tv_current_speed_light)).getText().toString();
    }

    @Test
    public void floatsOverOtherAppsAndShowsEachFixInKmh() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        // Holds on SDK O and up, where the service picks TYPE_APPLICATION_OVERLAY.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // Before any fix speed is -1, shown as "--" joined directly to the unit.
        assertEquals("--km/h", shown());

        // 36 km/h goes out as 10 m/s and comes back as 36.
        FloatingSpeedometerRun.fix(app, 36);
        assertEquals("36km/h", shown());

        // A fix without a speed resets the display rather than keeping 36.
        FloatingSpeedometerRun.fix(app, -1);
        assertEquals("--km/h", shown());
    }

    @Test
    public void tapOnTheMaxPlateSwitchesToTheUsStyle() {
        FloatingSpeedometerRun.fix(app, 50);
        ImageView bitmapView = floating.findViewById(R.id.iv_bmp);
        // The digital style draws text, so iv_bmp holds no image.
        assertNull(bitmapView.getDrawable());

        floating.findViewById(R.id.iv_max).performClick();
        // The tap swaps the text container for the bitmap container and draws the plate image.
        assertEquals(View.GONE, floating.findViewById(R.id.speed_light_on).getVisibility());
        assertEquals(View.VISIBLE, floating.findViewById(R.id.speed_bitmap_on).getVisibility());
        assertNotNull(bitmapView.getDrawable());
    }

    @Test
    public void oneQuietNotificationIsReplacedWithTheSpeed() {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The channel is taken from the foreground notification itself, so the check follows
        // whatever channel NotificationHelper used.
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel(channel).getImportance());

        FloatingSpeedometerRun.fix(app, 36);
        FloatingSpeedometerRun.fix(app, 72);
        // Both fixes update the one notification id instead of posting new ones, and the text
        // holds the latest speed.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("72 km/h", FloatingSpeedometerRun.notificationText(app));
    }

    @Test
    public void notificationActionsDoNotPileUp() {
        NotificationHelper helper = new NotificationHelper(app, 9);
        helper.prepareNotification();
        // Even with an action added on the builder and two setContent calls, the notification
        // posted under id 9 ends up with no actions.
        helper.getBuilder().addAction(R.drawable.notif_ico, "stop", null);
        helper.setContent("title", "1 km/h");
        helper.setContent("title", "2 km/h");

        Notification posted = shadowOf(notifications).getNotification(9);
        assertNull(posted.actions);
    }

    @Test
    public void tapOnTheNotificationStopsEverything() {
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent is the ACTION_STOP start. The service answers with message 3, after
        // which the activity stops and unbinds it.
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SpeedometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // destroy() runs onDestroy, which removes the view, the GPS listener and the notification.
        service.destroy();
        assertNull(FloatingSpeedometerRun.floatingView(app));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
