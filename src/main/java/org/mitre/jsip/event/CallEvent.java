/*
 * Carries one received request or response to CallListener methods, with the receiving SipClient
 * as the event source.
 */
package org.mitre.jsip.event;

import java.util.EventObject;

import org.mitre.jsip.SipMessage;

/**
 * A SIP message received by a client.
 */
public class CallEvent extends EventObject {

  private SipMessage message;

  public CallEvent(Object source, SipMessage message) {
    super(source);
    this.message = message;
  }

  public SipMessage getMessage() {
    return message;
  }
}
