/*
 * Foreground service whose only job is to keep a minimal, ongoing notification up while local mode
 * runs; each start command rebuilds the notification and promotes the service to the foreground,
 * and binding is refused.
 */
package com.elvidex.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class ReceiverService extends Service {
    private static final String CHANNEL = "freemium_receiver";
    private static final int NOTIF_ID = 4201;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = build();
        // On API 29+ the three-argument startForeground with the data-sync type is called through
        // ApiCalls; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiCalls.startForeground(this, NOTIF_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private Notification build() {
        // Channels exist only from API 26; recreating an existing channel id does not fail, so
        // every start can repeat this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiCalls.createChannel(CHANNEL, "Modo local",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? ApiCalls.createBuilder(this, CHANNEL)
                : new Notification.Builder(this);
        return b.setContentTitle("ElviDex")
                .setContentText("Modo local ativo (rede local)")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
