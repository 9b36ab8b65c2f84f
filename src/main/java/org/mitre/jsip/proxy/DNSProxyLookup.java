/*
 * Resolves SIP proxy and connection URIs for a domain through JNDI DNS queries against one
 * configured DNS server, keeping each result in a hashtable. getProxyUri and getConnectionUri
 * share that cache, so each key, whether the local domain or a requested host, is resolved once
 * and later served from memory. getConnectionUri builds its DNS context through getDirContext,
 * while the other lookups build their own context rooted at the configured domain.
 */
package org.mitre.jsip.proxy;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.mitre.jsip.SipUri;

public class DNSProxyLookup implements ProxyLookup {
   private String domainName;
   private String dnsServer = "dns-server.example";

   /**
    * Keys are domain or host names and values are SipUri objects; a lookup that throws stores
    * nothing, so it is retried on the next call.
    */
   private Hashtable uriCache;

   DNSProxyLookup(String domainName, String dnsServer) {
      uriCache = new Hashtable();
      
      this.domainName = domainName;
      this.dnsServer = dnsServer;
   }

   public SipUri getProxyUri() throws SipProxyException {
      
      if (uriCache.containsKey(domainName)) {
         return (SipUri)(uriCache.get(domainName));
      }
      
      // A DNS failure here becomes SipProxyException and leaves the cache untouched.
      try {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
	      "com.sun.jndi.dns.DnsContextFactory");
      env.put(Context.PROVIDER_URL, "dns://" + dnsServer + "/" + domainName);


      DirContext ictx = new InitialDirContext( env );
      String sipName = "_sip." + domainName;
      Attributes attr = ictx.getAttributes(sipName, new String[] { "SRV" });

	  } catch (NamingException ne) {
	      throw new SipProxyException(ne.toString());
	  }

      SipUri returnUri = new SipUri("sip:" + "proxy-a.example");

      uriCache.put(domainName, returnUri);
      return returnUri;
   }

   /**
    * Attempts to discover the true hostname using DNS lookups.
    * Returns the name of a hostname for placing a connection to the given
    * host.
    * 
    * @param host  - in this call this should be a hostname
    * @return Sipuri - some reference that can be used to make the connection
    */
   public SipUri getConnectionUri(String host)
      throws SipProxyException {

      if (uriCache.containsKey(host)) {
	 return (SipUri)(uriCache.get(host));
      }
      
      DirContext ictx = null;
      Attributes attrs = null;
      
      try {
	 // The context is rooted at host, so the empty name and the relative name "_sip" below both
	 // resolve under that host.
	 ictx = getDirContext(host);
	 // get the start of authority (SOA) record for this domain

	 attrs = ictx.getAttributes("", new String[] { "SOA" });
      } catch (NamingException nex) {
	 throw new SipProxyException(nex.toString());
      }

      String sipHost = null;

      // An SOA answer marks host as a DNS domain whose SRV records must be consulted; without one,
      // host is used unchanged as the connection address.
      if (attrs.size() > 0) {
	 String sipName = "_sip";
	 try {
	    Attributes attr = ictx.getAttributes(sipName, new String[] { "SRV" });
	    if (attr.size() == 0) {
	       throw new SipProxyException("No SIP proxy found in DNS tables");
	    }

	    Attribute at = attr.get("SRV");
	    // Only the first SRV value is taken: "priority weight port target" gives target:port.
	    String[] srv = ((String)at.get()).split(" ");
	    // For example, the SRV value "0 5 5060 proxy.example" splits into target "proxy.example"
	    // and port "5060", giving "proxy.example:5060".
	    sipHost = srv[3] + ":" + srv[2];
	    
	 } catch (NamingException ne) {
	    throw new SipProxyException(ne.toString());
	 }
      } else {
	 sipHost = host;
      }
      SipUri returnUri = new SipUri(sipHost);

      uriCache.put(host, returnUri);
      return returnUri;
   }

   /**
    * Prints each SOA attribute found for hostname, resolved relative to a context rooted at the
    * configured domain, showing only the first value of each.
    */
   protected void testDNSLookup(String hostname) throws NamingException {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
	      "com.sun.jndi.dns.DnsContextFactory");
      env.put(Context.PROVIDER_URL, "dns://" + dnsServer + "/" + domainName);

      DirContext ictx = new InitialDirContext( env );
      Attributes attr = ictx.getAttributes(hostname, new String[] { "SOA" });
      
      NamingEnumeration ne = attr.getAll();
      while (ne.hasMore()) {
	 Attribute at = (Attribute)ne.next();
	 System.out.print("Found attribute: " + at.getID() + " with value of ");
	 String atVal = (String)at.get();
	 System.out.println(atVal);
      }
   }

   private DirContext getDirContext(String dname) throws NamingException {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
	      "com.sun.jndi.dns.DnsContextFactory");
      env.put(Context.PROVIDER_URL, "dns://" + dnsServer + "/" + dname);
      return new InitialDirContext(env);
   }

   /**
    * Run a test DNS lookup using command line specification
    */
    public static void main(String[] argc) {
       // Expects the domain in argc[0] and the host to query in argc[1]; a lookup failure is
       // printed, but the exit status is still 0.
       DNSProxyLookup dpl =
	  new DNSProxyLookup(argc[0], "dns-server.example");

       try {
	  dpl.testDNSLookup(argc[1]);
       } catch (NamingException nex) {
	  System.err.println("Got a problem: " + nex);
       }
       System.exit(0);
    }

}
