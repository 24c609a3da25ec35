package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

/**
 *
 * Factory for the Common Parts objects.
 */
public class CommonPartsFactory {
	
	/**
	 * Protected, subclasses can be plugged in with setFactory.
	 * Sets the default time zone to UTC if user.timezone is not set.
	 */
	protected CommonPartsFactory()
	{
	  String timezone=System.getProperty("user.timezone");
	  if((timezone==null)||(timezone.length()==0))
	  {
	    System.setProperty("user.timezone","UTC");
	    // Setting the default to null makes the next default lookup read user.timezone again, so
	    // UTC takes effect.
	    TimeZone.setDefault(null);
	  }
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 *
	 * @return CommonPartsFactory
	 */
	public static CommonPartsFactory getInstance()
	{
		if(m_instance == null)
		{
      synchronized(m_lock)
			{
				if(m_instance == null)
					m_instance = new CommonPartsFactory();
			}
		}
		return m_instance;
	}

	/**
	 * Plugs in a subclass as the factory. Must be called before the factory is used.
	 *
	 * @param cpFactory CommonPartsFactory
	 */
	public static synchronized void setFactory(CommonPartsFactory cpFactory)
	{
		// Plugging in only works before the first getInstance call. After that the shared instance
		// is fixed until clearInstance.
		if (m_instance == null) {
			m_instance = cpFactory;
        }
		else {
			throw new RuntimeException("Factory already in use. JCP factory must not be used " +
			                           "before plugging in a subclass");
        }
	}

  // ====================================== PUBLIC API CREATE METHODS ===========================
	public CpMessageUser createCpMessageUser(int userId, int instanceId)
	{
       // Same as the three-argument form with commonPartsPortId -1.
       CpPortOwner mOwner = new CpPortOwner (-1, instanceId);
       return new CpMessageUser(userId, mOwner);

    }

	public CpMessageUser createCpMessageUser(int userId, int commonPartsPortId, int instanceId)
	{
       CpPortOwner mOwner = new CpPortOwner (commonPartsPortId, instanceId);
       return new CpMessageUser(userId, mOwner);
    }

    public CpMessageUser createCpMessageUser(int userId, CpPortOwner owner)
    {
       return new CpMessageUser(userId, owner);
    }

    public CpPortOwner createCpPortOwner(int commonPartsPortId, int instanceId)
    {
       return new CpPortOwner(commonPartsPortId, instanceId);
    }

    public CpProviderData createCpProviderData(CpPortOwner owner)
    {
       return new CpProviderData(owner);
    }

    /**
	 * Creates a new CpMessageProvider from the given provider data.
	 *
	 * @param data CpProviderData
	 * @throws CpException if the provider or its log protocol cannot be created
	 * @return CpMessageProvider
	 */
	public synchronized CpMessageProvider createProvider(CpProviderData data) throws CpException
	{ 
	  //Instantiate the log protocol for the provider data.
      CpLogProtocol logProtocol = CpLogProtocolManager.getInstance().createCpLogProtocol(data);
      // The log protocol must be on the data before the provider is built from it.
      data.setCpLogProtocol(logProtocol);
	  
      return createCpMessageProvider(data);
    }

    public synchronized CpMessageProvider createProvider(String logFile, int instanceNumber, CpMessageUser providerSourceUser) throws CpException {
    	return createProvider(CpConst.DEFAULT_QUEUE_SIZE, CpConst.DEFAULT_MAX_CPMESSAGE_SIZE, logFile, 
    		                  instanceNumber, providerSourceUser);
    }



    public synchronized CpMessageProvider createProvider(int queueSize, int maxCpMessageTcpSize, String logFile, int instanceNumber, CpMessageUser providerSourceUser) throws CpException {
    	return createProviderAdaption(queueSize, maxCpMessageTcpSize, logFile, 
    		                          instanceNumber, providerSourceUser);
    }


    public synchronized CpMessageProvider createProvider(String logFile) throws CpException {
    	// Uses queue size 8, instance 0 and no source user.
    	return createProvider(8,CpConst.DEFAULT_MAX_CPMESSAGE_SIZE,logFile, 0, null);
    }

    public synchronized CpMessageProvider createProvider(int queueSize, int maxCpMessageTcpSize, String logFile) throws CpException {
    	return createProvider(queueSize,maxCpMessageTcpSize,logFile, 0,null);
    }

	/**
	 * Creates a new empty CpMessage.
	 *
	 * @param signal int
	 * @throws CpException if the message cannot be created
	 * @return CpMessage
	 */
	public CpMessage createCpMessage(int signal) throws CpException {
	    return new CpMessageImpl(signal);
 	}

	/**
	 * Creates a new CpMessageQueue.
	 *
	 * @param queueType int
	 * @return CpMessageQueue
	 */
	public CpMessageQueue createCpMessageQueue(int queueType) {
		return new CpMessageQueue(queueType);
	}

	/**
	 * Creates a TCP CpAddress.
	 *
	 * @param host String ip address
	 * @param port int port number
	 * @return CpAddress
	 */
	public CpAddress createCpTcpAddress(String host, int port) {
		return new CpTcpAddress(host, port);
	}

	/**
	 * Reads a CpAddress from the stream. Type 1 is an IPv4 and type 64 an IPv6 address;
	 * type 8 is skipped and gives null. Parse errors are printed and thrown as IOException.
	 *
	 * @param is InputStream positioned at the address length
	 * @param addressType int
	 * @param isClassic boolean, two extra bytes precede the port
	 * @return CpAddress
	 */
	public CpAddress createCpAddress(InputStream is, int addressType, boolean isClassic) throws IOException {
          String host = null;
          int port = 0;

          // The length is consumed before the type is checked, so it is read even for an unknown
          // type.
          int messageLength = Tools.readLMInteger(is);
          try {
          switch (addressType){

          case CpAddress.ADDR_TYPE_TCP :{
              // Both layouts total 16 bytes. Classic is 2 extra + 2 port + 4 address + 8 trailing.
              // Non-classic is 2 port + 4 address + 10 trailing.
              if (messageLength != 16) {
                  throw new CpException("Message length should be 16 bytes for IPv4 address type. Current length " + messageLength, ErrorEx.MAJOR, null, CpConst.MSG_CONFIG_ERR, null);
              }

              if (isClassic){
                  is.read();
                  is.read();
              }

              // port, high byte first
              port = Tools.setHiByteOf2(0, (byte) is.read());
              port = Tools.setLoByteOf2(port, (byte) is.read());

              StringBuffer buf = new StringBuffer();
              // read() returns 0..255, so each octet prints unsigned.
              buf.append(String.valueOf(is.read())).append(".");
              buf.append(String.valueOf(is.read())).append(".");
              buf.append(String.valueOf(is.read())).append(".");
              // last byte
              buf.append(String.valueOf(is.read()));
              host = buf.toString();

              // read the last bytes, two more without the extra bytes before the port
              for(int i = isClassic ? 0 : -2; i<8; i++){
                  is.read();
              }
              break;
            }
          case CpAddress.ADDR_TYPE_TCP_IPV6 :{
              // 2 port bytes + 16 address bytes, plus 2 leading bytes in classic form. Anything
              // beyond the minimum is skipped.
              int minimumLength = 18;
              if (isClassic){
                  minimumLength += 2;
              }
                if (messageLength < minimumLength) {
                    throw new CpException("Message length should be at least "+ minimumLength + " bytes for IPv6 address type. Current length " + messageLength, ErrorEx.MAJOR, null, CpConst.MSG_CONFIG_ERR, null);
                }

                if (isClassic){
                    is.read();
                    is.read();
                }

                // port, high byte first
                port = Tools.setHiByteOf2(0, (byte) is.read());
                port = Tools.setLoByteOf2(port, (byte) is.read());

                StringBuffer buf = new StringBuffer();
                int bCount = 0;
                // 16 bytes
                for(int i=0;i<16; i++){
                    // A colon goes before bytes 2, 4, ... 14, giving eight groups of two bytes.
                    if (bCount >= 2 && bCount % 2 == 0 && i != 15) {
                        buf.append(":");
                    }
                    byte[] ar = new byte[1];
                    ar[0] = (byte) is.read();
                    buf.append(new String(Tools.bytesToHex(ar, 0, ar.length)).trim());
                    bCount ++;
                }
                host = buf.toString();

                if (messageLength > minimumLength){
                // skip the remaining bytes
                    for(int i=0;i<messageLength - minimumLength; i++){
						is.read();
                    }
                }

                break;
            }
          // The length is not used here. The address is skipped and null is returned, so callers
          // must accept a null address.
          case CpAddress.ADDR_TYPE_UNIX : {
              // not supported, skip the address
              is.read();
              // skip two zero terminated fields, stop at end of stream
              while (is.read() > 0) {}
              while (is.read() > 0) {}

              return null;
          }
          default : {
              throw new CpException("Unknown address type " + addressType, ErrorEx.MAJOR, null, CpConst.MSG_CONFIG_ERR, null);
          }
        }
          // Applies to both IPv4 and IPv6 hosts.
          if (!Tools.isValidIPAddr(host)) {
              throw new CpException("Invalid address " + host, ErrorEx.MAJOR, null, CpConst.MSG_CONFIG_ERR, null);
          }
          } catch (Exception e){
              // Every failure, including the length and type errors above, is printed and rethrown
              // as IOException with its cause kept.
              System.err.println("Unexpected error during parsing");
              e.printStackTrace();
              throw new IOException("Unexpected error during parsing", e);

          }

        // Goes through getInstance so a plugged-in subclass's createCpTcpAddress is used.
        return CommonPartsFactory.getInstance().createCpTcpAddress(host, port);
    }
	
	/**
	 * Creates a new CpTimer with the given parameters.
	 *
	 * @param duration long
	 * @param watchdogDirectory int
	 * @param userTimerId Object
	 * @return CpTimer
	 */
	public CpTimer createCpTimer(long duration, int watchdogDirectory, Object userTimerId) throws CpException {
	  return new CpTimer(duration, watchdogDirectory, userTimerId);
	}

	/**
	 * Creates a new CpTimer with the given parameters.
	 *
	 * @param duration long
	 * @param addressedModule int
	 * @param auditLevel int
	 * @param userTimerId Object
	 * @return CpTimer
	 */
	public CpTimer createCpTimer(long duration, int addressedModule, int auditLevel, Object userTimerId) throws CpException {
	  return new CpTimer(duration, addressedModule, auditLevel, userTimerId);
	}


	private static final Object m_lock = new Object();
	private static volatile CommonPartsFactory m_instance = null;

    /**
     * Subclasses override this to supply their own provider type.
     */
    protected CpMessageProvider createCpMessageProvider(CpProviderData data) throws CpException {
      return new CpMessageProvider(data);
    }

    /**
     * Clears the shared instance.
     */
    protected static synchronized void clearInstance()
    {
      // Afterwards setFactory may plug in a subclass again, or the next getInstance creates a
      // default one.
      m_instance = null;
    }

    //////////PRIVATE METHODS //////////////////////
    
	/**
	 * Private method used to adapt old api to the new one
	 */
	private synchronized CpMessageProvider createProviderAdaption(int queueSize, int msgBufferSize, String logFile, int instanceNumber, CpMessageUser providerSourceUser) throws CpException {

            CpProviderData providerData = 
            	createCpProviderData(createCpPortOwner(-1,instanceNumber));
            providerData.setQueueSize(queueSize);
            providerData.setMsgBufferSize(msgBufferSize);
            providerData.setRemoteCpManager(providerSourceUser);

			// A null log file selects logging to stdout.
			if(logFile == null)
			{
                providerData.setLogMethod(CpProviderData.LOG_STDOUT);
			}
			else
			{
                providerData.setLogFile(new File(logFile,""));
			}

            return createProvider(providerData);

    }

	
}
