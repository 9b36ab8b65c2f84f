/*
 * Drives an Agente against a scripted UDP peer, ParSip, and checks the SIP exchanged both ways. It
 * covers outgoing calls that are answered, declined or cancelled while ringing, and incoming calls
 * that are accepted, declined, cancelled or ended by the peer. It also covers a second call while
 * one is up, MESSAGE and stray BYE or CANCEL requests, and leaving with a call up. Each test gets
 * a fresh Agente and peer from iniciar, and terminar shuts both down. Checks on the agent's fields
 * and log go through esperar, because they change on the receiving thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The SIP side of the calls, with Agente at 127.0.0.1 and a UDP peer at 127.0.0.3:5070. */
public class AgenteTest {
	Agente agente;
	ParSip par;

	@BeforeEach
	void iniciar() throws Exception {
		agente = new Agente("ana", "127.0.0.1");
		// These payload types are the ones expected in the offer's m-lines: RTP/AVP 0 for audio
		// and 26 for video.
		agente.audioPT = "0";
		agente.videoPT = "26";
		par = new ParSip("127.0.0.3", 5070, new InetSocketAddress("127.0.0.1", 5060));
	}

	@AfterEach
	void terminar() {
		agente.salir();
		par.cerrar();
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, then asserts once more so that a late
	 * change still passes.
	 */
	static void esperar(BooleanSupplier condicion) throws Exception {
		for (int i = 0; i < 50 && !condicion.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condicion.getAsBoolean());
	}

	@Test
	void llamadaAceptadaYColgada() throws Exception {
		agente.llamar("bob@127.0.0.3:5070");
		String invite = par.recibir("INVITE sip:bob@127.0.0.3:5070 ");
		assertTrue(invite.contains("m=audio 23322 RTP/AVP 0\r\nm=video 23326 RTP/AVP 26\r\n"), invite);
		par.enviar(par.respuesta(invite, "100 Trying", ""));
		par.enviar(par.respuesta(invite, "180 Ringing", ""));
		par.enviar(par.respuesta(invite, "200 OK", ParSip.SDP));
		String ack = par.recibir("ACK sip:bob@127.0.0.3:5070 ");
		// sendAck copies the 200's CSeq number and To header, so the ACK carries CSeq 1 and the
		// tag the peer's 200 gave.
		assertTrue(ack.contains("CSeq: 1 ACK") && ParSip.cabecera(ack, "To").endsWith(";tag=b0b"), ack);
		esperar(() -> agente.respuestaRemota == 200);
		assertEquals("127.0.0.3", agente.ipRemoto);
		assertEquals(40000, agente.paRemoto);
		assertEquals(40004, agente.pvRemoto);
		assertTrue(agente.getSIP().contains("Receiving AUDIO: Payload Type 0 by port 40000"), agente.getSIP());
		assertTrue(agente.getSIP().contains("Receiving VIDEO: Payload Type 26 by port 40004"), agente.getSIP());

		agente.colgar();
		String bye = par.recibir("BYE sip:bob@127.0.0.3:5070 ");
		assertEquals(ParSip.cabecera(invite, "Call-ID"), ParSip.cabecera(bye, "Call-ID"));
		// The member's CSeq counter goes from 1 for the INVITE to 2 here; the ACK is built
		// separately and is not counted.
		assertTrue(bye.contains("CSeq: 2 BYE"), bye);
		par.enviar(par.respuesta(bye, "200 OK", ""));
		esperar(() -> agente.getSIP().endsWith("Response OK (200) <<==== <sip:bob@127.0.0.3:5070>;tag=b0b\n\n"));
	}

	@Test
	void llamadaRechazada() throws Exception {
		agente.llamar("bob@127.0.0.3:5070");
		String invite = par.recibir("INVITE");
		par.enviar(par.respuesta(invite, "603 Decline", ""));
		String ack = par.recibir("ACK");
		// For a non-2xx response the ACK reuses the response's Via, which copies the INVITE's.
		assertEquals(ParSip.cabecera(invite, "Via"), ParSip.cabecera(ack, "Via"));
		esperar(() -> agente.respuestaRemota == 603);
		assertTrue(agente.getSIP().contains("Response DECLINE (603)"), agente.getSIP());
		// the main loop then hangs up: nothing more goes out
		agente.colgar();
		assertTrue(par.callado());
	}

	@Test
	void direccionNoValida() throws Exception {
		// SipUri would read this as host name "no valid", which holds a space and so is not valid;
		// a 485 is expected and nothing sent.
		agente.llamar("no valid");
		assertEquals(485, agente.respuestaRemota);
		assertTrue(par.callado());
	}

	@Test
	void colgarMientrasSuena() throws Exception {
		agente.llamar("bob@127.0.0.3:5070");
		String invite = par.recibir("INVITE");
		par.enviar(par.respuesta(invite, "180 Ringing", ""));
		esperar(() -> agente.getSIP().contains("RINGING (180)"));
		agente.colgar();
		String cancel = par.recibir("CANCEL sip:bob@127.0.0.3:5070 ");
		// requestCancel reuses the INVITE's CSeq number and Via.
		assertTrue(cancel.contains("CSeq: 1 CANCEL"), cancel);
		assertEquals(ParSip.cabecera(invite, "Via"), ParSip.cabecera(cancel, "Via"));
		par.enviar(par.respuesta(cancel, "200 OK", ""));
		par.enviar(par.respuesta(invite, "487 Request Terminated", ""));
		// The 487 is final, so SipClient ACKs it with the INVITE's CSeq number.
		assertTrue(par.recibir("ACK").contains("CSeq: 1 ACK"));
		esperar(() -> agente.getSIP().contains("Response OK (200)"));
	}

	@Test
	void llamadaEntranteAceptadaYColgadaPorElOtro() throws Exception {
		par.enviar(par.peticion("INVITE", "entrante1", ParSip.SDP));
		// SipClient sends the 100 and 180 itself for a new INVITE, before the listeners hear of
		// it.
		assertNotNull(par.recibir("SIP/2.0 100 Trying"));
		String ringing = par.recibir("SIP/2.0 180 Ringing");
		esperar(() -> agente.solicitaLlamada);
		assertEquals("sip:bob@127.0.0.3:5070", agente.remoto);
		agente.aceptar();
		String ok = par.recibir("SIP/2.0 200 OK");
		assertTrue(ok.contains("CSeq: 1 INVITE") && ok.contains("m=audio 40010 RTP/AVP 0\r\nm=video 40014 RTP/AVP 26\r\n"), ok);
		// The 180 and the 200 both carry the member's local tag, so their To headers match.
		assertEquals(ParSip.cabecera(ringing, "To"), ParSip.cabecera(ok, "To"));
		par.enviar(par.peticion("ACK", "entrante1", ""));
		esperar(() -> agente.getSIP().contains("Request ACK <<==== sip:bob@127.0.0.3:5070"));

		par.enviar(par.peticion("BYE", "entrante1", ""));
		assertTrue(par.recibir("SIP/2.0 200 OK").contains("CSeq: 2 BYE"));
		esperar(() -> agente.solicitaColgar);
		agente.colgar();
		assertTrue(par.callado());
	}

	@Test
	void llamadaEntranteRechazada() throws Exception {
		par.enviar(par.peticion("INVITE", "entrante2", ParSip.SDP));
		esperar(() -> agente.solicitaLlamada);
		agente.rechazar();
		String decline = par.recibir("SIP/2.0 603 Decline");
		par.enviar(par.peticion("ACK", "entrante2", ""));
		esperar(() -> agente.getSIP().contains("Request ACK <<==== \"Bob\""));
		assertFalse(agente.solicitaLlamada);
		assertTrue(decline.contains("CSeq: 1 INVITE"));
	}

	@Test
	void cancelRecibido() throws Exception {
		par.enviar(par.peticion("INVITE", "entrante3", ParSip.SDP));
		esperar(() -> agente.solicitaLlamada);
		par.enviar(par.peticion("CANCEL", "entrante3", ""));
		assertTrue(par.recibir("SIP/2.0 200 OK").contains("CSeq: 1 CANCEL"));
		// The 200 to the CANCEL is expected before the 487 to the INVITE that is still offered.
		assertTrue(par.recibir("SIP/2.0 487").contains("CSeq: 1 INVITE"));
		esperar(() -> agente.solicitaColgar && !agente.solicitaLlamada);
	}

	@Test
	void segundaLlamadaRechazada() throws Exception {
		par.enviar(par.peticion("INVITE", "primera", ParSip.SDP));
		esperar(() -> agente.solicitaLlamada);
		agente.aceptar();
		par.recibir("SIP/2.0 200 OK");
		// A different Call-ID makes a new call, which SipClient answers with 100 and 180 before
		// the expected 603.
		par.enviar(par.peticion("INVITE", "segunda", ParSip.SDP));
		String decline = par.recibir("SIP/2.0 603 Decline");
		assertEquals("segunda", ParSip.cabecera(decline, "Call-ID"));
		// a new INVITE of the first call is turned down too, and that call goes on
		par.enviar(par.peticion("INVITE", "primera", ParSip.SDP));
		// The member stays ANSWERED, since requestArrived only moves lower statuses to OFFERED;
		// the later ACK makes it CONNECTED.
		assertEquals("primera", ParSip.cabecera(par.recibir("SIP/2.0 603 Decline"), "Call-ID"));
		par.enviar(par.peticion("ACK", "primera", ""));
		esperar(() -> agente.getSIP().contains("Request ACK <<==== sip:bob@127.0.0.3:5070"));
		// the first call goes on: the hang-up is a BYE of the first call
		agente.colgar();
		assertEquals("primera", ParSip.cabecera(par.recibir("BYE"), "Call-ID"));
	}

	@Test
	void mensajeYPeticionesFueraDeLlamada() throws Exception {
		par.enviar(par.peticion("MESSAGE", "mensaje", "hola, ana"));
		// SipClient answers a MESSAGE with 200 whatever its Call-ID.
		assertTrue(par.recibir("SIP/2.0 200 OK").contains("CSeq: 1 MESSAGE"));
		esperar(() -> agente.getSIP().contains("Message received is: [hola, ana]"));
		// a BYE or a CANCEL of no call gets 481
		par.enviar(par.peticion("BYE", "ninguna", ""));
		// No call has this Call-ID, so SipClient itself answers 481.
		assertTrue(par.recibir("SIP/2.0 481").contains("CSeq: 2 BYE"));
		par.enviar(par.peticion("CANCEL", "ninguna", ""));
		assertTrue(par.recibir("SIP/2.0 481").contains("CANCEL"));
		esperar(() -> agente.getSIP().contains("Unexpected Request CANCEL"));
	}

	@Test
	void salirCuelgaLaLlamada() throws Exception {
		par.enviar(par.peticion("INVITE", "salir", ParSip.SDP));
		esperar(() -> agente.solicitaLlamada);
		agente.aceptar();
		par.recibir("SIP/2.0 200 OK");
		agente.salir();
		assertEquals("salir", ParSip.cabecera(par.recibir("BYE"), "Call-ID"));
		// Replaced so that terminar calls salir on an Agente that has not already left.
		agente = new Agente("ana", "127.0.0.1");
	}
}
