/*
 * Native mechanism subclass with no fields of its own; the slot constructor passes null rather
 * than param to the superclass, and the other forwards mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_AES_MAC extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_AES_MAC(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_AES_MAC(int type, AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
