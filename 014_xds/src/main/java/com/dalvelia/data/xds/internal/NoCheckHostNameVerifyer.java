package com.dalvelia.data.xds.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Internal host name verifier that applies the platform's default host name verification.
 * 
 */
public class NoCheckHostNameVerifyer implements HostnameVerifier {

    /**
     * Captured once at class load, so later changes to the default verifier are not seen.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Delegates to the platform verifier captured at load time.
        return PLATFORM_VERIFIER.verify(hostname, session);
    }

}
