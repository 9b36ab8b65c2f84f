/*
 * Exercises the main window through its AWT menu bar, with a fresh Interfaz built before each test
 * and closed by salir afterwards. Menu items are addressed by position as (menu, item), so
 * reordering a menu breaks these tests. Actions that open modal dialogs go through Dialogos.abrir,
 * which chooses the answer and returns the dialog text for assertions. State fields such as
 * solicitaLlamada, uriRemoto and fin are read directly after each action.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window: menus, dialogs, languages and help. */
public class InterfazTest {
	Interfaz interfaz;

	@BeforeEach
	void abrir() {
		interfaz = new Interfaz("umasip");
	}

	@AfterEach
	void cerrar() {
		interfaz.salir();
	}

	/**
	 * Menu 0 holds the call items, 1 the settings, 2 the languages and 3 the help.
	 */
	MenuItem item(int menu, int i) {
		return interfaz.getMenuBar().getMenu(menu).getItem(i);
	}

	/**
	 * Joins the top-level menu labels, each followed by '|', so the whole bar is compared against
	 * one string.
	 */
	String etiquetas() {
		StringBuilder texto = new StringBuilder();
		MenuBar barra = interfaz.getMenuBar();
		for (int i = 0; i < barra.getMenuCount(); i++) texto.append(barra.getMenu(i).getLabel()).append('|');
		return texto.toString();
	}

	@Test
	void arranque() {
		assertEquals("Llamada|Configuración|Idioma|Ayuda|", etiquetas());
		Agente agente = new Agente("anonymous", "127.0.0.1");
		interfaz.setSIP(agente.getSIP());
		interfaz.refresh();
		JTextArea traza = (JTextArea) Dialogos.buscar(interfaz.getContentPane(), JTextArea.class);
		assertTrue(traza.getText().contains("Client Sip ready with user: anonymous@127.0.0.1"), traza.getText());
		agente.salir();
	}

