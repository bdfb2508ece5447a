package COM.landevan.jpkcs11;

/**
 * Class that represents token related attributes.
 *
 * @see AR_JPKCS11Slot#getTokenInfo
 *
 */

public class AR_JPKCS11TokenInfo {

   
    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_RNG                           = 1;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_WRITE_PROTECTED               = 2;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_LOGIN_REQUIRED                = 4;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     *
     * @see #AR_JPKCS11_FLG_WRITE_PROTECTED
     * @see #AR_JPKCS11_FLG_CLOCK_ON_TOKEN
     */
    public final static int AR_JPKCS11_FLG_USER_PIN_INITIALIZED          = 8;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_RESTORE_KEY_NOT_NEEDED        = 32;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_CLOCK_ON_TOKEN                = 64;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_PROTECTED_AUTHENTICATION_PATH = 256;

    /**
     * Token flag, as returned by {@link AR_JPKCS11TokenInfo#getFlags getFlags}
     */
    public final static int AR_JPKCS11_FLG_DUAL_CRYPTO_OPERATIONS        = 512;

    /**
     * Token value, as returned by several members of
     * {@link AR_JPKCS11TokenInfo AR_JPKCS11TokenInfo}
     */
    public final static int AR_JPKCS11_UNAVAILABLE_INFORMATION = -1;

    /**
     * Token value, as returned by the maximum session count members
     */
    public final static int AR_JPKCS11_EFFECTIVELY_INFINITE = 0;
   
    static final int[] flagList = 
    {  
        AR_JPKCS11_FLG_RNG,
        AR_JPKCS11_FLG_WRITE_PROTECTED,
        AR_JPKCS11_FLG_LOGIN_REQUIRED,
        AR_JPKCS11_FLG_USER_PIN_INITIALIZED,
        AR_JPKCS11_FLG_RESTORE_KEY_NOT_NEEDED,
        AR_JPKCS11_FLG_CLOCK_ON_TOKEN,
        AR_JPKCS11_FLG_PROTECTED_AUTHENTICATION_PATH,
        AR_JPKCS11_FLG_DUAL_CRYPTO_OPERATIONS,
        AR_JPKCS11_UNAVAILABLE_INFORMATION,
        AR_JPKCS11_EFFECTIVELY_INFINITE
    };

    /**
     * Names the flag bits in the same order as flagList, from RNG through DUAL_CRYPTO_OPERATIONS.
     */
    static final String[] flagNames =
    {

        "RNG",   
        "WRITE_PROTECTED",
        "LOGIN_REQUIRED",   
        "USER_PIN_INITIALIZED",
        "RESTORE_KEY_NOT_NEEDED",   
        "CLOCK_ON_TOKEN",
        "PROTECTED_AUTHENTICATION_PATH",
        "DUAL_CRYPTO_OPERATIONS"
    };
    
    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;
    private String utcTime; 
    
	/**
	 * The count and memory fields are stored raw. They may hold -1
	 * (AR_JPKCS11_UNAVAILABLE_INFORMATION) and, for the maximum session counts, 0
	 * (AR_JPKCS11_EFFECTIVELY_INFINITE). Callers must test for these before doing any arithmetic
	 * or comparison with them.
	 */
	private int flags;
	private int maxSessionCount;
	private int sessionCount;
	private int maxRwSessionCount;
	private int rwSessionCount;
	private int maxPinLen;
	private int minPinLen;
	private int totalPublicMemory;
	private int freePublicMemory;
	private int totalPrivateMemory;
	private int freePrivateMemory;
	private short hardwareVersion;
    private short firmwareVersion;
    

