package ericsson.ein.ss7.commonparts;

/**
* This interface specifies methods necessary for processing of incoming messages.<br>
* Subject who wants to be notified when message from particular user id arrives, must be an implementation of this interface.<br>
* Then subject must register itself via registerCpMessageListener() method.<br>
*
*/
public interface CpMessageListener{
	/**<br>returns the listener's user id.
	*/
	public int getUserIdent();

  /**
   * Signals to subscriber that he has an message waiting to be read. Subscriber is responsible to call readCpMessage().
   */
	public void processCpMessage(CpMessage message);

  /**
   * Signals to subscriber that he has an exception waiting to be read. Subscriber is responsible to call readCpException().
   */
	public void processCpException(CpException err);

}// :: interface CpMessageListener
