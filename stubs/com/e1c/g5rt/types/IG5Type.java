/*
 * Stand-in for the application platform's type system: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.types;

/**
 * Descriptor of a platform type.
 */
public interface IG5Type
{
}
