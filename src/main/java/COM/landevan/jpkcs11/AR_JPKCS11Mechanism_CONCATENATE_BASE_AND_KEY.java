/*
 * Native mechanism subclass with a public key field of type AR_JPKCS11Object, null until assigned;
 * the slot constructor ignores param and passes null to the superclass.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_KEY extends
AR_NativePKCS11Mechanism
{
    public AR_JPKCS11Object key = null;

    AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_KEY(int type,int slotID,byte[]
	    param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_KEY(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
