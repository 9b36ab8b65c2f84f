package org.mitre.jsip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings of the SIP stack shared by the whole program.
 */
public class Sip {

  private static String localAddress;

  /** The address this host is known by: the one set, or the host's own */
  public static String getLocalAddress() {
    // Looked up once and kept; when the host name cannot be resolved, the loopback address is
    // used.
    if (localAddress == null) {
      try {
	localAddress = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException uhe) {
	localAddress = "127.0.0.1";
      }
    }
    return localAddress;
  }

  public static void setLocalAddress(String address) {
    localAddress = address;
  }
}
