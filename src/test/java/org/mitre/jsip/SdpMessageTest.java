/*
 * Checks SdpMessage in both directions: a message built field by field must render to the expected
 * SDP text, and that text parsed back must give the same name, address and media ports. It also
 * checks a body without media and one with a wrong version.
 */
package org.mitre.jsip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SdpMessageTest {

  @Test
  public void buildsAndParses() {
    SdpMessage sdp = new SdpMessage();
    sdp.setName("jSIP");
    sdp.setUsername("ana");
    sdp.setIpAddress("127.0.0.1");
    // Two audio entries on the same port join into one m= line listing both payload types, 0 3.
    sdp.addMedia(SdpMessage.AUDIO, "0", "RTP/AVP", 23322);
    sdp.addMediaAttribute(SdpMessage.AUDIO, "0", "a=ptime:30");
    sdp.addMedia(SdpMessage.AUDIO, "3", "RTP/AVP", 23322);
    sdp.addMedia(SdpMessage.VIDEO, "26", "RTP/AVP", 23326);
    String message = sdp.message();
    // The origin ids and address vary, so they are matched as patterns; the ptime attribute is
    // rendered after the video line.
    assertTrue(message.matches("v=0\r\no=ana \\d+ \\d+ IN IP4 \\S+\r\ns=jSIP\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			       + "m=audio 23322 RTP/AVP 0 3\r\nm=video 23326 RTP/AVP 26\r\na=ptime:30\r\n"), message);

    SdpMessage parsed = new SdpMessage(message);
    assertTrue(parsed.isValid());
    assertEquals("jSIP", parsed.getName());
    assertEquals("127.0.0.1", parsed.getIpAddress());
    assertEquals(23322, parsed.getMediaPort(SdpMessage.AUDIO));
    assertEquals(23326, parsed.getMediaPort(SdpMessage.VIDEO));
    // A media kind that is not present gives port 0.
    assertEquals(0, parsed.getMediaPort(SdpMessage.DATA));
    assertTrue(parsed.message().contains("m=audio 23322 RTP/AVP 0 3\r\nm=video 23326 RTP/AVP 26\r\n"));
  }

  @Test
  public void noMediaAndBadVersion() {
    SdpMessage sdp = new SdpMessage("v=0\r\ns=x\r\nc=IN IP4 127.0.0.9\r\n");
    assertTrue(sdp.isValid());
    assertEquals(0, sdp.getMediaPort(SdpMessage.AUDIO));
    assertFalse(sdp.message().contains("m="));
    // Only version 0 is accepted.
    assertFalse(new SdpMessage("v=1\r\n").isValid());
  }
}
