package com.priberix.arch.sdk.comm.exception;

/** Stand-in for the arch SDK's RateLimiterNotFoundException: only the members the DMG SDK calls. */
public class RateLimiterNotFoundException extends Exception {

    public RateLimiterNotFoundException(String message) {
        super(message);
    }
}
