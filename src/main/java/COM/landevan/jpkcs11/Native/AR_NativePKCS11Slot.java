package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Notifyable;
import COM.landevan.jpkcs11.AR_JPKCS11Provider;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.AR_JPKCS11SlotInfo;
import COM.landevan.jpkcs11.AR_JPKCS11TokenInfo;

/**
 * Loaded from AR_NativePKCS11.getSlotList().
 * <P>Implements PKCS#11 Slot API.
 */
public final class AR_NativePKCS11Slot extends AR_JPKCS11Slot {
/**
 * AR_NativePKCS11 object where Slot belongs to (constructor initialized).
 */
protected AR_NativePKCS11	pkcs11;
/**
 * Slot ID in PKCS#11 internal table (constructor initialized).
 */
protected int						slotID;

/**
 * Constructor used from AR_NativePKCS11.getSlotList().
 * @param	pkcs11		AR_NativePKCS11 object we belong too.
 * @param	slotID		Slot ID for PKCS#11 slot table.
 */
protected AR_NativePKCS11Slot(AR_NativePKCS11 pkcs11,int slotID) {
	// The owning AR_NativePKCS11 instance is stored as given, and getPKCS11() returns this same
	// reference.
	this.pkcs11 = pkcs11;
	// slotID is used as given, with no range check against the slot table.
	this.slotID = slotID;
}

/**
 * Closes all sessions of slot
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void closeAllSessions() throws AR_JPKCS11Exception;


/**
 * Returns slot info.
 * @return					Slot information
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11SlotInfo getInfo() throws AR_JPKCS11Exception;

/**
 * Returns the mechanisms the token in slot is able to provide.
 * @return Array of mechanisms token is able to provide.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Mechanism[] getMechanismList() throws AR_JPKCS11Exception;

/**
 * Returns a slot message to be used for a slot.
 * @return					Message
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native String getMessage(int type) throws AR_JPKCS11Exception;

/**
 * Returns PKCS#11 instance
 * @return PKCS#11 instance
 */
public AR_JPKCS11 getPKCS11() {
	// The concrete AR_NativePKCS11 is returned under its AR_JPKCS11 base type, and no native call
	// is made.
	return(pkcs11);
}

/**
 * Returns slot ID of PKCS#11 table.
 * @return Slot ID
 */
public int getPKCS11SlotID() {
	// AR_NativePKCS11Mechanism's slot constructor reads this value to pass the slot ID to its base
	// class.
	return(slotID);
}

/**
 * Get a password.
 * @param reason	Reason for the request.
 * @param buffSize	Size of the password buffer.
 * @param idStart	First message id to use.
 * @param retries	Number of retries.
 * @return Password data.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native String[] getPassword(int reason,int buffSize,int idStart,int retries) throws AR_JPKCS11Exception;

/**
 * Get Slot Provider.
 * @return AR_JPKCS11Slot provider.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Provider getSlotProvider(int providerType) throws AR_JPKCS11Exception;

/**
 * Returns token info from slot.
 * @return					Token information
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11TokenInfo getTokenInfo() throws AR_JPKCS11Exception;

/**
 * Initializes a token.
 * @param soPIN			Security Officer PIN.
 * @param label			Label for token.
 */
public native void initToken(String soPIN,String label) throws AR_JPKCS11Exception;

/**
 * Opens a session on slot.
 * @param	flags              AR_PKCS11_CKF_SERIAL_SESSION and others or together.
 * @param	notifyable		    Callback-capable objects or null.
 * @param	applicationData    AR_Application specific data to be passed to callback.
 * @return                      AR_JPKCS11Session opened.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Session openSession(int flags,AR_JPKCS11Notifyable notifyable,Object applicationData) throws AR_JPKCS11Exception;

/**
 * Sets a slot message.
 * @param type    Message type
 * @param message Message to set
 */
public native void setMessage(int type,String message) throws AR_JPKCS11Exception;

/**
 * Wait for slot event.
 * @param	blocking		    True if block waiting for token (slot) event,
 *                      	False if don't block.
 * @param timeout			If non-blocking, event timeout.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void waitForSlotEvent(boolean blocking,int timeout) throws AR_JPKCS11Exception;

};
