/*
 * Stand-in for the application platform's HTTP client: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

import java.io.InputStream;

/**
 * A response whose body is read once.
 */
public interface ICloseableHttpResponse extends AutoCloseable
{
	int getStatusCode();

	String readBodyAsString();

	InputStream getBodyStream();

	@Override
	void close();
}
