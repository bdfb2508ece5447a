/*
 * Generates RSA key pairs on a PKCS#11 token for the JCA KeyPairGenerator API. The constructor
 * takes the key size and public exponent from the context defaults. Either initialize overload may
 * then replace the size, which must be 512 to 4096 bits, and the spec overload also replaces the
 * exponent. generateKeyPair picks a slot, gets its session and logs in, then builds public and
 * private attribute templates from the current settings and asks the session to generate. It logs
 * out and wraps the two token objects in ARJCA_RSAPublicKey and ARJCA_RSAPrivateKey, flagged
 * temporary so their Cleanup destroys them, and links the private wrapper to its public half.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class ARJCA_KeyPairGenerator
	extends KeyPairGeneratorSpi
{
	/**
	 * Per-instance context used for slot choice, sessions, login, logout and the garbage thread;
	 * logging goes through the static ARJCA_Context.Log instead.
	 */
	private ARJCA_Context Context = new ARJCA_Context();
	/**
	 * Modulus length in bits for the next generateKeyPair; after the constructor's default it
	 * changes only through the range-checked initialize overloads.
	 */
	private int KeySize;
	/**
	 * Public exponent placed in the public template; only the spec overload of initialize changes
	 * it after construction.
	 */
	BigInteger PubExp;
	
	/**
	 * Inclusive bounds: 512 and 4096 are accepted, while 511 or 4097 are rejected by both
	 * initialize overloads.
	 */
	static final int MIN_RSA_KEYS_SIZE = 512;
	static final int MAX_RSA_KEYS_SIZE = 4096;

/***********************************************************************************/

	public ARJCA_KeyPairGenerator()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_KeyPairGenerator","Constructor");
		KeySize = Context.GetDefaultRSAKeySize();
		PubExp = new BigInteger(Context.GetExponent());
	}

/***********************************************************************************/

	protected void finalize()
		throws Throwable
	{
		super.finalize();
	}

/***********************************************************************************/

	/**
		Generates a pair of keys
	*/
	public KeyPair generateKeyPair()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_KeyPairGenerator","generateKeyPair");
		AR_JPKCS11Slot JTokenSlot;
		
		// A failure before the generation is reported by returning null; a failure of the
		// generation itself throws ProviderException.
		if ((JTokenSlot = Context.ChooseSlotFromList()) == null)
		{	
		    ARJCA_Context.Log.Log("generateKeyPair : ERROR on GetCurrentSlot", 1);
		    return(null);
		}

/* get the session for this slot */
		AR_JPKCS11Session JTokenSession;
		// The session belongs to the chosen slot and is later passed to both key wrappers along
		// with the slot.
		if ((JTokenSession = Context.GetSessionForSlot(JTokenSlot)) == null)
		{	ARJCA_Context.Log.Log("generateKeyPair : ERROR on GetSessionForSlot", 1);
			return(null);
		}

/* log on to the token for the generate key stuff */
		if (!Context.Login(JTokenSession,null))
		{	ARJCA_Context.Log.Log("generateKeyPair : ERROR on Login", 1);
			return(null);
		}

