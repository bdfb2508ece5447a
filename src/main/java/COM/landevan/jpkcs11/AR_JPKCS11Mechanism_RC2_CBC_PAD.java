package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * Holds RC2 CBC-pad start-up values. The fields have no initializers, because those would run
 * after super() and overwrite anything stored there.
 */
public class AR_JPKCS11Mechanism_RC2_CBC_PAD extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_RC2_CBC_PAD(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
      effectiveBits = 0;
      // Eight bytes is the RC2 block size.
      iv = new byte[8];
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_RC2_CBC_PAD(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
   
   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public int effectiveBits;
   public byte[] iv;
}
