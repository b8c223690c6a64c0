/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.Property: a named setting with a value.
 */
package com.ralnoro.metadata.remote;

public class Property {
    private final String name;
    private final String defaultValue;

    public Property(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name + "=" + defaultValue;
    }
}
