/*
 * Routes each message from the CP Manager to a registered listener. processCpMessage wraps the
 * message bytes in a stream and reads the first byte as the primitive id. It then calls the
 * listener method that matches that primitive, passing the same stream. Some primitives are only
 * logged and ignored, and an unknown primitive throws. Any failure is caught and reported to
 * ErrorHandler as a MAJOR CpException tied to the provider. setEventListener must be called before
 * messages arrive, otherwise every message ends in an error report.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class responsible for handling incoming events from CP Manager. Decoding of
 * the received message is not done in this class.
 * 
 * @see CpManagerEventListener
 */
class CpManagerEventHandler {

	/**
	 * Every IPCLOG call goes through this provider, and it is attached to each error reported from
	 * processCpMessage and to the unknown-primitive exception.
	 */
	private final CpMessageProvider m_provider;

	/**
	 * Stays null until setEventListener is called; while it is null, every message fails the check
	 * in processCpManagerMessage.
	 */
	private CpManagerEventListener m_listener;

	/**
	 * 
	 * @param provider
	 *            is used for logging and error reporting.
	 */
	public CpManagerEventHandler(CpMessageProvider provider) {
		m_provider = provider;
	}

	/**
	 * Decodes the primitive of a CP Manager message and distributes it.
	 * 
	 * @param cpMessage
	 */
	public void processCpMessage(CpMessage cpMessage) {
		byte[] data = ((CpMessageImpl) cpMessage).getData();
		// Only the first size bytes of data are parsed: with a 64-byte array and a size of 10, the
		// stream below exposes just 10 bytes.
		int size = ((CpMessageImpl) cpMessage).getSize();
		if (LogConst.MSG_LOG_ON) {
			IPCLOG("(processCpMessage) received data to parse: " + new String(Tools.bytesToHex(data, 0, size)));
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, size);
		// Process cp message
		try {
			// The catch below takes any Exception, including runtime errors thrown by listener
			// code, so nothing propagates to the caller of processCpMessage.
			processCpManagerMessage(bais);
		} catch (Exception ex) {
			if (LogConst.LOG_ON) {
				IPCLOG("(processsCpMessage) failed to process message\n"
				       + Tools.getStackTrace(ex));
			}
			// Can not distinguish between IOException and CpException
			ErrorHandler.getInstance().reportError(
				new CpException("Error decoding message from CP Manager.",
				                ErrorEx.MAJOR, null, CpConst.MSG_ERR, ex,
				                m_provider));
		}
	}

	/**
	 * A plain field write with no synchronization.
	 */
	public void setEventListener(CpManagerEventListener listener) {
		m_listener = listener;
	}

	private void processCpManagerMessage(InputStream bisConfig)
	        throws IOException, CpException {

		// Yields 0..255, or -1 when the message is empty; afterwards the stream is positioned at
		// the payload that the chosen listener method reads.
		int primitive = bisConfig.read();
		// This check comes after the read so that the failing primitive number can appear in the
		// exception text.
		if (m_listener == null) {
			throw new CpException(
			                      "Listener is null. Failed to distribute CP-M primitive "
			                                      + primitive, ErrorEx.MAJOR, CpConst.MSG_ERR, null);
		}

		switch (primitive) {
			case CpPrimitiveId.EINSS7_CP_REDIR_TABLE :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_REDIR_TABLE received");
				}
				m_listener.processRedirTable(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_NEW_PROCESS_MSGOPEN :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_NEW_PROCESS_MSGOPEN"
					       + " received");
				}
				m_listener.processMsgOpen(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_PROCESS_MSG_CLOSE :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_PROCESS_MSG_CLOSE"
					       + " received");
				}
				m_listener.processMsgClose(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_STATIC_CONFIG :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_STATIC_CONFIG received");
				}
				m_listener.processStaticConfig(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_STATIC_ADDR :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_STATIC_ADDR received");
				}
				m_listener.processStaticAddr(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_END_OF_CONFIG :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7CP_END_OF_CONFIG received");
				}
				m_listener.processMsgEnd(bisConfig);
				break;

			case CpPrimitiveId.EINSS7_CP_LOGADDR_UPDATE :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_LOGADDR_UPDATE received");
				}
				m_listener.processLogDaemonAddressUpdate(bisConfig);
				break;

			// This primitive and the other "Ignore" cases below only log it; the stream is not
			// consumed and no error is raised.
			case CpPrimitiveId.EINSS7_CP_EXIT_PROCESS :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_EXIT_PROCESS received. Ignore.");
				}
				break;
			case CpPrimitiveId.EINSS7_CP_DIED_PROCESS :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpManagerMessage) EINSS7_CP_DIED_PROCESS received. Ignore.");
				}
				break;
			case CpPrimitiveId.EINSS7_CP_KILL_PROCESS :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpMessage) EINSS7_CP_KILL_PROCESS received. Ignore.");
				}
				break;
			case CpPrimitiveId.EINSS7_CP_DESTROY_PROCESS :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpMessage) EINSS7_CP_DESTROY_PROCESS received");
				}
				m_listener.processDestroyMessage(bisConfig);
				break;
			case CpPrimitiveId.EINSS7CP_MSGFILTERDATA :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpMessage) EINSS7CP_MSGFILTERDATA received. Ignore.");
				}
				break;
			case CpPrimitiveId.EINSS7CP_MSGTRACESET :
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(processCpMessage) EINSS7CP_MSGTRACESET received. Ignore.");
				}
				break;
			default :
				// Unlike the other cases, this log call is not guarded by a log flag; the
				// exception thrown next is caught and reported in processCpMessage.
				IPCLOG("(processCpMessage) Warning! Unknown  CP-M primitive "
				       + primitive);
				throw new CpException(
				                      "Warning! Add parser for unknown CP-M primitive "
				                                      + primitive, ErrorEx.MAJOR, null, CpConst.MSG_ERR,
				                      null, m_provider);
		}
	}

	private void IPCLOG(String s) {
		try {
			// A failure to log is printed to stderr and swallowed, so logging never stops dispatch
			// or error reporting.
			m_provider.logInformation(this + ": " + s);
		} catch (CpException ex) {
			ex.printStackTrace();
		}
	}
}
