/*
 * Wraps a PKCS#11 RSA private key object as a JCA RSAPrivateKey, keeping the slot, the object
 * handle and the modulus. GetObject checks the handle before handing it out; if the token reports
 * an error, it looks the key up again on the slot by class, type and modulus. No encoding is
 * offered, and the private exponent is fetched through the ARJCA key factory. The TemporaryObject
 * flag decides whether Cleanup, called directly or from finalize, destroys the token object, and
 * SetPublic links the matching public wrapper.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

/**
	An RSA private key.
	This class implements the RSAPrivateKey interface and wraps up the
	equivalent PKCS#11 private key object.
*/


public class ARJCA_RSAPrivateKey
	implements RSAPrivateKey
{
	/**
	 * Used for logging and for RecoverObject when the handle has to be found again.
	 */
	private ARJCA_Context Context = new ARJCA_Context();
    private AR_JPKCS11Slot Slot;
	/**
	 * Current token handle; GetObject and SetNewObjectDeleteOld may replace it.
	 */
	private AR_JPKCS11Object Object;
	/**
	 * Fixed at construction and the only value that lets GetObject find the key again, so it must
	 * match the token object's modulus.
	 */
	private BigInteger Modulus;
	/**
	 * True means this wrapper owns the token object and Cleanup destroys it.
	 */
	private boolean TemporaryObject;
	private ARJCA_RSAPublicKey MyPublic;
	/**
	 * Free-form name set and read only through SetAlias and GetAlias.
	 */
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
			Context.Log.Log("Private Key handle became invalid, trying to recover ..",1);
			// The search template holds the private-key class, the RSA type and this key's
			// modulus.
			AR_JPKCS11ObjectAttribute[] Template = new AR_JPKCS11ObjectAttribute[3];

			Template[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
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

	public ARJCA_RSAPrivateKey(AR_JPKCS11Slot theSlot, AR_JPKCS11Session theSession, AR_JPKCS11Object theObject, BigInteger theModulus, boolean theTempObjectFlag)
	{
		Slot = theSlot;
		Object = theObject;
		Modulus = theModulus;
		TemporaryObject = theTempObjectFlag;
		MyPublic = null;
	}

/***********************************************************************************/

	public BigInteger getModulus()
	{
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
		return(null);			// no format for private keys
	}

/***********************************************************************************/

	public byte[] getEncoded()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getEncoded not possible, returning Key ID");
		// No encoding is available, so callers of getEncoded always receive null.
		return(null);
	}


/***********************************************************************************/

 	public BigInteger getPrivateExponent()
	{
		ARJCA_Context.Log.LogFuncStart("ARJCA_RSAPrivateKey","getPrivateExponent");

		try
		{
		Context.Log.Log("Trying to extract private exponent using the AR key factory..",1);
		// This needs a provider registered under the name ARJCA whose RSA key factory can turn
		// this key into an RSAPrivateKeySpec; any failure, including a missing provider, is logged
		// and null is returned.
		KeyFactory kf = KeyFactory.getInstance("RSA","ARJCA");
		RSAPrivateKeySpec keySpec=kf.getKeySpec(this, RSAPrivateKeySpec.class);
		return keySpec.getPrivateExponent();
		}
		catch (Exception e)
		{
			Context.Log.ExceptionLog(e);
		}
		return(null);
	}


	public void SetAlias(String alias) {
		Alias=alias;
	}
	
	public String GetAlias() {
		return Alias;
	}

/***********************************************************************************/

	public void SetPublic(ARJCA_RSAPublicKey aPublic)
	{
		MyPublic = aPublic;
	}

/***********************************************************************************/

	public ARJCA_RSAPublicKey GetPublic()
	{
		return(MyPublic);
	}

/***********************************************************************************/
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
			Context.Log.Log("DELETING THE TMP PRIVATE KEY - START", 2);
			try
			{
				Object.destroy();
				// Destroyed once: a later Cleanup, such as the finalizer's, leaves the handle alone.
				TemporaryObject = false;
				Context.Log.Log("DELETING THE PRIVATE KEY - OK",2);
			}
			catch (AR_JPKCS11Exception e)
			{
	      Context.Log.Log("ERROR ON DELETING THE PRIVATE KEY",1);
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

/***********************************************************************************/

};
