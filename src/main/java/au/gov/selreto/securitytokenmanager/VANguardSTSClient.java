/*
 * Requests a SAML 2.0 token from a WS-Trust 1.3 security token service and turns the reply into a
 * SecurityToken. The constructor reads claims, key size, lifetime in minutes and endpoint from a
 * key=value file named by a system property, with defaults. issue checks the first certificate's
 * expiry and builds a RequestSecurityToken as a DOM tree in buildRSTDocument, which is
 * unmarshalled to a JAXB object through the shared static context. It then sends the request
 * through the generated port, with certificate, key, endpoint and timeouts in the request context,
 * and extractToken marshals the response back to DOM and reads it by XPath. Failures leave issue
 * as STM exception subtypes, chosen by exception type and fault text or code.
 */
package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.IWSTrust13Sync;
import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.SecurityTokenService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance reads the property file once, in its constructor, so later edits to the file are
 * seen only by a new instance or through the setters.
 */
public class VANguardSTSClient implements STSClient
{
    /**
     * Class.toString() yields "class " followed by the full class name, and that exact string is
     * both the logger name and the source class in every entering, exiting and logp call.
     */
    private static final String className = VANguardSTSClient.class.toString();
	private static final Logger logger = Logger.getLogger(className);
	
	/**
	 * Holds every non-comment line of the file, including keys this class never reads; only init
	 * reads from it.
	 */
	private Properties properties = null;
	/**
	 * Replaced by each buildRSTDocument call and then moved forward by the TTL, so after a call it
	 * holds the expiry time; issue uses its own local calendar instead.
	 */
	private Calendar calendar = null;
    /**
     * The 'Z' is a literal, so the text is UTC only because init sets GMT on this formatter. "SSS"
     * prints milliseconds as three digits.
     */
    private final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Both timeouts are in milliseconds, 60000 being 60 seconds, and issue puts them into the
     * request context under the JAX-WS reference implementation's property names.
     */
    private final int CONNECT_TIMEOUT = 60000;
    private final int REQUEST_TIMEOUT = 60000;
    
    /* The name of the property that can be set to represent the path and filename of the property file
	 * that governs the behaviour of the client service.  The default is a file called "sts.properties"
	 * in the working directory. */
	private static final String propertyFileKey = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties";
	/**
	 * A relative name, so FileInputStream resolves it against the process working directory.
	 */
	private static final String propertyFileDefault = "sts.properties";
    
	/* Various property keys that we can get from the property file */
	private static final String vgKeySizeKey = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.key_size";
	/**
	 * The TTL is a count of minutes that buildRSTDocument parses with Integer.parseInt; the
	 * default 30 makes Expires 30 minutes after Created.
	 */
	private static final String vgTTLKey = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.ttl";
	/**
	 * The value is a ';'-separated list of claim URIs, each optionally ending in ":mandatory" in
	 * any case; there is no default constant, and init falls back to an empty string.
	 */
	private static final String vgClaimsKey = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.claims";
	private static final String vgEndpointKey = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.vg_endpoint";
	
	/* Default values for the above property keys. */
	private static final String vgKeySizeKeyDefault = "512";
	private static final String vgTTLKeyDefault = "30";
	/**
	 * Put into the request context in issue, where it replaces the address the generated service
	 * would otherwise use.
	 */
	private static final String vgEndpointKeyDefault = "https://authentication.business.gov.au/R3.0/vanguard/S007v1.2/service.svc";
	
	/**
	 * WST_REFERENCE also forms the RequestType and KeyType values by having "/Issue" and
	 * "/SymmetricKey" appended to it.
	 */
	private static final String WST_REFERENCE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private static final String WSP_REFERENCE = "http://schemas.xmlsoap.org/ws/2004/09/policy";
	private static final String WSU_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSI_REFERENCE = "http://schemas.xmlsoap.org/ws/2005/05/identity";
	private static final String WSA_REFERENCE = "http://www.w3.org/2005/08/addressing";
	private static final String WSE_REFERENCE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	
	/**
	 * init runs in the constructor, so values set here afterwards replace the file's values and
	 * take effect on the next issue call; the key size is copied into KeySize without checks.
	 */
	public void setKeySize(String keysize){
		this.vgKeySize = keysize;
	}
	
