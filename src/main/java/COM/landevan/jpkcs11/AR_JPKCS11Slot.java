package COM.landevan.jpkcs11;

/**
 * Class that represents a slot on a PKCS#11 token 
 * and supports all the slot-oriented operations of the 
 * PKCS#11 API.
 * <p>
 * Most methods in this class, if they fail, throw {@link
 * AR_JPKCS11Exception AR_JPKCS11Exception}.
 * 
 *
 * @see AR_JPKCS11  
 * @see AR_JPKCS11Session 
 */
abstract public class AR_JPKCS11Slot {
    /**
     * Only subclasses can create slots. Every slot operation is abstract, so the behaviour lives
     * in the concrete subclass.
     */
    protected AR_JPKCS11Slot() { }

    /**
     * Reason passed to the Application prompting function
     *
     * @see AR_JPKCS11Slot#getPassword
     */
    public final static int AR_JPKCS11_REASON_LOGIN   = 1;

    /**
     * Reason passed to the Application prompting function
     *
     * @see AR_JPKCS11Slot#getPassword
     */
    public final static int AR_JPKCS11_REASON_NEW_PWD = 2;
    
    /**
     * Reason passed to the Application prompting function
     *
     * @see AR_JPKCS11Slot#getPassword
     */
    public final static int AR_JPKCS11_REASON_CNG_PWD = 3;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_HEADER = 20;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_HEADER_LOGIN = AR_JPKCS11_HEADER+AR_JPKCS11_REASON_LOGIN;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_HEADER_INIT  = AR_JPKCS11_HEADER+AR_JPKCS11_REASON_NEW_PWD;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_HEADER_CHANGE = AR_JPKCS11_HEADER+AR_JPKCS11_REASON_CNG_PWD;

    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_MSG_LOGIN   = AR_JPKCS11_REASON_LOGIN;

    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_MSG_NEW_PWD = AR_JPKCS11_REASON_NEW_PWD;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_MSG_CNG_PWD = AR_JPKCS11_REASON_CNG_PWD;
    
    /**
     * Message id for the Setter/Getter prompting messages functions
     *
     * @see AR_JPKCS11Slot#getMessage
     * @see AR_JPKCS11Slot#setMessage
     */
    public final static int AR_JPKCS11_PROMPT_ENTER_PWD         = 100;
	/**
	 * Set/Get message index for an initial PIN request
	 */
	public final static int AR_JPKCS11_PROMPT_INIT_PWD          = 101;

	/**
	 * Set/Get message index for a PIN replacement
	 */
	public final static int AR_JPKCS11_PROMPT_ENTER_NEW_PWD        = 102;

	/**
	 * Set/Get message index for a re-replacement
	 */
	public final static int AR_JPKCS11_PROMPT_REENTER_NEW_PWD      = 103;

    /**
     * Message and prompt ids sit in separate bands. The reasons 1 to 3 double as MSG ids. The
     * headers are 20 plus the reason, giving 21, 22 and 23. Prompts are 100 to 103, and errors
     * start at this base of 200, with GENERAL_ERROR equal to the base and the specific errors at
     * 201 to 206. A new id should go inside its band so it cannot collide with another kind, and a
     * new reason also moves its header id, since the header is derived as 20 plus the reason.
     */
    public final static int AR_JPKCS11_MSG_ERROR_BASE          = 200;
	/**
	 * Set/Get message index for a general PIN/replacement error
	 */
	public final static int AR_JPKCS11_MSG_GENERAL_ERROR  = AR_JPKCS11_MSG_ERROR_BASE;
	/**
	 * Set/Get message index for wrong password
	 */
	public final static int AR_JPKCS11_MSG_WRONG_PWD      = 201;

	/**
	 * Set/Get message index for PWD too short
	 */
	public final static int AR_JPKCS11_MSG_NEW_TOO_SHORT  = 202;

	/**
	 * Set/Get message index for PWD too long
	 */
	public final static int AR_JPKCS11_MSG_NEW_TOO_LONG   = 203;

	/**
	 * Set/Get message index for PWD not identical
	 */
	public final static int AR_JPKCS11_MSG_NEW_NOT_IDENT  = 204;

	/**
	 * Set/Get message index for PWD rejected
	 */
	public final static int AR_JPKCS11_MSG_NEW_REJECTED   = 205;

