package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.Tools;

import java.lang.reflect.Field;

/**
 * Contains constant definitions.
 * 
 * <p>Static Constants:
 * <br>{@link #CP_VERSION}
 * <br>{@link #MAX_CONFIGURABLE_CPMESSAGE_SIZE}
 * <br>{@link #DEFAULT_MAX_CPMESSAGE_SIZE}
 *
 * <p>Application Interfacing User Numbers:
 * <br>{@link #BEFEIF_ID} Backend/Frontend Interface. 
 * <br>{@link #FEIF_ID} Frontend/Backend Interface. 
 * <br>{@link #EXP_MTPL2_ID} External MTP-L2 -> Core MTP-L2. 
 * <br>Note{@link #SAALIF01_ID} Used with MML Filter REC:SAALIF;  
 * <br>
 */
public class CpConst
{
    /**
     * Returns an overview of all constants in this class.
     * 
     * @return the constants and their values found in this class.
     * 
     * @category Debug
     */
    public String toString()
    {
        // getFields returns public fields only, including any declared by a subclass when called
        // on one. The package-private constants such as INPUT_LOG_ON, PROPERTY_JCP_NOEXIT and
        // CLOSE_ON_SHUTDOWN therefore never appear in the overview, and the order of the array is
        // not specified by the reflection API.
        Field[] f = getClass().getFields();
        StringBuffer sb = new StringBuffer();
        try
        {
            for (int i = 0; i < f.length; i++)
            {
                sb.append(f[i].getName());
                sb.append("=");
                // Every field read here is static, so Field.get ignores the instance argument; int
                // and boolean values are boxed and printed through their own toString.
                sb.append(f[i].get(this));
                sb.append("\n");
            }
        }
        catch (IllegalAccessException e)
        {
            // Receiving this exception is a fatal internal CP bug.
            throw new RuntimeException("BUG: " + e.toString());
        }
        // Each entry is "NAME=value" followed by a newline, so the result also ends with a
        // newline, for example "MAX_HEADER_SIZE=8\n".
        return sb.toString();
    }

    /**
     * Demonstrates how to display an overview of all constants in this class.
     * 
     * @param args As usual main is ignored.
     * 
     * @category Debug
     */
    public static void main(String[] args)
    {
        // An instance is created only because toString is an instance method; the class holds no
        // state of its own.
        CpConst cc = new CpConst();
        // println adds one more line break after the newline that already ends the last entry.
        System.out.println(cc.toString());
    }

    // ------------- Environment settings ------------------------------
    /** OS file separator */
    public static final String OS_FILE_SEPARATOR = 
        System.getProperty("file.separator", "/");

    /** OS Line separator */
    public static final String OS_LINE_SEPARATOR =
        System.getProperty("line.separator", "\n");

    /** 
     * The CP protocol version, read from the system property
     * <code>com.ericsson.jcp_protocol_version</code> (default 10).
	 * A constant only used internally related to JCP functionality. 
	 */
    public static final int CP_VERSION =
        Integer
            .parseInt(System.getProperty("com.ericsson.jcp_protocol_version","10"));
    
    /**
     * The version of JCP.
     * 
     * @category Utility
     */
    public static final String JCP_VERSION = "R7F";

    /** This constant is used in environments where a gateway is
     * used and wild carding of instance Id is prohibited.
     * 
     * The wildcard id is 255 from protocol version 10, otherwise 10.
     * 
     * @category Utility
     */
    public static final int WILD_CARD_INST_ID_ = CP_VERSION >= 10 ? 255 : 10;

    /**
     * The maximum size for user configuration of buffer size for 
     * incoming CPMessages.
     *
     * Note, this only affects the receive buffer in the CpMessageProvider.
     */
    public static final int MAX_CONFIGURABLE_CPMESSAGE_SIZE = 65000;

    /** 
	 * If no maximum CP message size is set, this value is used.
	 * The DEFAULT_MAX_CPMESSAGE_SIZE can be initialized on the system level
	 * by assigning a value to "com.ericsson.jcp_default_msg_buf_size".
	 */
    public static final int DEFAULT_MAX_CPMESSAGE_SIZE = 
        Integer.parseInt(System.getProperty("com.ericsson.jcp_default_msg_buf_size", "5000"));

    /** 
	 * The size of messages queues. 
	 * If not full length, this value is used. 
	 */
    public static final int DEFAULT_QUEUE_SIZE = 8;

    /** 
	 * The time in milliseconds to join terminating client or server
	 * threads. The default value is 5000 ms.
	 */
    public static final int JOIN_TIME =
        Integer.parseInt(System.getProperty("com.ericsson.jcp_thread_join_time", "5000"));

    /** System property name for log on or off */
    public static final String PROPERTY_JCP_LOG = "com.ericsson.jcp_log";

    /** System property name for the JCP configuration file format. */
    public static final String PROPERTY_JCP_CONFIG_FILE_FORMAT = "com.ericsson.jcp_config_file_format";

    /** Binary JCP configuration file format value. 
     */
    public static final String PROPERTY_JCP_FILE_FORMAT_BINARY = "binary";

    /** ASCII JCP configuration file format value. 
     */
    public static final String PROPERTY_JCP_FILE_FORMAT_ASCII = "ascii";

    /** System parameter name for IP addresses.
     */
    public static final String PROPERTY_JCP_IP_ADDRESSES = "com.ericsson.jcp_ip_addresses";

    /** System parameter name for IP aliases.
     */
    public static final String PROPERTY_JCP_IP_ALIASES = "com.ericsson.jcp_ip_aliases";

    /** System parameter name for VIP.
     */
    public static final String PROPERTY_JCP_INCLUDE_VIP = "com.ericsson.jcp_include_vip";

    /** The header size of a CPMessage. Protocol internal use. */
    public static final int MAX_HEADER_SIZE = 8;

    /** Input messages log on or off. */
    static final boolean INPUT_LOG_ON = true;

    /** System property name for noexit */
    static final String PROPERTY_JCP_NOEXIT = "com.ericsson.jcp_noexit";

    
	/** Keep track whether the OS which the program is running on allows
	* System.exit calls.
	*/
	public static final boolean IS_EXIT_NOT_ALLOWED =
		System.getProperty("os.name") != null
			&& (System.getProperty("os.name").equalsIgnoreCase("telorb")
				|| System.getProperty("os.name").equalsIgnoreCase("dicos"))
			|| Tools.parseBoolean(PROPERTY_JCP_NOEXIT);

