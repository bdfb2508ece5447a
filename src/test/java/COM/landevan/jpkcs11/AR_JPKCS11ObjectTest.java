/*
 * Creates session objects on a token and checks how attribute values of each kind come back, such
 * as integers, booleans, strings, byte arrays, dates and BigIntegers. It also checks how
 * attributes are changed and copied, how searches return their results, how refused attributes are
 * reported and what a destroyed handle gives. Each test opens its own user session on the
 * "objects" token and closes it after. publicKey builds an RSA public key that carries one
 * attribute of each kind. The static template helper is also used by the crypto tests to build
 * every key and search template.
 */
package COM.landevan.jpkcs11;

import static COM.landevan.jpkcs11.AR_JPKCS11Object.*;
import static org.junit.Assert.*;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Object;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Objects, their attributes of every value kind, and the search.
 */
public class AR_JPKCS11ObjectTest
{
    /** A 1024-bit modulus: its top bit is set, so BigInteger.toByteArray() adds a zero byte. */
    static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(1023).add(BigInteger.valueOf(0x1234567));
    /**
     * Both Dates are built at midnight by the year-offset constructor. The read-back values must
     * be equal, so they hold no time of day.
     */
    static final Date START = new Date(124, 0, 31), END = new Date(130, 11, 1);

    private AR_JPKCS11Session session;

    /**
     * Takes alternating type and value arguments. The count is halved, so a trailing unpaired
     * argument is dropped: 5 arguments give 2 attributes. Each type must be an Integer or the cast
     * fails, and a null value is passed on as is.
     */
    static AR_JPKCS11ObjectAttribute[] template(Object... typesAndValues)
    {
        AR_JPKCS11ObjectAttribute[] template = new AR_JPKCS11ObjectAttribute[typesAndValues.length / 2];
        for (int i = 0; i < template.length; i++)
            template[i] = new AR_JPKCS11ObjectAttribute((Integer) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        return template;
    }

    /**
     * Builds one empty attribute per type and fills them all in a single call. The results line up
     * with the types by index.
     */
    static AR_JPKCS11ObjectAttribute[] read(AR_JPKCS11Object object, int... types) throws AR_JPKCS11Exception
    {
        AR_JPKCS11ObjectAttribute[] attributes = new AR_JPKCS11ObjectAttribute[types.length];
        for (int i = 0; i < types.length; i++)
            attributes[i] = new AR_JPKCS11ObjectAttribute(types[i]);
        object.getAttributeValues(attributes);
        return attributes;
    }

    static int handle(AR_JPKCS11Object object)
    {
        // Found objects are compared by module handle rather than by Java reference. This works
        // only for objects of the native implementation.
        return ((AR_NativePKCS11Object) object).getObjectHandle();
    }

    @Before
    public void open() throws Exception
    {
        session = TestToken.userSession("objects");
    }

    @After
    public void close() throws Exception
    {
        session.close();
    }

    private AR_JPKCS11Object publicKey(String label) throws Exception
    {
        // The ID is a Byte[] rather than a byte[], the same kind the getter returns. Neither
        // SUBJECT nor MODULUS_BITS is given, so their read-back shows what the module fills in.
        return session.createObject(template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_PUBLIC_KEY, AR_JPKCS11_KEY_TYPE,
            AR_JPKCS11_KEY_TYPE_RSA, AR_JPKCS11_TOKEN, false, AR_JPKCS11_LABEL, label,
            AR_JPKCS11_ID, new Byte[] { 7, -1 }, AR_JPKCS11_START_DATE, START, AR_JPKCS11_END_DATE, END,
            AR_JPKCS11_MODULUS, MODULUS, AR_JPKCS11_PUBLIC_EXPONENT, BigInteger.valueOf(65537),
            AR_JPKCS11_VERIFY, true, AR_JPKCS11_ENCRYPT, false));
    }

    /** findAllObjects loops until findObjects gives null: the timeout turns a missing null into a failure. */
    @Test(timeout = 60000)
    public void createsReadsChangesCopiesFindsAndDestroysObjects() throws Exception
    {
        AR_JPKCS11Object data = session.createObject(template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_DATA,
            AR_JPKCS11_TOKEN, false, AR_JPKCS11_LABEL, "notes", AR_JPKCS11_VALUE, new byte[] { 1, 2, 3 }));
        // APPLICATION and the unnamed byte-valued type are left unset. The assertions check that
        // an empty string attribute reads as "" while an empty byte attribute reads as null.
        AR_JPKCS11ObjectAttribute[] d = read(data, AR_JPKCS11_CLASS, AR_JPKCS11_LABEL, AR_JPKCS11_VALUE,
            AR_JPKCS11_APPLICATION, 0x12 /* CKA_OBJECT_ID, empty */);
        assertEquals(Integer.valueOf(0), d[0].getValue());
        assertEquals("notes", d[1].getValue());
        assertArrayEquals(new Byte[] { 1, 2, 3 }, (Byte[]) d[2].getValue());
        assertEquals("empty String attribute", "", d[3].getValue());
        assertNull("empty byte attribute", d[4].getValue());

