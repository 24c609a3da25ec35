/*
 * Declares a configuration-change callback receiving the registry; it may throw CpException.
 */
package ericsson.ein.ss7.commonparts;

public interface CpConfigListener {

    void onConfigChanged(CpRegistry registry) throws CpException;
}
