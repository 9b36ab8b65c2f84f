/*
 * Runs one UDP SIP endpoint. setContactUri binds a socket to the contact URI's host and port and
 * starts a daemon thread. That thread parses each datagram with SipMessage.parse and routes
 * requests and responses by Call-ID to the matching SipCall member. Before the listeners hear of a
 * message, the client answers some requests itself: 200 to a MESSAGE, 100 and 180 to a new INVITE,
 * and 481 to a BYE or CANCEL of no known call. It also ACKs every final INVITE response. Outgoing
 * messages from any thread share the one socket, and setContactUri must run before newVia or send.
 */
package org.mitre.jsip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mitre.jsip.event.CallEvent;
import org.mitre.jsip.event.CallListener;

/**
 * The SIP user agent of the program: one per JVM. It listens on UDP at the
 * host and port of its contact URI and hands every message received to its
 * call listeners, on its own receiving thread.
 */
public class SipClient {

  /**
   * Created by the first getSipClient call; the private constructor leaves no other way to make
   * one.
   */
  private static SipClient sipClient;

  private boolean defaultUserMode;
  private boolean explicitProxyMode;
  private boolean callForward;
  private String busyMessage;

  private SipUri contactUri;
  private DatagramSocket socket;
  private ArrayList callListeners = new ArrayList();
  /**
   * Copy-on-write, so the receiving thread can scan it by index while other threads add or remove
   * calls; getCallList hands out this same live list.
   */
  private List calls = new CopyOnWriteArrayList();

  private SipClient() {
  }

  public static synchronized SipClient getSipClient() {
    if (sipClient == null) sipClient = new SipClient();
    return sipClient;
  }

  public void setDefaultUserMode(boolean defaultUserMode) {
    this.defaultUserMode = defaultUserMode;
  }

  public void setExplicitProxyMode(boolean explicitProxyMode) {
    this.explicitProxyMode = explicitProxyMode;
  }

  public void setCallForward(boolean callForward) {
    this.callForward = callForward;
  }

  public void setBusyMessage(String busyMessage) {
    this.busyMessage = busyMessage;
  }

  public synchronized SipUri getContactUri() {
    return contactUri;
  }

  /** Sets the contact URI, and listens on its host and port when they change */
  public synchronized void setContactUri(SipUri uri) {
    // On the first call socket is null, so the short-circuit never reads the still-null
    // contactUri. Later, changing sip:a@h:5060 to sip:b@h:5060 only swaps the URI, while a new
    // host or port rebinds.
    boolean moved = (socket == null) || !uri.getHostname().equals(contactUri.getHostname())
      || uri.getPort() != contactUri.getPort();
    contactUri = uri;
    if (!moved) return;

    // Closing the old socket makes its receiver's blocked receive throw, which ends that thread's
    // loop.
    if (socket != null) socket.close();
    socket = null;
    try {
      // The thread is given this socket as a final local rather than the field, so it keeps
      // reading its own socket after a later call replaces the field.
      final DatagramSocket listening = new DatagramSocket(new InetSocketAddress(uri.getHostname(), uri.getPort()));
      socket = listening;
      Thread receiver = new Thread("SIP receiver " + uri.uri()) {
	  public void run() {
	    receive(listening);
	  }
	};
      receiver.setDaemon(true);
      receiver.start();
    } catch (IOException ioe) {
      System.err.println("SIP: cannot listen on " + uri.getHostname() + ":" + uri.getPort() + ": " + ioe);
    }
  }

  public synchronized void addCallListener(CallListener listener) {
    callListeners.add(listener);
  }

  public synchronized void removeCallListener(CallListener listener) {
    callListeners.remove(listener);
  }

  /** The first call listener, or null */
  public synchronized CallListener getCallListener() {
    return callListeners.isEmpty() ? null : (CallListener) callListeners.get(0);
  }

  /** The calls going on */
  public List getCallList() {
    return calls;
  }

  public void addCall(SipCall call) {
    // SipCall does not override equals, so duplicates are found by identity.
    if (!calls.contains(call)) calls.add(call);
  }

  public void deleteCall(SipCall call) {
    calls.remove(call);
  }

  private SipCall findCall(String callId) {
    for (int i = 0; i < calls.size(); i++) {
      SipCall call = (SipCall) calls.get(i);
      if (call.getCallId().equals(callId)) return call;
    }
    return null;
  }

  /** A Via header for a new request from this client */
  String newVia() {
    SipUri contact = getContactUri();
    return "SIP/2.0/UDP " + contact.getHostname() + ":" + contact.getPort() + ";branch=z9hG4bK" + SipUtil.newToken();
  }

  void send(SipMessage message, SipUri to) {
    // Without a port in the URI, SipUri's default 5060 is used.
    send(message, new InetSocketAddress(to.getHostname(), to.getPort()));
  }

