package org.mitre.jsip;

import java.net.InetAddress;
import java.util.Random;

public class SipUtil {

  private static Random random = new Random();

  /** The fully qualified name of the local host, or its address when it has none */
  public static String getLocalFqdn() {
    try {
      // A reverse lookup of the local address; on any failure, the address itself.
      return InetAddress.getByName(Sip.getLocalAddress()).getCanonicalHostName();
    } catch (Exception e) {
      return Sip.getLocalAddress();
    }
  }

  /** A random token for tags, branches and Call-IDs */
  static String newToken() {
    // Clearing the sign bit keeps the value non-negative: 1 to 16 hex digits with no minus sign.
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
  }
}
