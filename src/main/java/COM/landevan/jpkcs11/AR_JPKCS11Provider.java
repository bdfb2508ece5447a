package COM.landevan.jpkcs11;

/**
 * getProviderType answers with one of the PROVIDER_TYPE values, 1 to 3. The OS-locking flag shares
 * the value 2 with PROVIDER_TYPE_PKCS11_SCARD, so a provider type must never be compared against
 * it.
 */
public abstract class AR_JPKCS11Provider
{

	/** Indicates that the type of the provider, and hence the driver,
     * is a file form PKCS#11.
     */
	public static final int PROVIDER_TYPE_PKCS11			    = 0x00000001;

	/** Indicates that the provider type, and hence the driver, is a
     * smart card PKCS#11 provider.
     */
	public static final int PROVIDER_TYPE_PKCS11_SCARD	        = 0x00000002;

	/** Indicates that the provider type, and hence the driver, is a
     * Reader Object.
     */
	public static final int PROVIDER_TYPE_READER			    = 0x00000003;

	/** Indicates that the PKCS#11 library can use operating system
     * locking.
     */
	public static final int AR_JPKCS11_FLG_LIB_CAN_USE_OS_LOCKING = 0x00000002;


	//------------------------------------------------------------
	// methods
	//------------------------------------------------------------

	protected AR_JPKCS11Provider()
	{
	}


	/**
	 * Returns information about the reader driver, such as if it can use OS locks.
	 */
	public abstract AR_JPKCS11Info getInfo()
	throws AR_JPKCS11Exception;


	/**
	 * Returns an instance of the PKCS#11 interface.
	 * @return an instance of the PKCS#11 interface.
	 */
	public abstract AR_JPKCS11 getPKCS11();


	/**
	 * Returns the provider type, and hence the driver type, if this driver uses PKCS#11 or not.
	 */
	public abstract int getProviderType();


	/**
	 * Gets a list of slots on this reader.
	 */
	public abstract AR_JPKCS11Slot[] getSlots()
	throws AR_JPKCS11Exception;
}
