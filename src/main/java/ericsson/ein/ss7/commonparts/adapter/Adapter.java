package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpConfiguration;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageImpl;
import ericsson.ein.ss7.commonparts.CpMessageListener;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpMessageUser;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.TooManyListenersException;

/**
 * <p>
 * Adapter provides an interface between a user application and a peer with the
 * ability to send CP messages to and receive CP messages from this peer. A
 * CP message is a message sent between two peer Adapter objects in the SS7
 * structure.
 * </p> 
 * 
 * <p>
 * Adapter provides a number of methods to send messages to the peer and
 * reports errors from the Java Commonparts to an AdapterEventListener.
 * </p> 
 * 
 * <p>
 * Adapter uses an AdapterMessageBox to wait for a reply with an expected
 * primitive, which makes synchronous sending possible. A synchronization
 * object guards the initialization of the Java Commonparts objects.
 * </p> 
 * 
 * <p>
 * Adapter also contains an inner class called AdapterCpMessageListener, an
 * implementation of the CpMessageListener interface, which receives the CP
 * messages and CP exceptions from the provider.
 * </p> 
 * 
 * <p>
 * Adapter is an abstract class. The following methods must be implemented:
 * <ul>
 * <li>bind(): this enables the stack layers to establish a connection</li> 
 * <li>processAsynchMsg(CpMessage): this handles a CP message that was not the expected reply</li> 
 * <li>unbind(): this disconnects the stack layers, preventing them from exchanging messages</li>
 * </ul>
 * </p> 
 * 
 */
public abstract class Adapter implements Serializable {

    /** System property naming the Java Commonparts directory. */
    public static final String PROPERTY_JCP_DIR = "ericsson.ein.ss7.commonparts.adapter.PROPERTY_JCP_DIR";

    /** System property naming the Java Commonparts message buffer size. */
    public static final String PROPERTY_JCP_MSGBUF = "ericsson.ein.ss7.commonparts.adapter.PROPERTY_JCP_MSGBUF";

    /** System property name for the timeout. */
    public static final String PROPERTY_TIMEOUT = "ericsson.ein.ss7.commonparts.adapter.PROPERTY_TIMEOUT";

    /** Default Java Commonparts directory. */
    public static final String DEFAULT_JCP_DIR = ".";

    /** Default Java Commonparts message buffer size. */
    public static final int DEFAULT_JCP_MSGBUF = 5000;
    
    /**
     * The m_messageBox property contains the AdapterMessageBox object. 
     * 
     */
    private transient AdapterMessageBox m_messageBox;

    /**
     * The m_cpMessageProvider property contains the CpMessageProvider object. 
     * 
     */
    private transient CpMessageProvider m_cpMessageProvider;

    /**
     * The m_factory property contains the CommonPartsFactory object. 
     * 
     */
    private transient CommonPartsFactory m_factory;
    
    /**
     * The m_cpMessageOut property contains a CpMessage object. 
     * 
     */
    private transient CpMessage m_cpMessageOut;

    /**
     * The m_isJcpConnected property contains a boolean value that is set to
     * <code>true</code> when the users have been connected through the Java
     * Commonparts message provider.
     * 
     */
    private transient boolean m_isJcpConnected;

    /**
     * The m_isAdapterBound property contains a boolean value that is set to
     * <code>true</code> if the Adapter object binds to the appropriate peer
     * or stack layer.
     * 
     */
    private transient boolean m_isAdapterBound;

    /**
     * The m_isJcpInit property contains a boolean value that is set to
     * <code>true</code> if the JCP objects have been initialized.
     * 
     */
    private transient boolean m_isJcpInit;

    /**
     * The m_initJcpSynchObj property contains an Object object that ensures the
     * synchronization of Java Commonparts properties.
     * 
     */
    private transient Object m_initJcpSynchObj;

    /**
     * The m_eventListener property contains an AdapterEventListener object.
     * 
     */
    private transient AdapterEventListener m_eventListener;

    /**
     * The m_adapterCpMessageListener property contains an
     * AdapterCpMessageListener object.
     * 
     */
    private transient AdapterCpMessageListener m_adapterCpMessageListener;

    /**
     * The m_lastSentPrimitive property contains the last sent primitive value
     * or 0 if no primitives have been sent.
     * 
     */
    private transient int m_lastSentPrimitive;

    /**
     * The m_sendAsynchError property contains a CpMessage object.
     * 
     */
    private transient CpMessage m_sendAsynchError;

    /**
     * The Adapter() constructor creates a communication interface object
     * between the calling application layer and the peer with the ability to
     * send CP messages to and receive CP messages from this peer.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     * 
     * @see Adapter(int id) 
     * @see Adapter(CpMessageUser thisUser) 
     * 
     */
    public Adapter() throws AdapterException {
        // Passes a null user, so setUser or setUserId must be called before connectTo; connect
        // rejects an Adapter without a user.
        this((CpMessageUser) null);
    }

    /**
     * The Adapter(int id) constructor creates a communication interface object
     * for the user with the given id, read from the Java Commonparts
     * configuration.
     * 
     * @param id the id of the user. 
     *              
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *                      
     * @see Adapter()
     * @see Adapter(CpMessageUser thisUser)
     * 
     */
    public Adapter(int id) throws AdapterException {
        // The message box and lock object are built first. getUser reads the configuration and
        // throws ERR_MMA__JCP_USER_NOT_FOUND for an unknown id, which fails the constructor.
        initAdapter();
        m_thisUser = getUser(id);
    }

    /**
     * The Adapter(CpMessageUser thisUser) constructor creates a communication
     * interface object for the given user.
     * 
     * @param thisUser
     *            an object of the CpMessageUser class that this Adapter acts
     *            as, may be <code>null</code>.
     *            
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *                      
     * @see Adapter()
     * @see Adapter(int id)
     * 
     */
    public Adapter(CpMessageUser thisUser) throws AdapterException {
        initAdapter();
        m_thisUser = thisUser;
    }

