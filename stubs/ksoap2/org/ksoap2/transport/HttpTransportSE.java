// Stand-in for ksoap2-android, which no registry reachable here serves: only the members this library calls.
// It posts a SOAP 1.1 envelope with the JDK's HttpURLConnection and reads the answer with the JDK's DOM parser.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
	private static final int TIMEOUT = 20000;

	/**
	 * Ignored by this stub; in ksoap2, setting debug keeps the request and response text in
	 * requestDump and responseDump.
	 */
	public boolean debug;
	private final String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/**
	 * Sends envelope.bodyOut and puts the answer's body element, as nested SoapObjects, into envelope.bodyIn.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + ((soapAction == null) ? "" : soapAction) + "\"");

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			final DocumentBuilder builder = factory.newDocumentBuilder();

			final SoapObject out = (SoapObject) envelope.bodyOut;
			final Document request = builder.newDocument();
			final Element root = (Element) request.appendChild(request.createElementNS(ENV, "soap:Envelope"));
			root.setAttributeNS(XMLNS, "xmlns:soap", ENV);
			final Element body = (Element) root.appendChild(request.createElementNS(ENV, "soap:Body"));
			final Element method = (Element) body.appendChild(request.createElementNS(out.getNamespace(), "n0:" + out.getName()));
			method.setAttributeNS(XMLNS, "xmlns:n0", out.getNamespace());
			write(request, method, out);

			try (OutputStream os = connection.getOutputStream()) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(os));
			}

			try (InputStream is = connection.getInputStream()) {
				final Element answer = builder.parse(is).getDocumentElement();
				// A SOAP Fault element is read here as an ordinary SoapObject, whereas ksoap2
				// turns a fault into a SoapFault.
				envelope.bodyIn = read(firstChild(firstChild(answer, "Body"), null));
			}
		}
		catch (ParserConfigurationException | SAXException | TransformerException e) {
			throw new IOException(e);
		}
		finally {
			connection.disconnect();
		}
	}

	private static void write(Document document, Element parent, KvmSerializable object)
	{
		final PropertyInfo info = new PropertyInfo();

		for (int i = 0; i < object.getPropertyCount(); i++)
		{
			object.getPropertyInfo(i, null, info);
			final Element child = (Element) parent.appendChild(document.createElement(info.name));
			final Object value = object.getProperty(i);

			if ( value instanceof KvmSerializable )
			{
				write(document, child, (KvmSerializable) value);
			}
			else if ( value != null )
			{
				child.setTextContent(value.toString());
			}
		}
	}

	/**
	 * An element with child elements is a SoapObject, a text-only element its text.
	 */
	private static Object read(Element element)
	{
		final SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if ( node instanceof Element )
			{
				object.addProperty(node.getLocalName(), read((Element) node));
			}
		}

		// A text-only element comes back here as a plain String, whereas ksoap2 gives a
		// SoapPrimitive for such a value.
		return (object.getPropertyCount() == 0) ? element.getTextContent() : object;
	}

	private static Element firstChild(Element parent, String localName)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if ( (node instanceof Element) && ((localName == null) || localName.equals(node.getLocalName())) )
			{
				return (Element) node;
			}
		}

		return null;
	}
}
