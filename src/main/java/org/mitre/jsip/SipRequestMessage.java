package org.mitre.jsip;

/**
 * A SIP request.
 */
public class SipRequestMessage extends SipMessage {

  /** The methods, numbered as getMethod returns them */
  private static final String[] METHODS = {
    "INVITE", "ACK", "BYE", "OPTIONS", "CANCEL", "REGISTER", "MESSAGE"
  };

  /**
   * Each constant is the method's index in METHODS, e.g. CANCEL is 4; OPTIONS and REGISTER have no
   * constant.
   */
  public static final int INVITE = 0;
  public static final int ACK = 1;
  public static final int BYE = 2;
  public static final int CANCEL = 4;
  public static final int MESSAGE = 6;

  private String method;
  private String requestUri;

  public SipRequestMessage(String method, String requestUri) {
    this.method = method;
    this.requestUri = requestUri;
  }

  /** The method's number (INVITE, ACK, ...), or -1 for one not listed */
  public int getMethod() {
    for (int i = 0; i < METHODS.length; i++) {
      // The name must match exactly, case included.
      if (METHODS[i].equals(method)) return i;
    }
    return -1;
  }

  String getRequestUri() {
    return requestUri;
  }

  protected String startLine() {
    return method + " " + requestUri + " SIP/2.0";
  }

  /**
   * A response to this request, with its Via, From, To, Call-ID and CSeq;
   * the To header gets toTag unless it has a tag or the response is a 100.
   */
  SipResponseMessage response(int code, String reason, String toTag) {
    SipResponseMessage response = new SipResponseMessage(new SipStatus(code, reason));
    String to = getHeader("To");
    // A 100 goes without a To tag; a To that already has a tag keeps it, so requests within a
    // dialog get their own tag back.
    if (code != 100 && to != null && new SipUri(to).getTag() == null) {
      to = to + ";tag=" + toTag;
    }
    // Copied as received; a header missing from the request is left out of the response.
    response.addHeader("Via", getHeader("Via"));
    response.addHeader("From", getHeader("From"));
    response.addHeader("To", to);
    response.addHeader("Call-ID", getHeader("Call-ID"));
    response.addHeader("CSeq", getHeader("CSeq"));
    return response;
  }
}
