package com.elvidex.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

// Chamadas a APIs de versões mais novas do Android, isoladas em métodos curtos; quem chama
// verifica SDK_INT antes.
final class ApiCalls {
    /**
     * Each newer API sits in its own short method, so only these methods reference those classes.
     * Callers must still check SDK_INT before calling.
     */
    private ApiCalls() {}

    static NotificationChannel createChannel(String id, CharSequence nome, int importancia) {
        return new NotificationChannel(id, nome, importancia);
    }

    static Notification.Builder createBuilder(Context ctx, String canal) {
        return new Notification.Builder(ctx, canal);
    }

    static ComponentName startForegroundService(MainActivity a, Intent i) {
        return a.startForegroundService(i);
    }

    static void startForeground(ReceiverService s, int id, Notification n, int tipo) {
        s.startForeground(id, n, tipo);
    }
}
