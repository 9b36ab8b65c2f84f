package org.mitre.jsip;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A SIP message: start line, headers and body, as RFC 3261 text.
 */
public abstract class SipMessage {

  /** Header numbers for getHeaderData */
  public static final int CALL_ID = 6;
  /**
   * Any number besides these three makes getHeaderData return null.
   */
  public static final int FROM = 16;
  public static final int TO = 32;

  /**
   * Name and value pairs in the order added; a name may occur more than once.
   */
  private ArrayList headers = new ArrayList();
  /**
   * Never null: setBody and parse store an empty string for no body.
   */
  private String body = "";

  /** Where a received message came from */
  SocketAddress source;

  protected abstract String startLine();

  /** The value of the numbered header (CALL_ID, FROM or TO), or null */
  public String getHeaderData(int header) {
    switch (header) {
    case CALL_ID:
      return getHeader("Call-ID");
    case FROM:
      return getHeader("From");
    case TO:
      return getHeader("To");
    default:
      return null;
    }
  }

  /** The first value of the named header, or null */
  String getHeader(String name) {
    for (int i = 0; i < headers.size(); i++) {
      String[] header = (String[]) headers.get(i);
      // Names match whatever their case.
      if (header[0].equalsIgnoreCase(name)) return header[1];
    }
    return null;
  }

  void addHeader(String name, String value) {
    // A null value is dropped, so copying a header the source lacks adds nothing.
    if (value != null) headers.add(new String[] { name, value });
  }

  /** The method named in the CSeq header */
  String getCSeqMethod() {
    String cseq = getHeader("CSeq");
    // The last word, e.g. "1 INVITE" gives INVITE; no CSeq gives an empty string.
    return (cseq == null) ? "" : cseq.substring(cseq.trim().lastIndexOf(' ') + 1).trim();
  }

  public String messageBody() {
    return body;
  }

  void setBody(String body, MimeContentType type) {
    this.body = (body == null) ? "" : body;
    // Content-Type is added only with a non-empty body, and type must then not be null.
    if (this.body.length() > 0) addHeader("Content-Type", type.toString());
  }

  /** The whole message as it goes on the wire */
  public String message() {
    StringBuffer buffer = new StringBuffer(startLine()).append("\r\n");
    for (int i = 0; i < headers.size(); i++) {
      String[] header = (String[]) headers.get(i);
      // A stored Content-Length is skipped; the real count of UTF-8 body bytes replaces it, e.g. 9
      // for hola, ana.
      if (!header[0].equalsIgnoreCase("Content-Length"))
	buffer.append(header[0]).append(": ").append(header[1]).append("\r\n");
    }
    buffer.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
    return buffer.append("\r\n").append(body).toString();
  }

  /** Reads a request or a response from its text */
  static SipMessage parse(String text) {
    // The head ends at the first blank line; CRLF is tried before bare LF, and skip is that
    // separator's length.
    int end = text.indexOf("\r\n\r\n");
    int skip = 4;
    if (end < 0) {
      end = text.indexOf("\n\n");
      skip = 2;
    }
    // With no blank line, the whole text is head and the body is empty.
    String head = (end < 0) ? text : text.substring(0, end);
    String[] lines = head.split("\r?\n");
    // At most three parts, so a reason phrase keeps its spaces, e.g. SIP/2.0 487 Request
    // Terminated.
    String[] first = lines[0].trim().split(" ", 3);

    SipMessage message;
    if (first[0].startsWith("SIP/")) {
      // A code that is not a number throws; the receiver logs the message as not handled.
      message = new SipResponseMessage(new SipStatus(Integer.parseInt(first[1]),
						   (first.length > 2) ? first[2] : ""));
    } else {
      // A request line with only one word throws here.
      message = new SipRequestMessage(first[0], first[1]);
    }
    for (int i = 1; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      // Lines with no colon, or starting with one, are skipped.
      if (colon > 0) {
	message.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
      }
    }
    message.body = (end < 0) ? "" : text.substring(end + skip);
    return message;
  }
}
