package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SecurityTokenManagerClient retrieves identity tokens from an
 * STS using a configurable {@link STSClient} implementation. When no
 * implementation can be loaded, the VANguard implementation is used.
 * 
 * <br>
 * The following properties may be set in the properties file:
 * <ul>
 * <li>au.gov.selreto.securitytokenmanager.impl_class - the {@link STSClient}
 * implementing class.</li>
 * <li>au.gov.selreto.securitytokenmanager.minutes_before_expires - the number of
 * minutes before expiry at which a cached token is treated as expired.</li>
 * <li>au.gov.selreto.securitytokenmanager.serialisetoken - indicates the token is
 * serialised to a file.</li>
 * <li>au.gov.selreto.securitytokenmanager.serialisetoken.filename - the
 * name of the file the token is serialised to</li>
 * </ul>
 * By default serialisation is off and the file is the default file of
 * {@link SecurityTokenManagerUtils}.
 * 
 * For more info see {@link SecurityTokenManagerUtils}
 * 
 * Token assertions are cached in a ConcurrentHashMap for reuse. The assertions are
 * cached using a key which is the concatenation of the applies to and
 * additional claims fields, the implementing class name, and the first
 * certificate's serial number and issuer name.
 * 
 * <p>
 * <b>Expiry minutes</b><br>
 * You can use the
 * {@link SecurityTokenManagerClient#setPrematureExpires(int)} method to set
 * the number of minutes before the token in the cache is marked as expired.
 * 
 * <br>
 * The default setting is 15 minutes.
 */
public class SecurityTokenManagerClient {

    /**
     * The logger name comes from Class.toString, so it carries a "class " prefix before the fully
     * qualified name.
     */
    private static final String className = SecurityTokenManagerClient.class
	    .toString();
    private static final Logger logger = Logger.getLogger(className);

    private static final String propertyFileKey = "au.gov.selreto.securitytokenmanager.properties";
    private static final String propertyFileDefault = "securitytokenmanager.properties";

    private static final String stmImplKey = "au.gov.selreto.securitytokenmanager.impl_class";
    private static final String stmMinutesBeforeExpiresKey = "au.gov.selreto.securitytokenmanager.minutes_before_expires";
 
    private static final String stmSerialiseToken = "au.gov.selreto.securitytokenmanager.serialisetoken";
    private static final String stmSerialiseTokenFilename = "au.gov.selreto.securitytokenmanager.serialisetoken.filename";

    private int minutesBeforeExpires = 15;

    private boolean serialiseToken = false;

    private File tokenSerialisedFile;

    private String implementingClassName = "au.gov.sbr.securitytokenmanager.VANguardSTSClient";

    private STSClient stsClient = null;

    /**
     * Static, so every client instance in the JVM shares one cache; changes to it are guarded by
     * synchronizing on the map itself, and a concurrent map lets lookups read it without the lock.
     */
    private static ConcurrentHashMap<String, SecurityToken> tokenCache;
    
    private static final String HIT_TOKEN_MSG = "HIT: Token retrieved from cache";
    private static final String MISS_TOKEN_MSG = "MISS: Cache miss or token expired";
    
    /**
     * Constructs a reference to a
     * {@link SecurityTokenManagerClient}
     */
    public SecurityTokenManagerClient() {
	String methodName = "SecurityTokenManagerClient";

	logger.entering(className, methodName);
	init();
	logger.exiting(className, methodName);
    }

    /**
     * Constructs a reference to a
     * {@link SecurityTokenManagerClient} with a
     * serialised token file.
     */
    public SecurityTokenManagerClient(File serialisedTokenFile) {
	// init runs first and sets tokenSerialisedFile from properties; this assignment then overrides
	// it with the supplied file, even if that is null.
	this();
	this.tokenSerialisedFile = serialisedTokenFile;
    }

    /**
     * Create a ConcurrentHashMap if one is not already available and read the properties
     * from file defined by the key "propertyFileKey".
     * 
     */
    private void init() {
	String methodName = "init";
	logger.entering(className, methodName);
	// Lazy creation is synchronized, so two constructors running at once share one map.
	synchronized (SecurityTokenManagerClient.class) {
	    if (tokenCache == null) {
		tokenCache = new ConcurrentHashMap<String, SecurityToken>();
	    }
	}
	/*
	 * The properties file name is taken from a system property,
	 * falling back to the default file name
	 */
	Properties properties = new Properties();
	String propFile = System.getProperty(propertyFileKey,
		propertyFileDefault);
	logger.logp(Level.CONFIG, className, methodName,
		"Using securitytokenmanager.Properties from file : " + propFile);
	// Every failure here, including a missing file, is only logged at CONFIG level.
	try (FileInputStream f = new FileInputStream(propFile)) {
	    properties.load(f);
	    if (logger.isLoggable(Level.CONFIG)) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		properties.list(new PrintStream(b));

		logger.logp(Level.CONFIG, className, methodName, "Loaded "
			+ propFile + ": \n" + b.toString());
	    }
	} catch (Exception e) {
	    logger
		    .logp(Level.CONFIG, className, methodName,
			    "Couldn't load properties file - running with defaults");
	}
	// Keep using defaults if not explicitly set.
	implementingClassName = properties.getProperty(stmImplKey,
		implementingClassName);
	// A non-numeric value throws NumberFormatException out of the constructor; this parse is not
	// covered by the try above.
	minutesBeforeExpires = Integer.parseInt(properties.getProperty(
		stmMinutesBeforeExpiresKey, Integer
			.toString(minutesBeforeExpires)));
	
	serialiseToken = Boolean.parseBoolean(properties.getProperty(
		stmSerialiseToken, Boolean.toString(false)));
	
	tokenSerialisedFile = new File(properties.getProperty(
		stmSerialiseTokenFilename,
		SecurityTokenManagerUtils.DEFAULT_TOKEN_FILE_NAME));

	// Reads the raw property rather than implementingClassName. When the key is absent,
	// forName(null) fails and the VANguard fallback is used, while implementingClassName still
	// holds the default name.
	try {
	    stsClient = (STSClient) Class.forName(
		    properties.getProperty(stmImplKey)).newInstance();
	} catch (Exception e) {
	    logger.logp(Level.WARNING, className, methodName,
		    "Couldn't init STS class, defaulting to VANguard implementation.", e);
	    stsClient = new VANguardSTSClient();
	}
	logger.exiting(className, methodName);
    }

    /**
     * Returns the class implementing the specified {@link STSClient}
     * @return the class implementing the specified STSClient
     */
    public STSClient getImplementingClass() {
        return stsClient;
    }
    
    /**
     * Sets the number of minutes prematurely before token expiry is marked
     * as expired - default is 15 minutes.
     * 
     * @param val The number of minutes before expiry to mark the token as expired
     */
    public void setPrematureExpires(int val) {
        minutesBeforeExpires = val;
    }
    
    /**
     * Sets whether the token is serialised to file.
     * 
     * @param b Serialise the token (default false).
     */
    public void setSerialiseToken(boolean b) {
        serialiseToken = b;
    }

    /**
     * Sets the file used to serialise the token to.
     * 
     * @param file The file used for serialising the token.
     */
    public void setSerialisedTokenFile(File file) {
	tokenSerialisedFile = file;
    }

    /**
     * Returns a Security Token for the supplied {@code appliesTo} and
     * {@code additionalClaims} using the supplied private key to digitally sign
     * the request.
     * 
     * @param appliesTo
     *            the endpoint to which the identity token will apply.
     * @param additionalClaims
     *            a blob of additional claims
     * @param initiatingPartyPrivateKey
     *            a PrivateKey object for the initiating party
     * @param initiatingPartyCertificate
     *            an array of Certificate objects containing the initiating party's 
     *            Certificate chain.
     * @return a {@link SecurityToken} object.
     * @throws STMSenderException
     *             is thrown by the STS client for a sender fault
     * @throws STMReceiverException
     *             is thrown by the STS client for a receiver fault
     * @throws STMFaultException
     *             is thrown by the STS client for a fault
     * @throws STMTimeoutException
     *             is thrown by the STS client for a timeout
     * @throws STMCommunicationException
     *             is thrown by the STS client for a communication failure
     * @throws STMException
     *             is thrown if the private key or certificate is null, or the
     *             serialised token can not be read or written
     */
    public SecurityToken getSecurityIdentityToken(String appliesTo,
	    String additionalClaims, PrivateKey initiatingPartyPrivateKey,
	    Certificate[] initiatingPartyCertificate) throws STMSenderException,
    	STMReceiverException, STMFaultException, STMTimeoutException,
    	STMCommunicationException, STMException {

	String methodName = "getSecurityIdentityToken";
	logger.entering(className, methodName);
	try {
	    if (initiatingPartyPrivateKey == null)
		throw new IllegalArgumentException("null"
			+ " initiatingPartyPrivateKey argument.");
	    if (initiatingPartyCertificate == null)
		throw new IllegalArgumentException(
			"null initiatingPartyCertificate argument.");
	} catch (IllegalArgumentException e) {
	    // Null arguments are reported as STMException, wrapping the IllegalArgumentException, so
	    // callers only need to handle the declared STM exceptions.
	    logger.logp(Level.SEVERE, className, methodName, e.getMessage(), e);
	    throw new STMException(e.getMessage(), e);
	}

	SecurityToken idToken = getIdentityFromCache(appliesTo,
		additionalClaims, initiatingPartyPrivateKey, initiatingPartyCertificate);
	logger.exiting(className, methodName);
	return idToken;
    }

    /**
     * Retrieves a security token from the cache or retrieves the token from the
     * STS if it is not already cached. Note that the serial number of the first cert in the
     * chain is used as part of the key.
     * 
     * @param appliesTo
     *            the endpoint to which the identity token will apply.
     * @param additionalClaims
     *            a blob of additional claims
     * @param initiatingPartyPrivateKey
     *            a PrivateKey object for the initiating party
     * @param initiatingPartyCertificate
     *            the initiating party's Certificate chain
     * @return a {@link SecurityToken} object.
     * @throws STMSenderException
     *             is thrown by the STS client for a sender fault
     * @throws STMReceiverException
     *             is thrown by the STS client for a receiver fault
     * @throws STMFaultException
     *             is thrown by the STS client for a fault
     * @throws STMTimeoutException
     *             is thrown by the STS client for a timeout
     * @throws STMCommunicationException
     *             is thrown by the STS client for a communication failure
     * @throws STMException
     *             is thrown if the serialised token can not be read or written
     */
    private SecurityToken getIdentityFromCache(String appliesTo,
	    String additionalClaims, PrivateKey initiatingPartyPrivateKey,
	    Certificate[] initiatingPartyCertificate) throws STMSenderException,
	    STMReceiverException, STMFaultException, STMTimeoutException,
	    STMCommunicationException, STMException {

	String methodName = "getIdentityFromCache";

	logger.entering(className, methodName);

	// Requires a non-empty chain whose first element is an X509Certificate; an empty array or
	// another certificate type throws an unchecked exception.
	X509Certificate cert = (X509Certificate) initiatingPartyCertificate[0];
	// The parts are joined without separators, so different combinations can produce the same key.
	// A null appliesTo or additionalClaims becomes the text "null".
	String cacheKey = appliesTo + additionalClaims
		+ implementingClassName + cert.getSerialNumber().toString() + cert.getIssuerDN().getName();

	SecurityToken token = null;
	try {
	    // When serialisation is on and the file exists, the token is taken from the file and the
	    // in-memory cache is not consulted. A token read from the file that was issued for another
	    // key counts as a miss.
	    if (this.serialiseToken && ((this.tokenSerialisedFile != null) ? this.tokenSerialisedFile
		    : new File(SecurityTokenManagerUtils.DEFAULT_TOKEN_FILE_NAME)).exists()) {
		token = (this.tokenSerialisedFile != null) ? SecurityTokenManagerUtils
			.readSerialisedToken(this.tokenSerialisedFile)
			: SecurityTokenManagerUtils.readSerialisedToken();
		if (!cacheKey.equals(token.cacheKey)) {
		    token = null;
		}
	    } else {
		token = tokenCache.get(cacheKey);
	    }
	} catch (Exception e) {
	    throw new STMException(e.getMessage(), e);
	}
	
	String message = HIT_TOKEN_MSG;

	// Double-checked lookup: the cheap read happens outside the lock, and the lock is taken only
	// on a miss or expiry, so concurrent callers issue just one token per key.
	if ((token == null) || (token.isExpired(minutesBeforeExpires))) {
	    synchronized (tokenCache) {
		// Re-reads under the lock because another thread may already have issued a fresh token
		// while this one waited.
		token = tokenCache.get(cacheKey);
		if ((token != null)
			&& (token.isExpired(minutesBeforeExpires))) {
		    token = null;
		    tokenCache.remove(cacheKey);
		}
		if ((token == null) || (token.isExpired(minutesBeforeExpires))) {
		    message = MISS_TOKEN_MSG;
		    // The STS call runs while holding the shared cache lock, so every other miss in the
		    // JVM waits for it to finish.
		    token = updateCache(appliesTo, additionalClaims,
			    initiatingPartyPrivateKey, initiatingPartyCertificate);
		} else {
		    if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, className, methodName,
									message);
		    }
		    logger.exiting(className, methodName);
		    return token;
		}
	    }
	}
	if (logger.isLoggable(Level.FINE)) {
	    logger.logp(Level.FINE, className, methodName, message);
	}
	logger.exiting(className, methodName);
	return token;
    }

    /**
     * Issues a new security token from the STS, serialises it if configured,
     * and puts it on the cache.
     * 
     * @param appliesTo
     *            the endpoint to which the identity token will apply.
     * @param additionalClaims
     *            a blob of additional claims
     * @param initiatingPartyPrivateKey
     *            a PrivateKey object for the initiating party
     * @param initiatingPartyCertificate
     *            the initiating party's Certificate chain
     * @return a {@link SecurityToken} object.
     * @throws STMSenderException
     *             is thrown by the STS client for a sender fault
     * @throws STMReceiverException
     *             is thrown by the STS client for a receiver fault
     * @throws STMFaultException
     *             is thrown by the STS client for a fault
     * @throws STMTimeoutException
     *             is thrown by the STS client for a timeout
     * @throws STMCommunicationException
     *             is thrown by the STS client for a communication failure
     * @throws STMException
     *             is thrown if the token can not be serialised
     */
    private SecurityToken updateCache(String appliesTo,
	    String additionalClaims, PrivateKey initiatingPartyPrivateKey,
	    Certificate[] initiatingPartyCertificate) 
    	throws STMSenderException, STMReceiverException, STMFaultException, 
    	STMTimeoutException, STMCommunicationException, STMException {

	String methodName = "updateCache";
	logger.entering(className, methodName);
	// If issue throws, nothing is serialised or cached, and the exception reaches the caller
	// unchanged.
	SecurityToken result = stsClient.issue(appliesTo, additionalClaims, initiatingPartyPrivateKey,
		initiatingPartyCertificate);
	X509Certificate cert = (X509Certificate) initiatingPartyCertificate[0];
	// Must use the same key format as getIdentityFromCache, or lookups will never hit this entry.
	result.cacheKey = appliesTo + additionalClaims
		+ implementingClassName + cert.getSerialNumber().toString() + cert.getIssuerDN().getName();
	try {
	    // A null file here means the default file in the user's home directory.
	    if (this.serialiseToken && this.tokenSerialisedFile == null ) {
		SecurityTokenManagerUtils.serialiseToken(result);
	    } else if (this.serialiseToken && this.tokenSerialisedFile != null ) {
		SecurityTokenManagerUtils.serialiseToken(result, this.tokenSerialisedFile);
	    } 
	} catch (IOException io) {
	    throw new STMException(io.getMessage(), io);
	}
	synchronized (tokenCache) {
	    tokenCache.put(result.cacheKey, result);
	}
	logger.exiting(className, methodName);
	return result;
    }

    /**
     * Clears the cache of any expired tokens.
     * 
     * @return true if clean completed successfully.
     */
    public boolean clearExpiredTokensInCache() {
	// Always returns true; the result reports nothing about what was removed.
	boolean isCleared = false;
	// Synchronizes on tokenCache, as updateCache does, so no other thread changes the cache while
	// it is cleared. The keys are copied to an array first so that removing entries does not
	// disturb iteration.
	synchronized (tokenCache) {
	    Set<String> set = tokenCache.keySet();
	    Object[] keys = set.toArray();
	    final int setSize = set.size();

	    for (int i = 0; i < setSize; i++) {
		String key = keys[i].toString();
		SecurityToken token = tokenCache.get(key);
		// Unlike the lookup path, this checks the exact expiry with no early-expiry minutes, and
		// a null expiry time throws.
		if (new Date().after(token.getExpiryTime())) {
		    tokenCache.remove(key);
		}
	    }
	}
	isCleared = true;
	return isCleared;
    }

    /**
     * Clears the cache.
     */
    public void clearAllTokensInCache() {
	// Locks the cache shared by all clients, as updateCache does.
	synchronized (tokenCache) {
	    tokenCache.clear();
	}
    }

}
