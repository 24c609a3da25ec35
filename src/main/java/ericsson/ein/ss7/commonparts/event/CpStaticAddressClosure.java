/*
 * Declares an empty, package-private class with no fields or methods.
 */
package ericsson.ein.ss7.commonparts.event;

class CpStaticAddressClosure
{
}
