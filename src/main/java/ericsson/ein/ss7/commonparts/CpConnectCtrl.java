/*
 * Opens one TCP transport to a remote user by trying that user's addresses in order, one
 * ConnectThread per attempt. createTransport starts a thread and waits on this object's monitor
 * for up to m_timeout. onTransportOpened and onTransportFailed wake that wait through notify. The
 * first transport reported as opened is kept and all other connect threads are closed. If no
 * attempt succeeds, every thread is closed and a MSG_OPEN_FAILED CpException is thrown, which is
 * the error code CpConnector retries on.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.transport.CpTcpTransport;
import ericsson.ein.ss7.commonparts.transport.CpTransport;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.Iterator;
import java.util.Vector;

class CpConnectCtrl implements TransportCtrl
{
   private CpTransport m_transport = null;

   private CpMessageProvider m_provider;

   private CpMessageUser m_toUser;

   /**
    * Milliseconds to wait for each address. CONN_COEFF also scales it into the timeout given to
    * each transport.
    */
   private final int m_timeout;

   private CpAddress[] m_addresses;

   private Vector m_connectThreads;

   /**
    * This is the next address to try, and it is never reset. A later createTransport call resumes
    * after the addresses already tried, and once they run out it fails straight away in
    * checkTransport.
    */
   private int m_index = 0;

   private static final float HB_COEFF = 0.5F;

   private static final float CONN_COEFF = 0.6F;

   public CpConnectCtrl(final CpMessageProvider provider, final CpMessageUser toUser)
      throws CpException
   {
      // HB_COEFF makes the wait half of the default heartbeat rate, rounded. For example, a rate
      // of 3000 would give 1500 ms.
      this(provider, toUser, Math.round(HB_COEFF * CpHeartbeatCtrl.DEFAULT_HB_RATE));
   }

   public CpConnectCtrl(final CpMessageProvider provider, final CpMessageUser toUser,
         final int timeout) throws CpException
   {
      m_provider = provider;
      m_toUser = toUser;
      m_timeout = timeout;
      // The address list is read once here, and the thread vector is sized for one thread per
      // address.
      m_addresses = m_toUser.getAllAddresses();
      m_connectThreads = new Vector(m_addresses.length);
   }

   public synchronized CpTransport createTransport() throws CpException
   {
      // Create and open the transport
      if (null != m_transport)
      {
         // A previously created transport was not released,
         // dereference it before creating a new one.
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(createTransport) release previously created "
                  + "transport: "
                  + m_transport);
         }
         m_transport = null;
      }
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(createTransport) Create new transport. "
               + m_addresses.length
               + " addresses is available.");
      }
      // The loop stops when a callback has set m_transport, when the array ends, or when a null
      // address entry is reached.
      while (null == m_transport && hasMoreAddresses())
      {
         // Get address and create new transport
         final CpAddress adr = m_addresses[m_index];
         final CpTcpTransport trs = createTransport(adr);
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(createTransport) transport created: " + trs);
         }
         // Create new connect thread and start it
         final ConnectThread connectThread = new ConnectThread(trs, this, m_provider);
         m_connectThreads.addElement(connectThread);
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(createTransport) Connection thread created: " + connectThread);
         }
         connectThread.start();
         try
         {
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(createTransport) Wait " + m_timeout + " ms for a connect thread");
            }
            // wait releases this monitor so the callbacks can run. After a notify or a timeout the
            // next address is tried, while the earlier thread may still be connecting and can
            // still win.
            wait(m_timeout);
         }
         catch (final InterruptedException ie)
         {
            if (LogConst.CONN_LOG_ON)
            {
               IPCLOG("(createTransport) Wait interrapted.\n"
                     + Tools.getStackTrace(ie));
            }
         }
         // The index advances even when this attempt has just succeeded.
         m_index++;
      }
      checkTransport();
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(checkTransport) Initialization finihed. "
               + "Created "
               + m_transport
               + " to the remote user "
               + m_toUser);
      }
      return m_transport;
   }

   public boolean hasMoreAddresses() throws CpException
   {
      // A null entry ends the usable address list early, just as the end of the array does.
      return (m_index < m_addresses.length) && (null != m_addresses[m_index]);
   }

   public void clearConnectCtrl()
   {
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(clearConnectCtrl) clean all internal data.");
      }
      m_provider = null;
      m_toUser = null;
      m_addresses = null;
      // The provider is nulled before the threads are closed, so the IPCLOG calls made during
      // closing are silent.
      closeAllConnectThreads();
   }

   public synchronized void onTransportOpened(final CpTransport transport)
   {
      // Only accept the transport if no transport is set yet
      if (null == m_transport)
      {
         m_transport = transport;
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(onTransportOpened) "
                  + m_transport
                  + " initialized. "
                  + "Notify main thread and stop other connection threads.");
         }
         notify();
         // With closeCurrent false, the thread that called this callback is not closed, but every
         // other thread is.
         closeAllOtherConnectThreads();
      }
      else if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(onTransportOpened) ignore attempt to set " + transport
               + " because controller is already "
               + "initialized with "
               + m_transport);
      }
   }

   public synchronized void onTransportFailed(final CpTransport transport)
   {
      // Notify the waiting controller so it can try the next address
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(onTransportFailed) failed to open " + transport
               + ". Notify controller and start new connect thread.");
      }
      // No state changes here. Waking the loop only makes it move on to the next address without
      // waiting out the full timeout.
      notify();
   }

   synchronized void closeConnectThreads(final boolean closeCurrent)
   {
      if (0 == m_connectThreads.size())
      {
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(closeConnectThreads) nothing to close");
         }
         return;
      }
      ConnectThread connectThread = null;
      final Iterator it = m_connectThreads.iterator();
      final Thread me = Thread.currentThread();
      while (it.hasNext())
      {
         connectThread = (ConnectThread)it.next();
         if (null != connectThread)
         {
            // The check compares identity with the calling thread. Whether skipped or not, every
            // entry is dropped from the vector below.
            if (!closeCurrent && me == connectThread)
            {
               continue;
            }
            connectThread.close();
         }
      }
      m_connectThreads.removeAllElements();
      if (LogConst.CONN_LOG_ON)
      {
         IPCLOG("(closeConnectThreads) done");
      }
   }

   private void closeAllConnectThreads()
   {
      closeConnectThreads(true);
   }

   private void closeAllOtherConnectThreads()
   {
      closeConnectThreads(false);
   }

   private CpTcpTransport createTransport(final CpAddress to) throws CpException
   {
      // Use the provider's buffer sizes for the transport
      final int tout = (int)(m_timeout * CONN_COEFF);
      final int readBufSize = m_provider.getReadBufSize();
      final int sendBufSize = m_provider.getSendBufSize();
      final CpTcpTransport trs =
            new CpTcpTransport((CpTcpAddress)to, tout, readBufSize, sendBufSize);
      return trs;
   }

   private void checkTransport() throws CpException
   {
      if (null == m_transport)
      {
         if (LogConst.CONN_LOG_ON)
         {
            IPCLOG("(checkTransport) Failed to create "
                  + "transport, close all connection "
                  + "threads and report error!");
         }
         // Threads that are still connecting are closed too, before the error is thrown.
         closeAllConnectThreads();
         String addresses =
               "Failed to open transport to remote user " + m_toUser
               + " using following addresses:";
         // The message lists every configured address, including any tried in earlier calls and
         // any null entries.
         for (int i = 0; i < m_addresses.length; i++)
         {
            addresses += "\n " + m_addresses[i];
         }
         addresses += "\n";
         throw new CpException(addresses, ErrorEx.MAJOR, m_toUser, CpConst.MSG_OPEN_FAILED, null);
      }
   }

   private void IPCLOG(final String str)
   {
      // After clearConnectCtrl has nulled the provider, logging does nothing.
      if (null == m_provider)
      {
         return;
      }
      try
      {
         m_provider.logInformation(this + ": " + str);
      }
      catch (final CpException e)
      {
         // Just print the stack
         e.printStackTrace();
      }
   }
}
