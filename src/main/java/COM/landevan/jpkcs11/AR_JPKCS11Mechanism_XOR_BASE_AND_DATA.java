package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

/**
 * Holds the data bytes that are combined with the base key.
 */
public class AR_JPKCS11Mechanism_XOR_BASE_AND_DATA extends AR_NativePKCS11Mechanism {
   // These are used to find out how the mechanism was created.
   AR_JPKCS11Mechanism_XOR_BASE_AND_DATA(int fixed_mechanism, int slotID, byte[] parameter) {
      super(fixed_mechanism, slotID, null);
      // Null until a caller supplies the data. The info-based constructor never assigns it.
      data = null;
   }

   // THIS MUST BE THE LAST ONE, NOTHING SHOULD BE EXECUTED AFTER THIS CALL IN THE CONSTRUCTOR.
   AR_JPKCS11Mechanism_XOR_BASE_AND_DATA(int fixed_mechanism, AR_JPKCS11MechanismInfo mechanism_info) {
      super(fixed_mechanism, mechanism_info);
   }
   
   // These are used to start up the mechanism. They will correspond to mechanism information
   // from the mechanism_info object above.
   public byte[] data;
}
