/*
 * Builds an SSLContext for the given protocol whose only trust manager has empty check methods, so
 * the handshake rejects no certificate chain a peer offers. getInstance creates and initialises
 * the context, and the nested manager supplies the checks.
 */
package de.dorretix.net2dg.ws;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSLContext whose trust manager accepts every certificate; used for HE when no server
 * certificate is present.
 */
public class NaiveSSLContext {

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException if no provider knows the protocol name.
        SSLContext context = SSLContext.getInstance(protocol);
        try {
            // Null key managers and a null random source make the installed provider defaults
            // apply, so no client key is chosen here.
            context.init(null, new TrustManager[] { new NaiveTrustManager() }, null);
        } catch (KeyManagementException e) {
            // init's checked KeyManagementException is wrapped so that callers only handle
            // NoSuchAlgorithmException.
            throw new IllegalStateException(e);
        }
        return context;
    }

    // Checks nothing, so any client or server certificate is trusted.
    private static class NaiveTrustManager extends X509ExtendedTrustManager {

        /**
         * Extending X509ExtendedTrustManager lets JSSE call the Socket and SSLEngine overloads
         * directly instead of wrapping the manager with its own endpoint checks.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array rather than null, so no issuer list is offered.
            return new X509Certificate[0];
        }
    }
}