    /** Close on a shutdown signal */
    static final String PROPERTY_CLOSE_ON_SHUTDOWN = "com.ericsson.jcp_close_on_shutdown";

    /** Keep track whether shutdown hook is enabled */
    static final boolean CLOSE_ON_SHUTDOWN =
    Tools.parseBoolean(PROPERTY_CLOSE_ON_SHUTDOWN);

    // -----------------------------------------------------------------
    // Identifies all application interfacing users and their intention.
    // -----------------------------------------------------------------

    /** Application Interfacing User Number(AUN) for the Backend/Frontend Interface. */
    public static final int BEFEIF_ID = 87;
	
	/** 
	 * USED WITH MML FILTER REC:SAALIF<br>
	 * Application Interfacing User Number(AUN) for SAAL signal link 01.
	 * <ul>
	 * <li>APC Signalling -&gt; Core, Layer 2C</li>
	 * <li>Core -&gt; APC Signalling, Layer 2C</li>
	 * </ul> 
	 */
    public static final int SAALIF01_ID = 144;

	/** 
	 * USED WITH MML FILTER REC:SAALIF<br> 
	 * Application Interfacing User Number(AUN) for SAAL signal link 02.<br>
	 *
	 * See {@link #SAALIF01_ID} information for details. 
	 * */
    public static final int SAALIF02_ID = 145;

	/** 
	 * USED WITH MML FILTER REC:SAALIF<br> 
	 * Application Interfacing User Number(AUN) for SAAL signal link 03.<br>
	 *
	 * See {@link #SAALIF01_ID} information for details. 
	 */
    public static final int SAALIF03_ID = 146;
	
	/** 
	 * USED WITH MML FILTER REC:SSCFNNI<br>
	 * Application Interfacing User Number(AUN) for SSCF NNI signal link 01.
	 * <ul>
	 * <li>APC Signalling -&gt; Core, Layer 2C</li>
	 * <li>Core -&gt; APC Signalling, Layer 2C</li>
	 * </ul> 
	 */
    public static final int SSCF01_ID = 147;

	/** 
	 * USED WITH MML FILTER REC:SSCFNNI<br>
	 * Application Interfacing User Number(AUN) for SSCF NNI signal link 02<br>
	 *
	 * See {@link #SSCF01_ID} information for details. 
	 */
    public static final int SSCF02_ID = 148;

	/** 
	 * USED WITH MML FILTER REC:SSCFNNI<br>
	 * Application Interfacing User Number(AUN) for SSCF NNI signal link 03<br>
	 *
	 * See {@link #SSCF01_ID} information for details. 
	 */
    public static final int SSCF03_ID = 149;

	/** 
	 * USED WITH MML FILTER REC:SSCOP<br>
	 * Application Interfacing User Number(AUN) for SSCOP signal link 01.
	 * <ul>
	 * <li>APC Signalling -&gt; Core, Layer 2C</li>
	 * <li>Core -&gt; APC Signalling, Layer 2C</li>
	 * </ul> 
	 */
    public static final int SSCOP01_ID = 150;

	/** 
	 * USED WITH MML FILTER REC:SSCOP<br>
	 * Application Interfacing User Number(AUN) for SSCOP signal link 02<br>
	 *
	 * See {@link #SSCOP01_ID} information for details. 
	 */
    public static final int SSCOP02_ID = 151;

	/** 
	 * USED WITH MML FILTER REC:SSCOP<br>
	 * Application Interfacing User Number(AUN) for SSCOP signal link 03<br>
	 *
	 * See {@link #SSCOP01_ID} information for details. 
	 */
    public static final int SSCOP03_ID = 152;

	/** 
	 * USED WITH MML FILTER REC:CPCS<br>
	 * Application Interfacing User Number(AUN) for CPCS signal link 01.
	 * <ul>
	 * <li>APC Signalling -&gt; Core, Layer 2C</li>
	 * <li>Core -&gt; APC Signalling, Layer 2C</li>
	 * </ul> 
	 */
    public static final int CPCS01_ID = 153;

	/** 
	 * USED WITH MML FILTER REC:CPCS<br>
	 * Application Interfacing User Number(AUN) for CPCS signal link 02<br>
	 *
	 * See {@link #CPCS01_ID} information for details. 
	 */
    public static final int CPCS02_ID = 154;

	/** 
	 * USED WITH MML FILTER REC:CPCS<br>
	 * Application Interfacing User Number(AUN) for CPCS signal link 03<br>
	 *
	 * See {@link #CPCS01_ID} information for details. 
	 */
    public static final int CPCS03_ID = 155;

	/** 
	 * USED WITH MML FILTER REC:FEIF<br>
	 * Application Interfacing User Number(AUN) for MTPL2 
	 * 
	 * Also always used <b>internally</b> from layer 2C at PP3/PP4
	 * for sending to FEIF.
	 * <ul>
	 * <li>APC Signalling -&gt; Core, Layer 2C</li>
	 * <li>Core -&gt; APC Signalling, Layer 2C</li>
	 * </ul> 
	 */
    public static final int FEIF_ID = 160;

	/** Application Interfacing User Number(AUN) External MTP-L2 -&gt; Core MTP-L2. 
	 * This user number identifies that the user is an external
	 * integrated MTP-L2 implementation. 
	 * 
	 * It is <b>only</b> used internally for L2C integration.
	 * */
    public static final int EXP_MTPL2_ID = 169;

    // -----------------------------------------------------------------
    // Identifies all client users and their intention.
    // Initial IDs of SS7 must be 0,1,2,3, ...
    // -----------------------------------------------------------------
    /** SS7 base class ID.
     * 
     * Not used! Do not send to this address in a CPMessage!
     * */
    public static final int SS7_BASE_ID = 0;
    
    /** Mobile Application Part. STANDARD 
     * <ul>
     * <li>MAP -> MAPUP</li>
     * <li>MAPUP -> MAP</li>
     * </ul> 
    */
    public static final int MOBILE_ID = 1;

    /** Public land mobile network. 
     * <ul>
     * <li>MAP -> MAPUP</li>
     * <li>MAPUP -> MAP</li>
     * </ul> 
     * */
    public static final int PLMN_ID = 2;

    /** Mobile Application Part. */
    public static final int MAP_ID = 3;
    
    /** Transaction Capabilities Application Part. */
    public static final int TCAP_ID = 4;
    
