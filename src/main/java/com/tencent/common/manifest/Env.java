package com.tencent.common.manifest;

/**
 * Process-wide switches of the component lookup.
 */
public class Env {
    /**
     * When set, a class or method that can't be found or reached gives null/false instead of a
     * RuntimeException.
     */
    public static boolean suppressReflectionException = false;

    /**
     * When set, an exception thrown by a receiver method is printed instead of rethrown.
     */
    public static boolean suppressMethodException = false;
}
