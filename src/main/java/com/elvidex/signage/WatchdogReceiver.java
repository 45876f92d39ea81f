package com.elvidex.signage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Relança o MainActivity periodicamente por meio de um alarme. */
public class WatchdogReceiver extends BroadcastReceiver {

    static final String ACAO       = "com.elvidex.signage.WATCHDOG";
    static final long   INTERVALO_MS = 2 * 60 * 1000L; // 2 minutos
    private static final int REQ   = 43;

    private static PendingIntent pending(Context c) {
        // Same request code, action and target give the same PendingIntent, so a new alarm
        // replaces the old one and cancelar matches it.
        return PendingIntent.getBroadcast(
            c, REQ,
            new Intent(c, WatchdogReceiver.class).setAction(ACAO),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Agenda o próximo alarme watchdog (chamado também pelo WatchdogReceiver após cada disparo)
    static void agendar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long proximoMs = System.currentTimeMillis() + INTERVALO_MS;
        try {
            // One-shot alarm that also fires in Doze; the chain continues only because onReceive
            // calls agendar again.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proximoMs, pending(c));
        } catch (Exception e) { /* falha ao agendar é ignorada */ }
    }

    static void cancelar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(pending(c)); } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(final Context c, Intent intent) {
        // Agenda a próxima checagem
        agendar(c);

        // Relança o MainActivity ou o traz para a frente
        Intent launch = new Intent(c, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context; REORDER_TO_FRONT reuses
        // an existing instance instead of stacking another.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try { c.startActivity(launch); } catch (Exception ignored) {}
    }
}
