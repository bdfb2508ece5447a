/*
 * Native mechanism subclass with no added state; its slot constructor passes null for param, and
 * its other constructor forwards mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DSA extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DSA(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DSA(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
