/*
 * Defines the one call the token manager client makes to a pluggable security token service; the
 * client creates the configured implementation by class name and calls it only when no unexpired
 * cached token matches.
 */
package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface STSClient {

    /**
     * Must return a non-null token, because the caller sets its cache key straight away.
     */
    public SecurityToken issue(String appliesTo, String additionalClaims,
	    PrivateKey initiatingPartyPrivateKey,
	    Certificate[] initiatingPartyCertificateChain)
	    throws STMReceiverException, STMSenderException,
	    STMFaultException, STMTimeoutException,
	    STMCommunicationException, STMException;
}
