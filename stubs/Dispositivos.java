/**
 * STAND-IN: a microphone and a camera for JMF, on machines that have neither.
 * It registers with JMF's CaptureDeviceManager a "microphone" that plays a
 * tone (a WAV file it writes) and a "camera" that plays stubs/camara.mov, and
 * commits them to the jmf.properties beside the JMF jar on the class path.
 * Preferencias then lists and uses them as it would real capture devices.
 * Run from the repository root: java -cp target/lib/jmf-2.1.1e.jar stubs/Dispositivos.java
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.DataOutputStream;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

public class Dispositivos {
	static final String MICROFONO = "Micrófono (stand-in)";
	static final String CAMARA = "Cámara (stand-in)";
	static final int FRECUENCIA = 8000;		// Hz
	static final int SEGUNDOS = 60;
	static final double TONO = 440.0;		// Hz

	public static void main(String[] args) throws IOException {
		File tono = new File("target", "microfono.wav").getAbsoluteFile();
		escribirTono(tono);
		registrar(new CaptureDeviceInfo(MICROFONO, new MediaLocator(tono.toURI().toString()),
			new Format[] {new AudioFormat(AudioFormat.LINEAR, FRECUENCIA, 16, 1)}));
		registrar(new CaptureDeviceInfo(CAMARA,
			new MediaLocator(new File("stubs", "camara.mov").getAbsoluteFile().toURI().toString()),
			new Format[] {new VideoFormat(VideoFormat.RGB)}));
		CaptureDeviceManager.commit();
		System.out.println("Registered: " + MICROFONO + ", " + CAMARA);
		System.exit(0);
	}

	// A device already registered under the same name is replaced
	static void registrar(CaptureDeviceInfo dispositivo) {
		CaptureDeviceInfo antiguo = CaptureDeviceManager.getDevice(dispositivo.getName());
		if (antiguo != null) CaptureDeviceManager.removeDevice(antiguo);
		CaptureDeviceManager.addDevice(dispositivo);
	}

	// A sine tone as a WAV file: linear PCM, 16-bit signed little-endian, mono
	static void escribirTono(File fichero) throws IOException {
		int muestras = FRECUENCIA * SEGUNDOS;
		DataOutputStream salida = new DataOutputStream(new FileOutputStream(fichero));
		salida.writeBytes("RIFF");
		salida.writeInt(Integer.reverseBytes(36 + 2 * muestras));
		salida.writeBytes("WAVEfmt ");
		salida.writeInt(Integer.reverseBytes(16));
		salida.writeShort(Short.reverseBytes((short) 1));			// PCM
		salida.writeShort(Short.reverseBytes((short) 1));			// mono
		salida.writeInt(Integer.reverseBytes(FRECUENCIA));
		salida.writeInt(Integer.reverseBytes(2 * FRECUENCIA));		// bytes per second
		salida.writeShort(Short.reverseBytes((short) 2));			// bytes per sample
		salida.writeShort(Short.reverseBytes((short) 16));			// bits per sample
		salida.writeBytes("data");
		salida.writeInt(Integer.reverseBytes(2 * muestras));
		for (int i = 0; i < muestras; i++) {
			short valor = (short) (8000 * Math.sin(2 * Math.PI * TONO * i / FRECUENCIA));
			salida.writeShort(Short.reverseBytes(valor));
		}
		salida.close();
	}
}
