/*
 * Starts the app under Robolectric with a synthetic microphone and lets the recording loop run for
 * a second of real and main-looper time. It then saves a screenshot and prints the loudest bin.
 * Tone is installed as the source for every AudioRecord before the activity is built, and it takes
 * its rate from the recorder that asks for it. PrefsTest reuses run.
 */
package eu.draveto.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: runs Sounds under Robolectric with the microphone fed a sine of -Dtone Hz (default
 * 1000), saves the window to target/sounds.png and prints the strongest bin and the total level.
 * Run with: mvn test -Dtest=Launch -Dtone=440
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Launch {

	/**
	 * Stands in for the microphone: a sine at a peak amplitude (full scale 1) with a little
	 * noise, at the recorder's rate. Tests change the amplitude and read the sizes asked for.
	 */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		final double hz;
		volatile double amplitude;
		/**
		 * Sizes of every read, in order; a copy-on-write list, so the loop thread can add while
		 * the test thread reads.
		 */
		final List<Integer> reads = new CopyOnWriteArrayList<>();
		final Random noise = new Random(1);
		int rate;
		/**
		 * Running sample index kept across reads, so the sine keeps its phase from one read to the
		 * next.
		 */
		long sample;

		Tone(double hz, double amplitude) {
			this.hz = hz;
			this.amplitude = amplitude;
		}

		static Tone feed(double hz, double amplitude) {
			Tone tone = new Tone(hz, amplitude);
			ShadowAudioRecord.setSourceProvider(record -> {
				tone.rate = record.getSampleRate();
				return tone;
			});
			return tone;
		}

		@Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			reads.add(size);
			for (int i = 0; i < size; i++, sample++) {
				// Peak of 32767 * amplitude counts plus Gaussian noise with a standard deviation
				// of 200 counts: amplitude 0.03 peaks near 983, about -30.5 dB full scale.
				double value = 32767 * amplitude * Math.sin(2 * Math.PI * hz * sample / rate) + 200 * noise.nextGaussian();
				// Clamped to the 16-bit range before the cast, so loud tones clip instead of
				// wrapping.
				data[offset + i] = (short) Math.max(-32768, Math.min(32767, Math.round(value)));
			}
			return size;
		}
	}

	/**
	 * Lets the loop run for about ms, running its posts to the main thread as the clock moves.
	 */
	static void run(int ms) throws InterruptedException {
		for (int i = 0; i < ms; i += 20) {
			// The real sleep lets the loop thread work; idling the looper advances the clock and
			// runs the posts queued meanwhile.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static int strongest(float[] levels) {
		// Starts at 1, so the DC bin 0 is never chosen.
		int best = 1;
		for (int k = 1; k < levels.length; k++) if (levels[k] > levels[best]) best = k;
		return best;
	}

	@Test public void start() throws Exception {
		Tone.feed(Double.parseDouble(System.getProperty("tone", "1000")), 0.03);
		ActivityController<Sounds> controller = Robolectric.buildActivity(Sounds.class).setup();
		Sounds sounds = controller.get();
		run(1000);
		View window = sounds.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/sounds.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The engine stops before the traces are read, so the loop no longer changes them.
		sounds.stopEngine();
		float[] live = sounds.soundView.traces[0].values;
		int best = strongest(live);
		// Bin and total levels are stored in dB full scale; adding the offset gives the printed dB
		// SPL.
		float offset = SoundView.splOffset();
		System.out.println(String.format(Locale.US, "strongest bin: %.1f Hz at %.1f dB SPL; total level: %.1f dB SPL; window saved to target/sounds.png",
				sounds.soundView.binHz(best), live[best] + offset, sounds.soundView.summary.values[0] + offset));
		controller.pause().stop().destroy();
	}
}
