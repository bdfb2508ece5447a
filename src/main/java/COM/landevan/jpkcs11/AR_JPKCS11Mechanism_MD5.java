/*
 * No added state; the slot constructor sends null rather than param upward, and the info
 * constructor forwards mi.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_MD5 extends AR_NativePKCS11Mechanism
{
    AR_JPKCS11Mechanism_MD5(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_MD5(int type, AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
