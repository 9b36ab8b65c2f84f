package org.mitre.jsip.event;

/**
 * Told of every SIP message that reaches the client, on its receiving thread.
 */
public interface CallListener {

  /**
   * Called on the receiving thread; until a listener returns, no later message is handled.
   */
  void responseReceived(CallEvent ce);

  void requestReceived(CallEvent ce);
}
