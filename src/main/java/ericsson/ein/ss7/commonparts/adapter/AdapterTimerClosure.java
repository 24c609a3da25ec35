/*
 * Empty package-private class with no fields or methods.
 */
package ericsson.ein.ss7.commonparts.adapter;

class AdapterTimerClosure {}
