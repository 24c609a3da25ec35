/*
 * Wraps an integer logging level from 0, the most severe, to 9, and maps short names such as "ERR"
 * to prebuilt instances. Instances can be changed through setLevel, and the 0–9 range is enforced
 * only by validate, so an out-of-range value can exist until it is checked. Equality and hashing
 * depend only on the numeric level, and toString gives a fixed description for each level.
 */
package ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage;

import java.util.HashMap;
import java.util.Map;

/** LogLevel description.
 *
 * Class LogLevel handles and provide information about logging level.
 * It has corresponding constants members, it is possible to get corresponding
 * text description of each log level.
 */
public final class LogLevel
{

	/**
	 * Lower numbers are more severe; MIN_LOG_LEVEL and MAX_LOG_LEVEL bound the range that validate
	 * accepts.
	 */
	public static final int EINSS7_EMERG     =  0;
	public static final int EINSS7_ALERT     =  1;
	public static final int EINSS7_CRIT      =  2;
	public static final int EINSS7_ERR       =  3;
	public static final int EINSS7_WARNING   =  4;
	public static final int EINSS7_NOTICE    =  5;
	public static final int EINSS7_INFO      =  6;
	public static final int EINSS7_DEBUG_HI  =  7;
	public static final int EINSS7_DEBUG     =  8;
	public static final int EINSS7_DEBUG_LO  =  9;
	
	public static final int MIN_LOG_LEVEL = EINSS7_EMERG;
	public static final int MAX_LOG_LEVEL = EINSS7_DEBUG_LO;
	
	public static final int DEFAULT = EINSS7_ERR;
	
	/**
	 * Constructs LogLevel object.
	 * @param logLevel
	 */
	public LogLevel(int logLevel){
		// Any int is accepted here. This value replaces the DEFAULT set by the field initializer,
		// which runs before the constructor body.
		m_logLevel = logLevel;
	}
	
	/**
	 * Creates LogLevel object with log level corresponding to given string. If string can not be mapped
	 * to log level, method returns null.
	 * @param logLevelString - "EMERG", "ALERT", "CRIT", "ERR", "WARNING", "NOTICE", "INFO", "DEBUG_HI", "DEBUG", "DEBUG_LO"
	 */
	public static LogLevel valueOf(String logLevelString){
		LogLevel level = null;
		if(null != logLevelString) {
			// Lookup is case-sensitive and uses names without the EINSS7_ prefix, so "err" gives
			// null. Each call for a name returns the same instance stored in the map, shared among
			// callers.
			level = (LogLevel) NAME_TO_LOGLEVEL_MAP.get(logLevelString);
		}
		return level;
	}

	public void setLevel(int logLevel) {
		m_logLevel = logLevel;
	}

	public int intValue(){
		return m_logLevel;
	}
	
	/**
	 * Installed log level must be from value [0, 9]
	 * @throws IllegalArgumentException
	 */
	public void validate() throws IllegalArgumentException {
		// For level 10 the message reads "Incorrect log level 10. Allowed levels 0-9".
		if( (m_logLevel < LogLevel.MIN_LOG_LEVEL) || (m_logLevel > LogLevel.MAX_LOG_LEVEL) ){
			throw new IllegalArgumentException("Incorrect log level " + m_logLevel + ". Allowed levels " + LogLevel.MIN_LOG_LEVEL + "-" + LogLevel.MAX_LOG_LEVEL); 
		}
	}
	
	public String toString(){
		String levelDescr  = " Level " + m_logLevel;
		String description = "Unknown log level.";
		// Any value outside 0–9 falls through to "Unknown log level." without its number.
		switch (m_logLevel) {
			case EINSS7_EMERG:
				description = "EINSS7_EMERG. System is unusable." + levelDescr;
				break;
			case EINSS7_ALERT:
				description = "EINSS7_ALERT. Action must be taken immediately." + levelDescr;
				break;
			case EINSS7_CRIT:
				description = "EINSS7_CRIT. Critical conditions." + levelDescr;
				break;
			case EINSS7_ERR:
				description = "EINSS7_ERR. Error conditions (default)." + levelDescr;
				break;
			case EINSS7_WARNING:
				description = "INSS7_WARNING. Warning conditions." + levelDescr;
				break;
			case EINSS7_NOTICE:
				description = "EINSS7_NOTICE. Normal but significant condition." + levelDescr;
				break;
			case EINSS7_INFO:
				description = "EINSS7_INFO. Informational messages." + levelDescr;
				break;
			case EINSS7_DEBUG_HI:
				description = "EINSS7_DEBUG_HI. Debug messages." + levelDescr;
				break;
			case EINSS7_DEBUG:
				description = "EINSS7_DEBUG. Debug messages." + levelDescr;
				break;
			case EINSS7_DEBUG_LO:
				description = "EINSS7_DEBUG_LO. Debug messages." + levelDescr;
				break;
		}
		
		return description;
	}
	
	/**
	 * Depends only on the level, e.g. ERR (3) hashes to 31 + 3 = 34, which matches equals.
	 */
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + m_logLevel;
		return result;
	}
	
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final LogLevel other = (LogLevel) obj;
		if (m_logLevel != other.m_logLevel)
			return false;
		
		return true;
	}

	/**
	 * Keys are the level names without the EINSS7_ prefix; the map is built once when the class
	 * loads.
	 */
	private static Map initializeLevels() {
		Map levels = new HashMap();
		
		levels.put("EMERG", new LogLevel(EINSS7_EMERG));
		levels.put("ALERT", new LogLevel(EINSS7_ALERT));
		levels.put("CRIT", new LogLevel(EINSS7_CRIT));
		levels.put("ERR", new LogLevel(EINSS7_ERR));
		levels.put("WARNING", new LogLevel(EINSS7_WARNING));
		levels.put("NOTICE", new LogLevel(EINSS7_NOTICE));
		levels.put("INFO", new LogLevel(EINSS7_INFO));
		levels.put("DEBUG_HI", new LogLevel(EINSS7_DEBUG_HI));
		levels.put("DEBUG", new LogLevel(EINSS7_DEBUG));
		levels.put("DEBUG_LO", new LogLevel(EINSS7_DEBUG_LO));
		
		return levels;
	}
	
	private static final Map NAME_TO_LOGLEVEL_MAP = initializeLevels();

	private int m_logLevel = DEFAULT;

}
