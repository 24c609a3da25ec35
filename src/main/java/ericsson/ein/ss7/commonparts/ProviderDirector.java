package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Director for cp providers.
 */
class ProviderDirector {

  /**
   * Holds CpMessageProvider objects. close sets it to null, after which every other method throws
   * NullPointerException.
   */
  private List m_providers = new ArrayList();
  
  /**
   * add a CpMessageProvider to the list.
   */
  public synchronized void addCpMessageProvider(CpMessageProvider aProvider) throws CpException {
    
    // Duplicates are found with equals. On a match the registered provider is flagged overridden,
    // the exception is thrown, and aProvider is not added.
    CpMessageProvider arrayProvider = null;
    for(int i = 0; i < m_providers.size(); i++) {
      arrayProvider = (CpMessageProvider)(m_providers.get(i));
      if(arrayProvider.equals(aProvider)) {
        arrayProvider.setOverrided(true);
        throw new CpException("Server cannot work properly if two CpMessageProviders with the same MPO simulteneously exists in JVM! \n\tPrevious provider " + arrayProvider + " was not closed", ErrorEx.MAJOR, 0, null);
      }
    }
    m_providers.add(aProvider);
  }

  /**
   * remove a CpMessageProvider from the list.
   */
  public synchronized void removeCpMessageProvider(CpMessageProvider aProvider) {
    // Removes only the first equal entry. An unregistered provider is ignored.
    for(Iterator it = m_providers.iterator(); it.hasNext();) {
      if(((CpMessageProvider)(it.next())).equals(aProvider)) {
        it.remove();
        break;
      }
    }
  }

  /**
   * Removes all providers and releases the list.
   */
  public synchronized void close() {
    m_providers.clear();
    m_providers = null;
  }

  /**
   * Find CpMessageProvider fulfilling parameters.
   * @param anOwner local owner
   * @param theOtherOwner not local owner
   * @param anInstanceId instance to match, used only for provider types above 12
   * @param aProviderType provider type
   * @return a provider that match or null.
   */
  public synchronized CpMessageProvider findProvider(int anOwner, int theOtherOwner, int anInstanceId, int aProviderType) {
    // Providers are tried in registration order and the first match is returned. Types 8 and below
    // never match and return null. Types 9 to 12 look listeners up with each provider's own
    // instance, not anInstanceId.
    int size = m_providers.size();
    int providerOwner;
    int providerInstance;
    CpMessageProvider provider;
    if(aProviderType > 8 && aProviderType <= 11) {
      // only the local owner is checked, the instance attribute is ignored
      for(int i = 0; i < size; i++) {
        provider = (CpMessageProvider) m_providers.get(i);
        ProxyHandler proxy = provider.getProxyHandler();
        providerOwner = provider.getPortOwnerId(); 
        providerInstance = provider.getInstanceId();
        if(providerOwner == anOwner) {
          // The provider's owner must also have a LocalProxyListener registered under that same
          // owner.
          ProxyListener l = proxy.getProxyListenerWithoutExc(anOwner, providerInstance);
          if(l != null && l instanceof LocalProxyListener) {
            return provider;
          }
        }
      }
    } else if(aProviderType == 12) {
      // both owners are checked, the instance attribute is ignored
      for(int i = 0; i < size; i++) {          
        provider = (CpMessageProvider) m_providers.get(i);
        ProxyHandler proxy = provider.getProxyHandler();
        providerOwner = provider.getPortOwnerId(); 
        providerInstance = provider.getInstanceId();
        if(providerOwner == anOwner) {
          ProxyListener l1 = proxy.getProxyListenerWithoutExc(anOwner, providerInstance);
          ProxyListener l2 = proxy.getProxyListenerWithoutExc(theOtherOwner, providerInstance);
                    
          // Both owners need a LocalProxyListener in the same provider; any other listener type
          // for either fails the match.
          if(l1 != null && l2 != null && l1 instanceof LocalProxyListener && l2 instanceof LocalProxyListener) {
            return provider;
          }
        }
      }
    } else if(aProviderType > 12) {
      // both owners and the instance are checked
      for(int i = 0; i < size; i++) {
        provider = (CpMessageProvider) m_providers.get(i);
        ProxyHandler proxy = provider.getProxyHandler();
        providerOwner = provider.getPortOwnerId(); 
        providerInstance = provider.getInstanceId();
        if(providerOwner == anOwner && providerInstance == anInstanceId) {          
          ProxyListener l1 = proxy.getProxyListenerWithoutExc(anOwner, anInstanceId);
          ProxyListener l2 = proxy.getProxyListenerWithoutExc(theOtherOwner, anInstanceId);
          
          // Same rule as type 12, but the provider and both listeners must also be on
          // anInstanceId.
          if(l1 != null && l2 != null && l1 instanceof LocalProxyListener && l2 instanceof LocalProxyListener) {
            return provider;
          }
        }
      }
    }

    return null;
  }
  
  /**
  * Get the number of CpMessageProviders actually opened
  */
  public synchronized int size() {
    return m_providers.size();
  }
  
  public synchronized String toString() {
    List temp = new ArrayList(m_providers); 
    String dbg = "ProvderDirector. Number of registered providers: " + temp.size();
    for(Iterator it = temp.iterator(); it.hasNext();) {
      dbg += "\n " + (it.next());
    }
    
    return dbg;
  }  
}
