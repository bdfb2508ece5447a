/*
 * Native mechanism subclass adding nothing; param never reaches the base because the slot
 * constructor passes null, and mi is forwarded as given.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_MD5_RSA_PKCS extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_MD5_RSA_PKCS(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_MD5_RSA_PKCS(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
