package COM.landevan.jpkcs11;

/**
 * Test helper: makes SoftHSM2 tokens in the token folder under target/ and finds them by label.
 */
public class TestToken
{
    public static final String SO_PIN = "12345678";
    public static final String USER_PIN = "1234";
    public static final String LIBRARY = "Sadaptor";

    interface Call { void run() throws Exception; }

    /** Runs call and expects an AR_JPKCS11Exception with this code. */
    public static void assertCode(int code, Call call) throws Exception
    {
        try {
            call.run();
            org.junit.Assert.fail("expected code 0x" + Integer.toHexString(code));
        } catch (AR_JPKCS11Exception e) {
            org.junit.Assert.assertEquals(code, e.getCode());
        }
    }

    public static AR_JPKCS11 pkcs11() throws Exception
    {
        // with locking, as the ARJCA provider loads it (its finalizers call the token from other threads)
        return AR_JPKCS11.getInstance(LIBRARY, null, AR_JPKCS11.AR_JPKCS11_FLG_LIB_CAN_USE_OS_LOCKING);
    }

    /** Returns the slot holding the token with this label; makes the token (SO and user PIN) first when none has it. */
    public static AR_JPKCS11Slot slot(String label) throws Exception
    {
        AR_JPKCS11Slot slot = find(label);
        if (slot != null)
            return slot;
        for (AR_JPKCS11Slot free : pkcs11().getSlotList(true))
            if ((free.getTokenInfo().getFlags() & 0x400) == 0) {
                free.initToken(SO_PIN, label);
                break;
            }
        slot = find(label);
        AR_JPKCS11Session session = slot.openSession(6, null, null);
        session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_SO, SO_PIN);
        session.initPIN(USER_PIN);
        session.logout();
        session.close();
        return slot;
    }

    /** Opens a read/write session on the token with this label, logged in as user. */
    public static AR_JPKCS11Session userSession(String label) throws Exception
    {
        AR_JPKCS11Session session = slot(label).openSession(6, null, null);
        try {
            session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER, USER_PIN);
        } catch (AR_JPKCS11Exception e) {
            if (e.getCode() != 0x100)
                throw e;
        }
        return session;
    }

    private static AR_JPKCS11Slot find(String label) throws Exception
    {
        for (AR_JPKCS11Slot slot : pkcs11().getSlotList(true))
            if (label.equals(slot.getTokenInfo().getLabel()))
                return slot;
        return null;
    }
}
