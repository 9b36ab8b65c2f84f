import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * clase interfaz: alberga y controla la interfaz grafica
 *
 */
public class Interfaz extends JFrame {
	/**
	 * version de esta clase
	 */
    public final int VERSION=100;
	/**
	 * titulo de la ventana principal
	 */
    final String TITULO="Java Aplication";
	/**
	 * dimensiones de la ventana principal
	 */
    final Dimension DIMENSION=new Dimension(400,200);
	/**
	 * salto de linea
	 */
	private final String RETURN="\n";
	/**
	 * imagen de fondo
	 */
	private Image fondo=getToolkit().getImage(new StringBuffer("img").append(File.separator).append("fondo.png").toString());
	/**
	 * string con la URI del usuario remoto
	 */
	public String uriRemoto;
	/**
	 * booleanos de control
	 */
    public boolean solicitaLlamada=false;
    /**
     * The solicita* flags are set from menu actions and are meant to be polled and cleared by the
     * caller.
     */
    public boolean solicitaColgar=false;
    public boolean solicitaPref=false;
    public boolean solicitaTX=false;
	public boolean hayLlamada=false; // indica si hay una llamada en curso o no
	public boolean fin=false; // indica que el usuario ha solicitado salir
	/**
	 * objeto con el lenguaje a usar
	 */
    public Idioma idioma;
	/**
	 * indice de idioma con el que se invoca una accion en el menu de idioma
	 */
	private int idiomaListener;
	/**
	 * barra de menus
	 */
	private MenuBar barra=new MenuBar(); // barra de menu
	/**
	 * menu de llamada
	 */
	private java.awt.Menu menuLlamada;
	/**
	 * menu de configuracion
	 */
	private java.awt.Menu menuConf; // menu de configuracion
	/**
	 * menu de idioma
	 */
	private java.awt.Menu menuIdioma; // menu de idioma
	/**
	 * menu de ayuda
	 */
	private java.awt.Menu menuAyuda; // menu de ayuda
	/**
	 * submenu "introducción" de ayuda
	 */
    private java.awt.Menu ayudas;
	/**
	 * entrada de menu para hacer llamada
	 */
    private MenuItem nueva;
	/**
     * entrada de menu para colgar una llamada en curso
     */
	private MenuItem colgar;
	/**
     * entrada de menu para salir del aplicativo
     */
	private MenuItem salir;
	/**
     * entrada de menu para mostrar la informacion relativa a la transmision de voz
     */
	private MenuItem infoTX;
	/**
	 * entrada de menu para mostrar las preferencias del usuario
	 */
	private MenuItem preferencias;
	/**
	 * entrada de menu para mostrar la licencia
	 */
    private MenuItem licencia;
	/**
	 * entrada de menu para mostrar el "acerca de"
	 */
    private MenuItem acercade;
	/**
	 * entrada de menu para mostrar los datos de la comunicacion SIP
	 */
	private CheckboxMenuItem verSIP=null;
	/**
	 * entrada de menu para responder automaticamente las llamadas
	 */
	private CheckboxMenuItem autoresponder;
	/**
	 * lista de entradas del menu de ayuda
	 */
    private MenuItem[] ayuda=new MenuItem[12];
	/**
     * caja donde presentar informacion relativa a llamadas SIP
     */
	private JTextArea textoSIP;
	/**
     * contenedor donde se almacena el cuadro de texto que presenta informacion
     * relativa a llamadas SIP
     */
	private JScrollPane ventanaTexto;
	/**
     * objeto para albergar informacion de depuracion
     */
    private String sipDebug="";
	/**
	 * indice de ayuda para referencia desde su escucha
	 */
	private int indexAyuda;
	/**
	 * booleano para recordar que no se encuentra JMF
	 */
	private boolean hayJMF=true;

    /**
     * Este es el constructor por defecto.
     */
    public Interfaz(){
		// The background must finish loading before init(), so that the window can take its width
		// and height from the image.
		cargarImagen();
		init(TITULO,fondo!=null?fondo.getWidth(this):DIMENSION.width,fondo!=null?fondo.getHeight(this):DIMENSION.height);
    }

