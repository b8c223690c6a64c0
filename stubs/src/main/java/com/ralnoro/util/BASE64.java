// Stand-in for the vendor platform's Base64 helper (com.ralnoro.util.BASE64): standard Base64 encoding.
package com.ralnoro.util;

import java.util.Base64;

public final class BASE64 {

    private BASE64() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
