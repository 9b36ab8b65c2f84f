import java.util.ListIterator;

import org.mitre.jsip.MimeContentType;
import org.mitre.jsip.SdpMessage;
import org.mitre.jsip.Sip;
import org.mitre.jsip.SipCall;
import org.mitre.jsip.SipCallMember;
import org.mitre.jsip.SipClient;
import org.mitre.jsip.SipMessage;
import org.mitre.jsip.SipRequestMessage;
import org.mitre.jsip.SipResponseMessage;
import org.mitre.jsip.SipUri;
import org.mitre.jsip.SipUser;
import org.mitre.jsip.event.CallEvent;
import org.mitre.jsip.event.CallListener;

/** Clase de acceso a todos los mecanismos de SIP.java */

public class Agente {

	/** Constantes con los puertos RTP por defecto para audio y video */

	public final int	AUDIO_PORT	= 23322;
	public final int	VIDEO_PORT	= 23326;

	/** Clientes Sip y Sip User utilizados en la aplicación */

	private SipClient	client;
	private SipCall		call;
	private SipCall		closingCall;
	private SipCall		rejectingCall;
	private SipCallMember	member;
	private SipUser			localUser;

	/** Transportes RTP y tipo MIME en las comunicaciones SIP */

	private final String			AUDIO_TRANSPORT	= "RTP/AVP";
	private final String			VIDEO_TRANSPORT	= "RTP/AVP";
	private final MimeContentType	TIPO_SDP		= new MimeContentType("application/sdp");

	 /** Propiedades para compartir todas la clases Java */

	public String		audioPT		= null;
	public String		videoPT		= null;
	public String		remoto;
	public String		ipRemoto;
    public int 			paRemoto;
    public int 			pvRemoto;
	public String		ipLocal;
    public int 			paLocal;
    public int 			pvLocal;

	/**
	 * solicitaLlamada is true while an incoming call rings, and solicitaColgar is true after the
	 * remote side hung up until colgar runs. Other classes read these flags.
	 */
	public boolean		solicitaLlamada = false;
	public boolean		solicitaColgar	= false;
	/**
	 * Holds the last response code for the current call, or 0.
	 */
	public int			respuestaRemota	= 0;

	private String		sipDebug	= "";


	
	/** Constructor por defecto (anonimo) */
	
	public Agente() {

		this("anonymous");

	}

	/** Constructor con nombre de usuario (local) y la dirección local por defecto
	 * @param usuario Nombre del usuario Local
	 */

	public Agente(String usuario) {

		String ip = Sip.getLocalAddress();

		init(usuario, ip);
	}

	/** Constructor con nombre de usuario (local) y dirección IP
	 * @param usuario Nombre del usuario Local
	 * @param ip Dirección IP local
	 */

	public Agente(String usuario, String	ip) {

		init(usuario, ip);
	}

	/** Método de configuración de la clase java Sip.Java
	 * @param usuario Nombre del usuario Local
	 * @param ip Dirección IP del cliente */

