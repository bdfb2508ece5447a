/*
 * Wraps a native PKCS#11 library for a JCA provider. It loads the library once, picks a slot, and
 * caches one read/write session for each slot it reuses. It also logs the user in and reads,
 * writes, searches and copies token objects. The library handle, session cache, login flag and
 * init flag are static, so every ARJCA_Context instance shares them, and constructing one triggers
 * Initialize. The create, find and copy methods all get their session through GetSessionForSlot.
 * Settings come from arjca.conf in the user's home directory and drive slot choice, log level, RSA
 * key size and the extractable/sensitive pair, while caught library errors are logged and turned
 * into null or false returns.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11SessionInfo;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.AR_JPKCS11TokenInfo;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

public class ARJCA_Context
{
	 static final String ARJCA_OBJECT_LABEL_PREFIX = "AR PKCS 11 CSP (JCA):";
	 static  final String CSP_OBJECT_LABEL_PREFIX =  "AR PKCS 11 CSP";

	/**
	 * Set once the native library loads. Initialize returns early while it is true, and the
	 * shutdown hook finalizes the library only when it is true.
	 */
	private static boolean Initialized = false;
	private static byte Exponent[] = { 0x00, 0x01, 0x00, 0x01 };

	public static ARJCA_Log Log;
	public static ARJCA_Conf Conf; 
	/**
	 * Native library handle created in Initialize; it is null until that call succeeds.
	 */
	private static AR_NativePKCS11 AR;
	/**
	 * Only Login sets this after class loading, and only to true, so one success on any token
	 * leaves it true for every context.
	 */
	private static boolean LoggedIn;
	/**
	 * Raw list of AR_JPKCS11Session objects shared by all instances; GetSessionForSlot reuses an
	 * entry whose slot is the same object.
	 */
	private static LinkedList Sessions;


	/**
	 * Assigned only by RunGarbageThread; it stays null otherwise.
	 */
	private ARJCA_gc GarbageThread;

	static
	{
		// Both the log file and the config file are read from or written to the user's home
		// directory.
		String localDir = System.getProperty("user.home");
		Log = new ARJCA_Log(localDir+"/arjca.log",0);

		try
		{
	   		Conf = new ARJCA_Conf(localDir+"/arjca.conf");
		}
		catch(IOException e)
		{
			Log.Log("Error reading INI file, using defaults",1);
		}

		// The configured level is clamped into 0..3, so 5 becomes 3 and -2 becomes 0 before the
		// log is switched to it.
		int logLevel = Conf.GetObjectInt("Log","LogLevel");
		if(logLevel > 3)
		{
			logLevel = 3;
		}
		if(logLevel < 0)
		{
			logLevel =0;
		}
		Log.ChangeLogLevel(logLevel);

		Sessions = new LinkedList();
		LoggedIn = false;
		// Runs at JVM exit and calls the library's finalize only if Initialize succeeded, so a
		// process that never loaded the library does not call into it.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
      			public void run()
			{  
        			if (Initialized)       
				{
            				try                               
					{                 
                       					AR.finalize();   
						Log.Log("Finalize OK, Process terminating.",1);
                    			}
                    
					catch (AR_JPKCS11Exception e)    
					{                                 
						Log.Log("Error on Finalize",1);
                    			}                                    
				}                                          
      			}                                                  
 		});                                                  
	}

	public ARJCA_Context()
	{
		// A failed load is only logged here; most methods call Initialize again, which retries
		// while loading has not yet succeeded.
		Initialize();
	}

	protected void finalize() throws Throwable 
	{
		super.finalize();
	}


	/**
	 * Starts a new ARJCA_gc thread with the shared log on each call; the field keeps only the
	 * latest one.
	 */
	public void RunGarbageThread()
	{
		GarbageThread = new ARJCA_gc(Log);
		GarbageThread.start();
	}

	/**
	 * After the first success this returns true at once. On failure Initialized stays false, so
	 * the next call tries getInstance again.
	 */
	public synchronized boolean Initialize()
	{
		if(Initialized == true)
			return true;

		Log.LogFuncStart("ARJCA_Context","Initialize");

		try
		{
			// Every method in this class uses the AR handle set here. The library locks for itself:
			// finalizers and the garbage thread destroy temporary keys from other threads.
			AR = (AR_NativePKCS11)AR_JPKCS11.getInstance("Sadaptor",null,AR_JPKCS11.AR_JPKCS11_FLG_LIB_CAN_USE_OS_LOCKING);
			Log.Log("Sadaptor initialized",1);
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}

		Initialized = true;
		return true;

	}

	public synchronized AR_JPKCS11Slot ChooseSlotFromList() 
	{

		// With NoGUI=1 the DefaultSlot setting decides through GetCurrentSlot, and no dialog is
		// shown.
		if(Conf.GetObjectInt("General","NoGUI") == 1)
		{
			Log.Log("No Gui chosen in INI file",1);
			return GetCurrentSlot();
		}

		if(!Initialize())
			return null;	


		AR_JPKCS11Slot[] slotList;
		int slots;

		try
		{
			slotList = AR.getSlotList(true);
			slots = slotList.length;

			if(slots <= 0)
			{
				Log.Log("0 slots found",1);
				return null;
			}
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}


		// A single slot is returned without asking the user, and its token info is never read.
		if(slots == 1)
		{
			Log.Log("First and only slot chosen",1);
			return slotList[0];
		}

		int i;
		String tokenList[] = new String[slots];

		AR_JPKCS11TokenInfo tokenInfo;

		for(i=0;i<slots;i++)
		{
			try
			{
				tokenInfo = slotList[i].getTokenInfo();
			}
			catch(AR_JPKCS11Exception e)
			{
				Log.ExceptionLog(e);
				return null;
			}
			// Labels are collected in slot order, so tokenList[i] belongs to slotList[i]; a
			// failure reading any one token aborts the whole choice with null.
			tokenList[i] = new String(tokenInfo.getLabel());
		}

		// A throwaway Frame parents the modal dialog and is disposed right after it closes,
		// whatever the choice.
		Frame top = new Frame();
		String choice = (String)JOptionPane.showInputDialog(top,"Choose a Token for Generation :"," Token Selection",JOptionPane.PLAIN_MESSAGE,null,tokenList,tokenList[0]);
		top.dispose();

		if(choice != null) 
		{
			for(i = 0;i<slots;i++)
			{
				// Reference comparison works because JOptionPane returns the very element of
				// tokenList that was picked; a cancelled dialog returns null and reaches the error
				// return below.
				if(choice == tokenList[i])
				{
					Log.Log("Slot "+tokenList[i]+" was chosen by the user",1);
					return slotList[i];
				}
			}
		}

		Log.Log("Error choosing slot with GUI!!",1);
		return null;
	}

	/**
	 * DefaultSlot is 1-based: with three slots a value of 2 returns slotList[1], while 0 or 4
	 * falls back to slotList[0]. An empty list gives null.
	 */
	public synchronized AR_JPKCS11Slot GetCurrentSlot() 
	{
		AR_JPKCS11Slot[] slotList;
		int slots;

		if(!Initialize())
			return null;

		try
		{
			slotList = AR.getSlotList(true);
			Log.LogSlotList(slotList);
			slots = slotList.length;
			if (slots <= 0)
				return null;

			int defaultSlot = Conf.GetObjectInt("General","DefaultSlot");
			if( (defaultSlot >= 1) && (defaultSlot <= slots))
			{
				return slotList[defaultSlot - 1];
			}

			return slotList[0];
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	/**
	 * Gives null instead of an empty array when no slot is listed, so callers only need a null
	 * check.
	 */
	public synchronized AR_JPKCS11Slot[] GetVisibleSlots()
	{
		AR_JPKCS11Slot[] slotList;

		if(!Initialize())
			return null;

		try
		{
			slotList = AR.getSlotList(true);
			if(slotList.length > 0)
			{
				return slotList;
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	/**
	 * A session counts as usable if getInfo succeeds, and any library error marks it stale.
	 * GetSessionForSlot calls this while holding this instance's monitor, which Java allows
	 * because monitors are reentrant.
	 */
	public synchronized boolean ValidateSessionOK(AR_JPKCS11Session session)
	{
		if(!Initialize())
			return false;

		try
		{
			session.getInfo();
			return true;
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	/**
	 * Returns the cached session for the slot or opens and caches a new one, so callers share the
	 * returned session. A session that was closed elsewhere fails validation on the next call, is
	 * dropped and replaced.
	 */
	public synchronized AR_JPKCS11Session GetSessionForSlot(AR_JPKCS11Slot slot)
	{
		AR_JPKCS11Session session = null;

		if(!Initialize())
			return null;

		// Sessions is shared by every context, so it is guarded by its own lock, not the instance's.
		synchronized(Sessions)
		{
			try
			{
				Iterator i = Sessions.iterator();
				while(i.hasNext())
				{
					session = (AR_JPKCS11Session)i.next();
					// Slots are compared by reference, not by value.
					if(session.getSlot() == slot)
					{
						if(ValidateSessionOK(session))
						{
							return session;
						}
						else
						{
							// The list is changed during iteration, but break follows at once, so
							// the iterator is never used again and no
							// ConcurrentModificationException can arise; a fresh session is then
							// opened below.
							Sessions.remove(session);
							break;
						}
					}
				}
				// Serial read/write sessions, so cached sessions can create and change objects.
				session = slot.openSession(AR_JPKCS11SessionInfo.AR_JPKCS11_FLG_SERIAL_SESSION | AR_JPKCS11SessionInfo.AR_JPKCS11_FLG_RW_SESSION,null,null);
				// The session is cached only after openSession succeeds, so a failed open leaves
				// the cache unchanged.
				Sessions.add(session);
				return session;
			}
			catch(AR_JPKCS11Exception e)
			{
				Log.ExceptionLog(e);
				return null;
			}
		}
	}

	//Opens a session that is not kept in the cached session list.
	public AR_JPKCS11Session OpenStandAloneSessionOnSlot(AR_JPKCS11Slot slot)
	{
		// This is neither synchronized nor cached; the caller owns the session and releases it
		// through CloseStandAloneSession.
		AR_JPKCS11Session session = null;

		if(!Initialize())
			return null;

		try
		{
			session = slot.openSession(AR_JPKCS11SessionInfo.AR_JPKCS11_FLG_SERIAL_SESSION | AR_JPKCS11SessionInfo.AR_JPKCS11_FLG_RW_SESSION,null,null);
			return session;
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	public void CloseStandAloneSession(AR_JPKCS11Session session)
	{
		// Close errors are only logged, and the caller is not told.
		if(!Initialize())
			return;

		try
		{
			session.close();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
		}
	}


	//returns null if mechanism is not found
	public AR_JPKCS11Mechanism GetMechanismForSlot(AR_JPKCS11Slot slot,int type)
	{
		// Linear search through the slot's mechanism list; the first entry whose type equals type
		// wins, and no match gives null.
		AR_JPKCS11Mechanism[] mList;
		int i;

		if(!Initialize())
			return null;

		try
		{
			mList = slot.getMechanismList();
			for(i=0;i < mList.length ;i++)
			{
				if(mList[i].getType() == type)
					return mList[i];
			}
			return null;
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}


	public boolean Login(AR_JPKCS11Session session,String pin)
	{
		int state;

		if(!Initialize())
			return false;

		try
		{
			// Slots whose description starts with "PrivateServer" skip the login entirely and
			// report success.
			String desc = session.getSlot().getInfo().getDescription();

			if(desc.startsWith("PrivateServer"))
			{
				return true;
			}

			state = session.getInfo().getState();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.Log("Error on get session info",2);
			return false;
		}

		// only a read/write public session still needs a user login
		if(state != AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RW_PUBLIC_SESSION)
		{
			return true;
		}

		try
		{
			// The user PIN is sent only from the read/write public state; every other state
			// returned true above without contacting the token.
			session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER,pin);
			LoggedIn = true;
			Log.Log("Login OK",2);
			return true;
		}
		catch(AR_JPKCS11Exception e)
		{
			// PKCS#11 login state is shared by all sessions of a token, so this counts as success.
			if(e.getCode() == AR_JPKCS11Exception.AR_JPKCS11_EXC_USER_ALREADY_LOGGED_IN) 
			{
				Log.Log("Login OK, Already Logged In",2);
				return true;
			}
			else
			{
				Log.ExceptionLog(e);
				return false;
			}
		}
	}

	public boolean Logout(AR_JPKCS11Session session)
	{
		return true;

	}

	public byte[] GetObjectID(AR_JPKCS11Object cObject)
	{
		// Reads CKA_ID through a one-element template that the library fills in. A library error
		// gives null, so callers cannot tell a failed read from a missing value.
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID);
		try
		{
			cObject.getAttributeValues(attribute);
			return attribute[0].getByteArrayAttributeValue();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	public String GetObjectLabel(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		// The same one-element read as GetObjectID, for CKA_LABEL.
		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_LABEL);
		try
		{
			cObject.getAttributeValues(attribute);
			return attribute[0].getStringAttributeValue();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	/**
	 * A failed class read yields false, so an unreadable object looks the same as one that is not
	 * a certificate.
	 */
	public boolean IsCertificate(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS);

		try
		{
			cObject.getAttributeValues(attribute);
			if(attribute[0].getIntAttributeValue() == AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE.intValue())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	/**
	 * Two reads: first CKA_CLASS, then CKA_KEY_TYPE only for public keys. An RSA private key
	 * therefore returns false.
	 */
	public boolean IsPublicRSAKey(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS);

		try
		{
			cObject.getAttributeValues(attribute);
			// Key type is queried only for public-key objects, since other classes may not
			// carry that attribute.
			if(attribute[0].getIntAttributeValue() == AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY.intValue())
			{
				attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE);
				cObject.getAttributeValues(attribute);
				if(attribute[0].getIntAttributeValue()  == AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA.intValue())
				{
					return true;
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	/**
	 * The same two-step check as IsPublicRSAKey, applied to private-key objects.
	 */
	public boolean IsPrivateRSAKey(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS);

		try
		{
			cObject.getAttributeValues(attribute);
			if(attribute[0].getIntAttributeValue() == AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY.intValue())
			{
				attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE);
				cObject.getAttributeValues(attribute);
				if(attribute[0].getIntAttributeValue()  == AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA.intValue())
				{
					return true;
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	public BigInteger GetObjectModulus(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS);
		try
		{
			cObject.getAttributeValues(attribute);
			return attribute[0].getBigIntegerAttributeValue();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	/**
	 * The ID is boxed into a Byte[] through byteArrayToByteArray, as every byte-array attribute
	 * written in this class is; a token refusal is logged and gives false.
	 */
	public boolean SetObjectID(AR_JPKCS11Object cObject,byte[] keyID)
	{
		AR_JPKCS11ObjectAttribute newId;
		newId = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(keyID));
		try
		{
			cObject.setAttributeValue(newId);
			return true;
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	public boolean SetObjectIDString(AR_JPKCS11Object cObject,String keyID)
	{
		// String.getBytes uses the platform default charset, so the stored ID bytes depend on it.
		return SetObjectID(cObject,keyID.getBytes());
	}

	public boolean SetObjectLabel(AR_JPKCS11Object cObject,String label)
	{
		AR_JPKCS11ObjectAttribute newLabel;
		newLabel = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_LABEL,label);
		try
		{
			cObject.setAttributeValue(newLabel);
			return true;
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return false;
		}
	}

	/*
		Builds a 36 character key id in CAPI format:
		8 letters - dash - 4 letters - dash - 4 letters - dash - 4 letters - dash  - 12 letters
	*/

	public byte[] GetIDInCAPIFormat(byte[] keyID)
	{
		// The output always has 36 bytes. With a 16-byte keyID the loop stops at i = 15 and uses
		// keyID[0..13], because dashes fall at 8 and 13; positions 16..35 stay zero bytes.
		int shortLen = 36;
		byte shortCert[] = new byte[shortLen];
		int i,step = 0;

		for(i=0;(i < keyID.length) && (i < shortLen) ;i++)
		{

			// negative bytes are made positive in place

			if(keyID[step] < 0)
			{
				// The negation is done in int, so -50 becomes 50 % 36 = 14 and -128 becomes 128 %
				// 36 = 20. The caller's array is overwritten with these values.
				keyID[step] = (byte) (-(keyID[step]) % 36);
			}

			// Dash positions do not advance step, so the next key byte fills the position after
			// each dash.
			if( (i==8) || (i==13) || (i==18) || (i==23) )
				shortCert[i] = '-';
			else
			{
				// Worked example: byte 45 gives 45 % 36 = 9 and so '9', while byte 14 is at least
				// 10 and gives 'a' + 4 = 'e'.
				if( keyID[step] % 36 < 10 )
					// insert digit 0-9
					shortCert[i] = (byte)( keyID[step] % 36 + '0' );
				else 
					// insert letter a-z
					shortCert[i] = (byte)( keyID[step] % 36 - 10 + 'a');

				step++;
			}

		}

		return shortCert;
	}


	/**
	 * The wrapper gets the slot's cached session; null if no session can be obtained.
	 */
	ARJCA_Certificate CreateARJCACertificate(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cCert,ARJCA_RSAPublicKey cKey)
	{
		AR_JPKCS11Session cSession;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;
		
		return new ARJCA_Certificate(cSlot,cSession,cCert,cKey);
	}

	ARJCA_RSAPublicKey CreateARJCAPublicRSAKey(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cKey,boolean exportDisabled)
	{
		AR_JPKCS11Session cSession;
		BigInteger modulus,exponent;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		try
		{
			// Modulus and public exponent are read once here and handed to the wrapper with the
			// object handle.
			modulus = (BigInteger) cKey.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS);
			exponent = (BigInteger) cKey.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
		
		return new ARJCA_RSAPublicKey(cSlot,cSession,cKey,modulus,exponent,exportDisabled);

	}


	ARJCA_RSAPrivateKey CreateARJCAPrivateRSAKey(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cKey,boolean exportDisabled)
	{
		AR_JPKCS11Session cSession;
		BigInteger modulus;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		try
		{
			// Only the modulus is read for the private key wrapper.
			modulus = (BigInteger) cKey.getAttributeValue(AR_JPKCS11Object.AR_JPKCS11_MODULUS);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
		
		return new ARJCA_RSAPrivateKey(cSlot,cSession,cKey,modulus,exportDisabled);
		
	}

	AR_JPKCS11Object FindPublicForCertificate(AR_JPKCS11Object cObject,AR_JPKCS11Slot cSlot)
	{
		AR_JPKCS11ObjectAttribute[] template;
		AR_JPKCS11Object[] obList;
		AR_JPKCS11Session cSession;

		// A certificate whose ID cannot be read gives null before any session is requested.
		byte[] certId = GetObjectID(cObject);

		if(certId == null)
			return null;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		template = new AR_JPKCS11ObjectAttribute[3];
		// A certificate is paired with its public key through an equal CKA_ID. Only the
		// first match is used. No match gives null.
		template[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS,AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
		template[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE,AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
		template[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(certId));

		try
		{
			obList = cSession.findAllObjects(template);
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		if(obList.length < 1)
		{
			return null;
		}

		return obList[0];

	}

	ARJCA_RSAPublicKey CreatePublicForCertificate(AR_JPKCS11Object cObject,AR_JPKCS11Slot cSlot)
	{
		ARJCA_RSAPublicKey cPubKey;
		AR_JPKCS11Object cKey = FindPublicForCertificate(cObject,cSlot);

		if(cKey == null)
		{
			return null;
		}

		// The wrapper is created with export not disabled.
		cPubKey = CreateARJCAPublicRSAKey(cSlot,cKey,false);

		if(cPubKey == null)
			return null;

		return cPubKey;

	}


	/**
	 * The reverse of FindPublicForCertificate: it returns the first certificate with the key's
	 * CKA_ID, or null when none matches.
	 */
	AR_JPKCS11Object FindCertificateForKey(AR_JPKCS11Object cKey,AR_JPKCS11Slot cSlot)
	{
		AR_JPKCS11ObjectAttribute[] template;
		AR_JPKCS11Object[] obList;
		AR_JPKCS11Session cSession;

		byte[] keyID = GetObjectID(cKey);

		if(keyID == null)
			return null;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		template = new AR_JPKCS11ObjectAttribute[2];
		template[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS,AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
		template[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(keyID));

		try
		{
			obList = cSession.findAllObjects(template);
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
		
		if(obList.length < 1)
		{
			return null;
		}

		return obList[0];	
	}

	AR_JPKCS11Object FindCertificateByValue(AR_JPKCS11Slot cSlot,byte[] certValue)
	{
		AR_JPKCS11ObjectAttribute[] template;
		AR_JPKCS11Object[] obList;
		AR_JPKCS11Session cSession;

		cSession = GetSessionForSlot(cSlot);
		if(cSession == null)
			return null;

		template = new AR_JPKCS11ObjectAttribute[2];
		template[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS,AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
		// Matches the exact encoded certificate bytes, so only a byte-identical stored certificate
		// is found.
		template[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VALUE,byteArrayToByteArray(certValue));

		try
		{
			obList = cSession.findAllObjects(template);
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
		
		if(obList.length < 1)
		{
			return null;
		}

		return obList[0];	
	}


	/**
	 * Follows a chain: key ID, then the certificate with that ID, then the RSA public key with the
	 * certificate's ID, then the ARJCA_Certificate. Any missing link gives null, so a certificate
	 * with no matching public-key object is not returned.
	 */
	ARJCA_Certificate CreateCertificateForKey(AR_JPKCS11Object cKey,AR_JPKCS11Slot cSlot)
	{
		ARJCA_Certificate cCert;
		ARJCA_RSAPublicKey cPublicKey;

		AR_JPKCS11Object cObject = FindCertificateForKey(cKey,cSlot);

		if(cObject == null)
			return null;

		cPublicKey = CreatePublicForCertificate(cObject,cSlot);

		if(cPublicKey == null)
			return null;

		cCert = CreateARJCACertificate(cSlot,cObject,cPublicKey);

		if(cCert == null)
			return null;

		return cCert;

	}

	AR_JPKCS11Object CreateCertificateObject(AR_JPKCS11Slot cSlot,Certificate cCert)
	{
		byte [] certVal;
		String certType;

		AR_JPKCS11ObjectAttribute tptCert[] = new AR_JPKCS11ObjectAttribute[7];
		AR_JPKCS11Object cObject;
		AR_JPKCS11Session cSession;
		// The same fixed bytes become both CKA_SUBJECT and CKA_ID, so every certificate stored
		// here shares one ID rather than one taken from the certificate.
		byte [] myID = { 'S', 'u', 'b' ,'j', 'e', 'c' ,'t'};

		cSession = GetSessionForSlot(cSlot);
		if(cSession == null)
			return null;

		try
		{
			// getType is only logged; the template below always marks the object as X.509.
			certType = cCert.getType();
			Log.Log("Certificate type is "+certType,1);

			// For an X.509 certificate getEncoded returns DER bytes. The full value is logged at
			// level 3, and an encoding error aborts with null.
			certVal = cCert.getEncoded();
			Log.LogByteArray("Certificate Value :",certVal,3);
		}
		catch(CertificateEncodingException e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		tptCert[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS,AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
		tptCert[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CERTIFICATE_TYPE,AR_JPKCS11Object.AR_JPKCS11_CERTIFICATE_TYPE_X509);
		tptCert[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN,new Boolean(true));
		tptCert[3] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIVATE,new Boolean(false));
		tptCert[4] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VALUE,byteArrayToByteArray(certVal));
		tptCert[5] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SUBJECT,byteArrayToByteArray(myID));
		// CKA_ID too, so a certificate stored without a key ID is still listed by the KeyStore.
		tptCert[6] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(myID));

		try
		{
			// The object is created as a public token object, so it persists on the token beyond
			// this session.
			cObject = cSession.createObject(tptCert);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		Log.Log("Certificate Created on Token",1);

		return cObject;

	}

	Date GetObjectCreationDate(AR_JPKCS11Object cObject)
	{
		AR_JPKCS11ObjectAttribute[] attribute = new AR_JPKCS11ObjectAttribute[1];

		// Reads CKA_START_DATE, the object's start date attribute; a library error gives null.
		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_START_DATE);
		try
		{
			cObject.getAttributeValues(attribute);
			return attribute[0].getDateAttributeValue();
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}
	}

	/**
	 * Generic finder that returns the first object matching the caller's template on the slot's
	 * cached session, or null.
	 */
	AR_JPKCS11Object RecoverObject(AR_JPKCS11Slot cSlot,AR_JPKCS11ObjectAttribute[] template)
	{
		AR_JPKCS11Object[] cObjectList;
		AR_JPKCS11Session cSession;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		try
		{
			cObjectList = cSession.findAllObjects(template);
		}
		catch(Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}


		if(cObjectList.length < 1)
		{
			return null;
		}

		return (cObjectList[0]);

	}

	public Certificate CreateSunX509ByValue(AR_JPKCS11Object cObject,byte[] passValue)
	{
		Certificate cCert = null;
		byte[] certValue;
		AR_JPKCS11ObjectAttribute[] attribute;

		// A non-null passValue is parsed directly, and cObject is then never read; otherwise the
		// certificate's CKA_VALUE is fetched from the token.
		if(passValue == null)
		{
			attribute = new AR_JPKCS11ObjectAttribute[1];
			attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VALUE);

			try
			{
				cObject.getAttributeValues(attribute);
				certValue = attribute[0].getByteArrayAttributeValue();
			}
			catch(AR_JPKCS11Exception e)
			{
				Log.ExceptionLog(e);
				return null;
			}
		}
		else
		{
			certValue = passValue;
		}

		ByteArrayInputStream is = new ByteArrayInputStream(certValue);
		try
		{
			// The platform X.509 factory accepts DER or PEM input; a parse failure is logged and
			// gives null.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cCert = cf.generateCertificate(is);
		}
		catch(CertificateException e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		return cCert;
	}


	public AR_JPKCS11Object CopyPrivateRSAKeyToToken(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cKey)
	{
		AR_JPKCS11Session cSession;
		AR_JPKCS11ObjectAttribute[] attribute = null;
		AR_JPKCS11Object cNewObject;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		// All eight attributes are read in one getAttributeValues call. If the token refuses any
		// of them, the call throws and null is returned.
		attribute = new AR_JPKCS11ObjectAttribute[8];
		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS); 
		attribute[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT);
		attribute[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIME_1);
		attribute[3] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PRIME_2);
		attribute[4] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_DECRYPT);
		attribute[5] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_SIGN);
		attribute[6] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID);
		attribute[7] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_LABEL);

		try
		{
			cKey.getAttributeValues(attribute);
		
			// The private exponent is not read from the key,
			// it is calculated from the primes and the public exponent.

			BigInteger Modulus = attribute[0].getBigIntegerAttributeValue();
			BigInteger PublicExp = attribute[1].getBigIntegerAttributeValue();
			BigInteger Prime1 = attribute[2].getBigIntegerAttributeValue();
			BigInteger Prime2 = attribute[3].getBigIntegerAttributeValue();
			BigInteger PrivateExp = ARJCA_KeyFactory.CalculatePrivExpByPrimes(Prime1, Prime2, PublicExp ); 

			AR_JPKCS11ObjectAttribute keyTemplate[] = new AR_JPKCS11ObjectAttribute[14];

			keyTemplate[0] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
			keyTemplate[1] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
			keyTemplate[2] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_TOKEN, new Boolean(true));
			// Extractable and sensitive are always opposite: Extractable=1 in the config gives
			// true/false, and any other value gives false/true.
			keyTemplate[3] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_EXTRACTABLE, new Boolean(GetRSAExtractableFlag()));
			keyTemplate[4] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_SENSITIVE, new Boolean(GetRSASensitiveFlag()));
			// Decrypt and sign usage are copied from the source key, as are the ID and label
			// below.
			keyTemplate[5] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_DECRYPT, new Boolean(attribute[4].getBoolAttributeValue()));
			keyTemplate[6] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_SIGN, new Boolean(attribute[5].getBoolAttributeValue()));
			keyTemplate[7] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_MODULUS, Modulus );
			keyTemplate[8] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_PRIVATE_EXPONENT, PrivateExp );
			keyTemplate[9] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT, PublicExp );
			keyTemplate[10] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_PRIME_1, Prime1 );
			keyTemplate[11] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_PRIME_2, Prime2 );
			keyTemplate[12] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(attribute[6].getByteArrayAttributeValue()));
			keyTemplate[13] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_LABEL,attribute[7].getStringAttributeValue());

			cNewObject = cSession.createObject(keyTemplate);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		return cNewObject;

	}

	public AR_JPKCS11Object CopyPublicRSAKeyToToken(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cKey)
	{
		AR_JPKCS11Session cSession;
		AR_JPKCS11ObjectAttribute[] attribute = null;
		AR_JPKCS11Object cNewObject;

		cSession = GetSessionForSlot(cSlot);

		if(cSession == null)
			return null;

		// Rebuilds the key from its modulus, exponent, ENCRYPT/VERIFY flags, ID and label. The new
		// object is always a token object, whatever the source was.
		attribute = new AR_JPKCS11ObjectAttribute[6];
		attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_MODULUS); 
		attribute[1] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT);
		attribute[2] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ENCRYPT);
		attribute[3] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VERIFY);
		attribute[4] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID);
		attribute[5] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_LABEL);

		try
		{
			cKey.getAttributeValues(attribute);
			BigInteger modulus = attribute[0].getBigIntegerAttributeValue();
			BigInteger exponent = attribute[1].getBigIntegerAttributeValue();

			AR_JPKCS11ObjectAttribute keyTemplate[] = new AR_JPKCS11ObjectAttribute[9];

			keyTemplate[0] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
			keyTemplate[1] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
			keyTemplate[2] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_TOKEN, new Boolean(true));
			keyTemplate[3] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_ENCRYPT, new Boolean(attribute[2].getBoolAttributeValue()));
			keyTemplate[4] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_VERIFY, new Boolean(attribute[3].getBoolAttributeValue()));
			keyTemplate[5] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_MODULUS, modulus );
			keyTemplate[6] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_PUBLIC_EXPONENT, exponent);
			keyTemplate[7] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_ID,byteArrayToByteArray(attribute[4].getByteArrayAttributeValue()));
			keyTemplate[8] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_LABEL,attribute[5].getStringAttributeValue());

			cNewObject = cSession.createObject(keyTemplate);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		return cNewObject;

	}

	public AR_JPKCS11Object CopyObjectToToken(AR_JPKCS11Slot cSlot,AR_JPKCS11Object cObject,boolean isPrivate)
	{
		AR_JPKCS11Object cNewKey;
		AR_JPKCS11Session cSession;
		AR_JPKCS11ObjectAttribute[] attribute;

		cSession = GetSessionForSlot(cSlot);
		if(cSession == null)
			return null;

		// The library's copy is used with overrides: TOKEN is always true, and private keys also
		// get the configured extractable/sensitive pair. Unlike the Copy*RSAKeyToToken methods, no
		// key material passes through Java here.
		if(isPrivate)
		{
			attribute = new AR_JPKCS11ObjectAttribute[3];
			attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN,new Boolean(true));
			attribute[1] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_EXTRACTABLE, new Boolean(GetRSAExtractableFlag()));
			attribute[2] = new AR_JPKCS11ObjectAttribute( AR_JPKCS11Object.AR_JPKCS11_SENSITIVE, new Boolean(GetRSASensitiveFlag()));
		}
		else
		{
			attribute = new AR_JPKCS11ObjectAttribute[1];
			attribute[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_TOKEN,new Boolean(true));
		}

		try
		{
			cNewKey = cSession.copyObject(cObject,attribute);
		}
		catch(AR_JPKCS11Exception e)
		{
			Log.ExceptionLog(e);
			return null;
		}

		return cNewKey;
	}


	public byte[] GetExponent()
	{
		// Returns the static array itself, so a caller that writes into it changes the value for
		// every later caller.
		return Exponent;
	}

	public boolean GetRSAGenTokenFlag()
	{
	    	return true;
	}

	public int GetDefaultRSAKeySize()
	{
		int keySize = Conf.GetObjectInt("RSA","KeySize");

		// Only 512, 1024 and 2048 are accepted; for example, 4096 or 0 gives 1024.
		if( (keySize == 512) || (keySize == 1024) || (keySize == 2048) )
		{
			return keySize;
		}

		return 1024;
	}

	public boolean GetRSAExtractableFlag()
	{
		// Only the exact value 1 enables extraction, and any other value keeps keys
		// non-extractable.
		if(Conf.GetObjectInt("RSA","Extractable") == 1)
		{
			return true;
		}

		return false;
	}

	public boolean GetRSASensitiveFlag()
	{
		return !GetRSAExtractableFlag();
	}

	/**
	 * Boxes each byte into a Byte, keeping the order. An empty array gives an empty Byte[], and a
	 * null array throws NullPointerException at inByte.length.
	 */
	public Byte[] byteArrayToByteArray(byte[] inByte)
	{
		Byte[] outByte = new Byte[inByte.length];
		for(int i=0;i<inByte.length;i++)
		{
			outByte[i] = new Byte(inByte[i]);
		}
		return outByte;
	}


}