    /**
     * The finalize() method is invoked by the garbage collector before an
     * object is being collected, and ensures that the object is disconnected
     * from the peer.
     * 
     * @exception Throwable
     *                the superclass throwable of all errors and exceptions in
     *                the Java language.
     * 
     */
    @Override
    protected void finalize() throws Throwable {
        // isConnected needs both the user connection and the bind, so an Adapter with only one of
        // them set is not disconnected here.
        if (isConnected()) {
            disconnect();
        }
        super.finalize();
    }

    /**
     * The readObject(ObjectInputStream in) method reads the Serializable
     * fields and initializes the transient data.
     * 
     * @exception IOException
     *                a general class of exceptions produced by failed or
     *                interrupted I/O operations.
     * 
     * @exception ClassNotFoundException
     *                thrown when the class of a serialized object cannot be
     *                found.
     * 
     * @param in
     *            the stream to read from.
     *            
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The transient fields are not in the stream and come back at their defaults: null
        // references and false flags. initAdapter must rebuild the message box and lock object
        // before any send or initJcp can run.
        in.defaultReadObject();

        try {
            // A failure is only logged, so deserialization still completes and returns an
            // unconnected Adapter.
            initAdapter();
        } catch (AdapterException e) {
            log(e);
        }
    }

    /**
     * The bind() method starts a bind to the peer to inform it that the local
     * layer is ready to send and receive messages.
     * <p>
     * If the bind() method executes without any errors, the 
     * <code>isAdapterBound</code> flag of the Adapter object is set to
     * <code>true</code>.
     * </p>
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     */
    protected abstract void bind() throws AdapterException;

    /**
     * The processAsynchMsg(CpMessage cpMessage) method handles a CpMessage
     * from the peer that is not the expected reply of a synchronous send.
     * 
     * @param cpMessage
     *            an object of the CpMessage type.
     * 
     */
    protected abstract void processAsynchMsg(CpMessage cpMessage) throws Exception;

    /**
     * The unbind() method commands the Adapter to inform the peer that it is no
     * longer available for sending and receiving messages.
     * <p>
     * After the unbind() method, the <code>isAdapterBound</code> flag of the
     * Adapter object is set to <code>false</code>.
     * </p>
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     * 
     */
    protected abstract void unbind() throws AdapterException;

    /**
     * The addAdapterEventListener(AdapterEventListener listener) method adds
     * the AdapterEventListener to the Adapter. Only one listener can be added.
     * 
     * @param listener
     *      an object of the AdapterEventListener type.
     * 
     * @throws TooManyListenersException
     *      an exception that is thrown if an AdapterEventListener has already
     *      been added.
     * 
     * @see removeAdapterEventListener(AdapterEventListener listener)
     * 
     */
    public synchronized void addAdapterEventListener(AdapterEventListener listener) throws TooManyListenersException {
        // Only one listener is allowed, and adding the same object again also throws. Adding null
        // while none is set is accepted and leaves the Adapter without a listener.
        if (m_eventListener != null) {
            throw new TooManyListenersException();
        }

        m_eventListener = listener;
    }

    /**
     * The close() method closes the JCP provider and resets the connection
     * flags.
     * <p>
     * After the close() method, <code>isConnected()</code> returns
     * <code>false</code>.
     * </p>
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see connectTo(CpMessageUser peerUser) 
     * 
     */
    public synchronized void close() throws AdapterException {
        // Unlike disconnect, this sends no unbind and no disconnectUsers. The provider is closed
        // and dropped, even one given through setCpMessageProvider, so the next initJcp creates a
        // new one from the system properties.
        if (m_cpMessageProvider != null) {
            m_cpMessageProvider.close();
            m_cpMessageProvider = null;
        }

        // Clearing m_isJcpInit makes the next initJcp rebuild the send buffer and register the
        // message listener again.
        m_isJcpConnected = false;
        m_isAdapterBound = false;
        m_isJcpInit = false;
    }

    /**
     * The connectTo(CpMessageUser peerUser) method connects to the peer user
     * and binds to the peer.
     * <p>
     * If the connectTo(CpMessageUser peerUser) method executes without any
     * errors, <code>isConnected()</code> returns <code>true</code>.
     * </p>
     * 
     * @param peerUser
     *            an object of the CpMessageUser type.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see connect() 
     * @see bind() 
     * 
     */
    public synchronized void connectTo(CpMessageUser peerUser) throws AdapterException {
        // A null peer is rejected here, before m_peerUser is overwritten.
        if (peerUser == null) {
            String error = "No user object specified.";

            throw new AdapterException(error, AdapterException.ERR_MMA__PARAMETER);
        }

        // The peer is stored before connecting and stays set if connect fails.
        m_peerUser = peerUser;
        connect();
    }

    /**
     * The disconnect() method unbinds from the peer and disconnects the peer
     * users.
     * <p>
     * If the disconnect() method executes without any errors,
     * <code>isConnected()</code> returns <code>false</code>.
     * </p>
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see unbind() 
     * 
     */
    public synchronized void disconnect() throws AdapterException {
        // With no provider there is nothing to unbind or disconnect, so only the flags are
        // cleared.
        if (m_cpMessageProvider == null) {
            m_isJcpConnected = false;
            m_isJcpInit = false;
            m_isAdapterBound = false;
            return;
        }

        // Order matters. unbind runs while m_isJcpConnected is still true, because a subclass
        // unbind that sends goes through sendAsynch, which requires that flag. If unbind throws,
        // both flags stay set and the users stay connected.
        if (m_isAdapterBound == true) {
            unbind();
            m_isAdapterBound = false;
        }

        if (m_isJcpConnected == true) {
            try {
                // unInitJcp runs only after disconnectUsers succeeds. On failure the message
                // listener stays registered and m_isJcpConnected stays true.
                m_cpMessageProvider.disconnectUsers(m_thisUser, m_peerUser);
                m_isJcpConnected = false;
                unInitJcp();
            } catch (CpException e) {
                String error = "Unable to disconnect from the peer.";

                throw new AdapterException(error, AdapterException.ERR_MMA_DISCONNECT__CP, e);
            }
        }
    }

