/*
 * Writes a ten-second 440 Hz sine tone as a WAV file and registers it with JMF's
 * CaptureDeviceManager as a microphone, along with the movie file in stubs as a camera, so tests
 * can list and open capture devices without hardware.
 */
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** A microphone (a tone in a WAV file) and a camera (stubs/camara.mov), known to JMF in this JVM only. */
class DispositivosDePrueba {

	static void registrar() throws Exception {
		File tono = new File("target", "tono-prueba.wav");
		// Two bytes per sample at 8000 samples a second for ten seconds gives 160000 bytes, which
		// is 80000 frames.
		byte[] muestras = new byte[2 * 8000 * 10];
		for (int i = 0; i < muestras.length / 2; i++) {
			// Amplitude 8000 out of 32767; at i = 1 the value is about 8000 × sin(0.3456) ≈ 2710.
			short valor = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Low byte first, matching the little-endian format passed to AudioSystem.write.
			muestras[2 * i] = (byte) valor;
			muestras[2 * i + 1] = (byte) (valor >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(muestras),
			new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), muestras.length / 2),
			AudioFileFormat.Type.WAVE, tono);
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Micrófono de prueba",
			new MediaLocator(tono.toURI().toString()), new Format[] {new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1)}));
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Cámara de prueba",
			new MediaLocator(new File("stubs", "camara.mov").toURI().toString()), new Format[] {new VideoFormat(VideoFormat.RGB)}));
	}
}
