/*
 * Exercises the vendor extensions of AR_JPKCS11 against the SoftHSM library that TestToken loads
 * and, for binding and slot events, against p11-kit modules bound next to it. Each test gets the
 * library through TestToken.pkcs11(), and bound providers and slot messages outlive a single test.
 * Tests that bind a module therefore unbind it in a finally block. Two tests call finalize and
 * then fetch the library again. Expected failures go through assertCode, which compares the
 * exception code, and getPassword is driven in a child JVM because it reads standard input.
 */
package COM.landevan.jpkcs11;

import static COM.landevan.jpkcs11.AR_JPKCS11Exception.*;
import static COM.landevan.jpkcs11.TestToken.assertCode;
import static org.junit.Assert.*;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The vendor calls: providers, bind/unbind, prompt messages and the password prompt, slot events,
 * passToProvider, session notifications (the mutex callbacks are in AR_JPKCS11Test).
 */
public class AR_JPKCS11VendorTest
{
    /**
     * Casts to the native slot class to reach the PKCS#11 slot ID, so the helpers below work only
     * on slots this library hands out.
     */
    static int id(AR_JPKCS11Slot slot)
    {
        return ((AR_NativePKCS11Slot) slot).getPKCS11SlotID();
    }

    /**
     * Keeps the order of the array, so assertEquals on two of these lists checks both the IDs and
     * their order.
     */
    static List<Integer> ids(AR_JPKCS11Slot[] slots)
    {
        List<Integer> list = new ArrayList<Integer>();
        for (AR_JPKCS11Slot slot : slots)
            list.add(id(slot));
        return list;
    }

    /** A module of Debian's p11-kit-modules (p11-kit-trust.so, ...) in the multiarch folder of this machine. */
    static String p11kit(String name)
    {
        // Looks under every entry of /usr/lib for a pkcs11 subfolder holding the module; the first
        // folder that has it wins.
        for (File dir : new File("/usr/lib").listFiles()) {
            File module = new File(dir, "pkcs11/" + name);
            if (module.isFile())
                return module.getPath();
        }
        // fail throws, so the null below is never returned and only satisfies the compiler.
        fail("p11-kit-modules is not installed");
        return null;
    }

    @Test
    public void providerListHoldsTheLibraryAndItsSlots() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        AR_JPKCS11Slot slot = TestToken.slot("vendor");
        AR_JPKCS11Provider[] providers = pkcs11.getProviderList();
        assertEquals(1, providers.length);
        assertEquals(AR_JPKCS11Provider.PROVIDER_TYPE_PKCS11, providers[0].getProviderType());
        assertSame(pkcs11, providers[0].getPKCS11());
        assertEquals(pkcs11.getInfo().toString(), providers[0].getInfo().toString());  // every field
        // With only the main library bound, its provider's slots are the library's whole slot
        // list, in the same order.
        assertEquals(ids(pkcs11.getSlotList(false)), ids(providers[0].getSlots()));

