/*
 * Android service that hosts the SensorBinder and keeps itself started while device sessions
 * exist. The binder calls setRunning as sessions open and close: true starts this service so it
 * outlives binding, and false stops it and removes the ongoing notification. showNotification
 * posts that notification after a successful connection, using the static settings in
 * NotificationConfig. onDestroy disconnects every session through the binder.
 */
package com.pritenix.comm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SensorService extends Service {

    // members
    // --------------------------------------------------------------------------
    private SensorBinder binder = null;
    private NotificationManager notificationManager;
    /**
     * Holds the last value passed to setRunning.
     */
    public boolean running = false;

    // state control (public)
    // --------------------------------------------------------------------------
    public void setRunning(boolean flag) {
        if (flag) {
            // Starting a service that is already started only delivers another onStartCommand
            // call.
            startService(new Intent(getApplicationContext(), SensorService.class));
        } else {
            // stopSelf does not end a bound service until its clients unbind.
            stopSelf();
            if(NotificationConfig.enabled) {
                // Uses the same id that postNotification notifies with, so the ongoing
                // notification is removed.
                notificationManager.cancel(NotificationConfig.notificationId);
            }
        }
        running = flag;
    }

    public void showNotification(String with) {
        postNotification(with);
    }

    // binding
    // --------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new SensorBinder(this);
        }
        // return the local instance
        return binder;
    }


    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android O on. Low importance with lights and
            // vibration off keeps the ongoing notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("tabalign_channel_id", "tab@lign", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Deletes the channel created in onCreate.
            notificationManager.deleteNotificationChannel("tabalign_channel_id");
        }

        if (binder != null) {
            // Sessions are queued for disconnect before the binder reference is dropped.
            binder.disconnectAll();
        }
        binder = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }


    private void postNotification(String instance) {
        if (NotificationConfig.enabled) {
            // Without an activity class, the notification has no tap action.
            PendingIntent contentIntent = null;
            if (NotificationConfig.activityClass != null) {
                Intent notificationIntent = new Intent(this, NotificationConfig.activityClass);
                // CLEAR_TOP and REORDER_TO_FRONT bring an existing instance of the activity
                // forward instead of stacking a new one.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A full extras bundle takes precedence; otherwise only extraKey is set, to true.
                if (NotificationConfig.extras != null) {
                    notificationIntent.putExtras(NotificationConfig.extras);
                } else if (NotificationConfig.extraKey != null) {
                    notificationIntent.putExtra(NotificationConfig.extraKey, true);
                }
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(NotificationConfig.iconResId);
            builder.setTicker(NotificationConfig.title);
            builder.setContentTitle(NotificationConfig.title);
            builder.setContentText(NotificationConfig.text);
            builder.setContentIntent(contentIntent);
            // Ongoing, so the user cannot swipe the notification away while the service runs.
            builder.setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, the builder names the channel created in onCreate.
                builder.setChannelId("tabalign_channel_id");
            }
            Notification notification = builder.build();
            notificationManager.notify(NotificationConfig.notificationId, notification);
        }
    }
}
