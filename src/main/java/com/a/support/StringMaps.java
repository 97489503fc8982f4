/*
 * Holds two public maps, headers and params, both empty after any of the three constructors.
 */
package com.a.support;

import java.util.HashMap;
import java.util.Map;

public final class StringMaps {
    public Map headers = new HashMap();
    public Map params = new HashMap();

    public StringMaps() {
        this('\0');
    }

    public StringMaps(byte ignored) {
        this('\0');
    }

    public StringMaps(char ignored) {
    }
}
