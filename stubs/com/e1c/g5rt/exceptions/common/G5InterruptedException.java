/*
 * Stand-in for the application platform's exceptions: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.exceptions.common;

/**
 * An {@link InterruptedException} thrown unchecked.
 */
public class G5InterruptedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public G5InterruptedException(final InterruptedException cause)
	{
		super(cause);
	}
}
