package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;

/**
 * Class to handle creation of server sockets in single-process JCP.
 * The JDK 1.4 bind API is used by reflection, falling back to the
 * older ServerSocket constructor otherwise.
 */
class JcpServerSocket
{
    /**
     * Zero, which the socket API treats as any free port.
     */
    static final int ANY_PORT = 0;

    /**
     * The IPv4 wildcard address.
     */
    static final String ANY_IPv4_ADDRESS = "0.0.0.0";

    private JcpServerSocket()
    {
    }

    /**
     * Tries the ports in array order, and the first successful bind wins. A null or empty array
     * ends in the outer "Cannot create server socket" CpException.
     */
    static ServerSocket createServerSocket(
        String host, int[] ports) throws CpException
    {
        ServerSocket serverSocket = null;
        try
        {
            // The 1.4 API is reached only by reflection, so this class still loads on older JVMs.
            if(Tools.isJVM14Compatible())
            {
                try
                {
                    Class c_serverSocket = Class.forName("java.net.ServerSocket");
                    // Created unbound, so the same socket can try one port after another.
                    serverSocket = (ServerSocket)c_serverSocket.newInstance();

                        // Look up the JDK 1.4 methods to bind sockets
                    Class c_socketAddress =
                        Class.forName("java.net.SocketAddress");
                    Method m_bindSocket = c_serverSocket.getMethod(
                        "bind", new Class[]{c_socketAddress});
                    Method m_isBound = c_serverSocket.getMethod("isBound");

                    Constructor m_internetSocketAddressConstructor =
                        Class.forName("java.net.InetSocketAddress").getConstructor(
                            new Class[]{String.class, Integer.TYPE});

                    boolean serverSocketCreated = false;
                    int portIndex = 0;
                    int portArraySize = ports.length;
                    Object inetSocketAddress = null;

                    while(serverSocketCreated == false)
                    {
                        Integer a_port = new Integer(ports[portIndex]);
                        try
                        {
                            inetSocketAddress = m_internetSocketAddressConstructor.newInstance(
                                new Object[]{host, a_port});
                        
                            m_bindSocket.invoke(
                                serverSocket, new Object[]{inetSocketAddress});

                                // Check if bind was successful.
                            if(((Boolean)m_isBound.invoke(serverSocket)).booleanValue() == true) {
                                serverSocketCreated = true;
                            }
                        }
                        catch(InvocationTargetException ex)
                        {
                            // Only a BindException, meaning the port is taken, moves on to the
                            // next port. Any other failure aborts.
                            if(!(ex.getTargetException() instanceof BindException))
                            {
                                throw new CpException(
                                    "(createServerSocket) " +
                                    "Unexpected exception during" +
                                    " server socket initialization",
                                    ErrorEx.MAJOR,
                                    JcpServerSocket.ANY_PORT,
                                    ex);
                            }
                                // Check if there are more ports left to try
                            if(portIndex != portArraySize -1)
                            {
                                    portIndex++;
                            }
                            else
                            {
                                    // All ports are tried, finish loop
                                break;
                            }
                        }
                    }

                        // Check if a port could not found in allowed range
                    if(serverSocketCreated == false)
                    {
                        // Every port in the array was in use.
                        throw new CpException(
                            "(createServerSocket) There are no available ports in allowed" +
                            " port range " + CpServerManager.getPortRangeAsString(ports),
                            ErrorEx.MAJOR,
                            JcpServerSocket.ANY_PORT,
                            null);
                    }
                }
                catch(Throwable th)
                {
                    // Every failure is reported before the fallback or the rethrow, including the
                    // case of no free port.
                    ErrorHandler.getInstance().reportError(th);
                        // Clean up socket if needed and try old way
                    if(serverSocket != null)
                    {
                        try
                        {
                            // Closes the unbound socket before the fallback creates another;
                            // errors while closing are ignored.
                            serverSocket.close();
                        }
                        catch(Exception e)
                        {
                            
                        }
                    }

                        // Rethrow CpException to outer exception handling
                    if(th instanceof CpException)
                    {
                        // A CpException skips the fallback: port exhaustion and non-bind errors
                        // are not retried the old way. Reflection failures do fall back.
                        throw (CpException)th;
                    }

                        // Otherwise use old varient for creating server socket
                    serverSocket = JcpServerSocket.createOldServerSocket(
                        host, ports);
                }
            }
            else
            {
                    // We are given a Java version < 1.4 so use the old
                    // way of creating sockets
                serverSocket = JcpServerSocket.createOldServerSocket(
                    host, ports);
            }
        }
        catch(Exception ex)
        {
            // Every exception, including the CpExceptions thrown above, is wrapped here, so
            // callers always get this message with the original failure as the cause.
            throw new CpException(
                "(createServerSocket) Cannot create server socket",
                ErrorEx.MAJOR,
                JcpServerSocket.ANY_PORT,
                ex);
        }
        
        return serverSocket;
    }    

        /**
         * Creates a server socket without the JDK 1.4 bind API, trying the
         * given ports in order. The host address is not used; the socket
         * is bound to any local address.
         */
    static ServerSocket createOldServerSocket(
        String host, int[] ports) throws CpException
    {
        ServerSocket serverSocket = null;
        boolean serverSocketCreated = false;
        int portIndex = 0;
        int portArraySize = ports.length;
        while(serverSocketCreated == false)
        {
            // Each attempt uses a backlog of 50 and a null bind address, so the socket listens on
            // all local addresses and host is ignored.
            int a_port = ports[portIndex];
            try
            {
                    // ip address are not supported
                serverSocket = new ServerSocket(a_port, 50, null);

                    // Check if bind was successful.
                if(serverSocket != null)
                {
                    serverSocketCreated = true;
                }
            }
            catch(BindException ex)
            {
                    // Check if there are more ports left to try
                if(portIndex != portArraySize -1)
                {
                        // Only a BindException advances; after the last port the loop ends.
                        portIndex++;
                }
                else
                {
                        // All ports are tried, finish loop
                    break;
                }
            }
            catch (Exception ex)
            {
                    // Unexpected exception during server socket creation
                throw new CpException(
                    "(createOldServerSocket) " +
                    "Unexpected exception during" +
                    " server port initialization",
                    ErrorEx.MAJOR,
                    JcpServerSocket.ANY_PORT,
                    null);
            }
        }

            // Check if a port could not found in allowed range
        if(serverSocketCreated == false)
        {
            // Every port in the array was in use.
            throw new CpException(
                "(createOldServerSocket) There are no available ports in allowed" +
                " port range " + CpServerManager.getPortRangeAsString(ports),
                ErrorEx.MAJOR,
                JcpServerSocket.ANY_PORT,
                null);
        }

        return serverSocket;
    }
}
