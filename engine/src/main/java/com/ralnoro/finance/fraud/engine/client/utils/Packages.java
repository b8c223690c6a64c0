/*
 * Builds a one-line description of a package's implementation title and version from its manifest
 * data.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

public class Packages {

    private Packages() {}

    public static String implementationInfo(Class<?> clazz) {
        return implementationInfo(clazz.getPackage());
    }

    public static String implementationInfo(Package pack) {
        String title = pack.getImplementationTitle();
        String version = pack.getImplementationVersion();
        if (title == null)
            title = pack.getName();
        if (version == null)
            version = "local build";
        // Falls back to the package name and "local build", e.g. "a.b" version "local build".
        return '"' + title + "\" version \"" + version + "\"";
    }
}
