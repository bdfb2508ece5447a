/*
 * Native mechanism subclass with no fields; the slot constructor ignores param and passes null,
 * and the other forwards type and mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_MD5_HMAC extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_MD5_HMAC(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_MD5_HMAC(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
