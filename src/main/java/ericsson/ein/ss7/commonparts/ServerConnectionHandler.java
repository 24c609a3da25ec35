/*
 * Runs the connection handshake for one accepted client socket on its own daemon thread. It reads
 * a PRIVATE_CON_REQ, asks the server manager for the target provider, builds the remote and local
 * users, registers the connection with that provider and answers with a PRIVATE_CON_CONF carrying
 * the provider's status. The streams must be opened before handshake, because the request is read
 * from m_dis and the reply is written to m_dos. If any exception escapes, it is reported as a
 * warning and the socket is closed. After a normal return, the socket stays open inside the
 * CpTcpServerTransport, and this thread only drops its references.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.event.PrivateConConf;
import ericsson.ein.ss7.commonparts.event.PrivateConReq;
import ericsson.ein.ss7.commonparts.param.CpRole;
import ericsson.ein.ss7.commonparts.param.PrivateConAction;
import ericsson.ein.ss7.commonparts.param.PrivateConStatus;
import ericsson.ein.ss7.commonparts.transport.CpTcpServerTransport;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * This object handles server connection. It is started by ServerThread for
 * every accepted client socket and performs the connection handshake.
 */
class ServerConnectionHandler extends Thread {

    /**
     * Shared by all handlers and guarded by COUNTER_LOCK. It is raised in each constructor and
     * lowered only after a handshake returns normally, so thread numbers can repeat: with handlers
     * 1 and 2 alive and 1 finished, the counter drops to 1 and the next handler is named again
     * with 2.
     */
    private static int m_counter = 0;
    private static final Object COUNTER_LOCK = new Object();

    private Socket m_socket;
    private CpMessageProvider m_provider;
    private DataInputStream m_dis;
    private DataOutputStream m_dos;

    ServerConnectionHandler(Socket socket, CpMessageProvider provider) {
        // As a daemon, a handler blocked reading the request does not keep the JVM alive.
        this.setDaemon(true);
        this.setName("JCP-ServerConnectionThread-" + incrementCounter());
        m_socket = socket;
        m_provider = provider;
    }

	@Override
	public void run() {
		try {
			m_dis = new DataInputStream(new BufferedInputStream(m_socket
					.getInputStream()));
			m_dos = new DataOutputStream(new BufferedOutputStream(m_socket
					.getOutputStream()));

			if (LogConst.SERVER_LOG_ON)
				IPCLOG("(run) handshake for incoming connectiong started.");

			handshake();

			// Reached only when handshake returns without an exception.
			releaseCounter();

			if (LogConst.SERVER_LOG_ON)
				IPCLOG("(run) handshake finished. Returning from run.");

		} catch (SocketException e) {
			handleError(e);
		} catch (IOException e) {
			handleError(e);
		} catch (Exception e) {
			handleError(e);
		} finally {
			if (LogConst.SERVER_LOG_ON)
				IPCLOG("(run) connection thread is returning from run. cleanup.");
			m_dis = null;
			m_dos = null;
			m_socket = null;
		}
	}

    private static int incrementCounter() {
        synchronized (COUNTER_LOCK) {
            return ++m_counter;
        }
    }

    private static void releaseCounter() {
        synchronized (COUNTER_LOCK) {
            m_counter--;
        }
    }

    /**
     * Order matters: the provider must be found before either user can be initialized against its
     * registry. It must also come before createServerUser, which may take that provider's instance
     * id. The request read blocks until the client sends its full request.
     */
    private void handshake() throws IOException, CpException {
        // 1. Read PRIVATE_CON_REQ
        PrivateConReq pcr = PrivateConReq.create(m_dis);
		if (LogConst.SERVER_LOG_ON)
			IPCLOG("(handshake) received\n" + pcr);

        // 3. find user
        int userId = pcr.getFromMPO();
        int instanceId = pcr.getFromInstance();
        // The from-MPO value is passed as both of the first two arguments.
        CpMessageUser remote = CommonPartsFactory.getInstance().createCpMessageUser(userId, userId, instanceId);

        CpMessageProvider provider = findProvider(pcr, remote);

        initializeUser(remote, provider);

        CpMessageUser local = createServerUser(pcr, provider);

        initializeUser(local, provider);

        // 5. open socket connection with user
        handleNewConnection(provider, remote, local);

    }

    /**
     * Takes the port owner id and instance id from the user itself, so the registry entry matches
     * the ids it was built with.
     */
    private void initializeUser(CpMessageUser user, CpMessageProvider provider) {

        int userId = user.getPortOwnerId();
        int instanceId = user.getInstanceId();
        if (provider.getCpRegistry() instanceof CpAbstractRegistry) // a plain CpRegistry keeps the user's own
            user.setPortOwner(((CpAbstractRegistry) provider.getCpRegistry()).getOrCreatePortOwner(userId, instanceId));

		if (LogConst.SERVER_LOG_ON)
			IPCLOG("(initializeUser) initialized: " + user);

    }

    /**
     * The buffered stream needs the flush, or the reply could stay unsent in the buffer. A write
     * failure becomes a MAJOR CpException with MSG_BROKEN_CONNECTION, which run turns into an
     * error report and a socket close.
     */
    private void sendPrivateConConf(CpMessageProvider provider, int status) throws CpException {
        try {
            PrivateConConf pcc = PrivateConConf.create(provider, status, PrivateConAction.PRIVATE_CON_ACTION_CONTINUE,
                    CpRole.EINSSCP_NOTMANAGER, 0);
            byte[] bytes = pcc.toBytes();

			if (LogConst.SERVER_LOG_ON)
				IPCLOG("(sendPrivateConConf)\n" + pcc);

            m_dos.write(bytes, 0, bytes.length);
            m_dos.flush();
        } catch (IOException e) {
            throw new CpException("Can't send PRIVATE_CON_CONF", ErrorEx.MAJOR,
                    CpConst.MSG_BROKEN_CONNECTION, e);
        }
    }

