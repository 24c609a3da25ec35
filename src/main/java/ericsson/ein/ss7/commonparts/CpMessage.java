package ericsson.ein.ss7.commonparts;

import java.io.Serializable;

/**
* Instances of this class represent IPC messages.
*
*/

public interface CpMessage extends Serializable{

	/**<br>returns sender id.
	*/
	public int getSender();

	/**<br>returns receiver id.
	*/
	public int getReceiver();

	/**<br>returns primitive.
	*/
	public int getPrimitive();

	/**<br>returns size.
	*/
	public int getSize();

	/**<br>returns byte array.
	*/
	public byte[] getData();


	/**<br>set sender id.
	*/
	public void setSender(int sender);

	/**<br>sets receiver id.
	*/
	public void setReceiver(int receiver);

	/**<br>sets primitive.
	*/
	public void setPrimitive(int primitive);

	/**<br>sets size.
	*/
	public void setSize(int size);

	/**<br>sets byte array.
	*/
	public void setData(byte[] data);

  /**
   * Sets remote instance id.
   * @param remoteInstanceId remote instance id.
   */
	public void setRemoteInstanceId(int remoteInstanceId);

	/**
   * Returns remote instance id.
   * @return remote instance id.
   */
	public int getRemoteInstanceId();
	
	/**
   * Returns true if remote instance id has been set.
   */
	public boolean isRemoteInstanceIdSet();

  /**
   * Creates duplicate of this message. Take amount of data given by size parameter from the source.
   * @return created message.
   * @throws CpException when the operation fails.
   */
	public CpMessage duplicateBySize() throws CpException;

  /**
   * Creates duplicate of this message. Take amount of data given by underlying byte
   * array length.
   * @return created message.
   * @throws CpException when the operation fails.
   */
	public CpMessage duplicateByArea() throws CpException;

}
