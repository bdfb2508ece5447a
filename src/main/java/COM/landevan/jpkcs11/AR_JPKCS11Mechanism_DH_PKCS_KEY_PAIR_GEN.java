/*
 * Native mechanism subclass with no fields; the slot constructor discards param and passes null,
 * while the info constructor forwards mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DH_PKCS_KEY_PAIR_GEN extends
AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_DH_PKCS_KEY_PAIR_GEN(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DH_PKCS_KEY_PAIR_GEN(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
