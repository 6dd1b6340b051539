/*
 * Stand-in for the application platform's type system: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.types.base;

import com.e1c.g5rt.types.IG5Type;

/**
 * The Undefined type; {@link #VALUE_INSTANCE} is its one value.
 */
public enum UndefinedG5Type implements IG5Type
{
	VALUE_INSTANCE
}
