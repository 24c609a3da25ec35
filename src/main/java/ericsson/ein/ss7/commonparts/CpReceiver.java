package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.exception.InvalidCpHeaderException;
import ericsson.ein.ss7.commonparts.featuremanager.CpFeatureManager;
import ericsson.ein.ss7.commonparts.featuremanager.features.AbstractFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.Feature;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureID;
import ericsson.ein.ss7.commonparts.featuremanager.features.FeatureStatus;
import ericsson.ein.ss7.commonparts.featuremanager.features.InstanceType;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Receives signals and processes these if necessary. <br>
 */
public final class CpReceiver extends Thread {
    /**
     * Parents encapsulating module ID. <br>
     */
    private final int m_remoteOwnerId;

    /**
     * Parents encapsulating module instance ID. <br>
     */
    private final int m_remoteInstanceId;

    /**
     * Reference to the containing CpMessageProvider. <br>
     */
    private CpMessageProvider m_provider;

    /**
     * Default ListenerProxy. <br>
     */
    private CpProtocolProxyListener m_proxy;

    /**
     * CpMessageImpl used for transport of received data. <br>
     */
    private CpMessageImpl m_usercpm;

    /**
     * DataInputStream for incoming data, used to receive protocol message headers. <br>
     */
    private DataInputStream m_dis;

    /**
     * Max allowed size of user data, updated with received size if needed. <br>
     */
    private volatile int m_maxSize;

    /**
     * HB state according connection state between provider and proxy listener. <br>
     */
    private CpHeartbeatState m_hbState;

    /**
     * Use for synch to update heartbeat state. <br>
     */
    private final Object m_hbStateLock = new Object();

    /**
     * Is used to indicate if we should receive incoming data. <br>
     */
    private volatile boolean m_shouldRun;

    /**
     * Default ListenerProxy. <br>
     */
    private CpMessageUser m_proxyUser;

    /**
     * Used to temporary store header data read from the wire. <br>
     */
    private byte[] m_header = new byte[8];

    /**
     * Used to count messages transferred on the channel. <br>
     */
    private long m_messageCounter = 0;

    /**
     * Constructor to create CP receiver object. <br>
     * 
     * @param provider
     *            The parent CP Provider. <br>
     * @param dis
     *            Data input stream. <br>
     * @param maxDataSize
     *            Max data size. <br>
     * @param proxy
     *            Protocol proxy. <br>
     * @param proxyUser
     *            Protocol proxy user. <br>
     * @param connectionState
     *            Channel state <br>
     * @throws CpException
     *             CP exception. <br>
     */
    public CpReceiver(CpMessageProvider provider, DataInputStream dis, int maxDataSize,
            CpProtocolProxyListener proxy, CpMessageUser proxyUser,
            CpHeartbeatState connectionState) throws CpException {
        // One reusable message of maxDataSize is created here, and every received message
        // overwrites it. Any failure surfaces as a CRITICAL MSG_ERR CpException carrying
        // proxyUser.
        try {
            m_provider = provider;
            m_remoteOwnerId = proxyUser.getPortOwnerId();
            m_remoteInstanceId = proxyUser.getInstanceId();
            setName("CpReceiver[" + ModuleIdConverter.convert(m_remoteOwnerId) + "_" + m_remoteInstanceId
                    + ":" + m_provider.getProviderName() + "]");
            m_proxyUser = proxyUser;
            m_proxy = proxy;
            m_maxSize = maxDataSize;
            m_hbState = connectionState;
            m_dis = dis;

            m_usercpm = (CpMessageImpl) CommonPartsFactory.getInstance().createCpMessage(m_maxSize);
            // The sender instance is the remote side and the receiver instance is this provider.
            // Sender and receiver modules are set per message in parseData.
            m_usercpm.setRemoteInstanceId(m_remoteInstanceId);
            m_usercpm.setSInstanceId(m_remoteInstanceId);
            m_usercpm.setRInstanceId(m_provider.getInstanceId());

        } catch (CpException ce) {
            // throw and handle in proxy start
            throw new CpException("Error creating receiver.", ErrorEx.CRITICAL,
                    proxyUser, CpConst.MSG_ERR, ce);
        }
    }

