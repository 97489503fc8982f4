/*
 * Helpers that turn hex text into bytes and convert between bytes and Base64 text, with the Base64
 * work done by Apache Commons Codec; decoding logs a warning through Commons Logging when it falls
 * back to the platform charset.
 */
package com.a.support;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Base64Utils {
    private static final Log LOG = LogFactory.getLog(Base64Utils.class);

    /**
     * Each two-character slice is parsed in base 16 and narrowed to a byte, so "0aff" yields {10,
     * -1}: 0xff is 255, which wraps to -1 in a signed byte.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        int i = 0;
        int digit = 0;
        while (digit < hex.length()) {
            String pair = hex.substring(digit, digit + 2);
            digit += 2;
            bytes[i] = (byte) Integer.parseInt(pair, 16);
            i++;
        }
        return bytes;
    }

    public static String encodeBase64String(byte[] binaryData) {
        // The encoded bytes become text in the platform default charset; Base64 output is plain
        // ASCII, so the text matches on ASCII-compatible charsets.
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(binaryData));
    }

    public static byte[] decodeBase64(String strdata) {
        try {
            return org.apache.commons.codec.binary.Base64.decodeBase64(strdata.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Tried to Base64-decode a String with the wrong encoding: ", e);
            return org.apache.commons.codec.binary.Base64.decodeBase64(strdata.getBytes());
        }
    }
}
