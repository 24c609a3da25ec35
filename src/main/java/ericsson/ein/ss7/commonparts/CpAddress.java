/*
 * Abstract serializable base for addresses that carries address type codes and a static-address
 * flag, which starts true until setIsStaticAddress changes it.
 */
package ericsson.ein.ss7.commonparts;

import java.io.Serializable;

public abstract class CpAddress implements Serializable
{
	public static final int ADDR_TYPE_TCP = 1;
	public static final int ADDR_TYPE_UNIX = 8;
	public static final int ADDR_TYPE_TCP_IPV6 = 64;

	private static final long serialVersionUID = -941319230725525482L;

	/**
	 * Package-private, so only subclasses in this package can call it.
	 */
	CpAddress() {
	}

	public void setIsStaticAddress(boolean isStatic) {
		m_isStaticAddress = isStatic;
	}

	public boolean isStaticAddress() {
		return m_isStaticAddress;
	}

	private boolean m_isStaticAddress = true;
}
