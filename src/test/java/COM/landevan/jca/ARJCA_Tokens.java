package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.TestToken;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

/**
 * Test setup shared by the JCA tests: the two tokens "jca" and "jca2", the ~/arjca.conf a test
 * class needs (written before ARJCA_Context is first used) and the registered provider.
 */
class ARJCA_Tokens
{
	/** Makes alias names of this run unique, as the tokens keep the objects of earlier runs. */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	static final File HOME = new File(System.getProperty("user.home"));
	static final byte[] DATA = "data to sign".getBytes();
	private static final Map<String, AR_JPKCS11Session> SESSIONS = new HashMap<String, AR_JPKCS11Session>();

	/** Makes both tokens, writes arjca.conf with DefaultSlot on the token named, removes arjca.log, registers the provider. */
	static void Setup(int logLevel, String defaultToken, int keySize, int extractable) throws Exception
	{
		TestToken.slot("jca");
		TestToken.slot("jca2");
		HOME.mkdirs();
		new File(HOME, "arjca.log").delete();
		FileWriter conf = new FileWriter(new File(HOME, "arjca.conf"));
		conf.write("; written by the test\n[Log]\nLogLevel=" + logLevel + "\n\n[General]\nNoGUI=1\nDefaultSlot="
			+ Position(defaultToken) + "\n\n[RSA]\nKeySize=" + keySize + "\nExtractable=" + extractable + "\n");
		conf.close();
		Security.addProvider(new ARJCA_Provider());
	}

	/** 1-based position of the token among the slots holding a token, as DefaultSlot counts. */
	static int Position(String label) throws Exception
	{
		AR_JPKCS11Slot[] slots = TestToken.pkcs11().getSlotList(true);
		for (int i = 0; i < slots.length; i++)
		{
			if (label.equals(slots[i].getTokenInfo().getLabel()))
				return i + 1;
		}
		throw new IllegalStateException("no token " + label);
	}

	static KeyStore Load(String pin) throws Exception
	{
		KeyStore store = KeyStore.getInstance("ARJCA", "ARJCA");
		store.load(null, pin.toCharArray());
		return store;
	}

	static KeyPair Generate(int size) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "ARJCA");
		generator.initialize(size);
		return generator.generateKeyPair();
	}

	static KeyPair Jdk() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static byte[] Sign(String algorithm, String provider, PrivateKey key) throws Exception
	{
		Signature signature = Signature.getInstance(algorithm, provider);
		signature.initSign(key);
		signature.update(DATA);
		return signature.sign();
	}

	static boolean Verify(String algorithm, String provider, PublicKey key, byte[] data, byte[] signed) throws Exception
	{
		Signature signature = Signature.getInstance(algorithm, provider);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(signed);
	}

	/** A user session on the token, kept for the whole test class. */
	static AR_JPKCS11Session Session(String token) throws Exception
	{
		if (!SESSIONS.containsKey(token))
			SESSIONS.put(token, TestToken.userSession(token));
		return SESSIONS.get(token);
	}

	/** The objects matching these (type, value) pairs on the token. */
	static AR_JPKCS11Object[] Find(String token, Object... typesAndValues) throws Exception
	{
		AR_JPKCS11ObjectAttribute[] template = new AR_JPKCS11ObjectAttribute[typesAndValues.length / 2];
		for (int i = 0; i < template.length; i++)
			template[i] = new AR_JPKCS11ObjectAttribute((Integer)typesAndValues[2 * i], typesAndValues[2 * i + 1]);
		return Session(token).findAllObjects(template);
	}

	static String Label(Object slot) throws Exception
	{
		return ((AR_JPKCS11Slot)slot).getTokenInfo().getLabel();
	}
}
