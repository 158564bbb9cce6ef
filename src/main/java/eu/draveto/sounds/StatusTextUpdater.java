package eu.draveto.sounds;

/**
 * Runs on the UI thread and reads the loop's fields when it runs, so they may already be from a
 * later loop.
 */
class StatusTextUpdater implements Runnable {
    final RecordingLoop loop;

    StatusTextUpdater(RecordingLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        String text = "read=" + loop.readMillis + "\nfft=" + loop.fftMillis + "\ndraw="
                + loop.outer.soundView.lagMs + "\nr=" + loop.outer.pendingSamples + "\nw="
                + loop.outer.bufferPos + "\nthrds=" + loop.threads;
        loop.outer.infoText.setText(text);
    }
}
