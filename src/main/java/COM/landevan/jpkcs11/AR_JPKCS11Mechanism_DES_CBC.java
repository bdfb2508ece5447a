/*
 * Only the slot constructor allocates the 8-byte iv, and it passes null for param; after the info
 * constructor, iv stays null.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_DES_CBC extends AR_NativePKCS11Mechanism
{
    /**
     * DES initialization vector.
     */
    public byte[] iv;

    AR_JPKCS11Mechanism_DES_CBC(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
        iv = new byte[8];
    }

    AR_JPKCS11Mechanism_DES_CBC(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