    /** Signalling Connection Control Part.
     * <ul>
     * <li>SCCP -> SCCPUP</li>
     * <li>SCCPUP -> SCCP</li>
     * </ul> 
     */
    public static final int SCCP_ID = 5;

	/** Instance of ApcSignalling class.
	 */
    public static final int MTPL3_ID = 6;
    /**
     * Part of the 0,1,2,3,... sequence that the section header requires for the initial SS7 ids;
     * inserting a value here would shift that sequence.
     */
    public static final int MGMT_ID = 7;
    
	/** APC SS7 Raw Data Test Reader. Only for testing. May need to make simulation file. 
	 * It uses: <code>/src/application/ApcTestReader.java</code>. 
	*/
    public static final int TESTREADER_ID = 8;
    
	/** APC SS7 Raw Data Test Logger. Only for testing. 
	* Writes a byte stream log file (<b>to file system</b>) from all messages. 
	* 
	* It uses: <code>/src/application/ApcTestLogger.java</code> or <code>
	* /src/application/JcpUtilTestDump.java</code>. 
	 */
    public static final int TESTLOGGER_ID = 9;
    
    /** Telephone User Part.
     * <ul>
     * <li>TUP -> TUPUP</li>
     * <li>TUPUP -> TUP</li>
     * </ul> 
     */
    public static final int TUP_ID = 10;
    
    /**Data User Part.
     * <ul>
     * <li>DUP -> DUPUP</li>
     * <li>DUPUP -> DUP</li>
     * </ul>  
     */
    public static final int DUP_ID = 11;

    /** ISDN User Part.
     * <ul>
     * <li>ISUP -> ISUPUP</li>
     * <li>ISUPUP -> ISUP</li>
     * </ul>  
     */
    public static final int ISUP_ID = 12;

	/** Instance of Mtpl2R0 (HD runs on top). Depending on the used 
	 * MTP-L2 release for one instance/connection at a time.
	 */
    public static final int MTPL2_ID = 13;

    /** Instance of Mtpl2R1 (HB supervison runs on top). */
    public static final int MTPL2R1_ID = 14;

    /** Instance of Mtpl2R2 (HD runs on top). */
    public static final int MTPL2R2_ID = 15;

    /** Used with interaction initiation. */
    public static final int SCCP_INIT_ID = 16;

    // User numbers for upper layer MTP Distributors
    /* Separate ID to avoid TUPUP messages to be buffered as TUP. */
    public static final int TUPUP_ID = 17;
    /**
     * Each upper layer id sits directly after TUPUP_ID: TUPUP 17, ISUPUP 18, DUPUP 19. The order
     * differs from TUP 10, DUP 11, ISUP 12, so the offset from the lower layer id is not constant.
     */
    public static final int ISUPUP_ID = 18;
    public static final int DUPUP_ID = 19;

    /** BSS Application Part. 
     * <ul>
     * <li>BSSAP -> BSSAPUP</li>
     * <li>BSSAPUP -> BSSAP</li>
     * </ul> 
     * */
    public static final int BSSAP_ID = 20;

	/** INtelligent Network Application Part. INAP/R1.
	 *  "INAP R1" SS7 protocol. 
	 *  Applying AUN values for the following Phases.
	 *  <ul>
	 *  <li>INAP -> INAPUP</li>
	 *  <li>INAPUP -> INAP</li>
	 *  </ul> 
	 */
    public static final int INAP_ID = 21;
    
    /** INAP R1 Multiplexer upper layer function that is used
     * when sending information to users who have registered
     * a listener towards the layer 1 module.
     * 
     * The Phase 1 layer 1 codec protocol is the only one able to register listeners,
     * therefore this id is only used by codec of Phase 1.
     * 
     * This ID is not used at PP1 or PP2 level. 
     *  */
    public static final int INAPUP_ID = 22;

	/** A reference id to use for an external (X) management client in a developer test. */
    public static final int XMGMT_ID = 23;

	/** Call Control.
	 * Used in ExaminatonCallControl. */
    public static final int CC_ID = 24;

	/** Interworking equipment. It is like a nailed up ISUP connection. */
    public static final int IWE_ID = 25;

	/**  Operation and Maintenance facilities. Global broadcast. 
	 * Runs as background task. Not visible. <br> 
	 * <code>/src/application/OMServiceInfo.java</code> for an example.<br>
	 * <code>/src/application/OMClient.java</code> for an example.<br>
	 * <code>/src/application/OMServerExample.java</code> for an example.<br>
	 * */
    public static final int OM_ID = 26;

	/** Menu Man-Machine Interface. */
    public static final int MMI_ID = 27;
	/** 
	 * Mobile Application Part Upper Layer. INtended used on PP3, PP4.
	 * Sent to from MAP at PP3.
	 */
    public static final int MAPUP_ID = 28;
	
	/**
	 * The numbers run on without gaps, so a new id cannot go into this range without taking a
	 * value from its neighbours.
	 */
	public static final int ISTUP_ID = 29;
    public static final int IS41_ID = 30;
    /** A reference id to use for an external (X) management client in a developer test. 
     * Used when an application class is implementing <code>ericsson.ein.ss7.commonparts.IProviderId</code>.
     */
    public static final int XMGMT2_ID = 31;
    
    /**
     * Continues the Mtpl2 release series after MTPL2R2_ID 15, but it jumps to 32. The series is
     * therefore not one contiguous block, and the number cannot be derived from the release by a
     * single offset.
     */
    public static final int MTPL2R3_ID = 32;
    public static final int MTPL2R4_ID = 33;
    
    /** Class Id for L210 communication within ericsson.ein.ss7.commonparts/testing packages. 
     * Also reserved for instance of Mtpl2R5.
     * */
    public static final int MTPL2R5_ID = 34;
    /** SINK */
    public static final int MTPL2R6_ID = 35;
    /** SINK */
    public static final int MTPL2R7_ID = 36;
    /** SINK */
    public static final int MTPL2R8_ID = 37;
    /** SINK */
    public static final int MTPL2R9_ID = 38;
    /** SINK */
    public static final int MTPL2R10_ID = 39;
    
    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER01_ID = 40;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER02_ID = 41;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER03_ID = 42;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER04_ID = 43;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER05_ID = 44;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER06_ID = 45;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER07_ID = 46;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER08_ID = 47;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER09_ID = 48;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER10_ID = 49;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER11_ID = 50;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER12_ID = 51;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER13_ID = 52;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER14_ID = 53;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER15_ID = 54;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER16_ID = 55;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER17_ID = 56;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER18_ID = 57;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER19_ID = 58;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int USER20_ID = 59;

