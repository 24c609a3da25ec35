package ericsson.ein.ss7.commonparts.transport;

import ericsson.ein.ss7.commonparts.CpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Interface for creation, opening, closing and reading the data,
 *  doing other useful things over an abstract communicational channel.
 *
 *  To extend just implement <code>CpTransport</code> interface:
 *  provide needed means for binding the transport and put the code 
 *  for reading/writing to the input/output stream.
 *
 *  <b>Notes:</b>
 *  When a transport is being opened, this may lead to underlying processing
 *  actions (e.g., determining if needed hardware is available, 
 *  initializing the connection).
 *  <p>
 *  Transport stream does not represent a synchronization layer;
 *  access on a stream(s) must be synchronized by an outer user code.
 *  <p>
 *  Closing the returned streams (both input and output for the moment)
 *  will always have the effect of also closing the transport.
 *
 */
public interface CpTransport {

    /**
     * Defines the name of the JAVA system property which should be used 
     * in case of attempt to transparently pass the connection 
     * through a local port.
     */
    static final String PROPERTY_JCP_TCP_TUNNEL_PORT = "com.ericsson.jcp_tcp_tunnel_port";
    
    /**
     * Returns the input stream opened on this transport.
     * @return the input stream opened on this transport.
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    InputStream getInputStream() throws CpException, IOException;

    /**
     * Returns the output stream opened on this transport.
     * @return the output stream opened on this transport.
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    OutputStream getOutputStream() throws CpException, IOException;

    /**
     * Returns current transport timeout in milliseconds.
     * @return current transport timeout in milliseconds.
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    int getTimeout() throws CpException, IOException;

    /**
     * Sets the specified timeout in milliseconds.
     * @param timeout the specified timeout, in milliseconds.
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    void setTimeout(int timeout) throws CpException, IOException;

    /**
     * Tests whether the transport is opened (active).
     * @return <code>true</code> if the transport is
     * open (active), <code>false</code> otherwise.
     * @throws CpException in case of an internal transport error.
     */
    boolean isOpen() throws CpException;

    /**
     * Opens this transport. When a transport is being opened, 
     * this may lead to underlying processing actions
     * (e.g., determining if needed hardware is available, 
     * initializing the connection).
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    void open() throws CpException, IOException;

    /**
     * Closes the transport. 
     * If the transport is already closed then invoking this method has no effect.
     * @throws CpException in case of an internal transport error.
     * @throws IOException in case of an input/output error.
     */
    void close() throws CpException, IOException;
}
