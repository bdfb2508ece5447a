package COM.landevan.jpkcs11;

import java.util.Arrays;

/**
 * Test helper run in a child JVM, since getPassword reads the process's standard input: sets the
 * prompt texts on the first slot, then for each argument "reason,buffSize,idStart,retries" calls
 * getPassword and prints "-> [answers]" (non-ASCII as \\uXXXX) or "-> error 0x<code>".
 */
public class PasswordPrompt
{
    public static void main(String[] args) throws Exception
    {
        AR_JPKCS11Slot slot = TestToken.pkcs11().getSlotList(false)[0];
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_HEADER_LOGIN, "== login ==");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_HEADER_INIT, "== new ==");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_HEADER_CHANGE, "== change ==");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_PROMPT_ENTER_PWD, "PIN: ");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_PROMPT_INIT_PWD, "Initial PIN: ");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_PROMPT_ENTER_NEW_PWD, "New PIN: ");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_PROMPT_REENTER_NEW_PWD, "Again: ");
        slot.setMessage(AR_JPKCS11Slot.AR_JPKCS11_MSG_NEW_NOT_IDENT, "Not identical");
        for (String arg : args) {
            String[] p = arg.split(",");
            try {
                String[] answer = slot.getPassword(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                                                   Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                StringBuilder text = new StringBuilder("-> ");
                for (char c : Arrays.toString(answer).toCharArray())
                    text.append(c < 128 ? "" + c : String.format("\\u%04x", (int) c));
                System.out.println(text);
            } catch (AR_JPKCS11Exception e) {
                System.out.println("-> error 0x" + Integer.toHexString(e.getCode()));
            }
            System.out.flush();
        }
        TestToken.pkcs11().finalize();
    }
}