	/** USED WITH MML FILTER REC:MTPL3T<br>
	 * Application Interfacing User Number(AUN) for ApcUser01/GUI.<br>
	 * The initial communication between Graphical User Interface and ApcUser01
	 * always uses this user address. 
	 * <ul>
	 * <li>APC Signalling -&gt; GUI MTPL3T</li>
	 * <li>GUI MTPL3T -&gt; APC Signalling</li>
	 * </ul> 
	 */
    public static final int MTPL3T_ID = 60;

	/** USED WITH MML FILTER REC:MTPL3C<br>
	 * Application Interfacing User Number(AUN) for ApcUser01/GUI.<br>
	 * The initial communication between Graphical User Interface and ApcUser01
	 * always uses this user address. 
	 * <ul>
	 * <li>APC Signalling -&gt; GUI MTPL3C</li>
	 * <li>GUI MTPL3C -&gt; APC Signalling</li>
	 * </ul> 
	 */
    public static final int MTPL3C_ID = 61;

	/** Virtual Node Management System.
	 * 
	 * Obsolete, only here as a reference.
	 * 
	 */
    public static final int VNMS_ID = 62;
    
	/** Enhanced Mobile Application Part. */
    public static final int EMAP_ID = 63;
    
	/** Mobile Application Part IS 41, APC Adaptation Module. Intended use for DISIW.
	 * 
	 */
	public static final int VAP_ID = 64;

	/** Mobile Application Part IS 41 Upper Layer. Intended use for DISIW (Same instance as IS41_ID)<br>
	 * Example 'third party' application.
	 */
	public static final int VAPUP_ID = 65;

	/* This number may be used for IS41 AM implementation. */
	 public static final int IS41UP_ID = 66;

    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF01_ID = 67;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF02_ID = 68;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF03_ID = 69;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF04_ID = 70;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF05_ID = 71;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF06_ID = 72;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF07_ID = 73;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF08_ID = 74;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF09_ID = 75;
    /** Application Interfacing User Number(AUN) for Users */
    public static final int FEIF10_ID = 76;

    /**
     * L201_ID to L210_ID form a contiguous block, so L20n equals 76 + n. For example, L205_ID is
     * 81, and L210_ID is 86 = 76 + 10.
     */
    public static final int L201_ID = 77;
    public static final int L202_ID = 78;
    public static final int L203_ID = 79;
    public static final int L204_ID = 80;
    public static final int L205_ID = 81;
    public static final int L206_ID = 82;
    public static final int L207_ID = 83;
    public static final int L208_ID = 84;
    public static final int L209_ID = 85;
    public static final int L210_ID = 86;

    /** Addr for EINSS7 backend interface. */
    public static final int EINSS7_BEIF_ID = 87;

    /* APC 7 i.e., Apc user 02. */
    public static final int APC7_ID = 88;

    /**
     * HAMON0_ID to HAMON9_ID are contiguous from 89, so HAMONn equals 89 + n; HAMON_ID follows at
     * 99 and HACTRL_ID at 100.
     */
    public static final int HAMON0_ID = 89; 
    public static final int HAMON1_ID = 90; 
    public static final int HAMON2_ID = 91; 
    public static final int HAMON3_ID = 92; 
    public static final int HAMON4_ID = 93; 
    public static final int HAMON5_ID = 94; 
    public static final int HAMON6_ID = 95; 
    public static final int HAMON7_ID = 96; 
    public static final int HAMON8_ID = 97; 
    public static final int HAMON9_ID = 98; 
    public static final int HAMON_ID = 99; 
    public static final int HACTRL_ID = 100; 

    public static final int PSMON_ID = 101; 

    public static final int SS7CTRL_ID = 102; 

    /**
     * These five numbers are contiguous from 103 to 107; ETSIMAP2_ID at 159 is a separate value,
     * not part of this block.
     */
    public static final int TCAP01_ID = 103; 
    public static final int INAP01_ID = 104; 
    public static final int ANSITCAP_ID = 105; 
    public static final int ANSITCAP01_ID = 106; 
    public static final int ETSIMAP_ID = 107; 

    /** Local network. */
    public static final int SS7IPLOCAL_ID = 108; 
    
    /** Network 1. */
    public static final int SS7IP1_ID = 109; 

    /** Network 2. */
    public static final int SS7IP2_ID = 110; 
    
    /** Network 3. */
    public static final int SS7IP3_ID = 111; 

    /** Network 4. */
    public static final int SS7IP4_ID = 112; 
    
    /** Network 5. */
    public static final int SS7IP5_ID = 113; 

    /** Must never be used by a CP user, only used by the CP package 
	 * to direct resp. to the CP Manager, library etc. */
    public static final int CP_ID = 114; 

	
	/** For use by a client towards a daemon, e.g. for control messages. Not intended for customer use. */
	public static final int DAEMON_ID = 115;

	/** For use by a client (=the SnmpAgent) towards a daemon, 
	 * e.g. for control messages. Not intended for customer use. */
	public static final int SNMPAGENT_ID = 116;

    /** Fast Backend interface (ericsson.ein.ss7.commonparts.backend.BackendIfFast). */
    public static final int BEFEIFFAST_ID = 117; 
    
	
	/** Used between BEMTPL2IF and BEMTPL2. Not intended for customer use. */
    public static final int ISRL201_ID = 118;
    /**
     * ISRL201_ID to ISRL208_ID are contiguous from 118, so ISRL20n equals 117 + n, ending at 125.
     */
    public static final int ISRL202_ID = 119;
    public static final int ISRL203_ID = 120;
    public static final int ISRL204_ID = 121;
    public static final int ISRL205_ID = 122;
    public static final int ISRL206_ID = 123;
    public static final int ISRL207_ID = 124;
    public static final int ISRL208_ID = 125;

    /**
     * LIC_ID 126 and LICENSE_ID 166 are distinct numbers, so traffic addressed to one is not
     * delivered to the other.
     */
    public static final int LIC_ID = 126; 

    public static final int DECODER_ID = 127; 

