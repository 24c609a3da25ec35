/*
 * Runs an accept loop on a given ServerSocket, using a thread that is created in a given group but
 * started only by start. Each accepted socket goes to a new ServerConnectionHandler, so the loop
 * returns to accept at once. The state moves one way only: DEFAULT, then RUNNING, then STOPPED.
 * stop sets m_stop and closes the server socket, which unblocks accept with a SocketException.
 * That path calls stop again, a no-op once STOPPED, and the loop then ends. Other IOExceptions are
 * reported and the loop keeps accepting.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ServerThread implements Runnable {

    public static final int JCP_SERVER_THREAD_DEFAULT = 0;
    public static final int JCP_SERVER_THREAD_RUNNING = 1;
	public static final int JCP_SERVER_THREAD_STOPED = 2;
	/**
	 * Indexed by the three state constants, so a state must stay within 0 to 2.
	 */
	private static final String[] STATE_NAME = new String[] { "DEFAULT",
			"RUNNING", "STOPPED" };

	private CpMessageProvider m_provider;
	private int m_state = JCP_SERVER_THREAD_DEFAULT;
	private Thread m_thread;
	/**
	 * Read by the accept thread without a lock and written under the stop lock, so it must stay
	 * volatile for the loop to see the change.
	 */
	private volatile boolean m_stop = false;
	private ServerSocket m_serverSocket;
    private final String m_threadName;
    

	public ServerThread(String threadName, ThreadGroup group,
			ServerSocket serverSocket, CpMessageProvider provider) {
		m_provider = provider;
		m_serverSocket = serverSocket;
		m_thread = new Thread(group, this, threadName);
		m_threadName = threadName;
	}

	public void run() {
		Socket socket = null;

		while (!m_stop) {
			try {
				if (LogConst.SERVER_LOG_ON) {
					IPCLOG("(run) blocked waiting for incoming connections");
				}

				socket = null; // a handler owns the socket accepted before
				socket = m_serverSocket.accept();

				if (LogConst.SERVER_LOG_ON) {
					IPCLOG("(run) new incoming connection for " + socket);
				}

				new ServerConnectionHandler(socket, m_provider).start();
			} catch (SocketException e) {

				// Logs only while the provider is still open; a closed provider means a stop was
				// expected.
				if (!m_provider.isClosed()) {
					if (LogConst.SERVER_LOG_ON) {
						IPCLOG("(run) Socket exception. Stop server thread."
								+ Tools.getStackTrace(e));
					}
				}
				
				// If the socket failed while still RUNNING, this stop ends the loop. If stop
				// already ran, it returns at once.
				try {
					stop();
				} catch (CpException e2) {
					if (LogConst.SERVER_LOG_ON) {
						IPCLOG("(run) unexpected error!"
								+ Tools.getStackTrace(e));
					}
				}
			} catch (IOException e) {
				handleConnectionException(e, socket);
			}
		}
		// Once cleared, toString omits host and port and getSocket throws.
		m_serverSocket = null;

		if (LogConst.SERVER_LOG_ON) {
			IPCLOG("(run) exiting from run.");
		}
	}

	/**
	 * Starting is allowed only once, from DEFAULT. A second call, or a call after stop, throws
	 * with the current state's name.
	 */
	public synchronized void start() throws CpException {

		if (m_state == JCP_SERVER_THREAD_DEFAULT) {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(start) starting ");
			}

			setState(JCP_SERVER_THREAD_RUNNING);
			m_thread.start();
		} else {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(start) failed to start server thread!");
			}
			throw new CpException("Failed to start server thread in state "
					+ STATE_NAME[m_state], ErrorEx.MAJOR,
					CpConst.MSG_ERR, null);
		}
	}

	/**
	 * Throws if never started and returns quietly if already stopped. Closing the socket after
	 * setting m_stop is what wakes a blocked accept.
	 */
	public synchronized void stop() throws CpException {

		if (m_state == JCP_SERVER_THREAD_DEFAULT) {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(stop) server thread is not started");
			}
			throw new CpException("Failed to stop not-started thread!",
					ErrorEx.MAJOR,
					CpConst.MSG_ERR, null);
		} else if (m_state == JCP_SERVER_THREAD_STOPED) {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(stop) already stopped, return");
			}
			return;
		}
		if (m_state == JCP_SERVER_THREAD_RUNNING) {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(stop) stop server thread!");
			}
			m_stop = true;
		}

		setState(JCP_SERVER_THREAD_STOPED);
		closeServerSocket();
	}

	public synchronized int getState() {
		return m_state;
	}

	public String toString() {
		String res = m_threadName + " [state=" + STATE_NAME[m_state];
		// The field is copied once, so a concurrent clear by run cannot cause a null dereference
		// between the check and the use.
		ServerSocket serverSocket = m_serverSocket;
		if (serverSocket!=null){
			res+=
				"; host="+serverSocket.getInetAddress()+
				"; port="+serverSocket.getLocalPort();
		}
		res+="]";
		return res;
	}

	synchronized ServerSocket getSocket() throws CpException {
		if (m_serverSocket == null) {
			throw new CpException("Server socket is unavailable",
					ErrorEx.MAJOR, 0, null);
		}

		return m_serverSocket;
	}

	/**
	 * A close failure is reported only while the provider is still open.
	 */
	private void closeServerSocket() {
        if(m_serverSocket != null) {
            
			try {
				if (LogConst.SERVER_LOG_ON) {
					IPCLOG("(closeServerSocket) close " + m_serverSocket);
				}
	
                m_serverSocket.close();
            } catch (IOException e) {
                if (m_provider != null && !m_provider.isClosed()) {
                    ErrorHandler.getInstance().reportError(e);
                }
            }            
        }
    }

    /**
     * Called only from the synchronized start and stop, so the update happens under the object's
     * lock.
     */
    private void setState(int state) {

		if (LogConst.SERVER_LOG_ON) {
			IPCLOG("(setState) " + STATE_NAME[m_state] + "-->"
					+ STATE_NAME[state]);
		}

		m_state = state;
	}
        
	/**
	 * Does nothing once stopping has begun, since errors are then expected from the closing
	 * socket.
	 */
	private void handleConnectionException(Exception e, Socket socket) {
		if (!m_stop) {
			if (LogConst.SERVER_LOG_ON) {
				IPCLOG("(handleConnectionException) \n "
						+ Tools.getStackTrace(e));
			}
            
			ErrorHandler.getInstance().reportError(e);

            if (socket != null) {
				if (LogConst.SERVER_LOG_ON) {
					IPCLOG("(handleConnectionException) try to close client socket "
							+ socket);
				}
                try {
                    socket.close();
				} catch (IOException ioe) {
					if (LogConst.SERVER_LOG_ON) {
						IPCLOG("(handleConnectionException) \n"
								+ Tools.getStackTrace(ioe));
					}
				} finally {
					socket = null;
				}
            }

		}
	}

	/**
	 * Logging failures are printed to stderr, so they cannot break the accept loop.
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
