/*
 * Checked exception carrying only a message; getCause is overridden to return null in every case.
 */
package com.a.f.json;

public final class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }

    public final Throwable getCause() {
        return null;
    }
}
