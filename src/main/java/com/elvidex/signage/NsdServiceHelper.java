/*
 * Advertises the app on the local network through DNS-SD (mDNS) under a fixed service name and
 * type, on a port chosen by the caller. The one listener field also serves as the registered flag:
 * register does nothing while it is set, and unregister clears it, so publishing again needs an
 * unregister first.
 */
package com.elvidex.signage;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class NsdServiceHelper {
    private static final String TAG = "NsdServiceHelper";
    private static final String SERVICE_TYPE = "_doohvideo._tcp.";
    private static final String SERVICE_NAME = "DoohVideoReceiver";

    private final NsdManager nsd;
    private NsdManager.RegistrationListener listener;

    public NsdServiceHelper(Context ctx) {
        NsdManager m = null;
        // Any failure getting the service leaves nsd null, which turns both register and
        // unregister into silent no-ops.
        try { m = (NsdManager) ctx.getApplicationContext().getSystemService(Context.NSD_SERVICE); }
        catch (Throwable t) { Log.e(TAG, "sem NsdManager", t); }
        this.nsd = m;
    }

    /** Publica o serviço na rede (descoberta mdns). */
    public void register(int porta) {
        if (nsd == null || listener != null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(SERVICE_NAME);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(porta);
        listener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo i) { Log.d(TAG, "NSD registrado: " + i.getServiceName()); }
            @Override public void onRegistrationFailed(NsdServiceInfo i, int err) { Log.e(TAG, "NSD registro falhou: " + err); }
            @Override public void onServiceUnregistered(NsdServiceInfo i) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int err) {}
        };
        // If registerService throws, listener is reset so a later register can retry; asynchronous
        // failures reported to onRegistrationFailed leave it set.
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener); }
        catch (Exception e) { Log.e(TAG, "erro registrando NSD", e); listener = null; }
    }

    /** Remove o registro do serviço. */
    public void unregister() {
        if (nsd == null || listener == null) return;
        try { nsd.unregisterService(listener); } catch (Exception ignored) {}
        listener = null;
    }
}
