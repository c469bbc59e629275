package com.ut.mini.core.sign;

/**
 * Stand-in for UT's request authentication: keeps the app key (identifier) the hits are signed
 * for.
 */
public class UTSecuritySDKRequestAuthentication {
    private final String appKey;

    public UTSecuritySDKRequestAuthentication(String appKey) {
        this.appKey = appKey;
    }
}
