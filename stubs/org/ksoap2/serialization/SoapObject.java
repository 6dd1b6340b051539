/*
 * Small working replacement, written from its callers, for the SOAP client library org.ksoap2,
 * which no reachable package registry serves.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element: namespaced attributes and named properties, each a nested object or a text.
 */
public class SoapObject
{
	private final String namespace;
	private final String name;
	final List<Object[]> attributes = new ArrayList<>();
	private final List<String> propertyNames = new ArrayList<>();
	private final List<Object> properties = new ArrayList<>();

	public SoapObject(final String namespace, final String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return this.namespace;
	}

	public String getName()
	{
		return this.name;
	}

	public SoapObject addAttribute(final String attributeNamespace, final String attributeName, final Object value)
	{
		this.attributes.add(new Object[] { attributeNamespace, attributeName, value });
		return this;
	}

	public SoapObject addSoapObject(final SoapObject soapObject)
	{
		return addProperty(soapObject.getName(), soapObject);
	}

	SoapObject addProperty(final String propertyName, final Object value)
	{
		this.propertyNames.add(propertyName);
		this.properties.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return this.properties.size();
	}

	public Object getProperty(final int index)
	{
		return this.properties.get(index);
	}

	public boolean hasProperty(final String propertyName)
	{
		return this.propertyNames.contains(propertyName);
	}

	/**
	 * @throws RuntimeException when there is no such property
	 */
	public String getPropertyAsString(final String propertyName)
	{
		final int index = this.propertyNames.indexOf(propertyName);
		if (index < 0)
		{
			throw new RuntimeException("illegal property: " + propertyName); //$NON-NLS-1$
		}
		return getPropertyAsString(index);
	}

	public String getPropertyAsString(final int index)
	{
		return String.valueOf(this.properties.get(index));
	}
}
