/*
 * Declares a package-private class with no members beyond the implicit default constructor.
 */
package ericsson.ein.ss7.commonparts.event.handler;

class CpEventHandlerManager {

}