	/** For future use. */
    public static final int MISC01_ID = 128;
	/** For future use. */
	public static final int MISC02_ID = 129;
	/** For future use. */
	public static final int MISC03_ID = 130;
	/** For future use. */
	public static final int MISC04_ID = 131;
	/** For future use. */
	public static final int MISC05_ID = 132;
	/** For future use. */
	public static final int MISC06_ID = 133;
	/** For future use. */
	public static final int MISC07_ID = 134;
	/** For future use. */
	public static final int MISC08_ID = 135;
	/** For future use. */
	public static final int MISC09_ID = 136;
	/** For future use. */
	public static final int MISC10_ID = 137;
	
	/**
	 * A41MAP01_ID at 156 is a separate value from A41MAP_ID 138.
	 */
	public static final int A41MAP_ID = 138;
	public static final int A41MAPUP_ID = 139; 
	
	/**
	 * VNMS_AL_ID 140 is a separate value from VNMS_ID 62.
	 */
	public static final int VNMS_AL_ID = 140;
	public static final int BSSAPLEUP_ID = 141;
	/**
	 * MGMT1_ID and MGMT2_ID are separate from MGMT_ID 7, MGMT_FE_ID 164 and MGMT_SCTP_ID 168. This
	 * value 142 is the last one before the block from 144, where two names share each number.
	 */
	public static final int MGMT1_ID = 142;
	public static final int MGMT2_ID = 143;

// -----------------------------------------------------------------
// "EINSS7" extra large customer applications
// -----------------------------------------------------------------

	/**  NOT USED
	 */
	public static final int EINSS7_SSCFNNIIF_ID = 144;
		
	/**  NOT USED
	 */
	public static final int EINSS7_UNIUSER_ID = 145;
		
	/** Intended for future test Application.
	 */
	public static final int EINSS7_LM_ID = 146;
	
	/**  For user application on PP1 (includes NNI).
	 * RIGHT to use!
	 * 
	 * Instance of CpProviderDatagram.
	 * 
	 */
	public static final int EINSS7_SSCFNNI_ID = 147;

	/**  For user application on PP1 (includes UNI).
	 * RIGHT to use!<br>
	 * 
	 * Instance of CpProviderDatagram.
	 * 
	 */
	public static final int EINSS7_SSCFUNI_ID = 148;

	/**  EINSS7 outer layer interface. At PP2 above Sscop, at PP3 on Usr side.
	 * RIGHT to use!<br>
	 * 
	 * Instance of Imm.
	 * 
	 */
	public static final int EINSS7_IMM_ID = 149; 
	
	/**  EINSS7 outer layer interface. At PP2/PP3 on Provider side of Sscop.
	 * RIGHT to use!<br>
	 * 
	 * Instance of Sscop.
	 * 
	 */
	public static final int EINSS7_SSCOP_ID = 150;
		
	/**  EINSS7 inner layer interface. At PP2 below upper layer HD.
	 * RIGHT to use!<br>
	 *
	 * Instance of MtpL2IfIsr.
	 * 
	 */
	public static final int EINSS7_MTPL2IFISR_ID = 151;

	/**  EINSS7 inner layer interface. At PP2 above upper layer Cpcs or Feif.
	 * RIGHT to use!<br>
	 * 
	 * Communication towards {@link #EINSS7_CPCSIF_ID}.
	 *
	 * Instance of FeifHd.
	 * 
	 */
	public static final int EINSS7_FEIFHD_ID = 152;

	/**  EINSS7 outer layer interface. At PP2 above Cpcs, at PP3 on Usr side.
	 * RIGHT to use!<br>
	 * 
	 * Instance of Cpcs.
	 * 
	 */
	public static final int EINSS7_CPCSIF_ID = 153; 

	/**  EINSS7 outer layer interface. At PP2 above the MTP-L2 or SSCOP/Cpcs interface.
	 * RIGHT to use!<br>
	 * 
	 * Instance of Mtpl3(EINSS7).<br>
	 */
	public static final int EINSS7_M3_ID = 154; 

	/**
	 * 155 is also CPCS03_ID. The EINSS7 block 144 to 155 uses the same numbers as SAALIF01_ID to
	 * CPCS03_ID, so a user number alone cannot tell those pairs apart.
	 */
	public static final int NOT_USED04_ID = 155;
	
	/** A41 MAP */
	public static final int A41MAP01_ID = 156;

	/** SCTP
	 */
	public static final int SCTP_ID = 157;

	/** M3UA (Layer 3)
	 */
	public static final int M3UA_ID = 158;
	
	/** Reserved for a second ETSI MAP for testing purpose.
	 * */
	public static final int ETSIMAP2_ID = 159;

	/** Inner Mtpl2 layer interface 
	 */
	public static final int EINSS7_FEIF_ID = 160;

	/** Central CP function that handles registered users
	 */
	public static final int CP_MANAGER_ID = 161;

	/** For use between administrative clients and the OamServer
	 */
	public static final int OAM_ID = 162;
	
	/** Same value as {@link #OAM_ID}.
	 */
	public static final int EINSS7_OAM_ID = 162;

	
	
	/**
	 * 163 follows EINSS7_OAM_ID, which reuses OAM_ID's 162. From here, each number belongs to a
	 * single name again until EINSS7_EXP_MTPL2_ID, which reuses EXP_MTPL2_ID's 169.
	 */
	public static final int PCF_ID = 163;
		
	/**
	 * Same rule as MGMT1_ID: a number of its own, not an alias of MGMT_ID.
	 */
	public static final int MGMT_FE_ID = 164;
	public static final int DIST_ID = 165;
	public static final int LICENSE_ID = 166;
	
	/**
	 * SCTP_IF_ID 167 differs from SCTP_ID 157, SCTP01_ID 184, SCTP02_ID 185 and EXTSCTP01_ID to
	 * EXTSCTP03_ID 249 to 251. Each of these is a separate address.
	 */
	public static final int SCTP_IF_ID = 167;
	public static final int MGMT_SCTP_ID = 168;
	
	/** (J) Used internally with mtpl2 for EINSS7. */
	public static final int EINSS7_EXP_MTPL2_ID = 169;

	/** For use in MTP434 EINSS7, General (Main) */
	public static final int EINSS7_GENMAIN_ID = 170;

	/**
	 * For the Configuration Converter
	 */
	public static final int CONFIG_CONVERTER_ID = 171;

	/**
	 * Each protocol id is followed directly by its UP id: RANAP 172/173, ALCAP 174/175, RRC
	 * 176/177, NBAP 179/180, TCM 182/183.
	 */
	public static final int RANAP_ID = 172;
	public static final int RANAPUP_ID = 173;

	public static final int ALCAP_ID = 174; 
	public static final int ALCAPUP_ID = 175; 