	/**
	 * Set/Get message index for new PWD same as the old one
	 */
	public final static int AR_JPKCS11_MSG_NEW_LIKE_OLD   = 206;


    /** 
     * Get all mechanisms supported by this slot.
     *
     * @return AR_JPKCS11Mechanism[] an array of supported mechanism
     * @see AR_JPKCS11Slot#getTokenInfo
     * @see AR_JPKCS11Slot#getInfo
     * @see AR_JPKCS11Mechanism
     */ 
    abstract public AR_JPKCS11Mechanism[] getMechanismList () throws AR_JPKCS11Exception;

    /**
     * Returns the PKCS#11 library object this slot belongs to.
     */
    abstract public AR_JPKCS11 getPKCS11();

    /**
     * Returns information about the slot.
     *
     * @return an <code>AR_JPKCS11SlotInfo</code> instance
     * @see AR_JPKCS11Slot#getTokenInfo
     */
    abstract public AR_JPKCS11SlotInfo getInfo()  throws AR_JPKCS11Exception;
   

    /**
     * Describes the token in this slot, whereas getInfo describes the slot itself. Its count and
     * memory fields may hold the -1 and 0 sentinels defined in AR_JPKCS11TokenInfo.
     */
    abstract public AR_JPKCS11TokenInfo getTokenInfo() throws AR_JPKCS11Exception;
 
    /**
     * Get a provider connected to a specific AR_JPKCS11Slot Object
     *
     * @param providerType the type the slot's provider must have
     * @return a new <code>AR_JPKCS11Provider</code> instance
     * @see AR_JPKCS11Provider
     */
    abstract public AR_JPKCS11Provider getSlotProvider (int providerType)
    throws AR_JPKCS11Exception;

    /**
     * Works at slot scope, as the counterpart to AR_JPKCS11Session.close. As with the other slot
     * operations, failure is reported as AR_JPKCS11Exception.
     */
    abstract public void closeAllSessions()
        throws AR_JPKCS11Exception;

    /**
     * Initializes a token.
     *
     * @param soPin the SO's initial PIN
     * @param label label of the token 
     * @see AR_JPKCS11Session#initPIN
     */
     abstract public void initToken(String soPin, String label) throws AR_JPKCS11Exception;
     

    /**
     * Gets the password from the application.
     *
     * @param reason the reason for requesting the password (i.e. login or set) <CODE>AR_JPKCS11_REASON_LOGIN</CODE>/<CODE>AR_JPKCS11_REASON_NEW_PWD</CODE>
     * @param buffSize  the size in bytes of the allocated password buffer
     * @param idStart    the index of the first message id to use
     * @param retries             the number of password retries
     * @return password strings
     */
     abstract public String[] getPassword(int reason, int buffSize, int idStart, int retries) throws AR_JPKCS11Exception;


     /**
      * Sets a prompt message communicated to the application.
      *
      * @param id          the message id of the message
      * @param message    the prompt buffer to use
      *
      * @throws AR_JPKCS11Exception
      */
     abstract public void setMessage(int id, String message) throws AR_JPKCS11Exception;

     
     /**
      * Gets a prompt message communicated to the application.
      *
      * @param id     the message id of the message
      *
      * @return        prompt string
      * @throws AR_JPKCS11Exception
      */
     abstract public String getMessage(int id) throws AR_JPKCS11Exception;

          
     
    /**
     * Open a session on a slot.
     *
     * @param flags session flags -- combination of AR_JPKCS11_FLG_SERIAL_SESSION and 
     *              AR_JPKCS11_FLG_RW_SESSION flags
     * @param notify the application-supplied callback object; <code>null</code> to 
     *        disable callback for this session
     * @param application application-defined pointer 
     * @return the opened session
     * @see AR_JPKCS11SessionInfo#AR_JPKCS11_FLG_SERIAL_SESSION
     * @see AR_JPKCS11SessionInfo#AR_JPKCS11_FLG_RW_SESSION
     */
    abstract public AR_JPKCS11Session openSession(int flags, AR_JPKCS11Notifyable notify,
                                 Object application) throws AR_JPKCS11Exception;

    /**
     * Waits for a slot event.
     *
     * @param block whether to block until an event occurs
     * @param timeout if non-blocking, the event timeout in milliseconds
     */
    abstract public void waitForSlotEvent(boolean block, int timeout) 
       throws AR_JPKCS11Exception;
         
 }