    /**
     * Each non-null string is stored as its own instance, and a null string stays null. The ints
     * and shorts are taken as given, sentinels included, with no range checks.
     */
    public AR_JPKCS11TokenInfo(String label, String manufacturerID, String model,
                 String serialNumber, int flags, int maxSessionCount, int sessionCount,
                 int maxRwSessionCount, int rwSessionCount,int maxPinLen, int minPinLen,
                 int totalPublicMemory, int freePublicMemory, int totalPrivateMemory,
                 int freePrivateMemory, short hardwareVersion, short firmwareVersion,
                 String utcTime) {

       if (label != null)
           this.label = new String(label);
       
       if (manufacturerID != null)
           this.manufacturerID = new String(manufacturerID);

       if (model != null)
           this.model = new String(model);
       
       if (serialNumber != null)
           this.serialNumber = new String(serialNumber);
       
       this.flags              = flags;
       this.maxSessionCount    = maxSessionCount;
       this.sessionCount       = sessionCount;
       this.maxRwSessionCount  = maxRwSessionCount;
       this.rwSessionCount     = rwSessionCount;
       this.maxPinLen          = maxPinLen;
       this.minPinLen          = minPinLen;
       this.totalPublicMemory  = totalPublicMemory;
       this.freePublicMemory   = freePublicMemory;
       this.totalPrivateMemory = totalPrivateMemory;
       this.freePrivateMemory  = freePrivateMemory;
       this.hardwareVersion    = hardwareVersion;
       this.firmwareVersion    = firmwareVersion;
       
       if (utcTime != null)
           this.utcTime = new String(utcTime);
    }
    /**
	 * Generates a <code>String</code> representation of the flags
	 *
	 * @return the names of the set token flags
     * @see #AR_JPKCS11_FLG_RNG
     * @see #AR_JPKCS11_FLG_DUAL_CRYPTO_OPERATIONS
     * @see #AR_JPKCS11_FLG_WRITE_PROTECTED
     * @see #AR_JPKCS11_FLG_LOGIN_REQUIRED
     * @see #AR_JPKCS11_FLG_USER_PIN_INITIALIZED
     * @see #AR_JPKCS11_FLG_RESTORE_KEY_NOT_NEEDED
     * @see #AR_JPKCS11_FLG_CLOCK_ON_TOKEN
     * @see #AR_JPKCS11_FLG_PROTECTED_AUTHENTICATION_PATH
    */
    public String flagsToString() {
        return AR_JPKCS11.flagsToString( flags, flagList, flagNames);
    }
    

    /** 
	 * Retrieves the device HW major+minor version number.
	 *
	 * @return the hardware version
	 * @see #getFirmwareVersion
	 */
    public short getHardwareVersion () {
        return hardwareVersion;
    }


    /**
     * Returns a copy of the <code>label</code> field of the token.
     *
     * @return a copy of the <code>label</code> 
   */
    public String getLabel() {
   // Returns null when the label was not supplied. Otherwise it returns a new String on each call;
   // the other string getters below behave the same way.
   if (label == null) {
         return null;
      }
       return new String(label);
   }

    /**
     * Returns a copy of the <code>manufacturerID</code> field of the token.
     *
     * @return a copy of the <code>manufacturerID</code>
     */
    public String getManufacturer() {
   if (manufacturerID == null) {
         return null;
      }
       return new String(manufacturerID);
   }

    /**
     * Returns a copy of the <code>model</code> field of the token.
     *
     * @return a copy of the <code>model</code> 
     */
    public String getModel() {
   if (model == null) {
         return null;
      }
       return new String(model);
   }

    /**
     * Returns a copy of the <code>serialNumber</code> field of the token.
     *
     * @return a copy of the <code>serialNumber</code> 
     */
    public String getSerialNumber() {
   if (serialNumber == null) {
         return null;
      }
       return new String(serialNumber);
   }

    
    /**
     * Returns a copy of the <code>utcTime</code> field of the token.
     *
     * @return a copy of the <code>utcTime</code> 
     */
    public String getUtcTime() {
   if (utcTime == null) {
         return null;
      }
       return new String(utcTime); 
   }

