package org.mitre.jsip;

/**
 * The status line of a SIP response: code and reason phrase.
 */
public class SipStatus {

  private int code;
  private String reason;

  public SipStatus(int code, String reason) {
    this.code = code;
    this.reason = reason;
  }

  public int getCode() {
    return code;
  }

  public String toString() {
    // One space between code and reason, e.g. 603 Decline.
    return code + " " + reason;
  }
}