    /**
     * The getCpMessageProvider() method provides access to the
     * CpMessageProvider that the Adapter is using in order to connect to the
     * peer.
     * 
     * @return the CpMessageProvider, or <code>null</code> if none is set.
     * 
     */
    public synchronized CpMessageProvider getCpMessageProvider() {
        return m_cpMessageProvider;
    }

    /**
     * The getTimeout() method returns the maximum time for the message box to
     * wait for a reply from the peer.
     * 
     * @return the current maximum time in milliseconds to wait for a response
     *         from the peer.
     *         
     * @see m_timeout 
     * 
     */

    public synchronized long getTimeout() {
        // Defaults to 15000 ms.
        return m_timeout;
    }

    /**
     * The getUser() method returns the user this Adapter acts as.
     * 
     * @return the CpMessageUser of the Adapter object, or <code>null</code>
     *         if none is set.
     *         
     */
    public synchronized CpMessageUser getUser() {
        return m_thisUser;
    }

    /**
     * The getUserId() method retrieves the identity of the user.
     * 
     * @return the user identifier, or -1 if no user has been specified.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see setUserId(int id) 
     * 
     */
    public synchronized int getUserId() throws AdapterException {
        if (m_thisUser != null) {
            return m_thisUser.getUserId();
        }
        return -1;
    }

    /**
     * The isConnected() method checks for a connection with the peer. It checks
     * the settings made by the connect() method.
     * @return true if the Adapter is bound to the peer and the user
     *         connections have been established.
     */
    public boolean isConnected() {
        // Not synchronized. The provider callback clears both flags without holding the Adapter
        // monitor.
        return (m_isJcpConnected && m_isAdapterBound);
    }

    /**
     * The log(Object o) method redirects the log information to the Java
     * Commonparts log file. If the provider has not been initiated it is done
     * through this method.
     * 
     * @param o
     *            an object that is being logged.
     *            
     * @see initJcp() 
     * @see log(Object o, String text) 
     * 
     */
    public void log(Object o) {
        try {
            // Logging can create the provider as a side effect, even on an Adapter that never
            // connects.
            if (m_cpMessageProvider == null) {
                initJcp();
            }
            m_cpMessageProvider.logInformation(o);
        } catch (Throwable t) {
            // Every failure, including a failed provider creation, goes to the ErrorHandler, so
            // log never throws.
            ErrorHandler.getInstance().reportError(t);
        }
    }

    /**
     * The log(Object o, String text) extended method redirects the log
     * information and includes the class name to the Java Commonparts log file.
     * 
     * @param o
     *            an object whose class name is being logged.
     * @param text
     *            the text that is being logged.
     * 
     * @see log(Object o) 
     * 
     */
    public void log(Object o, String text) {
        // o must not be null. Only its class name is logged, not the object itself.
        String className = o.getClass().getName();
        log(className + ": " + text);
    }

    /**
     * The removeAdapterEventListener(AdapterEventListener el) method removes
     * the AdapterEventListener from the Adapter.
     * 
     * @param el
     *      an object of the AdapterEventListener type.
     * 
     * @throws AdapterException
     *      if the given listener has not been added.
     * 
     * @see addAdapterEventListener(AdapterEventListener listener) 
     * 
     */
    public synchronized void removeAdapterEventListener(AdapterEventListener el)
            throws AdapterException {
        // Compared by identity. Removing null succeeds when no listener is set.
        if (m_eventListener == el)
            m_eventListener = null;
        else {
            String error = "Cannot remove listener that has not been added.";

            throw new AdapterException(error, AdapterException.ERR_MMA__EVENTLISTENER_NOT_ADDED);
        }
    }

    /**
     * The setCpMessageProvider(CpMessageProvider cpMessageProvider) method sets
     * a Java Commonparts message provider to the Adapter, giving the Adapter
     * the capability to connect to the peer on the stack layer. This setting
     * can only be done if the Adapter is not connected to the peer.
     * 
     * @param cpMessageProvider
     *            an object of the CpMessageProvider type.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see getCpMessageProvider() 
     * 
     */
    public synchronized void setCpMessageProvider(CpMessageProvider cpMessageProvider)
            throws AdapterException {
        if (isConnected()) {
            String error = "Not possible to set provider when connected.";

            throw new AdapterException(error, AdapterException.ERR_MMA__OPER_DENIED);
        }

        // Removes the message listener from the current provider before it is replaced. The old
        // provider is not closed, and the next initJcp registers with the new one.
        if (m_isJcpInit) {
            unInitJcp();
        }
        m_cpMessageProvider = cpMessageProvider;
    }

    /**
     * The setTimeout(long timeout) method sets the maximum time for the
     * message box to wait for the peer to respond.
     * 
     * @param timeout
     *            the maximum time in milliseconds to wait for a response
     *            from the peer. The value must not be negative.
     * 
     * @throws AdapterException
     *             if the value is negative.
     *             
     * @see getTimeout() 
     * @see m_timeout 
     * 
     */
    public synchronized void setTimeout(long timeout) throws AdapterException {
        // Zero is accepted. Its meaning is left to AdapterMessageBox.waitForMessage.
        if (timeout < 0L) {
            throw new AdapterException("The time out value must be positive.",
                    AdapterException.ERR_MMA_SET_TIMER__ZERO);
        }

        m_timeout = timeout;
    }

    /**
     * The setUser(CpMessageUser user) method sets the user this Adapter acts
     * as. It can only be done when not connected.
     * 
     * @param user
     *            an object of the CpMessageUser object.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see getUser() 
     * 
     */
    public synchronized void setUser(CpMessageUser user) throws AdapterException {
        if (isConnected()) {
            String error = "Not possible to set when connected.";

            throw new AdapterException(error, AdapterException.ERR_MMA__OPER_DENIED);
        }

        m_thisUser = user;
    }

    /**
     * The setUserId(int id) method sets the user this Adapter acts as, looked
     * up by id in the configuration. It can only be done when not connected.
     * 
     * @param id
     *            the user id.
     *            
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     *             
     * @see getUserId() 
     * 
     */
    public synchronized void setUserId(int id) throws AdapterException {
        if (isConnected()) {
            String error = "Not possible to set when connected.";

            throw new AdapterException(error, AdapterException.ERR_MMA__OPER_DENIED);
        }

        m_thisUser = this.getUser(id);
    }

