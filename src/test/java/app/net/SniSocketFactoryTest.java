package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SniSocketFactoryTest {

    private KeyStore keyStore;
    private SSLServerSocket server;
    private SSLContext platformDefault;

    // A TLS server on loopback holding a certificate for sni.test, which the platform trusts.
    @Before
    public void startServer() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/sni.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The default context is replaced with one that trusts the test key store, and stopServer
        // restores the saved one so later tests see the platform's.
        platformDefault = SSLContext.getDefault();
        SSLContext.setDefault(context);
        // Port 0 picks a free port; backlog of 10, bound to loopback only.
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Accepts and handshakes until the server socket closes; a failed handshake, as for
        // other.test, is ignored so the loop keeps serving.
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    ((SSLSocket) server.accept()).startHandshake();
                } catch (Exception ignored) {
                }
            }
        });
        // Daemon so a thread blocked in accept never keeps the JVM running.
        accept.setDaemon(true);
        accept.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        SSLContext.setDefault(platformDefault);
    }

    private Socket createSocket(String hostHeader) throws Exception {
        // The URL holds only the IP, so the Host header alone carries the name to verify.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getLocalPort() + "/").openConnection();
        connection.setRequestProperty("Host", hostHeader);
        // A plain TCP socket is handed to createSocket to wrap in TLS, with autoClose true.
        Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        return new SniSocketFactory(connection).createSocket(plain, "127.0.0.1", server.getLocalPort(), true);
    }

    @Test
    public void createSocketVerifiesTheHostHeaderName() throws Exception {
        SSLSocket ssl = (SSLSocket) createSocket("sni.test");
        // The peer's first certificate must be the key store's server entry.
        assertEquals(keyStore.getCertificate("server"), ssl.getSession().getPeerCertificates()[0]);
        for (String protocol : ssl.getEnabledProtocols()) {
            assertFalse(protocol, protocol.startsWith("SSL"));
        }
        // A second connection to the same host gets its own socket while the first is open.
        Socket second = createSocket("sni.test");
        assertNotSame(ssl, second);
        second.close();
        ssl.close();

        try {
            createSocket("other.test");
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
        // Reads the private static map by reflection; the entry is keyed by the Host header's
        // name.
        Field cache = SniSocketFactory.class.getDeclaredField("sockets");
        cache.setAccessible(true);
        assertTrue(((Socket) ((Map<?, ?>) cache.get(null)).get("other.test")).isClosed());
    }
}
