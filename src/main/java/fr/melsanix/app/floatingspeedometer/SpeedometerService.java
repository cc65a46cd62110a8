/*
 * Bound by the main activity through a Messenger. Message 8 records the activity's reply Messenger
 * and the size, and message 7 adds the overlay view, goes foreground with a notification and
 * subscribes to GPS. Each fix is converted to whole km/h, kept in speed and pushed both to the
 * view, through Speedometer, and to the notification text. A tap on the notification restarts the
 * service with ACTION_STOP, which onStartCommand answers through the stored reply Messenger.
 * onDestroy then removes the view, the GPS subscription and the notification.
 */
package fr.melsanix.app.floatingspeedometer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Floats the speedometer over other apps and shows the GPS speed, in km/h, until the user taps
 * its notification. SpeedometerMainActivity talks to it through messages 8 and 7 and gets 3 back.
 */
public class SpeedometerService extends Service implements LocationListener {
    /**
     * Marks the notification's start intent, so onStartCommand can tell a stop tap from a plain
     * start.
     */
    public static final String ACTION_STOP = "fr.melsanix.app.floatingspeedometer.STOP";
    private static final int NOTIF_ID = 1;
    private static final String UNIT = "km/h";

    /**
     * onBind hands out this Messenger's binder. Its handler is created with the service on the
     * main thread, so messages and view changes run there.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Set when message 8 arrives; message 3 on a stop tap is sent through it.
     */
    private Messenger replyTo;
    private Speedometer speedometer;
    private NotificationHelper notificationHelper;
    private WindowManager windowManager;
    private LocationManager locationManager;
    private View speedView;
    /**
     * Last speed in whole km/h. It stays -1 while no fix with a speed has arrived, and the view
     * shows that as "--".
     */
    private int speed = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SERVICE", "Create");
        speedometer = new Speedometer((SpeedometerApplication) getApplication());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same binder, so all clients send to one handler.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's intent: the activity is asked to stop and unbind this service
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            try {
                replyTo.send(Message.obtain(null, 3));
            } catch (RemoteException e) {
                Log.e("SERVICE", "Activity gone");
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request comes.
        return START_NOT_STICKY;
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // When 8 arrives before 7, the size is already in place when showSpeedometer first
            // renders.
            if (msg.what == 8) {
                replyTo = msg.replyTo;
                speedometer.setSize(msg.arg1);
            } else if (msg.what == 7) {
                showSpeedometer();
            }
            super.handleMessage(msg);
        }
    }

    private void showSpeedometer() {
        // A second start of the activity binds again: the view already floats
        if (speedView != null) {
            return;
        }
        speedView = LayoutInflater.from(this).inflate(R.layout.floating_speedometer, null);
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY in place of TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app below. TRANSLUCENT lets the layout's
        // transparent parts show what is underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(speedView, params);

        // The theme is set before dispSpeed, which draws in it. On the first show speed is still
        // -1, so "--" appears.
        speedometer.setVisualTheme(Speedometer.THM_DIGITAL, speedView);
        speedometer.setSpeedClickListener(this);
        speedometer.dispSpeed(speed, speedView, UNIT);

        notificationHelper = new NotificationHelper(this, NOTIF_ID);
        notificationHelper.prepareNotification();
        Intent stop = new Intent(this, SpeedometerService.class).setAction(ACTION_STOP);
        // The pending intent starts this same service with ACTION_STOP. FLAG_IMMUTABLE is required
        // for pending intents from Android 12 on.
        notificationHelper.setIntent(PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE));
        // The notification is prepared before startForeground posts it under NOTIF_ID, and later
        // setContent calls update that single entry.
        startForeground(NOTIF_ID, notificationHelper.getBuilder().build());

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for at most one update every 1000 ms, with no minimum distance. The call runs on
        // the main thread, so callbacks arrive there.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /**
     * Changes the theme of the existing view and redraws the stored speed at once, without waiting
     * for the next fix.
     */
    public void setView(int theme) {
        speedometer.setVisualTheme(theme, speedView);
        speedometer.dispSpeed(speed, speedView, UNIT);
    }

    @Override
    public void onLocationChanged(Location location) {
        // getSpeed is in metres a second
        speed = location.hasSpeed() ? Math.round(location.getSpeed() * 3.6f) : -1;
        speedometer.dispSpeed(speed, speedView, UNIT);
        // The notification carries the same value with a space before the unit, e.g. "36 km/h", or
        // "-- km/h" when there is no speed.
        notificationHelper.setContent(getString(R.string.notification_title),
                (speed < 0 ? "--" : String.valueOf(speed)) + " " + UNIT);
    }

    // Abstract before Android 11, so they are written out here
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        Log.e("SERVICE", "Destroy");
        windowManager.removeView(speedView);
        locationManager.removeUpdates(this);
        notificationHelper.cancel();
        super.onDestroy();
    }
}
