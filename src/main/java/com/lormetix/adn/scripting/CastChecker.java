/*
 * Throws ClassCastException for any non-null value and does nothing for null.
 */
package com.lormetix.adn.scripting;

public abstract class CastChecker {
    public static void assertNull(Object value) {
        if (null != value) {
            throw new ClassCastException();
        }
    }
}
