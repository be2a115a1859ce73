/*
 * Runs the library end to end against a local token service. startStandIn makes three keytool key
 * pairs (one already expired), starts the service on a free loopback port, and points
 * STS_PROPERTIES at a settings file holding its endpoint, two claims, a 256-bit key size and a
 * 30-minute ttl. clearCacheAndSettings runs before and after every test, because the token cache
 * outlives any one client. Tests that replace STS_PROPERTIES restore the shared file in a finally
 * block; tests that set STM_PROPERTIES rely on the reset.
 */
package au.gov.selreto.securitytokenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sts.StsStandIn;

/**
 * The jobs of the library, through SecurityTokenManagerClient as a caller uses it, against the
 * token service stand-in from stubs/ on a free loopback port.
 */
public class SecurityTokenManagerClientTest {

    /**
     * A system property naming the properties file of STS settings; each key in that file starts
     * with PREFIX.
     */
    private static final String STS_PROPERTIES = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties";
    /**
     * A system property naming the library's own properties file: impl_class and token
     * serialisation.
     */
    private static final String STM_PROPERTIES = "au.gov.selreto.securitytokenmanager.properties";
    private static final String APPLIES_TO = "https://service.example.org/";
    private static final String PREFIX = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.";

    /**
     * One temporary folder for the whole class, holding key stores, properties files and token
     * files, removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * party is the default identity; other supplies a key that does not match party's certificate.
     */
    private static KeyStore.PrivateKeyEntry party;
    private static KeyStore.PrivateKeyEntry other;
    /**
     * -startdate -2d with -validity 1 gives a certificate valid from two days ago until one day
     * ago.
     */
    private static KeyStore.PrivateKeyEntry expired;
    private static String endpoint;

    @BeforeClass
    public static void startStandIn() throws Exception {
	party = keyStoreEntry("party", "-validity", "30");
	other = keyStoreEntry("other", "-validity", "30");
	expired = keyStoreEntry("expired", "-startdate", "-2d", "-validity", "1");
	// Port 0 lets the server pick any free port; endpoint() reports the one it got.
	endpoint = new StsStandIn(0).endpoint();
	// The claims setting separates URIs with ";" and marks one ":Mandatory"; the first test shows
	// both reach the assertion without that suffix.
	System.setProperty(STS_PROPERTIES, write("sts.properties", PREFIX + "vg_endpoint=" + endpoint,
		PREFIX + "claims=urn:claim:a:Mandatory;urn:claim:b", PREFIX + "key_size=256", PREFIX + "ttl=30"));
    }

