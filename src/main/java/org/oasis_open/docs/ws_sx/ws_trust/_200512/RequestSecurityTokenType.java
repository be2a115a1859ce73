package org.oasis_open.docs.ws_sx.ws_trust._200512;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * A WS-Trust 1.3 RequestSecurityToken. Its children are kept as DOM elements, so the request
 * is sent as it was built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestSecurityTokenType", propOrder = { "any" })
public class RequestSecurityTokenType {

    // Without lax, no child is bound to a class: each stays a DOM Element, in document order.
    @XmlAnyElement
    protected List<Element> any;

}
