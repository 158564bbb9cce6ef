/*
 * Posted by the recording loop when Prefs.debuggable is set. Shows its timings, sample counts and
 * thread count as lines in infoText.
 */
package eu.draveto.sounds;

class StatusTextUpdater implements Runnable {
    final RecordingLoop loop;

    StatusTextUpdater(RecordingLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        String text = "read=" + loop.readMillis + "\nfft=" + loop.fftMillis + "\ndraw="
                + loop.sounds.soundView.lagMs + "\nr=" + loop.sounds.pendingSamples + "\nw="
                + loop.sounds.bufferPos + "\nthrds=" + loop.threads;
        loop.sounds.infoText.setText(text);
    }
}
