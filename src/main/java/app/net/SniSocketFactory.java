/*
 * Creates TLS sockets for an HttpsURLConnection so that server name indication and the certificate
 * check use the connection's Host request header rather than the address actually dialed. Only the
 * layered createSocket builds a socket: it takes the address from the socket the connection
 * supplies, opens a fresh TLS socket there through SSLCertificateSocketFactory, and keeps only
 * protocols not named SSL. It then sets the SNI name by reflection, forces the handshake and
 * verifies the certificate against that name. Every instance records its sockets in one static map
 * keyed by host name.
 */
package app.net;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SniSocketFactory extends SSLSocketFactory {
    private final String tag = SniSocketFactory.class.getSimpleName();
    /**
     * Read on each layered createSocket call for its Host request property, so a header set before
     * the socket is made takes effect.
     */
    private HttpsURLConnection connection;
    private final HostnameVerifier hostnameVerifier;
    // The latest SSL socket per host name
    private static Map sockets = new ConcurrentHashMap();

    public SniSocketFactory(HttpsURLConnection connection) {
        // The default verifier is captured once here, so later changes to the global default do
        // not affect this factory.
        this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        this.connection = connection;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // The Host header wins over the host argument: a request to an IP address with Host
        // api.example.com sends SNI for and verifies api.example.com.
        String hostname = connection.getRequestProperty("Host");
        if (hostname == null) {
            hostname = host;
        }
        DebugLog.info();
        // Only the remote address of the passed socket is used; the TLS socket connects anew to
        // that address and port.
        InetAddress address = socket.getInetAddress();
        if (autoClose) {
            socket.close();
        }
        // A handshake timeout of 0 means none.
        SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
                .getDefault(0);
        // Each call opens its own socket, since a socket serves one connection's streams; the map
        // keeps the latest per host name. The passed-in socket serves only for its address.
        SSLSocket ssl = (SSLSocket) factory.createSocket(address, port);
        // The entry is stored before the handshake and check, so it may hold a socket that is
        // closed below when verification fails.
        sockets.put(hostname, ssl);
        // Supported protocols SSLv3, TLSv1 and TLSv1.2 become TLSv1 and TLSv1.2.
        ssl.setEnabledProtocols(tlsProtocols(ssl.getSupportedProtocols()));
        // enable SNI via reflection
        try {
            // setHostname is looked up on the runtime class; if it is missing, the error is logged
            // and the connection goes on without SNI.
            ssl.getClass().getMethod("setHostname", String.class)
                    .invoke(ssl, hostname);
        } catch (Exception e) {
            DebugLog.error();
        }
        // getSession runs the handshake if it has not yet happened, so the peer certificate is
        // available to the verifier.
        SSLSession session = ssl.getSession();
        // Checks the certificate against the Host header name, not the connect address. On failure
        // the socket is closed.
        if (!hostnameVerifier.verify(hostname, session)) {
            ssl.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + hostname);
        }
        return ssl;
    }

    private static String[] tlsProtocols(String[] supported) {
        List<String> protocols = new ArrayList<String>();
        for (String protocol : supported) {
            if (!protocol.startsWith("SSL")) {
                protocols.add(protocol);
            }
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket() throws IOException {
        return null;
    }

}
