/*
 * Stand-in for the application platform's HTTP client: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Creates requests.
 */
public interface IHttpClient
{
	IHttpRequest createRequestPOST(String url);
}
