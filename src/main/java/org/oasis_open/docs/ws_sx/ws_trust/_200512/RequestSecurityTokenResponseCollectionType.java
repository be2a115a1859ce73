package org.oasis_open.docs.ws_sx.ws_trust._200512;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * A WS-Trust 1.3 RequestSecurityTokenResponseCollection. Its RequestSecurityTokenResponse
 * children are kept as DOM elements, so they marshal back unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenResponseCollectionType", propOrder = { "any" })
public class RequestSecurityTokenResponseCollectionType {

    // Without lax, every child stays a DOM Element whatever its name. JAXB fills it through the
    // field.
    @XmlAnyElement
    protected List<Element> any;

}
