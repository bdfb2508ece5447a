package COM.landevan.jpkcs11;

/**
 * A representation of pkcs#11 notifications.
 */
public interface AR_JPKCS11Notifyable {
   /**
    * The surrender notification event.
    */
   static final int NOTIFICATION_SURRENDER = 0x00000000;
   
   /**
    * This is called by the notifyable callback to notify a particular session about events.
    * @param session the session being notified.
    * @param event which event is occurring.
    * @param application the application object, or null
    */
   public void notify(AR_JPKCS11Session session, int event, Object application);
}
