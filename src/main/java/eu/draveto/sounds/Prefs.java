/*
 * Holds the app's settings as static fields shared across the process, and hosts the preference
 * screen that edits them. init reads device audio limits and screen metrics, applies the XML
 * defaults, loads every stored preference into the static fields, then persists the one-touch
 * snapshot. While the screen is open, each stored change sets dirty flags for the display or
 * engine key groups and refreshes summaries. onPause reloads the static fields if anything
 * changed. The one-touch fields keep a copy of sample rate, FFT size, window and filter time that
 * applyDefaultsIfChanged can restore.
 */
package eu.draveto.sounds;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.NumberPicker.Formatter;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

public class Prefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Dirty flags set by the change listener and by ResetPreference; nothing in this class clears
	 * them.
	 */
	static boolean prefsChanged, displayKeysChanged, engineKeysChanged;
	static AssetManager assets; // initialized in init
	/**
	 * nativeSampleRate ends up capped at 48000 or falls back to 44100; recordSampleRate is either
	 * 48000 or 44100.
	 */
	static int nativeSampleRate, minBufferSize, recordSampleRate;
	static Random random; // initialized in init
	
	static final Integer defaultFftSize = 65536;
	/**
	 * Five entries, the same count as micSensLevels and the first five CalibrationSetting
	 * constants.
	 */
	static final int[] audioSourceIds = new int[] {
		AudioSource.DEFAULT, AudioSource.MIC, AudioSource.CAMCORDER, AudioSource.VOICE_RECOGNITION,
		AudioSource.UNPROCESSED
	};
	
	static boolean debuggable = false, fromAmazon = false, isTablet = false, isLargeTablet = false;
	static float density = 1f;
	/**
	 * init multiplies these by screen density into scaledSizes; until init runs, scaledSizes and
	 * the pixel sizes below keep their literal values.
	 */
	static final float[] baseSizes = {1.5f, 1.5f, 1f, 1f};
	static float[] scaledSizes = {1f, 1f, 1f, 1f};
	static float largeTextSize = 18f, smallPadding = 4f, titleSize = 20f, labelInset = 9f, tickLength = 10f, barWidth = 5f;
	
	/**
	 * updateSummaries shows each list's selected entry as its summary; keys not on the current
	 * screen are skipped because findPreference returns null.
	 */
	static final String[] listPrefKeys = {
		"audioSource", "fftSize", "winType", "filterTime", "syncSize", 
		"peakHold", "cursorTimeout", "zoomRtaMax", "sweepTime", "syncAdjust", "readSize", 
		"rtaLeft0", "rtaRight0", "rtaBot0", "rtaTop0", 
		"rtaLeft1", "rtaRight1", "rtaBot1", "rtaTop1", 
		"rtaLeft2", "rtaRight2", "rtaBot2", "rtaTop2", 
		"rtaLeft3", "rtaRight3", "rtaBot3", "rtaTop3"
	};
	/**
	 * A change to any of these sets displayKeysChanged, which makes updateSummaries reload all
	 * preferences so the RTA range summaries use the new values.
	 */
	static final String[] displayPrefKeys = {
		"rtaLeft0", "rtaRight0", "rtaBot0", "rtaTop0", 
		"rtaLeft1", "rtaRight1", "rtaBot1", "rtaTop1", 
		"rtaLeft2", "rtaRight2", "rtaBot2", "rtaTop2", 
		"rtaLeft3", "rtaRight3", "rtaBot3", "rtaTop3", "fullScreen"
	};
	/**
	 * A change to any of these keys sets engineKeysChanged.
	 */
	static final String[] engineKeys = {"audioSource", "sample48", "fftSize", "filterTime", "syncSize"};
	
	// user settings and preferences
	static int audioSource = 3;
	/**
	 * Volatile makes each single write visible to other threads, but reading several of these
	 * together is not atomic.
	 */
	static volatile int fftSize = defaultFftSize, syncSize = defaultFftSize;
	static volatile int winType = 2;
	static volatile int filterTime = 1000;
	static int peakHold = 5000, cursorTimeout = 5000, sweepTime = 2000, readSize = 1, maxThreads = 0;
	/**
	 * micSensLevels[i] is loaded under the name of CalibrationSetting.values()[i], so this array's
	 * order must match the enum's first five constants.
	 */
	static int micSensLevels[] = {140, 140, 140, 140, 140}, inputLevel = 40;
	static boolean sample48 = true, logInterp = true, screenOn = false, fullScreen = false,
		rtaBars = true, showDbz = false, showLaeq = false, showThdn = false, whiteSnap = false;
	static boolean bothBeeps = false, useNeon = true, packRealFft = true, showCpu = false;

	/**
	 * One-touch snapshot, overwritten by loadPreferences and persisted by saveOneTouchSettings.
	 */
	static boolean oneSample48 = sample48;
	static int oneFftSize = fftSize, oneWinType = winType, oneFilterTime = filterTime;

	/**
	 * Sixteen ARGB colors; each trace color preference stores an index into this table, so a
	 * stored value must be 0 to 15.
	 */
	static final int[] traceColors = {
		0xffff2020, 0xFFFFFF00, 0xff00e000, 0xff00ffff, 0xff4040ff,	0xffff00ff, 
		0xffff8080, 0xffff8000, 0xff80ff80, 0xff8080ff, 0xff904848, 0xff008000, 
		0xff008080, 0xff484848, 0xffa0a0a0, 0xffffffff
	};
	static final String[] traceColorKeys = { "traceColor0", "traceColor1", "traceColor2", "traceColor3"};
	/**
	 * Default palette index per trace; for example, trace 0 defaults to index 1, which is
	 * 0xFFFFFF00.
	 */
	static final int[] traceColorDefaults = {1, 0, 5, 2};
	static int[] traceColorValues = new int[traceColorKeys.length];
	
	/**
	 * Default left Hz, right Hz, bottom dB and top dB, used for each of the four RTA ranges.
	 */
	static final int[] rtaDefaultRange = { 20, 20000, 0, 80};
	static int[] rtaLeftFreqs = new int[4], rtaRightFreqs = new int[4], rtaBotDb = new int[4], rtaTopDb = new int[4];
	
	/**
	 * Spaces become underscores, then any character other than a letter, digit, underscore or dot
	 * is dropped, so typing "my file#1" yields "my_file1".
	 */
	static InputFilter[] nameFilters = new InputFilter[] {
		new InputFilter() {
			@Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String result = source.subSequence(start, end).toString();
				return result.replace(' ', '_').replaceAll("[^A-Za-z0-9_.]", "");
			}
		}
	};
	
	/**
	 * The constant's name doubles as its SharedPreferences key in loadPreferences; each carries
	 * the slider minimum, maximum, default, a description and a value formatter.
	 */
	enum CalibrationSetting {
		defMicSens(100, 180, 140, "Sound pressure level (SPL) for 1V RMS (0 dBV)", splFormatter),
		frontMicSens(100, 180, 140, "Sound pressure level (SPL) for 1V RMS (0 dBV)", splFormatter),
		backMicSens(100, 180, 140, "Sound pressure level (SPL) for 1V RMS (0 dBV)", splFormatter),
		voiceMicSens(100, 180, 140, "Sound pressure level (SPL) for 1V RMS (0 dBV)", splFormatter),
		unprocMicSens(100, 180, 140, "Sound pressure level (SPL) for 1V RMS (0 dBV)", splFormatter),
		inputLevel(10, 60, 40, "Volts RMS (dBV) for digital full scale (0 dBFS)", new Formatter() {
			@SuppressLint("DefaultLocale")
			@Override public String format(int dbV) {
				// dbV is the magnitude of a negative dBV level, so mV = 1000 × 10^(−dbV/20). For
				// example, 40 gives 10 mV, shown as "-40 dBV = 10.0 mV", and 20 gives 100 mV,
				// shown as "-20 dBV = 100 mV".
				double mV = 1000 * Math.exp(-dbV * Math.log(10) / 20);
				return "-" + dbV + " dBV = " + String.format(Locale.US, mV < 19.5 ? "%.1f" : "%.0f", mV) + " mV";
			}
		});
		final int minLevel, maxLevel, defaultLevel;
		final Formatter formatter;
		final String description;
		CalibrationSetting(int min, int max, int def, String desc, Formatter format) {
			minLevel = min; maxLevel = max; defaultLevel = def; description = desc; formatter = format;
		}
	}
	
	static Formatter splFormatter = new Formatter() {
		@Override public String format(int i) { return i + " dB SPL"; }
	};
	
	@SuppressWarnings("unused")
	static AudioTrack createAudioTrack(int sampleRate, int bufferSize) {
		try {
			return new AudioTrack(
					AudioManager.STREAM_MUSIC, 
					sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize, 
					AudioTrack.MODE_STATIC
				);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Below a 20000 filter time this returns 1; otherwise it is the whole number of 12000 units,
	 * e.g. 24000 and 30000 give 2, and 36000 gives 3.
	 */
	static int computeDecimation() {
		return filterTime < 20000 ? 1 : filterTime / 12000;
	}
	
	/**
	 * Window type sits in the low bits, 128 marks NEON and 256 marks packed real FFT; winType 2
	 * with both set gives 386.
	 */
	static int getEngineFlags() {
		return winType + (useNeon ? 128 : 0) + (packRealFft ? 256 : 0);
	}
	
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The "prefid" extra chooses which XML screen to inflate, falling back to the full
		// settings screen.
		int prefId = getActivity().getIntent().getIntExtra("prefid", R.xml.prefs);
		addPreferencesFromResource(prefId);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		Preference item = findPreference("oneTouch");
		// Reloads first so the static fields match storage, then snapshots them as the one-touch
		// settings.
		if ( item != null ) item.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference pref) {
				Prefs.loadPreferences(getActivity());
				Prefs.saveOneTouchSettings(getActivity(), true);
				return true;
			}
		});
		
		item = findPreference("colors");
		if ( item != null ) item.setIcon(PrefsWrap.createColorBall(0xffffff00));
		
		// AudioSource.UNPROCESSED only exists from API 24, so its calibration entry is removed on
		// older systems.
		if ( Build.VERSION.SDK_INT < 24 ) {
			item = findPreference("unprocMicSens");
			if ( item != null ) {
				PreferenceGroup group = (PreferenceGroup) findPreference("calibrationGroup");
				if ( group != null ) group.removePreference(item);
			}
		}
		
		item = findPreference("about_max_sr");
		if (item != null) {
			item.setSummary("Input:" + recordSampleRate + "        " + "Output:" + nativeSampleRate);
			// Only debuggable builds can select this entry.
			item.setSelectable(debuggable);
		}

		item = findPreference("about_speed_test");
		if (item != null) item.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Takes the thread limit from the list widget so the benchmark runs with the
				// current choice.
				ListPreference preference = (ListPreference) findPreference("maxThreads");
				if (preference != null) maxThreads = Integer.valueOf(preference.getValue());
				// Outside debuggable builds both flags are forced true, so the debug toggles only
				// matter in debuggable builds.
				useNeon = prefs.getBoolean("useNeon", true) || !debuggable;
				packRealFft = prefs.getBoolean("packRealFft", true) || !debuggable;
				String results = Sounds.instance.getCpuLabel();
				// Benchmarks six FFT sizes, doubling from 16K to 512K; on phones a line break
				// after 128K splits the results into two rows.
				for (int i = 0x4000; i <= 0x80000; i *= 2) {
					results += "    " + Sounds.instance.benchmarkFft(i);
					if (!isTablet && i == 0x20000) results += "\n                              ";
				}
				pref.setSummary(results);
				// The core count is added in the bits from 0x1000 upward, on top of the engine
				// flags.
				if (debuggable)  Sounds.instance.jniFFTbench(getEngineFlags() + 0x1000 * Sounds.instance.getCoreCount());
				return true;
		}});
		
		// Any exception here is swallowed, so the about entry keeps its XML text.
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = packageInfo.versionName;
			Preference appRate = findPreference("about_app_rate");
			if (appRate != null) {
				appRate.setSummary("App version: " + version);
				Intent intent = appRate.getIntent();
				// For installs from the Amazon store, the rating link is redirected to an Amazon
				// store URI.
				if (fromAmazon)
					intent.setData(Uri.parse("amzn://apps/android?p=" + getActivity().getPackageName()));
			}
		} catch (Exception e) {
		}
		
		// Registered here and unregistered in onDestroy, matching the fragment's lifetime.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}
	
	@Override public void onPause() {
		super.onPause();
		// Copies stored edits into the static fields on leave, only if some preference changed.
		if ( prefsChanged ) loadPreferences(getActivity());
	}
	
	@Override public void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
    @SuppressWarnings("deprecation")
	@Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
    	if ( preference != null ) {
	        if ( preference instanceof PreferenceScreen ) {
		        final Dialog dialog = ((PreferenceScreen) preference).getDialog();
		        if ( dialog != null ) {
		        	dialog.getWindow().setFlags(fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		            View homeBtn = dialog.findViewById(android.R.id.home);
		            if ( homeBtn != null ) {
		            	ActionBar bar = dialog.getActionBar();
			            if ( bar != null ) bar.setDisplayHomeAsUpEnabled(true);
		                OnClickListener finishClickListener = new OnClickListener() {
		                    @Override
		                    public void onClick(View view) { PrefsWrap.instance.finish(); }
		                };
		                // The finish listener goes on the home button's grandparent if that is a
		                // View, else on its parent if that is a View, else on the button itself.
		                ViewParent parent = homeBtn.getParent(); 
		                if ( parent instanceof View ) {
		                	ViewParent grandparent = parent.getParent(); 
		                	if ( grandparent instanceof View ) 
		                		((View) grandparent).setOnClickListener(finishClickListener);
		                	else ((View) parent).setOnClickListener(finishClickListener);
		                } else homeBtn.setOnClickListener(finishClickListener);
		            }
		        }
	        }
	        if ( preference.hasKey() ) {
	        	String key = preference.getKey();
	        	// Applies the current fullScreen field to the activity window and to the enclosing
	        	// screen's dialog, if there is one.
	        	if ( key.equals("fullScreen") ) {
	                PrefsWrap.instance.getWindow().setFlags(fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        		if ( preferenceScreen != null && preferenceScreen.getDialog() != null )
	        			preferenceScreen.getDialog().getWindow().setFlags(fullScreen ? 
	        					WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	}
	        }
    	}
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
	@Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any change marks prefsChanged; display and engine keys also raise their group flag.
		Prefs.prefsChanged = true;
		for ( String k : displayPrefKeys )
			if ( k.equals(key) ) displayKeysChanged = true;
		for ( String k : engineKeys )
			if ( k.equals(key) ) engineKeysChanged = true;
		updateSummaries();
	}
	
	/**
	 * With mustSave true the live values are copied into the snapshot first; with false the
	 * existing snapshot is just rewritten, which init uses so the keys exist in storage. commit
	 * writes synchronously.
	 */
	static void saveOneTouchSettings(Context context, boolean mustSave) {
		Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (mustSave) {
			oneSample48 = sample48;
			oneFftSize = fftSize;
			oneWinType = winType;
			oneFilterTime = filterTime;
		}
		edit.putBoolean("oneSample48", oneSample48);
		edit.putInt("oneFftSize", oneFftSize);
		edit.putInt("oneWinType", oneWinType);
		edit.putInt("oneFilterTime", oneFilterTime);
		edit.putBoolean("fullScreen", fullScreen);
		edit.commit();
	}
	
	static void init(Context context) {
		assets = context.getAssets();
		
		Resources res = context.getResources();
		// debuggable comes from the application flags; a null installer name gives fromAmazon
		// false.
		debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		fromAmazon = installer != null && installer.equals("com.amazon.venezia");
		
		nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		// A negative minimum buffer size is an error code, so the rate falls back to 44100 and is
		// queried again; if it still fails, the buffer size falls back to one second of samples.
		if ( nativeSampleRate > 48000 ) nativeSampleRate = 48000; // cap sample rate
		minBufferSize = AudioTrack.getMinBufferSize(nativeSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if ( minBufferSize < 0 ) nativeSampleRate = 44100;
		minBufferSize = AudioTrack.getMinBufferSize(nativeSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if ( minBufferSize < 0 ) minBufferSize = nativeSampleRate;
		
		// Records at 48000 when AudioRecord accepts that rate, otherwise at 44100.
		recordSampleRate = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) < 0 ? 44100 : 48000;
		
		// XLARGE is above LARGE, so isLargeTablet implies isTablet.
		int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		isLargeTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

		random = new Random();
		
		density = res.getDisplayMetrics().density;
		for ( int i = 0; i < scaledSizes.length; i++ ) scaledSizes[i] = baseSizes[i] * density;
		tickLength = density * 10;
		barWidth = density * 5;
		largeTextSize = density * 18;
		smallPadding = density * 4;
		titleSize = density * 20;
		labelInset = density * 9;
		
		// With readAgain false, the XML defaults are applied only the first time. Loading must
		// come before saving so the snapshot holds either stored or just-loaded values.
		PreferenceManager.setDefaultValues(context, R.xml.prefs, false);
		loadPreferences(context);
		saveOneTouchSettings(context, false);
	}
	
	static void loadPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// List preferences are stored as strings and parsed here, so a non-numeric stored value
		// throws NumberFormatException.
		audioSource = Integer.valueOf(prefs.getString("audioSource", "3"));
		fftSize = Integer.valueOf(prefs.getString("fftSize", defaultFftSize.toString()));
		syncSize = Integer.valueOf(prefs.getString("syncSize", defaultFftSize.toString()));
		winType = Integer.valueOf(prefs.getString("winType", "2"));
		filterTime = Integer.valueOf(prefs.getString("filterTime", "1000"));
		// A filter time above 10000 forces a 512K FFT, regardless of the stored size.
		if ( filterTime > 10000 ) fftSize = 0x80000;
		peakHold = Integer.valueOf(prefs.getString("peakHold", "5000"));
		cursorTimeout = Integer.valueOf(prefs.getString("cursorTimeout", "5000"));
		sweepTime = Integer.valueOf(prefs.getString("sweepTime", "2000"));
		readSize = Integer.valueOf(prefs.getString("readSize", "1"));
		maxThreads = Integer.valueOf(prefs.getString("maxThreads", "0"));
		
		// load visual and acoustic preferences
		for ( int i = 0; i < micSensLevels.length; i++ ) 
			micSensLevels[i] = prefs.getInt(CalibrationSetting.values()[i].name(), CalibrationSetting.values()[i].defaultLevel);
		inputLevel = prefs.getInt("inputLevel", CalibrationSetting.inputLevel.defaultLevel);
		sample48 = prefs.getBoolean("sample48", true);
		logInterp = prefs.getBoolean("logInterp", false);
		screenOn = prefs.getBoolean("screenOn", false);
		// fullScreen defaults on for phones and off for tablets, so isTablet must be set first, as
		// init does.
		fullScreen = prefs.getBoolean("fullScreen", !isTablet);
		rtaBars = prefs.getBoolean("rtaBars", true);
		showDbz = prefs.getBoolean("showDBZ", false);
		showLaeq = prefs.getBoolean("showLAeq15", false);
		showThdn = prefs.getBoolean("showTHDN", false);
		whiteSnap = prefs.getBoolean("whiteSnap", false);
		bothBeeps = prefs.getBoolean("bothBeeps", false);
		useNeon = prefs.getBoolean("useNeon", true) || !debuggable;
		packRealFft = prefs.getBoolean("packRealFft", true) || !debuggable;
		showCpu = prefs.getBoolean("showCpu", false);
		
		// Missing one-touch keys default to the values just loaded.
		oneSample48 = prefs.getBoolean("oneSample48", sample48);
		oneFftSize = prefs.getInt("oneFftSize", fftSize);
		oneWinType = prefs.getInt("oneWinType", winType);
		oneFilterTime = prefs.getInt("oneFilterTime", filterTime);
		
		for ( int i = 0; i < traceColorKeys.length; i++ )
			traceColorValues[i] = traceColors[prefs.getInt(traceColorKeys[i], traceColorDefaults[i])];
		
		// A range with left ≥ right is repaired. With left 5000 and right 2000, right becomes
		// 10000; with both at 20000, left becomes 10000. A bottom ≥ top sets top to bottom + 40,
		// e.g. 60/50 becomes 60/100.
		for ( int i = 0; i < rtaLeftFreqs.length; i++ ) {
			rtaLeftFreqs[i] = Integer.valueOf(prefs.getString("rtaLeft" + i, "" + rtaDefaultRange[0]));
			rtaRightFreqs[i] = Integer.valueOf(prefs.getString("rtaRight" + i, "" + rtaDefaultRange[1]));
			if ( rtaLeftFreqs[i] >= rtaRightFreqs[i] )
				if ( rtaLeftFreqs[i] < 20000 ) rtaRightFreqs[i] = rtaLeftFreqs[i] * 2;
				else rtaLeftFreqs[i] /= 2;
			rtaBotDb[i] = Integer.valueOf(prefs.getString("rtaBot" + i, "" + rtaDefaultRange[2]));
			rtaTopDb[i] = Integer.valueOf(prefs.getString("rtaTop" + i, "" + rtaDefaultRange[3]));
			if ( rtaBotDb[i] >= rtaTopDb[i] ) rtaTopDb[i] = rtaBotDb[i] + 40;
		}
		
		// Applied last, so sizes below 16K are raised even after the filter-time override.
		if ( fftSize < 0x4000 ) fftSize = 0x4000;
		if ( syncSize < 0x4000 ) syncSize = 0x4000;
		if ( oneFftSize < 0x4000 ) oneFftSize = 0x4000;
	}
	
	/**
	 * Restores and stores the one-touch values when any differ. It returns true only for a
	 * difference in sample rate, FFT size or filter time, so a window-only difference still
	 * restores and shows the toast but returns false. Sounds.instance must be non-null for the
	 * toast.
	 */
	static boolean applyDefaultsIfChanged(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        boolean changed = false;
		if ( sample48 != oneSample48 || fftSize != oneFftSize || filterTime != oneFilterTime ) changed = true;
		if ( changed || winType != oneWinType ) {
			Toast.makeText(Sounds.instance, "Parameters set to ASYNC/DFLT", Toast.LENGTH_SHORT).show();
			sample48 = oneSample48;
			editor.putBoolean("sample48", sample48);
			fftSize = oneFftSize;
			editor.putString("fftSize", "" + fftSize);
			winType = oneWinType;
			editor.putString("winType", "" + winType);
			filterTime = oneFilterTime;
			editor.putString("filterTime", "" + filterTime);
			editor.commit();
		}
		return changed;
	}

	void updateSummaries() {
		for ( String key : listPrefKeys ) {
			ListPreference listPref = (ListPreference) findPreference(key);
			if ( listPref != null ) listPref.setSummary(listPref.getEntry());
		}
		ListPreference latencyMode = (ListPreference) findPreference("maxThreads");
		// Sounds.instance must be non-null here, since its latency tuner supplies the thread count
		// in use.
		if ( latencyMode != null ) latencyMode.setSummary(latencyMode.getEntry() + "  (now using:" + Sounds.instance.latencyTuner.getThreadsInUse() + ")");
		// While displayKeysChanged is set, each call reloads everything through
		// PrefsWrap.instance, which must be non-null.
		if ( displayKeysChanged ) loadPreferences(PrefsWrap.instance);
		for ( int i = 0; i < rtaLeftFreqs.length; i++ ) {
			Preference rtaPref = findPreference("rtaRange" + i);
			if ( rtaPref != null ) {
				rtaPref.setSummary(formatRtaRange(i, 3));
				// Disabling then re-enabling leaves the item enabled; each call changes state and
				// so notifies the preference hierarchy.
				rtaPref.setEnabled(false);
				rtaPref.setEnabled(true);
			}
		}
	}
	
	/**
	 * Values of 1000 or more are shown in whole kHz, truncated, e.g. 1500 becomes "1k". The
	 * defaults with detail 3 give "20-20k Hz / 0-80 dB".
	 */
	static String formatRtaRange(int i, int detail) { // detail: 0 = frequencies only, otherwise with dB range
		return 
			(rtaLeftFreqs[i] < 1000 ? rtaLeftFreqs[i] : rtaLeftFreqs[i] / 1000 + "k") + "-" + 
			(rtaRightFreqs[i] < 1000 ? rtaRightFreqs[i] : rtaRightFreqs[i] / 1000 + "k") + " Hz" +
			(detail == 0 ? "" : " / " + rtaBotDb[i] + "-" + rtaTopDb[i] + " dB");
	}

	static void updateMenuActions(Menu menu) {
		if ( !isTablet ) // on phones, pin high-priority items and move the next ones to the overflow
			for ( int i = 0; i < menu.size(); i++ ) {
				MenuItem item = menu.getItem(i);
				// Only the low 16 bits of the order count. Under 300 is always shown, 300 to 399
				// goes to overflow, and 400 or more is left as declared; for example, order
				// 0x10150 gives 336, which goes to overflow.
				int prio = item.getOrder() & 0xffff;
				if ( prio < 300 ) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				else if ( prio < 400 ) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
	}
	
}