	public static final int RRC_ID = 176;
	public static final int RRCUP_ID = 177;
	/**
	 * RRC and NBAP each take a third number for a prioritized UP id, so the following pairs start
	 * one value later: NBAP at 179, not 178.
	 */
	public static final int RRCUP_PRIORITIZED_ID = 178; 

	public static final int NBAP_ID = 179;
	public static final int NBAPUP_ID = 180;
	/**
	 * The name is spelled as declared; callers must use this exact identifier.
	 */
	public static final int NBAPUP_PIORITIZED_ID = 181; 
	
	public static final int TCM_ID = 182;
	public static final int TCMUP_ID = 183; 
	
	/**
	 * Two contiguous numbers, 184 and 185; the EXTSCTP ids further on are a different block.
	 */
	public static final int SCTP01_ID = 184;
	public static final int SCTP02_ID = 185;
	
	/**
	 * Two separate numbers, 186 and 187, placed directly after the TCM pair.
	 */
	public static final int RRC_D_IF_ID = 186;
	public static final int RRC_C_IF_ID = 187;

	/**  For user application on PP1. RIGHT to use!
	 */
	public static final int SIP_ID = 188;
	
	/** RIGHT to use!
	 *
	 * TlIf (Transport Layer Interface)
	 *
	 */
	public static final int TLIF_ID = 189; 	
	
    /** A free application id. Can be taken if needed. */
    public static final int USER21_ID = 190;

    /** A free application id. Can be taken if needed. */
    public static final int USER22_ID = 191;

    /** A free application id. Can be taken if needed. */
    public static final int USER23_ID = 192;

    /** A free application id. Can be taken if needed. */
    public static final int USER24_ID = 193;

    /** A free application id. Can be taken if needed. */
    public static final int USER25_ID = 194;

    /** A free application id. Can be taken if needed. */
    public static final int USER26_ID = 195;

    /** A free application id. Can be taken if needed. */
    public static final int USER27_ID = 196;

    /** A free application id. Can be taken if needed. */
    public static final int USER28_ID = 197;

    /** A free application id. Can be taken if needed. */
    public static final int USER29_ID = 198;

    /** A free application id. Can be taken if needed. */
    public static final int USER30_ID = 199;

    /** A free application id. Can be taken if needed. */
    public static final int USER31_ID = 200;

    /** A free application id. Can be taken if needed. */
    public static final int USER32_ID = 201;

    /** A free application id. Can be taken if needed. */
    public static final int USER33_ID = 202;

    /** A free application id. Can be taken if needed. */
    public static final int USER34_ID = 203;

    /** A free application id. Can be taken if needed. */
    public static final int USER35_ID = 204;

    //-----------------------------
    /** A free application id. Can be taken if needed. */
    public static final int USER36_ID = 205;

    /** A free application id. Can be taken if needed. */
    public static final int USER37_ID = 206;

    /** A free application id. Can be taken if needed. */
    public static final int USER38_ID = 207;

    /** A free application id. Can be taken if needed. */
    public static final int USER39_ID = 208;

    /** A free application id. Can be taken if needed. */
    public static final int USER40_ID = 209;

    /** A free application id. Can be taken if needed. */
    public static final int USER41_ID = 210;

    /** A free application id. Can be taken if needed. */
    public static final int USER42_ID = 211;

    /** A free application id. Can be taken if needed. */
    public static final int USER43_ID = 212;

    /** A free application id. Can be taken if needed. */
    public static final int USER44_ID = 213;

    /** A free application id. Can be taken if needed. */
    public static final int USER45_ID = 214;

    /** A free application id. Can be taken if needed. */
    public static final int USER46_ID = 215;

    /** A free application id. Can be taken if needed. */
    public static final int USER47_ID = 216;

    /** A free application id. Can be taken if needed. */
    public static final int USER48_ID = 217;

    /** A free application id. Can be taken if needed. */
    public static final int USER49_ID = 218;

    /** A free application id. Can be taken if needed. */
    public static final int USER50_ID = 219;

    /** A free application id. Can be taken if needed. */
    public static final int USER51_ID = 220;

    /** A free application id. Can be taken if needed. */
    public static final int USER52_ID = 221;

    /** A free application id. Can be taken if needed. */
    public static final int USER53_ID = 222;

    /** A free application id. Can be taken if needed. */
    public static final int USER54_ID = 223;

    /** A free application id. Can be taken if needed. */
    public static final int USER55_ID = 224;
    
    /** A free application id. Can be taken if needed. */
    public static final int USER56_ID = 225;

    /** A free application id. Can be taken if needed. */
    public static final int USER57_ID = 226;

    /** A free application id. Can be taken if needed. */
    public static final int USER58_ID = 227;

    /** A free application id. Can be taken if needed. */
    public static final int USER59_ID = 228;

    /** A free application id. Can be taken if needed. */
    public static final int USER60_ID = 229;

    /** A free application id. Can be taken if needed. */
    public static final int USER61_ID = 230;

    /** A free application id. Can be taken if needed. */
    public static final int USER62_ID = 231;

    /** A free application id. Can be taken if needed. */
    public static final int USER63_ID = 232;

    /** A free application id. Can be taken if needed. */
    public static final int USER64_ID = 233;

    /** A free application id. Can be taken if needed. */
    public static final int USER65_ID = 234;

    /** A free application id. Can be taken if needed. */
    public static final int USER66_ID = 235;

    /** A free application id. Can be taken if needed. */
    public static final int USER67_ID = 236;

    /** A free application id. Can be taken if needed. */
    public static final int USER68_ID = 237;
	//-----------------------------

	/** For use in EINSS7 Logging Daemon */
    public static final int EINSS7_LOG_DAEMON_ID = 238;
	
	/** For use in EINSS7 Connection Manager */
    public static final int EINSS7_ECM_ID = 239;
    
	/** For use in EINSS7 Connection Service */
    public static final int EINSS7_ECS_ID = 240;

	/** For use in MTP434 EINSS7, General (Main) */
    public static final int EINSS7_GENMAIN01_ID = 241;

    /** For use in FEIF HD EINSS7 (SCTP - MTP434 FEIF
     * MTP405).
     *
     * MULTIPLE VERSIONS! It depends on commection type (MTPL2/SSCF e.g.).
	 *
     * */
    public static final int EINSS7_FEIFHD01_ID = 242;

	/** For use in MTP434 EINSS7, Linkman */
	public static final int EINSS7_LM01_ID = 243;
	
