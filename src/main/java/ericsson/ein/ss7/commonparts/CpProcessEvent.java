package ericsson.ein.ss7.commonparts;

/*****************************************************************************************************/
/**
 * CP process event, used to propagate information about the state of the user being subscribed on.
 */
/*****************************************************************************************************/
public class CpProcessEvent extends CpEvent
{

	/*	 Class Variables
	 * ---------------------------------------------------------------------------------*/
	/** Constant to implement initial check on expected class at event handling. */
	public static final int CP_EVENT_TYPE_PROCESS = 1;

	/** Constant to indicate that the subscribed user's CPMessageHandler is open for message exchange. */
	public static final int USER_STATE_OPEN = 0;

	/** Constant to indicate that the subscribed user's CPMessageHandler is closed. */
	public static final int USER_STATE_CLOSED = 1;

	/**
	 * Indexed by the state value: USER_STATE_OPEN (0) gives "OPEN" and USER_STATE_CLOSED (1) gives
	 * "CLOSED". toString throws ArrayIndexOutOfBoundsException for any other state.
	 */
	static final String[] STATE_NAME = { "OPEN", "CLOSED" };

	/**
	 * Starts at 0, which reads as USER_STATE_OPEN until setUserState is called.
	 */
	private int m_subscribedUserState;
	private CpMessageUser m_subscribedUser;
	private CpMessageUser m_subscribingUser;

	/*****************************************************************************************************/
	/**
	 * Create an instance.
	 * 
	 * @param source initiating source.
	 */
	/*****************************************************************************************************/
	CpProcessEvent(Object source) {
		super(source, CP_EVENT_TYPE_PROCESS);
	}

	/*****************************************************************************************************/
	/**
	 * Get the the user from which the request for subscription originates, i.e. the one which
	 * subscribes.
	 * 
	 * @return the message user.
	 */
	/*****************************************************************************************************/
	public CpMessageUser getUser() {
		return m_subscribingUser;
	}

	/*****************************************************************************************************/
	/**
	 * Get the subscribed on user, i.e. the subscribed on user,
	 * 
	 * @return the message user.
	 */
	/*****************************************************************************************************/
	public CpMessageUser getSubscribedUser() {
		return m_subscribedUser;
	}

	/*****************************************************************************************************/
	/**
	 * Get the state of the user being subscribed on during the subscription.
	 * 
	 * @return USER_STATE_OPEN if the subscribed user is open for service, USER_STATE_CLOSED if the
	 * subscribed user is closed.
	 */
	/*****************************************************************************************************/
	public int getUserState() {
		return m_subscribedUserState;
	}

	/*****************************************************************************************************/
	/**
	 * Get the user identity of the subscribing user.
	 * 
	 * @return the user identity.
	 */
	/*****************************************************************************************************/
	@Override
	public int getUserId() {
		// Reports the subscribing user, not the subscribed one. Throws NullPointerException if
		// setUser has not been called.
		return getUser().getUserId();
	}

	/*****************************************************************************************************/
	/**
	 * Gets the instance identity of the subscribing user.
	 * 
	 * @return the instance identity
	 */
	/*****************************************************************************************************/
	@Override
	public int getInstanceId() {
		// Same as getUserId: taken from the subscribing user, and setUser must have been called
		// first.
		return getUser().getInstanceId();
	}

	/*****************************************************************************************************/
	/**
	 * Get a string representation of the service.
	 * 
	 * @return string representation
	 */
	/*****************************************************************************************************/
	@Override
	public String toString() {
		// "From" prints the subscribed user and "TO" prints the subscribing user.
		return "\n\n CpProcessEvent \n ----------------------- \n" + " State  = "
				+
				STATE_NAME[m_subscribedUserState] +
				"\n Source = " +
				getSource() +
				"\n From   = " +
				m_subscribedUser +
				"\n TO     = " +
				m_subscribingUser +
				"\n";
	}

	/*****************************************************************************************************/
	/**
	 * Set the user state.
	 * 
	 * @param state The user state
	 */
	/*****************************************************************************************************/
	void setUserState(int state) {
		m_subscribedUserState = state;
	}

	/*****************************************************************************************************/
	/**
	 * Set the subscribing user.
	 * 
	 * @param msgUser The subscribing user.
	 */
	/*****************************************************************************************************/
	void setUser(CpMessageUser msgUser) {
		m_subscribingUser = msgUser;
	}

	/*****************************************************************************************************/
	/**
	 * Set the User that is subscribed on, i.e. the User-1.
	 * 
	 * @param msgUser The User to subscribe on.
	 */
	/*****************************************************************************************************/
	void setSubscribedUser(CpMessageUser msgUser) {
		m_subscribedUser = msgUser;
	}

}