    /**
     * The bytes2String(byte [] buf) method converts the whole buffer to a
     * String, leaving out the last byte, the <code>null</code> terminator.
     * 
     * @param buf
     *            the input byte array to be converted.
     * 
     * @return the String representation of what is left of the byte value.
     * 
     */
    public String bytes2String(byte[] buf) {
        // buf must hold at least one byte, because the last byte is always dropped. For example,
        // {'a','b','c',0} gives "abc".
        return bytes2String(buf, 0, buf.length);
    }

    /**
     * The bytes2String(byte [] buf, int offset, int length) method converts
     * the bytes from offset to a String, leaving out the last byte, the
     * <code>null</code> terminator.
     * 
     * @param buf
     *            the input byte array to be converted.
     * @param offset
     *            the position to start at.
     * @param length
     *            the byte length including the terminating byte.
     * 
     * @return the String representation of what is left of the value.
     * 
     */

    public String bytes2String(byte[] buf, int offset, int length) {
        String s = null;

        try {
            // length - 1 drops the last byte whatever its value; it is not checked to be zero. For
            // example, offset 2 and length 4 read buf[2] to buf[4].
            s = new String(buf, offset, length - 1, "ASCII");
        } catch (UnsupportedEncodingException e) {
            // If this happens, try the default charset encoding
            // If this fails, we have some exotic JVM
            s = new String(buf, offset, length - 1);
            log(
                    getClass().getName() + ": in getBytes, ASCII" + " encodeing not"
                            + " supported, using default encoding, exception text: " + e.getMessage());
        } catch (RuntimeException e) {
            s = new String(buf, offset, length - 1);
        }

        return s;
    }

    /**
     * The clearSendAsynchError() method clears the CpMessage associated with
     * failed sending of asynchronous messages to the peer.
     * 
     * @return the previous send error message, or <code>null</code> if there
     *         was none.
     * 
     */
    public CpMessage clearSendAsynchError() {
        // Read and clear are not atomic and not synchronized with notifyErrorMessage.
        CpMessage result = m_sendAsynchError;
        m_sendAsynchError = null;
        return result;
    }

    /**
     * The getBytes() method converts the String to ASCII bytes, using the
     * default encoding if ASCII is not supported.
     * 
     * @param s
     *            the original String.
     *            
     * @return a new array of bytes.
     * 
     */
    public static byte[] getBytes(String s) {
        byte[] b = null;

        try {
            // Characters outside ASCII come out as '?' bytes, one byte per char, so the byte count
            // equals s.length().
            b = s.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            // If this happens, try the default charset encoding
            // If this fails, we have some exotic JVM
            b = s.getBytes();
        }

        return b;
    }

    /**
     * The getMessageBox() method enables any subclass to access the message box
     * in the Adapter.
     * 
     * @return the message box of the Adapter.
     *         
     */

    public AdapterMessageBox getMessageBox() {
        return m_messageBox;
    }

    /** 
     * The getSendBuffer() method returns the data buffer of the outgoing
     * message, which avoids useless memory copying when sending.
     * 
     * @return the buffer for sending the CP message to the peer.
     * 
     * @throws AdapterException 
     *      an error occurred inside the Adapter object or other objects called, 
     *      within the area of the Adapter object.
     */
    public byte[] getSendBuffer() throws AdapterException {

        // Calling this before connect creates the provider and send buffer. The returned array
        // belongs to m_cpMessageOut, and sendAsynch recognises it by identity and sends it without
        // a copy.
        initJcp(); // make sure JCP objects are there and initialized
        return ((CpMessageImpl) m_cpMessageOut).getData();
    }

    /**
     * The notifyErrorMessage(CpMessage errMsg) method passes the error
     * message to the message box and stores it as the send error.
     * 
     * @param errMsg
     *            the CP error message. It is either an outgoing or
     *            incoming message that causes the problem.
     *            
     * @see notifyErrorMessageDelayed(CpMessage errMsg) 
     * 
     */
    public void notifyErrorMessage(CpMessage errMsg) {
        // The box is notified first so a blocked send wakes up. The stored message stays until
        // clearSendAsynchError or the next sendAsynch clears it.
        getMessageBox().notifyErrorMessage(errMsg);
        // for send errors also updating sendAsynchError
        m_sendAsynchError = errMsg;
    }

    /**
     * The notifyErrorMessageDelayed(CpMessage errMsg) method passes the error
     * message to the message box as a delayed error and stores it as the send
     * error.
     * 
     * @param errMsg
     *            the CP error message. It is either an outgoing or
     *            incoming message that causes the problem.
     *            
     * @see notifyErrorMessage(CpMessage errMsg) 
     * 
     */
    public void notifyErrorMessageDelayed(CpMessage errMsg) {
        getMessageBox().notifyErrorMessageDelayed(errMsg);
        // for send errors also updating sendAsynchError
        m_sendAsynchError = errMsg;
    }

    /**
     * The reportError(Object o) method logs the error and notifies the
     * listener in the application that an error has occurred.
     * 
     * @param o
     *            the error that has occurred.
     *            
     */
    public void reportError(Object o) {
        // Every report is logged, and the listener always receives an AdapterException: the
        // original one, a wrapped Exception, or one built from o.toString(). o must not be null.
        log(o);
        if (o instanceof AdapterException) {
            fireAdapterException((AdapterException) o);
        } else if (o instanceof Exception)
            fireAdapterException(new AdapterException("Adapter " + "internal thread error.",
                    AdapterException.ERR_MMA__THREAD, (Exception) o));
        else
            // Not an exception, e.g. a Throwable or a text
            fireAdapterException(new AdapterException("Adapter "
                    + "internal thread error. " + o.toString(), AdapterException.ERR_MMA__THREAD));

        ErrorHandler.getInstance().reportError(o);
    }

