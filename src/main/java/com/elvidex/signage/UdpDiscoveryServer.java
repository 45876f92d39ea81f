/*
 * Answers local-network discovery requests on UDP port 6000: a background thread reads datagrams
 * and, for each whose trimmed text equals the request string, replies to the sender's address and
 * port with the prefix followed by the constructor's IP. The flag and socket are volatile because
 * stop runs on another thread; stop clears the flag and closes the socket, which unblocks receive.
 */
package com.elvidex.signage;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpDiscoveryServer {
    private static final String TAG = "UdpDiscoveryServer";

    // Porta UDP de descoberta na rede local
    public static final int DISCOVERY_PORT = 6000;
    public static final String DISCOVERY_REQUEST = "DISCOVER_DOOH_RECEIVER";
    public static final String DISCOVERY_RESPONSE_PREFIX = "DOOH_RECEIVER:";

    private final String myIp;
    private volatile boolean running = false;
    private volatile DatagramSocket socket;
    private Thread thread;

    public UdpDiscoveryServer(String localIp) {
        this.myIp = localIp;
    }

    /** Inicia escuta UDP em background. */
    public void start() {
        // A null IP leaves nothing to advertise, so start does nothing; a second start while
        // running is also ignored.
        if (running || myIp == null) return;
        running = true;
        thread = new Thread(() -> {
            try {
                socket = new DatagramSocket(DISCOVERY_PORT);
                // Datagrams over 1024 bytes are truncated; the buffer is reused because getLength
                // bounds each read.
                byte[] buf = new byte[1024];
                while (running) {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    socket.receive(pkt);
                    String msg = new String(pkt.getData(), 0, pkt.getLength()).trim();
                    if (DISCOVERY_REQUEST.equals(msg)) {
                        String response = DISCOVERY_RESPONSE_PREFIX + myIp;
                        byte[] resp = response.getBytes();
                        DatagramPacket reply = new DatagramPacket(
                                resp, resp.length,
                                pkt.getAddress(), pkt.getPort());
                        socket.send(reply);
                        Log.d(TAG, "discovery respondido p/ " + pkt.getAddress());
                    }
                }
            } catch (Exception e) {
                // Closing the socket from stop makes receive throw; running is already false then,
                // so that expected exception is not logged.
                if (running) Log.e(TAG, "erro no UDP discovery server", e);
            } finally {
                if (socket != null) socket.close();
            }
        }, "udp-discovery");
        thread.start();
    }

    /** Para o servidor UDP. */
    public void stop() {
        running = false;
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        if (thread != null) thread.interrupt();
    }
}
