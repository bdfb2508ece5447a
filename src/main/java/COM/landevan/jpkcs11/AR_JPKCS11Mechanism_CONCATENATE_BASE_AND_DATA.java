/*
 * Native mechanism subclass carrying a public data array that stays null until a caller assigns
 * it; neither constructor sets data, and the slot one passes null instead of param.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA extends
AR_NativePKCS11Mechanism
{
    public byte[] data = null;

    AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA(int type,int slotID,byte[]
	    param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
