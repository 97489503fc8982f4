package com.client;

/**
 * A value held in com.a.support.IdentityCache.
 */
public class CacheValue {
}