    /**
     * The reportEventListenerError(Object o) method reports the error from the
     * event listener for logging.
     * 
     * @param o
     * the error from the event listener.
     * 
     * @see reportError(Object o) 
     * 
     */
    public void reportEventListenerError(Object o) {
        // Does not go to the listener. This keeps a failing listener from re-entering
        // fireAdapterException and looping.
        log(o);
        ErrorHandler.getInstance().reportError(o);
    }

    /**
     * The send(byte[] data, int length, int sendPrimitive, int
     * returnPrimitive) method sends a message and waits for a reply.
     * 
     * @param data
     *            the byte buffer that is supposed to be sent to the peer.
     * @param length
     *            represents the actual length of the data.
     * @param sendPrimitive
     *            an integer constant representing the primitive sent to the
     *            peer.
     * @param returnPrimitive
     *            an integer constant representing the expected primitive from
     *            the peer.
     * 
     * @return the response received from the peer.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     * @see sendAsynch(byte[] data, int length, int primitive) 
     * 
     */

    public synchronized CpMessage send(byte[] data, int length, int sendPrimitive,
            int returnPrimitive) 
        throws AdapterException {
        // The box is cleared and the expected primitive set before sending, so a fast reply is
        // caught and an old one is not returned.
        m_messageBox.clearMessageBox();
        m_messageBox.setExpectedPrimitive(returnPrimitive);
        try {
            sendAsynch(data, length, sendPrimitive);
            return m_messageBox.waitForMessage(m_timeout);
        } finally {
            // Runs on timeout and on send failure too. With -1 expected, late replies go to
            // processAsynchMsg instead of the box.
            m_messageBox.setExpectedPrimitive(-1); // later confirms are asynchronous
        }
    }

    /**
     * The sendAndCollect(byte[] data, int length, int sendPrimitive, int
     * returnPrimitive, MessageCollector collector) method sends a message and
     * collects the replies until the collector expects no more.
     * 
     * @param data
     *            a byte buffer that is supposed to be sent to the peer.
     * @param length
     *            represents actual length of the data.
     * @param sendPrimitive
     *            the primitive of the message to be sent to the peer.
     * @param returnPrimitive
     *            the expected primitive of the next message from the peer.
     * @param collector
     *            an object of the MessageCollector type.
     * 
     * @return the collector holding the responses from the peer.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     * @see sendAsynch(byte[] data, int length, int primitive) 
     * 
     */

    public synchronized MessageCollector sendAndCollect(byte[] data, int length, 
            int sendPrimitive, int returnPrimitive, MessageCollector collector)
            throws AdapterException {
        // Same set-up as send: the box is cleared and the expected primitive set before sending.
        m_messageBox.clearMessageBox();
        m_messageBox.setExpectedPrimitive(returnPrimitive);
        try {
        sendAsynch(data, length, sendPrimitive);
        CpMessage cpMessage = null;

        // Runs at least once. The expected primitive is set only once, so every collected reply
        // must carry returnPrimitive. Each wait may use the full timeout, so the total time is up
        // to one timeout per message.
        do {
            cpMessage = this.getMessageBox().waitForMessage(this.getTimeout());
            collector.collectMessage(cpMessage);
        }
        while (collector.isMoreMessages());

        return collector;
        } finally {
            m_messageBox.setExpectedPrimitive(-1); // later confirms are asynchronous
        }
    }

    /**
     * The sendAsynch(byte[] data, int length, int primitive) method enables a
     * non-blocking sending of a message to the peer.
     * 
     * @param data
     *            a byte buffer that is supposed to be sent to the peer.
     * @param length
     *            represents the actual length of the data.
     * @param primitive
     *            an integer constant representing the primitive sent to the
     *            peer.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     * @see send(byte[] data, int length, int sendPrimitive, int
     * returnPrimitive) 
     * 
     */

    public synchronized void sendAsynch(byte[] data, int length, int primitive)
            throws AdapterException {
        // Only the user connection is checked, not the bind. This lets a subclass bind send before
        // m_isAdapterBound is set.
        if (m_isJcpConnected == false) {
            String error = "Must be connected first.";

            throw new AdapterException(error, AdapterException.ERR_MMA__NOT_CONNECTED);
        }

        // Clear sendAsynchError message before sending something new

        clearSendAsynchError();

        // If I do send with the buf as returned from getSendBuffer
        // no new buffer is created, otherwise I need a new
        // CpMessage object
        CpMessage theCpMessageToFill;

        // Identity check. Only the exact array from getSendBuffer is sent without a new message;
        // any other array is attached to a fresh size-0 message with setData.
        if (data != ((CpMessageImpl) m_cpMessageOut).getData()) {
            try {
                theCpMessageToFill = m_factory.createCpMessage(0);
            } catch (CpException e) {
                String error = "Unable to create CpMessage.";

                throw new AdapterException(error, AdapterException.ERR_CP, e);
            }

            theCpMessageToFill.setData(data);
        } else
            theCpMessageToFill = m_cpMessageOut;

        // connect checked both users for null before it set m_isJcpConnected.
        theCpMessageToFill.setSender(m_thisUser.getUserId());
        theCpMessageToFill.setReceiver(m_peerUser.getUserId());
        theCpMessageToFill.setPrimitive(primitive);
        // length, not data.length, sets the size, so only the front part of a larger buffer is
        // sent.
        theCpMessageToFill.setSize(length);

        try {
            m_cpMessageProvider.sendMessage(theCpMessageToFill);
        } catch (CpException e) {
            String error = "JCP error, unable to send to peer.";

            throw new AdapterException(error, AdapterException.ERR_CP, e);
        }

        // Recorded only after the provider accepted the message.
        m_lastSentPrimitive = primitive;
    }

