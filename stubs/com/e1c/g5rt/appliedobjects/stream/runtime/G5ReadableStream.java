/*
 * Stand-in for the application platform's stream value: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A readable stream that applied code hands over, buffered over another stream.
 */
public class G5ReadableStream extends BufferedInputStream
{
	public G5ReadableStream(final InputStream in)
	{
		super(in);
	}
}
