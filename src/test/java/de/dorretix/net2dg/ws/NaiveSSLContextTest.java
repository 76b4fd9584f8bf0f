package de.dorretix.net2dg.ws;

import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorretix.net2dg.Gateway;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;

class NaiveSSLContextTest {

    // self-signed for localhost, with the store and key passwords of MainRTU.loadServerCertificate
    private static final String KEYSTORE = "../test-classes/he.p12";

    /**
     * HE uses the same store as key store and trust store, so the client certificate the RTU takes
     * from that store passes HE's check when client authentication is required.
     */
    private static HeadEndServer startOverTls(boolean clientCertificate, boolean serverCertPresent, String certPath) throws Exception {
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(KEYSTORE);
        tls.setKeyStorePassword("<keystore-password>");
        tls.setKeyManagerPassword("<key-password>");
        tls.setTrustStorePath(KEYSTORE);
        tls.setTrustStorePassword("<keystore-password>");
        tls.setNeedClientAuth(clientCertificate);
        HeadEndServer he = new HeadEndServer(Gateway.HE_PORT, tls);
        Gateway.start("he.endpoint=wss://localhost:" + Gateway.HE_PORT + "/", "he.enable=true",
                "rtu.cert.serverCertPresent=" + serverCertPresent, "rtu.cert.path=" + certPath);
        return he;
    }

    private static void connectOverTls(boolean clientCertificate) throws Exception {
        // The server certificate is configured exactly when HE demands a client certificate.
        HeadEndServer he = startOverTls(clientCertificate, clientCertificate, KEYSTORE);
        try {
            Gateway.next(he, "AUTHENTICATION_REQUEST");
        } finally {
            // Stopping frees port 18080 for the next test, even when the wait fails.
            he.stop();
        }
    }

    @Test
    void withoutServerCertificateAnyServerIsTrusted() throws Exception {
        connectOverTls(false);
    }

    @Test
    void withServerCertificateThePkcs12FileIsClientKeyAndTrustStore() throws Exception {
        connectOverTls(true);
    }

    @Test
    void withServerCertificateAPkcs12FileThatCantBeLoadedMakesNoConnection() throws Exception {
        // HE's certificate is one that Java trusts by default
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "<keystore-password>");
        HeadEndServer he = startOverTls(false, true, "missing.p12");
        try {
            // No message within 5 s means the RTU opened no session.
            assertNull(he.received.poll(5, TimeUnit.SECONDS));
        } finally {
            he.stop();
            // The properties are process-wide, so they are cleared to keep them out of other
            // tests.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