    /**
     * Receiver thread handler. <br>
     * Receives messages, parses them and sends them to queue. Exception on receipt are handled
     * and initiate close of channel. <br>
     */
    @Override
    public void run() {
        // The flag is only checked between messages. A thread blocked in readFully keeps waiting
        // until data arrives or the stream fails.
        while (m_shouldRun) {
            try {
                parseData();

            } catch (CpInternalException e) {
                // Reported, and the loop continues. This is the oversized-message case, where the
                // payload has already been consumed.
                handleCpInternalException(e);
            } catch (CpException e) {
                handleCpException(e);
            } catch (IOException ioe) {
                handleConnectionException(ioe);
            } catch (RuntimeException e) {
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(run) RunTimerException in Receiver thread\n" + Tools.getStackTrace(e));
                }
                // A runtime failure after stop is only logged.
                if (m_shouldRun) {
                    stopReceive();
                    ErrorHandler.getInstance().handleRuntimeExInThread(e);
                }
            } finally {
                if (LogConst.MSG_LOG_ON) {
                    String info = null;
                    if (m_shouldRun) {
                        info = "parse new message.";
                    } else {
                        info = "stop receiver.";
                    }

                    IPCLOG("(run) message processing finished, " + info);
                }
            }
        }

        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(run) CpReceiver returned from run.");
        }

        // Runs once when the loop ends. After it, calls that touch m_usercpm, such as
        // updateMaxSize, find it null.
        release();
    }

    /**
     * Starts CpReceiver. <br>
     * @throws CpException
     *             If failed to start CpReceiver. <br>
     */
    public synchronized void startReceive() throws CpException {
        // Set before start so the loop is entered. A CpReceiver can be started only once, because
        // Thread.start throws IllegalThreadStateException on a second call.
        m_shouldRun = true;
        super.start();
    }

    /**
     * Stops CpReceiver. <br>
     */
    public void stopReceive() {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(stopReceive) stop Receiver, current state: " + m_shouldRun);
        }

        // Only the flag changes here. m_dis is not closed.
        m_shouldRun = false;
    }

    /**
     * Receiver message buffer size. <br>
     * @param size
     *            new max size. <br>
     */
    public synchronized void updateMaxSize(int size) {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(updateMaxSize) " + m_maxSize + "->" + size);
        }
        // Synchronized like the payload read in parseData, so the buffer is never swapped while
        // data is being read into it.
        m_maxSize = size;

        resetBuffer(size);
    }

    /**
     * Get max allowed size for received message. <br>
     * @return The max size. <br>
     */
    public int getMaxSize() {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(getMaxSize) " + m_maxSize);
        }
        return m_maxSize;
    }

    @Override
    public String toString() {
        return super.getName() + "[number of received messages " + m_messageCounter + "]";

    }

    /**
     * Reads message from connection and handles received data. <br>
     * The heart of the CpReceiver object. <br>
     * @throws IOException
     *             IO exceptions. <br>
     * @throws CpException
     *             CP exceptions. <br>
     */
    private void parseData() throws IOException, CpException {
        // Read maximum size of header
        m_dis.readFully(m_header, 0, 8);

        // check for valid end of header
        if (m_header[7] != 0) {
            // Header layout: bytes 0-1 are the sender, 2-3 the receiver, 4-5 the payload size, 6
            // the primitive and 7 a zero terminator.
            throw new InvalidCpHeaderException(this
                    + ": Last byte of header (8th of 8) has to be 0. "
                    + "Possible parser error! Check header: " + getHeaderAsString());
        }

        // Done before the size checks, so any header with a valid terminator counts as received
        // traffic, even an oversized message.
        updateHbState();

        int sender = 0;
        // The first byte of each pair is set as the high byte. For example, bytes 0x01 0x02 give
        // 258.
        sender = Tools.setLoByteOf2(sender, m_header[1]);
        sender = Tools.setHiByteOf2(sender, m_header[0]);

        int receiver = 0;
        receiver = Tools.setLoByteOf2(receiver, m_header[3]);
        receiver = Tools.setHiByteOf2(receiver, m_header[2]);
        // Messages from sender 161 are always mapped to receiver 300.
        if (sender == CpConst.CP_MANAGER_ID) {
            receiver = CpConst.CPMGR_CLIENT_ID;
        }

        int remoteSize = 0;
        remoteSize = Tools.setLoByteOf2(remoteSize, m_header[5]);
        remoteSize = Tools.setHiByteOf2(remoteSize, m_header[4]);
        if (remoteSize < 0) {
            throw new InvalidCpHeaderException(this
                    + ": Invalid size! Possible parser error! "
                            + "Check header: " + getHeaderAsString());
        }

        int primitive = 0;
        // The primitive is a single byte; byte 7 is the terminator.
        primitive = Tools.setLoByteOf2(primitive, m_header[6]);

        // This lock is shared with updateMaxSize and the exception handlers. The header read above
        // stays outside it, so a blocked read does not hold the lock.
        synchronized (this) {
            m_usercpm.setSize(remoteSize);
            m_usercpm.setPrimitive(primitive);
            m_usercpm.setSender(sender);
            m_usercpm.setReceiver(receiver);

            // An oversized payload is still read in full. For example, with m_maxSize 4096 and
            // remoteSize 5000, all 5000 bytes go to a throwaway array so the next read starts at a
            // header.
            if (remoteSize > m_maxSize) {
                // invalid size - read data anyway to avoid unprocessed data
                // on the wire
                byte[] dump = new byte[remoteSize];
                m_dis.readFully(dump, 0, remoteSize);
                // A copy is reported because m_usercpm is overwritten by the next message.
                CpMessage logCpm = m_usercpm.duplicateBySize();
                logCpm.setData(dump);
                logParsedData(logCpm);
                throw new CpInternalException(this
                        + ": Received CP message has invalid size " + remoteSize
                        + ". MaxMsgBufferSize is " + m_maxSize + ".",
                        ErrorEx.MAJOR,
                        logCpm, CpConst.MSG_SIZE_ERROR, null,
                        m_provider);
            } else if (remoteSize > 0) {
                // also data to read
                byte[] data = m_usercpm.getData();
                // Here remoteSize is at most m_maxSize, and the read relies on the buffer being at
                // least m_maxSize long.
                m_dis.readFully(data, 0, remoteSize);
            }

            logParsedData(m_usercpm);

            switch (primitive) {
            case CpPrimitiveId.PRIVATE_CON_REL:
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(parseHeader) PRIVATE_CON_REL received. "
                            + "Connection released from remote side. Stop receiver "
                            + "and notify proxy!");
                }
                // The receiver is stopped before the proxy is told, so no further read is
                // attempted on the released connection. A later stream error is then ignored as a
                // stopped receiver's.
                stopReceive();
                m_proxy.processPrivateConRelease();
                break;
            case CpPrimitiveId.HB_PRIMITIVE:
                // HB
                processHeartbeat(1);
                break;
            default:
                // normal messages
                processNormalMessage();
                break;
            }

            // Counts every message that gets this far, heartbeats included. Oversized messages
            // throw before this point.
            m_messageCounter++;
        }
    }

    /** Log parsed data. */
    private void logParsedData(CpMessage invalidSizeMsg) {
        if (LogConst.MSG_LOG_ON) {
            IPCLOG("(parseData)\n\n " + "New message received with invalid size" + "\n " + "----------------------------- " + "\n Sender:       "
                    + ModuleIdConverter.convert(invalidSizeMsg.getSender()) + "\n Receiver:     " + ModuleIdConverter.convert(invalidSizeMsg.getReceiver())
                    + "\n Data size:    " + invalidSizeMsg.getSize() + "\n Primitive ID: " + invalidSizeMsg.getPrimitive()
                    + "\n Header:       " + getHeaderAsString() + "\n Data:         "
                    + (invalidSizeMsg.getSize() > 0?
                            new String(Tools.bytesToHex(invalidSizeMsg.getData(), 0, invalidSizeMsg.getSize()))
                            : "empty") + "\n");
        }
    }

    /**
     * Update heart beat state when data has been received. <br>
     * Always done within a synch block. <br>
     */
    private void updateHbState() {
        synchronized (m_hbStateLock) {
            // Null when no state was given or after release. Then only a warning is logged.
            if (m_hbState != null) {
                m_hbState.setMsgReceived(true);
                if (LogConst.CP_HB_LOG_ON) {
                    IPCLOG("(updateHbState) HB state updated that new message received: "
                            + m_hbState);
                }
            } else if (LogConst.LOG_ON) {
                IPCLOG("(updateHbState) Warning! HB state is unavailable!");
            }
        }
    }

    /**
     * Release all references held. <br>
     */
    private void release() {
        m_proxy = null;
        m_proxyUser = null;
        m_usercpm = null;
        m_dis = null;
        m_hbState = null;
        m_header = null;
    }

    private String getHeaderAsString()
    {
        return new String(Tools.bytesToHex(m_header, 0, 8));
    }
    
    /**
     * Handle Connection exception, like on normal stop etc. <br>
     * @param ex
     *            original exception. <br>
     */
    private void handleConnectionException(Exception ex) {
        // Three cases. If the provider is closing, the break is expected and the receiver just
        // stops. If the receiver is running, the break is unexpected: the transport is destroyed,
        // a CRITICAL MSG_BROKEN_CONNECTION is reported and the receiver stops. If it is already
        // stopped, the error came from the stop and is only logged.
        if (m_provider.isClosed()) {
            // provider closed: the transports are being closed, just stop
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(handleConnectionException) provider is closed. Stop receiver.");
            }
            stopReceive();
        } else if (m_shouldRun) {
            try {
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(handleConnectionException) destroy tranport of " + m_proxy);
                }

                // A failure here is reported but does not prevent the broken-connection report
                // below.
                m_proxy.destroyTransport();

            } catch (CpException ce1) {
                // handle and report
                ErrorHandler.getInstance().reportError(ce1);
            }
            ErrorHandler.getInstance()
                    .reportError(
                            new CpException("Connection unexpectedly broken for: " + m_proxyUser,
                                    ErrorEx.CRITICAL, m_proxyUser,
                                    CpConst.MSG_BROKEN_CONNECTION, ex, m_provider));

            m_shouldRun = false;
        } else {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(handleConnectionException) received is stopped, ignore "
                        + "connection error.\n" + Tools.getStackTrace(ex));
            }
        }
    }

    /**
     * Handle CP exception during parsing of received message. <br>
     * @param e
     *            CP exception. <br>
     */
    private void handleCpException(CpException e) {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(run) CpException in Receiver thread \n" + Tools.getStackTrace(e));
        }
        // We do not try to recover from this error, we shall stop and exit..
        synchronized (this) {
            // Any CpException ends the receiver. Only one raised while it is running is reported.
            if (m_shouldRun) { // if receiver is stopped discard
                // invalid message
                e.setProvider(m_provider);
                ErrorHandler.getInstance().reportError(e);
                stopReceive();
            }
        }
    }

    /**
     * Handle CP internal exception during parsing of received message. <br>
     * @param e
     *            The exception. <br>
     */
    private void handleCpInternalException(CpInternalException e) {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(run) CpInternalException in Receiver thread \n" + Tools.getStackTrace(e));
        }

        // Report only, the receiver keeps running.
        synchronized (this) {
            ErrorHandler.getInstance().reportError(e);
        }
    }

    /**
     * Process received heart beats. <br>
     * 
     * @param version
     *            the heart beat version. <br>
     * @throws CpException
     *             CP exception. <br>
     * @throws IOException 
     */
    private void processHeartbeat(int version) throws CpException, IOException {
        // heart beats are only logged
        if (LogConst.CP_HB_LOG_ON) {
            // Heartbeat state was already updated in parseData. Version 1 is the HB_PRIMITIVE
            // header primitive; version 2 is the heartbeat sub-id inside PRIVATE_CP_CONFIG.
            IPCLOG("(processHeartbeat) received heartbeat v" + version + ": "
                    + ModuleIdConverter.convert(m_usercpm.getSender())
                    + " --> "
                    + ModuleIdConverter.convert(m_usercpm.getReceiver()));
        }
    }

    /**
     * Process received normal messages. <br>
     * Delegates message to connected provider. <br>
     * 
     * @throws CpException
     *             CP exceptions. <br>
     * @throws IOException 
     */
    private void processNormalMessage() throws CpException, IOException {
        byte[] data = m_usercpm.getData();
        // For PRIVATE_CP_CONFIG the first payload byte selects the sub-type. Everything else,
        // including other sub-types, goes to the provider as the shared m_usercpm, which the next
        // message overwrites.
        byte version = data[0];

        // check for heart beat or feature info
        if ((m_usercpm.getPrimitive() == CpPrimitiveId.PRIVATE_CP_CONFIG)
                && (version == CpPrimitiveId.EINSS7CP_FEATURE_INFO)) {

            processFeatureInfo();
        } else if ((m_usercpm.getPrimitive() == CpPrimitiveId.PRIVATE_CP_CONFIG)
                && (version == CpPrimitiveId.EINSS7CP_HB_PRIM)) {

            processHeartbeat(2);
        } else {
            // normal message, sent to provider
            m_provider.sendMessageInternal(m_usercpm, true);
        }
    }

    /**
     * Resets message in receiving buffer if needed. <br>
     * @param incomeMsgSize
     *            The incoming message size. <br>
     */
    private void resetBuffer(int incomeMsgSize) {
        // Must run before release, while m_usercpm is still set.
        int oldSize = m_usercpm.getData().length;

        int newSize = -1;
        // Any length differing from m_maxSize triggers a new buffer. With a 4096 buffer, an update
        // to 8192 gives an 8192 buffer and an update to 2048 gives a 2048 buffer. Old contents are
        // not copied.
        if (oldSize != m_maxSize) {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(resetBuffer) Update buffer using latest MSGBUFSIZE: "
                        + oldSize + "->" + m_maxSize);
            }
            newSize = m_maxSize;
        }

        if (oldSize < incomeMsgSize) {
            // store a bigger message.
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(resetBuffer) Received message with too much size! Update buffer: "
                        + oldSize + "->" + incomeMsgSize);
            }

            newSize = incomeMsgSize;
        }

        // if needed, resets buffer.
        if (newSize > -1) {
            // allocate a new buffer and resets CpMessageImpl data buffer
            byte[] newBuffer = new byte[newSize];
            m_usercpm.setData(newBuffer);
            // The provider data is kept at the same size as the buffer.
            m_provider.getProviderData().setMsgBufferSize(newSize);
        }
    }

    /**
     * Processing feature info message. <br>
     * Update local feature state tables. <br>
     * @throws CpException
     *             CpException. <br>
     * @throws IOException 
     */
    private void processFeatureInfo() throws IOException, CpException {
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) EINSS7_FEATURE_INFO received");
        }
        // Offset 1 skips the sub-type byte. The rest is the PID, a process-type byte, the instance
        // ID, a scope byte, a feature count, and then that many feature ID and status-byte pairs.
        ByteArrayInputStream bais = new ByteArrayInputStream(
                m_usercpm.getData(), 1, m_usercpm.getSize());

        int remotePID = Tools.readLM4Integer(bais);
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) parsed remote process PID " + remotePID);
        }

        // read returns -1 once the payload runs out, so a truncated message yields -1 values here
        // rather than an exception.
        int remoteProcessTypeId = bais.read();
        InstanceType remoteProcessType = new InstanceType(remoteProcessTypeId);
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) parsed remote process type "
                    + remoteProcessType + ". (" + remoteProcessTypeId + ")");
        }

        int remoteInstanceId = Tools.readLMInteger(bais);
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) parsed remote process instance ID "
                    + remoteInstanceId);
        }

        int featureScope = bais.read();
        String scope = null;
        // Any other scope value is logged as null and ignored in processFeatureStatus.
        if (featureScope == CpFeatureManager.FEATURE_STATUS_SCOPE_PROCESS) {
            scope = "Per Process";
        } else if (featureScope == CpFeatureManager.FEATURE_STATUS_SCOPE_STACK) {
            scope = "Per Stack";
        }
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) parsed feature scope: "
                    + scope + " (" + featureScope + ")");
        }

        int nbrOfFeatures = Tools.readLMInteger(bais);
        if (LogConst.SERVER_LOG_ON) {
            IPCLOG("(processFeatureInfo) number of features "
                    + nbrOfFeatures);
        }

        // For logging read all remote feature status here.
        Map<FeatureID, FeatureStatus> remoteFeatures =
                new HashMap<FeatureID, FeatureStatus>();
        for (int i = 0; i < nbrOfFeatures; i++) {
            int fId = Tools.readLM4Integer(bais);
            FeatureID featureId = new FeatureID(fId);
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(processFeatureInfo) parsed feature id "
                        + fId + ". " + featureId);
            }
            int fStatus = bais.read();
            FeatureStatus remoteFeatureStatus = FeatureStatus.valueOf(fStatus);
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(processFeatureInfo) parsed feature status "
                        + fStatus + ". " + remoteFeatureStatus);
            }
            remoteFeatures.put(featureId, remoteFeatureStatus);
        }

        if (CpFeatureManager.isFeatureManagementAvailable()) {
            processFeatureStatus(remoteFeatures, remoteProcessType,
                    remoteInstanceId, featureScope);
        } else {
            if (LogConst.SERVER_LOG_ON) {
                IPCLOG("(processFeatureInfo) feature management disabled. Ignore message.");
            }
        }
    }

    /**
     * Process feature status update. <br>
     * 
     * @param remoteFeatures
     *            remote feature info. <br>
     * @param remoteProcessType
     *            remote process type. <br>
     * @param remoteInstanceId
     *            remote process instance ID. <br>
     * @param featureScope
     *            feature scope, 0 => per process, 1 => per stack. <br>
     * @throws CpException
     *             CP exception. <br>
     */
    private void processFeatureStatus(
            Map<FeatureID, FeatureStatus> remoteFeatures,
            InstanceType remoteProcessType, int remoteInstanceId,
            int featureScope) throws CpException {
        // HashMap order, so features are applied in no fixed order.
        Set<Map.Entry<FeatureID, FeatureStatus>> fIDs = remoteFeatures.entrySet();
        for (Iterator<Map.Entry<FeatureID, FeatureStatus>> iterator = fIDs.iterator(); iterator
                .hasNext();) {
            Map.Entry<FeatureID, FeatureStatus> featureEntry =
                    iterator.next();

            Feature remoteFeature = AbstractFeature.createFeature(featureEntry.getKey(),
                    remoteProcessType);
            FeatureStatus remoteFeatureStatus = featureEntry.getValue();
            if (remoteFeature == null) {
                continue; // not a feature of this stack: ignored, like one without a handler
            }

            CpFeatureManager featureManager =
                    m_provider.getFeatureManager();

            switch (featureScope) {
            case CpFeatureManager.FEATURE_STATUS_SCOPE_PROCESS:
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(processFeatureStatus) update feature process status.");
                }
                // Per-process status is tied to the remote instance ID; per-stack status is not.
                featureManager.updateFeatureProcessStatus(remoteFeature,
                        remoteFeatureStatus, remoteInstanceId);
                break;
            case CpFeatureManager.FEATURE_STATUS_SCOPE_STACK:
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("(processFeatureStatus) update feature stack status.");
                }
                featureManager.updateFeatureStackStatus(remoteFeature,
                        remoteFeatureStatus);
                break;
            default:
                if (LogConst.SERVER_LOG_ON) {
                    IPCLOG("Unknown feature scope " + featureScope);
                }
                break;
            }
        }
    }

    /** Used for logging info for this class. */
    private void IPCLOG(String outputMsg) {
        try {
            // Logging failures are printed, not thrown, so a log call never stops the receiver.
            m_provider.logInformation(this + ": " + outputMsg);
        } catch (CpException ce) {
            ce.printStackTrace();
        }
    }

}