	private void init(String	usuario, String	ip) {
		
		
		
		CallListener cl;

		client = SipClient.getSipClient();

		client.setDefaultUserMode(false);
		client.setExplicitProxyMode(false);
		client.setCallForward(false);
		client.setBusyMessage("busy!");

		ipLocal = ip;

		// The local address is set before the user and contact URIs are built from it.
		Sip.setLocalAddress(ipLocal);

		localUser = new SipUser(client, new SipUri(usuario + "@" + ipLocal));
		client.setContactUri(new SipUri(usuario + "@" + ipLocal));

		/** Definición del CallListener */

		cl = new CallListener() {
			public synchronized void responseReceived(CallEvent ce) {

				SipResponseMessage	responseMessage = (SipResponseMessage) ce.getMessage();
				int					codigo = responseMessage.getStatus().getCode();
				String				callID = responseMessage.getHeaderData(SipMessage.CALL_ID);
				String				payloadType = "";

				// The closing-call checks must stay before the current-call checks. A call being
				// hung up is kept in closingCall until a 200 or 481 for its Call-ID arrives, and
				// only then deleted from the client.
				if ((closingCall != null) && (codigo == 200) && (callID.equals(closingCall.getCallId()))) {

					client.deleteCall(closingCall);
					closingCall = null;

					addTimedSIP(" <<==== Response OK (200) <<==== " + responseMessage.getHeaderData(SipMessage.TO) + "\n");
				} else if ((closingCall != null) && (codigo == 481) && (callID.equals(closingCall.getCallId()))) {

					client.deleteCall(closingCall);
					closingCall = null;

					addTimedSIP(" <<==== Response NOT EXIST (481) <<==== " + responseMessage.getHeaderData(SipMessage.TO) + "\n");
				} else if ((call != null) && (codigo == 100) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response TRYING (100) <<==== " + remoto);
				} else if ((call != null) && (codigo == 180) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response RINGING (180) <<==== " + remoto);
				} else if ((call != null) && (codigo == 200) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response OK (200) <<==== " + remoto);


					SdpMessage sdpMessage = new SdpMessage(responseMessage.messageBody());

		            ipRemoto 	= sdpMessage.getIpAddress();
		            paRemoto 	= sdpMessage.getMediaPort(SdpMessage.AUDIO);
		            pvRemoto 	= sdpMessage.getMediaPort(SdpMessage.VIDEO);

					if (paRemoto != 0) {
						payloadType = sdpMessage.message().substring(sdpMessage.message().indexOf("m=audio"));
						// The minus one drops the character before the newline, so SDP lines are
						// expected to end in CRLF; the last space-separated token is kept, e.g.
						// "m=audio 23322 RTP/AVP 0\r\n" gives "0". Only the last listed format is
						// reported.
						payloadType = payloadType.substring(0, payloadType.indexOf('\n') - 1);
						payloadType = payloadType.substring(payloadType.lastIndexOf(' ') + 1);

						addSIP("                   Receiving AUDIO: Payload Type " + payloadType + " by port " + paRemoto);
					}

					if (pvRemoto != 0) {
						payloadType = sdpMessage.message().substring(sdpMessage.message().indexOf("m=video"));
						payloadType = payloadType.substring(0, payloadType.indexOf('\n') - 1);
						payloadType = payloadType.substring(payloadType.lastIndexOf(' ') + 1);

						addSIP("                   Receiving VIDEO: Payload Type " + payloadType + " by port " + pvRemoto);
					}

					addTimedSIP(" ====>> Request ACK ====>> " + remoto);
				} else if ((call != null) && (codigo == 603) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response DECLINE (603) <<==== " + remoto);
					addTimedSIP(" ====>> Request ACK ====>> " + remoto + "\n");
				} else if ((call != null) && (codigo > 200) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response Rejecting (" + codigo + ") <<==== " + remoto + "\n");
				} else if ((call != null) && (callID.equals(call.getCallId()))) {
					addTimedSIP(" <<==== Response (" + codigo + ") <<==== " + remoto);
				} else {
					addTimedSIP(" <<==== Unexpected Response (" + codigo + ") <<==== " + responseMessage.getHeaderData(SipMessage.TO));
				}

				// Only responses to the current call update the code other classes read. Zero
				// means no response yet.
				if ((call != null) && (callID.equals(call.getCallId())))
					respuestaRemota = codigo;
			}

			public synchronized void requestReceived(CallEvent ce) {

				SipRequestMessage	requestMessage = (SipRequestMessage) ce.getMessage();
				String				callID = requestMessage.getHeaderData(SipMessage.CALL_ID);
				String				from = requestMessage.getHeaderData(SipMessage.FROM);

				String		payloadType = "";

				if (requestMessage.getMethod() == SipRequestMessage.INVITE) {
					if ((call == null) && (solicitaLlamada == false) && (solicitaColgar == false)) {
						SipCall			tempCall;
						// The client library creates the call for an incoming INVITE, so it is
						// looked up by Call-ID in the client's list. If none matches, call stays
						// null and the INVITE is only logged.
						ListIterator	li = client.getCallList().listIterator();

						while(li.hasNext()) {
							tempCall = (SipCall) li.next();

							if (callID.equals(tempCall.getCallId())) {
								call = tempCall;
							}
						}

						if (call == null) {
							addTimedSIP(" <<==== Received a wrong INVITE signal");
						} else {
							member = call.getMember(new SipUri(from));

							SdpMessage sdpMessage = new SdpMessage(requestMessage.messageBody());

							remoto		= member.getUri().uri();
				            ipRemoto 	= sdpMessage.getIpAddress();
				            paRemoto 	= sdpMessage.getMediaPort(SdpMessage.AUDIO);
				            pvRemoto 	= sdpMessage.getMediaPort(SdpMessage.VIDEO);
							// A zero port means the offer has no stream of that kind, so the
							// default port is used; otherwise the local port is the remote one
							// plus 10, e.g. 23322 becomes 23332. aceptar later answers with these
							// ports.
							paLocal 	= (paRemoto == 0)? AUDIO_PORT : paRemoto + 10;
							pvLocal 	= (pvRemoto == 0)? VIDEO_PORT : pvRemoto + 10;

							addTimedSIP(" <<==== Request INVITE <<==== " + remoto);

							if (paRemoto != 0) {
								payloadType = sdpMessage.message().substring(sdpMessage.message().indexOf("m=audio"));
								payloadType = payloadType.substring(0, payloadType.indexOf('\n') - 1);
								payloadType = payloadType.substring(payloadType.lastIndexOf(' ') + 1);

								addSIP("                   Receiving AUDIO: Payload Type " + payloadType + " by port " + paRemoto);
							}

							if (pvRemoto != 0) {
								payloadType = sdpMessage.message().substring(sdpMessage.message().indexOf("m=video"));
								payloadType = payloadType.substring(0, payloadType.indexOf('\n') - 1);
								payloadType = payloadType.substring(payloadType.lastIndexOf(' ') + 1);

								addSIP("                   Receiving VIDEO: Payload Type " + payloadType + " by port " + pvRemoto);
							}

							addTimedSIP(" ====>> Response TRYING (100) ====>> " + remoto);
							addTimedSIP(" ====>> Response RINGING (180) ====>> " + remoto);

							solicitaLlamada = true;
						}
					} else {
						// The agent is busy with a call, a pending ring or an unhandled hang-up,
						// so any call with this Call-ID is declined.
						SipCall			tempCall;
						SipCallMember	tempMember;
						ListIterator	li = client.getCallList().listIterator();

						while(li.hasNext()) {
							tempCall = (SipCall) li.next();

							if (callID.equals(tempCall.getCallId())) {
								tempMember = tempCall.getMember(new SipUri(from));

								addTimedSIP(" <<==== Request INVITE <<==== " + tempMember.getUri().uri());
								addTimedSIP(" ====>> Response TRYING (100) ====>> " + tempMember.getUri().uri());
								addTimedSIP(" ====>> Response RINGING (180) ====>> " + tempMember.getUri().uri());

								tempMember.declineInvite(requestMessage.message(), TIPO_SDP);

								addTimedSIP(" ====>> Response DECLINE (603) ====>> " + tempMember.getUri().uri());

								// a new INVITE of the call going on leaves that call as it is
								if (tempCall != call) rejectingCall = tempCall;
							}
						}
					}
				} else if (requestMessage.getMethod() == SipRequestMessage.ACK) {
					if ((rejectingCall != null) && (callID.equals(rejectingCall.getCallId()))) {
						client.deleteCall(rejectingCall);
						rejectingCall = null;

						addTimedSIP(" <<==== Request ACK <<==== " + from + "\n");
					} else if ((call != null) && (callID.equals(call.getCallId()))) {
						addTimedSIP(" <<==== Request ACK <<==== " + remoto);
					} else {
						addTimedSIP(" <<==== Unexpected Request ACK <<==== " + from + "\n");
					}
				} else if (requestMessage.getMethod() == SipRequestMessage.CANCEL) {
					if ((call != null) && (callID.equals(call.getCallId()))) {

						addTimedSIP(" <<==== Request CANCEL <<==== " + remoto);
						addTimedSIP(" ====>> Response OK (200) ====>> " + remoto + "\n");

						// The CANCEL is answered and the call dropped right away. solicitaColgar
						// tells other classes that the remote side hung up, and the pending ring
						// is cleared.
						member.acceptInfo("", TIPO_SDP);
						member = null;

						if (call != null) {
							client.deleteCall(call);
							call = null;
						}

						respuestaRemota = 0;
						solicitaColgar = true;
						solicitaLlamada = false;
					} else {
						addTimedSIP(" <<==== Unexpected Request CANCEL <<==== " + from);
						addTimedSIP(" ====>> Response NOT EXIST (481) ====>> " + from + "\n");
					}
				} else if (requestMessage.getMethod() == SipRequestMessage.BYE) {
					if ((call != null) && (callID.equals(call.getCallId()))) {
						addTimedSIP(" <<==== Request BYE <<==== " + remoto);
						addTimedSIP(" ====>> Response OK (200) ====>> " + remoto + "\n");

						// A BYE on the current call is answered with 200 and the call is deleted.
						// solicitaColgar signals the remote hang-up to other classes.
						member.acceptBye("", TIPO_SDP);
						member = null;

						if (call != null) {
							client.deleteCall(call);
							call = null;
						}

						respuestaRemota = 0;
						solicitaColgar = true;
					} else {
						addTimedSIP(" <<==== Unexpected Request BYE <<==== " + from);
						addTimedSIP(" ====>> Response NOT EXIST (481) ====>> " + from + "\n");
					}
				} else if (requestMessage.getMethod() == SipRequestMessage.MESSAGE) {
					String	message = requestMessage.messageBody();

					addTimedSIP(" <<==== Request MESSAGE <<==== " + from);
					addSIP("                   Message received is: [" + message + "]\n");
				}
			}
		};

		client.addCallListener(cl);

		addSIP("\nClient Sip ready with user: " + usuario + "@" + ipLocal + "\n");
	}

