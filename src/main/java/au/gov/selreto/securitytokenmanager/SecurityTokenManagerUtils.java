package au.gov.selreto.securitytokenmanager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;

/**
 * This class contains static methods used to manage serialisation and
 * deseralisation of {@link SecurityToken SecurityTokens}.
 * 
 * <p>
 * Tokens are serialised to a file using Base64 encoding so they can be shared
 * across JVM instances.
 * 
 * Use the properties file to set au.gov.selreto.securitytokenmanager.serialisetoken and optionally set 
 * au.gov.selreto.securitytokenmanager.serialisetoken.filename.
 * 
 */
public class SecurityTokenManagerUtils {
    /** The name of the file containing the base 64 encoded security token 
     * when serialised. Note it is set in the home directory.*/
    protected static final String DEFAULT_TOKEN_FILE_NAME = System.getProperty("user.home") +
    					System.getProperty("file.separator") + ".token";
    
    /**
     *  Serialises the supplied token to the supplied file.
     * 
     * @param token
     *            the token to be serialised.
     * @param file
     *            the file the token is serialised to.
     * @throws IOException
     *             is thrown if there are issues writing to a file.
     */
    public static void serialiseToken(SecurityToken token, File file) throws IOException {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	ObjectOutputStream os = new ObjectOutputStream(bos);
	os.writeObject(token);
	os.close();

	try (FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream buf = new BufferedOutputStream(fos)) {
	    // The file holds Base64 text of the Java serialised form, not the raw bytes. The file is
	    // overwritten, not appended to.
	    buf.write(Base64.encodeBase64(bos.toByteArray()));
	}
	bos.close();
    }

    /**
     *  Serialises the supplied token in the default file.
     * 
     * @param token
     *            the token to be serialised.
     * @throws IOException
     *             is thrown if there are issues writing to a file .
     */
    public static void serialiseToken(SecurityToken token) throws IOException {
        serialiseToken(token, new File(DEFAULT_TOKEN_FILE_NAME));
	}

    /**
     *  Serialises the supplied token to the supplied file name.
     * 
     * @param token
     *            the token to be serialised.
     * @param filename
     *            the filename of the serialised file.
     * @throws IOException
     *             is thrown if there are issues writing to a file.
     */
    public static void serialiseToken(SecurityToken token, String filename) throws IOException {
        serialiseToken(token, new File(filename));
	}
    
    /**
     *  Reads the supplied file as a serialised {@link SecurityToken}.
     * 
     * @param file the file containing the serialised token.
     * @return SecurityToken as read by the file .
     * @throws IOException
     *             is thrown if there are issues reading from a file.
     * @throws ClassNotFoundException
     *             is thrown if the SecurityToken class could not be found.
     */
    public static SecurityToken readSerialisedToken(File file) throws IOException, ClassNotFoundException {
        // File size is cast to int, so the file is assumed to be under 2 GB. A single read call is
        // assumed to fill the whole buffer.
        byte[] fileContent = new byte[(int)file.length()];
		try (FileInputStream fis = new FileInputStream(file)) {
		    fis.read(fileContent);
		}
		byte[] decode = Base64.decodeBase64(fileContent);
		ByteArrayInputStream bis = new ByteArrayInputStream(decode);
		// Restricts deserialisation to primitives, java.lang, java.util, this package, and the
		// packages of DOM Node implementations.
		ObjectInputStream oi = new ObjectInputStream(bis) {
		    private final Set<String> nodePackages = new HashSet<String>();

		    @Override
		    protected Class<?> resolveClass(ObjectStreamClass desc)
			    throws IOException, ClassNotFoundException {
			Class<?> cl = super.resolveClass(desc);
			Class<?> type = cl;
			// Array types are checked by their element type; for example, String[][] is judged as
			// String.
			while (type.isArray()) {
			    type = type.getComponentType();
			}
			if (type.isPrimitive()) {
			    return cl;
			}
			String pkg = packageOf(type);
			if (Node.class.isAssignableFrom(type)) {
			    // The package of a Node implementation is recorded when that class is first seen.
			    // Later helper classes from the same DOM package are then accepted, which relies
			    // on a Node class appearing in the stream before its helpers.
			    nodePackages.add(pkg);
			} else if (!pkg.equals("java.lang") && !pkg.equals("java.util")
				&& !pkg.equals(packageOf(SecurityToken.class))
				&& !nodePackages.contains(pkg)) {
			    throw new InvalidClassException(desc.getName(),
				    "Unexpected class in serialised token");
			}
			return cl;
		    }
		};
		// Throws ClassCastException if the stream's top object is some other allowed type.
		SecurityToken token = (SecurityToken) oi.readObject();

		oi.close();
		return token;
	}
	
    /**
     *  Reads the default file as a serialised {@link SecurityToken}.
     * 
     * @return SecurityToken as read by the file .
     * @throws IOException is thrown if there are issues reading from a file.
     * @throws ClassNotFoundException is thrown if the SecurityToken class could not 
     * be found.
     */
    public static SecurityToken readSerialisedToken() throws IOException, ClassNotFoundException {

        return readSerialisedToken(new File(DEFAULT_TOKEN_FILE_NAME));
	}

    private static String packageOf(Class<?> c) {
	String name = c.getName();
	int i = name.lastIndexOf('.');
	// Classes in the default package give an empty string, which matches none of the allowed
	// packages unless a Node class there was seen first.
	return (i < 0) ? "" : name.substring(0, i);
    }
    
    
    /**
     *  Reads the supplied file as a serialised {@link SecurityToken}.
     * 
     * @param filename The name of the file to be read.
     * @return SecurityToken as read by the file .
     * @throws IOException is thrown if there are issues reading from a file.
     * @throws ClassNotFoundException is thrown if the SecurityToken class could not 
     * be found.
     */
    public static SecurityToken readSerialisedToken(String filename) throws FileNotFoundException, IOException, ClassNotFoundException {
    	
        return readSerialisedToken(new File(filename));
	}
}