    /**
     * Este es el mismo constructor por defecto pero
     * se le indica el titulo de la ventana
     */
    public Interfaz(String titulo) {
		cargarImagen();
		init(titulo,fondo!=null?fondo.getWidth(this):DIMENSION.width,fondo!=null?fondo.getHeight(this):DIMENSION.height);
    }

    /**
     * Este es el mismo constructor por defecto pero
     * se le indica el titulo de la ventana y las dimensiones
     */
	public Interfaz(String titulo,Dimension dimension) {
		cargarImagen();
		init(titulo,dimension.width,dimension.height);
    }

    /**
     * Este es el mismo constructor por defecto pero
     * se le indica el titulo de la ventana, el ancho y el alto
     */
	public Interfaz(String titulo,int width,int height) {
		cargarImagen();
		init(titulo,width,height);
    }

	/**
	 * inicialización de valores y variables
	 *
	 * @param titulo
	 * @param width
	 * @param height
	 */
	private void init(String titulo,int width,int height) {
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();

		// Both closing and closed only set fin; shutdown is left to whoever polls the flag.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				fin=true;
			}
			public void windowClosed(WindowEvent e) {
                fin=true;
			}
		});
        addWindowStateListener( new java.awt.event.WindowAdapter() {
            public void windowStateChanged(WindowEvent e) {
                repaint();
            }
        });

		// Loads the default language, so menu labels are fetched by fixed line number: 1 to 3 and
		// 9 for menus, and 11, 12, 19, 21 to 23 and 29 for items.
		idioma=new Idioma();
		// menu de llamada
		menuLlamada=new java.awt.Menu(idioma.texto(1)); // menu de llamada
		nueva=new MenuItem(idioma.texto(11)); // para hacer una nueva llamada telefonica
		nueva.setEnabled(true);
		menuLlamada.add(nueva);
		colgar=new MenuItem(idioma.texto(12)); // para colgar la llamada en curso
		colgar.setEnabled(false);
		menuLlamada.add(colgar);
		menuLlamada.addSeparator();
		salir=new MenuItem(idioma.texto(19)); // para finalizar la aplicacion
		menuLlamada.add(salir);
		barra.add(menuLlamada);
		// menu de configuracion
		menuConf=new java.awt.Menu(idioma.texto(2));
		verSIP=new CheckboxMenuItem(idioma.texto(21)); // para que el usuario vea la informacion de las llamadas SIP que se realizan
		verSIP.setState(true);
		menuConf.add(verSIP);
		infoTX=new MenuItem(idioma.texto(22)); // para ver el tipo de transmusion usada
		menuConf.add(infoTX);
		autoresponder=new CheckboxMenuItem(idioma.texto(23)); //para elegir si se responde manualmente o se hace auto
		autoresponder.setState(false);
		menuConf.add(autoresponder);
		menuConf.addSeparator();
		preferencias=new MenuItem(idioma.texto(29));
		preferencias.setEnabled(true);
		menuConf.add(preferencias);
		barra.add(menuConf);
		// menu de idioma
		menuIdioma=new java.awt.Menu(idioma.texto(3));
		MenuItem[] idiomas=new MenuItem[idioma.disponibles.nombre.length];

		for (int i=0;i<idioma.disponibles.nombre.length;i++) {
			idiomas[i]=new MenuItem(idioma.disponibles.nombre[i]);
			menuIdioma.add(idiomas[i]);
			// The listener keeps its own copy of i through the field initializer. Reading
			// idiomaListener at click time would always give the last index.
			idiomaListener=i;
			idiomas[i].addActionListener(new ActionListener() {
				int miIdioma=idiomaListener;

				public void actionPerformed(ActionEvent e) {
					// Loading a language by index never changes the menu itself, which keeps the
					// order read when the window was built.
					idioma.cargar(miIdioma);
					cambioIdioma();
				}
			});
		}
		barra.add(menuIdioma);
		// menu de ayuda
		menuAyuda=new java.awt.Menu(idioma.texto(9)); //menu de ayuda
		// Help entries use text lines 9111 to 9122 (9111 + i for the 12 items); dialogo(91) shows
		// the same entry's text as its heading.
		ayudas=new java.awt.Menu(idioma.texto(91)); // introduccion
		for (int i=0;i<ayuda.length;i++) {
			ayuda[i]=new MenuItem(idioma.texto(9111+i));
			ayudas.add(ayuda[i]);
		}
		menuAyuda.add(ayudas);
		menuAyuda.addSeparator();
        licencia=new MenuItem(idioma.texto(98));
		menuAyuda.add(licencia);
		acercade=new MenuItem(idioma.texto(99));
		menuAyuda.add(acercade);
		// configuracion de menu principal
		barra.setHelpMenu(menuAyuda);
		barra.add(menuAyuda);
		setMenuBar(barra);
		// Activar acciones
		nueva.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!solicitaLlamada)
                    dialogo(11);
			}
		});
		colgar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 solicitaColgar=true;
			}
		});
		salir.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fin=true;
			}

		});
		// This placeholder debug text is replaced later through setSIP() followed by refresh().
		setSIP("No debugging information about SIP...");
 		textoSIP=new JTextArea(getSIP());
		ventanaTexto=new JScrollPane(textoSIP);
		getContentPane().add(ventanaTexto);
		verSIP.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				refresh();
			}
		});
        infoTX.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				solicitaTX=true;
			}
		});
        preferencias.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				solicitaPref=true;
			}
		});
		for (int i=0;i<ayuda.length;i++) {
			// Same copy pattern as for languages. The click then writes its index back to
			// indexAyuda, because dialogo(91) reads that field.
			indexAyuda=i;
			ayuda[i].addActionListener(new java.awt.event.ActionListener() {
				int miIndex=indexAyuda;

				public void actionPerformed(ActionEvent e) {
					indexAyuda=miIndex;
					dialogo(91);
				}
			});
		}
        licencia.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogo(98);
			}
		});
        acercade.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogo(99);
			}
		});
		// configuracion de ventana
		// 'visible'
		setVisible(true);
		// ajuste a la escala gráfica de la imagen
		width=getInsets().left+width+getInsets().right;
		height=getInsets().top+height+getInsets().bottom;
		if (height>screenSize.height)
			height=screenSize.height;
		if (width>screenSize.width)
			width=screenSize.width;
		setSize(width,height);
		// The window is centred. Because the size is clamped to the screen first, the offsets are
		// never negative: 1280 by 1024 with 400 by 200 gives (440, 412).
		setLocation((screenSize.width-width)/2,(screenSize.height-height)/2); // poner la ventana en el centro de la pantalla
		setIconImage((new ImageIcon(new StringBuffer("img").append(File.separator).append("icono.png").toString())).getImage()); // integración del icono del programa en la ventana
		setTitle(titulo); // introducción del titulo de la aplicacion en la ventana
		// refrescamos todo
		refresh();
		// The SIP panel starts hidden, so the background image shows. The checkbox is turned on
		// while building only so that refresh() shows the initial text.
		verSIP.setState(false);
	}

	/**
	 * refresca los cambios realizados con el modelo
	 *
	 * @param g
	 */
    public void paint(Graphics g) { // método grafico
		// The text panel and the background image are shown one at a time, depending on the
		// checkbox.
		ventanaTexto.setVisible(verSIP.getState());
		super.paint(g);
		if ((fondo!=null)&&(!verSIP.getState())) // si ya se cargo la grafica de fondo se visualiza
			g.drawImage(fondo,getInsets().left,getInsets().top,this);
    }

	/**
	 * funcion que representa el dialogo con el usuario
	 */
    private void dialogo(int n) {
		if (n==11) {
			// A null answer means the dialog was cancelled, and empty input is ignored. Either way
			// no call is requested.
			String respuesta=JOptionPane.showInputDialog(this,idioma.texto(111),idioma.texto(11),JOptionPane.QUESTION_MESSAGE);

			if (respuesta!=null) {
				if (respuesta.trim().length()>0) {
					uriRemoto=respuesta.trim();
					solicitaLlamada=true;
                    hayLlamada=true;
				}
			}
		} else if (n==91) {
			String textoAyuda=idioma.texto(911);
			// The help file path is lang/<text line 912>/<n>.txt with n starting at 1. Text line
			// 911 is shown when the file cannot be read.
			File f=new File(new StringBuffer("lang").append(File.separator).append(idioma.texto(912)).append(File.separator).append(indexAyuda+1).append(".txt").toString());
			if (f.canRead())
				try {
					RandomAccessFile fichero=new RandomAccessFile(f,"r");

					textoAyuda="";
					while(fichero.getFilePointer()<fichero.length()) {
						textoAyuda+=fichero.readLine();
						textoAyuda+=RETURN;
					}
					fichero.close();
				} catch (Exception e) {
					// On a read error the partial text is kept, and text line 913 and the
					// exception are appended.
					textoAyuda+=RETURN;
					textoAyuda+=idioma.texto(913);
					textoAyuda+=RETURN;
					textoAyuda+=e;
				}
			JTextArea ta=new JTextArea(textoAyuda,20,80);

			ta.setEditable(false);
			Object[] mensaje={idioma.texto(9111+indexAyuda),new JScrollPane(ta)};

			JOptionPane.showOptionDialog(this,mensaje,idioma.texto(91),JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null,null,null);
		} else if (n==98) {
			String license=idioma.texto(981);
			// The license is read from licence/gpl.txt. Text line 981 is shown when it cannot be
			// read.
			File f=new File(new StringBuffer("licence").append(File.separator).append("gpl.txt").toString());
			if (f.canRead())
				try {
					RandomAccessFile fichero=new RandomAccessFile(f,"r");

					license="";
					while(fichero.getFilePointer()<fichero.length()) {
						license+=fichero.readLine();
						license+=RETURN;
					}
					fichero.close();
				} catch (Exception e) {
					license+=RETURN;
					license+=idioma.texto(982);
					license+=RETURN;
					license+=e;
				}
			JTextArea ta=new JTextArea(license,20,80);

			ta.setEditable(false);
			Object[] mensaje={idioma.texto(983),new JScrollPane(ta)};

			JOptionPane.showOptionDialog(this,mensaje,idioma.texto(984),JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null,null,null);
        } else if (n==99) {
			// The version is printed as major.minor digits: VERSION 100 gives "1.00", and 123
			// would give "1.23".
			JOptionPane.showMessageDialog(this,
				                          new StringBuffer(idioma.texto(991)).
									      append(VERSION/100).
									      append(".").
									      append((VERSION%100)/10).
									      append((VERSION%100)%10).
									      append(idioma.texto(992)).append(RETURN).
										  append(RETURN).
									      append(idioma.texto(993)).append(RETURN).
									      append(idioma.texto(994)).append(RETURN).
									      append(idioma.texto(995)).append(RETURN).
									      append(idioma.texto(996)).append(RETURN).
										  append(RETURN).
									      append(idioma.texto(997)).append(RETURN).
									      append(idioma.texto(998)).append(RETURN).
									      append(idioma.texto(999)).append(RETURN).
										  toString(),idioma.texto(99),JOptionPane.INFORMATION_MESSAGE);
        } else if (n==100) {
			// Notice shown when JMF is unavailable, built from text lines 100 to 104.
			JOptionPane.showMessageDialog(this,
					new StringBuffer(idioma.texto(101)).append(RETURN).
					append(idioma.texto(102)).append(RETURN).
					append(RETURN).
					append(idioma.texto(103)).append(RETURN).
					append(idioma.texto(104)).append(RETURN).
					toString(),idioma.texto(100),JOptionPane.INFORMATION_MESSAGE);
        }
    }

	/**
	 * recibe una petición para establecer una llamada
	 *
	 * @param remoto
	 */
	public int llamada(String remoto) {
		int respuesta;

		// Without JMF every incoming call is refused. With auto-answer on it is accepted, and
		// otherwise the user is asked.
		if (!hayJMF)
			respuesta=JOptionPane.NO_OPTION;
		else if (autoresponder.getState())
			respuesta=JOptionPane.YES_OPTION;
		else
			respuesta=JOptionPane.showOptionDialog(null,new StringBuffer(idioma.texto(112)).append(remoto).append(idioma.texto(113)).toString(),idioma.texto(114),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
		// Any answer other than YES, including closing the dialog, is returned as a refusal and
		// leaves hayLlamada unchanged.
		if (respuesta==JOptionPane.YES_OPTION)
			hayLlamada=true;
		return respuesta;
	}

	/**
	 * corta la llamada en curso
	 */
	public void colgar() {
		hayLlamada=false;
		solicitaColgar=false;
	}

	/**
	 * gestiona una aceptacion de llamada
	 */
	public void aceptar() {
		// Only acts on a call this side requested, and clears that request once it is answered.
		if (solicitaLlamada) {
			hayLlamada=true;
			solicitaLlamada=false;
		}
	}

	/**
	 * gestiona el rechazo de una llamada
	 */
	public void rechazar() {
		// On a refused outgoing call the call state is reset through colgar() before the request
		// flag is cleared.
		if (solicitaLlamada) {
			colgar();
			solicitaLlamada=false;
		}
	}

	/**
	 * registra el hecho de que no se dispone de JAVA Media Framework
	 */
    public void noHayJMF() {
		hayJMF=false;
		// The call-related menu items are disabled here, and refresh() keeps them disabled because
		// it ANDs with hayJMF.
		nueva.setEnabled(false);
		infoTX.setEnabled(false);
		autoresponder.setEnabled(false);
		preferencias.setEnabled(false);
		dialogo(100);
    }

	/**
	 * funcion para llamar tras cambiar el idioma
	 */
	private void cambioIdioma() {
		// Labels are fetched again by the same line numbers used in init(), so both lists must
		// stay in step.
		menuLlamada.setLabel(idioma.texto(1)); // menu de llamada
		nueva.setLabel(idioma.texto(11)); // para hacer una nueva llamada telefonica
		colgar.setLabel(idioma.texto(12)); // para colgar la llamada en curso
		salir.setLabel(idioma.texto(19)); // para finalizar la aplicacion
		menuConf.setLabel(idioma.texto(2));
		verSIP.setLabel(idioma.texto(21)); // para que el usuario vea la informacion de las llamadas SIP que se realizan
		infoTX.setLabel(idioma.texto(22)); // para ver el tipo de transmusion usada
		autoresponder.setLabel(idioma.texto(23)); //para elegir si se responde manualmente o se hace auto
		preferencias.setLabel(idioma.texto(29));
		menuIdioma.setLabel(idioma.texto(3));
		menuAyuda.setLabel(idioma.texto(9));
		ayudas.setLabel(idioma.texto(91)); // introduccion
		for (int i=0;i<ayuda.length;i++)
			ayuda[i].setLabel(idioma.texto(9111+i));
		licencia.setLabel(idioma.texto(98));
		acercade.setLabel(idioma.texto(99));
		refresh();
	}

	/**
	 * actualiza los cambios realizados con el modelo
	 */
	public void refresh() {
		// Keeps the menu state consistent: a new call and preferences only when idle and JMF is
		// present, and hang up only during a call.
		nueva.setEnabled(hayJMF&&(!hayLlamada));
		colgar.setEnabled(hayLlamada);
		preferencias.setEnabled(hayJMF&&(!hayLlamada));
		infoTX.setEnabled(hayJMF);
		autoresponder.setEnabled(hayJMF);
		textoSIP.setText(getSIP());
		repaint();
	}

	/**
	 * guarda la cadena de texto recibida para depuracion
	 *
	 * @param str cadena de texto para debug
	 */
	public synchronized void setSIP(String str) {
		// Called from other threads as well, so access is synchronized. Showing the text on screen
		// still needs refresh().
		this.sipDebug=str;
	}

	/**
	 * recoge la informacion para depurar
	 *
	 * @return cadena de texto con la informacion de depuracion
	 */
	public synchronized String getSIP() {
		return this.sipDebug;
	}

	/**
	 * carga la imagen de fondo para la ventana principal
	 */
	private void cargarImagen() {
		// Blocks until the image finishes or fails. A failed load sets fondo to null, so the
		// constructors fall back to DIMENSION.
		MediaTracker tracker=new MediaTracker(this);
		tracker.addImage(fondo,0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			System.err.println("Error with image");
		}
		if (tracker.isErrorAny())
			fondo=null;
		tracker.removeImage(fondo);
	}

	/**
	 * metodo de salida
	 */
	public void salir() {
		// Closes the language file before the window is released.
		this.idioma.salir();
		dispose();
	}
}
