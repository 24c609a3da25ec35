package ericsson.ein.ss7.commonparts.transport;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpTcpAddress;
import ericsson.ein.ss7.commonparts.LogConst;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Represents the client Transport based on TCP socket.
 * 1. One can set socket connect timeout (in milliseconds) in the constructor.
 * <code>0</code> is treated as the inifinite timeout.
 * <p>
 * Socket connection will be established using Java 1.4 syntax.
 * <p>
 * 2. Tunneling: if you want to transparently pass the connection through 
 * a local port (as opposed to connecting directly to the server), 
 * set a PROPERTY_JCP_TCP_TUNNEL_PORT system property. 
 * The transport then will connect to the specified local port and pass 
 * the destination port as two bytes, low byte first.
 *
 */
public final class CpTcpTransport extends AbstractTcpTransport {

    /**
     * Connect timeout in milliseconds, where 0 waits without limit; it applies only on the
     * reflective path.
     */
    private final int m_connectTimeout;
    /**
     * Zero buffer sizes leave the socket's defaults; they too apply only on the reflective path.
     */
    private final int m_readSize;
    private final int m_sendSize;

    /**
     * Creates the transport on TCP socket.
     * @param destination the destination address.
     * @param timeout the timeout in milliseconds.
     * @param readSize the size of the input buffer in octets.
     * @param sendSize the size of the output buffer in octets.
     */
    public CpTcpTransport(final CpTcpAddress destination, final int timeout,
            final int readSize, final int sendSize) {
        super(destination.getHost(), destination.getPort());
        this.m_connectTimeout = timeout;
        this.m_readSize = readSize;
        this.m_sendSize = sendSize;
    }

    public synchronized void open() throws IOException {
        // A transport that was closed cannot be opened again; a new instance is needed.
        if (m_closed) {
            throw new RuntimeException("Cannot re-open a closed transport!");
        }

        // -1 marks that no tunnel is in use, so no port is sent after connecting.
        int oldPort = -1;
        
        // Tunnelling happens only when LogConst.CONN_LOG_ON is set; otherwise the property is
        // ignored.
        if (LogConst.CONN_LOG_ON) {
            // Redirect the connection to the TCP tunnel port, if configured
            oldPort = TCP_TUNNEL_SET_PORT();
        }

        if (Tools.isJVM14Compatible()) {
            try {
                connectSmartly();
                
            } catch (CpException e) {
                // The reflective connect failed, fall back to a plain socket
                ErrorHandler.getInstance().reportError(e);
                // The fallback socket connects without the connect timeout or buffer sizes. A
                // connection failure inside connectSmartly is an IOException and never reaches
                // this fallback.
                m_socket = new Socket(m_host, m_port);
            }
            
        } else {
            m_socket = new Socket(m_host, m_port);
        }

        if (m_socket == null) {
            return;
        }

        if (m_closed) {
            m_socket.close();
            m_socket = null;
        }

        if (LogConst.CONN_LOG_ON && !m_closed) {
            // Send the real destination port to the tunnel
            TCP_TUNNEL_SEND_PORT(oldPort);
        }
    }

    /**
     * Returns the descriptive representation of this transport.
     * @return the descriptive representation of this transport.
     */
    public String toString() {
        return "CpTcpTransport[" 
            + super.hostDebug() 
            + "; connection_timeout=" + this.m_connectTimeout + " ms"
            + "; closed=" + m_closed + "]";
    }
    
    /**
     * Replaces m_port with the tunnel port for good, so toString then shows the tunnel port. A
     * non-numeric property value throws NumberFormatException out of open.
     */
    private int TCP_TUNNEL_SET_PORT() {
        int oldPort = -1;
        String tunnelPort = System.getProperty(PROPERTY_JCP_TCP_TUNNEL_PORT);
        
        if (tunnelPort != null) {
            oldPort = super.m_port;
            super.m_port = Integer.parseInt(tunnelPort);
        }
        
        return oldPort;
    }

    private void TCP_TUNNEL_SEND_PORT(final int oldPort) {
        if (oldPort == -1) {
            return;
        }
        
        try {
            // The stream is flushed but not closed, since closing a socket stream closes the
            // socket. Port 5000 (0x1388) goes out as 0x88 then 0x13.
            OutputStream outTunnelPort = new BufferedOutputStream(super.m_socket.getOutputStream());
            outTunnelPort.write(Tools.getLoByteOf2(oldPort));
            outTunnelPort.write(Tools.getHiByteOf2(oldPort));
            outTunnelPort.flush();
            
        } catch (Exception eTunnelPort) {
            ErrorHandler.getInstance().reportError(eTunnelPort);
            throw new RuntimeException("Failed to send tunnelEndPort: "
                    + Tools.getStackTrace(eTunnelPort));
        }
    }
    
    /**
     * Connect using the JVM 1.4 methods through reflection.
     */
    private void connectSmartly() throws IOException, CpException {
        try {
            Class socketClass = Class.forName("java.net.Socket");
            m_socket = (Socket)socketClass.newInstance();

            // Buffer sizes are set before connect so they apply to the connection being made.
            if (m_readSize != 0) {
                m_socket.setReceiveBufferSize(m_readSize);
            }
            
            if (m_sendSize != 0) {
                m_socket.setSendBufferSize(m_sendSize);
            }

            Class socketAddressClass = Class.forName("java.net.InetSocketAddress");
            Constructor socketAddressConstructor = socketAddressClass.getConstructor(
                new Class[] { String.class, int.class });

            Object[] socketAddressParameters = { m_host, new Integer(m_port) };
            Object socketAddressObject = socketAddressConstructor.newInstance(socketAddressParameters);
            socketAddressClass = Class.forName("java.net.SocketAddress");
            Method connectMethod = socketClass.getMethod("connect", 
                new Class[] { socketAddressClass, int.class });
            
            Object[] connectParameters = { socketAddressObject, new Integer(m_connectTimeout) };
            // Blocks for at most m_connectTimeout milliseconds, or without limit when it is 0.
            connectMethod.invoke(m_socket, connectParameters);
            
        } catch (InvocationTargetException e) {
            // A failure inside connect itself is unwrapped and rethrown as the IOException it is,
            // so open passes it on.
            ErrorHandler.getInstance().reportError(e);
            throw (IOException)e.getTargetException();
            
        } catch (Exception e) {
            // Any other reflection failure becomes CpException, which makes open fall back to a
            // plain socket.
            throw new CpException("The reflection failed.", ErrorEx.MAJOR,
                this, CpConst.MSG_ERR, e);
        }
    }
}
