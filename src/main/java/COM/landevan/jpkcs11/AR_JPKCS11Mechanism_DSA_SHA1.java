/*
 * Native mechanism subclass with no state of its own; the slot constructor hands the superclass
 * null instead of param.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DSA_SHA1 extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DSA_SHA1(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DSA_SHA1(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
