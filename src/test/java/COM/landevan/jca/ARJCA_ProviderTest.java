/*
 * Exercises each ARJCA service through the standard JCA entry points against the test tokens "jca"
 * and "jca2", and uses the SunRsaSign provider as the reference wherever a result must be checked
 * independently. The class setup writes the settings file, registers the provider and loads one
 * shared KeyStore with the user PIN, and the store's first listing logs in so that later
 * generation and signing can run. Objects placed on the tokens directly with the PKCS#11 API show
 * how labels, IDs and start dates become aliases and dates. The ARJCA_Tokens helpers then find the
 * objects the provider writes. Every alias ends with RUN because the tokens keep objects from
 * earlier runs.
 */
package COM.landevan.jca;

import static COM.landevan.jca.ARJCA_Tokens.*;
import static org.junit.Assert.*;

import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.TestToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider's services through the JCA, with LogLevel=3, NoGUI=1, the token "jca" as DefaultSlot,
 * KeySize=512 and Extractable=1.
 */
public class ARJCA_ProviderTest
{
	/**
	 * Label prefix of the objects the provider lists under their bare alias: the tests write
	 * labels with it and look up aliases without it.
	 */
	static final String PREFIX = "AR PKCS 11 CSP (JCA):";
	/**
	 * Loaded once in setUp and shared, so each test works with a store that is already logged in.
	 */
	static KeyStore store;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// LogLevel 3, default token "jca", default key size 512 and Extractable 1; the file is
		// written before the provider first reads its settings.
		Setup(3, "jca", 512, 1);
		store = Load(TestToken.USER_PIN);
		// the first listing logs in to the tokens, as generating and signing need
		store.size();
	}

	@Test
	public void registersEveryService() throws Exception
	{
		// Looks the provider up by the name set in its constructor, then checks that each of the
		// five registered services resolves to that same instance, including the KeyStore fetched
		// without naming a provider.
		Provider provider = Security.getProvider("ARJCA");
		assertTrue(provider instanceof ARJCA_Provider);
		assertSame(provider, KeyStore.getInstance("ARJCA").getProvider());
		assertSame(provider, KeyPairGenerator.getInstance("RSA", "ARJCA").getProvider());
		assertSame(provider, KeyFactory.getInstance("RSA", "ARJCA").getProvider());
		assertSame(provider, Signature.getInstance("SHA1withRSA", "ARJCA").getProvider());
		assertSame(provider, Signature.getInstance("MD5withRSA", "ARJCA").getProvider());
	}

	/** A token public key object made with the PKCS#11 API. */
	static void PublicKeyObject(String token, String label, byte[] id, Date start, RSAPublicKey key) throws Exception
	{
		// The template's order is fixed: public-key class, RSA key type, Boolean true under type
		// 1, label, modulus and public exponent, with the optional ID and start date last so that
		// they can be cut off.
		AR_JPKCS11ObjectAttribute[] template = {
			new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY),
			new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA),
			new AR_JPKCS11ObjectAttribute(1, Boolean.TRUE), new AR_JPKCS11ObjectAttribute(3, label),
			new AR_JPKCS11ObjectAttribute(288, key.getModulus()), new AR_JPKCS11ObjectAttribute(290, key.getPublicExponent()),
			new AR_JPKCS11ObjectAttribute(258, id), new AR_JPKCS11ObjectAttribute(272, start) };
		// Keeps 8 attributes when a start date is given, 7 when only an ID is given and 6
		// otherwise; for example, ID "id" with no date gives 7, which drops only the date.
		int length = (start != null) ? 8 : (id != null) ? 7 : 6;
		AR_JPKCS11ObjectAttribute[] used = new AR_JPKCS11ObjectAttribute[length];
		System.arraycopy(template, 0, used, 0, length);
		// Uses the cached user session of that token, so the object is created outside the
		// provider.
		Session(token).createObject(used);
	}

	@Test
	public void listsTheKeysOfAllTokensByAlias() throws Exception
	{
		// One JDK public key is reused for every object, so the objects differ only in label,
		// token and ID.
		RSAPublicKey key = (RSAPublicKey)Jdk().getPublic();
		PublicKeyObject("jca", PREFIX + "listed" + RUN, "id".getBytes(), null, key);
		// Sits on the second token with no prefix, so it has to be listed under a generated alias.
		PublicKeyObject("jca2", "plain" + RUN, "id".getBytes(), null, key);
		// These two labels differ only in case, to check that the listing keeps just one of them.
		PublicKeyObject("jca", PREFIX + "dup" + RUN, "id".getBytes(), null, key);
		PublicKeyObject("jca", PREFIX + "DUP" + RUN, "id".getBytes(), null, key);
		// One object has no ID (length 6) and the next has the temporary-object ID; neither may
		// appear in the listing.
		PublicKeyObject("jca", PREFIX + "noid" + RUN, null, null, key);
		PublicKeyObject("jca", PREFIX + "temp" + RUN, "JCA TEMP OBJECT".getBytes(), null, key);

		// A freshly loaded store, so its listing includes the objects just created.
		List<String> aliases = Collections.list(Load(TestToken.USER_PIN).aliases());
		assertTrue(aliases.contains("listed" + RUN));
		// An unprefixed public key gets an alias built from a fixed text, its label and the first
		// 20 decimal digits of its modulus.
		assertTrue(aliases.contains("PKCS11 Public RSA, plain" + RUN + " " + key.getModulus().toString().substring(0, 20)));
		int duplicates = 0;
		for (String alias : aliases)
		{
			if (alias.equalsIgnoreCase("dup" + RUN))
				duplicates++;
		}
		// Matching here ignores case, so exactly one of "dup" and "DUP" survived.
		assertEquals(1, duplicates);
		// The shared store was first listed before these objects existed, yet it reports the same
		// count, so its size takes in objects created after that first listing.
		assertEquals(aliases.size(), store.size());
		assertTrue(store.containsAlias("listed" + RUN));
		// containsAlias is case-sensitive, unlike the duplicate count above.
		assertFalse(store.containsAlias("LISTED" + RUN));
		assertFalse(store.containsAlias("noid" + RUN));
		assertFalse(store.containsAlias("temp" + RUN));
	}

	@Test
	public void storesAGeneratedPairAndReadsItsEntries() throws Exception
	{
		// Generated on the default token "jca"; ARJCA_Example signs the certificate with the
		// pair's own private key.
		KeyPair pair = Generate(512);
		BigInteger modulus = ((RSAPublicKey)pair.getPublic()).getModulus();
		X509Certificate certificate = ARJCA_Example.SelfSignedCertificate(pair, "CN=pair");
		String alias = "pair" + RUN;
		// A null password is accepted. The private key is stored under the alias, and its public
		// half under the alias plus ", public".
		store.setKeyEntry(alias, pair.getPrivate(), null, new Certificate[] { certificate });

		Key key = store.getKey(alias, null);
		assertTrue(key instanceof ARJCA_RSAPrivateKey);
		assertEquals(modulus, ((RSAPrivateKey)key).getModulus());
		// The public half is a key entry of its own, read back with the same null password.
		assertEquals(modulus, ((RSAPublicKey)store.getKey(alias + ", public", null)).getModulus());
		assertTrue(store.isKeyEntry(alias) && store.isKeyEntry(alias + ", public"));
		assertFalse(store.isCertificateEntry(alias));
		// The first chain element appears as a separate certificate entry named alias plus ", 1",
		// while the alias itself stays a key entry.
		assertTrue(store.isCertificateEntry(alias + ", 1"));
		assertFalse(store.isKeyEntry(alias + ", 1"));
		Certificate[] chain = store.getCertificateChain(alias);
		assertEquals(1, chain.length);
		// The chain comes back as the same DER bytes, so the certificate was stored unchanged.
		assertArrayEquals(certificate.getEncoded(), chain[0].getEncoded());
		assertEquals(modulus, ((RSAPublicKey)chain[0].getPublicKey()).getModulus());
		assertEquals(alias + ", 1", store.getCertificateAlias(store.getCertificate(alias + ", 1")));

		// the session objects were copied to the token with label and ID, then destroyed
		AR_JPKCS11Object[] copies = Find("jca", 3, PREFIX + alias);
		// Exactly one token object carries the prefixed label, and its type-1 attribute is true.
		assertEquals(1, copies.length);
		assertEquals(Boolean.TRUE, copies[0].getAttributeValue(1));
		// Exactly one public key object shares that copy's attribute-258 value, which links the
		// two halves.
		assertEquals(1, Find("jca", 0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY, 258, copies[0].getAttributeValue(258)).length);

		// a taken alias keeps its entry
		store.setKeyEntry(alias, Generate(512).getPrivate(), null, new Certificate[] { certificate });
		// The modulus is still the first pair's, so the second setKeyEntry under the taken alias
		// changed nothing.
		assertEquals(modulus, ((RSAPrivateKey)store.getKey(alias, null)).getModulus());
	}

	@Test
	public void creationDateIsTheStartDate() throws Exception
	{
		// GregorianCalendar counts months from 0 and this constructor gives midnight, so a date
		// held without a time of day can still compare equal.
		Date start = new GregorianCalendar(2024, 0, 15).getTime();
		PublicKeyObject("jca", PREFIX + "dated" + RUN, "dated".getBytes(), start, (RSAPublicKey)Jdk().getPublic());
		// The alias is the label without its prefix. An unknown alias gives null rather than an
		// exception.
		assertEquals(start, store.getCreationDate("dated" + RUN));
		assertNull(store.getCreationDate("unknown" + RUN));
	}

	@Test
	public void storesAForeignKeyWithItsChain() throws Exception
	{
		KeyPair jdk = Jdk();
		X509Certificate certificate = ARJCA_Example.SelfSignedCertificate(jdk, "CN=foreign");
		String alias = "foreign" + RUN;
		// A SunRsaSign private key; storing it makes a token key from it.
		store.setKeyEntry(alias, jdk.getPrivate(), null, new Certificate[] { certificate });

		PrivateKey key = (PrivateKey)store.getKey(alias, null);
		assertTrue(key instanceof ARJCA_RSAPrivateKey);
		// The stored key is a token key, yet a signature made with it through ARJCA verifies under
		// the original JDK public key.
		assertTrue(Verify("SHA1withRSA", "SunRsaSign", jdk.getPublic(), DATA, Sign("SHA1withRSA", "ARJCA", key)));
		assertArrayEquals(certificate.getEncoded(), store.getCertificate(alias + ", 1").getEncoded());
		assertTrue(store.containsAlias(alias + ", public"));
		// For a key entry, getCertificate on the alias itself also returns the first chain
		// element.
		assertArrayEquals(certificate.getEncoded(), store.getCertificate(alias).getEncoded());
		assertNotNull(store.getCertificateChain(alias));
	}

	@Test
	public void storesAndDeletesACertificateEntry() throws Exception
	{
		X509Certificate certificate = ARJCA_Example.SelfSignedCertificate(Jdk(), "CN=trusted");
		String alias = "trusted" + RUN;
		// A certificate with no key becomes a certificate entry under the alias exactly as given.
		store.setCertificateEntry(alias, certificate);
		assertTrue(store.isCertificateEntry(alias));
		assertArrayEquals(certificate.getEncoded(), store.getCertificate(alias).getEncoded());

		store.deleteEntry(alias);
		assertFalse(store.containsAlias(alias));

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// store writes only the fixed ASCII text "AR Store" and none of the entries; the null
		// password is accepted.
		store.store(file, null);
		assertEquals("AR Store", file.toString("US-ASCII"));
	}

	@Test
	public void generatesPairsOfTheSizeAskedOnTheDefaultToken() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "ARJCA");
		// No initialize call is made, so the size comes from KeySize=512 in the settings file and
		// the pair lands on the token chosen by DefaultSlot.
		KeyPair pair = generator.generateKeyPair();
		assertEquals(512, ((RSAPublicKey)pair.getPublic()).getModulus().bitLength());
		// GetSlot returns the slot, and that slot's token label names the default token.
		assertEquals("jca", Label(((ARJCA_RSAPrivateKey)pair.getPrivate()).GetSlot()));

		generator.initialize(1024);
		assertEquals(1024, ((RSAPublicKey)generator.generateKeyPair().getPublic()).getModulus().bitLength());
		// The spec sets both the size and the public exponent; exponent 3 is kept, and the null
		// random source is accepted.
		generator.initialize(new RSAKeyGenParameterSpec(768, BigInteger.valueOf(3)), null);
		RSAPublicKey key = (RSAPublicKey)generator.generateKeyPair().getPublic();
		assertEquals(768, key.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(3), key.getPublicExponent());
		try
		{
			// 511 bits is refused, one bit below the 512 accepted above.
			generator.initialize(511);
			fail();
		}
		catch (InvalidParameterException expected)
		{
		}
		try
		{
			// 4097 bits is refused even with the common exponent F4 (65537).
			generator.initialize(new RSAKeyGenParameterSpec(4097, RSAKeyGenParameterSpec.F4));
			fail();
		}
		catch (InvalidParameterException expected)
		{
		}
	}

	@Test
	public void factoryMakesTokenKeysFromSpecsAndEncodings() throws Exception
	{
		KeyFactory factory = KeyFactory.getInstance("RSA", "ARJCA");
		KeyPair jdk = Jdk();
		RSAPublicKey jdkPublic = (RSAPublicKey)jdk.getPublic();
		RSAPrivateCrtKey jdkPrivate = (RSAPrivateCrtKey)jdk.getPrivate();

		// Three paths to a public key (spec, X.509 encoding and translation of a JDK key) must
		// each give a token public key.
		PublicKey[] publics = { factory.generatePublic(new RSAPublicKeySpec(jdkPublic.getModulus(), jdkPublic.getPublicExponent())),
			factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())), (PublicKey)factory.translateKey(jdkPublic) };
		for (PublicKey key : publics)
		{
			assertTrue(key instanceof ARJCA_RSAPublicKey);
			assertEquals(jdkPublic.getFormat(), key.getFormat());
			// Same format and encoding bytes as the JDK key, so the token key encodes as a
			// standard X.509 SubjectPublicKeyInfo.
			assertArrayEquals(jdkPublic.getEncoded(), key.getEncoded());
			assertEquals(jdkPublic.getModulus(), factory.getKeySpec(key, RSAPublicKeySpec.class).getModulus());
		}
		// translateKey hands back the very same instance when the key is already the provider's
		// own type.
		assertSame(publics[0], factory.translateKey(publics[0]));

		// Private keys come from a full CRT spec and from the PKCS#8 encoding.
		PrivateKey[] privates = { factory.generatePrivate(new RSAPrivateCrtKeySpec(jdkPrivate.getModulus(),
			jdkPrivate.getPublicExponent(), jdkPrivate.getPrivateExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(),
			jdkPrivate.getPrimeExponentP(), jdkPrivate.getPrimeExponentQ(), jdkPrivate.getCrtCoefficient())),
			factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded())) };
		KeyFactory sun = KeyFactory.getInstance("RSA", "SunRsaSign");
		for (PrivateKey key : privates)
		{
			// The CRT spec can be read back only because Extractable=1; ARJCA_SettingsTest gets
			// null with Extractable=0.
			RSAPrivateCrtKeySpec spec = factory.getKeySpec(key, RSAPrivateCrtKeySpec.class);
			assertEquals(jdkPrivate.getPrimeP(), spec.getPrimeP());
			assertEquals(jdkPrivate.getPrimeQ(), spec.getPrimeQ());
			assertEquals(jdkPrivate.getModulus(), spec.getModulus());
			// the CRT values and the private exponent worked out from the primes sign as the key
			assertTrue(Verify("SHA1withRSA", "SunRsaSign", jdkPublic, DATA, Sign("SHA1withRSA", "SunRsaSign", sun.generatePrivate(spec))));
			// A second check: the token key's private exponent alone, with the modulus, also signs
			// correctly under SunRsaSign.
			PrivateKey plain = sun.generatePrivate(new RSAPrivateKeySpec(spec.getModulus(), ((RSAPrivateKey)key).getPrivateExponent()));
			assertTrue(Verify("SHA1withRSA", "SunRsaSign", jdkPublic, DATA, Sign("SHA1withRSA", "SunRsaSign", plain)));
		}
	}

	@Test
	public void factoryRefusesWhatItCannotBuild() throws Exception
	{
		KeyFactory factory = KeyFactory.getInstance("RSA", "ARJCA");
		// A spec holding only the modulus and private exponent, with no primes, makes the factory
		// return null, not throw.
		RSAPrivateCrtKey jdkPrivate = (RSAPrivateCrtKey)Jdk().getPrivate();
		// a token private key needs the primes
		assertNull(factory.generatePrivate(new RSAPrivateKeySpec(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent())));
		try
		{
			// A spec of another algorithm is refused with InvalidKeySpecException.
			factory.generatePublic(new DSAPublicKeySpec(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
			fail();
		}
		catch (InvalidKeySpecException expected)
		{
		}
		try
		{
			// A token private key is not exported as PKCS#8, even with Extractable=1.
			factory.getKeySpec(factory.translateKey(jdkPrivate), PKCS8EncodedKeySpec.class);
			fail();
		}
		catch (InvalidKeySpecException expected)
		{
		}
		try
		{
			// A secret AES key is not RSA, so translateKey throws InvalidKeyException.
			factory.translateKey(new SecretKeySpec(new byte[16], "AES"));
			fail();
		}
		catch (InvalidKeyException expected)
		{
		}
	}

	@Test
	public void signsAndVerifiesWithTokenAndForeignKeys() throws Exception
	{
		KeyPair pair = Generate(512);
		RSAPublicKey tokenPublic = (RSAPublicKey)pair.getPublic();
		// The token public key's modulus and exponent are rebuilt as a SunRsaSign key, to show
		// that the token signatures follow the standard format.
		PublicKey jdkView = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
			new RSAPublicKeySpec(tokenPublic.getModulus(), tokenPublic.getPublicExponent()));
		KeyPair jdk = Jdk();
		for (String algorithm : new String[] { "SHA1withRSA", "MD5withRSA" })
		{
			byte[] signed = Sign(algorithm, "ARJCA", pair.getPrivate());
			assertTrue(Verify(algorithm, "ARJCA", tokenPublic, DATA, signed));
			// Changed data must make verification return false rather than throw.
			assertFalse(Verify(algorithm, "ARJCA", tokenPublic, "changed data".getBytes(), signed));
			Signature atOffset = Signature.getInstance(algorithm, "ARJCA");
			atOffset.initVerify(tokenPublic);
			atOffset.update(DATA);
			// The signature sits at offset 5 of a buffer 8 bytes longer, so verify must read only
			// signed.length bytes from there; for a 512-bit key that is 64 bytes, at offsets 5 to
			// 68.
			byte[] buffer = new byte[signed.length + 8];
			System.arraycopy(signed, 0, buffer, 5, signed.length);
			assertTrue(atOffset.verify(buffer, 5, signed.length));
			assertTrue(Verify(algorithm, "ARJCA", jdkView, DATA, signed));
			assertTrue(Verify(algorithm, "SunRsaSign", jdkView, DATA, signed));
			// A JDK private key passed to ARJCA still signs, and SunRsaSign verifies the result.
			assertTrue(Verify(algorithm, "SunRsaSign", jdk.getPublic(), DATA, Sign(algorithm, "ARJCA", jdk.getPrivate())));
		}
	}

	@Test
	public void signaturesThrowWhatTheyCannotDo() throws Exception
	{
		// Attribute 264 is turned off on the generated private key's token object, and after that
		// initSign must refuse the key.
		KeyPair barred = Generate(512);
		((ARJCA_RSAPrivateKey)barred.getPrivate()).GetObject().setAttributeValue(new AR_JPKCS11ObjectAttribute(264, Boolean.FALSE));
		RSAPrivateCrtKey jdk = (RSAPrivateCrtKey)Jdk().getPrivate();
		// a foreign key without its CRT values cannot be made a token key
		PrivateKey noCrt = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new RSAPrivateKeySpec(jdk.getModulus(), jdk.getPrivateExponent()));
		// Both refused keys fail with both algorithms already at initSign, with
		// InvalidKeyException.
		for (String algorithm : new String[] { "SHA1withRSA", "MD5withRSA" })
		{
			for (PrivateKey key : new PrivateKey[] { barred.getPrivate(), noCrt })
			{
				try
				{
					Signature.getInstance(algorithm, "ARJCA").initSign(key);
					fail();
				}
				catch (InvalidKeyException expected)
				{
				}
			}
		}

		// Calls the SPI directly to reach states the Signature wrapper would block; update before
		// any init must throw SignatureException.
		ARJCA_SignatureRSASHA1 spi = new ARJCA_SignatureRSASHA1();
		try
		{
			spi.engineUpdate(DATA, 0, DATA.length);
			fail();
		}
		catch (SignatureException expected)
		{
		}
		spi.engineInitSign(Generate(512).getPrivate());
		spi.engineUpdate(DATA, 0, DATA.length);
		// Closes the session held in ContOp after update, so the final sign on the token fails.
		spi.ContOp.GetSession().close();
		try
		{
			// The 64-byte buffer fits a 512-bit key (512 / 8 = 64), so the failure comes from the
			// closed session and not from the buffer size.
			spi.engineSign(new byte[64], 0, 64);
			fail();
		}
		catch (SignatureException expected)
		{
		}
	}

	@Test
	public void tokenCertificateReadsAsTheJdkParse() throws Exception
	{
		KeyPair pair = Generate(512);
		X509Certificate jdk = ARJCA_Example.SelfSignedCertificate(pair, "CN=certificate, O=ARJCA");
		String alias = "certificate" + RUN;
		store.setKeyEntry(alias, pair.getPrivate(), null, new Certificate[] { jdk });

		X509Certificate token = (X509Certificate)store.getCertificate(alias);
		// A key entry's certificate comes back as the provider's own certificate class.
		assertTrue(token instanceof ARJCA_Certificate);
		assertArrayEquals(jdk.getEncoded(), token.getEncoded());
		assertArrayEquals(jdk.getTBSCertificate(), token.getTBSCertificate());
		assertArrayEquals(jdk.getSignature(), token.getSignature());
		assertEquals(jdk.getSubjectX500Principal(), token.getSubjectX500Principal());
		assertEquals(jdk.getIssuerX500Principal(), token.getIssuerX500Principal());
		assertEquals(jdk.getSerialNumber(), token.getSerialNumber());
		assertEquals(jdk.getNotBefore(), token.getNotBefore());
		assertEquals(jdk.getNotAfter(), token.getNotAfter());
		assertEquals(jdk.getSigAlgOID(), token.getSigAlgOID());
		assertEquals(jdk.getVersion(), token.getVersion());
		// Even the text form matches, so each field it prints is parsed the same way in both.
		assertEquals(jdk.toString(), token.toString());
		// verify throws on a bad signature, so reaching the next line means the token copy
		// verified under the JDK public key.
		token.verify(jdk.getPublicKey());
		assertTrue(token.getPublicKey() instanceof ARJCA_RSAPublicKey);
		// The public key inside the token certificate is a token key with the same encoding.
		assertArrayEquals(jdk.getPublicKey().getEncoded(), token.getPublicKey().getEncoded());
	}

	@Test
	public void publicKeyFindsItsObjectAgainByModulus() throws Exception
	{
		KeyPair pair = Generate(512);
		ARJCA_RSAPublicKey key = (ARJCA_RSAPublicKey)pair.getPublic();
		AR_JPKCS11Object first = key.GetObject();
		// Copies the public key object with attribute 1 set false and then destroys the original,
		// so the key's stored object is gone while a copy with the same modulus remains.
		Session("jca").copyObject(first, new AR_JPKCS11ObjectAttribute[] { new AR_JPKCS11ObjectAttribute(1, Boolean.FALSE) });
		first.destroy();
		assertTrue(Verify("SHA1withRSA", "ARJCA", key, DATA, Sign("SHA1withRSA", "ARJCA", pair.getPrivate())));
		// Verification still worked, and the key now holds a different object, the one found after
		// the first had vanished.
		assertNotSame(first, key.GetObject());
	}

	@Test
	public void logsEveryCallAtLevelThree() throws Exception
	{
		KeyStore.getInstance("ARJCA", "ARJCA");
		// Creating a KeyStore writes a start line at level 3, which LogLevel=3 lets through.
		assertTrue(LogText().contains("ARJCA_KeyStore.Constructor start"));
	}

	static int TemporaryObjects() throws Exception
	{
		// Counts the objects on "jca" whose attribute 258, the one PublicKeyObject fills with the
		// ID, holds the temporary-object text; these are the temporary objects not yet destroyed.
		return Find("jca", 258, "JCA TEMP OBJECT".getBytes()).length;
	}

	static String LogText() throws Exception
	{
		// Setup deleted the log, so the text holds only this JVM's lines.
		return new String(Files.readAllBytes(new File(HOME, "arjca.log").toPath()));
	}

	@Test
	public void garbageThreadDestroysDroppedTemporaryKeys() throws Exception
	{
		// counted first: the garbage thread that generating starts may already destroy the dropped pair
		int before = TemporaryObjects();
		// The pair is dropped at once, leaving its temporary objects for finalization.
		Generate(512);
		// Runs the collector thread up to 10 times, joining each run, and stops once the count is
		// back at its earlier value.
		for (int i = 0; (i < 10) && (TemporaryObjects() > before); i++)
		{
			Thread collector = new ARJCA_gc(ARJCA_Context.Log);
			collector.start();
			collector.join();
		}
		assertTrue(TemporaryObjects() <= before);

		// Cleanup destroys a temporary object once, so a second Cleanup (the finalizer's) finds no handle to destroy
		KeyPair pair = Generate(512);
		// The number of pieces grows with each new error line, so equal piece counts before and
		// after mean the second Cleanup logged no delete error.
		int errors = LogText().split("ERROR ON DELETING").length;
		for (int i = 0; i < 2; i++)
		{
			((ARJCA_RSAPrivateKey)pair.getPrivate()).Cleanup();
			((ARJCA_RSAPublicKey)pair.getPublic()).Cleanup();
		}
		assertEquals(errors, LogText().split("ERROR ON DELETING").length);
	}
}
