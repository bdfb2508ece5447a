/*
 * Native mechanism subclass with a public iv that is a new 8-byte array after the slot constructor
 * but stays null after the info constructor.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES3_CBC_PAD extends AR_NativePKCS11Mechanism
{
    public byte[] iv;

    AR_JPKCS11Mechanism_DES3_CBC_PAD(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
        iv = new byte[8];
    }

    AR_JPKCS11Mechanism_DES3_CBC_PAD(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
