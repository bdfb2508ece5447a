package COM.landevan.jpkcs11;

/**
 * Class that represents slot related attributes.
 *
 * @see AR_JPKCS11Slot#getInfo
 */

public class AR_JPKCS11SlotInfo {


    /**
     * Slot flag, as returned by {@link AR_JPKCS11SlotInfo#getFlags getFlags}
     *
     */
    public static final int AR_JPKCS11_FLG_TOKEN_PRESENT    = 1;

    /**
     * Slot flag, as returned by {@link AR_JPKCS11SlotInfo#getFlags getFlags}
     *
     */
    public static final int AR_JPKCS11_FLG_REMOVABLE_DEVICE = 2;

    /**
     * Slot flag, as returned by {@link AR_JPKCS11SlotInfo#getFlags getFlags}
     *
     */
    public static final int AR_JPKCS11_FLG_HW_SLOT          = 4;

     /**
      * Package-private so that AR_JPKCS11 can reach it. It pairs by index with flagNames, so both
      * arrays must keep the same length and order.
      */
     final static int[] flagList =
     {
             AR_JPKCS11_FLG_TOKEN_PRESENT, 
             AR_JPKCS11_FLG_REMOVABLE_DEVICE,
             AR_JPKCS11_FLG_HW_SLOT
     };
    
     final static String[] flagNames =
     {
             "TOKEN_PRESENT",
             "REMOVABLE_DEVICE",
             "HW_SLOT"  
     };

    private String description;
    private String manufacturerID;
    private int flags;
    /**
     * Hardware and firmware versions are kept as raw shorts and are only turned into text through
     * AR_JPKCS11.versionToString.
     */
    private short hardwareVersion;
    private short firmwareVersion;

   /**
    * Constructs a slot info object by copying strings to constructor paramter to local data members.
    *
    * @param description
    * @param manufacturerID
    * @param flags
    * @param hardwareVersion
    * @param firmwareVersion
    */
    public AR_JPKCS11SlotInfo(String description, String manufacturerID, int flags,
                              short hardwareVersion, short firmwareVersion)
    {
       // A null argument leaves the field null, and getDescription and getManufacturer then return
       // null rather than an empty string. A non-null argument is stored as its own String
       // instance.
       if (description != null) 
           this.description = new String(description);

       if (manufacturerID != null)
          this.manufacturerID = new String(manufacturerID);

       this.flags           = flags;
       this.hardwareVersion = hardwareVersion;
       this.firmwareVersion = firmwareVersion;
    }

   /**
    * Generates a <code>String</code> representation of the flags
    *
    * @return the names of the set slot flags
     * @see #tokenPresent
     * @see #removableDevice
     * @see #hardwareSlot
    */
   public String flagsToString() {
       return AR_JPKCS11.flagsToString( flags, flagList, flagNames);
   }

    /** 
     * Check if the card is present
    *
     * @return <code>true</code> if there is a token present, <code>false</code> otherwise
    * @see #AR_JPKCS11_FLG_TOKEN_PRESENT
    */
   public boolean tokenPresent () {
     // The result depends only on this one bit. The other bits set in flags do not affect it.
     return (flags & AR_JPKCS11_FLG_TOKEN_PRESENT) != 0 ? true:false;
   }

   /** 
    * Check if the device is removable.
    *
     * @return <code>true</code> if a card may be removed from slot drive, <code>false</code> otherwise
    * @see #AR_JPKCS11_FLG_REMOVABLE_DEVICE
    */
   public boolean removableDevice() {
       return (flags & AR_JPKCS11_FLG_REMOVABLE_DEVICE) != 0 ? true:false;
   }

   /** 
     * Check from the flags if the device is a hardware slot or not.
     *
    * @return <code>true</code> if the slot is a hardware slot, <code>false</code> otherwise
    * @see #AR_JPKCS11_FLG_HW_SLOT
    * @see #removableDevice
    * @see #tokenPresent
     */   
    public boolean hardwareSlot() {
       return (flags & AR_JPKCS11_FLG_HW_SLOT) != 0 ? true:false;
   }


    /**
     * Returns flags
     *
     * @return the slot flags; use bit-wise masks to test this field
     */
     public int getFlags() {
       return flags;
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
      * Retrieves the device FW major+minor version number.
      *
      * @return the firmware version
      * @see #getHardwareVersion
     */
     public short getFirmwareVersion () {
         return firmwareVersion;
     }  

    /** 
     * Returns a copy of the <code>description</code> field of the current slot info.
     *
     * @return the copy of the <code>description</code>; <code>null</code> if not set
     */
    public String getDescription() {
   if (description == null)
       return null;
   // Each call returns a new String instance, so callers never hold the stored field itself.
   return new String(description);
    }

    /**
     * Returns a copy of the <code>manufacturerID</code> field.
     *
     * @return the manufacturer name; <code>null</code> if not set
     */
    public String getManufacturer() {
   if (manufacturerID == null)
       return null;
   return new String(manufacturerID);
    }

    /**
     * Generates a <code>String</code> representation of this object.
     *
     * @return a description of the slot info represented by this object 
     */
    public String toString() {
       // Unset strings are appended as the text "null". The flags and both versions are always
       // present in the output.
       StringBuffer ret = new StringBuffer("description = ").append(description).
       append(" , manufacturerID = ").append(manufacturerID).
     append(" , flags = ").append(flagsToString()).
       append(" , hardware version = ").append(AR_JPKCS11.versionToString(hardwareVersion)).
       append(" , firmware version = ").append( AR_JPKCS11.versionToString(firmwareVersion));

       return new String(ret);
    }
}
