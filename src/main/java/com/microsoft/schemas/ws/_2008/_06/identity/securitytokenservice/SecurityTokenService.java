package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import au.gov.selreto.securitytokenmanager.RequestSigningHandler;

import java.net.URL;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.handler.Handler;

/**
 * The token service, described by the WSDL shipped with the library. The address a port calls
 * is set in its request context.
 */
@WebServiceClient(name = "SecurityTokenService", targetNamespace = "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice", wsdlLocation = "classpath:wsdl/SecurityTokenService.wsdl")
public class SecurityTokenService extends Service {

    /**
     * The leading slash makes the path absolute on the class path. The result is null when the
     * WSDL is not there.
     */
    public final static URL WSDL_LOCATION = SecurityTokenService.class.getResource("/wsdl/SecurityTokenService.wsdl");

    public final static QName SERVICE = new QName("http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice", "SecurityTokenService");
    public final static QName S007SecurityTokenServiceEndpoint = new QName("http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice", "S007SecurityTokenServiceEndpoint");

    public SecurityTokenService() {
        // The resolver applies to ports created after it is set, so it is set here, before any
        // getPort call.
        super(WSDL_LOCATION, SERVICE);
        // Every port of this service signs its requests with the caller's key and certificate.
        setHandlerResolver(portInfo -> Collections.<Handler>singletonList(new RequestSigningHandler()));
    }

    /**
     * @return the port of the S007 token service endpoint
     */
    @WebEndpoint(name = "S007SecurityTokenServiceEndpoint")
    public IWSTrust13Sync getS007SecurityTokenServiceEndpoint() {
        // Each call gives a new port with its own RequestSigningHandler. Set the endpoint address
        // in its request context before calling it.
        return super.getPort(S007SecurityTokenServiceEndpoint, IWSTrust13Sync.class);
    }

}
