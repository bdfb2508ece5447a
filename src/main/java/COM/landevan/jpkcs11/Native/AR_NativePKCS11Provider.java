package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Info;
import COM.landevan.jpkcs11.AR_JPKCS11Provider;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

/**
 * Implements PKCS#11 Provider API.
 */
public final class AR_NativePKCS11Provider extends AR_JPKCS11Provider {
/**
 * AR_NativePKCS11 object the provider belongs to.
 */
protected AR_NativePKCS11	pkcs11;
/**
 * PKCS#11 AR_SSP_ID
 */
protected int				providerID;
/**
 * PKCS#11 AR_SPK_TYPE
 */
protected int				providerType;

/**
 * Constructor.
 * @param	pkcs11			Current AR_NativePKCS11 object.
 * @param	providerID    PKCS#11 AR_SSP_ID
 * @param	providerType	PKCS#11 AR_SPK_TYPE
 */
protected AR_NativePKCS11Provider(AR_NativePKCS11 pkcs11,int providerID,int providerType) {
	// The owning AR_NativePKCS11 instance is stored as given, and getPKCS11() returns this same
	// reference.
	this.pkcs11 = pkcs11;
	// providerID is stored but has no public getter in this class.
	this.providerID = providerID;
	// The type is stored as given and returned unchanged by getProviderType().
	this.providerType = providerType;
}

/**
 * Returns provider information.
 * @return					provider information
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Info getInfo() throws AR_JPKCS11Exception;

/**
 * Returns PKCS#11 instance Provider is associated to
 * @return PKCS#11 instance
 */
public AR_JPKCS11 getPKCS11() {
	// The concrete AR_NativePKCS11 is returned under its AR_JPKCS11 base type, with no copy made.
	return(pkcs11);
}

/**
 * Returns Provider type as PKCS#11 AR_SPK_TYPE
 * @return Provider type
 */
public int getProviderType() {
	// This returns the AR_SPK_TYPE value fixed at construction. No native call is made.
	return(providerType);
}

/**
 * Returns the slots for this provider.
 * @return					Slots associated to PKCS#11 if any
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Slot[] getSlots() throws AR_JPKCS11Exception;

};
