/*
 * Native mechanism subclass with a public outputLen that defaults to 0 under both constructors;
 * the slot constructor sends null to the superclass instead of param.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES3_MAC_GENERAL extends AR_NativePKCS11Mechanism
{
    public int outputLen = 0;

    AR_JPKCS11Mechanism_DES3_MAC_GENERAL(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DES3_MAC_GENERAL(int type, AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
