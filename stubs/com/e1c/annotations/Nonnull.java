/*
 * Stand-in for the application platform's annotation: the platform is a host that can't be had here.
 */
package com.e1c.annotations;

/**
 * Marks a value that is never null.
 */
public @interface Nonnull
{
}
