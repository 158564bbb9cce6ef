/*
 * Runs the audio engine and the main screen. startEngine opens an AudioRecord and starts a
 * RecordingLoop thread that is given this activity, and stopEngine ends that thread before
 * releasing the recorder. jniFFT is the Java spectrum engine, keeping a cached window, a
 * JTransforms plan and a running power average between calls. jniCpuLoad turns /proc counters or
 * jniFFT's busy time into loads since its previous call. The menu toggles display modes, cycles
 * the range, restores defaults, opens settings or help, and saves a trace to a text file, asking
 * before it overwrites one.
 */
package eu.draveto.sounds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.jtransforms.fft.FloatFFT_1D;
import pl.edu.icm.jlargearrays.ConcurrencyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Main screen. Records the microphone, runs RecordingLoop on its own thread and shows the
 * spectrum in SoundView; the side panel holds the status text, the long-filter indicator, the
 * CPU load bar and the noise output level.
 */
public class Sounds extends Activity implements FileSaveDialog.SaveListener, ConfirmDialog.ConfirmListener {

	/**
	 * Set in onCreate; SoundView reads the sample rate and the clip flag through it.
	 */
	static Sounds instance;

	AudioRecord recorder;
	/**
	 * Cleared on the UI thread in stopEngine, which then waits for loopThread to end; volatile so
	 * the change is seen across threads.
	 */
	volatile boolean running;
	boolean syncMode, needsReset, roundVisible;
	int pendingSamples, bufferPos, sampleRate, loopMode, clipFlag, showMode;
	short[] sampleBuffer, readBuffer;
	float[] fftOutput;
	AudioTrack playback;
	LatencyTuner latencyTuner = new LatencyTuner();
	SoundView soundView;
	View drawerView;
	TextView infoText;
	CpuLoad cpuLoadView;
	ProgressBar roundIndicator;
	Thread loopThread;
	/**
	 * The file and text of a save that waits for the overwrite confirmation.
	 */
	File saveFile;
	String saveText;

