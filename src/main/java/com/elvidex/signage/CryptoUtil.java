/*
 * Decrypts a Base64 token into UTF-8 text: the first 16 decoded bytes serve as the CBC IV, and the
 * rest is decrypted under a key hashed from the password, so every failure reaches the caller as
 * an exception.
 */
package com.elvidex.signage;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Decifra o token de /auth: Base64 de um IV de 16 bytes seguido do texto cifrado em
// AES/CBC/PKCS5Padding; a chave é o SHA-256 da senha em UTF-8 (AES-256).
final class CryptoUtil {
    private CryptoUtil() {}

    static String decrypt(String senha, String token) throws Exception {
        byte[] dados = Base64.decode(token, Base64.DEFAULT);
        // IV mais ao menos um bloco cifrado.
        if (dados.length < 32) throw new GeneralSecurityException("token curto");
        byte[] chave = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(chave, "AES"),
                new IvParameterSpec(Arrays.copyOf(dados, 16)));
        // doFinal strips the padding. A wrong password usually fails here as a padding error, but
        // it can instead yield garbage text that callers must check.
        return new String(c.doFinal(dados, 16, dados.length - 16), StandardCharsets.UTF_8);
    }
}
