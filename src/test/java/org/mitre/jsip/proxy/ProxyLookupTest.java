/*
 * Checks both proxy lookups. The file lookup is taken as ProxyServer supplies it. The DNS lookup
 * is pointed at a small DNS server on a loopback UDP port, started before each test and closed
 * after it. That server answers SOA queries for corp.example and nosip.example and an SRV query
 * for _sip.corp.example, and counts every query so caching can be checked.
 */
package org.mitre.jsip.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mitre.jsip.SipUri;

public class ProxyLookupTest {

  private DatagramSocket dns;
  /**
   * Written by the server thread and read by the test after each lookup.
   */
  private int queries;

  @Test
  public void fileLookup() throws Exception {
    ProxyLookup lookup = ProxyServer.getProxyLookup();
    assertTrue(lookup instanceof FileProxyLookup);
    assertEquals("proxy-b.example", lookup.getProxyUri().getHostname());
    assertEquals("proxy-b.example", lookup.getConnectionUri("corp.example").getHostname());
    assertEquals("remote.example", lookup.getConnectionUri("remote.example").getHostname());
  }

  @Test
  public void dnsLookup() throws Exception {
    DNSProxyLookup lookup = new DNSProxyLookup("corp.example", "127.0.0.1:" + dns.getLocalPort());

    // SOA, then the _sip SRV record's target and port; asked once
    SipUri sip = lookup.getConnectionUri("corp.example");
    // The SRV target keeps its trailing root dot.
    assertEquals("sip.corp.example.:5060", sip.getHostname() + ":" + sip.getPort());
    int asked = queries;
    lookup.getConnectionUri("corp.example");
    // Looking up the same domain again sends no new query.
    assertEquals(asked, queries);
    // no SOA: the host itself
    assertEquals("host.corp.example", lookup.getConnectionUri("host.corp.example").getHostname());
    // an SOA and no SRV record
    assertThrows(SipProxyException.class, () -> lookup.getConnectionUri("nosip.example"));

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      // stdout is captured so the printed SOA can be checked, then restored in finally.
      lookup.testDNSLookup("");
    } finally {
      System.setOut(out);
    }
    // The SOA value lists the two names and then the serial 7 from the fake record.
    assertTrue(printed.toString().startsWith("Found attribute: SOA with value of ns.corp.example. admin.corp.example. 7 "),
	       printed.toString());
  }

  /** A DNS server on 127.0.0.1 with an SOA for corp.example and nosip.example, and an SRV for _sip.corp.example */
  @BeforeEach
  public void startDns() throws Exception {
    // Port 0 lets the system pick a free port, which reaches the lookup through
    // dns.getLocalPort().
    dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    Thread server = new Thread(() -> {
	try {
	  while (true) {
	    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
	    dns.receive(packet);
	    // Closing the socket in stopDns makes receive throw, which ends this loop and the thread.
	    queries++;
	    byte[] reply = answer(packet.getData(), packet.getLength());
	    dns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
	  }
	} catch (Exception closed) {
	}
      });
    server.setDaemon(true);
    server.start();
  }

  @AfterEach
  public void stopDns() {
    dns.close();
  }

  private static byte[] answer(byte[] query, int length) throws Exception {
    StringBuilder name = new StringBuilder();
    // The question name starts after the 12-byte DNS header as length-prefixed labels. For
    // corp.example, the labels 4 'corp' and 7 'example' move at from 12 to 17 to 25, where the
    // terminating zero sits.
    int at = 12;
    while (query[at] != 0) {
      name.append(name.length() > 0 ? "." : "").append(new String(query, at + 1, query[at], "US-ASCII"));
      at += query[at] + 1;
    }
    // Reads the low byte of the two-byte QTYPE after the zero: 6 is SOA and 33 is SRV.
    int type = query[at + 2];
    String asked = name.toString().toLowerCase();

    ByteArrayOutputStream rdata = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(rdata);
    if (type == 6 && (asked.equals("corp.example") || asked.equals("nosip.example"))) {
      writeName(data, "ns.corp.example");
      writeName(data, "admin.corp.example");
      // The SOA fields after the two names are serial, refresh, retry, expire and minimum.
      for (int value : new int[] { 7, 3600, 600, 86400, 60 }) data.writeInt(value);
    } else if (type == 33 && asked.equals("_sip.corp.example")) {
      // SRV data is priority 0, weight 5, port 5060, then the target.
      data.writeShort(0);
      data.writeShort(5);
      data.writeShort(5060);
      writeName(data, "sip.corp.example");
    }

    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(reply);
    out.write(query, 0, 2);
    // Flags for a standard response with recursion desired and available and no error.
    out.writeShort(0x8180);
    out.writeShort(1);
    // When no record matched there are zero answers, which the lookup sees as no SOA or no SRV.
    out.writeShort(rdata.size() > 0 ? 1 : 0);
    // Zero authority records and zero additional records.
    out.writeInt(0);
    // Echoes the question (name, zero byte, type and class), which is at + 5 − 12 bytes, or 18 for
    // corp.example.
    out.write(query, 12, at + 5 - 12);
    if (rdata.size() > 0) {
      // A compression pointer to offset 12, where the question's name is.
      out.writeShort(0xC00C);
      out.writeShort(type);
      // Class IN, a TTL of 60 seconds, then the length of the record data.
      out.writeShort(1);
      out.writeInt(60);
      out.writeShort(rdata.size());
      out.write(rdata.toByteArray());
    }
    return reply.toByteArray();
  }

  private static void writeName(DataOutputStream out, String name) throws Exception {
    // Writes plain labels without compression, ending in a zero byte.
    for (String label : name.split("\\.")) {
      out.writeByte(label.length());
      out.writeBytes(label);
    }
    out.writeByte(0);
  }
}
