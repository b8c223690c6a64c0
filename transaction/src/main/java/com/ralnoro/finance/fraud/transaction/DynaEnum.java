package com.ralnoro.finance.fraud.transaction;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enum whose constants can be added at run time. Each instance registers itself under its
 * class in creation order, so values() and valueOf() see the constants added later too.
 */
public class DynaEnum<E extends DynaEnum<E>> implements Comparable<E> {

    /** The registered constants, per class, by name in creation order. */
    protected static final Registry elements = new Registry();

    private final String name;
    private final int ordinal;

    @SuppressWarnings("unchecked")
    protected DynaEnum(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        elements.add((Class<E>) getClass(), name, (E) this);
    }

    public final String name() {
        return name;
    }

    public final int ordinal() {
        return ordinal;
    }

    @Override
    public int compareTo(E other) {
        return ordinal - other.ordinal();
    }

    @Override
    public String toString() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public static <E> E[] values(Class<E> type) {
        Map<String, E> map = elements.get(type);
        return map.values().toArray((E[]) Array.newInstance(type, map.size()));
    }

    /** The constants of each class; the map of a class with none is empty. */
    protected static class Registry {
        private final Map<Class<?>, Map<String, Object>> byClass = new HashMap<>();

        @SuppressWarnings("unchecked")
        public synchronized <T> Map<String, T> get(Class<T> type) {
            return (Map<String, T>) byClass.computeIfAbsent(type, k -> new LinkedHashMap<>());
        }

        synchronized <T> void add(Class<T> type, String name, T value) {
            get(type).put(name, value);
        }
    }
}
