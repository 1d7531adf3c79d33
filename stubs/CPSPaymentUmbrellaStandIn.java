// Stand-in for the bank's CPS Payment Umbrella SOAP service, a TIBCO server that can't be had here.
// It answers each CPSPaymentUmbrellaOperation request, whatever its path, with the SOAP 1.1 reply that
// the generated Axis client reads, computed from the request and its PaymentString: a payment whose
// paymentamount is a positive number is accepted (StatusCD 0), any other is refused (StatusCD 1).
// Start: java stubs/CPSPaymentUmbrellaStandIn.java [port]   (listens on localhost, port 8081 by default)
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CPSPaymentUmbrellaStandIn {
	static final String NS = "http://www.bbt.com/schemas/BBT/CallCenterServices/1.0/CPSPaymentUmbrella";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				byte[] reply = answer(parse(exchange.getRequestBody().readAllBytes())).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("CPS Payment Umbrella stand-in listening on localhost:" + port);
	}

	static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	// The text of the first element of that local name under root, "" when there is none
	static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	static String answer(Element envelope) throws Exception {
		Element payment = parse(text(envelope, "PaymentString").getBytes(StandardCharsets.UTF_8));
		String amount = text(payment, "paymentamount");
		String account = text(envelope, "CreditApplication") + " account " + text(envelope, "CreditAccountNumber");
		boolean accepted = amount.matches("\\d+(\\.\\d+)?") && new BigDecimal(amount).signum() > 0;
		String code = accepted ? "0" : "1";
		String reply = status(code, accepted ? "Payment accepted" : "Payment refused") + "<CPSPaymentResponse>"
				+ status(code, accepted ? "Payment of " + amount + " to " + account + " accepted"
						: "Payment amount '" + amount + "' to " + account + " is not a positive number")
				+ "</CPSPaymentResponse>";
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<CPSPaymentUmbrellaReply xmlns=\"" + NS + "\">" + reply + "</CPSPaymentUmbrellaReply>"
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	static String status(String code, String desc) {
		return "<Status><StatusCD>" + code + "</StatusCD><StatusDesc>"
				+ desc.replace("&", "&amp;").replace("<", "&lt;") + "</StatusDesc></Status>";
	}
}
