/*
 * Walks a string by cutting matched prefixes off the front of remaining; callers read or replace
 * remaining directly once the cursor has consumed what they expect.
 */
package com.a.support;

final class Cursor {
    String remaining;

    public Cursor(String str) {
        this.remaining = str;
    }

    public final boolean consumeLiteral(String value) {
        if (!this.remaining.startsWith(value)) {
            return false;
        }
        this.remaining = this.remaining.substring(value.length());
        return true;
    }

    /**
     * Returns false and changes nothing if the text does not start with value; otherwise it drops
     * every leading repeat, so "   =" with " " leaves "=".
     */
    public final boolean skipLiterals(String value) {
        if (!this.remaining.startsWith(value)) {
            return false;
        }
        while (this.remaining.startsWith(value)) {
            this.remaining = this.remaining.substring(value.length());
        }
        return true;
    }
}
