/*
 * Holds logging constants: two message-type codes, package-private property keys, and on/off flags
 * that gate logging calls. Most flags come from Tools.parseBoolean on a property key; being static
 * final, each is computed once at class initialization, so later property changes have no effect.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * Constants for logging
 */
public class LogConst {
  
  /*
   * Message types
   */
  public static final int TEXT_LOG = 0;
  public static final int OBJECT_LOG = 1;
  
  /*
   * Property names
   */
  static final String LOG_TIME_RENAME  = "com.ericsson.jcp_log_time_rename";
  static final String LOG_LEN_RENAME   = "com.ericsson.jcp_log_len_rename";
  static final String LOG_TIME_REMOVE  = "com.ericsson.jcp_log_time_remove";
  static final String LOG_DIR          = "com.ericsson.jcp_log_dir";
      
  /*
   * Umbrella settings
   */
  public static final boolean INPUT_LOG_ON  = true;
  /**
   * These three switches are fixed at true and cannot be changed at run time.
   */
  public static final boolean TCP_LPORT_LOG_ON = true;
  public static final boolean CP_VER_LOG_ON = true;
  public static final boolean LOG_ON = Tools.parseBoolean("com.ericsson.jcp_common_log_on");
  
  /*
   * Specific settings
   */
  public static final boolean CP_MGR_MSG_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_cp_mgr_msg_log_on"); 
  public static final boolean CP_HB_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_cp_hb_log_on");
  public static final boolean CONN_LOG_ON= Tools.parseBoolean("com.ericsson.jcp_conn_log_on");
  public static final boolean MSG_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_msg_log_on");
  public static final boolean SERVER_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_server_log_on");
  /**
   * Registry logging is fixed off regardless of any property.
   */
  static final boolean REG_LOG_ON   = false;
  static final boolean PROXY_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_proxy_log_on");
  static final boolean PROVIDER_LOG_ON = Tools.parseBoolean("com.ericsson.jcp_provider_log_on");
}
