/*
 * Argument guards that throw NullPointerException naming the null parameter, or
 * IllegalArgumentException carrying the given message, when a check fails.
 */
package com.priberix.dmg.sdk4.comm.util;

/**
 * 参数校验工具类
 */
public abstract class Preconditions {

    public static void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(String.format("%s can not be null!", name));
        }
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
