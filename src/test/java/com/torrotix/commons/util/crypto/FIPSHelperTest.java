/*
 * Checks that FIPS mode is read from a system property, and that enableFips() puts BCFIPS and
 * BCJSSE first and second, after which the detector stops listing ChaCha20. The inserted providers
 * and the property are still set when the test ends.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

public class FIPSHelperTest {

    @Test
    public void fipsModeOnRequest() {
        // Clearing first makes the false case hold whatever an earlier run left behind, since
        // Boolean.getBoolean is false for an absent property.
        System.clearProperty(FIPSHelper.FIPS_ENABLED);
        assertFalse(FIPSHelper.isFipsRequested());
        System.setProperty(FIPSHelper.FIPS_ENABLED, "true");
        assertTrue(FIPSHelper.isFipsRequested());

        String chacha = "TLS_CHACHA20_POLY1305_SHA256";
        assertTrue(supportedCiphers().contains(chacha));
        FIPSHelper.enableFips();
        assertEquals("BCFIPS", Security.getProviders()[0].getName());
        assertEquals("BCJSSE", Security.getProviders()[1].getName());
        // The detector follows the providers: no ChaCha20 in FIPS mode
        assertFalse(supportedCiphers().contains(chacha));
    }

    private static List<String> supportedCiphers() {
        return Arrays.asList(SSLContextProtocolDetector.getSupportedCipherSuites());
    }
}