  void send(SipMessage message, SocketAddress to) {
    DatagramSocket sending;
    synchronized (this) {
      sending = socket;
    }
    try {
      // UTF-8 is also the charset SipMessage.message uses for Content-Length, so the header
      // matches the datagram's byte count.
      byte[] data = message.message().getBytes(StandardCharsets.UTF_8);
      sending.send(new DatagramPacket(data, data.length, to));
    } catch (Exception e) {
      System.err.println("SIP: cannot send to " + to + ": " + e);
    }
  }

  private void receive(DatagramSocket listening) {
    // The buffer is reused; each packet is copied into a String before the next receive overwrites
    // it.
    byte[] buffer = new byte[65535];
    while (!listening.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
	listening.receive(packet);
      } catch (IOException ioe) {
	return;
      }
      try {
	SipMessage message = SipMessage.parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
	// Kept so that responses go back to the sender's address, not to its Via.
	message.source = packet.getSocketAddress();
	if (message instanceof SipRequestMessage) {
	  requestArrived((SipRequestMessage) message);
	} else {
	  responseArrived((SipResponseMessage) message);
	}
      } catch (Exception e) {
	System.err.println("SIP: message from " + packet.getSocketAddress() + " not handled: " + e);
      }
    }
  }

  private void requestArrived(SipRequestMessage request) {
    SipCall call = findCall(request.getHeaderData(SipMessage.CALL_ID));
    SipUri from = new SipUri(request.getHeaderData(SipMessage.FROM));
    int method = request.getMethod();

    if (method == SipRequestMessage.MESSAGE) {
      send(request.response(200, "OK", SipUtil.newToken()), request.source);
    } else if (call != null) {
      // findMember falls back to the call's first member when the From address matches none.
      call.findMember(from).requestArrived(request);
    } else if (method == SipRequestMessage.INVITE) {
      call = new SipCall(new SipUser(this, getContactUri()), request.getHeaderData(SipMessage.CALL_ID));
      SipCallMember member = new SipCallMember(call, from);
      addCall(call);
      // Runs before the responses so that the member is already OFFERED with the offer stored. The
      // 100 gets no To tag, while the 180 gets the member's local tag, the same one a later 200 or
      // 603 carries.
      member.requestArrived(request);
      member.respond(request, 100, "Trying", null, null);
      member.respond(request, 180, "Ringing", null, null);
    } else if (method == SipRequestMessage.BYE || method == SipRequestMessage.CANCEL) {
      send(request.response(481, "Call/Transaction Does Not Exist", SipUtil.newToken()), request.source);
    }

    CallEvent event = new CallEvent(this, request);
    CallListener[] listeners = listeners();
    for (int i = 0; i < listeners.length; i++) listeners[i].requestReceived(event);
  }

  private void responseArrived(SipResponseMessage response) {
    SipCall call = findCall(response.getHeaderData(SipMessage.CALL_ID));
    if (call != null) call.findMember(new SipUri(response.getHeaderData(SipMessage.TO))).responseArrived(response);
    // Every final INVITE response is ACKed, even when no call has its Call-ID.
    if (response.getCSeqMethod().equals("INVITE") && response.getStatus().getCode() >= 200) {
      sendAck(response);
    }

    CallEvent event = new CallEvent(this, response);
    CallListener[] listeners = listeners();
    for (int i = 0; i < listeners.length; i++) listeners[i].responseReceived(event);
  }

  /**
   * The ACK of a final response to an INVITE of this client: for a 2xx a new
   * request to the other side's Contact, else part of the INVITE's transaction.
   */
  private void sendAck(SipResponseMessage response) {
    boolean success = response.getStatus().getCode() < 300;
    String contact = response.getHeader("Contact");
    // For a 2xx with a Contact, the ACK's Request-URI and destination are that Contact. Otherwise
    // the Request-URI comes from To and the ACK returns to response.source.
    SipUri target = new SipUri((success && contact != null) ? contact : response.getHeaderData(SipMessage.TO));

    SipRequestMessage ack = new SipRequestMessage("ACK", target.uri());
    // A 2xx ACK gets a new branch. A non-2xx ACK reuses the response's Via, which the peer copied
    // from the INVITE.
    ack.addHeader("Via", success ? newVia() : response.getHeader("Via"));
    ack.addHeader("Max-Forwards", "70");
    ack.addHeader("From", response.getHeaderData(SipMessage.FROM));
    ack.addHeader("To", response.getHeaderData(SipMessage.TO));
    ack.addHeader("Call-ID", response.getHeaderData(SipMessage.CALL_ID));
    // Keeps the INVITE's sequence number: "1 INVITE" gives "1 ACK".
    ack.addHeader("CSeq", response.getHeader("CSeq").trim().split(" ")[0] + " ACK");
    if (success && contact != null) {
      send(ack, target);
    } else {
      send(ack, response.source);
    }
  }

  /**
   * A copy taken under the lock, so listeners run without holding it and may add or remove
   * listeners while being told.
   */
  private synchronized CallListener[] listeners() {
    return (CallListener[]) callListeners.toArray(new CallListener[0]);
  }
}
