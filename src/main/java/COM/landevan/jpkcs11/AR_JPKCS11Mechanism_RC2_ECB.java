package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * RC2 in ECB mode uses no IV, so only the effective key bit count is kept.
 */
public class AR_JPKCS11Mechanism_RC2_ECB extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RC2_ECB(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
      // Starts at zero here, and only this constructor assigns it.
      effectiveBits = 0;
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RC2_ECB(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
   
   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public int effectiveBits;
}
