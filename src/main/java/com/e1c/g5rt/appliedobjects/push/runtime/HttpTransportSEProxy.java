package com.e1c.g5rt.appliedobjects.push.runtime;

import org.ksoap2.transport.HttpTransportSE;

/**
 * SOAP transport to the push service.
 */
final class HttpTransportSEProxy extends HttpTransportSE
{
	HttpTransportSEProxy(final String url)
	{
		super(url);
	}
}
