package COM.landevan.jpkcs11;

/**
 * Declares the lock/unlock actions necessary to implement a mutex.
 */
public abstract class AR_JPKCS11Mutex {
   /**
    * Protected, so instances come only from concrete subclasses that implement all four actions.
    */
   protected AR_JPKCS11Mutex() {
   }

   /**
    * Creates the mutex.
    */
   public abstract void create();

   /**
    * Locks the mutex.
    */
   public abstract void lock();

   /**
    * Unlocks the mutex.
    */
   public abstract void unlock();

   /**
    * Destroys the mutex.
    */
   public abstract void destroy();
}
