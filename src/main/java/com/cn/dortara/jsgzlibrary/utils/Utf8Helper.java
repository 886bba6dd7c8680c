/*
 * Converts a string to UTF-8 bytes and returns their Base64 encoding as ASCII bytes, not as a
 * String.
 */
package com.cn.dortara.jsgzlibrary.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class Utf8Helper {

    public static byte[] encodeUtf8(String text) throws UnsupportedEncodingException {
        byte[] utf8EncodedData = text.getBytes("UTF-8");
        return Base64.encodeBase64(utf8EncodedData);
    }
}
