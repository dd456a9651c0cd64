/*
 * Stand-in for one platform call under Robolectric: SSLCertificateSocketFactory's
 * createSocket(InetAddress, int) throws a ClassCastException there, so this shadow opens a real TLS
 * client socket with the default SSL context instead. Registered in robolectric.properties.
 */
package shadows;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected Socket createSocket(InetAddress address, int port) throws IOException {
        try {
            return SSLContext.getDefault().getSocketFactory().createSocket(address, port);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
