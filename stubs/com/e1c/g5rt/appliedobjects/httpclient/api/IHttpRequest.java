/*
 * Stand-in for the application platform's HTTP client: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * A request that can be executed again and again.
 */
public interface IHttpRequest
{
	void addHeader(String name, String value);

	/**
	 * Sets the body, sent as UTF-8.
	 */
	void setContent(String content);

	/**
	 * @throws com.e1c.g5rt.utils.common.io.UncheckedIOException when the server can't be reached
	 */
	ICloseableHttpResponse execute();
}
