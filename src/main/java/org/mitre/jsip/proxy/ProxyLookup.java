package org.mitre.jsip.proxy;

import org.mitre.jsip.SipUri;

/**
 * Interface describing the proxy lookups
 */
public interface ProxyLookup {
   /**
    * Obtains the name of the proxy in the specified domain.  The proxy URI
    * returned can be simple host hame or full URI describing the protocol
    * for contacting a specific service on the proxy.
    * @return Sipuri some reference that can be used to place subsequent
    *         proxy requests
    */
   public SipUri getProxyUri() throws SipProxyException;

   /**
    * Obtains the name of a hostname for placing a connection to the given
    * host.  
    * @param host  - the host or domain to connect to
    * @return  SipUri - some reference that can be used to make the connection
    */
   public SipUri getConnectionUri(String host) throws SipProxyException;
}
