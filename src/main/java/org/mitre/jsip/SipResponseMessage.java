/*
 * Holds a response's status, which startLine writes as, for example, "SIP/2.0 180 Ringing".
 */
package org.mitre.jsip;

/**
 * A SIP response.
 */
public class SipResponseMessage extends SipMessage {

  private SipStatus status;

  public SipResponseMessage(SipStatus status) {
    this.status = status;
  }

  public SipStatus getStatus() {
    return status;
  }

  protected String startLine() {
    return "SIP/2.0 " + status;
  }
}
