/*
 * Runs an HTTP server for a signage device that clients drive remotely. A client first posts an
 * encrypted token to /auth, which must decrypt to "AUTH" under the current password, and gets back
 * a session id bound to its address. It sends that id with every other request to list, upload or
 * delete videos in the app's "videos" directory, or to call, repeat or reset queue numbers.
 * Sessions live in a map guarded by its own lock. The queue counter is guarded by this object and
 * persisted to shared preferences. Uploads and deletes rewrite a "videos" index file and notify
 * the listener.
 */
package com.elvidex.signage;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoHttpServer extends NanoHTTPD {

    private static final String TAG = "VideoHttpServer";
    private static final String PREFS = "video_http_server_prefs";
    /**
     * Preference key holding the last queue number issued; -1 means none has been issued yet.
     */
    private static final String KEY_ORIENTADOR = "orientador_de_fila";

    /**
     * Callbacks run on the server's request threads, not on the Android main thread.
     */
    public interface Listener {
        void onFilaChamada(int guiche, int senha);
        void onVideosChanged();
        boolean isVazio();
    }

    private final Context context;
    private final Listener listener;
    /**
     * Volatile because setSenha can run on a different thread from the request threads that read
     * it in handleAuth.
     */
    private volatile String expectedPassword;
    /**
     * Last number called, or -1 for none; read and written under synchronized(this) in the queue
     * handlers.
     */
    private int orientadorDeFila;

    /**
     * Record of one authenticated client; validateSession compares its remoteIp on each request.
     */
    private static class SessionInfo {
        final String sessionId;
        final String remoteIp;
        final long createdAt;

        SessionInfo(String sessionId, String remoteIp, long createdAt) {
            this.sessionId = sessionId;
            this.remoteIp = remoteIp;
            this.createdAt = createdAt;
        }
    }

    /**
     * Keyed by session id; request threads and setSenha both touch it, so every access locks the
     * map itself.
     */
    private final Map<String, SessionInfo> sessions = new HashMap<>();

    /**
     * Keeps the application context rather than the one passed in, and restores the queue counter
     * from preferences.
     */
    public VideoHttpServer(Context ctx, int port, String password, Listener listener) {
        super(port);
        this.context = ctx.getApplicationContext();
        this.expectedPassword = password;
        this.listener = listener;
        this.orientadorDeFila = loadOrientador();
    }

    public void setSenha(String senha) {
        // A null or empty password leaves no key: decrypt then fails and every token is refused
        // until a password is set.
        this.expectedPassword = (senha == null || senha.isEmpty()) ? null : senha;
        // Clearing the map makes every client authenticate again under the new password.
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /**
     * Only POST /auth is reachable without a session. Every other path is checked for a session
     * first, so an unknown path without one gets 401 rather than 404. Any exception, including
     * NumberFormatException from a non-numeric parameter, becomes a 500 with body "erro".
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response resposta;
        String uri = session.getUri();
        String metodo = session.getMethod().name();

        try {
            if ("/auth".equals(uri) && "POST".equals(metodo)) {
                resposta = handleAuth(session);
            } else {
                SessionInfo sess = validateSession(session);
                if (sess == null) {
                    resposta = unauthorized("missing_or_invalid_session");
                } else if ("/videos".equals(uri) && "GET".equals(metodo)) {
                    resposta = handleListVideos();
                } else if ("/upload".equals(uri) && "POST".equals(metodo)) {
                    resposta = handleUpload(session);
                } else if ("/delete".equals(uri) && "POST".equals(metodo)) {
                    resposta = handleDelete(session);
                } else if ("/fila/chamar".equals(uri) && "POST".equals(metodo)) {
                    resposta = handleFilaChamar(session);
                } else if ("/fila/repetir".equals(uri) && "POST".equals(metodo)) {
                    resposta = handleFilaRepetir(session);
                } else if ("/fila/ajustar".equals(uri) && "POST".equals(metodo)) {
                    resposta = handleFilaAjustar(session);
                } else {
                    resposta = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro no serve " + metodo + " " + uri, e);
            resposta = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "erro");
        }
        return resposta;
    }

    /**
     * Looks for the id in order: the x-session-id header, then the first "sid" parameter, then the
     * first "session_id" parameter. Returns null when none matches a stored session.
     */
    private SessionInfo validateSession(IHTTPSession session) {
        String sid = null;

        try {
            Map<String, String> headers = session.getHeaders();
            if (headers != null) sid = headers.get("x-session-id");
        } catch (Throwable ignored) {}

        if (sid == null) {
            Map<String, List<String>> params = session.getParameters();
            if (params != null) {
                if (params.containsKey("sid") && !params.get("sid").isEmpty()) {
                    sid = params.get("sid").get(0);
                } else if (params.containsKey("session_id") && !params.get("session_id").isEmpty()) {
                    sid = params.get("session_id").get(0);
                }
            }
        }

        // A blank id is refused before the map lookup.
        if (sid == null || sid.trim().isEmpty()) return null;

        SessionInfo info;
        synchronized (sessions) {
            info = sessions.get(sid);
        }
        if (info == null) return null;

        // A known id sent from a different address is refused. If the server cannot read the
        // address, the check is skipped.
        String remoteIp = session.getRemoteIpAddress();
        if (remoteIp != null && !remoteIp.equals(info.remoteIp)) return null;

        return info;
    }

    /**
     * Random UUID as the id, stamped with the current time.
     */
    private String createSession(String remoteIp) {
        String sid = UUID.randomUUID().toString();
        synchronized (sessions) {
            sessions.put(sid, new SessionInfo(sid, remoteIp, System.currentTimeMillis()));
        }
        return sid;
    }

    /**
     * parseBody runs first so that form fields from the POST body appear in getParameters. Any
     * exception from decrypt is answered as decrypt_error. On success the reply is status,
     * session_id and is_vazio.
     */
    private Response handleAuth(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        Map<String, List<String>> params = session.getParameters();

        List<String> tokenList = params.get("token");
        if (tokenList == null || tokenList.isEmpty()) return unauthorized("no_token");

        String decrypted;
        try {
            decrypted = CryptoUtil.decrypt(expectedPassword, tokenList.get(0));
        } catch (Exception e) {
            return unauthorized("decrypt_error");
        }

        if (!"AUTH".equals(decrypted)) return unauthorized("invalid_plaintext");

        String remoteIp = session.getRemoteIpAddress();
        // Stores a placeholder so the record never holds null; a later request with no readable
        // address still passes the address check.
        if (remoteIp == null) remoteIp = "unknown";
        String sid = createSession(remoteIp);

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("session_id", sid);
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Lists each regular file with its size in bytes, in whatever order listFiles returns them.
     */
    private Response handleListVideos() throws Exception {
        File dir = getVideosDir();
        JSONArray arr = new JSONArray();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The index file lives in the same directory, so it is excluded by name.
                if (f.isFile() && !"videos".equals(f.getName())) {
                    JSONObject o = new JSONObject();
                    o.put("name", f.getName());
                    o.put("size", f.length());
                    arr.put(o);
                }
            }
        }
        JSONObject root = new JSONObject();
        root.put("videos", arr);
        injectStatus(root);
        return ok(root);
    }

    /**
     * NanoHTTPD's parseBody saves the multipart part named "file" to a temporary file and maps
     * that field name to its path. The default name is "video_" plus the current milliseconds plus
     * ".mp4".
     */
    private Response handleUpload(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);

        String tempPath = files.get("file");
        if (tempPath == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "No temp file");
        }

        Map<String, List<String>> params = session.getParameters();
        String filename = "video_" + System.currentTimeMillis() + ".mp4";
        if (params.get("filename") != null && !params.get("filename").isEmpty()) {
            // keep only the base name so the file stays inside the videos directory; a blank one
            // keeps the timestamped name
            String nome = new File(params.get("filename").get(0)).getName();
            if (!nome.isEmpty()) filename = nome;
        }

        File temp = new File(tempPath);
        File dest = new File(getVideosDir(), filename);

        // renameTo returns false when it cannot move the file, for example across filesystems. In
        // that case the bytes are copied and the temporary file is removed.
        if (!temp.renameTo(dest)) {
            copyFile(temp, dest);
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }

        // The index is rewritten before onVideosChanged fires, so it already lists the new file
        // when the listener is called.
        updateVideoListFile();

        if (listener != null) listener.onVideosChanged();

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("name", filename);
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Reports "not_found" when the name is missing, is a directory, or delete returns false. The
     * index and the listener are updated in every case.
     */
    private Response handleDelete(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);

        Map<String, List<String>> params = session.getParameters();
        if (params.get("name") == null || params.get("name").isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "No name");
        }

        // keep only the base name so nothing outside the videos directory is removed
        String name = new File(params.get("name").get(0)).getName();
        File target = new File(getVideosDir(), name);

        boolean deleted = false;
        if (target.isFile()) deleted = target.delete();

        updateVideoListFile();

        if (listener != null) listener.onVideosChanged();

        JSONObject resp = new JSONObject();
        resp.put("status", deleted ? "deleted" : "not_found");
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Issues the next queue number for a counter and announces it. The listener is called outside
     * the lock with the number captured inside it.
     */
    private Response handleFilaChamar(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);

        Map<String, List<String>> params = session.getParameters();

        // Only absence is checked here. An empty list or a non-numeric value throws, and serve
        // turns that into a 500.
        if (params.get("guiche") == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "guiche missing");
        }

        int guiche = Integer.parseInt(params.get("guiche").get(0));

        int atual;
        // Each request runs on its own thread, so the counter only changes under this lock.
        synchronized (this) {
            // From -1 the next number is 0; otherwise the counter goes up by one, for example 4
            // becomes 5. Saving inside the lock keeps the stored value equal to the one returned.
            if (orientadorDeFila < 0) {
                orientadorDeFila = 0;
            } else {
                orientadorDeFila++;
            }
            saveOrientador();
            atual = orientadorDeFila;
        }

        if (listener != null) listener.onFilaChamada(guiche, atual);

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("guiche", guiche);
        resp.put("senha", atual);
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Re-announces the given counter and number without touching the counter. The number is not
     * checked against the counter.
     */
    private Response handleFilaRepetir(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);

        Map<String, List<String>> params = session.getParameters();
        if (params.get("guiche") == null || params.get("senha") == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "params missing");
        }

        int guiche = Integer.parseInt(params.get("guiche").get(0));
        int senha = Integer.parseInt(params.get("senha").get(0));

        if (listener != null) listener.onFilaChamada(guiche, senha);

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Sets the counter so the next call issues senha; for example, senha 10 stores 9 and the next
     * call returns 10. With senha 0 or below the stored value is negative, so the next call
     * returns 0.
     */
    private Response handleFilaAjustar(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);

        Map<String, List<String>> params = session.getParameters();
        if (params.get("senha") == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "senha missing");
        }

        int senha = Integer.parseInt(params.get("senha").get(0));
        synchronized (this) {
            orientadorDeFila = senha - 1;
            saveOrientador();
        }

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        // Reports the number the next call will issue.
        resp.put("senha_atual", orientadorDeFila + 1);
        injectStatus(resp);
        return ok(resp);
    }

    /**
     * Creates the directory on demand. If mkdirs fails, later listFiles calls return null and
     * writes into the directory fail.
     */
    private File getVideosDir() {
        File dir = new File(context.getFilesDir(), "videos");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Overwrites the "videos" index in UTF-8 with one file name per line. Errors are only logged,
     * so an upload or delete still reports success.
     */
    private void updateVideoListFile() {
        File dir = getVideosDir();
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(new File(dir, "videos"), false), "UTF-8"))) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && !"videos".equals(f.getName())) {
                        w.write(f.getName());
                        w.newLine();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro updateVideoListFile", e);
        }
    }

    /**
     * Copies in 8 KB chunks until read reports the end of the stream; both streams are closed by
     * try-with-resources.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Exceptions from the listener or from put are swallowed, so adding the status can never turn
     * a success into a 500.
     */
    private void injectStatus(JSONObject obj) {
        try {
            if (listener != null) {
                obj.put("is_vazio", listener.isVazio());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Falls back to -1 when the key is absent or preferences cannot be read.
     */
    private int loadOrientador() {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(KEY_ORIENTADOR, -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * apply writes in the background, so the in-memory field is the value the handlers rely on.
     */
    private void saveOrientador() {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_ORIENTADOR, orientadorDeFila).apply();
        } catch (Throwable ignored) {}
    }

    private Response ok(JSONObject json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    /**
     * JSONObject.put can throw, so a plain-text 401 is the fallback.
     */
    private Response unauthorized(String reason) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", "unauthorized");
            o.put("reason", reason);
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", o.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "unauthorized");
        }
    }
}
