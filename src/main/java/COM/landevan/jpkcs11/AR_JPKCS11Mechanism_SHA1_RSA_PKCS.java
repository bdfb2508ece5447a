package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * No start-up fields. Nothing runs after the superclass call in either constructor.
 */
public class AR_JPKCS11Mechanism_SHA1_RSA_PKCS extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_SHA1_RSA_PKCS(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_SHA1_RSA_PKCS(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
}
