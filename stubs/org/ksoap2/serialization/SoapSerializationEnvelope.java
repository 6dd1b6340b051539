/*
 * Small working replacement, written from its callers, for the SOAP client library org.ksoap2,
 * which no reachable package registry serves.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes the output object as the Body of the request and reads the first element of the reply's
 * Body as the response.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	private static final String PREFIX = "n0:"; //$NON-NLS-1$
	private static final String ENV_PREFIX = "soapenv:"; //$NON-NLS-1$

	/**
	 * dotNet and implicitTypes are never read in this stub, so the request is the same whatever
	 * they hold, unlike ksoap2, where they change how elements and their types are written.
	 */
	public boolean dotNet;
	public boolean implicitTypes;
	/**
	 * Stored but never read in this stub, unlike ksoap2, where false leaves out the extra
	 * attributes it adds to written elements.
	 */
	private boolean addAdornments = true;
	private SoapObject bodyOut;
	private SoapObject bodyIn;

	public SoapSerializationEnvelope(final int version)
	{
		super(version);
	}

	public void setAddAdornments(final boolean addAdornments)
	{
		this.addAdornments = addAdornments;
	}

	public void setOutputSoapObject(final SoapObject soapObject)
	{
		this.bodyOut = soapObject;
		this.bodyIn = null;
	}

	/**
	 * The response element's content: null when it is empty, its only child, or a Vector of its
	 * children.
	 */
	public Object getResponse()
	{
		if (this.bodyIn == null || this.bodyIn.getPropertyCount() == 0)
		{
			return null;
		}
		if (this.bodyIn.getPropertyCount() == 1)
		{
			return this.bodyIn.getProperty(0);
		}
		final Vector<Object> children = new Vector<>();
		for (int i = 0; i < this.bodyIn.getPropertyCount(); i++)
		{
			children.add(this.bodyIn.getProperty(i));
		}
		return children;
	}

	/**
	 * The request as an XML document.
	 */
	public byte[] createRequestData() throws IOException
	{
		try
		{
			final Document document = newBuilder().newDocument();
			final Element envelope = document.createElementNS(this.env, ENV_PREFIX + "Envelope"); //$NON-NLS-1$
			if (this.encodingStyle != null)
			{
				envelope.setAttributeNS(this.env, ENV_PREFIX + "encodingStyle", this.encodingStyle); //$NON-NLS-1$
			}
			document.appendChild(envelope);
			final Element body = document.createElementNS(this.env, ENV_PREFIX + "Body"); //$NON-NLS-1$
			envelope.appendChild(body);
			write(document, body, this.bodyOut);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		}
		catch (final ParserConfigurationException | TransformerException exc)
		{
			throw new IOException(exc);
		}
	}

	/**
	 * Reads a reply; a SOAP Fault becomes an {@link IOException} with its faultstring.
	 */
	public void parseResponse(final InputStream in) throws IOException
	{
		final Element body;
		try
		{
			body = firstChild(firstChild(newBuilder().parse(in).getDocumentElement()));
		}
		catch (final ParserConfigurationException | SAXException exc)
		{
			throw new IOException(exc);
		}
		if (body == null)
		{
			throw new IOException("no Body in the response"); //$NON-NLS-1$
		}
		// A Fault becomes a plain IOException carrying the Fault's whole text, trimmed, unlike
		// ksoap2, which reads it into a SoapFault with its separate fields.
		if ("Fault".equals(body.getLocalName())) //$NON-NLS-1$
		{
			throw new IOException(body.getTextContent().trim());
		}
		final Object response = read(body);
		this.bodyIn = response instanceof SoapObject ? (SoapObject)response : null;
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	private static void write(final Document document, final Element parent, final SoapObject soapObject)
	{
		final Element element = document.createElementNS(soapObject.getNamespace(), PREFIX + soapObject.getName());
		for (final Object[] attribute : soapObject.attributes)
		{
			element.setAttributeNS((String)attribute[0], PREFIX + attribute[1], String.valueOf(attribute[2]));
		}
		for (int i = 0; i < soapObject.getPropertyCount(); i++)
		{
			write(document, element, (SoapObject)soapObject.getProperty(i));
		}
		parent.appendChild(element);
	}

	/**
	 * An element with child elements becomes a SoapObject, a text-only one its text.
	 */
	private static Object read(final Element element)
	{
		Element child = firstChild(element);
		if (child == null)
		{
			return element.getTextContent();
		}
		final SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (; child != null; child = next(child))
		{
			soapObject.addProperty(child.getLocalName(), read(child));
		}
		return soapObject;
	}

	private static Element firstChild(final Element element)
	{
		return element == null ? null : elementFrom(element.getFirstChild());
	}

	private static Element next(final Element element)
	{
		return elementFrom(element.getNextSibling());
	}

	private static Element elementFrom(Node node)
	{
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
		{
			node = node.getNextSibling();
		}
		return (Element)node;
	}
}
