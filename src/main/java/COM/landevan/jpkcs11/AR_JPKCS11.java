package COM.landevan.jpkcs11;

import java.lang.reflect.Constructor;

/**
 *  Base class for all client's classes. <I>Use only methods and public fields of derivided classes
 * from this package!</I>
 *
 *
 */
public abstract class AR_JPKCS11
{
    /**
     * Can not create threads flag.
     *
     */
    public final static int AR_JPKCS11_FLG_LIB_CANT_CREATE_OS_THREADS = 0x00000001;

    /**
     * Can use OS locking flag.
     */
    public final static int AR_JPKCS11_FLG_LIB_CAN_USE_OS_LOCKING = 0x00000002;

    /**
     * Block waiting flag. This is used as a parameter of waitForSlotEventExt function.
     */
    public final static boolean AR_JPKCS11_FLG_WAIT_BLOCKING = false;

    /**
     * Do not block waiting flag.
     */
    public final static boolean AR_JPKCS11_FLG_WAIT_DONT_BLOCK = true;

    /**
     * Resolved by reflection in getInstance, so renaming or moving the native class means changing
     * this string. A mismatch shows up only at run time, as ClassNotFoundException.
     */
    private static final String NATIVE_PKCS11_CLASS_NAME = "COM.landevan.jpkcs11.Native.AR_NativePKCS11";

    /**
     * For use by native implementation;
     */
    protected static AR_JPKCS11 pkcs11=null;

    /**
     * For use by native implementation;
     */
    protected static boolean wasEntered = false;

    /**
     * For use by native implementation;
     */
    protected AR_JPKCS11() throws AR_JPKCS11Exception {}


    /**
     * Finalizes interface to PKCS11 library.
     *
     */
    public abstract void finalize() throws AR_JPKCS11Exception;

    /**
     *
     * Cryptoki has lots of lists of flags. This routine is fairly general. If list of flags is not
     * known then only hexadecimal value is returned. In this case first and second parameter may be
     * null.
     *
     * @param value
     * Hexadecimal value of the list of flags.
     * @param flagIDs
     *  IDs of concrete flags are technically int numbers assumed as hexadecimal.
     * @param names
     *  Names of flags returned on request when an appropriate flag of flags parameter is present.
     * @return
     *  List of flags.
     */
    public static String flagsToString( int value, int[] flagIDs, String[] names)
    {
    // Without both lookup arrays the value is shown as hex only; for example, 0x100 gives "0x100".
    if ( flagIDs==null || names==null )
            return "0x"+Integer.toHexString( value);
    for ( int i=0; i<flagIDs.length; i++)
        {
        // Returns the name of the first entry equal to the whole value, so names must be at least
        // as long as flagIDs.
        if( flagIDs[i]==value) return names[i];
        }
    return "0x"+Integer.toHexString( value);
    }


    /**
     * Returns general information about PKCS#11 library.
     *
     * @return returns general information about PKCS#11 library stored in a structure.
     */
    public abstract AR_JPKCS11Info getInfo() throws AR_JPKCS11Exception;


    /**
     * Returns an instance of PKCS#11 implementation.
     *
     * @param pkcs11Lib Library name.
     * @param mutex If not null instance of interface for mutexes.
     * @param flgLib flags.
     */
    public static synchronized AR_JPKCS11 getInstance(String pkcs11Lib,
                                         AR_JPKCS11Mutex mutex, int flgLib)
        throws Exception
    {
        // Only the first successful call builds the instance. Later calls return it and ignore
        // their pkcs11Lib, mutex and flgLib arguments.
        if (pkcs11 == null)
            {
            try
                {
                // Set while the native constructor runs and cleared only when it succeeds; if
                // construction throws, it stays true.
                wasEntered = true;
                Class cls = Class.forName(NATIVE_PKCS11_CLASS_NAME);
                // The native class must declare a public constructor taking exactly (String,
                // AR_JPKCS11Mutex, Integer). The boxed Integer, not int, is what getConstructor
                // looks up.
                Class [] parameterTypes = new Class[] {
                    String.class,
                    AR_JPKCS11Mutex.class,
                    Integer.class
                };
                Constructor constructor = cls.getConstructor( parameterTypes );
                Object[] parameters = new Object[] {pkcs11Lib,mutex,new Integer(flgLib)};
                // If the native constructor throws, the failure arrives wrapped in
                // InvocationTargetException and pkcs11 stays null, so a later call tries again.
                pkcs11 = ( AR_JPKCS11 ) constructor.newInstance( parameters );
               wasEntered = false;
                }
            catch (Exception e)
                {
                throw (e);
                }
            }
        return pkcs11;
    }


    /**
     * Gets implementation specific list of providers' data and names
     * @return list of instances of providers known to this instance.
     */
    public abstract AR_JPKCS11Provider[] getProviderList() throws AR_JPKCS11Exception;

    /**
     * Gets list of slots available on the system.
     *
     * @param tokenPresent optional flag specifying if slot with a token should be returned.
     * If false then also slot without token is returned.
     * @return list of slots available on the system.
     */
    public abstract AR_JPKCS11Slot[] getSlotList(boolean tokenPresent)
        throws AR_JPKCS11Exception;


    /**
     * Passes type specific commands to selected provider.
     *
     * @param command Provider class specific commands.
     * @param provider provider instance.
     * @param slot slot instance. Please consult tool developer.
     * @param session session instance. Please consult tool developer.
     * @param objects objects list. Please consult tool developer.
     * @param data command data. Please consult tool developer.
     */
    public abstract void passToProvider(String command, AR_JPKCS11Provider provider,AR_JPKCS11Slot slot,
                            AR_JPKCS11Session session,AR_JPKCS11Object[] objects,byte[] data)
        throws AR_JPKCS11Exception;

    public abstract AR_JPKCS11Slot waitForSlotEvent(boolean blocking)
        throws AR_JPKCS11Exception;

    public abstract void waitForSlotEventExt(AR_JPKCS11SlotEvent[] slotEvents, boolean blocking,int timeout)
        throws AR_JPKCS11Exception;

    public abstract AR_JPKCS11Slot bind(String libraryName)
        throws AR_JPKCS11Exception;

    public abstract void unbind(AR_JPKCS11Slot slotToUnbind)
        throws AR_JPKCS11Exception;

    /**
     * Gives string representation of version obtained from getInfo().
     *
     * @param version value
     * @return string representation of version like "2.11"
     */
    public static String versionToString( short version)
    {
        // The low byte is the minor version and the high byte the major; for example, 0x020B gives
        // "2.11".
        short minor = (short) (version &0xFF);
        Short major = new Short((short)((version & 0xFF00 )>>8));
        return new StringBuffer(major.toString()).append(".").append(new Short(minor).toString()).toString();
    }
     /**
     * Gives information on this PKCS#11 instance.
     *
     * @return string representation of the information returned by getInfo.
     */
    public String toString()
    {
        try
            {
            // toString cannot declare the checked exception, so it is rethrown unchecked.
            return (getInfo()).toString();
            }
        catch ( AR_JPKCS11Exception e) {
            // throw some more javish exception
            throw new RuntimeException(e.toString());
            }
    }

}
