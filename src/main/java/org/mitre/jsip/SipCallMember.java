package org.mitre.jsip;

/**
 * The other side of a call: its dialog, the requests sent to it and the
 * answers to the requests it sends.
 */
public class SipCallMember {

  /** Status: no dialog going (never invited, declined, refused, ended) */
  public static final int DISCONNECTED = 0;
  /** Status: INVITE sent */
  public static final int CALLING = 1;
  /** Status: INVITE sent and a provisional response received */
  public static final int PROCEEDING = 2;
  /** Status: INVITE received, not answered yet */
  public static final int OFFERED = 3;
  /** Status: INVITE received and accepted, its ACK not received yet */
  public static final int ANSWERED = 5;
  /** Status: connected */
  public static final int CONNECTED = 6;

  private SipCall call;
  private SipUri uri;
  /**
   * Statuses are ordered: requestArrived treats every value below ANSWERED as not answered yet.
   */
  private int status = DISCONNECTED;

  /**
   * One tag for the whole dialog: in From of this side's requests and in To of its responses.
   */
  private String localTag = SipUtil.newToken();
  private String remoteTag;
  private SipUri remoteTarget;
  /**
   * Raised before each new request, so the first INVITE is CSeq 1 and a BYE after it is 2; CANCEL
   * does not raise it.
   */
  private int cseq = 0;

  private SipRequestMessage invite;        // the INVITE sent, for its CANCEL
  private SipRequestMessage offer;         // the INVITE received and not answered yet
  private SipRequestMessage lastRequest;   // the last request received

  public SipCallMember(SipCall call, SipUri uri) {
    this.call = call;
    this.uri = uri;
    // Requests go to the member's address until a Contact in an INVITE or a 2xx replaces it.
    this.remoteTarget = uri;
    call.addMember(this);
  }

  public SipUri getUri() {
    return uri;
  }

  public synchronized int getStatus() {
    return status;
  }

  /**
   * The local side acts on the call: an INVITE it accepted counts as
   * connected from now on, its ACK or not.
   */
  public synchronized void localStatusUpdated() {
    if (status == ANSWERED) status = CONNECTED;
  }

  public synchronized void requestInvite(String body, MimeContentType type) {
    // Kept so a later CANCEL can copy its Via, From, To, Call-ID and CSeq number.
    invite = newRequest("INVITE", body, type);
    status = CALLING;
    send(invite);
  }

  /** Cancels the INVITE sent */
  public synchronized void requestCancel() {
    if (invite == null) return;
    SipRequestMessage cancel = new SipRequestMessage("CANCEL", invite.getRequestUri());
    cancel.addHeader("Via", invite.getHeader("Via"));
    cancel.addHeader("Max-Forwards", "70");
    cancel.addHeader("From", invite.getHeader("From"));
    cancel.addHeader("To", invite.getHeader("To"));
    cancel.addHeader("Call-ID", invite.getHeader("Call-ID"));
    // Same number as the INVITE, e.g. "1 INVITE" gives "1 CANCEL".
    cancel.addHeader("CSeq", invite.getHeader("CSeq").trim().split(" ")[0] + " CANCEL");
    status = DISCONNECTED;
    send(cancel);
  }

  /** Ends the call with a BYE */
  public synchronized void requestDisconnect(String body, MimeContentType type) {
    status = DISCONNECTED;
    send(newRequest("BYE", body, type));
  }

  public synchronized void acceptInvite(String body, MimeContentType type) {
    // respond sends nothing when offer is null, but the status still becomes ANSWERED.
    respond(offer, 200, "OK", body, type);
    offer = null;
    status = ANSWERED;
  }

  public synchronized void declineInvite(String body, MimeContentType type) {
    respond(offer, 603, "Decline", body, type);
    offer = null;
    // Declining a re-INVITE leaves an answered or connected call as it was.
    if (status == OFFERED) status = DISCONNECTED;
  }

  public synchronized void acceptBye(String body, MimeContentType type) {
    // Answers whatever request arrived last.
    respond(lastRequest, 200, "OK", body, type);
  }

