import au.gov.selreto.securitytokenmanager.SecurityToken;
import au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Gets a token twice for the same appliesTo and claims, and prints it both times: the second
 * comes from the cache.
 * <p>
 * Usage: GetToken KEYSTORE.p12 PASSWORD APPLIES_TO [CLAIMS]
 */
public class GetToken {

    /**
     * Arguments: key store path, its password, the appliesTo address, and optional claims.
     */
    public static void main(String[] args) throws Exception {
	char[] password = args[1].toCharArray();
	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	try (FileInputStream in = new FileInputStream(args[0])) {
	    keyStore.load(in, password);
	}
	// Only the first alias is used. An empty store makes nextElement throw NoSuchElementException.
	String alias = keyStore.aliases().nextElement();
	// The key entry is read with the store password, so both must be the same.
	PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
	Certificate[] chain = keyStore.getCertificateChain(alias);
	String claims = (args.length > 3) ? args[3] : null;

	SecurityTokenManagerClient client = new SecurityTokenManagerClient();
	SecurityToken token = client.getSecurityIdentityToken(args[2], claims, key, chain);
	System.out.println(token);
	System.out.println("Proof token: " + (token.getProofTokenAsBytes().length * 8) + " bits");
	SecurityToken again = client.getSecurityIdentityToken(args[2], claims, key, chain);
	// Identity check: true only when the client returned the cached object itself.
	System.out.println("Again, from the cache: " + (again == token));
	System.out.println(again);
    }
}
