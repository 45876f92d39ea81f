/*
 * Runs the real app inside Robolectric for manual use. It then plays Android's part by starting
 * the service the activity asked for and firing alarms once they are due. The endless loop
 * advances the main looper in 100 ms steps so that playback, server callbacks and the watchdog all
 * run. Every 30 passes, roughly every 3 seconds plus drawing time, it writes the screen to
 * target/screen.png.
 */
package com.elvidex.signage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

// Comando de início (README): o app no Robolectric, aberto como o launcher o abre, até Ctrl-C.
// O surefire o deixa fora do `mvn test`; roda só com -Dtest=ExecutarApp (-Dsenha=... passa a senha).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExecutarApp {
    @Test
    public void executar() throws Exception {
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String senha = System.getProperty("senha");
        // Without -Dsenha no extra is sent, and the activity uses the stored password or 000000.
        if (senha != null) launcher.putExtra(MainActivity.EXTRA_SENHA, senha);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // O que o Android faria: iniciar o serviço pedido e disparar o alarme na hora marcada.
        Intent servico = shadowOf(a).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        if (servico != null) Robolectric.buildService(ReceiverService.class, servico).create().startCommand(0, 1);
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        System.out.println("ElviDex no ar: HTTP " + MainActivity.PORTA + ", UDP " + UdpDiscoveryServer.DISCOVERY_PORT
                + "; tela em target/screen.png; Ctrl-C encerra.");
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowAlarmManager.ScheduledAlarm al = alarmes.peekNextScheduledAlarm();
            // The watchdog alarm is set in wall-clock time, so it is fired once
            // System.currentTimeMillis reaches it. Only the next alarm is checked on each pass.
            if (al != null && al.triggerAtTime <= System.currentTimeMillis()) alarmes.fireAlarm(al);
            if (i % 30 == 0) salvarTela(a.getWindow().getDecorView());
            Thread.sleep(100);
        }
    }

    private static void salvarTela(View v) throws Exception {
        // Sized from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Overwrites the same file each time, relative to the working directory, so the target
        // folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
