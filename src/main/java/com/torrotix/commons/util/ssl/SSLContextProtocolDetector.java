package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Reports what the JVM's default SSLContext supports. Each call asks the security providers
 * anew, so after a provider change (FIPS mode) the answer follows it.
 */
public class SSLContextProtocolDetector {

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************

    /**
     * Returns the protocols that the default SSLContext supports.
     */
    public static String[] getSupportedSslContextProtocols() {
        return getSupportedParameters().getProtocols();
    }

    /**
     * Returns the cipher suites that the default SSLContext supports.
     */
    public static String[] getSupportedCipherSuites() {
        return getSupportedParameters().getCipherSuites();
    }

    private static SSLParameters getSupportedParameters() {
        try {
            return SSLContext.getInstance("Default").getSupportedSSLParameters();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No default SSLContext", e);
        }
    }
}
