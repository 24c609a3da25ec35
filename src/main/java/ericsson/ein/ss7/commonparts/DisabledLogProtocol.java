/*
 * Stands in for CpLogProtocol where message logging is turned off. The log, trace-setting, write,
 * flush, close and fatalError overrides here do nothing, and getLogDir reports null.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEvent;

import java.io.IOException;

/**
 * Sub class used to disable logging of messages.
 * Overrides all logging methods and leaves them empty.
 */
public class DisabledLogProtocol extends CpLogProtocol
{
    public DisabledLogProtocol() throws CpException
    {
        // Passes null for all four superclass constructor arguments; the overriding methods below
        // use none of them.
        super(null, null, null, null);
    }

    public void log (
        CpMessage msg, String text, int error) throws CpException {}

    public void log(Object object, String text) throws CpException {}

    public void log(ErrorEvent errorEvent, String errorText)
        throws IOException{}

    public synchronized void log(CpException exception, String exceptionText)
    	throws IOException {}

    public synchronized void setCpMessageTrace(
        boolean on){}

    public synchronized void setTraceType(int type){}

    public void flush() throws IOException {}

    public void close() throws IOException {}

    public void write(byte[] buf) throws IOException {}

    public void write(byte[] buf, int offset, int len) throws IOException {}

    public void write(int c) throws IOException {}

    public String getLogDir()
    {
        // Callers get null here rather than a directory path.
        return null;
    }

    void fatalError(Throwable t){}
}
