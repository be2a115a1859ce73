package org.oasis_open.docs.ws_sx.ws_trust._200512;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the WS-Trust 1.3 root elements of a token request and of its response.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NAMESPACE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

    private final static QName _RequestSecurityToken_QNAME = new QName(NAMESPACE, "RequestSecurityToken");
    private final static QName _RequestSecurityTokenResponseCollection_QNAME = new QName(NAMESPACE,
            "RequestSecurityTokenResponseCollection");

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RequestSecurityTokenType }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "RequestSecurityToken")
    public JAXBElement<RequestSecurityTokenType> createRequestSecurityToken(RequestSecurityTokenType value) {
        // A null scope becomes JAXBElement.GlobalScope, which makes this a global element.
        return new JAXBElement<RequestSecurityTokenType>(_RequestSecurityToken_QNAME,
                RequestSecurityTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RequestSecurityTokenResponseCollectionType }{@code >}
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "RequestSecurityTokenResponseCollection")
    public JAXBElement<RequestSecurityTokenResponseCollectionType> createRequestSecurityTokenResponseCollection(
            RequestSecurityTokenResponseCollectionType value) {
        // The same global-element wrapping for the response collection.
        return new JAXBElement<RequestSecurityTokenResponseCollectionType>(
                _RequestSecurityTokenResponseCollection_QNAME, RequestSecurityTokenResponseCollectionType.class,
                null, value);
    }

}
