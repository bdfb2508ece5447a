package COM.landevan.jpkcs11;

/**
 * Class that represents session info related
 * attributes.
 *
 * @see AR_JPKCS11Session#getInfo 
 */
public class AR_JPKCS11SessionInfo {

    /**
     * Session flag, as returned by {@link AR_JPKCS11SessionInfo#getFlags getFlags}
     *
     */
    public final static int AR_JPKCS11_FLG_RW_SESSION = 2;

    /**
     * Session flag, as returned by {@link AR_JPKCS11SessionInfo#getFlags getFlags}
     *
     */
    public final static int AR_JPKCS11_FLG_SERIAL_SESSION = 4;


    /**
     * Session state, as returned by getState
     *
     * @see AR_JPKCS11SessionInfo#getState
     */
    public final static int AR_JPKCS11_STATE_RO_PUBLIC_SESSION = 0;

    /**
     * Session state, as returned by getState
     *
     * @see AR_JPKCS11SessionInfo#getState
     */
    public final static int AR_JPKCS11_STATE_RO_USER_FUNCTIONS = 1;

    /**
     * Session state, as returned by getState
     *
     * @see AR_JPKCS11SessionInfo#getState
     */
    public final static int AR_JPKCS11_STATE_RW_PUBLIC_SESSION = 2;

    /**
     * Session state, as returned by getState
     *
     * @see AR_JPKCS11SessionInfo#getState
     */
    public final static int AR_JPKCS11_STATE_RW_USER_FUNCTIONS = 3;

    /**
     * Session state, as returned by getState
     *
     * @see AR_JPKCS11SessionInfo#getState
     */
    public final static int AR_JPKCS11_STATE_RW_SO_FUNCTIONS = 4;


    /**
     * Bit values passed together with flagNames to AR_JPKCS11.flagsToString. Entry i here pairs
     * with entry i there, so both arrays must change together, in the same order.
     */
    final static private int[] flagList =
    { 
        AR_JPKCS11_FLG_RW_SESSION,
        AR_JPKCS11_FLG_SERIAL_SESSION 
    };

    /**
     * Labels for flagList, same length and same order.
     */
    final static private String[] flagNames =
    { 
            "RW_SESSION",   
            "SERIAL_SESSION"
    };


    /**
     * Indexed directly by the state value, so element n must name state constant n (0 to 4). A new
     * state needs both a new entry here and a new upper bound in stateToString.
     */
    final static private String stateStrings[] = 
        {
            "RO_PUBLIC_SESSION",
    "RO_USER_FUNCTIONS",
    "RW_PUBLIC_SESSION",
    "RW_USER_FUNCTIONS",
            "RW_SO_FUNCTIONS"
        }; 

    private int state;
    private int flags;
    private int lastError;

    /**
     * Values are stored as given, without checks. An out-of-range state still prints, as its
     * number.
     */
    public AR_JPKCS11SessionInfo(int state, int flags, int lastError ) {
        this.state = state;
        this.flags = flags;
        this.lastError = lastError;
    }

    /**
     * Generates a <code>String</code> representation of the flags
     *
     * @return the names of the set session flags
     * @see #getFlags
     */
     public String flagsToString() {
         return AR_JPKCS11.flagsToString( flags, flagList, flagNames);
     }

    /**
     * Returns flags
     *
     * @return the session flags; use bit-wise masks to test this field
     */
     public int getFlags() {
       return flags;
   }

   public int getLastError() {
       return lastError;
   }

    /**
     * Returns current state
     *
     * @return the current session state
     * @see #AR_JPKCS11_STATE_RO_PUBLIC_SESSION
     * @see #AR_JPKCS11_STATE_RO_USER_FUNCTIONS
     * @see #AR_JPKCS11_STATE_RW_PUBLIC_SESSION
     * @see #AR_JPKCS11_STATE_RW_USER_FUNCTIONS
     * @see #AR_JPKCS11_STATE_RW_SO_FUNCTIONS
     */
    public int getState() {
    return state;
    }

    /**
     * Generates a <code>String</code> representation of the current state.
     *
     * @return the current state
     */
    public String stateToString() {
     return stateToString(state);
    }

    /**
     * Generates a <code>String</code> representation of a state
     * @param state the value of the state
     * @return the name of the state; its number if the state is unknown
     */
    public static String stateToString(int state) {
     // The bounds keep the stateStrings lookup inside the array. For example, 2 gives
     // "RW_PUBLIC_SESSION", 7 gives "7" and -1 gives "-1".
     if ((state >= 0) && (state <= AR_JPKCS11_STATE_RW_SO_FUNCTIONS)) {
          return stateStrings[state];
     } else {
         return Integer.toString(state);
     }
    }

    /**
     * Get a string representation of this object
     * @return "state = s, flags = f, lastError = hex(e)"
     */
    public String toString() {
    // lastError is printed in hex with no prefix, so an error code of 26 appears as "1a".
    return new StringBuffer("state = ").append(stateToString()).
                append(" , flags = ").append(flagsToString()).
                append(" , lastError = ").append(Integer.toHexString(lastError)).
                toString();
    }
}
