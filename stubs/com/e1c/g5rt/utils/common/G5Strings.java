/*
 * Stand-in for the application platform's utilities: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.utils.common;

/**
 * String helpers.
 */
public final class G5Strings
{
	private G5Strings()
	{
	}

	public static boolean isNotNullOrEmpty(final String value)
	{
		return value != null && !value.isEmpty();
	}
}
