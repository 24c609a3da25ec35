package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.net.UnknownHostException;

/**
 * Connects and disconnects message users through the proxy listeners and queue threads held by the
 * base connector.
 */
class CpConnector extends CpAbstractConnector
{
   CpConnector(final CpMessageProvider provider)
   {
      super(provider);
   }

   /**
    * Retries only on MSG_OPEN_FAILED, pausing waitBeforeRetry between tries until
    * attempts*waitBeforeRetry reaches timeoutTime. For example, 500 ms and 2000 ms allow four
    * attempts with three pauses. A zero waitBeforeRetry with a positive timeoutTime keeps retrying
    * without pause.
    */
   void connectUsers(final CpMessageUser from, final CpMessageUser to, final long waitBeforeRetry, final long timeoutTime)
      throws CpException
   {
      boolean success = false;
      int attempts = 0;
      while (!success)
      {
         try
         {
            // Try to connect the users
            connectUsers(from, to);
            success = true;
         }
         catch (final CpException e)
         {
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(connectUsers) unexpected exception\n"
                     + Tools.getStackTrace(e));
            }
            // Retry only if no transport could be opened
            if (CpConst.MSG_OPEN_FAILED != e.getError())
            {
               throw e;
            }
            // Retry only timeoutTime time
            attempts++;
            if ((attempts * waitBeforeRetry) >= timeoutTime)
            {
               throw e;
            }
            synchronized (this)
            {
               try
               {
                  // A timed pause on this connector's own monitor.
                  wait(waitBeforeRetry);
               }
               catch (final InterruptedException ie)
               {
                  // An interrupt is not retried. It ends the loop with an unchecked exception.
                  throw new UnsupportedOperationException(
                        "Usage error. Interrupt not supported, object now unstable. Exception: \n"
                              + Tools.getStackTrace(ie));
               }
            }
         }
         catch (final UnknownHostException e)
         {
            // A host-name failure is wrapped as MSG_ERR, so the retry loop never repeats it.
            System.out.println("ERROR in JCP. Cannot resolve local host name");
            e.printStackTrace();
            throw new CpException("Cannot resolve local host name", ErrorEx.MAJOR, CpConst.MSG_ERR, e);
         }
      }// while(success==false)
   }

   /**
    * Resolves both ends through the config method, then connects either within this process or to
    * a remote process.
    */
   void connectUsers(final CpMessageUser from, final CpMessageUser to)
      throws CpException, UnknownHostException
   {
      // The config method resolves the users (MSG_OPEN_FAILED while the remote one is unknown)
      final CpConfigMethod configMethod = m_provider.getConfigMethod();
      final CpMessageUser fromUser = configMethod.getConnectFromUser(from);
      final CpMessageUser toUser = configMethod.getConnectToUser(to);
      if (fromUser.isLocalTo(toUser))
      {
         connectLocalToLocal(fromUser, toUser);
      }
      else
      {
         connectLocalToRemote(fromUser, toUser);
      }
   }

   /**
    * Both users need a proxy listener for their exact id and instance. A missing 'from' listener
    * is MSG_LISTENER_ERR. A missing 'to' listener is MSG_OPEN_FAILED, so the timed variant retries
    * it.
    */
   void connectLocalToLocal(final CpMessageUser from, final CpMessageUser to)
      throws CpException
   {
      final int fromId = from.getUserId();
      final int fromInstId = from.getInstanceId();
      final ProxyListener fromProxyListenerUser =
            m_proxyManager.getProxyListenerWithoutExc(fromId, fromInstId);

      if (null == fromProxyListenerUser)
      {
         throw new CpException(
               "Listener must be added for user: " + from,
               ErrorEx.MAJOR,
               CpConst.MSG_LISTENER_ERR,
               null);
      }

      final int toId = to.getUserId();
      final int toInstId = to.getInstanceId();
      final ProxyListener toProxyListenerUser =
            m_proxyManager.getProxyListenerWithoutExc(toId, toInstId);
      if (null == toProxyListenerUser)
      {
         throw new CpException("User not found: " + to, ErrorEx.MAJOR,
               CpConst.MSG_OPEN_FAILED, null);
      }

      // true is passed for the 'from' listener and false for the 'to' listener, matching the
      // removeConnection calls in disconnectProxy.
      fromProxyListenerUser.addConnection(from, to, true);
      toProxyListenerUser.addConnection(from, to, false);
   }

   /**
    * One remote proxy and one queue thread serve every user behind the same port owner. Both are
    * registered under the port owner id and under each remote user id.
    */
   void connectLocalToRemote(final CpMessageUser from, final CpMessageUser to)
      throws CpException
   {
      final int toId = to.getUserId();
      final int fromId = from.getUserId();
      final int portOwnerId = to.getPortOwnerId();

      LocalProxyListener fromProxyListenerUser = null;

      fromProxyListenerUser = m_proxyManager.getLocalListener(fromId);

      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(connectLocalToRemote) found local proxy "
               + fromProxyListenerUser
               + " for "
               + ModuleIdConverter.convert(fromId));
      }

      if (null == fromProxyListenerUser)
      {
         throw new CpException(
               "Listener must be added for user: " + from,
               ErrorEx.MAJOR,
               CpConst.MSG_LISTENER_ERR,
               null);
      }

      RemoteProxyListener toProxyListenerProxy = null;

      toProxyListenerProxy = m_proxyManager.getRemoteListener(portOwnerId);

      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(connectLocalToRemote) found remote proxy "
               + fromProxyListenerUser
               + " for remote MPO "
               + ModuleIdConverter.convert(fromId));
      }

      RemoteProxyListener toProxyListenerUser = null;

      toProxyListenerUser = m_proxyManager.getRemoteListener(toId);

      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(connectLocalToRemote) found remote proxy "
               + fromProxyListenerUser
               + " for remote user "
               + ModuleIdConverter.convert(fromId));
      }

      // The instanceof check below also fails for null. Past that check the port-owner proxy is
      // non-null, even when only the user entry was found.
      if (null != toProxyListenerProxy || null != toProxyListenerUser)
      {
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) update configuration!");
         }
         // The connection must go through a remote proxy registered for the
         // remote process; otherwise the configuration is incorrect, throw exception!
         if (!(m_proxyManager.getRemoteListener(portOwnerId) instanceof RemoteProxyListener))
         {
            throw new CpException("User was previously added as local process user:" + to,
                  ErrorEx.MAJOR, 0, null);
         }
         // Add the connection to the remote listener
         toProxyListenerProxy.addConnection(from, to, false);
         // Fresh our user and queue thread directory information
         m_proxyManager.setRemoteListener(toId, toProxyListenerProxy);
         // Points the user's queue-thread entry at the port owner's existing thread.
         m_queueManager.setRemoteQueueThreadInternally(toId, portOwnerId);
         // Add the connection to the local listener
         fromProxyListenerUser.addConnection(from, to, true);
      }
      else
      {
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) failed to find remote proxy "
                  + "for "
                  + to);
         }
         // Create new instance listener
         final CpInstanceProxyListener listener =
               new CpInstanceProxyListener(m_provider, portOwnerId);
         // Add the connection to the remote listener
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) "
                  + "new proxy created for remote MPO: "
                  + listener
                  + ". Add connection to it.");
         }
         listener.addConnection(from, to, false);

         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) successful remote connection,"
                  + " add remote proxy to proxy manager!");
         }
         // Register the listener in the proxy manager for both the port owner
         // and the 'to' user
         m_proxyManager.setRemoteListener(portOwnerId, listener);
         // Registered under both ids, so later users behind the same port owner take the reuse
         // branch above.
         m_proxyManager.setRemoteListener(toId, listener);
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) remote proxies configured."
                  + " add connection details to the local proxy also: "
                  + fromProxyListenerUser);
         }
         // Now we can add connection to the local proxy also
         fromProxyListenerUser.addConnection(from, to, true);

         // Now the queue thread
         final CpQueueThread queueThread = m_queueManager.createQueueThread(portOwnerId);
         // The queue thread gets the same two registrations and is started only after both are in
         // place.
         m_queueManager.setRemoteThread(portOwnerId, queueThread);
         m_queueManager.setRemoteThread(toId, queueThread);
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(connectLocalToRemote) "
                  + "queue thread initialized for remote MPO: "
                  + queueThread
                  + ". Start it.");
         }
         queueThread.startQueueThread();
      }
   }

   /**
    * With wait set, this first pauses up to getDisconnectWait() on the local proxy's monitor, then
    * checks the connection again so that a disconnect done by another thread is not repeated. An
    * interrupt during the pause goes straight on to the disconnect.
    */
   void disconnectUsers(final CpMessageUser from, final CpMessageUser to,
         final boolean wait) throws CpException
   {
      // Check again that they are connected (maybe other thread
      // already disconnected)
      if (!isConnected(from, to))
      {
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(disconnectUsers) users are not connected, return.");
         }
         return;
      }

      // Retrieve the 'from' (local - for the process) listener
      final LocalProxyListener fromInstProxy =
            m_proxyManager.getLocalListener(from.getUserId());
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(disconnectUsers) found FROM proxy: " + fromInstProxy);
      }
      // Retrieve the 'to' listener (remote to the process, or local)
      final ProxyListener toInstProxy =
            m_proxyManager.getProxyListenerWithoutExc(to.getUserId(), to.getInstanceId());
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(disconnectUsers) found TO proxy: " + toInstProxy);
      }
      // Check boolean 'wait' flag
      if (wait)
      {
         try
         {
            // Check listeners to wait
            if (null == fromInstProxy || null == toInstProxy)
            {
               if (LogConst.CONN_LOG_ON)
               {
                  IPCLOG("(disconnectUsers) failed to find "
                        + "one of the proxies to disconnect, return.");
               }
               return;
            }
            // Wait on one of them to allow in-order disconnect; no other lock
            // is held while waiting
            synchronized (fromInstProxy)
            {
                  // Wait on the local proxy
                  final long time = getDisconnectWait();

                  if (LogConst.CONN_LOG_ON)
                  {
                     IPCLOG("(disconnectUsers) wait "
                           + time
                           + " ms before trying to disconnect.");
                  }

                  // wait releases the proxy's monitor, so other threads can synchronize on it and
                  // end the pause early with notify.
                  fromInstProxy.wait(time);

            }
            // After waiting - check again that they are connected (maybe other
            // thread
            // already disconnected)
            if (!isConnected(from, to))
            {
               if (LogConst.CONN_LOG_ON)
               {
                  IPCLOG("(disconnectUsers) disconnected in another thread,"
                        + " return.");
               }
               return;
            }

         }
         catch (final InterruptedException iex)
         {
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(disconnectUsers) " + Tools.getStackTrace(iex));
            }
         }
      }
      // Disconnect both local proxy listener and remote
      // instance proxy listener should be informed
      // and removed if required.
      disconnectProxy(from, fromInstProxy, to, toInstProxy);
   }

   /**
    * Removes the connection from both proxies and closes the remote proxy
    * when it has no more connections.
    */
   private void disconnectProxy(final CpMessageUser from,
         final LocalProxyListener fromInstProxy, final CpMessageUser to,
         final ProxyListener toInstProxy) throws CpException
   {
      // Remove connection information from both proxies i.e.
      // cross
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(disconnectProxy) remove connection information from " + toInstProxy);
      }
      if (!from.isLocalTo(to)) // a local 'to' proxy keeps no record of it
      {
         toInstProxy.removeConnection(from, to, false);
      }
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(disconnectProxy) remove connection information from " + fromInstProxy);
      }
      // The local side is removed whether or not 'to' is in the same process.
      fromInstProxy.removeConnection(from, to, true);

      // Now check if not all connections are gone, close and remove
      // the listeners from the manager
      // Check If i disconnect on local AP or not
      if (!from.isLocalTo(to))
      {
         // When the last connection is gone, the listener and its queue thread leave the managers
         // before close(). Otherwise 'to' is cast to CpInstanceProxyListener, so a remote 'to'
         // listener of any other type fails the cast.
         if (!toInstProxy.isConnected())
         {
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(disconnectProxy) no more connections to the remote proxy."
                     + " Close and remove "
                     + toInstProxy);
            }
            // Clean away data regarding to this listener (listener
            // and queue thread)
            cleanAwayListener(toInstProxy);
            // Close the listener
            toInstProxy.close();
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(disconnectProxy) proxy removed.");
            }
         }
         else
         {
            // Other connections remain, close the listener only if it is
            // no longer connected to the remote instance
            ((CpInstanceProxyListener) toInstProxy).closeListenerIfNotConnected(to.getInstanceId());
         }
      }
   }

   /**
    * Removes the listener's queue thread first, then every proxy-manager entry for the listener.
    */
   private void cleanAwayListener(final ProxyListener proxyListener) throws CpException
   {
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(cleanAwayListener) " + proxyListener);
      }
      // Delete the queue thread of the listener
      m_queueManager.removeQueueThread(proxyListener);
      // Remove the listener(s) from the manager
      m_proxyManager.removeListener(proxyListener);
      // Print proxy debug information
      m_proxyManager.printProxyDebug();
   }
}
