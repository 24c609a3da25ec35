package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;

/**
* This class implements functionality described by interface {@link CpMessage}.<br>
* It holds all data for particular Cp message.<br>
*
*/

public class CpMessageImpl implements CpMessage{

  /**
   * The given array is kept as the data buffer, not copied.
   */
  CpMessageImpl(byte[] areaBuffer) {
    setData(areaBuffer);
  }

  /**
   * Creates byte array having desired size for data.
   * @param size size of byte array for data.
   */
  CpMessageImpl(int size) {
    setData(new byte[size]);
  }

	public final int getSender()			{ return m_sender;   }

	public final int getReceiver()			{ return m_receiver; }

	public final int getPrimitive()			{ return m_primitive;}

	public final int getSize()				{ return m_size;     }

	public final byte[] getData()			{ return m_data;     }
	
	public final byte[] getMetaData()			{ return md_data;     }
	
	public final int getMetaDataSize()			{ return md_size;}
	
	public final void setSender(int sender){ m_sender = sender;}

	public final void setReceiver(int receiver){ m_receiver = receiver;}

	public final void setPrimitive(int primitive){ m_primitive = primitive;}

	public final void setSize(int size){ m_size = size;}

	public final void setData(byte[] data){ m_data = data;}
	
	/**
	 * Either metadata setter marks metadata as present, even with a size of 0 or a null array.
	 */
	public final void setMetaDataSize(int size){ md_size = size;
																							m_isMetaDataAdded=true;
																							}

	public final void setMetaData(byte[] data){ md_data = data;
																							m_isMetaDataAdded=true;
																							}
	public boolean isMetaDataAdded(){
		return m_isMetaDataAdded;
	}
	public final void setRemoteInstanceId(int remoteInstanceId) {
    m_remoteInstanceId = remoteInstanceId;
    m_isRemoteInstanceIdSet = true;
  }

  public final int getRemoteInstanceId() {
    return m_remoteInstanceId;
  }

  public final boolean isRemoteInstanceIdSet() {
    return m_isRemoteInstanceIdSet;
  }
	
  public final boolean isMsgSent(){
  	return m_isMsgSent;
  }

  public final int getSInstanceId(){
  	return m_sInstanceId;
  }
  public final int getRInstanceId(){
  	return m_rInstanceId;
  }

	public final CpMessage duplicateBySize() throws CpException{
    return duplicate(m_size);
  }

	public final CpMessage duplicateByArea() throws CpException{
    // A null data buffer gives a copy length of 0.
    return duplicate(getData() == null ? 0 : getData().length);
  }

  /**
   * Creates new IPC message. Copies number of bytes specified in parameter from data of this message to data of new message.
   * Rest of data is been skipped while copying.
   * @param copyBytes number of bytes copied from data of this message.
   * @throws CpException when fails.
   */
	private final CpMessage duplicate(int copyBytes) throws CpException{
		CpMessageImpl retVal = null;

		CommonPartsFactory factory = CommonPartsFactory.getInstance();
		if(getData() != null){
      retVal = (CpMessageImpl)factory.createCpMessage(copyBytes);
      // copyBytes must not exceed the source array length, or arraycopy throws. For
      // duplicateBySize, the size field must therefore not exceed the data length.
      System.arraycopy(getData(),0,retVal.getData(),0,copyBytes);
    }
    else {
      retVal = (CpMessageImpl)factory.createCpMessage(0);
      // A message without data duplicates to one without data, not to an empty array.
      retVal.setData(null);
    }
		retVal.setPrimitive(getPrimitive());
		retVal.setSize(getSize());
		retVal.setSender(getSender());
		retVal.setReceiver(getReceiver());
    if(m_isRemoteInstanceIdSet) retVal.setRemoteInstanceId(m_remoteInstanceId);
    if(m_isRInstanceIdSet) retVal.setRInstanceId(m_rInstanceId);
    if(m_isSInstanceIdSet) retVal.setSInstanceId(m_sInstanceId);
   	if(m_isMetaDataAdded) {
   		// The metadata array is shared with the duplicate, unlike the data, which is copied.
   		retVal.setMetaData(md_data);
   		retVal.setMetaDataSize(md_size);
   	}
		// Copied directly so that a duplicate of a sent message also reports itself as sent.
		retVal.m_isMsgSent = this.m_isMsgSent;
		
		return retVal;
	}

	public String toString(){

		String msgHeader = CpLogProtocol.getMsgHeader(this,null);
		byte[] row = null;
		int i=0;
		String cpMsgAsString = msgHeader;
		// limit the message size and circumvent a problem with error in the cp message due to unexpected internal error 
		int msgDataSize  = getSize();
		// Caps the logged length. A corrupted size field cannot blow up the log line.
		if(msgDataSize>CpConst.MAX_CONFIGURABLE_CPMESSAGE_SIZE) msgDataSize = CpConst.MAX_CONFIGURABLE_CPMESSAGE_SIZE;
		row = CpLogProtocol.getMsgDataRow(this,i++,msgDataSize,row);
		try{
			// Only the first data row is rendered, using the platform default charset.
			if(row!=null) cpMsgAsString = msgHeader + new String(row);
		}catch(RuntimeException e){
			// protect from exception when the message has error data that may corrupt toString()
			// just return an empty string as it is only for logging
			cpMsgAsString = "";
		}
		return cpMsgAsString;
	}

  /**
   * Sets remote instance id of receiver.
   */
  final void setRInstanceId(int remoteInstanceId){
  	m_rInstanceId = remoteInstanceId;
    m_isRInstanceIdSet = true;
  }

  /**
   * Returns true if remote instance ID of receiver has been set.
   */
  final boolean isRInstanceIdSet(){
    return m_isRInstanceIdSet;
  }

  /**
   * Sets remote instance id of sender.
   */
  final void setSInstanceId(int remoteInstanceId){
  	m_sInstanceId = remoteInstanceId;
    m_isSInstanceIdSet = true;
  }

  /**
   * Returns true if remote instance ID of sender has been set.
   */
  final boolean isSInstanceIdSet(){
    return m_isSInstanceIdSet;
  }

  /**
   * To be called just before sending
   */
  final void setIsMsgSent(boolean val){
  	m_isMsgSent = val;
  }
  
  /**
   * Called before transferring the CP message into the transmit data. 
   * To be able to manage different versions of CP and protocol inter operation, 
   * some messages need to adapted to the counter side that may use another CP version
   */
	void prepareMessage(){
    // mark an empty meta data block for messages not addressed to the CP manager (id 161)
    if(CpConst.CP_VERSION>10 && !isMetaDataAdded() && m_receiver!=CpConst.CP_MANAGER_ID && m_size>1 && m_primitive != CpPrimitiveId.PRIVATE_CP_CONFIG) {
        // Applies only when CP_VERSION > 10, no metadata is set yet, size > 1, and the primitive
        // is not PRIVATE_CP_CONFIG. It sets the flag, so later calls and duplicates skip it.
        setMetaDataSize(0);//to be used if needed
    }
  }

	
	private boolean m_isMetaDataAdded = false;
  
	private int m_remoteInstanceId;
  private boolean m_isRemoteInstanceIdSet;

  private int m_sInstanceId;
	private boolean m_isSInstanceIdSet;
  
  private int m_rInstanceId;
	private boolean m_isRInstanceIdSet;
  
  private boolean m_isMsgSent;
  
  private int m_sender;
	private int m_receiver;
	private int m_primitive;
	private int m_size;
	private byte[] m_data;
	
	private int md_size;
	private byte[] md_data;
}
