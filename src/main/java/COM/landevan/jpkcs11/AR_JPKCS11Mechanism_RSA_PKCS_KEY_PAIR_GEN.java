package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * Holds no fields of its own. Both constructors end with the superclass call and nothing else.
 */
public class AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
}
