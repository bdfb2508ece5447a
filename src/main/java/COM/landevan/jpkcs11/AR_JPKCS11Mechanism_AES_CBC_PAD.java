package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_AES_CBC_PAD
    extends AR_NativePKCS11Mechanism
{

    public byte[] iv;

    AR_JPKCS11Mechanism_AES_CBC_PAD( int type, int slotID, byte[] iv)
    {
    super( type, slotID, null);
    this.iv = iv;
    }

    /**
     * Package-private; builds the mechanism from reported mechanism info instead of a slot.
     */
    AR_JPKCS11Mechanism_AES_CBC_PAD( int type, AR_JPKCS11MechanismInfo info)
    {
    super( type, info);
    }

}
