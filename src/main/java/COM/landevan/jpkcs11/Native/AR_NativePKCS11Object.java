package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;

/**
 * Implements PKCS#11 Object API
 */
public final class AR_NativePKCS11Object extends AR_JPKCS11Object {
/**
 * Session object belongs to.
 */
protected AR_NativePKCS11Session	session;
/**
 * PKCS#11 Object ID (aka Handle)
 */
protected int						hObject;

/**
 * Constructor to be used by other AR_JPKCS11Session methods.
 * @param	session		Session object belongs to.
 * @param	hObject		PKCS#11 Object ID (aka Handle)
 */
protected AR_NativePKCS11Object(AR_NativePKCS11Session session,int hObject) {
	// The owning session is stored as given, with no null check.
	this.session = session;
	// The handle is kept as a Java int and is not checked against the token here.
	this.hObject = hObject;
}

/**
 * Destroys an object.
 */
public native void destroy() throws AR_JPKCS11Exception;

/**
 * Retrieves values of attributes pointed by objAttributes.
 * @param	objAttributes	AR_JPKCS11ObjectAttributes to read values into.
 */
public native void getAttributeValues(AR_JPKCS11ObjectAttribute objAttributes[]) throws AR_JPKCS11Exception;


/**
 * Returns the PKCS#11 object handle.
 * @return PKCS#11 object handle
 */
public int getObjectHandle() {
	// This returns the int handle as stored, without asking the token whether the object still
	// exists.
	return(hObject);
}

/**
 * Returns the session of the object.
 * @return AR_JPKCS11Session object belongs to
 */
public AR_JPKCS11Session getSession() {
	// The concrete AR_NativePKCS11Session is returned under the base AR_JPKCS11Session type. It is
	// the same reference given to the constructor.
	return(session);
}

/**
 * Returns the size of object. See details of specific implementation.
 * @return	size of object implementation details.
 */
public native int  getSize() throws AR_JPKCS11Exception;

/**
 * Sets the value of attributes.
 * @param	objAttributes	  AR_JPKCS11ObjectAttributes to set values to.
 */
public native void setAttributeValues(AR_JPKCS11ObjectAttribute objAttributes[]) throws AR_JPKCS11Exception;

};
