/*
 * Declares a package-private class with no fields, methods or explicit constructor.
 */
package ericsson.ein.ss7.commonparts.errorhandler;

class ErrorHandlerClosure {}
