package com.elvidex.signage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// Cliente HTTP dos testes, contra o servidor em localhost, e o token de /auth feito como um cliente o faria.
final class Cliente {
    private Cliente() {}

    static final class Resposta {
        final int codigo;
        final String corpo;
        Resposta(int codigo, String corpo) { this.codigo = codigo; this.corpo = corpo; }
        JSONObject json() throws Exception { return new JSONObject(corpo); }
    }

    static String token(String senha, String texto) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV per token makes two tokens for the same text differ, while decrypt
        // still recovers the IV from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(senha.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] ct = c.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        // The layout is the IV, then the ciphertext. For "AUTH" the 4 bytes pad to one 16-byte
        // block, so the token is 32 bytes, exactly the minimum decrypt accepts.
        byte[] tudo = new byte[16 + ct.length];
        System.arraycopy(iv, 0, tudo, 0, 16);
        System.arraycopy(ct, 0, tudo, 16, ct.length);
        return Base64.getEncoder().encodeToString(tudo);
    }

    static String sessao(String senha) throws Exception {
        return post("/auth", null, "token", token(senha, "AUTH")).json().getString("session_id");
    }

    /** POST de formulário; campos em pares nome, valor. */
    static Resposta post(String caminho, String sid, String... campos) throws Exception {
        StringBuilder sb = new StringBuilder();
        // campos must alternate name and value; an odd count throws on the last name. Only values
        // are URL-encoded, and names go in as written.
        for (int i = 0; i < campos.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        return enviar("POST", caminho, sid, "application/x-www-form-urlencoded",
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POST multipart com o arquivo no campo "file" e, se dado, o campo "filename". */
    static Resposta upload(String sid, byte[] conteudo, String filename) throws Exception {
        // The boundary must not occur in the content. The test bodies are all zero bytes, so it
        // cannot.
        String b = "----limite";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null filename omits the field entirely, while an empty one sends it blank; the server
        // turns both into a generated name.
        if (filename != null) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\n"
                    + filename + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(conteudo);
        out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return enviar("POST", "/upload", sid, "multipart/form-data; boundary=" + b, out.toByteArray());
    }

    static Resposta get(String caminho, String sid) throws Exception {
        return enviar("GET", caminho, sid, null, null);
    }

    private static Resposta enviar(String metodo, String caminho, String sid, String tipo, byte[] corpo)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + MainActivity.PORTA + caminho).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestMethod(metodo);
        if (sid != null) c.setRequestProperty("X-Session-Id", sid);
        if (corpo != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", tipo);
            try (OutputStream o = c.getOutputStream()) { o.write(corpo); }
        }
        int codigo = c.getResponseCode();
        // For status 400 and up, HttpURLConnection throws from getInputStream, so the error stream
        // is read instead. That stream can be null, which gives an empty body.
        try (InputStream in = codigo < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Resposta(codigo, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // disconnect runs even when reading fails, so each call releases its connection.
            c.disconnect();
        }
    }
}
