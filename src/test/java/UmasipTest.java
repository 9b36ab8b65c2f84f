import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** The program's main loop, driven by a SIP peer at 127.0.0.3:5070. */
public class UmasipTest {

	@Test
	void vuelveAEsperarTrasUnCancelYUnBye() throws Exception {
		// A daemon thread, so the main loop left running does not keep the JVM alive after the
		// tests.
		Thread programa = new Thread(() -> umasip.main(new String[0]));
		programa.setDaemon(true);
		programa.start();
		// Waits up to ten seconds for the program to find JMF.
		for (int i = 0; i < 100 && !umasip.hayJMF; i++) Thread.sleep(100);
		assertTrue(umasip.hayJMF);
		((CheckboxMenuItem) umasip.interfaz.getMenuBar().getMenu(1).getItem(2)).setState(true);
		ParSip par = new ParSip("127.0.0.3", 5070, new InetSocketAddress(umasip.agente.ipLocal, 5060));

		// a call cancelled before the loop sees it ringing
		par.enviar(par.peticion("INVITE", "cancelada", ParSip.SDP));
		par.enviar(par.peticion("CANCEL", "cancelada", ""));
		// 487 is the answer to the cancelled INVITE.
		par.recibir("SIP/2.0 487");
		// Leaves the loop a second to go back to waiting before the next INVITE.
		Thread.sleep(1000);

		// the next one is answered by Autorresponder, and the other side's BYE ends it
		par.enviar(par.peticion("INVITE", "siguiente", ParSip.SDP));
		String respuesta;
		// Provisional 1xx responses are skipped until the final one arrives.
		do respuesta = par.recibir("SIP/2.0 "); while (respuesta.startsWith("SIP/2.0 1"));
		assertTrue(respuesta.startsWith("SIP/2.0 200 OK") && respuesta.contains("siguiente"), respuesta);
		par.enviar(par.peticion("ACK", "siguiente", ""));
		for (int i = 0; i < 50 && umasip.llamada == null; i++) Thread.sleep(100);
		assertTrue(umasip.llamada != null);
		par.enviar(par.peticion("BYE", "siguiente", ""));
		par.recibir("SIP/2.0 200 OK");
		// Waits up to ten seconds for the BYE to end the call.
		for (int i = 0; i < 100 && umasip.llamada != null; i++) Thread.sleep(100);
		assertTrue(umasip.estado == umasip.ESPERA && umasip.llamada == null);
		par.cerrar();
	}
}
