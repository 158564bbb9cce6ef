/*
 * Opens the settings and quick settings through Sounds' menu items, edits them through their
 * preference widgets and dialogs, then returns to Sounds to check what it applied. The checks
 * cover FFT size, window flags, calibration offset, trace colours, restored defaults and engine
 * flags. open and close follow leaving and resuming Sounds, so each change goes through
 * Sounds.onResume, and stop tears everything down after each test. Stored preferences are reached
 * through SoundsTest.stored.
 */
package eu.draveto.sounds;

import static eu.draveto.sounds.SoundsTest.app;
import static eu.draveto.sounds.SoundsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 3 to 8: the settings as Sounds' menu opens them, and what Sounds then does.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	ActivityController<Sounds> sounds;
	ActivityController<PrefsWrap> screen;
	Prefs prefs;

	/**
	 * Opens the settings from Sounds' menu item, starting Sounds first when it isn't running.
	 */
	Prefs open(int menuItem) throws InterruptedException {
		if (sounds == null) sounds = Robolectric.buildActivity(Sounds.class).setup();
		// Gives the recording loop time to run before the menu is used.
		Launch.run(100);
		shadowOf(sounds.get()).clickMenuItem(menuItem);
		Intent intent = shadowOf(sounds.get()).getNextStartedActivity();
		// Sounds pauses as it would when the settings activity covers it.
		sounds.pause();
		screen = Robolectric.buildActivity(PrefsWrap.class, intent).setup();
		// The preference fragment is found by its layout id; prefs is kept for find and click.
		return prefs = (Prefs) screen.get().getFragmentManager().findFragmentById(R.id.prefs_fragment);
	}

	/**
	 * Leaves the settings: they pause and close, and Sounds comes back.
	 */
	void close() throws InterruptedException {
		// The settings pause and close first, then Sounds resumes, so its onResume sees what they
		// stored.
		screen.pause().stop().destroy();
		screen = null;
		sounds.resume();
		Launch.run(100);
	}

	@After public void stop() {
		if (screen != null) screen.pause().stop().destroy();
		// sounds is set by then, because every test opens the settings first.
		sounds.pause().stop().destroy();
	}

	<T extends Preference> T find(String key) {
		// Unchecked cast: the caller's type must match the preference under that key, or the
		// assignment fails at the call site.
		@SuppressWarnings("unchecked") T preference = (T) prefs.findPreference(key);
		return preference;
	}

	void click(String key) {
		find(key).performClick(prefs.getPreferenceScreen());
		// Idling the main looper lets the click's dialog or screen appear before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(DialogPreference preference, int button) {
		((AlertDialog) preference.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void settingsAndQuickSettingsReloadTheStaticsAndRestartTheEngine() throws Exception {
		open(R.id.sounds_item_settings);
		assertEquals("Settings", screen.get().getActionBar().getTitle());
		ListPreference fftSize = find("fftSize");
		// 64k is the default size.
		assertEquals("64k", fftSize.getSummary());
		fftSize.setValue("16384");
		assertEquals("16k", fftSize.getSummary());
		((CheckBoxPreference) find("screenOn")).setChecked(true);
		((CheckBoxPreference) find("fullScreen")).setChecked(false);
		// the range summary, with the right edge moved above the left and the top above the bottom
		((ListPreference) find("rtaLeft0")).setValue("1000");
		((ListPreference) find("rtaRight0")).setValue("1000");
		((ListPreference) find("rtaBot0")).setValue("60");
		((ListPreference) find("rtaTop0")).setValue("60");
		// Equal edges are pushed apart: a right edge of 1k becomes 2k, and a top of 60 becomes
		// 100.
		assertEquals("1k-2k Hz / 60-100 dB", find("rtaRange0").getSummary());
		close();
		// A 16k FFT gives 8192 bins, size/2, so the engine restarted with the new size.
		assertEquals(8192, sounds.get().fftOutput.length);
		int flags = sounds.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// onResume cleared the change flags.
		assertFalse(Prefs.engineKeysChanged || Prefs.prefsChanged);

		open(R.id.sounds_item_quick);
		assertEquals("Quick Settings", screen.get().getActionBar().getTitle());
		// Quick settings leave out the audio source.
		assertNull(find("audioSource"));
		ListPreference winType = find("winType");
		assertEquals("Blackman", winType.getSummary());
		winType.setValue("1");
		Object recorder = sounds.get().recorder;
		close();
		assertEquals(1, Prefs.winType);
		// the window is no engine key: the recording goes on
		assertSame(recorder, sounds.get().recorder);
	}

	@Test public void nestedScreensOpenAsDialogsWhoseHomeButtonFinishes() throws Exception {
		open(R.id.sounds_item_settings);
		click("rtaRange0");
		PreferenceScreen range = find("rtaRange0");
		assertTrue(range.getDialog().isShowing());
		ViewParent home = range.getDialog().findViewById(android.R.id.home).getParent();
		((View) (home.getParent() instanceof View ? home.getParent() : home)).performClick();
		// Pressing home in a nested screen finishes the whole settings activity.
		assertTrue(screen.get().isFinishing());
	}

	@Test public void oneTouchSnapshotComesBackWithDefaults() throws Exception {
		open(R.id.sounds_item_settings);
		((ListPreference) find("fftSize")).setValue("131072");
		// oneTouch stores the current values as the defaults, here the 128k size.
		click("oneTouch");
		assertEquals(131072, stored().getInt("oneFftSize", 0));
		((ListPreference) find("fftSize")).setValue("16384");
		close();
		assertEquals(8192, sounds.get().fftOutput.length);
		shadowOf(sounds.get()).clickMenuItem(R.id.sounds_item_defaults);
		// The defaults item restores 128k and restarts the engine, giving 65536 bins.
		assertEquals(65536, sounds.get().fftOutput.length);
		assertEquals("131072", stored().getString("fftSize", null));
		// a window-only change is restored too, but needs no restart
		Prefs.winType = 0;
		// A window change alone returns false, so there is no restart, yet the window goes back to
		// Blackman, type 2.
		assertFalse(Prefs.applyDefaultsIfChanged(sounds.get()));
		assertEquals(2, Prefs.winType);
	}

	@Test public void calibrationPickersSetTheLevelsSoundViewShows() throws Exception {
		stored().edit().putInt("defMicSens", 999).commit();
		open(R.id.sounds_item_settings);
		// a stored level out of range shows the default
		assertEquals("140 dB SPL", find("defMicSens").getSummary());
		assertNotNull(find("unprocMicSens"));
		PickerPreference input = find("inputLevel");
		// Picker value 20 is shown as -20 dBV, and 10^(-20/20) V is 100 mV.
		assertEquals("-40 dBV = 10.0 mV", input.getSummary());
		click("inputLevel");
		input.picker.setValue(20);
		press(input, DialogInterface.BUTTON_POSITIVE);
		assertEquals("-20 dBV = 100 mV", input.getSummary());
		PickerPreference voice = find("voiceMicSens");
		click("voiceMicSens");
		voice.picker.setValue(150);
		// The negative button keeps the old 140.
		press(voice, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("140 dB SPL", voice.getSummary());
		click("voiceMicSens");
		voice.picker.setValue(150);
		press(voice, DialogInterface.BUTTON_POSITIVE);
		close();
		// the default source is voice recognition
		assertEquals(150 - 20, SoundView.splOffset(), 0);
	}

	@Test public void colourChoicesAreStoredAndDrawn() throws Exception {
		open(R.id.sounds_item_settings);
		// The colours entry's icon starts yellow.
		assertEquals(0xffffff00, ((GradientDrawable) find("colors").getIcon()).getColor().getDefaultColor());
		click("colors");
		ColorPreference live = find("traceColor0");
		click("traceColor0");
		// Palette button 4 is picked through the grid adapter's view, as a tap would pick it.
		live.adapter.getView(4, null, live.gridView).findViewById(R.id.color_grid_button).performClick();
		press(live, DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, stored().getInt("traceColor0", 0));
		close();
		Launch.run(300);
		// The live trace is the third path drawn, after valley and peak, so its colour is at index
		// 2.
		assertEquals(Prefs.traceColors[4], (int) SoundsTest.draw(sounds.get().soundView).pathColors.get(2));

		// a stored index outside the palette reverts to the default
		stored().edit().putInt("traceColor1", 99).commit();
		open(R.id.sounds_item_settings);
		assertEquals(0, ((ColorPreference) find("traceColor1")).savedColor);
		// Puts back a valid index so later tests start from the default.
		stored().edit().putInt("traceColor1", 0).commit();
	}

	@Test public void resetClearsEverySettingAndCloses() throws Exception {
		open(R.id.sounds_item_settings);
		((ListPreference) find("fftSize")).setValue("16384");
		click("reset");
		press(find("reset"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.get().isFinishing());
		// Reset empties the stored preferences and finishes the screen.
		assertTrue(stored().getAll().isEmpty());
		close();
		assertEquals(65536, Prefs.fftSize);
		// Back at the 64k default, which gives 32768 bins.
		assertEquals(32768, sounds.get().fftOutput.length);
	}

	@Test public void aboutShowsRatesSpeedVersionAndDebugSwitches() throws Exception {
		// Set before opening, so the settings see a debuggable app.
		app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		open(R.id.sounds_item_settings);
		assertEquals("Input:48000        Output:44100", find("about_max_sr").getSummary());
		// The speed test summary starts with the CPU label and lists each size, and jniFFTbench
		// also logs each size under the tag Sounds.
		click("about_speed_test");
		String speed = find("about_speed_test").getSummary().toString();
		assertTrue(speed.startsWith(sounds.get().getCpuLabel()));
		for (String size : new String[] {"16k: ", "32k: ", "64k: ", "128k: ", "256k: ", "512k: "}) {
			assertTrue(speed.contains(size));
			assertTrue(ShadowLog.getLogsForTag("Sounds").stream().anyMatch(log -> log.msg.startsWith("FFT " + size)));
		}
		Preference rate = find("about_app_rate");
		assertEquals("App version: 1.0", rate.getSummary());
		assertEquals(Intent.ACTION_VIEW, rate.getIntent().getAction());
		assertEquals("market://details?id=eu.draveto.sounds", rate.getIntent().getDataString());
		((CheckBoxPreference) find("packRealFft")).setChecked(false);
		close();
		// With packing off, the flags are the Blackman window 2 plus the NEON bit 0x80, without
		// 0x100.
		assertEquals(2 + 128, Prefs.getEngineFlags());
	}
}
