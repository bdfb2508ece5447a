package COM.landevan.jpkcs11;

/**
 * A mutex that lets all activities through.  You must manually handle thread safety in an application
 * that uses this mutex.
 */
public class AR_JPKCS11NullMutex extends AR_JPKCS11Mutex {

    public void create() {
        // Only prints a trace line to standard output. Neither this call nor the other three does
        // any locking.
        System.out.println("calling Create_Mutex");
    }

    public void destroy() {
        System.out.println("calling Destroy_Mutex");
    }

    public void lock() {
        System.out.println("calling Lock_Mutex");
    }

    public void unlock() {
        System.out.println("calling Unlock_Mutex");
    }
}
