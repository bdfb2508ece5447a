/*
 * Runs each cryptographic operation of an AR_JPKCS11Session on a token and compares the result
 * with the JDK's own providers, using the same keys and inputs. Each test opens a fresh user
 * session from TestToken in open() and closes it in close(). The mechanism list is read once, from
 * the first session's slot, into a static map, so every later test gets the same mechanism
 * objects, and a field set on one, such as an iv, stays set. Helpers build readable session keys,
 * an RSA-1024 pair and DH pairs. crypt and cryptParts drive the single-part and two-update paths,
 * so roundTrip checks both directions both ways.
 */
package COM.landevan.jpkcs11;

import static COM.landevan.jpkcs11.AR_JPKCS11Mechanism.*;
import static COM.landevan.jpkcs11.AR_JPKCS11Object.*;
import static COM.landevan.jpkcs11.AR_JPKCS11ObjectTest.template;
import static COM.landevan.jpkcs11.TestToken.assertCode;
import static org.junit.Assert.*;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Encryption, digests, signatures, key generation, wrapping and derivation, random
 * numbers, and the functions SoftHSM lacks; checked against the JDK's own results.
 */
public class AR_JPKCS11CryptoTest
{
    /**
     * Raw type codes for one key type and two mechanisms, kept as plain ints; the mechanisms are
     * still fetched through mech(), so the test fails if the token's list lacks them.
     */
    static final int CKK_AES = 0x1F, CKM_AES_KEY_WRAP = 0x2109, CKM_AES_ECB_ENCRYPT_DATA = 0x1104;
    /**
     * 48 bytes is a whole number of 16-byte AES blocks and of 8-byte DES blocks, so the NoPadding
     * CBC modes accept it. It is also longer than the split at 20 that cryptParts uses.
     */
    static final byte[] PLAIN = bytes(48, 3);

    private static Map<Integer, AR_JPKCS11Mechanism> mechanisms;
    private AR_JPKCS11Session session;