    /**
     * The setBytes(byte[] dst, int offset, byte[] src) method copies the
     * source bytes into the destination array at the given offset.
     * 
     * @param dst
     *            the destination array.
     * @param offset
     *            the position to copy to.
     * @param src
     *            the bytes to be copied.
     * 
     * @return the offset just after the copied bytes.
     * 
     * @throws AdapterException
     *             if the copying fails.
     *             
     * @see setString(byte[] dst, int offset, String s) 
     * @see arraycopy(Object src, int srcPos, Object dest, int destPos, int
     * length) 
     * 
     */
    public static int setBytes(byte[] dst, int offset, byte[] src) throws AdapterException {
        try {
            // Any failure, such as a null array or an out-of-range offset, becomes
            // ERR_MMA__PARAMETER. For example, offset 3 with a 4-byte source returns 7.
            System.arraycopy(src, 0, dst, offset, src.length);
            return offset + src.length;
        } catch (Exception e) {
            throw new AdapterException("Parameter error.", AdapterException.ERR_MMA__PARAMETER, e);
        }
    }

    /**
     * The setString(byte[] dst, int offset, String s) method writes the
     * string into the buffer at the offset: one length byte (string length
     * plus one), the ASCII bytes of the string and a terminating zero byte.

     * @param dst
     *            the destination array.
     * @param offset
     *            the position to write to.
     * @param s
     *            the string to be written.
     * 
     * @return the offset just after the written bytes.
     * 
     * @throws AdapterException
     *             if the copying fails.
     *             
     * @see setBytes(byte[] dst, int offset, byte[] src) 
     * 
     */

    public static int setString(byte[] dst, int offset, String s)
            throws AdapterException {
        // '\0' termination is added to the string
        int ss = s.length() + 1;
        // Layout: writing "ab" at offset 0 gives dst[0] = 3, then 'a', 'b', 0, and returns 4. dst
        // needs s.length() + 2 free bytes from offset.
        byte[] sArr = getBytes(s);
        dst[offset++] = Tools.getLoByteOf2(ss);
        offset = setBytes(dst, offset, sArr);
        dst[offset++] = 0;
        return offset;
    }

    /**
     * The fireAdapterException(AdapterException e) method informs the listener 
     * in the application that an error has occurred.
     * 
     * @param e
     *            the exception that has occurred.
     * 
     * @see addAdapterEventListener(AdapterEventListener listener) 
     * @see processAdapterException(AdapterException e) 
     * 
     */

    protected void fireAdapterException(AdapterException e) {
        // Without a listener the exception is dropped here. Listener failures go to
        // reportEventListenerError, never back into this method.
        try {
            if (m_eventListener != null) {
                m_eventListener.processAdapterException(e);
            }
        } catch (Throwable t) {
            reportEventListenerError(t);
        }
    }

    /**
     * The fireConfirm(ConfirmEvent ce) method passes the confirmation of a
     * requested operation to the listener in the application.
     * 
     * @param ce
     *            an object of the ConfirmEvent type.
     * 
     * @see addAdapterEventListener(AdapterEventListener listener)
     * @see processConfirm(ConfirmEvent ce)
     * 
     */

    protected void fireConfirm(ConfirmEvent ce) {
        // Without a listener the confirm is not delivered; an ERR_MMA__NOLISTENER is logged
        // instead.
        try {
            if (m_eventListener != null) {
                m_eventListener.processConfirm(ce);
            } else {
                reportEventListenerError(new AdapterException("No "
                        + "AdapterEventListener added.", AdapterException.ERR_MMA__NOLISTENER));
            }
        } catch (Throwable t) {
            reportEventListenerError(t);
        }
    }

    /**
     * The fireIndication(IndicationEvent ie) method passes an indication
     * from the peer to the listener in the application.
     * 
     * @param ie
     *            an object of the IndicationEvent type.
     * 
     * @see addAdapterEventListener(AdapterEventListener listener)
     * @see processIndication(IndicationEvent ie)
     * 
     */

    protected void fireIndication(IndicationEvent ie) {
        // Without a listener the indication is not delivered; an ERR_MMA__NOLISTENER is logged
        // instead.
        try {
            if (m_eventListener != null) {
                m_eventListener.processIndication(ie);
            } else {
                reportEventListenerError(new AdapterException("No "
                        + "AdapterEventListener added.", AdapterException.ERR_MMA__NOLISTENER));
            }
        } catch (Throwable t) {
            reportEventListenerError(t);
        }
    }

    /**
     * The getLastSentPrimitive() method retrieves the last primitive value
     * that has been sent by the Adapter object.
     * 
     * @return the last primitive that has been sent by the Adapter, or 0 if
     *         no message has been sent.
     * 
     * @see m_lastSentPrimitive
     * 
     */
    protected int getLastSentPrimitive() {
        return m_lastSentPrimitive;
    }

    /**
     * The addAdapterCpMessageListener(AdapterCpMessageListener
     * adapterCpMessageListener) method adds the AdapterCpMessageListener to the
     * CpMessageProvider.
     * 
     * @param adapterCpMessageListener
     *            an object of the AdapterCpMessageListener type.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     */
    private void addAdapterCpMessageListener(
            AdapterCpMessageListener adapterCpMessageListener)
            throws AdapterException {
        try {
            m_cpMessageProvider
                    .addCpMessageListener(adapterCpMessageListener);
        } catch (CpException cce) {
            // Any other failure aborts initJcp before m_isJcpInit is set, so the next call tries
            // again.
            if (cce.getSeverity() == ErrorEx.WARNING
                    && cce.getError() == CpConst.MSG_LISTENER_ERR) {
                /* Tolerate error, assume done. */
            } else {
                String error = "When adding CpMessageListener.";

                throw new AdapterException(error,
                        AdapterException.ERR_MMA_CONNECT__CP, cce);
            }
        }
    }

