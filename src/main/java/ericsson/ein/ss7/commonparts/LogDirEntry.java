/*
 * Pairs a log protocol with a provider count starting at one.
 */
package ericsson.ein.ss7.commonparts;

class LogDirEntry {
  CpLogProtocol m_log;
  int m_numOfProviders = 1;  
}
