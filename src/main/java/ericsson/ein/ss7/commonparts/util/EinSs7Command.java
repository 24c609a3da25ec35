package ericsson.ein.ss7.commonparts.util;

/*
 * <p>
 * Description: This class is a command interface for the
 * command pattern.</p>
 */

public interface EinSs7Command
{
    /**
     * Called on the command thread; a RuntimeException is printed there, not propagated.
     */
    public void execute();
}
