/*
 * Stand-in for the application platform's type system: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

/**
 * A value that knows its platform type.
 */
public interface IG5TypeHolder
{
	IG5Type getG5Type();
}
