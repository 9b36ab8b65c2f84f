package org.mitre.jsip;

import java.util.ArrayList;

/**
 * A call (one Call-ID) of the local user with its members.
 */
public class SipCall {

  private SipUser user;
  private String callId;
  private ArrayList members = new ArrayList();

  /** A call with the given Call-ID; null makes a new one */
  public SipCall(SipUser user, String callId) {
    this.user = user;
    // A new Call-ID is a random hex token, an at sign and the local address.
    this.callId = (callId == null) ? SipUtil.newToken() + "@" + Sip.getLocalAddress() : callId;
  }

  public String getCallId() {
    return callId;
  }

  SipUser getUser() {
    return user;
  }

  /** The member with this address, or null */
  public synchronized SipCallMember getMember(SipUri uri) {
    for (int i = 0; i < members.size(); i++) {
      SipCallMember member = (SipCallMember) members.get(i);
      // SipUri.equals compares user, host and port only, so tags and display names do not matter.
      if (member.getUri().equals(uri)) return member;
    }
    return null;
  }

  /** The member with this address, else the first one */
  synchronized SipCallMember findMember(SipUri uri) {
    SipCallMember member = getMember(uri);
    // Falls back to the first member, so a message whose From or To does not match still reaches
    // the call; null only when the call has no members.
    return (member == null && members.size() > 0) ? (SipCallMember) members.get(0) : member;
  }

  synchronized void addMember(SipCallMember member) {
    members.add(member);
  }
}
