package org.mitre.jsip.proxy;

import java.lang.reflect.Constructor;

/**
 * Encapsulates the host's proxy server.
 */
public class ProxyServer {

   /**
    * Loaded by reflection. The class needs a public (String, String) constructor taking the domain
    * and then the proxy host.
    */
   private static final String proxyLookupClass =
      "org.mitre.jsip.proxy.FileProxyLookup";
   private static final String localDomainName = "corp.example";
   private static final String localProxyServer = "proxy-b.example";
   
   private static ProxyLookup proxyLookup = null;

   /**
    * Creates the configured proxy lookup for the local domain.
    */
   protected ProxyServer() throws SipProxyException {
      try {

	 // dynamically create the equivalent of:
	 /* proxyLookup = new FileProxyLookup(localDomainname, localProxyServer)
	    but this way we allow the possibility of a different lookup technique
	  */
	 Class[] classArgs = new Class[] { String.class, String.class };
	 Object[] initArgs = { localDomainName, localProxyServer };
	 
	 Class proxyClass = Class.forName(proxyLookupClass);


	 Constructor construct = 
	    proxyClass.getConstructor(classArgs);

	 proxyLookup = (ProxyLookup)(construct.newInstance(initArgs));
      } catch (Exception e) {
	 // Every reflective failure, including an exception thrown by the constructor, arrives as a
	 // SipProxyException carrying only its text.
	 throw new SipProxyException(e.toString());
      }
   }

   public static ProxyLookup getProxyLookup() {
      if (proxyLookup == null) {
	 try {
	    new ProxyServer();
	 } catch (SipProxyException spe) {
	    System.err.println("Couldn't init proxy because: " + spe.toString());
	    spe.printStackTrace();
	    // proxyLookup stays null after a failure, so the next call tries again.
	    return null;
	 }
      }

      return proxyLookup;
   }
}
