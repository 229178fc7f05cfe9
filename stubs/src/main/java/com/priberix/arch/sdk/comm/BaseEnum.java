package com.priberix.arch.sdk.comm;

/** Stand-in for the arch SDK's BaseEnum: only the members the DMG SDK calls. */
public class BaseEnum {

    public enum Midware { DMG }

    public enum Resource { RateLimiter }

    public enum HttpMethod { GET, POST }
}
