/*
 * Stands for a JSON null value: it prints as "null", clone returns the same instance, and equals
 * is true for a Java null or this same object.
 */
package com.a.f.json;

final class JsonNull {
    JsonNull() {
    }

    protected final Object clone() {
        return this;
    }

    public final boolean equals(Object object) {
        return object == null || object == this;
    }

    public final String toString() {
        return "null";
    }
}
