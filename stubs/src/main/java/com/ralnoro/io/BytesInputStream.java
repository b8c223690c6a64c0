// Stand-in for the vendor platform's byte-array stream (com.ralnoro.io.BytesInputStream).
package com.ralnoro.io;

import java.io.ByteArrayInputStream;

public class BytesInputStream extends ByteArrayInputStream {

    public BytesInputStream(byte[] bytes) {
        super(bytes);
    }
}
