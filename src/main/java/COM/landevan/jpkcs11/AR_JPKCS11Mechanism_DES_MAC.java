/*
 * Native mechanism subclass adding nothing; it builds its base from type and slot with a null
 * parameter, or from type and mechanism info.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES_MAC extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DES_MAC(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DES_MAC(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
