/*
 * Builds a full-screen player that loops the videos named in a list file and overlays the latest
 * queue call, and starts the HTTP server, UDP discovery, NSD registration, a foreground service
 * and the watchdog alarm. The HTTP server calls back through Listener: onVideosChanged rereads the
 * list on the calling thread and restarts playback on the UI thread, onFilaChamada updates the
 * caption, and isVazio reports whether the list is empty. The password lives in SharedPreferences
 * and is pushed to the server at creation and on each new intent that carries one. onDestroy stops
 * what onCreate started.
 */
package com.elvidex.signage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Tela do player: toca em loop os vídeos da lista e mostra a chamada da fila. Liga os
// servidores da rede local, o serviço em primeiro plano e o watchdog.
public class MainActivity extends Activity implements VideoHttpServer.Listener {
    private static final String TAG = "MainActivity";
    static final int PORTA = 8080;
    static final String EXTRA_SENHA = "senha";
    private static final String PREFS = "main_prefs";

    private VideoHttpServer servidor;
    private UdpDiscoveryServer descoberta;
    private NsdServiceHelper nsd;
    private VideoView video;
    private TextView chamada;
    /**
     * Volatile because server threads replace it while the UI thread reads it. Each change assigns
     * a whole new list from lerLista and never mutates the current one.
     */
    private volatile List<String> playlist = Collections.emptyList();
    /**
     * Index into playlist, touched only on the UI thread. It can run past the end after a
     * completion or after the list shrinks, and tocar wraps it.
     */
    private int atual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout tela = new FrameLayout(this);
        tela.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        // Each finished video advances the index and plays the next. With three videos, index 3
        // wraps back to 0 in tocar.
        video.setOnCompletionListener(mp -> { atual++; tocar(); });
        tela.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        chamada = new TextView(this);
        chamada.setTextColor(Color.WHITE);
        chamada.setBackgroundColor(0xCC000000);
        chamada.setTextSize(32);
        chamada.setGravity(Gravity.CENTER);
        tela.addView(chamada, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(tela);

        // Built with a null password, which aplicarSenha replaces before start, so no request is
        // served before a password is set.
        servidor = new VideoHttpServer(this, PORTA, null, this);
        aplicarSenha(getIntent().getStringExtra(EXTRA_SENHA));
        // A failure to bind the port is only logged; the screen still plays the videos already
        // stored.
        try { servidor.start(); } catch (Exception e) { Log.e(TAG, "erro iniciando servidor HTTP", e); }
        // ipLocal may return null when no non-loopback IPv4 interface is up, and that value is
        // passed on as is.
        descoberta = new UdpDiscoveryServer(ipLocal());
        descoberta.start();
        nsd = new NsdServiceHelper(this);
        nsd.register(PORTA);

        Intent servico = new Intent(this, ReceiverService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCalls.startForegroundService(this, servico);
        else startService(servico);
        WatchdogReceiver.agendar(this);

        // Loads the list already on disk, so a restart resumes playback without waiting for an
        // upload.
        onVideosChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. An intent without the extra, like the watchdog's,
        // leaves the password and the sessions untouched.
        setIntent(intent);
        String senha = intent.getStringExtra(EXTRA_SENHA);
        if (senha != null) aplicarSenha(senha);
    }

    // Guarda a senha nova (se houver) e entrega a guardada ao servidor, o que encerra as sessões.
    // Sem senha guardada vale a padrão 000000; uma senha vazia não abre sessão nenhuma.
    private void aplicarSenha(String nova) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (nova != null) p.edit().putString(EXTRA_SENHA, nova).apply();
        // Example: a first start with no extra stores nothing and hands over 000000. An extra of
        // "4321" is stored, and every later start uses it.
        servidor.setSenha(p.getString(EXTRA_SENHA, "000000"));
    }

    @Override
    protected void onDestroy() {
        // Each start in onCreate has its stop here, so a later instance can bind the same HTTP and
        // UDP ports again.
        servidor.stop();
        descoberta.stop();
        nsd.unregister();
        // Só cancela o watchdog quando o usuário sai do app.
        if (isFinishing()) WatchdogReceiver.cancelar(this);
        super.onDestroy();
    }

    @Override
    public void onFilaChamada(int guiche, int senha) {
        // Called from a server thread, so the text is changed only on the UI thread. Guichê 3 with
        // senha 1 shows "Senha 1 - Guichê 3".
        runOnUiThread(() -> chamada.setText("Senha " + senha + " - Guich\u00ea " + guiche));
    }

    // A lista é lida já na thread de quem chama, para que isVazio responda pela lista nova.
    @Override
    public void onVideosChanged() {
        playlist = lerLista();
        // Resetting to 0 restarts from the first video, even when the video now playing is still
        // in the list.
        runOnUiThread(() -> { atual = 0; tocar(); });
    }

    @Override
    public boolean isVazio() {
        return playlist.isEmpty();
    }

    private File dirVideos() {
        return new File(getFilesDir(), "videos");
    }

    // Arquivo "videos" escrito pelo VideoHttpServer: um nome por linha.
    private List<String> lerLista() {
        List<String> nomes = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(dirVideos(), "videos")), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) if (!l.trim().isEmpty()) nomes.add(l.trim());
        } catch (Exception ignored) {}
        return nomes;
    }

    private void tocar() {
        List<String> lista = playlist;
        if (lista.isEmpty()) { video.stopPlayback(); return; }
        // The modulo covers both wrap-around and a shrunken list: index 4 on a three-name list
        // plays index 1.
        atual %= lista.size();
        video.setVideoPath(new File(dirVideos(), lista.get(atual)).getPath());
        video.start();
    }

    // Primeiro IPv4 que não é de loopback, ou null.
    private static String ipLocal() {
        try {
            // Any exception while walking the interfaces, including a null enumeration, is logged
            // and gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback and down interfaces are skipped so that discovery hands out an address
                // other devices can reach, not one starting with 127.
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address) return a.getHostAddress();
            }
        } catch (Exception e) { Log.e(TAG, "sem IP local", e); }
        return null;
    }
}
