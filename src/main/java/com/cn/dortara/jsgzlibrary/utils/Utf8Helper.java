package com.cn.dortara.jsgzlibrary.utils;

import java.io.UnsupportedEncodingException;

import codec.lib.util.binary.encoding.ByteEncoder;

public class Utf8Helper {

    public static byte[] encodeUtf8(String text) throws UnsupportedEncodingException {
        byte[] utf8EncodedData = text.getBytes("UTF-8");
        return ByteEncoder.encode(utf8EncodedData);
    }
}
