import java.awt.Button;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Preferencias extends JFrame {

    // define class
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Define clase para gestionar los cambios de los Choices de Audio*/
    private class audioListener implements ItemListener {
        /**
         * Rebuilds the format list for the newly chosen device. The temporary processor is only
         * used to fill the Choice and is closed right away. The accepted processor is also closed,
         * so audio stays closed until aceptar or cancelar builds a new one.
         */
        public void itemStateChanged(ItemEvent e) {
            // elimina el processor antiguo
            matarProcessor(audioTemp);
            matarProcessor(audio);

            // crea un nuevo processor
            MediaLocator ml;
            // The last entry of the Choice is the extra "not selected" item, whose index equals
            // the device count; it maps to a null locator.
            if (dispAudio.getSelectedIndex() == listaAudio.size()) {
                ml = null;
            } else {
                ml = ((CaptureDeviceInfo) listaAudio.elementAt(dispAudio
                        .getSelectedIndex())).getLocator();
            }
            // Index 0 selects the first listed format as the default for the new device.
            audioTemp = crearProcessor(ml, formatoAudio, 0);
            hayFormatoAudio = (audioTemp != null);
            if (!hayFormatoAudio) {
                formatoAudio.add(idioma.texto(2923));
            }
            matarProcessor(audioTemp);
            repaint();
        }
    }

    /** Define clase para gestionar los cambios de los Choices de Video*/
    private class videoListener implements ItemListener {
        /**
         * Same steps as the audio listener, applied to the video Choices and processors.
         */
        public void itemStateChanged(ItemEvent e) {
            // elimina el processor antiguo
            matarProcessor(videoTemp);
            matarProcessor(video);

            // crea un nuevo processor
            MediaLocator ml;
            // An index equal to the device count is the added "not selected" entry.
            if (dispVideo.getSelectedIndex() == listaVideo.size()) {
                ml = null;
            } else {
                ml = ((CaptureDeviceInfo) listaVideo.elementAt(dispVideo
                        .getSelectedIndex())).getLocator();
            }
            videoTemp = crearProcessor(ml, formatoVideo, 0);
            hayFormatoVideo = (videoTemp != null);
            if (!hayFormatoVideo) {
                formatoVideo.add(idioma.texto(2923));
            }
            matarProcessor(videoTemp);
            repaint();
        }
    }

    // constantes

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final Dimension DIMENSION = new Dimension(600, 400);
    private final String RETURN = "\n"; // salto de linea

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final int ALTO_BOTON = 30; // altura del boton
    /**
     * For example, with the default width of 600 this gives 600/5 − 20 = 100.
     */
    private final int ANCHO_BOTON = (int) (DIMENSION.getWidth() / 5.) - 20; // ancho del boton

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Lenguaje
    private Idioma idioma = new Idioma();

    /** Activacion de la clase de preferencias*/
    public boolean solicitaCambio = false;

    /** Nombre de usuario*/
    public String usuario;

    /** Direccion IP*/
    public String ip;

    /** Processor de Audio */
    public Processor audio = null;

    /** Processor de Video */
    public Processor video = null;
    /**
     * Short-lived processors used only to list the formats of a device; they are closed right
     * after use.
     */
    private Processor audioTemp;
    private Processor videoTemp;

    private MediaLocator audioML = null;
    private MediaLocator videoML = null;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Insets insets = getInsets(); // 'insets': margenes del marco
    private int ancho; // ancho de la ventana descontando los margenes
    private int alto; // alto de la ventana descontando los margenes

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // elementos de la ventana
    private TextField campoUsuario;
    private TextField campoIP;
    private Button botonAnonimo;
    private Button botonLocal;
    private Button botonAceptar;
    private Button botonCancelar;
    private Label etiquetaUsuario;
    private Label etiquetaIP;
    private Label etiquetaDispAudio;
    private Label etiquetaFormatoAudio;
    private Label etiquetaDispVideo;
    private Label etiquetaFormatoVideo;

    private Choice dispAudio;
    private Choice dispVideo;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // configuracion de Audio
    private Vector listaAudio;
    private int indexAudio; // selector de dispositivo activo
    private Choice formatoAudio;
    /**
     * A value of -1 means no format is available; otherwise it is the flat index across the
     * tracks' formats, as used by crearProcessor.
     */
    private int indexFormatoAudio;
    /**
     * False when the last format rebuild found no processor; aceptar then stores -1 as the format
     * index.
     */
    private boolean hayFormatoAudio;

    // configuracion de Video
    private Vector listaVideo;
    private int indexVideo; // selector de dispositivo activo
    private Choice formatoVideo;
    private int indexFormatoVideo;
    private boolean hayFormatoVideo;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Constructor
    /** Constructor por defecto*/
    public Preferencias() {
        init(DIMENSION.width, DIMENSION.height);
    }

    /** Constructor de una ventana con los parametros idioma en el idioma q se desea*/
    public Preferencias(Idioma i) {
        idioma = i;
        init(DIMENSION.width, DIMENSION.height);
    }

    /** Constructor*/
    public Preferencias(Dimension dimension) {
        init(dimension.width, dimension.height);
    }

    /** Constructor de una ventana
     * @param dimension Dimensiones de la ventana principal
     * @param i Lenguaje al que se debe poner la ventana
     */
    public Preferencias(Idioma i, Dimension dimension) {
        idioma = i;
        init(dimension.width, dimension.height);
    }

    /** Constructor*/
    public Preferencias(int width, int height) {
        init(width, height);
    }

    /** Constructor de una ventana
     * @param width Ancho de la ventana principal
     * @param height Alto de la ventana principal
     * @param i Lenguaje al que se debe poner la ventana
     */
    public Preferencias(Idioma i, int width, int height) {
        idioma = i;
        init(width, height);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Graphic initialization
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void init(int width, int height) {
        // dimensiones de la ventana
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is clamped to the screen size, so the centring offsets below are never
        // negative.
        if (height > screenSize.height) {
            height = screenSize.height;
        }
        if (width > screenSize.width) {
            width = screenSize.width;
        }
        setSize(width, height);
        setLocation((screenSize.width - width) / 2,
                (screenSize.height - height) / 2); // coloca ventana en medio de la pantalla

        // valor de los margenes
        insets = getInsets();
        ancho = width - insets.left - insets.right;
        alto = height - insets.top - insets.bottom;

        // estilo de ventana
        setIconImage(new ImageIcon("img" + File.separator + "icono.png").getImage()); // icono
        setTitle(idioma.texto(29)); // Mi Titulo
        setVisible(false);

        // comienza a construir sus elementos en este orden
        getContentPane().setLayout(null);

        // creacion de labels de textos principales
        etiquetaUsuario = new Label(idioma.texto(2911) + ": ", Label.RIGHT);
        etiquetaIP = new Label(idioma.texto(2912) + ": ", Label.RIGHT);
        etiquetaDispAudio = new Label(idioma.texto(2913) + ": ", Label.RIGHT);
        etiquetaFormatoAudio = new Label(idioma.texto(2914) + ": ", Label.RIGHT);
        etiquetaDispVideo = new Label(idioma.texto(2915) + ": ", Label.RIGHT);
        etiquetaFormatoVideo = new Label(idioma.texto(2916) + ": ", Label.RIGHT);
        getContentPane().add(etiquetaUsuario);
        getContentPane().add(etiquetaIP);
        getContentPane().add(etiquetaDispAudio);
        getContentPane().add(etiquetaFormatoAudio);
        getContentPane().add(etiquetaDispVideo);
        getContentPane().add(etiquetaFormatoVideo);

        // cuadros de texto, botones de peticion de informacion

        // CUADRO de nombre de usuario
        usuario = "anonymous";
        campoUsuario = new TextField(usuario, 0);
        getContentPane().add(campoUsuario);

        // CUADRO de ip
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            ip = "127.0.0.1";
        }
        campoIP = new TextField(ip, 0);
        getContentPane().add(campoIP);

        // BOTON de usuario anonimo
        botonAnonimo = new Button(idioma.texto(2917));
        botonAnonimo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                campoUsuario.setText("anonymous");
            }
        });
        getContentPane().add(botonAnonimo);

        // BOTON localhost
        botonLocal = new Button(idioma.texto(2918));
        botonLocal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    campoIP.setText(InetAddress.getLocalHost().getHostAddress());
                } catch (UnknownHostException e2) {
                    campoIP.setText("127.0.0.1");
                }
            }
        });
        getContentPane().add(botonLocal);

        // Choice de dispostivo de audios
        dispAudio = new Choice();
        listaAudio = CaptureDeviceManager.getDeviceList(new AudioFormat(
                AudioFormat.LINEAR));
        for (int i = 0; i < listaAudio.size(); i++) {
            dispAudio.add(((CaptureDeviceInfo) listaAudio.elementAt(i)).getName());
        }

        dispAudio.add(idioma.texto(2921)); // no seleccionado
        dispAudio.addItemListener(new audioListener());
        getContentPane().add(dispAudio);

        // Choice de formato de audio
        formatoAudio = new Choice();
        indexFormatoAudio = 0;
        hayFormatoAudio = true;
        getContentPane().add(formatoAudio);

        // Choice de dispositivo de videos
        dispVideo = new Choice();
        listaVideo = CaptureDeviceManager.getDeviceList(new VideoFormat(VideoFormat.RGB));
        for (int i = 0; i < listaVideo.size(); i++) {
            dispVideo.add(((CaptureDeviceInfo) listaVideo.elementAt(i)).getName());
        }

        dispVideo.add(idioma.texto(2922)); // no seleccionado
        dispVideo.addItemListener(new videoListener());
        getContentPane().add(dispVideo);

        // Choice de formato de video
        formatoVideo = new Choice();
        indexFormatoVideo = 0;
        hayFormatoVideo = true;
        getContentPane().add(formatoVideo);

        // configura los datos mostrados la primera vez
        usuario = campoUsuario.getText();
        ip = campoIP.getText();
        indexAudio = 0;
        indexVideo = 0;

        // The first device (index 0) is preselected. When no devices are found the list is empty,
        // so index 0 is the "not selected" entry and the locator is null.
        if (indexAudio == listaAudio.size()) {
            audioML = null;
        } else {
            audioML = ((CaptureDeviceInfo) listaAudio.elementAt(indexAudio)).getLocator();
        }
        if (audioML != null) {
            audioTemp = crearProcessor(audioML, formatoAudio,
                    indexFormatoAudio);
        }
        // This also runs when no locator exists, because audioTemp is then still null. A -1 index
        // later marks "no format" through hayFormatoAudio.
        if (audioTemp == null) {
            indexFormatoAudio = -1;
            formatoAudio.add(idioma.texto(2923)); // no seleccionado
        }
        hayFormatoAudio = (indexFormatoAudio != -1);
        // The temporary processor only fills the format Choice; the accepted processor is built by
        // aceptar just below.
        matarProcessor(audioTemp);

        if (indexVideo == listaVideo.size()) {
            videoML = null;
        } else {
            videoML = ((CaptureDeviceInfo) listaVideo.elementAt(indexVideo)).getLocator();
        }
        if (videoML != null) {
            videoTemp = crearProcessor(videoML, formatoVideo,
                    indexFormatoVideo);
        }
        if (videoTemp == null) {
            indexFormatoVideo = -1;
            formatoVideo.add(idioma.texto(2923)); // no seleccionado
        }
        hayFormatoVideo = (indexFormatoVideo != -1);
        matarProcessor(videoTemp);

        // actualiza los valores de Audio y Video con los elegidos
        aceptar();

        // BOTON de Aceptar
        botonAceptar = new Button(idioma.texto(2919));
        botonAceptar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                aceptar();
                solicitaCambio = true;
                setVisible(false);
            }
        });
        getContentPane().add(botonAceptar);

        // boton de cancelar
        botonCancelar = new Button(idioma.texto(2920));
        botonCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelar();
                setVisible(false);
            }
        });
        getContentPane().add(botonCancelar);

        // detecta acciones importantes de la ventana
        addWindowListener(new WindowAdapter() {
            // Both closing and closed events behave like cancel, so the window never keeps
            // unaccepted changes.
            public void windowClosing(WindowEvent e) {
                cancelar();
                setVisible(false);
            }

            public void windowClosed(WindowEvent e) {
                cancelar();
                setVisible(false);
            }
        });

        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                repaint();
            }
        });
    }

    // Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Acepta los cambios realizados*/
    private void aceptar() {
        // usuario y red LAN
        usuario = campoUsuario.getText();
        ip = campoIP.getText();

        // selecciona el dispositivo de audio
        indexAudio = dispAudio.getSelectedIndex();
        if (indexAudio == listaAudio.size()) {
            audioML = null;
        } else {
            audioML = ((CaptureDeviceInfo) listaAudio.elementAt(indexAudio)).getLocator();
        }

        // selecciona el formato del audio
        if (hayFormatoAudio) {
            // This is read before crearProcessor clears and refills the Choice, so the user's
            // selection is captured before the reset.
            indexFormatoAudio = formatoAudio.getSelectedIndex();
        } else {
            indexFormatoAudio = -1;
        }

        // actualiza el Processor de audio
        matarProcessor(audio);
        audio = crearProcessor(audioML, formatoAudio,
                indexFormatoAudio); // new Audio Processor
        if (hayFormatoAudio && audio != null) {
            // The Choice is refilled by crearProcessor, so the committed selection is selected
            // again. This assumes the index still fits the new list; a device that fails now
            // leaves the Choice empty and gets the placeholder entry.
            formatoAudio.select(indexFormatoAudio);
        } else {
            formatoAudio.add(idioma.texto(2923)); // no seleccionado
        }

        // selecciona el dispositivo de video
        indexVideo = dispVideo.getSelectedIndex();
        if (indexVideo == listaVideo.size()) {
            videoML = null;
        } else {
            videoML = ((CaptureDeviceInfo) listaVideo.elementAt(indexVideo)).getLocator();
        }

        // selecciona el formato del video
        if (hayFormatoVideo) {
            indexFormatoVideo = formatoVideo.getSelectedIndex();
        } else {
            indexFormatoVideo = -1;
        }

        // actualiza el Processor de video
        matarProcessor(video);
        video = crearProcessor(videoML, formatoVideo,
                indexFormatoVideo); // new Video Processor
        if (hayFormatoVideo && video != null) {
            formatoVideo.select(indexFormatoVideo);
        } else {
            formatoVideo.add(idioma.texto(2923)); // no seleccionado
        }
    }

    /** Cancela los cambios realizados y deja los que hubiera*/
    private void cancelar() {
        // nombre de usuario y red LAN
        campoUsuario.setText(usuario);
        campoIP.setText(ip);

        // dispositivos de Audio y Video
        dispAudio.select(indexAudio);
        dispVideo.select(indexVideo);

        // actualiza el Processor de audio
        matarProcessor(audio);
        audio = crearProcessor(audioML, formatoAudio,
                indexFormatoAudio); // new Audio Processor
        // A negative index means no format was available, and a device that fails now leaves the
        // Choice empty: either way only the placeholder entry is shown.
        if (indexFormatoAudio < 0 || audio == null) {
            formatoAudio.add(idioma.texto(2923)); // no seleccionado
        } else {
            formatoAudio.select(indexFormatoAudio);
        }
        hayFormatoAudio = (indexFormatoAudio != -1);

        // Video
        matarProcessor(video);
        video = crearProcessor(videoML, formatoVideo,
                indexFormatoVideo); // new Video Processor
        if (indexFormatoVideo < 0 || video == null) {
            formatoVideo.add(idioma.texto(2923)); // no seleccionado
        } else {
            formatoVideo.select(indexFormatoVideo);
        }
        hayFormatoVideo = (indexFormatoVideo != -1);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void paint(Graphics g) {
        // actualiza las dimensiones de la ventana
        ancho = getSize().width - insets.left - insets.right;
        alto = getSize().height - insets.top - insets.bottom;

        //actualiza el Lenguaje
        setTitle(idioma.texto(29));
        etiquetaUsuario.setText(idioma.texto(2911) + ": ");
        etiquetaIP.setText(idioma.texto(2912) + ": ");
        etiquetaDispAudio.setText(idioma.texto(2913) + ": ");
        etiquetaFormatoAudio.setText(idioma.texto(2914) + ": ");
        etiquetaDispVideo.setText(idioma.texto(2915) + ": ");
        etiquetaFormatoVideo.setText(idioma.texto(2916) + ": ");
        botonAnonimo.setLabel(idioma.texto(2917));
        botonLocal.setLabel(idioma.texto(2918));
        botonAceptar.setLabel(idioma.texto(2919));
        botonCancelar.setLabel(idioma.texto(2920));

        // Configuracion inicial para mostrar user y red LAN
        etiquetaUsuario.setBounds(insets.left, insets.top + 1 * alto / 10, 3 * ancho / 10,
                ALTO_BOTON); // label usuario
        campoUsuario.setBounds(insets.left + 3 * ancho / 10, insets.top + 1 * alto / 10, 3 * ancho
                / 10
                + ANCHO_BOTON, ALTO_BOTON); // campo nombre
        botonAnonimo.setBounds(insets.left + 8 * ancho / 10, insets.top + 1 * alto / 10, ANCHO_BOTON,
                ALTO_BOTON); // boton

        etiquetaIP.setBounds(insets.left, insets.top + 2 * alto / 10, 3 * ancho / 10, ALTO_BOTON); // label
                                                                                                // IP
        campoIP.setBounds(insets.left + 3 * ancho / 10, insets.top + 2 * alto / 10, 3 * ancho / 10
                + ANCHO_BOTON, ALTO_BOTON); // campo
                                            // IP
        botonLocal.setBounds(insets.left + 8 * ancho / 10, insets.top + 2 * alto / 10, ANCHO_BOTON,
                ALTO_BOTON); // boton

        // Configuracion de Audio
        etiquetaDispAudio.setBounds(insets.left, insets.top + 3 * alto / 10, 3 * ancho / 10, ALTO_BOTON);
        dispAudio.setBounds(insets.left + 3 * ancho / 10, insets.top + 3 * alto / 10, 5 * ancho / 10
                + ANCHO_BOTON, ALTO_BOTON);
        etiquetaFormatoAudio.setBounds(insets.left, insets.top + 4 * alto / 10, 3 * ancho / 10, ALTO_BOTON);
        formatoAudio.setBounds(insets.left + 3 * ancho / 10, insets.top + 4 * alto / 10, 5 * ancho
                / 10
                + ANCHO_BOTON, ALTO_BOTON);

        // Configuracion de video
        etiquetaDispVideo.setBounds(insets.left, insets.top + 5 * alto / 10, 3 * ancho / 10, ALTO_BOTON);
        dispVideo.setBounds(insets.left + 3 * ancho / 10, insets.top + 5 * alto / 10, 5 * ancho / 10
                + ANCHO_BOTON, ALTO_BOTON);
        etiquetaFormatoVideo.setBounds(insets.left, insets.top + 6 * alto / 10, 3 * ancho / 10, ALTO_BOTON);
        formatoVideo.setBounds(insets.left + 3 * ancho / 10, insets.top + 6 * alto / 10, 5 * ancho
                / 10
                + ANCHO_BOTON, ALTO_BOTON);

        // Configura los botones finales
        botonAceptar.setBounds(insets.left + 6 * ancho / 10, insets.top + 8 * alto / 10, ANCHO_BOTON,
                ALTO_BOTON); // boton
        botonCancelar.setBounds(insets.left + 8 * ancho / 10, insets.top + 8 * alto / 10, ANCHO_BOTON,
                ALTO_BOTON); // boton
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Processor crearProcessor(MediaLocator medio, Choice formatos, int format) {
        Processor p;

        formatos.removeAll();

        // Create a processor for this media locator and wait for it to get
        // configured.
        if (medio == null) {
            return null;
        }

        // Create a processor for the specified media locator
        try {
            p = Manager.createProcessor(Manager.createDataSource(medio));
        } catch (Exception e) {
            System.err.println("Error creating processor: " + e);
            return null;
        }

        // Configure the processor
        if (!configurar(p)) {
            System.err.println("Processor not configured");
            p.close();
            return null;
        }

        TrackControl[] pista = p.getTrackControls();
        if (pista == null || pista.length < 1) {
            System.err.println("No track found in processor");
            p.close();
            return null;
        }

        // Set the output content descriptor to RAW_RTP
        p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW_RTP));

        // Check for only those streams enabled and
        // which allows RTP output.
        Format[] listaFormato;
        Format f;
        int index = 0;
        for (int i = 0; i < pista.length; i++) {
            if (pista[i].isEnabled()) {
                listaFormato = pista[i].getSupportedFormats();
                // One enabled track with an empty format list discards the whole processor, even
                // if other tracks had formats.
                if (listaFormato.length == 0) {
                    System.err.println("No valid RTP formats for the tracks");
                    p.close();
                    return null;
                }
                // Iterates all supported formats for this track
                for (int j = 0; j < listaFormato.length; j++) {
                    f = listaFormato[j];
                    formatos.add(f.toString());
                    // The format index runs across every supported format of every enabled track,
                    // not per track. With two enabled tracks of 3 formats each, index 4 sets the
                    // second track to its second format.
                    if (format == index) {
                        pista[i].setFormat(f);
                    }
                    index++;
                }
                // The index is cumulative, so this only returns null when no enabled track so far
                // has offered a format; an earlier enabled track with formats keeps later empty
                // ones from failing here.
                if (index == 0) {
                    p.close();
                    return null; // no format in this track
                }
            }
        }

        return p;
    }

    /**
     * Blocks the calling thread, polling every 50 ms while the processor is configuring. A processor
     * that fails to configure goes back to Unrealized. Returns whether it reached Configured.
     */
    private synchronized boolean configurar(Processor p) {
        if (p != null) {
            p.configure();
        }
        while (p != null && p.getState() == Processor.Configuring) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (p != null && p.getState() >= Processor.Configured);
    }

    /**
     * Stops and closes a processor; null is ignored. The reference is not cleared, so callers
     * reassign or stop using it afterwards.
     */
    private void matarProcessor(Processor p) {
        if (p != null) {
            p.stop();
            p.close();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** Payload Type de audio*/
    public String audioPT() {
        AudioFormat pcmAudioFormat = null;

        if (audio != null && hayFormatoAudio) {
            // usa los TrackControl para acceder a las propiedades que necesito
            for (int i = 0; i < audio.getTrackControls().length; i++) {
                if (audio.getTrackControls()[i].isEnabled()) {
                    pcmAudioFormat = (AudioFormat) audio.getTrackControls()[i].getFormat();
                }
            }

            // Falls back to parsing the Choice text as an encoding name when no enabled track
            // reports a format.
            if (pcmAudioFormat == null) {
                pcmAudioFormat = new AudioFormat(formatoAudio.getSelectedItem());
            }

            // obtiene su payload type correspondiente
            if (new AudioFormat(AudioFormat.ULAW_RTP).isSameEncoding(pcmAudioFormat)) {
                return "0";
            } else if (new AudioFormat(AudioFormat.DVI_RTP).isSameEncoding(pcmAudioFormat)) {
                // DVI has a different payload type per sample rate; any other rate gives "-1".
                if (pcmAudioFormat.getSampleRate() == 8000) {
                    return "5";
                }
                if (pcmAudioFormat.getSampleRate() == 16000) {
                    return "6";
                }
                if (pcmAudioFormat.getSampleRate() == 11025) {
                    return "16";
                }
                if (pcmAudioFormat.getSampleRate() == 22050) {
                    return "17";
                }
                return "-1";
            } else if (new AudioFormat(AudioFormat.G723_RTP).isSameEncoding(pcmAudioFormat)) {
                return "4";
            } else if (new AudioFormat(AudioFormat.G728_RTP).isSameEncoding(pcmAudioFormat)) {
                return "15";
            } else if (new AudioFormat(AudioFormat.G729_RTP).isSameEncoding(pcmAudioFormat)) {
                return "18";
            } else if (new AudioFormat(AudioFormat.G729A_RTP).isSameEncoding(pcmAudioFormat)) {
                return "18";
            } else if (new AudioFormat(AudioFormat.GSM_RTP).isSameEncoding(pcmAudioFormat)) {
                return "3";
            } else if (new AudioFormat("mpegaudio/rtp").isSameEncoding(pcmAudioFormat)) {
                return "14";
            } else {
                return "-1";
            }
        }

        return null;
    }

    /** Payload Type de Video*/
    public String videoPT() {
        VideoFormat cameraVideoFormat = null;

        if (video != null && hayFormatoVideo) {
            // usa los TrackControl para acceder a las propiedades que necesito
            for (int i = 0; i < video.getTrackControls().length; i++) {
                if (video.getTrackControls()[i].isEnabled()) {
                    cameraVideoFormat = (VideoFormat) video.getTrackControls()[i].getFormat();
                }
            }

            if (cameraVideoFormat == null) {
                cameraVideoFormat = new VideoFormat(formatoVideo.getSelectedItem());
            }

            // obtiene su payload type correspondiente
            if (new VideoFormat(VideoFormat.JPEG_RTP).isSameEncoding(cameraVideoFormat)) {
                return "26";
            } else if (new VideoFormat(VideoFormat.MPEG_RTP).isSameEncoding(cameraVideoFormat)) {
                return "32";
            } else if (new VideoFormat(VideoFormat.H261_RTP).isSameEncoding(cameraVideoFormat)) {
                return "31";
            } else if (new VideoFormat(VideoFormat.H263_RTP).isSameEncoding(cameraVideoFormat)) {
                return "34";
            } else if (new VideoFormat(VideoFormat.H263_1998_RTP).isSameEncoding(cameraVideoFormat)) {
                return "34";
            } else {
                return "-1";
            }
        }

        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** Muestra un informe sobre el estado del emisor o receptor*/
    public void infoTX() {
        AudioFormat pcmAudioFormat = null;
        VideoFormat cameraVideoFormat = null;
        String info = idioma.texto(2211) + ": " + RETURN + RETURN;

        // AUDIO
        // usa los TrackControl para acceder a las propiedades que necesito
        if (audio != null && hayFormatoAudio) {
            for (int i = 0; i < audio.getTrackControls().length; i++) {
                if (audio.getTrackControls()[i].isEnabled()) {
                    pcmAudioFormat = (AudioFormat) audio.getTrackControls()[i].getFormat();
                }
            }

            if (pcmAudioFormat == null) {
                pcmAudioFormat = new AudioFormat(formatoAudio.getSelectedItem());
            }
        } else {
            pcmAudioFormat = null;
        }

        info += (idioma.texto(2914) + ": ");
        if (pcmAudioFormat == null) {
            info += (idioma.texto(2212));
        } else {
            info += (pcmAudioFormat.getEncoding());
        }

        info += (RETURN + idioma.texto(2213));
        if (pcmAudioFormat == null) {
            info += ("---" + RETURN);
        } else {
            info += (pcmAudioFormat.getSampleRate() + " Hz" + RETURN);
        }
        info += (idioma.texto(2214));
        if (pcmAudioFormat == null) {
            info += ("---" + RETURN);
        } else {
            info += (pcmAudioFormat.getSampleSizeInBits() + " bits" + RETURN);
        }

        info += (idioma.texto(2215));
        if (pcmAudioFormat == null) {
            info += ("---" + RETURN + RETURN);
        } else {
            // For example, 8000 Hz × 16 bits gives 128000 bps.
            info += (pcmAudioFormat.getSampleRate() * pcmAudioFormat.getSampleSizeInBits()
                    + " bps" + RETURN + RETURN);
        }

        // VIDEO
        // usa los TrackControl para acceder a las propiedades que necesito
        if (video != null && hayFormatoVideo) {
            for (int i = 0; i < video.getTrackControls().length; i++) {
                if (video.getTrackControls()[i].isEnabled()) {
                    cameraVideoFormat = (VideoFormat) video.getTrackControls()[i].getFormat();
                }
            }

            if (cameraVideoFormat == null) {
                cameraVideoFormat = new VideoFormat(formatoVideo.getSelectedItem());
            }
        } else {
            cameraVideoFormat = null;
        }

        info += (idioma.texto(2916) + ": ");
        if (cameraVideoFormat == null) {
            info += (idioma.texto(2221));
        } else {
            info += (cameraVideoFormat.getEncoding());
        }

        info += (RETURN + idioma.texto(2222));
        if (cameraVideoFormat == null) {
            info += ("---" + RETURN);
        } else {
            info += (cameraVideoFormat.getFrameRate() + " Hz" + RETURN);
        }
        info += (idioma.texto(2223));
        if (cameraVideoFormat == null || cameraVideoFormat.getSize() == null) {
            info += ("---" + RETURN);
        } else {
            info += (cameraVideoFormat.getSize().height + idioma.texto(2224) + RETURN);
        }
        info += (idioma.texto(2225));
        if (cameraVideoFormat == null || cameraVideoFormat.getSize() == null) {
            info += ("---" + RETURN);
        } else {
            info += (cameraVideoFormat.getSize().width + idioma.texto(2224) + RETURN);
        }
        info += (idioma.texto(2226));
        if (cameraVideoFormat == null || cameraVideoFormat.getSize() == null) {
            info += ("---" + RETURN);
        } else {
            info += (cameraVideoFormat.getSize().height * cameraVideoFormat.getSize().width
                    + idioma.texto(2224) + RETURN);
        }
        info += (idioma.texto(2227));
        if (cameraVideoFormat == null || cameraVideoFormat.getSize() == null) {
            info += ("---" + RETURN + RETURN);
        } else {
            info += (cameraVideoFormat.getSize().height * cameraVideoFormat.getSize().width
                    + idioma.texto(2228) + RETURN + RETURN);
        }
        // muestra la ventana
        JOptionPane.showMessageDialog(getContentPane(), info, idioma.texto(2211),
                JOptionPane.PLAIN_MESSAGE);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** Elimina todos los componentes usados por la clase*/
    public void salir() {
        setVisible(false); // hides the Frame

        // desactiva processors
        matarProcessor(audio);
        matarProcessor(video);
        matarProcessor(audioTemp);
        matarProcessor(videoTemp);
        // dispose's window-closed event calls cancelar: with no devices left it opens no processors
        audioML = null;
        videoML = null;

        dispose(); // destroy all the resources.
    }
}
