package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Info;
import COM.landevan.jpkcs11.AR_JPKCS11Mutex;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11Provider;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.AR_JPKCS11SlotEvent;

/**
 * PKCS#11 DLL.
 * <P>The loadPKCS11Library()-method loads into the running Java VM the PKCS#11
 * DLL specified as parameter.
 */
public final class AR_NativePKCS11 extends AR_JPKCS11 {
/**
 * If <B>true</B> we have been through this constructor once and have not
 * finalized the class since (by calling finalize()). Whether the constructor
 * may run is controlled by the flag "wasEntered" in AR_JPKCS11.
 */
protected static boolean already=false;

/**
 * Loads the native library; if it cannot, the error reaches whoever first uses this class.
 */
static {
	// The library name is mapped to the platform's file name, so "ar_jpk11" becomes ar_jpk11.dll
	// on Windows and libar_jpk11.so on Unix. Every native method in this package depends on this
	// load.
	try {
		System.loadLibrary("ar_jpk11");
	} catch (SecurityException ErrText) {
		// Either failure is thrown on, so the class never finishes initializing without its
		// native library and the caller gets the error to handle.
		throw ErrText;
	} catch (UnsatisfiedLinkError ErrText) {
		throw ErrText;
	}
}

/**
 * All PKCS#11 operations are performed through this constructor.
 * @param	libraryName  	PKCS#11 DLL to use.
 * @param	mutex				Mutex passed to the PKCS#11 library.
 * @param	flags				Initialization flags passed to the PKCS#11 library.
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public AR_NativePKCS11(String libraryName,AR_JPKCS11Mutex mutex,Integer flags) throws AR_JPKCS11Exception {
	// AR_JPKCS11.wasEntered decides whether construction may go on. When it is false the object is
	// refused with an AR_JPKCS11Exception and no native call is made.
	if (AR_JPKCS11.wasEntered) {
		// A null flags throws NullPointerException here, before the library is loaded, because
		// the Integer is unboxed to the int that loadPKCS11Library expects.
		try {
			// Force static members.
			//
			AR_NativePKCS11.initIDs();
			// Load PKCS#11 DLL into memory.
			//
			AR_NativePKCS11.loadPKCS11Library(libraryName,mutex,flags);
			// already becomes true only after both initIDs() and loadPKCS11Library() have
			// returned, so if either throws, it stays false.
			already=true;
			// All set.
			//
		} catch (AR_JPKCS11Exception ErrText) {
			// The native exception is passed on unchanged, and already keeps its previous value.
			throw ErrText;
		}
	} else {
		// already is shared by the class: ALREADY_INITIALIZED when the library is loaded, else
		// NOT_INITIALIZED.
		if (!already)
			throw new AR_JPKCS11Exception(AR_JPKCS11Exception.AR_JPKCS11_EXC_CRYPTOKI_NOT_INITIALIZED);
		else
			throw new AR_JPKCS11Exception(AR_JPKCS11Exception.AR_JPKCS11_EXC_CRYPTOKI_ALREADY_INITIALIZED);
	}
}

/**
 * Need to resolve the java.lang.Class being.
 */
protected static native void initIDs() throws AR_JPKCS11Exception;

/**
 * Force load the specified library.
 * @param libraryName	PKCS#11 DLL. 
 * @param mutex			Mutex passed to the PKCS#11 library.
 * @param flags			Initialization flags passed to the PKCS#11 library.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
protected static native void loadPKCS11Library(String libraryName,AR_JPKCS11Mutex mutex,int flags)  throws AR_JPKCS11Exception;

/**
 * Binds a PKCS#11 DLL to an unassigned slot.
 * @param	libraryName  PKCS#11 DLL to use.
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Slot bind(String libraryName) throws AR_JPKCS11Exception;

/**
 * Finalizes the PKCS#11 DLL.
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public void finalize() throws AR_JPKCS11Exception {
	// This overrides Object.finalize(). If the garbage collector calls it, any AR_JPKCS11Exception
	// thrown here is ignored. Only a direct call lets the caller see the failure.
	// Only the instance that getInstance handed out holds the library. Another one, such as an
	// object whose construction was refused, or one already finalized, leaves it alone and
	// reports that it holds no initialized library.
	if (AR_JPKCS11.pkcs11 != this)
		throw new AR_JPKCS11Exception(AR_JPKCS11Exception.AR_JPKCS11_EXC_CRYPTOKI_NOT_INITIALIZED);
	try {
		// The native side is finalized first. If it throws, the shared AR_JPKCS11.pkcs11 reference
		// and already are both left unchanged.
		nativeFinalize();
		// This clears the static reference held in AR_JPKCS11, not a field of this object, so
		// every user of that reference sees null afterwards.
		AR_JPKCS11.pkcs11 = null;
		// Resetting already marks this object as finalized. It is set only after nativeFinalize()
		// has returned normally.
		already = false;
	} catch (AR_JPKCS11Exception ErrText) {
		throw ErrText;
	}
}

/**
 * Finalizes the PKCS#11 DLL.
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
protected native void nativeFinalize() throws AR_JPKCS11Exception;

/**
 * Returns library info.
 * @return				PKCS#11 Library info
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Info getInfo() throws AR_JPKCS11Exception;

/**
 * Returns the slots in the system associated to this library.
 * @param	tokenPresent     <B>true</B> if token should be present in
 *                             slot, <B>false</B> anytime.
 * @return					Slots associated to PKCS#11 if any
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Slot[] getSlotList(boolean tokenPresent) throws AR_JPKCS11Exception;

/**
 * Wait for slot events.
 * @param	blocking			True if block waiting for token (slot) event,
 *                         False if don't block.
 * @return	AR_JPKCS11Slot    Slot where event occurred.
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Slot waitForSlotEvent(boolean blocking) throws AR_JPKCS11Exception;

/**
 * Returns providers offered by this PKCS#11 library.
 * @return	Array of providers offered by this PKCS#11.
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native AR_JPKCS11Provider[] getProviderList() throws AR_JPKCS11Exception;

/**
 * Implements PKCS#11 specific operations.
 * @param	command				Command to pass to the PKCS#11 library
 * @param	provider				AR_JPKCS11Provider object associated to call
 * @param	slot					AR_JPKCS11Slot object associated to call
 * @param	session				AR_JPKCS11Session object associated to call
 * @param	objects[]			Objects that may be needed for command
 * @param	data				Data to pass to the PKCS#11 library
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native void passToProvider(String command,AR_JPKCS11Provider provider,AR_JPKCS11Slot slot,AR_JPKCS11Session session,AR_JPKCS11Object objects[],byte data[]) throws AR_JPKCS11Exception;


/**
 * Removes a PKCS#11 DLL binding to a slot if any.
 * @exception	AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native void unbind(AR_JPKCS11Slot slot) throws AR_JPKCS11Exception;

/**
 * Wait for slot events the extended way.
 * @param	slotEvents        Slot events to wait for.
 * @param	blocking				Blocking flag.
 * @param timeout				If non-blocking, event timeout.
 * @exception AR_JPKCS11Exception	If a PKCS#11 error occurred
 */
public native void waitForSlotEventExt(AR_JPKCS11SlotEvent slotEvents[],boolean blocking,int timeout) throws AR_JPKCS11Exception;

};
