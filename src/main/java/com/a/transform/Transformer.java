/*
 * Declares a single operation that takes one object and returns another.
 */
package com.a.transform;

public interface Transformer {
    Object apply(Object obj);
}
