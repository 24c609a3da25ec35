/*
 * Holds a host name and port number as a CpAddress, and compares and hashes by both values.
 * Setters inside this package can change either value after construction.
 */
package ericsson.ein.ss7.commonparts;

public class CpTcpAddress extends CpAddress {

    private String m_host = null;
    private int m_port = 0;

    public CpTcpAddress(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public boolean equals(Object object) {
        if (!(object instanceof CpTcpAddress))
            return false;

        CpTcpAddress ta = (CpTcpAddress) object;
        // Equal only when both host strings match and the ports are identical; any other type,
        // including null, is unequal.
        return m_host.equals(ta.m_host) && (m_port == ta.m_port);
    }

    public int hashCode() {
        int result = 17;
        // Example: 17 + 37 * hostHash, then plus port, so equal addresses give equal hashes.
        result = result + 37 * m_host.hashCode();
        result = result + m_port;
        return result;
    }

    public String toString() {
        return "CpTcpAddress [" + "host=" + m_host + ", port=" + m_port + "]";
    }

    /**
     * Sets host.
     * 
     * @param host
     */
    void setHost(String host) {
        m_host = host;
    }

    /**
     * Sets port.
     * 
     * @param port
     */
    void setPort(int port) {
        m_port = port;
    }

}
