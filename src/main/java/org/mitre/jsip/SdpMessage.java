package org.mitre.jsip;

import java.util.Date;
import java.util.StringTokenizer;

// this awful class should really be able to stringify and parse SDP. I don't
// think it will grow beyond the needs of jSIP for a long, long time.


public class SdpMessage {

  /**
   * Seconds from the NTP epoch (1900) to the Unix epoch (1970). A Date at Unix time 0 becomes NTP
   * time 2208988800.
   */
  private static final long NTP_UNIX_DIFFERENCE = 2208988800l;

  private boolean valid;

  private String username = "Unknown";
  private String sessionname;
  private String ipaddress;
  private int port;
  private int payload_types[];
  private Date startTime;
  private Date stopTime;

  public static final int AUDIO = 0;
  public static final int VIDEO = 1;
  public static final int DATA = 2;
  public static final int APPLICATION = 3;
  public static final int CONTROL = 4;

  MediaList audioML;
  MediaList videoML;
  MediaList dataML;
  MediaList applicationML;
  MediaList controlML;

  public SdpMessage() {                                   
    valid = true;
    port = 0;
    payload_types = new int[1];
    payload_types[0] = 0;
    initMediaLists();
  }

  public SdpMessage(String parseinput) {
    // The lists must exist before parsing, because each payload on an m-line is added to them.
    initMediaLists();
    parseInput(parseinput);
  }

  private void initMediaLists() {
    audioML = new MediaList("audio");
    videoML = new MediaList("video");
    dataML = new MediaList("data");
    applicationML = new MediaList("application");
    controlML = new MediaList("control");
  }

  /**
   * Sucessful parsing?
   */
  public boolean isValid() {
    return valid;
  }

  public boolean isOnHold() {
    return ipaddress != null && ipaddress.trim().equals("0.0.0.0");
  }

  /** Returns the session name in the sdp message */
  public String getName() {
    return sessionname;
  }

  public String getIpAddress() {
    return ipaddress;
  }

  /**
   * Returns the port set with setPort.
   */
  public int getPort() {
    return port;
  }

  /**
   * Given an integer value of 0, 1, 2, 3, or 4 (as AUDIO, VIDEO, etc) this
   * method returns the port of the M-line of the corresponding media, or 0
   * for an unknown media type.
   */
  public int getMediaPort(int mediaType) {
    if (mediaType == AUDIO) {
      return audioML.getPort();
    } else if (mediaType == VIDEO) {
      return videoML.getPort();
    } else if (mediaType == DATA) {
      return dataML.getPort();
    } else if (mediaType == APPLICATION) {
      return applicationML.getPort();
    } else if (mediaType == CONTROL) {
      return controlML.getPort();
    }
    // Unknown media types give 0 instead of an error.
    return 0;
  }

  public void setIpAddress(String newaddr) {

    ipaddress = newaddr;
  }

  public void setPort(int newport) {
    port = newport;
  }

  public void setName(String newname) {
    sessionname = newname;
  }

  public void setUsername(String username) {
    this.username = username;
  }



  public void setSessionTimes(Date startTime, Date stopTime) {
    this.startTime = startTime;
    this.stopTime = stopTime;
  }

  

  /**
   * Adds a media type to the M-line of the given media. For audio and video
   * the transport protocol and port of the M-line are set as well. Data,
   * application and control media all go to the application M-line.
   *
   * @param media     The media type. SdpMessage.AUDIO, SdpMessage.VIDEO, etc.
   * @param type      The type of media (payload type)
   * @param protocol  The transport protocol.
   * @param port      The port number of the M-line.
   */
  public void addMedia(int media, String type, String protocol, int port) {

    switch (media) {
    case AUDIO:
      audioML.add(type);
      audioML.setTransportProtocol(protocol);
      audioML.setPort(port);
      break;

    case VIDEO:
      videoML.add(type);
      videoML.setTransportProtocol(protocol);
      videoML.setPort(port);
      break;

    // DATA falls through to APPLICATION. Like CONTROL, it is added to the application list, so
    // dataML and controlML stay empty here.
    case DATA:
	
    case APPLICATION:
      // Only the payload is added. The application M-line's port and protocol are left unchanged.
      applicationML.add(type);
      break;

    case CONTROL:

      applicationML.add(type);
      break;

    default: //DO NOTHING
      break;
    }

    return;
  }


  /**
   * Adds an attribute line within the given media a-line, like
   * a=alt: ml=VI | PE ms_propdata=<bstr>
   */
  public void addMediaAttribute(int media, String type, String attStr) {
    switch (media) {
    case AUDIO:
      audioML.addAttribute(type, attStr);
      break;

    case VIDEO:
      videoML.addAttribute(type, attStr);
      break;

    case DATA:
    case APPLICATION:
      applicationML.addAttribute(type, attStr);
      break;

    case CONTROL:

      applicationML.addAttribute(type, attStr);
      break;

    default: //DO NOTHING
      break;
    }
  }



