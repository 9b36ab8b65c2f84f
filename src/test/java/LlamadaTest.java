import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.media.Controller;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The media of a call: each side sends its RTP and receives the other's. */
public class LlamadaTest {

	@BeforeAll
	static void dispositivos() throws Exception {
		DispositivosDePrueba.registrar();
	}

	@Test
	void colgarAntesDeRealizar() throws Exception {
		Preferencias preferencias = new Preferencias(new Idioma());
		Llamada llamada = new Llamada("127.0.0.2", "Colgar");
		// hung up while the processors are still being realized: none is started
		llamada.solicitaColgar = true;
		// With solicitaColgar already set, TX must return leaving both processors below Started.
		llamada.TX("127.0.0.1", "127.0.0.2", preferencias.audio, 23322, preferencias.video, 23326);
		assertTrue(preferencias.audio.getState() < Controller.Started && preferencias.video.getState() < Controller.Started);
		llamada.salir();
		preferencias.salir();
	}

	@Test
	void ambosLadosEnvianYReciben() throws Exception {
		// Every address the host's name resolves to.
		List<InetAddress> locales = Arrays.asList(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
		// The test is skipped, not failed, unless the host's name resolves to both loopback
		// addresses used below.
		assumeTrue(locales.contains(InetAddress.getByName("127.0.0.1")) && locales.contains(InetAddress.getByName("127.0.0.2")),
			"JMF sends RTP only from the addresses of the host's name (README: two copies on one machine)");
		Preferencias llamante = new Preferencias(new Idioma());
		Preferencias llamado = new Preferencias(new Idioma());
		Llamada a = new Llamada("127.0.0.2", "Colgar");
		Llamada b = new Llamada("127.0.0.1", "Colgar");

		// the ports as Agente sets them: the caller's from its INVITE, the callee's ten above
		b.TX("127.0.0.2", "127.0.0.1", llamado.audio, 23332, llamado.video, 23336);
		a.TX("127.0.0.1", "127.0.0.2", llamante.audio, 23322, llamante.video, 23326);
		boolean[] recibe = new boolean[2];
		// b receives on its own thread while a receives on this one; each listens on the ports the
		// other sends to.
		Thread llamadoRecibe = new Thread(() -> recibe[1] = b.RX("127.0.0.2", "127.0.0.1", 23322, 23326));
		llamadoRecibe.start();
		recibe[0] = a.RX("127.0.0.1", "127.0.0.2", 23332, 23336);
		llamadoRecibe.join();
		assertTrue(recibe[0] && recibe[1]);

		// the other side's video shows above the button
		for (int i = 0; i < 50 && (a.getComponentCount() < 2 || b.getComponentCount() < 2); i++) Thread.sleep(100);
		assertTrue(a.getComponentCount() == 2 && b.getComponentCount() == 2);
		// and the window keeps its size from one repaint to the next
		a.repaint();
		// The height is read once the first repaint has settled, then compared after five more.
		Thread.sleep(500);
		int alto = a.getHeight();
		for (int i = 0; i < 5; i++) {
			a.repaint();
			Thread.sleep(100);
		}
		assertTrue(a.getHeight() == alto, alto + " then " + a.getHeight());
		a.salir();
		b.salir();
		// the call's end stops the capture, which the next call starts again
		assertTrue(llamante.audio.getState() < Controller.Started && llamado.video.getState() < Controller.Started);
		llamante.salir();
		llamado.salir();
	}
}
