// Stand-in for the vendor platform's com.ralnoro.entities.GUID (globally unique identifiers).
package com.ralnoro.entities;

import java.util.UUID;

/**
 * Globally unique identifiers, as 32 upper-case hexadecimal digits of a random (version 4) UUID.
 */
public final class GUID {
    private GUID() {
    }

    public static String newGUID() {
        final UUID u = UUID.randomUUID();
        return String.format("%016X%016X", u.getMostSignificantBits(), u.getLeastSignificantBits());
    }
}