	/** Inicio de la Llamada (Método INVITE)
	 * @param uriRemoto Nombre y Dirección IP del destinatario de la Llamada
	 */

	public void llamar(String uriRemoto) {

		remoto = uriRemoto;
		// A destination without a user part is addressed as "anonymous@host".
		if (remoto.indexOf('@') < 0) {
			remoto = "anonymous@" + remoto;
		}

		// 485 is stored as the remote answer without sending anything, so callers see an invalid
		// address like any other refusal.
		if (!(new SipUri(remoto).isValid())) {
			respuestaRemota = 485;
		} else {
			SdpMessage sdpMessage = new SdpMessage();
					
			sdpMessage.setName("jSIP");
			sdpMessage.setUsername(localUser.toString());
			sdpMessage.setIpAddress(ipLocal);
			sdpMessage.setPort(AUDIO_PORT);

			// A null payload type means no stream of that kind is offered, and its local port is
			// set to 0.
			if (audioPT != null) {
				paLocal 	= AUDIO_PORT;
				sdpMessage.addMedia(SdpMessage.AUDIO, audioPT, AUDIO_TRANSPORT, paLocal);
			} else 
				paLocal = 0;

			if (videoPT != null) {
				pvLocal 	= VIDEO_PORT;
				sdpMessage.addMedia(SdpMessage.VIDEO, videoPT, VIDEO_TRANSPORT, pvLocal);
			} else 
				pvLocal = 0;

			call = new SipCall(localUser, null);
			client.addCall(call);

			member = new SipCallMember(call, new SipUri(remoto));
			member.requestInvite(sdpMessage.message(), TIPO_SDP);

			addTimedSIP(" ====>> Request INVITE ====>> " + remoto);

			if (audioPT != null)
				addSIP("                   Transmitting AUDIO: Payload Type " + audioPT + " by port " + paLocal);

			if (videoPT != null)
				addSIP("                   Transmitting VIDEO: Payload Type " + videoPT + " by port " + pvLocal);

			respuestaRemota = 0;
		}
	}

