/*
 * Holds a null-safe equality helper.
 */
package com.ellador.lagudianpiesesha;

final class ObjectsUtil {
    private ObjectsUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
