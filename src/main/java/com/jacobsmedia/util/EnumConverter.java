package com.jacobsmedia.util;

/**
 * Converts an enum constant to the value that stands for it in settings and back.
 *
 * @param <E> the enum type
 * @param <V> the type of the stored value
 */
public interface EnumConverter<E, V> {
    /**
     * The stored value of this constant.
     */
    V convert();

    /**
     * The constant whose stored value is the one given, or null for an unknown value.
     */
    E convert(V value);
}
