package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.transport.CpTransport;

/**
 * The purpose of this interface is just to "union of types".<br>
 * It lets proxy listeners be treated as CpEventListener.
 * Instances must only express that they also process Events.
 * 
 */
public interface ProxyListener extends CpEventListener {

    // to ease reading
    final boolean IS_PROXY_EQUAL_FROM_TRUE = true;
    /**
     * These two constants let calls to addConnection and removeConnection name the
     * isProxyEqualFrom argument instead of passing a bare literal. They hold exactly true and
     * false, so either form can be used.
     */
    final boolean IS_PROXY_EQUAL_FROM_FALSE = false;


    /**
     * Method used for adding user to table.<br>
     * CpMessageUser from the message in case the message send requires answer back.<br>
     * If those two are already in table, nothing is added but managed as success
     * (nothing to add, as booth from and to already known).<br>
     * If none exists exception is thrown, that connection can not be established.<br>
     * If only on exists exception is thrown, which means fatal problem, should
     * not occur.
     * 
     * @param from is opener of the connection
     * @param to is receiver of the connection
     * @param isProxyEqualFrom true if from is registered listener
     * @throws CpException applications problem (see above)
     */
    public abstract void addConnection(final CpMessageUser from, final CpMessageUser to, final boolean isProxyEqualFrom)
            throws CpException;


    /**
     * Method used for removing a set of CpMessageUsers from table.<br>
     * It is supposed to be invoked only in case closePort is send.
     * It is not removed in case of reset or message send,
     * since listener might remove a CpMessageUser which is
     * still part of an open connection (from one side).
     * 
     * @param from is opener of the connection
     * @param to is receiver of the connection
     * @param isProxyEqualFrom true if from is registered listener
     * @throws CpException if does not exist
     */
    public abstract void removeConnection(final CpMessageUser from, final CpMessageUser to, final boolean isProxyEqualFrom)
            throws CpException;


    /**
     * Method used to check if given CpMessageUser is a know created ConnId.
     * 
     * @param test the element to test
     * @return boolean - true if it is connected partner
     */
    public abstract boolean isConnectedTo(final CpMessageUser test);


    /**
     * Method used to check if given CpMessageUser is a know created ConnId<br>
     * This method knows UserId ConnId.OWNER special...
     * 
     * @param test the element to test (CpMessageUser.OWNER)
     * @return boolean - true if it is connected partner
     */
    public abstract boolean isConnectedToOwner(final CpMessageUser test);


    /**
     * Answers questions if used is connected with anyone.
     * 
     * @return true if there are somebody connected
     */
    public abstract boolean isConnected();


    /**
     * Removes all open connections to the specific owner.<br>
     * 
     * @param owner CpPortOwner
     * @throws CpException
     */
    public abstract void cleanConnectionToOwner(final CpPortOwner owner) throws CpException;


    /**
     * Method used for closing the listeners.<br>
     * This should be called when application is unregistered and this method should
     * release all resources and remove all connections created by the listener.<br>
     * can throw CpExcpetion in case connections are not closed properly.
     * 
     * @throws CpException
     */
    public abstract void close() throws CpException;


    /**
     * Used to check if proxy is closed. This is to be called to
     * find out if ProxyListeners must be removed from array.
     * 
     * @return <code>true</code> if it is closed, <code>false</code> otherwise
     */
    public abstract boolean isClosed();


    /**
     * Used to flag that this ProxyListener is of CpEventListener.
     * 
     * @return <code>true</code> for CpEventListener instance, <code>false</code> otherwise
     */
    public abstract boolean isProxyForCpEventListener();

    /**
     * Used to track server transport connection.
     * @param sender
     * @param receiver
     * @param transport
     * @throws CpException if already exist, if it is not from here or to here,
     * hmmm looks like internal error really
     */
    public void addServerConnection(CpMessageUser sender, CpMessageUser receiver, CpTransport transport)
            throws CpException;

    /**
     * Used to remove server transport connection.
     * @param sender
     * @param receiver
     * @throws CpException if not found or not closed. Should be called
     * only to successfully closed ones.
     */
    public void removeServerConnection(CpMessageUser sender, CpMessageUser receiver)
            throws CpException;

}