        AR_JPKCS11Object key = publicKey("rsa");
        AR_JPKCS11ObjectAttribute[] k = read(key, AR_JPKCS11_CLASS, AR_JPKCS11_KEY_TYPE, AR_JPKCS11_TOKEN,
            AR_JPKCS11_VERIFY, AR_JPKCS11_ENCRYPT, AR_JPKCS11_LABEL, AR_JPKCS11_ID, AR_JPKCS11_START_DATE,
            AR_JPKCS11_END_DATE, AR_JPKCS11_MODULUS, AR_JPKCS11_MODULUS_BITS, AR_JPKCS11_PUBLIC_EXPONENT,
            AR_JPKCS11_SUBJECT, 0x166 /* CKA_KEY_GEN_MECHANISM, unlisted */);
        // The class and key type read back as Integers, and the boolean attributes read back as
        // Booleans.
        assertEquals(Integer.valueOf(2), k[0].getValue());
        assertEquals(Integer.valueOf(0), k[1].getValue());
        assertEquals(Boolean.FALSE, k[2].getValue());
        assertEquals(Boolean.TRUE, k[3].getValue());
        assertEquals(Boolean.FALSE, k[4].getValue());
        assertEquals("rsa", k[5].getValue());
        assertArrayEquals(new Byte[] { 7, -1 }, (Byte[]) k[6].getValue());
        assertEquals(START, k[7].getValue());
        assertEquals(END, k[8].getValue());
        assertEquals(MODULUS, k[9].getValue());
        // MODULUS_BITS was never given, so the module works it out from the modulus.
        assertEquals(Integer.valueOf(1024), k[10].getValue());
        assertEquals(BigInteger.valueOf(65537), k[11].getValue());
        assertNull(k[12].getValue());
        // A type the wrapper does not list still arrives, as a Byte[].
        assertTrue(k[13].getValue() instanceof Byte[]);
        assertEquals(-1, key.getSize());

        key.setAttributeValue(new AR_JPKCS11ObjectAttribute(AR_JPKCS11_LABEL, "renamed"));
        assertEquals("renamed", key.getAttributeValue(AR_JPKCS11_LABEL));
        // The copy takes a new label from the template and keeps the other attributes, such as the
        // modulus.
        AR_JPKCS11Object copy = session.copyObject(key, template(AR_JPKCS11_LABEL, "copied"));
        assertEquals(MODULUS, copy.getAttributeValue(AR_JPKCS11_MODULUS));

