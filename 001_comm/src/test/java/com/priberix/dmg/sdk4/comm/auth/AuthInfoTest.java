package com.priberix.dmg.sdk4.comm.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthInfoTest {

    /** The control center address is kept as host:port, whatever scheme or path the application gives. */
    @Test
    public void serverAddrDropsSchemeAndPath() {
        // Spaces around the address are removed before the scheme and path are dropped.
        assertEquals("127.0.0.1:8090", new AuthInfo(" key ", " http://127.0.0.1:8090/dmg/ ").getServerAddr());
    }
}
