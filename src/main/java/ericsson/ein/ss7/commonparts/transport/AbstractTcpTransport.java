package ericsson.ein.ss7.commonparts.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implementation of basic functionality for transport mechanisms based on TCP sockets.
 *
 */
abstract class AbstractTcpTransport implements CpTransport {

    /**
     * Once set, closed stays true: close returns early on later calls and CpTcpTransport.open
     * refuses to run again.
     */
    protected boolean m_closed = false;
    protected Socket m_socket = null;
    protected String m_host;
    protected int m_port;

    /**
     * Creates the TCP transport bound to the specified address.
     * @param host the host.
     * @param port the port.
     */
    AbstractTcpTransport(final String host, final int port) {
        this.m_host = host;
        this.m_port = port;
    }

    /**
     * Creates the server TCP transport bound to the specified socket.
     * @param socket the socket considered the source of address and port.
     */
    AbstractTcpTransport(final Socket socket) {
        this.m_socket = socket;
        // Records the local address and port of the given socket, not those of the remote peer.
        this.m_host = m_socket.getLocalAddress().getHostAddress();
        this.m_port = m_socket.getLocalPort();
    }

    /**
     * Returns the input stream opened on this transport.
     * @return the input stream opened on this transport.
     * @throws IOException in case of an input/output error.
     */
    public synchronized InputStream getInputStream() throws IOException {
        // Needs an open socket; m_socket is null before open and after close. Closing the returned
        // stream closes the socket as well.
        return m_socket.getInputStream();
    }

    /**
     * Returns the output stream opened on this transport.
     * @return the output stream opened on this transport.
     * @throws IOException in case of an input/output error.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        return m_socket.getOutputStream();
    }

    /**
     * Returns current transport timeout in milliseconds.
     * @return current transport timeout in milliseconds.
     * @throws IOException in case of an input/output error.
     */
    public synchronized int getTimeout() throws IOException {
        return m_socket.getSoTimeout();
    }

    /**
     * Sets the specified timeout in milliseconds.
     * @param time the specified timeout, in milliseconds.
     * @throws IOException in case of an input/output error.
     */
    public synchronized void setTimeout(int time) throws IOException {
        // Zero means reads wait without limit.
        m_socket.setSoTimeout(time);
    }

    /**
     * Tests whether the transport is opened (active).
     * @return <code>true</code> if the transport is
     * open (active), <code>false</code> otherwise.
     */
    public synchronized boolean isOpen() {
        // Both conditions are needed: a client transport has no socket until open, and close both
        // nulls the socket and sets the flag.
        return !m_closed && m_socket != null;
    }

    /**
     * Closes the transport. 
     * If the transport is already closed then invoking this method has no effect.
     * @throws IOException in case of an input/output error.
     */
    public synchronized void close() throws IOException {
        if (m_closed) {
            return;
        }

        // If m_socket.close throws, neither the field nor the flag changes, so a later close tries
        // again.
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
        }
        m_closed = true;
    }

    /**
     * Returns the sting representing the host/port values.
     * @return the sting representing the host/port values.
     */
    String hostDebug() {
        return "host=" + this.m_host + "; port=" + this.m_port;
    }
}
