package com.renrilin.utils;

/**
 * Manages a setting value that may be inherited from higher up in the system hierarchy.
 * 
 *
 */
public class InheritableValue<T> {

    /** Indicates whether it is permissible for the inherited value to be null or unset. */
    private final boolean nullInheritedValueAllowed;

    private T declaredValue;

    private T inheritedValue;

    public InheritableValue() {
        this.nullInheritedValueAllowed = false;
    }

    public InheritableValue(boolean nullInheritedValueAllowed) {
        this.nullInheritedValueAllowed = nullInheritedValueAllowed;
    }

    public T getValue() {
        return (isInherited()) ? inheritedValue : declaredValue;
    }

    /**
     * Declared values always overwrite. An inherited value is stored only while none is held, so
     * the first non-null one sticks and later ones are ignored.
     */
    public void setValue(T value, boolean inherited) {
        if (!inherited) {
            declaredValue = value;
        } else if (inheritedValue == null) {
            inheritedValue = value;
        }
    }

    public T getDeclaredValue() {
        return declaredValue;
    }

    public T getInheritedValue() {
        // Falls back to the declared value when nothing was inherited. The assert runs only when
        // assertions are enabled.
        T value = (inheritedValue != null) ? inheritedValue : declaredValue;
        assert (nullInheritedValueAllowed || value != null);
        return value;
    }

    public boolean isInherited() {
        // Declaring null is the same as choosing to inherit.
        return (declaredValue == null);
    }

    public void setInherited(boolean inherit) {
        if (inherit) {
            // Clear the declared value.
            declaredValue = null;
        } else if (declaredValue == null) {
            // Fill-in the declared value with the inherited value.
            declaredValue = getInheritedValue();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        builder.append("declaredValue=").append(declaredValue);
        builder.append(", inheritedValue=").append(inheritedValue);
        builder.append(", nullInheritedValueAllowed=").append(nullInheritedValueAllowed);
        builder.append(" ]");
        return builder.toString();
    }
}