	// FFT engine: the transform of the last size, the averaged power per bin, time spent in jniFFT
	FloatFFT_1D fft;
	int fftPlanSize;
	float[] fftPower;
	long fftBusyNanos;
	/**
	 * The window of the last frame length and type, and its sum: made again only when either changes.
	 */
	float[] fftWindow = new float[0];
	int fftWindowType;
	double fftWindowSum;
	/**
	 * For each jniCpuLoad argument: work and time at the previous call.
	 */
	final long[][] cpuLoadLast = new long[3][2];

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Before the layout: CpuLoad reads the scaled sizes in its constructor.
		Prefs.init(this);
		setContentView(R.layout.layout_sounds);
		soundView = (SoundView) findViewById(R.id.sound_view);
		drawerView = findViewById(R.id.drawer_view);
		infoText = (TextView) findViewById(R.id.info_text);
		cpuLoadView = (CpuLoad) findViewById(R.id.cpu_load);
		roundIndicator = (ProgressBar) findViewById(R.id.round_indicator);
		((SeekBar) findViewById(R.id.noise_level)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The noise bar drives setLoopMode directly with its 0..10 position.
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { setLoopMode(progress); }
			@Override public void onStartTrackingTouch(SeekBar bar) { }
			@Override public void onStopTrackingTouch(SeekBar bar) { }
		});
	}

	/**
	 * Runs after the settings screen has reloaded the statics in its onPause.
	 */
	@Override protected void onResume() {
		super.onResume();
		// The engine is built on the first resume, when no recorder exists yet, or rebuilt when a
		// setting that shapes it changed; other setting changes apply without stopping the
		// recording.
		if ( recorder == null || Prefs.engineKeysChanged ) startEngine();
		// setFlags(value, mask) sets or clears only the one flag under the mask.
		getWindow().setFlags(Prefs.fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(Prefs.screenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// CpuLoad takes its width from showCpu when measured.
		cpuLoadView.requestLayout();
		// Clearing the change flags here means a later resume without new edits restarts nothing.
		Prefs.prefsChanged = Prefs.displayKeysChanged = Prefs.engineKeysChanged = false;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		stopEngine();
		// The noise track outlives the engine and is released only with the activity.
		if ( playback != null ) playback.release();
	}

	void startEngine() {
		// Stopping first makes a repeated call replace the old recorder and thread instead of
		// leaving them running.
		stopEngine();
		sampleRate = Prefs.sample48 ? Prefs.recordSampleRate : 44100;
		int size = Prefs.fftSize;
		int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least 2 * sampleRate bytes, one second of 16-bit mono, or the device
		// minimum when that is larger.
		recorder = new AudioRecord(Prefs.audioSourceIds[Prefs.audioSource], sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, 2 * sampleRate));
		sampleBuffer = new short[size];
		readBuffer = new short[size * Prefs.computeDecimation()];
		// jniFFT writes size/2 levels, one per bin.
		fftOutput = new float[size / 2];
		// Set so the new loop starts its averaging afresh.
		needsReset = true;
		recorder.startRecording();
		// running is set before the thread starts, so its first check sees true.
		running = true;
		loopThread = new Thread(new RecordingLoop(this));
		loopThread.start();
	}

	void stopEngine() {
		running = false;
		// The join comes before recorder.stop and release, so the loop thread is no longer reading
		// when the recorder goes.
		if ( loopThread != null ) try {
			loopThread.join();
		} catch (InterruptedException e) {
		}
		if ( recorder != null ) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	void setRoundVisible(boolean visible) {
		roundVisible = visible;
		roundIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Noise output level 0..10. The track is made once, filled with white noise and looped; the
	 * loop plays it while the level is above 0.
	 */
	void setLoopMode(int level) {
		if ( level > 0 && playback == null ) {
			playback = Prefs.createAudioTrack(Prefs.nativeSampleRate, Prefs.minBufferSize);
			// random bytes are uniform 16-bit little-endian samples
			byte[] noise = new byte[Prefs.minBufferSize & ~1];
			Prefs.random.nextBytes(noise);
			// noise.length is even because of & ~1, so only whole 16-bit samples are written: 3529
			// bytes would become 3528.
			playback.write(noise, 0, noise.length);
			// The loop end is noise.length / 2, the number of 16-bit samples written; a count of
			// -1 loops without end.
			playback.setLoopPoints(0, noise.length / 2, -1);
		}
		loopMode = level;
		// Volume is linear in the level: 5 gives 0.5.
		if ( level > 0 ) playback.setVolume(level / 10f);
		else if ( playback != null ) playback.pause();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sounds, menu);
		Prefs.updateMenuActions(menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Titles show the current state; invalidateOptionsMenu after each choice refreshes them.
		menu.findItem(R.id.sounds_item_mode).setTitle(showMode == 0 ? "Avg" : "Live");
		menu.findItem(R.id.sounds_item_sync).setTitle(syncMode ? "Sync" : "Async");
		menu.findItem(R.id.sounds_item_range).setTitle(Prefs.formatRtaRange(soundView.range, 0));
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if ( itemId == R.id.sounds_item_mode ) {
			showMode = 1 - showMode;
			// Live frames leave the averages alone, so averaging starts again from the next frame.
			needsReset = true;
		} else if ( itemId == R.id.sounds_item_sync ) syncMode = !syncMode;
		else if ( itemId == R.id.sounds_item_range ) soundView.range = (soundView.range + 1) % Prefs.rtaLeftFreqs.length;
		else if ( itemId == R.id.sounds_item_defaults ) {
			syncMode = false;
			// The engine restarts only when restoring the defaults changed an engine setting.
			if ( Prefs.applyDefaultsIfChanged(this) ) startEngine();
		} else if ( itemId == R.id.sounds_item_save ) FileSaveDialog.showSaveDialog(this, this, 0, "spectrum");
		else if ( itemId == R.id.sounds_item_quick ) startActivity(new Intent(this, PrefsWrap.class).putExtra("prefid", R.xml.prefs_quick));
		else if ( itemId == R.id.sounds_item_settings ) startActivity(new Intent(this, PrefsWrap.class));
		else if ( itemId == R.id.sounds_item_help ) startActivity(new Intent(this, Help.class));
		else return super.onOptionsItemSelected(item);
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Writes name.txt in the app's external files folder: "# comment", then one "Hz TAB dB" line
	 * per bin of the chosen trace. An existing file is only overwritten after ConfirmDialog.
	 */
	@Override public void onSave(int code, String name, String comment, int trace, boolean calibrated) {
		// The chosen trace is read now and the text is built at once, so a later confirmation
		// writes this snapshot.
		float[] values = soundView.traces[trace].values;
		float offset = calibrated ? SoundView.splOffset() : 0;
		StringBuilder text = new StringBuilder("# " + comment + "\n");
		for (int k = 0; k < values.length; k++)
			text.append(soundView.binHz(k)).append('\t').append(values[k] + offset).append('\n');
		// Kept in fields so onChoice can write the same text once the overwrite is confirmed.
		saveText = text.toString();
		saveFile = new File(getExternalFilesDir(null), name + ".txt");
		if ( saveFile.exists() ) ConfirmDialog.showConfirm(this, this, code, "Overwrite " + name + ".txt?", "The file exists already.");
		else writeSaveFile();
	}

	@Override public void onChoice(int code, int which) {
		// Only the positive button writes; any other choice leaves the file as it was.
		if ( which == DialogInterface.BUTTON_POSITIVE ) writeSaveFile();
	}

	void writeSaveFile() {
		// try-with-resources closes the writer on success and on failure; either way a toast
		// reports the result.
		try (FileWriter writer = new FileWriter(saveFile)) {
			writer.write(saveText);
			Toast.makeText(this, "Saved " + saveFile.getName(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, "Not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Spectrum of the newest min(pos, size) samples before pos, windowed and zero-padded to size,
	 * as size/2 levels in dB full scale (floor -200). flags: window in the low 7 bits (0
	 * rectangular, 1 Hann, 2 Blackman), 0x10 for a frame that stands alone instead of updating the
	 * average P = P * (1 - scale) + p * scale, 0x100 for the packed real FFT, the thread count from
	 * bit 12 up. The NEON bit 0x80 has no Java path.
	 */
	synchronized void jniFFT(int size, int pos, int flags, float scale, short[] in, float[] out) {
		long start = System.nanoTime();
		// With 0x10 set, the frame is not mixed into fftPower.
		boolean packed = (flags & 0x100) != 0, average = (flags & 0x10) == 0;
		// the window type shares the low 7 bits with the 0x10 flag
		int count = Math.min(pos, size), window = flags & 0x7f & ~0x10;
		// The window is remade only when its length or type changes. When pos is below size the
		// window is shorter than the transform: pos 1000 and size 4096 window 1000 samples and pad
		// 3096 zeros.
		if ( fftWindow.length != count || fftWindowType != window ) {
			fftWindow = new float[count];
			fftWindowType = window;
			fftWindowSum = 0;
			for (int i = 0; i < count; i++) {
				double phase = 2 * Math.PI * i / count;
				// Periodic Hann and Blackman over count points; any other type is rectangular, 1
				// everywhere.
				double w = window == 1 ? 0.5 - 0.5 * Math.cos(phase)
						: window == 2 ? 0.42 - 0.5 * Math.cos(phase) + 0.08 * Math.cos(2 * phase) : 1;
				fftWindowSum += w;
				fftWindow[i] = (float) w;
			}
		}
		// A fresh zeroed array on every call: packed holds size reals, complex interleaves real
		// and imaginary parts in 2 * size, so the unwritten slots are the zero padding.
		float[] data = new float[packed ? size : 2 * size];
		// The newest count samples end just before pos.
		for (int i = 0; i < count; i++) data[packed ? i : 2 * i] = fftWindow[i] * in[pos - count + i];
		// The thread count comes from bits 12 up, at least 1: flags 0x3102 ask for 3.
		ConcurrencyUtils.setNumberOfThreads(Math.max(1, flags >> 12));
		// The plan is rebuilt only when the size changes.
		if ( fft == null || fftPlanSize != size ) {
			fft = new FloatFFT_1D(size);
			fftPlanSize = size;
		}
		if ( packed ) fft.realForward(data);
		else fft.complexForward(data);
		// The averages are reset only by a size change.
		if ( average && (fftPower == null || fftPower.length != size / 2) ) fftPower = new float[size / 2];
		// Scales so that a full-scale sine centred on a bin reads 1, or 0 dB, since that bin's
		// magnitude is 32768 * window sum / 2.
		double norm = 2 / (fftWindowSum * 32768);
		for (int k = 0; k < size / 2; k++) {
			// packed: data[1] is the real part at size/2, so bin 0 has no imaginary part there
			double re = data[2 * k] * norm, im = packed && k == 0 ? 0 : data[2 * k + 1] * norm;
			float power = (float) (re * re + im * im);
			// Exponential average: with scale 0.25, a stored 1.0 and a new 0 give 0.75; scale 1
			// keeps only the new frame.
			if ( average ) power = fftPower[k] = fftPower[k] * (1 - scale) + power * scale;
			// A zero power would give negative infinity, so levels stop at -200 dB.
			out[k] = (float) Math.max(-200, 10 * Math.log10(power));
		}
		// The busy time feeds jniCpuLoad(1), benchmark runs included.
		fftBusyNanos += System.nanoTime() - start;
	}

	/**
	 * 0: the device's load in cores, from /proc/stat. 1: the engine's busy fraction, time inside
	 * jniFFT over wall time. 2: this process's load in cores, from /proc/self/stat. Each is taken
	 * since the previous call with the same argument; 0 when unreadable.
	 */
	float jniCpuLoad(int which) {
		// total starts as wall time in ns, the base for cases 1 and 2; case 0 replaces it with the
		// jiffy sum.
		long work, total = System.nanoTime();
		try {
			if ( which == 1 ) work = fftBusyNanos;
			else if ( which == 0 ) {
				// cpu user nice system idle iowait irq softirq steal
				String[] fields = readFirstLine("/proc/stat").trim().split("\\s+");
				total = 0;
				// Sums user through steal, the eight fields after the label.
				for (int i = 1; i < Math.min(fields.length, 9); i++) total += Long.parseLong(fields[i]);
				// Busy time is everything except idle and iowait.
				work = total - Long.parseLong(fields[4]) - Long.parseLong(fields[5]);
			} else {
				// after the name in brackets: utime and stime are the 12th and 13th, in 10 ms ticks
				String stat = readFirstLine("/proc/self/stat");
				// Skipping ") " puts the state field at index 0, so fields[11] and fields[12] are
				// utime and stime; multiplying ticks by 10^7 gives ns.
				String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				work = (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) * 10000000L;
			}
		} catch (Exception e) {
			return 0;
		}
		long[] last = cpuLoadLast[which];
		// Load is the change in work over the change in total: 50 ticks, or 500 ms, over 1 s of
		// wall time gives 0.5. A total that did not advance gives 0 instead of a division by zero.
		float load = total > last[1] ? (float) (work - last[0]) / (total - last[1]) : 0;
		last[0] = work;
		last[1] = total;
		// The /proc/stat ratio is a fraction of all cores, so it is scaled to cores: 0.25 on 8
		// cores gives 2.
		return which == 0 ? load * getCoreCount() : load;
	}

	static String readFirstLine(String path) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			return reader.readLine();
		}
	}

	static int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	String getCpuLabel() {
		return Build.SUPPORTED_ABIS[0] + " x" + getCoreCount();
	}

	String benchmarkFft(int size) {
		// Uses the engine flags with the thread count LatencyTuner picks for this size, shifted
		// into bit 12; the call also updates threadsInUse.
		return fftTiming(size, Prefs.getEngineFlags() + 0x1000 * latencyTuner.threadCount(size));
	}

	void jniFFTbench(int flags) {
		// Logs six sizes, from 16k to 512k, doubling each time.
		for (int size = 0x4000; size <= 0x80000; size *= 2) Log.i("Sounds", "FFT " + fftTiming(size, flags));
	}

	/**
	 * Mean time of jniFFT at this size, as "16k: 2.1 ms". With 0x10 the live averages stay as they
	 * are. The first call, which makes the transform, is not timed.
	 */
	String fftTiming(int size, int flags) {
		short[] in = new short[size];
		float[] out = new float[size / 2];
		int runs = 4;
		// The untimed first call builds the plan and the window at this size.
		jniFFT(size, size, flags | 0x10, 1f, in, out);
		long start = System.nanoTime();
		for (int i = 0; i < runs; i++) jniFFT(size, size, flags | 0x10, 1f, in, out);
		// size >> 10 gives the label: 16384 becomes 16k.
		return (size >> 10) + "k: " + String.format(Locale.US, "%.1f", (System.nanoTime() - start) / 1e6 / runs) + " ms";
	}
}