	/**
	 * The string must parse as an int when buildRSTDocument runs, or the NumberFormatException
	 * reaches the caller of issue wrapped in an STMException.
	 */
	public void setTTL(String ttl){
		this.vgTTL = ttl;
	}
	
	/**
	 * Takes effect because issue writes vgEndpoint to the endpoint address property on each call.
	 */
	public void setEndpoint(String endpoint){
		this.vgEndpoint = endpoint;
	}
	
	/**
	 * init assigns all four fields, so none is null once the constructor has returned.
	 */
	private String vgKeySize = null;
    private String vgTTL = null;
    private String vgClaims = null;
    private String vgEndpoint = null;
	
    /**
     * Built once when the class loads, from the WS-Trust ObjectFactory package, and used both to
     * unmarshal requests and to marshal responses; if creation fails, the error is only printed
     * and the field stays null.
     */
    public static  JAXBContext jaxbContext;
	
    static {
	    	try {
	    		jaxbContext = JAXBContext.newInstance(
					org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory.class.getPackage().getName());
			} catch (JAXBException e) {
				e.printStackTrace();
				System.err.println(e);
			}
    }
    
    /**
     * The constructor does nothing but logging and init, so construction is where the file I/O
     * happens.
     */
    public VANguardSTSClient ()
    {
        String methodName = "VANguardSTSClient";
        logger.entering(className, methodName);
        
        init();
        
        logger.exiting(className, methodName);
    }
    
    
    /**
     * Initializes the VANguard STS client.
     */
    private void init()
    {
        String methodName = "init";
        logger.entering(className, methodName);
        
        // The sdf object used to convert dates to strings must be forced to use the GMT
        // timezone, otherwise the strings it outputs will be in the default locale.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        
        // A fresh Properties object each time, so nothing carries over from an earlier load.
        properties = new Properties();
        
        // Get the properties file path and name, either from the system property set by the caller, or from
        // the default
        String propertiesFile = System.getProperty(propertyFileKey, propertyFileDefault);
        
        // try-with-resources closes the reader; any failure, including a missing file, lands in
        // the catch below, and entries read before the failure stay in properties. The reader uses
        // the platform default charset.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(propertiesFile))))
        {
			String strLine;
			// Lines are parsed by hand rather than with Properties.load, so there are no escapes
			// or continuation lines, and a line that begins with a space or '!' is read as a key.
			while ((strLine = bufferedReader.readLine()) != null)   {
				  // Ignore empty lines and lines that start with a #, as they are comment lines
				  if (strLine.length() > 0 && strLine.charAt(0) != '#') {
					  // Only the first "=" becomes the marker, so values may contain "=": "a=b=c"
					  // gives key "a" and value "b=c". Keys and values are not trimmed; "a=" and a
					  // line with no "=" give an empty value.
					  strLine = strLine.replaceFirst("=", "~!=!~");
					  String[] keyValue = strLine.split("~!=!~", 2);
					  // A key that appears twice keeps its last value, because put overwrites the
					  // earlier entry.
					  properties.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				  }
			}
            // The listing is built only when CONFIG is loggable; Properties.list shortens long
            // values, so the log may not show them in full.
            if(logger.isLoggable(Level.CONFIG)){
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                properties.list(new PrintStream(outStream));
    			logger.logp(Level.CONFIG, className, methodName, "Loaded " + propertiesFile + ": \n" + outStream.toString());
            }
        }
		catch (Exception e)
		{
			//The properties could not be loaded, run with the defaults
			logger.logp(Level.CONFIG, className, methodName, "Couldn't load properties file - running with defaults");
		}
        
        // Take each value from the properties file, falling back to the default.
        vgClaims = properties.getProperty(vgClaimsKey, "");
        // A default applies only when a key is absent; a line such as "key=" gives an empty
        // string, and an empty ttl then fails parseInt in buildRSTDocument.
        vgKeySize = properties.getProperty(vgKeySizeKey, vgKeySizeKeyDefault);
        vgTTL = properties.getProperty(vgTTLKey, vgTTLKeyDefault);
        vgEndpoint = properties.getProperty(vgEndpointKey, vgEndpointKeyDefault);
        
        
        logger.exiting(className, methodName);
    }
    
  
   
