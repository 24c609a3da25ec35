/*
 * Builds a registry from a text configuration file: lines between MSGBEGIN and MSGEND are
 * tokenized and dispatched by keyword to setter methods. Each setter updates inherited registry
 * state (heartbeat values, buffer size, users, addresses, connections) and also records the entry
 * with its source line in a CpCnfConfig. Once the section is read, checkConfig cross-checks the
 * recorded entries, because an entry may name a module configured further down, and the parsed
 * result is then logged. Any syntax, duplicate, unknown-module or consistency problem aborts
 * construction with a CpException. After construction the registry answers heartbeat queries from
 * the connection entries and turns process-event subscriptions into immediate callbacks for users
 * already open.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.logdaemonmanager.CpLogDaemonManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CpCnfFileRegistry extends CpAbstractRegistry {

    /**
     * Parsed module ids are compared against this value to detect unknown names; the id locals
     * start at it, so a value never parsed also counts as unknown.
     */
    private static final int UNKNOWN_MODULE = -1;
    /**
     * Instance given to an MSGIPA module name without a numeric suffix; also the starting value of
     * instance locals.
     */
    private static final int DEFAULT_INST = 0;


    //***********************************************************
    //*                                                         *
    //* handling of configuration file                          *
    //*                                                         *
    //***********************************************************

    public CpCnfFileRegistry(CpMessageProvider p_provider) throws CpException {
        // Defaults to cp.cnf in the current working directory.
        this(new File(".", "cp.cnf"), p_provider);
    }

    public CpCnfFileRegistry(String p_fileName, CpMessageProvider p_provider) throws CpException {
        this(new File(p_fileName), p_provider);
    }

    public CpCnfFileRegistry(String p_filePath, String p_fileName, CpMessageProvider p_provider) throws CpException {
        this(new File(p_filePath, p_fileName), p_provider);
    }

    public CpCnfFileRegistry(File p_cnfFile, CpMessageProvider p_provider) throws CpException {
        // Assigned first because IPCLOG, called just below, logs through the provider;
        // m_cpCnfConfig is already set, since field initializers run before this body.
        m_provider = p_provider;

        BufferedReader bufferedReader = null;
        boolean lineStart = false;
        boolean lineStop = false;
        try {
            String line;
            IPCLOG("Reading config file (" + p_cnfFile.toString() + ")");
            bufferedReader = new BufferedReader(new FileReader(p_cnfFile));
            // readLine runs before lineStop is tested, so one more line is read after MSGEND but
            // not processed, and the rest of the file is never read.
            while ((line = bufferedReader.readLine()) != null && lineStop == false) {
                String[] tmp = tokenize(line);
                // null means a blank line or a line whose first word is a comment.
                if (tmp == null)
                    continue;
                // The MSGBEGIN line itself reaches checkConfigLine, which ignores it as an unknown
                // keyword; the MSGEND line does not, because lineStop is set before the test.
                if (tmp[0].equals("MSGBEGIN"))
                    lineStart = true;
                if (tmp[0].equals("MSGEND"))
                    lineStop = true;
                if (lineStart && !lineStop)
                    checkConfigLine(tmp, line);
            }
            // Both markers are required; MSGEND before MSGBEGIN ends the loop with lineStart still
            // false and so also fails here.
            if (!(lineStart && lineStop))
                throw new CpException("Configuration section missing in '" + p_cnfFile + "'",
                ErrorEx.MAJOR, CpConst.MSG_CONFIG_ERR, null);
            // Cross-entry checks run only after every line is parsed, since an entry may refer to
            // a module first configured on a later line.
            checkConfig();
        } catch (FileNotFoundException fceIO) {
            // Caught before IOException, its superclass, so a missing file gets its own reason
            // code.
            throw new CpException("File not found '" + p_cnfFile + "'",
                    ErrorEx.MAJOR, CpConst.MSG_UNKNOWN_FILE, fceIO);
        } catch (IOException fceIO) {
            throw new CpException("IO error when reading '" + p_cnfFile + "'",
                    ErrorEx.MAJOR, CpConst.MSG_ERR, fceIO);
        } finally {
            // Close failures are ignored so they cannot replace an exception already leaving the
            // try block.
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                ;
            }
        }
        IPCLOG(getConfigAsString());
    }

    public void addAddress(int p_user, int p_instance, CpAddress p_address) {
        // A static address marks the port owner open at once, and sendCallBackForOpenUser sends
        // callbacks only for owners in that state.
        CpPortOwner portOwner = getOrCreatePortOwner(p_user, p_instance);
        if (p_address.isStaticAddress()) {
            portOwner.setState(CpProcessEvent.USER_STATE_OPEN);
        }
        portOwner.addCpAddress(p_address);
    }

    /** true if heart beat supervision applies to the given connection */
    @Override
    public boolean isHbOn(int p_self, int p_selfInstance, int p_peer, int p_peerInstance) {
        // A lost-heartbeat count of zero turns supervision off for every connection.
        if (getHbLost() == 0)
            return false;
        // The module pair is first looked up with wildcard instances: a MSGHBOFF line written
        // without instances stores such an entry as HBOFF_DISABLED, and that entry answers queries
        // that are wildcard on both sides.
        CpConnectionInfo base = new CpConnectionInfo(p_self,
                CpConst.WILD_CARD_INST_ID_,
                p_peer,
                CpConst.WILD_CARD_INST_ID_);
        if (getConnectionInfo(base).getHBType() == CpConnectionInfo.HBOFF_DISABLED &&
                (p_selfInstance == CpConst.WILD_CARD_INST_ID_) && (p_peerInstance == CpConst.WILD_CARD_INST_ID_))
            return false;
        // Otherwise the exact instance pair decides; supervision applies only when its entry's
        // type is HBOFF_ENABLED.
        CpConnectionInfo info = new CpConnectionInfo(p_self, p_selfInstance,
                p_peer, p_peerInstance);
        return (getConnectionInfo(info).getHBType() == CpConnectionInfo.HBOFF_ENABLED);
    }

    //***********************************************************
    //*                                                         *
    //* handling of cp callback                                 *
    //*                                                         *
    //***********************************************************
    @Override
    void subscribeOnCpProcessEvent(CpMessageUser p_user, CpMessageUser p_subscribedUser) throws CpException {
        // A wildcard subscription probes each instance id from 0 up to one below the wildcard
        // value and skips instances that are missing or not open; a specific instance must exist
        // and be open, or the call throws.
        if (p_subscribedUser.getInstanceId() == CpConst.WILD_CARD_INST_ID_) {
            for (int i = 0; i < CpConst.WILD_CARD_INST_ID_; ++i) {
                sendCallBackForOpenUser(p_user, p_subscribedUser.getUserId(), i, false);
            }
        } else {
            sendCallBackForOpenUser(p_user, p_subscribedUser.getUserId(), p_subscribedUser.getInstanceId(), true);
        }
    }

    /**
     * Subscribing only sends one-off callbacks and stores nothing in this class, so there is
     * nothing to remove here.
     */
    @Override
    void unsubscribeOnCpProcessEvent(CpMessageUser p_user, CpMessageUser p_subscribedUser) throws CpException {
    }

    private void sendCallBackForOpenUser(CpMessageUser p_user, int p_userId, int p_userInst, boolean p_ressurrect) throws CpException {
        // p_ressurrect selects strict mode: when true, a user that is missing or not open is an
        // error instead of being skipped.
        CpMessageUser openUser = findUser(p_userId, p_userInst);
        if (openUser == null) {
            if (p_ressurrect)
                throw new CpException("Subscribed user " + openUser + "cannot be found in " + "cnf file",
                        ErrorEx.MAJOR, CpConst.MSG_SUBSCRIPTION_ERROR, null);
            return;
        }
        if (openUser.getPortOwner().getState() == CpProcessEvent.USER_STATE_OPEN) {
            // The event reports the open user to the subscriber with user state 0 and is sent at
            // once through the provider.
            CpProcessEvent event = new CpProcessEvent(m_provider);
            event.setUserState(0);
            event.setUser(p_user);
            event.setSubscribedUser(openUser);
            m_provider.sendCpProcessEvent(event);
        } else {
            if (p_ressurrect)
                throw new CpException("Subscribed user " + openUser + "cannot be found in " + "cnf file",
                        ErrorEx.MAJOR, CpConst.MSG_SUBSCRIPTION_ERROR, null);
        }
    }

    //***********************************************************
    //*                                                         *
    //* handling of configuration file                          *
    //*                                                         *
    //***********************************************************
    private class CpCnfConfig {
        /**
         * The three tables keep entries in file order, each with its source line, for the
         * consistency checks and the logged summary.
         */
        private Vector m_hbOffTable = new Vector();
        private Vector m_msgIpaTable = new Vector();
        private Vector m_msgIntTable = new Vector();
        /**
         * Flags record whether each single-use keyword has been seen; they are read and set only
         * through the test-and-set methods below.
         */
        private boolean m_hbRateSet = false;
        private boolean m_hbLostSet = false;
        private boolean m_bufSizeSet = false;

        CpCnfConfig() {
            ;
        }

        void add(MsgHbOff p_mho) {
            m_hbOffTable.add(p_mho);
        }

        void add(MsgIpa p_ipa) {
            m_msgIpaTable.add(p_ipa);
        }

        void add(MsgInteract p_itt) {
            m_msgIntTable.add(p_itt);
        }

        Enumeration getHbOffTable() {
            return m_hbOffTable.elements();
        }

        Enumeration getMsgIpaTable() {
            return m_msgIpaTable.elements();
        }

        Enumeration getMsgInteractTable() {
            return m_msgIntTable.elements();
        }

        /**
         * Test-and-set: the first call marks MSGHBLOST as seen and returns false, every later call
         * returns true, so setHBLost can reject a second line.
         */
        boolean hbLostSet() {
            if (!m_hbLostSet) {
                m_hbLostSet = true;
                return false;
            }
            return true;
        }

        /**
         * Same test-and-set pattern, for MSGHBRATE.
         */
        boolean hbRateSet() {
            if (!m_hbRateSet) {
                m_hbRateSet = true;
                return false;
            }
            return true;
        }

        /**
         * Same test-and-set pattern, for MSGBUFSIZE.
         */
        boolean bufSizeSet() {
            if (!m_bufSizeSet) {
                m_bufSizeSet = true;
                return false;
            }
            return true;
        }
    };

    /**
     * Keeps a MSGHBOFF connection together with its source line so checkHbOff can quote the line
     * in its error.
     */
    private class MsgHbOff {
        private CpConnectionInfo m_info;
        private String m_cfgLine;

        MsgHbOff(CpConnectionInfo p_info, String p_line) {
            m_cfgLine = p_line;
            m_info = p_info;
        }

        String getCfgLine() {
            return m_cfgLine;
        }

        CpConnectionInfo getConnInfo() {
            return m_info;
        }
    }

    /**
     * One MSGIPA entry: module id, instance (0 when the name has no suffix) and its static
     * addresses in file order.
     */
    private class MsgIpa {
        private Vector m_addresses = new Vector();
        private int m_mpOwner;
        private int m_instance;
        private String m_cfgLine;

        MsgIpa(int p_mpOwner, int p_instance, String p_cfgLine) {
            m_mpOwner = p_mpOwner;
            m_instance = p_instance;
            m_cfgLine = p_cfgLine;
        }

        void addAddress(CpAddress p_add) {
            m_addresses.add(p_add);
        }

        Vector getAddresses() {
            return m_addresses;
        }

        int getOwnerId() {
            return m_mpOwner;
        }

        int getInstance() {
            return m_instance;
        }

        String getCfgLine() {
            return m_cfgLine;
        }


    }

    /**
     * One MSGINTERACT entry: user module id, mp owner module id and the owner's instance, which
     * stays the wildcard value when the owner name has no suffix.
     */
    private class MsgInteract {
        private int m_user;
        private int m_mpOwner;
        private int m_instance;
        private String m_cfgLine;

        MsgInteract(int p_user, int p_mpOwner, int p_instance, String p_cfgLine) {
            m_user = p_user;
            m_mpOwner = p_mpOwner;
            m_instance = p_instance;
            m_cfgLine = p_cfgLine;
        }

        int getUserId() {
            return m_user;
        }

        int getOwnerId() {
            return m_mpOwner;
        }

        int getInstance() {
            return m_instance;
        }

        String getCfgLine() {
            return m_cfgLine;
        }


    }

    /**
     * Prefixes the class name and a line break; a logging failure is printed and swallowed, so it
     * never aborts parsing.
     */
    private void IPCLOG(String message) {
        try {
            m_provider.logInformation(getClass().getName() + ": " + CpConst.OS_LINE_SEPARATOR + message);
        } catch (CpException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a line into keyword and values; returns null for a blank line or a line whose first
     * word starts with #.
     */
    private String[] tokenize(String p_line) {
        String[] tokens = null;
        if (p_line == null || p_line == "")
            return tokens;
        // The keyword ends at a space, '=' or tab, so both 'KEY value' and 'KEY=value' work.
        String seps = " =\t";
        Vector tmpToken = new Vector();


        StringTokenizer st = new StringTokenizer(p_line, seps);
        if (st.hasMoreTokens()) {
            // read the key (always one word)
            String next = st.nextToken();
            // comment, if first char is #
            if (next.charAt(0) != '#') {
                tmpToken.addElement(next);
                while (st.hasMoreTokens()) {
                    String tmp = null;
                    if (isIPv4Config(p_line)) {
                        seps = "=:, \t";
                    } else {
                        seps = "=, \t";
                    }
                    tmp = st.nextToken(seps);
                    // A # after the keyword starts a trailing comment and ends the token list.
                    if (tmp.charAt(0) == '#') {
                        // comment
                        break;
                    }
                    // A bracketed token is split at ']:' into address and port, dropping the
                    // leading bracket: '[::1]:5000' gives '::1' and '5000'.
                    if (!isIPv4Config(tmp)) { // IPv6 config, string nedds to be devided
                        final int i = tmp.indexOf("]:");
                        String s1 = tmp.substring(1, i);
                        String s2 = tmp.substring(i + 2);
                        tmpToken.addElement(s1);          // IPv6 address without [&]
                        tmpToken.addElement(s2);          // port
                    } else {
                        tmpToken.addElement(tmp);
                    }
                }
            }
        }
        // Copies into an array; the result stays null when no tokens were collected.
        if (tmpToken.size() > 0) {
            tokens = new String[tmpToken.size()];
            for (int i = 0; i < tmpToken.size(); ++i) {
                tokens[i] = (String) tmpToken.get(i);
            }
        }
        return tokens;
    }

    /**
     * Reads a numeric instance suffix of one to three digits after a final underscore, only for
     * names longer than four characters; otherwise, or when the suffix is not a number, the
     * wildcard value is returned. Example: in 'FOO_12' the '_' sits at length-3, so substring(4)
     * gives 12; 'FOO_X' fails to parse and gives the wildcard.
     */
    private int getRedirInst(String p_tokens) {
        int inst = CpConst.WILD_CARD_INST_ID_;
        try {
            StringBuffer tmp = new StringBuffer(p_tokens);
            // The longest suffix is tested first and only the first matching underscore is tried;
            // a failed parse there does not fall back to a shorter suffix.
            if (tmp.length() > 4) {
                if (tmp.charAt(tmp.length() - 4) == '_') {
                    inst = Integer.parseInt(tmp.substring(tmp.length() - 3));
                } else if (tmp.charAt(tmp.length() - 3) == '_') {
                    inst = Integer.parseInt(tmp.substring(tmp.length() - 2));
                } else if (tmp.charAt(tmp.length() - 2) == '_') {
                    inst = Integer.parseInt(tmp.substring(tmp.length() - 1));
                }
            }
        } catch (NumberFormatException fceNum) {
            inst = CpConst.WILD_CARD_INST_ID_;
        }
        return inst;
    }

    /**
     * Same as getRedirInst except that a missing suffix maps to DEFAULT_INST 0, so an MSGIPA
     * module without a suffix is instance 0 rather than the wildcard.
     */
    private int getUserInst(String p_tokens) {
        int inst = getRedirInst(p_tokens);
        if (inst != CpConst.WILD_CARD_INST_ID_)
            return inst;
        else
            return DEFAULT_INST;
    }

    /**
     * Derives the module key by replacing the instance suffix with '_ID', or appending '_ID' when
     * getRedirInst finds none, then converts the key to a module id. Example: 'FOO_12' and 'FOO'
     * both become 'FOO_ID', while 'FOO_X' becomes 'FOO_X_ID'.
     */
    private int getUserId(String p_tokens) {
        StringBuffer tmpInst = new StringBuffer(p_tokens);
        if (getRedirInst(p_tokens) == CpConst.WILD_CARD_INST_ID_) {
            tmpInst.append("_ID");
        } else if (tmpInst.charAt(tmpInst.length() - 4) == '_') {
            tmpInst.replace(tmpInst.length() - 4, tmpInst.length(), "_ID");
        } else if (tmpInst.charAt(tmpInst.length() - 3) == '_') {
            tmpInst.replace(tmpInst.length() - 3, tmpInst.length(), "_ID");
        } else if (tmpInst.charAt(tmpInst.length() - 2) == '_') {
            tmpInst.replace(tmpInst.length() - 2, tmpInst.length(), "_ID");
        }
        return ModuleIdConverter.convert(tmpInst.toString());
    }


    private void setHBRate(String[] p_tokens, String p_line) throws CpException {
        // Checked before parsing, so a second MSGHBRATE line fails even when its value is valid.
        if (m_cpCnfConfig.hbRateSet())
            throw new CpException("Second " + "MSGHBRATE" + " entry in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBRATE_ERROR, null);
        try {
            // reportSyntaxError always throws, so a wrong token count never reaches the parse;
            // 'MSGHBRATE = 5' tokenizes to exactly two tokens.
            if (p_tokens.length != 2)
                reportSyntaxError(p_line, CpConst.MSG_HBRATE_ERROR);
            // Read the MSGHBRATE
            m_msgHbRate = Integer.parseInt(p_tokens[1]);
            // Negatives are routed through NumberFormatException so they get the same syntax-error
            // report as non-numbers.
            if (m_msgHbRate < 0)
                throw new NumberFormatException("Negative numbers not allowed");
        } catch (NumberFormatException fceNFE) {
            throw new CpException("Syntax error in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBRATE_ERROR, fceNFE);
        }
    }

    //**********************************************************
    //*                                                        *
    //* COMMON_PARTS_INTERFACE                                 *
    //* Set heartbeat lost value                               *
    //*                                                        *
    //**********************************************************
    private void setHBLost(String[] p_tokens, String p_line) throws CpException {
        if (m_cpCnfConfig.hbLostSet())
            throw new CpException("Second " + "MSGHBLOST" + " entry in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBLOST_ERROR, null);
        try {
            if (p_tokens.length != 2)
                reportSyntaxError(p_line, CpConst.MSG_HBLOST_ERROR);
            // Read the MSGHBLOST
            m_msgHbLost = Integer.parseInt(p_tokens[1]);
            // Same negative-value handling as setHBRate; zero is accepted and makes isHbOn report
            // no supervision for any connection.
            if (m_msgHbLost < 0)
                throw new NumberFormatException("Negative numbers not allowed");
        } catch (NumberFormatException fceNFE) {
            throw new CpException("Syntax error in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBLOST_ERROR, fceNFE);
        }
    }

    //**********************************************************
    //*                                                        *
    //* COMMON_PARTS_INTERFACE                                 *
    //* Set message buffer size                                *
    //*                                                        *
    //**********************************************************
    private void setMsgBufSize(String[] p_tokens, String p_line) throws CpException {
        if (m_cpCnfConfig.bufSizeSet())
            throw new CpException("Second " + "MSGBUFSIZE" + " entry in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_BUFSIZE_ERROR, null);
        try {
            if (p_tokens.length != 2)
                reportSyntaxError(p_line, CpConst.MSG_BUFSIZE_ERROR);
            // Read the MSGBUFSIZE
            int val = Integer.parseInt(p_tokens[1]);
            if (val < 0)
                throw new NumberFormatException("Negative numbers not allowed");
            // Stores through the inherited int overload, not this parsing overload.
            setMsgBufSize(val);
        } catch (NumberFormatException fceNFE) {
            throw new CpException("Syntax error in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_BUFSIZE_ERROR, fceNFE);
        }
    }

    //**********************************************************
    //*                                                        *
    //* COMMON_PARTS_INTERFACE                                 *
    //* Tell Common Parts if two user may communicate          *
    //*                                                        *
    //**********************************************************
    private void setMsgInteract(String[] p_tokens, String p_line) throws CpException {
        // Starting values mean unknown; a bad token count throws in reportSyntaxError, so they are
        // never used past that point.
        int user = UNKNOWN_MODULE;
        int mpOwner = UNKNOWN_MODULE;
        int userId = DEFAULT_INST;
        int ownerId = DEFAULT_INST;

        /*
         * Read the MsgInteract
         */
        if (p_tokens.length == 3) {
            user = getUserId(p_tokens[1]);
            mpOwner = getUserId(p_tokens[2]);
            // The owner's instance stays the wildcard value when its name has no suffix; only this
            // instance is passed to addUser and recorded.
            ownerId = getRedirInst(p_tokens[2]);
            userId = getRedirInst(p_tokens[1]);
        } else {
            reportSyntaxError(p_line, CpConst.MSG_INTERACT_SYNTAX_ERROR);
        }
        /*
        * check that entries are known modules
        */
        if (user == UNKNOWN_MODULE || mpOwner == UNKNOWN_MODULE) {
            throw new CpException("Unknown module in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_INTERACT_UNKNOWN_MODULE, null);
        }
        /*
        * emulate registry behaviour
        */
        addUser(user, mpOwner, ownerId);
        /*
        * collect data for consistency check
        */
        /*
        * 1. redirection is only allowed to mp owner
        * 2. mp owner must have an address
        */
        m_cpCnfConfig.add(new MsgInteract(user, mpOwner, ownerId, p_line));
    }

    //**********************************************************
    //*                                                        *
    //* COMMON_PARTS_INTERFACE                                 *
    //* Set IP address of Common Parts User                    *
    //*                                                        *
    //**********************************************************
    private void setMsgIpa(String[] p_tokens, String p_line) throws CpException {
        MsgIpa tmp = null;
        int mpOwner = UNKNOWN_MODULE;
        int userId = DEFAULT_INST;
        try {
            if ((p_tokens.length < 4) || ((p_tokens.length % 2) != 0))
                reportSyntaxError(p_line, CpConst.MSG_IPA_SYNTAX_ERROR);
            String user = p_tokens[1];
            // Unlike MSGINTERACT, a missing suffix gives instance 0 here.
            userId = getUserInst(user);
            mpOwner = getUserId(user);
            // check that entries are known modules
            if (mpOwner == UNKNOWN_MODULE)
                reportValidationError("Unknown module \"" + user + "\" in line '" + p_line + "'",
                        CpConst.MSG_IPA_UNKNOWN_MODULE, null);
            tmp = new MsgIpa(mpOwner, userId, p_line);
            CommonPartsFactory factory = CommonPartsFactory.getInstance();
            // tokens after the module name come in host/port pairs
            for (int i = 2; i < p_tokens.length; i++) {
                // The i++ inside the call steps from the host token to its port token, and the
                // loop's own i++ then moves on to the next host; a non-numeric port throws
                // NumberFormatException, reported below as a syntax error.
                CpAddress a = factory.createCpTcpAddress(p_tokens[i++], Integer.parseInt(p_tokens[i]));
                a.setIsStaticAddress(true);
                tmp.addAddress(a);
                // Each address is registered at once as static, which also marks the owner open,
                // before the module's entry is recorded.
                addAddress(mpOwner, userId, a);

            }
                /*
                 * collect data for consistency check
                 * 1. module must have at least one address
                 */
            m_cpCnfConfig.add(tmp);
        } catch (NumberFormatException fceNFE) {
            throw new CpException("Syntax error in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_IPA_SYNTAX_ERROR, fceNFE);
        }
    }

    //**********************************************************
    //*                                                        *
    //*  Set IP address of Logdaemon Manager                   *
    //*                                                        *
    //**********************************************************
    private void setLogLdIpa(String[] p_tokens, String p_line) throws CpException {
        CpAddress a = null;
        try {
            // Accepts keyword, host, port and an optional fourth numeric value.
            if (p_tokens.length != 3 && p_tokens.length != 4) {
                reportSyntaxError(p_line, CpConst.LOG_LD_IPA_ERROR);
            }
            final String address = p_tokens[1];
            final int port = Integer.parseInt(p_tokens[2]);
            if (p_tokens.length == 4) {    // optional fourth value is only checked to be a number
                Integer.parseInt(p_tokens[3]);
            }
            final CommonPartsFactory factory = CommonPartsFactory.getInstance();
            a = factory.createCpTcpAddress(address, port);
            // The address is stored first; the log daemon manager is started here, during parsing,
            // only when management is enabled.
            setLogDaemonAddress(a);
            if (CpLogDaemonManager.isLogDaemonManagementEnabled()) {
                m_provider.activateLogDaemonManager(a);
            }
        } catch (NumberFormatException fceNFE) {
            throw new CpException("Syntax error in line '" + p_line + "'", ErrorEx.MAJOR, CpConst.MSG_IPA_SYNTAX_ERROR, fceNFE);
        }
    }


    //**********************************************************
    //*                                                        *
    //* COMMON_PARTS_INTERFACE                                 *
    //* Define scope for heart beat supervision                *
    //*                                                        *
    //**********************************************************
    private void setHBOff(String[] p_tokens, String p_line) throws CpException {
        int fromId = UNKNOWN_MODULE;
        int toId = UNKNOWN_MODULE;
        int fromInst = DEFAULT_INST;
        int toInst = DEFAULT_INST;
        if (p_tokens.length == 3) {
            // Both names may carry an instance suffix; without one the instance stays the wildcard
            // value.
            fromInst = getRedirInst(p_tokens[1]);
            fromId = getUserId(p_tokens[1]);
            toInst = getRedirInst(p_tokens[2]);
            toId = getUserId(p_tokens[2]);
        } else {
            throw new CpException("Syntax error in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBOFF_SYNTAX_ERROR, null);
        }
        if (fromId == UNKNOWN_MODULE || toId == UNKNOWN_MODULE) {
            throw new CpException("Unknown module in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBOFF_UNKNOWN_MODULE, null);
        }
        // Instances must be given on both names or on neither: 'MSGHBOFF A_1 B' is rejected, while
        // 'MSGHBOFF A B' gives the wildcard pair that isHbOn checks first.
        if (((fromInst == CpConst.WILD_CARD_INST_ID_) && (toInst != CpConst.WILD_CARD_INST_ID_) ||
                ((fromInst != CpConst.WILD_CARD_INST_ID_) && (toInst == CpConst.WILD_CARD_INST_ID_)))) {
            throw new CpException("Instance id should be specified for none or both modules in line '" + p_line + "'",
                    ErrorEx.MAJOR, CpConst.MSG_HBOFF_SYNTAX_ERROR, null);
        }

        CpConnectionInfo info = new CpConnectionInfo(fromId, fromInst, toId, toInst);
        // A result identical to info is treated as no stored entry, so the new connection is
        // added; the HB type is set on info after that.
        CpConnectionInfo c = getConnectionInfo(info);
        if (c == info)
            addConnection(info);
        info.setHBType(CpConnectionInfo.HBOFF_DISABLED);
        m_cpCnfConfig.add(new MsgHbOff(info, p_line));
    }

    /**
     * Builds the multi-line summary logged after parsing, converting module ids back to names.
     */
    private String getConfigAsString() {
        StringBuffer cfg = new StringBuffer();
        cfg.append("MSGBUFSIZE [" + getMsgBufSize() + "]");
        cfg.append(CpConst.OS_LINE_SEPARATOR);
        for (Enumeration mit = m_cpCnfConfig.getMsgInteractTable(); mit.hasMoreElements(); ) {
            MsgInteract mi = (MsgInteract) mit.nextElement();
            cfg.append("MSGINTERACT [" +
                    ModuleIdConverter.convert(mi.getUserId()) + ":" + mi.getInstance() +
                    " => " +
                    ModuleIdConverter.convert(mi.getOwnerId()) + ":" + mi.getInstance() + "]");
            cfg.append(CpConst.OS_LINE_SEPARATOR);
        }
        for (Enumeration mit = m_cpCnfConfig.getMsgIpaTable(); mit.hasMoreElements(); ) {
            MsgIpa m = (MsgIpa) mit.nextElement();
            cfg.append("MSGIPA    [" + ModuleIdConverter.convert(m.getOwnerId()) + ": " + m.getInstance() + "] ");
            for (Enumeration mia = m.getAddresses().elements(); mia.hasMoreElements(); ) {
                // The cast relies on setMsgIpa building every address with createCpTcpAddress.
                CpTcpAddress ca = (CpTcpAddress) mia.nextElement();
                cfg.append(" [" + ca.getHost() + ":" + ca.getPort() + "] ");
            }
            cfg.append(CpConst.OS_LINE_SEPARATOR);
        }
        cfg.append("MSGHBRATE [" + getHbRate() + "]");
        cfg.append(CpConst.OS_LINE_SEPARATOR);
        cfg.append("MSGHBLOST [" + getHbLost() + "]");
        cfg.append(CpConst.OS_LINE_SEPARATOR);
        // Only module names are printed for MSGHBOFF entries; their instances are left out.
        for (Enumeration mit = m_cpCnfConfig.getHbOffTable(); mit.hasMoreElements(); ) {
            MsgHbOff mi = (MsgHbOff) mit.nextElement();
            CpConnectionInfo ci = mi.getConnInfo();
            cfg.append("MSGHBOFF [" + ModuleIdConverter.convert(ci.getFromId()) + ", " +
                    ModuleIdConverter.convert(ci.getToId()) + "]");
            cfg.append(CpConst.OS_LINE_SEPARATOR);
        }
        return cfg.toString();
    }

    /*
    * check Config line
    * 1. syntax
    */
    private void checkConfigLine(String[] p_tokens, String p_line) throws CpException {
        // Null tokens are skipped; keywords not listed here, MSGBEGIN among them, are ignored
        // without error.
        if (p_tokens == null)
            return;
        if (p_tokens[0].equals("MSGHBLOST"))
            setHBLost(p_tokens, p_line);
        else if (p_tokens[0].equals("MSGHBRATE"))
            setHBRate(p_tokens, p_line);
        else if (p_tokens[0].equals("MSGHBOFF"))
            setHBOff(p_tokens, p_line);
        else if (p_tokens[0].equals("MSGBUFSIZE"))
            setMsgBufSize(p_tokens, p_line);
        else if (p_tokens[0].equals("MSGINTERACT"))
            setMsgInteract(p_tokens, p_line);
        else if (p_tokens[0].equals("MSGIPA"))
            setMsgIpa(p_tokens, p_line);
        else if (p_tokens[0].equals("LOGLDIPA")) {
            setLogLdIpa(p_tokens, p_line);
        }

    }

    /**
     * Treats a string as IPv4 when it contains no square bracket; tokenize applies it both to
     * whole lines and to single tokens.
     */
    private static boolean isIPv4Config(String p_line) {
        if (p_line.indexOf("[") == -1 &&
                p_line.indexOf("]") == -1) {
            return true;
        }
        return false;
    }

    /**
     * Always throws with MAJOR severity; callers rely on this to stop, for example before indexing
     * tokens after a failed length check.
     */
    private void reportValidationError(String p_error, int p_reason, Exception p_e) throws CpException {
        throw new CpException(p_error, ErrorEx.MAJOR, p_reason, p_e);
    }

    /**
     * Wraps the line in the standard syntax-error message and throws through
     * reportValidationError.
     */
    private void reportSyntaxError(String p_line, int p_reason) throws CpException {
        StringBuffer error = new StringBuffer();
        error.append("Syntax error in line '").append(p_line).append("'");
        reportValidationError(error.toString(), p_reason, null);
    }

    /*
     * Check that redirection is performed only to mp owner
     * Check that mp owner has address
     */
    private void checkMsgInteract() throws CpException {
        // For each MSGINTERACT entry, its mp owner must not itself be redirected elsewhere and
        // must have a MSGIPA entry. Example: 'A B' plus 'B C' fails because B, owner in the first,
        // is redirected to C in the second; 'B B' passes because user and owner match.
        for (Enumeration i = m_cpCnfConfig.getMsgInteractTable(); i.hasMoreElements(); ) {
            MsgInteract j = (MsgInteract) i.nextElement();
            int mpOwner = j.getOwnerId();
            for (Enumeration e = m_cpCnfConfig.getMsgInteractTable(); e.hasMoreElements(); ) {
                MsgInteract k = (MsgInteract) e.nextElement();
                if (mpOwner == k.getUserId() && k.getUserId() != k.getOwnerId())
                    throw new CpException("Redirection to non mp owner in line '" + j.getCfgLine(),
                            ErrorEx.MAJOR, CpConst.MSG_INTERACT_NOT_MPOWNER, null);
            }
            // Matching is by module id only; instances are not compared.
            boolean included = false;
            for (Enumeration e = m_cpCnfConfig.getMsgIpaTable(); e.hasMoreElements(); ) {
                MsgIpa mpOwnerHasAddress = (MsgIpa) e.nextElement();
                included = (mpOwnerHasAddress.getOwnerId() == mpOwner) ? true : included;
            }
            if (!included)
                throw new CpException("No address specified for mp owner in line '" +
                        j.getCfgLine() + "'",
                        ErrorEx.MAJOR, CpConst.MSG_IPA_MISSING_ADDRESS, null);
        }
    }

    /*
     * 1. check that both ends are mp owners
     */
    private void checkHbOff() throws CpException {
        // Both ends must be mp owners of some MSGINTERACT entry, matched by module id through
        // isMpOwner.
        for (Enumeration e = m_cpCnfConfig.getHbOffTable(); e.hasMoreElements(); ) {
            MsgHbOff hbOff = (MsgHbOff) e.nextElement();
            CpConnectionInfo info = hbOff.getConnInfo();
            if (!isMpOwner(info.getFromId()) || !isMpOwner(info.getToId()))
                throw new CpException("HbOff between non mp owners in line '" + hbOff.getCfgLine() + "'",
                        ErrorEx.MAJOR, CpConst.MSG_HBOFF_NOT_MPOWNER, null);
        }
    }

    /*
     * Check that adresses are configured for mp owner only
     */
    private void checkMsgIpa() throws CpException {
        // Each MSGIPA module must appear as an mp owner in some MSGINTERACT entry, again compared
        // by module id only.
        for (Enumeration e = m_cpCnfConfig.getMsgIpaTable(); e.hasMoreElements(); ) {
            boolean included = false;
            MsgIpa ipa = (MsgIpa) e.nextElement();
            for (Enumeration f = m_cpCnfConfig.getMsgInteractTable(); f.hasMoreElements(); ) {
                MsgInteract mpOwnershipCheck = (MsgInteract) f.nextElement();
                included = (mpOwnershipCheck.getOwnerId() == ipa.getOwnerId()) ? true : included;
            }
            if (!included)
                throw new CpException("Address specified for non mp owner in line , '" + ipa.getCfgLine() + "'",
                        ErrorEx.MAJOR, CpConst.MSG_IPA_NOT_MPOWNER, null);

        }
    }

    /**
     * All checks read only the recorded tables; the first failure throws and the remaining checks
     * are skipped.
     */
    private void checkConfig() throws CpException {
        checkMsgInteract();
        checkMsgIpa();
        checkHbOff();
    }

    /**
     * Linear scan of the MSGINTERACT entries by owner module id.
     */
    private boolean isMpOwner(int p_userId) {
        for (Enumeration e = m_cpCnfConfig.getMsgInteractTable(); e.hasMoreElements(); ) {
            MsgInteract redirInfo = (MsgInteract) e.nextElement();
            if (redirInfo.getOwnerId() == p_userId)
                return true;
        }
        return false;
    }

    //***********************************************************
    //*                                                         *
    //* instance methods and variables                          *
    //*                                                         *
    //***********************************************************

    /** Holds information from configuration parameter file */
    private CpCnfConfig m_cpCnfConfig = new CpCnfConfig();

    /** The interface used for sending messages to listener(s). */
    private CpMessageProvider m_provider;

}
