/*
 * Keeps the live, peak and valley spectra that onData receives and draws them as paths on a
 * log-frequency, dB axis. onData writes all three traces and the total level from the caller's
 * thread, and onDraw reads them on the UI thread. The calibration offset from splOffset is added
 * only at draw time, so the stored values stay in dB full scale. Each range index picks matching
 * edges from the Prefs frequency and dB tables.
 */
package eu.draveto.sounds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Spectrum display: live, peak and valley traces on a log frequency axis, in dB SPL, and the
 * total level as text. RecordingLoop feeds it through onData from its own thread.
 */
public class SoundView extends View {

	static class Trace {
		float[] values = new float[0];
		boolean hasData;
	}

	/**
	 * 0 live, 1 peak, 2 valley, in dB full scale.
	 */
	Trace[] traces = {new Trace(), new Trace(), new Trace()};
	/**
	 * Its one value is the total level.
	 */
	Trace summary = new Trace();
	/**
	 * lagMs: time from onData to the end of the draw. range: the display range, 0..3.
	 */
	int lagMs, range;
	/**
	 * dataTime is when onData last ran; holdStart is when peak and valley last restarted from the
	 * live trace.
	 */
	long dataTime, holdStart;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Path path = new Path();

	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		summary.values = new float[1];
		paint.setTextSize(Prefs.largeTextSize);
		paint.setStrokeWidth(Prefs.density);
	}

	/**
	 * dB SPL = dB full scale + SPL at 0 dBV - dBV at full scale, from the calibration settings.
	 */
	static float splOffset() {
		return Prefs.micSensLevels[Prefs.audioSource] - Prefs.inputLevel;
	}

	float binHz(int k) {
		// Bin k of a size-point transform is k times the rate after decimation, divided by size;
		// values holds size/2 bins, hence the 2 *. At 48000 Hz with a decimation of 1 and 32768
		// values, bin 1 is about 0.73 Hz.
		return (float) k * Sounds.instance.sampleRate / Prefs.computeDecimation() / (2 * traces[0].values.length);
	}

	/**
	 * Peak and valley keep the per-bin maximum and minimum, and restart from the live trace every
	 * Prefs.peakHold ms.
	 */
	void onData(int mode, float offset, float[] data) {
		long now = SystemClock.elapsedRealtime();
		// A new bin count makes the old peaks meaningless, so every trace is reallocated and
		// marked empty, which forces a restart just below.
		if (traces[0].values.length != data.length)
			for (Trace trace : traces) {
				trace.values = new float[data.length];
				trace.hasData = false;
			}
		// Restarts when no peak exists yet or the hold has run out: with peakHold 2000, a frame
		// 2500 ms after holdStart restarts.
		boolean restart = !traces[1].hasData || now - holdStart >= Prefs.peakHold;
		if (restart) holdStart = now;
		double power = 0;
		for (int k = 0; k < data.length; k++) {
			float level = data[k] + offset;
			traces[0].values[k] = level;
			if (restart || level > traces[1].values[k]) traces[1].values[k] = level;
			if (restart || level < traces[2].values[k]) traces[2].values[k] = level;
			// Levels are summed as power, 10^(L/10): two bins at -10 dB give 0.2, so the total
			// below is about -7.0 dB.
			power += Math.pow(10, level / 10);
		}
		summary.values[0] = (float) (10 * Math.log10(power));
		for (Trace trace : traces) trace.hasData = true;
		dataTime = now;
	}

	@Override protected void onDraw(Canvas canvas) {
		if ( !summary.hasData ) return;
		float width = getWidth(), height = getHeight();
		// x = (ln f - ln left) * width / (ln right - ln left): with 20 Hz to 20 kHz over 1000 px,
		// 632 Hz lands near x = 500.
		double left = Math.log(Prefs.rtaLeftFreqs[range]), xScale = width / (Math.log(Prefs.rtaRightFreqs[range]) - left);
		float bottom = Prefs.rtaBotDb[range], yScale = height / (Prefs.rtaTopDb[range] - bottom), offset = splOffset();
		float binWidth = binHz(1);
		// Starts at the bin at or below the left edge, but never at bin 0, whose log would be
		// infinite.
		int first = Math.max(1, (int) (Prefs.rtaLeftFreqs[range] / binWidth));
		paint.setStyle(Paint.Style.STROKE);
		// valley first, so the live trace is drawn on top
		for (int t = traces.length - 1; t >= 0; t--) {
			float[] values = traces[t].values;
			path.rewind();
			for (int k = first; k < values.length; k++) {
				float x = (float) ((Math.log(k * binWidth) - left) * xScale);
				// Canvas y grows downward, so the bottom dB value maps to height and the top dB
				// value to 0.
				float y = height - (values[k] + offset - bottom) * yScale;
				if ( k == first ) path.moveTo(x, y);
				else path.lineTo(x, y);
				// The first point past the right edge is still added, so the line reaches the
				// edge.
				if ( x > width ) break;
			}
			paint.setColor(Prefs.traceColorValues[t]);
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Prefs.traceColorValues[3]);
		canvas.drawText(String.format(Locale.US, "%.1f dB", summary.values[0] + offset), Prefs.smallPadding, Prefs.largeTextSize, paint);
		if ( Sounds.instance.clipFlag > 0 ) {
			paint.setColor(Prefs.traceColors[0]);
			canvas.drawText("CLIP", width / 2, Prefs.largeTextSize, paint);
		}
		lagMs = (int) (SystemClock.elapsedRealtime() - dataTime);
	}
}
