/*
 * Wraps a PKCS#11 RSA public key object as a JCA RSAPublicKey, holding the slot, the object
 * handle, and the modulus and exponent given at creation. getModulus and getPublicExponent answer
 * from those stored values without touching the token. getEncoded builds the X.509 encoding from
 * them through the SunRsaSign key factory. GetObject probes the handle and, on a token error,
 * finds the key again on the slot by class, type and modulus. TemporaryObject decides whether
 * Cleanup, called directly or from finalize, destroys the token object.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class ARJCA_RSAPublicKey
	implements RSAPublicKey
{
	/**
	 * Used for logging and for RecoverObject when the handle has to be found again.
	 */
	private ARJCA_Context Context = new ARJCA_Context();
    private AR_JPKCS11Slot Slot;
	private AR_JPKCS11Object Object;
	/**
	 * Modulus and exponent are kept in Java so the getters and getEncoded need no token access;
	 * the modulus also drives recovery in GetObject.
	 */
	private BigInteger Modulus;
	private BigInteger Exponent;
	private boolean GeneratedInMemory;
	/**
	 * True means this wrapper owns the token object and Cleanup destroys it.
	 */
	private boolean TemporaryObject;
	private String Alias=null;
	public AR_JPKCS11Slot GetSlot()
	{
		return Slot;
	}
	
	public AR_JPKCS11Object GetObject() {

		try
		{
			// getSize serves only as a probe: any AR_JPKCS11Exception is taken to mean the handle
			// no longer works.
			Object.getSize();// lets test
			return Object;
		}
		catch (AR_JPKCS11Exception e)
		{
			Context.Log.Log("Public Key handle became invalid, trying to recover ..",1);
			AR_JPKCS11ObjectAttribute[] Template = new AR_JPKCS11ObjectAttribute[3];

			// The search template holds the public-key class, the RSA type and this key's stored
			// modulus.
			Template[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
			Template[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
			Template[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS, Modulus);
			// A found object replaces the stored handle, so later calls and Cleanup act on it;
			// when nothing matches, null is returned and the old handle is kept.
			AR_JPKCS11Object recoveredObject=Context.RecoverObject(Slot, Template);
			if (recoveredObject!=null){
			  Object=recoveredObject;
			  Context.Log.Log("Object recovered",1);
		      return Object;
			}
			else{
				Context.Log.Log("Couldn't recover the object",1);
				Context.Log.Log("Error on getting an object",1);
	            return null;
			}
		}

	}

	
/***********************************************************************************/

	public ARJCA_RSAPublicKey(AR_JPKCS11Slot theSlot, AR_JPKCS11Session theSession, AR_JPKCS11Object theObject, BigInteger theModulus, BigInteger theExponent, boolean theTempObjectFlag)
	{
		Slot = theSlot;
		Object = theObject;
		Modulus = theModulus;
		Exponent = theExponent;
		TemporaryObject = theTempObjectFlag;
	}

/***********************************************************************************/

	public BigInteger getModulus()
	{
		// Answered from the value passed to the constructor, not read from the token object.
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getModulus");
		return(Modulus);
	}

/***********************************************************************************/

	public String getAlgorithm()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getAlgorithm");
		return("RSA");
	}

/***********************************************************************************/

	public String getFormat()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getFormat");
		return("X.509");			// ITU-T X.509
	}

/***********************************************************************************/

	public byte[] getEncoded()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPublicKey","getEncoded");

		try
		{
			// encode through the SunRsaSign key factory from modulus and exponent
			RSAPublicKeySpec KeySp = new RSAPublicKeySpec(Modulus, Exponent);
			PublicKey PubKey = KeyFactory.getInstance ("RSA", "SunRsaSign").generatePublic(KeySp);
			// The key factory produces the X.509 SubjectPublicKeyInfo encoding, matching
			// getFormat. If SunRsaSign is not registered or rejects the spec, null is returned.
			return(PubKey.getEncoded());
		}

		catch (Exception e)
		{
			// Reached when the SunRsaSign provider is missing or rejects the modulus and exponent.
			Context.Log.ExceptionLog(e);
			Context.Log.Log("Error creating Sun Key Factory", 1);
		}

		return(null);
	}


/***********************************************************************************/

	public BigInteger getPublicExponent()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getPublicExponent");
		return(Exponent);
	}
/***********************************************************************************/
	public void SetAlias(String alias) {
		Alias=alias;
	}
	
	public String GetAlias() {
		return Alias;
	}
/*
  *
  * Delete the old object associated attached to the JCA object,
  * then replace it with a new object (search result).
  *
*/
    public void SetNewObjectDeleteOld(AR_JPKCS11Object newObject) {

		try {
			// The new handle is stored whether or not destroy succeeds, so the wrapper never goes
			// on holding the handle it tried to delete.
			Object.destroy();
			Object = newObject;
		} catch (AR_JPKCS11Exception e) {
			Object = newObject;
		}
	}
/***********************************************************************************/

	protected void finalize()
		throws Throwable
	{
		super.finalize();

		// super.finalize runs before Cleanup, so the token object is destroyed last.
		Cleanup();
	}

/***********************************************************************************/

	public synchronized void Cleanup()
	{
		// Only temporary objects are destroyed, and only once; after SetTempObject(false) the
		// token object outlives this wrapper. Also reached from finalize.
		if ((TemporaryObject) && (Object != null))
		{
			Context.Log.Log("DELETING THE TMP PUBLIC KEY - START", 2);
			try
			{
				Object.destroy();
				// Destroyed once: a later Cleanup, such as the finalizer's, leaves the handle alone.
				TemporaryObject = false;
				Context.Log.Log("DELETING THE PUBLIC KEY - OK",2);
			}
			catch (AR_JPKCS11Exception e)
			{
	      Context.Log.Log("ERROR ON DELETING THE PUBLIC KEY",1);
			}
		}
	}

/***********************************************************************************/

	public synchronized void SetTempObject(boolean theFlag)
	{
		// Setting false before the wrapper is dropped keeps the token object; setting true hands
		// its destruction to Cleanup.
		TemporaryObject = theFlag;
	}

/***********************************************************************************/

	public synchronized boolean GetTempObjectFlag()
	{
	    return(TemporaryObject);
	}


}
