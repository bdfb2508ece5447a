/*
 * Checks the library lifecycle: AR_JPKCS11.getInstance gives back one instance until finalize, and
 * after that a new one loads. It also checks that direct construction and a bad library name are
 * refused, and that a missing native wrapper library reaches the caller in a child JVM. The
 * remaining tests cover slots and tokens, the typed mechanism list, sessions and their login
 * states. The tests share the instance through TestToken. A test that finalizes it relies on
 * TestToken.pkcs11() loading a new one, as loadsTheLibraryOnceAndAgainAfterFinalize shows.
 */
package COM.landevan.jpkcs11;

import static org.junit.Assert.*;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Loading the library, slots and tokens, mechanisms, sessions.
 */
public class AR_JPKCS11Test
{
    @Test
    public void loadsTheLibraryOnceAndAgainAfterFinalize() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        // While an instance is loaded, getInstance returns it whatever library name it is given.
        assertSame(pkcs11, AR_JPKCS11.getInstance("ignored", null, 0));
        AR_JPKCS11Info info = pkcs11.getInfo();
        assertEquals("SoftHSM", info.getManufacturerID());
        assertEquals("2.40", AR_JPKCS11.versionToString(info.getCryptokiVersion()));

        pkcs11.finalize();
        // A second finalize on the same instance fails with the library's own code.
        TestToken.assertCode(400, pkcs11::finalize);
        AR_JPKCS11 again = TestToken.pkcs11();
        assertNotSame(pkcs11, again);
        assertEquals("SoftHSM", again.getInfo().getManufacturerID());
    }

    @Test
    public void refusesDirectConstruction() throws Exception
    {
        AR_JPKCS11 pkcs11 = TestToken.pkcs11();
        // Direct construction is refused while an instance is loaded. The collection loop then
        // shows that the refused object's cleanup does not finalize the loaded library.
        TestToken.assertCode(401, () -> new AR_NativePKCS11(TestToken.LIBRARY, null, 0));
        // the refused object, once collected, leaves the loaded library alone
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals("SoftHSM", pkcs11.getInfo().getManufacturerID());
        assertSame(pkcs11, TestToken.pkcs11());
        pkcs11.finalize();
        // Once the library is finalized, direct construction fails with the other code.
        TestToken.assertCode(400, () -> new AR_NativePKCS11(TestToken.LIBRARY, null, 0));
    }

    @Test
    public void missingNativeLibraryReachesTheCaller() throws Exception
    {
        File output = new File("target/no-native.txt");
        // The child JVM's library path points at the target directory, where the native wrapper
        // cannot be found. Merging stderr into the file captures the error that PasswordPrompt's
        // main lets through.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + output.getParent(),
            PasswordPrompt.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertTrue(new String(Files.readAllBytes(output.toPath())).contains("UnsatisfiedLinkError: no ar_jpk11"));
    }

    @Test
    public void missingLibraryFailsAndLeavesNoInstance() throws Exception
    {
        // Finalizing first makes getInstance really try the bad name; otherwise it would return
        // the loaded instance.
        TestToken.pkcs11().finalize();
        try {
            AR_JPKCS11.getInstance("NoSuchLibrary", null, 0);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertEquals(AR_JPKCS11Exception.AR_JPKCS11_EXC_GENERAL_ERROR, ((AR_JPKCS11Exception) e.getCause()).getCode());
        }
        // The failed load leaves no broken instance behind, so a normal load still works.
        assertNotNull(TestToken.pkcs11().getInfo());
    }

    @Test
    public void callsTheMutexFunctions() throws Exception
    {
        TestToken.pkcs11().finalize();
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // AR_JPKCS11NullMutex announces each mutex call on standard output, so output is captured
        // here and restored in finally even if the calls fail.
        System.setOut(new PrintStream(trace, true));
        try {
            AR_JPKCS11 pkcs11 = AR_JPKCS11.getInstance(TestToken.LIBRARY, new AR_JPKCS11NullMutex(), 0);
            pkcs11.getSlotList(true)[0].getTokenInfo();
            pkcs11.finalize();
        } finally {
            System.setOut(out);
        }
        String lines = trace.toString();
        assertTrue(lines.contains("calling Create_Mutex"));
        assertTrue(lines.contains("calling Lock_Mutex"));
        assertTrue(lines.contains("calling Unlock_Mutex"));
        assertTrue(lines.contains("calling Destroy_Mutex"));
    }

    @Test
    public void listsSlotsAndInitializesTokens() throws Exception
    {
        AR_JPKCS11Slot slot = TestToken.slot("api");
        AR_JPKCS11TokenInfo token = slot.getTokenInfo();
        assertEquals("api", token.getLabel());
        assertEquals("SoftHSM project", token.getManufacturer());
        // Flag bit 0x400 must be set on this token, and at least one other slot's token must have
        // it clear.
        assertTrue((token.getFlags() & 0x400) != 0);
        assertTrue(slot.getInfo().tokenPresent());
        assertTrue(slot.getInfo().getDescription().startsWith("SoftHSM slot"));

        AR_JPKCS11Slot[] all = TestToken.pkcs11().getSlotList(false);
        assertTrue(all.length >= 2);
        boolean free = false;
        for (AR_JPKCS11Slot each : all)
            free |= (each.getTokenInfo().getFlags() & 0x400) == 0;
        assertTrue("an uninitialized token stays for the next one", free);
        // Looking up the same label again gives the same module slot ID.
        assertEquals(((AR_NativePKCS11Slot) slot).getPKCS11SlotID(),
                     ((AR_NativePKCS11Slot) TestToken.slot("api")).getPKCS11SlotID());
    }

    @Test
    public void listsTypedMechanismsWithTheirInfo() throws Exception
    {
        AR_JPKCS11Slot slot = TestToken.slot("api");
        AR_JPKCS11Mechanism sha1 = null;
        AR_JPKCS11Mechanism rsaGen = null;
        AR_JPKCS11Mechanism[] list = slot.getMechanismList();
        // backwards, so that flags left over from the list's order cannot match by chance
        for (int i = list.length - 1; i >= 0; i--) {
            AR_JPKCS11Mechanism mechanism = list[i];
            if (mechanism.getType() == AR_JPKCS11Mechanism.AR_JPKCS11_MECH_SHA_1)
                sha1 = mechanism;
            if (mechanism.getType() == AR_JPKCS11Mechanism.AR_JPKCS11_MECH_RSA_PKCS_KEY_PAIR_GEN)
                rsaGen = mechanism;
            // A mechanism built only from its type and slot asks the module for its info afresh.
            // Its flags and maximum key size must match those stored with the listed one.
            AR_JPKCS11MechanismInfo asked = new AR_NativePKCS11Mechanism(mechanism.getType(), (AR_NativePKCS11Slot) slot, null).getInfo();
            assertEquals(mechanism.getTypeAsString(), mechanism.getInfo().getFlags(), asked.getFlags());
            assertEquals(mechanism.getInfo().getMaxKeySize(), asked.getMaxKeySize());
        }
        // The list hands out typed subclasses for known mechanism types.
        assertTrue(sha1 instanceof AR_JPKCS11Mechanism_SHA_1);
        assertTrue(rsaGen instanceof AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN);
        AR_JPKCS11MechanismInfo stored = rsaGen.getInfo();
        assertTrue((stored.getFlags() & AR_JPKCS11MechanismInfo.AR_JPKCS11_FLG_GENERATE_KEY_PAIR) != 0);

        TestToken.assertCode(AR_JPKCS11Exception.AR_JPKCS11_EXC_MECHANISM_INVALID,
                             () -> new AR_NativePKCS11Mechanism(0x7fff0000, (AR_NativePKCS11Slot) slot, null).getInfo());
    }

    @Test
    public void opensSessionsAndLogsInAndOut() throws Exception
    {
        AR_JPKCS11Slot slot = TestToken.slot("api");
        AR_JPKCS11Session session = slot.openSession(6, null, null);
        assertEquals(AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RW_PUBLIC_SESSION, session.getInfo().getState());
        assertEquals(6, session.getInfo().getFlags());

        TestToken.assertCode(AR_JPKCS11Exception.AR_JPKCS11_EXC_PIN_INCORRECT,
                             () -> session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER, "wrong"));
        session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER, TestToken.USER_PIN);
        assertEquals(AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RW_USER_FUNCTIONS, session.getInfo().getState());
        // The user PIN is changed here and then reset to TestToken.USER_PIN by the security
        // officer, so the next login and later tests can still use it.
        session.setPIN(TestToken.USER_PIN, "5678");
        session.logout();
        session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_SO, TestToken.SO_PIN);
        assertEquals(AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RW_SO_FUNCTIONS, session.getInfo().getState());
        session.initPIN(TestToken.USER_PIN);
        session.logout();
        session.login(AR_JPKCS11Session.AR_JPKCS11_USER_TYPE_USER, TestToken.USER_PIN);
        session.logout();
        session.close();

        AR_JPKCS11Session first = slot.openSession(4, null, null);
        AR_JPKCS11Session second = slot.openSession(6, null, null);
        assertEquals(AR_JPKCS11SessionInfo.AR_JPKCS11_STATE_RO_PUBLIC_SESSION, first.getInfo().getState());
        // Closing all sessions of the slot invalidates both sessions, so the second one's handle
        // is rejected.
        slot.closeAllSessions();
        TestToken.assertCode(AR_JPKCS11Exception.AR_JPKCS11_EXC_SESSION_HANDLE_INVALID, () -> second.getInfo());
    }
}
