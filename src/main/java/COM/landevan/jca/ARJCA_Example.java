package COM.landevan.jca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Uses the ARJCA provider through the JCA: loads the token KeyStore with the PIN, lists its
 * aliases, generates an RSA key pair on the token, signs and verifies with SHA1withRSA and stores
 * the pair under an alias with a self-signed certificate.
 * Arguments: the token PIN, then optionally the alias (default "example").
 */
public class ARJCA_Example
{
	public static void main(String[] args) throws Exception
	{
		char[] pin = args[0].toCharArray();
		String alias = (args.length > 1) ? args[1] : "example";

		Security.addProvider(new ARJCA_Provider());

		KeyStore store = KeyStore.getInstance("ARJCA", "ARJCA");
		// The stream is not read; the PIN logs in to the tokens at the first listing.
		store.load(null, pin);
		System.out.println(store.size() + " aliases:");
		for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();)
		{
			System.out.println("  " + aliases.nextElement());
		}

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "ARJCA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();

		byte[] message = "Signed on the token".getBytes("UTF-8");
		Signature signature = Signature.getInstance("SHA1withRSA", "ARJCA");
		signature.initSign(pair.getPrivate());
		signature.update(message);
		byte[] signed = signature.sign();
		signature.initVerify(pair.getPublic());
		signature.update(message);
		System.out.println("SHA1withRSA signature verified: " + signature.verify(signed));

		if (store.containsAlias(alias))
		{
			System.out.println("alias " + alias + " is taken, the new pair is not stored");
			return;
		}
		Certificate[] chain = { SelfSignedCertificate(pair, "CN=" + alias) };
		store.setKeyEntry(alias, pair.getPrivate(), pin, chain);
		System.out.println("stored " + alias + ": " + store.isKeyEntry(alias)
			+ ", its public key as " + alias + ", public: " + store.isKeyEntry(alias + ", public"));
	}

	/**
	 * A self-signed X.509 v3 certificate for the pair, valid for a year, signed with SHA1withRSA
	 * by the ARJCA provider (a key of another provider is copied to the token for signing).
	 */
	public static X509Certificate SelfSignedCertificate(KeyPair pair, String name) throws Exception
	{
		byte[] algorithm = Der(0x30, new byte[] { 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7,
			0x0d, 0x01, 0x01, 0x05, 0x05, 0x00 });
		byte[] owner = new X500Principal(name).getEncoded();
		SimpleDateFormat utcTime = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = Der(0x30, Der(0x17, utcTime.format(new Date(now)).getBytes("US-ASCII")),
			Der(0x17, utcTime.format(new Date(now + 365L * 24 * 3600 * 1000)).getBytes("US-ASCII")));
		byte[] body = Der(0x30, Der(0xa0, Der(0x02, new byte[] { 2 })), Der(0x02, BigInteger.valueOf(now).toByteArray()),
			algorithm, owner, validity, owner, pair.getPublic().getEncoded());

		Signature signature = Signature.getInstance("SHA1withRSA", "ARJCA");
		signature.initSign(pair.getPrivate());
		signature.update(body);
		// a BIT STRING starts with its count of unused bits
		byte[] bits = Der(0x03, new byte[] { 0 }, signature.sign());

		byte[] certificate = Der(0x30, body, algorithm, bits);
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
	}

	/** One DER element: the tag, the length, then the parts one after another. */
	static byte[] Der(int tag, byte[]... parts)
	{
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			value.write(part, 0, part.length);
		}
		int length = value.size();
		ByteArrayOutputStream element = new ByteArrayOutputStream();
		element.write(tag);
		if (length >= 0x100)
		{
			element.write(0x82);
			element.write(length >> 8);
		}
		else if (length >= 0x80)
		{
			element.write(0x81);
		}
		element.write(length);
		element.write(value.toByteArray(), 0, length);
		return element.toByteArray();
	}
}
