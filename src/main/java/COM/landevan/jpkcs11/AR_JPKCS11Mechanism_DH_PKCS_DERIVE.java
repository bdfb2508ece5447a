/*
 * Native mechanism subclass with a public BigInteger field that both constructors leave null until
 * a caller assigns it; the slot constructor passes null in place of param.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

import java.math.BigInteger;

public class AR_JPKCS11Mechanism_DH_PKCS_DERIVE extends AR_NativePKCS11Mechanism
{
    /**
     * The formatted public key value
     */
    public BigInteger publicKey = null;

    AR_JPKCS11Mechanism_DH_PKCS_DERIVE(int type,int slotID,byte[] param)
    {
        super(type,slotID,null);
    }

    AR_JPKCS11Mechanism_DH_PKCS_DERIVE(int type,AR_JPKCS11MechanismInfo mi)
    {
        super(type,mi);
    }
}
