/*
 * Declares the one operation a JAX-WS port of the token service exposes. With BARE parameter
 * style, the RequestSecurityToken element is the whole request Body and the
 * RequestSecurityTokenResponseCollection element is the return value. XmlSeeAlso brings in the
 * ObjectFactory, so JAXB knows both root elements.
 */
package com.microsoft.schemas.ws._2008._06.identity.securitytokenservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;

/**
 * The token service's WS-Trust 1.3 interface: one document/literal bare operation that issues a
 * token.
 */
@WebService(targetNamespace = "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice", name = "IWSTrust13Sync")
@XmlSeeAlso({ org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory.class })
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface IWSTrust13Sync {

    // Sent with the WS-Trust Issue action. Both argument and result wrap their children as raw DOM
    // elements, so the caller builds and reads the XML content itself.
    @WebMethod(operationName = "Trust13Issue", action = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")
    @WebResult(name = "RequestSecurityTokenResponseCollection", targetNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512", partName = "message")
    public RequestSecurityTokenResponseCollectionType trust13Issue(
        @WebParam(partName = "message", name = "RequestSecurityToken", targetNamespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512")
        RequestSecurityTokenType message
    );
}