    /**
     * The connect() method is for connecting peer users and binding to the
     * peer.
     * 
     * @throws AdapterException
     *             an error that occurred inside the Adapter object or other
     *             objects called, within the area of the Adapter object.
     * @see CpMessageProvider 
     * 
     */
    private synchronized void connect() throws AdapterException {
        // Both flags are needed, so after a failed bind has been undone by disconnect a new
        // connect is allowed.
        if (isConnected()) {
            String error = "Already connected.";

            throw new AdapterException(error, AdapterException.ERR_MMA_CONNECT__CONNECTED);
        }

        if (m_thisUser == null) {
            String error = "The user for this Adapter has not been specified.";

            throw new AdapterException(error, AdapterException.ERR_MMA_CONNECT__MMA_USER_NOT_SET);
        }

        if (m_peerUser == null) {
            String error = "The peer user to connect to is not set.";

            throw new AdapterException(error, AdapterException.ERR_MMA_CONNECT__PEER_USER_ID);
        }

        try {
            // The message listener is registered before connectUsers, so messages and exceptions
            // that follow the connection reach this Adapter.
            initJcp();

            // Connect
            m_cpMessageProvider.connectUsers(m_thisUser, m_peerUser);
            // Set before bind, because any message bind sends goes through sendAsynch, which
            // checks this flag.
            m_isJcpConnected = true;

        } catch (CpException e) {
            String error = "Unable to establish a connection " + "to the peer.";

            throw new AdapterException(error, AdapterException.ERR_MMA_CONNECT__CP, e);
        } catch (UnknownHostException e) {
            String error = "The host specified to run the peer " + "is unknown.";

            throw new AdapterException(error, AdapterException.ERR_MMA_CONNECT__HOST, e);
        }

        try {
            bind();
            m_isAdapterBound = true;
        } catch (Exception e) {
            // Undo the user connection before reporting the bind failure
            disconnect();
            // An AdapterException from bind is rethrown unchanged. If disconnect itself throws,
            // that exception replaces the bind failure.
            if (e instanceof AdapterException) {
                throw (AdapterException) e;
            }
            String error = "Bind to peer failed.";

            throw new AdapterException(error, AdapterException.ERR_MMA_BIND, e);
        }
    }

    /**
     * The createJcpProvider() method creates the CpMessageProvider, using the
     * directory and message buffer size from the system properties, or the
     * defaults if they are not set.
     * 
     * @return an object of the CpMessageProvider type.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     */
    private CpMessageProvider createJcpProvider() throws AdapterException {
        try {
            // These values repeat the PROPERTY_JCP_* and DEFAULT_JCP_* constants, and both must
            // change together.
            String SP_PROPERTY_JCP_DIR = "ericsson.ein.ss7.commonparts.adapter.PROPERTY_JCP_DIR";
            String SP_PROPERTY_JCP_MSGBUF = "ericsson.ein.ss7.commonparts.adapter.PROPERTY_JCP_MSGBUF";
            String SP_DEFAULT_JCP_DIR = ".";
            int SP_DEFAULT_JCP_MSGBUF = 5000;

            // Check system properties. If not set we use the defaults
            String spJcpDir = SP_DEFAULT_JCP_DIR;
            String spJcpMsgBuf;
            int spJcpMsgBufInt = SP_DEFAULT_JCP_MSGBUF;

            String dir = System.getProperty(SP_PROPERTY_JCP_DIR);
            if (dir != null)
                spJcpDir = dir;

            spJcpMsgBuf = System.getProperty(SP_PROPERTY_JCP_MSGBUF);
            try {
                if (spJcpMsgBuf != null) {
                    // A set but non-numeric value fails provider creation with
                    // ERR_MMA__SYSTEM_PROPERTY; it does not fall back to 5000.
                    spJcpMsgBufInt = Integer.parseInt(spJcpMsgBuf);
                }
            } catch (Exception e) { // Catch all parsing runtime exceptions
                String error = "Error while parsing system property.";

                throw new AdapterException(error, AdapterException.ERR_MMA__SYSTEM_PROPERTY, e);
            }

            // Try to get the CpMessageProviderObject
            return m_factory.createProvider(CpConst.DEFAULT_QUEUE_SIZE, spJcpMsgBufInt, spJcpDir);
        } catch (CpException e) {
            String error = "Unable to init the CpMessageProvider.";

            throw new AdapterException(error, AdapterException.ERR_CP, e);
        }
    }

    /**
     * The initAdapter() method initializes all the transient data in the
     * Adapter class.
     * 
     * @throws AdapterException
     *             an error occurred inside other Adapter class methods.
     *             
     * @see Adapter()
     * 
     */

    private void initAdapter() throws AdapterException {
        // Runs from the constructors and readObject, where the transient fields start at their
        // defaults.
        m_isJcpConnected = false;
        m_isAdapterBound = false;
        m_isJcpConnected = false;
        // initJcp and unInitJcp synchronize on this object, so it must exist before either can
        // run.
        m_initJcpSynchObj = new Object();
        // send and sendAndCollect use the box without a null check, so it is created here rather
        // than at connect.
        m_messageBox = new AdapterMessageBox(this);
    }

    // This method is thread safe. Here we create objects that must be freed in
    // unInitJcp

    /**
     * The initJcp() method initializes the Java Commonparts objects, 
     * synchronized on m_initJcpSynchObj. In addition it enables logging.
     * 
     * @throws AdapterException
     *             an error occurred inside the Adapter object or other objects
     *             called, within the area of the Adapter object.
     *             
     * @see m_initJcpSynchObj
     * 
     */
    private void initJcp() 
            throws AdapterException {
        // Uses its own lock, not the Adapter monitor, because the unsynchronized log method can
        // also trigger initialization.
        synchronized (m_initJcpSynchObj) {
            // Repeated calls do nothing until unInitJcp or close clears the flag.
            if (m_isJcpInit) {
                return;
            }

            try {
                m_factory = CommonPartsFactory.getInstance();

                // A provider set through setCpMessageProvider is kept. Only when none is set is
                // one created from the system properties.
                if (m_cpMessageProvider == null) {
                    m_cpMessageProvider = createJcpProvider();
                }

                // Sized to the provider maximum, so the buffer from getSendBuffer can hold any
                // message the provider accepts.
                m_cpMessageOut = m_factory
                        .createCpMessage(m_cpMessageProvider.getMaxCpMessageSize());
                m_adapterCpMessageListener = new AdapterCpMessageListener();

                addAdapterCpMessageListener(m_adapterCpMessageListener);

                // Set last, so a failure above lets the next call try again. A provider created
                // before the failure stays in m_cpMessageProvider and is reused.
                m_isJcpInit = true;
            } catch (CpException e) {
                String error = "Unable to init JCP";

                throw new AdapterException(error, AdapterException.ERR_CP, e);
            }
        }
    }

