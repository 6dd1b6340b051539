/*
 * Stand-in for the application platform's utilities: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.utils.common;

/**
 * Argument checks.
 */
public final class G5Preconditions
{
	private G5Preconditions()
	{
	}

	/**
	 * @throws IllegalArgumentException if the value is null
	 */
	public static <T> T checkArgumentNotNull(final T value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException();
		}
		return value;
	}
}
