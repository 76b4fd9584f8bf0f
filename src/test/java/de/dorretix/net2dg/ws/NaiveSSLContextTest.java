package de.dorretix.net2dg.ws;

import de.dorretix.net2dg.Gateway;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;

class NaiveSSLContextTest {

    // self-signed for localhost, with the store and key passwords of MainRTU.loadServerCertificate
    private static final String KEYSTORE = "../test-classes/he.p12";

    private static void connectOverTls(boolean clientCertificate) throws Exception {
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(KEYSTORE);
        tls.setKeyStorePassword("<keystore-password>");
        tls.setKeyManagerPassword("<key-password>");
        tls.setTrustStorePath(KEYSTORE);
        tls.setTrustStorePassword("<keystore-password>");
        tls.setNeedClientAuth(clientCertificate);
        HeadEndServer he = new HeadEndServer(Gateway.HE_PORT, tls);
        try {
            Gateway.start("he.endpoint=wss://localhost:" + Gateway.HE_PORT + "/", "he.enable=true",
                    "rtu.cert.serverCertPresent=" + clientCertificate, "rtu.cert.path=" + KEYSTORE);
            Gateway.next(he, "AUTHENTICATION_REQUEST");
        } finally {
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
}
