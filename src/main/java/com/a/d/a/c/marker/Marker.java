/*
 * Declares an empty final class with no fields or methods, so it carries no state.
 */
package com.a.d.a.c.marker;

public final class Marker {
}
