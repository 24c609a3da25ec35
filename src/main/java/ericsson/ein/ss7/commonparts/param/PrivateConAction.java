package ericsson.ein.ss7.commonparts.param;

/**
 * PrivateConAction indicates what the next action should be as integer constants.
 * 
 */
public final class PrivateConAction {

    /**
     * Do not retry, continue execution.
     */
    public static final int PRIVATE_CON_ACTION_CONTINUE = 0;

    /**
     * Retry current action.
     */
    public static final int PRIVATE_CON_ACTION_RETRY = 1;

    /**
     * Die and do not retry further.
     */
    public static final int PRIVATE_CON_ACTION_DIE = 2;
}
