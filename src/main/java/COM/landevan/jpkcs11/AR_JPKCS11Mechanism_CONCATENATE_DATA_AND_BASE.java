/*
 * Native mechanism subclass holding a public data array that both constructors leave null; the
 * slot constructor forwards type and slot with null in place of param.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

public class AR_JPKCS11Mechanism_CONCATENATE_DATA_AND_BASE extends
AR_NativePKCS11Mechanism
{
    public byte[] data = null;

    AR_JPKCS11Mechanism_CONCATENATE_DATA_AND_BASE(int type,int slotID,byte[]
	    param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_CONCATENATE_DATA_AND_BASE(int type,AR_JPKCS11MechanismInfo
            mi)
    {
        super(type,mi);
    }
}
