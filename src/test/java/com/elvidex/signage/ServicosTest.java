/*
 * Exercises the parts Android triggers outside the activity, each through the path the system
 * would use. The watchdog is driven by its scheduled alarm, the install receiver by a broadcast
 * with PackageInstaller status extras, and the hardware profile by Hardware.json with faked Build
 * values. Each broadcast or alarm is followed by idling the main looper so the receivers run
 * before the assertions, and log output is read back through ShadowLog.
 */
package com.elvidex.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

// Watchdog, recebedor de instalação e perfil de hardware, como o Android os aciona.
@RunWith(RobolectricTestRunner.class)
public class ServicosTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Matches the exact level and message under one tag; a log under that tag with different text
     * does not count.
     */
    private static boolean logou(String tag, int nivel, String texto) {
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag))
            if (i.type == nivel && i.msg.equals(texto)) return true;
        return false;
    }

    @Test
    public void watchdogReagendaTrazATelaECancela() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long antes = System.currentTimeMillis();
        WatchdogReceiver.agendar(app);
        ShadowAlarmManager.ScheduledAlarm primeiro = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, primeiro.type);
        long falta = primeiro.triggerAtTime - antes;
        // The first alarm falls one INTERVALO_MS after scheduling, with up to 5 s allowed for the
        // time between antes and the call.
        assertTrue(String.valueOf(falta), falta >= WatchdogReceiver.INTERVALO_MS && falta < WatchdogReceiver.INTERVALO_MS + 5000);

        am.fireAlarm(primeiro);
        shadowOf(Looper.getMainLooper()).idle();

        // Firing leaves exactly one alarm, no earlier than the old one, and brings MainActivity
        // forward with NEW_TASK and REORDER_TO_FRONT.
        assertEquals(1, am.getScheduledAlarms().size());
        assertTrue(am.peekNextScheduledAlarm().triggerAtTime >= primeiro.triggerAtTime);
        Intent tela = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tela.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tela.getFlags());

        WatchdogReceiver.cancelar(app);
        assertNull(am.peekNextScheduledAlarm());
    }

    private void status(int status, Intent extra) {
        // setPackage limits the broadcast to this app's own package.
        Intent i = new Intent(ApkInstallReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaco");
        if (extra != null) i.putExtra(Intent.EXTRA_INTENT, extra);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void instalacaoAbreConsentimentoOuRegistraResultado() {
        Intent consentimento = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION carries the consent screen in EXTRA_INTENT. The receiver starts it
        // with NEW_TASK, since it is not running inside an activity.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, consentimento);
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(consentimento.getAction(), aberta.getAction());
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        status(PackageInstaller.STATUS_FAILURE, null);
        // STATUS_FAILURE is 1, hence "status=1" in the message, followed by the status message
        // extra.
        assertTrue(logou("apk-update", Log.ERROR, "falha na instala\u00e7\u00e3o status=1 sem espaco"));
        status(PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(logou("apk-update", Log.INFO, "APK instalado com sucesso"));
        // Only the pending case opens an activity; failure and success only log.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hardwareDaUmJsonValidoComOrigem() throws Exception {
        // The model holds quotes, a backslash and a trailing newline. The JSON must escape the
        // first two and carry the value without the newline.
        ShadowBuild.setModel("TV \"sala\" \\ 2\n");
        ShadowBuild.setManufacturer("   ");
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        JSONObject j = new JSONObject(Hardware.json(app));
        assertEquals("TV \"sala\" \\ 2", j.getString("modelo"));
        // A blank manufacturer is left out rather than written as empty.
        assertFalse(j.has("fabricante"));
        assertEquals("com.elvidex.signage", j.getString("pacote"));
        // With no install source recorded, canal is sideload and instalador is nenhum.
        assertEquals("sideload", j.getString("canal"));
        assertEquals("nenhum", j.getString("instalador"));
        assertNotNull(j.get("casca_vc"));
        assertFalse(j.getBoolean("device_owner"));
        assertEquals(35, j.getInt("sdk"));
    }
}