        // Only the copy carries "copied", because the original was renamed just before.
        AR_JPKCS11Object[] found = session.findAllObjects(template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_PUBLIC_KEY,
            AR_JPKCS11_LABEL, "copied"));
        assertEquals(1, found.length);
        assertEquals(handle(copy), handle(found[0]));
        assertEquals(0, session.findAllObjects(template(AR_JPKCS11_LABEL, "no such label")).length);
        byte[] unsigned = new byte[128];
        // MODULUS.toByteArray() is 129 bytes with a leading zero. Skipping it gives the plain
        // 128-byte form that both the key and its copy must match, so the search finds 2.
        System.arraycopy(MODULUS.toByteArray(), 1, unsigned, 0, 128);
        assertEquals("BigInteger written without its leading zero byte", 2,
                     session.findAllObjects(template(AR_JPKCS11_MODULUS, unsigned)).length);

        copy.destroy();
        // Destroying the copy removes it from searches and leaves the original untouched.
        assertEquals(0, session.findAllObjects(template(AR_JPKCS11_LABEL, "copied")).length);
        assertEquals("renamed", key.getAttributeValue(AR_JPKCS11_LABEL));
    }

    @Test
    public void findObjectsGivesBatchesThenNull() throws Exception
    {
        publicKey("twin");
        publicKey("twin");
        session.findObjectsInit(template(AR_JPKCS11_LABEL, "twin"));
        // A batch of 10 holds both matches at once. The next call gives null rather than an empty
        // array, which is the end signal findAllObjects waits for.
        assertEquals(2, session.findObjects(10).length);
        assertNull(session.findObjects(10));
        session.findObjectsFinal();
        // After findObjectsFinal, the search is over and further findObjects calls report that no
        // operation is initialized.
        TestToken.assertCode(AR_JPKCS11Exception.AR_JPKCS11_EXC_OPERATION_NOT_INITIALIZED, () -> session.findObjects(1));
    }

    @Test
    public void refusedAttributesAreNamedWhileTheOthersArrive() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        AR_JPKCS11Object key = session.createObject(template(AR_JPKCS11_CLASS, AR_JPKCS11_CLASS_PRIVATE_KEY,
            AR_JPKCS11_KEY_TYPE, AR_JPKCS11_KEY_TYPE_RSA, AR_JPKCS11_TOKEN, false, AR_JPKCS11_PRIVATE, true,
            AR_JPKCS11_SENSITIVE, true, AR_JPKCS11_LABEL, "secret", AR_JPKCS11_MODULUS, jdk.getModulus(),
            AR_JPKCS11_PUBLIC_EXPONENT, jdk.getPublicExponent(), AR_JPKCS11_PRIVATE_EXPONENT,
            jdk.getPrivateExponent(), AR_JPKCS11_PRIME_1, jdk.getPrimeP(), AR_JPKCS11_PRIME_2, jdk.getPrimeQ(),
            AR_JPKCS11_EXPONENT_1, jdk.getPrimeExponentP(), AR_JPKCS11_EXPONENT_2, jdk.getPrimeExponentQ(),
            AR_JPKCS11_COEFFICIENT, jdk.getCrtCoefficient()));

        // Four attributes: a readable label, a sensitive private exponent, a readable modulus and
        // a type no object has.
        AR_JPKCS11ObjectAttribute[] attributes = {
            new AR_JPKCS11ObjectAttribute(AR_JPKCS11_LABEL), new AR_JPKCS11ObjectAttribute(AR_JPKCS11_PRIVATE_EXPONENT),
            new AR_JPKCS11ObjectAttribute(AR_JPKCS11_MODULUS), new AR_JPKCS11ObjectAttribute(0x7ffffff0) };
        try {
            key.getAttributeValues(attributes);
            fail();
        } catch (AR_JPKCS11GetAttrException e) {
            assertEquals(AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_SENSITIVE, e.getCode());
            assertArrayEquals(new int[] { 0x11, 0x12 }, e.getErrorCodes());
            assertArrayEquals(new int[] { AR_JPKCS11_PRIVATE_EXPONENT, 0x7ffffff0 }, e.getWrongAttrTypes());
        }
        // The readable attributes are still filled in despite the exception, and the refused one
        // stays null.
        assertEquals("secret", attributes[0].getValue());
        assertNull(attributes[1].getValue());
        assertEquals(jdk.getModulus(), attributes[2].getValue());
    }

    @Test
    public void showsBigValuesWholeAndReadsEachValueKindByItsGetter() throws Exception
    {
        // toString prints a BigInteger attribute whole, in decimal, without cutting it short.
        assertTrue(publicKey("shown").toString().contains("MODULUS : " + MODULUS + " , "));
        AR_JPKCS11ObjectAttribute value = new AR_JPKCS11ObjectAttribute(AR_JPKCS11_VALUE);
        // A getter fails with its own code when the attribute holds no value of its kind. Once a
        // BigInteger is stored, reading it as a byte array fails with a different code.
        TestToken.assertCode(19, () -> value.getBigIntegerAttributeValue());
        value.setBigIntegerAttributeValue(MODULUS.toByteArray());
        assertEquals(MODULUS.toString(), attrToString(AR_JPKCS11_VALUE, value.getValue()));
        TestToken.assertCode(18, () -> value.getByteArrayAttributeValue());
    }

    @Test
    public void destroyedHandleIsInvalid() throws Exception
    {
        AR_JPKCS11Object key = publicKey("gone");
        // Once the object is destroyed, reading, writing or destroying it again must all report an
        // invalid handle.
        key.destroy();
        int invalid = AR_JPKCS11Exception.AR_JPKCS11_EXC_OBJECT_HANDLE_INVALID;
        TestToken.assertCode(invalid, () -> key.getAttributeValue(AR_JPKCS11_LABEL));
        TestToken.assertCode(invalid, () -> key.setAttributeValue(new AR_JPKCS11ObjectAttribute(AR_JPKCS11_LABEL, "x")));
        TestToken.assertCode(invalid, () -> key.destroy());
    }
}