    /**
     * Builds a request to send to Vanguard to get a SAML assertion.
     * 
     * @param appliesTo String containing the principle (i.e. service provider) it applies to.
     * @param additionalClaims Claims the client wants, in addition to the defaults.
     * @return The RST request.
     * @throws STMException
     */
    private RequestSecurityTokenType buildRSTDocument(String appliesTo, String additionalClaims) throws STMException
    {
        String methodName = "buildRSTDocument";
        logger.entering(className, methodName);
        
        // Each DOMException is recorded here instead of being thrown, so one STMException can
        // report every element that failed.
        ArrayList<String> RSTErrors = new ArrayList<String>();
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the namespace URIs and prefixes set below, which the JAXB
        // unmarshal uses to match elements to the WS-Trust types.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = null;
        
        try
        {
            builder = factory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
        	logger.logp(Level.SEVERE, className, methodName, "Error building RST", e);
            STMException ex = new STMException("Error building RST document.", e);
            logger.throwing(className, methodName, ex);
        	throw ex;
        }
        DOMImplementation implementation = builder.getDOMImplementation();
        // All three arguments are null, which gives a document with no root element, so the root
        // can be appended next with its own namespace.
        Document document = implementation.createDocument(null, null, null);
        
        // Only the root is given the "wst" prefix; its WS-Trust children are created in the same
        // namespace without one.
        Element rootNode = document.createElementNS(WST_REFERENCE, "RequestSecurityToken");
        rootNode.setPrefix("wst");
        document.appendChild(rootNode);
        
        Element requestType = document.createElementNS(WST_REFERENCE, "RequestType");
        requestType.setTextContent(WST_REFERENCE + "/Issue");
        rootNode.appendChild(requestType);
        
        Element appliesToNode = null;
        try
        {
	        appliesToNode = document.createElementNS(WSP_REFERENCE, "AppliesTo");
	        appliesToNode.setPrefix("wsp");
	        rootNode.appendChild(appliesToNode);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<AppliesTo> " + e.getMessage());
        }
        
        Element endPointReference = null;
        try
        {
            // This element is created with no namespace URI; the WS-Addressing namespace is only
            // set as the value of an attribute named xmlns.
            endPointReference = document.createElement("EndpointReference");
            endPointReference.setAttribute("xmlns", WSA_REFERENCE);
            appliesToNode.appendChild(endPointReference);
        }
        catch(DOMException e)
        {
        	if(appliesToNode == null){
        		RSTErrors.add("<EndpointReference> There was an error with the <AppliesTo> tag, cannot add <EndpointReference>");
        	} else {
        		RSTErrors.add("<EndpointReference> " + e.getMessage());
        	}
        }
        
        try
        {
	        Element address = document.createElementNS(WSA_REFERENCE, "Address");
	        // issue rejects a null appliesTo before this method is called, so the text is always
	        // non-null here.
	        address.setTextContent(appliesTo);
	        endPointReference.appendChild(address);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<Address> " + e.getMessage());
        }
        
        
        try
        {
	        Element tokenType = document.createElementNS(WST_REFERENCE, "TokenType");
	        // The token type URI asks the service for a SAML 2.0 assertion.
	        tokenType.setTextContent("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
	        rootNode.appendChild(tokenType);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<TokenType> " + e.getMessage());
        }
        
        //Concatenate all claims for ease of building
        String listOfClaims = vgClaims;
        // For example, vgClaims "urn:a" with additionalClaims "urn:b:mandatory" gives
        // "urn:a;urn:b:mandatory", while an empty vgClaims yields just the additional claims.
        if (additionalClaims != null && additionalClaims.length() != 0){
        	//Check format of vgClaims if using additional claims
        	if (vgClaims.length() > 1 && vgClaims.charAt(vgClaims.length()-1) != ';'){
        		listOfClaims += ";";
        	}
        	listOfClaims += additionalClaims;
        }
        
        Element claims = null;
        try
        {
	        claims = document.createElementNS(WST_REFERENCE, "Claims");
	        claims.setAttribute("Dialect", WSI_REFERENCE);
	        // The Dialect value and the "i" prefix name the same namespace that each ClaimType
	        // child below is created in.
	        claims.setAttribute("xmlns:i", WSI_REFERENCE);
	        rootNode.appendChild(claims);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<Claims> " + e.getMessage());
        }
        
        // String.split drops trailing empty strings, so "a;b;" gives two entries; the loop stops
        // at the first empty entry, so "a;;b" produces a ClaimType only for "a".
        String[] claimsArray = listOfClaims.split(";");
        
        for(int i = 0; i < claimsArray.length; i++)
        {
        	try
            {
        		if(claimsArray[i].length() == 0) break;
        		
        		String optionalClaim = "true";
                // For example, "urn:x:Mandatory" gives Uri "urn:x" with Optional "false", since
                // the suffix test ignores case and the cut is made at the last ':'; any other
                // entry is sent whole with Optional "true".
                if(claimsArray[i].toUpperCase().endsWith(":MANDATORY"))
                {
                    optionalClaim = "false";
                    claimsArray[i] = claimsArray[i].substring(0, claimsArray[i].lastIndexOf(":"));
                }
            	Element claimElement = document.createElementNS(WSI_REFERENCE, "ClaimType");
	            claimElement.setPrefix("i");
	            claimElement.setAttribute("Uri", claimsArray[i]);
	            claimElement.setAttribute("Optional", optionalClaim);
	            claims.appendChild(claimElement);
            }
            catch(DOMException e)
            {
            	RSTErrors.add("<ClaimType> " + e.getMessage());
            }
        }        
        // Calendar holds an instant, so although it uses the default time zone, the GMT formatter
        // prints it as UTC.
        calendar = Calendar.getInstance();
        
        Element lifetime = null;
        try
        {
        	lifetime = document.createElementNS(WST_REFERENCE, "Lifetime");
        	rootNode.appendChild(lifetime);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<Lifetime> " + e.getMessage());
        }
        
        Element created = document.createElementNS(WSU_REFERENCE, "Created");
        created.setPrefix("wsu");
        // Created and Expires each declare the wsu prefix through their own xmlns:wsu attribute.
        created.setAttribute("xmlns:wsu", WSU_REFERENCE);
        created.setTextContent(dateFormat.format(calendar.getTime()));
        lifetime.appendChild(created);
        
        // add rolls the hour and day over as needed; with a TTL of 30, a Created time of
        // T10:15:00.000Z gives an Expires time of T10:45:00.000Z.
        calendar.add(Calendar.MINUTE, Integer.parseInt(vgTTL));
        
        try
        {
        	Element expires = document.createElementNS(WSU_REFERENCE, "Expires");
            expires.setPrefix("wsu");
            expires.setAttribute("xmlns:wsu", WSU_REFERENCE);
            expires.setTextContent(dateFormat.format(calendar.getTime()));
            lifetime.appendChild(expires);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<Expires> " + e.getMessage());
        }
        
        try
        {
	        Element keyType = document.createElementNS(WST_REFERENCE, "KeyType");
	        keyType.setTextContent(WST_REFERENCE + "/SymmetricKey");
	        rootNode.appendChild(keyType);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<KeyType> " + e.getMessage());
        }
        
        try
        {
	        Element keySize = document.createElementNS(WST_REFERENCE, "KeySize");
	        keySize.setTextContent(vgKeySize);
	        rootNode.appendChild(keySize);
        }
        catch(DOMException e)
        {
        	RSTErrors.add("<KeySize> " + e.getMessage());
        }
        
        // Messages are numbered from 1, as in "1. <AppliesTo> message", one per line after the
        // heading.
        int errorCount = 1;
    	if(!RSTErrors.isEmpty()){
    		StringBuffer exceptionMessage = new StringBuffer();
    		exceptionMessage.append("There were errors during creation of the RST message.\n");
    		for(Iterator<String> iterator = RSTErrors.iterator(); iterator.hasNext();){
    			exceptionMessage.append(Integer.toString(errorCount++) + ". " + iterator.next() + "\n");
    		}
    		STMException e = new STMException(exceptionMessage.toString());
    		logger.throwing(className, methodName, e);
    	    throw e;
    	}
    	
    	// Serializing the tree costs a transformation, so it is done only when FINE is loggable;
    	// false asks for indented output with the XML declaration.
    	if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, className, methodName, nodeToString(rootNode, false));
        // Exit is logged before the unmarshal, so a JAXB failure is recorded by the throwing call
        // after the exit record.
        logger.exiting(className, methodName);
        
        try {
        	Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        	@SuppressWarnings("unchecked")
			JAXBElement<RequestSecurityTokenType> requestTokenElement = 
				(JAXBElement<RequestSecurityTokenType>)unmarshaller.unmarshal(document);
        	return requestTokenElement.getValue();
        } catch (JAXBException ex) {
    		logger.throwing(className, methodName, ex);
    		throw new STMException(ex);
        }        
    }
    
    
    