    /** For use in EINSS7 SSCF NNI. MULTIPLE VERSIONS! It depends on commection type (MTPL2/SCTP/...).
	 * 
	 * */
	public static final int EINSS7_SSCFNNIIF01_ID = 244;

    /** For use in EINSS7 SSCF NNI. MULTIPLE VERSIONS! It depends on commection type (MTPL2/SCTP/...).
	 * 
	 * */
	public static final int EINSS7_SSCFNNI01_ID = 245;

	/** For use in EINSS7 SSCOP.  MULTIPLE VERSIONS! It depends on commection type (MTPL2/SCTP/...).
	 * 
	 * */
	public static final int EINSS7_SSCOP01_ID = 246;

	/** For use in EINSS7 CPCS.  MULTIPLE VERSIONS! It depends on commection type (MTPL2/SCTP/...).
	 * 
	 * */
	public static final int EINSS7_CPCSIF01_ID = 247;

	// --------------------------------------------------------------------------
	
	public static final int EXTSCTP01_ID = 249; 
	/** Same as EXTSCTP01_ID */
	public static final int EXTSCTP02_ID = 250;
	/** Same as EXTSCTP01_ID */
	public static final int EXTSCTP03_ID = 251;

	/** Used with the Test Execution Dependent Data Access 
	 * in the Testing Service. */
	public static final int TE_DDA_ID = 252;
	/**
	 * Numbers continue without gaps from 252 to 262; 248 is the only number in 238 to 299 that is
	 * not assigned.
	 */
	public static final int TEDIA_ID = 253; 
	public static final int SS7MON_ID = 254;
	/**
	 * 255 is also the value of WILD_CARD_INST_ID_ at protocol version 10 and later. That constant
	 * is an instance id, whereas this one is a user number.
	 */
	public static final int SS7MONSRV_ID = 255;
	/**
	 * From here on, user numbers exceed 255 and no longer fit into one unsigned byte.
	 */
	public static final int TENATGW_ID = 256;
	public static final int TEVAL_ID = 257;
	
	public static final int SAF_AMF_ID = 258;
	public static final int SAF_OAM_ID = 259;
	
	public static final int SMSC_ID = 260;
	
	public static final int MGC_ID = 261;
	public static final int MGW_ID = 262;
	
	//-------------------------------------------
	// Ids for modules in SIP application.
	//-------------------------------------------
	public static final int SIP_PROXY_ID = 263;
	/**
	 * The SIP application modules are contiguous from SIP_PROXY_ID 263 to 265; SIP_ID 188 and
	 * TESIP_ID 270 lie outside this group.
	 */
	public static final int SIP_B2BUA_ID = 264;
	public static final int SIP_REG_ID = 265;
	
	/**
	 * Two contiguous numbers, 266 and 267; they are not the same addresses as EINSS7_MTPL2IFISR_ID
	 * or EINSS7_CPCSIF_ID.
	 */
	public static final int MTPL2IF_ADAX_ID = 266;
	public static final int CPCSIF_ADAX_ID = 267;

	public static final int TE_LCSAP_ID = 268;
	
	public static final int M2PA_ID = 269;

	/** SIP for testing */
	public static final int TESIP_ID = 270;
	public static final int TECAM_ID = 271;

	/** Used for testing */
	public static final int TE_UTIL_ID = 272;

	/** Used for parsing an SDP body in a SIP message */
	public static final int SDP_PARSER_ID = 273;
	/** For use in load distribution */
	public static final int ISUP_POOL_ID = 274;
	/**
	 * The two API ids directly follow ISUP_POOL_ID 274, giving 275 for BE and 276 for FE.
	 */
	public static final int ISUP_POOL_API_BE_ID = 275;
	public static final int ISUP_POOL_API_FE_ID = 276;
	
	/** Multi-card architecture (multi boards)*/
	public static final int TDSC_ID = 277;

	/** For use with SctpLogProtocol */
	public static final int SCTPLOGGER_ID = 278;

	/** APC diameter/MAP IWF */
	public static final int IWF_MAP_DIAMETER_ID = 279;

	/** For use by PCO applications */
	public static final int PCO_APP_1_ID = 280;
	/**
	 * PCO application ids are contiguous from 280, so PCO_APP_n equals 279 + n. For example,
	 * PCO_APP_5_ID is 284.
	 */
	public static final int PCO_APP_2_ID = 281;
	public static final int PCO_APP_3_ID = 282;
	public static final int PCO_APP_4_ID = 283;
	public static final int PCO_APP_5_ID = 284;

	/** for use with TcapRouter */	
	public static final int TCAP_ROUTER_ID = 285;

	/**For use with VRC MAP proxies */
	public static final int VRC_MAP_PROXY_ID = 286;	
	/**
	 * Follows VRC_MAP_PROXY_ID 286 directly.
	 */
	public static final int VRC_MAP_PROXY01_ID = 287;

	/** APC diameter/MAP IWF */
	public static final int IWF_MAP_DIAMETER01_ID = 288;
	/**
	 * Together with IWF_MAP_DIAMETER01_ID 288, this continues IWF_MAP_DIAMETER_ID 279. The block
	 * is split because 280 to 287 are already taken.
	 */
	public static final int IWF_MAP_DIAMETER02_ID = 289;

	/** SGSAP */
	public static final int SGSAP_ID = 290;
	
	/**
	 * TCP_ID and LKSCTP_ID are 291 and 292; the TCP backend and frontend interface ids follow at
	 * 293 and 294.
	 */
	public static final int TCP_ID = 291;
	public static final int LKSCTP_ID = 292;
	

	////////////////////
	/** Backend interface for TCP */
	public static final int TCP_BE_IF_ID = 293;
	/** Frontend interface for TCP */
	public static final int TCP_IF_ID = 294;
	///////////////////
	
	public static final int TE_LTR_ID = 295;
	public static final int PM_ID = 296;
	public static final int USSI_GW_ID = 297; 
	public static final int IN_GATEWAY_ID = 298; 
	/**
	 * 299 is the last number below MAX_EXTERN_USER. Values 300 to 302 already belong to
	 * CPMGR_CLIENT_ID, JCP_SERVER_USER_ID and ANY_ID. A new external id therefore means raising
	 * MAX_EXTERN_USER, which moves those three ids and MAX_ID_NR as well.
	 */
	public static final int IP_DISTRIBUTOR_ID = 299;

	
	//-----------------------------------------------------------------
	/** Upper bound of the user numbers for external ApCS users */
	public static final int MAX_EXTERN_USER = 300;		
	//-----------------------------------------------------------------

