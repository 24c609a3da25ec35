package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.EinSs7Command;

/**
 * Interface that all error commands must implement.
 */
public interface CpUserErrorCommand extends EinSs7Command
{
}
