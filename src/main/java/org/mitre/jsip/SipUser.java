package org.mitre.jsip;

/**
 * The local user of a SipClient.
 */
public class SipUser {

  private SipUri uri;

  public SipUser(SipClient client, SipUri uri) {
    // The client is not kept; only the URI is.
    this.uri = uri;
  }

  public SipUri getUri() {
    return uri;
  }

  /** The user name, as SDP wants it: without spaces */
  public String toString() {
    String name = uri.getUsername();
    // No user part gives -; whitespace inside the name is removed.
    return (name == null) ? "-" : name.replaceAll("\\s", "");
  }
}
