package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * Neither constructor assigns iv, so it stays null unless it is set later or during the superclass
 * constructor.
 */
public class AR_JPKCS11Mechanism_RIPEMD160_RSA_PKCS extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RIPEMD160_RSA_PKCS(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RIPEMD160_RSA_PKCS(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
   
   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public byte[] iv;
}
