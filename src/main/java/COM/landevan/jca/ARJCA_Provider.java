package COM.landevan.jca;

import java.security.Provider;

/**
 * The JCA provider named "ARJCA": a KeyStore of the token objects, RSA key pair generation on the
 * token, an RSA key factory and SHA1withRSA / MD5withRSA signatures.
 */
public class ARJCA_Provider extends Provider
{
	public ARJCA_Provider()
	{
		super("ARJCA", 1.0, "ARJCA provider: PKCS#11 token KeyStore, RSA keys, SHA1withRSA and MD5withRSA");

		put("KeyStore.ARJCA", "COM.landevan.jca.ARJCA_KeyStore");
		put("KeyPairGenerator.RSA", "COM.landevan.jca.ARJCA_KeyPairGenerator");
		put("KeyFactory.RSA", "COM.landevan.jca.ARJCA_KeyFactory");
		put("Signature.SHA1withRSA", "COM.landevan.jca.ARJCA_SignatureRSASHA1");
		put("Signature.MD5withRSA", "COM.landevan.jca.ARJCA_SignatureRSAMD5");
	}
}
