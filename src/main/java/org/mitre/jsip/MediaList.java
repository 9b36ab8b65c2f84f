package org.mitre.jsip;

import java.util.ArrayList;

/**
 * One media of an SDP message: its M-line (payload types, transport and
 * port) and its A-lines.
 */
class MediaList {

  /**
   * The media name opens the M-line, e.g. audio in m=audio 23322 RTP/AVP 0.
   */
  private String name;
  private int port = 0;
  private String transportProtocol = "RTP/AVP";
  private ArrayList payloadTypes = new ArrayList();
  private ArrayList attributes = new ArrayList();

  MediaList(String name) {
    this.name = name;
  }

  void add(String payloadType) {
    payloadTypes.add(payloadType);
  }

  void setTransportProtocol(String transportProtocol) {
    this.transportProtocol = transportProtocol;
  }

  void setPort(int port) {
    this.port = port;
  }

  int getPort() {
    return port;
  }

  /** Adds a whole attribute line (a=...) for the given payload type */
  void addAttribute(String type, String attStr) {
    attributes.add(attStr);
  }

  /** The number of payload types */
  int size() {
    return payloadTypes.size();
  }

  /**
   * Payload types appear in the order added; port stays 0 until setPort, e.g. audio, 23322,
   * RTP/AVP, 0 gives m=audio 23322 RTP/AVP 0 and CRLF.
   */
  String printMLine() {
    StringBuffer line = new StringBuffer("m=" + name + " " + port + " " + transportProtocol);
    for (int i = 0; i < payloadTypes.size(); i++) {
      line.append(" ").append(payloadTypes.get(i));
    }
    return line.append("\r\n").toString();
  }

  /**
   * Each line as added, ended with CRLF; no attributes gives an empty string.
   */
  String printALines() {
    StringBuffer lines = new StringBuffer();
    for (int i = 0; i < attributes.size(); i++) {
      lines.append(attributes.get(i)).append("\r\n");
    }
    return lines.toString();
  }
}
