package com.a.support;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Base64Utils {
    private static final Log LOG = LogFactory.getLog(Base64Utils.class);

    /**
     * Reads two hex digits per byte, high digit first; for example "0aff" gives {10, -1}, since
     * 0xff is 255 and wraps to -1 as a byte.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bArr = new byte[((hex.length() + 1) / 2)];
        int i = 0;
        int i2 = 0;
        while (i2 < hex.length()) {
            int i3 = i2 + 1;
            String substring = hex.substring(i2, i3 + 1);
            i2 = i3 + 1;
            bArr[i] = (byte) Integer.parseInt(substring, 16);
            i++;
        }
        return bArr;
    }

    public static String encodeBase64String(byte[] binaryData) {
        // Base64 output is plain ASCII, so the default charset does not change the result.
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
