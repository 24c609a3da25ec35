/*
 * Tracing class built on AbstractTrace that adds an MBOX flag fixed at false.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.util.AbstractTrace;

class Trace extends AbstractTrace
{
    static final boolean MBOX = false;
}
