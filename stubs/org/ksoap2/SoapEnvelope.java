/*
 * Small working replacement, written from its callers, for the SOAP client library org.ksoap2,
 * which no reachable package registry serves.
 */
package org.ksoap2;

/**
 * A SOAP envelope: its namespace and encoding style.
 */
public class SoapEnvelope
{
	/**
	 * SOAP 1.1.
	 */
	public static final int VER11 = 110;

	public final int version;

	/**
	 * Namespace of the Envelope and Body elements.
	 */
	public String env = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$

	/**
	 * Written as the Envelope's encodingStyle attribute when not null.
	 */
	public String encodingStyle;

	public SoapEnvelope(final int version)
	{
		this.version = version;
	}
}
