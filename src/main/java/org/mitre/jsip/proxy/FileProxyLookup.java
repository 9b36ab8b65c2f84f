package org.mitre.jsip.proxy;

import java.util.Hashtable;

import org.mitre.jsip.SipUri;

/**
 * A class demonstrating the bare minimum of what a class needs
 * to provide to fulfill the ProxyLookup contract.
 */
public class FileProxyLookup implements ProxyLookup {
   private Hashtable proxyCache = new Hashtable();
   private String localDomainName;

   /**
    * Builds a lookup given a single domain name and its proxy lookup
    */
   public FileProxyLookup(String domainName, String hostName) {
      localDomainName = domainName;
      // The constructor's domain becomes the local one that getProxyUri returns. A null domain or
      // host fails here, because Hashtable rejects null keys and values.
      proxyCache.put(domainName, new SipUri("sip:" + hostName));
   }

   /**
    * Registering a domain again replaces its proxy. Doing so for localDomainName also changes
    * getProxyUri.
    */
   void addProxy(String domainName, String hostName) {
      proxyCache.put(domainName, new SipUri("sip:" + hostName));
   }
   
   /**
    * Looks up the local domain's proxy server identifier
    */
   public SipUri getProxyUri() throws SipProxyException {
      return (SipUri)proxyCache.get(localDomainName);
   }

   /**
    * Obtains the name of a hostname for placing a connection to the given
    * host.
    * @param host  - the host or domain to connect to
    * @return Sipuri - some reference that can be used to make the connection
    */
   public SipUri getConnectionUri(String host)
      throws SipProxyException
   {
      // An unregistered host is not an error. The host itself becomes the URI, so this method
      // never throws SipProxyException.
      if (proxyCache.containsKey(host)) {
	 // a known proxy is registered for this domain
	 return (SipUri)proxyCache.get(host);
      }
      // else the connection can come from outside
      
      return new SipUri("sip:" + host);
   }

   /**
    * Run the proxy lookup using command line specification
    */
    public static void main(String[] argc) {
       
       String host1 = "corp.example";
       FileProxyLookup fpl = new FileProxyLookup(host1, "proxy-a.example");
       String host2 = "remote.example";
       
       try {
	  System.out.println("For host " + host1 + " the returned proxy is " +
			     fpl.getConnectionUri(host1).getHostname());
	  System.out.println("For host " + host2 + " the returned proxy is " +
			     fpl.getConnectionUri(host2).getHostname());
	  
       } catch (SipProxyException spe) {
	  System.err.println(spe.toString());
	  System.exit(-1);
       }

       System.exit(0);
    }
    
}