	/** Cuelga o cancela la llamada en curso */

	public void colgar() {

		if (member == null) {
			if (call != null) {
				client.deleteCall(call);
				call = null;
			}
		} else {
			// The member status is refreshed before it is read, to choose between dropping the
			// call, CANCEL and BYE.
			member.localStatusUpdated();

			if (member.getStatus() == SipCallMember.DISCONNECTED) {
				member = null;
				if (call != null) {
					client.deleteCall(call);
					call = null;
				}
			} else if (member.getStatus() < SipCallMember.CONNECTED) {
				member.requestCancel();
				addTimedSIP(" ====>> Request CANCEL ====>> " + remoto);
				
				if (call != null) {
					closingCall = call;
					call = null;
				}
			} else {
				member.requestDisconnect("", TIPO_SDP);
				addTimedSIP(" ====>> Request BYE ====>> " + remoto);

				if (call != null) {
					closingCall = call;
					call = null;
				}
			}

			member = null;
		}

		respuestaRemota = 0;
		solicitaColgar = false;
	}

	/** Acepta una llamada */

	public void aceptar() {

		// Only works while an incoming INVITE is ringing. paLocal and pvLocal were already set by
		// the INVITE handler.
		if (solicitaLlamada) {
			SdpMessage sdpMessage = new SdpMessage();

			sdpMessage.setName("jSIP");
			sdpMessage.setUsername(localUser.toString());
			sdpMessage.setIpAddress(ipLocal);
			sdpMessage.setPort(AUDIO_PORT);

			if (audioPT != null)
				sdpMessage.addMedia(SdpMessage.AUDIO, audioPT, AUDIO_TRANSPORT, paLocal);
			else 
				paLocal = 0;

			if (videoPT != null)
				sdpMessage.addMedia(SdpMessage.VIDEO, videoPT, VIDEO_TRANSPORT, pvLocal);
			else 
				pvLocal = 0;

			client.addCall(call);

			member.acceptInvite(sdpMessage.message(), TIPO_SDP);

			addTimedSIP(" ====>> Response OK (200) ====>> " + remoto);

			if (audioPT != null)
				addSIP("                   Transmitting AUDIO: Payload Type " + audioPT + " by port " + paLocal);

			if (videoPT != null)
				addSIP("                   Transmitting VIDEO: Payload Type " + videoPT + " by port " + pvLocal);

			solicitaLlamada = false;
		}
	}