    /**
     * The lookup key is the request's to-MPO, to-user and to-instance together with the remote CP
     * version. A null result becomes a MSG_PROTOCOL_ERROR exception, which ends the handshake
     * before anything is registered.
     */
    private CpMessageProvider findProvider(PrivateConReq privateConReq, CpMessageUser remoteUser) throws CpException {
        int userId = privateConReq.getToMPO();
        int instanceId = privateConReq.getToUser();
        int serverInstanceId = privateConReq.getToInstance();
        int remoteCpVersion = privateConReq.getCpVersion();

        CpMessageProvider provider = m_provider.getServerManager().findProvider(userId, instanceId, serverInstanceId,
                remoteCpVersion);

        if (provider == null) {
            throw new CpException("Failed to find provider!", ErrorEx.MAJOR,
                    remoteUser, CpConst.MSG_PROTOCOL_ERROR, null, m_provider);
        }

		if (LogConst.SERVER_LOG_ON)
			IPCLOG("(findProvider) finded provider: " + provider);

        return provider;
    }

    private void handleNewConnection(CpMessageProvider provider, CpMessageUser remoteUser, CpMessageUser localUser)
            throws CpException {
        // The transport wraps the same socket, so closing it elsewhere ends this connection.
        CpTcpServerTransport transport = new CpTcpServerTransport(m_socket);
        if (LogConst.CONN_LOG_ON)
            IPCLOG("(handshake) initialized " + transport);

        // The status returned here is sent back to the client unchanged, whether or not it is OK.
        int status = provider.addServerConnection(remoteUser, localUser, transport);

        if (LogConst.CONN_LOG_ON)
            IPCLOG("(handleNewConnection) PRIVATE_CON_CONF status: " + status);

        // 6. send private_con_conf to user
        if (status == PrivateConStatus.PRIVATE_CON_STATUS_OK) {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(handleNewConnection) users successfully connected.");
            sendPrivateConConf(provider, status);
        } else {
            if (LogConst.CONN_LOG_ON)
                IPCLOG("(handlePrivateConReq) failed to add server connection. ");
            sendPrivateConConf(provider, status);
        }
    }

    private void sendPrivateConRel(CpMessageUser localUser, CpMessageUser remoteUser) throws CpException {
        if (LogConst.CONN_LOG_ON)
            IPCLOG("(sendPrivateConRel) \n client: " + localUser + "\n server: " + remoteUser);

        CpMessage message = CommonPartsFactory.getInstance().createCpMessage(0);

        message.setSender(m_provider.getPortOwnerId());
        message.setReceiver(localUser.getPortOwnerId());
        message.setRemoteInstanceId(localUser.getInstanceId());
        message.setSize(0);
        message.setPrimitive(CpPrimitiveId.PRIVATE_CON_REL);

        m_provider.sendCpMessageNoQueue(message);
        IPCLOG("(sendPrivateConRel) done.");
    }

    /**
     * The request's length and CP version pick the constructor arguments. With length 13 and
     * version 13 the first branch uses the request's to-instance. With length 12 and version 13
     * the second branch uses toUser, toMPO and the provider's instance id. With both at 11 or
     * less, toMPO is used as both ids.
     */
    private CpMessageUser createServerUser(PrivateConReq privateConReq, CpMessageProvider provider) {

        CpMessageUser ret = null;
        int length = privateConReq.getLength();
        int cpVersion = privateConReq.getCpVersion();

        int toMPO = privateConReq.getToMPO();
        int toUser = privateConReq.getToUser();

        if ((12 < length) && (12 < cpVersion)) {
            int toInstance = privateConReq.getToInstance();
            ret = CommonPartsFactory.getInstance().createCpMessageUser(toUser, toMPO, toInstance);
        } else if ((11 < length) && (11 < cpVersion)) {
            ret = CommonPartsFactory.getInstance().createCpMessageUser(toUser, toMPO, provider.getInstanceId());
        } else {
            ret = CommonPartsFactory.getInstance().createCpMessageUser(toMPO, toMPO, provider.getInstanceId());
        }

        return ret;
    }

    /**
     * Wraps any failure as a WARNING tied to the accepting provider, with no user, then closes the
     * socket.
     */
    private void handleError(Exception e) {
        if (LogConst.SERVER_LOG_ON)
            IPCLOG("(handleError) \n" + Tools.getStackTrace(e));

        CpException cpe = new CpException("Error during handshake of server connection",
                ErrorEx.WARNING, null, CpConst.MSG_ERR, e, m_provider);

        ErrorHandler.getInstance().reportError(cpe);
        destroySocket();
    }

    /**
     * A close failure is only logged. The fields are cleared in every case.
     */
    private void destroySocket() {
        try {
			if (LogConst.SERVER_LOG_ON)
				IPCLOG("(destroySocket) close " + m_socket);
			m_socket.close();
        } catch (IOException e) {
            if (LogConst.SERVER_LOG_ON)
                IPCLOG("(handlleConnectionError) exception during socket closing: "
                        + Tools.getStackTrace(e));
        } finally {
            m_socket = null;
            m_dis = null;
            m_dos = null;
        }
    }

    /**
     * Prefixes the message with Thread.toString, which includes the thread name. Any failure while
     * logging is printed to stderr, so logging cannot interrupt a handshake.
     */
    private void IPCLOG(String msg) {
        try {
            msg = this + ": " + msg;
            m_provider.logInformation(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
