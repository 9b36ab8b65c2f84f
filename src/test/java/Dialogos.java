/*
 * Drives the program's modal dialogs from a test thread. abrir runs the opening action on a thread
 * of its own, because a modal dialog blocks whoever shows it, and meanwhile polls the visible
 * windows until a JDialog appears. It then records the dialog's title and all its label and text
 * contents, answers its JOptionPane on the Swing event thread, and waits for the action to return.
 * textos and buscar walk the component tree recursively to collect that text and find that pane.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Modal dialogs of the program, as the tests open, read and answer them. */
class Dialogos {

	/** Runs accion, which opens a modal dialog; returns its title and texts after respuesta answers it */
	static String abrir(Runnable accion, Consumer<JOptionPane> respuesta) throws Exception {
		Thread hilo = new Thread(accion);
		hilo.start();
		// Up to 100 polls of 100 ms each, so a dialog has about ten seconds to show before the
		// AssertionError.
		for (int i = 0; i < 100; i++) {
			for (Window ventana : Window.getWindows()) {
				if (ventana instanceof JDialog && ventana.isShowing()) {
					JDialog dialogo = (JDialog) ventana;
					// The texts are read before answering, while the dialog still shows them.
					String texto = dialogo.getTitle() + "\n" + textos(dialogo.getContentPane());
					JOptionPane panel = (JOptionPane) buscar(dialogo.getContentPane(), JOptionPane.class);
					// Setting a value on the pane closes its dialog and unblocks the action's
					// thread; answering on the event thread keeps all Swing access there.
					SwingUtilities.invokeAndWait(() -> respuesta.accept(panel));
					// Waits at most five seconds for the action to finish, so any result it stores
					// is set before the caller reads it.
					hilo.join(5000);
					return texto;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened");
	}

	/** Opens the dialog and closes it */
	static String abrir(Runnable accion) throws Exception {
		return abrir(accion, panel -> panel.setValue(JOptionPane.CLOSED_OPTION));
	}

	/** Answers an input dialog with texto and OK */
	static Consumer<JOptionPane> escribir(String texto) {
		return panel -> {
			panel.setInputValue(texto);
			panel.setValue(JOptionPane.OK_OPTION);
		};
	}

	static void pulsar(MenuItem item) {
		// Calls the item's first listener directly, with no AWT event queued; an item with no
		// listener throws ArrayIndexOutOfBoundsException.
		item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
	}

	static String textos(Container contenedor) {
		StringBuilder texto = new StringBuilder();
		for (Component c : contenedor.getComponents()) {
			if (c instanceof JLabel) texto.append(((JLabel) c).getText()).append('\n');
			if (c instanceof JTextComponent) texto.append(((JTextComponent) c).getText()).append('\n');
			if (c instanceof Container) texto.append(textos((Container) c));
		}
		return texto.toString();
	}

	static Component buscar(Container contenedor, Class<?> clase) {
		for (Component c : contenedor.getComponents()) {
			if (clase.isInstance(c)) return c;
			if (c instanceof Container && buscar((Container) c, clase) != null) return buscar((Container) c, clase);
		}
		return null;
	}
}
