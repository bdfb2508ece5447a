package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Object;

/**
 * Class that represents an Open Session 
 * and supports all the session-oriented operations of the 
 * PKCS#11 API
 * <p>
 * Instances of <code>AR_JPKCS11Session</code> are returned by
 * calls to the {@link AR_JPKCS11Slot#openSession
 * openSession method} of the slot the token is on.
 * Most other methods in this class, if they fail, throw {@link
 * AR_JPKCS11Exception AR_JPKCS11Exception}.
 * 
 *
 * @see AR_JPKCS11
 * @see AR_JPKCS11Slot
 */
abstract public class AR_JPKCS11Session {
    /**
     * Only subclasses can create sessions. Callers get instances from AR_JPKCS11Slot.openSession.
     * findAllObjects is the one method with a body here, and it is built only from the abstract
     * find methods, so it works for any subclass.
     */
    protected AR_JPKCS11Session() { }

    /**
     * User type of the security officer, as passed to {@link #login login}
     */
    public static final int AR_JPKCS11_USER_TYPE_SO = 0;

    /**
     * User type of the normal user, as passed to {@link #login login}
     */
    public static final int AR_JPKCS11_USER_TYPE_USER = 1;
    /**
     * Cancels an operation leaving the session in a cancellable state.
     *
     * @see #getFunctionStatus
     */
    abstract public void cancelFunction() throws AR_JPKCS11Exception;

    /**
     * Close the current session on the token
     *
     * @see AR_JPKCS11Slot#openSession
     */
    abstract public void close() throws AR_JPKCS11Exception;


    /**
     * Copies an object, e.g. a key.
     *
     * @param obj the object to be copied
     * @param newPattr the attributes of the new object
     * @return the created <code>AR_JPKCS11Object</code>
     */
    abstract public AR_JPKCS11Object copyObject( AR_JPKCS11Object obj, AR_JPKCS11ObjectAttribute[] newPattr ) 
             throws AR_JPKCS11Exception; 

    /**
     * Creates an object, e.g. a key.
     *
     * @param template the object to be created
     * @return the created <code>AR_JPKCS11Object</code>
     */
    abstract public AR_JPKCS11Object createObject(AR_JPKCS11ObjectAttribute[] template)
            throws AR_JPKCS11Exception;

    /**
     * Decrypts a block.
     *
     * @param encryptedData encrypted data to decrypt
     * @param encryptedDataOffset the offset within encrypted data block to start
     * @param encryptedDataLen the number of byte within just the data (relative to offset)
     * @param data the decrypted version of the input block
     * @param dataOffset offset of output data
     * @return actual output byte count
     * @see #decryptInit
     */
    abstract public int decrypt(byte[] encryptedData, int encryptedDataOffset, int encryptedDataLen,
            byte[] data, int dataOffset) throws AR_JPKCS11Exception;

    /**
     * Decrypts a block and updates digest. 
     *
     * @param encryptedData encrypted data to decrypt
     * @param encryptedDataOffset the offset within encrypted data block to start
     * @param encryptedDataLen the number of byte within just the data (relative to offset)
     * @param data the decrypted version of the input block
     * @param dataOffset offset of output data
     * @return actual output byte count
     * @see #decryptInit
     * @see #digestUpdate
     */
    abstract public int decryptDigestUpdate( byte[] encryptedData, int encryptedDataOffset,
            int encryptedDataLen, byte[] data, int dataOffset) throws AR_JPKCS11Exception;

    /**
     * End a multipart decryption operation.
     *
     * @param lastPart final output block
     * @param finalOffset offset of output data
     * @return actual output byte count
     * @see #decryptInit
     */
    abstract public int decryptFinal(byte[] lastPart, int finalOffset) throws AR_JPKCS11Exception;

