package au.gov.selreto.securitytokenmanager.exceptions;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Exception to cover the SOAP faults thrown by the Service.
 * <p>
 * Exposes the fault code, sub codes, reason text and details of the
 * underlying SOAP fault.
 */
public class STMFaultException extends STMException {

    /** The default serialVersionUID. */
    private static final long serialVersionUID = 5659973794890286339L;

    /** Web Service Fault. */
    public final SOAPFault fault;

    /**
     * Builds a new STMFaultException.
     * @param fault the SOAP Fault from the Service.
     */
    public STMFaultException(final SOAPFault fault) {
        super();

        // Rejected here so every getter below can dereference fault without a null check.
        if (fault == null) {
            throw new IllegalArgumentException(
                "SOAP Fault can not be null.");
        }
        this.fault = fault;
    }

    /**
     * Returns the STM Fault.
     * @return the fault.
     */
    public SOAPFault getFault() {
        return fault;
    }

    /**
     * Returns the top level SOAP Fault code(attribute).
     * @return the fault code.
     */
    public STMCode getCode() {
    	// A new STMCode is built on each call; callers share no state.
    	final STMCode code = new STMCode();
    	final QName qname = fault.getFaultCodeAsQName();
    	code.codeValue = qname.getLocalPart();
    	code.namespace = qname.getNamespaceURI();
        return code;
    }

    /**
     * Returns the SOAP Fault details element.
     * As a String
     * @return the fault details, or null if the fault has no details element.
     */
    public String getDetailsAsString() {
    	return (fault.getDetail() != null) ? fault.getDetail().getTextContent() : null;
    }

    /**
     * Returns the fault serialized as pretty-printed XML.
     * @return the fault XML, or null if there is no fault node.
     */
    public String getDetailsAsXml()  {
    	// Each call builds a fresh, empty document to hold the copy.
    	Document doc = null;
    	try {
    		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    	}  catch (Exception e) {
    		// Parser configuration failures are rethrown unchecked so this getter needs no throws
    		// clause.
    		throw new RuntimeException(e);
    	}

    	// getSTSFault returns the whole fault, so the XML holds the code and reason as well as the
    	// detail.
    	final Node faultNode = getSTSFault();
        if (faultNode != null) {
            // Deep copy is required because a node can only be appended to the document that owns
            // it.
            final Node node = doc.importNode(faultNode, true);
            if (node != null) {
            	doc.appendChild(node);
            	try {
	            	final DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
	            	final DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
	            	final LSSerializer writer = impl.createLSSerializer();
	            	final LSOutput output = impl.createLSOutput();
	      	        final StringWriter sw = new StringWriter();
	      	        // Output goes to a character stream, so this sets the declared encoding rather
	      	        // than converting bytes.
	      	        output.setEncoding("UTF-8");
	      	        output.setCharacterStream(sw);
	            	writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
	            	writer.write(doc,output);
	            	return sw.toString();
            	} catch (Exception e) {
            		throw new RuntimeException(e);
            	}
            }
        }
        // Reached only if getSTSFault or importNode gives null.
        return null;
    }

    /**
     * Returns the STS Fault element.
     * @return the STS fault.
     */
    public Node getSTSFault() {
    	return fault;
    }

    /**
     * Returns the Faults reason text if one exists.
     * @return reason text, or null
     */
    public String getReasonText() {
    	try {
    		// Uses the fault's own string locale; a SOAPException is reported as null rather than
    		// rethrown.
    		return fault.getFaultReasonText(fault.getFaultStringLocale());
    	} catch (SOAPException ex) {
    		return null;
    	}
    }

    /**
     * Returns the sub code(s) hierarchy in place.
     * @return array list code, or null if no list exists.
     */
    public ArrayList<STMCode> getSubCodeHierarchy() {
    	// A null iterator gives null, but an empty one gives an empty list, so callers must handle
    	// both.
    	if (fault.getFaultSubcodes() == null) {
    		return null;
    	}
    	final ArrayList<STMCode> subCodes = new ArrayList<STMCode>();
    	// A second, fresh iterator is fetched; the one tested above is discarded unread.
    	final Iterator<QName> iterator =  fault.getFaultSubcodes();
    	QName qname= null;
    	while(iterator.hasNext()) {
    		qname = iterator.next();
        	final STMCode stmCode = new STMCode();
        	stmCode.codeValue = qname.getLocalPart();
    		stmCode.namespace = qname.getNamespaceURI();
    		subCodes.add(stmCode);
    	}
    	return subCodes;
    }


    /**
     * Simple represent of the SOAP Code associated with Fault.
     */
    public class STMCode {
    	private String namespace;
    	private String codeValue;

    	private STMCode() {
    		super();
    	}

    	public String getNamespace() {
			return namespace;
		}

		public String getValue() {
			return codeValue;
		}
    }

}