	/** Rechaza una llamada */	
	
	public void rechazar() {

		if (solicitaLlamada) {
			// The call is held in rejectingCall until the remote ACK, which deletes it.
			if (member != null) {
				member.declineInvite("", TIPO_SDP);
				addTimedSIP(" ====>> Response DECLINE (603) ====>> " + remoto);
			}

			if  (call != null) {
				rejectingCall = call;
				call = null;
			}

			respuestaRemota = 0;
			solicitaLlamada = false;
		}
	}

	/** Asignación de la traza SIP
	 * @param mensaje Traza SIP
	 */	
	
	public synchronized void setSIP(String mensaje) {

		sipDebug = mensaje;
	}

	/** Anexa a la traza SIP.java un mensaje con el formato hora:minuto:segundo
	 * @param mensaje Traza SIP
	 */		
	
	private synchronized void addTimedSIP(String mensaje) {

		long	t;
		String	time = "";

		t = System.currentTimeMillis();
		// The time is built from epoch seconds with no time zone applied, so it is UTC. For
		// example, 3725 seconds gives 5, then 62 minutes gives 2, then 1 hour, printed as
		// "01:02:05" with each field padded to two digits.
		t /= 1000;
		time 	= t%60 + time;
		if (t%60 < 10)
			time = "0" + time;
		t /= 60;
		time 	= (t%60) + ":" + time;
		if (t%60 < 10)
			time = "0" + time;
		t /= 60;
		time 	= (t%24) + ":" + time;
		if (t%24 < 10)
			time = "0" + time;

		sipDebug = sipDebug + time + " | " + client.getContactUri().uri() + mensaje + "\n";
	}

	/** Anexa a la traza SIP.java un mensaje nuevo
	 * @param mensaje Traza SIP
	 */		
	
	public synchronized void addSIP(String mensaje) {

		sipDebug = sipDebug + mensaje + "\n";
	}

	/** Recupera el contenido de la traza SIP.
	 * @return String con la traza SIP
	 */		
	
	public synchronized String getSIP() {

		return sipDebug;
	}

	/** Finaliza el Agente eliminando todas las conversaciones asociadas y listeners */
	
	public void salir() {

		// A ringing incoming call is declined before any active call is hung up.
		if (solicitaLlamada) member.declineInvite("", TIPO_SDP);
		if (call != null) colgar();

		client.removeCallListener(client.getCallListener());

		try {
			finalize();
		} catch (Throwable t) {}
	}
}
