/*
 * Holds the integer identifiers of the CP primitives as named constants. Each event class passes
 * one of them to its superclass constructor. Builders such as CpMsgOpenProcess and CpNewProcessReg
 * write that id as the first byte of the encoded message.
 */
package ericsson.ein.ss7.commonparts.event;

/**
 * CP message Ids.
 */
public class CpPrimitiveId
{

    /**
     * The private configuration and heartbeat ids sit near the top of the byte range, well apart
     * from the generic block that starts at zero.
     */
    public static final int PRIVATE_CP_CONFIG = 0xf7;

    public static final int HB_PRIMITIVE = 0xf5;

    // CP generic primitives.
    public static final int EINSS7_CP_NEW_PROCESS_REG         = 0x00;
    public static final int EINSS7_CP_REDIR_TABLE             = 0x01;
    public static final int EINSS7_CP_NEW_PROCESS_MSGOPEN     = 0x02;
    public static final int EINSS7_CP_PROCESS_MSG_CLOSE       = 0x03;
    public static final int EINSS7_CP_STATIC_CONFIG           = 0x04;
    public static final int EINSS7_CP_STATIC_ADDR             = 0x05;
    public static final int EINSS7_CP_END_OF_CONFIG           = 0x06;
    /**
     * No constant takes 0x07, so the generic numbering resumes here at 0x08.
     */
    public static final int EINSS7_CP_LOGADDR_UPDATE          = 0x08;
    public static final int EINSS7_CP_EXIT_PROCESS            = 0x09;
    public static final int EINSS7_CP_DIED_PROCESS            = 0x0A;
    public static final int EINSS7_CP_DESTROY_PROCESS         = 0x0B;
    public static final int EINSS7_CP_KILL_PROCESS            = 0x0C;

    /**
     * The EINSS7CP_ names continue the same sequence without a gap from 0x0D.
     */
    public static final int EINSS7CP_SUBSCRIBE                = 0x0D;
    public static final int EINSS7CP_METADATA                 = 0x0E;
    public static final int EINSS7CP_LOG_CONFIGURATION        = 0x0F;
    public static final int EINSS7CP_SEND_BUFFER_SIZE         = 0x10;
    public static final int EINSS7CP_ACTIVATE_WOULDBLOCK      = 0x11;

    /**
     * Each LOGD request and its confirm use consecutive values, with the request first.
     */
    public static final int LOGD_RESTART_FILE_REQ             = 0x12;
    public static final int LOGD_RESTART_FILE_CONF            = 0x13;

    public static final int EINSS7CP_IPCONFIGURATION          = 0x14;
    public static final int EINSS7CP_AQS_SEQ_NUMBERS_UPDATE   = 0x15;
    public static final int EINSS7CP_TRACES_LIMIT             = 0x16;
    public static final int EINSS7CP_DROP_PRIM                = 0x17;
    public static final int LOGD_CHANGE_FORMAT_REQ            = 0x18;
    public static final int LOGD_CHANGE_FORMAT_CONF           = 0x19;
    public static final int EINSS7CP_HB_PRIM                  = 0x1A;

    public static final int EINSS7CP_MSGFILTERDATA            = 0x1B;
    public static final int EINSS7CP_SET_CONFIG_PARAM         = 0x1C;
    public static final int EINSS7CP_EMULATE_BC_PRIM          = 0x1D;
    public static final int EINSS7CP_LOCATION_PRIM            = 0x1E;
    public static final int EINSS7CP_MSGTRACESET              = 0x1F;
    public static final int EINSS7CP_LOGS_LIMIT               = 0x20;

    /**
     * This is the highest generic id; the internal ids jump to 0x32, leaving 0x22 to 0x31
     * unassigned.
     */
    public static final int EINSS7CP_FEATURE_INFO             = 0x21;

    // Internal primitives
    public static final int PRIVATE_CON_REQ                   = 0x32; // Connect request
    public static final int PRIVATE_CON_CONF                  = 0x33; // Connect confirm
    public static final int PRIVATE_CON_REL                   = 0x34;
    /**
     * Every value fits in one unsigned byte, because ByteArrayOutputStream.write keeps only the
     * low eight bits of the id it is given.
     */
    public static final int PRIVATE_CON_REQ_AND_CONFIG        = 0x35;
}
