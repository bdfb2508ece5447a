package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * Adds a caller-chosen output length to RIPEMD-160 HMAC.
 */
public class AR_JPKCS11Mechanism_RIPEMD160_HMAC_GENERAL extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RIPEMD160_HMAC_GENERAL(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
      // Zero until set. The info-based constructor does not touch it after super().
      outputLen = 0;
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RIPEMD160_HMAC_GENERAL(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }

   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public int outputLen;
}
