package com.torrotix.commons.util.crypto;

import java.security.Security;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Switches the JVM's security providers to the Bouncy Castle FIPS providers.
 */
public class FIPSHelper {

    /**
     * System property (also read from installed.properties) that requests FIPS mode.
     */
    public static final String FIPS_ENABLED = "install.server.fips.enabled";

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************

    /**
     * Returns true when the system property install.server.fips.enabled is "true".
     */
    public static boolean isFipsRequested() {
        return Boolean.getBoolean(FIPS_ENABLED);
    }

    /**
     * Puts the BC FIPS provider first and the BC JSSE provider, in FIPS mode, second.
     */
    public static void enableFips() {
        Security.insertProviderAt(new BouncyCastleFipsProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider("fips:BCFIPS"), 2);
    }
}
