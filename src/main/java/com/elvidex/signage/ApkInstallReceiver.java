/*
 * Handles the status broadcast that carries PackageInstaller extras, branching on the status: it
 * opens the confirmation activity when user action is pending, logs any other non-success status
 * with its message, and logs success otherwise.
 */
package com.elvidex.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

// Recebe o resultado da instalacao do APK.
// Em STATUS_PENDING_USER_ACTION abrimos o dialogo de consentimento.
public class ApkInstallReceiver extends BroadcastReceiver {
    /**
     * Action name for building the intent that delivers install status here; onReceive itself
     * never checks the action.
     */
    public static final String ACTION = "com.elvidex.signage.APK_INSTALL_STATUS";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the logged-failure
        // branch rather than counting as success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required because the activity is started from a receiver context,
                // not from an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); } catch (Throwable t) { Log.e("apk-update", "abrir di\u00e1logo", t); }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.e("apk-update", "falha na instala\u00e7\u00e3o status=" + status + " " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        } else {
            Log.i("apk-update", "APK instalado com sucesso");
        }
    }
}
