/*
 * Keeps at most 50 values keyed by the identity hash codes of objects, with a list recording key
 * order so the oldest key is evicted when a new one arrives at capacity. The only method, put, is
 * synchronized, so map and list change together.
 */
package com.a.support;

import com.client.CacheValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IdentityCache {
    private Map entries = new HashMap();
    private List insertionOrder = new ArrayList(50);

    public final synchronized void put(Object object, CacheValue value) {
        // A null object is ignored and nothing is stored.
        if (object != null) {
            // Typed as Object so that remove picks List.remove(Object) and deletes by value; an
            // int would select remove(int) and delete by position.
            Object identityHashCode = System.identityHashCode(object);
            // A key put again moves to the end of the order, taking no other entry's place.
            if (!this.insertionOrder.remove(identityHashCode) && this.entries.size() >= 50) {
                // With 50 keys stored, a new key drops the one at the head of the list, the
                // earliest still present.
                Object oldest = this.insertionOrder.remove(0);
                this.entries.remove(oldest);
            }
            this.entries.put(identityHashCode, value);
            this.insertionOrder.add(identityHashCode);
        }
    }
}
