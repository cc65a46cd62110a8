/*
 * Drives the whole app end to end under Robolectric. The location prompt is answered from
 * -Dlocation, the overlay settings screen comes back allowed, and the real service is bound so
 * that its floating view appears. It then feeds fixes from -Dspeeds and reads the view and the
 * notification after each one. Finally it taps the max plate, then the notification, printing each
 * observation through say and saving the view as PNGs under target/. SpeedometerMainActivityTest
 * and SpeedometerServiceTest reuse its static helpers.
 */
package fr.melsanix.app.floatingspeedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: runs the app as a user would, with Robolectric as the host, and prints what the user
 * sees. It only does the system's part: answering the prompts, binding the real service,
 * delivering GPS fixes and taps. -Dspeeds=0,36,88 (km/h), -Dlocation=refuse.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingSpeedometerRun {

    /** What the system does on bindService: the activity gets the real service's binder. */
    static ServiceController<SpeedometerService> registerService(Application app) {
        // Registered before the activity launches, so the activity's bindService connects to this
        // created instance.
        Intent intent = new Intent(app, SpeedometerService.class);
        ServiceController<SpeedometerService> service =
                Robolectric.buildService(SpeedometerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SpeedometerService.class), service.get().onBind(intent));
        return service;
    }

    /** The floating speedometer among the windows on screen, or null. */
    static View floatingView(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only the speedometer layout contains speed_light_on, so that view picks the overlay
            // out from any other windows.
            if (view.findViewById(R.id.speed_light_on) != null) {
                return view;
            }
        }
        return null;
    }

    /** A GPS fix a second after the last, at this speed in km/h (in metres a second), or without one for -1. */
    static void fix(Context context, int kmh) {
        // Advancing the main looper's clock first spaces fixes to match the 1000 ms interval the
        // service requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        if (kmh >= 0) {
            // Example: 36 becomes 10 m/s, and the service multiplies it back by 3.6 to get 36. For
            // -1 no speed is set, so hasSpeed() is false and "--" is shown.
            location.setSpeed(kmh / 3.6f);
        }
        // Both clocks are filled in so that the fix is a complete Location.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the delivered callback and any queued work before the caller reads the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String notificationText(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification. get(0) throws if none exists, and valueOf prints a
        // missing text as "null".
        return String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void say(String line) {
        System.out.println("[speedometer] " + line);
    }

    private static void savePng(View view, String name) throws Exception {
        // UNSPECIFIED lets the view take its natural size. layout is needed so that getWidth and
        // getHeight are non-zero when the bitmap is sized.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing real pixels relies on the NATIVE graphics mode set on the class.
        view.draw(new Canvas(bitmap));
        // The target directory must already exist. PNG is lossless, so the quality value of 100 is
        // ignored.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("drawn: target/" + name);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SpeedometerService> service = registerService(app);

        ActivityController<SpeedometerMainActivity> launched = Robolectric.buildActivity(SpeedometerMainActivity.class).setup();
        SpeedometerMainActivity activity = launched.get();
        ShadowActivity screen = shadowOf(activity);
        // The activity asks for location first. The request is read back here and answered as the
        // system dialog would.
        String[] asked = screen.getLastRequestedPermission().requestedPermissions;
        boolean grant = !"refuse".equals(System.getProperty("location"));
        say("permission asked: " + Arrays.toString(asked) + " -> " + (grant ? "granted" : "refused"));
        if (grant) {
            // The grant is recorded before the result callback, so any check the activity makes
            // then sees it.
            shadowOf(app).grantPermissions(asked);
        }
        activity.onRequestPermissionsResult(SpeedometerMainActivity.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                asked, new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // On refusal only the toast and the finishing state are printed, and the run stops.
        if (!grant) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
            say("activity finishing: " + activity.isFinishing());
            return;
        }

        // With location granted, the activity has opened the overlay permission screen for a
        // result.
        Intent settings = screen.getNextStartedActivityForResult().intent;
        say("opened: " + settings.getAction() + " " + settings.getData() + " -> allowed");
        // The overlay grant is set before receiveResult, so the result arrives with the permission
        // in place.
        ShadowSettings.setCanDrawOverlays(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        // Idling delivers the bind and the messages to the service, which adds the floating view.
        shadowOf(Looper.getMainLooper()).idle();
        say("activity finishing: " + activity.isFinishing());
        // The activity is torn down, but the overlay belongs to the service and stays.
        launched.pause().stop().destroy();

        View floating = floatingView(app);
        say("floating view added over other apps: type " + ((WindowManager.LayoutParams) floating.getLayoutParams()).type);
        TextView text = floating.findViewById(R.id.tv_current_speed_light);
        say("floating view shows: " + text.getText());
        // Defaults to 0,36,88. Each entry is trimmed and parsed, so a non-number fails the run.
        for (String speed : System.getProperty("speeds", "0,36,88").split(",")) {
            fix(app, Integer.parseInt(speed.trim()));
            say("fix " + speed + " km/h: floating view shows " + text.getText() + ", notification: " + notificationText(app));
        }
        savePng(floating, "floating-digital.png");

        // Tapping the max plate switches the style. A visible bitmap container means the US style
        // is now shown.
        floating.findViewById(R.id.iv_max).performClick();
        boolean us = floating.findViewById(R.id.speed_bitmap_on).getVisibility() == View.VISIBLE;
        say("tap on the max plate: style " + (us ? "US (SPEED LIMIT plate)" : "digital"));
        savePng(floating, "floating-us.png");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent holds the ACTION_STOP intent built by the service, and delivering it
        // runs onStartCommand.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        service.withIntent(tapped).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        // The service is destroyed only if a stop was requested, as the system would do. destroy
        // runs onDestroy, which removes the view checked below.
        if (stopped != null) {
            service.destroy();
        }
        say("tap on the notification: service stopped " + (stopped != null)
                + ", floating view gone " + (floatingView(app) == null));
    }
}
