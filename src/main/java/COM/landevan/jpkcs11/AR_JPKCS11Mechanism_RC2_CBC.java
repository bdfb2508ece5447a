package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_RC2_CBC extends AR_NativePKCS11Mechanism
{
    /**
     * You need to INITIALLY set this field to the # of effective
     * bits for this key
     */
    public int effectiveBits = 0;

    /**
     * RC2 initialization vector
     */
    public byte[] iv;

    AR_JPKCS11Mechanism_RC2_CBC(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
        // Zero-filled 8-byte IV, one RC2 block. The mechanism-info constructor leaves iv null, and
        // effectiveBits still needs setting.
        iv = new byte[8];
    }

    AR_JPKCS11Mechanism_RC2_CBC(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
