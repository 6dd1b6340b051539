/*
 * Stand-in for the application platform's type system: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.types.collections.iface;

/**
 * A platform array, read by iterating over its elements.
 */
public interface IG5ReadableArray extends Iterable<Object>
{
}
