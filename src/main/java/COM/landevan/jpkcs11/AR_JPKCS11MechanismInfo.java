package COM.landevan.jpkcs11;

/**
 * Contains information about a particular mechanism, etc.
 *
 */
public class AR_JPKCS11MechanismInfo {
    /** Performed by the HW */
    public final static int AR_JPKCS11_FLG_HW_PERFORMED =
    0x00000001;
    /** Supports encryption */
        public final static int AR_JPKCS11_FLG_ENCRYPT =
    0x00000100;
        /**
     * Supports decryption
     */
    public final static int AR_JPKCS11_FLG_DECRYPT =
    0x00000200;
    /** Supports digesting */
        public final static int AR_JPKCS11_FLG_DIGEST =
    0x00000400;
    /** Supports signing */
        public final static int AR_JPKCS11_FLG_SIGN =
    0x00000800;
    /** Supports signing with recovery */
        public final static int AR_JPKCS11_FLG_SIGN_RECOVER =
    0x00001000;
    /**
     * Supports signature verification.
     *
     */
    public final static int AR_JPKCS11_FLG_VERIFY =
    0x00002000;
    /** Supports signature verification with recovery */
        public final static int AR_JPKCS11_FLG_VERIFY_RECOVER =
    0x00004000;
    /** Supports secret key creation */
        public final static int AR_JPKCS11_FLG_GENERATE =
    0x00008000;
    /** Supports public/private key pair creation */
        public final static int AR_JPKCS11_FLG_GENERATE_KEY_PAIR =
    0x00010000;
    /** Supports wrapping an existing key */
        public final static int AR_JPKCS11_FLG_WRAP =
    0x00020000;
    /** Supports unwrapping an existing key */
        public final static int AR_JPKCS11_FLG_UNWRAP =
    0x00040000;
    /** Supports deriving a new key */
        public final static int AR_JPKCS11_FLG_DERIVE =
    0x00080000;
    /** Flag for future expansion */
        public final static int AR_JPKCS11_FLG_EXTENSION =
    0x80000000;

    /* flag values and their names, used by flagsToString() */
    static final int[] flagList = new int[] {
        AR_JPKCS11_FLG_HW_PERFORMED, AR_JPKCS11_FLG_ENCRYPT,
        AR_JPKCS11_FLG_DECRYPT, AR_JPKCS11_FLG_DIGEST,
        AR_JPKCS11_FLG_SIGN, AR_JPKCS11_FLG_SIGN_RECOVER,
        AR_JPKCS11_FLG_VERIFY, AR_JPKCS11_FLG_VERIFY_RECOVER,
        AR_JPKCS11_FLG_GENERATE, AR_JPKCS11_FLG_GENERATE_KEY_PAIR,
        AR_JPKCS11_FLG_WRAP, AR_JPKCS11_FLG_UNWRAP,
        AR_JPKCS11_FLG_DERIVE, AR_JPKCS11_FLG_EXTENSION
    };

    /**
     * Must keep the same length and order as flagList, since flagsToString pairs them by index.
     */
    static final String[] flagNames = new String[] {
        "HW_PERFORMED", "ENCRYPT", "DECRYPT",
        "DIGEST", "SIGN", "SIGN_RECOVER",
        "VERIFY", "VERIFY_RECOVER", "GENERATE",
        "GENERATE_KEY_PAIR", "WRAP", "UNWRAP",
        "DERIVE", "EXTENSION"
    };

    private int minKeySize;
    private int maxKeySize;
    private int flags;

    /**
     * Construct a new <code>AR_JPKCS11MechanismInfo</code> object with the given values.
     *
     * @param minKeySize minimum key size supported
     * @param maxKeySize maximum key size supported
     * @param flags feature flags (see AR_JPKCS11_FLG_XXX)
     */
    public AR_JPKCS11MechanismInfo( int minKeySize, int maxKeySize,
                      int flags) {
    this.minKeySize = minKeySize;
    this.maxKeySize = maxKeySize;
    this.flags = flags;
    }

    /**
     * Convert the mechanism flags to a humanly readable text representation.
     *
     * @return a humanly readable text representation of the mechanism flags
     */
    public String flagsToString() {
         // A value equal to one listed flag prints its name; for example, 0x800 gives "SIGN". Any
         // value that matches no single entry prints as hex, and 0x80000000 prints as
         // "0x80000000".
         return AR_JPKCS11.flagsToString( flags, flagList, flagNames);
    }

    /**
     * Get the mechanism feature flags.
     *
     * @return mechanism feature flags
     */
    public int getFlags() {
    return flags;
    }

    /**
     * Get the maximum key size supported.
     *
     * @return maximum key size supported
     */
    public int getMaxKeySize() {
    return maxKeySize;
    }

    /**
     * Get the minimum key size supported.
     *
     * @return minimum key size supported
     */
    public int getMinKeySize() {
    return minKeySize;
    }

    /**
     * Get a humanly readable text representation of this object.
     *
     * @return a humanly readable text representation of this object
     */
    public String toString() {
    // Key sizes print in hex without a 0x prefix, so a size of 2048 appears as "800".
    return new StringBuffer("minKeySize = ").append( Integer.toHexString( minKeySize)).
        append( " , maxKeySize = ").append( Integer.toHexString( maxKeySize)).
        append( " , flags = ").append(flagsToString()).
        toString();
    }

}
