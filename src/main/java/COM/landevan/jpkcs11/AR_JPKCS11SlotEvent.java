package COM.landevan.jpkcs11;

/**
 * Class that represents Slot related events
 *
 *
 * @see AR_JPKCS11Slot#openSession
 */
 public class AR_JPKCS11SlotEvent {
    /**
     * Set only in the constructor; nothing here changes it afterwards.
     */
    private AR_JPKCS11Slot slot_ ;
    private boolean event_;

    /**
     * Constructs an event by setting the slot given in parameter
     * and setting the event to <code>false</code>: no event occured yet.
     *
     * @param slot
     */
    public AR_JPKCS11SlotEvent(AR_JPKCS11Slot slot) {
        slot_  = slot;
        // Starts cleared. Only setEvent changes it, so a new event reports false until it is
        // marked.
        event_ = false;
    }
     /**
      * Get this event
      *
      * @return <code>true</code> if an event occured
      */
     public boolean getEvent() {
         return event_;
     }
    /**
     * Get the slot of this event
     *
     * @return the slot object of this event
     */
    public AR_JPKCS11Slot getSlot() {
        return slot_;
    }

     /**
      * Set an event on a slot
      * @param event
      */
     public void setEvent(boolean event) {
         event_ = event;
     }
}
