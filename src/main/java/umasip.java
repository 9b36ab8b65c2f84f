/*
 * Runs the application. main checks that the JMF classes load, builds Preferencias and Agente,
 * then runs a state machine with the four states ESPERA, SONANDO, LLAMANDO and LLAMADA, polling
 * every 400 ms until interfaz.fin is set. Each pass reads request flags on interfaz, agente and
 * the current Llamada, signals the SIP side through agente, and creates or tears down the Llamada
 * window. TX and then the RX retry loop run once a call is accepted locally or answered with 200.
 * On exit the active call, the agent, the preferences and the interface are closed and the process
 * ends.
 */
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class umasip {
	/************************************************************************************
	* Constants                                                              	    *
	************************************************************************************/
	static public final int VERSION = 100;
	/**
	 * Any value of estado other than these four sends the loop to the branch that resets
	 * everything.
	 */
	static public final int ESPERA = 0;
	static public final int SONANDO = 1;
	static public final int LLAMANDO = 2;
	static public final int LLAMADA = 3;
	/************************************************************************************
	* Other Members                                                              	    *
	************************************************************************************/
	static int estado = ESPERA;
	/**
	 * When false, no Preferencias is built and incoming calls are rejected.
	 */
	static boolean hayJMF = false;
	/**
	 * Built during class initialization, before main runs, so idioma can be taken from it.
	 */
	static Interfaz interfaz = new Interfaz("umasip");
	static Idioma idioma = interfaz.idioma;
	static Preferencias preferencias;
	static Agente agente;
	static Llamada llamada;
	/************************************************************************************
	*   umasip                  			                                            *
	************************************************************************************/
	public static void main(String[] args) {
		int respuesta = 1;
		// try to put the system look-and-feel
		try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());} 
		catch (Exception e) {
			e.printStackTrace();
		}
		interfaz.setVisible(true);
		// Looking for JMF
		try {
			// Only ClassNotFoundException selects the branch without JMF; the three lookups just
			// test that the classes are present.
			Class.forName("javax.media.Processor");
			Class.forName("javax.media.Codec");
			Class.forName("javax.media.rtp.RTPManager");
			preferencias = new Preferencias(idioma);
			// The agent takes the user, IP and payload types from the preferences.
			agente = new Agente(preferencias.usuario, preferencias.ip);
			agente.audioPT = preferencias.audioPT();
			agente.videoPT = preferencias.videoPT();
			interfaz.setSIP(new StringBuffer()
				.append("SIP Protocol Information:\nTIME | Local User ==MESSAGE (Request/Response)== Remote User\n")
				.append(agente.getSIP()).toString());
			// Gives the agent back the interface's text, so its log starts with the header.
			agente.setSIP(interfaz.getSIP());
			hayJMF = true;
		} catch (ClassNotFoundException e) {
			agente = new Agente();
			interfaz.setSIP(new StringBuffer()
				.append("JMF not found. You can look for it at:\nhttp://java.sun.com/products/java-media/jmf\n\numasip won't work properly!\n")
				.append(agente.getSIP()).toString());
			agente.setSIP(interfaz.getSIP());
			interfaz.noHayJMF();
			hayJMF = false;
		}
		do {
			///////////////////////////////////////////////////////////////////
			// State ESPERA (Waiting)
			if (estado==ESPERA){
				// A hang-up of the other side that came with no call going on (a CANCEL while
				// ringing) leaves nothing to close; cleared, it no longer turns new calls away
				if (agente.solicitaColgar) agente.colgar();
				// If JMF is installed
				if (hayJMF) {
					// The user makes a modification which demands SIP stack restart
					if (preferencias.solicitaCambio) {
						// The restart keeps the old log text, closes the old agent and builds a
						// new one from the current preferences, then clears the request.
						interfaz.setSIP(agente.getSIP());
						agente.salir();	// Close and re-inicialize everything
						agente = new Agente(preferencias.usuario, preferencias.ip);
						agente.audioPT = preferencias.audioPT();
						agente.videoPT = preferencias.videoPT();
						agente.setSIP(interfaz.getSIP()+agente.getSIP());
						preferencias.solicitaCambio = false;
					}
				}
				// Call is demanded
				if (interfaz.solicitaLlamada) {
					// Send the INVITE request to the stack SIP
					agente.llamar(interfaz.uriRemoto);
					// Create an image
					llamada = new Llamada(interfaz.uriRemoto, idioma.texto(12));
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("calling.jpg").toString());
					// LLAMANDO then waits for the remote answer code in agente.respuestaRemota.
					estado = LLAMANDO;
				} else if (agente.solicitaLlamada) {
					if (hayJMF) {
						estado = SONANDO;
					} else {
						// If JMF is not installed, is rejected automatically
						agente.rechazar();
					}
				} else if (interfaz.solicitaPref) {
					preferencias.setVisible(true);
					interfaz.solicitaPref = false;
				}
			///////////////////////////////////////////////////////////////////
			// State SONANDO (Ringing)
			} else if (estado==SONANDO) {
				// If the user accepts
				respuesta = interfaz.llamada(agente.remoto);
				// YES from the dialog accepts the call; any other reply rejects it.
				if (respuesta==JOptionPane.YES_OPTION) {
					agente.aceptar();
					// Create an image
					llamada = new Llamada(agente.remoto, idioma.texto(12));
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("calling.jpg").toString());
					// TX and RX
					interfaz.setSIP(agente.getSIP());
					interfaz.refresh();
					llamada.TX(agente.ipLocal, agente.ipRemoto, preferencias.audio,
						agente.paLocal, preferencias.video, agente.pvLocal);
					interfaz.setSIP(agente.getSIP()+"Initiated Transmission");
					interfaz.refresh();
					// Each failed RX has already waited up to 4 s; the loop stops on any of the
					// three hang-up flags, since RX also returns false on a hang-up.
					while (!llamada.solicitaColgar && !interfaz.solicitaColgar &&
						!agente.solicitaColgar && !llamada.RX(agente.ipLocal, agente.ipRemoto,
						agente.paRemoto, agente.pvRemoto)) {
						interfaz.setSIP(agente.getSIP()+"Failed initializing the sessions."+
							"\nRetrying...");
						interfaz.refresh();
					}
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("call.jpg").toString());
					// Even after a hang-up during setup the state becomes LLAMADA, whose next pass
					// sees the flag and tears the call down.
					estado = LLAMADA;
				} else {
					// The user reject the call
					agente.rechazar();
					estado = ESPERA;
				}
			///////////////////////////////////////////////////////////////////
			// State LLAMANDO (Calling)
			} else if (estado==LLAMANDO) {
				// A local hang-up while calling cancels through the agent and closes the window.
				if (interfaz.solicitaColgar || llamada.solicitaColgar) {
					interfaz.rechazar();
					agente.colgar();				
					llamada.salir();
					llamada = null;
					estado = ESPERA;
				} else {
					// SIP 200 means the call was answered; codes above 200 count as a refusal, and
					// lower ones (none yet or provisional) keep waiting.
					if (agente.respuestaRemota==200) {
						interfaz.aceptar();
						interfaz.setSIP(agente.getSIP());
						interfaz.refresh();
						llamada.TX(agente.ipLocal, agente.ipRemoto, preferencias.audio,
							agente.paLocal, preferencias.video, agente.pvLocal);
						interfaz.setSIP(agente.getSIP()+"Initiated Transmission");
						interfaz.refresh();
						while (!llamada.solicitaColgar && !interfaz.solicitaColgar &&
							!agente.solicitaColgar && !llamada.RX(agente.ipLocal, agente.ipRemoto,
							agente.paRemoto, agente.pvRemoto)) {
							interfaz.setSIP(agente.getSIP()+"Failed initializing the sessions."+
								"\nRetrying...");
							interfaz.refresh();
						}
						llamada.setImagen(new StringBuffer().append("img")
							.append(File.separator).append("call.jpg").toString());
						estado = LLAMADA;
					} else if (agente.respuestaRemota>200) {
						// The busy image shows for the half second that salir pauses before
						// closing the window.
						llamada.setImagen(new StringBuffer().append("img")
							.append(File.separator).append("busy.jpg").toString());
						interfaz.rechazar();
						agente.colgar();				
						llamada.salir();
						llamada = null;
						estado = ESPERA;
					}
				}
			///////////////////////////////////////////////////////////////////
			// State LLAMADA (Call)
			} else if (estado==LLAMADA) {
				// Local and remote hang-ups take the same teardown; only the flag that starts it
				// differs.
				if (interfaz.solicitaColgar || llamada.solicitaColgar) {
					interfaz.colgar();
					agente.colgar();
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("hanging.jpg").toString());
					llamada.salir();
					llamada = null;
					estado = ESPERA;
				} else if (agente.solicitaColgar) {
					interfaz.colgar();
					agente.colgar();
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("hanging.jpg").toString());
					llamada.salir();
					llamada = null;
					estado = ESPERA;
				}
			} else {
				// Any state undefined
				if (interfaz.solicitaLlamada) interfaz.solicitaLlamada = false;
				if (agente.solicitaLlamada) agente.rechazar();
				// Image in hand up
				if (llamada!=null) {
					llamada.setImagen(new StringBuffer().append("img")
						.append(File.separator).append("hanging.jpg").toString());
					agente.colgar();
					llamada.salir();
				}
				// Everything is closed and reinicialized
				agente.salir();
				if (hayJMF) {
					preferencias.salir();
					preferencias = new Preferencias(idioma);
					agente = new Agente(preferencias.usuario, preferencias.ip);
					agente.audioPT = preferencias.audioPT();
					agente.videoPT = preferencias.videoPT();
				} else {
					agente = new Agente();
					interfaz.noHayJMF();
				}
				estado = ESPERA;
			}
			// The user wants to see the packets sended
			if (interfaz.solicitaTX) {
				preferencias.infoTX();
				interfaz.solicitaTX = false;
			}
			// Refresh the info SIP
			interfaz.setSIP(agente.getSIP());
			interfaz.refresh();
			// Refresh the call image
			if (llamada!=null) llamada.repaint();
			// Pause before the next iteration
			try {Thread.sleep(400);} catch (Exception e) {e.printStackTrace();}
		} while (!interfaz.fin);
		// End
		interfaz.setVisible(false);
		if (llamada!=null) {
			llamada.setImagen(new StringBuffer()
				.append("img").append(File.separator).append("hanging.jpg").toString());
			agente.colgar();
			llamada.salir();
		}
		agente.salir();
		if (hayJMF) preferencias.salir();
		interfaz.salir();
		System.exit(0);
	}
}