  private void parseInput(String parseinput) {

    // Stays false on an early return, so isValid() is true only when every line was read.
    valid = false;

    port = 0;
    ipaddress = null;

    // extremly simple...
    StringTokenizer lineTok = new StringTokenizer(parseinput, "\n");

    // Empty input has no first token and throws here. The first line must be exactly "v=0" after
    // trimming.
    String verString = lineTok.nextToken().trim();
    if (!verString.equals("v=0")) {
      // not really nice. Should throw an exception...
      System.err.println("Bad SDP message. Returning");
      return;
    }

    while (lineTok.hasMoreTokens()) {
      // The input is split on "\n" only, so trimming drops the "\r" that message() writes before
      // each "\n".
      String curline = lineTok.nextToken().trim();

      char lineindex;
      if (curline.length() == 0) lineindex = ' '; 
      else lineindex = curline.charAt(0);

      if (lineindex == 'c') {
	// grab and parse the IP address
	ipaddress = curline.substring(curline.indexOf("IP4") + 4).trim(); 
      } else if (lineindex == 'm') {
	// get the media type, port, and the list of payload types
	StringTokenizer tok = new StringTokenizer(curline);

	// Drops the "m=" prefix. An unknown media name maps to -1, and addMedia then ignores its
	// payloads.
	String media = tok.nextToken().substring(2);
	String portstr = tok.nextToken();
	int mport;
	try {
	  mport = Integer.parseInt(portstr);
	} catch (NumberFormatException nfe) { 
	  // an unparsable port falls back to 0
	  mport = 0;
	}
	String transstr = tok.nextToken();
	while (tok.hasMoreTokens()) {
	  String newType = tok.nextToken();
	  // Called once per payload type, so the M-line's port and protocol are set again each time,
	  // always to the same values.
	  addMedia(getMediaType(media), newType, transstr, mport);
	}
      } else if (lineindex == 's') {
	this.setName(curline.substring(curline.indexOf("=") + 1));
      } else if (lineindex == 't') {
	// session times are not parsed
	curline.substring(curline.indexOf("=") + 1);
      } else if (lineindex == 'o') {
	// only the user name is taken from the o-line
	StringTokenizer oTok = new StringTokenizer(curline);
	// Drops the "o=" prefix. The five following tokens are read and discarded.
	String username = oTok.nextToken().substring(2);
	setUsername(username);
	oTok.nextToken();
	oTok.nextToken();
	oTok.nextToken();
	oTok.nextToken();
	oTok.nextToken();
      }
    }

    // still here?
    valid = true;
   }

  public String message() {

    Date date = new Date();

    StringBuffer buffer = new StringBuffer();

    // SDP messag basic information
    buffer.append("v=0\r\n");

    // o means owner/creator information
    String idVer = String.valueOf(date.getTime()) + " ";
    buffer.append("o=" + username + " " + idVer + idVer +"IN IP4 "+
		  SipUtil.getLocalFqdn() + "\r\n");
    buffer.append("s="+ sessionname +"\r\n");
    buffer.append("c=IN IP4 " + ipaddress + "\r\n");

    if(startTime != null) {
      // If startTime is set, stopTime must be set too, or getNTPTime fails on the null stop time.
      long srttime = getNTPTime(startTime);
      long stptime = getNTPTime(stopTime);
      buffer.append("t=" + Long.toString(srttime)+" "+
		    Long.toString(stptime) +"\r\n");
    }
    else {
      // No start time gives an unbounded session, "t=0 0".
      buffer.append("t=0 0\r\n");
    }

    // OK now the M-lines
    if (audioML.size() > 0)
      buffer.append(audioML.printMLine());
    if (videoML.size() > 0)
      buffer.append(videoML.printMLine());
    if (applicationML.size() > 0)
      buffer.append(applicationML.printMLine());
    if (dataML.size() > 0)
      buffer.append(dataML.printMLine());
    if (controlML.size() > 0)
      buffer.append(controlML.printMLine());


    // And after; the A-lines, in the same order as the M-lines
    if (audioML.size() > 0)
      buffer.append(audioML.printALines());
    if (videoML.size() > 0)
      buffer.append(videoML.printALines());
    if (applicationML.size() > 0)
      buffer.append(applicationML.printALines());
    if (dataML.size() > 0)
      buffer.append(dataML.printALines());
    if (controlML.size() > 0)
      buffer.append(controlML.printALines());

    return buffer.toString();
  }

  private String createPayloadString() {
    String ret = "";
    for(int i=0; i<payload_types.length; i++) {
      ret = ret + String.valueOf(payload_types[i]) + " ";
    }
    return ret;
  }

  private long getNTPTime(Date ourTime) {

    // Whole seconds only, since the milliseconds are truncated. For example, 1500 ms becomes 1 +
    // 2208988800.
    return (ourTime.getTime() / 1000) + NTP_UNIX_DIFFERENCE;

  }

  private int getMediaType(String mediaStr) {
    if (mediaStr == null) return -1;
    if(mediaStr.equals("audio") ) return AUDIO;
    if(mediaStr.equals("video") ) return VIDEO;	
    if(mediaStr.equals("application") ) return APPLICATION;
    if(mediaStr.equals("data") ) return DATA;
    if(mediaStr.equals("control") ) return CONTROL;
    
    return -1;
  }


  /** Test program */
  public static void main(String[] args) {

    // The "/15" is the multicast TTL suffix of the c-line address.
    String mcastAddr = "225.5.5.5/15";
    int mcastPort = 2556;

    SdpMessage sdpMessage = new SdpMessage();

    sdpMessage.setName("jSIP");
    sdpMessage.setUsername("testuser");
    sdpMessage.addMedia(SdpMessage.AUDIO, "0", "RTP/AVP", mcastPort);
    sdpMessage.addMediaAttribute(SdpMessage.AUDIO, "0", "a=ptime:30");
    sdpMessage.addMedia(SdpMessage.AUDIO, "3","RTP/AVP", mcastPort);
    sdpMessage.setIpAddress(mcastAddr);
    sdpMessage.setPort(mcastPort);
    System.out.println("Test message is\n\n"+ sdpMessage.message());



    System.out.println("\n\nNow parsing same message...\n");

    // Parses the generated text again to check the round trip.
    SdpMessage sdpMessage2 = new SdpMessage(sdpMessage.message());
    System.out.println("Second message is:\n"+ sdpMessage2.message());

  }


}