  /** 200 OK to the last request received; after a CANCEL, 487 to the INVITE */
  public synchronized void acceptInfo(String body, MimeContentType type) {
    respond(lastRequest, 200, "OK", body, type);
    // The CANCEL is answered first; then the INVITE it cancels gets its final 487 and is no longer
    // pending.
    if (lastRequest != null && lastRequest.getMethod() == SipRequestMessage.CANCEL) {
      respond(offer, 487, "Request Terminated", null, null);
      offer = null;
    }
  }

  /** A request of the other side in this call */
  synchronized void requestArrived(SipRequestMessage request) {
    // Kept for acceptBye and acceptInfo, which answer it.
    lastRequest = request;
    switch (request.getMethod()) {
    case SipRequestMessage.INVITE:
      offer = request;
      // The INVITE's From tag becomes the To tag of later requests to this member.
      remoteTag = new SipUri(request.getHeader("From")).getTag();
      if (request.getHeader("Contact") != null) remoteTarget = new SipUri(request.getHeader("Contact"));
      // an INVITE in a call already answered (a re-INVITE) leaves its status
      if (status < ANSWERED) status = OFFERED;
      break;
    case SipRequestMessage.ACK:
      if (status == ANSWERED) status = CONNECTED;
      break;
    case SipRequestMessage.BYE:
    case SipRequestMessage.CANCEL:
      // The dialog ends at once, before any answer goes out.
      status = DISCONNECTED;
      break;
    }
  }

  /** A response of the other side to a request of this call */
  synchronized void responseArrived(SipResponseMessage response) {
    // Only responses to INVITE change the status; a 200 to BYE or CANCEL leaves it.
    if (!response.getCSeqMethod().equals("INVITE")) return;
    int code = response.getStatus().getCode();
    if (code < 200) {
      // Any 1xx moves CALLING to PROCEEDING; later 1xx change nothing.
      if (status == CALLING) status = PROCEEDING;
    } else if (code < 300) {
      // The 2xx fixes the dialog: later requests carry its To tag and go to its Contact.
      remoteTag = new SipUri(response.getHeader("To")).getTag();
      if (response.getHeader("Contact") != null) remoteTarget = new SipUri(response.getHeader("Contact"));
      status = CONNECTED;
    } else {
      // 3xx to 6xx, 487 after a CANCEL included, end the attempt.
      status = DISCONNECTED;
    }
  }

  /** Answers a request received, to where it came from */
  void respond(SipRequestMessage request, int code, String reason, String body, MimeContentType type) {
    // No pending INVITE or nothing received: nothing is sent.
    if (request == null) return;
    // localTag goes in To unless the request's To has a tag or the code is 100.
    SipResponseMessage response = request.response(code, reason, localTag);
    if (request.getMethod() == SipRequestMessage.INVITE) {
      // Carries this client's Contact so the ACK and later requests come straight to it.
      response.addHeader("Contact", "<" + SipClient.getSipClient().getContactUri().uri() + ">");
    }
    response.setBody(body, type);
    // Sent back to the packet's source address, not to its Via or Contact.
    SipClient.getSipClient().send(response, request.source);
  }

  private SipRequestMessage newRequest(String method, String body, MimeContentType type) {
    SipClient client = SipClient.getSipClient();
    // The Request-URI may be the other side's Contact, while To stays the member's address.
    SipRequestMessage request = new SipRequestMessage(method, remoteTarget.uri());
    request.addHeader("Via", client.newVia());
    request.addHeader("Max-Forwards", "70");
    request.addHeader("From", "<" + call.getUser().getUri().uri() + ">;tag=" + localTag);
    // No To tag until the other side gives one, in its INVITE or its 2xx.
    request.addHeader("To", "<" + uri.uri() + ">" + ((remoteTag == null) ? "" : ";tag=" + remoteTag));
    request.addHeader("Call-ID", call.getCallId());
    request.addHeader("CSeq", (++cseq) + " " + method);
    request.addHeader("Contact", "<" + client.getContactUri().uri() + ">");
    request.setBody(body, type);
    return request;
  }

  private void send(SipRequestMessage request) {
    // A target URI without a port is sent to 5060.
    SipClient.getSipClient().send(request, remoteTarget);
  }
}
