package ericsson.ein.ss7.commonparts;

import java.io.File;

//--------------------------------------------------------------------------------------------------
//***** CLASS DECLARATION
//--------------------------------------------------------------------------------------------------
//**************************************************************************************************
/**
 * CPs Configuration Data.<br>
 * Contains all possible configuration data for a CP Provider.<br>
 * Data stored is:
 * <ul>
 * <li>Method for configuration of the CP</li>
 * <li>The configuration file (including path), in case of configuration using a file</li>
 * <li>The local port owner instance</li>
 * <li>The remote CP-Manager</li>
 * <li>The log method</li>
 * <li>The log file (including path), in case of log method pointing out a file</li>
 * <li>The size of the messagebuffers</li>
 * <li>Size of internal mappings</li>
 * </ul>
 */
//**************************************************************************************************
public class CpProviderData {
    
// *************************************************************************************************
// *** Constants
// *************************************************************************************************
    
/** Constant specifying that the configuration method is unknown. */
    public static final int CONFIG_UNKNOWN = 0;
    
/** Constant specifying that the configuration method is through file input. */
    public static final int CONFIG_FILE = 1;
    
/** Constant specifying that the configuration method is to be fetched by the CP Manager. */
    public static final int CONFIG_CPMGR = 2;
    
/** Constant specifying that the configuration method is to be set by the constructor. */
    public static final int CONFIG_API = 3;
    
/** Constant specifying that no item in the following series should be used. */
    public static final int CONFIG_END = 4;
    
/** Constant specifying a binary CP configuration file. */
    public static final int FILE_FORMAT_BINARY = 1;
    
/** Constant specifying a text CP configuration file. */
    public static final int FILE_FORMAT_ASCII = 2;
    
/** Constant specifying that no logging is chosen as option. */
    public static final int LOG_OFF = 0;
    
/** Constant specifying that standard out is chosen as recipient for log messages. */
    public static final int LOG_STDOUT = 1;
    
/** Constant specifying that the generated log messages will be logged to a text file. */
    public static final int LOG_TXT = 2;
    
/** Constant specifying that the generated log messages will be logged to a binary file. */
    public static final int LOG_BIN = 3;
    
/** Constant specifying that the generated log messages will be logged to a buffer. */
    public static final int LOG_BUF = 4;
    
/** Default config file name in binary format. */
    public static final String DEFAULT_CONFIG_FILE_BINARY = "einjcp.cnf";
    
/** Default config file name in ACSII format. */
    public static final String DEFAULT_CONFIG_FILE_ASCII = "cp.cnf";
    
/** Default config file name when mode is not specified. */
    public static final String DEFAULT_CONFIG_FILE = DEFAULT_CONFIG_FILE_BINARY;
    
/** Default path to file for the configuration data. */
    public static final String DEFAULT_CONFIG_PATH = ".";
    
/** Default name of the log file. The logical path is stored in another member variable. */
    public static final String DEFAULT_LOG_FILE = "";
    
/** Default path for the log files. */
    public static final String DEFAULT_LOG_PATH = ".";
    
/** Default maximum time in minutes for how long a log file may grow before it is renamed. */
    public static final long DEFAULT_LOG_TIME_RENAME = -1;
    
/** Default maximum length of a log file before it is renamed. */
    public static final long DEFAULT_LOG_LEN_RENAME = -1;
    
/** Default maximum number of days before an old log file should be removed. */
    public static final long DEFAULT_LOG_TIME_REMOVE = -1;
    
	
// *************************************************************************************************
// *** Variables
// *************************************************************************************************
	
/** Handle to the configuration file. */
    private File m_configFile = new File(DEFAULT_CONFIG_PATH, DEFAULT_CONFIG_FILE);
    
/** The local port owner instance. */
    private CpPortOwner m_cpPortOwner;


/** Handle to the logging file or logging directory (<code>&quot;.&quot;</code> is default). */
    private File m_logFile = new File(DEFAULT_LOG_PATH);
    
	
/** Method for CP configuration when the CP Provider is initiated. Use constants {@link CpProviderData#CONFIG_FILE} or {@link CpProviderData#CONFIG_CPMGR} or {@link CpProviderData#CONFIG_API}. */
    private int m_configMethod = CONFIG_API;
    
/** Format for the configuration file. */
    private int m_configFileFormat = FILE_FORMAT_BINARY;
    
/** Method of logging, default method LOG_TXT. */
    private int m_logMethod = LOG_TXT;
    
/** Size of internal mappings. */
    private int m_queueSize = CpConst.DEFAULT_QUEUE_SIZE;
	
/** Number of bytes reserved for messages sent through the CP protocol. */
    private volatile int m_msgBufferSize = CpConst.DEFAULT_MAX_CPMESSAGE_SIZE;
    
/** Interface to the CP protocol. */
    private CpLogProtocol m_cpLogProtocol;
	
/** Handle to the CP-manager. */
    private CpMessageUser m_remoteCpManager;
    
/** Maximum time in minutes for how long a log file may grow before it is renamed. */
    private long m_logTimeRename = DEFAULT_LOG_TIME_RENAME;
    
/** Maximum length of a log file before it is renamed. */
    private long m_logLenRename = DEFAULT_LOG_LEN_RENAME;
    
/** Maximum number of days before an old log file should be removed. */
    private long m_logTimeRemove = DEFAULT_LOG_TIME_REMOVE;
	
/** Keeps track on if the configuration file has been changed from the default value or not. It is used to choose the correct default value for the configuration file, depending on which format it has. */
    private boolean m_isConfigFileChanged = false;
    
	
//**************************************************************************************************
//*** Constructors
//**************************************************************************************************
/**
 * Create the provider data.
 * @param localPort the local port owner instance
 */
    CpProviderData(CpPortOwner localPort) {
        // getAllowedPorts and getAllowedAddresses dereference this owner, so it must be non-null
        // before either is called.
        m_cpPortOwner = localPort;
    } // CpProviderData(port)
    
//**************************************************************************************************
//*** Public instance methods
//**************************************************************************************************
/**
 * Get the logMethod as a String.
 * @param logMethod the method to convert to a string
 * @return the logMethod name
 */
    public String getLogMethodAsString(int logMethod) {
        String out = "";
        if (logMethod == LOG_BIN) {
            out = "LOG_BIN";
        }
        else if (logMethod == LOG_OFF) {
            out = "LOG_OFF";
        }
        else if (logMethod == LOG_STDOUT) {
            out = "LOG_STDOUT";
        }
        else if (logMethod == LOG_TXT) {
            out = "LOG_TXT";
        }
        else if (logMethod == LOG_BUF) {
            out = "LOG_BUF";
        }
        else {
            // Values without a name come out as their decimal number, for example 7 gives "7".
            out = Integer.toString(logMethod);
        }
        return out;
    }  // getLogMethodAsString
    
//**************************************************************************************************
/**
 * Get the configMethod as a String.
 * @param configMethod the method to convert to a string
 * @return the configMethod name
 */
//**************************************************************************************************
    public static String getConfigMethodAsString(int configMethod) {
        String out = "";
        if (configMethod == CONFIG_API) {
            out = "CONFIG_API";
        }
        else if (configMethod == CONFIG_CPMGR) {
            out = "CONFIG_CPMGR";
        }
        else if (configMethod == CONFIG_FILE) {
            out = "CONFIG_FILE";
        }
        else {
            // CONFIG_UNKNOWN and CONFIG_END have no branch, so they print as "0" and "4".
            out = Integer.toString(configMethod);
        }
        return out;
    }  // getConfigMethodAsString
    
//**************************************************************************************************
/**
 * Get the file format as a String.
 * @param fileFormat the format to convert to a string
 * @return the file format name
 */
//**************************************************************************************************
	public static String getFileFormatAsString(int fileFormat) {
		String out = "";
		if (fileFormat == FILE_FORMAT_ASCII) {
			out = "FILE_FORMAT_ASCII";
		}
		else if (fileFormat == FILE_FORMAT_BINARY) {
			out = "FILE_FORMAT_BINARY";
		}
		else {
			// Any value other than the two formats prints as its number, for example 0 gives "0".
			out = Integer.toString(fileFormat);
		}
		return out;
	}  // getFileFormatAsString
	
//**************************************************************************************************
/**
 * Set the configuration file.
 * @param configFile the file from which the configuration should be fetched
 * @see {@link #m_configFile m_configFile}
 */
//**************************************************************************************************
    public void setConfigFile(File configFile) {
        m_configFile = configFile;
        // Once this is called, setConfigFileFormat no longer replaces the file, whatever order
        // later calls come in. Null is accepted and stored as given.
        m_isConfigFileChanged = true;
    }
    
//**************************************************************************************************
/**
 * Get the configuration file.
 * @return the configuration file
 * @see {@link #m_configFile m_configFile}
 */
//**************************************************************************************************
    public File getConfigFile() {
        // Until setConfigFile is called this is ./einjcp.cnf, or ./cp.cnf after
        // setConfigFileFormat(FILE_FORMAT_ASCII).
        return m_configFile;
    }
    
//**************************************************************************************************
/**
 * Set the remote CP Manager.
 * @param cpManager the Message User to be the remote CP Manager
 * @see {@link #m_remoteCpManager m_remoteCpManager}
 */
//**************************************************************************************************
    public void setRemoteCpManager(CpMessageUser cpManager) {
        // CpMgrConfigMethod reads this value when it builds the CP-manager client during
        // activation.
        m_remoteCpManager = cpManager;
    }
    
//**************************************************************************************************
/**
 * Get the remote CP Manager.
 * @return the remote CP manager
 * @see {@link #m_remoteCpManager m_remoteCpManager}
 */
//**************************************************************************************************
    public CpMessageUser getRemoteCpManager() {
        return m_remoteCpManager;
    }
    
//**************************************************************************************************
/**
 * Set the local CP port owner.
 * @param cpPortOwner the local CP port owner instance.
 * @see {@link #m_cpPortOwner m_cpPortOwner}
 */
//**************************************************************************************************
    public void setCpPortOwner(CpPortOwner cpPortOwner) {
        // CpMgrConfigMethod fetches the owner anew for each local user it creates. Users created
        // after this call bind to the new owner, while earlier users keep the old one.
        m_cpPortOwner = cpPortOwner;
    }
    
//**************************************************************************************************
/**
 * Get the local CP port owner instance.
 * @return the local CP port owner instance.
 * @see {@link #m_cpPortOwner m_cpPortOwner}
 */
//**************************************************************************************************
    public CpPortOwner getCpPortOwner() {
        return m_cpPortOwner;
    }
    
//**************************************************************************************************
/**
 * Set the log file.
 * @param logFile the new log file
 * @see {@link #m_logFile m_logFile}
 */
//**************************************************************************************************
    public void setLogFile(File logFile) {
        m_logFile = logFile;
    }
    
//**************************************************************************************************
/**
 * Get the log file.
 * @return the log file
 * @see {@link #m_logFile m_logFile}
 */
//**************************************************************************************************
    public File getLogFile() {
        return m_logFile;
    }
    
//**************************************************************************************************
/**
 * Set the configuration method for the CP. Alternatives are fetching configuration data from a file and fetching configuration data from the CP-manager.
 * @param configMethod the new choice of configuration method
 * @see {@link #m_configMethod m_configMethod}
 */
//**************************************************************************************************
    public void setConfigMethod(int configMethod) {
        // Stored without checking. Values outside the CONFIG_ constants are kept and print as
        // numbers.
        m_configMethod = configMethod; 
    }
    
//**************************************************************************************************
/**
 * Get the configuration method that is used for the CP Provider.
 * @return the configuration method
 * @see {@link #m_configMethod m_configMethod}
 */
//**************************************************************************************************
    public int getConfigMethod() {
        return m_configMethod;
    }
    
//**************************************************************************************************
/**
 * Set the format of the configuration file. Possible formats are binary and ASCII (string format).
 * @param fileFormat the new file format
 * @see {@link #m_configFileFormat m_configFileFormat}
 */
//**************************************************************************************************
    public void setConfigFileFormat(int fileFormat) {
        m_configFileFormat = fileFormat;
        // Worked example: with the default file, setConfigFileFormat(FILE_FORMAT_ASCII) gives
        // ./cp.cnf, and any other value, valid or not, gives ./einjcp.cnf. After setConfigFile,
        // the chosen file is left alone.
        if (! m_isConfigFileChanged) {
            m_configFile = new File(DEFAULT_CONFIG_PATH, m_configFileFormat == FILE_FORMAT_ASCII
                                    ? DEFAULT_CONFIG_FILE_ASCII : DEFAULT_CONFIG_FILE_BINARY);
        }
    }
    
//**************************************************************************************************
/**
 * Get the file format for the configuration file.
 * @return the file format
 * @see {@link #m_configFileFormat m_configFileFormat}
 */
//**************************************************************************************************
    public int getConfigFileFormat() {
        return m_configFileFormat;
    }
    
//**************************************************************************************************
/**
 * Set the method of logging. The possible alternatives are write to a file, write to the standard output or not write anything.
 * @param logMethod the new choice of logging method
 * @see {@link #m_logMethod m_logMethod}
 */
//**************************************************************************************************
    public void setLogMethod(int logMethod) {
        // Stored without checking. Unknown values print as their number in toString.
        m_logMethod = logMethod;
    }
    
//**************************************************************************************************
/**
 * Get the method of logging.
 * @return the chosen logging method
 * @see {@link #m_logMethod m_logMethod}
 */
//**************************************************************************************************
    public int getLogMethod() {
        return m_logMethod;
    }
    
//**************************************************************************************************
/**
 * Set the size of the internal mappings.
 * @param queueSize the value of the new queue size.
 * @see {@link #m_queueSize m_queueSize}
 */
//**************************************************************************************************
    public void setQueueSize(int queueSize) {
        // No range check is made; zero or negative values are stored as given.
        m_queueSize = queueSize;
    }
    
//**************************************************************************************************
/**
 * Get the size of the internal mappings.
 * @return the size of the internal mappings.
 * @see {@link #m_queueSize m_queueSize}
 */
//**************************************************************************************************
    public int getQueueSize() {
        return m_queueSize;
    }
    
//**************************************************************************************************
/**
 * Set the size of the messagebuffers. Larger messages then allowed cannot be sent through the CP-protocol
 * @param msgBufferSize the new size of the messagebuffer.
 * @see {@link #m_msgBufferSize m_msgBufferSize}
 */
//**************************************************************************************************
    public void setMsgBufferSize(int msgBufferSize) {
        // Volatile, so a new size is visible to other threads without locking. No range check is
        // made.
        m_msgBufferSize = msgBufferSize;
    }
    
//**************************************************************************************************
/**
 * Get the size of the messagebuffers.
 * @return the size of the messagebuffers.
 * @see {@link #m_msgBufferSize m_msgBufferSize}
 */
//**************************************************************************************************
    public int getMsgBufferSize() {
        return m_msgBufferSize;
    }
    
//**************************************************************************************************
/**
 * Set the maximum time in minutes for how long a log file may grow before it is renamed.
 * @param logTimeRename the time period in minutes.
 * @see {@link #m_logTimeRename m_logTimeRename}
 */
//**************************************************************************************************
    public void setLogTimeRename(long logTimeRename) {
        // Stored as given. The default is DEFAULT_LOG_TIME_RENAME, which is -1.
        m_logTimeRename = logTimeRename;
    }
    
//**************************************************************************************************
/**
 * Get the maximum time in minutes for how long a log file may grow before it is renamed.
 * @return the time period in minutes.
 * @see {@link #m_logTimeRename m_logTimeRename}
 */
//**************************************************************************************************
    public long getLogTimeRename() {
        return m_logTimeRename;
    }
    
//**************************************************************************************************
/**
 * Set the maximum length of a log file before it is renamed.
 * @param logLenRename the length of the file.
 * @see {@link #m_logLenRename m_logLenRename}
 */
//**************************************************************************************************
    public void setLogLenRename(long logLenRename) {
        // Stored as given. The default is DEFAULT_LOG_LEN_RENAME, which is -1.
        m_logLenRename = logLenRename;
    }
    
//**************************************************************************************************
/**
 * Get the maximum length of a log file before it is renamed.
 * @return the length of the file.
 * @see {@link #m_logLenRename m_logLenRename}
 */
//**************************************************************************************************
    public long getLogLenRename() {
        return m_logLenRename;
    }
    
//**************************************************************************************************
/**
 * Set the maximum number of days before an old log file should be removed.
 * @param logTimeRemove the time period in days
 * @see {@link #m_logTimeRemove m_logTimeRemove}
 */
//**************************************************************************************************
    public void setLogTimeRemove(long logTimeRemove) {
        // Stored as given. The default is DEFAULT_LOG_TIME_REMOVE, which is -1.
        m_logTimeRemove = logTimeRemove;
    }
    
//**************************************************************************************************
/**
 * Get the maximum number of days before an old log file should be removed.
 * @return the time period in days
 * @see {@link #m_logTimeRemove m_logTimeRemove}
 */
//**************************************************************************************************
    public long getLogTimeRemove() {
        return m_logTimeRemove;
    }
	
//**************************************************************************************************
/**
 * Get all allowed ports.
 * @return The allowed ports
 * @see invokes {@link CpPortOwner#getPorts() getPorts}
 */
//**************************************************************************************************
	public int[] getAllowedPorts()
	{
		// Null when the owner has no port manager, as is the case after the owner is deserialized.
		return m_cpPortOwner.getPorts();
	}
    
//**************************************************************************************************
/**
 * Get all allowed addresses.
 * @return The allowed addresses
 * @see invokes {@link CpPortOwner#getAddresses() getAddresses}
 */
//**************************************************************************************************
	public String[] getAllowedAddresses()
	{
		// Null when the owner has no net manager, as is the case after the owner is deserialized.
		return m_cpPortOwner.getAddresses();
	}
		
//**************************************************************************************************
/**
 * String representation of this object.
 * @return String representation of this object.
 */
//**************************************************************************************************
    @Override
    public String toString() {
        // The log rename, log remove and log protocol settings are not included in this output.
        StringBuffer out = new StringBuffer();
        out.append("{").append(getClass().getName()).append("[");
        out.append("\n m_configMethod=").append(getConfigMethodAsString(m_configMethod));
        out.append("\n m_configFile=").append(m_configFile);
        out.append("\n m_configFileFormat=").append(getFileFormatAsString(m_configFileFormat));
        out.append("\n m_cpPortOwner=").append(m_cpPortOwner);
        out.append("\n m_msgBufferSize=").append(m_msgBufferSize);
        out.append("\n m_queueSize=").append(m_queueSize);
        out.append("\n m_remoteCpManager=").append(m_remoteCpManager);
        out.append("\n m_logMethod=").append(getLogMethodAsString(m_logMethod));
        // Prints whatever File was set, which may be a file or a directory.
        out.append("\n m_logFile (directory path)=").append(m_logFile);
        out.append("]}");
        return out.toString();
    }  // toString
    
	
// =================================================================================================
// === Methods treated as internal
// =================================================================================================
	
//**************************************************************************************************
/**
 * Set the CP log protocol.
 * @param cpLogProtocol the CP log protocol
 */
//**************************************************************************************************
    void setCpLogProtocol(CpLogProtocol cpLogProtocol) {
        // Package-private, so only code in this package sets the log protocol.
        m_cpLogProtocol = cpLogProtocol;
    }
    
//**************************************************************************************************
/**
 * Get the CP log protocol.
 * @return the CP log protocol
 */
//**************************************************************************************************
    CpLogProtocol getCpLogProtocol() {
        return m_cpLogProtocol;
    }
  
}
