/*
 * Supplies TLS sockets to Apache HttpClient's connection layer, both for new connections and for
 * wrapping an already open socket. Each instance lazily builds one SSLContext whose trust
 * decisions come from ExpiryCheckingTrustManager over the platform's default trust store. After
 * connecting or wrapping, the certificate is checked against the requested host name, and on a
 * mismatch the socket is closed and the error rethrown. Any two instances compare equal, and
 * isSecure answers true for any socket.
 */
package talmelia.pro.library.commons;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LayeredSslSocketFactory implements LayeredSocketFactory {

    private SSLContext m_sslContext = null;

    private static SSLContext createTlsContext() throws IOException {
        try {
            SSLContext result = SSLContext.getInstance("TLS");
            // Null key managers and random source make init use the platform defaults. Any failure
            // becomes an IOException carrying only the original message, to fit the
            // IOException-only signatures below.
            result.init(null,
                    new TrustManager[] { new ExpiryCheckingTrustManager(null) },
                    null);
            return result;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {

        // The context is created on first use and then reused for every socket from this instance.
        if (m_sslContext == null) {
            m_sslContext = createTlsContext();
        }

        return m_sslContext;
    }

    private static void verifyHostname(SSLSocket sslsock, String host) throws IOException {
        try {
            // On a mismatch the verifier throws an IOException. Closing the socket first means no
            // open, unverified connection is handed back.
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
        } catch (IOException e) {
            try {
                sslsock.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port,
            InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {

        // Both timeouts come from the HttpClient parameters in milliseconds, and zero means wait
        // without limit.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        // A passed-in socket must be an SSLSocket, or the cast on the next line throws
        // ClassCastException.
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // SSLSocket is used as the client socket for the layered connection
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        // Binding happens only when a local address or a positive port is given, and a negative
        // port is changed to 0 so the system picks one.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0)
                // utilise bind-any
                localPort = 0;

            InetSocketAddress isa = new InetSocketAddress(localAddress,
                    localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        // The read timeout is set after the connect, so it covers all later I/O, including the
        // reads made while verifying the host.
        sslsock.setSoTimeout(soTimeout);
        verifyHostname(sslsock, host);

        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(
                socket, host, port, autoClose);
        verifyHostname(sslsock, host);
        return sslsock;
    }

    @Override
    public boolean equals(Object another) {
        // Equality rests only on the exact class, so any two instances are equal while a subclass
        // instance is not. hashCode returns the class hash to stay consistent with this.
        return (another != null)
                && (another.getClass().equals(LayeredSslSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return LayeredSslSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }
}
