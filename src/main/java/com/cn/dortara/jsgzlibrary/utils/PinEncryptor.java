package com.cn.dortara.jsgzlibrary.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keeps the PIN hash for fingerprint unlock: AES-GCM under a key derived from the ID number,
// stored as Base64 of IV followed by ciphertext.
public class PinEncryptor {

    // encrypts pin under idcard
    public static String encrypt(Context context, String pin, String idcard) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(idcard), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(pin.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // the PIN kept by encrypt, or "" when there is none or it does not open under idcard
    public static String decrypt(String idcard, String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(idcard), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec key(String idcard) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("dortara-pin:" + idcard).getBytes("UTF-8"));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
