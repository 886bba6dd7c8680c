package com.cn.dortara.jsgzlibrary.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

// RSA with the private key the server handed out at registration.
public class RsaUtils {

    // data: Base64 of RSA/PKCS#1 v1.5 blocks; key: Base64 PKCS#8 (PEM armour allowed).
    // Returns the UTF-8 text, or null when it cannot be decrypted.
    public static String decryptWithPrivateKey(String data, String privateKey) {
        try {
            byte[] der = Base64.decode(privateKey.replaceAll("-----[A-Z ]+-----|\\s", ""), Base64.DEFAULT);
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] in = Base64.decode(data, Base64.DEFAULT);
            int block = (key.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int off = 0; off < in.length; off += block) {
                out.write(cipher.doFinal(in, off, Math.min(block, in.length - off)));
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
