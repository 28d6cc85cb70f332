/*
 * Hosts the call-info window as a foreground service started by CallWindowManager.openWindow.
 * onCreate goes foreground, onStartCommand has the window handler build views from the call data
 * Bundle, and the service stops itself when none were added; onDestroy lets the handler remove
 * them.
 */
package cz.jalnenia.callinfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class CallWindowService extends WindowService {

    final static String EXTRA_CALL_DATA = CallWindowService.class.getName() + ".EXTRA_CALL_DATA";
    final static String NOTIFICATION_CHANNEL = CallWindowService.class.getName();

    public CallWindowService() {
    }

    @Override
    public void onDestroy() {

        // The handler removes its views before WindowService's own teardown runs.
        CallWindowManager.from(this).destroyView(this);

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 the service is started with startForegroundService, so it must call
        // startForeground promptly, with a notification of an existing channel that has an icon.
        // The notification id must be nonzero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(getApplicationInfo().icon).build();
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            CallWindowManager.from(this).createView(this, intent.getBundleExtra(EXTRA_CALL_DATA));
        } else {

            Log.e(getClass().getSimpleName(), "Failed to open call info window: NULL intent!");
        }

        // With no view added, for example when no window handler is configured, the service stops
        // instead of staying in the foreground with nothing shown.
        if (getViewArray().isEmpty())
            stopSelf();

        // START_STICKY lets the system restart the service with a null intent, the case logged
        // above.
        return Service.START_STICKY;
    }
}
