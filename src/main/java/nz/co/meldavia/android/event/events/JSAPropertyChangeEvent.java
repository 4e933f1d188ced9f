package nz.co.meldavia.android.event.events;

/**
 * Implementation of {@link JSAEvent} that describes the modification of a
 * Java Bean style property value. 
 */
public class JSAPropertyChangeEvent extends JSAEvent {

    /**
     * The name of the property that has been changed.
     */
    protected final String mPropertyName;
    
    /**
     * The value of the property after it has been changed.
     */
    protected final Object mValue;

    /**
     * Create new JSAPropertyChangeEvent with a given property name and null value.
     */
    public JSAPropertyChangeEvent(String propertyName) {
        this(propertyName, null);
    }

    /**
     * Create new JSAPropertyChangeEvent with a given property name and
     * new value.
     */
    public JSAPropertyChangeEvent(String propertyName, Object value) {
       // A null name is rejected, so equals and hashCode can dereference it unconditionally.
       if (propertyName == null) {
           throw new IllegalArgumentException();
       }
       mPropertyName = propertyName;
       mValue = value;
    }
    
    /**
     * Get the name of the modified property.
     */
    public String getPropertyName() {
        return mPropertyName;
    }
    
    /**
     * Get the new value of the property.
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * Shallow clone.
     */
    @Override
    protected Object clone() {
        // Copies references only; the clone shares the value object with this event.
        return new JSAPropertyChangeEvent(mPropertyName, mValue);
    }

    /**
     * Two JSAPropertyChangeEvent objects are considered equal if both objects have 
     * the same property name.
     */
    @Override
    public boolean equals(Object o) {
        // Only the property name is compared, never the value, so two events for one property with
        // different values are equal. A String equal to the name also counts as equal.
        return o instanceof JSAPropertyChangeEvent ? ((JSAPropertyChangeEvent) o).mPropertyName.equals(mPropertyName) : 
            o instanceof String ? ((String) o).equals(mPropertyName) : false;
    }

    /**
     * Return a hash code: the property name's alone, as equals compares names alone.
     */
    @Override
    public int hashCode() {
        return mPropertyName.hashCode();
    }
}
