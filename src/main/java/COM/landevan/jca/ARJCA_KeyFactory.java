/*
 * Implements a JCA KeyFactorySpi that turns RSA key specs into temporary RSA key objects in a
 * PKCS#11 session, and reads such objects back into key specs. Encoded PKCS#8 and X.509 specs are
 * first decoded by the SunRsaSign provider into RSA component specs. Those components are then
 * written as an attribute template through the session of the context's current slot. Spec
 * extraction reads the modulus, public exponent and primes back from the object and rebuilds the
 * private exponent and CRT values from them. engineTranslateKey sends foreign RSA keys through the
 * same generate methods.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class ARJCA_KeyFactory extends KeyFactorySpi
{
    /**
     * Per-instance context used throughout the class: it supplies the logger, the current slot,
     * the session for a slot, login and the extractable setting.
     */
    private ARJCA_Context Context;

    public ARJCA_KeyFactory()
    {
        // The context is created before the first log call because logging goes through it.
        Context = new ARJCA_Context();
        Context.Log.LogFuncStart("ARJCA_KeyFactory", "Constructor");
    }

    /**
     * Accepts PKCS8EncodedKeySpec, RSAPrivateCrtKeySpec or RSAPrivateKeySpec; any other spec
     * throws InvalidKeySpecException, while slot, session, login or token failures return null
     * instead of throwing.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException
    {
        Context.Log.LogFuncStart("ARJCA_KeyFactory", "engineGeneratePrivate");

        // An encoded PKCS#8 key is parsed by the SunRsaSign provider into an RSAPrivateCrtKeySpec and
        // then falls through to the CRT branch below; a parse failure throws
        // InvalidKeySpecException.
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            KeyFactory keyFactory = null;

            try {
                keyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
                keySpec = keyFactory.getKeySpec(keyFactory.generatePrivate(keySpec),
                      RSAPrivateCrtKeySpec.class);

                keyFactory = null;
            } catch (Exception e) {
                  Context.Log.Log("engineGeneratePrivate : Error generating with PKCS8EncodedKeySpec", 1);
                  Context.Log.ExceptionLog(e);
                  throw new InvalidKeySpecException(e.toString());
            }
        }

        // Only the CRT form carries the public exponent and primes that the token template needs,
        // so a plain RSAPrivateKeySpec is read, logged and answered with null.
        if (keySpec instanceof RSAPrivateKeySpec ||
            keySpec instanceof RSAPrivateCrtKeySpec)
        {
            AR_JPKCS11Session session;
            AR_JPKCS11Object privObj;
            AR_JPKCS11Slot   slot;
            BigInteger modulus;
            BigInteger privateExponent;
            BigInteger publicExponent;
            BigInteger prime1;
            BigInteger prime2;

            if (keySpec instanceof RSAPrivateCrtKeySpec) {
                RSAPrivateCrtKeySpec  privKeySpec;
                privKeySpec = (RSAPrivateCrtKeySpec)keySpec;

                modulus           = privKeySpec.getModulus();
                privateExponent   = privKeySpec.getPrivateExponent();
                prime1            = privKeySpec.getPrimeP();
                prime2            = privKeySpec.getPrimeQ();
                publicExponent    = privKeySpec.getPublicExponent();

            }
            else {
                RSAPrivateKeySpec  privKeySpec;
                privKeySpec = (RSAPrivateKeySpec)keySpec;

                modulus          = privKeySpec.getModulus();
                privateExponent  = privKeySpec.getPrivateExponent();
                Context.Log.Log("engineGeneratePrivate : creation by RSAPrivateKeySpec not supported yet, create with RSAPrivateCrtKeySpec", 1);
                return null;
            }

            // The slot and session come from the shared context, and a failure in either ends the
            // call with null, so callers must check the result.
            slot = Context.GetCurrentSlot();
            if (slot == null) {
                Context.Log.Log("engineGeneratePrivate : ERROR on GetCurrentSlot", 1);
                return null;
            }

            session = Context.GetSessionForSlot(slot);
            if (session == null) {
                Context.Log.Log("engineGeneratePrivate : ERROR on GetSessionForSlot", 1);
                return null;
            }

            // Login is called with a null second argument before the private object is created;
            // the public-key path below never logs in.
            if (!Context.Login(session, null)) {
                Context.Log.Log("engineGeneratePrivate : ERROR on Login", 1);
                return null;
            }

            // template for a temporary (non-token) RSA private key object
            AR_JPKCS11ObjectAttribute ObjectTemplate[] = new AR_JPKCS11ObjectAttribute[13];

            // The same fixed text becomes the ID attribute of every object this factory creates,
            // so the ID does not tell keys apart; getBytes uses the platform default charset.
            Byte label[] = Context.byteArrayToByteArray("JCA TEMP OBJECT".getBytes());

            // TOKEN false keeps the object as a session object rather than storing it on the
            // token. EXTRACTABLE true and SENSITIVE false let engineGetKeySpec read the values
            // back later. The CRT exponents and coefficient are not stored;
            // GetRSAPrivateCrtKeySpec recomputes them from the primes.
            ObjectTemplate[0]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, 
                AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
            ObjectTemplate[1]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, 
                AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            ObjectTemplate[2]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN, 
                new Boolean(false));
            ObjectTemplate[3]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_EXTRACTABLE, 
                new Boolean(true));
            ObjectTemplate[4]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SENSITIVE, 
                new Boolean(false));
            ObjectTemplate[5]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_DECRYPT, 
                new Boolean(true));
            ObjectTemplate[6]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SIGN, 
                new Boolean(true));
            ObjectTemplate[7]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID, label);
            ObjectTemplate[8]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS, 
                modulus);
            ObjectTemplate[9]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIVATE_EXPONENT, 
                privateExponent);
            ObjectTemplate[10] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT,
                publicExponent);
            ObjectTemplate[11] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIME_1,
                prime1);
            ObjectTemplate[12] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIME_2,
                prime2);

            try {
                // A failed createObject raises AR_JPKCS11Exception, which is logged and turned
                // into null. On success, the wrapper keeps the slot, the session, the new object
                // and the modulus.
                privObj = session.createObject(ObjectTemplate);
                ARJCA_RSAPrivateKey jcaPriv = 
                    new ARJCA_RSAPrivateKey(slot, session, privObj, modulus, true);
                Context.Log.Log("Create private OK", 1);
                return jcaPriv;
            } catch (AR_JPKCS11Exception e) {
                Context.Log.ExceptionLog(e);
                return null;
            }

        }
        else /* KeySpec is not RSAPrivateKeySpec */
            throw new InvalidKeySpecException();

    }

    /**
     * Public-key counterpart of engineGeneratePrivate: it takes X509EncodedKeySpec or
     * RSAPublicKeySpec, and anything else throws InvalidKeySpecException.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException
    {
        Context.Log.LogFuncStart("ARJCA_KeyFactory", "engineGeneratePublic");
        // An X.509 encoding is first reduced to modulus and exponent through the SunRsaSign provider;
        // any failure there throws InvalidKeySpecException.
        if (keySpec instanceof X509EncodedKeySpec) {
            KeyFactory keyFactory = null;

            try {
                keyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
                keySpec = keyFactory.getKeySpec(keyFactory.generatePublic(keySpec),
                                RSAPublicKeySpec.class);
                keyFactory = null;
            } catch (Exception e) {
                  Context.Log.Log("engineGeneratePublic : Error generating with X509EncodedKeySpec", 1);
                  Context.Log.ExceptionLog(e);
                  throw new InvalidKeySpecException(e.toString());
            }
        }

        if (keySpec instanceof RSAPublicKeySpec)
        {
            RSAPublicKeySpec pubKeySpec;
            BigInteger modulus;
            BigInteger publicExponent;
            AR_JPKCS11Session session;
            AR_JPKCS11Object pubObj;
            AR_JPKCS11Slot slot;

            pubKeySpec = (RSAPublicKeySpec)keySpec;
            modulus = pubKeySpec.getModulus();
            publicExponent = pubKeySpec.getPublicExponent();


            // No login step follows here; a missing slot or session returns null.
            slot = Context.GetCurrentSlot();
            if (slot == null) {
                Context.Log.Log("engineGeneratePrivate : ERROR on GetCurrentSlot", 1);
                return null;
            }

            session = Context.GetSessionForSlot(slot);
            if (session == null) {
                Context.Log.Log("engineGeneratePrivate : ERROR on GetSessionForSlot", 1);
                return null;
            }

            // template for a temporary (non-token) RSA public key object
            AR_JPKCS11ObjectAttribute ObjectTemplate[] = new AR_JPKCS11ObjectAttribute[9];

            Byte label[] = Context.byteArrayToByteArray("JCA TEMP OBJECT".getBytes());

            // Nine attributes: PRIVATE false makes the object readable without login, ENCRYPT and
            // VERIFY enable public-key use, and the modulus and exponent hold the key itself.
            ObjectTemplate[0]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, 
                AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
            ObjectTemplate[1]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, 
                AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            ObjectTemplate[2]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN, 
                new Boolean(false));
            ObjectTemplate[3]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIVATE, 
                new Boolean(false));
            ObjectTemplate[4]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ENCRYPT, 
                new Boolean(true));
            ObjectTemplate[5]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VERIFY, 
                new Boolean(true));
            ObjectTemplate[6]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID, label);
            ObjectTemplate[7]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS, 
                modulus);
            ObjectTemplate[8]  = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT,
                publicExponent);

            try {
                pubObj = session.createObject(ObjectTemplate);
                // Unlike the private key wrapper, this one is also given the public exponent.
                ARJCA_RSAPublicKey jcaPub =
                        new ARJCA_RSAPublicKey(slot, session, pubObj, modulus, publicExponent, true);
                Context.Log.Log("Create public OK", 1);
                return jcaPub;
            } catch (AR_JPKCS11Exception e) {
                Context.Log.ExceptionLog(e);
                return null;
            }

        }
        else /* KeySpec is not RSAPublicKeySpec */
            throw new InvalidKeySpecException();
    }

    /**
     * Dispatches on this provider's own key classes only; a key of any other class is logged and
     * gets null, not an exception.
     */
    protected KeySpec engineGetKeySpec(Key key, Class clazz)
        throws InvalidKeySpecException
    {
        Context.Log.LogFuncStart("ARJCA_KeyFactory", "engineGetKeySpec");

        if (key instanceof ARJCA_RSAPrivateKey) {
            Context.Log.Log("Trying to extract info from private key ..", 1);

            // When the context's extractable setting is off, no attribute is read and null is
            // returned for either private spec class.
            if (!Context.GetRSAExtractableFlag()) {
                Context.Log.Log("Private keys are not extractable, change the ini file!" +clazz.getName(), 1);
                return null;
            }
            // The requested class is matched by its exact name, so a subclass of either spec type
            // falls to the error branch and throws.
            if (clazz.getName().equals("java.security.spec.RSAPrivateKeySpec"))
                return GetRSAPrivateKeySpec((ARJCA_RSAPrivateKey)key);
            else if (clazz.getName().equals("java.security.spec.RSAPrivateCrtKeySpec"))
                return GetRSAPrivateCrtKeySpec((ARJCA_RSAPrivateKey)key);
            else {
                Context.Log.Log("Error keySpec Class is not java.security.spec.RSAPrivateKeySpec nor java.security.spec.RSAPrivateCrtKeySpec is " +clazz.getName(),1);
                throw new InvalidKeySpecException();
            }
        }
        else if (key instanceof ARJCA_RSAPublicKey) {
            Context.Log.Log("Trying to extract info from public key ..", 1);
            // For public keys the requested class is not examined; the result is always an
            // RSAPublicKeySpec or null.
            return GetRSAPublicKeySpec((ARJCA_RSAPublicKey)key);
        }
        else {
            Context.Log.Log("Error, the key given is not ARJCA RSA private nor ARJCA RSA public.", 1);
        }
        return null;
    }

    /**
     * Keys of this provider are returned unchanged. Foreign RSA keys are rebuilt as session
     * objects through the generate methods, so translating needs the same slot, session and, for
     * private keys, login as generating.
     */
    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        Context.Log.LogFuncStart("ARJCA_KeyFactory", "engineTranslateKey");

        if (key instanceof RSAPrivateKey) {
            if (key instanceof ARJCA_RSAPrivateKey)
                return key;
            else {
                KeyFactory keyFactory = null;
                KeySpec keySpec = null;

                try {
                    // Any failure in this block, including an exception from
                    // engineGeneratePrivate, is logged and thrown again as InvalidKeyException.
                    keyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
                    // A foreign private key must be convertible to a CRT spec by SunRsaSign; if it is
                    // not, the exception is caught and thrown as InvalidKeyException.
                    keySpec = keyFactory.getKeySpec(key,
                                            RSAPrivateCrtKeySpec.class);

                    if (keySpec == null) {
                        Context.Log.Log("engineTranslateKey : Error getting the key spec for RSA private", 1);
                        return null;
                    }
                    // A CRT spec takes the CRT branch of engineGeneratePrivate, whose null results
                    // on slot, session or login failure pass straight through.
                    return engineGeneratePrivate(keySpec);
                } catch (Exception e) {
                    Context.Log.ExceptionLog(e);
                    throw new InvalidKeyException(e.toString());
                }

            }
            
        }
        else if (key instanceof RSAPublicKey) {
            if (key instanceof ARJCA_RSAPublicKey)
                return key;
            else {
                
                // Only the modulus and exponent are needed, so the foreign public key is read
                // through the RSAPublicKey interface without SunRsaSign.
                RSAPublicKey pub = (RSAPublicKey)key;
                
                BigInteger modulus = pub.getModulus();
                BigInteger exponent = pub.getPublicExponent();
                RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);

                try {
                    return engineGeneratePublic(pubKeySpec);
                }
                catch (InvalidKeySpecException e) {
                    return null;
                }
                
            }
        }
        else {
            Context.Log.Log("engineTranslateKey : key is not RSA private nor RSA public", 1);
            throw new InvalidKeyException();
        }

    }

    /**
     * Reads the public exponent, both primes and the modulus in that order and stops with null at
     * the first missing one. The private exponent is not read from the object but derived from the
     * primes and public exponent. Any exception, such as a failed cast or a non-invertible
     * exponent, is logged and gives null.
     */
    private RSAPrivateKeySpec GetRSAPrivateKeySpec(ARJCA_RSAPrivateKey privKey)
        throws InvalidKeySpecException
    {
        AR_JPKCS11Object object;
        BigInteger modulus;
        BigInteger privateExponent;
        BigInteger publicExponent;
        BigInteger prime1;
        BigInteger prime2;

        if ((object = privKey.GetObject()) == null) {
            Context.Log.Log("Error getting the private key object", 1);
            return null;
        }

        try {
            if ((publicExponent = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT)) == null) {
                Context.Log.Log("Error getting the public exponent", 1);
                return null;
            }

            if ((prime1 = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PRIME_1)) == null) {
                Context.Log.Log("Error getting the prime1", 1);
                return null;
            }

            if ((prime2 = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PRIME_2)) == null) {
                Context.Log.Log("Error getting the prime2", 1);
                return null;
            }

            if ((modulus = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS)) == null) {
                Context.Log.Log("Error getting the modulus", 1);
                return null;
            }

            // Both primes are made non-negative first, so (p-1)(q-1) uses their unsigned
            // magnitudes.
            privateExponent = CalculatePrivExpByPrimes(ForceUnsigned(prime1), ForceUnsigned(prime2), publicExponent);
        }
        catch (Exception e)
        {
            Context.Log.ExceptionLog(e);
            return null;
        }

        return new RSAPrivateKeySpec(modulus, privateExponent);
    }

    /**
     * Reads the same four attributes as GetRSAPrivateKeySpec and derives every CRT value from
     * them, so the result depends only on p, q and e. Any exception is logged and returns null
     * rather than throwing.
     */
    private RSAPrivateCrtKeySpec GetRSAPrivateCrtKeySpec(ARJCA_RSAPrivateKey privKey)
        throws InvalidKeySpecException
    {
        AR_JPKCS11Object object;

        if ((object = privKey.GetObject()) == null) {
            Context.Log.Log("Error getting the private key object", 1);
            return null;
        }

        try {
            BigInteger modulus;
            BigInteger privateExponent;
            BigInteger publicExponent;

            BigInteger prime1;
            BigInteger prime2;

            BigInteger exponent1;
            BigInteger exponent2;
            BigInteger coefficient;

            if ((publicExponent = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT)) == null) {
                Context.Log.Log("Error getting the public exponent", 1);
                return null;
            }

            if ((prime1 = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PRIME_1)) == null) {
                Context.Log.Log("Error getting the prime1", 1);
                return null;
            }

            if ((prime2 = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PRIME_2)) == null) {
                Context.Log.Log("Error getting the prime2", 1);
                return null;
            }

            if ((modulus = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS)) == null) {
                Context.Log.Log("Error getting the modulus", 1);
                return null;
            }

            // The normalized primes are kept, so the returned spec carries non-negative primes as
            // well.
            prime1 = ForceUnsigned(prime1);
            prime2 = ForceUnsigned(prime2);
            privateExponent = CalculatePrivExpByPrimes(prime1, prime2, publicExponent);
            // Worked example with p=61, q=53, e=17: d=2753, exponent1 = 2753 mod 60 = 53,
            // exponent2 = 2753 mod 52 = 49.
            exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
            exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
            // The coefficient is q inverse modulo p; for q=53 and p=61 it is 38, since 53*38 =
            // 2014 = 33*61 + 1. modInverse throws ArithmeticException when no inverse exists,
            // which the catch below turns into null.
            coefficient = prime2.modInverse(prime1);
            return new RSAPrivateCrtKeySpec(modulus, publicExponent,
                    privateExponent, prime1, prime2, exponent1, exponent2, coefficient);

        }
        catch (Exception e) {
            Context.Log.ExceptionLog(e);
            return null;
        }
    }

    /**
     * Reads the public exponent and then the modulus from the wrapped object; a missing value or
     * any exception yields null.
     */
    private RSAPublicKeySpec GetRSAPublicKeySpec(ARJCA_RSAPublicKey pubKey)
        throws InvalidKeySpecException
    {
        RSAPublicKeySpec KeySpec = null;

        AR_JPKCS11Object object;
        BigInteger modulus;
        BigInteger publicExponent;

        if ((object = pubKey.GetObject()) == null) {
            Context.Log.Log("Error getting the public key object", 1);
            return null;
        }

        try {
            if ((publicExponent = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT)) == null) {
                Context.Log.Log("Error getting the public exponent", 1);
                return null;
            }

            if ((modulus = (BigInteger)object.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS)) == null) {
                Context.Log.Log("Error getting the modulus", 1);
                return null;
            }

            KeySpec = new RSAPublicKeySpec(modulus, publicExponent);

        }
        catch (Exception e) {
            Context.Log.ExceptionLog(e);
            return null;
        }

        return KeySpec;
    }


    /**
     * Returns e inverse modulo (p-1)(q-1). For p=61, q=53, e=17 the modulus is 60*52 = 3120 and
     * the result is 2753, because 17*2753 = 46801 = 15*3120 + 1. If e shares a factor with that
     * product, modInverse throws ArithmeticException.
     */
    static BigInteger CalculatePrivExpByPrimes(BigInteger p, BigInteger q, BigInteger publicExp)
    {
        return publicExp.modInverse(p.subtract(BigInteger.ONE)
                                      .multiply(q.subtract(BigInteger.ONE)));
    }

    /**
     * Reinterprets the two's-complement bytes of val as an unsigned magnitude by prepending a zero
     * byte. A non-negative value keeps its value; -1, stored as the single byte 0xFF, becomes 0x00
     * 0xFF, which is 255.
     */
    static BigInteger ForceUnsigned(BigInteger val)
    {
        byte[] source = val.toByteArray();
        byte[] dest = new byte[source.length + 1];
        AddLeadingZero(dest, source);
        return new BigInteger(dest);
    }

    /**
     * Copies source into dest shifted by one, behind a zero byte. dest must be longer than source;
     * otherwise nothing is copied and dest stays as it was. Bytes of dest past source.length+1 are
     * not touched.
     */
    static void AddLeadingZero(byte dest[], byte[] source)
    {
        if (dest.length <= source.length)
            return;
        dest[0] = 0;
        for (int i=0; i <source.length; i++)
            dest[i+1] = source[i];
    }


}
