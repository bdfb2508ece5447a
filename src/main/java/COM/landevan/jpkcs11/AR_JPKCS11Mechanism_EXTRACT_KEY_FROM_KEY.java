/*
 * Native mechanism subclass with a public int position that is 0 under both constructors until
 * set; the slot constructor passes null where param would go.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_EXTRACT_KEY_FROM_KEY extends
AR_NativePKCS11Mechanism
{
    public int position = 0;

    AR_JPKCS11Mechanism_EXTRACT_KEY_FROM_KEY(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_EXTRACT_KEY_FROM_KEY(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
