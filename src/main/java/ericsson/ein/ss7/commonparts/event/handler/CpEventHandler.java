/*
 * Declares a package-private interface with no methods, so implementing it requires nothing.
 */
package ericsson.ein.ss7.commonparts.event.handler;

interface CpEventHandler {

}
