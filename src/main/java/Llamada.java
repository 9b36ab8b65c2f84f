/*
 * Shows an AWT window for one call and carries its media over RTP. The constructor sizes and shows
 * the frame around a background image. TX realizes the given audio and video processors and sends
 * each one through its own RTPManager. RX opens one receiving RTPManager per nonzero port and
 * waits for a first incoming stream. ReceiveStreamHandler wraps each stream in a Player, and
 * PlayerControllerHandler starts it and puts any visual component into the frame, which paint then
 * sizes itself around. The public solicitaColgar flag is raised by the button or the window
 * listener and polled by realizar, RX and the caller; salir tears everything down.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.Vector;

import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.swing.ImageIcon;

public class Llamada extends Frame {
	/************************************************************************************
	* Private Constants                                                                 *
	************************************************************************************/
	final String		TITULO		= "Call Frame";
	final String		BOTON		= "Hang";
	/**
	 * Fallback content size, used when there is neither a video component nor a loaded image.
	 */
	final Dimension		DIMENSION	= new Dimension(400, 400);	// Default sizes of the frame window
	/**
	 * Relative path, so the image is looked up under the process's working directory.
	 */
	final String		FONDO		= new StringBuffer()			// Default image in a call
		.append("img").append(File.separator).append("fondo.png").toString();
	/**
	 * paint adds this strip below the picture or video and lays the button across it.
	 */
	final int			ALTO_BOTON	= 20;		// Number of pixels of the height of the buttom
	/************************************************************************************
	* Private Members                                                                   *
	************************************************************************************/
	private int			ancho, alto;			// Width and Height of the frame
	/**
	 * Null when the MediaTracker reported a load error, so every use checks for null first.
	 */
	private Image		img;					// Image of the default image
	/**
	 * Before the frame is shown this may not hold the real border sizes, so init reads it again
	 * after setVisible.
	 */
	private Insets		insets = getInsets();	// Inserts of the frame
	private Button		boton = new Button(BOTON);
	/************************************************************************************
	* Public Members                                                                    *
	************************************************************************************/
	public boolean	solicitaColgar = false;	// The user requests the termination of the call
	/************************************************************************************
	* Private Members                                                                   *
	************************************************************************************/
	private Processor			processorAudio = null;	// Audio Processor
	/**
	 * Both are supplied by TX and become null when realizing or sending fails, so salir only stops
	 * the ones that succeeded.
	 */
	private Processor			processorVideo = null;	// Video Processor
	/**
	 * managerTX has one slot per started processor and managerRX one per nonzero port, with audio
	 * first in both.
	 */
	private RTPManager			managerTX[], managerRX[];
	/**
	 * realizar's listener notifies this on every controller event, so its 500 ms wait ends early.
	 */
	private Object				monitor = new Object();
	/**
	 * Guards dataReceived between the stream-listener thread and the wait in RX.
	 */
	private Object				dataSync = new Object();
	/**
	 * Milliseconds RX waits for the first incoming stream before it gives up.
	 */
	private long				espera = 4000;
	/**
	 * Set by realizar's listener when the processor reports it was closed; realizar clears it
	 * before each request.
	 */
	private boolean				fallo = false;
	private boolean				dataReceived = false;
	/**
	 * Set by addVideo; once non-null, paint sizes the frame to it instead of to the image.
	 */
	private Component			vc = null;		// Video Component
	/**
	 * Every Player created for an incoming stream, kept so that salir can close them.
	 */
	private Vector				players = new Vector();	// Players of the incoming streams
	/************************************************************************************
	* Constructors                                                                      *
	************************************************************************************/
	public Llamada() {
		// The image is loaded first so its size can give the window size; without it the window is
		// 400 by 400.
		setImagen(FONDO);
		// setImagen has already waited for the load, so getWidth returns the real width rather
		// than -1.
		int ancho = (img!=null) ? img.getWidth(this) : DIMENSION.width;
		int alto = (img!=null) ? img.getHeight(this) : DIMENSION.height;
		init(TITULO, BOTON, ancho, alto);
	}
	public Llamada(String titulo) {
		setImagen(FONDO);
		int ancho = (img!=null) ? img.getWidth(this) : DIMENSION.width;
		int alto = (img!=null) ? img.getHeight(this) : DIMENSION.height;
		init(titulo, BOTON, ancho, alto);
	}
	public Llamada(String titulo, String boton) {
		setImagen(FONDO);
		int ancho = (img!=null) ? img.getWidth(this) : DIMENSION.width;
		int alto = (img!=null) ? img.getHeight(this) : DIMENSION.height;
		init(titulo, boton, ancho, alto);
	}
	/**
	 * An explicit size is used as given, whatever the image's size.
	 */
	public Llamada(String titulo, Dimension tamanyo) {
		setImagen(FONDO);
		init(titulo, BOTON, tamanyo.width, tamanyo.height);
	}
	public Llamada(String titulo, String boton, Dimension tamanyo) {
		setImagen(FONDO);
		init(titulo, boton, tamanyo.width, tamanyo.height);
	}
	public Llamada(String titulo, int ancho, int alto) {
		setImagen(FONDO);
		init(titulo, BOTON, ancho, alto);
	}
	public Llamada(String titulo, String boton, int ancho, int alto) {
		setImagen(FONDO);
		init(titulo, boton, ancho, alto);
	}
	/************************************************************************************
	*	Initialization of some variables                                                *
	************************************************************************************/
	private void init(String titulo, String botonText, int ancho, int alto) {
		// Sizes are clamped to the screen: for example, 1600x1200 on a 1280x1024 screen becomes
		// 1280x1024.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Size is adjusted to the screen
		if (alto>screenSize.height) alto = screenSize.height;
		if (ancho>screenSize.width) ancho = screenSize.width;
		// Establish the parameters of the window
		setSize(ancho, alto);
		// Centers the window: 400x400 on a 1280x1024 screen goes to (440, 312).
		setLocation((screenSize.width-ancho)/2, (screenSize.height-alto)/2);
		setIconImage((new ImageIcon(new StringBuffer()
			.append("img").append(File.separator).append("icono.png").toString())).getImage());
		setTitle(titulo);
		setVisible(true);
		// With no layout manager, paint places the button and the video component itself.
		setLayout(null);
		setResizable(false);
		// Read after setVisible, once the frame has its border.
		insets = getInsets();
		boton.setLabel(botonText);
		// The button only raises the flag; the caller's loop does the actual hang-up.
		boton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {solicitaColgar = true;}
		});
		add(boton);
		// How do we react to events
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent event){solicitaColgar = true;}
			public void windowClosed(WindowEvent event){solicitaColgar = true;}
		});
		addWindowStateListener(new WindowAdapter() {
			// Repainting after a state change lets paint recompute the window size.
			public void windowStateChanged(WindowEvent e) {repaint();}
		});
	}
	/************************************************************************************
	*   Draw                                                                            *
	************************************************************************************/
	public void paint(Graphics g) {
		// The content size comes from the video component, then the image, then DIMENSION.
		if (vc!=null) {
			ancho = vc.getWidth();
			alto = vc.getHeight();
		} else if (img!=null) {
			ancho = img.getWidth(this);
			alto = img.getHeight(this);
		} else {
			ancho = DIMENSION.width;
			alto = DIMENSION.height;
		}
		// Each side is at least 100 pixels: a 60x40 image gives a 100x100 content area.
		if (ancho<100) ancho = 100;
		if (alto<100) alto = 100;
		// Insets and the button strip are added: a 320x240 image with insets of 23 on top and 4
		// elsewhere gives 328 by 287.
		setSize(insets.left+ancho+insets.right, insets.top+alto+ALTO_BOTON+insets.bottom);
		if (vc!=null) {
			// The video component draws itself, so the image is drawn only when there is no video.
			vc.setLocation(insets.left, insets.top);
		} else if (img!=null) {
			g.drawImage(img, insets.left, insets.top, this);
		}
		// The button spans the content width directly below the picture.
		boton.setBounds(insets.left, insets.top+alto, ancho, ALTO_BOTON);
	}
	/************************************************************************************
	*   SetImage                                                                        *
	************************************************************************************/
	public void setImagen(String imagen) {
		// The tracker blocks until loading ends, so img's size is known on return.
		MediaTracker tracker = new MediaTracker(this);
		img = getToolkit().getImage(imagen);
		tracker.addImage(img, 0);
		// An interruption is only logged; the error check below still decides whether img is kept.
		try {tracker.waitForAll();}
		catch (InterruptedException e) {System.err.println("Error with image");}
		// On any load error img becomes null, and paint falls back to DIMENSION.
		if (tracker.isErrorAny()) img = null;
		tracker.removeImage(img);
		repaint();
	}
	/************************************************************************************
	*   TX                                                                              *
	************************************************************************************/
	public void TX(String ipLocal, String ipRemoto,
			Processor audio, int puertoAudio, Processor video, int puertoVideo) {
		// Counts the processors that reach the Realized state, to size managerTX.
		int i = 0;
		processorAudio = audio;
		processorVideo = video;
		// With neither processor, i stays 0 and managerTX is an empty array.
		if ((processorAudio == null) && (processorVideo == null)) {
			System.err.println("Transmitting nothing (No Media Locator)");
		} else {
			// Try to realice both of them
			if (!realizar(processorAudio)) processorAudio = null;
			else {
				i++;
				processorAudio.start();
			}
			if (!realizar(processorVideo)) processorVideo = null;
			else {
				i++;
				processorVideo.start();
			}
		}
		// Audio, if started, takes slot 0 and video the next one.
		managerTX = new RTPManager[i];
		i = 0;
		if (processorAudio!=null) {
			try {
				// Each medium has its own session: the local address is bound on the port and the
				// remote address on the same port number, e.g. 22222 on both sides.
				managerTX[i] = RTPManager.newInstance();
				managerTX[i].initialize(new SessionAddress(
					InetAddress.getByName(ipLocal),puertoAudio));
				managerTX[i].addTarget(new SessionAddress(
					InetAddress.getByName(ipRemoto),puertoAudio));
				// Sends stream 0 of the processor's output data source.
				SendStream sendStream = managerTX[i].createSendStream(
					processorAudio.getDataOutput(), 0);
				sendStream.start();
			} catch (Exception e) {
				System.err.println(new StringBuffer().append("Error audio: ").append(e).toString());
				if (processorAudio!=null) {
					processorAudio.close();
					processorAudio = null;
				}
			}
			// Advanced even after a failure, so video still gets the next slot.
			i++;
		}
		if (processorVideo!=null) {
			try {
				managerTX[i] = RTPManager.newInstance();
				managerTX[i].initialize(new SessionAddress(
					InetAddress.getByName(ipLocal),puertoVideo));
				managerTX[i].addTarget(new SessionAddress(
					InetAddress.getByName(ipRemoto),puertoVideo));
				SendStream sendStream = managerTX[i].createSendStream(
					processorVideo.getDataOutput(), 0);
				sendStream.start();
			} catch (Exception e) {
				System.err.println(new StringBuffer().append("Error video: ").append(e).toString());
				if (processorVideo!=null) {
					processorVideo.close();
					processorVideo = null;
				}
			}
		}
	}
	/************************************************************************************
	*   Realice                                                                         *
	************************************************************************************/
	private synchronized boolean realizar(Processor processor) {
		// Synchronized on the frame, so two realizations never share fallo at the same time.
		if (processor == null) return false;
		// Register for the controller events; a ControllerClosedEvent means failure
		processor.addControllerListener(new ControllerListener() {
			public void controllerUpdate(ControllerEvent event) {
				if (event instanceof ControllerClosedEvent) {
					synchronized (monitor) {
						fallo = true;
						monitor.notifyAll();
					}
				}
				if (event instanceof ControllerEvent) {
					synchronized (monitor) {
						monitor.notifyAll();
					}
				}
			}
		});
		fallo = false;
		processor.realize(); // Asynchronous request
		// Ends on a hang-up, on reaching Realized or on failure; the 500 ms timeout re-checks the
		// state even if no event arrives.
		while (!solicitaColgar && processor.getState()<Controller.Realized && !fallo) {
			synchronized (monitor) { //waiting for a notify or for a 500ms
				try {monitor.wait(500);}
				catch (InterruptedException ie) {
					return false;
				}
			}
		}
		// True only when the processor got to Realized and was not closed; a hang-up during
		// realizing gives false.
		return !fallo && processor.getState()>=Controller.Realized;
	}
	/************************************************************************************
	*   RX                                                                              *
	************************************************************************************/
	public boolean RX(String ipLocal, String ipRemoto, int puertoAudio, int puertoVideo) {
		int i = 0;
		// Cleared so that each retry waits for a new stream.
		dataReceived = false;
		// If no one of both it is defined
		if ((puertoAudio==0)&&(puertoVideo==0)) return true;
		if (puertoAudio!=0) i++;
		if (puertoVideo!=0) i++;
		// One slot per nonzero port: audio only gives one manager and both give two.
		managerRX = new RTPManager[i];
		i = 0;
		try {
			if (puertoAudio!=0) {
				managerRX[i] = RTPManager.newInstance();
				// The listener is registered before initialize, so it is in place once the port is
				// bound.
				managerRX[i].addReceiveStreamListener(new ReceiveStreamHandler());
				managerRX[i].initialize(new SessionAddress(
					InetAddress.getByName(ipLocal),puertoAudio));
				managerRX[i].addTarget(new SessionAddress(
					InetAddress.getByName(ipRemoto),puertoAudio));
				i++;
			}
			if (puertoVideo!=0) {
				managerRX[i] = RTPManager.newInstance();
				managerRX[i].addReceiveStreamListener(new ReceiveStreamHandler());
				managerRX[i].initialize(new SessionAddress(
					InetAddress.getByName(ipLocal),puertoVideo));
				managerRX[i].addTarget(new SessionAddress(
					InetAddress.getByName(ipRemoto),puertoVideo));
			}
		} catch (Exception e) {
			System.err.println(new StringBuffer().append("Error creating RTP session for ")
				.append(ipRemoto).append(": ").append(e.getMessage()).toString());
			// A session already initialized is released, so that a retry can bind its port again
			for (i=0;i<managerRX.length;i++) {
				if (managerRX[i]!=null) managerRX[i].dispose();
			}
			return false;
		}
		// The wait is timed from the moment the sessions are set up.
		long waitStart = System.currentTimeMillis();
		if ((puertoAudio!=0)||(puertoVideo!=0)) {
			try {
				synchronized (dataSync) {
					// Ends on a hang-up, on the first stream or after espera: with 4000 ms and 500
					// ms waits that is about 8 rounds, each one logging a line.
					while (!solicitaColgar && !dataReceived &&
						(System.currentTimeMillis()-waitStart)<espera) {
						System.err.println("Waiting for RTP data");
						dataSync.wait(500);
					}
				}
			} catch (Exception e) {}
		}
		// One stream on either session is enough; otherwise both sessions are released so a retry
		// can bind the same ports, and false is returned, also after a hang-up.
		if (!dataReceived) {
			System.err.println("No RTP data received");
			for (i=0;i<managerRX.length;i++) {
				if (managerRX[i]!=null) {
					managerRX[i].removeTargets("Session ended");
					managerRX[i].dispose();
					managerRX[i] = null;
				}
			}
			return false;
		} else return true;
	}
	// Listener of the incoming streams
    private class ReceiveStreamHandler implements ReceiveStreamListener {
		/**
		 * Each session has its own handler, so the lock is per session.
		 */
		public synchronized void update(ReceiveStreamEvent evt) {
			ReceiveStream rs = evt.getReceiveStream();
			// Payload change (Not yet supported)
			if (evt instanceof RemotePayloadChangeEvent)
				System.err.println("Received an RTP PayloadChangeEvent. Not yet supported.");
			else if (evt instanceof NewReceiveStreamEvent) {
				try {
					// realize is asynchronous; PlayerControllerHandler starts the player when
					// realizing completes.
					Player p = Manager.createPlayer(rs.getDataSource());
					if(p!=null) {
						players.addElement(p);
						p.addControllerListener(new PlayerControllerHandler());
						p.realize();
						// Wakes the wait in RX as soon as a player exists.
						synchronized (dataSync) {
							dataReceived = true;
							dataSync.notifyAll();
						}
					}
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
    }
	// Adjust the size to the player
	private void addVideo(Player p) {
		// The window takes the video's preferred size plus insets; the next paint adds the button
		// strip.
		if ((vc = p.getVisualComponent())!=null) add(vc);
		vc.setSize(vc.getPreferredSize());
		setSize(insets.left+vc.getPreferredSize().width+insets.right,
			insets.top+vc.getPreferredSize().height+insets.bottom);
		setVisible(true);
	}
	// Listener of the player controller events
	private class PlayerControllerHandler implements ControllerListener {
		public synchronized void controllerUpdate(ControllerEvent ce) {
			// Each handler is registered on a Player, so the source can be cast to Player.
			Player p = (Player)ce.getSourceController();
			if (p == null) return;
			// Video, if any, goes in before start, so the frame is resized when playback begins.
			if (ce instanceof RealizeCompleteEvent) {
				if (p.getVisualComponent()!=null) addVideo(p);
				p.start();
			}
			// On an error the player is detached and closed; it stays in players.
			if (ce instanceof ControllerErrorEvent) {
				System.err.println(new StringBuffer()
					.append("Controller Error in Receiver: ").append(ce).toString());
				p.removeControllerListener(this);
				p.close();
			}
		}
	}
	/************************************************************************************
	*   Salir                                                                           *
	************************************************************************************/
	public void salir(){
		// Receiving sessions go first, then sending ones; the string is the reason given when
		// leaving each session.
		if (managerRX!=null) {
			for (int i=0;i<managerRX.length;i++) {
				if (managerRX[i]!=null) {
					managerRX[i].removeTargets("Closing session");
					managerRX[i].dispose();
					managerRX[i] = null;
				}
			}
		}
		if (managerTX!=null) {
			for (int i=0;i<managerTX.length;i++) {
				if (managerTX[i]!=null) {
					managerTX[i].removeTargets("Closing session");
					managerTX[i].dispose();
					managerTX[i] = null;
				}
			}
		}
		// The processors belong to Preferencias and serve the next call: they are stopped, not
		// closed. The players of the incoming streams are closed.
		if (processorAudio!=null) processorAudio.stop();
		if (processorVideo!=null) processorVideo.stop();
		for (int i=0;i<players.size();i++) ((Player)players.elementAt(i)).close();
		// A half-second pause after closing, before the window is hidden and disposed.
		try {Thread.sleep(500);} catch (Exception e) {}
		setVisible(false);
		dispose();
	}
}
