/*
 * Stand-in for the application platform's HTTP client: the platform is a host that can't be had here.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client over {@link HttpURLConnection}.
 */
public final class HttpClientFactory
{
	private HttpClientFactory()
	{
	}

	public static IHttpClient createDefaultHttpClient()
	{
		return Request::new;
	}

	private static final class Request implements IHttpRequest
	{
		private final String url;
		private final Map<String, String> headers = new LinkedHashMap<>();
		private byte[] content = new byte[0];

		Request(final String url)
		{
			this.url = url;
		}

		@Override
		public void addHeader(final String name, final String value)
		{
			this.headers.put(name, value);
		}

		@Override
		public void setContent(final String content)
		{
			this.content = content.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public ICloseableHttpResponse execute()
		{
			try
			{
				final HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
				connection.setRequestMethod("POST"); //$NON-NLS-1$
				connection.setDoOutput(true);
				this.headers.forEach(connection::setRequestProperty);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(this.content);
				}
				final int status = connection.getResponseCode();
				final InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
						: connection.getErrorStream();
				return new Response(connection, status, body != null ? body : new ByteArrayInputStream(new byte[0]));
			}
			catch (final IOException exc)
			{
				throw new UncheckedIOException(exc);
			}
		}
	}

	private static final class Response implements ICloseableHttpResponse
	{
		private final HttpURLConnection connection;
		private final int status;
		private final InputStream body;

		Response(final HttpURLConnection connection, final int status, final InputStream body)
		{
			this.connection = connection;
			this.status = status;
			this.body = body;
		}

		@Override
		public int getStatusCode()
		{
			return this.status;
		}

		@Override
		public String readBodyAsString()
		{
			try
			{
				return new String(this.body.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (final IOException exc)
			{
				throw new UncheckedIOException(exc);
			}
		}

		@Override
		public InputStream getBodyStream()
		{
			return this.body;
		}

		@Override
		public void close()
		{
			this.connection.disconnect();
		}
	}
}
