/*
 * Plays the remote SIP party over UDP. It builds requests and responses as text, sends them to one
 * fixed destination and reads replies, skipping any whose start does not match. Responses copy
 * their headers from the request through cabecera, and a single CSeq counter is shared by every
 * request this object builds. Reads time out after five seconds, or after one second inside
 * callado.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The other side of the tests' SIP dialogs: a UDP socket that sends and reads SIP text. */
class ParSip {
	/**
	 * The offered body puts audio on port 40000 with payload 0 and video on 40004 with payload 26,
	 * at 127.0.0.3.
	 */
	static final String SDP = "v=0\r\no=par 1 1 IN IP4 127.0.0.3\r\ns=-\r\nc=IN IP4 127.0.0.3\r\nt=0 0\r\n"
		+ "m=audio 40000 RTP/AVP 0\r\nm=video 40004 RTP/AVP 26\r\n";
	private DatagramSocket socket;
	private InetSocketAddress destino;
	private int cseq = 0;

	ParSip(String ip, int puerto, InetSocketAddress destino) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(ip, puerto));
		socket.setSoTimeout(5000);
		this.destino = destino;
	}

	void enviar(String mensaje) throws Exception {
		byte[] datos = mensaje.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(datos, datos.length, destino));
	}

	/** The next message that starts with inicio; the others are skipped */
	String recibir(String inicio) throws Exception {
		while (true) {
			// 65535 bytes can hold any UDP datagram.
			DatagramPacket paquete = new DatagramPacket(new byte[65535], 65535);
			socket.receive(paquete);
			String mensaje = new String(paquete.getData(), 0, paquete.getLength(), StandardCharsets.UTF_8);
			// Messages that do not match are dropped for good, not queued.
			if (mensaje.startsWith(inicio)) return mensaje;
		}
	}

	/** True when nothing arrives for a second */
	boolean callado() throws Exception {
		// The five-second timeout is restored in finally, even if something else throws.
		socket.setSoTimeout(1000);
		try {
			recibir("");
			return false;
		} catch (SocketTimeoutException e) {
			return true;
		} finally {
			socket.setSoTimeout(5000);
		}
	}

	/** A request of this side in the call callId */
	String peticion(String metodo, String callId, String cuerpo) {
		// CANCEL and ACK reuse the last number while other requests take the next one, for example
		// INVITE 1, CANCEL 1, INVITE 2, ACK 2, BYE 3.
		String numero = metodo.equals("CANCEL") || metodo.equals("ACK") ? String.valueOf(cseq) : String.valueOf(++cseq);
		// The branch is callId followed by that number, so a CANCEL carries its INVITE's branch.
		return metodo + " sip:ana@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.3:5070;branch=z9hG4bK" + callId + numero
			+ "\r\nFrom: \"Bob\" <sip:bob@127.0.0.3:5070>;tag=b0b\r\nTo: <sip:ana@127.0.0.1>\r\nCall-ID: " + callId
			+ "\r\nCSeq: " + numero + " " + metodo + "\r\nContact: <sip:bob@127.0.0.3:5070>\r\n"
			+ (cuerpo.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
			+ "Content-Length: " + cuerpo.length() + "\r\n\r\n" + cuerpo;
	}

	/** A response of this side to a request received */
	String respuesta(String peticion, String estado, String cuerpo) {
		String to = cabecera(peticion, "To");
		// Adds this side's tag to To only when the request's To has none.
		return "SIP/2.0 " + estado + "\r\nVia: " + cabecera(peticion, "Via") + "\r\nFrom: " + cabecera(peticion, "From")
			+ "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=b0b") + "\r\nCall-ID: " + cabecera(peticion, "Call-ID")
			+ "\r\nCSeq: " + cabecera(peticion, "CSeq") + "\r\nContact: <sip:bob@127.0.0.3:5070>\r\n"
			+ "Content-Length: " + cuerpo.length() + "\r\n\r\n" + cuerpo;
	}

	static String cabecera(String mensaje, String nombre) {
		// In multiline mode the first line starting with the name and ': ' wins. Its value stops
		// at CR or LF, and an absent header gives null.
		Matcher m = Pattern.compile("(?m)^" + nombre + ": ([^\r\n]*)").matcher(mensaje);
		return m.find() ? m.group(1) : null;
	}

	void cerrar() {
		socket.close();
	}
}
