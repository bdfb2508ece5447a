/*
 * Runs the provider with the other setting values: no logging, default token "jca2", a key size of
 * 4096 in the file and Extractable=0. Method names fix the run order, so the wrong PIN is tried
 * while nothing has logged in yet. Later tests log in with the user PIN before generating keys.
 */
package COM.landevan.jca;

import static COM.landevan.jca.ARJCA_Tokens.*;
import static org.junit.Assert.*;

import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.TestToken;

import java.io.File;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The other settings, in a JVM of their own: LogLevel=0, the token "jca2" as DefaultSlot,
 * KeySize=4096 (not a default size) and Extractable=0. The wrong PIN runs before any login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ARJCA_SettingsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// LogLevel 0, default token "jca2", KeySize 4096 and Extractable 0.
		Setup(0, "jca2", 4096, 0);
	}

	@Test
	public void test1WrongPinListsNothing() throws Exception
	{
		// A wrong PIN loads without an exception but lists no aliases.
		KeyStore store = Load("0000");
		assertFalse(store.aliases().hasMoreElements());
		assertEquals(0, store.size());
		// nor can a signature start without the login
		try
		{
			// A private key built by hand on "jca" with mostly null parts; initSign refuses it
			// because no session has logged in.
			Signature.getInstance("SHA1withRSA", "ARJCA").initSign(new ARJCA_RSAPrivateKey(TestToken.slot("jca"), null, null, BigInteger.ONE, false));
			fail();
		}
		catch (InvalidKeyException expected)
		{
		}
	}

	@Test
	public void test2GeneratesOnTheDefaultTokenWithTheFallbackSize() throws Exception
	{
		// Loading with the right PIN and listing logs in, which generation needs.
		Load(TestToken.USER_PIN).size();
		KeyPair pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
		assertEquals("jca2", Label(((ARJCA_RSAPrivateKey)pair.getPrivate()).GetSlot()));
		// The 4096 from the file is not used as the default size; the pair falls back to 1024
		// bits.
		assertEquals(1024, ((RSAPublicKey)pair.getPublic()).getModulus().bitLength());
	}

	@Test
	public void test3PrivateValuesStayOnTheTokenWithoutExtractable() throws Exception
	{
		KeyStore store = Load(TestToken.USER_PIN);
		KeyPair pair = Generate(512);
		// With Extractable=0, neither the CRT spec nor the private exponent can be read; both come
		// back null.
		assertNull(KeyFactory.getInstance("RSA", "ARJCA").getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class));
		assertNull(((RSAPrivateKey)pair.getPrivate()).getPrivateExponent());

		String alias = "sensitive" + RUN;
		store.setKeyEntry(alias, pair.getPrivate(), null, new Certificate[] { ARJCA_Example.SelfSignedCertificate(pair, "CN=s") });
		AR_JPKCS11Object[] copies = Find("jca2", 3, "AR PKCS 11 CSP (JCA):" + alias);
		assertEquals(1, copies.length);
		// The token copy is found by its prefixed label; it holds attribute 259 true and 354
		// false.
		assertEquals(Boolean.TRUE, copies[0].getAttributeValue(259));
		assertEquals(Boolean.FALSE, copies[0].getAttributeValue(354));
	}

	@Test
	public void test4LogsNothingAtLevelZero() throws Exception
	{
		KeyStore.getInstance("ARJCA", "ARJCA");
		// At level 0, Log returns before opening the file, so the log deleted in setup is never
		// created again.
		assertFalse(new File(HOME, "arjca.log").exists());
	}
}
