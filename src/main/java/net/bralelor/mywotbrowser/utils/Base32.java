package net.bralelor.mywotbrowser.utils;

import com.google.common.io.BaseEncoding;

/**
 * Base32 with the RFC 4648 alphabet (A-Z, 2-7) and no '=' padding, so the result can be used in a
 * host name label. Decoding accepts upper and lower case.
 */
public class Base32 {

    private static final BaseEncoding BASE32 = BaseEncoding.base32().omitPadding();

    public static String encode(byte[] data) {
        return BASE32.encode(data);
    }

    /**
     * Throws IllegalArgumentException when the text is not valid Base32.
     */
    public static byte[] decode(String text) {
        return BASE32.ignoreCase().decode(text);
    }
}
