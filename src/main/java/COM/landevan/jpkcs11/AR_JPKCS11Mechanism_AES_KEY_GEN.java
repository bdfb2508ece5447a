package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_AES_KEY_GEN
    extends AR_NativePKCS11Mechanism
{

    AR_JPKCS11Mechanism_AES_KEY_GEN( int type, int slotID, byte[] iv)
    {
    super( type, slotID, null);
    }

    /**
     * Package-private; built from reported mechanism info rather than a slot.
     */
    AR_JPKCS11Mechanism_AES_KEY_GEN( int type, AR_JPKCS11MechanismInfo info)
    {
    super( type, info);
    }

}
