/*
 * Sets up and removes server-side connections between a client user and a server user through the
 * inherited proxy and queue managers. On add, a local listener for the server must exist. If the
 * client's port owner has no remote listener, one CpInstanceProxyListener and one started queue
 * thread are created and registered under both the owner id and the client id. Otherwise the
 * client id is aliased to the owner's existing listener and queue thread. Removal first waits on
 * the connector's monitor for the disconnect period, rechecks, and only then removes the
 * connection from the client's remote listener and the server's local listener.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.transport.CpTransport;

class CpServerConnector extends CpAbstractConnector
{
	CpServerConnector(CpMessageProvider msgProvider)
	{
		super(msgProvider);
	}

	synchronized int addServerConnection(CpMessageUser client, CpMessageUser server, CpTransport transport)
		throws CpException
	{
		if (LogConst.CONN_LOG_ON)
		{
			IPCLOG("(addServerConnection) " + "\n FROM: " + client + "\n TO:   " + server);
		}

		// Returns 1 when the pair is already connected and 0 after a new connection is set up, so
		// callers can tell the two cases apart.
		if (isConnected(client, server))
		{
			// already connected
			return 1;
		}

		int serverId = server.getUserId();
		LocalProxyListener localListener = m_proxyManager.getLocalListener(serverId);

		// Without a local listener for the server the connection cannot be delivered, so this
		// fails with a CpException before any proxy or thread state changes.
		if (localListener == null)
		{
			throw new CpException(
				"Failed to connect to " + server + ". Listener is null",
				ErrorEx.MAJOR,
				CpConst.MSG_LISTENER_ERR,
				null);
		}

		// client can be internal or external
		int clientId = client.getUserId();
		int ownerId = client.getPortOwnerId();
		CpInstanceProxyListener portOwnerListener =
			(CpInstanceProxyListener) m_proxyManager.getRemoteListener(ownerId);

		if (portOwnerListener == null)
		{
			/**
			* The port owner's listener is not available yet (a client's listener
			* alone is replaced), so create a new CpInstanceProxyListener.
			*/
			m_proxyManager.printProxyDebug();

			CpInstanceProxyListener listener =
				new CpInstanceProxyListener(m_provider, ownerId);

			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG(
					"(addServerConnection) No proxy is available for Port Owner "
						+ ModuleIdConverter.convert(ownerId)
						+ ". New proxy created "
						+ listener);
			}

			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG("(addServerConnection) to " + listener);
			}

			// The connection is added to the new listener before it is registered under the owner
			// id.
			listener.addServerConnection(client, server, transport);
			m_proxyManager.setRemoteListener(ownerId, listener);
			m_proxyManager.printProxyDebug();

			localListener = m_proxyManager.getLocalListener(server.getUserId());

			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG(
					"(addServerConnection) successful connection for "
						+ listener
						+ ".\n Now add connection to "
						+ localListener);
			}

			// The same connection is added on both sides: the owner's proxy and the server's local
			// listener.
			localListener.addServerConnection(client, server, transport);
			// The client id now maps to the same listener object as its port owner.
			m_proxyManager.setRemoteListener(clientId, listener);
			m_proxyManager.printProxyDebug();

			// One queue thread is created for the owner, started, and then shared with the client
			// id, so messages for both go through one thread.
			CpQueueThread queueThread = m_queueManager.createQueueThread(ownerId);
			m_queueManager.setRemoteThread(ownerId, queueThread);
			queueThread.startQueueThread();

			m_queueManager.setRemoteThread(clientId, queueThread);
		}
		else
		{
			/**
			* Configure proxy and message thread for client as aliases to the owner's,
			* then add the server connection on both the owner's proxy and the local listener.
			*/

			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG(
					"(addServerConnection) port owner proxy available: "
						+ portOwnerListener
						+ ". Configure proxy and message thread "
						+ "for "
						+ ModuleIdConverter.convert(clientId)
						+ "as aliases to the owner's and add server connection.");
			}

			// The client's listener and queue thread are aliased to the owner's before the
			// connection is added.
			m_proxyManager.setRemoteListener(clientId, portOwnerListener);
			m_queueManager.setRemoteQueueThreadInternally(clientId, ownerId);
			portOwnerListener.addServerConnection(client, server, transport);

			localListener = m_proxyManager.getLocalListener(server.getUserId());
			localListener.addServerConnection(client, server, transport);
		}

		return 0;
	}

	synchronized void removeServerConnection(CpMessageUser server, CpMessageUser client)
		throws CpException
	{
		// The message text is built only when connection logging is on; otherwise it stays null
		// and is never used.
		String msg = null;

		if (LogConst.CONN_LOG_ON)
		{
			msg = " \n Server: " + server + " \n Client: " + client;
		}

		if (!isConnected(server, client))
		{
			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG("(removeServerConnection) already disconnected." + msg);
			}

			return;
		}

		try
		{
			long timeout = getDisconnectWait();

			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG(
					"(removeServerConnection) wait " + timeout + " ms and check status again." + msg);
			}

			// wait releases the monitor, so other synchronized calls on this connector can run and
			// finish the disconnect; it returns after the timeout or on notify.
			wait(timeout);
		}
		catch (InterruptedException ex)
		{
			// The interrupt flag is restored, and the status check below still runs.
			Thread.currentThread().interrupt();
		}

		if (!isConnected(server, client))
		{
			if (LogConst.CONN_LOG_ON)
			{
				IPCLOG("(removeServerConnection) disconnected after timeout");
			}

			return;
		}

		// For an aliased client this is the port owner's shared listener.
		RemoteProxyListener listener = m_proxyManager.getRemoteListener(client.getUserId());

		/**
		 * Important -- switch dst and src here, we are on the server-side of the connection now 
		 */
		if (LogConst.CONN_LOG_ON)
		{
			IPCLOG("(removeServerConnection) remove server connection for " + listener);
		}

		listener.removeServerConnection(client, server);

		LocalProxyListener localListener = m_proxyManager.getLocalListener(server.getUserId());

		if (LogConst.CONN_LOG_ON)
		{
			IPCLOG("(removeServerConnection) remove server connection for " + localListener);
		}

		// Both removals pass the client first and the server second, matching the order used in
		// addServerConnection.
		localListener.removeServerConnection(client, server);
	}
}
