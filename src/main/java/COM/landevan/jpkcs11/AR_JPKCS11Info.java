package COM.landevan.jpkcs11;

/**
 *   <I>Class for storing general information about PKCS#11 library</I>
 * This analog  of CK_INFO.
 * Objects of this class are return types of  AR_JPKCS11.getInfo().
 *
 */
public class AR_JPKCS11Info
{

    /**
     * Both versions are packed as major in the high byte and minor in the low byte, and
     * versionToString renders them.
     */
    private short cryptokiVersion;

    private short libraryVersion;

    private int flags;

    private String manufacturerID;

    private String libraryDescription;

     /**
     *
     * @param cryptokiVersion Cryptoki interface version number.
     * @param manufacturerID  ID of the Cryptoki library manufacturer.
     * @param flags Library specific flags.
     * @param libraryDescription  Character-string description of the library.
     * @param libraryVersion Version of the library.
     */

    public AR_JPKCS11Info( short cryptokiVersion, String manufacturerID, int flags, String libraryDescription, short libraryVersion)
    {
    this.cryptokiVersion = cryptokiVersion;
    this.libraryVersion = libraryVersion;
    this.flags = flags;
    // A null argument stays null, so both getters and toString have to cope with null.
    if ( manufacturerID !=null)
        this.manufacturerID = new String(manufacturerID);
        else this.manufacturerID = null;
    if ( libraryDescription != null)
        this.libraryDescription = new String(libraryDescription);
        else this.libraryDescription = null;
    }

    /**
     * Gives Cryptoki interface version.
     *
     * @return Short number which actually contains pair of bytes each holding major and minor version.
     */
    public short getCryptokiVersion()
    {
    return cryptokiVersion;
    }

    /**
     * @return Library specific flags.
     */
    public int getFlags()
    {
    return flags;
    }

    /**
     * Can be null.
     *
     * @return Character-string description of the library.
     * Implementation dependent.
     */
    public String getLibraryDescription()
    {
    // Hands out a new String each call, or null when the object was built with null.
    if (libraryDescription == null) return null;
    return new String(libraryDescription);
    }

    /**
     * Short number which actually contains pair of bytes each holding major and minor version of the library.
     *
     * @return Version of library.
     * Implementation dependent.
     */
    public short getLibraryVersion()
    {
    return libraryVersion;
    }

    /**
     * Can be null.
     *
     * @return  ID of library manufacturer ( Implementation dependent.)
     */
    public String getManufacturerID()
    {
    if ( manufacturerID ==null) return null;
       return ( new String( manufacturerID) );
    }

    /**
     * Gives dump of this object.
     *
     * @return information on this object.
     */
    public String toString()
    {
    // No name table is passed, so flags print as hex only; for example, 1 gives "0x1". Null
    // strings are appended as "null".
    return new StringBuffer( "cryptokiVersion = ").append(AR_JPKCS11.versionToString( cryptokiVersion)).
        append(" , flags = ").append( AR_JPKCS11.flagsToString(flags,null, null)).
        append( " , libraryVersion = ").append( AR_JPKCS11.versionToString( libraryVersion)).
        append(" , libraryDescription = ").append( libraryDescription).
        append( " , manufacturerID = ").append( manufacturerID).
        toString();
    }

}
