package eu.draveto.sounds;

import android.media.AudioRecord;
import android.os.SystemClock;

// Reads audio from the recorder, runs the FFT and updates the views while Sounds is running
class RecordingLoop implements Runnable {
    boolean clipping;
    final Sounds outer;
    int readMillis = 1, loopMillis = 1, fftMillis = 1, threads = 1;
    int cpuCountdown = 3;
    int peakBucket = 1;
    float cpuLoadSum;

    RecordingLoop(Sounds sounds) {
        this.outer = sounds;
    }

    /**
     * The loop only starts if the recorder is already recording. A recorder that has stopped or
     * been released ends the thread at once.
     */
    public void run() {
        if (outer.recorder == null || outer.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            return;
        int size = Prefs.fftSize;
        long lastTime = SystemClock.elapsedRealtime();
        boolean first = true;
        while (outer.running) {
            long now = SystemClock.elapsedRealtime();
            int decim = Prefs.computeDecimation();
            if (outer.syncMode) {
                // In sync mode every read is a whole FFT frame, so the buffer holds exactly one
                // fresh frame each time.
                outer.pendingSamples = outer.bufferPos = size;
            } else if (first) {
                // first loop
                outer.pendingSamples = outer.bufferPos = 4096;
            } else {
                // estimate the samples available from the time since the last read, with some leeway
                outer.pendingSamples = (int) ((now - lastTime + 20) * outer.sampleRate * 12 / 10000 / decim);
                // Example: elapsed 100 ms at 44100 Hz with decim 1 gives (100+20)*44100*1.2/1000 =
                // 6350 samples. Here minSize = 4096 and mask = 1023, so 6350 rounds up to 7168.
                // The mask rounding only works while minSize/4 is a power of two.
                int minSize = Prefs.readSize * 4096 / decim;
                int mask = (minSize >> 2) - 1;   // round up to a multiple of a quarter of minSize
                outer.pendingSamples = ~mask & (outer.pendingSamples + mask);
                if (outer.pendingSamples < minSize)
                    outer.pendingSamples = minSize;
                if (outer.pendingSamples > size)
                    outer.pendingSamples = size;
                // Example: filterTime 1000 keeps 5*4096 samples. The length is at least one block
                // more than this read, and is capped at the FFT size.
                int updateLen = (Prefs.filterTime / 250 + 1) * 4096;
                if (updateLen < outer.pendingSamples + 4096)
                    updateLen = outer.pendingSamples + 4096;
                if (updateLen > size || Prefs.filterTime > 10000)
                    updateLen = size;
                if (updateLen > outer.bufferPos + outer.pendingSamples)
                    updateLen = outer.bufferPos + outer.pendingSamples;   // not more than the buffer holds so far
                    // Moves the newest updateLen - pendingSamples old samples to the front, so the
                    // new read lands right after them and ends at bufferPos.
                    System.arraycopy(outer.sampleBuffer, outer.bufferPos - updateLen + outer.pendingSamples,
                        outer.sampleBuffer, 0, updateLen - outer.pendingSamples);
                outer.bufferPos = updateLen;
            }
            // Local copy, so a release that sets the field to null can't hit between this check
            // and the read.
            AudioRecord recorder = outer.recorder;
            if (recorder == null)
                // recorder has been released
                break;
            recorder.read(outer.readBuffer, 0, outer.pendingSamples * decim);   // TODO do something if read returns 0?
            if (decim <= 1)
                System.arraycopy(outer.readBuffer, 0, outer.sampleBuffer, outer.bufferPos - outer.pendingSamples, outer.pendingSamples);
            else for (int i = 0; i < outer.pendingSamples; i++) {
                outer.sampleBuffer[outer.bufferPos - outer.pendingSamples + i] = outer.readBuffer[i * decim];
            }
            long newTime = SystemClock.elapsedRealtime();
            // loopMillis covers the whole previous cycle, while readMillis covers only the
            // blocking read.
            loopMillis = (int) (newTime - lastTime);
            lastTime = newTime;
            readMillis = (int) (lastTime - now);
            if (!outer.running)
                break;

            // === Play output
            if (outer.loopMode > 0)
                outer.playback.play();
            for (int i = outer.bufferPos - outer.pendingSamples; i < outer.bufferPos; i++) {
                // Near the 16-bit limit. clipFlag then counts down by the loop time, so it stays
                // set for about a second after the last clipped sample.
                if (outer.sampleBuffer[i] > 32750 || outer.sampleBuffer[i] < -32750)
                    outer.clipFlag = 1000;
            }
            outer.clipFlag -= Math.min(outer.clipFlag, loopMillis);

            // === /Play output
            if (!outer.running) break;

            // === Process
            int mode = outer.showMode;
            // Packs the options for jniFFT: 0x10 for a non-zero mode, the engine flags, and the
            // thread count from bit 12 up.
            int arg = mode == 0? 0 : 0x10;
            arg += Prefs.getEngineFlags();
            threads = outer.latencyTuner.threadCount(outer.pendingSamples);
            arg += threads * 0x1000;

            float summaryScale = 1f;
            if (mode == 0) {
                if (Prefs.filterTime != 0 && !outer.needsReset) {
                    // Example: filterTime 500 with a 100 ms loop gives 0.2. Above 10 s, only 5% of
                    // the time is used. The result is kept within 1e-6 to 0.7.
                    int scale = Prefs.filterTime > 10000 ? (int) (Prefs.filterTime * 0.05) : Prefs.filterTime;
                    summaryScale = loopMillis * 1f / scale;
                    if (summaryScale > 0.7f)
                        summaryScale = 0.7f;
                    if (summaryScale < 1e-6f)
                        summaryScale = 1e-6f;
                } else
                    outer.needsReset = false;   // reset
            }
            outer.jniFFT(size, outer.bufferPos, arg, summaryScale, outer.sampleBuffer, outer.fftOutput);
            // Bin 0 is overwritten with bin 1's value.
            outer.fftOutput[0] = outer.fftOutput[1];
            long endTime = SystemClock.elapsedRealtime();
            fftMillis = (int) (endTime - lastTime);
            if (!outer.running)
                break;
            // === /Process

            // === Update view
            outer.soundView.onData(mode, 0f, outer.fftOutput);
            outer.soundView.summary.hasData = true;
            outer.soundView.postInvalidate();
            // === /Update view

            // === Update status views
            if (Prefs.debuggable)
                outer.drawerView.post(new StatusTextUpdater(this));
            // True while a long filter is still filling the buffer. The post happens only when the
            // state changes, which keeps the UI queue small.
            clipping = Prefs.filterTime > 10000 && outer.bufferPos < size;
            if (clipping != outer.roundVisible)
                outer.drawerView.post(new TraceRefresher(this));
            if (Prefs.showCpu && outer.cpuLoadView != null) {
                if (peakBucket < threads)
                    peakBucket = threads;
                // Sums thread-weighted load and the peak thread count over 3 loops. The values are
                // reported and reset every third loop.
                cpuLoadSum += threads * outer.jniCpuLoad(1);
                if (--cpuCountdown <= 0) {
                    outer.drawerView.post(new CpuLoadUpdater(this));
                    outer.cpuLoadView.setLoad(peakBucket, cpuLoadSum / 3 ,outer.jniCpuLoad(0));
                    cpuCountdown = 3;
                    peakBucket = 1;
                    cpuLoadSum = 0;
                }
            }
            // === /Update status views

            first = false;
        }
    }
}
