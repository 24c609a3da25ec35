/*
 * Thread group whose hook turns any throwable escaping a member thread into a text report with
 * thread and stack trace for ErrorHandler.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.util.Tools;

class ServerThreadGroup extends ThreadGroup {

    public ServerThreadGroup(String name) {
        super(name);
    }

    public void uncaughtException(Thread t, Throwable e) {
        String message;
        message = "Unexpected error in " + t + "\n" + Tools.getStackTrace(e);
        ErrorHandler.getInstance().reportError(message);
    }
}
