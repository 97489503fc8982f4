/*
 * Passes reads through to a wrapped stream and totals the bytes each read returns, so getBytesRead
 * reports how much has been consumed so far.
 */
package com.a.support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends FilterInputStream {
    private long bytesRead = 0;

    public CountingInputStream(InputStream inputStream) {
        super(inputStream);
    }

    public final long getBytesRead() {
        return this.bytesRead;
    }

    public final int read() throws IOException {
        int read = super.read();
        // End of stream returns -1, which must add nothing to the count.
        this.bytesRead += read >= 0 ? 1 : 0;
        return read;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        // A -1 end-of-stream result adds zero; read(byte[]) inherited from FilterInputStream
        // delegates here, so it is counted too.
        this.bytesRead += read >= 0 ? read : 0;
        return read;
    }
}