    /**
     * Converts the JAXB response back to a DOM Document so it can be read by XPath, reading only
     * the first RequestSecurityTokenResponse in the collection. From it the method takes the
     * Expires text, the BinarySecret text, the first child of RequestedSecurityToken and the text
     * of the attached SecurityTokenReference.
     */
    private SecurityToken extractToken(RequestSecurityTokenResponseCollectionType rstrct)
            throws XPathExpressionException, ParseException, STMException
    {
        String methodName = "extractToken";
        logger.entering(className, methodName);
        Document doc = null;
        try {
        	Marshaller marshaller = jaxbContext.createMarshaller();
	        marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );
	        JAXBElement<RequestSecurityTokenResponseCollectionType> responseElement =
	        	new ObjectFactory().createRequestSecurityTokenResponseCollection(rstrct);
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware(true);
	        DocumentBuilder builder;
	        try {
	        	builder = factory.newDocumentBuilder();
	        } catch (ParserConfigurationException e) {
	        	// Thrown unchecked rather than as STMException; issue's general catch still wraps
	        	// it in an STMException.
	        	throw new RuntimeException("Failed to create XML Document", e);
	        }
	        doc = builder.newDocument();
	        // Marshalling into the new empty document makes the collection element its first
	        // child, which each XPath below uses as its context node.
	        marshaller.marshal(responseElement, doc);
        } catch (JAXBException ex) {
    		logger.throwing(className, methodName, ex);
    		throw new STMException(ex);
        }
 
        XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();
        
        //Set the namespaces
    	NamespaceContext nsContext = new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                if ("wsu".equals(prefix)) {
                    return "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
                }
                else if ("trust".equals(prefix)) {
                    return "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
                }
                else if ("SecurityTokenReference".equals(prefix)) {
                	return "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
                }
                return null;
            }
            public String getPrefix(String namespaceURI) {return null;}
            public Iterator<?> getPrefixes(String namespaceURI) {return null;}
        };
        
    	xpath.setNamespaceContext(nsContext);
    	
        //Timestamp of the response
    	XPathExpression expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:Lifetime/wsu:Expires/text()");
        // With XPathConstants.STRING a missing node yields "", which later fails both parse
        // attempts and leaves as a ParseException.
        String timeStamp = (String)expr.evaluate(doc.getFirstChild(), XPathConstants.STRING);
        
        //The proof token of the response
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedProofToken/trust:BinarySecret/text()");
        // The BinarySecret text is returned as it appears in the XML, and is "" when the response
        // has no proof token.
        String proofToken = (String)expr.evaluate(doc.getFirstChild(), XPathConstants.STRING);

        //The RequestedSecurityToken is a XML object (SAML, &co)
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedSecurityToken/*[1]");
        // With XPathConstants.NODE a missing match returns null, so the assertion passed to
        // SecurityToken can be null.
        Node assertion = (Node)expr.evaluate(doc.getFirstChild(), XPathConstants.NODE);
        
        //The RequestedAttachedReference is the reference to the SAML assertion
        expr = xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedAttachedReference[1]/SecurityTokenReference:SecurityTokenReference[1]");
        Node tokenReference = (Node)expr.evaluate(doc.getFirstChild(), XPathConstants.NODE);
        
        // getTextContent joins the text of every descendant of the reference element; "" stands in
        // when the response has none.
        String samlID = (tokenReference != null) ? tokenReference.getTextContent() : "";

        // Exit is logged before the date parsing, so a ParseException leaves after the exit
        // record.
        logger.exiting(className, methodName);
        Date expiryTime;
        // A fraction longer than milliseconds is cut to three digits, or it would be read as a count of them.
        timeStamp = timeStamp.replaceFirst("(\\.\\d{3})\\d+", "$1");
        try {
        	expiryTime = dateFormat.parse(timeStamp);
        } catch (Exception e) {
        	// The second attempt handles timestamps with no fraction: "T10:45:00Z" fails the .SSS
        	// pattern and becomes "T10:45:00.000Z".
        	expiryTime = dateFormat.parse(timeStamp.replace("Z", ".000Z"));
        }
        return new SecurityToken(assertion, proofToken, expiryTime, samlID);       
    }

    /*
     * @see au.gov.selreto.securitytokenmanager.STSClient#issue(java.lang.String, java.lang.String, java.security.PrivateKey, java.security.cert.Certificate[])
     */
    public SecurityToken issue(String appliesTo, String additionalClaims,
                                PrivateKey initiatingPartyPrivateKey,
                                Certificate[] initiatingPartyCertificate)
        throws STMSenderException, STMReceiverException, STMFaultException,
        STMTimeoutException, STMCommunicationException, STMException {
        String methodName = "issue";
        logger.entering(className, methodName);
        try {
            // This exception is thrown inside the try, so the general catch below hands it to the
            // caller wrapped in an STMException.
            if(appliesTo == null) {
                throw new IllegalArgumentException("null appliesTo arguement.");
            }
     
            // A null array, an empty array or a certificate that is not X.509 fails here or at the
            // index-0 reads below, and each of these reaches the caller as an STMException.
            X509Certificate[] x509cert = new X509Certificate[initiatingPartyCertificate.length];

            for (int i=0;i<initiatingPartyCertificate.length;i++)
        		x509cert[i] = (X509Certificate)initiatingPartyCertificate[i];

            if(x509cert != null){
                Calendar calendar = new GregorianCalendar();
                // Only the first certificate, the initiating party's own, is compared with the
                // current time; the expiry STMException is itself caught below and wrapped in a
                // new STMException.
                if (calendar.getTime().after(x509cert[0].getNotAfter())){
                	throw new STMException ("The certificate has expired and cannot be used.");
                }
            }
            // Create the interface instance.
            SecurityTokenService tokenService = new SecurityTokenService();
            IWSTrust13Sync s007SecurityTokenServiceEndpoint = tokenService.getS007SecurityTokenServiceEndpoint();
            Map<String, Object> requestContext = ((BindingProvider) s007SecurityTokenServiceEndpoint).getRequestContext();
            // Build the request document
            RequestSecurityTokenType request = buildRSTDocument(appliesTo, additionalClaims);
            
            // Only the first certificate of the chain goes into the context; the others are
            // converted but not passed on.
            requestContext.put("certificate", x509cert[0]);
            requestContext.put("privatekey", initiatingPartyPrivateKey);
            // This is the standard BindingProvider endpoint address key, which replaces the
            // address the generated service would use; the timeouts are stored autoboxed as
            // Integer.
            requestContext.put("javax.xml.ws.service.endpoint.address", vgEndpoint);
            requestContext.put("com.sun.xml.ws.request.timeout",REQUEST_TIMEOUT);
            requestContext.put("com.sun.xml.ws.connect.timeout",CONNECT_TIMEOUT);
			RequestSecurityTokenResponseCollectionType response = s007SecurityTokenServiceEndpoint.trust13Issue(request);
			SecurityToken token = extractToken(response);
			
			logger.exiting(className, methodName);

            return token;
        } catch (SOAPFaultException e) {
            
            // SOAPFaultException is a subclass of WebServiceException, so this handler has to come
            // before the next one; Java rejects a subclass catch placed after its superclass.
            SOAPFault fault = e.getFault();
            String faultString = fault.getFaultString();
            
            // The timeout wording is checked before the fault code, so a Sender fault whose text
            // says "timed out" still becomes STMTimeoutException, which wraps the exception,
            // whereas the other subtypes wrap the fault.
            if(faultString != null && (faultString.toLowerCase().contains("time out") ||
            						   faultString.toLowerCase().contains("timed out") ||
            						   faultString.toLowerCase().contains("timeout") ||
            						   faultString.toLowerCase().contains("timedout"))) {
            	STMTimeoutException ste = new STMTimeoutException(e);
	            logVGError(methodName, ste);
                throw ste;
            } else if(fault.getFaultCode().toLowerCase().contains("sender")){
            	STMSenderException sse = new STMSenderException(fault);
	            logVGError(methodName, sse);
                throw sse;
            } else  if( fault.getFaultCode().toLowerCase().contains("receiver")){
            	STMReceiverException sre = new STMReceiverException(fault);
	            logVGError(methodName, sre);
                throw sre;
            } else {
                STMFaultException sfe = new STMFaultException(fault);
    	        logVGError(methodName, sfe);
                throw sfe;
            }
        } catch (WebServiceException e) {
            String msg = e.getMessage();
            
            // The same four timeout wordings are checked in the message; any other
            // WebServiceException, including a null message, becomes STMCommunicationException.
            if(msg != null && (msg.toLowerCase().contains("time out") ||
            				   msg.toLowerCase().contains("timed out") ||
            				   msg.toLowerCase().contains("timeout") ||
            				   msg.toLowerCase().contains("timedout"))){
            	STMTimeoutException ste = new STMTimeoutException(e);
	            logVGError(methodName, ste);
                throw ste;
            }
            
            STMCommunicationException sce = new STMCommunicationException(e);
	        logVGError(methodName, sce);
            throw sce;
        } catch (Exception e) {
            // Anything else that reaches this point, such as a ParseException or an XPath error
            // from extractToken, is wrapped as a plain STMException unless it is a
            // SocketTimeoutException.
            if( e instanceof SocketTimeoutException ) {
            	STMTimeoutException ste = new STMTimeoutException(e);
            	logVGError(methodName, ste);
                throw ste;
            }
            STMException stme = new STMException(e);
            logVGError(methodName, stme);
            throw stme;
        } 
    }

    /**
     * Records the error at SEVERE with its stack trace and also as a throwing record at FINER; the
     * caller still has to throw.
     */
    private void logVGError (String methodName, Throwable t){

        logger.logp(Level.SEVERE, className, methodName, "Error calling VANguard web service.", t);
        logger.throwing(className, methodName, t);
    }
    
    
    /**
     * Utility to convert a DOM Node to a string, useful for debugging.
     * @param node The Node to translate.
     * @param simpleXml Whether to omit the XML declaration and indentation.
     * @return A String containing the node.
     */
    private String nodeToString(Node node, boolean simpleXml)
    {
        String methodName = "nodeToString";
        logger.entering(className, methodName);
        
        // On a TransformerException the error is only logged, and whatever was written so far,
        // possibly nothing, is returned.
        StringWriter sw = new StringWriter();
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // simpleXml replaces the default indented output with unindented text and drops the
            // XML declaration; the only call in this class passes false.
            if(simpleXml)
            {
        	    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        	    t.setOutputProperty(OutputKeys.INDENT, "no");
        	}
            t.transform(new DOMSource(node), new StreamResult(sw));
        }
        catch (TransformerException te)
        {
            logger.logp(Level.SEVERE, className, methodName, "Error in Node->XML Transformation", te);
        }
        
        logger.exiting(className, methodName);
        return sw.toString();
    }
}
