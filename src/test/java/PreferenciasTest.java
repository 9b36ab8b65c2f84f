/*
 * Drives the Preferencias window with the devices from DispositivosDePrueba, registered once per
 * class. Before each test the window's top-level Choice, TextField and Button components are
 * gathered in layout order, and tests then address them by index. Lists 0 to 3 are audio device,
 * audio format, video device and video format; fields 0 and 1 are user and address; buttons 2 and
 * 3 are Aceptar and Cancelar. salir closes the window after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The preferences window and the transmission report, with the test devices. */
public class PreferenciasTest {
	Preferencias preferencias;
	/**
	 * These lists start empty for each test, since JUnit creates a new instance per test by
	 * default.
	 */
	List<Choice> listas = new ArrayList<>();
	List<TextField> campos = new ArrayList<>();
	List<Button> botones = new ArrayList<>();

	@BeforeAll
	static void dispositivos() throws Exception {
		DispositivosDePrueba.registrar();
	}

	@BeforeEach
	void abrir() {
		preferencias = new Preferencias(new Idioma());
		for (Component c : preferencias.getContentPane().getComponents()) {
			if (c instanceof Choice) listas.add((Choice) c);
			if (c instanceof TextField) campos.add((TextField) c);
			if (c instanceof Button) botones.add((Button) c);
		}
	}

	@AfterEach
	void cerrar() {
		preferencias.salir();
	}

	static String elementos(Choice lista) {
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < lista.getItemCount(); i++) texto.append(lista.getItem(i)).append('|');
		return texto.toString();
	}

	void pulsar(int boton) {
		// Calls the button's first listener directly with event id 0, with no event queued.
		botones.get(boton).getActionListeners()[0].actionPerformed(new ActionEvent(botones.get(boton), 0, ""));
	}

	@Test
	void aceptarYCancelar() throws Exception {
		assertEquals("Micrófono de prueba|Sin audio|", elementos(listas.get(0)));
		assertTrue(elementos(listas.get(1)).matches("dvi/rtp, 8000.0 Hz.*\\|ULAW/rtp, 8000.0 Hz.*\\|gsm/rtp, 8000.0 Hz.*"),
			elementos(listas.get(1)));
		assertEquals("Cámara de prueba|Sin vídeo|", elementos(listas.get(2)));
		assertTrue(elementos(listas.get(3)).startsWith("JPEG/RTP|"), elementos(listas.get(3)));
		// The first entries are the defaults: dvi gives payload type 5 and JPEG gives 26.
		assertEquals("5", preferencias.audioPT());
		assertEquals("26", preferencias.videoPT());

		// Aceptar keeps the user, the address and the format chosen, and asks for a new agent
		campos.get(0).setText("ana");
		campos.get(1).setText("127.0.0.2");
		// Once accepted, the fourth audio format gives payload type 0.
		listas.get(1).select(3);
		pulsar(2);
		assertTrue(preferencias.solicitaCambio);
		assertEquals("ana", preferencias.usuario);
		assertEquals("127.0.0.2", preferencias.ip);
		assertEquals("0", preferencias.audioPT());

		// Cancelar puts back what was accepted
		campos.get(0).setText("otro");
		listas.get(1).select(4);
		// Cancelar restores the fields and keeps the accepted format, discarding the index 4
		// selection.
		pulsar(3);
		assertEquals("ana", campos.get(0).getText());
		assertEquals("ana", preferencias.usuario);
		assertEquals("0", preferencias.audioPT());

		// no audio device: no audio payload type
		listas.get(0).select(1);
		// Choice.select fires no ItemEvent, so the listener is called by hand to apply the Sin
		// audio choice.
		listas.get(0).getItemListeners()[0].itemStateChanged(new ItemEvent(listas.get(0), 0, null, ItemEvent.SELECTED));
		pulsar(2);
		assertNull(preferencias.audioPT());
		assertEquals("26", preferencias.videoPT());

		// salir closes the processors, and its window-closed event opens none again
		preferencias.setVisible(true);
		preferencias.salir();
		// An empty task on the event thread runs only after the queued window-closed event, so the
		// check that follows sees that event's effect.
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(preferencias.video);
	}

	@Test
	void dispositivoQueFalla() throws Exception {
		// the microphone's data can no longer be read: Aceptar ends, with no audio format
		File tono = new File("target", "tono-prueba.wav");
		byte[] datos = Files.readAllBytes(tono.toPath());
		// 1000 zero bytes are not a WAV file, so reading the microphone fails.
		Files.write(tono.toPath(), new byte[1000]);
		try {
			// Runs Aceptar on another thread and fails the test after 20 seconds, so a hang cannot
			// stall the run.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> pulsar(2));
		} finally {
			// Restores the tone for the other tests that read it.
			Files.write(tono.toPath(), datos);
		}
		assertEquals("Ninguno|", elementos(listas.get(1)));
		assertNull(preferencias.audioPT());
	}

	@Test
	void informeDeTransmision() throws Exception {
		String informe = Dialogos.abrir(() -> preferencias.infoTX());
		assertTrue(informe.contains("Formato de audio: dvi/rtp\nFrecuencia de muestreo: 8000.0 Hz\n"
			+ "Bits por muestra: 4 bits\nTasa: 32000.0 bps\n"), informe);
		assertTrue(informe.contains("Formato de vídeo: jpeg/rtp\n"), informe);
	}
}
