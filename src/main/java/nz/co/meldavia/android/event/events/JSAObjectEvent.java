package nz.co.meldavia.android.event.events;

/**
 * Implementation of {@link JSAEvent} that stores a reference to the object which caused the event
 * and, optionally, another object that contains additional details.
 */
public class JSAObjectEvent extends JSAEvent {
   
    /** Reference to the object which caused the event. */
    private Object mTarget;
    /** Object which optionally specifies additional details. */
    private Object mDetails;
    
    /**
     * Create new JSAObjectEvent using the object which cause the event and no 
     * additional details.
     */
    public JSAObjectEvent(Object target) {
        this(target, null);
    }
    
    /**
     * Create a new JSAObjectEvent using the object that caused the event and optionally
     * another object that contains any additional details.
     */
    public JSAObjectEvent(Object target, Object details) {
        // A null target is rejected, so equals and hashCode can dereference it unconditionally.
        if (target == null) {
            throw new IllegalArgumentException();
        }
        mTarget = target;
        mDetails = details;
    }
    
    /**
     * Get the target object.
     */
    public Object getTarget() {
        return mTarget;
    }
    
    /**
     * Get the details object.
     */
    public Object getDetails() {
        return mDetails;
    }

    /**
     * Shallow clone.
     */
    @Override
    protected Object clone() {
        // Copies references only; the clone shares target and details with this event.
        return new JSAObjectEvent(mTarget, mDetails);
    }

    /**
     * Two JSAObjectEvent objects are considered equal if both objects have the same target.
     */
    @Override
    public boolean equals(Object o) {
        // Only targets are compared; details are ignored. An argument that is not a JSAObjectEvent
        // counts as equal when it equals the target, so event.equals(target) holds.
        return o instanceof JSAObjectEvent ? ((JSAObjectEvent) o).mTarget.equals(mTarget) : o == null ? false : o.equals(mTarget);
    }

    /**
     * Return a hash code: the target's alone, as equals compares targets alone.
     */
    @Override
    public int hashCode() {
        return mTarget.hashCode();
    }
}
