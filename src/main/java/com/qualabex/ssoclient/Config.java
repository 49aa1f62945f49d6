package com.qualabex.ssoclient;

/**
 * Hub connection constants.
 */
public final class Config {
    public static final String HUB_ADDRESS = "hub.realm.example";
    public static final int HUB_PORT = 25566;
    /** Plugin message channel for hub SSO. */
    public static final String CHANNEL = "wibs:sso";

    /**
     * The class holds constants only, and the private constructor keeps it from being
     * instantiated.
     */
    private Config() {}
}