        AR_JPKCS11Provider own = slot.getSlotProvider(AR_JPKCS11Provider.PROVIDER_TYPE_PKCS11);
        assertEquals(pkcs11.getInfo().toString(), own.getInfo().toString());
        assertTrue(ids(own.getSlots()).contains(id(slot)));
        // A slot answers only for the PKCS#11 provider type; asking it for the reader type is
        // rejected as a bad argument.
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> slot.getSlotProvider(AR_JPKCS11Provider.PROVIDER_TYPE_READER));
    }

    @Test
    public void bindsAndUnbindsASecondModule() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        // The count before binding: while bound it must grow by exactly the new provider's slot
        // count, and after unbind it must return to this value.
        int before = pkcs11.getSlotList(false).length;
        AR_JPKCS11Slot bound = pkcs11.bind(p11kit("p11-kit-trust.so"));
        assertNotNull(bound);
        AR_JPKCS11Provider provider;
        try {
            provider = bound.getSlotProvider(AR_JPKCS11Provider.PROVIDER_TYPE_PKCS11);
            assertEquals("PKCS#11 Kit", provider.getInfo().getManufacturerID());
            assertEquals("PKCS#11 Kit", bound.getInfo().getManufacturer());
            assertTrue(ids(provider.getSlots()).contains(id(bound)));
            assertEquals(2, pkcs11.getProviderList().length);
            List<Integer> all = ids(pkcs11.getSlotList(false));
            assertEquals(before + provider.getSlots().length, all.size());
            assertTrue(all.contains(id(bound)));
        } finally {
            // Unbinding in finally keeps the trust module out of later tests that expect a single
            // provider, even when an assertion above fails.
            pkcs11.unbind(bound);
        }
        assertEquals(1, pkcs11.getProviderList().length);
        assertEquals(before, pkcs11.getSlotList(false).length);
        // The slot and provider objects are still held after unbind but are stale: slot calls and
        // a second unbind give SLOT_ID_INVALID, and the provider gives ARGUMENTS_BAD.
        assertCode(AR_JPKCS11_EXC_SLOT_ID_INVALID, () -> bound.getInfo());
        assertCode(AR_JPKCS11_EXC_SLOT_ID_INVALID, () -> pkcs11.unbind(bound));
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> provider.getInfo());
    }

    @Test
    public void moduleWithoutSlotsBindsToNullAndStaysUntilFinalize() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        // The p11-kit client module, with no server to reach, has no slots.
        assertNull(pkcs11.bind(p11kit("p11-kit-client.so")));
        AR_JPKCS11Provider[] providers = pkcs11.getProviderList();
        assertEquals(2, providers.length);
        assertEquals(0, providers[1].getSlots().length);
        // bind returned no slot that could be passed to unbind, so finalize drops the slotless
        // provider; a freshly fetched library then lists only the main provider.
        pkcs11.finalize();
        assertEquals(1, TestToken.pkcs11().getProviderList().length);
    }

    @Test
    public void refusesToUnbindOrRebindTheMainLibrary() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        AR_JPKCS11Slot main = pkcs11.getSlotList(false)[0];
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> pkcs11.unbind(main));
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> pkcs11.bind(null));
        // SoftHSM refuses a second C_Initialize (CRYPTOKI_ALREADY_INITIALIZED); the library stays loaded.
        assertCode(0x191, () -> pkcs11.bind(TestToken.LIBRARY));
        assertEquals(1, pkcs11.getProviderList().length);
        assertNotNull(main.getInfo());
    }

    @Test
    public void keepsPromptMessagesPerSlotAndChecksIds() throws Exception
    {
        AR_JPKCS11Slot[] slots = TestToken.pkcs11().getSlotList(false);
        // A second slot is needed to show that a message set on one slot is not seen on another.
        assertTrue(slots.length >= 2);
        int prompt = AR_JPKCS11Slot.AR_JPKCS11_PROMPT_ENTER_PWD;
        slots[0].setMessage(prompt, "Enter PIN: ");
        // Read through a newly fetched slot array, so the message belongs to the slot and not only
        // to the Java object it was set on.
        assertEquals("Enter PIN: ", TestToken.pkcs11().getSlotList(false)[0].getMessage(prompt));
        assertNull(slots[1].getMessage(prompt));
        assertNull(slots[0].getMessage(AR_JPKCS11Slot.AR_JPKCS11_MSG_NEW_NOT_IDENT));
        slots[0].setMessage(prompt, null);
        assertNull(slots[0].getMessage(prompt));
        // Message indexes outside the accepted range (256, -1) are rejected, as is password reason
        // 4; the child-JVM runs use reasons 1 to 3.
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> slots[0].setMessage(256, "x"));
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> slots[0].getMessage(-1));
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> slots[0].getPassword(4, 16, 100, 0));
    }

    /** Runs PasswordPrompt in a child JVM (same java, classpath and native settings; the environment,
     *  LD_LIBRARY_PATH and SOFTHSM2_CONF among it, is inherited), feeds it input, returns its output. */
    static String prompt(String input, String... calls) throws Exception
    {
        // Builds the child's command from this JVM's own java.home, class path, library path and
        // user.home, so the child loads the same classes and the same native library.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Duser.home=" + System.getProperty("user.home"),
            PasswordPrompt.class.getName()));
        command.addAll(Arrays.asList(calls));
        Process child = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the child's stdin after writing gives it end of input once every line is used;
        // the last prompt in the retry test depends on that.
        try (OutputStream in = child.getOutputStream()) {
            in.write(input.getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream from = child.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop once the child closes its
            // output.
            for (int n; (n = from.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        // The timeout turns a child stuck at a prompt into a failed test instead of a hang.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        // The captured output is the failure message, so a nonzero exit shows the child's whole
        // transcript.
        assertEquals(out.toString("UTF-8"), 0, child.exitValue());
        return out.toString("UTF-8");
    }

    @Test
    public void asksForPasswordsOnStandardInput() throws Exception
    {
        // Reason 1 (login) reads one line; reason 2 (new PIN) reads it twice and returns a single
        // answer when both lines match.
        assertEquals("== login ==\nPIN: -> [1234]\n"
                   + "== new ==\nInitial PIN: Again: -> [5678]\n",
                     prompt("1234\n5678\n5678\n", "1,16,100,0", "2,16,100,0"));
    }

    @Test
    public void passwordPromptRetriesTruncatesAndCancels() throws Exception
    {
        // Traced: change reads 1234, then abcd and abce, which differ; with one retry it reads
        // wxyz twice. New PIN fails twice with retry 1 and gives 0xa1. A buffer size of 5 cuts
        // 123456789 to four characters, and pé fits in four UTF-8 bytes while a second é would
        // not. End of input gives 0x1.
        assertEquals("== change ==\nPIN: New PIN: Again: Not identical\nNew PIN: Again: -> [1234, wxyz]\n"
                   + "== new ==\nInitial PIN: Again: Not identical\nInitial PIN: Again: Not identical\n-> error 0xa1\n"
                   + "== login ==\nPIN: -> [1234]\n"
                   + "== login ==\nPIN: -> [p\\u00e9]\n"
                   + "== login ==\nPIN: -> [a\\ud83d\\ude00]\n"
                   + "== login ==\nPIN: -> error 0x1\n",
                     prompt("1234\nabcd\nabce\nwxyz\nwxyz\n" + "a\nb\nc\nd\n" + "123456789\n" + "p\u00e9\u00e9\n" + "a\ud83d\ude00\n",
                            "3,16,100,1", "2,16,100,1", "1,5,100,0", "1,5,100,0", "1,16,100,0", "1,16,100,0"));
    }

    /**
     * nanoTime is monotonic, so wall-clock changes cannot skew the elapsed milliseconds up to the
     * NO_EVENT exception.
     */
    static long millisOf(TestToken.Call call) throws Exception
    {
        long start = System.nanoTime();
        assertCode(AR_JPKCS11_EXC_NO_EVENT, call);
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void slotEventsGiveTheModulesAnswer() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        AR_JPKCS11Slot slot = TestToken.slot("vendor");
        AR_JPKCS11SlotEvent[] events = { new AR_JPKCS11SlotEvent(slot) };
        // SoftHSM answers CKF_DONT_BLOCK with NO_EVENT and a blocking wait with FUNCTION_NOT_SUPPORTED.
        assertNull(pkcs11.waitForSlotEvent(false));
        assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED, () -> pkcs11.waitForSlotEvent(true));
        // A non-blocking slot wait with a 150 ms timeout keeps polling until the time is up, then
        // throws NO_EVENT; the check proves it did not return early.
        assertTrue(millisOf(() -> slot.waitForSlotEvent(false, 150)) >= 150);
        assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED, () -> slot.waitForSlotEvent(true, 0));
        assertTrue(millisOf(() -> pkcs11.waitForSlotEventExt(events, AR_JPKCS11.AR_JPKCS11_FLG_WAIT_DONT_BLOCK, 150)) >= 150);
        assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED,
              () -> pkcs11.waitForSlotEventExt(events, AR_JPKCS11.AR_JPKCS11_FLG_WAIT_BLOCKING, 0));
        // None of the waits above marked an event on the slot.
        assertFalse(events[0].getEvent());
    }

    @Test
    public void slotEventErrorsOfAnyModuleReachJava() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        AR_JPKCS11SlotEvent[] events = { new AR_JPKCS11SlotEvent(pkcs11.getSlotList(false)[0]) };
        // A null event array is rejected before any module is polled.
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD,
              () -> pkcs11.waitForSlotEventExt(null, AR_JPKCS11.AR_JPKCS11_FLG_WAIT_DONT_BLOCK, 100));
        // The trust module has no slot events at all: its FUNCTION_NOT_SUPPORTED ends the polling at once,
        // although SoftHSM (polled first) has only NO_EVENT.
        AR_JPKCS11Slot bound = pkcs11.bind(p11kit("p11-kit-trust.so"));
        long start = System.nanoTime();
        try {
            assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED, () -> bound.waitForSlotEvent(false, 5000));
            assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED,
                  () -> pkcs11.waitForSlotEventExt(events, AR_JPKCS11.AR_JPKCS11_FLG_WAIT_DONT_BLOCK, 5000));
        } finally {
            pkcs11.unbind(bound);
        }
        // Both 5000 ms waits plus the unbind finished in under five seconds, so the trust module's
        // error cut the polling short instead of waiting out the timeout.
        assertTrue(System.nanoTime() - start < 5000000000L);
        assertFalse(events[0].getEvent());
    }

    @Test
    public void passToProviderForwardsNothing() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        AR_JPKCS11Provider provider = pkcs11.getProviderList()[0];
        AR_JPKCS11Slot slot = provider.getSlots()[0];
        // The main provider takes no passToProvider command, while a null provider is rejected as
        // a bad argument.
        assertCode(AR_JPKCS11_EXC_FUNCTION_NOT_SUPPORTED,
              () -> pkcs11.passToProvider("command", provider, slot, null, null, new byte[] { 1 }));
        assertCode(AR_JPKCS11_EXC_ARGUMENTS_BAD, () -> pkcs11.passToProvider("command", null, slot, null, null, null));
    }

    @Test
    public void sessionWithANotifyableWorks() throws Exception
    {
        final List<String> calls = new ArrayList<String>();
        AR_JPKCS11Notifyable notifyable = (session, event, application) -> calls.add(event + " " + application);
        AR_JPKCS11Slot slot = TestToken.slot("vendor");
        // Flags 6 are CKF_RW_SESSION (2) plus CKF_SERIAL_SESSION (4), which gives the read/write
        // user state checked after login.
        AR_JPKCS11Session session = slot.openSession(6, notifyable, "app");
        session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER, TestToken.USER_PIN);
        assertEquals(AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RW_USER_FUNCTIONS, session.getInfo().getState());
        session.logout();
        session.close();
        // SoftHSM never calls Notify, so nothing reaches the notifyable.
        assertEquals(Arrays.asList(), calls);
        // Without CKF_SERIAL_SESSION the module refuses the session; its code reaches Java.
        assertCode(AR_JPKCS11_EXC_SESSION_PARALLEL_NOT_SUPPORTED, () -> slot.openSession(2, notifyable, "app"));
        // Sessions still open with a notifyable are released by closeAllSessions and by finalize.
        slot.openSession(4, notifyable, null);
        // closeAllSessions releases the first notifying session, and the second one is left open
        // for finalize to release.
        slot.closeAllSessions();
        slot.openSession(4, notifyable, null);
        TestToken.pkcs11().finalize();
        assertEquals(Arrays.asList(), calls);
        // After finalize the library is fetched again and the token is found and opened anew, here
        // as a read-only serial session (4).
        assertNotNull(TestToken.slot("vendor").openSession(4, notifyable, null).getInfo());
    }
}
