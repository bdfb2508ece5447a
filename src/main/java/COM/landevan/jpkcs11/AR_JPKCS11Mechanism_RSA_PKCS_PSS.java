package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * As with the OAEP class, iv has no initializer and neither constructor sets it, so it defaults to
 * null.
 */
public class AR_JPKCS11Mechanism_RSA_PKCS_PSS extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RSA_PKCS_PSS(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RSA_PKCS_PSS(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
   
   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public byte[] iv;
}
