/*
 * Filters a byte stream so that the first xmlns="..." attribute found in it is cut out, once per
 * stream, while every other byte passes through. Single-byte read does the work, peeking ahead
 * with mark and reset at each 'x'; both bulk reads route every byte through it, so stripping
 * applies however the caller reads.
 */
package com.a.support;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class XmlDeclarationStripper extends FilterInputStream {
    private boolean declarationSkipped = false;
    private byte[] peekBuffer = new byte[200];

    public XmlDeclarationStripper(InputStream inputStream) {
        // The BufferedInputStream supplies the mark and reset the peek relies on; the mark limit
        // of 200 covers the at most 199 bytes read before reset.
        super(new BufferedInputStream(inputStream));
    }

    public final int read() throws IOException {
        int read = this.in.read();
        // Until a strip happens, each 'x' looks up to 199 bytes ahead and reset rewinds, so an
        // attribute is seen only if its closing quote falls in that window.
        if (read == 'x') {
            int indexOf;
            if (this.declarationSkipped) {
                indexOf = -1;
            } else {
                this.peekBuffer[0] = (byte) read;
                this.in.mark(this.peekBuffer.length);
                int peeked = this.in.read(this.peekBuffer, 1, this.peekBuffer.length - 1);
                this.in.reset();
                // At end of stream peeked is -1, giving an empty window that matches nothing.
                String window = new String(this.peekBuffer, 0, peeked + 1);
                Cursor cursor = new Cursor(window);
                if (cursor.consumeLiteral("xmlns")) {
                    cursor.skipLiterals(" ");
                    if (cursor.consumeLiteral("=")) {
                        cursor.skipLiterals(" ");
                        // Only a double-quoted value is recognized; single quotes, or a prefixed
                        // form such as xmlns:p, leave the stream unchanged.
                        if (cursor.consumeLiteral("\"")) {
                            String quote = "\"";
                            boolean found;
                            indexOf = cursor.remaining.indexOf(quote);
                            if (indexOf < 0) {
                                found = false;
                            } else {
                                cursor.remaining = cursor.remaining.substring(quote.length() + indexOf);
                                found = true;
                            }
                            if (!found) {
                                indexOf = -1;
                            } else {
                                // Offset just past the closing quote, counted from the 'x': for
                                // xmlns="urn:a" that is 13, so 12 more bytes after the 'x' are
                                // skipped and the byte following the quote is returned in its
                                // place.
                                indexOf = window.length() - cursor.remaining.length();
                            }
                        } else {
                            indexOf = -1;
                        }
                    } else {
                        indexOf = -1;
                    }
                } else {
                    indexOf = -1;
                }
            }
            if (indexOf > 0) {
                for (read = 0; read < indexOf - 1; read++) {
                    this.in.read();
                }
                read = this.in.read();
                this.declarationSkipped = true;
            }
        }
        return read;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns -1 only when end of stream comes before any byte; otherwise it keeps calling
        // read() until length bytes are filled or the stream ends, so a zero length returns 0.
        for (int read = 0; read < length; read++) {
            int b = read();
            if (b == -1) {
                if (read == 0) {
                    return -1;
                }
                return read;
            }
            buffer[read + offset] = (byte) b;
        }
        return length;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
}
