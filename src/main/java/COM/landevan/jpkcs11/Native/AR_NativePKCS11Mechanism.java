package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11MechanismInfo;

/**
 * Version for C-Object PKCS#11 Mechanisms.
 */
public class AR_NativePKCS11Mechanism extends AR_JPKCS11Mechanism {
/**
 * Version for C-Object JPKCS#11.
 * @param	mech			PKCS#11 CK_MECHANISM_TYPE value
 * @param	minfo		mechanism information
 */
public AR_NativePKCS11Mechanism(int mech,AR_JPKCS11MechanismInfo minfo) {
	// The mechanism type and its info are passed straight to the base class, and getInfo() returns
	// this stored info when IsNew_Ar_jpk11 is false.
	super(mech,minfo);
}

/**
 * Creates a new mechanism.
 * @param	mech			PKCS#11 CK_MECHANISM_TYPE value
 * @param	slotID		Slot ID in the PKCS#11 slot table
 * @param	parameter	optional parameter for the mechanism
 */
public AR_NativePKCS11Mechanism(int mech,int slotID,byte[] parameter) {
    // No check is made here on slotID or parameter, and a null parameter is passed through as is.
    super(mech,slotID,parameter);
}

/**
 * New mechanism for C-Object PKCS#11 versions.
 * @param	mech			PKCS#11 CK_MECHANISM_TYPE value
 * @param	slot	   	AR_NativePKCS11Slot whose slot ID is passed on
 * @param	parameter	optional parameter for the mechanism
 */
public AR_NativePKCS11Mechanism(int mech,AR_NativePKCS11Slot slot,byte[] parameter) {
	// slot must not be null, or a NullPointerException is thrown before the base constructor runs.
	// Its slot ID goes into the same int argument that the slotID overload above fills.
	super(mech,slot.getPKCS11SlotID(),parameter);
}

/**
 * Returns mechanism information. If IsNew_Ar_jpk11 is set this
 * calls the native getInfo_Ex(), otherwise it returns the
 * stored info.
 * @return mechanism information.
 */
public AR_JPKCS11MechanismInfo getInfo() throws AR_JPKCS11Exception {
   // When IsNew_Ar_jpk11 is set, every call goes to the native getInfo_Ex() and may throw.
   // Otherwise the info held by the base class is returned without any native call.
   if (IsNew_Ar_jpk11)
      return(getInfo_Ex());
   else
      return(info);
}

/**
 * Returns the mechanism information in version 2.x of the JPKCS#11
 * library.
 */
public native AR_JPKCS11MechanismInfo getInfo_Ex() throws AR_JPKCS11Exception;
};
