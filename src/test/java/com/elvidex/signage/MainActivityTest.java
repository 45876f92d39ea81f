/*
 * Launches MainActivity under Robolectric and talks to its real HTTP and UDP servers on localhost
 * through Cliente, checking status codes, JSON bodies and the resulting screen. The helpers find
 * the video and caption views by their position in the layout and read shadow state for NSD,
 * alarms and started services. They also idle the main looper so that work posted with
 * runOnUiThread runs before the assertions. ctl holds the current controller, and sair finishes
 * and destroys it after each test so the fixed ports are free for the next one.
 */
package com.elvidex.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

// O app como o launcher o inicia, com os servidores de verdade em localhost.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced on each iniciar. A test that starts the activity again must first destroy the old
     * one, because the ports are fixed.
     */
    private ActivityController<MainActivity> ctl;

    private MainActivity iniciar(Intent intent) {
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return ctl.get();
    }

    private MainActivity iniciar() {
        return iniciar(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarmes(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Asks the shadow for the listener registered under this service name and type; null means
     * nothing is registered.
     */
    private static NsdManager.RegistrationListener registroNsd(Context c) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("DoohVideoReceiver");
        info.setServiceType("_doohvideo._tcp.");
        return shadowOf((NsdManager) c.getSystemService(Context.NSD_SERVICE)).getRegistrationListener(info);
    }

    // A tela: o VideoView (0) e, sobre ele, o texto da chamada (1).
    private android.view.View filho(int i) {
        ViewGroup raiz = (ViewGroup) ctl.get().findViewById(android.R.id.content);
        // Relies on the layout built in onCreate: the content view's only child is the
        // FrameLayout, whose children keep their insertion order.
        return ((ViewGroup) raiz.getChildAt(0)).getChildAt(i);
    }

    private String tela() {
        return ((TextView) filho(1)).getText().toString();
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) filho(0));
    }

    @After
    public void sair() {
        // Skips activities a test already destroyed. Calling finish first makes isFinishing true,
        // so onDestroy also cancels the watchdog.
        if (ctl != null && !ctl.get().isDestroyed()) {
            ctl.get().finish();
            ctl.pause().stop().destroy();
        }
    }

    @Test
    public void inicioLigaServidoresServicoNsdEWatchdog() throws Exception {
        MainActivity a = iniciar();
        idle();

        // A 401 rather than a connection error shows that the server is listening on PORTA.
        Cliente.Resposta r = Cliente.get("/videos", null);
        assertEquals(401, r.codigo);
        assertEquals("missing_or_invalid_session", r.json().getString("reason"));

        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(500);
            byte[] pedido = UdpDiscoveryServer.DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
            DatagramPacket resp = new DatagramPacket(new byte[256], 256);
            String texto = null;
            // Tries up to ten times with 500 ms waits, because the discovery thread may not be
            // listening yet when the first packet goes out.
            for (int i = 0; i < 10 && texto == null; i++) {
                s.send(new DatagramPacket(pedido, pedido.length, InetAddress.getLoopbackAddress(),
                        UdpDiscoveryServer.DISCOVERY_PORT));
                try { s.receive(resp); texto = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8); }
                catch (SocketTimeoutException ignored) {}
            }
            assertNotNull(texto);
            assertTrue(texto, texto.matches("DOOH_RECEIVER:\\d+\\.\\d+\\.\\d+\\.\\d+"));
            // The reply must carry the address ipLocal picked, never a loopback one.
            assertFalse(texto, texto.startsWith("DOOH_RECEIVER:127."));
        }

        NsdManager.RegistrationListener l = registroNsd(a);
        assertNotNull(l);
        NsdManager nsd = (NsdManager) a.getSystemService(Context.NSD_SERVICE);
        assertEquals(MainActivity.PORTA, shadowOf(nsd).getRegisteredServiceInfo(l).getPort());

        Intent servico = shadowOf(a).getNextStartedService();
        assertEquals(ReceiverService.class.getName(), servico.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarme = alarmes(a).peekNextScheduledAlarm();
        assertNotNull(alarme);
        assertEquals(AlarmManager.RTC_WAKEUP, alarme.type);
    }

    @Test
    public void servicoDoInicioFicaEmPrimeiroPlano() {
        Intent pedido = shadowOf(iniciar()).getNextStartedService();
        ReceiverService svc = Robolectric.buildService(ReceiverService.class, pedido).create().get();
        // START_STICKY asks Android to recreate the service if it is killed. The foreground
        // notification is checked right after onStartCommand.
        assertEquals(Service.START_STICKY, svc.onStartCommand(pedido, 0, 1));
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("ElviDex", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Modo local ativo (rede local)", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("freemium_receiver", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void authAceitaSoOTokenDaSenha() throws Exception {
        iniciar();
        JSONObject ok = Cliente.post("/auth", null, "token", Cliente.token("000000", "AUTH")).json();
        assertEquals("ok", ok.getString("status"));
        // A fresh install has no video list, so the login response reports is_vazio as true.
        assertTrue(ok.getBoolean("is_vazio"));
        assertEquals(200, Cliente.get("/videos", ok.getString("session_id")).codigo);

        Cliente.Resposta r = Cliente.post("/auth", null, "x", "1");
        assertEquals(401, r.codigo);
        assertEquals("no_token", r.json().getString("reason"));

        // With a wrong password the padding check usually fails (decrypt_error), but now and then
        // it passes and yields garbage (invalid_plaintext), so either reason is accepted.
        r = Cliente.post("/auth", null, "token", Cliente.token("999999", "AUTH"));
        assertEquals(401, r.codigo);
        assertTrue(r.corpo, Arrays.asList("decrypt_error", "invalid_plaintext").contains(r.json().getString("reason")));

        assertEquals("invalid_plaintext",
                Cliente.post("/auth", null, "token", Cliente.token("000000", "OUTRO")).json().getString("reason"));
        // "AAAA" decodes to 3 bytes, below the 32-byte minimum, so decryption is never attempted.
        assertEquals("decrypt_error", Cliente.post("/auth", null, "token", "AAAA").json().getString("reason"));
    }

    @Test
    public void uploadListaEApagaVideos() throws Exception {
        MainActivity a = iniciar();
        String sid = Cliente.sessao("000000");
        // Um name em branco não é a pasta dos vídeos.
        assertEquals("not_found", Cliente.post("/delete", sid, "name", "").json().getString("status"));

        // Directory parts of the filename are dropped, leaving promo.mp4 inside the videos folder.
        JSONObject up = Cliente.upload(sid, new byte[1000], "../dir/promo.mp4").json();
        assertEquals("promo.mp4", up.getString("name"));
        assertFalse(up.getBoolean("is_vazio"));
        // Runs the UI-thread work posted by onVideosChanged so the player has the new path.
        idle();
        File dir = new File(a.getFilesDir(), "videos");
        assertEquals(new File(dir, "promo.mp4").getPath(), video().getVideoPath());

        String gerado = Cliente.upload(sid, new byte[10], null).json().getString("name");
        assertTrue(gerado, gerado.matches("video_\\d+\\.mp4"));
        assertEquals(2, Files.readAllLines(new File(dir, "videos").toPath()).size());

        // The session can also come as a sid query parameter instead of the header.
        JSONArray lista = Cliente.get("/videos?sid=" + sid, null).json().getJSONArray("videos");
        assertEquals(2, lista.length());
        for (int i = 0; i < 2; i++) {
            JSONObject v = lista.getJSONObject(i);
            // Sizes match the uploaded byte counts, 1000 and 10, whatever the order of the list.
            assertEquals(v.getString("name").equals("promo.mp4") ? 1000 : 10, v.getLong("size"));
        }

        assertEquals("deleted", Cliente.post("/delete", sid, "name", "promo.mp4").json().getString("status"));
        // Deleting the same name a second time reports not_found rather than failing.
        assertEquals("not_found", Cliente.post("/delete", sid, "name", "promo.mp4").json().getString("status"));
        idle();
        // After promo.mp4 is deleted, playback restarts at index 0, which is now the generated
        // video.
        assertEquals(new File(dir, gerado).getPath(), video().getVideoPath());
        JSONObject fim = Cliente.post("/delete", sid, "name", gerado).json();
        assertTrue(fim.getBoolean("is_vazio"));
        idle();
        // With the list empty, tocar calls stopPlayback, which the shadow records as STOP.
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());

        // Um filename em branco fica com o nome gerado.
        assertTrue(Cliente.upload(sid, new byte[10], "").json().getString("name").startsWith("video_"));
    }

    @Test
    public void filaChamaRepeteEAjustaMesmoAposReinicio() throws Exception {
        iniciar();
        String sid = Cliente.sessao("000000");
        // Numbers start at 0 and rise by one per call whatever the guiche is, and the caption
        // shows the latest call.
        assertEquals(0, Cliente.post("/fila/chamar", sid, "guiche", "3").json().getInt("senha"));
        assertEquals(1, Cliente.post("/fila/chamar", sid, "guiche", "3").json().getInt("senha"));
        idle();
        assertEquals("Senha 1 - Guich\u00ea 3", tela());

        // repetir shows the given number again without advancing the counter, so the next chamar
        // returns 2.
        assertEquals(200, Cliente.post("/fila/repetir", sid, "guiche", "2", "senha", "0").codigo);
        idle();
        assertEquals("Senha 0 - Guich\u00ea 2", tela());
        assertEquals(2, Cliente.post("/fila/chamar", sid, "guiche", "1").json().getInt("senha"));

        assertEquals(10, Cliente.post("/fila/ajustar", sid, "senha", "10").json().getInt("senha_atual"));
        // After a restart the adjusted counter of 10 must still hold, so it is not kept only in
        // the activity's memory.
        ctl.pause().stop().destroy();
        iniciar();
        String nova = Cliente.sessao("000000");
        assertEquals(10, Cliente.post("/fila/chamar", nova, "guiche", "1").json().getInt("senha"));

        // Cada pedido corre na sua thread: chamadas ao mesmo tempo não repetem número.
        Callable<Integer> chamar = () -> Cliente.post("/fila/chamar", nova, "guiche", "1").json().getInt("senha");
        ExecutorService ex = Executors.newFixedThreadPool(20);
        Set<Integer> senhas = new HashSet<>();
        // Twenty parallel calls must give twenty distinct numbers; any duplicate shrinks the set
        // below 20.
        for (Future<Integer> f : ex.invokeAll(Collections.nCopies(20, chamar))) senhas.add(f.get());
        ex.shutdown();
        assertEquals(20, senhas.size());
    }

    @Test
    public void rotasPedemSessaoEParametros() throws Exception {
        iniciar();
        // A missing or unknown session gives 401. With a valid session, a missing required field
        // gives 400.
        assertEquals(401, Cliente.post("/fila/chamar", null, "guiche", "1").codigo);
        assertEquals(401, Cliente.get("/videos", "sessao-inventada").codigo);
        String sid = Cliente.sessao("000000");
        assertEquals(400, Cliente.post("/fila/chamar", sid, "x", "1").codigo);
        assertEquals(400, Cliente.post("/fila/repetir", sid, "guiche", "1").codigo);
        assertEquals(400, Cliente.post("/fila/ajustar", sid, "x", "1").codigo);
        assertEquals(400, Cliente.post("/delete", sid, "x", "1").codigo);
        // An upload sent as a plain form without a file part is rejected with 400.
        assertEquals(400, Cliente.post("/upload", sid, "filename", "a.mp4").codigo);
    }

    @Test
    public void senhaNovaEncerraAsSessoes() throws Exception {
        MainActivity a = iniciar();
        String sid = Cliente.sessao("000000");

        // O watchdog traz a tela de volta sem senha: as sessões seguem.
        ctl.newIntent(new Intent(a, MainActivity.class));
        assertEquals(200, Cliente.get("/videos", sid).codigo);

        ctl.newIntent(new Intent(a, MainActivity.class).putExtra(MainActivity.EXTRA_SENHA, "4321"));
        assertEquals(401, Cliente.get("/videos", sid).codigo);
        // After the change, a token made with the old password no longer opens a session.
        assertEquals(401, Cliente.post("/auth", null, "token", Cliente.token("000000", "AUTH")).codigo);
        assertEquals(200, Cliente.get("/videos", Cliente.sessao("4321")).codigo);

        // A senha guardada vale no próximo início.
        ctl.pause().stop().destroy();
        iniciar();
        assertEquals(200, Cliente.get("/videos", Cliente.sessao("4321")).codigo);

        // Uma senha vazia não volta à padrão: nenhum token vale.
        ctl.newIntent(new Intent(a, MainActivity.class).putExtra(MainActivity.EXTRA_SENHA, ""));
        assertEquals(401, Cliente.post("/auth", null, "token", Cliente.token("000000", "AUTH")).codigo);
    }

    @Test
    public void sairParaServidoresNsdEWatchdog() throws Exception {
        MainActivity a = iniciar();
        idle();
        // Calling finish before destroy makes isFinishing true, which is what cancels the watchdog
        // alarm.
        a.finish();
        ctl.pause().stop().destroy();

        // Binding the fixed ports works only if the servers released them; a socket still open
        // would make these calls throw.
        new ServerSocket(MainActivity.PORTA).close();
        new DatagramSocket(UdpDiscoveryServer.DISCOVERY_PORT).close();
        assertNull(registroNsd(a));
        assertNull(alarmes(a).peekNextScheduledAlarm());
    }
}
