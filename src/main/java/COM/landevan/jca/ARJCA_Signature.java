/*
 * Provides the shared engine behind the RSA signature classes, passing every JCA Signature call to
 * a PKCS#11 session held in ContOp. Both init methods accept only this provider's RSA key types.
 * They close any earlier op and open a new one on the key's slot, ready to sign or verify. The
 * subclasses here then start the mechanism on that session and set state to sign or verify.
 * engineUpdate feeds data to signUpdate or verifyUpdate according to that state, and engineSign or
 * engineVerify finishes the operation, then closes ContOp and resets state, so each signature
 * needs a fresh init.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Session;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public class ARJCA_Signature extends SignatureSpi
{
    /**
     * Gives every method its logger; the subclasses also use it to look up a slot's mechanism.
     */
    public ARJCA_Context Context = new ARJCA_Context();
    /**
     * Null between operations; while set, it holds the session for the current sign or verify, and
     * each init or finish replaces or clears it.
     */
    public ARJCA_ContinuousOp ContOp;

    /**
     * 0 means idle, 1 signing, 2 verifying; engineUpdate refuses data while it is 0.
     */
    private int state;
    protected void ResetState() { state = 0; }
    protected void SetStateSign() { state = 1; }
    protected void SetStateVerify() { state = 2; }
    protected boolean IsStateSign()  { return (state == 1); }
    protected boolean IsStateVerify() { return (state == 2); }


    /**
     * Starts with no open operation and the idle state, so update, sign and verify fail until an
     * init succeeds.
     */
    public ARJCA_Signature ()
    { 
        Context.Log.LogFuncStart("ARJCA_Signature", "Constructor");
        ContOp = null;
        ResetState();
    }

    /** 
     * Called by the garbage collector on an object when garbage collection 
     * determines that there are no more references to the object.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Creates a copy of this object. Overrides the method in Object,
     * and throws CloneNotSupportedException.  Subclasses that want 
     * more specific behavior must override this method. 
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns null. This method is deprecated, and has no function.
     */
    protected Object engineGetParameter (String param) 
    throws InvalidParameterException 
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineGetParameter, deprecated returns null");
        return null;
    }

    /**
     * Returns null.
     */
    protected AlgorithmParameters engineGetParameters()
            throws UnsupportedOperationException {

        Context.Log.LogFuncStart("ARJCA_Signature", "engineGetParameters");
        return null;
    }

    protected void engineInitSign (PrivateKey privateKey) 
    throws InvalidKeyException 
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineInitSign");

        // Only this provider's own private key type passes; the subclasses translate other RSA
        // keys before calling this.
        if (!(privateKey instanceof ARJCA_RSAPrivateKey))
        {
            Context.Log.Log("Not AR Key", 1);
            throw new InvalidKeyException("Not AR Key");
        }

        ARJCA_RSAPrivateKey key = (ARJCA_RSAPrivateKey) privateKey;
		// An op left by an earlier init is closed before the new one replaces it, rather than just
		// being dropped.
		if (ContOp != null)
		{
			ContOp.Close();
			ContOp = null;
		}
        // The true argument opens the op for signing. State is not set here, so the caller must
        // still start a mechanism and set the sign state.
        ContOp = new ARJCA_ContinuousOp(key.GetSlot());
		if (!ContOp.Initialize(true))
		{
			Context.Log.Log("Error on ContOp.Initialize(), sign", 1);
			// Clearing ContOp on failure makes later sign calls report that nothing is
			// initialized.
			ContOp = null;
			throw new InvalidKeyException("Error on ContOp.Initialize(), sign");
		}
    }

    /**
     * The random source is ignored; signing depends only on the key and the token.
     */
    protected void engineInitSign (PrivateKey privateKey, SecureRandom random)
            throws InvalidKeyException
    {
        engineInitSign(privateKey);
    }

    protected void engineInitVerify (PublicKey publicKey)
            throws InvalidKeyException
    {
        // Mirrors the sign path, but Initialize gets false to open the op for verifying.
        if (!(publicKey instanceof ARJCA_RSAPublicKey))
        {
            Context.Log.Log("Not AR Key", 1);
            throw new InvalidKeyException("Not AR Key");
        }
        ARJCA_RSAPublicKey key = (ARJCA_RSAPublicKey) publicKey;
		if (ContOp != null)
		{
			ContOp.Close();
			ContOp = null;
		}
        ContOp = new ARJCA_ContinuousOp(key.GetSlot());
		if (!ContOp.Initialize(false))
		{
			Context.Log.Log("Error on ContOp.Initialize(), sign", 1);
			ContOp = null;
			throw new InvalidKeyException("Error on ContOp.Initialize(), verify");
		}
    }

    protected void engineSetParameter (AlgorithmParameterSpec params) 
    throws InvalidParameterException,UnsupportedOperationException{

        // Parameter specs are accepted and ignored without error.
        return;
    }
    protected void engineSetParameter (String param, Object value)
            throws InvalidParameterException {

        return;
    }

    protected byte[] engineSign () throws SignatureException 
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineSign");

        byte [] Signature = null;
        // A failure is held rather than thrown at once, so the op is closed and the state reset
        // whether signFinal worked or not.
        SignatureException failure = null;

        if (ContOp == null)
        {
            Context.Log.Log("ERROR : ContOp == null", 1);
            throw new SignatureException("Not initialized for signing");
        }

        try
        {
            AR_JPKCS11Session sess = ContOp.GetSession();
            if (sess == null)
            {
                Context.Log.Log("ERROR : sess == null", 1);
                // Thrown inside the try, so the catch below wraps it and the cleanup still runs.
                throw new SignatureException();
            }

            // First call obtains the signature length, second fills the buffer
            Signature = new byte [sess.signFinal(null, 0)];
            sess.signFinal(Signature, 0);
        }
        catch (Exception n)
        {
            Context.Log.ExceptionLog(n);
            failure = new SignatureException("Error on signFinal: " + n);
        }

        // After success or failure the operation is over; a new engineInitSign is needed before
        // signing again.
        ContOp.Close();
        ContOp = null;
        ResetState();

        if (failure != null)
            throw failure;
        return Signature;
    }

    protected int engineSign (byte[] signature, int offset, int len) 
    throws SignatureException 
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineSign byte []");

        byte[] signData = engineSign();
        // For example, a 256-byte signature with len 128 throws here, after engineSign has already
        // finished and closed the operation.
        if (signData.length > len)
        {
            throw new SignatureException();
        }
        System.arraycopy(signData, 0, signature, offset, signData.length);
        return signData.length;
    }

    protected void engineUpdate (byte b) throws SignatureException{

        Context.Log.LogFuncStart("ARJCA_Signature", "engineUpdate byte");

        // Wraps the byte in a one-element array so that it takes the same path as an array update.
        byte b2 [] = new byte [1];
        b2[0] = b;
        engineUpdate(b2, 0, 1);
        b2 = null;
    }

    

    protected void engineUpdate (byte[] b, int off, int len) 
    throws SignatureException
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineUpdate byte []");


        // A missing op and a missing session give the same SignatureException.
        AR_JPKCS11Session sess = (ContOp == null) ? null : ContOp.GetSession();
        if (sess == null)
        {
            Context.Log.Log("ERROR : sess == null", 1);
            throw new SignatureException();
        }

        // The state set by the subclass init picks which update call the token receives.
        if (IsStateSign())
        {
            try
            {
                sess.signUpdate(b, off, len);
            }
            catch (Exception n)
            {
                Context.Log.ExceptionLog(n);
                throw new SignatureException();
            }
        }
        else if (IsStateVerify())
        {
            try
            {
                sess.verifyUpdate(b, off, len);
            }
            catch (Exception n)
            {
                Context.Log.ExceptionLog(n);
                throw new SignatureException();
            }
        }
        else
        {
            Context.Log.Log("Not in sign or verify mode !", 1);
            throw new SignatureException();
        }
    }
    
    protected boolean engineVerify (byte[] b) throws SignatureException
        {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineVerify");
        boolean verification = false;
        SignatureException failure = null;
		// When nothing is initialized, this returns false instead of throwing.
		if (ContOp == null)
		{
			Context.Log.Log("ERROR : ContOp == null", 1);
			return false;
		}

        try
        {
            AR_JPKCS11Session sess = ContOp.GetSession();
		    if (sess == null)
		    {
			    Context.Log.Log("ERROR : sess == null", 1);
			    return false;
		    }
            // The whole array is passed as the signature to compare against the data fed so far.
            verification = sess.verifyFinal(b, 0, b.length);
        }
        catch (Exception n)
        {
            // An invalid signature gives false without an exception, so this is a token failure.
            Context.Log.ExceptionLog(n);
            failure = new SignatureException("Error on verifyFinal: " + n);
        }

		// As in engineSign, the op is closed and the state reset after both success and a caught
		// exception.
		ContOp.Close();
		ContOp = null;
        ResetState();

        if (failure != null)
            throw failure;
        return verification;
    }

    protected boolean engineVerify (byte[] b, int offset, int len) 
    throws SignatureException 
    {
        Context.Log.LogFuncStart("ARJCA_Signature", "engineVerify offset");
        // Copies just the given region, e.g. offset 4 and len 256 copy b[4] to b[259], and checks
        // that copy.
        byte[] part = new byte[len];
        System.arraycopy(b, offset, part, 0, len);
        return engineVerify(part);
    }
}
