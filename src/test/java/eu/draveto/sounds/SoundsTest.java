/*
 * Robolectric tests that start the Sounds activity, feed it a synthetic tone through Launch.Tone
 * and drive it from its menu, dialogs and noise seek bar. Between steps they call Launch.run, then
 * check the traces, flags, views and files the activity leaves. The last two tests call the
 * engine's FFT, CPU-load and thread-count methods directly on a bare Sounds. Preferences stored
 * before start() apply at launch, while later changes need Prefs.loadPreferences and a pause and
 * resume. Tests call stopEngine before reading traces so the values no longer change under the
 * asserts.
 */
package eu.draveto.sounds;

import static eu.draveto.sounds.Launch.run;
import static eu.draveto.sounds.Launch.strongest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1, 2, 10, 11 and 12 through Sounds as Robolectric starts it, and the engine's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
	/**
	 * Set by start() and torn down by stop() after each test; stays null in tests that never
	 * launch the activity.
	 */
	ActivityController<Sounds> controller;
	Sounds sounds;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void store(String key, String value) {
		// commit writes synchronously, so the value is in place before the activity or Prefs reads
		// it.
		stored().edit().putString(key, value).commit();
	}

	Sounds start() {
		// setup() takes the activity through create, start and resume, so the engine is running
		// when this returns.
		controller = Robolectric.buildActivity(Sounds.class).setup();
		return sounds = controller.get();
	}

	@After public void stop() {
		// Pausing and destroying lets the engine stop before the next test starts another
		// activity.
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * Records the colours of the traces and the texts that a draw makes.
	 */
	static class DrawLog extends Canvas {
		/**
		 * Colours are kept in draw order, so comparing the list checks both which traces were
		 * drawn and their order.
		 */
		final List<Integer> pathColors = new ArrayList<>();
		final List<String> texts = new ArrayList<>();

		DrawLog() {
			// The bitmap gives the canvas a real size for the view to lay out against; nothing is
			// actually painted into it.
			super(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
		}

		@Override public void drawPath(Path path, Paint paint) {
			pathColors.add(paint.getColor());
		}

		@Override public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}
	}

	/**
	 * The menu as the action bar builds it: created, then prepared.
	 */
	static Menu menu(Activity activity) {
		// Creating and then preparing the menu means item titles reflect the activity's current
		// mode, sync and range.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static DrawLog draw(View view) {
		DrawLog log = new DrawLog();
		view.draw(log);
		return log;
	}

	@Test public void liveSpectrumShowsTheToneAndClipsForAboutASecond() throws Exception {
		Launch.Tone tone = Launch.Tone.feed(3000, 0.03);
		start();
		// Switching the mode makes the view draw three traces: valley first, then peak, then live,
		// as the colour order shows.
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_mode);
		run(400);
		SoundView view = sounds.soundView;
		DrawLog log = draw(view);
		assertEquals(List.of(Prefs.traceColorValues[2], Prefs.traceColorValues[1], Prefs.traceColorValues[0]), log.pathColors);
		assertFalse(log.texts.contains("CLIP"));
		assertTrue(view.lagMs >= 0);

		// Full-scale amplitude clips the input; clipFlag must turn positive and the view must draw
		// the CLIP text.
		tone.amplitude = 1;
		run(200);
		assertTrue(sounds.clipFlag > 0);
		assertTrue(draw(view).texts.contains("CLIP"));
		tone.amplitude = 0.03;
		// 1300 more at a quiet level lets the clip flag run down to 0.
		run(1300);
		assertEquals(0, sounds.clipFlag);

		sounds.stopEngine();
		float[] live = view.traces[0].values, peak = view.traces[1].values, valley = view.traces[2].values;
		// The tolerance is binHz(1), about one bin's width.
		assertEquals(3000, view.binHz(strongest(live)), view.binHz(1));
		// the peak still holds the clipped tone, the valley the quiet one
		assertTrue(peak[strongest(live)] > live[strongest(live)] + 20);
		for (int k = 0; k < live.length; k++) assertTrue(peak[k] >= live[k] && live[k] >= valley[k]);
		float total = view.summary.values[0];
		// The summed level is above the strongest bin but under 15 dB more, since most of the
		// power sits in that bin.
		assertTrue(total > live[strongest(live)] && total < live[strongest(live)] + 15);
		// The first text is the total plus splOffset at one decimal, formatted with Locale.US so
		// the separator is a dot.
		assertEquals(String.format(java.util.Locale.US, "%.1f dB", total + SoundView.splOffset()), draw(view).texts.get(0));
	}

	@Test public void longFilterDecimatesAndShowsTheRoundIndicatorWhileFilling() throws Exception {
		// A 30000 filter time makes the engine decimate and show the round indicator while its
		// filter fills.
		store("filterTime", "30000");
		Launch.Tone tone = Launch.Tone.feed(1000, 0.03);
		start();
		run(1500);
		assertTrue(sounds.roundVisible);
		assertEquals(View.VISIBLE, sounds.findViewById(R.id.round_indicator).getVisibility());
		// the first read takes 4096 samples after decimation by 2
		assertEquals(8192, (int) tone.reads.get(0));
		sounds.stopEngine();
		// Decimation must not move the tone: the strongest bin still maps to 1000 Hz within 2 Hz.
		assertEquals(1000, sounds.soundView.binHz(strongest(sounds.soundView.traces[0].values)), 2);
	}

	@Test public void menuSwitchesModeSyncRangeAndRestoresDefaults() throws Exception {
		// The stored left edge of 100 shows up later as the range title "100-20k Hz".
		store("rtaLeft1", "100");
		Launch.Tone tone = Launch.Tone.feed(1000, 0.03);
		start();
		run(200);
		assertEquals(4096, (int) tone.reads.get(0));
		// Every read size stays between 4096 and 65536 and is a whole multiple of 1024.
		for (int size : tone.reads) assertTrue(size >= 4096 && size <= 65536 && size % 1024 == 0);

		shadowOf(sounds).clickMenuItem(R.id.sounds_item_mode);
		assertEquals(1, sounds.showMode);
		assertEquals("Live", menu(sounds).findItem(R.id.sounds_item_mode).getTitle().toString());
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_sync);
		assertTrue(sounds.syncMode);
		run(300);
		// In sync mode the latest read takes 65536 samples at once.
		assertEquals(65536, (int) tone.reads.get(tone.reads.size() - 1));
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_range);
		assertEquals(1, sounds.soundView.range);
		assertEquals("100-20k Hz", menu(sounds).findItem(R.id.sounds_item_range).getTitle().toString());

		store("fftSize", "16384");
		Prefs.loadPreferences(sounds);
		// The flag, with the pause and resume, makes the activity rebuild its buffers; fftSize
		// 16384 gives 8192 output bins.
		Prefs.engineKeysChanged = true;
		controller.pause().resume();
		assertEquals(8192, sounds.fftOutput.length);
		// Defaults turn sync off and bring the output back to 32768 bins.
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_defaults);
		assertFalse(sounds.syncMode);
		assertEquals(32768, sounds.fftOutput.length);
		assertEquals("Async", menu(sounds).findItem(R.id.sounds_item_sync).getTitle().toString());
	}

	@Test public void saveWritesTheChosenTraceAndAsksBeforeOverwriting() throws Exception {
		Launch.Tone.feed(1000, 0.03);
		start();
		run(300);
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_mode);
		sounds.stopEngine();
		File file = new File(sounds.getExternalFilesDir(null), "first.txt");

		save("first", "one", R.id.file_peak, false, null);
		List<String> lines = Files.readAllLines(file.toPath());
		float[] peak = sounds.soundView.traces[1].values;
		assertEquals("# one", lines.get(0));
		assertEquals(peak.length + 1, lines.size());
		assertEquals(sounds.soundView.binHz(100) + "\t" + peak[100], lines.get(101));

		// With calibration on, the stored valley values come out 100 above the raw trace.
		save("first", "two", R.id.file_valley, true, DialogInterface.BUTTON_NEGATIVE);
		// Answering no to the overwrite question leaves the first file as it was.
		assertEquals("# one", Files.readAllLines(file.toPath()).get(0));
		save("first", "three", R.id.file_valley, true, DialogInterface.BUTTON_POSITIVE);
		lines = Files.readAllLines(file.toPath());
		assertEquals("# three", lines.get(0));
		float[] valley = sounds.soundView.traces[2].values;
		assertEquals(valley[100] + 100, Float.parseFloat(lines.get(101).split("\t")[1]), 1e-3);

		save("my file", "", R.id.file_live, false, null);
		// A space in the name is saved as an underscore.
		assertTrue(new File(sounds.getExternalFilesDir(null), "my_file.txt").exists());
		int files = sounds.getExternalFilesDir(null).list().length;
		save("", "empty", R.id.file_live, false, null);
		// An empty name writes no file, so the count stays the same.
		assertEquals(files, sounds.getExternalFilesDir(null).list().length);

		// Turning the phone drops an open overwrite question and keeps the file.
		save("first", "four", R.id.file_live, false, null);
		// Recreating drops the open overwrite question, so "# three" must survive.
		sounds = controller.recreate().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("# three", Files.readAllLines(file.toPath()).get(0));
		// It brings the save dialog back, name kept, on the new activity.
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_save);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.file_name)).setText("turned");
		// Recreating with the save dialog open must bring it back on the new activity with the
		// typed name.
		sounds = controller.recreate().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(new File(sounds.getExternalFilesDir(null), "turned.txt").exists());
	}

	/**
	 * Fills the save dialog from the menu and presses Save; confirm answers the overwrite question.
	 */
	void save(String name, String comment, int trace, boolean calibrated, Integer confirm) {
		shadowOf(sounds).clickMenuItem(R.id.sounds_item_save);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText nameEdit = dialog.findViewById(R.id.file_name);
		// Cleared first because the dialog can carry over an earlier name.
		nameEdit.setText("");
		nameEdit.append(name);
		((EditText) dialog.findViewById(R.id.file_comment)).setText(comment);
		dialog.findViewById(trace).performClick();
		if (calibrated) dialog.findViewById(R.id.file_cal).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the save run and any overwrite question appear.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		if (confirm != null) {
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			// The question shows the name exactly as typed, before any underscore swap.
			assertEquals("Overwrite " + name + ".txt?", shadowOf(ask).getTitle().toString());
			ask.getButton(confirm).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	@Test public void cpuBarAndStatusTextFollowTheLoop() throws Exception {
		stored().edit().putBoolean("showCpu", true).commit();
		// The test turns on the debuggable flag before starting the activity.
		app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Launch.Tone.feed(1000, 0.03);
		start();
		CpuLoad bar = sounds.cpuLoadView;
		// the device and process loads can be 0 over a short time: these mark them unset
		bar.upperLoad = bar.loadOffset = -1;
		run(600);
		sounds.stopEngine();
		// The shown bar is three bar widths wide.
		assertEquals((int) (Prefs.barWidth * 3), bar.getMeasuredWidth());
		// After the run every load must have been set to a real value, replacing the -1 marks.
		assertTrue(bar.coreCount >= 1 && bar.lowerLoad > 0 && bar.upperLoad >= 0 && bar.loadOffset >= 0);
		assertTrue(sounds.infoText.getText().toString().startsWith("read="));

		// the filled part never rises above the outline
		bar.loadOffset = 0.5f;
		// With loadOffset 0.5, the filled value 1.8 against an outline of 2 is held to 2 - 0.5 =
		// 1.5, while 1 stays 1.
		bar.setLoad(2, 1.8f, 2f);
		draw(bar);
		assertEquals(1.5f, bar.lowerLoad, 1e-6);
		bar.setLoad(2, 1f, 2f);
		draw(bar);
		assertEquals(1f, bar.lowerLoad, 1e-6);

		stored().edit().putBoolean("showCpu", false).commit();
		Prefs.loadPreferences(sounds);
		controller.pause().resume();
		run(40);
		// With showCpu off the bar measures to zero width.
		assertEquals(0, bar.getMeasuredWidth());
	}

	@Test public void noiseBarPlaysPausesAndSetsTheVolume() throws Exception {
		start();
		VerticalSeekBar bar = sounds.findViewById(R.id.noise_level);
		float height = bar.getHeight();
		assertTrue(height > 0);
		// Touching half the height sets progress 5, and loopMode follows it.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, height / 2, 0));
		assertEquals(5, bar.getProgress());
		assertEquals(5, sounds.loopMode);
		run(100);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, sounds.playback.getPlayState());
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
		// The top edge gives 10, the highest level.
		assertEquals(10, sounds.loopMode);
		// A loop that read loopMode just before it turns 0 still calls play() after the pause:
		// stopped first, it can't.
		sounds.stopEngine();
		// the bottom edge maps to -1, held at 0
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, height, 0));
		assertEquals(0, sounds.loopMode);
		// Level 0 pauses playback rather than stopping it.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, sounds.playback.getPlayState());
	}

	static short[] sine(int size, double cyclesPerFrame, double amplitude) {
		// cyclesPerFrame cycles across size samples, so a whole number puts the tone exactly on
		// that bin; amplitude scales full scale 32767.
		short[] samples = new short[size];
		for (int i = 0; i < size; i++) samples[i] = (short) Math.round(32767 * amplitude * Math.sin(2 * Math.PI * cyclesPerFrame * i / size));
		return samples;
	}

	@Test public void windowsPackingAndAveragingFollowTheFlags() {
		Sounds engine = new Sounds();
		int size = 16384;
		float[] out = new float[size / 2], other = new float[size / 2];
		// a tone on bin 1000 reads its level, -6 dB FS, through every window
		short[] onBin = sine(size, 1000, 0.5);
		for (int window = 0; window <= 2; window++) {
			// Amplitude 0.5 is 20·log10(0.5) ≈ -6.02 dB FS.
			engine.jniFFT(size, size, 0x10 + window, 1f, onBin, out);
			assertEquals(-6.02, out[1000], 0.05);
		}
		// between bins, 10 bins away: Hann and then Blackman leak less than rectangular
		short[] offBin = sine(size, 1000.5, 0.5);
		float[] leak = new float[3];
		for (int window = 0; window <= 2; window++) {
			engine.jniFFT(size, size, 0x10 + window, 1f, offBin, out);
			leak[window] = out[1010];
		}
		// leak holds the level 10 bins off the tone: rectangular, Hann, Blackman.
		assertTrue(leak[0] > leak[1] + 20 && leak[1] > leak[2] + 5);
		// the packed real FFT and the complex one give the same levels, also for a short frame
		engine.jniFFT(size, 5000, 0x10 + 0x100 + 2, 1f, offBin, out);
		engine.jniFFT(size, 5000, 0x10 + 2, 1f, offBin, other);
		// Only bins above -100 are compared, since levels near the floor can differ between the
		// two methods.
		for (int k = 0; k < size / 2; k++) if (other[k] > -100) assertEquals(other[k], out[k], 1e-2);

		// averaged: scale 1 replaces, then silence at scale 0.5 halves the power
		short[] silence = new short[size];
		// Flags 1 average into out; scale 1 replaces the old contents.
		engine.jniFFT(size, size, 1, 1f, onBin, out);
		engine.jniFFT(size, size, 1, 0.5f, silence, out);
		// Power 0.25 halved by silence at scale 0.5 gives 0.125, or 10·log10(0.125) ≈ -9.03.
		assertEquals(-9.03, out[1000], 0.05);
		// a frame that stands alone, and the speed test, leave the average as it was
		engine.jniFFT(size, size, 0x10 + 1, 0.5f, silence, out);
		// -200 is the level out holds for silence in a stand-alone frame.
		assertEquals(-200, out[1000], 0);
		engine.benchmarkFft(0x8000);
		engine.jniFFT(size, size, 1, 0.5f, silence, out);
		// A further halving gives -12.04, so neither the stand-alone frame nor the benchmark
		// disturbed the stored average.
		assertEquals(-12.04, out[1000], 0.05);
	}

	@Test public void loadsAndThreadCountsStayInTheirBounds() {
		Sounds engine = new Sounds();
		int cores = Sounds.getCoreCount();
		// First calls set the starting point that the later loads are measured from.
		for (int which = 0; which < 3; which++) engine.jniCpuLoad(which);
		short[] in = sine(0x10000, 10, 0.5);
		float[] out = new float[0x8000];
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) engine.jniFFT(0x10000, 0x10000, 0x10, 1f, in, out);
		float device = engine.jniCpuLoad(0), busy = engine.jniCpuLoad(1), process = engine.jniCpuLoad(2);
		assertTrue(busy > 0.8 && busy <= 1);
		// counted in 10 ms ticks, so a process that keeps every core busy can read a little above
		assertTrue(process > 0.5 && process < cores + 0.25);
		assertTrue(device > 0.5 && device <= cores);

		LatencyTuner tuner = new LatencyTuner();
		Prefs.maxThreads = 0;
		// maxThreads 0 picks by size: 1 thread for 4096, up to 2 for 32768, every core for
		// 16384·64.
		assertEquals(1, tuner.threadCount(4096));
		assertEquals(Math.min(2, cores), tuner.threadCount(32768));
		assertEquals(cores, tuner.threadCount(16384 * 64));
		Prefs.maxThreads = 1;
		// maxThreads 1 holds even the largest size to one thread.
		assertEquals(1, tuner.threadCount(16384 * 64));
		Prefs.maxThreads = 64;
		// A limit above the core count gives every core even for the smallest size, and
		// getThreadsInUse reports it.
		assertEquals(cores, tuner.threadCount(4096));
		assertEquals(cores, tuner.getThreadsInUse());
		assertNotNull(engine.getCpuLabel());
	}
}
