/*
 * Turns the library's numeric error codes into checked exceptions with readable messages. Each
 * code is a public int constant. The codes and messages arrays hold the same codes and their texts
 * at matching indexes, and errorMessage walks them to find the text for a code. The int
 * constructor takes its Throwable message from errorMessage and keeps the raw code. The String
 * constructor keeps the given text and tags the code as vendor defined. Callers read the code back
 * with getCode, so they can branch on the constants instead of parsing message text.
 */
package COM.landevan.jpkcs11;

/**
 * A checked exception, so any method declaring it forces its callers to catch or rethrow it; the
 * code a constructor stores is the value getCode reports.
 */
public class AR_JPKCS11Exception
    extends
        java.lang.Exception
{

    /** No error */
    public static final int AR_JPKCS11_EXC_OK = 0x00000000;

    /** Cancel */
    public static final int AR_JPKCS11_EXC_CANCEL = 0x00000001;

    /** Host out of memory */
    public static final int AR_JPKCS11_EXC_HOST_MEMORY = 0x00000002;

    /** Invalid slot ID */
    public static final int AR_JPKCS11_EXC_SLOT_ID_INVALID = 0x00000003;

    /** General error */
    public static final int AR_JPKCS11_EXC_GENERAL_ERROR = 0x00000005;

    /** Function failed */
    public static final int AR_JPKCS11_EXC_FUNCTION_FAILED = 0x00000006;

    /** Invalid arguments */
    public static final int AR_JPKCS11_EXC_ARGUMENTS_BAD = 0x00000007;

    /** No more events */
    public static final int AR_JPKCS11_EXC_NO_EVENT = 0x00000008;

    /** Need to create threads */
    public static final int AR_JPKCS11_EXC_NEED_TO_CREATE_THREADS = 0x00000009;

    /** Can't lock Mutex */
    public static final int AR_JPKCS11_EXC_CANT_LOCK = 0x0000000A;

    /** Read-only attribute */
    public static final int AR_JPKCS11_EXC_ATTRIBUTE_READ_ONLY = 0x00000010;

    /** Sensitive attribute */
    public static final int AR_JPKCS11_EXC_ATTRIBUTE_SENSITIVE = 0x00000011;

    /** Invalid attribute type */
    public static final int AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID = 0x00000012;

    /** Invalid attribute value */
    public static final int AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID = 0x00000013;

    /** Invalid data */
    public static final int AR_JPKCS11_EXC_DATA_INVALID = 0x00000020;

    /** Invalid data length */
    public static final int AR_JPKCS11_EXC_DATA_LEN_RANGE = 0x00000021;

    /** Device error */
    public static final int AR_JPKCS11_EXC_DEVICE_ERROR = 0x00000030;

    /** Device memory */
    public static final int AR_JPKCS11_EXC_DEVICE_MEMORY = 0x00000031;

    /** Device removed */
    public static final int AR_JPKCS11_EXC_DEVICE_REMOVED = 0x00000032;

    /** Invalid encrypted data */
    public static final int AR_JPKCS11_EXC_ENCRYPTED_DATA_INVALID = 0x00000040;

    /** Invalid encrypted data length */
    public static final int AR_JPKCS11_EXC_ENCRYPTED_DATA_LEN_RANGE = 0x00000041;

    /** Function cancelled */
    public static final int AR_JPKCS11_EXC_FUNCTION_CANCELED = 0x00000050;

    /** Function has no parallel */
    public static final int AR_JPKCS11_EXC_FUNCTION_NOT_PARALLEL = 0x00000051;

    /** Function not supported */
    public static final int AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED = 0x00000054;

    /** Key handle is invalid */
    public static final int AR_JPKCS11_EXC_KEY_HANDLE_INVALID = 0x00000060;

    /** Invalid key size */
    public static final int AR_JPKCS11_EXC_KEY_SIZE_RANGE = 0x00000062;

    /** Bad key type */
    public static final int AR_JPKCS11_EXC_KEY_TYPE_INCONSISTENT = 0x00000063;

    /** Key is not needed */
    public static final int AR_JPKCS11_EXC_KEY_NOT_NEEDED = 0x00000064;

    /** Key has been changed */
    public static final int AR_JPKCS11_EXC_KEY_CHANGED = 0x00000065;

    /** Key is needed */
    public static final int AR_JPKCS11_EXC_KEY_NEEDED = 0x00000066;

    /** Key cannot be digested */
    public static final int AR_JPKCS11_EXC_KEY_INDIGESTIBLE = 0x00000067;

    /** Function not permitted */
    public static final int AR_JPKCS11_EXC_KEY_FUNCTION_NOT_PERMITTED = 0x00000068;

    /** Key is not wrappable */
    public static final int AR_JPKCS11_EXC_KEY_NOT_WRAPPABLE = 0x00000069;

    /** Key is unextractable */
    public static final int AR_JPKCS11_EXC_KEY_UNEXTRACTABLE = 0x0000006A;

    /** Mechanism is invalid */
    public static final int AR_JPKCS11_EXC_MECHANISM_INVALID = 0x00000070;

    /** Invalid mechanism parameter */
    public static final int AR_JPKCS11_EXC_MECHANISM_PARAM_INVALID = 0x00000071;

    /**
     * Object handle is invalid, per its entry in messages at the same index as in codes. The
     * values jump from 0x71 to 0x82 here, which does no harm because errorMessage matches by
     * value, not by position.
     */
    public static final int AR_JPKCS11_EXC_OBJECT_HANDLE_INVALID = 0x00000082;

    /** Operation is already active */
    public static final int AR_JPKCS11_EXC_OPERATION_ACTIVE = 0x00000090;

    /** Operation was not initialized */
    public static final int AR_JPKCS11_EXC_OPERATION_NOT_INITIALIZED = 0x00000091;

    /** PIN is incorrect */
    public static final int AR_JPKCS11_EXC_PIN_INCORRECT = 0x000000A0;

    /** Invalid PIN */
    public static final int AR_JPKCS11_EXC_PIN_INVALID = 0x000000A1;

    /** Invalid PIN length */
    public static final int AR_JPKCS11_EXC_PIN_LEN_RANGE = 0x000000A2;

    /** PIN expired */
    public static final int AR_JPKCS11_EXC_PIN_EXPIRED = 0x000000A3;

    /** PIN locked */
    public static final int AR_JPKCS11_EXC_PIN_LOCKED = 0x000000A4;

    /** Session is closed */
    public static final int AR_JPKCS11_EXC_SESSION_CLOSED = 0x000000B0;

    /** Session count exceeded */
    public static final int AR_JPKCS11_EXC_SESSION_COUNT = 0x000000B1;

    /** Invalid session handle */
    public static final int AR_JPKCS11_EXC_SESSION_HANDLE_INVALID = 0x000000B3;

    /** Parallel not supported */
    public static final int AR_JPKCS11_EXC_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;

    /** Session is read-only */
    public static final int AR_JPKCS11_EXC_SESSION_READ_ONLY = 0x000000B5;

    /**
     * A session with the token is already open; like its next two neighbours it has no doc
     * comment, but it does have matching entries in both codes and messages.
     */
    public static final int AR_JPKCS11_EXC_SESSION_EXISTS = 0x000000B6;
    /**
     * A read-only session already exists, so the SO cannot be logged in, per its message text.
     */
    public static final int AR_JPKCS11_EXC_SESSION_READ_ONLY_EXISTS = 0x000000B7;
    /**
     * A read/write SO session already exists and the SO cannot be logged in, per its message text.
     */
    public static final int AR_JPKCS11_EXC_SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;

    /** Invalid signature */
    public static final int AR_JPKCS11_EXC_SIGNATURE_INVALID = 0x000000C0;

    /** Signature length out of range */
    public static final int AR_JPKCS11_EXC_SIGNATURE_LEN_RANGE = 0x000000C1;

    /** Template incomplete */
    public static final int AR_JPKCS11_EXC_TEMPLATE_INCOMPLETE = 0x000000D0;

    /** Template inconsistent */
    public static final int AR_JPKCS11_EXC_TEMPLATE_INCONSISTENT = 0x000000D1;

    /** Token not present */
    public static final int AR_JPKCS11_EXC_TOKEN_NOT_PRESENT = 0x000000E0;

    /** Token not recognized */
    public static final int AR_JPKCS11_EXC_TOKEN_NOT_RECOGNIZED = 0x000000E1;

    /** Token is write protected */
    public static final int AR_JPKCS11_EXC_TOKEN_WRITE_PROTECTED = 0x000000E2;

    /** Unwrapping key handle is invalid */
    public static final int AR_JPKCS11_EXC_UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;

    /** Invalid unwrapping key size */
    public static final int AR_JPKCS11_EXC_UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;

    /** Invalid unwrapping key type */
    public static final int AR_JPKCS11_EXC_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;

    /** User is already logged in */
    public static final int AR_JPKCS11_EXC_USER_ALREADY_LOGGED_IN = 0x00000100;

    /** User is not logged in */
    public static final int AR_JPKCS11_EXC_USER_NOT_LOGGED_IN = 0x00000101;

    /** PIN has not been initialized */
    public static final int AR_JPKCS11_EXC_USER_PIN_NOT_INITIALIZED = 0x00000102;

    /** Invalid user type */
    public static final int AR_JPKCS11_EXC_USER_TYPE_INVALID = 0x00000103;

    /** Another user is already logged in */
    public static final int AR_JPKCS11_EXC_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;

    /** Too many users are logged in */
    public static final int AR_JPKCS11_EXC_USER_TOO_MANY_TYPES = 0x00000105;

    /** Invalid wrapped key */
    public static final int AR_JPKCS11_EXC_WRAPPED_KEY_INVALID = 0x00000110;

    /** Invalid wrapped key length */
    public static final int AR_JPKCS11_EXC_WRAPPED_KEY_LEN_RANGE = 0x00000112;

    /** Wrapping key handle is invalid */
    public static final int AR_JPKCS11_EXC_WRAPPING_KEY_HANDLE_INVALID = 0x00000113;

    /** Invalid wrapping key size range */
    public static final int AR_JPKCS11_EXC_WRAPPING_KEY_SIZE_RANGE = 0x00000114;

    /** Invalid wrapping key type */
    public static final int AR_JPKCS11_EXC_WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;

    /** Random number generator does not accept seeding */
    public static final int AR_JPKCS11_EXC_RANDOM_SEED_NOT_SUPPORTED = 0x00000120;

    /**
     * The token has no random number generator, per its entry in messages.
     */
    public static final int AR_JPKCS11_EXC_RANDOM_NO_RNG = 0x00000121;

    /** Buffer is too small */
    public static final int AR_JPKCS11_EXC_BUFFER_TOO_SMALL = 0x00000150;

    /** Saved state is invalid */
    public static final int AR_JPKCS11_EXC_SAVED_STATE_INVALID = 0x00000160;

    /** Information is sensitive */
    public static final int AR_JPKCS11_EXC_INFORMATION_SENSITIVE = 0x00000170;

    /** State cannot be saved */
    public static final int AR_JPKCS11_EXC_STATE_UNSAVEABLE = 0x00000180;

    /** PKCS#11 not initialized */
    public static final int AR_JPKCS11_EXC_CRYPTOKI_NOT_INITIALIZED = 0x00000190;

    /** PKCS#11 is already initialized */
    public static final int AR_JPKCS11_EXC_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;

    /** Mutex object is invalid */
    public static final int AR_JPKCS11_EXC_MUTEX_BAD = 0x000001A0;

    /** Mutex object is not locked */
    public static final int AR_JPKCS11_EXC_MUTEX_NOT_LOCKED = 0x000001A1;

    /** Vendor defined error */
    public static final int AR_JPKCS11_EXC_VENDOR_DEFINED = 1 << 31;



    /**
     * Each constant, in declaration order; index i here must line up with index i in messages,
     * because errorMessage returns messages[i] when codes[i] matches. Inserting a code without
     * inserting its text at the same spot shifts every later message onto the wrong code. This
     * array has 84 entries and messages has 83: the last one, VENDOR_DEFINED, has no text and is
     * never reached by the loop, which stops at messages.length, so errorMessage handles it
     * earlier with a bit test.
     */
    static final int[]
        codes = new int[] {

                AR_JPKCS11_EXC_OK,
                AR_JPKCS11_EXC_CANCEL,
                AR_JPKCS11_EXC_HOST_MEMORY,
                AR_JPKCS11_EXC_SLOT_ID_INVALID,
                AR_JPKCS11_EXC_GENERAL_ERROR,
                AR_JPKCS11_EXC_FUNCTION_FAILED,
                AR_JPKCS11_EXC_ARGUMENTS_BAD,
                AR_JPKCS11_EXC_NO_EVENT,
                AR_JPKCS11_EXC_NEED_TO_CREATE_THREADS,
                AR_JPKCS11_EXC_CANT_LOCK,
                AR_JPKCS11_EXC_ATTRIBUTE_READ_ONLY,
                AR_JPKCS11_EXC_ATTRIBUTE_SENSITIVE,
                AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID,
                AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID,
                AR_JPKCS11_EXC_DATA_INVALID,
                AR_JPKCS11_EXC_DATA_LEN_RANGE,
                AR_JPKCS11_EXC_DEVICE_ERROR,
                AR_JPKCS11_EXC_DEVICE_MEMORY,
                AR_JPKCS11_EXC_DEVICE_REMOVED,
                AR_JPKCS11_EXC_ENCRYPTED_DATA_INVALID,
                AR_JPKCS11_EXC_ENCRYPTED_DATA_LEN_RANGE,
                AR_JPKCS11_EXC_FUNCTION_CANCELED,
                AR_JPKCS11_EXC_FUNCTION_NOT_PARALLEL,
                AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED,
                AR_JPKCS11_EXC_KEY_HANDLE_INVALID,
                AR_JPKCS11_EXC_KEY_SIZE_RANGE,
                AR_JPKCS11_EXC_KEY_TYPE_INCONSISTENT,
                AR_JPKCS11_EXC_KEY_NOT_NEEDED,
                AR_JPKCS11_EXC_KEY_CHANGED,
                AR_JPKCS11_EXC_KEY_NEEDED,
                AR_JPKCS11_EXC_KEY_INDIGESTIBLE,
                AR_JPKCS11_EXC_KEY_FUNCTION_NOT_PERMITTED,
                AR_JPKCS11_EXC_KEY_NOT_WRAPPABLE,
                AR_JPKCS11_EXC_KEY_UNEXTRACTABLE,
                AR_JPKCS11_EXC_MECHANISM_INVALID,
                AR_JPKCS11_EXC_MECHANISM_PARAM_INVALID,
                AR_JPKCS11_EXC_OBJECT_HANDLE_INVALID,
                AR_JPKCS11_EXC_OPERATION_ACTIVE,
                AR_JPKCS11_EXC_OPERATION_NOT_INITIALIZED,
                AR_JPKCS11_EXC_PIN_INCORRECT,
                AR_JPKCS11_EXC_PIN_INVALID,
                AR_JPKCS11_EXC_PIN_LEN_RANGE,
                AR_JPKCS11_EXC_PIN_EXPIRED,
                AR_JPKCS11_EXC_PIN_LOCKED,
                AR_JPKCS11_EXC_SESSION_CLOSED,
                AR_JPKCS11_EXC_SESSION_COUNT,
                AR_JPKCS11_EXC_SESSION_HANDLE_INVALID,
                AR_JPKCS11_EXC_SESSION_PARALLEL_NOT_SUPPORTED,
                AR_JPKCS11_EXC_SESSION_READ_ONLY,
                AR_JPKCS11_EXC_SESSION_EXISTS,
                AR_JPKCS11_EXC_SESSION_READ_ONLY_EXISTS,
                AR_JPKCS11_EXC_SESSION_READ_WRITE_SO_EXISTS,
                AR_JPKCS11_EXC_SIGNATURE_INVALID,
                AR_JPKCS11_EXC_SIGNATURE_LEN_RANGE,
                AR_JPKCS11_EXC_TEMPLATE_INCOMPLETE,
                AR_JPKCS11_EXC_TEMPLATE_INCONSISTENT,
                AR_JPKCS11_EXC_TOKEN_NOT_PRESENT,
                AR_JPKCS11_EXC_TOKEN_NOT_RECOGNIZED,
                AR_JPKCS11_EXC_TOKEN_WRITE_PROTECTED,
                AR_JPKCS11_EXC_UNWRAPPING_KEY_HANDLE_INVALID,
                AR_JPKCS11_EXC_UNWRAPPING_KEY_SIZE_RANGE,
                AR_JPKCS11_EXC_UNWRAPPING_KEY_TYPE_INCONSISTENT,
                AR_JPKCS11_EXC_USER_ALREADY_LOGGED_IN,
                AR_JPKCS11_EXC_USER_NOT_LOGGED_IN,
                AR_JPKCS11_EXC_USER_PIN_NOT_INITIALIZED,
                AR_JPKCS11_EXC_USER_TYPE_INVALID,
                AR_JPKCS11_EXC_USER_ANOTHER_ALREADY_LOGGED_IN,
                AR_JPKCS11_EXC_USER_TOO_MANY_TYPES,
                AR_JPKCS11_EXC_WRAPPED_KEY_INVALID,
                AR_JPKCS11_EXC_WRAPPED_KEY_LEN_RANGE,
                AR_JPKCS11_EXC_WRAPPING_KEY_HANDLE_INVALID,
                AR_JPKCS11_EXC_WRAPPING_KEY_SIZE_RANGE,
                AR_JPKCS11_EXC_WRAPPING_KEY_TYPE_INCONSISTENT,
                AR_JPKCS11_EXC_RANDOM_SEED_NOT_SUPPORTED,
                AR_JPKCS11_EXC_RANDOM_NO_RNG,
                AR_JPKCS11_EXC_BUFFER_TOO_SMALL,
                AR_JPKCS11_EXC_SAVED_STATE_INVALID,
                AR_JPKCS11_EXC_INFORMATION_SENSITIVE,
                AR_JPKCS11_EXC_STATE_UNSAVEABLE,
                AR_JPKCS11_EXC_CRYPTOKI_NOT_INITIALIZED,
                AR_JPKCS11_EXC_CRYPTOKI_ALREADY_INITIALIZED,
                AR_JPKCS11_EXC_MUTEX_BAD,
                AR_JPKCS11_EXC_MUTEX_NOT_LOCKED,
                AR_JPKCS11_EXC_VENDOR_DEFINED
    };

    /**
     * Texts for the codes, one per index; see codes for the alignment rule. The trailing comma
     * after the last string adds no element, so the length is 83. This wording is what getMessage
     * shows for exceptions built from a code, so editing a string changes the text users see but
     * not any code value.
     */
    static final String[]
        messages = new String[] {

                "Function has completed successfully",
                "Function should be canceled",
                "Not enough memory on host",
                "Slot ID is invalid",
                "General error",
                "The requested function failed",
                "Supplied arguments not appropriate",
                "No new events available",
                "Native thread support required",
                "Locking not available",
                "Attribute is read-only",
                "Attribute is sensitive and cannot be revealed",
                "Attribute type is invalid",
                "Attribute value is invalid",
                "Data is invalid",
                "Invalid data length",
                "Device error",
                "Not enough memory on device",
                "Device has been removed",
                "Encrypted data is invalid",
                "Encrypted data length is out of range",
                "Function has been canceled",
                "No function is executing in parallel",
                "The requested function is not supported",
                "Key handle is invalid",
                "Key size is out of range",
                "Key type is inconsistent with mechanism",
                "Key not needed",
                "Key has been changed",
                "Key needed, no key supplied",
                "The value of the specified key cannot be digested",
                "Function not permitted for this key",
                "Key cannot be wrapped",
                "Key is unextractable",
                "Mechanism invalid",
                "Mechanism parameter is invalid",
                "Object handle is invalid",
                "Another operation is already active",
                "Operation has not been initialized",
                "Pin is incorrect",
                "PIN contains invalid characters",
                "PIN length is out of range",
                "PIN has expired",
                "PIN is locked",
                "Session has been closed",
                "Session limits have been reached",
                "Session handle is invalid",
                "Parallel execution is not supported",
                "Session is read-only",
                "A session with the token is already open",
                "A read-only session already exists and the SO cannot be logged in",
                "A read/write SO session already exists and the SO cannot be logged in",
                "Signature is invalid",
                "Signature length is out of range",
                "Template is incomplete",
                "Template is inconsistent",
                "Slot does not contain a token",
                "The token was not recognized",
                "Token is write-protected",
                "Unwrapping key handle is invalid",
                "Unwrapping key size is out of range",
                "Unwrapping key is inconsistent with mechanism",
                "User is already logged in",
                "User is not logged in",
                "The user's PIN has not been initialized",
                "User type is invalid",
                "Another user is already logged in",
                "Too many users logged in",
                "Wrapped key is invalid",
                "Wrapped key length is out of range",
                "Wrapping key handle is invalid",
                "Wrapping key size is out of range",
                "Wrapping key type is inconsistent with mechanism",
                "Random number generator does not accept seeding",
                "The token does not have a random number generator",
                "Buffer too small",
                "The saved operations state is invalid and cannot be restored",
                "The requested information is sensitive and cannot be revealed",
                "The operations state cannot be saved",
                "Cryptoki is not yet initialized",
                "Cryptoki is already initialized",
                "Mutex object is bad",
                "Mutex is not locked",
    };

    /**
     * The code this exception reports, set by both constructors and read by getCode; it is
     * package-private and not final, so other classes in the package can still assign it after
     * construction.
     */
    int code;

    /**
     * Builds the exception from a code, with the message looked up instead of passed in; for
     * example new AR_JPKCS11Exception(AR_JPKCS11_EXC_PIN_LOCKED) gets message "PIN is locked" and
     * code 0xA4.
     */
    public AR_JPKCS11Exception( int code)
        {
        // errorMessage is static because the call to super must be the first statement and runs
        // before any field of this object is set, so the text can only come from a static call on
        // the argument.
        super( errorMessage( code));
        // The raw code is kept as given, even when it is unknown or vendor defined, so callers can
        // still inspect the exact bits that errorMessage folded into one generic text.
        this.code = code;
        }

    /**
     * Takes the message text as given and never consults the code table.
     */
    public AR_JPKCS11Exception( String msg)
        {
        // The given text becomes getMessage unchanged; a null text gives a null message.
        super( msg);
        // Every exception built from text reports VENDOR_DEFINED (0x80000000) from getCode, so two
        // such exceptions cannot be told apart by code, only by their messages.
        this.code = AR_JPKCS11_EXC_VENDOR_DEFINED;
        }

    /**
     * Resolves a code to its text in three steps: the vendor bit test, a linear search of the
     * table, then a hex fallback, so it never returns null. Example: 0x150 matches codes[75] and
     * yields "Buffer too small"; 0x4, which no constant uses, falls through to "Unknown error
     * (0x4)".
     */
    static String errorMessage( int code)
        {
        // VENDOR_DEFINED is 1 << 31, the sign bit, so this holds for every negative code and not
        // just 0x80000000; for example 0x80000123 also gives "Vendor defined error". The test
        // comes first because that code has no entry in messages.
        if( ( code & AR_JPKCS11_EXC_VENDOR_DEFINED) == AR_JPKCS11_EXC_VENDOR_DEFINED)
            return "Vendor defined error";
        // A linear scan of at most 83 comparisons, bounded by messages.length so codes[i] and
        // messages[i] are both in range; if a value ever appeared twice in codes, the first index
        // would win.
        for( int i=0; i<messages.length; i++)
            if( codes[ i] == code)
                return messages[ i];
        // Integer.toHexString prints lowercase digits with no leading zeros, so an unknown 0x21F
        // shows as "Unknown error (0x21f)".
        return "Unknown error (0x" + Integer.toHexString( code) + ")";
        }

    /**
     * Returns the stored code, which is VENDOR_DEFINED for exceptions built from text; compare it
     * against the constants above, not against message strings.
     */
    public int getCode()
        {
        return code;
        }

}
