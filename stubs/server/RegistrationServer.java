// Stand-in for the registration service, which can't be had here. As a licence server's stand-in it always
// refuses: every register call is answered with errorCode -2 (ERRCODE_USED_PSN) and an empty keyCode; it
// never hands out a key. Start it with `java stubs/server/RegistrationServer.java [port]` (8781 by default).
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RegistrationServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public static void main(String[] args) throws IOException
	{
		final HttpServer server = start((args.length > 0) ? Integer.parseInt(args[0]) : 8781);
		System.out.println("registration service stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the stand-in on 127.0.0.1; port 0 takes a free one.
	 */
	public static HttpServer start(int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			try (InputStream is = exchange.getRequestBody()) {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				final Element body = (Element) factory.newDocumentBuilder().parse(is).getElementsByTagNameNS(ENV, "Body").item(0);
				Node method = body.getFirstChild();
				while (!(method instanceof Element))
				{
					method = method.getNextSibling();
				}

				final StringBuilder fields = new StringBuilder("register:");
				for (Node field = ((Element) method).getElementsByTagName("deviceInfo").item(0).getFirstChild(); field != null; field = field.getNextSibling())
				{
					fields.append(' ').append(field.getNodeName()).append('=').append(field.getTextContent().replace('\n', ' ').trim());
				}
				System.out.println(fields);

				answer = ("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><n0:" + method.getLocalName() + "Response xmlns:n0=\"" + method.getNamespaceURI()
						+ "\"><return><errorCode>-2</errorCode><keyCode></keyCode></return></n0:" + method.getLocalName() + "Response></soap:Body></soap:Envelope>")
								.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
			}
			catch (Exception e) {
				answer = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, answer.length);
			}

			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		return server;
	}
}
