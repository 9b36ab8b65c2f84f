/*
 * Checks how SipUri parses bare addresses, header values with a display name, parameters and tag,
 * and invalid input.
 */
package org.mitre.jsip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SipUriTest {

  @Test
  public void addressesAndHeaderValues() {
    SipUri plain = new SipUri("ana@127.0.0.1");
    assertTrue(plain.isValid());
    // A missing scheme is added, and a missing port reads as 5060.
    assertEquals("sip:ana@127.0.0.1", plain.uri());
    assertEquals(5060, plain.getPort());

    SipUri header = new SipUri("\"Bob Smith\" <sip:bob@127.0.0.3:5070;transport=udp>;tag=b0b");
    assertTrue(header.isValid());
    assertEquals("bob", header.getUsername());
    assertEquals("127.0.0.3", header.getHostname());
    assertEquals(5070, header.getPort());
    assertEquals("b0b", header.getTag());
    // uri() keeps only scheme, user, host and port, and equals matches the bare URI.
    assertEquals("sip:bob@127.0.0.3:5070", header.uri());
    assertEquals(new SipUri("sip:bob@127.0.0.3:5070"), header);

    SipUri host = new SipUri("sip:proxy.example");
    assertNull(host.getUsername());
    assertEquals("proxy.example", host.getHostname());
    assertNull(host.getTag());
  }

  @Test
  public void invalidAddresses() {
    // Rejected inputs: a space in the host or in the user, an empty host, and a non-numeric port.
    assertFalse(new SipUri("anonymous@no valid").isValid());
    assertFalse(new SipUri("ana@").isValid());
    assertFalse(new SipUri("ana@host:port").isValid());
    assertFalse(new SipUri("ana maria@host").isValid());
  }
}
