/*
 * Native mechanism subclass adding nothing to its base; the slot constructor passes null for
 * param, and the info constructor forwards mi unchanged.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES3_ECB extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DES3_ECB(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DES3_ECB(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
