/*
 * Abstract named accessor for a V value on a T; subclasses implement get, while set throws
 * UnsupportedOperationException unless overridden.
 */
package com.b.property;

@SuppressWarnings("unused")
public abstract class Property<T, V> {

    public final String name;
    private final Class<V> valueType;

    public abstract V get(T object);

    public void set(T object, V value) {
        throw new UnsupportedOperationException("Property " + name + " is read-only");
    }


    public Property(Class<V> valueType, String name) {
        this.name = name;
        this.valueType = valueType;
    }

}
