import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Idioma {
	/**
	 * version del fichero de lenguaje
	 */
    public final int VERSION=100;
	/**
	 * idioma por defecto
	 */
    public final String DEFAULT="Español";
	/**
	 * cadena de texto para mostrar en caso de que no pueda recoger el texto
	 */
    private final String NOT_FOUND="---";
	/**
	 * informada al 'true' cuando ya este listo para responder a peticiones
	 */
    public boolean ready=false;
	/**
	 * puntero al fichero de idioma
	 */
	private RandomAccessFile fichero;
	/**
	 * puntero a donde comienza el lenguaje en el fichero
	 */
	private long punteroInicio; /** posicion de la primera linea de idioma en el fichero */
	/**
	 * lista de ficheros de idioma disponibles
	 */
	public Disponibles disponibles;

   /**
	* lista de ficheros de idioma disponibles
	*/
	public class Disponibles {
		/**
		 * nombre del idioma
		 */
		public String[] nombre;
		/**
		 * objeto que apunta al fichero
		 */
		public File[] file;

		/**
		 * comprueba los ficheros de idioma disponibles
		 */
		public Disponibles() {
			// listFiles() returns null when the "lang" directory is missing or unreadable, so the
			// lookups on lista below would throw NullPointerException.
			File[] lista=new File("lang").listFiles(); /** lista de todos los ficheros */
			int index=0; /** indice donde situar el siguiente idioama encontrado */
			String[] preNombre=new String[lista.length]; /** lista de nombres validos */
			File[] preFile=new File[lista.length]; /** lista de objetos que apuntan a los ficheros */

			for (int i=0; i<lista.length; i++)
				/** booqueda de ficheros de idioma que tengan la extensión correcta */
				if (((lista[i].getName()).endsWith(".fiu")) && (lista[i].canRead())) {
					try {
						int numero; /** numero */
						String cadena; /** cadena */
						// Each file opened here is assigned to the shared field and never closed;
						// cargar() later replaces the field with the chosen file.
						fichero=new RandomAccessFile(lista[i], "r");
						// The file starts with its version as ASCII digits; files with a version
						// above VERSION, or without the exact "Fichero de Idioma" header, are not
						// listed.
						if (leerInt(fichero)<=VERSION)
							if ((fichero.readLine()).equals("Fichero de Idioma")) {
								// The language name is the text on the entry whose number is 0; if
								// no such entry exists, reading reaches end of file, the exception
								// is swallowed and the file is left out.
								do {
									numero=leerInt(fichero);
									cadena=fichero.readLine();
								} while (numero!=0);
								preNombre[index]=new String(cadena);
								preFile[index++]=lista[i];
							}
					} catch (Exception e) {}
				}
			// paso de las listas preliminares a las definitivas
			nombre=new String[index];
			file=new File[index];
			for (int i=0; i<index; i++) {
				nombre[i]=new String(preNombre[i]);
				file[i]=preFile[i];
			}
		}

		/**
		 * comprueba si un lenguaje esta disponible
		 *
		 * @param idioma
		 * @return
		 */
		public boolean isDisponible(int idioma) {
			// Rejects indices outside the list (such as the -1 from an unmatched name) and files
			// that can no longer be read.
			boolean ok=false;

			if ((idioma>=0) && (idioma<file.length))
				if (file[idioma].canRead())
					ok=true;
			return ok;
		}

		/**
		 *  cierra el enlace a los ficheros de idioma
		 */
		public void salir() {
			try {
				finalize();
			} catch (Throwable t) {}
		}
	}

	/**
	 * constructor
	 */
	public Idioma() {
		init(DEFAULT);
	}

	/**
	 * constructor
	 *
	 * @param idioma
	 */
	public Idioma(String idioma) { // constructor
		init(idioma);
	}

	/**
	 * inicializacion
	 *
	 * @param idioma
	 */
	private void init(String idioma) {
		disponibles=new Disponibles();
		// Falls back in order: the requested name, then DEFAULT, then the first listed file. If
		// none loads, ready stays false and texto() returns NOT_FOUND.
		if (!cargar(idioma))
			if (!cargar(DEFAULT))
				cargar(0);
	}

	/**
	 * lee un entero del fichero
	 *
	 * @param fichero
	 * @return
	 * @throws java.io.IOException
	 */
	private int leerInt(RandomAccessFile fichero) throws IOException {
		int numero; /** caracter leido */
		int entero; /** numero obtenido */

		// Reads ASCII digits until the first non-digit byte, which is consumed and dropped. For
		// "123 Hola", 123 is returned and readLine() then gives "Hola". With no leading digit the
		// result is -1.
		numero=fichero.readByte()-'0';
		if ((numero>=0) && (numero<=9))
			entero = 0;
		else
			entero=-1;
		while ((numero>=0) && (numero<=9)) {
			entero=entero*10+numero;
			numero=fichero.readByte()-'0';
		}
		return entero;
	}

	/**
	 * carga el lenguaje
	 *
	 * @param idioma
	 * @return
	 */
	public boolean cargar(String idioma) {
		int indiceIdioma=-1; /** numero de idioma pedido */

		// The comparison ignores case. If two files share a name, the last one listed wins.
		for (int i=0; i<disponibles.nombre.length; i++)
			if ((disponibles.nombre[i].toUpperCase()).equals(idioma.toUpperCase()))
				indiceIdioma=i;
		return cargar(indiceIdioma);
	}

	/**
	 * carga el lenguaje
	 *
	 * @param idioma
	 * @return
	 */
	public synchronized boolean cargar(int idioma) {
		// The file that was open is closed before the new one is tried, so a failed load leaves no
		// language loaded and does not keep the old one.
		if (ready) {
			ready=false;
			try {
				fichero.close();
			} catch (Exception e) {}
		}
		if (disponibles.isDisponible(idioma))
			try {
				fichero=new RandomAccessFile(disponibles.file[idioma], "r");
				if ((leerInt(fichero)<=VERSION) && (fichero.readLine()).equals("Fichero de Idioma")) {
					punteroInicio=fichero.getFilePointer();
					ready=true;
				} else
					try {
						fichero.close();
					} catch (Exception e) {}
			} catch (Exception e) {}
		return ready;
	}

	/**
	 * recoge una cadena de texto según el número de linea especificado
	 *
	 * @param linea
	 * @return
	 */
	public synchronized String texto(int linea) {
		String cadena; /** cadena leida */

		if (!ready)
			cadena=NOT_FOUND;
		else {
			try {
				// Each lookup is a linear scan from the first entry. An unknown number reaches end
				// of file, where readLine() returns null, and the byte read that follows throws
				// EOFException, so NOT_FOUND is returned.
				fichero.seek(punteroInicio);
				int numero; /** indice de la linea */

				do {
					numero=leerInt(fichero);
					cadena=fichero.readLine();
				} while (numero!=linea);
			} catch (Exception e) {
				cadena=NOT_FOUND;
			}
		}
		return cadena;
	}

	/**
	 * cierra el fichero
	 */
	public void salir() {
		ready=false;
		try {
			fichero.close();
		} catch (Exception e) {}
		disponibles.salir();
		try {
			finalize();
		} catch (Throwable t) {}
	}
}
