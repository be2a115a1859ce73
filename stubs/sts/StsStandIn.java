/*
 * A STAND-IN for the WS-Trust 1.3 security token service that the library calls. The real service
 * is a sign-in service that can't be reached from here; this plays it on loopback so that the
 * library, its example and its tests can run. It uses the JDK only.
 *
 * For each SOAP 1.2 request it checks the XML signature against the request's
 * BinarySecurityToken, reads the RequestSecurityToken and answers a
 * RequestSecurityTokenResponseCollection made from that request: the Lifetime as asked, a SAML 2.0
 * assertion naming the certificate's subject, the AppliesTo address and the claims, a reference to
 * the assertion's ID and a fresh proof token of KeySize bits. A request that is not signed, or whose
 * signature does not verify, gets a Sender fault; any other failure a Receiver fault with no Detail.
 *
 * Start: java stubs/sts/StsStandIn.java PORT   (0 for any free port; it prints its endpoint URL)
 */
package sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StsStandIn {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String WSI = "http://schemas.xmlsoap.org/ws/2005/05/identity";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAML_ID = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the stand-in on loopback.
     * @param port the port to listen on, 0 for any free one
     */
    public StsStandIn(int port) throws IOException {
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/sts", this::handle);
	server.start();
    }

    /**
     * @return the URL that vg_endpoint names to reach this stand-in
     */
    public String endpoint() {
	return "http://localhost:" + server.getAddress().getPort() + "/sts";
    }

    public static void main(String[] args) throws IOException {
	System.out.println(new StsStandIn(Integer.parseInt(args[0])).endpoint());
    }

    /** A SOAP fault to answer: its code, sub code, reason and detail (none if null). */
    private static class Fault extends Exception {
	private final String code;
	private final String subcode;
	private final String detail;

	Fault(String code, String subcode, String reason, String detail) {
	    super(reason);
	    this.code = code;
	    this.subcode = subcode;
	    this.detail = detail;
	}
    }

    private void handle(HttpExchange exchange) throws IOException {
	int status = 200;
	Document answer;
	try {
	    answer = issue(parse(exchange.getRequestBody()));
	} catch (Fault f) {
	    status = 500;
	    answer = fault(f);
	} catch (Exception e) {
	    status = 500;
	    answer = fault(new Fault("Receiver", null, e.toString(), null));
	}
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	try {
	    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(bytes));
	} catch (Exception e) {
	    throw new IOException(e);
	}
	exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
	exchange.sendResponseHeaders(status, bytes.size());
	try (OutputStream out = exchange.getResponseBody()) {
	    bytes.writeTo(out);
	}
    }

    private static Document parse(InputStream in) throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setNamespaceAware(true);
	return factory.newDocumentBuilder().parse(in);
    }

    private static Document newDocument() throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setNamespaceAware(true);
	return factory.newDocumentBuilder().newDocument();
    }

    /** The first element under the given one with this name, or null. */
    private static Element first(Element parent, String namespace, String name) {
	NodeList list = (parent == null) ? null : parent.getElementsByTagNameNS(namespace, name);
	return (list == null || list.getLength() == 0) ? null : (Element) list.item(0);
    }

    /** Checks the signature of the request and returns the certificate that made it. */
    private static X509Certificate authenticate(Element header, Element body) throws Exception {
	Element security = first(header, WSSE, "Security");
	Element binaryToken = first(security, WSSE, "BinarySecurityToken");
	Element signature = first(security, XMLSignature.XMLNS, "Signature");
	if (binaryToken == null || signature == null) {
	    throw new Fault("Sender", "wsse:FailedAuthentication", "The request is not signed.",
		    "No BinarySecurityToken or Signature in the Security header.");
	}
	X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
		new ByteArrayInputStream(Base64.getMimeDecoder().decode(binaryToken.getTextContent())));
	DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
	context.setIdAttributeNS(body, WSU, "Id");
	XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
	boolean bodySigned = false;
	for (Object reference : xmlSignature.getSignedInfo().getReferences()) {
	    bodySigned |= ("#" + body.getAttributeNS(WSU, "Id")).equals(((Reference) reference).getURI());
	}
	if (!bodySigned || !xmlSignature.validate(context)) {
	    throw new Fault("Sender", "wsse:FailedAuthentication", "The security token could not be authenticated.",
		    "The signature over the Body does not verify with the certificate of "
			    + certificate.getSubjectX500Principal().getName() + ".");
	}
	return certificate;
    }

    private Document issue(Document request) throws Exception {
	Element envelope = request.getDocumentElement();
	Element body = first(envelope, SOAP12, "Body");
	X509Certificate certificate = authenticate(first(envelope, SOAP12, "Header"), body);

	Element rst = first(body, WST, "RequestSecurityToken");
	Element address = first(first(rst, WSP, "AppliesTo"), WSA, "Address");
	if (address == null || address.getTextContent().trim().isEmpty()) {
	    throw new Fault("Sender", "wst:InvalidRequest", "The request has no AppliesTo address.",
		    "RequestSecurityToken/AppliesTo/EndpointReference/Address is missing.");
	}
	String created = first(rst, WSU, "Created").getTextContent();
	String expires = first(rst, WSU, "Expires").getTextContent();
	byte[] proofKey = new byte[Integer.parseInt(first(rst, WST, "KeySize").getTextContent().trim()) / 8];
	random.nextBytes(proofKey);

	Document doc = newDocument();
	Element response = add(add(add(doc, SOAP12, "s:Envelope"), SOAP12, "s:Body"), WST,
		"trust:RequestSecurityTokenResponseCollection");
	response = add(response, WST, "trust:RequestSecurityTokenResponse");
	Element lifetime = add(response, WST, "trust:Lifetime");
	add(lifetime, WSU, "wsu:Created").setTextContent(created);
	add(lifetime, WSU, "wsu:Expires").setTextContent(expires);

	String assertionId = "_" + UUID.randomUUID();
	SimpleDateFormat instant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	instant.setTimeZone(TimeZone.getTimeZone("GMT"));
	Element assertion = add(add(response, WST, "trust:RequestedSecurityToken"), SAML, "saml:Assertion");
	assertion.setAttribute("ID", assertionId);
	assertion.setAttribute("IssueInstant", instant.format(new Date()));
	assertion.setAttribute("Version", "2.0");
	add(assertion, SAML, "saml:Issuer").setTextContent(endpoint());
	add(add(assertion, SAML, "saml:Subject"), SAML, "saml:NameID")
		.setTextContent(certificate.getSubjectX500Principal().getName());
	add(add(add(assertion, SAML, "saml:Conditions"), SAML, "saml:AudienceRestriction"), SAML, "saml:Audience")
		.setTextContent(address.getTextContent().trim());
	NodeList claims = rst.getElementsByTagNameNS(WSI, "ClaimType");
	Element statement = (claims.getLength() == 0) ? null : add(assertion, SAML, "saml:AttributeStatement");
	for (int i = 0; i < claims.getLength(); i++) {
	    add(statement, SAML, "saml:Attribute").setAttribute("Name", ((Element) claims.item(i)).getAttribute("Uri"));
	}

	Element keyIdentifier = add(add(add(response, WST, "trust:RequestedAttachedReference"), WSSE,
		"wsse:SecurityTokenReference"), WSSE, "wsse:KeyIdentifier");
	keyIdentifier.setAttribute("ValueType", SAML_ID);
	keyIdentifier.setTextContent(assertionId);
	add(add(response, WST, "trust:RequestedProofToken"), WST, "trust:BinarySecret")
		.setTextContent(Base64.getEncoder().encodeToString(proofKey));
	return doc;
    }

    private static Document fault(Fault f) throws IOException {
	try {
	    Document doc = newDocument();
	    Element fault = add(add(add(doc, SOAP12, "s:Envelope"), SOAP12, "s:Body"), SOAP12, "s:Fault");
	    fault.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", WSSE);
	    fault.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wst", WST);
	    Element code = add(fault, SOAP12, "s:Code");
	    add(code, SOAP12, "s:Value").setTextContent("s:" + f.code);
	    if (f.subcode != null) {
		add(add(code, SOAP12, "s:Subcode"), SOAP12, "s:Value").setTextContent(f.subcode);
	    }
	    Element text = add(add(fault, SOAP12, "s:Reason"), SOAP12, "s:Text");
	    text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
	    text.setTextContent(f.getMessage());
	    if (f.detail != null) {
		add(add(fault, SOAP12, "s:Detail"), "urn:sts-stand-in", "FaultDetail").setTextContent(f.detail);
	    }
	    return doc;
	} catch (Exception e) {
	    throw new IOException(e);
	}
    }

    private static Element add(org.w3c.dom.Node parent, String namespace, String qualifiedName) {
	Document doc = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
	return (Element) parent.appendChild(doc.createElementNS(namespace, qualifiedName));
    }
}
