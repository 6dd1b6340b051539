/*
 * Small working replacement, written from its callers, for the SOAP client library org.ksoap2,
 * which no reachable package registry serves.
 */
package org.ksoap2;

/**
 * An HTTP header sent with a SOAP call.
 */
public class HeaderProperty
{
	private final String key;
	private final String value;

	public HeaderProperty(final String key, final String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return this.key;
	}

	public String getValue()
	{
		return this.value;
	}
}