/* create the algorithm mechanism object */
		AR_NativePKCS11Mechanism AlgorithmMechanism =
							new AR_NativePKCS11Mechanism(AR_JPKCS11Mechanism.AR_JPKCS11_MECH_RSA_PKCS_KEY_PAIR_GEN,
                       (AR_NativePKCS11Slot) JTokenSlot, null); 

		// The mechanism above takes the slot cast to AR_NativePKCS11Slot, so the chosen slot must
		// be of that type; both templates hold exactly eight attributes, and indices 0 to 7 are
		// each filled below.
		AR_JPKCS11ObjectAttribute[] PublicTemplate = new AR_JPKCS11ObjectAttribute[8];
		AR_JPKCS11ObjectAttribute[] PrivateTemplate = new AR_JPKCS11ObjectAttribute[8];
		// Both halves get the same ID attribute built from this fixed text, so every pair this
		// class makes carries the same ID; the wrappers later find their objects again by modulus,
		// not by this ID.
		Byte Label[] = Context.byteArrayToByteArray("JCA TEMP OBJECT".getBytes());

		PublicTemplate[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
		PublicTemplate[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
		// Size and exponent come from KeySize and PubExp as last set; for example, after
		// initialize(2048, r) a 2048-bit modulus is requested with the exponent left unchanged.
		PublicTemplate[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS_BITS, new Integer(KeySize));
		PublicTemplate[3] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT, PubExp);
		PublicTemplate[4] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN, new Boolean(false)); // memory object
		PublicTemplate[5] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ENCRYPT, new Boolean(true));
		PublicTemplate[6] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VERIFY, new Boolean(true));
		PublicTemplate[7] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID, Label);

		// Private half: a non-token object like the public one, extractable and not sensitive,
		// usable for decrypt and sign, while the public half allows encrypt and verify.
		PrivateTemplate[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
		PrivateTemplate[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
		PrivateTemplate[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN, new Boolean(false)); // memory object
		PrivateTemplate[3] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_EXTRACTABLE,  new Boolean(true));
		PrivateTemplate[4] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SENSITIVE, new Boolean(false));
		PrivateTemplate[5] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_DECRYPT, new Boolean(true));
		PrivateTemplate[6] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SIGN, new Boolean(true));
		PrivateTemplate[7] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID, Label);

		try
		{

/* run the garbage collection thread */
			Context.RunGarbageThread();

/* create the key pair */
            AR_JPKCS11Object JKeyPair[];
			// The result is read with index 0 as the public key and index 1 as the private key,
			// matching the order of the two templates passed here.
			JKeyPair =	JTokenSession.generateKeyPair(AlgorithmMechanism,
										PublicTemplate, PrivateTemplate);

			
/* free the session's login */
			Context.Logout(JTokenSession);

			// Both read from the public key.
			BigInteger PublicModulus = (BigInteger)JKeyPair[0].getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS);
			BigInteger PublicExponent = (BigInteger)JKeyPair[0].getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT);

			// Both wrappers are flagged temporary by the last argument, so their Cleanup, whether
			// called directly or from finalize, destroys the generated token objects; a caller
			// that keeps a key must clear the flag with SetTempObject(false).
			ARJCA_RSAPublicKey PublicObject = new ARJCA_RSAPublicKey(JTokenSlot, JTokenSession, JKeyPair[0], PublicModulus, PublicExponent, true);
			// The private wrapper receives only the modulus, which its GetObject uses to find the
			// object again if the handle fails.
			ARJCA_RSAPrivateKey PrivateObject = new ARJCA_RSAPrivateKey(JTokenSlot, JTokenSession, JKeyPair[1], PublicModulus, true);
			// Links the private key to its public half so GetPublic can return it.
			PrivateObject.SetPublic(PublicObject);

			KeyPair ReturnKeyPair = new KeyPair(PublicObject, PrivateObject);
			
    		ARJCA_Context.Log.Log("generateKeyPair OK",1);
	 		return(ReturnKeyPair);
		}

		catch (Exception e)
		{
			// Any exception from the garbage thread through wrapping lands here; logout runs here
			// even if the Logout after generation already ran, and the ProviderException below
			// then reports the failure.
			ARJCA_Context.Log.ExceptionLog(e);
			Context.Logout(JTokenSession);
		}

		ARJCA_Context.Log.Log("generateKeyPair exiting with ERROR",1);
		throw new ProviderException("generateKeyPair failed on the token");


	}
/***********************************************************************************/

	/**
		set up to generate a parameterised keypair
	*/
	public void initialize(AlgorithmParameterSpec algParams, SecureRandom theRand)
		throws InvalidAlgorithmParameterException
	{
    	// Context.Initialize runs first on every call, even when the parameters are then rejected.
    	Context.Initialize();

		ARJCA_Context.Log.LogFuncStart("ARJCA_KeyPairGenerator","initialize 1");

/* we only handle RSA keys */
		if (algParams instanceof RSAKeyGenParameterSpec)
		{
			int keysize = ((RSAKeyGenParameterSpec)algParams).getKeysize();
		    // The size is checked before any field changes, so a rejected spec leaves KeySize and
		    // PubExp as they were; a bad size throws the unchecked InvalidParameterException,
		    // while a spec of another type gets the declared InvalidAlgorithmParameterException.
		    if ((keysize < MIN_RSA_KEYS_SIZE) || (keysize > MAX_RSA_KEYS_SIZE))
				throw new InvalidParameterException("Key Size BAD");
			KeySize = keysize;
			// The exponent is taken from the spec as given, for example RSAKeyGenParameterSpec.F4,
			// which is 65537.
			PubExp = ((RSAKeyGenParameterSpec)algParams).getPublicExponent();
		}
		else
			throw new InvalidAlgorithmParameterException("Not RSAKeyGenParameterSpec");
	}

/***********************************************************************************/

	/**
		set up to generate a parameterised keypair
	*/
	public void initialize(int keysize, SecureRandom theRand)
		throws InvalidParameterException
	{
    	Context.Initialize();

		ARJCA_Context.Log.LogFuncStart("ARJCA_KeyPairGenerator","initialize 2");
    	ARJCA_Context.Log.Log("keysize is " + keysize,1);

	 // Same inclusive range as the spec overload: 1024 is stored, 256 throws; PubExp stays at the
	 // constructor default or whatever the last spec-based initialize set.
	 if ((keysize < MIN_RSA_KEYS_SIZE) || (keysize > MAX_RSA_KEYS_SIZE))
			throw new InvalidParameterException("Key Size BAD");
		KeySize = keysize;
	}


}
