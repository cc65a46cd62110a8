/*
 * Starts and binds SpeedometerService once location permission, and on Android M and later overlay
 * permission, are granted, then closes itself. startServices is the single entry point and is
 * retried from the permission callback and the overlay settings result. Once bound, the connection
 * sends message 8 with a reply Messenger and message 7, marks the service started, and finishes.
 * Replies arrive in SwIncomingHandler, where message 3 stops and unbinds the service.
 */
package fr.melsanix.app.floatingspeedometer;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class SpeedometerMainActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to resume startServices after the location prompt.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    /**
     * Guard read by startServices; reset in onCreate and set only after both messages reach the
     * service.
     */
    private boolean isServicesStarted;
    /**
     * Rebuilt on every startServices call and reused by the handler for stopService.
     */
    private Intent serviceIntent;

    /**
     * onActivityResult retries startServices for this code whatever the resultCode, so a refusal
     * just reopens the settings screen.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 1234;

    /**
     * Sent as arg1 of message 8 when the service connects.
     */
    public int size;

    boolean serviceStarted = false;

    /**
     * Wraps SwIncomingHandler so the service can reply; swService is the service side, null until
     * connected and after disconnection.
     */
    Messenger swMessenger;
    Messenger swService;

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Always writes true, whatever the actual service state.
        state.putBoolean("ServiceStarted", true);
        super.onSaveInstanceState(state);
    }
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        serviceStarted = state.getBoolean("ServiceStarted");
        Log.e("Main", "Restore");
    }

    @Override
    public void onDestroy() {
        Log.e("Main", "Destroy");
        super.onDestroy();
        // Detach from the service
        if (swConnection != null) {
            try {
                // Unbinding a connection that was never bound throws IllegalArgumentException,
                // which happens when permissions stopped startServices before bindService.
                unbindService(swConnection);
            } catch (IllegalArgumentException e) {
                Log.e("Main", "Not binded ");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isServicesStarted = false;
        Log.e("Main", "startServices");

        startServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==  ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // coming back from overlay permission, can try to start service now
            startServices();
        }
    }

    /**
     * Builds a message with what set to intValueToSend and arg1 to value. When no service is
     * connected the message is dropped, not queued, and a start is attempted instead.
     */
    private void sendMessageToService(int intValueToSend, int value) {
        if (swService != null) {
            try {
                Message msgObj = Message.obtain(null, intValueToSend, value,0);
                msgObj.arg1=value;
                swService.send(msgObj);
            } catch (RemoteException e) {
            }
        } else {
            // Let's start the services
            Log.e("Main SW", "no one to talk " + intValueToSend);
            startServices();
        }
    }

    public void startServices() {
        // Built before the guards so serviceIntent is set even on an early return.
        serviceIntent = new Intent(getApplication(), SpeedometerService.class);
        if (isServicesStarted) {
            Log.e("Main", "Service already started");
            return;
        }
        // checkLocationPermission also launches the request, so the flow resumes in
        // onRequestPermissionsResult.
        if (!checkLocationPermission()) {
            Log.e("Main", "First wait for location permission");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e("Main", "SDK >= Build.VERSION_CODES.M");
            // Only logs the overlay app-op mode; the decision below uses canDrawOverlays.
            Log.d("MAIN", "android:system_alert_window: mode=" + ((AppOpsManager) getSystemService(android.content.Context.APP_OPS_SERVICE)).checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), getPackageName()));
            if (Settings.canDrawOverlays(this)) {
                // graphic permission OK
                Log.e("Main", "canDrawOverlays");
                // Starting before binding keeps the service running after this activity unbinds in
                // onDestroy.
                startService(serviceIntent);
                bindService(serviceIntent, swConnection, Context.BIND_ABOVE_CLIENT);
            } else {
                // Need permission to draw above other apps
                checkOverlayPermission();
            }
        } else {
            // Below M there is no runtime overlay check, so the service is started directly.
            startService(serviceIntent);
            bindService(serviceIntent, swConnection, Context.BIND_ABOVE_CLIENT);
        }
    }
    /**
     * Does nothing below M or when overlay drawing is already allowed.
     */
    public void checkOverlayPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Log.e("Main", "can'tDrawOverlays");
                // Need permission to draw above other apps
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private boolean checkLocationPermission() {
        // Either fine or coarse location is enough, but only fine is requested when neither is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults, as when the prompt is cancelled, counts as a refusal and
                // closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    startServices();
                } else {
                    Toast.makeText(this, getString(R.string.location_permission_refused), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    private ServiceConnection swConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            swService = new Messenger(service);
             // Give to the service the incoming messenger for comm
            swMessenger = new Messenger(new SwIncomingHandler());
            try {
                // Message 8 goes first so the service holds the replyTo Messenger before message 7
                // arrives.
                Message msg = Message.obtain(null, 8);
                msg.arg1=size;
                msg.replyTo = swMessenger;
                swService.send(msg);
                // Start the service
                msg = Message.obtain(null, 7);
                msg.arg1=0;
                swService.send(msg);
                isServicesStarted = true;
                // Closes the activity right after binding; onDestroy then unbinds, leaving the
                // started service running.
                finish();
            } catch (RemoteException e) {
                // Service has crashed before we can do anything...
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Makes sendMessageToService fall back to startServices, which returns early while
            // isServicesStarted is still true.
            swService = null;
        }
    };

    class SwIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 3 asks to stop and unbind the service
            if (msg.what==3 && swConnection!=null) {
                try {
                    // Stops before unbinding so the service is not left started; the catch covers
                    // a connection already unbound, such as after onDestroy.
                    stopService(serviceIntent);
                    unbindService(swConnection);
                } catch (IllegalArgumentException e) {
                    Log.e("Main", "Kill ! Not binded ");
                }
            }
            super.handleMessage(msg);
        }
    }
}
