/*
 * Native mechanism subclass with a public outputLen that is 0 after either constructor; the slot
 * constructor does not pass param on and sends null instead.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_MD2_HMAC_GENERAL extends AR_NativePKCS11Mechanism
{
    public int outputLen = 0;

    AR_JPKCS11Mechanism_MD2_HMAC_GENERAL(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_MD2_HMAC_GENERAL(int type, AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