	//-----------------------------------------------------------------
	// Identifies users internal to the CP Daemon
 
	/** The instance id that is used between client and JCP Manager. */
    public static final int CPMGR_CLIENT_ID = MAX_EXTERN_USER;

	/** The instance id that is used between the server user and a JCP Server. */
    public static final int JCP_SERVER_USER_ID = MAX_EXTERN_USER + 1;

	/** ANY CP user. Used to indicate that any user is OK. 
	 * I.e., a wild card number for the user number in a CpAddress.*/
    public static final int ANY_ID = MAX_EXTERN_USER + 2;
	//-----------------------------------------------------------------

    /** MAX_USERS = MAX_ID_NR */
    public static final int MAX_ID_NR = MAX_EXTERN_USER + 3;

    /** MAX_USERS = MAX_ID_NR */
    public static final int MAX_USERS = MAX_ID_NR;

    /** 
	 * Number of duplicates allowed from a set of duplicated messages.
	 * These messages are characterized by their debug id. 
	 */
    public static final int NUMBER_OF_DUPLICATES = 16;
 
    //
    // ------------------ ERROR MESSAGE IDENTIFIERS --------------------
    // 
    // A helper set of constants to unify the error message identifiers used
    // within all CP code.
    //   
	
	// Try to keep sequences consistent within the same range, groups of
	// 10 codes are typically used to help identify the category of errors.
    
	/** Message queue (to be) not or open, debug id: {0} size: {1} 
	 * 
	 */
    public static final int MSG_QUEUE_NOT_OPEN = 1003; 

	/**
	 * Bad message size, debug id: {0}, size: {1} max size: {2} 
	 * */
	public static final int MSG_SIZE_ERROR = 1005;

	/** IO error in the CP Receiver or Sender thread, {0}
	 * */
	public static final int MSG_ERR = 1007; 

	/**
	 * Debug ID:{0}, user:{1}, inst:{2}, ErrorCode:{3}, Error:{4}, Severity:{5}
	 * */
    public static final int MSG_BROKEN_CONNECTION = 1011; 

	/** 
	 * MsgQueue can't be opened. Connect operation is cancelled.
	 * debug id: {0} size:{1}
	 * */
    public static final int MSG_OPEN_FAILED = 1016;

	/** WOULD_BLOCK indicator as result of send which would block.
	 * debug id: {0} size:{1}
	 * */
    public static final int MSG_WOULD_BLOCK = 1017; 

	// IPA specific

	/** Unknown file in ipa directory, debug id: {0} 
	 * */
    public static final int MSG_UNKNOWN_FILE = 1100;

	/** Unknown module in ipa directory, debug id: {0}
	 * */
    public static final int MSG_IPA_UNKNOWN_MODULE = 1101;
	/** Syntax error in ipa directory, debug id: {0}
	 * */
    public static final int MSG_IPA_SYNTAX_ERROR = 1102; 
	/** Not matched owner, debug id: {0}
	 * */
    public static final int MSG_IPA_NOT_MPOWNER = 1103;
	/** Missing items in ipa directory, debug id: {0}
	 * */
    public static final int MSG_IPA_MISSING_ADDRESS = 1104;

	/**
	 * Set by client.interact(id).
	 * Lock module not found for JCP user for interact/lton/ltoff/ltstate,
	 * check that the line exist for the JCP user.
	 * */
    public static final int MSG_INTERACT_UNKNOWN_MODULE = 1106;  
	/** Set by client.interact(id). 
	 * */ 
    public static final int MSG_INTERACT_SYNTAX_ERROR = 1107;  
	/**
	 * Set by client.interact(id).
	 * */
    public static final int MSG_INTERACT_NOT_MPOWNER = 1109;  
	/** MsgQueue configured with a too big maximum buffer size, user error 
	 * */
    public static final int MSG_BUFSIZE_ERROR = 1110;
	/** Configuration error, e.g. incorrect or missing configuration parameter 
	 * */
    public static final int MSG_CONFIG_ERR = 1112;

	/** Heart beat lost for: debug id: {0}
	 * */
    public static final int MSG_HBLOST_ERROR = 1118;
	/** Heartbeat rate error, debug id: {0}
	 * */
    public static final int MSG_HBRATE_ERROR = 1119;
    
	/** 
	 * ReleaseModule not found for JCP user, debug id: {0} , module: {1}
	 * */
    public static final int MSG_HBOFF_UNKNOWN_MODULE = 1124;
	/** ReleaseModule line not found, debug id: {0}, line: {1}
	 * */
    public static final int MSG_HBOFF_NOT_MPOWNER = 1125;
	/** Heartbeat off syntax error for: debug id: {0}
	 * */
    public static final int MSG_HBOFF_SYNTAX_ERROR = 1126;

	/**  Fail to log data, debug id: {0}
	 * */
	public static final int LOG_LD_IPA_ERROR = 1131; 
	
	/**
	 * Module/line already disconnected, debug id: {0} 
	 * */
    public static final int MSG_CONNECTION_CLOSED = 1300;
    
    
	// Listener
	
	/**Listener error, e.g. lost binding or address already used, {0}  
	 * */
    public static final int MSG_LISTENER_ERR = 1400; 
	/** JCP initialisation log error, info: {0} 
	 * */
    public static final int MSG_LOG_IO_ERR = 1401; 
	/** Connection refused
	 * */
    public static final int MSG_CONNECTION_REFUSED = 1402; 
	/** Debugid:{0}, protocol lock timer expired for an open module with id {1}, cause:{2}
	 * */
    public static final int MSG_PROTOCOL_ERROR = 1403; 
	/** Already connected  
	 * */
    public static final int MSG_ALREADY_CONNECTED = 1404;
    
//  System related errors
    /** User: {0} Instance: {1} Error Code {2} Error Info: {3}, flexy info: {4}
     * */
    public static final int MSG_SUBSCRIPTION_ERROR = 1500;

	/**
	 * Event Types for CPEvents (callbacks) to CpEventListeners.
	 */
	public static final int CP_EVENT_TYPE_TIMER = 0;
	
	/**
	 * CpEvent.getCpEventType returns whatever int its constructor received. These two values must
	 * stay distinct so that listeners can tell timer events from process events.
	 */
	public static final int CP_EVENT_TYPE_PROCESS = 1;

}
