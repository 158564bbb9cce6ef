package eu.draveto.sounds;

/**
 * Runs on the UI thread and applies the loop's current clipping state.
 */
class TraceRefresher implements Runnable {
    final RecordingLoop loop;

    TraceRefresher(RecordingLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.outer.setRoundVisible(loop.clipping);
    }
}