    /** A key store made by the JDK's keytool, with a self-signed certificate for CN=name. */
    private static KeyStore.PrivateKeyEntry keyStoreEntry(String name, String... validity) throws Exception {
	File store = new File(folder.getRoot(), name + ".p12");
	// Uses keytool from the running JDK; the validity options are appended after the fixed
	// arguments.
	ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
		"-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
		"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret");
	keytool.command().addAll(Arrays.asList(validity));
	// inheritIO shows keytool's output in the test log; a non-zero exit fails the setup.
	assertEquals(0, keytool.inheritIO().start().waitFor());
	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	try (FileInputStream in = new FileInputStream(store)) {
	    keyStore.load(in, "secret".toCharArray());
	}
	// The entry's alias is the name passed to -alias above.
	return (KeyStore.PrivateKeyEntry) keyStore.getEntry(name,
		new KeyStore.PasswordProtection("secret".toCharArray()));
    }

    /** Writes the lines to a properties file and returns its path. */
    private static String write(String name, String... lines) throws Exception {
	File file = new File(folder.getRoot(), name);
	Files.write(file.toPath(), Arrays.asList(lines));
	return file.getPath();
    }

    @Before
    @After
    public void clearCacheAndSettings() {
	System.clearProperty(STM_PROPERTIES);
	// Clearing through a fresh client empties the cache that every client shares.
	new SecurityTokenManagerClient().clearAllTokensInCache();
    }

    private static SecurityToken issue(SecurityTokenManagerClient client, String claims) throws STMException {
	return issue(client, party.getPrivateKey(), party.getCertificateChain(), claims);
    }

    private static SecurityToken issue(SecurityTokenManagerClient client, PrivateKey key, Certificate[] chain,
	    String claims) throws STMException {
	return client.getSecurityIdentityToken(APPLIES_TO, claims, key, chain);
    }

    private static VANguardSTSClient sts(SecurityTokenManagerClient client) {
	// The cast holds only while no impl_class is configured.
	return (VANguardSTSClient) client.getImplementingClass();
    }

    @Test
    public void issuesATokenMadeFromTheSignedRequest() throws Exception {
	long before = System.currentTimeMillis();
	SecurityToken token = issue(new SecurityTokenManagerClient(), "urn:claim:c:Mandatory");
	long after = System.currentTimeMillis();

	String assertion = token.getAssertionAsString();
	assertTrue(assertion, assertion.contains("<saml:NameID>CN=party</saml:NameID>"));
	assertTrue(assertion, assertion.contains("<saml:Audience>" + APPLIES_TO + "</saml:Audience>"));
	// Claims a and b come from the properties file and c from the argument; the ":Mandatory"
	// marker appears nowhere in the assertion.
	assertTrue(assertion, assertion.contains("Name=\"urn:claim:a\"") && assertion.contains("Name=\"urn:claim:b\"")
		&& assertion.contains("Name=\"urn:claim:c\"") && !assertion.contains("Mandatory"));
	assertTrue(assertion, assertion.contains("ID=\"" + token.getAssertionId() + "\""));
	// key_size=256 bits gives a 32-byte proof token.
	assertEquals(256 / 8, token.getProofTokenAsBytes().length);
	// ttl=30 minutes is 1,800,000 ms; the expiry must fall between before and after plus that.
	long ttl = 30 * 60 * 1000L;
	long expires = token.getExpiryTime().getTime();
	assertTrue(new Date(expires).toString(), expires >= before + ttl && expires <= after + ttl);
    }

    @Test
    public void aSettingLeftBlankInStsPropertiesLeavesTheLaterOnesRead() throws Exception {
	String shared = System.getProperty(STS_PROPERTIES);
	// A blank claims= line sits between the endpoint and key_size; the 32-byte proof shows
	// key_size was still read.
	System.setProperty(STS_PROPERTIES, write("sts-blank.properties", PREFIX + "vg_endpoint=" + endpoint,
		PREFIX + "claims=", PREFIX + "key_size=256"));
	try {
	    assertEquals(256 / 8, issue(new SecurityTokenManagerClient(), null).getProofTokenAsBytes().length);
	} finally {
	    System.setProperty(STS_PROPERTIES, shared);
	}
    }

    @Test
    public void theTokenTellsItsExpiryAndPrintsItself() throws Exception {
	SecurityToken token = issue(new SecurityTokenManagerClient(), null);

	assertFalse(token.isExpired(0));
	// With a 30-minute ttl, the token counts as expired when checked 31 minutes ahead but not at
	// 0.
	assertTrue(token.isExpired(31));
	assertFalse(token.getAssertionAsString().startsWith("<?xml"));
	assertTrue(token.toString().contains("Assertion ID: " + token.getAssertionId()));
	assertTrue(token.toString().contains(token.getProofTokenAsString()));

	// Threads checking at once leave the JVM's default time zone as it was.
	TimeZone zone = TimeZone.getDefault();
	// A default zone other than GMT makes any change by isExpired visible in the assertion below.
	TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
	try {
	    Thread[] threads = new Thread[4];
	    for (int i = 0; i < threads.length; i++) {
		// Four threads each call isExpired 20,000 times at once.
		threads[i] = new Thread(() -> {
		    for (int j = 0; j < 20000; j++) {
			token.isExpired(0);
		    }
		});
		threads[i].start();
	    }
	    for (Thread thread : threads) {
		thread.join();
	    }
	    assertEquals("Australia/Sydney", TimeZone.getDefault().getID());
	} finally {
	    TimeZone.setDefault(zone);
	}
    }

    @Test
    public void cachesTheTokenUntilItIsCloseToExpiry() throws Exception {
	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	SecurityToken token = issue(client, null);
	// The same appliesTo and claims return the cached instance; different claims get a new token.
	assertSame(token, issue(client, null));
	assertNotSame(token, issue(client, "urn:claim:other"));

	// A premature expiry of 31 minutes exceeds the 30-minute ttl, so the cached token counts as
	// expiring and a new one is issued.
	client.setPrematureExpires(31);
	SecurityToken renewed = issue(client, null);
	assertNotSame(token, renewed);
	client.setPrematureExpires(15);
	client.clearAllTokensInCache();
	assertNotSame(renewed, issue(client, null));
    }

    @Test
    public void clearExpiredTokensKeepsTheValidOnes() throws Exception {
	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	SecurityToken valid = issue(client, null);
	// A token that expired a minute ago still counts as valid five minutes back.
	sts(client).setTTL("-1");
	// With a ttl of -1 the token expired a minute ago; a premature expiry of -5 still lets the
	// cache serve it, as the next line shows.
	client.setPrematureExpires(-5);
	SecurityToken lapsed = issue(client, "urn:claim:other");
	assertSame(lapsed, issue(client, "urn:claim:other"));

	// The next lines show that the lapsed token was removed and the valid one kept.
	client.clearExpiredTokensInCache();
	assertNotSame(lapsed, issue(client, "urn:claim:other"));
	assertSame(valid, issue(client, null));

	// Clearing on one client while another issues and clears the shared cache.
	System.setProperty(STM_PROPERTIES, write("stm-impl.properties",
		"au.gov.selreto.securitytokenmanager.impl_class=" + FixedSTSClient.class.getName()));
	// This client uses FixedSTSClient from the properties just written; client was built before
	// them and keeps its own STS client.
	SecurityTokenManagerClient fixed = new SecurityTokenManagerClient();
	Thread issuing = new Thread(() -> {
	    // 20,000 distinct claims fill the cache, with a full clear every 100 issues, while the
	    // main thread keeps clearing expired tokens.
	    for (int i = 0; i < 20000; i++) {
		try {
		    issue(fixed, "urn:claim:" + i);
		} catch (STMException e) {
		    throw new IllegalStateException(e);
		}
		if (i % 100 == 0) {
		    fixed.clearAllTokensInCache();
		}
	    }
	});
	issuing.start();
	while (issuing.isAlive()) {
	    client.clearExpiredTokensInCache();
	}
    }

    @Test
    public void writesTheTokenToAFileThatALaterClientReads() throws Exception {
	File tokenFile = new File(folder.getRoot(), "token");
	System.setProperty(STM_PROPERTIES, write("stm-file.properties",
		"au.gov.selreto.securitytokenmanager.serialisetoken=true",
		"au.gov.selreto.securitytokenmanager.serialisetoken.filename=" + tokenFile.getPath()));
	SecurityToken token = issue(new SecurityTokenManagerClient(), null);
	System.clearProperty(STM_PROPERTIES);
	// The token file written during issue holds the same assertion.
	assertEquals(token.getAssertionId(), SecurityTokenManagerUtils.readSerialisedToken(tokenFile).getAssertionId());

	SecurityTokenManagerClient later = new SecurityTokenManagerClient(tokenFile);
	// Emptying the memory cache makes the next issue come from the file.
	later.clearAllTokensInCache();
	later.setSerialiseToken(true);
	SecurityToken read = issue(later, null);
	assertEquals(token.getAssertionId(), read.getAssertionId());
	assertEquals(token.getAssertionAsString(), read.getAssertionAsString());
	// A request for other claims gets a token of its own, not the one in the file.
	assertNotEquals(token.getAssertionId(), issue(later, "urn:claim:other").getAssertionId());
    }

    @Test
    public void readingATokenFileRefusesOtherClasses() throws Exception {
	File file = new File(folder.getRoot(), "not-a-token");
	// Token files hold Base64 Java serialisation, so a URL written the same way imitates a token
	// file.
	try (ObjectOutputStream out = new ObjectOutputStream(new Base64OutputStream(new FileOutputStream(file)))) {
	    out.writeObject(new URL("http://example.org/"));
	}
	try {
	    SecurityTokenManagerUtils.readSerialisedToken(file.getPath());
	    fail("a java.net.URL was read");
	} catch (InvalidClassException e) {
	    // The reader must refuse the class by name before building the object.
	    assertEquals("java.net.URL", e.classname);
	}
    }

    /** An STSClient that impl_class names; it issues a token of its own. */
    public static class FixedSTSClient implements STSClient {
	/**
	 * FixedSTSClient is public and static so it can be created from its name; its expiry of
	 * Long.MAX_VALUE keeps TOKEN valid in the cache.
	 */
	static final SecurityToken TOKEN = new SecurityToken(null, "cHJvb2Y=", new Date(Long.MAX_VALUE), "fixed");

	public SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey key, Certificate[] chain) {
	    return TOKEN;
	}
    }

    @Test
    public void implClassPlugsInAnotherSTSClient() throws Exception {
	System.setProperty(STM_PROPERTIES, write("stm-impl.properties",
		"au.gov.selreto.securitytokenmanager.impl_class=" + FixedSTSClient.class.getName()));
	// Only the configured class could return this very instance.
	assertSame(FixedSTSClient.TOKEN, issue(new SecurityTokenManagerClient(), null));
    }

    @Test
    public void badArgumentsAndExpiredCertificatesSendNoRequest() throws Exception {
	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	// Nothing listens here, so a request sent would end in STMCommunicationException.
	sts(client).setEndpoint(closedEndpoint());
	// A null key, a null chain and an expired certificate must each fail with plain STMException;
	// any sent request would instead end in STMCommunicationException.
	for (Object[] args : new Object[][] { { null, party.getCertificateChain() },
		{ party.getPrivateKey(), null }, { expired.getPrivateKey(), expired.getCertificateChain() } }) {
	    try {
		issue(client, (PrivateKey) args[0], (Certificate[]) args[1], null);
		fail("no exception");
	    } catch (STMException e) {
		assertEquals(STMException.class, e.getClass());
	    }
	}
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefusedAsASenderFault() throws Exception {
	try {
	    // Signing with other's key while presenting party's certificate fails verification at the
	    // service, which answers a Sender fault with a FailedAuthentication subcode.
	    issue(new SecurityTokenManagerClient(), other.getPrivateKey(), party.getCertificateChain(), null);
	    fail("no exception");
	} catch (STMSenderException e) {
	    assertEquals("Sender", e.getCode().getValue());
	    assertEquals("http://www.w3.org/2003/05/soap-envelope", e.getCode().getNamespace());
	    assertEquals("FailedAuthentication", e.getSubCodeHierarchy().get(0).getValue());
	    assertTrue(e.getReasonText(), e.getReasonText().contains("could not be authenticated"));
	    assertTrue(e.getDetailsAsString(), e.getDetailsAsString().contains("CN=party"));
	    assertTrue(e.getDetailsAsXml(), e.getDetailsAsXml().contains("<FaultDetail"));
	}
    }

    @Test
    public void receiverFaultsAndTimeoutReasonsAreTold() throws Exception {
	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	// The stand-in can't read the key size and answers a Receiver fault whose reason quotes it.
	sts(client).setKeySize("large");
	try {
	    issue(client, null);
	    fail("no exception");
	} catch (STMReceiverException e) {
	    assertTrue(e.getReasonText(), e.getReasonText().contains("large"));
	    assertNull(e.getDetailsAsString());
	}
	// Here the unreadable value puts "timeout" in the fault's reason, and the client reports it as
	// STMTimeoutException with that text in its cause.
	sts(client).setKeySize("timeout");
	try {
	    issue(client, null);
	    fail("no exception");
	} catch (STMTimeoutException e) {
	    assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("timeout"));
	}
    }

    @Test
    public void nothingListeningIsACommunicationFailure() throws Exception {
	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	sts(client).setEndpoint(closedEndpoint());
	try {
	    issue(client, null);
	    fail("no exception");
	} catch (STMCommunicationException e) {
	    // A refused connection surfaces from JAX-WS as WebServiceException, which becomes the
	    // cause.
	    assertTrue(e.getCause() instanceof javax.xml.ws.WebServiceException);
	}
    }

    private static String closedEndpoint() throws Exception {
	// Binding port 0 gets a free port; the socket closes on return, leaving nothing listening
	// there.
	try (ServerSocket socket = new ServerSocket(0)) {
	    return "http://localhost:" + socket.getLocalPort() + "/sts";
	}
    }
}
