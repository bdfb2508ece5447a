package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11SessionInfo;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

/**
 * Loaded from AR_NativePKCS11Slot.openSession()
 * <P>Implements PKCS#11 Session API.
 */
public final class AR_NativePKCS11Session extends AR_JPKCS11Session {
/**
 * Slot session belongs to.
 */
protected AR_NativePKCS11Slot  slot;
/**
 * PKCS#11 Session ID (aka Handle)
 */
protected int             hSession;

/**
 * Constructor used by other AR_JPKCS11Session methods.
 * @param	slot		Slot session belongs to.
 * @param	hSession	PKCS#11 session handle.
 */
protected AR_NativePKCS11Session(AR_NativePKCS11Slot slot,int hSession) {
	// The owning slot is stored as given, with no null check, and getSlot() returns it. As PKCS#11
	// requires, each multi-part operation on this session runs Init, then any number of Update
	// calls, then Final, with at most one active operation of each kind. Object searches follow
	// the same pattern: findObjectsInit, then findObjects, then findObjectsFinal. The combined
	// calls such as digestEncryptUpdate, decryptDigestUpdate, signEncryptUpdate and
	// decryptVerifyUpdate need both of their operations already initialized on this session. The
	// buffer methods take an array, a start offset and a count, and the int they return is the
	// number of bytes written into the output array at its offset.
	this.slot = slot;
	// The PKCS#11 session handle is kept as a Java int and is not checked here.
	this.hSession = hSession;
}

/**
 * Cancels an active operation.
 */
public native void cancelFunction() throws AR_JPKCS11Exception;

/**
 * Closes a session.
 */
public native void close() throws AR_JPKCS11Exception;

/**
 * Copies an object of the session.
 * @param	objFrom           AR_JPKCS11Object to copy.
 * @param	objTemplate       AR_JPKCS11ObjectAttributes for the new object.
 */
public native AR_JPKCS11Object copyObject(AR_JPKCS11Object objFrom,
														AR_JPKCS11ObjectAttribute objTemplate[]) throws AR_JPKCS11Exception;

/**
 * Creates an object for the session.
 * @param	objAttributes	AR_JPKCS11ObjectAttrributes with values
 */
public native AR_JPKCS11Object createObject(AR_JPKCS11ObjectAttribute objAttributes[]) throws AR_JPKCS11Exception;

/**
 * Decrypts data.
 * @param	encData				Encrypted data to decrypt.
 * @param	encDataOffset		Encrypted data to decrypt, start offset.
 * @param	encDataLength       Encrypted data to decrypt, length.
 * @param   dData               Decrypted data.
 * @param   dDataOffset         Decrypted data offset.
 */
public native int decrypt(byte[] encData,int encDataOffset,int encDataLength,byte[] dData,int dDataOffset) throws AR_JPKCS11Exception;

/**
 * Combo call.
 */
public native int decryptDigestUpdate(byte[] encData,int encDataOffset,int encDataLength,byte[] dData,int dDataOffset) throws AR_JPKCS11Exception;

/**
 * Retrieves last part of decrypted data.
 * @param	dData				Decrypted data.
 * @param	dDataOffset			Decrypted data offset.
 */
public native int decryptFinal(byte[] dData,int dDataOffset) throws AR_JPKCS11Exception;

/**
 * Initializes decryption process.
 * @param	decMechanism		Mechanism to use.
 * @param	decKey				Key to use.
 */
public native void decryptInit(AR_JPKCS11Mechanism decMechanism,AR_JPKCS11Object decKey) throws AR_JPKCS11Exception;

/**
 * Decrypts data.
 * @param	encData				Encrypted data to decrypt.
 * @param	encDataOffset		Encrypted data to decrypt, start offset.
 * @param	encDataLength       Encrypted data to decrypt, length.
 * @param   dData               Decrypted data.
 * @param   dDataOffset         Decrypted data offset.
 */
public native int decryptUpdate(byte[] encData,int encDataOffset,int encDataLength,byte[] dData,int dDataOffset) throws AR_JPKCS11Exception;

/**
 * Combo call.
 */
public native int decryptVerifyUpdate(byte[] encData,int encDataOffset,int encDataLength,byte[] dData,int dDataOffset) throws AR_JPKCS11Exception;

/**
 * Derives another key from an existing key.
 * @param	deriveMechanism  AR_JPKCS11Mechanism to use for key generation.
 * @param	baseKey          AR_JPKCS11Object to use as base for new key.
 * @param	newKeyAttributes AR_JPKCS11ObjectAttribute for new key.
 * @return AR_JPKCS11Object  New AR_JPKCS11Object ref. ID.
 */
public native AR_JPKCS11Object deriveKey(AR_JPKCS11Mechanism deriveMechanism,
													  AR_JPKCS11Object baseKey,
													  AR_JPKCS11ObjectAttribute newKeyAttributes[]) throws AR_JPKCS11Exception;

/**
 * Does a digest.
 * @param	data				Data to digest.
 * @param	dataOffset			Start offset of data to digest.
 * @param	dataLength			Length of data to digest.
 * @param	digest				Digest.
 * @param	digestOffset   	Start offset of digest.
 * @return                  Digest length.
 */
public native int digest(byte[] data,int dataOffset,int dataLength,byte[] digest,int digestOffset) throws AR_JPKCS11Exception;

/**
 * Combo call.
 */
public native int digestEncryptUpdate(byte[] data,int dataOffset,int dataLength,byte[] eData,int eDataOffset) throws AR_JPKCS11Exception;

/**
 * Finalizes a multi-part digest.
 * @param	digest		   Digest.
 * @param	digestOffset   Start offset of digest.
 */
public native int digestFinal(byte[] digest,int digestOffset) throws AR_JPKCS11Exception;

/**
 * Initializes a multi-part digest.
 * @param	digMechanism	Mechanism to use.
 */
public native void digestInit(AR_JPKCS11Mechanism digMechanism) throws AR_JPKCS11Exception;

/**
 * Digests a key.
 * @param key  Key to be digested
 */
public native void digestKey(AR_JPKCS11Object key) throws AR_JPKCS11Exception;

/**
 * Digests a part of a multi-part digest.
 * @param	data			Data to digest.
 * @param	dataOffset	Start offset of data.
 * @param	dataLength  Length of data.
 */
public native void digestUpdate(byte[] data,int dataOffset,int dataLength) throws AR_JPKCS11Exception;

/**
 * Performs encryption.
 * @param	data			Data to encrypt.
 * @param	dataOffset	Start offset of data.
 * @param	dataLength  Length of data.
 * @param	eData			Encrypted data.
 * @param	eDataOffset	Start offset of encrypted data.
 * @return					Encrypted data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int encrypt(byte[] data,int dataOffset,int dataLength,byte[] eData,int eDataOffset) throws AR_JPKCS11Exception;

/**
 * Finalizes a multi-part encryption.
 * @param	eData   Encrypted data.
 * @param	eDataOffset Start offset of encrypted data.
 */
public native int encryptFinal(byte[] eData,int eDataOffset) throws AR_JPKCS11Exception;

/**
 * Initializes a multi-part encryption.
 * @param	encMechanism   Mechanism to use.
 * @param	key            Key to use.
 */
public native void encryptInit(AR_JPKCS11Mechanism encMechanism,AR_JPKCS11Object key) throws AR_JPKCS11Exception;

/**
 * Performs a multi-part encryption.
 * @param	data			Data to encrypt.
 * @param	dataOffset	Start offset of data.
 * @param	dataLength  Length of data.
 * @param	eData			Encrypted data.
 * @param	eDataOffset	Start offset of encrypted data.
 * @return             Encrypted data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int encryptUpdate(byte[] data,int dataOffset,int dataLength,byte[] eData,int eDataOffset) throws AR_JPKCS11Exception;

/**
 * Returns an array of objects matching template.
 * @param	maxObjects   Maximum amount of objects to return.
 * @return AR_JPKCS11Object[] Objects matching
 */
public native AR_JPKCS11Object[] findObjects(int maxObjects) throws AR_JPKCS11Exception;

/**
 * Finishes a object searching operation.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void findObjectsFinal() throws AR_JPKCS11Exception;

/**
 * Initializes a object searching operation.
 * @param	objAttributes   Template of AR_JPKCS11ObjectAttributes to use for
 *                          object search.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void findObjectsInit(AR_JPKCS11ObjectAttribute objAttributes[]) throws AR_JPKCS11Exception;

/**
 * Generates a key.
 * @param genMechanism    Mechanism to use
 * @param objAttributes   Attributes for genereted key
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Object generateKey(AR_JPKCS11Mechanism genMechanism,AR_JPKCS11ObjectAttribute objAttributes[]) throws AR_JPKCS11Exception;

/**
 * Generates a key pair.
 * @param genMechanism    Mechanism to use
 * @param publicAttributes	 Attributes for public key
 * @param privateAttributes	 Attributes for private key
 * @return AR_JPKCS11Object   Generated key pair.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11Object[] generateKeyPair(AR_JPKCS11Mechanism genMechanism,
														 AR_JPKCS11ObjectAttribute publicAttributes[],
														 AR_JPKCS11ObjectAttribute privateAttributes[]) throws AR_JPKCS11Exception;

/**
 * Generates a random block of data.
 * @param rnd				Random data
 * @param rndOffset		Random data offset
 * @param rndLength     Random data length
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void generateRandom(byte[] rnd,int rndOffset,int rndLength) throws AR_JPKCS11Exception;

/**
 * Gets the status of a running function.
 */
public native void getFunctionStatus() throws AR_JPKCS11Exception;

/**
 * Returns session information.
 * @return AR_JPKCS11SessionInfo	Session information
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native AR_JPKCS11SessionInfo getInfo() throws AR_JPKCS11Exception;

/**
 * Returns session operation state.
 * @return             State data
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native byte[] getOperationState() throws AR_JPKCS11Exception;

/**
 * Returns slot session belongs to
 * @return Slot of the session
 */
public AR_JPKCS11Slot getSlot() {
	// The concrete AR_NativePKCS11Slot is returned under its base type. It is the same reference
	// given to the constructor.
	return(slot);
}

/**
 * Initializes token PIN
 * @param pin PIN to set
 */
public native void initPIN(String pin) throws AR_JPKCS11Exception;

/**
 * Logs session into its token for spefified role.
 * @param role	Role of session. For example AR_PKCS11_CKU_CO.
 * @param pin		PIN
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void login(int role,String pin) throws AR_JPKCS11Exception;

/**
 * Logs session out of its token.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void logout() throws AR_JPKCS11Exception;

/**
 * Adds randomness to session.
 * @param rnd				Randomness data
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void seedRandom(byte[] rnd) throws AR_JPKCS11Exception;

/**
 * Sets session operation state.
 * @param state				Session state to set
 * @param encKey			Encryption key
 * @param authKey			Authentication key
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void setOperationState(byte[] state,AR_JPKCS11Object encKey,AR_JPKCS11Object authKey) throws AR_JPKCS11Exception;

/**
 * Changes PIN for session.
 * @param oldPIN	 Old PIN
 * @param newPIN			   New PIN
 * @exception AR_JPKCS11Exception         If a PKCS#11 error occurred
 */
public native void setPIN(String oldPIN,String newPIN) throws AR_JPKCS11Exception;

/**
 * Gets a signature.
 * @param toSign				Data to sign.
 * @param toSignOffset		Data to sign start offset.
 * @param toSignLength  	Data to sign length.
 * @param sData				Signed data.
 * @param sDataOffset		Signed data start offset.
 * @return					Signed data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int sign(byte[] toSign,int toSignOffset,int toSignLength,byte[] sData,int sDataOffset) throws AR_JPKCS11Exception;

/**
 * Combo call.
 */
public native int signEncryptUpdate(byte[] data,int dataOffset,int dataLength,byte[] eData,int eDataOffset) throws AR_JPKCS11Exception;

/**
 * Finalizes signature operation.
 * @param	sData     Signature data, signed.
 * @param	sDataOffset   Data start offset.
 * @return					Data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int signFinal(byte[] sData,int sDataOffset) throws AR_JPKCS11Exception;

/**
 * Initializes signature operation.
 * @param signMechanism	Mechanism to use.
 * @param sKey             Key to use.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void signInit(AR_JPKCS11Mechanism signMechanism,AR_JPKCS11Object sKey) throws AR_JPKCS11Exception;

/**
 * Performs a signature with recovery.
 * @param	toSign				Data to sign.
 * @param	toSignOffset		Data to sign start offset.
 * @param	toSignLength		Data to sign length.
 * @param	sData		      Signature data.
 * @param	sDataOffset			Data start offset.
 * @return					Signed data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int signRecover(byte[] toSign,int toSignOffset,int toSignLength,byte[] sData,int sDataOffset) throws AR_JPKCS11Exception;

/**
 * Initializes signature operation with recovery.
 * @param	signMechanism	Mechanism to use.
 * @param sKey					Key to use.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void signRecoverInit(AR_JPKCS11Mechanism signMechanism,AR_JPKCS11Object sKey) throws AR_JPKCS11Exception;

/**
 * Performs a new signature operation step.
 * @param sPart  	  Chunk of data to sign
 * @param sPartOffset   Start offset of chunk to sign
 * @param sPartLength	  Length of chunk to sign 
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void signUpdate(byte[] sPart,int sPartOffset,int sPartLength) throws AR_JPKCS11Exception;

/**
 * Unwraps a key.
 * @param	unwrapMechanism		Unwrapping mechanism.
 * @param	unwrappingKey  		Unwrapping key.
 * @param	wrappedKey     		Wrapped key.
 * @param	newKeyAttributes		New key attributes.
 * @return AR_JPKCS11Object ID of new AR_JPKCS11Object unwrapped.
 */
public native AR_JPKCS11Object unwrapKey(AR_JPKCS11Mechanism unwrapMechanism,
													  AR_JPKCS11Object unwrappingKey,
													  byte[] wrappedKey,
													  AR_JPKCS11ObjectAttribute newKeyAttributes[]) throws AR_JPKCS11Exception;

/**
 * Verifies a signature.
 * @param	vData				Data to verify.
 * @param	vDataOffset			Data start offset.
 * @param	vDataLength  		Data length.
 * @param	sData				Signed data to verify with.
 * @param	sDataOffset			Signed data start offset.
 * @param	sDataLength     	Signed data length.
 * @return	<B>true</B> if verification is OK, false otherwise.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native boolean verify(byte[] vData,int vDataOffset,int vDataLength,byte[] sData,int sDataOffset,int sDataLength) throws AR_JPKCS11Exception;

/**
 * Finalizes the signature verification.
 * @param	sData           Signed data to verify.
 * @param	sDataOffset     Start offset of signed data
 * @param	sDataLength     Length of signed data.
 * @return                  true if verification OK, false otherwise.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native boolean verifyFinal(byte[] sData,int sDataOffset,int sDataLength) throws AR_JPKCS11Exception;

/**
 * Initializes signature verification.
 * @param	verMechanism   Mechanism to use.
 * @param	key            Key to use.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void verifyInit(AR_JPKCS11Mechanism verMechanism,AR_JPKCS11Object key) throws AR_JPKCS11Exception;

/**
 * Calls recovery mechanism.
 * @param	sData				Signed data.
 * @param	sDataOffset			Signe data start offset
 * @param	sDataLength    	Signed data length.
 * @param	pData					Partial data.
 * @param	pDataOffset			Partial data start offset.
 * @return						Recovered data length.
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native int verifyRecover(byte[] sData,int sDataOffset,int sDataLength,byte[] pData,int pDataOffset) throws AR_JPKCS11Exception;

/**
 * Initializes signature recovery mechanism.
 * @param	recMechanism   Mechanism to use
 * @param	key				Key to use
 * @exception AR_JPKCS11Exception If a PKCS#11 error occurred
 */
public native void verifyRecoverInit(AR_JPKCS11Mechanism recMechanism,AR_JPKCS11Object key) throws AR_JPKCS11Exception;

/**
 * Calls signature update.
 * @param	vPart				Data to be verified
 * @param	vPartOffset			vPart Start offset
 * @param	vPartLength    	vPart length.
 */
public native void verifyUpdate(byte[] vPart,int vPartOffset,int vPartLength) throws AR_JPKCS11Exception;

/**
 * Wraps a key.
 * @param	wrapMechanism  	Mechanism to use for wrap
 * @param	wrappingKey    	Wrapping key
 * @param	key            	Key to wrap
 * @return byte[]          	Wrapped key
 */
public native byte[] wrapKey(AR_JPKCS11Mechanism wrapMechanism,AR_JPKCS11Object wrappingKey,AR_JPKCS11Object key) throws AR_JPKCS11Exception;

};
