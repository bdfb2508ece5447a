/*
 * Native mechanism subclass with no fields of its own; the slot constructor substitutes null for
 * param, and the info constructor forwards mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_MD5_KEY_DERIVATION extends
AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_MD5_KEY_DERIVATION(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_MD5_KEY_DERIVATION(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
