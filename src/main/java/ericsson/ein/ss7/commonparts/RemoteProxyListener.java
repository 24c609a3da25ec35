/*
 * Base for remote proxy listeners: subclasses supply sendMessage, event delivery always throws,
 * and the event-listener check answers false.
 */
package ericsson.ein.ss7.commonparts;

public abstract class RemoteProxyListener implements ProxyListener {

 // remote proxies never receive events
 public synchronized void processCpEvent(CpEvent event) {
      throw new RuntimeException("Programming error");
  }

  public abstract void sendMessage(CpMessage message) throws CpException;

  /**
   * Makes ProxyHandler.isCpEventListener return false whenever a user resolves to a remote proxy.
   */
  public boolean isProxyForCpEventListener(){
      return false;
  }
}
