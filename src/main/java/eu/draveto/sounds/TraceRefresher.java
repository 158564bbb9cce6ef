package eu.draveto.sounds;

/**
 * Runs on the UI thread and applies the loop's current filling state.
 */
class TraceRefresher implements Runnable {
    final RecordingLoop loop;

    TraceRefresher(RecordingLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.sounds.setRoundVisible(loop.filling);
    }
}
