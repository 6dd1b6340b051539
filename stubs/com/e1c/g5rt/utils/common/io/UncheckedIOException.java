/*
 * Stand-in for the application platform's utilities: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.utils.common.io;

import java.io.IOException;

/**
 * An {@link IOException} thrown unchecked.
 */
public class UncheckedIOException extends java.io.UncheckedIOException
{
	private static final long serialVersionUID = 1L;

	public UncheckedIOException(final IOException cause)
	{
		super(cause);
	}
}
