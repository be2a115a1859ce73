/*
 * Adds a WS-Security header to each outbound SOAP message, signing the Body with the caller's key.
 * handleMessage reads the certificate and private key from the message context, appends a Security
 * element holding the Base64 certificate under a random wsu:Id, and gives the Body a random
 * wsu:Id. It then signs a Reference to that Body id, with a KeyInfo that points back at the
 * certificate's id. Inbound messages and faults pass unchanged, and the handler holds no
 * per-instance state. Any failure while building or signing is logged and rethrown as
 * IllegalStateException.
 */
package au.gov.selreto.securitytokenmanager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * Signs each outbound token request with the caller's key. It reads the certificate and the
 * private key that {@link VANguardSTSClient} puts in the request context as "certificate" and
 * "privatekey", and adds a WS-Security header holding the certificate as an X.509 v3
 * BinarySecurityToken and an XML signature over the SOAP Body (exclusive canonicalisation,
 * RSA-SHA256) whose KeyInfo refers to that token.
 */
public class RequestSigningHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Class.toString() prefixes "class ", so the logger name and sourceClass are "class " plus the
     * qualified name; logger configuration must use this exact string.
     */
    private static final String className = RequestSigningHandler.class.toString();
    private static final Logger logger = Logger.getLogger(className);

    /**
     * The receiving service looks up the header, token and Body id by these same WS-Security and
     * utility namespaces, so changing one breaks verification there.
     */
    private static final String WSE_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String X509_TOKEN_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * Adds the WS-Security header to an outbound message; inbound messages pass unchanged.
     * 
     * @param context the message context, holding the request context's values
     * @return true, so the message goes on
     */
    public boolean handleMessage(SOAPMessageContext context) {
	// JAX-WS sets this flag on every message; false marks the inbound response, which needs no
	// signature.
	if (!(Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
	    return true;
	}
	String methodName = "handleMessage";
	logger.entering(className, methodName);
	// Both values come from the request context under these keys; if either is missing, the
	// resulting NullPointerException is thrown inside the try below and ends up as
	// IllegalStateException.
	X509Certificate certificate = (X509Certificate) context.get("certificate");
	PrivateKey privateKey = (PrivateKey) context.get("privatekey");
	try {
	    SOAPMessage message = context.getMessage();
	    SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
	    SOAPHeader header = (envelope.getHeader() != null) ? envelope.getHeader() : envelope.addHeader();
	    SOAPElement security = header.addChildElement("Security", "wsse", WSE_REFERENCE);
	    // Declaring wsu here puts the prefix in scope for the wsu:Id attribute added to the token
	    // below.
	    security.addNamespaceDeclaration("wsu", WSU_REFERENCE);

	    // The random UUID keeps the id unique within the document; the KeyInfo's wsse:Reference
	    // URI "#" + tokenId resolves to this element.
	    String tokenId = "X509-" + UUID.randomUUID();
	    SOAPElement binaryToken = security.addChildElement("BinarySecurityToken", "wsse");
	    binaryToken.addAttribute(new QName(WSU_REFERENCE, "Id", "wsu"), tokenId);
	    binaryToken.setAttribute("ValueType", X509_TOKEN_TYPE);
	    binaryToken.setAttribute("EncodingType", BASE64_ENCODING);
	    binaryToken.addTextNode(Base64.encodeBase64String(certificate.getEncoded()));

	    // The Body is signed by reference to its wsu:Id.
	    String bodyId = "Body-" + UUID.randomUUID();
	    SOAPBody body = envelope.getBody();
	    // The Body gets its own wsu declaration, so its Id attribute stays namespaced however the
	    // Body is canonicalised on its own.
	    body.addNamespaceDeclaration("wsu", WSU_REFERENCE);
	    body.addAttribute(new QName(WSU_REFERENCE, "Id", "wsu"), bodyId);

	    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
	    // The single Reference digests the Body, found by its id, with SHA-256 after exclusive
	    // canonicalisation; it has no Type or Id of its own.
	    Reference reference = factory.newReference("#" + bodyId,
		    factory.newDigestMethod(DigestMethod.SHA256, null),
		    Collections.singletonList(factory.newTransform(CanonicalizationMethod.EXCLUSIVE,
			    (TransformParameterSpec) null)), null, null);
	    // The signature method is RSA-SHA256, so the private key must be an RSA key for sign() to
	    // succeed.
	    SignedInfo signedInfo = factory.newSignedInfo(
		    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
			    (C14NMethodParameterSpec) null),
		    factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));

	    // The KeyInfo carries a SecurityTokenReference rather than the key itself, so the verifier
	    // reads the certificate from the BinarySecurityToken by its id.
	    Element tokenReference = message.getSOAPPart().createElementNS(WSE_REFERENCE,
		    "wsse:SecurityTokenReference");
	    Element tokenPointer = message.getSOAPPart().createElementNS(WSE_REFERENCE, "wsse:Reference");
	    tokenPointer.setAttribute("URI", "#" + tokenId);
	    tokenPointer.setAttribute("ValueType", X509_TOKEN_TYPE);
	    tokenReference.appendChild(tokenPointer);
	    KeyInfo keyInfo = factory.getKeyInfoFactory().newKeyInfo(
		    Collections.singletonList(new DOMStructure(tokenReference)));

	    // Passing the Security element as parent appends the Signature as its last child, after
	    // the BinarySecurityToken.
	    DOMSignContext signContext = new DOMSignContext(privateKey, security);
	    // Registering wsu:Id as an ID attribute lets "#" + bodyId dereference to the Body; without
	    // it the reference cannot be resolved and signing fails.
	    signContext.setIdAttributeNS(body, WSU_REFERENCE, "Id");
	    // The Body is digested now, so nothing may change it after this line without invalidating
	    // the signature.
	    factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);
	    // Writes the DOM changes back into the SOAPMessage that is sent.
	    message.saveChanges();
	} catch (Exception e) {
	    logger.logp(Level.SEVERE, className, methodName, "Error signing the token request", e);
	    // Throwing, rather than returning, stops the outbound call, so no unsigned request is
	    // sent.
	    throw new IllegalStateException("Error signing the token request: " + e.getMessage(), e);
	}
	logger.exiting(className, methodName);
	return true;
    }

    public boolean handleFault(SOAPMessageContext context) {
	return true;
    }

    public void close(MessageContext context) {
    }

    /**
     * No header is declared as understood by this handler.
     */
    public Set<QName> getHeaders() {
	return Collections.emptySet();
    }
}