	@Test
	void verSIP() throws Exception {
		CheckboxMenuItem ver = (CheckboxMenuItem) item(1, 0);
		JScrollPane traza = (JScrollPane) Dialogos.buscar(interfaz.getContentPane(), JScrollPane.class);
		assertFalse(ver.getState());
		ver.setState(true);
		// the window's paint draws the trace itself
		BufferedImage imagen = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB);
		Point[] abajo = new Point[1];
		// On the event thread, the first paint applies the checkbox state, validate lays out the
		// newly shown trace, and the second paint draws it in place. abajo receives a point 5 px
		// inside the viewport's lower-left corner, in window coordinates.
		SwingUtilities.invokeAndWait(() -> {
			interfaz.setSize(400, 300);
			interfaz.paint(imagen.getGraphics());
			interfaz.validate();
			interfaz.paint(imagen.getGraphics());
			abajo[0] = SwingUtilities.convertPoint(traza.getViewport(), 5, traza.getViewport().getHeight() - 5, interfaz);
		});
		assertTrue(traza.isVisible());
		// The pixel at that point must be the trace's background, which shows the trace was
		// painted there.
		assertEquals(traza.getViewport().getView().getBackground().getRGB(), imagen.getRGB(abajo[0].x, abajo[0].y));
		ver.setState(false);
		// Once the checkbox is off, a paint alone hides the trace again.
		interfaz.paint(interfaz.getGraphics());
		assertFalse(traza.isVisible());
	}

	@Test
	void direccionALaQueLlamar() throws Exception {
		// Closing the dialog and answering with an empty address both leave no call requested.
		Dialogos.abrir(() -> Dialogos.pulsar(item(0, 0)));
		assertFalse(interfaz.solicitaLlamada);
		Dialogos.abrir(() -> Dialogos.pulsar(item(0, 0)), Dialogos.escribir(""));
		assertFalse(interfaz.solicitaLlamada);
		// Surrounding spaces are trimmed from the typed address, as the uriRemoto check shows.
		String dialogo = Dialogos.abrir(() -> Dialogos.pulsar(item(0, 0)), Dialogos.escribir(" bob@127.0.0.2 "));
		assertTrue(dialogo.contains("Dirección SIP a la que llamar"), dialogo);
		assertTrue(interfaz.solicitaLlamada);
		assertEquals("bob@127.0.0.2", interfaz.uriRemoto);
		interfaz.refresh();
		// While a call is requested, the call item is disabled and the item after it is enabled.
		assertFalse(item(0, 0).isEnabled());
		assertTrue(item(0, 1).isEnabled());
		// refused: back to waiting
		interfaz.rechazar();
		interfaz.refresh();
		assertFalse(interfaz.solicitaLlamada);
		assertTrue(item(0, 0).isEnabled());
	}

	@Test
	void llamadaEntrante() throws Exception {
		int[] respuesta = new int[1];
		// Answering YES makes llamada return YES_OPTION; merely closing the prompt makes it return
		// something else.
		String dialogo = Dialogos.abrir(() -> respuesta[0] = interfaz.llamada("sip:bob@127.0.0.3"),
			panel -> panel.setValue(JOptionPane.YES_OPTION));
		assertTrue(dialogo.contains("Llamada entrante de sip:bob@127.0.0.3. ¿Desea contestar?"), dialogo);
		assertEquals(JOptionPane.YES_OPTION, respuesta[0]);
		Dialogos.abrir(() -> respuesta[0] = interfaz.llamada("sip:bob@127.0.0.3"));
		assertTrue(respuesta[0] != JOptionPane.YES_OPTION);
		// Autorresponder answers without asking
		((CheckboxMenuItem) item(1, 2)).setState(true);
		assertEquals(JOptionPane.YES_OPTION, interfaz.llamada("sip:bob@127.0.0.3"));
	}

	@Test
	void idiomas() throws Exception {
		Menu idiomas = interfaz.getMenuBar().getMenu(2);
		// There are exactly two languages. Pressing each one relabels the bar, with English giving
		// the English labels and the other giving the Spanish ones.
		assertEquals(2, idiomas.getItemCount());
		for (int i = 0; i < idiomas.getItemCount(); i++) {
			Dialogos.pulsar(idiomas.getItem(i));
			String nombre = idiomas.getItem(i).getLabel();
			assertEquals(nombre.equals("English") ? "Call|Settings|Language|Help|" : "Llamada|Configuración|Idioma|Ayuda|",
				etiquetas());
			for (int menu = 0; menu < 4; menu++) {
				for (int j = 0; j < interfaz.getMenuBar().getMenu(menu).getItemCount(); j++) {
					// No item in any of the four menus may keep the placeholder label '---' in any
					// language.
					assertFalse(item(menu, j).getLabel().equals("---"), nombre + " " + menu + "." + j);
				}
			}
		}
	}

	@Test
	void temasDeAyuda() throws Exception {
		Menu idiomas = interfaz.getMenuBar().getMenu(2);
		Menu temas = (Menu) item(3, 0);
		Set<String> vistos = new HashSet<>();
		for (int i = 0; i < idiomas.getItemCount(); i++) {
			Dialogos.pulsar(idiomas.getItem(i));
			// Twelve topics per language. Each dialog's title and first text come from idioma, and
			// its body must hold the ISO-8859-1 text of lang/<idioma.texto(912)>/<n>.txt, with n
			// counting from 1.
			for (int tema = 0; tema < 12; tema++) {
				int t = tema;
				String dialogo = Dialogos.abrir(() -> Dialogos.pulsar(temas.getItem(t)));
				File fichero = new File("lang/" + interfaz.idioma.texto(912) + "/" + (tema + 1) + ".txt");
				String ayuda = new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.ISO_8859_1);
				assertTrue(dialogo.startsWith(interfaz.idioma.texto(91) + "\n" + interfaz.idioma.texto(9111 + tema) + "\n"), dialogo);
				assertTrue(dialogo.contains(ayuda), fichero + ": " + dialogo);
				// vistos spans every language, so each topic's text must differ from all the
				// others, including its translations.
				assertTrue(vistos.add(ayuda), fichero.toString());
			}
		}
	}

	@Test
	void licenciaYAcercaDe() throws Exception {
		// Help item 2 shows the GPL version 2 text; item 3 shows the about box, which in Spanish
		// starts with the program name and version.
		String licencia = Dialogos.abrir(() -> Dialogos.pulsar(item(3, 2)));
		assertTrue(licencia.contains("GNU GENERAL PUBLIC LICENSE") && licencia.contains("Version 2, June 1991"));
		String acercaDe = Dialogos.abrir(() -> Dialogos.pulsar(item(3, 3)));
		assertTrue(acercaDe.startsWith("Acerca de\numasip, versión 1.00 "), acercaDe);
		assertFalse(acercaDe.contains("---"), acercaDe);
	}

	@Test
	void sinJMF() throws Exception {
		// Without JMF the program warns the user; refresh then disables the call item and settings
		// item 4, and incoming calls get NO_OPTION.
		String aviso = Dialogos.abrir(() -> interfaz.noHayJMF());
		assertTrue(aviso.startsWith("JMF no encontrado\nNo se ha encontrado Java Media Framework (JMF).\n"), aviso);
		interfaz.refresh();
		assertFalse(item(0, 0).isEnabled());
		assertFalse(item(1, 4).isEnabled());
		assertEquals(JOptionPane.NO_OPTION, interfaz.llamada("sip:bob@127.0.0.3"));
	}

	@Test
	void salir() {
		assertFalse(interfaz.fin);
		// Call menu item 3 sets fin.
		Dialogos.pulsar(item(0, 3));
		assertTrue(interfaz.fin);
	}
}
