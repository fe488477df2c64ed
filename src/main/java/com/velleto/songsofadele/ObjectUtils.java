/*
 * Two nulls are equal; a null and a non-null never are.
 */
package com.velleto.songsofadele;

/**
 * Null-safe object comparison.
 */
public class ObjectUtils
{
    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