    /**
     * Used only for the two maximum session counts, where 0 means no limit. For example, 0 gives
     * "EFFECTIVELY_INFINITE", -1 gives "UNAVAILABLE_INFORMATION" and 16 gives "16".
     */
    String infinite(int in) {
    	if (in == AR_JPKCS11_EFFECTIVELY_INFINITE) {
    		return "EFFECTIVELY_INFINITE";
    	} else {
    		return unavailable(in);
    	}
    }

    
    /**
     * Used for current counts and memory sizes. Only -1 is special here, so a 0 prints as "0", not
     * as infinite.
     */
    String unavailable(int in) {
    	if (in == AR_JPKCS11_UNAVAILABLE_INFORMATION ) {
    		return "UNAVAILABLE_INFORMATION";
    	} else {
            return new Integer(in).toString();
    	}
    }

    
    /**
	 * Generates a <code>String</code> representation of this object.
	 *
	 * @return a description of the token info represented by this object
	 * @see AR_JPKCS11TokenInfo
	 */
    public String toString() {
        
    // maxPinLen and minPinLen go through neither helper, so a -1 there prints as "-1". The utcTime
    // segment is left out entirely when it is null, while the other null strings print as "null".
    return (new StringBuffer("AR_JPKCS11TokenInfo:").
       append("label:").append(label).
        append(", manufacturerID: ").append(manufacturerID). 
        append(", model: ").append(model). 
        append(", serial: ").append(serialNumber).
    append(", flags: ").append(flagsToString()).
    append(", max sessions: ").append(infinite(maxSessionCount)).
    append(", sessions: ").append(unavailable(sessionCount)).
    append(", max RW sessions: ").append(infinite(maxRwSessionCount)).
    append(", RW sessions: ").append(unavailable(rwSessionCount)).
    append(", max PIN len: ").append(maxPinLen).
        append(", min PIN len: ").append(minPinLen).
    append(", total public mem: ").append(unavailable(totalPublicMemory)).
    append(", free public mem: ").append(unavailable(freePublicMemory)).
    append(", total private mem: ").append(unavailable(totalPrivateMemory)).
    append(", free private mem: ").append(unavailable(freePrivateMemory)).
    append(", hardware version: ").append(AR_JPKCS11.versionToString(hardwareVersion)).
    append(", firmware version: ").append(AR_JPKCS11.versionToString(firmwareVersion)).
    append((utcTime == null )?(""):(new StringBuffer(", utcTime: ").append(utcTime).toString()))).
        toString();
    }

    /** 
	 * Retrieves the device FW major+minor version number.
	 *
	 * @return the firmware version
     * @see #getHardwareVersion
     */
    public short getFirmwareVersion () {
        return firmwareVersion;
    }

    /**
	 * a mask of the flags that describe the token's capabilities.
     *
     * @return flags
     */
    public int getFlags(){
    return flags;
    }

    /**
     * returns the maximum number of sessions that can be opened with 
     * the token on the same time.
     *
     * @return maximum session count
     * @see #getSessionCount
     */
    public int getMaxSessionCount() {
        // 0 means the token sets no practical limit and -1 means the value is unavailable. A
        // caller comparing getSessionCount against this must handle both before treating it as a
        // bound.
        return maxSessionCount;
    }
    
    /**
     * returns the current number of sesssions opened by
     * the calling process
     *
     * @return current number of sessions
     * @see #getMaxSessionCount
     */
    public int getSessionCount() {
        return sessionCount;
    }

    /**
     * returns the maximum number of read/write sessions that can be 
     * opened with the token on the same time.
     *
     * @return maximum read/write session count
     * @see #getRwSessionCount
     */
    public int getMaxRwSessionCount() {
        // Follows the same sentinel rules as getMaxSessionCount: 0 means effectively infinite and
        // -1 means unavailable.
        return maxRwSessionCount;
    }

     /**
     * returns the current number of read/write sessions opened 
     * by the calling process.
     *
     * @return number of read/write session count
     * @see #getMaxRwSessionCount
     */
    public int getRwSessionCount() {
        return rwSessionCount;
    }

    /**
     * returns the maximum length in bytes of
     * the PIN 
     *
     * @return maximum PIN length
     * @see #getMinPinLen
     */
    public int getMaxPinLen(){
        return maxPinLen;
    }

    /**
     * returns the minimum length in bytes of
     * the PIN 
     *
     * @return minimum PIN length
     * @see #getMaxPinLen
     */
    public int getMinPinLen(){
        return minPinLen;
    }

    /**
	 * returns the total amount of memory on the token in bytes 
	 * for storing public objects.
    *
	 * @return total amount of memory 
	 * @see #getFreePublicMemory
	 */
    public int getTotalPublicMemory() {
        // May be -1 when the token does not report it. The other memory getters and the current
        // session counts follow the same rule.
        return totalPublicMemory;
    }

    /**
	 * returns the unused amount of memory on the token in bytes 
	 * for storing public objects.
    *
	 * @return amount of memory not in use
	 * @see #getTotalPublicMemory
	 */
    public int getFreePublicMemory() {
        return freePublicMemory;
    }

    /**
     * returns the total amount of memory on the token in bytes 
     * for storing private objects.
    *
     * @return total amount of memory
     * @see #getFreePrivateMemory
     */
    public int getTotalPrivateMemory() {
        return totalPrivateMemory;
    }

    /**
	 * returns the unused amount of memory on the token in bytes 
	 * for storing private objects.
    *
	 * @return amount of memory not in use
	 * @see #getTotalPrivateMemory
	 */
    public int getFreePrivateMemory() {
        return freePrivateMemory;
    }

}
