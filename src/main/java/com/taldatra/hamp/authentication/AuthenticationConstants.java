package com.taldatra.hamp.authentication;

/**
 * Version of the hamp protocol, split into major and minor numbers.
 */
public class AuthenticationConstants {
	// hamp protocol constants
	// Major and minor version numbers.
    public static final short HAMP_VERSION_MAJOR                    = 1;
    public static final short HAMP_VERSION_MINOR                    = 1;
}
