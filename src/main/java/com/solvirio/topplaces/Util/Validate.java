/*
 * Throws NullPointerException with a fixed message when passed null.
 */
package com.solvirio.topplaces.Util;

public final class Validate{
    public static void notNull(Object obj) {
        if (obj == null)
            throw new NullPointerException("Object must not be null");
    }
}