    /**
     * The getUser(int id) method uses the Java Commonparts configuration 
     * registry to look up a user.
     * 
     * @param id the id of the user
     * @return An instance of CpMessageUser representing the user with the requested
     *         identity in the configuration file.
     * @throws AdapterException
     *             if the configuration cannot be read or has no such user.
     */

    private CpMessageUser getUser(int id) throws AdapterException  {
        
       try { 
           // The configuration is read anew on every lookup.
           CpConfiguration jcp=new CpConfiguration(); 
           CpMessageUser user = jcp.getRegistry().findUser(id); 
           // A missing user maps to ERR_MMA__JCP_USER_NOT_FOUND, and a read failure maps to
           // ERR_MMA__JCP_CNF_UNREADABLE.
           if (user==null)
               throw new AdapterException("Configuration information for the user "+
           "with id =  "+ id +" is missing in the "+ "configuration file for " + "Java commonparts.",
              AdapterException.ERR_MMA__JCP_USER_NOT_FOUND);
           return user; 
       } catch (CpException e) {
       throw new AdapterException("Unable to read the Java commonparts configuration "+ "file.",
                         AdapterException.ERR_MMA__JCP_CNF_UNREADABLE,e);
       }
}

    /**
     * The unInitJcp() method releases the Java Commonparts objects created
     * by initJcp(). 
     * 
     * @throws AdapterException
     *      an error occurred inside the Adapter object or other objects called,
     *      within the area of the Adapter object.
     */

    private void unInitJcp() throws AdapterException {
        synchronized (m_initJcpSynchObj) {
            if (!m_isJcpInit) {
                return;
            }

            try {
                // The provider is kept and not closed; only close releases it. The next initJcp
                // builds a new send buffer.
                m_cpMessageOut = null;
                m_cpMessageProvider
                        .removeCpMessageListener(m_adapterCpMessageListener);

                // Cleared only after the listener removal succeeds.
                m_isJcpInit = false;
            } catch (CpException e) {
                String error = "Unable to init JCP";

                throw new AdapterException(error, AdapterException.ERR_CP, e);
            }
        }
    }

    /**
     * Callback target that initJcp registers with the provider. It reads and clears the Adapter
     * state directly.
     */
    private class AdapterCpMessageListener implements CpMessageListener {

        /** 
         * The getUserIdent() method retrieves the ID of the user of the
         * Adapter.
         * 
         * @return the user ID, or -1 if no user has been assigned.
         *         
         * @see m_thisUser
         * @see CpMessageUser
         * 
         */
        public int getUserIdent() {
            if (m_thisUser == null) {
                // A String report goes through reportError and reaches the listener as
                // ERR_MMA__THREAD.
                reportError("Callback from Java Commonparts before the Adapter has been assigned a user ID.");
                return -1;
            } else
                return m_thisUser.getUserId();
        }

        /**
         * The processCpException(CpException cpe) method is called when the
         * CpMessageProvider detects an error.
         * 
         * <br><br>If the connection was aborted (error 1011) or closed (error
         * 1300), the Adapter is marked as not connected, the listener is
         * informed and the Adapter disconnects. Any other error is passed to
         * the listener as a JCP exception.
         * 
         * @param cpe an object of the CpException class that reports a specific error.
         * 
         * @see m_isJcpConnected
         * @see m_isAdapterBound
         * @see disconnect
         * 
         */
        public void processCpException(CpException cpe) {
            if (cpe == null) {
                reportError("Parameter to processCpException method was a null reference.");
                return;
            }

            int theJcpError = cpe.getError();
            // Only these two codes change the connection state. Every other code is passed on with
            // the flags untouched.
            if (theJcpError == CpConst.MSG_BROKEN_CONNECTION
                    || theJcpError == CpConst.MSG_CONNECTION_CLOSED) {
                int adapterError = AdapterException.ERR_MMA__CONNECTION_BROKEN;
                if (theJcpError == CpConst.MSG_CONNECTION_CLOSED) {
                    adapterError = AdapterException.ERR_MMA__CONNECTION_CLOSED;
                }
                // The flags are cleared before the listener is told, so isConnected is false
                // inside processAdapterException. The disconnect below then sends no unbind over
                // the lost connection.
                m_isJcpConnected = false;
                m_isAdapterBound = false;

                AdapterException ae = new AdapterException("Connection down.",
                        adapterError, cpe);

                // Inform the real application about the lost connection
                fireAdapterException(ae);
                try {
                    disconnect();
                } catch (AdapterException ae2) {
                    reportError(ae2);
                }
            } else {
                AdapterException ae = new AdapterException("JCP exception.",
                        AdapterException.ERR_CP, cpe);

                fireAdapterException(ae);
            }
        }

        /**
         * The processCpMessage(CpMessage cpMessage) method receives a message
         * from the peer. A message with the expected primitive goes to the
         * message box, any other to processAsynchMsg.
         * 
         * @param cpMessage an object of the CpMessage type.
         * 
         * @see processAsynchMsg(CpMessage cpMessage)
         * @see ErrorHandler
         * 
         */
        public void processCpMessage(CpMessage cpMessage) {
            try {
                if (null == cpMessage) {
                    reportError("Parameter to processCpMessage method was a null reference.");
                    return;
                }

                // Matching is by primitive only. Outside send and sendAndCollect the expected
                // value is -1, so every message goes to processAsynchMsg.
                if (m_messageBox.getExpectedPrimitive() == ((CpMessageImpl) cpMessage)
                        .getPrimitive()) {
                    m_messageBox.notifyExpectedMessage(cpMessage);
                } else {
                    // Exceptions from the subclass are caught below and reported as
                    // ERR_MMA__THREAD, not passed back to the provider.
                    processAsynchMsg(cpMessage);
                }
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    // Class variables

    private static final long serialVersionUID = 1L;

    /**
     * 15000 ms is 15 s. The field is not transient, so it survives serialization.
     */
    private long m_timeout = 15000;

    /**
     * Not transient: it is written with the Adapter and restored by readObject.
     */
    private CpMessageUser m_thisUser;

    private CpMessageUser m_peerUser;

}
