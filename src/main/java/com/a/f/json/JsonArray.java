/*
 * Holds a list of values, each passed through JsonUtil.wrap as it is added, and renders the list
 * as bracketed comma-separated text by passing each element to JsonUtil.toText. Values come from a
 * collection or, reflectively, from any Java array.
 */
package com.a.f.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

public final class JsonArray {
    private ArrayList elements;

    public JsonArray() {
        this.elements = new ArrayList();
    }

    public JsonArray(Collection collection) {
        this.elements = new ArrayList();
        // A null collection leaves the array empty rather than failing.
        if (collection != null) {
            for (Object element : collection) {
                this.elements.add(JsonUtil.wrap(element));
            }
        }
    }

    public JsonArray(Object array) throws JsonException {
        this();
        // Array.getLength and Array.get accept primitive arrays too, so an int[] becomes boxed
        // Integers before wrapping; any non-array argument throws JsonException.
        if (array.getClass().isArray()) {
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                this.elements.add(JsonUtil.wrap(Array.get(array, i)));
            }
            return;
        }
        throw new JsonException("JSONArray initial value should be a string or collection or array.");
    }

    private String joinElements(String separator) throws JsonException {
        int size = this.elements.size();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                stringBuffer.append(separator);
            }
            stringBuffer.append(JsonUtil.toText(this.elements.get(i)));
        }
        return stringBuffer.toString();
    }

    public final String toString() {
        try {
            return '[' + joinElements(",") + ']';
        } catch (Exception e) {
            return null;
        }
    }
}
