package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMException;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

/**
 * This class is a container for a security assertion as a w3c Node and its
 * associated proof token, expiry time and assertion id.
 */
public class SecurityToken implements Serializable {

    /**
     * Serialised tokens are stored in files and read back by other JVMs, so changing this value
     * makes previously written token files unreadable.
     */
    private static final long serialVersionUID = 3701972280754943L;

    private Node assertion;

    private String proofToken;

    private Date expiryTime;

    private String assertionID;

    /**
     * The cache key of the request the token was issued for, set by
     * {@link SecurityTokenManagerClient}, so a token read back from a file is
     * only used for that key.
     */
    String cacheKey;

    /*
     * Note: equals is not overridden, so a SecurityToken is only equal to
     * itself.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the assertion, expiry and proof token but not the assertion ID, so two
        // tokens that differ only in ID hash the same.
        result = prime * result
                + ((assertion == null) ? 0 : assertion.hashCode());
        result = prime * result
                + ((expiryTime == null) ? 0 : expiryTime.hashCode());
        result = prime * result
                + ((proofToken == null) ? 0 : proofToken.hashCode());
        return result;
    }

    /**
     * Creates a SecurityToken object with just the assertion, proof token, and
     * expiry time set. This class is principally used as an internal class.
     * 
     * @param id
     *            w3c Node containing the XML assertion
     * @param prooftoken
     *            String containing the holder of key proof token
     * @param expires
     *            Date containing the expiry time of the token
     */
    public SecurityToken(Node id, String prooftoken, Date expires) {
        this(id, prooftoken, expires, null);
    }

    /**
     * Creates a SecurityToken object. This class is principally used as an
     * internal class, so only use it if you know what you are doing.
     * 
     * @param id
     *            w3c Node containing the XML assertion
     * @param prooftoken
     *            String containing the holder of key proof token
     * @param expires
     *            Date containing the expiry time of the token
     * @param asid
     *            String containing the assertion ID
     */
    public SecurityToken(Node id, String prooftoken, Date expires, String asid) {
        assertion = id;
        proofToken = prooftoken;
        expiryTime = expires;
        assertionID = asid;
    }

    /**
     * Returns the identity assertion as a w3c Node.
     * @return identity assertion
     */
    public Node getAssertionAsXML() {
        return assertion;
    }

    /**
     * Returns an XML node as a String
     * @param n Node to be written as XML
     * @param simpleXML Boolean indicating whether XML output should be simple format (no declaration, no indenting)
     * @return String containing the XML of the node
     * @throws STMException if the node can not be written as a String
     */
    private String nodeToString(Node n, boolean simpleXML)
	    throws STMException {
	StringWriter sw = new StringWriter();
	try {
	    Transformer t = TransformerFactory.newInstance().newTransformer();
	    // Indented output is the default for toString; simple output below turns indenting back
	    // off and drops the XML declaration.
	    t.setOutputProperty(OutputKeys.INDENT, "yes");
	    if (simpleXML) {
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "no");
	    }
	    t.transform(new DOMSource(n), new StreamResult(sw));
	} catch (TransformerException te) {
	    throw new STMException(te.getMessage());
	}
	return sw.toString();
    }

    /**
     * Returns XML assertion as a String
     * @return String containing the identity issued by the STS
     * @throws STMException if identity token can not be created as a String
     */
    public String getAssertionAsString() throws STMException {
	// Uses simple format, so the result has no XML declaration and no added whitespace and can be
	// embedded in another document.
	return nodeToString(assertion, true);
    }

    /**
     * Sets the assertion for the token to the supplied Node.
     * 
     * @param identityToken
     *            Assertion as a w3c Node.
     */
    public void setAssertion(Node identityToken) {
	assertion = identityToken;
    }

    /**
     * Returns the proof token as a String
     * @return String containing the proof token
     */
    public String getProofTokenAsString() {
	return proofToken;
    }

    /**
     * Returns the proof token as a byte array
     * @return byte[] containing the Base64 decoded proof token
     * @throws STMException if proof token can not be created as a byte array
     */
    public byte[] getProofTokenAsBytes() throws STMException {
	// Returns decoded bytes without validating the text; a null proof token is passed straight to
	// the codec.
	return Base64.decodeBase64(proofToken);
    }

    /**
     * Sets the proof token for the SecurityToken to the supplied String.
     * 
     * @param ptoken
     *            Proof token as a String.
     */
    public void setProofToken(String ptoken) {
	proofToken = ptoken;
    }

    /**
     * Sets the assertion ID for the SecurityToken to the supplied String.
     * 
     * @param id
     *            Assertion ID as a String.
     */
    public void setAssertionId(String id) {
	assertionID = id;
    }

    /**
     * Returns the assertion ID
     * @return String containing the assertion ID
     */
    public String getAssertionId() {
	return assertionID;
    }

    /**
     * Returns the expiry time of the assertion as a Date object.
     * 
     * @return Date containing the expiry time of the assertion
     */
    public Date getExpiryTime() {
	return expiryTime;
    }

    /**
     * Sets the expiry time of the assertion to the supplied Date object.
     * 
     * @param date
     *            containing the expiry time of the assertion
     */
    public void setExpiryTime(Date date) {
	expiryTime = date;
    }

    /**
     * Determines if the token will have expired after the supplied number of
     * minutes. Passing 0 checks whether the token has already expired.
     * 
     * @param m
     *            Minutes
     * @return true if the token will have expired after the supplied number of
     *         minutes, false otherwise.
     */
    public boolean isExpired(int m) {
	// The calendar is given GMT itself, so the JVM's default time zone is left alone.
	Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	// Moves "now" forward by m minutes, so a negative m checks the past. For example, with m = 15
	// and expiry at 10:10, a check at 10:00 gives 10:15, which is after 10:10, so the token counts
	// as expired.
	calendar.add(Calendar.MINUTE, m);
	// Throws NullPointerException if no expiry time was set.
	return calendar.getTime().after(expiryTime);
    }

    @Override
    public String toString() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("Assertion: \n---START---\n");
            sb.append(nodeToString(assertion, false));
            sb.append("\n--END---\nProof Token: \n---START---\n");
            sb.append(proofToken);
            sb.append("\n---END---\nExpires: ");
            sb.append(expiryTime);
            sb.append("\nAssertion ID: ");
            sb.append(assertionID);
            return new String(sb);
        } catch (STMException e) {
            e.printStackTrace();
            return "";
        }
    }
}
