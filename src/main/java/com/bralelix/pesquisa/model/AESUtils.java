package com.bralelix.pesquisa.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia usada com o web service: AES/CBC/PKCS5Padding, chave e IV com os bytes UTF-8 das
 * strings e o texto cifrado em Base64. KEY_AES e IV_AES cifram os campos enviados e o banco local;
 * as respostas do servidor vêm cifradas com a chave e o IV do usuário quando ele é conhecido.
 */
public class AESUtils {

    /**
     * The key must be 16, 24 or 32 bytes in UTF-8. Any non-ASCII character changes the byte count.
     */
    public static final String KEY_AES = "p7Qm2LxV9sKd4RtZ";
    /**
     * A CBC IV must be exactly 16 bytes, or init throws.
     */
    public static final String IV_AES = "H3nW8cYf1JbE6uGa";

    private static final String TRANSFORMACAO = "AES/CBC/PKCS5Padding";

    // null continua null, para os campos que podem faltar (por exemplo a chave do usuário)
    public String encrypt(String plain, String key, String iv) throws Exception {
        if (plain == null) return null;
        Cipher cipher = criarCipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] cifrado = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP gives a single line with no trailing newline.
        return Base64.encodeToString(cifrado, Base64.NO_WRAP);
    }

    public String decrypt(String enc, String key, String iv) throws Exception {
        if (enc == null) return null;
        Cipher cipher = criarCipher(Cipher.DECRYPT_MODE, key, iv);
        // DEFAULT accepts input with or without line breaks.
        byte[] aberto = cipher.doFinal(Base64.decode(enc, Base64.DEFAULT));
        // A wrong key or IV usually fails in doFinal with a padding error rather than returning
        // text.
        return new String(aberto, StandardCharsets.UTF_8);
    }

    private Cipher criarCipher(int modo, String key, String iv) throws Exception {
        // A new Cipher is made on each call, so instances are never shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMACAO);
        cipher.init(modo, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