    /**
     * Initialize a decryption operation.
     *
     * @param mechanism the decryption algorithm to use
     * @param key the decryption key
     * @see #decrypt
     * @see #decryptUpdate
     * @see #decryptFinal
     */
    abstract public void decryptInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key) 
                                    throws AR_JPKCS11Exception;

    /**
     * Update a multipart decryption operation.
     *
     * @param encryptedData encrypted data to decrypt
     * @param encryptedDataOffset the offset within encrypted data block to start
     * @param encryptedDataLen the number of byte within just the data (relative to offset)
     * @param data the decrypted version of the input block
     * @param dataOffset offset of output data
     * @return actual output byte count
     * @see #decryptInit
     */
    abstract public int decryptUpdate( byte[] encryptedData, int encryptedDataOffset, 
                     int encryptedDataLen, byte[] data, int dataOffset) throws AR_JPKCS11Exception;

    /**
     * Update a multipart decryption operation and verifies.
     *
     * @param encryptedData encrypted data to decrypt
     * @param encryptedDataOffset the offset within encrypted data block to start
     * @param encryptedDataLen the number of byte within just the data (relative to offset)
     * @param data the decrypted version of the input block
     * @param dataOffset offset of output data
     * @return actual output byte count
     * @see #decryptInit
     * @see #verifyUpdate
     */
    abstract public int decryptVerifyUpdate( byte[] encryptedData,
                         int encryptedDataOffset, int encryptedDataLen, byte[] data, int dataOffset)
                         throws AR_JPKCS11Exception;

    /**
     * Derives a key from a base key.
     *
     * @param mechanism the key derivation algorithm to use
     * @param baseKey the base key to derive from
     * @param template the template of the new key
     * @return the derived key
     */
    abstract public AR_JPKCS11Object deriveKey(AR_JPKCS11Mechanism mechanism,
                                            AR_JPKCS11Object baseKey, AR_JPKCS11ObjectAttribute[] template)
            throws AR_JPKCS11Exception;

    /**
     * Digest a block of data.
     *
     * @param data the data to digest
     * @param dataOffset the offset within data block to start
     * @param dataLen the number of bytes to digest
     * @param digest the computed digest block
     * @param digestOffset the offset to start writing
     * @return actual output byte count
     * @see #digestInit
     */
    abstract public int digest(byte[] data, int dataOffset, int dataLen, byte[] digest,
                       int digestOffset) throws AR_JPKCS11Exception;

    /**
     * Encrypt and digest a block of data.
     *
     * @param data the data to digest
     * @param dataOffset the offset within data block to start
     * @param dataLen the number of bytes to digest
     * @param encryptedData the encrypted version of the input block
     * @param encryptedDataOffset the offset to start writing encryptedData
     * @return actual output byte count
     * @see #digestInit
     * @see #encryptUpdate
     */
    abstract public int digestEncryptUpdate(byte[] data, int dataOffset, int dataLen,
                    byte[] encryptedData, int encryptedDataOffset) throws AR_JPKCS11Exception;

    /**
     * End a multipart digest operation.
     *
     * @param digest digest block
     * @param digestOffset offset to start writing digest
     * @return actual output byte count
     * @see #digestInit
     */
    abstract public int digestFinal(byte[] digest, int digestOffset) throws AR_JPKCS11Exception;

    /**
     * Initialize a digest operation.
     *
     * @param mechanism the digest algorithm to use
     * @see #digest
     * @see #digestUpdate
     * @see #digestKey
     * @see #digestFinal
     */
    abstract public void digestInit(AR_JPKCS11Mechanism mechanism) throws AR_JPKCS11Exception;

    /**
     * Digest key.
     *
     * @param key a key data
     * @see #digestInit
     */
    abstract public void digestKey(AR_JPKCS11Object key) throws AR_JPKCS11Exception;

    /**
     * Update a multipart digest operation.
     *
     * @param data part of input block
     * @param dataOffset offset to start reading data
     * @param dataLen bytes to read
     * @see #digestInit
     */
    abstract public void digestUpdate( byte[] data, int dataOffset, int dataLen) 
        throws AR_JPKCS11Exception;

    /**
     * Encrypts a block.
     *
     * @param cleartext data data to encrypt
     * @param cleartextOffset the offset within data block to start
     * @param cleartextLen the number of byte within just the data (relative to offset)
     * @param encryptedData the encrypted version of the input block
     * @param encryptedDataOffset offset of encrypted data
     * @return actual output byte count
     * @see #encryptInit
     */
    abstract public int encrypt(byte[] cleartext, int cleartextOffset, int cleartextLen, 
            byte[] encryptedData, int encryptedDataOffset)  throws AR_JPKCS11Exception;

    /**
     * End a multipart encryption operation.
     * 
     * @param encryptedData final output block
     * @param encryptedDataOffset offset of output data
     * @return actual output byte count
     * @see #encryptInit
     */
    abstract public int encryptFinal(byte[] encryptedData, int encryptedDataOffset) throws AR_JPKCS11Exception;

    /**
     * Initialize an encryption operation.
     *
     * @param mechanism the encryption algorithm to use
     * @param key the encryption key
     * @see #encrypt
     * @see #encryptUpdate
     * @see #encryptFinal
     */
    abstract public void encryptInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key) 
        throws AR_JPKCS11Exception;

    /**
     * Update a multipart encryption operation.
     *
     * @param cleartext data data to encrypt
     * @param cleartextOffset the offset within data block to start
     * @param cleartextLen the number of byte within just the data (relative to offset)
     * @param encryptedData the encrypted version of the input block
     * @param encryptedDataOffset offset of encrypted data
     * @return actual output byte count
     * @see #encryptInit
     */
    abstract public int encryptUpdate( byte[] cleartext, int cleartextOffset, int cleartextLen, 
            byte[] encryptedData, int encryptedDataOffset) throws AR_JPKCS11Exception;

    /**
     * Returns all objects that match the template.
     * The search is run twice: once to count the matches and once to collect them.
     *
     * @return an <code>AR_JPKCS11Object[]</code> of matching 
     * objects; an empty array if no matches
     * @param template the desired object attributes
     *
     */
    public AR_JPKCS11Object[] findAllObjects(AR_JPKCS11ObjectAttribute[] template)
        throws Exception {
    // Number of matches counted in the first pass. It later becomes the exact length of the result
    // array.
    int allocationSize = 0;
    // Holds each one-object batch while counting, then is replaced by the result array. If nothing
    // matches it ends up as a zero-length array, never null.
    AR_NativePKCS11Object[] ret = null;
    int i = 0;

    // Any exception from the find calls leaves this method at once, after ending the pending find.
    try {
       // First pass. It only counts matches and keeps none of the objects it is handed.
       this.findObjectsInit(template);
    
       // The loop asks for one object at a time and ends on the first null, which findObjects
       // returns when no matches remain. With three matches this makes four calls: three hits and
       // the closing null.
       do {
          // The cast requires the subclass's findObjects to return an AR_NativePKCS11Object[]. Any
          // other array type fails here with ClassCastException before any counting happens.
          ret     = (AR_NativePKCS11Object[]) this.findObjects(1);
          if (ret != null) {
            allocationSize++;
          } else {
            break;
          }
       } while (true);
       // The first search must be ended before findObjectsInit is called again. PKCS#11 allows
       // only one active find operation per session.
       this.findObjectsFinal();

       // The array is sized from the count, so the second pass fills it exactly. With three
       // matches, ret has length 3 and gets three more findObjects calls.
       ret = new AR_NativePKCS11Object[allocationSize];
       // Second pass with the same template, one object per call, in the same search.
       this.findObjectsInit(template);
       // Runs at most allocationSize times. Any matches beyond the counted number are never read.
       for (i=0; i < allocationSize; i++) {
           // Each call asks for at most one object, so only element 0 of the returned batch is
           // used. An object removed since the count ends the pass with the ones found.
           AR_JPKCS11Object[] batch = this.findObjects(1);
           if (batch == null) {
              ret = java.util.Arrays.copyOf(ret, i);
              break;
           }
           ret[i] = ((AR_NativePKCS11Object[]) batch)[0];
       }
       // Ends the second search so later operations on this session start without an open find.
       this.findObjectsFinal();
    } catch (Exception e) {
        // Ends a find left open by the failure, so later searches on this session can start.
        try {
           this.findObjectsFinal();
        } catch (Exception ignored) {
        }
        throw(e);
    }
    // Returns zero-length when nothing matched, so callers can loop over it without a null check.
    return ret; 
    }

    /**
     * Returns objects that match the template set by {@link #findObjectsInit findObjectsInit}.
     *
     * @return an <code>AR_JPKCS11Object[]</code> of matching 
     * objects; <code>null</code> if no more matches
     * @param maxObjectCount maximum number of objects to find
     * @see #findObjectsInit
     * @see #findObjectsFinal
     */
    abstract public AR_JPKCS11Object[] findObjects(int maxObjectCount) throws AR_JPKCS11Exception;

    /**
     * Terminate a search for objects.
     *
     * @see #findObjectsInit
     * @see #findObjects
     */
    abstract public void findObjectsFinal() throws AR_JPKCS11Exception;

    /**
     * Initialize an object search.
     *
     * @param template the desired object attributes
     * @see #findObjects
     * @see #findObjectsFinal
     */
    abstract public void findObjectsInit(AR_JPKCS11ObjectAttribute[] template)
       throws AR_JPKCS11Exception;

    /**
     * Generates a secret key.
     *
     * @param mechanism the key generation algorithm to use
     * @param template the template for the new key
     * @return the generated key
     */
    abstract public AR_JPKCS11Object generateKey(AR_JPKCS11Mechanism mechanism,
                                         AR_JPKCS11ObjectAttribute[] template) throws AR_JPKCS11Exception;

    /**
     * Generates a public key/private key pair.
     *
     * @param mechanism the key-pair generation algorithm to use
     * @param publicKeyTemplate the template for the public key
     * @param privateKeyTemplate the template for the private key
     * @return the generated objects
     */
    abstract public AR_JPKCS11Object[] generateKeyPair(AR_JPKCS11Mechanism mechanism, 
               AR_JPKCS11ObjectAttribute[] publicKeyTemplate, 
        AR_JPKCS11ObjectAttribute[] privateKeyTemplate) throws AR_JPKCS11Exception;

    /**
     * Generate random bytes
     * @param randomData buffer to fill
     * @param randomDataOffset where to start
     * @param randomDataLen number of bytes to generate
     * @see #seedRandom
     */
    abstract public void generateRandom(byte[] randomData, int randomDataOffset,
                      int randomDataLen) throws AR_JPKCS11Exception;

    /**
     * Checks the status of the most recently commenced parallel function.
     *
     * @see #cancelFunction
     */
    abstract public void getFunctionStatus() throws AR_JPKCS11Exception;

    /**
     * Returns information about the current session.
     *
     * @return an <code>AR_JPKCS11SessionInfo</code> instance
     */
    abstract public AR_JPKCS11SessionInfo getInfo()  throws AR_JPKCS11Exception;

    /**
     * Get operation state.
     *
     * @return the operation state
     * @see #setOperationState
     */
    abstract public byte[] getOperationState()  throws AR_JPKCS11Exception;

    /**
     * Returns the slot that this session is on.
     *
     * @return the slot on which that the session is open 
     * @see AR_JPKCS11Slot
     */
    abstract public AR_JPKCS11Slot getSlot ()  throws AR_JPKCS11Exception; 

    /**
     * Initializes the normal user's PIN.
     *
     * @param newPin the new password for the user
     */
    abstract public void initPIN(String newPin)  throws AR_JPKCS11Exception;

    /**
     * Logs a user into a session. 
     *
     * @param userType the user type
     * @param password the user's password
     * @see #AR_JPKCS11_USER_TYPE_SO
     * @see #AR_JPKCS11_USER_TYPE_USER
     * @see #logout
     */
    abstract public void login(int userType, String password) throws AR_JPKCS11Exception;
    /**
     * Logs user out.
     *
     * @see #login
     */
    abstract public void logout() throws AR_JPKCS11Exception ;

    /**
     * Mixes additional seed material into the random number generator.
     *
     * @param seed the seed material
     * @see #generateRandom
     */
    abstract public void seedRandom(byte[]seed) throws AR_JPKCS11Exception; 

    /**
     * Sets the operation state.
     *
     * @param opState the operation state to be loaded. 
     * It should be obtained using {@link #getOperationState} 
     * @param enc the AR_JPKCS11Object of the encryption key to be restored 
     * to an ongoing encryption or decryption operation
     * @param auth the object of the authentication key to be restored 
     * to an ongoing Message Authentication Code operation
     * @see #getOperationState
     */
    abstract public void setOperationState( byte[] opState,  AR_JPKCS11Object enc, 
                        AR_JPKCS11Object auth)  throws AR_JPKCS11Exception ; 

    /**
     * Sets the password of the logged in user.
     *
     * @param oldPassword the old password
     * @param newPassword the new password
     * @see #initPIN
     */
    abstract public void setPIN(String oldPassword, String newPassword) throws AR_JPKCS11Exception;

    /**
     * Sign a block of data.
     *
     * @param data data to sign
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @param signature signed data
     * @param signatureOffset offset to write signature
     * @return actual output byte count
     * @see #signInit
     */
    abstract public int sign(byte[] data, int dataOffset, int dataLen,
                byte[] signature, int signatureOffset) throws AR_JPKCS11Exception;

    /**
     * Sign and encrypt a block of data.
     *
     * @param data data to sign
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @param signature encrypted data
     * @param signatureOffset offset to write encrypted data
     * @return actual output byte count
     * @see #signInit
     * @see #encryptUpdate
     */
    abstract public int signEncryptUpdate(byte[] data, int dataOffset, int dataLen,
                byte[] signature, int signatureOffset) throws AR_JPKCS11Exception;

    /**
     * End a multipart sign operation.
     *
     * @param signature signed data
     * @param signatureOffset offset to write signature
     * @return actual output byte count
     * @see #signInit
     */
    abstract public int signFinal(byte[] signature, int signatureOffset) throws AR_JPKCS11Exception;
    /**
     * Initialize a signature operation.
     *
     * @param mechanism the signature algorithm to use
     * @param key an object to be used for signing
     * @see #sign
     * @see #signUpdate
     * @see #signFinal
     */
    abstract public void signInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key)  
        throws AR_JPKCS11Exception; 

    /**
     * Sign a block of data so that the data can be recovered from the signature.
     *
     * @param data data to sign
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @param signature signed data
     * @param signatureOffset offset to write signature
     * @return actual output byte count
     * @see #signRecoverInit
     */
    abstract public int signRecover(byte[] data, int dataOffset, int dataLen,
                      byte[] signature, int signatureOffset)  
                      throws AR_JPKCS11Exception;

    /**
     * Initialize a recover signature operation.
     *
     * @param mechanism the signature algorithm to use
     * @param key an object to be used for signing
     * @see #signRecover
     */
    abstract public void signRecoverInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key) 
        throws AR_JPKCS11Exception;

    /**
     * Updates a multi-part sign operation.
     *
     * @param data data to sign
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @see #signInit
     */
    abstract public void signUpdate(byte[] data, int dataOffset, int dataLen) 
            throws AR_JPKCS11Exception;

    /**
     * Unwrap a key.
     *
     * @param mechanism the unwrapping algorithm to use
     * @param unwrappingKey AR_JPKCS11Object of the unwrapping key
     * @param wrappedKey data of wrapped key to unwrap
     * @param keyTemplate the template for the new key
     * @return a new AR_JPKCS11Object
     * @see #wrapKey
     */
    abstract public AR_JPKCS11Object unwrapKey(AR_JPKCS11Mechanism mechanism, 
                                           AR_JPKCS11Object unwrappingKey,
                                           byte[] wrappedKey, AR_JPKCS11ObjectAttribute[] keyTemplate) 
                                           throws AR_JPKCS11Exception;

    /**
     * Verifies a block of data.
     *
     * @param data to verify
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @param signature to verify
     * @param signatureOffset offset within signature to start reading
     * @param signatureLen number of bytes to read
     * @return <code>true</code> (verify ok), <code>false</code> verify fails
     * @see #verifyInit
     */
    abstract public boolean verify(byte[] data, int dataOffset, int dataLen, byte[] 
            signature, int signatureOffset, int signatureLen) throws AR_JPKCS11Exception; 

    /**
     * End a multipart verify operation.
     *
     * @param signature signed data to verify
     * @param signatureOffset offset to read signature
     * @param signatureLen number of bytes to read
     * @return <code>true</code> (verify ok), <code>false</code> verify fails
     * @see #verifyInit
     * @see #verifyUpdate
     */
    abstract public boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLen) 
        throws AR_JPKCS11Exception;

    /**
     * Initialize a verification operation.
     *
     * @param mechanism the signature algorithm to use
     * @param key an object to be used for verification
     * @see #verify
     * @see #verifyUpdate
     * @see #verifyFinal
     */
    abstract public void verifyInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key) 
            throws AR_JPKCS11Exception;

    /**
     * Verify a signature and recover the signed data.
     *
     * @param signature signed data
     * @param signatureOffset offset within data to start reading
     * @param signatureLen number of bytes to read
     * @param data the recovered data
     * @param dataOffset offset to write verified data
     * @return actual output byte count
     * @see #verifyRecoverInit
     */
    abstract public int verifyRecover(byte[] signature, int signatureOffset, int signatureLen,
                      byte[] data, int dataOffset) throws AR_JPKCS11Exception;

    /**
     * Initialize a recover verify operation.
     *
     * @param mechanism the signature algorithm to use
     * @param key an object to be used for verifying
     * @see #verifyRecover
     */
    abstract public void verifyRecoverInit(AR_JPKCS11Mechanism mechanism, AR_JPKCS11Object key)
         throws AR_JPKCS11Exception;

    /**
     * Updates a multi-part verify operation.
     *
     * @param data data to verify
     * @param dataOffset offset within data to start reading
     * @param dataLen number of bytes to read
     * @see #verifyInit
     */
    abstract public void verifyUpdate(byte[] data, int dataOffset, int dataLen)
         throws AR_JPKCS11Exception;
            
    /**
     * Wraps (i.e., encrypts) a key.
     *
     * @param mechanism the wrapping algorithm to use
     * @param wrappingKey the AR_JPKCS11Object of the wrapping key
     * @param key the AR_JPKCS11Object of the key to be wrapped
     * @return the wrapped key
     * @see #unwrapKey
     */
     abstract public byte[] wrapKey(AR_JPKCS11Mechanism mechanism, 
                AR_JPKCS11Object wrappingKey, AR_JPKCS11Object key) 
                           throws AR_JPKCS11Exception;


}