    /**
     * Gives reproducible key and data bytes, so the token and the JDK are fed identical material:
     * byte i is (seed * 31 + i * 7) cut to 8 bits. For example, seed 3 starts 93, 100, 107.
     */
    static byte[] bytes(int length, int seed)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (seed * 31 + i * 7);
        return bytes;
    }

    /**
     * Reference result from the JDK. The algorithm name for SecretKeySpec is the part of the
     * transformation before the first "/", so "DESede/CBC/NoPadding" gives "DESede". A null iv
     * selects the init without parameters, which the ECB mode needs.
     */
    static byte[] jdk(String transformation, int mode, byte[] key, byte[] iv, byte[] input) throws Exception
    {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec spec = new SecretKeySpec(key, transformation.split("/")[0]);
        if (iv == null)
            cipher.init(mode, spec);
        else
            cipher.init(mode, spec, new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    @Before
    public void open() throws Exception
    {
        session = TestToken.userSession("crypto");
        // Only the first test in the class fills the map. Entries are keyed by getType, so a type
        // listed twice keeps its last entry.
        if (mechanisms == null) {
            mechanisms = new HashMap<Integer, AR_JPKCS11Mechanism>();
            for (AR_JPKCS11Mechanism mechanism : session.getSlot().getMechanismList())
                mechanisms.put(mechanism.getType(), mechanism);
        }
    }

    @After
    public void close() throws Exception
    {
        session.close();
    }

    /**
     * Fails with the type in hex, such as 0x2109, when the token does not offer the mechanism,
     * instead of letting a null reach the session later.
     */
    private static AR_JPKCS11Mechanism mech(int type)
    {
        AR_JPKCS11Mechanism mechanism = mechanisms.get(type);
        assertNotNull("mechanism 0x" + Integer.toHexString(type), mechanism);
        return mechanism;
    }

    /**
     * A session-only key that is neither sensitive nor extractable-restricted, so value() can read
     * it back. It carries every usage flag, so one key can serve encryption, wrapping and
     * derivation.
     */
    private AR_JPKCS11Object secret(int keyType, byte[] value) throws Exception
    {
        return session.createObject(template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_SECRET_KEY, AR_JPKCS11_KEY_TYPE,
            keyType, AR_JPKCS11_TOKEN, false, AR_JPKCS11_VALUE, value, AR_JPKCS11_SENSITIVE, false,
            AR_JPKCS11_EXTRACTABLE, true, AR_JPKCS11_ENCRYPT, true, AR_JPKCS11_DECRYPT, true,
            AR_JPKCS11_WRAP, true, AR_JPKCS11_UNWRAP, true, AR_JPKCS11_DERIVE, true));
    }

    private AR_JPKCS11Object[] rsaPair() throws Exception
    {
        // The first template is for the public half and the second for the private half. The tests
        // use index 0 as the public key and index 1 as the private key, as
        // generatesSecretKeysAndKeyPairs checks. A 1024-bit modulus makes every RSA output 128
        // bytes.
        return session.generateKeyPair(mech(AR_JPKCS11_MECH_RSA_PKCS_KEY_PAIR_GEN),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_ENCRYPT, true, AR_JPKCS11_VERIFY, true,
                     AR_JPKCS11_MODULUS_BITS, 1024, AR_JPKCS11_PUBLIC_EXPONENT, BigInteger.valueOf(65537)),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_PRIVATE, true, AR_JPKCS11_SENSITIVE, true,
                     AR_JPKCS11_DECRYPT, true, AR_JPKCS11_SIGN, true));
    }

    private static PublicKey jdkPublic(AR_JPKCS11Object key) throws Exception
    {
        // Rebuilds the token's public key as a JDK key from its modulus and exponent attributes,
        // so the JDK can encrypt for the token or verify its signatures.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
            (BigInteger) key.getAttributeValue(AR_JPKCS11_MODULUS),
            (BigInteger) key.getAttributeValue(AR_JPKCS11_PUBLIC_EXPONENT)));
    }

    private static byte[] value(AR_JPKCS11Object key) throws Exception
    {
        // Reads VALUE into a prepared attribute and takes the primitive byte[] through
        // getByteArrayAttributeValue; getValue on the same attribute gives a Byte[] instead.
        AR_JPKCS11ObjectAttribute attribute = new AR_JPKCS11ObjectAttribute(AR_JPKCS11_VALUE);
        key.getAttributeValues(new AR_JPKCS11ObjectAttribute[] { attribute });
        return attribute.getByteArrayAttributeValue();
    }

    /** Single-part: asks the length needed with a null array, then writes at offset 3. */
    private byte[] crypt(boolean encrypt, AR_JPKCS11Mechanism m, AR_JPKCS11Object key, byte[] in) throws Exception
    {
        if (encrypt)
            session.encryptInit(m, key);
        else
            session.decryptInit(m, key);
        // With a null output array, the call only reports the length needed. The operation stays
        // active, so the second call with the same input does the work.
        int needed = encrypt ? session.encrypt(in, 0, in.length, null, 0) : session.decrypt(in, 0, in.length, null, 0);
        // Three spare bytes in front make the module honour the output offset; a write that
        // ignored it would shift the result.
        byte[] out = new byte[3 + needed];
        int written = encrypt ? session.encrypt(in, 0, in.length, out, 3) : session.decrypt(in, 0, in.length, out, 3);
        // The written count may be below the length asked for, for example when decryption removes
        // padding, so only the written part is returned.
        assertTrue(written <= needed);
        return Arrays.copyOfRange(out, 3, 3 + written);
    }

    /** Multi-part: two updates split at 20 (the second read at an offset), then the final part. */
    private byte[] cryptParts(boolean encrypt, AR_JPKCS11Mechanism m, AR_JPKCS11Object key, byte[] in) throws Exception
    {
        // 32 bytes of headroom cover the extra padding block that encryption with padding adds.
        byte[] out = new byte[in.length + 32];
        int n;
        if (encrypt) {
            session.encryptInit(m, key);
            // The split at 20 is not on a block boundary, so the updates must carry the leftover
            // bytes between calls. n accumulates what each call wrote, so each part lands right
            // after the last one. For 48 bytes of AES-CBC without padding, the parts must add up
            // to 48.
            n = session.encryptUpdate(in, 0, 20, out, 0);
            n += session.encryptUpdate(in, 20, in.length - 20, out, n);
            n += session.encryptFinal(out, n);
        } else {
            session.decryptInit(m, key);
            n = session.decryptUpdate(in, 0, 20, out, 0);
            n += session.decryptUpdate(in, 20, in.length - 20, out, n);
            n += session.decryptFinal(out, n);
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Single-part and multi-part encryption must both equal the JDK's ciphertext, and both
     * decryptions of that ciphertext must give the plaintext back. The plaintext must be longer
     * than 20 bytes for cryptParts.
     */
    private void roundTrip(AR_JPKCS11Mechanism m, AR_JPKCS11Object key, byte[] expected, byte[] plain) throws Exception
    {
        assertArrayEquals(expected, crypt(true, m, key, plain));
        assertArrayEquals(expected, cryptParts(true, m, key, plain));
        assertArrayEquals(plain, crypt(false, m, key, expected));
        assertArrayEquals(plain, cryptParts(false, m, key, expected));
    }

    @Test
    public void encryptsAndDecryptsLikeTheJdk() throws Exception
    {
        // A 16-byte AES-128 key with a 16-byte IV, and a 24-byte three-key DES3 key with an 8-byte
        // IV matching the DES block.
        byte[] aesKey = bytes(16, 1), aesIv = bytes(16, 2), desKey = bytes(24, 4), desIv = bytes(8, 5);
        AR_JPKCS11Object aes = secret(CKK_AES, aesKey);
        AR_JPKCS11Mechanism_AES_CBC aesCbc = (AR_JPKCS11Mechanism_AES_CBC) mech(AR_JPKCS11_MECH_AES_CBC);
        // This sets the iv on the cached, shared mechanism object, so later tests that use AES_CBC
        // set their own iv before use.
        aesCbc.iv = aesIv;
        roundTrip(aesCbc, aes, jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, aesKey, aesIv, PLAIN), PLAIN);

        AR_JPKCS11Mechanism_DES3_CBC desCbc = (AR_JPKCS11Mechanism_DES3_CBC) mech(AR_JPKCS11_MECH_DES3_CBC);
        desCbc.iv = desIv;
        roundTrip(desCbc, secret(AR_JPKCS11_KEY_TYPE_DES3, desKey),
                  jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, desKey, desIv, PLAIN), PLAIN);

        // A mechanism class without parameter fields passes mech_params as they are.
        AR_JPKCS11Mechanism pad = new AR_NativePKCS11Mechanism(AR_JPKCS11_MECH_AES_CBC_PAD, 0, aesIv);
        // 37 bytes is not a block multiple, so padding is really exercised: PKCS#5 pads it to 48
        // bytes, which is 3 AES blocks.
        byte[] odd = Arrays.copyOf(PLAIN, 37);
        roundTrip(pad, aes, jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aesKey, aesIv, odd), odd);
        // the constructors given an IV keep it
        roundTrip(new AR_JPKCS11Mechanism_AES_CBC(AR_JPKCS11_MECH_AES_CBC, 0, aesIv), aes,
                  jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, aesKey, aesIv, PLAIN), PLAIN);
        roundTrip(new AR_JPKCS11Mechanism_AES_CBC_PAD(AR_JPKCS11_MECH_AES_CBC_PAD, 0, aesIv), aes,
                  jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aesKey, aesIv, odd), odd);

        AR_JPKCS11Object[] rsa = rsaPair();
        AR_JPKCS11Mechanism pkcs = mech(AR_JPKCS11_MECH_RSA_PKCS);
        // RSA PKCS#1 v1.5 encryption is randomized, so ciphertexts cannot be compared. The checks
        // are instead the 128-byte length and decryption back to PLAIN.
        byte[] sealed = crypt(true, pkcs, rsa[0], PLAIN);
        assertEquals(128, sealed.length);
        assertArrayEquals(PLAIN, crypt(false, pkcs, rsa[1], sealed));
        // The JDK encrypts with the token's public key and the token's private key must decrypt
        // it, which checks that the two implementations agree.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, jdkPublic(rsa[0]));
        assertArrayEquals(PLAIN, crypt(false, pkcs, rsa[1], cipher.doFinal(PLAIN)));
    }

    @Test
    public void tooSmallOutputIsTheModulesErrorAndTheOperationGoesOn() throws Exception
    {
        AR_JPKCS11Mechanism_AES_CBC aesCbc = (AR_JPKCS11Mechanism_AES_CBC) mech(AR_JPKCS11_MECH_AES_CBC);
        aesCbc.iv = bytes(16, 2);
        // A 48-byte ciphertext is expected, and the first output array leaves only 47 bytes after
        // offset 1.
        session.encryptInit(aesCbc, secret(CKK_AES, bytes(16, 1)));
        // The module's own error code must reach the caller when the output space is too small.
        assertCode(0x150, () -> session.encrypt(PLAIN, 0, PLAIN.length, new byte[PLAIN.length], 1));
        // The failed call left the operation active, so the same input with room from offset 0
        // succeeds and writes 48 bytes.
        assertEquals(PLAIN.length, session.encrypt(PLAIN, 0, PLAIN.length, new byte[PLAIN.length], 0));
        // A completed single-part encrypt ends the operation, so even a length query afterwards
        // reports that no operation is initialized.
        assertCode(AR_JPKCS11Exception.AR_JPKCS11_EXC_OPERATION_NOT_INITIALIZED,
                   () -> session.encrypt(PLAIN, 0, PLAIN.length, null, 0));
    }

    @Test
    public void digestsLikeTheJdk() throws Exception
    {
        // 22 bytes hold the 20-byte SHA-1 digest at offset 2. The buffer is reused for the key
        // digest further down.
        byte[] sha1 = new byte[22];
        session.digestInit(mech(AR_JPKCS11_MECH_SHA_1));
        // The null-array length query must not end the digest, because the next call still needs
        // it.
        assertEquals(20, session.digest(PLAIN, 0, PLAIN.length, null, 0));
        assertEquals(20, session.digest(PLAIN, 0, PLAIN.length, sha1, 2));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(PLAIN), Arrays.copyOfRange(sha1, 2, 22));

        // MD5 is fed in two updates split at 10. digestFinal first asks for the length (16), then
        // writes.
        session.digestInit(mech(AR_JPKCS11_MECH_MD5));
        session.digestUpdate(PLAIN, 0, 10);
        session.digestUpdate(PLAIN, 10, PLAIN.length - 10);
        assertEquals(16, session.digestFinal(null, 0));
        byte[] md5 = new byte[16];
        assertEquals(16, session.digestFinal(md5, 0));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(PLAIN), md5);

        byte[] keyValue = bytes(16, 9);
        session.digestInit(mech(AR_JPKCS11_MECH_SHA_1));
        session.digestUpdate(PLAIN, 0, 5);
        // digestKey feeds the key's VALUE into the running digest. The token's result must
        // therefore equal SHA-1 over PLAIN[0..5) followed by the 16 key bytes, which the JDK
        // computes directly.
        session.digestKey(secret(CKK_AES, keyValue));
        // Only the first 20 of the buffer's 22 bytes are the new digest; bytes 20 and 21 keep what
        // the earlier digest left there.
        session.digestFinal(sha1, 0);
        MessageDigest expected = MessageDigest.getInstance("SHA-1");
        expected.update(PLAIN, 0, 5);
        assertArrayEquals(expected.digest(keyValue), Arrays.copyOf(sha1, 20));
    }

    @Test
    public void signsAndVerifiesLikeTheJdk() throws Exception
    {
        AR_JPKCS11Object[] rsa = rsaPair();
        AR_JPKCS11Mechanism sha1Rsa = mech(AR_JPKCS11_MECH_SHA1_RSA_PKCS);
        session.signInit(sha1Rsa, rsa[1]);
        // SHA1withRSA under a 1024-bit key gives a 128-byte signature. PKCS#1 v1.5 signing is
        // deterministic, so the multi-part signature below must equal this one byte for byte.
        assertEquals(128, session.sign(PLAIN, 0, PLAIN.length, null, 0));
        byte[] signature = new byte[128];
        assertEquals(128, session.sign(PLAIN, 0, PLAIN.length, signature, 0));
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(jdkPublic(rsa[0]));
        jdk.update(PLAIN);
        assertTrue(jdk.verify(signature));

        session.signInit(sha1Rsa, rsa[1]);
        session.signUpdate(PLAIN, 0, 7);
        session.signUpdate(PLAIN, 7, PLAIN.length - 7);
        assertEquals(128, session.signFinal(null, 0));
        byte[] parts = new byte[130];
        // The signature is written at offset 2 of a 130-byte array. verify then reads it back from
        // the same offset.
        assertEquals(128, session.signFinal(parts, 2));
        assertArrayEquals(signature, Arrays.copyOfRange(parts, 2, 130));

        // Each single-part verify ends the operation, so every check starts with its own
        // verifyInit.
        session.verifyInit(sha1Rsa, rsa[0]);
        assertTrue(session.verify(PLAIN, 0, PLAIN.length, parts, 2, 128));
        session.verifyInit(sha1Rsa, rsa[0]);
        // Starting at offset 1 verifies PLAIN without its first byte, so the signature no longer
        // matches.
        assertFalse("changed data byte", session.verify(PLAIN, 1, PLAIN.length - 1, signature, 0, 128));
        session.verifyInit(sha1Rsa, rsa[0]);
        // A 127-byte signature is one byte short of the 128 the key needs, and must give false
        // rather than an exception.
        assertFalse("short signature", session.verify(PLAIN, 0, PLAIN.length, signature, 0, 127));

        session.verifyInit(sha1Rsa, rsa[0]);
        session.verifyUpdate(PLAIN, 0, 7);
        session.verifyUpdate(PLAIN, 7, PLAIN.length - 7);
        assertTrue(session.verifyFinal(signature, 0, 128));
        // Flipping the low bit of one byte in the middle must make the multi-part verification
        // fail.
        signature[50] ^= 1;
        session.verifyInit(sha1Rsa, rsa[0]);
        session.verifyUpdate(PLAIN, 0, PLAIN.length);
        assertFalse("changed signature byte", session.verifyFinal(signature, 0, 128));
    }

    private static Object attribute(AR_JPKCS11Object key, int type) throws Exception
    {
        return key.getAttributeValue(type);
    }

    @Test
    public void generatesSecretKeysAndKeyPairs() throws Exception
    {
        // Only VALUE_LEN and a usage flag are given. The assertions check that the module sets the
        // key type, the length and the LOCAL flag itself.
        AR_JPKCS11Object aes = session.generateKey(mech(AR_JPKCS11_MECH_AES_KEY_GEN),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_VALUE_LEN, 16, AR_JPKCS11_ENCRYPT, true));
        assertEquals(CKK_AES, attribute(aes, AR_JPKCS11_KEY_TYPE));
        assertEquals(16, attribute(aes, AR_JPKCS11_VALUE_LEN));
        assertEquals(Boolean.TRUE, attribute(aes, AR_JPKCS11_LOCAL));
        // No VALUE_LEN is given because DES3 keys have a fixed size; the readable value must be 24
        // bytes.
        AR_JPKCS11Object des3 = session.generateKey(mech(AR_JPKCS11_MECH_DES3_KEY_GEN),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_SENSITIVE, false, AR_JPKCS11_EXTRACTABLE, true));
        assertEquals(AR_JPKCS11_KEY_TYPE_DES3, attribute(des3, AR_JPKCS11_KEY_TYPE));
        assertEquals(24, value(des3).length);
        AR_JPKCS11Object generic = session.generateKey(mech(AR_JPKCS11_MECH_GENERIC_SECRET_KEY_GEN),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_VALUE_LEN, 32, AR_JPKCS11_SENSITIVE, false,
                     AR_JPKCS11_EXTRACTABLE, true));
        assertEquals(AR_JPKCS11_KEY_TYPE_GENERIC_SECRET, attribute(generic, AR_JPKCS11_KEY_TYPE));
        assertEquals(32, value(generic).length);

        AR_JPKCS11Object[] rsa = rsaPair();
        assertEquals(AR_JPKCS11_CLASS_PUBLIC_KEY, attribute(rsa[0], AR_JPKCS11_CLASS));
        assertEquals(AR_JPKCS11_CLASS_PRIVATE_KEY, attribute(rsa[1], AR_JPKCS11_CLASS));
        assertEquals(1024, ((BigInteger) attribute(rsa[0], AR_JPKCS11_MODULUS)).bitLength());
        // Both halves of a generated pair share one modulus.
        assertEquals(attribute(rsa[0], AR_JPKCS11_MODULUS), attribute(rsa[1], AR_JPKCS11_MODULUS));

        // Only the prime and base come from the JDK key. The token then generates its own DH pair
        // over those parameters.
        AR_JPKCS11Object[] dh = dhPair(jdkDh().getParams());
        assertEquals(AR_JPKCS11_CLASS_PUBLIC_KEY, attribute(dh[0], AR_JPKCS11_CLASS));
        assertEquals(AR_JPKCS11_KEY_TYPE_DH, attribute(dh[0], AR_JPKCS11_KEY_TYPE));
        assertEquals(AR_JPKCS11_CLASS_PRIVATE_KEY, attribute(dh[1], AR_JPKCS11_CLASS));
    }

    private static DHPublicKey jdkDh() throws Exception
    {
        return (DHPublicKey) jdkDhPair().getPublic();
    }

    private static KeyPair jdkDhPair() throws Exception
    {
        // A 2048-bit group, so a DH shared secret is 256 bytes, the length the derivation below
        // asks for.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private AR_JPKCS11Object[] dhPair(DHParameterSpec params) throws Exception
    {
        // The prime and base go in the public template. The private half only needs DERIVE, so it
        // can be used by deriveKey.
        return session.generateKeyPair(mech(AR_JPKCS11_MECH_DH_PKCS_KEY_PAIR_GEN),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_PRIME, params.getP(), AR_JPKCS11_BASE, params.getG()),
            template(AR_JPKCS11_TOKEN, false, AR_JPKCS11_DERIVE, true));
    }

    @Test
    public void wrapsUnwrapsAndDerivesLikeTheJdk() throws Exception
    {
        byte[] kekValue = bytes(16, 6), keyValue = bytes(16, 7), iv = bytes(16, 8);
        AR_JPKCS11Object kek = secret(CKK_AES, kekValue);
        AR_JPKCS11Mechanism wrap = mech(CKM_AES_KEY_WRAP);
        // AES key wrap is deterministic, so the token's wrapped bytes must equal the JDK's AESWrap
        // output. A 16-byte key wraps to 24 bytes.
        byte[] wrapped = session.wrapKey(wrap, kek, secret(CKK_AES, keyValue));
        Cipher jdkWrap = Cipher.getInstance("AESWrap");
        jdkWrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kekValue, "AES"));
        assertArrayEquals(jdkWrap.wrap(new SecretKeySpec(keyValue, "AES")), wrapped);

        // The unwrapped key's template makes it usable for decryption but not readable. Decrypting
        // JDK ciphertext made with keyValue proves that it holds the original key.
        AR_JPKCS11Object unwrapped = session.unwrapKey(wrap, kek, wrapped, template(AR_JPKCS11_CLASS,
            AR_JPKCS11_CLASS_SECRET_KEY, AR_JPKCS11_KEY_TYPE, CKK_AES, AR_JPKCS11_TOKEN, false, AR_JPKCS11_DECRYPT, true));
        AR_JPKCS11Mechanism_AES_CBC cbc = (AR_JPKCS11Mechanism_AES_CBC) mech(AR_JPKCS11_MECH_AES_CBC);
        cbc.iv = iv;
        assertArrayEquals(PLAIN, crypt(false, cbc, unwrapped,
                                       jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, keyValue, iv, PLAIN)));

        // The last entry is a null VALUE_LEN that each derivation below replaces by index. It must
        // stay last for that to work.
        AR_JPKCS11ObjectAttribute[] derived = template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_SECRET_KEY,
            AR_JPKCS11_KEY_TYPE, AR_JPKCS11_KEY_TYPE_GENERIC_SECRET, AR_JPKCS11_TOKEN, false,
            AR_JPKCS11_SENSITIVE, false, AR_JPKCS11_EXTRACTABLE, true, AR_JPKCS11_VALUE_LEN, null);
        KeyPair jdkPair = jdkDhPair();
        // The token pair uses the JDK pair's own p and g; both sides must share them to reach the
        // same secret.
        AR_JPKCS11Object[] tokenPair = dhPair(((DHPublicKey) jdkPair.getPublic()).getParams());
        AR_JPKCS11Mechanism_DH_PKCS_DERIVE dhDerive = (AR_JPKCS11Mechanism_DH_PKCS_DERIVE) mech(AR_JPKCS11_MECH_DH_PKCS_DERIVE);
        // The peer's public value given to the derivation is the JDK key's y.
        dhDerive.publicKey = ((DHPublicKey) jdkPair.getPublic()).getY();
        // 256 bytes is the full length of the 2048-bit prime.
        derived[derived.length - 1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11_VALUE_LEN, 256);
        byte[] tokenSecret = value(session.deriveKey(dhDerive, tokenPair[1], derived));
        DHParameterSpec params = ((DHPublicKey) jdkPair.getPublic()).getParams();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(jdkPair.getPrivate());
        // The JDK side rebuilds the token's public key from its VALUE, read as an unsigned number.
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(
            new BigInteger(1, value(tokenPair[0])), params.getP(), params.getG())), true);
        // The secrets are compared as unsigned BigIntegers, so a difference only in leading zero
        // bytes does not count.
        assertEquals(new BigInteger(1, agreement.generateSecret()), new BigInteger(1, tokenSecret));

        // The data field goes as CK_KEY_DERIVATION_STRING_DATA, which AES_ECB_ENCRYPT_DATA takes.
        AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA encryptData =
            new AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA(CKM_AES_ECB_ENCRYPT_DATA, 0, null);
        // 32 bytes is two AES blocks. The derived key must be those bytes ECB-encrypted under kek,
        // which the JDK computes with a null iv.
        encryptData.data = bytes(32, 10);
        derived[derived.length - 1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11_VALUE_LEN, 32);
        byte[] fromData = value(session.deriveKey(encryptData, kek, derived));
        assertArrayEquals(jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, kekValue, null, encryptData.data), fromData);
    }

    @Test
    public void generatesRandomBytesAndTakesASeed() throws Exception
    {
        byte[] first = new byte[24], second = new byte[24];
        session.seedRandom(bytes(32, 11));
        // Only bytes 4 through 19 are written. The four bytes on each side must stay zero, which
        // proves the offset and length are honoured.
        session.generateRandom(first, 4, 16);
        session.generateRandom(second, 4, 16);
        assertArrayEquals(new byte[4], Arrays.copyOfRange(first, 0, 4));
        assertArrayEquals(new byte[4], Arrays.copyOfRange(first, 20, 24));
        // Sixteen random bytes that are all zero would fail here, with negligible chance.
        assertFalse(Arrays.equals(new byte[16], Arrays.copyOfRange(first, 4, 20)));
        // Two calls after the same seed must still differ.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void functionsSoftHsmLacksPassOnItsCode() throws Exception
    {
        final int notSupported = AR_JPKCS11Exception.AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED;
        final int notParallel = AR_JPKCS11Exception.AR_JPKCS11_EXC_FUNCTION_NOT_PARALLEL;
        final byte[] out = new byte[64];
        final AR_JPKCS11Object[] rsa = rsaPair();
        final AR_JPKCS11Mechanism pkcs = mech(AR_JPKCS11_MECH_RSA_PKCS);
        assertCode(notSupported, () -> session.signRecoverInit(pkcs, rsa[1]));
        assertCode(notSupported, () -> session.signRecover(PLAIN, 0, 16, out, 0));
        assertCode(notSupported, () -> session.verifyRecoverInit(pkcs, rsa[0]));
        assertCode(notSupported, () -> session.verifyRecover(PLAIN, 0, 16, out, 0));
        // A digest is active, so the state calls and the dual-function updates have an operation
        // to act on, yet they still report the not-supported code.
        session.digestInit(mech(AR_JPKCS11_MECH_SHA_1));
        assertCode(notSupported, () -> session.getOperationState());
        assertCode(notSupported, () -> session.setOperationState(new byte[8], null, null));
        assertCode(notSupported, () -> session.digestEncryptUpdate(PLAIN, 0, 16, out, 0));
        assertCode(notSupported, () -> session.decryptDigestUpdate(PLAIN, 0, 16, out, 0));
        assertCode(notSupported, () -> session.signEncryptUpdate(PLAIN, 0, 16, out, 0));
        assertCode(notSupported, () -> session.decryptVerifyUpdate(PLAIN, 0, 16, out, 0));
        // The status and cancel functions report the not-parallel code instead.
        assertCode(notParallel, () -> session.getFunctionStatus());
        assertCode(notParallel, () -> session.cancelFunction());
    }
}
