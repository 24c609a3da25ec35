package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.FileLog;

import java.io.IOException;

/**
 * FileLog subclass which redirects logging to System.out,
 * so that no file needs to be opened.
 */
public final class FileLogRedirect extends FileLog
{
	/** writes output to System.out (i.e. no file is opened) */
    public void write(byte[] bytes) throws IOException
    {
        try
        {
            // Decoded with the platform default charset. Runtime exceptions are swallowed, so
            // writing never fails the caller.
            System.out.print(new String(bytes));
        }
        catch(RuntimeException ex)
        {}
    }

    /** does nothing */
    public void flush() throws IOException
    {
    }
}
