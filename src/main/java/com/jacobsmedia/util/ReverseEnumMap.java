package com.jacobsmedia.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the stored values of an enum's constants back to the constants.
 *
 * @param <E> the enum type
 * @param <V> the type of the stored value
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(@NonNull Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            _map.put(constant.convert(), constant);
        }
    }

    /**
     * The constant whose convert() equals the value, or null for an unknown value.
     */
    @Nullable
    public E get(@Nullable V value) {
        return _map.get(value);
    }
}
