/*
 * Stand-in for the NamedInteger base class of the onionnetworks MPEG library, which no registry
 * serves: an integer constant with a name, for enum-like classes (see README, "Stand-ins").
 */
package com.onionnetworks.mpeg;

public abstract class NamedInteger {

    private final String name;
    private final int value;

    protected NamedInteger(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Equal when of the same class with the same value.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NamedInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + value;
    }

    @Override
    public String toString() {
        return name;
    }
}
