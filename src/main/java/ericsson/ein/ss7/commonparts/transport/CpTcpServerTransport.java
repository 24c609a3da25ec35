package ericsson.ein.ss7.commonparts.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * Implementation of the server Transport based on the TCP socket.
 * 
 */
public final class CpTcpServerTransport extends AbstractTcpTransport {

    /**
     * Creates the TCP server transport bound to the specified socket.
     * @param socket the socket considered the source of address and port.
     */
    public CpTcpServerTransport(final Socket socket) {
        // The socket is already connected, so the transport counts as open from construction until
        // close, and host and port name the local end.
        super(socket);
    }

    /**
     * This method is unavailable for server transport.
     * @throws IOException in case of an input/output error.
     */
    public void open() throws IOException {
        // Opening is refused because the connection comes with the socket given to the
        // constructor.
        throw new UnsupportedOperationException("This operation is unavailable for server transport.");
    }

    /**
     * Returns the descriptive representation of this transport.
     * @return the descriptive representation of this transport.
     */
    public String toString() {
        return "CpTcpServerTransport[" 
            + super.hostDebug() + "; closed=" + m_closed + "]";
    }
}
