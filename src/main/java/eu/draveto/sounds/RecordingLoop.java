/*
 * Repeatedly reads audio into the shared sample buffer, runs the native FFT over it and hands the
 * spectrum to the sound view while sounds.running is true. Each pass first sizes the read and
 * slides the kept tail of the previous buffer to the front. It then reads and decimates, flags
 * clipping, processes and draws, and posts status runnables to the UI thread through drawerView.
 * pendingSamples, bufferPos, sampleBuffer, fftOutput, clipFlag and needsReset are shared with
 * Sounds, and running is rechecked between stages.
 */
package eu.draveto.sounds;

import android.media.AudioRecord;
import android.os.SystemClock;

// Reads audio from the recorder, runs the FFT and updates the views while Sounds is running
class RecordingLoop implements Runnable {
    boolean filling;
    final Sounds sounds;
    /**
     * These are the last pass's timings in milliseconds and its FFT thread count, read by
     * StatusTextUpdater.
     */
    int readMillis = 1, loopMillis = 1, fftMillis = 1, threads = 1;
    int cpuCountdown = 3;
    int peakThreads = 1;
    float cpuLoadSum;

    RecordingLoop(Sounds sounds) {
        this.sounds = sounds;
    }

    public void run() {
        if (sounds.recorder == null || sounds.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            return;
        int size = Prefs.fftSize;
        long lastTime = SystemClock.elapsedRealtime();
        boolean first = true;
        while (sounds.running) {
            long now = SystemClock.elapsedRealtime();
            int decim = Prefs.computeDecimation();
            if (sounds.syncMode) {
                // In sync mode each pass reads a whole fftSize block, so nothing from earlier
                // passes is kept.
                sounds.pendingSamples = sounds.bufferPos = size;
            } else if (first) {
                // first loop
                sounds.pendingSamples = sounds.bufferPos = 4096;
            } else {
                // estimate the samples available from the time since the last read, with some leeway
                sounds.pendingSamples = (int) ((now - lastTime + 20) * sounds.sampleRate * 12 / 10000 / decim);
                int minSize = Prefs.readSize * 4096 / decim;
                int mask = (minSize >> 2) - 1;   // round up to a multiple of a quarter of minSize
                // With minSize 4096 the mask is 1023, so 5292 rounds up to 6144. The result is
                // then clamped to the range minSize to fftSize.
                sounds.pendingSamples = ~mask & (sounds.pendingSamples + mask);
                if (sounds.pendingSamples < minSize)
                    sounds.pendingSamples = minSize;
                if (sounds.pendingSamples > size)
                    sounds.pendingSamples = size;
                // updateLen is the number of samples the FFT sees: one 4096 block per 250 ms of
                // filterTime plus one, but at least the new samples plus 4096. It is capped at
                // fftSize, and above 10 s of filter time it is the whole fftSize.
                int updateLen = (Prefs.filterTime / 250 + 1) * 4096;
                if (updateLen < sounds.pendingSamples + 4096)
                    updateLen = sounds.pendingSamples + 4096;
                if (updateLen > size || Prefs.filterTime > 10000)
                    updateLen = size;
                if (updateLen > sounds.bufferPos + sounds.pendingSamples)
                    updateLen = sounds.bufferPos + sounds.pendingSamples;   // not more than the buffer holds so far
                    // Moves the newest old samples to the front and leaves the last pendingSamples
                    // slots for this read. For example, with bufferPos 8192, pending 4096 and
                    // updateLen 8192, samples 4096..8191 are copied to 0..4095.
                    System.arraycopy(sounds.sampleBuffer, sounds.bufferPos - updateLen + sounds.pendingSamples,
                        sounds.sampleBuffer, 0, updateLen - sounds.pendingSamples);
                sounds.bufferPos = updateLen;
            }
            AudioRecord recorder = sounds.recorder;
            if (recorder == null)
                // recorder has been released
                break;
            recorder.read(sounds.readBuffer, 0, sounds.pendingSamples * decim);   // TODO do something if read returns 0?
            if (decim <= 1)
                System.arraycopy(sounds.readBuffer, 0, sounds.sampleBuffer, sounds.bufferPos - sounds.pendingSamples, sounds.pendingSamples);
            else for (int i = 0; i < sounds.pendingSamples; i++) {
                sounds.sampleBuffer[sounds.bufferPos - sounds.pendingSamples + i] = sounds.readBuffer[i * decim];
            }
            long newTime = SystemClock.elapsedRealtime();
            // readMillis covers the buffer shifting plus the read, and loopMillis spans from the
            // end of one read to the end of the next.
            loopMillis = (int) (newTime - lastTime);
            lastTime = newTime;
            readMillis = (int) (lastTime - now);
            if (!sounds.running)
                break;

            // === Play output
            if (sounds.loopMode > 0)
                sounds.playback.play();
            for (int i = sounds.bufferPos - sounds.pendingSamples; i < sounds.bufferPos; i++) {
                // Any new sample near full 16-bit scale sets clipFlag to 1000. It then drops by
                // loopMillis each pass and stops at 0, so the indication lasts about a second.
                if (sounds.sampleBuffer[i] > 32750 || sounds.sampleBuffer[i] < -32750)
                    sounds.clipFlag = 1000;
            }
            sounds.clipFlag -= Math.min(sounds.clipFlag, loopMillis);

            // === /Play output
            if (!sounds.running) break;

            // === Process
            int mode = sounds.showMode;
            // arg packs 0x10 when showMode is non-zero, then the Prefs engine flags, then the
            // thread count in units of 0x1000.
            int arg = mode == 0? 0 : 0x10;
            arg += Prefs.getEngineFlags();
            threads = sounds.latencyTuner.threadCount(sounds.pendingSamples);
            arg += threads * 0x1000;

            float summaryScale = 1f;
            if (mode == 0) {
                if (Prefs.filterTime != 0 && !sounds.needsReset) {
                    // The scale is loopMillis divided by filterTime (or by 5% of it above 10 s),
                    // kept within 1e-6 to 0.7. For example, 50 ms with filterTime 1000 gives 0.05.
                    // With a zero filter time or a pending reset it stays 1 for this pass.
                    int scale = Prefs.filterTime > 10000 ? (int) (Prefs.filterTime * 0.05) : Prefs.filterTime;
                    summaryScale = loopMillis * 1f / scale;
                    if (summaryScale > 0.7f)
                        summaryScale = 0.7f;
                    if (summaryScale < 1e-6f)
                        summaryScale = 1e-6f;
                } else
                    sounds.needsReset = false;   // reset
            }
            sounds.jniFFT(size, sounds.bufferPos, arg, summaryScale, sounds.sampleBuffer, sounds.fftOutput);
            sounds.fftOutput[0] = sounds.fftOutput[1];
            long endTime = SystemClock.elapsedRealtime();
            fftMillis = (int) (endTime - lastTime);
            if (!sounds.running)
                break;
            // === /Process

            // === Update view
            sounds.soundView.onData(mode, 0f, sounds.fftOutput);
            sounds.soundView.summary.hasData = true;
            sounds.soundView.postInvalidate();
            // === /Update view

            // === Update status views
            if (Prefs.debuggable)
                sounds.drawerView.post(new StatusTextUpdater(this));
            // filling is true while a filter longer than 10 s is still growing the buffer. A
            // TraceRefresher is posted only when filling differs from roundVisible.
            filling = Prefs.filterTime > 10000 && sounds.bufferPos < size;
            if (filling != sounds.roundVisible)
                sounds.drawerView.post(new TraceRefresher(this));
            if (Prefs.showCpu && sounds.cpuLoadView != null) {
                if (peakThreads < threads)
                    peakThreads = threads;
                // Each pass adds the load weighted by thread count. Every third pass the view gets
                // the peak thread count, the mean of three passes and a fresh reading, and the
                // counters restart.
                cpuLoadSum += threads * sounds.jniCpuLoad(1);
                if (--cpuCountdown <= 0) {
                    sounds.drawerView.post(new CpuLoadUpdater(this));
                    sounds.cpuLoadView.setLoad(peakThreads, cpuLoadSum / 3 ,sounds.jniCpuLoad(0));
                    cpuCountdown = 3;
                    peakThreads = 1;
                    cpuLoadSum = 0;
                }
            }
            // === /Update status views

            first = false;
        }
    }
}
