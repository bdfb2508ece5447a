/*
 * Native mechanism subclass with no state of its own; the slot constructor hands null to the
 * superclass whatever param holds.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES2_KEY_GEN extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DES2_KEY_GEN(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DES2_KEY_GEN(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
