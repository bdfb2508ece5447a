/*
 * Signs and verifies with SHA-1-with-RSA under PKCS#1 on a PKCS#11 token, with the base class
 * handling update, sign and verify. Each init first converts a foreign RSA key through the "ARJCA"
 * provider's "RSA" KeyFactory. It then lets the base open an op on the key's slot and starts the
 * SHA1_RSA_PKCS mechanism on that session. Only a successful start sets the state. The sign path
 * builds its mechanism directly, while the verify path asks Context for the slot's mechanism and
 * fails when there is none.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class ARJCA_SignatureRSASHA1  extends ARJCA_Signature
{

    /**
     * Called by the garbage collector on an object when garbage collection 
     * determines that there are no more references to the object.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    protected void engineInitSign (PrivateKey privateKey) 
    throws InvalidKeyException 
    {
        Context.Log.LogFuncStart("ARJCA_SignatureRSASHA1", "engineInitSign");

        // Another key type is accepted only if it is an RSA private key that the provider's
        // factory can translate.
        if (!(privateKey instanceof ARJCA_RSAPrivateKey))
        {
            Context.Log.Log("Not AR Key", 1);
            //Try to translate it to our key

            if (!(privateKey instanceof RSAPrivateKey))
            {
                Context.Log.Log("Sign Error Not RSAPrivateKey", 1);
                throw new InvalidKeyException("Not Valid Private Key");
            }
            else
            {
                RSAPrivateKey rsapk = null;
                try
                {
                    Context.Log.Log("Trying to translate Key info AR key using key factory..", 1);
                    KeyFactory kf = KeyFactory.getInstance("RSA", "ARJCA");
                    // The later cast to ARJCA_RSAPrivateKey relies on the factory returning that
                    // type.
                    rsapk = (RSAPrivateKey)(kf.translateKey(privateKey));
                }
                catch (Exception e)
                {
                    Context.Log.ExceptionLog(e);
                    // Every translation error is reported as InvalidKeyException.
                    throw new InvalidKeyException("Key translation failed: " + e);
                }
                
                privateKey = rsapk;
            }

        }

        // Validates the key type and replaces any earlier op with a new sign op on the key's slot,
        // or throws.
        super.engineInitSign(privateKey);

        if (ContOp == null)
        {
            return;
        }

        ARJCA_RSAPrivateKey key = (ARJCA_RSAPrivateKey) privateKey;
        AR_JPKCS11Slot Slot = key.GetSlot();


        AR_JPKCS11Session sess = ContOp.GetSession();

        // The slot cast requires a native slot, and the mechanism is built with no parameter.
        AR_NativePKCS11Mechanism mech = new AR_NativePKCS11Mechanism(AR_JPKCS11Mechanism.AR_JPKCS11_MECH_SHA1_RSA_PKCS, (AR_NativePKCS11Slot)Slot, null);

        try
        {
            sess.signInit(mech, key.GetObject());
            Context.Log.LogFuncEnd("ARJCA_SignatureRSAMD5", "engineInitSign OK");
            // The sign state is set only after the token accepts signInit.
            SetStateSign();
        }
        catch (AR_JPKCS11Exception n)
        {
            Context.Log.ExceptionLog(n);
            // A failed signInit discards the op, so a later engineSign reports that nothing is
            // initialized.
            ContOp.Close();
            ContOp = null;
            throw new InvalidKeyException("Error on signInit: " + n.getCode());
        }

    }

    /**
     * The random source is not used.
     */
    protected void engineInitSign (PrivateKey privateKey, SecureRandom random) 
    throws InvalidKeyException 
    {
        engineInitSign(privateKey);
    }

    protected void engineInitVerify (PublicKey publicKey) 
    throws InvalidKeyException 
    {
        Context.Log.LogFuncStart("ARJCA_SignatureRSASHA1", "engineInitVerify");
        if (!(publicKey instanceof ARJCA_RSAPublicKey))
        {
            Context.Log.Log("Not AR Key", 1);
            // As on the sign side, only a translatable RSA public key gets past this point.
            if (!(publicKey instanceof RSAPublicKey))
            {
                Context.Log.Log("Verify Error Not RSAPublicKey", 1);
                throw new InvalidKeyException("Not Valid Public Key");
            }
            else
            {
                RSAPublicKey rsapk = null;
                try
                {
                    Context.Log.Log("Trying to translate Key info AR key using key factory..", 1);
                    KeyFactory kf = KeyFactory.getInstance("RSA", "ARJCA");
                    rsapk = (RSAPublicKey)(kf.translateKey(publicKey));
                }
                catch (Exception e)
                {
                    Context.Log.ExceptionLog(e);
                    throw new InvalidKeyException("Key translation failed: " + e);
                }
                
                publicKey = rsapk;
            }



        }
        // Opens a verify op on the key's slot, or throws.
        super.engineInitVerify(publicKey);


        if (ContOp == null)
        {
            return;
        }

        ARJCA_RSAPublicKey key = (ARJCA_RSAPublicKey) publicKey;
        AR_JPKCS11Slot Slot = key.GetSlot();
        AR_JPKCS11Session sess = ContOp.GetSession();

        // A null result means the slot lacks SHA-1 with RSA, which is turned into
        // InvalidKeyException.
        AR_JPKCS11Mechanism mech = Context.GetMechanismForSlot(Slot, AR_JPKCS11Mechanism.AR_JPKCS11_MECH_SHA1_RSA_PKCS);
        if (mech == null)
        {
            throw new InvalidKeyException("No SHA1 Mechanism on the slot");
        }


        try
        {
            sess.verifyInit(mech, key.GetObject());
            Context.Log.LogFuncEnd("ARJCA_SignatureRSASHA1", "engineInitVerify OK");
            // From here, engineUpdate routes data to verifyUpdate.
            SetStateVerify();
        }
        catch (AR_JPKCS11Exception n)
        {
            Context.Log.ExceptionLog(n);
            // With the op dropped, engineVerify returns false until a new init succeeds.
            ContOp.Close();
            ContOp = null;
            throw new InvalidKeyException("Error on verifyInit: " + n.getCode());
        }

    }
}
