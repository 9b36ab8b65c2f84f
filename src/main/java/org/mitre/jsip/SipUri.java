package org.mitre.jsip;

/**
 * A SIP address: user@host[:port], with or without "sip:", or a header
 * value such as "Name" &lt;sip:user@host&gt;;tag=1234.
 */
public class SipUri {

  public static final int DEFAULT_PORT = 5060;

  private String username;
  private String hostname;
  /**
   * A URI without a port gets 5060.
   */
  private int port = DEFAULT_PORT;
  private String tag;
  private boolean valid;

  public SipUri(String text) {
    String addr = text.trim();
    String params = "";

    // a display name and <...> around the address, header parameters after it
    int open = addr.indexOf('<');
    // The search starts after the <, so a > before it is ignored.
    int close = addr.indexOf('>', open + 1);
    if (open >= 0 && close > open) {
      params = addr.substring(close + 1);
      addr = addr.substring(open + 1, close);
    } else if (addr.indexOf(';') >= 0) {
      params = addr.substring(addr.indexOf(';'));
      addr = addr.substring(0, addr.indexOf(';'));
    }
    int tagAt = params.indexOf("tag=");
    if (tagAt >= 0) {
      // Up to the next semicolon, e.g. ;tag=b0b;x=1 gives b0b.
      tag = params.substring(tagAt + 4).split(";")[0].trim();
    }

    // sip: is dropped whatever its case.
    if (addr.toLowerCase().startsWith("sip:")) {
      addr = addr.substring(4);
    }
    // URI parameters (;transport=udp) and headers (?subject=...)
    if (addr.indexOf(';') >= 0) addr = addr.substring(0, addr.indexOf(';'));
    if (addr.indexOf('?') >= 0) addr = addr.substring(0, addr.indexOf('?'));

    // The last @, so a user part containing @ stays whole.
    int at = addr.lastIndexOf('@');
    if (at >= 0) {
      username = addr.substring(0, at);
      addr = addr.substring(at + 1);
    }
    valid = true;
    int colon = addr.lastIndexOf(':');
    if (colon >= 0) {
      try {
        // A port that is not a number makes the URI not valid, and the port stays 5060.
        port = Integer.parseInt(addr.substring(colon + 1));
      } catch (NumberFormatException nfe) {
        valid = false;
      }
      addr = addr.substring(0, colon);
    }
    hostname = addr;
    // An empty host, or whitespace in user or host, is not valid either, e.g. "no valid" becomes
    // host "no valid".
    valid = valid && hostname.length() > 0 && !hasSpace(hostname) && (username == null || !hasSpace(username));
  }

  private static boolean hasSpace(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (Character.isWhitespace(s.charAt(i))) return true;
    }
    return false;
  }

  public boolean isValid() {
    return valid;
  }

  public String getUsername() {
    return username;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  /** The tag parameter of a From or To value, or null */
  public String getTag() {
    return tag;
  }

  /** The address as sip:user@host, with the port when it is not 5060 */
  public String uri() {
    return "sip:" + (username == null ? "" : username + "@") + hostname
      + (port == DEFAULT_PORT ? "" : ":" + port);
  }

  /** Same user, host and port; tags and display names aside */
  public boolean equals(Object other) {
    // Compares uri() text ignoring case, so bob@h and bob@h:5060 are equal.
    return (other instanceof SipUri) && uri().equalsIgnoreCase(((SipUri) other).uri());
  }

  public int hashCode() {
    // Lower-cased to agree with the case-blind equals.
    return uri().toLowerCase().hashCode();
  }
}
